// Stand-in for the Drive server (what AndroidHttp's stand-in hands out): a small working local
// replacement of the Drive API v3 files endpoints that the backup code calls, served as an
// HttpTransport from a local folder. Nothing goes over a network.
//
// The folder: the system property `drive.folder` when set, else `<the app's files dir>/drive`.
// Each Drive file is kept as `<folder>/<id>/<name>`: the subfolder's name is the file's id, the one
// file in it holds the name and the content, its last-modified time is the file's modified time
// and its length the file's size. Every request must carry an Authorization header.
//
//   POST  /upload/drive/v3/files?uploadType=resumable        start an upload that creates a file
//   PATCH /upload/drive/v3/files/<id>?uploadType=resumable   start an upload that replaces the
//         content of a file (and its name, when the metadata has one); PATCH also comes as POST
//         with the header X-HTTP-Method-Override
//   PUT   the upload's Location, with Content-Range: one chunk of the content, in order; 308 and
//         the Range received until the last chunk, then the file's metadata
//   GET   /drive/v3/files?q=&orderBy=   list: q "name contains '...'", orderBy "modifiedTime" or
//         "modifiedTime desc"; every file is in the app-data folder, every field is filled
//   GET   /drive/v3/files/<id>   the file's metadata; with alt=media its content (a Range is
//         honoured), also under /download/drive/v3/files/<id>
// An unknown id gives 404, a request not listed here 400.
package com.google.api.client.extensions.android.http;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Answers each call from files in the local folder instead of Drive's servers, with one lock
 * around every request; open upload sessions live only in this object's uploads map, so unlike a
 * Drive session URL they are gone once a new transport is made.
 */
final class DriveServerTransport extends HttpTransport {
    private static final String FOLDER_PROPERTY = "drive.folder";
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload" + FILES;
    private static final Pattern NAME_CONTAINS = Pattern.compile("\\s*name\\s+contains\\s+'([^']*)'\\s*");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File folder;
    private final Map<String, Upload> uploads = new HashMap<>();

    /** A resumable upload: the file it replaces (null: it creates one), the new name, the content so far. */
    private static final class Upload {
        final String fileId;
        final String name;
        final File received;

        Upload(String fileId, String name, File received) {
            this.fileId = fileId;
            this.name = name;
            this.received = received;
        }
    }

