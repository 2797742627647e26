// Stand-in for Realm's API (io.realm.DynamicRealm): Realm's native library is built for Android's
// libc and cannot load on the JVM, so the app's database is a small object store in this package.
// During a migration the store file's content (see RealmFile) is edited by class and field names,
// before any model object is built from it.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class DynamicRealm {

    final JsonObject tables;
    // Every row of the file by its row number, to follow links.
    private final Map<Long, JsonObject> rows = new HashMap<>();

    DynamicRealm(JsonObject root) {
        this.tables = root.getAsJsonObject("tables");
        for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
            for (JsonElement row : table.getValue().getAsJsonObject().getAsJsonArray("rows")) {
                rows.put(row.getAsJsonObject().get(RealmFile.ROW).getAsLong(), row.getAsJsonObject());
            }
        }
    }

    public RealmSchema getSchema() {
        return new RealmSchema(this);
    }

    JsonObject row(long number) {
        return rows.get(number);
    }
}
