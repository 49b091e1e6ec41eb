// The phone's text paint: like Android's fonts, text has an ascent and a descent in proportion to its size
// (Robolectric's own paint answers 0 for both). The proportions are those of the phone's default font.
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
