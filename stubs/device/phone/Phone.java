// Stand-in for the phone and its user: runs the app under Robolectric as Android would (the manifest's
// application and launcher activity, activities started by the app, results, dialogs), and does only what a
// person or the phone does: tap, type, search, press back, pick a menu item, answer another app, feed the
// microphone, deliver a push message. It holds no app logic. Used by PhoneSession (typed commands) and tests.
package phone;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    /** An intent the app sent to another app, waiting for that app's answer. */
    public static class Request {
        public final Activity caller;
        public final Intent intent;
        public final int requestCode;

        Request(Activity caller, Intent intent, int requestCode) {
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Request> startedForResult = new HashMap<>();
    public final List<Request> pending = new ArrayList<>();
    private Toast lastToast;
    private long lastTouch = -1000;

    public Phone() {
        // The phone knows each media file's real length (ffprobe), as a real decoder would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 0));
        // One storage, as on a phone: the public folders (Pictures, ...) are on it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The phone has a camera app, which takes a picture for another app (ACTION_IMAGE_CAPTURE).
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter capture = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        // A spinner tells its listener of a new selection as a phone's does: once laid out, with the selected row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The screen draws its frames as time passes: an endless animation must not run the clock ahead.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /** Starts the launcher activity that the manifest declares, as the home screen would. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        start(main, null, -1);
        settle(3000);
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs one typed command and answers what the screen shows then. */
    public String run(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String arg = w.length > 1 ? line.trim().substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "tap": tap(arg); break;
            case "scroll": ((RecyclerView) find(w[1])).scrollToPosition(Integer.parseInt(w[2])); break;
            case "row": row(w[1], Integer.parseInt(w[2].split("\\s+")[0]), w[2].contains(" ") ? w[2].split("\\s+")[1] : null); break;
            case "drag": drag(find(w[1]), w[2]); break;
            case "swipe": swipe(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1); break;
            case "notification": openNotification(); break;
            case "tab": click(((ViewGroup) find(w[1])).getChildAt(Integer.parseInt(w[2]))); break;
            case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "search": searchView().setQuery(arg, true); break;
            case "keys": searchView().setQuery(arg, false); break;
            case "menu": menu(arg); break;
            case "back": back(); break;
            case "refresh": refresh(find(arg)); break;
            case "wait": if (arg.isEmpty()) settle(10000); else pass(Long.parseLong(arg)); break;
            case "answer": answer(arg); break;
            case "grant": permissions(true); break;
            case "deny": permissions(false); break;
            case "push": push(arg); break;
            case "intent": intent(arg); break;
            case "close": close(); break;
            case "launch": launch(); break;
            case "mic": microphone(new File(arg)); break;
            case "shot": screenshot(new File(arg)); break;
            case "put": put(new File(w[1]), w[2]); break;
            case "keyboard": keyboardImage(find(w[1]), new File(w[2].split("\\s+")[0]),
                    w[2].contains(" ") ? Uri.parse(w[2].split("\\s+")[1]) : null); break;
            case "open": start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)), null, -1); break;
            case "screen": break;
            default: return "unknown command: " + w[0] + "\n";
        }
        settle(1500);
        return screen();
    }

    // ---- what a person does ----

    /** The view a person looks for: if it is not there yet, they look again a moment later (5 s at most). */
    public View find(String name) {
        long end = System.currentTimeMillis() + 5000;
        View v;
        while ((v = look(name)) == null && System.currentTimeMillis() < end) settle(250);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on screen");
        return v;
    }

    private View look(String name) {
        View root = window();
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        View v = id != 0 ? shownById(root, id) : null;
        if (v == null && id != 0) v = root.findViewById(id);
        if (v == null && id != 0 && !stack.isEmpty()) v = front().findViewById(id);
        if (v == null) v = byText(root, name);
        return v;
    }

    /** The shown view with that id (another page's or a hidden one's comes only after). */
    private View shownById(View v, int id) {
        if (!shown(v)) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownById(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Swipes the list ID on by a screen, N times (back when N is negative), as a finger does. */
    public void swipe(String list, int screens) {
        RecyclerView rv = (RecyclerView) find(list);
        for (int i = 0; i < Math.abs(screens); i++) {
            rv.scrollBy(0, screens < 0 ? -rv.getHeight() : rv.getHeight());
            settle(300);
        }
    }

    private View byText(View v, String text) {
        if (!shown(v)) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shown on the screen: visible, and in a pager only on the page it shows now. */
    private static boolean shown(View v) {
        if (!v.isShown()) return false;
        if (!(v.getParent() instanceof ViewPager)) return true;
        ViewPager pager = (ViewPager) v.getParent();
        return v.getLeft() < pager.getScrollX() + pager.getWidth() && v.getRight() > pager.getScrollX();
    }

    /** Taps the view with that id or text, or else the link (a clickable span of a text) showing that text. */
    public void tap(String name) {
        if (look(name) == null && link(window(), name)) return;
        click(find(name));
    }

    private static boolean link(View v, String text) {
        if (!shown(v)) return false;
        if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
            android.text.Spanned shown = (android.text.Spanned) ((TextView) v).getText();
            int at = shown.toString().indexOf(text);
            android.text.style.ClickableSpan[] spans = at < 0 ? new android.text.style.ClickableSpan[0]
                    : shown.getSpans(at, at + text.length(), android.text.style.ClickableSpan.class);
            if (spans.length > 0) {
                spans[0].onClick(v);
                return true;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (link(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public void click(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Taps a list row as a finger does: touch down and up at its centre, or at the centre of its view ID. */
    public void row(String list, int position, String id) {
        RecyclerView rv = (RecyclerView) find(list);
        rv.scrollToPosition(position);
        settle(300);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (rv.getChildAdapterPosition(child) == position) {
                View target = child;
                if (id != null) target = child.findViewById(RuntimeEnvironment.getApplication().getResources()
                        .getIdentifier(id, "id", RuntimeEnvironment.getApplication().getPackageName()));
                if (target == null || !target.isShown()) throw new IllegalArgumentException("no " + id + " shown in row " + position);
                int[] at = new int[2];
                target.getLocationOnScreen(at);
                touch(rv, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
                return;
            }
        }
        throw new IllegalArgumentException("no row " + position + " in " + list);
    }

    /**
     * Puts a finger on the view's centre (or "DX DY X Y": X, Y pixels off it, where another view covers the
     * centre), moves it by DX, DY pixels in steps and lifts it, on the window.
     */
    public void drag(View v, String by) {
        String[] d = by.trim().split("\\s+");
        float dx = Float.parseFloat(d[0]), dy = Float.parseFloat(d[1]);
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        if (d.length > 3) {
            x += Float.parseFloat(d[2]);
            y += Float.parseFloat(d[3]);
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        for (int i = 1; i <= 10; i++) {
            e = MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        e = MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + dx, y + dy, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The user swipes the app away from the recent apps: its activities end (the process with them). */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).get().finish();
        handleStarts();
    }

    /** Another app or the system sends the app an intent: "ACTION key=value ...". */
    public void intent(String how) {
        String[] w = how.trim().split("\\s+", 2);
        Intent intent = new Intent(w[0]).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(putExtras(intent, w.length > 1 ? w[1] : ""), null, -1);
    }

    /** Touches the screen at (x, y), delivered to target as the window would (in its own coordinates). */
    public void touch(View target, float x, float y) {
        // a person's taps are at least a moment apart (not a double tap)
        pass(Math.max(0, lastTouch + 400 - SystemClock.uptimeMillis()));
        long t = lastTouch = SystemClock.uptimeMillis();
        int[] origin = new int[2];
        target.getLocationOnScreen(origin);
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        down.offsetLocation(-origin[0], -origin[1]);
        up.offsetLocation(-origin[0], -origin[1]);
        target.dispatchTouchEvent(down);
        target.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private SearchView searchView() {
        SearchView sv = first(window(), SearchView.class);
        if (sv == null) {
            Menu menu = first(window(), Toolbar.class).getMenu();
            for (int i = 0; i < menu.size() && sv == null; i++) {
                if (menu.getItem(i).getActionView() instanceof SearchView) {
                    menu.getItem(i).expandActionView();
                    sv = (SearchView) menu.getItem(i).getActionView();
                }
            }
        }
        return sv;
    }

    private void menu(String name) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (name.equals("home") || name.equals("up")) id = android.R.id.home;
        Toolbar toolbar = first(front().getWindow().getDecorView(), Toolbar.class);
        if (id == android.R.id.home && toolbar != null && toolbar.getNavigationIcon() != null) {
            View nav = null;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) nav = toolbar.getChildAt(i);
            }
            if (nav != null) {
                nav.performClick();
                return;
            }
        }
        MenuItem item = toolbar == null ? null : toolbar.getMenu().findItem(id);
        if (item == null || !item.isVisible()) throw new IllegalArgumentException("no menu item " + name);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private void refresh(View v) {
        try {
            Field f = v.getClass().getDeclaredField("mListener");
            f.setAccessible(true);
            Object listener = f.get(v);
            listener.getClass().getMethod("onRefresh").invoke(listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses back: the window on top takes it (a dialog over the front activity, or the activity). */
    public void back() {
        Dialog dialog = dialog();
        List<View> shown = windows();
        View top = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        if (dialog != null && dialog.getWindow().getDecorView() == top) dialog.onBackPressed();
        else front().onBackPressed();
    }

    /**
     * Answers the oldest request sent to another app: "cancel", "ok key=value ..." (extras of the
     * answer; a value of a file path becomes the data Uri with "data=PATH").
     */
    public void answer(String how) {
        if (pending.isEmpty()) throw new IllegalStateException("no app is waiting for an answer");
        Request r = pending.remove(0);
        Intent data = new Intent();
        int code = Activity.RESULT_CANCELED;
        if (how.startsWith("ok")) {
            code = Activity.RESULT_OK;
            for (String pair : how.substring(2).trim().split("\\s+")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                String key = pair.substring(0, eq), value = pair.substring(eq + 1).replace('+', ' ');
                if (key.equals("data")) data.setData(value.contains(":") ? Uri.parse(value) : Uri.fromFile(new File(value)));
                else if (key.equals("photo")) takePicture(new File(value), r.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
                else data.putExtra(key, value);
            }
        }
        shadowOf(r.caller).receiveResult(r.intent, code, data);
    }

    /** The camera app writes the picture (the file's content) where the asking app said (EXTRA_OUTPUT). */
    private void takePicture(File picture, Uri output) {
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            java.nio.file.Files.copy(picture.toPath(), out);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The keyboard inserts an image (its own content, with an optional web link) into the field, as rich content. */
    public void keyboardImage(View field, File image, Uri link) {
        Uri content = Uri.parse("content://com.android.inputmethod.latin.images/" + Uri.encode(image.getName()));
        try {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(content, new java.io.FileInputStream(image));
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        android.view.inputmethod.InputConnection connection = field.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        connection.commitContent(new android.view.inputmethod.InputContentInfo(content,
                new android.content.ClipDescription(image.getName(), new String[]{"image/png"}), link), 0, null);
    }

    private android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /** Opens the newest notification in the shade, as a person tapping it does. */
    public void openNotification() {
        android.service.notification.StatusBarNotification newest = null;
        for (android.service.notification.StatusBarNotification sbn : shadowOf(notifications()).getActiveNotifications()) {
            if (newest == null || sbn.getPostTime() >= newest.getPostTime()) newest = sbn;
        }
        if (newest == null) throw new IllegalStateException("no notification");
        // the system starts the pending intent's activities in order; the app's launcher intent brings its running
        // task to the front rather than starting a second main screen
        for (Intent intent : shadowOf(newest.getNotification().contentIntent).getSavedIntents()) {
            boolean launcher = Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
            if (!launcher || stack.isEmpty()) start(intent, null, -1);
        }
        if ((newest.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            notifications().cancel(newest.getTag(), newest.getId());
        }
    }

    /** Answers the app's last permission request as the person does in the system dialog. */
    public void permissions(boolean grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(front()).getLastRequestedPermission();
        Request asked = null;
        for (Request p : pending) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(p.intent.getAction())) asked = p;
        }
        if (r == null || asked == null) throw new IllegalStateException("no permission asked");
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // the system's permission dialog answers the activity's request as another app does
        pending.remove(asked);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(asked.caller).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /** Copies a file from the computer onto the phone's storage (DEST under the storage root), as over USB;
     *  the phone's media scanner then knows an audio file's duration (ffprobe), as its decoder would. */
    public void put(File source, String dest) {
        File target = new File(android.os.Environment.getExternalStorageDirectory(), dest);
        try {
            target.getParentFile().mkdirs();
            java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(target)),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(duration(DataSource.toDataSource(target.getAbsolutePath()))));
    }

    /** Delivers a push message to the app's messaging service, as the push service would. */
    public void push(String pairs) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        runService(putExtras(intent, pairs));
    }

    /** Puts "key=value ..." (a '+' stands for a space) into the intent as String extras. */
    private static Intent putExtras(Intent intent, String pairs) {
        for (String pair : pairs.split("\\s+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1).replace('+', ' '));
        }
        return intent;
    }

    private void runService(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null) return;
        try {
            Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays a 16-bit PCM WAV file into the microphone from now on, in real time (then silence): a
     * recorder hears what plays while it records, and a read returns once its samples have sounded.
     */
    public void microphone(File wav) {
        ByteBuffer pcm;
        int rate;
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            byte[] all = new byte[(int) in.length()];
            in.readFully(all);
            rate = ByteBuffer.wrap(all, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            pcm = ByteBuffer.wrap(all, 44, all.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        long start = System.nanoTime();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long cursor = -1; // the next sample the recorder hears, at its own rate

            private int sample() {
                int i = (int) (cursor++ * rate / record.getSampleRate());
                return i < pcm.limit() / 2 ? pcm.getShort(2 * i) : 0;
            }

            private void hear(int samples) {
                if (cursor < 0) cursor = (System.nanoTime() - start) * record.getSampleRate() / 1_000_000_000L;
                long due = start + (cursor + samples) * 1_000_000_000L / record.getSampleRate();
                long now;
                while ((now = System.nanoTime()) < due) {
                    try {
                        Thread.sleep(Math.max(1, (due - now) / 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                hear(size);
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) sample();
                return size;
            }

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                hear(size / 2);
                for (int i = 0; i + 1 < size; i += 2) {
                    int v = sample();
                    buffer[offset + i] = (byte) v;
                    buffer[offset + i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
    }

    public void screenshot(File png) {
        View root = window();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- what the phone does ----

    /** Lets ms of time pass, as during playback. */
    public void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) settle(end - System.currentTimeMillis());
    }

    /** Runs the main looper while the app's background threads work, up to maxMs. */
    public void settle(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        int quiet = 0;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && quiet < 15) {
            // the phone's clock moves on as real time passes
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            boolean moved = drawFrame();
            handleStarts();
            quiet = busy() || moved ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        handleStarts();
    }

    private long lastFrame;

    /**
     * The display's next frame: as drawing a frame does, each shown view computes its scroll, so views that
     * animate by scrolling (drag helpers, flings) move on. The pixels themselves are not painted.
     */
    private boolean drawFrame() {
        if (stack.isEmpty() || SystemClock.uptimeMillis() - lastFrame < 16) return false;
        lastFrame = SystemClock.uptimeMillis();
        long[] place = {0};
        for (View w : windows()) computeScroll(w, place);
        // a view still moving (a drag settling) keeps the phone from counting as quiet
        boolean moved = place[0] != lastPlace;
        lastPlace = place[0];
        return moved;
    }

    private long lastPlace;

    private static void computeScroll(View v, long[] place) {
        if (v.getVisibility() != View.VISIBLE) return;
        v.computeScroll();
        place[0] = place[0] * 31 + v.getLeft() * 7919L + v.getTop() * 104729L + v.getScrollX() * 31L + v.getScrollY()
                + Float.floatToIntBits(v.getScaleX() + v.getTranslationX() + v.getTranslationY());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) computeScroll(((ViewGroup) v).getChildAt(i), place);
        }
    }

    private boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) return true;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    private void handleStarts() {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(service);
        }
        if (stack.isEmpty()) return;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            start(next.intent, front(), next.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) continue;
            ActivityController<? extends Activity> c = stack.remove(i);
            Request r = startedForResult.remove(a);
            c.pause().stop().destroy();
            if (r != null && r.requestCode >= 0 && r.caller != null) {
                shadowOf(r.caller).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (i == stack.size() && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
        }
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (info == null || !info.activityInfo.packageName.equals(pkg)) {
            pending.add(new Request(caller, intent, requestCode));
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Intent explicit = new Intent(intent).setComponent(new ComponentName(pkg, info.activityInfo.name));
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass() == cls && ((intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0
                        || c.get() == front() && info.activityInfo.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP)) {
                    stack.remove(c);
                    stack.add(c);
                    c.newIntent(explicit);
                    return;
                }
            }
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, explicit).setup();
            stack.add(c);
            if (caller != null) startedForResult.put(c.get(), new Request(caller, intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int duration(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String path = String.valueOf(f.get(source));
            if (path.startsWith("file://")) path = Uri.parse(path).getPath();
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", path).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor();
            return (int) (Double.parseDouble(out) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- what the screen shows ----

    /** The windows on screen, bottom to top: the activities', dialogs', popups'. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        try {
            Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> shown = new ArrayList<>();
            List<View> behind = new ArrayList<>();
            for (int i = 0; i < stack.size() - 1; i++) behind.add(stack.get(i).get().getWindow().getDecorView());
            for (View v : (List<View>) f.get(WindowManagerGlobal.getInstance())) {
                if (v.isShown() && !behind.contains(v)) shown.add(v);
            }
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private View window() {
        List<View> shown = windows();
        return shown.isEmpty() ? front().getWindow().getDecorView() : shown.get(shown.size() - 1);
    }

    public String screen() {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(front() == null ? "(none)" : front().getClass().getSimpleName()).append(" ==\n");
        View decor = front() == null ? null : front().getWindow().getDecorView();
        if (decor != null) dump(decor, sb);
        for (View w : windows()) {
            if (w == decor) continue;
            sb.append("-- window --\n");
            dump(w, sb);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (android.service.notification.StatusBarNotification sbn : shadowOf(notifications()).getActiveNotifications()) {
            android.app.Notification n = sbn.getNotification();
            sb.append("notification: ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append('\n');
        }
        for (Request r : pending) sb.append("waiting for another app: ").append(r.intent).append('\n');
        return sb.toString();
    }

    public String text(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, sb);
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb) {
        if (!shown(v)) return;
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            int count = rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
            sb.append('[').append(name(v)).append("] list of ").append(count).append('\n');
            for (int i = 0; i < rv.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                dump(rv.getChildAt(i), row);
                sb.append("  row ").append(rv.getChildAdapterPosition(rv.getChildAt(i))).append(": ")
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() == 0 && v instanceof EditText) text = "<" + ((EditText) v).getHint() + ">";
            if (text.length() > 0) sb.append('[').append(name(v)).append("] ").append(text).append('\n');
        } else if (!(v instanceof ViewGroup) && v.getClass().getName().startsWith(RuntimeEnvironment.getApplication().getPackageName())
                && v.getWidth() > 0 && v.getHeight() > 0) {
            // a view of the app's own that draws its text itself: what it draws now
            android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
            v.draw(canvas);
            java.util.Set<String> drawn = new java.util.LinkedHashSet<>();
            for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) drawn.add(shadowOf(canvas).getDrawnTextEvent(i).text);
            sb.append('[').append(name(v)).append("] ").append(String.join(" / ", drawn)).append('\n');
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate() && v.getId() != View.NO_ID) {
            sb.append('[').append(name(v)).append("] ").append(((ProgressBar) v).getProgress()).append(" of ")
                    .append(((ProgressBar) v).getMax()).append('\n');
        } else if (v.isClickable() && v.getId() != View.NO_ID && !(v instanceof ViewGroup)) {
            sb.append('(').append(name(v)).append(")\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static String name(View v) {
        if (v.getId() == View.NO_ID) return v.getClass().getSimpleName();
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return v.getClass().getSimpleName();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
