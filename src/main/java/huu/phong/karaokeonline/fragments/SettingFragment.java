/*
 * Shows the app settings from the settings XML, and makes the "shareToFacebook" entry open the
 * Facebook share dialog with a link to the app's home page.
 */
package huu.phong.karaokeonline.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import huu.phong.karaokeonline.R;

public class SettingFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferenceFragmentCompat calls onCreatePreferences from its onCreate, so the screen and
        // this preference exist once super.onCreate returns.
        Preference shareToFacebook = getPreferenceScreen().findPreference("shareToFacebook");
        shareToFacebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                com.facebook.share.widget.ShareDialog.show(SettingFragment.this, new com.facebook.share.model.ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(SettingFragment.this.getString(R.string.home_page))).build()
                );
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
    }
}
