package net.zalvodex.easyftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static net.zalvodex.easyftp.AppLauncher.allow;
import static net.zalvodex.easyftp.AppLauncher.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import net.zalvodex.easyftp.adapter.FileItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The user's hands in the tests: taps, ticks, dialogs, the screens and services the app starts, and test files. */
public class UserActions {

    /** The activity this one (or else the app) asked to start last. */
    static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the screen the activity just started, which must be of this type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts ActMain by itself, as on a later start, taps Allow and lets it settle. */
    static ActivityController<ActMain> startMain() {
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        allow(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** Opens the remote browser on a stored server as the drawer's server row does, and waits for the listing. */
    static ActServerView openServer(int idFtp) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActServerView.class).putExtra("id_ftp", idFtp);
        ActivityController<ActServerView> controller = Robolectric.buildActivity(ActServerView.class, intent).setup();
        allow(controller);
        ActServerView view = controller.get();
        listed(view, ActServerView.currentPath);
        return view;
    }

    /** Waits until the remote browser lists the folder path: the list or grid shows and the spinner is gone. */
    static void listed(Activity view, String path) throws InterruptedException {
        waitFor(() -> path.equals(ActServerView.currentPath)
                && view.findViewById(R.id.prg_loading).getVisibility() == View.GONE
                && shown(view).getVisibility() == View.VISIBLE);
    }

    /** The list or the grid, whichever the screen shows. */
    static AbsListView shown(Activity activity) {
        AbsListView list = activity.findViewById(R.id.list);
        return list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.grid);
    }

    /** The names of the rows the screen's list (or grid) holds. */
    static List<String> rows(Activity activity) {
        AbsListView list = shown(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FileItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** The row the screen shows with this name; the list (or grid) is laid out so that every row is a child view. */
    static View row(Activity activity, String name) {
        AbsListView list = shown(activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    /** A tap on the row with this name. */
    static void tapRow(Activity activity, String name) {
        AbsListView list = shown(activity);
        View row = row(activity, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks the rows with these names: a tap on each row's select box. */
    static void tick(Activity activity, String... names) {
        for (String name : names) {
            row(activity, name).findViewById(R.id.ckb_select_container).performClick();
        }
    }

    /** The view showing this text, searched depth-first from root, or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the message dialog (dlg_simple_text) shown last. */
    static String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    /** A tap on the dialog's OK button. */
    static void ok(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry at position in the latest list dialog. */
    static void chooseItem(int position) {
        RecyclerView items = latestDialog().getRecyclerView();
        items.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 1000, 3000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the latest dialog shows its list (a chooser lists its folder in the background). */
    static ListView dialogList() throws InterruptedException {
        waitFor(() -> {
            ListView list = (ListView) latestDialog().findViewById(R.id.list);
            return latestDialog().isShowing() && list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null;
        });
        return (ListView) latestDialog().findViewById(R.id.list);
    }

    /** Taps the row with this name in the latest dialog's list; a chooser opens a new dialog on each step. */
    static void tapDialogRow(String name) throws Exception {
        ListView list = dialogList();
        MaterialDialog dialog = latestDialog();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String rowName = item instanceof FileItem ? ((FileItem) item).getName()
                    : ((Cursor) item).getString(((Cursor) item).getColumnIndex("ftp_name"));
            if (name.equals(rowName)) {
                list.performItemClick(null, i, i);
                waitFor(() -> latestDialog() != dialog || !dialog.isShowing());
                return;
            }
        }
        throw new AssertionError("no dialog row " + name);
    }

    /** Runs the service the app asked to start, as the system would. */
    static <T extends Service> T runStartedService(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return runService(type, intent);
    }

    static <T extends Service> T runService(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** The host's list of running services now holds this one. */
    static void running(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, type);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** The title of the notification with this id, "" while there is none. */
    static String title(int id) {
        Notification n = notification(id);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static File write(File file, String text) throws Exception {
        return write(file, text.getBytes("UTF-8"));
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The same bytes for the same size on every run. */
    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }
}
