/*
 * Callback reporting loading progress as a long value.
 */
package huu.phong.karaokeonline.model;

public interface LoadingListener {
    void onLoading(long progress);
}
