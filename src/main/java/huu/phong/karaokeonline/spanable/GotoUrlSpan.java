/*
 * A clickable text span that, when tapped, sends a VIEW intent for the stored URL string so
 * whichever app handles that URI opens it.
 */
package huu.phong.karaokeonline.spanable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

public class GotoUrlSpan extends ClickableSpan {

	private Context mContext;
	
	private String mUrl;
	
	public GotoUrlSpan(Context context, String url) {
		mContext = context;
		mUrl = url;
	}
	
	@Override
	public void onClick(View view) {
		mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(mUrl)));
	}

}
