/*
 * Plain holder for a picture's url and its width and height.
 */
package huu.phong.karaokeonline.model;

public class FacebookPictureData {
    public String url;
    public int width, height;
}
