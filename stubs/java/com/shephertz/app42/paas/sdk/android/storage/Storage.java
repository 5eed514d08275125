/* Stands in for the App42 client's storage result: the documents a call found or wrote in one db collection. */
package com.shephertz.app42.paas.sdk.android.storage;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Storage {

    private final String dbName;
    private final String collectionName;
    private final ArrayList<JSONDocument> jsonDocList;

    Storage(String dbName, String collectionName, List<JSONDocument> docs) {
        this.dbName = dbName;
        this.collectionName = collectionName;
        this.jsonDocList = new ArrayList<>(docs);
    }

    public String getDbName() {
        return dbName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public ArrayList<JSONDocument> getJsonDocList() {
        return jsonDocList;
    }

    /** One stored document; never changed once made (an update stores a new one under the same id). */
    public static class JSONDocument {
        private final String docId;
        private final String createdAt;
        private final String updatedAt;
        private final String jsonDoc;
        final JSONObject doc;
        /** geo tag, null when the document has none */
        final Double lat, lng;

        JSONDocument(String docId, String createdAt, String updatedAt, JSONObject doc, Double lat, Double lng) {
            this.docId = docId;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.jsonDoc = doc.toString();
            this.doc = doc;
            this.lat = lat;
            this.lng = lng;
        }

        public String getDocId() {
            return docId;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public String getJsonDoc() {
            return jsonDoc;
        }
    }
}
