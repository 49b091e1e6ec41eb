/*
 * Draws live audio from an Android Visualizer, either as a 16-column spectrum of gradient blocks
 * or as a green waveform line. setAudioSession attaches the Visualizer, and its capture callbacks
 * copy FFT or waveform bytes into buffers the view keeps, then request a redraw; draw renders
 * whichever Type is current. Running state and Type decide in notifyChange whether capture is
 * enabled, and turning it off is deferred by five seconds. Bar layout and block bitmaps are built
 * lazily on the first bar draw after a size change.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import huu.phong.karaokeonline.tools.Utils;

public class VisualizerView extends View implements Visualizer.OnDataCaptureListener {

    private byte[] fftBytes;
    private Paint mPaint;
    private Paint linePaint;
    private float[] points;
    private Visualizer visualizer;
    private Type mType = Type.BAR;
    private byte[] waveBytes;

    private final int BLOCK_PER_COLUMN = 40;
    private final int NUMBER_OF_COLUMN = 16;
    private final float GAP_X = 3, GAP_Y = 2.5f;
    private int width, height;
    private int blockWidth, blockHeight;
    private int offsetX, offsetY;

    private Bitmap[] blocks;
    private int[] spectrum;
    private int[] lastCapValues;
    private boolean mRunning;

    public enum Type {
        BAR,
        LINE,
        NONE;
    }


    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zeroing blockWidth is the signal initBar checks, so layout and block bitmaps are rebuilt
        // at the next bar draw.
        if (this.width != w || this.height != h) {
            this.width = w;
            this.height = h;
            blockWidth = 0;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // NONE matches no case, so only the superclass drawing happens.
        switch (mType) {
            case BAR:
                drawBar(canvas);
                break;
            case LINE:
                drawLines(canvas);
                break;
        }
        super.draw(canvas);
    }

    //红到黄、黄到绿的渐变色块
    public void initBlocks() {
        // Indices 0 to 19 go red to yellow and 20 to 39 go yellow to green; dividing by 19 makes
        // each half reach its end colour exactly (i=0 is red, i=19 yellow). drawSpectrum reads
        // from the end, so bottom rows are green and top rows red.
        Bitmap red = null;
        for (int i = 0; i < BLOCK_PER_COLUMN / 2; i++) {
            red = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
            new Canvas(red).drawColor(Utils.getColorIn((float) i / (BLOCK_PER_COLUMN / 2 - 1), Color.RED, Color.YELLOW));
            blocks[i] = red;
        }
        Bitmap bitmap = null;
        for (int i = BLOCK_PER_COLUMN / 2; i < BLOCK_PER_COLUMN; i++) {
            bitmap = Bitmap.createBitmap(blockWidth, blockHeight, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(Utils.getColorIn((float) (i - BLOCK_PER_COLUMN / 2) / (BLOCK_PER_COLUMN / 2 - 1), Color.YELLOW, Color.GREEN));
            blocks[i] = bitmap;
        }
    }

    //设置数据源
    public void setAudioSession(int audioSession) {
        // Created disabled because the Visualizer only accepts a new capture size while disabled;
        // capture is turned on afterwards only if the view is running.
        visualizer = new Visualizer(audioSession);
        visualizer.setEnabled(false);
        //设置采样大小
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        //设置采样回调
        visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //选择测量模式
            visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        }
        visualizer.setEnabled(mRunning);
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, final byte[] waveForm, int samplingRate) {
        // The buffer is sized by the first capture and reused. postInvalidate is used because the
        // callback need not arrive on the UI thread.
        if (mType == Type.BAR)
            return;
        if (waveBytes == null)
            waveBytes = new byte[waveForm.length];
        System.arraycopy(waveForm, 0, waveBytes, 0, waveBytes.length);
        postInvalidate();
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, final byte[] fft, int samplingRate) {
        if (mType == Type.LINE)
            return;
        if (fftBytes == null)
            fftBytes = new byte[fft.length];
        System.arraycopy(fft, 0, fftBytes, 0, fftBytes.length);
        postInvalidate();
    }

    public void release() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    private void drawLines(Canvas canvas) {
        if (waveBytes == null)
            return;
        if (linePaint == null) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStrokeWidth(1f);
            linePaint.setColor(Color.GREEN);
            // Four floats per segment (x0, y0, x1, y1), allocated once from the first buffer
            // length.
            points = new float[waveBytes.length * 4];
        }
        //画波形
        for (int i = 0; i < waveBytes.length - 1; i++) {
            points[i * 4] = width * i / (waveBytes.length - 1);
            // Adding 128 and casting back to byte turns unsigned 8-bit samples (128 is silence)
            // into signed ones: 128 becomes 0 at mid-height, and 255 becomes 127, about height/3
            // below the middle.
            points[i * 4 + 1] = height / 2 + ((byte) (waveBytes[i] + 128)) * (height / 3) / 128;
            points[i * 4 + 2] = width * (i + 1) / (waveBytes.length - 1);
            points[i * 4 + 3] = height / 2 + ((byte) (waveBytes[i + 1] + 128)) * (height / 3) / 128;
        }
        canvas.drawLines(points, linePaint);
    }

    //柱状图
    private void drawBar(Canvas canvas) {
        if (fftBytes == null)
            return;
        initBar();
        // rate is the byte stride between sampled bins; a 1024-byte FFT gives 1024/2/16 = 32, so
        // column i reads the real and imaginary bytes at 32*i and 32*i+1.
        int rate = fftBytes.length / 2 / NUMBER_OF_COLUMN;
        for (int i = 0, spectrumNum = 0; i < NUMBER_OF_COLUMN; i++, spectrumNum++) {
            byte rfk = fftBytes[i * rate];
            byte ifk = fftBytes[i * rate + 1];
            // 幅值转换为分贝，负值归零
            spectrum[spectrumNum] = (int) (20 * Math.log10(Math.hypot(rfk, ifk)));
            if (spectrum[spectrumNum] < 0)
                spectrum[spectrumNum] = 0;
        }
        drawSpectrum(canvas);
    }

    private void initBar() {
        if (blockWidth == 0) {
            // For a width of 480, (480 - 45) / 16 truncates to 27, and offsetX = (480 - 30*16 + 3)
            // / 2 = 1. This centres the columns within the truncation slack.
            blockWidth = (int) ((width - GAP_X * (NUMBER_OF_COLUMN - 1)) / NUMBER_OF_COLUMN);
            blockHeight = (int) ((height * 0.9) / (BLOCK_PER_COLUMN + 2.5));
            offsetX = (int) ((width - (blockWidth + GAP_X) * NUMBER_OF_COLUMN + GAP_X) / 2);
            offsetY = 0;
            // The arrays are allocated once and kept across resizes; only the bitmaps are rebuilt.
            if (blocks == null) {
                blocks = new Bitmap[BLOCK_PER_COLUMN];
                spectrum = new int[NUMBER_OF_COLUMN];
                lastCapValues = new int[NUMBER_OF_COLUMN];
            }
            initBlocks();
        }
    }

    private void drawSpectrum(Canvas canvas) {
        int rowCount = 0;
        float baseX, baseY;
        for (int column = 0, x = 1; column < NUMBER_OF_COLUMN; column++, x = 1) {
            // The cap of 39 keeps blocks[blocks.length - 1 - x] at index 0 or above. A column
            // rises at once when the new value is at least its held height and at least 3;
            // otherwise it falls one row per frame. For example, held 10 and new 4 draws 9.
            rowCount = Math.min(spectrum[column], BLOCK_PER_COLUMN - 1);
            if (rowCount >= lastCapValues[column] && rowCount >= 3)
                lastCapValues[column] = rowCount;
            else {
                if (lastCapValues[column] == 0) {
                    rowCount = 0;
                } else {
                    rowCount = --lastCapValues[column];
                }
            }

            baseX = offsetX + column * (blockWidth + GAP_X);
            for (; x <= rowCount; x++) {
                // Rows stack upward from the bottom edge, one block height plus GAP_Y per row.
                baseY = height - offsetY - x * (blockHeight + GAP_Y) + GAP_Y;
                canvas.drawBitmap(blocks[blocks.length - 1 - x], baseX, baseY, mPaint);
            }
        }
    }

    /**
     * Steps through BAR, LINE, NONE and wraps back to BAR; this does nothing until an audio
     * session is set.
     */
    public void change() {
        if (visualizer == null) return;
        for (final Type type : Type.values()) {
            if (type.ordinal() > mType.ordinal()) {
                mType = type;
                notifyChange();
                return;
            }
        }
        mType = Type.BAR;
        notifyChange();
    }

    /**
     * An ordinal outside the enum leaves the type unchanged.
     */
    public void setType(int type) {
        for (final Type type1 : Type.values()) {
            if (type == type1.ordinal()) {
                mType = type1;
                notifyChange();
                break;
            }
        }
    }

    public int getType() {
        return mType.ordinal();
    }

    public void setRunning(boolean running) {
        mRunning = running;
        notifyChange();
    }

    private void notifyChange() {
        if (visualizer != null) {
            // Enabling happens at once, but disabling waits five seconds and rechecks the state at
            // that time. A quick switch back therefore leaves capture running. Any exception the
            // Visualizer throws is only logged.
            if (mRunning && mType != Type.NONE) {
                if (!visualizer.getEnabled())
                    visualizer.setEnabled(true);
            } else
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (visualizer != null && visualizer.getEnabled())
                                visualizer.setEnabled(mType != Type.NONE && mRunning);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 5000);
        }
    }

    /**
     * Reports whether audio capture is active, not the View's own enabled flag.
     */
    @Override
    public boolean isEnabled() {
        return visualizer != null && visualizer.getEnabled();
    }
}
