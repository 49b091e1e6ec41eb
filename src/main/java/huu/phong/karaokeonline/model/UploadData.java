/*
 * Describes one file to upload: its type, remote path, authorization, length, MD5 hash and read
 * settings.
 */
package huu.phong.karaokeonline.model;

import java.io.File;

public class UploadData {
    public File file;
    public boolean attachment;
    public String type;
    public boolean publicRead;
    public long time;
    public String remotePath;
    public String authorization;
    public long length;
    public String md5Hash;
}
