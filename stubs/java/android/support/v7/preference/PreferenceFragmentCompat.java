// Stand-in for the support library's PreferenceFragmentCompat: reads the preferences XML in its own
// onCreate and shows them as a plain list whose controls write the default SharedPreferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the settings XML into a flat list of Preference entries, skipping any PreferenceScreen
 * tag. onCreateView then shows one row per entry inside a ScrollView, and each row's control reads
 * and writes the default SharedPreferences under that entry's key. The library instead builds real
 * Preference objects and shows them in a RecyclerView.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private PreferenceScreen mScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library passes the root key taken from the fragment's arguments here. This stub
        // always passes null, and setPreferencesFromResource ignores rootKey, so a nested screen
        // cannot be picked.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public PreferenceScreen getPreferenceScreen() {
        return mScreen;
    }

    /** Reads the preferences of the XML resource. */
    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        PreferenceScreen screen = new PreferenceScreen();
        Resources res = getResources();
        XmlResourceParser parser = res.getXml(preferencesResId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                tag = tag.substring(tag.lastIndexOf('.') + 1);
                if (tag.equals("PreferenceScreen")) {
                    continue;
                }
                CharSequence[] entries = textArray(res, parser, "entries");
                CharSequence[] entryValues = textArray(res, parser, "entryValues");
                CharSequence defaultValue = text(res, parser, "defaultValue");
                screen.mPreferences.add(new Preference(tag, parser.getAttributeValue(ANDROID_NS, "key"),
                        text(res, parser, "title"), text(res, parser, "summary"),
                        defaultValue == null ? null : defaultValue.toString(), entries, entryValues));
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read preferences", e);
        } finally {
            parser.close();
        }
        mScreen = screen;
    }

    private static CharSequence text(Resources res, XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? res.getText(id) : parser.getAttributeValue(ANDROID_NS, name);
    }

    private static CharSequence[] textArray(Resources res, XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? res.getTextArray(id) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scroll = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        if (mScreen != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            for (Preference preference : mScreen.mPreferences) {
                list.addView(row(context, prefs, preference));
            }
        }
        return scroll;
    }

    private View row(final Context context, final SharedPreferences prefs, final Preference preference) {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setTag(preference.mKey);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setText(preference.mTitle);
        texts.addView(title);
        final TextView summary = new TextView(context);
        summary.setId(android.R.id.summary);
        summary.setText(preference.mSummary);
        texts.addView(summary);
        final String key = preference.mKey;
        switch (preference.mType) {
            case "CheckBoxPreference":
            case "SwitchPreference": {
                final CheckBox box = new CheckBox(context);
                box.setId(android.R.id.checkbox);
                // The default value is only read here and is stored once the box changes. The
                // library writes the default to the preferences when the preference is first
                // shown.
                box.setChecked(prefs.getBoolean(key, Boolean.parseBoolean(preference.mDefaultValue)));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean(key, isChecked).apply();
                    }
                });
                row.addView(box);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        box.toggle();
                    }
                });
                break;
            }
            case "ListPreference": {
                // The summary is replaced by the matching entry's text. The library's
                // ListPreference keeps its summary and only puts the entry in place of a %s in it.
                showEntry(summary, preference, prefs.getString(key, preference.mDefaultValue));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String value = prefs.getString(key, preference.mDefaultValue);
                        int checked = -1;
                        for (int k = 0; k < preference.mEntryValues.length; k++) {
                            if (preference.mEntryValues[k].toString().equals(value)) {
                                checked = k;
                            }
                        }
                        new AlertDialog.Builder(context)
                                .setTitle(preference.mTitle)
                                .setSingleChoiceItems(preference.mEntries, checked, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String picked = preference.mEntryValues[which].toString();
                                        prefs.edit().putString(key, picked).apply();
                                        showEntry(summary, preference, picked);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                });
                break;
            }
            case "EditTextPreference": {
                summary.setText(prefs.getString(key, preference.mDefaultValue));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText edit = new EditText(context);
                        edit.setText(prefs.getString(key, preference.mDefaultValue));
                        new AlertDialog.Builder(context)
                                .setTitle(preference.mTitle)
                                .setView(edit)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String value = edit.getText().toString();
                                        prefs.edit().putString(key, value).apply();
                                        summary.setText(value);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                });
                break;
            }
            default:
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preference.performClick();
                    }
                });
                break;
        }
        if (summary.getText().length() == 0) {
            summary.setVisibility(View.GONE);
        }
        return row;
    }

    private static void showEntry(TextView summary, Preference preference, String value) {
        if (preference.mEntryValues != null && preference.mEntries != null) {
            for (int k = 0; k < preference.mEntryValues.length; k++) {
                if (preference.mEntryValues[k].toString().equals(value)) {
                    summary.setText(preference.mEntries[k]);
                    summary.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
    }
}
