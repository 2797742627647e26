// Stand-in for the Google API client's upload progress listener as the backup code names it
// (`b.c.c.a.b.e.d_2`, which BackupActivity implements): a plain stand-in (local replacement);
// p(uploader) is called as the upload goes on, uploader.h() being the bytes sent so far.
package b.c.c.a.b.e;

public interface d_2 {
    void p(c_2 uploader);
}
