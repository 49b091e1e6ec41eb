package huu.phong.karaokeonline;

import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import phone.Phone;
import stubserver.KaraokeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Each test: a fresh stand-in service, then the app started from its launcher on the stand-in phone. */
@RunWith(AppRunner.class)
public abstract class AppCase {
    protected KaraokeServer server;
    protected Phone phone;

    @Before
    public void startApp() {
        server = KaraokeServer.start(URI.create(System.getProperty("karaoke.server")).getPort(), new File("stubs/server/data"));
        phone = new Phone();
        phone.launch();
    }

    @After
    public void stopApp() {
        phone.close();
        Glide.tearDown();
        server.stop();
    }

    /** The service goes down, and comes back at the same address, seeded as at the start or from another data folder. */
    protected void serviceDown() {
        server.stop();
    }

    protected void serviceUp() {
        serviceUp(new File("stubs/server/data"));
    }

    protected void serviceUp(File data) {
        server = KaraokeServer.start(server.port(), data);
    }

    /** A call to the service as another person's own client makes it (arguments encoded as the app encodes them). */
    protected String call(String method, Object... args) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                String once = URLEncoder.encode(String.valueOf(args[i]), StandardCharsets.UTF_8);
                form.append(i == 0 ? "" : "&").append('a').append(i).append('=').append(URLEncoder.encode(once, StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/" + method).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            assertTrue(method + " answered " + c.getResponseCode(), c.getResponseCode() / 100 == 2);
            return c.getResponseCode() == 204 ? "" : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Another person's client puts a file at the address the service authorised (authorization answer's lines 1 and 2). */
    protected void put(String[] auth, String md5, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(auth[0]).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", auth[1]);
            c.setRequestProperty("Content-MD5", md5);
            c.getOutputStream().write(body);
            assertEquals(200, c.getResponseCode());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether a spinner turns in the screen part that holds view ID: a loading view, a row's or a pull-to-refresh spinner. */
    protected boolean spinning(String id) {
        return spinning((View) phone.find(id).getParent());
    }

    private static boolean spinning(View v) {
        if (!v.isShown()) return false;
        if (v instanceof ProgressBar && ((ProgressBar) v).isIndeterminate()) return true;
        if (v instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) v).isRefreshing()) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (spinning(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** The person leaves the app (the home button): the screen in front pauses and saves its state. */
    protected void leaveApp() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(phone.front());
        instrumentation.callActivityOnSaveInstanceState(phone.front(), new Bundle());
    }

    /** The person comes back to the app: the screen in front resumes. */
    protected void comeBack() {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(phone.front());
    }

    /** Runs the commands and answers the screen after the last. */
    protected String run(String... commands) {
        String screen = phone.screen();
        for (String command : commands) screen = phone.run(command);
        return screen;
    }

    /**
     * The row of the list has just failed to load its picture (view id image): the list is swiped on by some screens
     * within the five seconds before that row's retry, so its holder shows another row, which keeps its own picture past
     * the retry.
     */
    protected void swipeKeepsRowPicture(String list, int screens, int row, int image) {
        RecyclerView.ViewHolder first = ((RecyclerView) phone.find(list)).findViewHolderForAdapterPosition(row);
        run("swipe " + list + " " + screens);
        assertTrue(first.getAdapterPosition() > row);
        ImageView picture = first.itemView.findViewById(image);
        for (long end = System.currentTimeMillis() + 20000; picture.getDrawable() == null && System.currentTimeMillis() < end; ) {
            run("wait 500");
        }
        run("wait 6000");
        assertNotNull(picture.getDrawable());
    }

    /** Waits, up to 20 s of the phone's playback, until the text is on the screen, or gone from it; answers the screen. */
    protected String waitFor(String text) {
        return waitFor(text, true);
    }

    protected String waitFor(String text, boolean shown) {
        String screen = phone.screen();
        for (long end = System.currentTimeMillis() + 20000; screen.contains(text) != shown && System.currentTimeMillis() < end; ) {
            screen = run("wait 500");
        }
        assertEquals(screen, shown, screen.contains(text));
        return screen;
    }
}
