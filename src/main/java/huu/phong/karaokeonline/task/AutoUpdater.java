/*
 * Downloads the latest app package to external storage in the background and then offers it for
 * install. doInBackground reports each stage through publishProgress, and onProgressUpdate turns
 * the stage code into a toast, a permission request or the install intent on the UI thread. When
 * the storage permission is missing, the worker waits on lock for up to 30 seconds and
 * permissionChanged wakes it early. mFile is shared between the two threads: it is set before
 * INSTALL_UPDATE is published and set to null when the copy fails.
 */
package huu.phong.karaokeonline.task;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AutoUpdater extends AsyncTask<Void, Integer, Void> {

	/**
	 * Request code passed with the storage permission request.
	 */
	public static final int REQUEST_WRITE_STORAGE = 112;

	/**
	 * Stage codes sent through publishProgress and matched in onProgressUpdate.
	 */
	private static final int UPDATE_NOTIFY = 0;
	private static final int NEED_PERMISSION = 1;
	private static final int CANNOT_CREATE_FOLDER = 2;
	private static final int UPDATE_ERROR = 3;
	private static final int SDCARD_NO_READY = 4;
	private static final int INSTALL_UPDATE = 5;
	

	/**
	 * Waited on by the worker for permission or storage; notified by permissionChanged.
	 */
	private final Object lock = new Object();

	private KaraokeActivity mContext;

	private File mFile;

	public AutoUpdater(KaraokeActivity context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			publishProgress(UPDATE_NOTIFY);
			// Gives the update toast time to show before the network connection is opened.
			Thread.sleep(5000);
			URLConnection connection = new URL(System.getProperty("karaoke.download", "https://baihatkaraokeonline.com") + "/download").openConnection();
			connection.connect();

			if (!hasSDCARDPermission()) {
				// The request must be made on the UI thread, so it goes through publishProgress;
				// the worker then waits up to 30 seconds for permissionChanged and rechecks,
				// quietly giving up if the permission is still missing.
				publishProgress(NEED_PERMISSION);
				System.out.println("no permission, requested");
				synchronized (lock) {
					lock.wait(30 * 1000);
				}
				if (!hasSDCARDPermission()) {
					System.out.println("no permission after requested");
					return null;
				}
			}

			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				publishProgress(SDCARD_NO_READY);
				return null;				
			}
			File root = null;
			try {
				root = Environment.getExternalStorageDirectory();
				System.out.println("root ok");
			} catch (Exception ex) {
				synchronized (lock) {
					lock.wait(30 * 1000);
				}
				System.out.println("last root " + root);
				root = Environment.getExternalStorageDirectory();
			}

			if (root == null) {
				publishProgress(UPDATE_ERROR);
				return null;
			}

			File folder = new File(root, "KaraokeOnline");

			// A folder that already exists is reused; a failed mkdirs publishes
			// CANNOT_CREATE_FOLDER, which shows nothing to the user.
			if (!folder.exists() && !folder.mkdirs()) {
				publishProgress(CANNOT_CREATE_FOLDER);
				return null;
			}
			mFile = new File(folder, "karaoke_online_latest.apk");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(mFile);
			byte[] buffer = new byte[8 * 1024];
			try {
				int count = 0;
				// Copies the response in 8 KB chunks, flushing after each write.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					out.flush();
				}
			} catch (Exception ex) {
				// a broken download is not offered for install
				mFile = null;
			}
			out.flush();
			out.close();
			in.close();
			publishProgress(INSTALL_UPDATE);
		} catch (Exception ex) {
			publishProgress(UPDATE_ERROR);
		}
		return null;
	}

	private boolean hasSDCARDPermission() {
		return ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values == null || values.length == 0) {
			return;
		}
		switch (values[0]) {
		case UPDATE_NOTIFY:
			mContext.showMessage(R.string.update_notify, Toast.LENGTH_SHORT);
			break;
		case NEED_PERMISSION:
			ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
			break;
		case CANNOT_CREATE_FOLDER:
			break;
		case SDCARD_NO_READY:
			mContext.showMessage(R.string.sdcard_no_ready, Toast.LENGTH_SHORT);
			break;
		case UPDATE_ERROR:
			mContext.showMessage(R.string.update_error, Toast.LENGTH_SHORT);
			break;
		case INSTALL_UPDATE:
			// Null after a failed copy, so a partial file is never opened; otherwise it is sent as
			// a VIEW intent with the MIME type from resources.
			if (mFile == null) {
				mContext.showMessage(R.string.update_error, Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mFile), mContext.getString(R.string.android_mime));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Wakes the worker's 30-second wait so it rechecks the permission right away.
	 */
	public void permissionChanged() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
