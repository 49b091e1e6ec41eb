/*
 * Shows one account's recordings in a paged, pull-to-refresh list, and opens a player when a
 * recording is tapped. showRecord runs a CancelableThread that fetches the page named by mPage for
 * mAccount. recordLoaded then posts updateResult to the view's thread and stores the next page
 * token in mPage. When mPage is absent, the first page is loading and the loading, error and
 * refresh views react to it. When mPage is set, later pages are appended as the list scrolls. init
 * must set mAccount before the fragment resumes, because onResume starts the first load when the
 * list is empty.
 */
package huu.phong.karaokeonline.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.activities.RecordPlayerActivity;
import huu.phong.karaokeonline.adapter.RecordAdapter;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.decorator.DividerItemDecorator;
import huu.phong.karaokeonline.listener.ScrollListener;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.model.Records;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.task.CancelableThread;
import huu.phong.karaokeonline.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnClickListener {
    /*
     * param cảu fragment
     */
    /* tài khoản để lấy danh sách thu âm */
    private String mAccount;

    /**
     * Stores the account whose recordings are fetched. Nothing reloads here, so the next
     * showRecord reads the new value.
     */
    public void init(String account) {
        mAccount = account;
    }

    /* cài đặt */
    private Setting setting;
    /* trang tiếp theo của danh sách */
    private String mPage;
    /* luồng lấy danh sách thu âm */
    private CancelableThread loadingRecordThread;

    /* view */
    private View mRoot;
    private View loadingRecord;
    private View reloadRecord;
    private View loadingRecordError;
    private SwipeRefreshLayout refreshList;
    /**
     * Set by onRefresh so the first-page load shows the swipe spinner instead of the full loading
     * view. Cleared when that load finishes or fails.
     */
    private boolean refresh;
    private RecyclerView listRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setting = Setting.getInstance();
        // The list is created in onCreate rather than with the view. Rows survive a rebuilt view,
        // and onResume's isEmpty check always has a list to read.
        mRecords = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.account_record_tab, container, false);

        refreshList = mRoot.findViewById(R.id.refreshList);
        refreshList.setColorSchemeColors(Utils.getColor(getContext(), R.color.colorAccent));
        refreshList.setOnRefreshListener(this);

        listRecord = mRoot.findViewById(R.id.listRecord);
        LinearLayoutManager listRecordLayoutManager =  new LinearLayoutManager(getContext());
        listRecord.setLayoutManager(listRecordLayoutManager);
        listRecord.setAdapter(mAdapter = new RecordAdapter(mRecords, this));
        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.divider);
        listRecord.addItemDecoration(new DividerItemDecorator(drawable));
        // The scroll listener asks for more only while isLoadMore returns true, which needs mPage
        // to hold a next-page token. After the last page, mPage stays absent and paging stops.
        listRecord.addOnScrollListener(updateListener = new ScrollListener(listRecordLayoutManager) {
            @Override
            public void onLoadMore() {
                RecordFragment.this.loadMore();
            }

            @Override
            public boolean isLoadMore() {
                return !Utils.isNull(mPage);
            }
        });

        loadingRecord = mRoot.findViewById(R.id.loadingRecord);
        loadingRecordError = mRoot.findViewById(R.id.loadingRecordError);

        reloadRecord = mRoot.findViewById(R.id.reloadRecord);
        reloadRecord.setOnClickListener(this);
        return mRoot;
    }

    private ScrollListener updateListener;

    /**
     * Repeats the isLoadMore guard. Calling showRecord with an absent mPage would fetch the first
     * page and replace the list instead of appending.
     */
    private void loadMore() {
        if(!Utils.isNull(mPage)) {
            showRecord();
        }
    }

    /* lớp xử lý thu âm */
    private RecordAdapter mAdapter;
    private List<Record> mRecords;

    /**
     * At most one load runs at a time. A call made while loadingRecordThread is set is dropped,
     * not queued; onRefresh cancels the running load first.
     */
    private void showRecord() {
        if(loadingRecordThread != null) {
            System.out.println("account record thread is running");
            return;
        }
        loadingRecordThread = new CancelableThread() {
            @Override
            public void run() {
                try {
                    // loadingRecordStarted touches views, so it is posted to the view's queue
                    // rather than run on this worker thread.
                    RecordFragment.this.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingRecordStarted();
                        }
                    });
                    String result = KaraokeOnlineAPI.getInstance().getAccountRecord(Utils.getEncode(mAccount),
                            Utils.getEncode(mPage));
                    // A cancelled thread delivers nothing, so a load replaced by onRefresh cannot
                    // overwrite the newer list.
                    if(!isCancelled()) {
                        if (result != null && !result.isEmpty()) {
                            recordLoaded(Utils.getObject(result, Records.class));
                        } else {
                            recordLoaded(null);
                        }
                    }

                } catch (Exception e) {
                    if(!isCancelled()) {
                        recordLoadingFailed();
                    }
                }
                // Only a load that was not cancelled clears the field. After onRefresh cancels a
                // load and starts a new one, the field already points to the new thread and must
                // stay set.
                if(!isCancelled()) {
                    loadingRecordThread = null;
                }
            }
        };
        loadingRecordThread.start();
    }

    private void loadingRecordStarted() {
        /* ẩn cảnh báo khi đang tải */
        mAdapter.setEmpty(false);
        Utils.show(loadingRecordError, false);
        if(Utils.isNull(mPage)) {
            if(refresh) {
                refreshList.setRefreshing(true);
            } else {
                Utils.show(loadingRecord, true);
            }
        } else {
            mAdapter.setLoading(true);
        }
    }

    private void recordLoaded(final Records records) {
        // update is captured before mPage is replaced below, because the posted runnable runs
        // later and must know whether to replace or append. Example: mPage is "p2", so update is
        // true, the records are appended, and mPage becomes records.nextPage.
        final boolean update = !Utils.isNull(mPage);
        post(new Runnable() {
            @Override
            public void run() {
                updateResult(records == null ? null :
                        records.records, update);
            }
        });

        // A null Records object leaves mPage null. That stops paging and makes the next showRecord
        // fetch the first page.
        mPage = records == null ? null : records.nextPage;
    }

    /**
     * For a later page, the new records are appended. For a first page, the list is emptied and
     * the scroll listener is reset so paging starts over. The new rows are then shown from the
     * top, the empty state is set if nothing came back, and every loading indicator is turned off.
     */
    private void updateResult(List<Record> records, boolean update) {
        if(update) {
            mAdapter.setLoading(false);
            if(records != null) {
                mRecords.addAll(records);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            mRecords.clear();
            mAdapter.notifyDataSetChanged();
            updateListener.resetState();
            if(records != null) {
                mRecords.addAll(records);
                mAdapter.notifyDataSetChanged();
                listRecord.scrollToPosition(0);
            }

            if(mRecords.isEmpty()) {
                mAdapter.setEmpty(true);
            }
            mAdapter.setLoading(false);
            refreshList.setRefreshing(false);
            Utils.show(loadingRecord, false);
            refresh = false;
        }
    }


    private void recordLoadingFailed() {
        post(new Runnable() {
            @Override
            public void run() {
                // With no page token, the failure concerns the first page, so the error view with
                // its reload button is shown. A failed later page only clears the adapter's
                // loading state and keeps the rows already shown.
                if(Utils.isNull(mPage)) {
                    loadingRecordError.setVisibility(View.VISIBLE);
                    refreshList.setRefreshing(false);
                    Utils.show(loadingRecord, false);
                    refresh = false;
                } else {
                    mAdapter.setLoading(false);
                }
            }
        });
    }


    /* listener chỉnh sửa dữ liệu */
    private int mPosition;

    /**
     * Removes the row last opened in onViewClicked, whose index is kept in mPosition. The adapter
     * switches to its empty state when no rows remain.
     */
    public void deleteRecord() {
        if(mPosition  >= 0) {
            mRecords.remove(mPosition);
            mAdapter.notifyItemRemoved(mPosition);
        }
        if(mRecords.isEmpty()) {
            mAdapter.setEmpty(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // recordLoadingFailed leaves mPage unchanged, so reload repeats the same request;
            // after a first-page failure that is the first page again.
            case R.id.reloadRecord:
                showRecord();
                break;
        }
    }

    /* click thu âm */

    @Override
    public void onViewClicked(int position) {
        // The tapped index is saved in mPosition so a later result from the player can remove that
        // row.
        Record record = mRecords.get(mPosition = position);
        Intent intent = new Intent(getContext(), RecordPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("id", record.account);
        intent.putExtra("songId", record.songId);
        startActivityForResult(intent, 14);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request 14 is treated as the recording having been deleted in the
        // player. A confirmation is shown and the row at mPosition is removed.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 14:
                    Snackbar.make(mRoot, R.string.delete_success, Snackbar.LENGTH_LONG).show();
                    deleteRecord();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when nothing is shown, so returning from the player keeps the current rows.
        // mPage is reset so the load starts at the first page.
        if(mRecords.isEmpty()) {
            mPage = null;
            showRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running load so its worker skips the callbacks that would post results to
        // views that are going away.
        if(loadingRecordThread != null) {
            loadingRecordThread.cancel(true);
        }
    }

    @Override
    public void onRefresh() {
        // The running load is cancelled and its reference cleared first, because showRecord
        // ignores calls while loadingRecordThread is set.
        mPage = null;
        refresh = true;
        if(loadingRecordThread != null) {
            loadingRecordThread.cancel(true);
            loadingRecordThread = null;
        }
        showRecord();
    }

    /**
     * Runnables go through mRoot so they run on the view's thread. Before onCreateView sets mRoot,
     * they are dropped.
     */
    private void post(Runnable runnable) {
        if(mRoot != null) {
            mRoot.post(runnable);
        }
    }
}
