package huu.phong.karaokeonline;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.URI;

import phone.Phone;
import stubserver.KaraokeServer;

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
