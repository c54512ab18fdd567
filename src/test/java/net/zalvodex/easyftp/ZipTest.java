/*
 * Runs the zip feature end to end under Robolectric. Each test writes files under the emulated
 * external storage root, starts the app through AppLauncher, ticks entries by name, fills the zip
 * dialog and then runs the ZipService start that the screen queued. zipDialog opens the dialog
 * from the menu, and submit fills it in and confirms it. runService checks the queued intent, runs
 * the service and blocks until title(103) reads Completed or contains Failed. read opens the
 * result with zip4j and returns the bytes of each file entry, keyed by its path inside the
 * archive.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.latestMessage;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.randomBytes;
import static net.zalvodex.easyftp.UserActions.runStartedService;
import static net.zalvodex.easyftp.UserActions.tick;
import static net.zalvodex.easyftp.UserActions.title;
import static net.zalvodex.easyftp.UserActions.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.zalvodex.easyftp.services.ZipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Issue 9: zip the ticked items from ActMain through dlg_zip_create and ZipService. */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {

    /**
     * Every test writes its input files here and reads its archives from here, so file names must
     * not clash within one test.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * ActMain.currentPath is static, so it outlives one test's activity in the same JVM, and
     * asksBeforeReplacingAnExistingArchive builds its expected message from it.
     */
    @After
    public void tearDown() {
        // Resetting it lets the next test start from the root instead of a folder a previous test
        // navigated into.
        ActMain.currentPath = "";
    }

    /** Menu action_zip, then fills dlg_zip_create and taps OK; partMb 0 leaves the split off. */
    private static MaterialDialog zipDialog(Activity activity, String name, String password, String confirm, int partMb) {
        // The dialog only opens if tick has already selected entries in this activity;
        // latestDialog then picks it up.
        shadowOf(activity).clickMenuItem(R.id.action_zip);
        // Returning the dialog lets a test resubmit the same instance after a refusal, as
        // refusesMissingNameUnequalPasswordsAndSplitOfMixedSelections does three times.
        return submit(latestDialog(), name, password, confirm, partMb);
    }

    private static MaterialDialog submit(MaterialDialog dialog, String name, String password, String confirm, int partMb) {
        // Fields are looked up inside the custom view on each call, so a resubmit overwrites every
        // field, including the ones left blank.
        View view = dialog.getCustomView();
        ((EditText) view.findViewById(R.id.edt_file_name)).setText(name);
        ((EditText) view.findViewById(R.id.edt_password)).setText(password);
        ((EditText) view.findViewById(R.id.edt_password_confirm)).setText(confirm);
        // The part size goes onto the seekbar as partMb - 1, so partMb 1 sets progress 0. The
        // split test shows that this gives parts of 1024 * 1024 bytes.
        if (partMb > 0) {
            ((android.widget.CompoundButton) view.findViewById(R.id.ckb_parts)).setChecked(true);
            ((SeekBar) view.findViewById(R.id.seekbar_part_size)).setProgress(partMb - 1);
        }
        // Tapping OK runs the dialog's own checks. On a refusal the dialog stays open and no
        // service is queued.
        ok(dialog);
        return dialog;
    }

    /** Runs the ZipService start the screen asked for and waits for its end notification. */
    private static String runService() throws Exception {
        // Peeking leaves the intent queued, so the checks here do not use up the start that
        // runStartedService then handles.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertNotNull("ZipService not started", intent);
        assertEquals("net.zalvodex.easyftp.action.ftp.start", intent.getAction());
        runStartedService(ZipService.class);
        // The wait ends on success or on any failure text, so a failing zip returns quickly and
        // the caller asserts which one it got.
        AppLauncher.waitFor(() -> title(103).equals("Completed") || title(103).contains("Failed"));
        return title(103);
    }

    private static Map<String, byte[]> read(File zip, String password) throws Exception {
        ZipFile zipFile = new ZipFile(zip);
        // With a null password no password is set. Reading an AES entry then throws ZipException,
        // which the password test relies on.
        if (password != null) {
            zipFile.setPassword(password);
        }
        Map<String, byte[]> entries = new HashMap<>();
        for (Object o : zipFile.getFileHeaders()) {
            FileHeader header = (FileHeader) o;
            // Folder entries carry no bytes, so they are skipped. The map's size therefore counts
            // files only, for example 2 for docs/top.txt and docs/sub/deep.txt.
            if (header.isDirectory()) {
                continue;
            }
            ZipInputStream in = zipFile.getInputStream(header);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until read returns -1. A 5000-byte entry fits in one chunk,
            // and the 2,500,000-byte entry in the split test takes about 306.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close(true);
            // Keys are archive paths with forward slashes, relative to the ticked entries' folder,
            // which is why a ticked folder appears as docs/... and not as an absolute path.
            entries.put(header.getFileName(), bytes.toByteArray());
        }
        return entries;
    }

    @Test
    public void zipsTickedFilesIntoTheFolder() throws Exception {
        byte[] a = "alpha text".getBytes();
        write(new File(root, "a.txt"), a);
        byte[] b = randomBytes(5000);
        write(new File(root, "b.bin"), b);
        // left.txt is written but not ticked. The size check of 2 below proves that unticked
        // siblings stay out of the archive.
        write(new File(root, "left.txt"), "not ticked".getBytes());
        Activity activity = AppLauncher.start();
        tick(activity, "a.txt", "b.bin");

        // An empty password and partMb 0 give a plain, unsplit archive named both.zip.
        zipDialog(activity, "both", "", "", 0);

        assertEquals("Completed", runService());
        Map<String, byte[]> entries = read(new File(root, "both.zip"), null);
        // The key set is used as the failure message, so an extra or missing entry shows by name.
        assertEquals(entries.keySet().toString(), 2, entries.size());
        assertArrayEquals(a, entries.get("a.txt"));
        assertArrayEquals(b, entries.get("b.bin"));
    }

    @Test
    public void zipsOneTickedFolderWithEverythingInside() throws Exception {
        byte[] top = "top".getBytes();
        write(new File(root, "docs/top.txt"), top);
        byte[] deep = "deep".getBytes();
        write(new File(root, "docs/sub/deep.txt"), deep);
        Activity activity = AppLauncher.start();
        // Only the folder is ticked. The archive must still hold the nested sub/deep.txt, so the
        // walk has to recurse.
        tick(activity, "docs");

        zipDialog(activity, "docs", "", "", 0);

        assertEquals("Completed", runService());
        Map<String, byte[]> entries = read(new File(root, "docs.zip"), null);
        assertEquals(entries.keySet().toString(), 2, entries.size());
        assertArrayEquals(top, entries.get("docs/top.txt"));
        assertArrayEquals(deep, entries.get("docs/sub/deep.txt"));
    }

    @Test
    public void passwordEncryptsFilesAndFoldersWithAesThatOpenOnlyWithIt() throws Exception {
        byte[] file = "secret note".getBytes();
        write(new File(root, "note.txt"), file);
        byte[] inner = "inner secret".getBytes();
        write(new File(root, "box/inner.txt"), inner);
        Activity activity = AppLauncher.start();
        tick(activity, "note.txt", "box");

        zipDialog(activity, "locked", "pa55word", "pa55word", 0);

        assertEquals("Completed", runService());
        File zip = new File(root, "locked.zip");
        // The headers are read without a password, which zip4j allows. Only the reading of
        // contents needs it.
        for (Object o : new ZipFile(zip).getFileHeaders()) {
            FileHeader header = (FileHeader) o;
            if (!header.isDirectory()) {
                assertTrue(header.getFileName(), header.isEncrypted());
                // zip4j reports AES as encryption method 99. Any other value would mean the files
                // were encrypted by a different method.
                assertEquals(header.getFileName(), 99, header.getEncryptionMethod());
            }
        }
        Map<String, byte[]> entries = read(zip, "pa55word");
        assertArrayEquals(file, entries.get("note.txt"));
        assertArrayEquals(inner, entries.get("box/inner.txt"));
        // Both a wrong password and no password must fail with ZipException. The fail call only
        // runs if read succeeds.
        for (String wrong : new String[]{"wrong", null}) {
            try {
                read(zip, wrong);
                fail("opened with " + wrong);
            } catch (ZipException expected) {
            }
        }
    }

    @Test
    public void splitWritesPartsOfTheChosenSize() throws Exception {
        // Random bytes hardly compress, so the archive stays above 2 MiB and fills two whole 1 MiB
        // parts. 2,500,000 minus 2,097,152 leaves about 402,848 bytes, plus small.txt and the
        // central directory, for the final parts.zip. So there is no parts.z03.
        byte[] big = randomBytes(2_500_000);
        write(new File(root, "big.bin"), big);
        byte[] small = "small".getBytes();
        write(new File(root, "small.txt"), small);
        Activity activity = AppLauncher.start();
        tick(activity, "big.bin", "small.txt");

        zipDialog(activity, "parts", "", "", 1);

        assertEquals("Completed", runService());
        assertEquals(1024 * 1024, new File(root, "parts.z01").length());
        assertEquals(1024 * 1024, new File(root, "parts.z02").length());
        assertTrue(new File(root, "parts.zip").exists());
        assertFalse(new File(root, "parts.z03").exists());
        File merged = new File(root, "merged.zip");
        // Merging the parts into one archive lets the shared read helper check the contents, since
        // it reads single-file archives.
        new ZipFile(new File(root, "parts.zip")).mergeSplitFiles(merged);
        Map<String, byte[]> entries = read(merged, null);
        assertArrayEquals(big, entries.get("big.bin"));
        assertArrayEquals(small, entries.get("small.txt"));
    }

    @Test
    public void endsWithFailedWhenATickedFileIsGone() throws Exception {
        File gone = new File(root, "gone.txt");
        write(gone, "soon gone".getBytes());
        Activity activity = AppLauncher.start();
        tick(activity, "gone.txt");
        // The file is deleted after ticking, so the selection still names it when the service
        // runs.
        assertTrue(gone.delete());

        zipDialog(activity, "gone", "", "", 0);

        assertTrue(runService().endsWith("Failed..."));
        // A failed run must not leave a partial archive behind.
        assertFalse(new File(root, "gone.zip").exists());
    }

    @Test
    public void endsWithFailedAndStopsWhenTheTickedFolderIsGone() throws Exception {
        File gone = new File(root, "my.box");
        write(new File(gone, "in.txt"), "in".getBytes());
        Activity activity = AppLauncher.start();
        tick(activity, "my.box");
        shadowOf(activity).clickMenuItem(R.id.action_zip);
        // A folder's whole name, dots included, is the default archive name.
        assertEquals("my.box", ((EditText) latestDialog().getCustomView().findViewById(R.id.edt_file_name)).getText().toString());
        // The folder is removed while the dialog is open, after its default name has been checked
        // and before submitting.
        assertTrue(new File(gone, "in.txt").delete() && gone.delete());

        submit(latestDialog(), "box", "", "", 0);

        ZipService service = runStartedService(ZipService.class);
        // The wait covers both the failure text and the service stopping itself, since a Failed
        // title alone would not show that it stopped.
        AppLauncher.waitFor(() -> title(103).endsWith("Failed...") && shadowOf(service).isStoppedBySelf());
        assertFalse(new File(root, "box.zip").exists());
    }

    @Test
    @Config(shadows = SettingsTest.ShadowCardContext.class)
    public void zipOnACardWithoutAccessEndsFailedAndLogsNoPassword() throws Exception {
        File card = new File(Files.createTempDirectory("storage").toFile(), "1A2B-3C4D");
        new File(card, "Android/data/net.zalvodex.easyftp/files").mkdirs();
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // ShadowCardContext reads this static field. The finally block clears it so later tests do
        // not see the card.
        SettingsTest.ShadowCardContext.card = card;
        try {
            write(new File(card, "photo.jpg"), randomBytes(3000));
            Activity activity = AppLauncher.start();
            // The drawer's card row opens the card like this once access was granted.
            ((ActMain) activity).navigateTo(card.getAbsolutePath());
            tick(activity, "photo.jpg");

            zipDialog(activity, "card", "pa55word", "pa55word", 0);

            assertTrue(runService().endsWith("Failed..."));
            // The password typed into the dialog must not appear in any log line, even on a failed
            // run. String.valueOf guards against null messages.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, String.valueOf(item.msg).contains("pa55word"));
            }
        } finally {
            SettingsTest.ShadowCardContext.card = null;
        }
    }

    @Test
    public void aStartWithEmptyZipDataStopsTheService() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZipService.class)
                .setAction("net.zalvodex.easyftp.action.ftp.start").putExtra("zip_data", "");

        // The intent is built directly, bypassing the dialog, to feed the service an empty
        // zip_data.
        ZipService service = UserActions.runService(ZipService.class, intent);

        assertTrue(shadowOf(service).isStoppedBySelf());
        // An empty title means the service stopped without posting any progress or result.
        assertEquals("", title(103));
    }

    @Test
    public void refusesMissingNameUnequalPasswordsAndSplitOfMixedSelections() throws Exception {
        write(new File(root, "f.txt"), "f".getBytes());
        new File(root, "dir").mkdirs();
        Activity activity = AppLauncher.start();
        tick(activity, "f.txt", "dir");

        // A name of only spaces counts as missing, so the name is checked after trimming.
        MaterialDialog zip = zipDialog(activity, "  ", "", "", 0);
        assertEquals(activity.getString(R.string.missing_name), latestMessage());
        submit(zip, "x", "one", "two", 0);
        assertEquals(activity.getString(R.string.password_not_match), latestMessage());
        // A split of 5 MB is refused here because the selection mixes a file (f.txt) and a folder
        // (dir).
        submit(zip, "x", "", "", 5);
        assertEquals(activity.getString(R.string.zip_split_limitation), latestMessage());
        assertTrue(zip.isShowing());

        // None of the three refusals may start the service or create x.zip.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(new File(root, "x.zip").exists());
    }

    @Test
    public void asksBeforeReplacingAnExistingArchive() throws Exception {
        byte[] fresh = "fresh".getBytes();
        write(new File(root, "fresh.txt"), fresh);
        // old.zip is not a valid archive. After confirmation it is replaced as a whole, not added
        // to, which the single entry below proves.
        write(new File(root, "old.zip"), "not a zip".getBytes());
        Activity activity = AppLauncher.start();
        tick(activity, "fresh.txt");

        MaterialDialog zip = zipDialog(activity, "old", "", "", 0);
        // The confirmation appears before any service start. OK on the confirmation also closes
        // the zip dialog and queues the service.
        assertEquals(activity.getString(R.string.confirm_file_exists, ActMain.currentPath + "old.zip"), latestMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ok(latestDialog());
        assertFalse(zip.isShowing());

        assertEquals("Completed", runService());
        Map<String, byte[]> entries = read(new File(root, "old.zip"), null);
        assertEquals(1, entries.size());
        assertArrayEquals(fresh, entries.get("fresh.txt"));
    }
}
