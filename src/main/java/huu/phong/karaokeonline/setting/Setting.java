/*
 * Keeps one shared in-memory copy of the app's preferences, backed by the default
 * SharedPreferences. The constructor reads every stored value into a field once, then registers
 * itself as a change listener so that edits made elsewhere, such as from a preference screen,
 * refresh a subset of those fields. Getters only return the cached fields; setters update the
 * field and write it back with apply(). A second group of fields (account object, stickers,
 * headphone state, activity count, running flag, current activity) lives only in memory and starts
 * empty or false with each new instance. Callers reach the object through init or getInstance.
 */
package huu.phong.karaokeonline.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.v7.preference.PreferenceManager;

import huu.phong.karaokeonline.application.KaraokeApplication;
import huu.phong.karaokeonline.model.Account;
import huu.phong.karaokeonline.model.StickerList;
import huu.phong.karaokeonline.tools.Utils;
import huu.phong.karaokeonline.view.VisualizerView;

public class Setting implements SharedPreferences.OnSharedPreferenceChangeListener {
	public final static String SHARE_TO_FACEBOOK = "shareToFacebook";
	private static final String QUALITY_OF_AUDIO = "qualityOfAudio";
	private static final String MELODY_OF_AUDIO = "melodyOfAudio";
	private static final String SHOW_TIME_BAR_IN_LANDSCAPE = "showTimeBarInLandscape";
	private static final String AUTO_UPDATE = "autoUpdate";
	private static final String AUTO_TO_MAXIMIZE = "autoToMaximize";
	private static final String SIZE_OF_SMALL_VIDEO = "sizeOfSmallVideo";
	private static final String ACCOUNT_NAME = "accountName";
	private static final String ACCOUNT_EMAIL = "accountEmail";
	private static final String ACCOUNT_GENDER = "accountGender";
	private static final String ACCOUNT_LINK = "accountLink";
	private static final String LOGGED = "logged";
	private static final String ACCOUNT_ID = "accountId";
	private static final String IS_FACEBOOK_ACCOUNT = "isFacebookAccount";
	private static final String ACCOUNT_FRIEND_NUMBER = "accountFriendNumber";
	private static final String ACCOUNT_AVATAR = "accountAvatar";
	private static final String ADD_TO_LAST = "addToLast";
	private static final String FRAME_PER_SECOND = "framePerSecond";
	private static final String APP_THEME = "appTheme";
	private static final String NUMBER_OF_OPEN = "numberOfOpen";
	private static final String REVIEWED = "reviewed";
	private static final String MESSAGE_ID = "messageId";
	private static final String NOTIFICATION = "notification";
	private static final String NOISE_CANCEL = "noiseCancel";
	private static final String AUDIO_EFFECT_ENABLED = "audioEffectEnabled";
	private static final String EQUALIZER_PRESET = "equalizerPreset";
	private static final String BASS_VALUE = "bassValue";
	private static final String ECHO_VALUE = "echoValue";
	private static final String USER_PRESET = "userPreset";
	private static final String OUTPUT_DEVICE = "outputDevice";
	private static final String HD_VIDEO = "hdVideo";
	private static final String FORCE_EXIST = "forceExist";
	private static final String FULLSCREEN = "fullscreen";
	private static final String AUDIO_TIME_PLUS = "audioTimePlus";
	private static final String VOICE_VOLUME = "voiceVolume";
	private static final String AUDIO_VOLUME = "audioVolume";
	private static final String ECHO_DELAY_TIME = "echoDelayTime";
	private static final String ECHO_DECAY_VALUE = "echoDecayValue";
	private static final String START_TIME_TYPE = "startTimeType";
	private static final String VISUALIZER_TYPE = "visualizerType";
	private static final String INSTANCE_ID = "instanceId";
	private static final String VOICE_PITCH = "voicePitch";
	private static final String UPLOADED = "uploaded";
	private static final String MESSAGE_NOTIFIED = "messageNotified";
	/**
	 * The one shared instance; init replaces it, and getInstance creates it lazily if init was
	 * never called.
	 */
	private static Setting instance;
	private boolean highQuality;
	private boolean usingMelody;
	private boolean showTimeBarInLandscape;
	private boolean autoUpdate;
	private boolean autoToMaximize;
	private int sizeOfSmallVideo;
	private boolean addToLast;
	private int framePerSecond;
	private boolean logged;
	private boolean facebook;
	private String accountId;
	private String accountName;
	private String accountEmail;
	private String accountAvatar;
	private String accountLink;
	private int appTheme;
	private int accountFriendNumber;
	private int numberOfOpen;
	private boolean reviewed;
	private String accountGender;
	private long messageId;
	private boolean noiseCancel;
	private boolean audioEffectEnabled;
	private short equalizerPreset;
	private short bassValue;
	private short echoValue;
	private String userPreset;
	private int outputDevice;
	private boolean hdVideo;
	private boolean forceExist;
	private boolean fullscreen;
	private int audioTimePlus;
	private int voiceVolume;
	private int audioVolume;
	private int echoDelayTime;
	private int echoDecayValue;
	private int startTimeType;
	private int visualizerType;
	private String instanceId;
	private int voicePitch;
	private boolean uploaded;
	private boolean notification;
	private boolean messageNotified;

