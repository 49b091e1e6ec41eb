/*
 * Holds a process-wide singleton over a native library that exposes account, record, comment,
 * message and notification calls as native methods, plus one upload done in Java. init builds the
 * instance and stores the result of passing the app's signing signatures to the native
 * activeApplication. getInstance calls init on first use with the application context. uploadFile
 * streams a local file to data.remotePath as a PUT request, with headers taken from an UploadData,
 * and reports progress through an optional LoadingListener.
 */
package huu.phong.karaokeonline.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import huu.phong.karaokeonline.application.KaraokeApplication;
import huu.phong.karaokeonline.model.LoadingListener;
import huu.phong.karaokeonline.model.UploadData;
import huu.phong.karaokeonline.tools.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class KaraokeOnlineAPI {
	static {
		// Every native method below is bound from this library, so it must load before any of them
		// runs; the static block ensures that on class load.
		System.loadLibrary("gdx");
	}

	/**
	 * init sets this and replaces it on each call; getInstance creates it lazily.
	 */
	private static KaraokeOnlineAPI instance;
	private boolean mActive;
	/**
	 * Formats the X-Amz-Date header; the constructor pins its zone to GMT.
	 */
	private SimpleDateFormat amzDateFormat = new SimpleDateFormat("yyyMMdd'T'HHmmss'Z'", Locale.US);

	private KaraokeOnlineAPI() {
		amzDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Creates the instance and checks the app signatures with the native library.
	 */
	public static void init(Context context) {
		instance = new KaraokeOnlineAPI();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Each signature's result overwrites mActive, so when there are several signatures the
			// last one decides the value.
			for (android.content.pm.Signature signature : info.signatures) {
				instance.mActive = instance.activeApplication(signature);
			}
		} catch (Exception e) {
			// After any failure, instance stays set and mActive stays false.
			System.out.println("there is an error from getting signature");
		}
	}

	public static KaraokeOnlineAPI getInstance() {
		if (instance == null) {
			// Lazy creation uses the application object from KaraokeApplication as the Context.
			init(KaraokeApplication.getInstance());
		}

		return instance;
	}

	/**
	 * Uploads the file with a signed PUT request and returns the response body.
	 */
	public String uploadFile(UploadData data, LoadingListener listener) throws IOException {
		// The request date is formatted in GMT
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		// data.time is epoch milliseconds; the Date holds the same instant whatever the calendar
		// zone, and the GMT formatter produces the header text.
		cal.setTimeInMillis(data.time);
		Date date = cal.getTime();

		HttpURLConnection connection = (HttpURLConnection) new URL(data.remotePath).openConnection();
		// The long overload of setFixedLengthStreamingMode exists from API 19 (KitKat); older
		// devices use the int overload, which needs data.length to fit in an int.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			connection.setFixedLengthStreamingMode(data.length);
		} else {
			connection.setFixedLengthStreamingMode((int) data.length);
		}
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("PUT");
		if (data.attachment) {
			connection.setRequestProperty("Content-Disposition", "attachment");
		}
		// These headers follow the Amazon S3 signed-request style: the body is marked
		// UNSIGNED-PAYLOAD and the signature comes ready-made in data.authorization.
		connection.setRequestProperty("Content-MD5", data.md5Hash);
		connection.setRequestProperty("Content-Length", String.valueOf(data.length));
		connection.setRequestProperty("Content-Type", data.type);
		connection.setRequestProperty("User-Agent", "Karaoke Online");
		if (data.publicRead) {
			connection.setRequestProperty("x-amz-acl", "public-read");
		}
		connection.setRequestProperty("X-Amz-Date", amzDateFormat.format(date));
		connection.setRequestProperty("x-amz-content-sha256", "UNSIGNED-PAYLOAD");
		connection.setRequestProperty("Authorization", data.authorization);
		connection.connect();
		// With fixed-length streaming set, the bytes written must total exactly data.length.
		OutputStream outputStream = connection.getOutputStream();
		InputStream inputStream = new FileInputStream(data.file);
		byte[] buffer = new byte[8192];
		int byteRead;
		long totalByteRead = 0;
		long progress;
		long totalLength = data.length;

		// The listener first receives 0, before any bytes are sent.
		if (listener != null) {
			listener.onLoading(0);
		}
		while (true) {
			try {
				// A read or write failure ends the upload with that error.
				if ((byteRead = inputStream.read(buffer)) == -1) {
					break;
				}
				// Each chunk is flushed right away, so the progress that follows counts bytes
				// already handed to the connection.
				outputStream.write(buffer, 0, byteRead);
				outputStream.flush();
			} catch (Exception e) {
				// stop sending on a read or write error
				inputStream.close();
				throw e;
			}
			if (listener != null) {
				totalByteRead += byteRead;
				// Integer division keeps progress below 100 until the response arrives: 4,096 of
				// 8,192 bytes gives 99 * 4096 / 8192 = 49.
				progress = 99 * totalByteRead / totalLength;
				listener.onLoading(progress);
			}
		}
		outputStream.flush();
		inputStream.close();

		// Reading the response waits for the server's reply, and the whole body is returned as the
		// method's result.
		String response = Utils.streamToString(connection.getInputStream());
		outputStream.close();

		if (listener != null) {
			// The final callback also reports 99, after the response has been read.
			listener.onLoading(99);
		}

		return response;
	}

	/**
	 * Returns the signature check result that init stored.
	 */
	public boolean isActive() {
		return mActive;
	}

	/* Native Methods */
	public native boolean activeApplication(android.content.pm.Signature signature);

	/**
	 * Like activeApplication, these are implemented in the loaded native library; most return a
	 * String and the rest return void.
	 */
	public native String createAccount(String username, String password, String token,
																		 String firebaseAppId, String signature,
																		 boolean adminAuthorization, String platforms,
																		 String instanceId, String debug);

	public native String getAuthorization(String accountId, String httpVerb, long currentDateTime,
																			  String path, long contentLength,
																			  int retries, boolean doOutput,
																			  boolean ignorePublicRead);

	public native String getAccount(String accountId);

	public native void addFriend(String accountId, String friendId);

	public native String getFriend(String accountId, String friendId);

	public native String getRelation(String accountId, String friendId);

	public native String getRecord(String recordId, String type, String offsetRecordId);

	public native String getLyric(String url, boolean mimeEncoding, boolean replaceMultiSpace);

	public native String getAccountRecord(String accountId, String recordId);

	public native String createRecord(String accountId, String deviceId, int duration);

	public native String likeRecord(String accountId, String recordId, String oldRecordId, boolean unlike, boolean smartMix);

	public native String likeComment(String accountId, String commentId, boolean unlike, boolean forceManager);

	public native String like(String accountId, String targetId, boolean unlike, boolean forceManager);

	public native String follow(String accountId, String targetId, boolean unfollow);

	public native void deleteRecord(String accountId, String recordId);

	public native String getComment(String accountId, String parentId, String sort, String next, String limit);

	public native String addComment(String accountId, String parentId, String content, String title, int type,
																		int targetIndex, int flag, String extra, String timestamp);

	public native void deleteComment(String commentId, String recordId);

	public native String addFavorite(String accountId, String recordId, boolean unlike);

	public native void setType(String accountId, String recordId, int publicPrivate, int instrumentalVocal);

	public native void updateAvatar(String accountId, String updateAvatar);

	public native String updateCover(String accountId, String type);

	public native String list(String accountId, String type);

	public native void requestSong(String accountId, String recordId, String song);

	public native void reportAccount(String accountId);

	public native void reportComment(String commentId);

	public native String getTopRecord(String type);

	public native String getGlobalSetting();

	public native String searchRecord(String partialName, String offset, boolean artistOnly);

	public native String searchSong(String partialName, String speechKeyword);

	public native String sendMessage(String senderId, String receiverId, String text, int unknown1, int unknown2, int unknown3);

	public native String getMessage(String accountId, String conversationId, String next);

	public native void seenMessage(String senderId, String receiverId);

	public native void read(String accountId, String type);

	public native String getMetadata(String id, String isoLanguageCode);

	public native void uploadScore(String accountId, String recordId, int score);

	public native String getScore(String recordId, String accountId, String subscribed,
																		boolean includeSelf, String jti);

	public native String getStatus(String accountId, String ifModifiedSince);

	public native String getSticker(String stickerId);

	public native String randomAd(String accountId);

	public native void updateInstanceId(String accountId, String instanceId);

	public native String getNotification(String accountId, String min);

	public native void readAllNotification(String accountId);
}
