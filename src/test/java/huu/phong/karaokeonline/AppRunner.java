package huu.phong.karaokeonline;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Robolectric's runner; before each test's application starts it sets the address of that test's service,
 * as the start script does before the phone starts (KaraokeApplication.onCreate reads it before @Before).
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            System.setProperty("karaoke.server", "http://127.0.0.1:" + free.getLocalPort());
            System.setProperty("karaoke.download", "http://127.0.0.1:" + free.getLocalPort());
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
