/*
 * A clickable text span that, when tapped, opens SettingActivity using the context given at
 * construction.
 */
package huu.phong.karaokeonline.spanable;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import huu.phong.karaokeonline.activities.SettingActivity;

public class SettingSpan extends ClickableSpan {

	private Context mContext;
	
	public SettingSpan(Context context) {
		mContext = context;
	}
	
	@Override
	public void onClick(View view) {
		mContext.startActivity(new Intent(mContext, SettingActivity.class));
	}

}
