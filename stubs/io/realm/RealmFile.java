// Stand-in for Realm's API (io.realm): Realm's native library is built for Android's libc and cannot
// load on the JVM, so the app's database is a small object store in this package. This
// package-private class keeps the store in its one file (RealmConfiguration's path, by default
// <filesDir>/default.realm) as JSON, rewritten on each commit:
//   {"format": "...", "schemaVersion": 9,
//    "tables": {"SubjectModel": {"class": "<java class>", "rows": [{"@row": 3, "name": "Maths",
//                                 "color": 4, "days": [5, 6], "archivedDate": 1700000000000}, ...]}}}
// Each row has its row number under "@row"; a link holds the linked row's number, a list of links
// an array of them; dates are milliseconds since 1970; fields a row lacks keep the constructor's value.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import io.realm.exceptions.RealmException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Realm's own file, which keeps tables for classes outside the current schema, a table
 * whose Java class cannot be loaded is skipped here when reading, and since saving writes only the
 * tables the store holds, that table leaves the file at the next write.
 */
final class RealmFile {

    static final String FORMAT = "io.realm stand-in store (JSON)";
    static final String ROW = "@row";

    // The file as this process last read or wrote it (exists, length, modified time).
    private static final Map<File, long[]> seen = new HashMap<>();

    static boolean isValueType(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Date.class || type == byte[].class
                || type == Boolean.class || type == Integer.class || type == Long.class || type == Short.class
                || type == Byte.class || type == Float.class || type == Double.class || type.isEnum();
    }

    private static long[] stat(File file) {
        return new long[]{file.exists() ? 1 : 0, file.length(), file.lastModified()};
    }

    static boolean changedOnDisk(RealmStore store) {
        synchronized (seen) {
            return !Arrays.equals(seen.get(store.file.getAbsoluteFile()), stat(store.file));
        }
    }

