/*
 * Robolectric tests for ActMain's delete, move, copy, rename and new-folder actions, each run on
 * real files under the emulated external storage root. Every test writes its files first, starts
 * the app with AppLauncher.start, ticks rows, clicks a menu item through the activity's shadow and
 * answers the dialogs that follow. It then checks both the files on disk and the rows the list
 * shows. chooseFolder drives the folder chooser that move and copy open, and tearDown clears the
 * static ActMain.currentPath that each test's navigation writes.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.latestMessage;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.rows;
import static net.zalvodex.easyftp.UserActions.tapDialogRow;
import static net.zalvodex.easyftp.UserActions.tapRow;
import static net.zalvodex.easyftp.UserActions.text;
import static net.zalvodex.easyftp.UserActions.tick;
import static net.zalvodex.easyftp.UserActions.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Issue 8: delete, move, copy, rename and new folder on ActMain's ticked files. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileOpsTest {

    /**
     * The tests expect the app to open at this folder, so files written here appear as the first
     * rows.
     */
    private final File root = Environment.getExternalStorageDirectory();

    @After
    public void tearDown() {
        // The field is static, so it is cleared after each test rather than left pointing at a
        // folder the test opened.
        ActMain.currentPath = "";
    }

    /** The chooser from its shortcut list: the storage root, then the named folder, then OK. */
    private static void chooseFolder(Activity activity, String folder) throws Exception {
        // The root is opened before the folder is tapped because the named folder is looked up
        // among the root's rows; ok then confirms the chooser, the newest dialog at that point.
        tapDialogRow(activity.getString(R.string.homepage));
        tapDialogRow(folder);
        ok(latestDialog());
    }

    @Test
    public void deleteRemovesTickedFilesAndFoldersFromDiskAndList() throws Exception {
        write(new File(root, "keep.txt"), "keep");
        write(new File(root, "gone.txt"), "gone");
        write(new File(root, "old/inner/deep.txt"), "deep");
        Activity activity = AppLauncher.start();
        // old holds a nested folder with a file, so the later check that old no longer exists
        // shows the delete goes through every level.
        tick(activity, "gone.txt", "old");

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // The delete waits for this confirmation before it touches any file.
        ok(latestDialog());

        // waitFor polls until only keep.txt is listed, so the checks that follow do not depend on
        // when the delete finishes.
        AppLauncher.waitFor(() -> rows(activity).equals(Arrays.asList("keep.txt")));
        assertFalse(new File(root, "gone.txt").exists());
        assertFalse(new File(root, "old").exists());
        assertTrue(new File(root, "keep.txt").exists());
    }

    @Test
    public void moveTakesTheTickedFilesToTheChosenFolderAndRefusesNamesThere() throws Exception {
        write(new File(root, "a.txt"), "alpha");
        write(new File(root, "b.txt"), "beta");
        // c.txt exists both here and in target with different text, which sets up the name clash
        // for the second move.
        write(new File(root, "c.txt"), "here");
        write(new File(root, "target/c.txt"), "there");
        Activity activity = AppLauncher.start();
        tick(activity, "a.txt", "b.txt");

        shadowOf(activity).clickMenuItem(R.id.action_move);
        chooseFolder(activity, "target");
        // chooseFolder has already confirmed the chooser; this second OK answers the dialog that
        // comes up after it, which the move needs before it runs.
        ok(latestDialog());

        // Only c.txt and the target folder are left in the root, listed in name order.
        AppLauncher.waitFor(() -> rows(activity).equals(Arrays.asList("c.txt", "target")));
        assertEquals("alpha", text(new File(root, "target/a.txt")));
        assertEquals("beta", text(new File(root, "target/b.txt")));
        assertFalse(new File(root, "a.txt").exists());

        tick(activity, "c.txt");
        shadowOf(activity).clickMenuItem(R.id.action_move);
        chooseFolder(activity, "target");
        // The error names the destination with a trailing slash and lists the clashing file as "-
        // c.txt"; no further OK is given because the move stops at this message.
        String target = new File(root, "target").getAbsolutePath() + "/";
        assertEquals(activity.getString(R.string.error_destination_files_exists, target, "- c.txt"), latestMessage());
        // Both copies of c.txt keep their text, so the move neither ran nor overwrote anything.
        assertEquals("here", text(new File(root, "c.txt")));
        assertEquals("there", text(new File(root, "target/c.txt")));
    }

    @Test
    public void moveOfAFolderIntoItselfReportsThatItWasNotMoved() throws Exception {
        write(new File(root, "a.txt"), "alpha");
        write(new File(root, "box/in.txt"), "inside");
        Activity activity = AppLauncher.start();
        // box is ticked and is also chosen as the destination, so a.txt can move into it but box
        // cannot go into itself.
        tick(activity, "a.txt", "box");

        shadowOf(activity).clickMenuItem(R.id.action_move);
        chooseFolder(activity, "box");
        ok(latestDialog());

        AppLauncher.waitFor(() -> rows(activity).equals(Arrays.asList("box")));
        assertEquals("alpha", text(new File(root, "box/a.txt")));
        assertEquals("inside", text(new File(root, "box/in.txt")));
        // The refusal comes as a toast naming the folder's absolute path without a trailing slash,
        // while a.txt's move still goes through.
        assertEquals("Could not move " + new File(root, "box").getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyPutsCopiesInTheChosenFolderAndRefusesFolders() throws Exception {
        write(new File(root, "a.txt"), "alpha");
        write(new File(root, "b.txt"), "beta");
        new File(root, "target").mkdirs();
        Activity activity = AppLauncher.start();
        tick(activity, "a.txt", "target");

        shadowOf(activity).clickMenuItem(R.id.action_copy);
        // A ticked folder stops the copy with this message before any chooser opens.
        assertEquals(activity.getString(R.string.folders_not_allowed), latestMessage());

        // The ticks are cleared so the next tick starts from none.
        shadowOf(activity).clickMenuItem(R.id.action_clear_all);
        tick(activity, "a.txt", "b.txt");
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        chooseFolder(activity, "target");
        ok(latestDialog());

        // The wait ends once target/b.txt holds all 4 bytes of "beta", so the copy is complete
        // before its text is read.
        AppLauncher.waitFor(() -> new File(root, "target/b.txt").length() == 4);
        assertEquals("alpha", text(new File(root, "target/a.txt")));
        assertEquals("beta", text(new File(root, "target/b.txt")));
        // The originals stay where they were, unlike after a move.
        assertEquals("alpha", text(new File(root, "a.txt")));
        assertEquals("beta", text(new File(root, "b.txt")));
    }

    @Test
    public void renameNeedsExactlyOneTickedItemAndKeepsItsExtension() throws Exception {
        write(new File(root, "note.txt"), "note");
        write(new File(root, "other.txt"), "other");
        Activity activity = AppLauncher.start();

        // With nothing ticked, and again with two ticked, rename refuses with the same message.
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        assertEquals(activity.getString(R.string.alert_select_one_file), latestMessage());
        tick(activity, "note.txt", "other.txt");
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        assertEquals(activity.getString(R.string.alert_select_one_file), latestMessage());

        shadowOf(activity).clickMenuItem(R.id.action_clear_all);
        tick(activity, "note.txt");
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        MaterialDialog dialog = latestDialog();
        EditText name = dialog.getCustomView().findViewById(R.id.edt_file_name);
        // The dialog splits note.txt at its extension: the editable field gets note and the
        // separate extension view gets .txt, so the new name memo comes back as memo.txt.
        assertEquals("note", name.getText().toString());
        assertEquals(".txt", ((TextView) dialog.getCustomView().findViewById(R.id.edt_file_extension)).getText().toString());
        name.setText("memo");
        ok(dialog);

        assertEquals("note", text(new File(root, "memo.txt")));
        assertFalse(new File(root, "note.txt").exists());
        // No wait is used here: the list is expected to show the new name as soon as OK returns.
        assertEquals(Arrays.asList("memo.txt", "other.txt"), rows(activity));
    }

    @Test
    public void renameOffersAFolderItsWholeNameWithTheDots() throws Exception {
        // The dots of v1.2 would look like an extension on a file, but for a folder the name field
        // keeps the whole name.
        new File(root, "v1.2").mkdirs();
        Activity activity = AppLauncher.start();

        tick(activity, "v1.2");
        shadowOf(activity).clickMenuItem(R.id.action_rename);

        assertEquals("v1.2", ((EditText) latestDialog().getCustomView().findViewById(R.id.edt_file_name)).getText().toString());
    }

    @Test
    public void newFolderIsMadeInTheCurrentFolderAndNeedsAName() throws Exception {
        new File(root, "Docs").mkdirs();
        Activity activity = AppLauncher.start();
        // Docs is opened first so the new folder has to land in Docs and not in the root.
        tapRow(activity, "Docs");

        shadowOf(activity).clickMenuItem(R.id.action_folder_new);
        MaterialDialog dialog = latestDialog();
        EditText name = dialog.getCustomView().findViewById(R.id.edt_name);
        // A name of only spaces counts as empty: the required-fields message shows and the list
        // still holds just the parent row.
        name.setText("  ");
        ok(dialog);
        assertEquals(activity.getString(R.string.enter_required_fields), latestMessage());
        assertEquals(Arrays.asList(".."), rows(activity));

        // The same dialog's field is edited and confirmed again after the rejected attempt.
        name.setText("Fresh");
        ok(dialog);
        assertTrue(new File(root, "Docs/Fresh").isDirectory());
        assertEquals(Arrays.asList("..", "Fresh"), rows(activity));
    }
}
