// Stand-in for the chart library's value formatter as the statistics code names it
// (`b.b.a.a.c.e_2`): a plain stand-in (local replacement); f(value) gives a value's label, here the
// value as written by String.valueOf.
package b.b.a.a.c;

public class e_2 {
    public String f(float value) {
        return String.valueOf(value);
    }
}
