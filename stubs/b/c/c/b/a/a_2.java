// Stand-in for the Drive API service as the backup code names it (`b.c.c.b.a.a_2`, built with
// a_3(transport, jsonFactory, credential).i(appName).h()): a small working local replacement of the
// Drive files API that keeps the app-data folder in a local folder. Nothing goes over a network.
//
// The folder: the system property `drive.folder` when set, else `<the app's files dir>/drive`.
// Each Drive file is kept as `<folder>/<id>/<name>`: the subfolder's name is the file's id, the
// one file in it holds the name and the content, its last-modified time is the file's modified
// time and its length the file's size.
//
// m() gives the files calls:
//   a(metadata, content)     create a file (new id) from the content's local file, name from metadata
//   d(id, metadata, content) update: replace the file's content (and its name when metadata has one)
//   b(id).k(out)             download: write the file's content to out (neither flushed nor closed)
//   c()                      list: I("modifiedTime desc") newest first, K("name contains '...'")
//                            the name filter, M(spaces) and H(fields) (every field is filled)
// Create and update copy the content through the request's uploader (s()), which tells its
// progress listener as it goes. An unknown id gives a FileNotFoundException.
package b.c.c.b.a;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a_2 {
    /** The system property that points the local Drive folder elsewhere. */
    public static final String FOLDER_PROPERTY = "drive.folder";

    private static final Pattern NAME_CONTAINS = Pattern.compile("\\s*name\\s+contains\\s+'([^']*)'\\s*");

    private final File folder;

    private a_2(File folder) {
        this.folder = folder;
    }

    /** The local folder that holds the app-data folder's files. */
    public static File folder(Context context) {
        String property = System.getProperty(FOLDER_PROPERTY);
        if (property != null && !property.isEmpty()) {
            return new File(property);
        }
        return new File(context.getFilesDir(), "drive");
    }

    public b_2 m() {
        return new b_2();
    }

    private File stored(String id) throws FileNotFoundException {
        File[] inside = id == null || id.isEmpty() || id.contains("/") ? null
                : new File(folder, id).listFiles(File::isFile);
        if (inside == null || inside.length != 1) {
            throw new FileNotFoundException("File not found: " + id);
        }
        return inside[0];
    }

    private static b.c.c.b.a.c.a_2 metadataOf(File stored) {
        return new b.c.c.b.a.c.a_2(stored.getParentFile().getName(), stored.getName(),
                stored.lastModified(), stored.length());
    }

    /** The files calls. */
    public class b_2 {

        /** Creates a file from the content's local file. */
        public b.c.c.a.b.f.b_2 a(final b.c.c.b.a.c.a_2 metadata, final b.c.c.a.c.g content) {
            return new b.c.c.a.b.f.b_2(new b.c.c.a.b.e.c_2()) {
                @Override
                public Object h() throws IOException {
                    String name = metadata.q() != null ? metadata.q() : "Untitled";
                    File dir = new File(folder, UUID.randomUUID().toString().replace("-", ""));
                    if (!dir.mkdirs()) {
                        throw new IOException("Cannot create " + dir);
                    }
                    File stored = new File(dir, name);
                    s().upload(content.file(), stored);
                    return metadataOf(stored);
                }
            };
        }

        /** Gets a file; k(out) downloads its content. */
        public b.c.c.a.b.f.b_2 b(final String fileId) {
            return new b.c.c.a.b.f.b_2(null) {
                @Override
                public Object h() throws IOException {
                    return metadataOf(stored(fileId));
                }

                @Override
                public void k(OutputStream out) throws IOException {
                    try (InputStream in = new FileInputStream(stored(fileId))) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            };
        }

        /** Lists the files. */
        public c_2 c() {
            return new c_2();
        }

        /** Replaces the content of a file (and its name, when the metadata has one). */
        public b.c.c.a.b.f.b_2 d(final String fileId, final b.c.c.b.a.c.a_2 metadata,
                final b.c.c.a.c.g content) {
            return new b.c.c.a.b.f.b_2(new b.c.c.a.b.e.c_2()) {
                @Override
                public Object h() throws IOException {
                    File stored = stored(fileId);
                    if (metadata.q() != null && !metadata.q().equals(stored.getName())) {
                        File renamed = new File(stored.getParentFile(), metadata.q());
                        if (!stored.renameTo(renamed)) {
                            throw new IOException("Cannot rename " + stored);
                        }
                        stored = renamed;
                    }
                    s().upload(content.file(), stored);
                    return metadataOf(stored);
                }
            };
        }

        /** A list call. */
        public class c_2 {
            private String orderBy;
            private String nameContains;

            /** Order: "modifiedTime desc" (newest first) or "modifiedTime" (oldest first). */
            public c_2 I(String orderBy) {
                this.orderBy = orderBy;
                return this;
            }

            /** Query: "name contains '...'". */
            public c_2 K(String query) {
                Matcher matcher = NAME_CONTAINS.matcher(query);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("Unsupported query: " + query);
                }
                nameContains = matcher.group(1);
                return this;
            }

            /** Spaces: the local folder is the app-data folder. */
            public c_2 M(String spaces) {
                return this;
            }

            /** Fields: every field is filled. */
            public c_2 H(String fields) {
                return this;
            }

            public b.c.c.b.a.c.b_2 h() throws IOException {
                List<b.c.c.b.a.c.a_2> files = new ArrayList<>();
                File[] dirs = folder.listFiles(File::isDirectory);
                if (dirs != null) {
                    for (File dir : dirs) {
                        File[] inside = dir.listFiles(File::isFile);
                        if (inside == null || inside.length != 1) {
                            continue;
                        }
                        if (nameContains == null || inside[0].getName().contains(nameContains)) {
                            files.add(metadataOf(inside[0]));
                        }
                    }
                }
                if (orderBy != null) {
                    Comparator<b.c.c.b.a.c.a_2> byTime = Comparator.comparingLong(f -> f.o().b());
                    if (orderBy.trim().equals("modifiedTime desc")) {
                        files.sort(byTime.reversed());
                    } else if (orderBy.trim().equals("modifiedTime")) {
                        files.sort(byTime);
                    } else {
                        throw new IllegalArgumentException("Unsupported order: " + orderBy);
                    }
                }
                return new b.c.c.b.a.c.b_2(files);
            }
        }
    }

    /** Builds the service. */
    public static class a_3 {
        private final b.c.c.a.b.c.a.b.a.a_2 credential;

        public a_3(b.c.c.a.a.a.b.a_2 transport, b.c.c.a.d.j.a_2 jsonFactory,
                b.c.c.a.b.c.a.b.a.a_2 credential) {
            this.credential = credential;
        }

        /** Sets the application name. */
        public a_3 i(String applicationName) {
            return this;
        }

        public a_2 h() {
            return new a_2(folder(credential.context()));
        }
    }
}