    /**
     * Backing store that every getter's cached value was read from and that every setter writes
     * to.
     */
    private SharedPreferences setting;
    /**
     * Guards the listener so register and unregister each act only once per state change.
     */
    private boolean registered;
    private StickerList mStickers;
    /**
     * Runtime-only state from here down: none of these fields is read from or written to the
     * preferences.
     */
    private boolean headphoneConnected;
    private Account mAccount;
    /**
     * Net count supplied through addNumberOfActivity; isForeground treats any value above zero as
     * foreground.
     */
    private int numberOfActivity;
    private boolean mRunning;
    private Activity mActivity;

    /**
     * Each read below uses the same default as the matching branch in onSharedPreferenceChanged,
     * so a missing key gives the same value on first load and on later refresh.
     */
    private Setting(Context context) {
        setting = PreferenceManager.getDefaultSharedPreferences(context);
        highQuality = setting.getBoolean(QUALITY_OF_AUDIO, false);
        usingMelody = setting.getBoolean(MELODY_OF_AUDIO, false);
        showTimeBarInLandscape = setting.getBoolean(SHOW_TIME_BAR_IN_LANDSCAPE, false);
        autoUpdate = setting.getBoolean(AUTO_UPDATE, true);
        autoToMaximize = setting.getBoolean(AUTO_TO_MAXIMIZE, true);
        // List-style preferences are stored as strings and parsed here, so a stored value that is
        // not a decimal integer makes Integer.parseInt throw and the constructor fail; a missing
        // key parses "60" to 60.
        sizeOfSmallVideo = Integer.parseInt(setting.getString(SIZE_OF_SMALL_VIDEO, "60"));
        addToLast = setting.getBoolean(ADD_TO_LAST, false);
        framePerSecond = Integer.parseInt(setting.getString(FRAME_PER_SECOND, "40"));
        logged = setting.getBoolean(LOGGED, false);
        facebook = setting.getBoolean(IS_FACEBOOK_ACCOUNT, false);
        // Account strings are loaded only when the logged flag is set, otherwise they stay null
        // even if old values remain on disk; gender is read outside this block with an
        // empty-string default.
        if (logged) {
            accountId = setting.getString(ACCOUNT_ID, null);
            accountName = setting.getString(ACCOUNT_NAME, null);
            accountEmail = setting.getString(ACCOUNT_EMAIL, null);
            accountAvatar = setting.getString(ACCOUNT_AVATAR, null);
            accountLink = setting.getString(ACCOUNT_LINK, null);
        }
        appTheme = Integer.parseInt(setting.getString(APP_THEME, "0"));
        accountFriendNumber = setting.getInt(ACCOUNT_FRIEND_NUMBER, 0);
        numberOfOpen = setting.getInt(NUMBER_OF_OPEN, 0);
        reviewed = setting.getBoolean(REVIEWED, false);
        accountGender = setting.getString(ACCOUNT_GENDER, "");
        messageId = setting.getLong(MESSAGE_ID, 0L);
        noiseCancel = setting.getBoolean(NOISE_CANCEL, false);
        audioEffectEnabled = setting.getBoolean(AUDIO_EFFECT_ENABLED, false);
        // Stored as int but held as short, so the narrowing cast keeps only the low 16 bits of the
        // stored value; the setters below widen a short, so values they write come back unchanged.
        equalizerPreset = (short) setting.getInt(EQUALIZER_PRESET, 0);
        bassValue = (short) setting.getInt(BASS_VALUE, 0);
        echoValue = (short) setting.getInt(ECHO_VALUE, 0);
        userPreset = setting.getString(USER_PRESET, null);
        outputDevice = Integer.parseInt(setting.getString(OUTPUT_DEVICE, "0"));
        hdVideo = setting.getBoolean(HD_VIDEO, true);
        forceExist = setting.getBoolean(FORCE_EXIST, false);
        fullscreen = setting.getBoolean(FULLSCREEN, false);
        audioTimePlus = setting.getInt(AUDIO_TIME_PLUS, 0);
        voiceVolume = setting.getInt(VOICE_VOLUME, 28);
        audioVolume = setting.getInt(AUDIO_VOLUME, 20);
        echoDelayTime = setting.getInt(ECHO_DELAY_TIME, 0);
        echoDecayValue = setting.getInt(ECHO_DECAY_VALUE, 0);
        startTimeType = Integer.parseInt(setting.getString(START_TIME_TYPE, "0"));
        // Defaults to the ordinal of the BAR visualizer type, so reordering that enum changes
        // which type an unset preference means.
        visualizerType = setting.getInt(VISUALIZER_TYPE, VisualizerView.Type.BAR.ordinal());
        instanceId = setting.getString(INSTANCE_ID, null);
        voicePitch = setting.getInt(VOICE_PITCH, 20);
        uploaded = setting.getBoolean(UPLOADED, false);
        notification = setting.getBoolean(NOTIFICATION, true);
        messageNotified = setting.getBoolean(MESSAGE_NOTIFIED, false);
        // Registering last means the listener only fires once every field above already holds its
        // loaded value.
        register();
	}

