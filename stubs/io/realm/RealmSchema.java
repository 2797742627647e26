// Stand-in for Realm's API (io.realm.RealmSchema): Realm's native library is built for Android's libc
// and cannot load on the JVM, so the app's database is a small object store in this package.
// The classes of the store file being migrated, by their simple names.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class RealmSchema {

    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    /** The class of that name, or null when the file has none. */
    public RealmObjectSchema get(String className) {
        return realm.tables.has(className) ? new RealmObjectSchema(realm, className) : null;
    }

    /** Adds an empty class; its Java class is taken to live in the package of the other models. */
    public RealmObjectSchema create(String className) {
        JsonObject table = new JsonObject();
        table.addProperty("class", javaClassName(realm, className));
        table.add("rows", new JsonArray());
        realm.tables.add(className, table);
        return new RealmObjectSchema(realm, className);
    }

    static String javaClassName(DynamicRealm realm, String className) {
        for (Map.Entry<String, JsonElement> table : realm.tables.entrySet()) {
            String name = table.getValue().getAsJsonObject().get("class").getAsString();
            if (name.contains(".")) return name.substring(0, name.lastIndexOf('.') + 1) + className;
        }
        return className;
    }
}
