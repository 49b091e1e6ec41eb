/*
 * Sends the stored account id and the current Facebook access token to the server's add-friend
 * call on a background thread. No result reaches the caller: any failure, including there being no
 * current access token, is only logged, and the status then returns to FINISHED.
 */
package huu.phong.karaokeonline.task;

import com.facebook.AccessToken;

import huu.phong.karaokeonline.activities.KaraokeActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.setting.Setting;

public class AddFriendThread extends KaraokeThread {

	private Setting setting = Setting.getInstance();
	
	public AddFriendThread(KaraokeActivity context) {
		super(context);
	}

	public void execute() {
		if (isRunning()) {
			System.out.println("add friend thread is running");
			return;
		}
		start();
	}

	@Override
	public void run() {
		mStatus = Status.RUNNING;
		try {
			KaraokeOnlineAPI.getInstance().addFriend(setting.getAccountId(), AccessToken.getCurrentAccessToken().getToken());
		} catch (Exception ex) {
			System.out.println("there is an error during add friends for account " + setting.getAccountId());
		}
		mStatus = Status.FINISHED;
	}
}
