// Stand-in for Realm's API (io.realm.RealmObjectSchema): Realm's native library is built for
// Android's libc and cannot load on the JVM, so the app's database is a small object store in this
// package. One class of the store file being migrated: its field changes apply to every row.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class RealmObjectSchema {

    /** Changes one row of a class during a migration. */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final DynamicRealm realm;
    private String className;

    RealmObjectSchema(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    private JsonArray rows() {
        return realm.tables.getAsJsonObject(className).getAsJsonArray("rows");
    }

    /** Adds the field to every row with the type's default: false, 0, or null. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        JsonElement initial = fieldType == boolean.class ? new JsonPrimitive(false)
                : fieldType.isPrimitive() ? new JsonPrimitive(0) : JsonNull.INSTANCE;
        return fill(fieldName, initial);
    }

    /** The store scans rows, so keys and indexes need no set-up. */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return fill(fieldName, JsonNull.INSTANCE);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return fill(fieldName, new JsonArray());
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return fill(fieldName, new JsonArray());
    }

    public RealmObjectSchema removeField(String fieldName) {
        for (JsonElement row : rows()) row.getAsJsonObject().remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        for (JsonElement row : rows()) {
            JsonObject json = row.getAsJsonObject();
            JsonElement value = json.remove(currentFieldName);
            if (value != null) json.add(newFieldName, value);
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (JsonElement row : rows()) function.apply(new DynamicRealmObject(realm, row.getAsJsonObject()));
        return this;
    }

    /** Renames the class (and the Java class its rows are read into). */
    public RealmObjectSchema setClassName(String className) {
        JsonObject table = realm.tables.remove(this.className).getAsJsonObject();
        this.className = className;
        table.addProperty("class", RealmSchema.javaClassName(realm, className));
        realm.tables.add(className, table);
        return this;
    }

    private RealmObjectSchema fill(String fieldName, JsonElement initial) {
        for (JsonElement row : rows()) {
            JsonObject json = row.getAsJsonObject();
            if (!json.has(fieldName)) json.add(fieldName, initial.deepCopy());
        }
        return this;
    }
}
