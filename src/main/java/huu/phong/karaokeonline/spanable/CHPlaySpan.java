package huu.phong.karaokeonline.spanable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Opens this app's page in the app store.
 */
public class CHPlaySpan extends ClickableSpan {

	private Context mContext;

	public CHPlaySpan(Context context) {
		mContext = context;
	}

	@Override
	public void onClick(View view) {
		mContext.startActivity(new Intent("android.intent.action.VIEW",
				Uri.parse("market://details?id=" + mContext.getPackageName())));
	}

}