	/**
	 * Always builds a fresh instance from the given context and replaces any earlier one,
	 * reloading every field from storage.
	 */
	public static void init(Context context) {
		instance = new Setting(context);
	}

	/**
	 * Falls back to the application object as the context when init has not run first.
	 */
	public static Setting getInstance() {
        if (instance == null) {
            instance = new Setting(KaraokeApplication.getInstance());
        }
		return instance;
	}

	public boolean isHighQuality() {
		return highQuality;
	}

	public boolean isUsingMelody() {
		return usingMelody;
	}

	public boolean isShowTimeBarInLandscape() {
		return showTimeBarInLandscape;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public boolean isAutoToMaximize() {
		return autoToMaximize;
	}

	public int getSizeOfSmallVideo() {
		return sizeOfSmallVideo;
	}

	public boolean isAddToLast() {
		return addToLast;
	}

	public int getFramePerSecond() {
		return framePerSecond;
	}

	/**
	 * After this, changes written by other code no longer refresh the cached fields, though this
	 * class's own setters still update both the field and storage.
	 */
	public void unregister() {
        if (registered) {
            setting.unregisterOnSharedPreferenceChangeListener(this);
            registered = false;
            System.out.println("unregister");
        }
	}

	/**
	 * The constructor is the only caller, so each instance registers itself exactly once.
	 */
	private void register() {
        if (!registered) {
            setting.registerOnSharedPreferenceChangeListener(this);
            registered = true;
            System.out.println("register");
        }
	}

    /**
     * Writing these keys still fires onSharedPreferenceChanged, but neither key has a branch
     * there, so the fields set here are not re-read.
     */
    public void setLoggedInfo(boolean logged, boolean facebook) {
        this.logged = logged;
        this.facebook = facebook;
        Editor editor = setting.edit();
        editor.putBoolean(LOGGED, logged);
        editor.putBoolean(IS_FACEBOOK_ACCOUNT, facebook);
        editor.apply();
    }

	public boolean isLogged() {
		return logged;
	}

    public boolean isFacebook() {
        return facebook;
    }

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getAccountAvatar() {
		return accountAvatar;
	}

	public String getAccountEmail() {
		return accountEmail;
	}

	public String getAccountGender() {
		return accountGender;
	}

	/**
	 * Only the keys tested below are re-read; the others are changed solely through this class's
	 * setters, which already update their fields. Defaults match the constructor's, so a removed
	 * key falls back to the same value.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(QUALITY_OF_AUDIO)) {
			highQuality = setting.getBoolean(QUALITY_OF_AUDIO, false);
		} else if (key.equals(MELODY_OF_AUDIO)) {
			usingMelody = setting.getBoolean(MELODY_OF_AUDIO, false);
		} else if (key.equals(SHOW_TIME_BAR_IN_LANDSCAPE)) {
			showTimeBarInLandscape = setting.getBoolean(
					SHOW_TIME_BAR_IN_LANDSCAPE, false);
		} else if (key.equals(AUTO_UPDATE)) {
			autoUpdate = setting.getBoolean(AUTO_UPDATE, true);
		} else if (key.equals(AUTO_TO_MAXIMIZE)) {
			autoToMaximize = setting.getBoolean(AUTO_TO_MAXIMIZE, true);
		} else if (key.equals(SIZE_OF_SMALL_VIDEO)) {
			// A list preference changed to the string "45" sets sizeOfSmallVideo to 45; as in the
			// constructor, a non-numeric string throws.
			sizeOfSmallVideo = Integer.parseInt(setting.getString(
					SIZE_OF_SMALL_VIDEO, "60"));
		} else if (key.equals(ADD_TO_LAST)) {
			addToLast = setting.getBoolean(ADD_TO_LAST, false);
		} else if (key.equals(FRAME_PER_SECOND)) {
			framePerSecond = Integer.parseInt(setting.getString(
					FRAME_PER_SECOND, "40"));
		} else if (key.equals(APP_THEME)) {
			appTheme = Integer.parseInt(setting.getString(APP_THEME, "0"));
		} else if (key.equals(NOISE_CANCEL)) {
			noiseCancel = setting.getBoolean(NOISE_CANCEL, false);
		} else if (key.equals(OUTPUT_DEVICE)) {
			outputDevice = Integer.parseInt(setting.getString(OUTPUT_DEVICE, "0"));
		} else if (key.equals(HD_VIDEO)) {
			hdVideo = setting.getBoolean(HD_VIDEO, true);
		} else if (key.equals(FORCE_EXIST)) {
			forceExist = setting.getBoolean(FORCE_EXIST, false);
		} else if (key.equals(FULLSCREEN)) {
			fullscreen = setting.getBoolean(FULLSCREEN, false);
		} else if (key.equals(START_TIME_TYPE)) {
			startTimeType = Integer.parseInt(setting.getString(START_TIME_TYPE, "0"));
		} else if (key.equals(NOTIFICATION)) {
			notification = setting.getBoolean(NOTIFICATION, true);
		}
	}

    /**
     * All six keys go into one editor and one apply, so they are committed together. Per the
     * Editor contract, passing null for a value removes that key rather than storing null.
     */
    public void setAccount(String id, String name, String email, String gender, String avatar, String link) {
        accountId = id;
        accountName = name;
        accountEmail = email;
        accountAvatar = avatar;
        accountGender = gender;
        accountLink = link;
        Editor editor = setting.edit();
        editor.putString(ACCOUNT_ID, id);
        editor.putString(ACCOUNT_NAME, name);
        editor.putString(ACCOUNT_EMAIL, email);
        editor.putString(ACCOUNT_AVATAR, avatar);
        editor.putString(ACCOUNT_GENDER, gender);
        editor.putString(ACCOUNT_LINK, link);
        editor.apply();
    }

    /**
     * Signs out by clearing the flags, the six account strings, the friend count and the uploaded
     * flag, each through its own apply; the in-memory Account set by setAccount(Account) is left
     * as it was.
     */
    public void clearAccount() {
        setLoggedInfo(false, false);
        setAccount(null, null, null, null, null, null);
        setAccountFriendNumber(0);
        setUploaded(false);
    }

    public void setAccountFriendNumber(int number) {
	    accountFriendNumber = number;
        Editor editor = setting.edit();
        editor.putInt(ACCOUNT_FRIEND_NUMBER, number);
        editor.apply();
    }

    public int getAccountFriendNumber() {
        return accountFriendNumber;
    }

    public int getAppTheme() {
		return appTheme;
	}

    public int getNumberOfOpen() {
        return numberOfOpen;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    /**
     * Pre-increment makes the field and the stored value equal the new count: a count of 3 is
     * written as 4 and left as 4.
     */
    public void increaseNumberOfOpen() {
	    Editor editor = setting.edit();
        editor.putInt(NUMBER_OF_OPEN, ++numberOfOpen);
	    editor.apply();
    }

    /**
     * Only ever sets the flag to true; no shown method clears it again.
     */
    public void setReviewed() {
	    Editor editor = setting.edit();
        editor.putBoolean(REVIEWED, true);
	    editor.apply();
        reviewed = true;
    }

	/**
	 * Clears the open counter both on disk and in memory so later increments restart from 1.
	 */
	public void resetNumberOfOpen() {
		Editor editor = setting.edit();
		editor.putInt(NUMBER_OF_OPEN, 0);
		editor.apply();
		numberOfOpen = 0;
	}

	/**
	 * Records the last message id so isShowMessage can suppress showing it again.
	 */
	public void setMessageId(long id) {
        Editor editor = setting.edit();
        editor.putLong(MESSAGE_ID, id);
	    editor.apply();
		messageId = id;
	}

	/**
	 * A stored id of 0 means none has been recorded, so every message shows; with 7 stored, id 7
	 * returns false and id 8 returns true.
	 */
	public boolean isShowMessage(long id) {
		return messageId == 0 || messageId != id;
	}

    public boolean isNoiseCancel() {
        return noiseCancel;
    }

	/**
	 * Persists under the audio-effect key that the constructor reads into audioEffectEnabled, so
	 * the choice survives restarts.
	 */
	public void setEnableEffect(boolean enable) {
		audioEffectEnabled = enable;
        Editor editor = setting.edit();
        editor.putBoolean(AUDIO_EFFECT_ENABLED, enable);
	    editor.apply();
	}

	public String getUserPreset() {
		return userPreset;
	}

	public void setUserPreset(String userPreset) {
		this.userPreset = userPreset;
	    Editor editor = setting.edit();
		editor.putString(USER_PRESET, userPreset);
	    editor.apply();
	}

	/**
	 * The short is widened to int for storage; the constructor narrows it back to short on the
	 * next load.
	 */
	public void setBassValue(short value) {
		bassValue = value;
	    Editor editor = setting.edit();
		editor.putInt(BASS_VALUE, value);
	    editor.apply();
	}

	public void setEchoValue(short value) {
		echoValue = value;
	    Editor editor = setting.edit();
		editor.putInt(ECHO_VALUE, value);
	    editor.apply();
	}

	public short getEchoValue() {
		return echoValue;
	}

	public short getBassValue() {
		return bassValue;
	}

	public boolean isAudioEffectEnabled() {
		return audioEffectEnabled;
	}

	public short getEqualizerPreset() {
		return equalizerPreset;
	}

	public void setEqualizerPreset(short equalizerPreset) {
		this.equalizerPreset = equalizerPreset;
	    Editor editor = setting.edit();
		editor.putInt(EQUALIZER_PRESET, equalizerPreset);
	    editor.apply();
	}

	public int getOutputDevice() {
		return outputDevice;
	}

	public boolean isHdVideo() {
		return hdVideo;
	}

	/**
	 * Reads the field loaded from the FORCE_EXIST key and refreshed by the listener.
	 */
	public boolean isForceExit() {
		return forceExist;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public int getAudioTimePlus() {
		return audioTimePlus;
	}

	public int getVoiceVolume() {
		return voiceVolume;
	}

	public int getAudioVolume() {
		return audioVolume;
	}

	public int getEchoDelayTime() {
		return echoDelayTime;
	}

	public int getEchoDecayValue() {
		return echoDecayValue;
	}

	public void setAudioTimePlus(int audioTimePlus) {
		this.audioTimePlus = audioTimePlus;
		Editor editor = setting.edit();
		editor.putInt(AUDIO_TIME_PLUS, audioTimePlus);
		editor.apply();
	}

	public void setVoiceVolume(int voiceVolume) {
		this.voiceVolume = voiceVolume;
		Editor editor = setting.edit();
		editor.putInt(VOICE_VOLUME, voiceVolume);
		editor.apply();
	}

	public void setAudioVolume(int audioVolume) {
		this.audioVolume = audioVolume;
		Editor editor = setting.edit();
		editor.putInt(AUDIO_VOLUME, audioVolume);
		editor.apply();
	}

	public void setEchoDelayTime(int echoDelayTime) {
		this.echoDelayTime = echoDelayTime;
		Editor editor = setting.edit();
		editor.putInt(ECHO_DELAY_TIME, echoDelayTime);
		editor.apply();
	}

	public void setEchoDecayValue(int echoDecayValue) {
		this.echoDecayValue = echoDecayValue;
		Editor editor = setting.edit();
		editor.putInt(ECHO_DECAY_VALUE, echoDecayValue);
		editor.apply();
	}

	/**
	 * Stored under the same key getVoicePitch reads; when unset, the constructor default is 20.
	 */
	public void setVoicePitchValue(int voicePitchValue) {
		this.voicePitch = voicePitchValue;
		Editor editor = setting.edit();
		editor.putInt(VOICE_PITCH, voicePitchValue);
		editor.apply();
	}

	public int getStartTimeType() {
		return startTimeType;
	}

	public void setVisualizerType(int visualizerType) {
		this.visualizerType = visualizerType;
		Editor editor = setting.edit();
		editor.putInt(VISUALIZER_TYPE, visualizerType);
		editor.apply();
	}

	public int getVisualizerType() {
		return visualizerType;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		Editor editor = setting.edit();
		editor.putString(INSTANCE_ID, instanceId);
		editor.apply();
	}

	public int getVoicePitch() {
		return voicePitch;
	}

	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * The result is the negation of Utils.isNull applied to the cached id, which is null when the
	 * key has never been set.
	 */
	public boolean hasInstanceId() {
		return !Utils.isNull(instanceId);
	}

    /**
     * Rewrites only the avatar key, leaving the other account fields and keys as they were.
     */
    public void setAvatar(String avatar) {
        accountAvatar = avatar;
        Editor editor = setting.edit();
        editor.putString(ACCOUNT_AVATAR, avatar);
        editor.apply();
    }

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
		Editor editor = setting.edit();
		editor.putBoolean(UPLOADED, uploaded);
		editor.apply();
	}

	public Account getAccount() {
		return mAccount;
	}

	/**
	 * Holds the account object in memory only; it is separate from the persisted account strings
	 * and is not touched by clearAccount.
	 */
	public void setAccount(Account account) {
		this.mAccount = account;
	}

	/**
	 * Needs both a non-null Account and an id that Utils.isNull does not flag; a null Account
	 * short-circuits before the id is read.
	 */
	public boolean hasAccount() {
		return mAccount != null && !Utils.isNull(mAccount.id);
	}

    public String getAccountLink() {
        return accountLink;
    }

	public boolean isNotification() {
		return notification;
	}

	/**
	 * Kept only in memory, so it reads false again whenever a new instance is created.
	 */
	public void setHeadphoneConnected(boolean headphoneConnected) {
		this.headphoneConnected = headphoneConnected;
	}

	public boolean isHeadphoneConnected() {
		return headphoneConnected;
	}

	/**
	 * True once setStickers has been given a non-null list; the list is never stored to disk.
	 */
	public boolean hasSticker() {
		return mStickers != null;
	}

	public StickerList getStickers() {
		return mStickers;
	}

	public void setStickers(StickerList stickers) {
		mStickers = stickers;
	}

	/**
	 * Callers pass positive or negative deltas: adding 1, adding 1, then adding -1 leaves 1, and
	 * isForeground returns true.
	 */
	public void addNumberOfActivity(int count) {
		numberOfActivity += count;
	}

	public boolean isForeground() {
		return numberOfActivity > 0;
	}

	/**
	 * Plain in-memory flag with no persistence; it starts false for every new instance.
	 */
	public void setRunning(boolean running) {
		mRunning = running;
	}

	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * Keeps the given reference until another call replaces it or sets it to null.
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public boolean isMessageNotified() {
		return messageNotified;
	}

	/**
	 * Unlike the runtime flags above, this one is persisted, so a new instance loads the last
	 * value written here.
	 */
	public void setMessageNotified(boolean messageNotified) {
		this.messageNotified = messageNotified;
		Editor editor = setting.edit();
		editor.putBoolean(MESSAGE_NOTIFIED, messageNotified);
		editor.apply();
	}
}
