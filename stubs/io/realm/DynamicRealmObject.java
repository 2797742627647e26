// Stand-in for Realm's API (io.realm.DynamicRealmObject): Realm's native library is built for
// Android's libc and cannot load on the JVM, so the app's database is a small object store in this
// package. One row of the store file during a migration, read and written by field name.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

public class DynamicRealmObject {

    private final DynamicRealm realm;
    private final JsonObject row;

    DynamicRealmObject(DynamicRealm realm, JsonObject row) {
        this.realm = realm;
        this.row = row;
    }

    public String getString(String fieldName) {
        JsonElement value = row.get(fieldName);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The linked row, or null when the link is empty. */
    public DynamicRealmObject getObject(String fieldName) {
        JsonElement value = row.get(fieldName);
        JsonObject linked = value == null || value.isJsonNull() ? null : realm.row(value.getAsLong());
        return linked == null ? null : new DynamicRealmObject(realm, linked);
    }

    public void setDate(String fieldName, Date value) {
        row.add(fieldName, RealmFile.scalar(value));
    }

    public void set(String fieldName, Object value) {
        row.add(fieldName, value instanceof DynamicRealmObject
                ? RealmFile.scalar(((DynamicRealmObject) value).row.get(RealmFile.ROW).getAsLong())
                : RealmFile.scalar(value));
    }
}
