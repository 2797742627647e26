// Stand-in for Play services' task completion listener (what g.b and g.c take): a plain local
// replacement.
package b.c.b.a.e;

public interface OnCompleteListener<T> {
    void onComplete(g<T> task);
}
