package huu.phong.karaokeonline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.MessageActivity;
import huu.phong.karaokeonline.adapter.FriendAdapter;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.decorator.DividerItemDecorator;
import huu.phong.karaokeonline.listener.ScrollListener;
import huu.phong.karaokeonline.model.Friend;
import huu.phong.karaokeonline.model.Friends;
import huu.phong.karaokeonline.model.Message;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.task.CancelableThread;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener
        , OnClickListener{

    private View mRoot, loadingFriend, loadingFriendError, reloadFriend;
    private RecyclerView listFriend;
    private SwipeRefreshLayout refreshList;

    private String mPage;

    private List<Friend> mFriends;
    private FriendAdapter mAdapter;

    private CancelableThread loadingFriendThread;

    private ScrollListener updateListener;

    private Setting setting;

    private boolean refresh;

    private ProfileFragment.AccountUpdateListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setting = Setting.getInstance();
        mFriends = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof ProfileFragment.AccountUpdateListener){
            listener = (ProfileFragment.AccountUpdateListener) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof ProfileFragment.AccountUpdateListener){
            listener = (ProfileFragment.AccountUpdateListener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.account_message_tab, container, false);

        refreshList = mRoot.findViewById(R.id.refreshList);
        refreshList.setColorSchemeColors(Utils.getColor(getContext(), R.color.colorAccent));
        refreshList.setOnRefreshListener(this);
        listFriend = mRoot.findViewById(R.id.listFriend);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        listFriend.setLayoutManager(manager);
        listFriend.setAdapter(mAdapter = new FriendAdapter(mFriends, this));
        DividerItemDecorator decorator = new DividerItemDecorator(
                android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.divider));
        listFriend.addItemDecoration(decorator);
        listFriend.addOnScrollListener(updateListener = new ScrollListener(manager) {
            @Override
            public void onLoadMore() {
                loadMore();
            }

            @Override
            public boolean isLoadMore() {
                return !Utils.isNull(mPage);
            }
        });

        loadingFriend = mRoot.findViewById(R.id.loadingFriend);
        loadingFriendError = mRoot.findViewById(R.id.loadingFriendError);
        reloadFriend = mRoot.findViewById(R.id.reloadFriend);
        reloadFriend.setOnClickListener(this);

        return mRoot;
    }

    private void loadMore() {
        if (!Utils.isNull(mPage)) {
            showFriends();
        }
    }

    private void showFriends() {
        if (loadingFriendThread != null) {
            System.out.println("friend thread is running");
        } else {
            loadingFriendThread = new CancelableThread() {
                @Override
                public void run() {
                    try {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                loadingFriendStarted();
                            }
                        });

                        String data = KaraokeOnlineAPI.getInstance().
                                getFriend(Utils.getEncode(setting.getAccountId()), Utils.getEncode(mPage));

                        if (!isCancelled()) {
                            if (data == null || data.isEmpty()) {
                                friendLoaded(null);
                            } else {
                                friendLoaded(Utils.getObject(data, Friends.class));
                            }
                        }
                    } catch (Exception e) {
                        if (!isCancelled()) {
                            friendLoadingFailed();
                        }
                    }
                    if (!isCancelled()) {
                        loadingFriendThread = null;
                    }
                }
            };
            loadingFriendThread.start();
        }
    }

    private void loadingFriendStarted() {
        mAdapter.setEmpty(false);
        Utils.show(loadingFriendError, false);
        if (Utils.isNull(mPage)) {
            if(refresh){
                refreshList.setRefreshing(true);
            }else{
                Utils.show(loadingFriend, true);
            }
        } else {
            mAdapter.setLoading(true);
        }
    }

    private void friendLoaded(Friends friends) {
        final boolean update = !Utils.isNull(mPage);
        post(new Runnable() {
            @Override
            public void run() {
                updateResult(friends == null ? null : friends.friends, update);
            }
        });
        mPage = friends==null?null: friends.nextPage;
    }

    private void updateResult(List<Friend> list, boolean update) {
        if (update) {
            mAdapter.setLoading(false);
            if (list != null) {
                mFriends.addAll(list);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            mFriends.clear();
            mAdapter.notifyDataSetChanged();
            updateListener.resetState();
            if(list != null){
                mFriends.addAll(list);
                mAdapter.notifyDataSetChanged();
                listFriend.scrollToPosition(0);
            }
            if (mFriends.isEmpty()) {
                mAdapter.setEmpty(true);
            }
            mAdapter.setLoading(false);
            refreshList.setRefreshing(false);
            Utils.show(loadingFriend, false);
            refresh = false;
        }
    }

    private void friendLoadingFailed() {
        post(new Runnable() {
            @Override
            public void run() {
                if (Utils.isNull(mPage)) {
                    loadingFriendError.setVisibility(View.VISIBLE);
                    refreshList.setRefreshing(false);
                    Utils.show(loadingFriend, false);
                    refresh = false;
                } else {
                    mAdapter.setLoading(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.reloadFriend:
                showFriends();
                break;
        }
    }

    @Override
    public void onViewClicked(int position){
        Friend friend = mFriends.get(position);
        Intent intent = new Intent(getContext(), MessageActivity.class);
        if(friend.numberOfMessage > 0){
            setting.getAccount().decreaseNumberOfMessage();
            if(listener != null){
                listener.updateNotification();
            }
            intent.putExtra("markSeen", true);
        }
        intent.putExtra("user", friend.friend);
        intent.putExtra("accountName", friend.name);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!mFriends.isEmpty()){
            refreshOrder();
        }else{
            mPage = null;
            showFriends();
        }
    }

    private void refreshOrder(){
        new Thread(){
            @Override
            public void run() {
                try{
                    String page = null;
                    List<Friend> list = new ArrayList<>();
                    do{
                        Friends object = Utils.getObject(KaraokeOnlineAPI.getInstance()
                                .getFriend(setting.getAccountId(), Utils.getEncode(page)), Friends.class);
                        list.addAll(object.friends);
                        page = object.nextPage;
                    }while (page != null && !page.equals(mPage));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mFriends.clear();
                            mFriends.addAll(list);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception e){

                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingFriendThread != null) {
            loadingFriendThread.cancel(true);
        }
    }

    @Override
    public void onRefresh() {
        refresh = true;
        mPage = null;
        if (loadingFriendThread != null) {
            loadingFriendThread.cancel(true);
            loadingFriendThread = null;
        }
        showFriends();
    }

    private void post(Runnable runnable){
        if (mRoot != null){
            mRoot.post(runnable);
        }
    }

    public void onMessage(Message message){
        if(message.toAccount.equals(setting.getAccountId())){
            Friend findFriend = new Friend();
            findFriend.friend = message.fromAccount;
            int position = mFriends.indexOf(findFriend);
            if(position >= 0){
                if(position > 0){
                    Friend friend = mFriends.remove(position);
                    if(friend.numberOfMessage == 0){
                        setting.getAccount().numberOfMessage++;
                        if(listener != null){
                            listener.updateNotification();
                        }
                    }
                    friend.mergeMessage(message);
                    friend.numberOfMessage++;
                    mFriends.add(0, friend);
                    mAdapter.notifyDataSetChanged();
                }else {
                    Friend friend = mFriends.get(position);
                    if(friend.numberOfMessage == 0){
                        setting.getAccount().numberOfMessage++;
                        if(listener != null){
                            listener.updateNotification();
                        }
                    }
                    friend.numberOfMessage++;
                    friend.mergeMessage(message);
                    mAdapter.notifyItemChanged(0);
                }
            } // nguoi la
        }
    }
}
