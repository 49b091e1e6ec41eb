// Stand-in for the support library's PreferenceScreen: the preferences read from the settings XML.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {

    final List<Preference> mPreferences = new ArrayList<>();

    /** The preference with the key, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : mPreferences) {
            if (key.toString().equals(preference.mKey)) {
                return preference;
            }
        }
        return null;
    }
}
