/*
 * Computes a file's MD5 digest and returns it as Base64 text, the encoding a Content-MD5 header
 * uses.
 */
package huu.phong.karaokeonline.api;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Signature {
	public static String calculateMD5(File updateFile) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(updateFile);
		byte[] buffer = new byte[8192];
		int read;
		try {
			// The file is read in 8 KB chunks, and the finally block closes the stream even if a
			// read fails.
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		} finally {
			is.close();
		}
		byte[] md5sum = digest.digest();

		// Base64.DEFAULT adds a trailing line break, which trim removes so the value can go in a
		// header.
		return Base64.encodeToString(md5sum, Base64.DEFAULT).trim();
	}
}