    DriveServerTransport() {
        String property = System.getProperty(FOLDER_PROPERTY);
        folder = property != null && !property.isEmpty() ? new File(property)
                : new File(ActivityThread.currentApplication().getFilesDir(), "drive");
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                String override = getFirstHeaderValue("X-HTTP-Method-Override");
                return serve(override != null ? override : method, this);
            }
        };
    }

    private synchronized LowLevelHttpResponse serve(String method, MockLowLevelHttpRequest request)
            throws IOException {
        // Only the header's presence is checked and the token in it is never read, while Drive
        // refuses a token it did not issue.
        if (request.getFirstHeaderValue("Authorization") == null) {
            return error(401, "Login Required");
        }
        Uri uri = Uri.parse(request.getUrl());
        String path = uri.getPath();
        String uploadId = uri.getQueryParameter("upload_id");
        if (method.equals("PUT") && path.equals(UPLOAD) && uploadId != null) {
            return receive(uploadId, request);
        }
        if ("resumable".equals(uri.getQueryParameter("uploadType"))) {
            if (method.equals("POST") && path.equals(UPLOAD)) {
                return startUpload(null, request);
            }
            if (method.equals("PATCH") && path.startsWith(UPLOAD + "/")) {
                return startUpload(uri.getLastPathSegment(), request);
            }
        }
        if (method.equals("GET") && path.equals(FILES)) {
            return list(uri);
        }
        if (method.equals("GET") && (path.startsWith(FILES + "/") || path.startsWith("/download" + FILES + "/"))) {
            File stored = stored(uri.getLastPathSegment());
            if (stored == null) {
                return error(404, "File not found: " + uri.getLastPathSegment());
            }
            return "media".equals(uri.getQueryParameter("alt")) ? download(stored, request)
                    : json(200, metadata(stored));
        }
        return error(400, "Unsupported request: " + method + " " + path);
    }

    private LowLevelHttpResponse startUpload(String fileId, MockLowLevelHttpRequest request) throws IOException {
        if (fileId != null && stored(fileId) == null) {
            return error(404, "File not found: " + fileId);
        }
        String body = new String(body(request), StandardCharsets.UTF_8);
        JsonObject metadata = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String name = metadata.has("name") ? metadata.get("name").getAsString() : null;
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        File received = new File(folder, uploadId + ".upload");
        if (!folder.isDirectory() && !folder.mkdirs() || !received.createNewFile()) {
            throw new IOException("Cannot create " + received);
        }
        uploads.put(uploadId, new Upload(fileId, name, received));
        return new MockLowLevelHttpResponse().addHeader("Location",
                "https://www.googleapis.com" + UPLOAD + "?uploadType=resumable&upload_id=" + uploadId);
    }

    private LowLevelHttpResponse receive(String uploadId, MockLowLevelHttpRequest request) throws IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            return error(404, "No upload " + uploadId);
        }
        Matcher range = CONTENT_RANGE.matcher(String.valueOf(request.getFirstHeaderValue("Content-Range")));
        byte[] chunk = body(request);
        long start = range.matches() ? Long.parseLong(range.group(1)) : -1;
        if (start != upload.received.length() || Long.parseLong(range.group(2)) - start + 1 != chunk.length) {
            return error(400, "Chunk out of order: " + request.getFirstHeaderValue("Content-Range"));
        }
        try (OutputStream out = new FileOutputStream(upload.received, true)) {
            out.write(chunk);
        }
        long received = upload.received.length();
        if (received < Long.parseLong(range.group(3))) {
            return new MockLowLevelHttpResponse().setStatusCode(308).addHeader("Range", "bytes=0-" + (received - 1));
        }
        uploads.remove(uploadId);
        File stored;
        if (upload.fileId == null) {
            File dir = new File(folder, UUID.randomUUID().toString().replace("-", ""));
            if (!dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            stored = new File(dir, upload.name != null ? upload.name : "Untitled");
        } else {
            stored = stored(upload.fileId);
            if (stored == null) {
                return error(404, "File not found: " + upload.fileId);
            }
            if (upload.name != null && !upload.name.equals(stored.getName())) {
                if (!stored.delete()) {
                    throw new IOException("Cannot rename " + stored);
                }
                stored = new File(stored.getParentFile(), upload.name);
            }
        }
        if (!upload.received.renameTo(stored)) {
            throw new IOException("Cannot store " + stored);
        }
        return json(200, metadata(stored));
    }

    private LowLevelHttpResponse list(Uri uri) {
        String query = uri.getQueryParameter("q");
        // A query must be one "name contains" clause, and it is matched here as a plain substring
        // of the stored name; Drive's query language also has other operators and joins clauses
        // with and/or, all of which give 400 here.
        Matcher nameContains = query == null ? null : NAME_CONTAINS.matcher(query);
        if (nameContains != null && !nameContains.matches()) {
            return error(400, "Unsupported query: " + query);
        }
        List<File> files = new ArrayList<>();
        File[] dirs = folder.listFiles(File::isDirectory);
        for (File dir : dirs != null ? dirs : new File[0]) {
            File stored = stored(dir.getName());
            if (stored != null && (nameContains == null || stored.getName().contains(nameContains.group(1)))) {
                files.add(stored);
            }
        }
        String orderBy = uri.getQueryParameter("orderBy");
        if (orderBy != null) {
            Comparator<File> byTime = Comparator.comparingLong(File::lastModified);
            if (orderBy.trim().equals("modifiedTime desc")) {
                files.sort(byTime.reversed());
            } else if (orderBy.trim().equals("modifiedTime")) {
                files.sort(byTime);
            } else {
                return error(400, "Unsupported order: " + orderBy);
            }
        }
        JsonArray listed = new JsonArray();
        for (File stored : files) {
            listed.add(metadata(stored));
        }
        JsonObject fileList = new JsonObject();
        fileList.addProperty("kind", "drive#fileList");
        fileList.add("files", listed);
        return json(200, fileList);
    }

    private static LowLevelHttpResponse download(File stored, MockLowLevelHttpRequest request) throws IOException {
        byte[] content = Files.readAllBytes(stored.toPath());
        String header = request.getFirstHeaderValue("Range");
        Matcher range = header == null ? null : RANGE.matcher(header);
        if (range == null || !range.matches() || content.length == 0) {
            return new MockLowLevelHttpResponse().setContentType("application/octet-stream").setContent(content);
        }
        int start = Integer.parseInt(range.group(1));
        int end = range.group(2).isEmpty() ? content.length - 1
                : (int) Math.min(Long.parseLong(range.group(2)), content.length - 1);
        if (start > end) {
            return error(416, "Range not satisfiable: " + header);
        }
        return new MockLowLevelHttpResponse().setStatusCode(206).setContentType("application/octet-stream")
                .addHeader("Content-Range", "bytes " + start + "-" + end + "/" + content.length)
                .setContent(Arrays.copyOfRange(content, start, end + 1));
    }

    /** The one file kept under the id, or null. */
    private File stored(String id) {
        File[] inside = id == null || id.isEmpty() || id.startsWith(".") ? null
                : new File(folder, id).listFiles(File::isFile);
        return inside != null && inside.length == 1 ? inside[0] : null;
    }

    private static JsonObject metadata(File stored) {
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", stored.getParentFile().getName());
        file.addProperty("name", stored.getName());
        file.addProperty("modifiedTime", new DateTime(stored.lastModified()).toStringRfc3339());
        file.addProperty("size", String.valueOf(stored.length()));
        return file;
    }

    /** The request's content, unzipped when it was sent gzipped. */
    private static byte[] body(MockLowLevelHttpRequest request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (request.getStreamingContent() != null) {
            request.getStreamingContent().writeTo(out);
        }
        String encoding = request.getContentEncoding();
        if (encoding == null || !encoding.contains("gzip")) {
            return out.toByteArray();
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            return in.readAllBytes();
        }
    }

    private static LowLevelHttpResponse json(int status, JsonElement body) {
        return new MockLowLevelHttpResponse().setStatusCode(status)
                .setContentType("application/json; charset=UTF-8").setContent(body.toString());
    }

    private static LowLevelHttpResponse error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return json(status, body);
    }
}
