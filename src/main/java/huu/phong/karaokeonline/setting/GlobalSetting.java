package huu.phong.karaokeonline.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class GlobalSetting extends HashMap<String, String> {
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
	
	/**
	 * Splits each line at its first colon, so values may contain colons and a repeated key keeps
	 * its last value. A non-blank line without a colon throws StringIndexOutOfBoundsException.
	 */
	public static GlobalSetting from(String file) {
		GlobalSetting s = new GlobalSetting();
		String str[] = file.split("\\r?\\n");
		for(String line : str) {
			if(line.trim().isEmpty())
				continue;
			
			int index = line.indexOf(":");
			s.put(line.substring(0, index), line.substring(index + 1));
		}
		
		s.init();
		return s;
	}
	
	private void init() {
		String GA = get(GOOGLE_ADS);
		googleAds = GA != null && GA.equals("true");
		
		String CS = get(CUSTOM_ADS);
		customAds = CS != null && CS.equals("true");
		
		String FB = get(FACEBOOK_ADS);
		facebookAds = FB != null && FB.equals("true");
		
		String C = get(COUNTER);
		counter = C == null || C.isEmpty() ? 3 : Integer.parseInt(C);
		
		String S = get(SHOW_AD_AFTER);
		showAdAfter = S == null || S.isEmpty() ? 3 : Integer.parseInt(S);
		
		// This must run after the googleAds and facebookAds flags are read, because randomAds
		// forces both on.
		String RA = get(RANDOM_ADS);
		if(RA != null && RA.equals("true")) {
			facebookAds = googleAds = true;
		}
		
		String PC = get(PERCENT);
		percent = PC == null || PC.isEmpty() ? 5 : Integer.parseInt(PC);
		
		String EX = get(EXCLUDE);
		if(EX != null && !EX.isEmpty()) {
			// Tokens are not trimmed, so a list like "1, 2" throws NumberFormatException.
			StringTokenizer tokens = new StringTokenizer(EX, ",|;");
			while(tokens.hasMoreTokens()) {
				excludes.add(Integer.parseInt(tokens.nextToken()));
			}
		}
		
		String IN = get(INCLUDE);
		if(IN != null && !IN.isEmpty()) {
			StringTokenizer tokens = new StringTokenizer(IN, ",|;");
			while(tokens.hasMoreTokens()) {
				includes.add(Integer.parseInt(tokens.nextToken()));
			}
		}
	}
	
	public boolean isGoogleAds() {
		return googleAds;
	}
	
	public boolean showGoogleAds() {
		// nextInt(10) + 1 yields 1 to 10, so a percent of 5 shows about half the time. A percent
		// of 10 or more always shows, and 0 or less never does.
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
		String YES = get(HAS_MESSAGE);
		// 34 is this build's version code, matched against the include/exclude lists
		boolean bool = includes.isEmpty() ? (excludes.isEmpty() || !excludes.contains(34)) : includes.contains(34);
		return YES != null && YES.equals("true") && bool;
	}
	
	public long getMessageId() {
		String id =  get(MESSAGE_ID);
		return id == null || id.isEmpty() ? 0 : Long.parseLong(id);
	}

	public boolean isUpdate() {
		String VERSION = get(APP_VERSION);
		return VERSION != null && !VERSION.isEmpty() && 34 < Integer.parseInt(VERSION);
	}
	
	public int getCounter() {
		return counter;
	}
	
	public boolean shouldShowAd(int count) {
		// With the defaults of 3 and 3, this is true at counts 3, 6, 9 and so on. A counter of 0
		// throws ArithmeticException.
		return count >= showAdAfter && (count - showAdAfter) % counter == 0;
	}
	
	public boolean shouldRetryAd(int count) {
		// With the defaults, this is true at counts 5, 8, 11, one step before each shown ad.
		return (count - showAdAfter) % counter == counter - 1;
	}
}
