/*
 * Collects a song title and artist, checks the title, and sends the request on a background thread
 * to KaraokeOnlineAPI, attaching the account id when the user is logged in. Clicks go through
 * onClick to requestSong, which uses sendThread as a busy marker so only one send runs at a time.
 * Each outcome is reported back on the UI thread through posts to the root view, and a successful
 * send also closes the dialog.
 */
package huu.phong.karaokeonline.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.BaseActivity;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.Utils;

public class SongRequestDialog extends DialogFragment implements View.OnClickListener {

    // view
    private View mRoot;
    private EditText songTitle;
    private EditText songArtist;

    // send
    private Thread sendThread;

    // setting
    private Setting setting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before onCreateDialog builds the dialog, so the theme applies to it.
        this.setStyle(STYLE_NORMAL, R.style.LeaderBoardTheme);
        super.onCreate(savedInstanceState);

        // setting
        this.setting = Setting.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // With both flags off, neither an outside touch nor the back key closes the dialog; only
        // the close button or a finished send does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // root
        mRoot = inflater.inflate(R.layout.song_request_dialog, container, false);

        // init view here
        this.songTitle = mRoot.findViewById(R.id.songTitle);
        this.songArtist = mRoot.findViewById(R.id.songArtist);
        Button requestSong = mRoot.findViewById(R.id.requestSong);
        requestSong.setOnClickListener(this);
        Button close = mRoot.findViewById(R.id.closeButton);
        close.setOnClickListener(this);

        return mRoot;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.requestSong:
            // Counts raw characters, spaces included: "A" (length 1) is rejected with a notice,
            // while "Ab" (length 2) is sent.
            if (songTitle.getText().length() <= 1) {
                Snackbar.make(mRoot, getString(R.string.enter_song_title_message), Snackbar.LENGTH_LONG).show();
                break;
            }
            this.requestSong();
            break;
        case R.id.closeButton:
            this.dismiss();
            break;
        default:
            break;
        }
    }

    /**
     * Sends the song request in the background; only one request runs at a time.
     */
    private void requestSong() {
        // A non-null thread means a send is still running, so a second tap only shows a processing
        // notice. The failure and success paths both reset the field to null when they finish.
        if (sendThread != null) {
            Snackbar.make(mRoot, getString(R.string.processing), Snackbar.LENGTH_LONG).show();
            return;
        }

        sendThread = new Thread() {
            @Override
            public void run() {
                try {
                    String id = "";
                    if (setting.isLogged()) {
                        id = setting.getAccountId();
                    }
                    // Title and artist are lowercased before Utils.getEncode, so "Hello" and
                    // "hello" reach the API as the same text.
                    String title = Utils.getEncode(songTitle.getText().toString().toLowerCase());
                    String artist = Utils.getEncode(songArtist.getText().toString().toLowerCase());
                    // send
                    KaraokeOnlineAPI.getInstance().requestSong(id, title, artist);
                } catch (Exception e) {
                    // show error
                    mRoot.post(new Runnable() {
                        public void run() {
                            Snackbar.make(mRoot, getString(R.string.network_connection_error), Snackbar.LENGTH_LONG).show();
                        }
                    });
                    // Cleared before returning so the user can retry after a network error.
                    sendThread = null;
                    return;
                }

                // on finish
                mRoot.post(new Runnable() {
                    // Dismissal and the success notice run on the UI thread, also after the activity
                    // saved its state. The host activity is cast to BaseActivity.
                    public void run() {
                        // close dialog
                        SongRequestDialog.this.dismissAllowingStateLoss();
                        // show success
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).showNotify(R.string.send_success, Snackbar.LENGTH_LONG);
                        }
                    }
                });
                // Cleared right after the success work is posted, so the marker stops blocking a
                // new send even before the dialog has closed.
                sendThread = null;
            }
        };
        sendThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If the fragment manager refuses with IllegalStateException, the show is retried once
        // after a 200 ms pause on the calling thread. A failure on that second attempt is ignored
        // and the dialog stays hidden.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            System.out.println("there is an error during showing song request dialog");
            try {
                Thread.sleep(200L);
                super.show(manager, tag);
            } catch (Exception error) {
            }
        }
    }
}
