package huu.phong.karaokeonline.activities;

import android.os.Bundle;

import huu.phong.karaokeonline.fragments.SettingFragment;

/**
 * Settings screen: shows SettingFragment. Changed values reach Setting through the shared
 * preferences it listens to.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingFragment())
                    .commit();
        }
    }
}
