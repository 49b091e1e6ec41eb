package huu.phong.karaokeonline;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import phone.Phone;
import stubserver.KaraokeServer;

/** Each test: a fresh stand-in service, then the app started from its launcher on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected KaraokeServer server;
    protected Phone phone;

    @Before
    public void startApp() {
        server = KaraokeServer.start(0, new File("stubs/server/data"));
        System.setProperty("karaoke.server", server.url());
        System.setProperty("karaoke.download", server.url());
        phone = new Phone();
        phone.launch();
    }

    @After
    public void stopApp() {
        Glide.tearDown();
        server.stop();
    }

    /** Runs the commands and answers the screen after the last. */
    protected String run(String... commands) {
        String screen = phone.screen();
        for (String command : commands) screen = phone.run(command);
        return screen;
    }
}
