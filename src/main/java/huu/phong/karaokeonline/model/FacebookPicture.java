/*
 * Plain holder wrapping one FacebookPictureData under the field data.
 */
package huu.phong.karaokeonline.model;

public class FacebookPicture {
    public FacebookPictureData data;
}
