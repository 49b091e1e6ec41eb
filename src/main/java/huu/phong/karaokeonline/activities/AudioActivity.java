/*
 * Lists karaoke records in a RecyclerView and fills it in one of two ways: from SearchRecordThread
 * searches, or from a scan of local .mp3 files. A clicked record opens in a player dialog if it is
 * local, or in RecordPlayerActivity otherwise. Searches report back through setRecords, setPage,
 * sendMessage and onLoadMoreFailed, and a Handler created in onCreate turns the integer codes into
 * UI changes on the main thread. The fields mQuery, mPage and mRecent hold the current search so
 * scrolling can fetch the next page with the same parameters, and a null or empty mPage stops
 * paging. Audio focus is requested in onCreate and abandoned in onDestroy, and the local player is
 * paused and resumed as focus moves.
 */
package huu.phong.karaokeonline.activities;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.adapter.AudioAdapter;
import huu.phong.karaokeonline.decorator.DividerItemDecorator;
import huu.phong.karaokeonline.dialog.AudioPlayerDialog;
import huu.phong.karaokeonline.listener.ScrollListener;
import huu.phong.karaokeonline.model.OnClickListener;
import huu.phong.karaokeonline.model.Record;
import huu.phong.karaokeonline.task.AudioKaraokeThread;
import huu.phong.karaokeonline.task.SearchRecordThread;
import huu.phong.karaokeonline.tools.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as the click target for AudioAdapter rows, the SearchView text listener and the audio
 * focus listener, so one instance ties together the list, the search box and playback.
 */
public class AudioActivity extends BaseActivity implements AudioManager.OnAudioFocusChangeListener, SearchView.OnQueryTextListener, OnClickListener {

