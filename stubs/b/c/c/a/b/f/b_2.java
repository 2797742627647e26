// Stand-in for the Google API client's request as the backup code names it (`b.c.c.a.b.f.b_2`): a
// plain stand-in (local replacement) for one call of the local Drive replacement (b.c.c.b.a.a_2).
// h() runs it and returns its answer; k(out) writes a file's content to out; s() is the uploader
// of a create or update call.
package b.c.c.a.b.f;

import b.c.c.a.b.e.c_2;

import java.io.IOException;
import java.io.OutputStream;

public abstract class b_2 {
    private final c_2 uploader;

    protected b_2(c_2 uploader) {
        this.uploader = uploader;
    }

    public c_2 s() {
        return uploader;
    }

    public abstract Object h() throws IOException;

    public void k(OutputStream out) throws IOException {
        throw new UnsupportedOperationException("This request downloads nothing");
    }
}
