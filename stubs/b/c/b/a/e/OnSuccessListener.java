// Stand-in for Play services' task success listener (what g.f takes): a plain local replacement.
package b.c.b.a.e;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
