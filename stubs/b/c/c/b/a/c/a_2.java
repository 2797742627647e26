// Stand-in for the Drive API's file metadata as the backup code names it (`b.c.c.b.a.c.a_2`): a
// plain stand-in (local replacement).
//   w(parents) u(mimeType) v(name): set on a file to create
//   n(): id   q(): name   o().b(): modified time in ms   s(): size in bytes
package b.c.c.b.a.c;

import java.util.List;

public class a_2 {
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private DateTime modifiedTime;
    private Long size;

    public a_2() {
    }

    /** Metadata of a stored file. */
    public a_2(String id, String name, long modifiedTime, long size) {
        this.id = id;
        this.name = name;
        this.modifiedTime = new DateTime(modifiedTime);
        this.size = size;
    }

    public a_2 w(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public a_2 u(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public a_2 v(String name) {
        this.name = name;
        return this;
    }

    public String n() {
        return id;
    }

    public DateTime o() {
        return modifiedTime;
    }

    public String q() {
        return name;
    }

    public Long s() {
        return size;
    }

    /** A point in time; b() is its value in milliseconds since the epoch. */
    public static final class DateTime {
        private final long value;

        public DateTime(long value) {
            this.value = value;
        }

        public long b() {
            return value;
        }
    }
}
