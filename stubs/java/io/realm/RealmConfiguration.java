/*
 * Stand-in for Realm's RealmConfiguration: names the store a Realm opens. Configurations with the same
 * name open the same in-memory store.
 */
package io.realm;

import android.content.Context;

public final class RealmConfiguration {

    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public RealmConfiguration build() {
            return new RealmConfiguration("default.realm");
        }
    }
}
