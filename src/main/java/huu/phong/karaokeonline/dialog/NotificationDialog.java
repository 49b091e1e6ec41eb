/*
 * Shows a non-cancelable notice with a title, a message and an optional image, all set through
 * init before show. onResume turns the message into styled text: backslash-n sequences become line
 * breaks, and each [text|url] is replaced by its text and made a link to its url. The first
 * occurrence of the store name, the settings title and the home page title also gets its own
 * clickable span. The image, if given, is loaded with Glide; an empty message or image is hidden.
 */
package huu.phong.karaokeonline.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.spanable.CHPlaySpan;
import huu.phong.karaokeonline.spanable.GotoUrlSpan;
import huu.phong.karaokeonline.spanable.SettingSpan;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationDialog extends DialogFragment implements View.OnClickListener {

    private ImageView notifyImage;
    private TextView notifyTitle;
    private TextView notifyMessage;
    /**
     * Set by init and read only in onResume, so init has to run before the dialog is shown.
     */
    private String mMessage;
    private String mTitle;
    private String mImage;
    // matches links written as [text|url]
    private static final Pattern LINKS_PATTERN =
            Pattern.compile("\\[([^|]*)\\|(.*?)\\]");

    public void init(String message, String title, String image) {
        mMessage = message;
        mTitle = title;
        mImage = image;
    }

    public void init(String message, String title) {
        init(message, title, null);
    }

    public void init(String message) {
        init(message, getString(R.string.notification));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(STYLE_NORMAL, R.style.LeaderBoardTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.notification, container, false);

        notifyImage = root.findViewById(R.id.notifyImage);
        notifyTitle = root.findViewById(R.id.notifyTitle);
        notifyMessage = root.findViewById(R.id.notifyMessage);

        Button closeButton = root.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null or empty title keeps whatever the layout shows.
        if (mTitle != null && !mTitle.isEmpty()) {
            notifyTitle.setText(mTitle);
        }
        if (mMessage != null && !mMessage.isEmpty()) {
            // Turns each two-character backslash-n in the text into a real newline.
            String message = mMessage.replace("\\n", "\n");
            // These are parallel lists: entry i of each belongs to the i-th link found.
            List<String> links = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            List<Integer> starts = new ArrayList<>();
            Matcher m = LINKS_PATTERN.matcher(message);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String keyword = m.group(1);
                links.add(keyword);
                urls.add(m.group(2));
                // quoteReplacement keeps dollar signs and backslashes in the link text literal.
                // For example, "Open [Help|u] now" leaves sb at "Open Help" here, so the recorded
                // start is 9 - 4 = 5.
                m.appendReplacement(sb, Matcher.quoteReplacement(keyword));
                // where this link's text now starts, so each span goes on its own text
                starts.add(sb.length() - keyword.length());
            }
            // Appends the text after the last link; offsets already recorded stay valid because
            // nothing before them changes.
            m.appendTail(sb);
            String text = sb.toString();
            SpannableString spannable = new SpannableString(text);
            // Only the first occurrence of each fixed string is made clickable, with a span of
            // fixed length starting at that occurrence.
            int matchLocation = text.indexOf(getString(R.string.google_play_store_name));
            if (matchLocation != -1) {
                spannable.setSpan(new CHPlaySpan(getContext()), matchLocation, matchLocation + 7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            matchLocation = text.indexOf(getString(R.string.action_settings));
            if (matchLocation != -1) {
                spannable.setSpan(new SettingSpan(getContext()), matchLocation, matchLocation + 7,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            matchLocation = text.indexOf(getString(R.string.home_page_title));
            if (matchLocation != -1) {
                spannable.setSpan(new GotoUrlSpan(getContext(), getString(R.string.home_page_url)), matchLocation, matchLocation + 9,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Link spans use the offsets captured during replacement rather than a text search, so
            // repeated link text still gets each its own url.
            for (int i = 0; i < links.size(); i++) {
                String link = links.get(i);
                String url = urls.get(i);
                matchLocation = starts.get(i);
                spannable.setSpan(new GotoUrlSpan(getContext(), url), matchLocation, matchLocation + link.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            notifyMessage.setText(spannable);
            // LinkMovementMethod is what lets the clickable spans receive taps.
            notifyMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // With no message, the text view is removed from the layout.
            notifyMessage.setVisibility(View.GONE);
        }
        if (mImage != null && !mImage.isEmpty()) {
            // Loads the image from the given string with its size overridden to 200 dp in pixels,
            // and drops the message's bottom padding.
            Glide.with(this)
                    .load(mImage)
                    .apply(RequestOptions.overrideOf(Utils.convertDpToPixel(200.0F)))
                    .into(notifyImage);
            notifyMessage.setPadding(notifyMessage.getPaddingLeft(), notifyMessage.getPaddingTop(),
                    notifyMessage.getPaddingRight(), 0);
        } else {
            notifyImage.setVisibility(View.GONE);
        }
    }

    /**
     * Show dialog, retrying once after a short delay if the first attempt fails.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            System.out.println("there is an error during showing notification dialog");

            try {
                // One retry follows after 200 ms; if it fails too, the exception is ignored and
                // nothing is shown.
                Thread.sleep(200);
                super.show(manager, tag);
            } catch (Exception e1) {

            }
        }
    }
}
