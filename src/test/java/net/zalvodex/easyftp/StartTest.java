/*
 * Checks a cold launch: with a folder and a file placed at the external storage root,
 * AppLauncher.start must bring up ActMain titled with the local storage string and listing both
 * names from that root. The names come from UserActions.rows, and their list is passed as the
 * assertion message so a failure shows what was listed.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void cleanStartOpensMainScreenOnTheStorageRoot() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Photos").mkdirs();
        assertTrue(new File(root, "notes.txt").createNewFile());

        Activity activity = AppLauncher.start();

        assertTrue(activity instanceof ActMain);
        assertEquals(activity.getString(R.string.local_storage), activity.getTitle().toString());
        List<String> names = rows(activity);
        assertTrue(names.toString(), names.contains("Photos"));
        assertTrue(names.toString(), names.contains("notes.txt"));
    }
}
