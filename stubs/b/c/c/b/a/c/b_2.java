// Stand-in for the Drive API's file list as the backup code names it (`b.c.c.b.a.c.b_2`): a plain
// stand-in (local replacement); n() is the files listed.
package b.c.c.b.a.c;

import java.util.List;

public class b_2 {
    private final List<a_2> files;

    public b_2(List<a_2> files) {
        this.files = files;
    }

    public List<a_2> n() {
        return files;
    }
}
