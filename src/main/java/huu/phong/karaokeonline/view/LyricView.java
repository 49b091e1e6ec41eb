/*
 * Draws karaoke lyrics as two centered lines near the bottom, filling the active line with color
 * from the left as playback time moves. setLines or setLyric loads lines of timed words, and the
 * player then calls updatePosition with the current time; that call advances the word and line
 * state and requests a redraw, and onDraw paints from that state. Two slots, firstIndex on the
 * upper line and lastIndex on the lower, take turns: when a line ends, its slot jumps two lines
 * ahead while the other slot sings. seekTo rebuilds the state after a jump in time.
 */
package huu.phong.karaokeonline.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import huu.phong.karaokeonline.model.Lyric;
import huu.phong.karaokeonline.model.TextData;

import java.util.ArrayList;
import java.util.List;

public class LyricView extends View {
    /**
     * Lines of timed words, in the order they are sung; localLines holds their text at the same
     * indexes.
     */
    public List<List<TextData>> mLyric;
    private static final int MAX_FONT_SIZE = 80;
    private StringBuilder builder = new StringBuilder();
    /**
     * Index into localLines drawn at lineOne; lastIndex is the one drawn at lineTwo. -1 leaves the
     * slot empty, and a value below -1 is a line held back, stored negated until updatePosition
     * shows it.
     */
    private int firstIndex;
    private int lastIndex;

    /**
     * Index in mLyric of the line being sung, or of the next one to sing.
     */
    private int lineCounter;

    /**
     * Latest time passed to updatePosition, in the same unit as the word ticks.
     */
    private long milliseconds;

    /**
     * true while the sung line is the top one (firstIndex), false while it is the bottom one.
     */
    private boolean singingTop = true;

    /**
     * Line being sung; null once the last line has finished, after which updatePosition only
     * handles the pending hide.
     */
    private List<TextData> currentLine;
    private int currentIndex;
    /**
     * Set when lineCounter advances; doNewLine acts on it once and clears it.
     */
    private boolean newLine;
    /**
     * 0 while the word at currentIndex has not started; otherwise the time at which it started.
     */
    private long startTime;

    private String currentWord;
    /**
     * Pixels of the sung line, measured from its left edge, that are painted in the singing color.
     */
    private double sungWidth;
    /**
     * When set, the lyric is hidden once milliseconds reaches hideLyricTime.
     */
    private boolean setToHideLyric;
    private long hideLyricTime;

    /**
     * Fill speed for the current word, in pixels per tick.
     */
    private double currentTimespan;
    /**
     * Width of the words on the line that come before the current one.
     */
    private double oldSungWidth;
    private double spaceWidth;

    private int currentColor = Color.BLUE;
    private int compatibleColor = Color.RED;

    /**
     * False while no line is due; drawLyric then draws nothing.
     */
    private boolean showLyric = false;

    /**
     * Reference size of 1280 by 720; initView replaces it with the measured size.
     */
    private int w = 1280;
    private int h = 720;

    /**
     * Baselines sit 170 and 70 reference pixels above the bottom, scaled by h / 720; at h = 360
     * they are 275 and 325.
     */
    private int lineOne = (int) (h - 170 * ((double) h / 720));
    private int lineTwo = (int) (h - 70 * ((double) h / 720));

    /**
     * Joined word text for each line, with the color markers still in it.
     */
    private List<String> localLines = new ArrayList<>();

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int orientation;
    /**
     * Cleared by reset and set again by init, so nothing is drawn between the two.
     */
    private boolean display;

    public LyricView(Context context) {
        this(context, null);
    }

    public LyricView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LyricView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Karaoke.ttf");
        paint.setTypeface(tf);
        shadowPaint.setTypeface(tf);