    private AudioPlayerDialog audioPlayer;
    private RecyclerView audioView;
    private AudioAdapter adapter;
    private View container, emptyAudio, homeQueryLoading, homeQueryRetry;
    private ScrollListener updateListener;
    private SearchView searchView;
    private Handler handler;
    /**
     * Backing list shared with the adapter; it is only changed in place with addAll, clear and
     * remove, and then the adapter is notified, so the adapter always sees this same instance.
     */
    private List<Record> mAudios;
    private ContentLoadingProgressBar progressBar;
    /**
     * Index of the record opened last, kept so a deletion reported back with request code 14
     * removes that row; -1 until a row is clicked.
     */
    private int mPosition = -1;
    private MenuItem searchMenu;
    private SearchRecordThread searchThread;
    private MediaMetadataRetriever metadataRetriever;
    private AudioManager mAudioManager;
    /**
     * Set only when a focus loss paused a playing player, so a later focus gain resumes that
     * playback and not one the user stopped.
     */
    private boolean paused;
    /**
     * Non-null while a local-file scan runs; it is cleared on the UI thread once the scan posts
     * its results, which keeps scans from overlapping.
     */
    private Thread loadLocalRecordThread;
    /**
     * Next-page token from the last search; null or empty means there is no further page, which
     * stops both isLoadMore and loadMore.
     */
    private String mPage;
    private String mQuery;
    private boolean mRecent;
    /**
     * Built only on API 26 and above; onDestroy reads it only in the matching version branch.
     */
    private AudioFocusRequest audioFocusRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) toolbar.setElevation(Utils.convertDpToPixel(10));
        container = findViewById(android.R.id.content);
        audioView = findViewById(R.id.audioList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // onLoadMore asks for the next page, and isLoadMore lets it fire only while mPage holds a
        // token as judged by Utils.isNull; resetState is called whenever the list is replaced.
        updateListener = new ScrollListener(llm) {
            @Override
            public void onLoadMore() {
                AudioActivity.this.loadMore();
            }

            @Override
            public boolean isLoadMore() {
                return !Utils.isNull(mPage);
            }
        };
        audioView.addOnScrollListener(updateListener);
        audioView.setLayoutManager(llm);
        audioView.setAdapter(adapter = new AudioAdapter(mAudios = new ArrayList<Record>(), this));
        DividerItemDecorator itemDecoration = new DividerItemDecorator(ContextCompat.getDrawable(this, R.drawable.divider));
        audioView.addItemDecoration(itemDecoration);
        emptyAudio = findViewById(R.id.emptyAudio);
        progressBar = findViewById(R.id.progressBar);
        homeQueryLoading = findViewById(R.id.homeQueryLoading);
        homeQueryRetry = findViewById(R.id.homeQueryError);
        // Created on the main thread, so every handled code runs there even when sendMessage or
        // onLoadMoreFailed is called from a search thread; codes not listed return false.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean result = true;
                switch (msg.what) {

                    case 1: // show progress
                        if (progressBar.getVisibility() == View.GONE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3: // show error
                        // arg1 is a string resource id and arg2 the Snackbar duration, both filled
                        // in by the sender.
                        Snackbar.make(container, msg.arg1, msg.arg2).show();
                        break;
                    case 2: // dismiss progress
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                        break;

                    case 16: // loading
                        adapter.setLoading(true);
                        break;
                    case 15: // load more failed
                        // The retry action calls loadMore again, which reuses mQuery, mPage and
                        // mRecent, so the same failed page is requested once more.
                        Snackbar.make(container, R.string.network_connection_error, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry_button, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMore();
                            }
                        }).show();
                        // Turns off the adapter loading state that code 16 switched on.
                        adapter.setLoading(false);
                        break;
                    case 10: // search failed
                        // Clearing first means the retry view is shown over an empty list, not
                        // over stale results.
                        clearResult();
                        if(homeQueryLoading.getVisibility() == View.VISIBLE) {
                            homeQueryLoading.setVisibility(View.GONE);
                        }
                        homeQueryRetry.setVisibility(View.VISIBLE);
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });
        searchThread = new SearchRecordThread(this);
        mQuery = "";
        // Starts the first listing with an empty query, no page and recent off, the same
        // parameters showHomePage uses.
        searchThread.execute(mQuery, null, false);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            mAudioManager.requestAudioFocus(audioFocusRequest);
        } else {
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

    }

    /**
     * Starts a search for the next page only when a page token exists and no search is running, so
     * repeated scroll callbacks start at most one request; returns whether one was started. Code
     * 16 marks the adapter as loading until updateResult or code 15 clears it.
     */
    private boolean loadMore() {
        boolean result = false;
        System.out.println("load more");
        if (mPage != null && !mPage.isEmpty() && (searchThread == null || !searchThread.isRunning())) {
            searchThread = new SearchRecordThread(this);
            searchThread.execute(mQuery, mPage, mRecent);
            handler.sendEmptyMessage(16);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 113 is the request code passed by showLocalRecord; on a grant it calls
            // showLocalRecord again, which now passes the permission check and scans the files.
            case 113:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showLocalRecord(null);
                } else {
                    Snackbar.make(container, R.string.need_sdcard_permission, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_bar_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenu = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenu.getActionView();
        // Ties the SearchView to this activity's searchable configuration; typed text reaches
        // onQueryTextChange through the listener set below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewClicked(int position) {
        // Positions outside the list are ignored. The search action is collapsed before the player
        // opens.
        if (position >= 0 && position < mAudios.size()) {
            searchView.clearFocus();
            searchMenu.collapseActionView();
            // mPosition is saved here so onActivityResult can delete this row if the player
            // reports a deletion.
            Record record = mAudios.get(mPosition = position);
            if (record.local) {
                audioPlayer = new AudioPlayerDialog();
                audioPlayer.init(record);
                audioPlayer.show(getSupportFragmentManager(), null);
            } else {
                Intent playerIntent = new Intent(this, RecordPlayerActivity.class);
                playerIntent.putExtra("id", record.account);
                playerIntent.putExtra("songId", record.songId);
                // When RecordPlayerActivity returns RESULT_OK for request code 14,
                // onActivityResult treats it as a deletion of this record.
                startActivityForResult(playerIntent, 14);
            }
        }
    }

    public void showProgressBar(boolean show) {
        if (show) sendMessage(1);
        else sendMessage(2);
    }

    public void setPage(String page) {
        this.mPage = page;
    }

    /**
     * Can be called from a background thread because the update is posted to the UI thread. update
     * true appends a further page; false replaces the whole list.
     */
    public void setRecords(final List<Record> songs, final boolean update) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateResult(songs, update);
            }
        });
    }

    /**
     * Append mode clears the loading flag and adds songs at the end. Replace mode empties the list
     * and resets the scroll listener before adding. A null songs only clears, which is how
     * clearResult uses it. The empty view is shown only for a non-null but empty result, and the
     * full-screen loading view is hidden in either replace case.
     */
    private void updateResult(List<Record> songs, boolean update) {
        if (update) {
            adapter.setLoading(false);
            mAudios.addAll(songs);
            adapter.notifyDataSetChanged();
        } else {
            mAudios.clear();
            adapter.notifyDataSetChanged();
            updateListener.resetState();

            if (songs != null) {
                mAudios.addAll(songs);
                adapter.notifyDataSetChanged();
                // New results start at the top instead of keeping the earlier scroll offset.
                audioView.scrollToPosition(0);
                if (mAudios.isEmpty() && emptyAudio.getVisibility() == View.GONE)
                    emptyAudio.setVisibility(View.VISIBLE);
            }
            adapter.setLoading(false);
            if (homeQueryLoading.getVisibility() == View.VISIBLE) {
                homeQueryLoading.setVisibility(View.GONE);
            }
        }
    }

    private void clearResult() {
        // Skipped when the list is already empty, which avoids a needless reset of the adapter and
        // the scroll listener.
        if(!mAudios.isEmpty()) updateResult(null, false);
    }

    public void onLoadMoreFailed() {
        handler.sendEmptyMessage(15);
    }

    public void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * Cancels any running search before starting the new one, then stores query, page and recent
     * so that loadMore continues this same search.
     */
    private void executeSearch(String query, String page, boolean recent) {
        killThread(searchThread);

        searchThread = new SearchRecordThread(this);
        this.mQuery = query;
        mPage = page;
        mRecent = recent;
        searchThread.execute(mQuery, mPage, mRecent);
        emptyAudio.setVisibility(View.GONE);

        if(homeQueryRetry.getVisibility() == View.VISIBLE) {
            homeQueryRetry.setVisibility(View.GONE);
        }

        // The full-screen loading view appears only when nothing is listed; otherwise the current
        // rows stay visible until the result replaces them.
        if(mAudios.isEmpty() && homeQueryLoading.getVisibility() == View.GONE) {
            homeQueryLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * cancel(true) is called only on a non-null thread that reports itself running; a finished or
     * absent thread is left alone.
     */
    private void killThread(AudioKaraokeThread thread) {
        if (thread != null && thread.isRunning()) {
            thread.cancel(true);
        }
    }

    /**
     * The View argument is not used, so this method and the other show methods also work when
     * called with null.
     */
    public void showHomePage(View v) {

        clearResult();

        executeSearch("", null, false);

        if(homeQueryRetry.getVisibility() == View.VISIBLE) {
            homeQueryRetry.setVisibility(View.GONE);
        }

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Values of zero or below count as a loss: the player is paused only if it was playing,
        // and paused records that. A positive value resumes only when paused is set.
        if (focusChange <= 0) {
//LOSS -> PAUSE
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                paused = true;
                audioPlayer.pause();
            }
        } else if (paused) {
// GAIN -> PLAY
            if (focusChange > 0) {
                if (audioPlayer != null) {
                    paused = false;
                    audioPlayer.start();
                }
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting runs the same search as typing.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean result = false;
        // Null or empty text starts no search and returns false, so clearing the box leaves the
        // current list in place.
        if (newText != null && !newText.isEmpty()) {
            System.out.println("new task search record");

            executeSearch(newText, null, false);

            result = true;
        }
        return result;
    }

    public void showRecordOfMe(View v) {
        // checkLogin returns true when it had to open the login screen. The search then waits for
        // onActivityResult with code 17, which calls this method again after a successful login.
        if(!checkLogin(17)) {

            clearResult();

            // Searches by the logged-in account id with recent set; loadMore later pages with the
            // same parameters.
            executeSearch(setting.getAccountId(), null, true);

            if(homeQueryRetry.getVisibility() == View.VISIBLE) {
                homeQueryRetry.setVisibility(View.GONE);
            }

        }
    }

    private boolean checkLogin(int requestCode) {
        boolean result = false;
        if(!setting.isLogged()) {
            result = true;
            startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), requestCode);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled login or a plain return from the player
        // changes nothing.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case 17: // show own records after login
                    showRecordOfMe(null);
                    break;
                case 14: // record deleted from player
                    Snackbar.make(container, R.string.delete_success, Snackbar.LENGTH_LONG).show();
                    // Removes the row at the index onViewClicked saved when the player was opened.
                    deleteRecord(mPosition);
                    break;
            }
        }
    }

    public void showNewRecord(View view) {
        clearResult();
        // Uses the same empty query as the home page, but with recent set to true.
        executeSearch("", null, true);
        if(homeQueryRetry.getVisibility() == View.VISIBLE) {
            homeQueryRetry.setVisibility(View.GONE);
        }
    }

    /**
     * indexOf gives -1 for a record that is not listed; then nothing is removed, but the empty
     * view is still shown if the list is empty.
     */
    public void deleteRecord(Record record) {
        deleteRecord(mAudios.indexOf(record));
    }

    private void deleteRecord(int index) {
        if(index >= 0) {
            mAudios.remove(index);
            // notifyItemRemoved updates just the removed row instead of rebinding the whole list.
            adapter.notifyItemRemoved(index);
        }
        if(mAudios.isEmpty()) {
            emptyAudio.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Abandons focus through the same version branch that requested it in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
        if(metadataRetriever != null) {
           try {
               metadataRetriever.release();
           } catch (java.io.IOException e) {
           }
        }
        // Cancels a search that is still running when the activity is destroyed.
        if(searchThread != null && searchThread.isRunning()) {
            searchThread.cancel(true);
        }
    }

    public void showLocalRecord(View v) {

        // Without storage permission, it either explains the need in a Snackbar whose action makes
        // the request, or requests directly. Both paths use code 113, so
        // onRequestPermissionsResult can resume.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(container, R.string.need_sdcard_permission, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.accept, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                android.support.v4.app.ActivityCompat.requestPermissions(AudioActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 113);
                            }
                        })
                        .show();
            } else {
                // Xin quyền truy cập bộ nhớ, kết quả trả về được bắt tại hàm onRequestPermissionsResult với mã 113
                android.support.v4.app.ActivityCompat.requestPermissions(AudioActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 113);
            }
        } else {
            // With permission granted, any search is cancelled and paging is turned off by nulling
            // mPage. The list is emptied before the scan so local files are not mixed with search
            // results.
            killThread(searchThread);
            showProgressBar(true);

            mPage = null;
            mAudios.clear();
            adapter.notifyDataSetChanged();
            adapter.setLoading(false);
            updateListener.resetState();

            if(homeQueryRetry.getVisibility() == View.VISIBLE) {
                homeQueryRetry.setVisibility(View.GONE);
            }

            if(homeQueryLoading.getVisibility() == View.GONE) {
                homeQueryLoading.setVisibility(View.VISIBLE);
            }

            // A second call while a scan runs starts no new thread; the running scan adds its
            // results to the list that was just cleared.
            if(loadLocalRecordThread == null) {
                loadLocalRecordThread = new Thread() {
                    @Override
                    public void run() {
                        File dir = new File(Environment.getExternalStorageDirectory() + "/KaraokeOnline/Audio");
                        final List<Record> records = new ArrayList<Record>();
                        if (dir.exists()) {
                            File[] audioFiles = dir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File directory, String name) {
                                    // Only names ending in lower-case .mp3 are listed, so a file
                                    // named SONG.MP3 is skipped.
                                    return name.endsWith(".mp3");
                                }
                            });
                            // newest first
                            Arrays.sort(audioFiles, new Comparator<File>() {
                                @Override
                                public int compare(File first, File second) {
                                    // Arguments are swapped (second before first), which reverses
                                    // the order.
                                    long secondModified = second.lastModified();
                                    long firstModified = first.lastModified();
                                    // Example: first modified at 200 and second at 100 gives -1,
                                    // so the newer first file sorts ahead.
                                    return secondModified < firstModified ? -1 : secondModified == firstModified ? 0 : 1;
                                }
                            });
                            if (audioFiles.length > 0) {
                                // Posted to the UI thread because this code runs on the scan
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (emptyAudio.getVisibility() == View.VISIBLE) {
                                            emptyAudio.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                // Every local record gets the logged-in account's avatar, or none
                                // when logged out.
                                String avatar = setting.isLogged() ? setting.getAccountAvatar() : null;
                                for (File audioFile : audioFiles) {
                                    Record record = new Record();
                                    record.link = "" + audioFile.getAbsolutePath();
                                    record.name = getString(R.string.your_phone);
                                    record.duration = getDuration(audioFile);
                                    record.avatar = avatar;

                                    String fileName = audioFile.getName();
                                    // The title is the file name before its last underscore,
                                    // upper-cased, so "my_song_01.mp3" becomes "MY_SONG". Without
                                    // an underscore the .mp3 is dropped, so "ballad.mp3" becomes
                                    // "BALLAD".
                                    int pos = fileName.lastIndexOf("_");
                                    if (pos != -1) {
                                        record.title = fileName.substring(0, pos).toUpperCase();
                                    } else {
                                        record.title = fileName.replace(".mp3", "").toUpperCase();
                                    }

                                    record.local = true;
                                    record.time = audioFile.lastModified();
                                    records.add(record);
                                }
                            }
                        }
                        // Always posted, even when there are no files or no folder, so the loading
                        // and progress views are cleared and the empty view appears when nothing
                        // was found.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAudios.addAll(records);
                                adapter.notifyDataSetChanged();
                                if (mAudios.isEmpty() && emptyAudio.getVisibility() == View.GONE)
                                    emptyAudio.setVisibility(View.VISIBLE);
                                if (homeQueryLoading.getVisibility() == View.VISIBLE) {
                                    homeQueryLoading.setVisibility(View.GONE);
                                }
                                showProgressBar(false);
                                // Clearing the reference on the UI thread lets the next
                                // showLocalRecord start a fresh scan.
                                loadLocalRecordThread = null;
                            }
                        });
                    }
                };
                loadLocalRecordThread.start();
            }
        }
    }

    /**
     * Returns the file's duration in milliseconds as read by MediaMetadataRetriever, or 0 when any
     * step throws, for example an unreadable file, or missing duration metadata that makes
     * parseInt fail.
     */
    private int getDuration(File file) {
        int duration =0;
        try {
            Uri uri = Uri.fromFile(file);

            // One retriever is created on first use and reused for every file; onDestroy releases
            // it.
            if(metadataRetriever == null) metadataRetriever = new MediaMetadataRetriever();

            metadataRetriever.setDataSource(this, uri);
            duration = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch(Exception e) {}
        return duration;
    }

}
