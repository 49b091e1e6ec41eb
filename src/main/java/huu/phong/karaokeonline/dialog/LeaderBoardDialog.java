/*
 * Shows a leader board dialog with two swipeable tabs, a world list and a friend list, each in its
 * own fragment. The pager adapter is built on the child fragment manager, so the tab fragments
 * belong to this dialog fragment rather than to the hosting activity. The close button is the only
 * view given a click listener, so every click reaching onClick dismisses the dialog. Outside
 * touches do not close it.
 */
package huu.phong.karaokeonline.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.PagerAdapter;
import huu.phong.karaokeonline.fragments.FriendFragment;
import huu.phong.karaokeonline.fragments.WorldFragment;

public class LeaderBoardDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(STYLE_NORMAL, R.style.LeaderBoardTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // setCancelable keeps its default here, so unlike the audio effect and notification
        // dialogs, the back key still closes this one.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leader_board, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        ViewPager viewPager = view.findViewById(R.id.viewPager);

        // Tab order follows the addFragment calls: world first, friends second.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        adapter.addFragment(getString(R.string.world_tab), new WorldFragment());
        adapter.addFragment(getString(R.string.friend_tab), new FriendFragment());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Show dialog, retrying once after a short delay if the first attempt fails.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            System.out.println("there is an error during showing audio player dialog");

            try {
                // One retry follows after 200 ms; if that also fails, the exception is dropped and
                // the dialog stays hidden.
                Thread.sleep(200);
                super.show(manager, tag);
            } catch (Exception e1) {

            }
        }
    }
}
