/*
 * Fetches the global setting on its own thread and, if the reply is not empty, parses it with
 * GlobalSetting.from and gives it to the activity. A call made while a fetch is running is
 * ignored. Failures are only logged, so the activity's previous setting stays in place.
 */
package huu.phong.karaokeonline.task;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.setting.GlobalSetting;

public class SettingThread extends KaraokeThread {
    public SettingThread(KaraokeActivity context) {
        super(context);
    }

    public void execute() {
        if (isRunning()) {
            System.out.println("setting thread is running");
            return;
        }
        start();
    }

    @Override
    public void run() {
        mStatus = Status.RUNNING;
        try {
            final String result = KaraokeOnlineAPI.getInstance().getGlobalSetting();
            if (result == null || result.isEmpty()) {
                mStatus = Status.FINISHED;
                return;
            }
            mContext.setGlobalSetting(GlobalSetting.from(result));
        } catch (Exception e) {
            System.out.println("there is an error during get global setting");
        }
        mStatus = Status.FINISHED;
    }
}
