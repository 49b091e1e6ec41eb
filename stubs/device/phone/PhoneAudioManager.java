// The phone's audio manager: like Android's, it takes a parameter list whose last pair has no ';' after it
// (Robolectric's own shadow refuses one).
package phone;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class PhoneAudioManager extends ShadowAudioManager {

    @Override
    @Implementation
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
