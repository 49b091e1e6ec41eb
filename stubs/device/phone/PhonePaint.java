// The phone's text metrics: like Android's, a paint's ascent and descent follow its text size (the
// proportions of the system font, Roboto). Robolectric's legacy graphics answer 0 for both.
package phone;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class PhonePaint extends ShadowPaint {

    @Implementation
    protected float ascent() {
        return -0.928f * getTextSize();
    }

    @Implementation
    protected float descent() {
        return 0.244f * getTextSize();
    }
}
