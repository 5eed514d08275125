/*
 * Stand-in for Realm's RealmQuery: picks the kept objects of one class whose fields equal given values.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new String[]{fieldName, value});
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (realm.objects) {
            for (RealmObject o : realm.objects) {
                if (clazz.isInstance(o) && matches(o)) {
                    found.add(clazz.cast(o));
                }
            }
        }
        return new RealmResults<>(realm, found);
    }

    private boolean matches(RealmObject o) {
        for (String[] c : conditions) {
            Object value = fieldValue(o, c[0]);
            if (value == null ? c[1] != null : !value.equals(c[1])) {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(Object o, String name) {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + o.getClass().getName());
    }
}
