/*
 * Robolectric tests of ActGallery for images in local storage and on an FtpTestServer. png writes
 * solid images of known sizes, so the width and height of the bitmap shown tell which image, and
 * which rotation, is on screen. shown locates the current page by its tag "swipe_view_" plus the
 * pager index. Images load asynchronously, so the tests poll with AppLauncher.waitFor rather than
 * asserting right away.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.follow;
import static net.zalvodex.easyftp.UserActions.openServer;
import static net.zalvodex.easyftp.UserActions.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private FtpTestServer server;

    @After
    public void tearDown() {
        ActMain.currentPath = null;
        if (server != null) {
            server.stop();
        }
    }

    /** A PNG file of the given size. */
    static void png(File file, int width, int height) throws Exception {
        // Creates missing folders, such as pics under the server home.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Only the size matters to the tests; the colour just gives the image content.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The bitmap the gallery's current page shows, or null while it loads. */
    static Bitmap shown(ActGallery gallery) {
        ViewPager pager = gallery.findViewById(R.id.pager);
        // Pages are tagged with their index. A page that has not been created yet is not found,
        // and this returns null.
        View page = pager.findViewWithTag("swipe_view_" + pager.getCurrentItem());
        if (page == null) {
            return null;
        }
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) page.findViewById(R.id.image)).getDrawable();
        // The ImageView has no drawable until the image has loaded.
        return drawable == null ? null : drawable.getBitmap();
    }

    static String info(ActGallery gallery) {
        return ((TextView) gallery.findViewById(R.id.info_text)).getText().toString();
    }

    @Test
    public void localImagesPageFromTheTappedOneAndRotate() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        png(new File(root, "a.png"), 30, 10);
        png(new File(root, "b.png"), 40, 20);
        png(new File(root, "c.png"), 50, 10);
        Activity main = AppLauncher.start();

        tapRow(main, "b.png");
        final ActGallery gallery = follow(main, ActGallery.class);
        ViewPager pager = gallery.findViewById(R.id.pager);
        // b.png is the middle one of the three images listed, so the gallery opens at index 1 and
        // labels it 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, ((TabLayout) gallery.findViewById(R.id.tab_dots)).getTabCount());
        assertEquals("2/3 - b.png", info(gallery));
        AppLauncher.waitFor(() -> shown(gallery) != null);
        assertEquals(40, shown(gallery).getWidth());
        assertEquals(20, shown(gallery).getHeight());

        gallery.findViewById(R.id.btn_rotate_right).performClick();
        // A right rotation turns the 40 by 20 image into 20 by 40. The left rotation after it
        // restores the width of 40.
        AppLauncher.waitFor(() -> shown(gallery).getWidth() == 20);
        assertEquals(40, shown(gallery).getHeight());
        gallery.findViewById(R.id.btn_rotate_left).performClick();
        AppLauncher.waitFor(() -> shown(gallery).getWidth() == 40);

        pager.setCurrentItem(2);
        // Running the main looper lets the page-change callback update the info text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/3 - c.png", info(gallery));
        AppLauncher.waitFor(() -> shown(gallery) != null && shown(gallery).getWidth() == 50);
    }

    @Test
    public void serverImagesAreFetchedFromTheServer() throws Exception {
        server = new FtpTestServer();
        png(new File(server.home, "pics/one.png"), 16, 8);
        png(new File(server.home, "pics/two.png"), 8, 24);
        TestNetwork.online(android.net.ConnectivityManager.TYPE_WIFI);
        ActServerView view = openServer(server.addRow("/pics/"));

        tapRow(view, "two.png");
        final ActGallery gallery = follow(view, ActGallery.class);
        // The pager stays hidden until the server listing has arrived.
        AppLauncher.waitFor(() -> gallery.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        assertEquals("2/2 - two.png", info(gallery));
        AppLauncher.waitFor(() -> shown(gallery) != null);
        assertEquals(8, shown(gallery).getWidth());
        assertEquals(24, shown(gallery).getHeight());

        ((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(0);
        AppLauncher.waitFor(() -> shown(gallery) != null && shown(gallery).getWidth() == 16);
        assertEquals("1/2 - one.png", info(gallery));
    }
}
