package huu.phong.karaokeonline;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Robolectric's runner, with the service's address set before any application starts (as the start script
 * does): KaraokeApplication.onCreate reads it before a test's @Before runs. Each test's service takes it.
 */
public class AppRunner extends RobolectricTestRunner {

    static {
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            System.setProperty("karaoke.server", "http://127.0.0.1:" + free.getLocalPort());
            System.setProperty("karaoke.download", "http://127.0.0.1:" + free.getLocalPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
