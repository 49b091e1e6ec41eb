// The start: runs the stand-in service on a free loopback port (seeded from the folder given, else
// stubs/server/data), points the app's settings at it and hands the phone stand-in (PhoneSession under
// Robolectric) the keyboard.
package phone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

import java.io.File;

public class Start {

    public static void main(String[] args) throws Exception {
        stubserver.KaraokeServer server = stubserver.KaraokeServer.start(0, new File(args.length > 0 ? args[0] : "stubs/server/data"));
        System.setProperty("karaoke.server", server.url());
        System.setProperty("karaoke.download", server.url());
        System.out.println("service at " + server.url());
        Result result = new JUnitCore().run(Request.method(PhoneSession.class, "session"));
        result.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
