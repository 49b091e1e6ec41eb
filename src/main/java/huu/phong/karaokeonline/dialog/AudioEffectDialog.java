/*
 * Shows a non-cancelable dialog for the host KaraokeActivity's audio effects: an on/off switch,
 * five equalizer band bars, a preset spinner, and bass and echo bars. Each resume reads the
 * activity's Equalizer, fills the spinner with the device presets plus one trailing user entry,
 * and loads saved values from Setting. Moving a band bar sets that band level, saves all band
 * levels as the user preset and switches the spinner to the user entry. Picking a spinner entry
 * saves its index and restores that preset onto the equalizer and the bars. Bass and echo moves go
 * straight to the activity and Setting.
 */
package huu.phong.karaokeonline.dialog;

import android.app.Dialog;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.model.EqualizerPreset;
import huu.phong.karaokeonline.setting.Setting;

import java.util.ArrayList;
import java.util.List;

public class AudioEffectDialog extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Cast from getActivity, so the dialog may only be hosted by a KaraokeActivity.
     */
    private KaraokeActivity mContext;
    private Setting setting;

    private View mRoot;
    private SwitchCompat toggleAudioEffect;
    private AppCompatSeekBar equalizerValue60;
    private AppCompatSeekBar equalizerValue230;
    private AppCompatSeekBar equalizerValue910;
    private AppCompatSeekBar equalizerValue4000;
    private AppCompatSeekBar equalizerValue14000;
    private AppCompatSeekBar bassEffect;
    private AppCompatSeekBar echoEffect;
    private TextView bassValue;
    private TextView echoValue;
    private AppCompatSpinner equalizerPreset;
    private View effectControls;
    private View equalizerLayout;

    /**
     * Stays null until init gets one from the activity; while it is null, init returns early and
     * the spinner gets no entries.
     */
    private Equalizer equalizer;
    /**
     * Holds the device presets in index order, then the user entry at index getNumberOfPresets(),
     * so a spinner position equals a preset id.
     */
    private List<EqualizerPreset> presets;

    /**
     * Index i holds the bar for band i, lowest frequency first, as setBandLevel and restorePreset
     * expect.
     */
    private AppCompatSeekBar[] equalizerValues;

    /**
     * Number of band bars in the layout; bars at or above the device's band count are disabled.
     */
    private static final int NUMBER_OF_BAND = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set here so that it is in place before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.LeaderBoardTheme);
        super.onCreate(savedInstanceState);
        mContext = (KaraokeActivity) getActivity();
        setting = Setting.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Neither outside touches nor the back key dismiss the dialog, so the close button is the
        // way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.audio_effect, container, false);

        toggleAudioEffect = mRoot.findViewById(R.id.toggleAudioEffect);
        toggleAudioEffect.setOnClickListener(this);

        equalizerValue60 = mRoot.findViewById(R.id.equalizerValue60);
        // Band bars run from 0 to 100 and are mapped linearly onto the equalizer's level range in
        // setBandLevel.
        equalizerValue60.setMax(100);
        equalizerValue60.setOnSeekBarChangeListener(this);
        equalizerValue230 = mRoot.findViewById(R.id.equalizerValue230);
        equalizerValue230.setMax(100);
        equalizerValue230.setOnSeekBarChangeListener(this);
        equalizerValue910 = mRoot.findViewById(R.id.equalizerValue910);
        equalizerValue910.setMax(100);
        equalizerValue910.setOnSeekBarChangeListener(this);
        equalizerValue4000 = mRoot.findViewById(R.id.equalizerValue4000);
        equalizerValue4000.setMax(100);
        equalizerValue4000.setOnSeekBarChangeListener(this);
        equalizerValue14000 = mRoot.findViewById(R.id.equalizerValue14000);
        equalizerValue14000.setMax(100);
        equalizerValue14000.setOnSeekBarChangeListener(this);

        bassEffect = mRoot.findViewById(R.id.bassEffect);
        // Bass runs from 0 to 1000 and is shown divided by ten, so 550 reads as 55.
        bassEffect.setMax(1000);
        bassEffect.setOnSeekBarChangeListener(this);
        bassValue = mRoot.findViewById(R.id.bassValue);

        echoEffect = mRoot.findViewById(R.id.echoEffect);
        // Echo runs from 0 to 6 and is shown as is.
        echoEffect.setMax(6);
        echoEffect.setOnSeekBarChangeListener(this);
        echoValue = mRoot.findViewById(R.id.echoValue);

        Button closeButton = mRoot.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);

        equalizerPreset = mRoot.findViewById(R.id.equalizerPreset);

        effectControls = mRoot.findViewById(R.id.effectControls);
        equalizerLayout = mRoot.findViewById(R.id.equalizerLayout);

        equalizerValues = new AppCompatSeekBar[]{
                equalizerValue60, equalizerValue230, equalizerValue910,
                equalizerValue4000, equalizerValue14000};

        return mRoot;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton:
                dismiss();
                break;
            case R.id.toggleAudioEffect:
                // enableAllEffect reports whether the effects could be switched; on false the
                // switch is forced back off and nothing is saved.
                if (!mContext.enableAllEffect(toggleAudioEffect.isChecked())) {
                    toggleAudioEffect.setChecked(false);
                    Snackbar.make(mRoot, R.string.audio_effect_error, Snackbar.LENGTH_LONG).show();
                } else {
                    setting.setEnableEffect(toggleAudioEffect.isChecked());
                    setViewAndChildrenEnabled(effectControls, toggleAudioEffect.isChecked());
                    if (toggleAudioEffect.isChecked()) {
                        // On the first enable there is no equalizer yet, so init fetches it and
                        // loads everything; otherwise only the bars and the spinner need
                        // refreshing.
                        if (equalizer == null) {
                            init();
                        } else {
                            // The bars this device has no band for stay disabled.
                            for (int i = equalizer.getNumberOfBands(); i < NUMBER_OF_BAND; i++) {
                                equalizerValues[i].setEnabled(false);
                            }
                            // When the spinner already shows the saved preset, the preset is
                            // restored directly; otherwise changing the selection lets
                            // onItemSelected save and restore it.
                            if (equalizerPreset.getSelectedItemPosition() ==
                                    setting.getEqualizerPreset()) {
                                restorePreset(setting.getEqualizerPreset());
                            } else {
                                equalizerPreset.setSelection(setting.getEqualizerPreset());
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controls follow the saved on/off state before init fills them.
        setViewAndChildrenEnabled(effectControls, setting.isAudioEffectEnabled());
        init();
    }

    private void init() {
        // Re-read on every call, so the dialog picks up whatever equalizer the activity currently
        // holds.
        equalizer = mContext.getEqualizer();
        if (equalizer == null) {
            return;
        }
        presets = new ArrayList<>();
        for (int i = 0; i < equalizer.getNumberOfPresets(); i++) {
            EqualizerPreset preset = new EqualizerPreset();
            preset.preset = (short) i;
            preset.name = equalizer.getPresetName((short) i);
            presets.add(preset);
        }
        // Adds the trailing user entry. For example, a device with 10 presets gets user entry id
        // 10, which restorePreset sends on to setUserPreset.
        EqualizerPreset preset = new EqualizerPreset();
        preset.preset = equalizer.getNumberOfPresets();
        preset.name = getString(R.string.user_preset);
        presets.add(preset);

        ArrayAdapter<EqualizerPreset> adapter = new ArrayAdapter<>(getContext(),
                R.layout.equalizer_preset_item, presets);
        equalizerPreset.setAdapter(adapter);
        equalizerPreset.setOnItemSelectedListener(this);

        // setChecked does not run onClick, so this only reflects the saved state and does not call
        // enableAllEffect.
        toggleAudioEffect.setChecked(setting.isAudioEffectEnabled());

        bassEffect.setProgress(setting.getBassValue());
        bassValue.setText(String.valueOf(bassEffect.getProgress() / 10));
        echoEffect.setProgress(setting.getEchoValue());
        echoValue.setText(String.valueOf(echoEffect.getProgress()));

        if (equalizer.getNumberOfBands() < NUMBER_OF_BAND) {
            for (int i = equalizer.getNumberOfBands(); i < NUMBER_OF_BAND; i++) {
                equalizerValues[i].setEnabled(false);
            }
        }

        // Saved values are pushed to the equalizer only when effects are saved as on.
        if (setting.isAudioEffectEnabled()) {
            if (equalizerPreset.getSelectedItemPosition() ==
                    setting.getEqualizerPreset()) {
                restorePreset(setting.getEqualizerPreset());
            } else {
                equalizerPreset.setSelection(setting.getEqualizerPreset());
            }
        }
    }

    /**
     * Show dialog, retrying once after a short delay if the first attempt fails.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            System.out.println("there is an error during showing audio player dialog");

            try {
                // One retry follows after 200 ms; a second failure is swallowed, and the dialog is
                // then not shown.
                Thread.sleep(200);
                super.show(manager, tag);
            } catch (Exception e1) {

            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act on a change. The setProgress calls in restorePreset and
        // setUserPreset skip this branch, so restoring a preset does not overwrite the saved user
        // preset.
        if (fromUser) {
            switch (seekBar.getId()) {
                case R.id.equalizerValue60:
                    setBandLevel((short) 0, progress);
                    saveUserPreset();
                    break;
                case R.id.equalizerValue230:
                    setBandLevel((short) 1, progress);
                    saveUserPreset();
                    break;
                case R.id.equalizerValue910:
                    setBandLevel((short) 2, progress);
                    saveUserPreset();
                    break;
                case R.id.equalizerValue4000:
                    setBandLevel((short) 3, progress);
                    saveUserPreset();
                    break;
                case R.id.equalizerValue14000:
                    setBandLevel((short) 4, progress);
                    saveUserPreset();
                    break;
                case R.id.bassEffect:
                    // The raw progress goes to the activity and Setting unscaled; the division by
                    // ten only affects the label.
                    mContext.setBassBoost((short) progress);
                    bassValue.setText(String.valueOf(progress / 10));
                    setting.setBassValue((short) progress);
                    break;
                case R.id.echoEffect:
                    mContext.setEcho((short) progress);
                    echoValue.setText(String.valueOf(progress));
                    setting.setEchoValue((short) progress);
                    break;
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing

    }

    private void setBandLevel(short band, int progress) {
        // Bands the device lacks are ignored. For example, with a range of [-1500, 1500] and
        // progress 75: 3000 * 75 / 100 = 2250, and 2250 + (-1500) = 750.
        if (band < equalizer.getNumberOfBands()) {
            short[] rangeVolume = equalizer.getBandLevelRange();
            int newVolume = (rangeVolume[1] - rangeVolume[0]) * progress / 100;
            newVolume += rangeVolume[0];
            equalizer.setBandLevel(band, (short) newVolume);
        }
    }

    private void saveUserPreset() {
        // Builds the current band levels into one string, such as 300|0|-200|0|500, and saves it
        // as the user preset.
        StringBuilder volumes = new StringBuilder();
        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
            volumes.append(equalizer.getBandLevel(i)).append("|");
        }
        // Removes the trailing separator left by the loop.
        volumes.deleteCharAt(volumes.length() - 1);
        setting.setUserPreset(volumes.toString());
        // A move on any band bar switches both the spinner and the saved preset to the user entry.
        if (setting.getEqualizerPreset() != equalizer.getNumberOfPresets()) {
            equalizerPreset.setSelection(equalizer.getNumberOfPresets());
            setting.setEqualizerPreset(equalizer.getNumberOfPresets());
        }
    }

    /**
     * Recursively sets the enabled state on a view and on every descendant.
     */
    private void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                setViewAndChildrenEnabled(child, enabled);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Disabled item views are ignored; otherwise the chosen position is saved as the preset id
        // and applied.
        if (view.isEnabled()) {
            setting.setEqualizerPreset((short) position);
            restorePreset((short) position);
        }
    }

    private void restorePreset(short presetId) {
        // Device presets are applied with usePreset, and the bars are then read back from the
        // equalizer; the user entry id falls through to setUserPreset.
        if (presetId < equalizer.getNumberOfPresets()) {
            equalizer.usePreset(presetId);
            // Any failure while reading levels disables the whole equalizer layout. The progress
            // is the inverse of setBandLevel: level 750 in [-1500, 1500] gives 100 * 2250 / 3000 =
            // 75.
            try {
                short[] rangeVolume = equalizer.getBandLevelRange();
                for (short i = 0; i < NUMBER_OF_BAND && i < equalizer.getNumberOfBands(); i++) {
                    short currentVolume = equalizer.getBandLevel(i);
                    int progress = 100 * (currentVolume - rangeVolume[0]) /
                            (rangeVolume[1] - rangeVolume[0]);
                    equalizerValues[i].setProgress(progress);
                }
            } catch (Exception e) {
                setViewAndChildrenEnabled(equalizerLayout, false);
            }
        } else {
            setUserPreset();
        }
    }

    private void setUserPreset() {
        String userPreset = setting.getUserPreset();
        // A null or empty saved string leaves the equalizer and the bars untouched.
        if (userPreset != null && !userPreset.isEmpty()) {
            String[] volumes = userPreset.split("\\|");
            // A saved string with fewer entries than the device has bands, or with a non-numeric
            // entry, throws inside the loop and ends in the catch, which disables the equalizer
            // layout.
            try {
                short[] rangeVolume = equalizer.getBandLevelRange();
                for (short i = 0; i < NUMBER_OF_BAND && i < equalizer.getNumberOfBands(); i++) {
                    short currentVolume = Short.parseShort(volumes[i]);
                    equalizer.setBandLevel(i, currentVolume);
                    int progress = 100 * (currentVolume - rangeVolume[0]) /
                            (rangeVolume[1] - rangeVolume[0]);
                    equalizerValues[i].setProgress(progress);
                }
            } catch (Exception e) {
                setViewAndChildrenEnabled(equalizerLayout, false);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
