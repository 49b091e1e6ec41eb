/*
 * Encodes recorded PCM chunks to MP3 on a background thread. Callers push chunks with addSample,
 * which copies them into a queue and wakes the worker; run drains the queue, updates a rough
 * amplitude, encodes each chunk with Lame and appends the bytes to voice.mp3 in the app's files
 * folder. After cancel, run flushes the encoder tail, closes the file, closes Lame and deletes the
 * file if setDelete(true) was called.
 */
package huu.phong.karaokeonline.task;

import android.os.Environment;
import android.widget.Toast;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.tools.Lame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConvertThread extends KaraokeThread {

	/**
	 * Concurrent queue because addSample runs on the recording side while run polls here.
	 */
	private Queue<short[]> samples = new ConcurrentLinkedQueue<short[]>();

	private OutputStream out;

	private String filename;

	private boolean mDelete;

	private boolean error;

	private int amplitude;
	
	public ConvertThread(KaraokeActivity context) {
		super(context);
		File root = new File(Environment.getExternalStorageDirectory(),
				"KaraokeOnline/Audio");
		if (!root.exists() && !root.mkdirs()) {
			// error is only a flag for callers via isError; construction still goes on.
			error = true;
			mContext.showMessage(R.string.cannot_create_folder, Toast.LENGTH_SHORT);
		}

		this.filename = mContext.getFilesDir() + "/voice.mp3";
		try {
			out = new FileOutputStream(filename);
		} catch (FileNotFoundException ex) {
			error = true;
			mContext.showMessage(R.string.cannot_create_record_file, Toast.LENGTH_SHORT);
			System.out.println("there is an error create audio file");
		}
	}

	public void execute() {
		if (isRunning()) {
			System.out.println("convert thread is running");
			return;
		}
		start();
	}

	@Override
	public void run() {
		mStatus = Status.RUNNING;
		byte[] encoded = null;
		// Waits for samples, woken by addSample or cancel; after waking it loops back to recheck
		// the flag and the queue.
		while (!isCancelled()) {
			if (samples.isEmpty()) {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException ex) {
						System.out.println("interrupt in convert thread");
					}
				}
				continue;
			}
			short[] chunk = samples.poll();
			int max = 0;
			// Amplitude is the largest absolute value of up to ten samples, at indices 0, 10 … 90;
			// for a 5-sample chunk only index 0 is read.
			for (int i = 0; i < 100 && i < chunk.length; i+=10) {
				max = Math.max(Math.abs(chunk[i]), max);
			}
			amplitude = max;
			if (encoded == null) {
				// Sized once from the first chunk: a 1024-sample chunk gives 7200 + 1024 × 2 ×
				// 1.25 = 9760 bytes.
				encoded = new byte[(int) (7200 + chunk.length * 2 * 1.25F)];
			}
			// The same chunk is passed for both channel arguments.
			int encodedSize = Lame.encode(chunk, chunk, chunk.length, encoded);
			try {
				out.write(encoded, 0, encodedSize);
				out.flush();
			} catch (Exception ex) {
				System.out.println("there is an error during converting to mp3");
			}
		}
		// encoded stays null when no chunk arrived, so flushing, writing and closing the stream
		// are skipped.
		if (encoded != null) {
			int endSize = Lame.flush(encoded);
			try {
				if (endSize > 0) {
					out.write(encoded, 0, endSize);
				}
				out.flush();
				out.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		Lame.close();
		// Deletion happens only after the encoder is closed and only when setDelete(true) was
		// called.
		if (mDelete && new File(filename).delete()) {
			System.out.println("delete record result since it is ignored");
		}
		mStatus = Status.FINISHED;
	}

	public void addSample(short[] data, int length) {
		// Copies only the first length values so later reuse of data by the caller cannot change
		// the queued chunk.
		samples.add(Arrays.copyOfRange(data, 0, length));
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public String getFilename() {
		return filename;
	}
	
	public void setDelete(boolean delete) {
		mDelete  = delete;
	}
	
	public boolean isError() {
		return error;
	}
	
	public int getAmplitude() {
		return amplitude;
	}
}