    private static void remember(File file) {
        synchronized (seen) {
            seen.put(file.getAbsoluteFile(), stat(file));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Writing

    /** Writes every row of the store to a new file that then replaces the store file. */
    static void save(RealmStore store) {
        File file = store.file.getAbsoluteFile();
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            try (JsonWriter out = new JsonWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)))) {
                out.setSerializeNulls(true);
                out.setStrictness(Strictness.LENIENT); // NaN and infinite numbers are written as such
                out.beginObject();
                out.name("format").value(FORMAT);
                out.name("schemaVersion").value(store.configuration.schemaVersion);
                out.name("tables").beginObject();
                synchronized (store) {
                    for (Map.Entry<Class<?>, LinkedHashMap<Long, RealmObject>> table : store.tables.entrySet()) {
                        RealmStore.Model model = RealmStore.model(table.getKey());
                        out.name(model.name).beginObject();
                        out.name("class").value(model.type.getName());
                        out.name("rows").beginArray();
                        for (RealmObject row : table.getValue().values()) {
                            out.beginObject();
                            out.name(ROW).value(row.realmRow);
                            for (RealmStore.Property p : model.properties.values()) {
                                out.name(p.name);
                                write(out, p.get(row));
                            }
                            out.endObject();
                        }
                        out.endArray().endObject();
                    }
                }
                out.endObject().endObject();
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RealmException("Cannot write " + file, e);
        }
        remember(file);
    }

    /** Writes a value: a linked row as its row number, a list as an array. */
    private static void write(JsonWriter out, Object value) throws IOException {
        if (value == null) out.nullValue();
        else if (value instanceof RealmObject) out.value(((RealmObject) value).realmRow);
        else if (value instanceof RealmList) {
            out.beginArray();
            for (Object element : (RealmList<?>) value) write(out, element);
            out.endArray();
        } else if (value instanceof Boolean) out.value((Boolean) value);
        else if (value instanceof Number) out.value((Number) value);
        else if (value instanceof Date) out.value(((Date) value).getTime());
        else out.value(scalar(value).getAsString());
    }

    static JsonElement scalar(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Character) return new JsonPrimitive((Character) value);
        if (value instanceof Date) return new JsonPrimitive(((Date) value).getTime());
        if (value instanceof Enum) return new JsonPrimitive(((Enum<?>) value).name());
        if (value instanceof byte[]) return new JsonPrimitive(Base64.getEncoder().encodeToString((byte[]) value));
        return new JsonPrimitive(value.toString());
    }

    // ------------------------------------------------------------------------------------------
    // Reading

    /**
     * Reads the store from its file (a missing file makes an empty store at the configured schema
     * version and writes it). A file of an older schema version is first migrated with the
     * configuration's migration, then written back.
     */
    static void load(RealmStore store) {
        File file = store.file.getAbsoluteFile();
        RealmConfiguration configuration = store.configuration;
        synchronized (store) {
            store.forgetRows();
            if (!file.exists()) {
                save(store);
                return;
            }
            JsonObject root;
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                if (!json.isJsonObject() || !json.getAsJsonObject().has("tables")) throw new JsonParseException("no tables");
                root = json.getAsJsonObject();
            } catch (IOException | JsonParseException | IllegalStateException e) {
                throw new RealmException("Cannot read the store file " + file, e);
            }
            long version = root.has("schemaVersion") ? root.get("schemaVersion").getAsLong() : 0;
            if (version > configuration.schemaVersion) {
                throw new IllegalArgumentException("The store file " + file + " has schema version " + version
                        + ", newer than the configured " + configuration.schemaVersion);
            }
            boolean migrated = version < configuration.schemaVersion;
            if (migrated) {
                // Without a migration, an older file fails with IllegalStateException here, where
                // Realm throws RealmMigrationNeededException.
                if (configuration.migration == null) {
                    throw new IllegalStateException("The store file " + file + " has schema version " + version
                            + " and needs a migration to " + configuration.schemaVersion);
                }
                configuration.migration.migrate(new DynamicRealm(root), version, configuration.schemaVersion);
            }
            fill(store, root.getAsJsonObject("tables"));
            if (migrated) save(store);
            else remember(file);
        }
    }

    private static void fill(RealmStore store, JsonObject tables) {
        Map<Long, RealmObject> byRow = new HashMap<>();
        List<Object[]> filled = new ArrayList<>();
        for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
            JsonObject jsonTable = table.getValue().getAsJsonObject();
            Class<?> type;
            try {
                type = Class.forName(jsonTable.get("class").getAsString(), false, RealmFile.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue; // a class the app no longer has
            }
            RealmStore.Model model = RealmStore.model(type);
            for (JsonElement element : jsonTable.getAsJsonArray("rows")) {
                JsonObject json = element.getAsJsonObject();
                RealmObject row = model.newInstance();
                store.addRow(row, json.get(ROW).getAsLong());
                byRow.put(row.realmRow, row);
                filled.add(new Object[]{row, model, json});
            }
        }
        for (Object[] entry : filled) {
            RealmObject row = (RealmObject) entry[0];
            JsonObject json = (JsonObject) entry[2];
            for (RealmStore.Property p : ((RealmStore.Model) entry[1]).properties.values()) {
                JsonElement value = json.get(p.name);
                if (p.kind == RealmStore.LIST) {
                    List<Object> items = new ArrayList<>();
                    if (value != null && value.isJsonArray()) {
                        for (JsonElement element : value.getAsJsonArray()) {
                            Object item = p.linksObjects() ? (element.isJsonNull() ? null : byRow.get(element.getAsLong()))
                                    : fromJson(p.target, element);
                            if (item != null || !p.linksObjects()) items.add(item);
                        }
                    }
                    RealmStore.ownedList(row, p).replaceItems(items);
                } else if (value != null) {
                    p.set(row, p.kind == RealmStore.LINK
                            ? (value.isJsonNull() ? null : byRow.get(value.getAsLong())) : fromJson(p.target, value));
                }
            }
        }
        store.rebuildKeys();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJson(Class<?> type, JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (type == String.class) return value.getAsString();
        if (type == Date.class) return new Date(value.getAsLong());
        if (type == boolean.class || type == Boolean.class) return value.getAsBoolean();
        if (type == int.class || type == Integer.class) return value.getAsInt();
        if (type == long.class || type == Long.class) return value.getAsLong();
        if (type == double.class || type == Double.class) return value.getAsDouble();
        if (type == float.class || type == Float.class) return value.getAsFloat();
        if (type == short.class || type == Short.class) return value.getAsShort();
        if (type == byte.class || type == Byte.class) return value.getAsByte();
        if (type == char.class) return value.getAsString().charAt(0);
        if (type == byte[].class) return Base64.getDecoder().decode(value.getAsString());
        if (type.isEnum()) return Enum.valueOf((Class<? extends Enum>) type, value.getAsString());
        throw new RealmException("Unsupported type " + type);
    }
}
