// Stand-in for the Google API client's JSON factory as the backup code names it
// (`b.c.c.a.d.j.a_2`): a plain stand-in (local replacement); the local Drive replacement
// (b.c.c.b.a.a_2) parses no JSON.
package b.c.c.a.d.j;

public class a_2 {
    public a_2() {
    }
}
