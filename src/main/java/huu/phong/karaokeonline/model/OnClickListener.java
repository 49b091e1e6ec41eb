/*
 * Callback receiving the position of a clicked view.
 */
package huu.phong.karaokeonline.model;

public interface OnClickListener {
    void onViewClicked(int position);
}
