/*
 * Stand-in for Realm's RealmObject (the real database needs native libraries and a bytecode plug-in):
 * the base class of the objects a Realm keeps. Here a plain Java object kept in memory.
 */
package io.realm;

public abstract class RealmObject {
}
