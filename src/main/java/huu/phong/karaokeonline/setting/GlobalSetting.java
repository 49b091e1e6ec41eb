/*
 * Parses newline-separated "key:value" text into this map, then derives ad, message and update
 * flags from it in a single init pass. Instances come only from from, so the typed fields are
 * always filled before any getter runs. Ad pacing combines showAdAfter and counter to decide which
 * counts show or retry an ad.
 */
package huu.phong.karaokeonline.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class GlobalSetting extends HashMap<String, String> {
	/**
	 * percent is compared against a random value from 1 to 10, so it is counted in tenths.
	 */
	private static final int MAX_PERCENT = 10; 
	private static final String APP_VERSION = "appVersion";
	private static final String GOOGLE_ADS = "googleAds";
	private static final String FACEBOOK_ADS = "facebookAds";
	private static final String CUSTOM_ADS = "customAds";
	private static final String RANDOM_ADS = "randomAds";
	private static final String HAS_MESSAGE = "hasMessage";
	private static final String PERCENT = "percent";
	private static final String INCLUDE = "include";
	private static final String EXCLUDE = "exclude";
	private static final String MESSAGE_ID = "messageId";
	private static final String SERVER_MESSAGE = "serverMessage";
	private static final String SERVER_IMAGE = "serverImage";
	private static final String SERVER_TITLE = "serverTitle";
	private static final String COUNTER = "counter";
	private static final String SHOW_AD_AFTER = "showAdAfter";
	
	private boolean googleAds;
	private boolean customAds;
	private boolean facebookAds;
	private int percent;
	private int counter;
	private int showAdAfter;
	private Random random;
	private List<Integer> excludes;
	private List<Integer> includes;

	private GlobalSetting() {
		random = new Random();
		excludes = new ArrayList<Integer>();
		includes = new ArrayList<Integer>();
	}
	
	public static GlobalSetting from(String file) {
		GlobalSetting setting = new GlobalSetting();
		String lines[] = file.split("\\r?\\n");
		for(String line : lines) {
			if(line.trim().isEmpty())
				continue;
			
			// The key ends at the first colon and the value keeps the rest untrimmed; a non-blank
			// line without a colon makes substring throw, and a repeated key keeps its last value.
			int index = line.indexOf(":");
			setting.put(line.substring(0, index), line.substring(index + 1));
		}
		
		// init reads the map, so it must run only after every line has been put.
		setting.init();
		return setting;
	}
	
	private void init() {
		String googleAdsValue = get(GOOGLE_ADS);
		googleAds = googleAdsValue != null && googleAdsValue.equals("true");
		
		String customAdsValue = get(CUSTOM_ADS);
		customAds = customAdsValue != null && customAdsValue.equals("true");
		
		String facebookAdsValue = get(FACEBOOK_ADS);
		facebookAds = facebookAdsValue != null && facebookAdsValue.equals("true");
		
		String counterValue = get(COUNTER);
		// A missing or empty value defaults to 3; a non-numeric value throws
		// NumberFormatException.
		counter = counterValue == null || counterValue.isEmpty() ? 3 : Integer.parseInt(counterValue);
		
		String showAdAfterValue = get(SHOW_AD_AFTER);
		showAdAfter = showAdAfterValue == null || showAdAfterValue.isEmpty() ? 3 : Integer.parseInt(showAdAfterValue);
		
		String randomAdsValue = get(RANDOM_ADS);
		// randomAds turns on both Google and Facebook ads, whatever their own keys say.
		if(randomAdsValue != null && randomAdsValue.equals("true")) {
			facebookAds = googleAds = true;
		}
		
		String percentValue = get(PERCENT);
		percent = percentValue == null || percentValue.isEmpty() ? 5 : Integer.parseInt(percentValue);
		
		String excludeValue = get(EXCLUDE);
		if(excludeValue != null && !excludeValue.isEmpty()) {
			// Comma, pipe and semicolon all separate entries; tokens are not trimmed, so "1, 2"
			// fails on " 2".
			StringTokenizer tokens = new StringTokenizer(excludeValue, ",|;");
			while(tokens.hasMoreTokens()) {
				excludes.add(Integer.parseInt(tokens.nextToken()));
			}
		}
		
		String includeValue = get(INCLUDE);
		if(includeValue != null && !includeValue.isEmpty()) {
			StringTokenizer tokens = new StringTokenizer(includeValue, ",|;");
			while(tokens.hasMoreTokens()) {
				includes.add(Integer.parseInt(tokens.nextToken()));
			}
		}
	}
	
	public boolean isGoogleAds() {
		return googleAds;
	}
	
	public boolean showGoogleAds() {
		// random.nextInt(10) + 1 falls between 1 and 10, so percent 3 shows ads about 30% of the
		// time, and 10 or more always shows them.
		return googleAds && (random.nextInt(MAX_PERCENT) + 1 <= percent);
	}
	
	public boolean isCustomAds() {
		return customAds;
	}
	
	public boolean isFacebookAds() {
		return facebookAds;
	}
	
	public String getMessage() {
		return get(SERVER_MESSAGE);
	}
	
	public String getTitle() {
		return get(SERVER_TITLE);
	}
	
	public String getImage() {
		return get(SERVER_IMAGE);
	}
	
	public boolean hasMessage() {
		String hasMessageValue = get(HAS_MESSAGE);
		// 34 is this build's version code, matched against the include/exclude lists
		boolean versionTargeted = includes.isEmpty() ? (excludes.isEmpty() || !excludes.contains(34)) : includes.contains(34);
		return hasMessageValue != null && hasMessageValue.equals("true") && versionTargeted;
	}
	
	public long getMessageId() {
		String id =  get(MESSAGE_ID);
		// A missing or empty id gives 0.
		return id == null || id.isEmpty() ? 0 : Long.parseLong(id);
	}

	public boolean isUpdate() {
		String version = get(APP_VERSION);
		// An update is reported only when the configured version is numerically greater than 34.
		return version != null && !version.isEmpty() && 34 < Integer.parseInt(version);
	}
	
	public int getCounter() {
		return counter;
	}
	
	public boolean shouldShowAd(int count) {
		// With showAdAfter 3 and counter 3, counts 3, 6 and 9 show an ad; a counter of 0 makes %
		// throw ArithmeticException.
		return count >= showAdAfter && (count - showAdAfter) % counter == 0;
	}
	
	public boolean shouldRetryAd(int count) {
		// True one count before each show; with both values at 3, counts 5 and 8 qualify, but 2
		// does not, since -1 % 3 is -1 in Java.
		return (count - showAdAfter) % counter == counter - 1;
	}
}
