/*
 * Plain holder wrapping an array of FacebookPermissionData entries.
 */
package huu.phong.karaokeonline.model;

public class FacebookPermission {
    public FacebookPermissionData[] data;
}
