// Stand-in for the Google API client's HTTP transport as the backup code names it
// (`b.c.c.a.a.a.b.a_2`, made by a()): a plain stand-in (local replacement). The local Drive
// replacement (b.c.c.b.a.a_2) works on local files and sends nothing over a network.
package b.c.c.a.a.a.b;

public class a_2 {
    private a_2() {
    }

    public static a_2 a() {
        return new a_2();
    }
}