        Resources r = context.getResources();
        int height = r.getDisplayMetrics().heightPixels;
        int width = r.getDisplayMetrics().widthPixels;
        orientation = r.getConfiguration().orientation;
        // In portrait the height follows a 16:9 ratio to the width: a width of 1080 gives 1080 *
        // 720 / 1280 = 607.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int h = (int) (width * 720.0 / 1280.0);
            initView(width, h);
        }else{
            initView(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (display) {
            drawLyric(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = (int) (width * 720.0 / 1280.0);
        }else{
            height = getContext().getResources().getDisplayMetrics().heightPixels;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int computeWidth = widthSize;
        int computeHeight = height;
        // EXACTLY keeps the given width, AT_MOST caps the screen width at it, and UNSPECIFIED
        // takes the screen width.
        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST) {
                computeWidth = Math.min(width, widthSize);
            } else {
                computeWidth = width;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            computeHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            computeHeight = Math.min(computeHeight, heightSize);
        }

        setMeasuredDimension(computeWidth, computeHeight);
        // Baselines and font size are recomputed from the size that was just measured.
        initView(computeWidth, computeHeight);
    }

    private void initView(int width, int height) {
        lineOne = (int) (height - 170 * ((double) height / 720));
        lineTwo = (int) (height - 70 * ((double) height / 720));

        // The font scales from 80 at a width of 1280; a width of 1080 gives 67.
        int fontSize = (int) ((float) width / 1280.0f * MAX_FONT_SIZE);
        paint.setTextSize(fontSize);
        paint.setStrokeWidth(((float) w / 1280.0f) * 2);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        shadowPaint.setTextSize(fontSize);
        shadowPaint.setStrokeWidth(((float) w / 1280.0f) * 2);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        // A black glow of radius 20 drawn behind the static lines.
        shadowPaint.setShadowLayer(20, 0, 0, Color.BLACK);

        log("w: " + width + ", h: " + height + ", size: " + fontSize);

        this.w = width;
        this.h = height;
    }

    /**
     * lines must hold at least one line, since the first is read right away. localLines keeps each
     * line's joined text with its color markers still in it; stripMarkers removes them when drawing.
     */
    public void setLines(List<List<TextData>> lines) {
        mLyric = lines;

        localLines.clear();
        StringBuilder builder = new StringBuilder();
        for (List<TextData> line : mLyric) {
            builder.delete(0, builder.length());
            for (TextData word : line) {
                builder.append(word.text);
            }
            localLines.add(builder.toString());
        }

        // init resets lineCounter to 0, so the first line becomes current; an empty list fails at
        // this get.
        init();
        currentLine = mLyric.get(lineCounter);
    }

    private void init() {
        builder.delete(0, builder.length());
        firstIndex = 0;
        lastIndex = 1;
        lineCounter = 0;
        currentIndex = 0;
        showLyric = false;
        singingTop = true;
        startTime = 0;
        milliseconds = 0;
        newLine = false;
        currentWord = "";
        currentColor = Color.BLUE;
        setToHideLyric = false;
        hideLyricTime = 0;
        currentTimespan = 0;
        sungWidth = 0;
        oldSungWidth = 0;
        display = true;
    }

    public void updatePosition(long time) {
        milliseconds = time;
        // The pending hide is checked before any word work, so a line that becomes due at the same
        // time can show the lyric again.
        if (setToHideLyric && milliseconds >= hideLyricTime) {
            showLyric = false;
            setToHideLyric = false;
            // Only needed when no line is left, because otherwise the redraw at the end of this
            // method already happens.
            if (currentLine == null)
                postInvalidate();
            log("hide lyric");
        }

        // A time of 0 or below leaves every bit of state unchanged.
        if (milliseconds > 0 && currentLine != null) {
            TextData word = currentLine.get(currentIndex);
            if (!showLyric) {
                // The lyric appears 5000 ticks before the current word starts, after doNewLine has
                // moved the slots for a finished line.
                if (word.tick - 5000 <= milliseconds) {
                    doNewLine();
                    // Slots that were held back as negatives are restored now that the lyric
                    // shows, for example -4 back to 4; -1 stays empty.
                    if (lastIndex < -1)
                        lastIndex = -lastIndex;

                    if (firstIndex < -1)
                        firstIndex = -firstIndex;

                    // After a gap the line about to be sung is moved into the upper slot by
                    // swapping the two slots.
                    if (!singingTop) {
                        int tmp = firstIndex;
                        firstIndex = lastIndex;
                        lastIndex = tmp;
                        singingTop = true;
                    }
                    showLyric = true;
                    log("show lyric");
                }
            }

            // The word starts on the first update at or after its tick; startTime then stays
            // non-zero until the word ends.
            if (startTime == 0 && word.tick <= milliseconds) {
                doNewLine();
                double oldWidthOfsungWidth = 0;
                if (builder.length() > 0) {
                    oldWidthOfsungWidth = getWidthOfText(builder.toString()) + (currentWord.endsWith(" ") ? spaceWidth : 0f);
                }
                oldSungWidth = oldWidthOfsungWidth;

                currentWord = stripMarkers(word.text);
                // A duration of 0 or less is forced to 1, so the division below never divides by
                // zero.
                if (word.diff <= 0)
                    word.diff = 1;
                double currentWidthOfsungWidth = getWidthOfText(currentWord) + (currentWord.endsWith(" ") ? spaceWidth : 0f);

                // For example, a 120 px word lasting 400 ticks fills at 0.3 px per tick.
                currentTimespan = currentWidthOfsungWidth / word.diff;

                startTime = milliseconds;

                // Appended after oldSungWidth was measured, so builder now spans every started
                // word including this one.
                builder.append(currentWord);
            }

            if (startTime > 0) {
                // For example, with oldSungWidth 200, a rate of 0.3 and 100 ticks elapsed, this
                // gives 230, capped below at the width of the words started so far.
                double nowOfSungWidth = oldSungWidth + currentTimespan *
                        (milliseconds - word.tick);

                double oldWidthOfsungWidth = getWidthOfText(builder.toString());
                double updatedWidthOfSung = oldWidthOfsungWidth + (currentWord.endsWith(" ") ? spaceWidth / 2 : 0);
                sungWidth = Math.min(nowOfSungWidth, updatedWidthOfSung);

                // The word ends once its duration has passed; the next word starts on a later
                // update.
                if (milliseconds - word.tick >= word.diff) {
                    currentIndex++;
                    startTime = 0;

                    if (currentIndex >= currentLine.size()) {
                        if (lineCounter + 1 < mLyric.size()) {
                            lineCounter++;
                            currentLine = mLyric.get(lineCounter);
                            currentIndex = 0;
                            newLine = true;

                            // When the next line starts more than 10000 ticks after the last word,
                            // the lyric is hidden 5000 ticks from now.
                            if (currentLine.get(currentIndex).tick - word.tick > 10000) {
                                setToHideLyric = true;
                                hideLyricTime = milliseconds + 5000;
                                log("hide lyric after 5s");
                            }
                        } else {
                            // After the last line, currentLine becomes null, so no more words are
                            // processed until setLines or seekTo.
                            currentLine = null;
                            setToHideLyric = true;
                            hideLyricTime = milliseconds + 5000;
                            log("hide lyric after 5s at " + milliseconds);
                        }
                    }
                }
            }
            postInvalidate();
        }
    }

    private float getWidthOfText(String word) {
        return paint.measureText(word);
    }

    private String stripMarkers(String word) {
        return word.replaceAll("@.?", "").replace("\\", "").replace("|", "").replace("/", "");
    }

    /**
     * Do new line. Called before each {@link TextData} will search and draw.
     */
    private void doNewLine() {
        // Runs once per finished line: it clears the fill and moves the slot that was just sung
        // past the line in the other slot.
        if (newLine) {
            // remove all available chars for new line
            builder.delete(0, builder.length());
            // remove all swung bar width
            sungWidth = 0;
            oldSungWidth = 0;

            boolean isNext10s = false;
            // lineCounter already points at the new line here, so this checks whether the line
            // after it starts more than 10000 ticks after the new line's last word.
            if (lineCounter + 1 < mLyric.size() &&
                    mLyric.get(lineCounter + 1).get(0).tick - 10000 > currentLine.get(currentLine.size() - 1).tick)
                isNext10s = true;

            if (singingTop) {
                firstIndex += 2;
                if (firstIndex >= localLines.size())
                    firstIndex = -1;
                if (isNext10s) {
                    log("don't show next line since next line will only be show after 10s");
                    firstIndex = -firstIndex;
                }
            } else {
                lastIndex += 2;
                if (lastIndex >= localLines.size())
                    lastIndex = -1;
                if (isNext10s) {
                    log("don't show next line since next line will only be show after 10s");
                    lastIndex = -lastIndex;
                }
            }
            // The other slot now holds the line being sung.
            singingTop = !singingTop;
            newLine = false;
        }
    }

    private void drawLyric(Canvas canvas) {
        // Also guards the localLines lookups below.
        if (localLines.isEmpty() || !showLyric)
            return;

        // The playback thread moves the slots while this draws, so each is read once.
        int firstIndex = this.firstIndex;
        int lastIndex = this.lastIndex;
        boolean singingTop = this.singingTop;

        // A single space stands in for an empty slot.
        String line1 = " ";
        String line2 = " ";
        if (firstIndex >= 0)
            line1 = localLines.get(firstIndex);
        if (lastIndex >= 0)
            line2 = localLines.get(lastIndex);

        paint.setColor(Color.WHITE);

        // draw 2 static line
        if (firstIndex >= 0) {
            String line = stripMarkers(line1);
            float wl = getWidthOfText(line);
            // draw shadow for non-swung line
            canvas.drawText(line, (w - wl) / 2, lineOne, shadowPaint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // Each static line is drawn white, then outlined in black with the stroke style.
            canvas.drawText(line, (w - wl) / 2, lineOne, paint);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawText(line, (w - wl) / 2, lineOne, paint);
        }
        if (lastIndex >= 0) {
            String line = stripMarkers(line2);
            float wl = getWidthOfText(line);
            // draw shadow for non-swung line
            canvas.drawText(line, (w - wl) / 2, lineTwo, shadowPaint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText(line, (w - wl) / 2, lineTwo, paint);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawText(line, (w - wl) / 2, lineTwo, paint);
        }

        // draw swung line
        if ((singingTop && firstIndex >= 0) || !singingTop && lastIndex >= 0) {
            String swung = singingTop ? line1 : line2;
            String line = stripMarkers(swung);
            float wl = getWidthOfText(line);

            // Only lines carrying markers change the colors; otherwise the colors from the last
            // marked line are kept.
            if (swung.contains("@") || swung.contains("\\") ||
                    swung.contains("|") || swung.contains("/")) {
                setColorOfLine(swung);
            }

            paint.setColor(currentColor);

            // The clip, which onDraw's save and restore undo, shows only the sung part of the
            // colored copy drawn over the white line.
            canvas.clipRect(0, 0, (int) ((w - wl) / 2 + sungWidth), h);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(line, (w - wl) / 2, singingTop ? lineOne : lineTwo, paint);

            // A white outline is drawn around the colored part.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawText(line, (w - wl) / 2, singingTop ? lineOne : lineTwo, paint);
        }
    }

    public void setColorOfLine(String line) {
        if (line.contains("@m")) {
            currentColor = Color.BLUE;
            compatibleColor = Color.RED;
        } else if (line.contains("@w") || line.contains("\\")) {
            currentColor = Color.RED;
            compatibleColor = Color.BLUE;
        } else if (line.contains("@c")) {
            currentColor = Color.MAGENTA;
        } else if (line.contains("@")) {
            currentColor = Color.CYAN;
        } else {
            if (line.contains("|") || line.contains("/")) {
                currentColor = compatibleColor;
            } else {
                currentColor = Color.BLUE;
                compatibleColor = Color.RED;
            }
        }
    }

    public void log(Object message) {
    }

    /**
     * Only the lyric's origin lines are shown.
     */
    public void setLyric(Lyric lyric) {
        setLines(lyric.origin);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Kept for the next onMeasure, which uses it to choose between a 16:9 height and the full
        // screen height.
        orientation = newConfig.orientation;
        invalidate();
    }

    public void reset() {
        // Hides the lyric without touching its state; the next setLines or seekTo shows it again.
        display = false;
        invalidate();
    }

    public void seekTo(int ticks) {
        // Rebuilds the playback state for ticks and leaves showLyric false, so updatePosition
        // shows the lyric again once the word is within 5000 ticks.
        init();
        currentLine = null;
        int lines = 0;
        // Colors are applied from every line up to and including the first one that starts at or
        // after ticks, so that they match those of playback straight through.
        for (List<TextData> line : mLyric) {
            String s = localLines.get(lines);
            if (s.contains("@") || s.contains("\\") ||
                    s.contains("|") || s.contains("/")) {
                setColorOfLine(s);
            }

            if (line.get(0).tick >= ticks) {
                if (lines != 0)
                    lines--;
                break;
            }

            lines++;
        }

        // If no line starts at or after ticks, the last line is the one being sung.
        if (lines >= mLyric.size())
            lines = mLyric.size() - 1;
        // The sung line goes to the upper slot and the one after it to the lower slot, or the
        // lower slot stays empty after the last line.
        firstIndex = lines >= mLyric.size() ? -1 : lines;
        lastIndex = lines + 1 >= mLyric.size() ? -1 : lines + 1;

        if (firstIndex != -1) {
            lineCounter = lines;
            List<TextData> currentLine = mLyric.get(lineCounter);

            // Appends the words that started by ticks; currentIndex points at the first one that
            // starts after ticks, and stops at the line's last index.
            for (TextData word : currentLine) {
                if (word.tick > ticks)
                    break;

                builder.append(stripMarkers(word.text));

                if (currentIndex < currentLine.size() - 1)
                    currentIndex++;
            }

            // Assigned only when a line was found; otherwise init's cleared state with currentLine
            // null is kept.
            this.currentLine = currentLine;
        }
    }
}
