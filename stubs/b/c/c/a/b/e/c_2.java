// Stand-in for the Google API client's media uploader as the backup code names it
// (`b.c.c.a.b.e.c_2`): a local replacement that copies the content of a local file to its place in
// the local Drive folder, in chunks of l(size) bytes (whole at once when n(true) asks for a direct
// upload), telling the r(listener) after each chunk; h() is the bytes copied so far. m(boolean)
// (no compression) changes nothing for a local copy.
package b.c.c.a.b.e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class c_2 {
    private int chunkSize = 10 * 1024 * 1024;
    private boolean directUpload;
    private d_2 listener;
    private volatile long bytesUploaded;

    /** Sets the chunk size in bytes. */
    public c_2 l(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    /** Sets whether the content is sent in one piece. */
    public c_2 n(boolean directUpload) {
        this.directUpload = directUpload;
        return this;
    }

    /** Sets whether compression is off. */
    public c_2 m(boolean disableGZipContent) {
        return this;
    }

    /** Sets the progress listener. */
    public c_2 r(d_2 listener) {
        this.listener = listener;
        return this;
    }

    /** The bytes uploaded so far. */
    public long h() {
        return bytesUploaded;
    }

    /** Copies the content of the file from to the file to, telling the listener as it goes. */
    public void upload(File from, File to) throws IOException {
        bytesUploaded = 0;
        byte[] buffer = new byte[directUpload ? 64 * 1024 : chunkSize];
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            long inChunk = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                bytesUploaded += read;
                inChunk += read;
                if (!directUpload && inChunk >= chunkSize && listener != null) {
                    inChunk = 0;
                    listener.p(this);
                }
            }
        }
        if (listener != null) {
            listener.p(this);
        }
    }
}
