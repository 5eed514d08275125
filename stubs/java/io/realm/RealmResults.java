/*
 * Stand-in for Realm's RealmResults: the objects a query found, which can be removed from the store.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** The store lives as long as the process, so results stay valid. */
    public boolean isValid() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        boolean removed = false;
        synchronized (realm.objects) {
            for (E item : items) {
                for (int i = realm.objects.size() - 1; i >= 0; i--) {
                    if (realm.objects.get(i) == item) {
                        realm.objects.remove(i);
                        removed = true;
                    }
                }
            }
        }
        items.clear();
        return removed;
    }
}
