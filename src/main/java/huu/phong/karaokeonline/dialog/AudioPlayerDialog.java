/*
 * Plays a finished karaoke recording in a dialog and, when the host is a KaraokeActivity and
 * Ffmpeg is supported, first offers a mixer that re-renders the voice over the backing track
 * before playback. onCreate builds the MediaPlayer. onCreateView wires every control to this
 * fragment. onResume runs its setup once, choosing between playing the file at once and showing
 * the mixer, then starts a thread that feeds the play position to the seek bar. The mix button
 * leads through mixAudio to Ffmpeg.mergeAudio, whose callbacks all post to the root view before
 * touching widgets, and uploading runs on a CancelableThread that can block until the user answers
 * an overwrite prompt. Without a record from init or from saved state, onResume does nothing.
 */
package huu.phong.karaokeonline.dialog;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.AudioActivity;
import huu.phong.karaokeonline.activities.BaseActivity;
import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.activities.LoginActivity;
import huu.phong.karaokeonline.activities.RecordPlayerActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.api.Signature;
import huu.phong.karaokeonline.interpolator.BounceInterpolator;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.model.UploadData;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.task.CancelableThread;
import huu.phong.karaokeonline.tools.Ffmpeg;
import huu.phong.karaokeonline.tools.FileUtils;
import huu.phong.karaokeonline.tools.Utils;
import huu.phong.karaokeonline.transformation.BorderCircleTransformation;

import java.io.File;
import java.net.URLEncoder;

/**
 * One instance is the listener for view clicks, seek bars, player events, the toggle-button fade
 * timer, Glide loads and Ffmpeg callbacks, so onClick and onProgressChanged dispatch on the id of
 * the view that fired.
 */
