// Stand-in for Play services' task failure listener (what g.d takes): a plain local replacement.
package b.c.b.a.e;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
