/*
 * Plain holder pairing a permission name with its status string.
 */
package huu.phong.karaokeonline.model;

public class FacebookPermissionData {
    public String permission, status;
}
