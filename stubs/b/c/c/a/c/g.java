// Stand-in for the Google API client's file content as the backup code names it (`b.c.c.a.c.g`):
// a plain stand-in (local replacement), a local file and its MIME type to upload.
package b.c.c.a.c;

import java.io.File;

public class g {
    private final String type;
    private final File file;

    public g(String type, File file) {
        this.type = type;
        this.file = file;
    }

    /** The local file to upload. */
    public File file() {
        return file;
    }
}
