// Stand-in phone, the session: Robolectric hosts the app; each line typed on standard input is one thing the
// user or the phone does (see Phone.run), and the screen is printed after it.
package phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class PhoneSession {

    @Test
    public void session() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                System.out.print(phone.run(line));
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            System.out.flush();
        }
    }
}
