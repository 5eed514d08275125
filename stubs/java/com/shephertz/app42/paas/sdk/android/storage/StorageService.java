/*
 * Stands in for the App42 client's JSON storage over the in-memory store: documents per db and collection, each
 * with a docId, createdAt/updatedAt and, when inserted after setGeoTag, a geo tag.
 * Errors: 2601 no document found (by id, key-value or query; also a collection never written), 2608 no document
 * near the point of a geo query, 1400 missing parameter.
 */
package com.shephertz.app42.paas.sdk.android.storage;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.App42Response;
import com.shephertz.app42.paas.sdk.android.App42Store;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each call reads or changes the documents kept in process memory and calls the callback on the
 * calling thread before the method returns, unlike the App42 client, which sends the request to
 * the App42 cloud over the network on a background thread.
 */
public class StorageService {

    private GeoTag geoTag;

    /** The tag the next inserts of this service get. */
    public void setGeoTag(GeoTag geoTag) {
        this.geoTag = geoTag;
    }

    public void insertJSONDocument(final String dbName, final String collectionName, final JSONObject json, App42CallBack callBack) {
        final GeoTag tag = geoTag;
        App42Store.answer(callBack, () -> {
            App42Store.need(dbName, collectionName, json);
            String now = App42Store.now();
            Storage.JSONDocument doc = new Storage.JSONDocument(App42Store.newId(), now, now, new JSONObject(json.toString()),
                    tag == null ? null : tag.lat.doubleValue(), tag == null ? null : tag.lng.doubleValue());
            docs(dbName, collectionName).add(doc);
            return new Storage(dbName, collectionName, Collections.singletonList(doc));
        });
    }

    public void findDocumentById(final String dbName, final String collectionName, final String docId, App42CallBack callBack) {
        App42Store.answer(callBack, () -> new Storage(dbName, collectionName, Collections.singletonList(byId(dbName, collectionName, docId))));
    }

    public void findDocumentByKeyValue(final String dbName, final String collectionName, final String key, final String value, App42CallBack callBack) {
        findDocumentsByQuery(dbName, collectionName, QueryBuilder.build(key, value, QueryBuilder.Operator.EQUALS), callBack);
    }

    public void findDocumentsByQuery(final String dbName, final String collectionName, final Query query, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            List<Storage.JSONDocument> hits = new ArrayList<>();
            for (Storage.JSONDocument doc : docs(dbName, collectionName)) {
                if (query.matches(doc.doc)) hits.add(doc);
            }
            return found(dbName, collectionName, hits);
        });
    }

    public void findDocumentsByLocation(final String dbName, final String collectionName, final GeoQuery query, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            List<Storage.JSONDocument> hits = new ArrayList<>();
            for (Storage.JSONDocument doc : docs(dbName, collectionName)) {
                if (doc.lat != null && query.distanceTo(doc) <= query.maxDistance) hits.add(doc);
            }
            if (hits.isEmpty()) {
                throw new App42Exception(404, 2608, "No document found near the given location in collection " + collectionName);
            }
            Collections.sort(hits, (a, b) -> Double.compare(query.distanceTo(a), query.distanceTo(b)));
            return new Storage(dbName, collectionName, hits);
        });
    }

    /** Replaces the whole document; docId, createdAt and the geo tag stay. */
    public void updateDocumentByDocId(final String dbName, final String collectionName, final String docId, final JSONObject json, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            App42Store.need(json);
            Storage.JSONDocument old = byId(dbName, collectionName, docId);
            Storage.JSONDocument doc = new Storage.JSONDocument(docId, old.getCreatedAt(), App42Store.now(),
                    new JSONObject(json.toString()), old.lat, old.lng);
            List<Storage.JSONDocument> docs = docs(dbName, collectionName);
            docs.set(docs.indexOf(old), doc);
            return new Storage(dbName, collectionName, Collections.singletonList(doc));
        });
    }

    public void deleteDocumentById(final String dbName, final String collectionName, final String docId, App42CallBack callBack) {
        App42Store.answer(callBack, () -> {
            docs(dbName, collectionName).remove(byId(dbName, collectionName, docId));
            return new App42Response("docId", docId);
        });
    }

    private static List<Storage.JSONDocument> docs(String dbName, String collectionName) {
        App42Store.need(dbName, collectionName);
        String key = dbName + "/" + collectionName;
        List<Storage.JSONDocument> docs = App42Store.DOCS.get(key);
        if (docs == null) App42Store.DOCS.put(key, docs = new ArrayList<>());
        return docs;
    }

    private static Storage.JSONDocument byId(String dbName, String collectionName, String docId) {
        for (Storage.JSONDocument doc : docs(dbName, collectionName)) {
            if (doc.getDocId().equals(docId)) return doc;
        }
        throw new App42Exception(404, 2601, "No document found by the docId '" + docId + "' in collection " + collectionName);
    }

    private static Storage found(String dbName, String collectionName, List<Storage.JSONDocument> hits) {
        if (hits.isEmpty()) {
            throw new App42Exception(404, 2601, "No document found in collection " + collectionName);
        }
        return new Storage(dbName, collectionName, hits);
    }
}
