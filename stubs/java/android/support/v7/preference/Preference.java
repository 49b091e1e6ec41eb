// Stand-in for the support library's Preference: one entry of the settings XML (its element,
// key, title, summary, default value and list entries), with a click listener.
package android.support.v7.preference;

public class Preference {

    final String mType;
    final String mKey;
    final CharSequence mTitle;
    final CharSequence mSummary;
    final String mDefaultValue;
    final CharSequence[] mEntries;
    final CharSequence[] mEntryValues;
    private OnPreferenceClickListener mClickListener;

    Preference(String type, String key, CharSequence title, CharSequence summary, String defaultValue,
               CharSequence[] entries, CharSequence[] entryValues) {
        mType = type;
        mKey = key;
        mTitle = title;
        mSummary = summary;
        mDefaultValue = defaultValue;
        mEntries = entries;
        mEntryValues = entryValues;
    }

    /** Sets the click listener. */
    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        mClickListener = listener;
    }

    /** Runs the click listener; true when it handled the click. */
    boolean performClick() {
        return mClickListener != null && mClickListener.onPreferenceClick(this);
    }

    /** Click listener. */
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }
}