public class AudioPlayerDialog extends DialogFragment implements Animator.AnimatorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        SeekBar.OnSeekBarChangeListener, RequestListener<Drawable>,
        Ffmpeg.Callback {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String MEDIA_POSITION = "mediaPosition";
    private static final String RECORD = "record";
    /**
     * Hertz added to the 44100 Hz output rate per pitch step in mixAudio, so one step of pitch
     * value 1 gives 45100 Hz.
     */
    private static final int FREQUENCY_STEP = 1000;
    private MediaPlayer mediaPlayer;
    /**
     * Set only in onResume when the host is a KaraokeActivity; while it stays null the upload
     * button is hidden and the file plays without the mixer.
     */
    private KaraokeActivity mContext;
    private Record mRecord;
    /**
     * Backing-track file returned by copyMedia, kept across remixes so the copy runs once; it is
     * reset to null when the returned file does not exist.
     */
    private File mMedia;
    /**
     * Loop flag for the position-polling thread; onDestroy clears it so the thread ends.
     */
    private boolean running = true;
    /**
     * Makes the onResume setup run only once, so coming back from login, sharing or the record
     * player does not rebuild the dialog or start a second polling thread.
     */
    private boolean opened;
    private View mRoot;
    private ImageView cover;
    private TextView startTime;
    private TextView endTime;
    private AppCompatSeekBar seekBar;
    private AppCompatSeekBar audioStartTime;
    private AppCompatSeekBar voiceVolume, audioVolume;
    private AppCompatSeekBar echoDelay, echoDecay;
    private AppCompatSeekBar pitch;
    private ToggleButton togglePlay;
    private Button delete;
    private Button share;
    private Button closeButton;
    private Button uploadAudio;
    private View loadingRecord;
    private TextView gettingRecord;
    private TextView recordTitle;
    private Button fileLocation;
    private Button mixerButton;
    private Button remixAudio;
    private View musicMixer;
    private View warning;
    private TextView audioStartTimeValue;
    private TextView voiceVolumeValue, audioVolumeValue;
    private TextView echoDelayValue, echoDecayValue;
    private TextView pitchValue;
    private TextView loadingPercent;
    private Button hideMixerButton;
    /**
     * Position in milliseconds restored from saved state; playLocalMedia seeks to it when it is
     * above zero.
     */
    private int mediaPosition;
    private Animation rotation;
    private TextView startTimeAutoDetect;
    /**
     * Non-null while an upload is in progress, which blocks a second upload; the worker's clear
     * method sets it back to null.
     */
    private CancelableThread uploadThread;
    private Setting setting;
    private Ffmpeg ffmpeg;
    private View mixerTitle;
    /**
     * Counts avatar load failures so onLoadFailed stops retrying after three attempts.
     */
    private int failedCount;

    /**
     * Must be called before the dialog is shown; onResume returns early while mRecord is null.
     */
    public void init(Record record) {
        mRecord = record;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so it is in place when onCreateDialog builds the
        // dialog.
        setStyle(STYLE_NORMAL,
                R.style.LeaderBoardTheme);
        super.onCreate(savedInstanceState);
        setting = Setting.getInstance();
        ffmpeg = Ffmpeg.getInstance();
        // The player lives as long as the fragment, not the view; onDestroy stops, releases and
        // nulls it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Neither an outside tap nor back closes the dialog, so the close button and a successful
        // delete are the only ways to dismiss it here.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.audio_player, container, false);
        cover = mRoot.findViewById(R.id.audioCover);
        cover.setOnClickListener(this);
        startTime = mRoot.findViewById(R.id.startTime);
        seekBar = mRoot.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        endTime = mRoot.findViewById(R.id.endTime);
        delete = mRoot.findViewById(R.id.deleteAudio);
        delete.setOnClickListener(this);
        togglePlay = mRoot.findViewById(R.id.togglePlay);
        togglePlay.setOnClickListener(this);
        share = mRoot.findViewById(R.id.shareAudio);
        share.setOnClickListener(this);
        closeButton = mRoot.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        uploadAudio = mRoot.findViewById(R.id.uploadAudio);
        uploadAudio.setOnClickListener(this);
        loadingRecord = mRoot.findViewById(R.id.loadingRecord);
        recordTitle = mRoot.findViewById(R.id.recordTitle);
        gettingRecord = mRoot.findViewById(R.id.gettingRecord);
        fileLocation = mRoot.findViewById(R.id.fileLocation);
        fileLocation.setOnClickListener(this);
        musicMixer = mRoot.findViewById(R.id.musicMixer);
        warning = mRoot.findViewById(R.id.warning);
        mixerButton = mRoot.findViewById(R.id.mixAudio);
        mixerButton.setOnClickListener(this);
        hideMixerButton = mRoot.findViewById(R.id.hideMixerButton);
        hideMixerButton.setOnClickListener(this);
        audioStartTime = mRoot.findViewById(R.id.audioStartTime);
        // Progress is the start offset in milliseconds, 0 to 500, shown as is in the value label.
        audioStartTime.setMax(500);
        audioStartTime.setOnSeekBarChangeListener(this);
        voiceVolume = mRoot.findViewById(R.id.voiceVolume);
        // Volume bars move in 5% steps: 0 to 60 maps to 0% to 300%, and 20 is 100%;
        // setWarningIfAny starts tinting above 37.
        voiceVolume.setMax(60);
        voiceVolume.setProgress(setting.getVoiceVolume());
        voiceVolume.setOnSeekBarChangeListener(this);
        audioVolume = mRoot.findViewById(R.id.audioVolume);
        audioVolume.setMax(60);
        audioVolume.setProgress(setting.getAudioVolume());
        audioVolume.setOnSeekBarChangeListener(this);
        echoDelay = mRoot.findViewById(R.id.echoDelay);
        // Each step is 10 ms, so 0 to 50 covers 0 to 500 ms of echo delay.
        echoDelay.setMax(50);
        echoDelay.setProgress(setting.getEchoDelayTime());
        echoDelay.setOnSeekBarChangeListener(this);
        echoDecay = mRoot.findViewById(R.id.echoDecay);
        // Each step is 5%, so 0 to 15 covers 0% to 75% echo decay.
        echoDecay.setMax(15);
        echoDecay.setProgress(setting.getEchoDecayValue());
        echoDecay.setOnSeekBarChangeListener(this);
        audioStartTimeValue = mRoot.findViewById(R.id.audioStartTimeValue);
        audioStartTimeValue.setOnClickListener(this);
        voiceVolumeValue = mRoot.findViewById(R.id.voiceVolumeValue);
        audioVolumeValue = mRoot.findViewById(R.id.audioVolumeValue);
        echoDelayValue = mRoot.findViewById(R.id.echoDelayValue);
        echoDecayValue = mRoot.findViewById(R.id.echoDecayValue);
        pitch = mRoot.findViewById(R.id.pitch);
        // The pitch bar is centred at 20, which means no shift; the label shows (progress - 20) /
        // 10, from -2.0 to 2.0.
        pitch.setMax(40);
        pitch.setProgress(20);
        pitch.setOnSeekBarChangeListener(this);
        pitchValue = mRoot.findViewById(R.id.pitchValue);
        // The setProgress calls above report fromUser as false, which onProgressChanged ignores,
        // so the labels and warning colours have to be filled in here with the same formulas.
        voiceVolumeValue.setText(getString(R.string.percent_unit, voiceVolume.getProgress()*5));
        setWarningIfAny(voiceVolumeValue, voiceVolume.getProgress());
        audioVolumeValue.setText(getString(R.string.percent_unit, audioVolume.getProgress()*5));
        setWarningIfAny(audioVolumeValue, audioVolume.getProgress());
        echoDelayValue.setText(getString(R.string.ms_unit, echoDelay.getProgress()*10));
        echoDecayValue.setText(getString(R.string.percent_unit, echoDecay.getProgress() * 5));
        remixAudio = mRoot.findViewById(R.id.remixAudio);
        remixAudio.setOnClickListener(this);
        loadingPercent = mRoot.findViewById(R.id.loadingPercent);
        // The listener is never removed, so the enlarged seek-bar touch areas are rebuilt after
        // every layout pass.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
        startTimeAutoDetect = mRoot.findViewById(R.id.startTimeAutoDetect);
        // Loaded once and reused; the cover spins with it while playing and stops on pause or
        // completion.
        rotation = AnimationUtils.loadAnimation(getContext(), R.anim.turn_around);
        mixerTitle = mRoot.findViewById(R.id.mixerTitle);
        mixerTitle.setOnClickListener(this);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onResume, so a recreated dialog has its record and position
        // back before the once-only setup reads them.
        if(savedInstanceState != null) {
            mRecord = (Record) savedInstanceState.getSerializable(RECORD);
            mediaPosition = savedInstanceState.getInt(MEDIA_POSITION);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audioCover:
                // Cancelling a pending fade fires onAnimationCancel, which shows the button. The
                // restart then begins a new 3 second timer. The animator changes no property and
                // only serves as a timer whose end hides the button through onAnimationEnd.
                togglePlay.animate().cancel();
                if(togglePlay.getVisibility() == View.GONE) {
                    togglePlay.setVisibility(View.VISIBLE);
                }
                togglePlay.animate().setStartDelay(3000).setListener(this).start();
                break;
            case R.id.togglePlay:
                // ToggleButton flips its checked state before onClick runs, so checked here means
                // the user just asked to play.
                if (togglePlay.isChecked()) {
                    mediaPlayer.start();
                    cover.startAnimation(rotation);
                } else {
                    mediaPlayer.pause();
                    cover.clearAnimation();
                    rotation.cancel();
                }
                Animation jump = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
                jump.setInterpolator(new BounceInterpolator());
                togglePlay.startAnimation(jump);
                break;
            case R.id.closeButton:
                dismiss();
                break;
            case R.id.deleteAudio:
                // Deletion only happens after a confirmation dialog; No does nothing.
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_title)
                        .setMessage(R.string.delete_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mediaPlayer != null) {
                                    // Playback is stopped before the file at mRecord.link is
                                    // deleted.
                                    mediaPlayer.stop();
                                }
                                if (mRecord != null) {
                                    boolean isDeleted = new File(mRecord.link).delete();
                                    if (isDeleted) {
                                        System.out.println("delete done");
                                        // On success the dialog closes and the host shows a
                                        // notice; an AudioActivity host is also handed the record
                                        // through deleteRecord.
                                        dismiss();
                                        ((BaseActivity) getActivity())
                                                .showNotify(R.string.delete_success, Snackbar.LENGTH_LONG);
                                        if (getActivity() instanceof AudioActivity) {
                                            ((AudioActivity) getActivity()).deleteRecord(mRecord);
                                        }
                                    } else {
                                        // A failed delete leaves the dialog open and reports it in
                                        // a snackbar.
                                        Snackbar.make(mRoot, R.string.delete_failed, Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setIcon(R.drawable.alert_icon).show();
                break;
            case R.id.fileLocation:
                // Opens the KaraokeOnline/Audio folder on external storage through a FileProvider
                // content URI with read permission granted. resolveActivity checks for an app that
                // can handle the folder type first, and a snackbar appears instead when none
                // exists.
                File audioFolder = new File(Environment.getExternalStorageDirectory(), "KaraokeOnline/Audio");
                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileIntent.setDataAndType(FileProvider.getUriForFile(getContext(), "huu.phong.karaokeonline.provider", audioFolder), "resource/folder");

                if(fileIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fileIntent);
                } else {
                    Snackbar.make(mRoot, R.string.no_explorer, Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.shareAudio:
                // Shares the recording as audio/mp3 through a chooser, passing a FileProvider URI
                // with read permission rather than a file path.
                File file = new File(mRecord.link);
                Uri uri = FileProvider.getUriForFile(getContext(), "huu.phong.karaokeonline.provider", file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("audio/mp3");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, getString(R.string.share_audio)));
                break;
            case R.id.remixAudio:
                // Remixing brings the mixer back, stops playback and deletes the mixed output at
                // mRecord.link; the voice input in mRecord.voice is kept, so a new mix can be
                // rendered from it.
                musicMixer.setVisibility(View.VISIBLE);
                mediaPlayer.stop();
                boolean isDeleted = (new File(mRecord.link)).delete(); // delete remix file
                System.out.println("delete file " + isDeleted);
                break;
            case R.id.uploadAudio:
                // Uploads need at least 60000 ms of recording and a non-empty file (File.length
                // gives 0 for a missing file). A 45 second take gets the information dialog
                // instead.
                if(mRecord.duration < 60000 || new File(mRecord.link).length() == 0) {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle(R.string.upload_score_error_title)
                            .setMessage(R.string.duration_less_than_minute)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(R.drawable.information_icon).show();
                } else {
                    // Playback is paused so it does not run behind the upload progress overlay.
                    pause();
                    uploadAudio();
                }
                break;
            case R.id.mixerTitle:
            // Either view opens the same mixer guide dialog.
            case R.id.mixerGuide:
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setTitle(R.string.mixer_guide_title)
                        .setMessage(R.string.mixer_guide_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.information_icon).show();
                break;
            case R.id.audioStartTimeValue:
                // Tapping the value label puts the slider back to the detected delay. The label is
                // set by hand because programmatic setProgress is ignored by onProgressChanged.
                audioStartTime.setProgress(mRecord.delay);
                audioStartTimeValue.setText(getString(R.string.ms_unit, audioStartTime.getProgress()));
                break;
            case R.id.hideMixerButton:
                // Hiding the mixer skips mixing: the raw voice file is copied over mRecord.link
                // and played as is; a copy failure leaves the file unplayed and shows a snackbar.
                musicMixer.setVisibility(View.GONE);
                if(startTimeAutoDetect.getVisibility() == View.VISIBLE) {
                    startTimeAutoDetect.setVisibility(View.INVISIBLE);
                }
                try {
                    FileUtils.copy(mRecord.voice, mRecord.link);
                    playLocalMedia();
                } catch (Exception e) {
                    Snackbar.make(mRoot, R.string.cannot_copy_record, Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.mixAudio:
                // If the Ffmpeg binary is present the mix starts now; otherwise the download runs
                // behind the loading overlay and onDownloaded starts the mix when it completes.
                musicMixer.setVisibility(View.GONE);
                if(ffmpeg.isExist()) {
                    mixAudio();
                } else {
                    if(loadingRecord.getVisibility() == View.GONE) {
                        loadingRecord.setVisibility(View.VISIBLE);
                    }
                    gettingRecord.setText(R.string.downloading);
                    ffmpeg.download();
                }
                break;
        }
    }

    /**
     * Reads the mixer sliders, turns them into Ffmpeg.Params and starts mergeAudio on a background
     * thread. The result comes back through onSuccess, which plays mRecord.link, or onFailed,
     * which shows the mixer again.
     */
    private void mixAudio() {
        if(loadingRecord.getVisibility() == View.GONE) {
            loadingRecord.setVisibility(View.VISIBLE);
        }
        gettingRecord.setText(R.string.prepare_background_music);
        new Thread() {
            @Override
            public void run() {
                try {
                    if(mMedia == null) {
                        // copyMedia receives this dialog and runs at most once per successful
                        // copy; later remixes reuse the cached file.
                        mMedia = mContext.copyMedia(AudioPlayerDialog.this);
                    }
                    if(mMedia.exists()) {
                        // Progress becomes a gain factor, e.g. voice 20 gives 20*5/100 = 1.0 and
                        // 60 gives 3.0; echo delay 25 gives 250 ms and decay 10 gives 0.5.
                        double volVoice = (double) voiceVolume.getProgress() * 5 / 100;
                        double volAudio = (double) audioVolume.getProgress() * 5 / 100;
                        long audioStartTimeValue = audioStartTime.getProgress();
                        int echoDelayTime = echoDelay.getProgress()*10;
                        double echoDecayValue = (double) echoDecay.getProgress() * 5 / 100;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                gettingRecord.setText(R.string.background_music_mixing);
                            }
                        });
                        // Backing-track start in seconds: the recording's mediaTime minus the
                        // chosen offset, e.g. 12500 - 300 = 12200, giving 12.2. If the offset
                        // exceeds mediaTime it is clamped to 0 instead of going negative.
                        double audioStart = (mRecord.mediaTime >= audioStartTimeValue) ? (double) (mRecord.mediaTime - audioStartTimeValue) / 1000 : 0;
                        Ffmpeg.Params params = new Ffmpeg.Params();
                        params.voice = mRecord.voice;
                        params.audio = mMedia.getAbsolutePath();
                        params.volVoice = volVoice;
                        params.volAudio = volAudio;
                        params.output = mRecord.link;
                        params.voiceStart = 0;
                        params.audioStart = audioStart;
                        // Fixed echo gains; only delay and decay come from the sliders.
                        params.inGain = 1.0;
                        params.outGain = 0.8;
                        params.delay = echoDelayTime;
                        params.decay = echoDecayValue;
                        params.noiseReduction = false;
                        // Pitch steps above centre count double, below do not. Progress 30 gives
                        // 10, doubled to 20, so 44100 + 20*1000 = 64100 Hz. Progress 10 gives -10,
                        // so 34100 Hz. The full range is 24100 to 84100 Hz.
                        int pitchValue = pitch.getProgress()-20;
                        if(pitchValue >= 0) {
                            pitchValue *= 2;
                        }
                        params.frequency = 44100 + pitchValue*FREQUENCY_STEP;
                        ffmpeg.mergeAudio(params);
                    } else {
                        // The cache is cleared so the next attempt calls copyMedia again.
                        onFailed(R.string.cannot_prepare_audio);
                        mMedia = null;
                    }
                } catch (Exception e) {
                    // Any exception in preparation or mixing is reported through onFailed, which
                    // also reopens the mixer.
                    onFailed(R.string.cannot_prepare_audio);
                    System.out.println("error mix audio");
                }
            }
        }.start();
    }
    /**
     * Logged-out users go to LoginActivity with request code 8, and onActivityResult calls this
     * method again after a successful login.
     */
    private void uploadAudio() {
        if(!setting.isLogged()) {
            startActivityForResult(new Intent(getContext(), LoginActivity.class), 8);
        } else {
            // A tap while an upload is running does nothing.
            if (uploadThread == null) {
                gettingRecord.setText(R.string.uploading_record);
                onLoading(0);
                Utils.show(loadingRecord, true);
                uploadThread = new CancelableThread() {
                    // Hides the overlay on the UI thread and frees the slot so a later upload can
                    // start; every exit path of run calls it.
                    private void clear() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                Utils.show(loadingRecord, false);
                            }
                        });
                        uploadThread = null;
                    }
                    @Override
                    public void run() {
                        try {
                            KaraokeOnlineAPI karaokeOnlineAPI = KaraokeOnlineAPI.getInstance();
                            UploadData uploadData = new UploadData();
                            uploadData.file = new File(mRecord.link);
                            // The upload metadata carries the file's MD5 (URL-encoded when sent
                            // for authorization), its length and the current time in milliseconds.
                            uploadData.md5Hash = Signature.calculateMD5(uploadData.file).trim();
                            uploadData.length = uploadData.file.length();
                            uploadData.time = System.currentTimeMillis();
                            uploadData.type = "audio/mp3";
                            uploadData.attachment = true;
                            uploadData.publicRead = false;
                            String signature = karaokeOnlineAPI.getAuthorization(setting.getAccountId(),
                                    String.valueOf(mRecord.songId), uploadData.length,
                                    URLEncoder.encode(uploadData.md5Hash, "utf-8"), uploadData.time, 0, uploadData.attachment, uploadData.publicRead);
                            // An empty or missing authorization ends the upload with an error
                            // snackbar before anything is sent.
                            if (signature == null || signature.isEmpty()) {
                                System.out.println("there is an error in getting signature");
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                       Snackbar.make(mRoot, R.string.upload_score_error, Snackbar.LENGTH_LONG).show();
                                    }
                                });
                                clear();
                                return;
                            }
                            String[] splitWithNewLine = signature.split("\\r?\\n");
                            // The worker blocks below until the user answers. Yes calls
                            // releaseLock and the upload goes on. No, Listen and dismissing the
                            // prompt (back or an outside tap) call cancelWithoutInterrupt, which the
                            // isCancelled check after the wait turns into an early exit.
                            if(splitWithNewLine.length >= 3 && Boolean.parseBoolean(splitWithNewLine[2])) {
                                // The prompt has to be built on the UI thread, so it is posted
                                // while the worker goes on to wait on the lock.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new android.support.v7.app.AlertDialog.Builder(getContext())
                                                .setTitle(R.string.exist_record_title)
                                                .setMessage(R.string.overwrite_record_message)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        releaseLock();
                                                    }
                                                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        cancelWithoutInterrupt(true);
                                                    }
                                                }).setNeutralButton(R.string.listen_it, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Listen opens the existing record with request code
                                                // 14 and abandons this upload.
                                                Intent intent = new Intent(getContext(), RecordPlayerActivity.class);
                                                intent.putExtra("id", setting.getAccountId());
                                                intent.putExtra("songId", mRecord.songId);
                                                startActivityForResult(intent, 14);
                                                cancelWithoutInterrupt(true);
                                            }
                                        }).setIcon(R.drawable.alert_icon).show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                cancelWithoutInterrupt(true);
                                            }
                                        });
                                    }
                                });
                                synchronized (lock) { // wait choose of user
                                    lock.wait();
                                }
                                if(isCancelled()) {
                                    clear();
                                    return;
                                }
                            }
                            // Reached when no record existed or the user chose to overwrite; the
                            // file is uploaded, then createRecord registers it with the song id
                            // and duration.
                            uploadData.remotePath = splitWithNewLine[0];
                            uploadData.authorization = splitWithNewLine[1];
                            karaokeOnlineAPI.uploadFile(uploadData, AudioPlayerDialog.this);
                            String id = karaokeOnlineAPI.createRecord(setting.getAccountId(),
                                    String.valueOf(mRecord.songId), mRecord.duration);
                            // A non-empty id counts as success; an empty one ends silently apart
                            // from clear hiding the overlay.
                            if (id != null && !id.isEmpty()) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The snackbar stays until tapped; its action opens the
                                        // uploaded record in RecordPlayerActivity.
                                        Snackbar snackbar = Snackbar.make(mRoot, R.string.upload_success, Snackbar.LENGTH_INDEFINITE)
                                                .setAction(R.string.goto_it, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Intent intent = new Intent(getContext(), RecordPlayerActivity.class);
                                                        intent.putExtra("id", setting.getAccountId());
                                                        intent.putExtra("songId", mRecord.songId);
                                                        startActivityForResult(intent, 14);
                                                    }
                                                });
                                        // tapping the snackbar dismisses it
                                        snackbar.getView().setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                snackbar.dismiss();
                                            }
                                        });
                                        snackbar.show();
                                    }
                                });
                                // Sets the percentage label to 100 once the record is created.
                                onLoading(100); // finish uploading
                            }
                        } catch (Exception e) {
                            System.out.println("there is an error during uploading the file");
                            // Any failure, network or otherwise, shows a persistent snackbar whose
                            // retry action starts a fresh upload. By the time it can be tapped,
                            // clear has already freed uploadThread.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(mRoot, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry_button, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            uploadAudio();
                                        }
                                    }).show();
                                }
                            });
                            e.printStackTrace();
                        }
                        // Runs after both success and the catch; the early returns call clear
                        // themselves.
                        clear();
                    }
                };
                uploadThread.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once-only setup; a missing record or player leaves opened false so a later resume can
        // try again.
        if(!opened) {
            if(mRecord == null || mediaPlayer == null) {
                return;
            }
            opened = true;
            if(getActivity() instanceof KaraokeActivity) {
                // The host's own media is paused so two players do not sound at once.
                mContext = (KaraokeActivity) getActivity();
                mContext.pauseMedia();
            }
            // Logged-out users see the bundled cover. Logged-in users get their avatar with this
            // dialog as listener, so onLoadFailed can retry.
            if(!setting.isLogged()) {
                Glide
                        .with(cover)
                        .load(Integer.valueOf(R.drawable.default_cover))
                        .apply(RequestOptions.bitmapTransform(BorderCircleTransformation.getInstance())).into(cover);
            } else {
                Glide.with(cover)
                        .load(setting.getAccountAvatar())
                        .listener(this)
                        .apply(RequestOptions.bitmapTransform(BorderCircleTransformation.getInstance())).into(cover);
            }
            // Without a karaoke host or with songId 0 there is nothing to mix or upload. The
            // upload button is hidden, the close button gets a 20 dp left margin, and the file
            // plays directly.
            if(mContext == null || mRecord.songId == 0) {
                uploadAudio.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
                params.setMargins(Utils.convertDpToPixel(20), 0, 0, 0);
                playLocalMedia();
            } else {
                // Devices where Ffmpeg is not supported skip the mixer and play the existing file.
                if(!ffmpeg.isSupported()) {
                    playLocalMedia();
                } else {
                    // The callback is cleared again in onDestroy.
                    ffmpeg.setCallback(this);
                    if(mRecord.headphone) {
                        Utils.show(warning, false);
                    }
                    musicMixer.setVisibility(View.VISIBLE);
                    if(loadingRecord.getVisibility() == View.VISIBLE) {
                        loadingRecord.setVisibility(View.GONE);
                    }
                    remixAudio.setVisibility(View.VISIBLE);
                    // A positive detected delay presets the offset slider and flashes a hint next
                    // to its value.
                    if(mRecord.delay > 0) {
                        audioStartTime.setProgress(mRecord.delay);
                        audioStartTimeValue.setText(getString(R.string.ms_unit, audioStartTime.getProgress()));
                        // show text says auto detect value
                        startTimeAutoDetect.setText(getString(R.string.delay_auto_detect, audioStartTime.getProgress()));
                        // The 300 ms delay lets layout finish so getLocationOnScreen and the
                        // widths are valid. The hint is shifted so its right edge lines up with
                        // the value label's right edge and it sits two thirds of the label's
                        // height below the label's top. It then scales in over 500 ms, holds 3 s,
                        // scales out over 500 ms and is removed.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int[] textPosition = new int[2];
                                startTimeAutoDetect.getLocationOnScreen(textPosition);
                                int[] valuePosition = new int[2];
                                audioStartTimeValue.getLocationOnScreen(valuePosition);
                                int startX = valuePosition[0] + audioStartTimeValue.getWidth() - textPosition[0];
                                int startY = valuePosition[1] - textPosition[1];
                                startTimeAutoDetect.setTranslationX(startX - startTimeAutoDetect.getWidth());
                                startTimeAutoDetect.setTranslationY(startY + audioStartTimeValue.getHeight() * 2 / 3);
                                startTimeAutoDetect.setScaleY(0);
                                startTimeAutoDetect.setVisibility(View.VISIBLE);
                                startTimeAutoDetect.animate().scaleY(1).setDuration(500).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startTimeAutoDetect.animate().scaleY(0).setDuration(500).withEndAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startTimeAutoDetect.setVisibility(View.GONE);
                                                    }
                                                }).start();
                                            }
                                        }, 3000);
                                    }
                                }).start();
                            }
                        }, 300);
                    }
                }
            }
            // Polls once a second: while playing it posts the position to the time label and seek
            // bar, otherwise it idles. Those setProgress calls report fromUser as false, so they
            // never seek. The loop ends when onDestroy clears running, and the null check covers
            // the released player.
            new Thread() {
                @Override
                public void run() {
                    while (running) {
                        try {
                            while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                final int position = mediaPlayer.getCurrentPosition();
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startTime.setText(Utils.toDuration(position));
                                        seekBar.setProgress(position);
                                    }
                                });
                                sleep(1000);
                                if(!running || mediaPlayer == null) break;
                            }
                            if(!running) break;
                            sleep(1000);
                        } catch (Exception ignored) {
                            System.out.println("interrupt in audio player");
                        }
                    }
                }
            }.start();
        }
    }

    private void playLocalMedia() {
        try {
            // reset returns the player to the idle state so setDataSource works after an earlier
            // play, stop or completion. Errors are only logged and the UI below is still updated.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mRecord.link);
            mediaPlayer.prepare();
            mediaPlayer.start();
            cover.startAnimation(rotation);
        } catch (Exception ignored) {
            System.out.println("there is an error in media local");
        }
        // The seek bar max is the duration in milliseconds, so progress values are positions the
        // player can seek to directly.
        seekBar.setMax(mediaPlayer.getDuration());
        endTime.setText(Utils.toDuration(mediaPlayer.getDuration()));
        // A position saved before recreation is restored instead of starting from zero.
        if(mediaPosition > 0) {
            mediaPlayer.seekTo(mediaPosition);
            startTime.setText(Utils.toDuration(mediaPosition));
            seekBar.setProgress(mediaPosition);
        }
        togglePlay.setChecked(true);
        // The title is the file name between the last '/' and the last '_', e.g. "/a/My
        // Song_1234.mp3" gives "My Song". Without a later underscore the name loses ".mp3", so
        // "/a/My Song.mp3" gives "My Song".
        int slashIndex = mRecord.link.lastIndexOf("/");
        int underIndex = mRecord.link.lastIndexOf("_");
        if(underIndex > slashIndex) {
            recordTitle.setText(mRecord.link.substring(slashIndex + 1, underIndex));
        } else {
            recordTitle.setText(mRecord.link.substring(slashIndex + 1).replace(".mp3", ""));
        }
        if(loadingRecord.getVisibility() == View.VISIBLE) {
            loadingRecord.setVisibility(View.GONE);
        }
        // Starts the 3 second timer after which onAnimationEnd hides the play toggle.
        togglePlay.animate().setStartDelay(3000).setListener(this).start();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(RECORD, mRecord);
        // The current position is saved so playLocalMedia can seek back to it after recreation.
        savedInstanceState.putInt(MEDIA_POSITION, mediaPlayer.getCurrentPosition());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling thread before the player is released and nulled, since the loop checks
        // both.
        running = false;
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        if(uploadThread != null && uploadThread.isRunning()) {
            // The upload worker is cancelled with interrupt, which also breaks it out of a wait on
            // the overwrite prompt.
            uploadThread.cancel(true);
        }
        // Detaches from the shared Ffmpeg instance so later mix or download callbacks do not reach
        // this destroyed dialog.
        ffmpeg.setCallback(null);
        System.out.println("destroyed");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act; values set from code, such as by the polling thread, are ignored.
        if(fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekBar:
                    // Seeking also resumes playback if it was paused or completed.
                    mediaPlayer.seekTo(progress);
                    if(!mediaPlayer.isPlaying()) {
                        mediaPlayer.start(); // resume
                    }
                    break;
                case R.id.audioStartTime:
                    // The offset is only shown; mixAudio reads it from the slider and it is not
                    // saved in Setting.
                    audioStartTimeValue.setText(getString(R.string.ms_unit, progress));
                    break;
                case R.id.voiceVolume:
                    voiceVolumeValue.setText(getString(R.string.percent_unit, progress*5));
                    // Volume, echo and pitch choices are stored in Setting; onCreateView reads the
                    // volume and echo values back on the next open.
                    setting.setVoiceVolume(progress);
                    setWarningIfAny(voiceVolumeValue, progress);
                    break;
                case R.id.audioVolume:
                    audioVolumeValue.setText(getString(R.string.percent_unit, progress*5));
                    setting.setAudioVolume(progress);
                    setWarningIfAny(audioVolumeValue, progress);
                    break;
                case R.id.echoDelay:
                    echoDelayValue.setText(getString(R.string.ms_unit, progress*10));
                    setting.setEchoDelayTime(progress);
                    break;
                case R.id.echoDecay:
                    echoDecayValue.setText(getString(R.string.percent_unit, progress*5));
                    setting.setEchoDecayValue(progress);
                    break;
                case R.id.pitch:
                    // E.g. progress 35 shows 1.5 and progress 5 shows -1.5.
                    pitchValue.setText(getString(R.string.decimal, (double)(progress-20)/10));
                    setting.setVoicePitchValue(progress);
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The null check covers calls after onDestroy has released the player.
     */
    public void pause() {
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void start() {
        if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 8 is the login screen, so the upload is retried. Request 14 is the record
        // player, whose OK result is reported with the delete-success message.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 8:
                    uploadAudio();
                    break;
                case 14:
                    Snackbar.make(mRoot, R.string.delete_success, Snackbar.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // End of the 3 second timer: the play toggle fades out of the layout until the cover is
        // tapped.
        togglePlay.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Cancelling the timer by tapping the cover keeps the toggle visible for another full
        // delay.
        togglePlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Secondary progress is the buffered part in milliseconds, e.g. a 200000 ms track at 50%
        // gives 100000. A duration of 0 is skipped.
        if(mediaPlayer.getDuration() != 0) {
            int secondaryProgress = mediaPlayer.getDuration() * percent / 100;
            seekBar.setSecondaryProgress(secondaryProgress);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Resets the toggle and stops the spin; a later tap calls start, which replays a completed
        // MediaPlayer from the beginning.
        togglePlay.setChecked(false);
        cover.clearAnimation();
        rotation.cancel();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // show throws IllegalStateException when the fragment manager cannot commit, for
            // instance after state has been saved. The call is retried once after 200 ms on the
            // calling thread, and a second failure is dropped.
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            System.out.println("there is an error during showing audio player dialog");
            // try again
            try {
                Thread.sleep(200);
                super.show(manager, tag);
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            // Returns false for a released or null player instead of throwing.
            isPlaying = (mediaPlayer != null && mediaPlayer.isPlaying());
        } catch (Exception ignored) {
        }
        return isPlaying;
    }

    @Override
    public void onSuccess() {
        post(new Runnable() {
            @Override
            public void run() {
                // The mix succeeded, so the freshly written file at mRecord.link is played from
                // the start.
                playLocalMedia();
                if(loadingRecord.getVisibility() == View.VISIBLE) {
                    loadingRecord.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onFailed(final int code) {
        post(new Runnable() {
            @Override
            public void run() {
                // Shows the given string resource and brings the mixer back so the user can change
                // settings and retry.
                Snackbar.make(mRoot, code, Snackbar.LENGTH_LONG).show();
                if(loadingRecord.getVisibility() == View.VISIBLE) {
                    loadingRecord.setVisibility(View.GONE);
                }
                if(musicMixer.getVisibility() == View.GONE) {
                    musicMixer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onLoading(final long percentage) {
        post(new Runnable() {
            @Override
            public void run() {
                // Used for both download and upload progress; uploadAudio sets 0 at start and 100
                // on success.
                loadingPercent.setText(getString(R.string.percent_unit, percentage));
            }
        });
    }

    @Override
    public void onDownloaded() {
        post(new Runnable() {
            @Override
            public void run() {
                // The Ffmpeg download finished, so the mix the user asked for goes ahead; mixAudio
                // itself moves the work to a background thread.
                mixAudio();
            }
        });
    }

    @Override
    public void onGlobalLayout() {
        // Each seek bar's touch area is enlarged by 7 dp on every side through a TouchDelegate on
        // its parent view, making the thin bars easier to grab.
        AppCompatSeekBar[] bars = new AppCompatSeekBar[] {seekBar,
                audioStartTime, voiceVolume, audioVolume, echoDelay, echoDecay, pitch};
        for (AppCompatSeekBar bar : bars) {
            Rect bounds = new Rect();
            bar.getHitRect(bounds);
            int padding = Utils.convertDpToPixel(7);
            bounds.top -= padding;
            bounds.bottom += padding;
            bounds.left -= padding;
            bounds.right += padding;
            if(View.class.isInstance(bar.getParent())) {
                ((View) bar.getParent()).setTouchDelegate(new TouchDelegate(bounds, bar));
            }
        }
    }

    @Override
    public boolean onLoadFailed(GlideException e, final Object model, Target<Drawable> target, boolean isFirstResource) {
        // The post-increment lets counts 0, 1 and 2 retry. The fourth failure returns false so
        // Glide's own error handling takes over.
        if(failedCount++ > 2) {
            return false;
        }
        // try again
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Glide.with(getContext())
                            .load(model)
                            .listener(AudioPlayerDialog.this)
                            .apply(RequestOptions.circleCropTransform())
                            .into(cover);
                } catch (Exception ignored) {
                }
            }
        }, 500);
        return true;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model,
                                   Target<Drawable> target,
                                   DataSource dataSource,
                                   boolean isFirstResource) {
        // Returning false lets Glide put the drawable into the cover as usual.
        return false;
    }

    /**
     * Worker threads use this to reach the UI thread; calls made before the view exists are
     * dropped.
     */
    private void post(Runnable runnable) {
        if(mRoot != null) {
            mRoot.post(runnable);
        }
    }

    private void postDelayed(Runnable runnable, long delayMillis) {
        if(mRoot != null) {
            mRoot.postDelayed(runnable, delayMillis);
        }
    }

    private void setWarningIfAny(TextView textView, int progress) {
        // above 37 the text shifts toward red
        float warningOV = progress <= 37 ? 0 : (progress - 37) / 23.0f;
        // The start-time label is never tinted, so its colour serves as the normal text colour
        // even after a volume label has turned red.
        int normalTextColor = audioStartTimeValue.getCurrentTextColor();
        if (warningOV == 0) {
            textView.setTextColor(normalTextColor);
        } else {
            textView.setTextColor(Utils.getColorIn(warningOV, normalTextColor, Color.RED));
        }
    }
}
