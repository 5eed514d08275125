/*
 * Stand-in for Realm (the real database needs native libraries and a bytecode plug-in): objects kept in
 * memory, one store per configuration name, for the life of the process. Write transactions take the
 * store's lock; a failing executeTransaction puts the store back as it was.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {

    private static final Map<String, Realm> STORES = new HashMap<>();

    final List<RealmObject> objects = new ArrayList<>();
    private final ReentrantLock writeLock = new ReentrantLock();

    private Realm() {
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Realm realm = STORES.get(configuration.name);
        if (realm == null) {
            realm = new Realm();
            STORES.put(configuration.name, realm);
        }
        return realm;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        List<RealmObject> before;
        synchronized (objects) {
            before = new ArrayList<>(objects);
        }
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            synchronized (objects) {
                objects.clear();
                objects.addAll(before);
            }
            throw e;
        } finally {
            commitTransaction();
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (objects) {
            objects.add(object);
        }
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }
}
