package huu.phong.karaokeonline;

import org.junit.Test;

import huu.phong.karaokeonline.setting.GlobalSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The global setting's rules: the ad schedule, the notice's version lists and the update offer. */
public class GlobalSettingTest {

    @Test
    public void adScheduleShowsEveryCounterClicksFromShowAdAfter() {
        GlobalSetting s = GlobalSetting.from("customAds:true\ncounter:3\nshowAdAfter:3\n");
        StringBuilder shown = new StringBuilder(), retried = new StringBuilder();
        for (int click = 1; click <= 9; click++) {
            if (s.shouldShowAd(click)) shown.append(click);
            if (s.shouldRetryAd(click)) retried.append(click);
        }
        assertEquals("369", shown.toString());
        assertEquals("58", retried.toString());
        assertTrue(s.isCustomAds());
        assertFalse(s.isGoogleAds());
        GlobalSetting random = GlobalSetting.from("randomAds:true\n");
        assertTrue(random.isGoogleAds() && random.isFacebookAds());
    }

    @Test
    public void noticeFollowsVersionListsAndValuesKeepTheirColons() {
        GlobalSetting s = GlobalSetting.from("hasMessage:true\nmessageId:7\nserverMessage:[See|http://h:1/x]\n");
        assertTrue(s.hasMessage());
        assertEquals(7, s.getMessageId());
        assertEquals("[See|http://h:1/x]", s.getMessage());
        assertFalse(GlobalSetting.from("hasMessage:true\nexclude:33|34").hasMessage());
        assertFalse(GlobalSetting.from("hasMessage:true\ninclude:35").hasMessage());
        assertTrue(GlobalSetting.from("hasMessage:true\ninclude:33,34").hasMessage());
        assertFalse(GlobalSetting.from("hasMessage:false").hasMessage());
    }

    @Test
    public void updateOfferedOnlyForANewerVersion() {
        assertFalse(GlobalSetting.from("customAds:true").isUpdate());
        assertFalse(GlobalSetting.from("appVersion:34").isUpdate());
        assertTrue(GlobalSetting.from("appVersion:35").isUpdate());
    }
}
