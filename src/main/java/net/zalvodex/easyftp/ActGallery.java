/*
 * Shows a swipeable pager of images whose paths arrive in the "images" extra, read from local
 * storage or through an FTP server. onCreate chooses the remote path only when the "activity"
 * extra names ActServerView; the remote path logs in first and then shows the same pager as the
 * local path, and with no extra nothing is loaded. Views, the image loader, the path list and the
 * FTP session are static fields, so the static adapter and fragments can reach them. showImage
 * builds the pager, page dots, rotation buttons and info line, then jumps to the requested image.
 * onPause stops loading and, for remote browsing, aborts the transfer and disconnects.
 */
package net.zalvodex.easyftp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.zalvodex.easyftp.cache.ImageLoader;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpDisconnectTask;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.utils.BitmapUtils;
import net.zalvodex.icomoon.IcomoonButton;

/**
 * The image gallery activity for browsing images from local storage and ftp server.
 */

public class ActGallery extends FragmentActivity {
    /**
     * Static views assigned in showImage; updateInfo writes the "n/total - name" line into
     * infoText.
     */
    static TextView infoText;
    static IcomoonButton rotateLeftButton;
    static IcomoonButton rotateRightButton;
    static LinearLayout infoContainer;

    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;

    // Image Loader
    public static ImageLoader imageLoader;

    private static ProgressBar progressBar;
    private static TextView messageText;

    /**
     * Non-null only while browsing remotely; onPause uses it to decide whether an FTP connection
     * must be closed.
     */
    private static FtpConfig ftpSession;
    /**
     * Filled from the "images" extra; if that extra is missing, any list left by an earlier
     * gallery stays in place.
     */
    protected static ArrayList<String> imagePaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_gallery);
        // Both statics are reset because they outlive any one activity; a stale session would make
        // onPause disconnect a local gallery.
        ftpSession = null;
        imageLoader = null;

        // the calling activity determines the remote or local browser
        Intent intent = getIntent();

        // invoke method to load or fetch remote files
        if (intent.hasExtra("activity")) {
            // Class.toString() yields "class " followed by the full class name, so the sender must
            // pass that exact string.
            if (intent.getStringExtra("activity").equals(ActServerView.class.toString())) {
                loadRemoteImages();
            } else {
                loadLocalImages();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        ((App) this.getApplication()).resumeLock(this);
    }

    /**
     * Local images need no connection, so the pager is shown at once and loading views are hidden.
     */
    public void loadLocalImages() {

        final Intent intent = getIntent();

        // instantiate the ImageLoader class
        imageLoader = new ImageLoader(this);

        // initialize gui components
        progressBar = (ProgressBar) findViewById(R.id.prg_loading);
        messageText = (TextView) findViewById(R.id.txt_message);
        viewPager = (ViewPager) findViewById(R.id.pager);

        // ready to init the gallery
        viewPager.setVisibility(View.VISIBLE);

        // reset gui changes from previous callbacks
        progressBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);

        final String currentImage = intent.getStringExtra("current_image_path");
        if (intent.hasExtra("images")) {
            imagePaths = (ArrayList<String>) intent.getSerializableExtra("images");
        }
        showImage(currentImage);
    }

    /**
     * Method to handle loading images fetched through ftp server
     * */
    public void loadRemoteImages() {
        final Intent intent = getIntent();
        // A missing "id_ftp" extra falls back to server id 0.
        int ftpId = intent.getIntExtra("id_ftp", 0);

        ftpSession = new FtpConfig(ftpId, ActGallery.this);

        imageLoader = new ImageLoader(ftpSession.ftpId, this);

        progressBar = (ProgressBar) findViewById(R.id.prg_loading);
        messageText = (TextView) findViewById(R.id.txt_message);
        viewPager = (ViewPager) findViewById(R.id.pager);

        // display a progress bar with a message that will be updated when ftp connection is complete
        progressBar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);

        /**
         * Connect to the ftp server asynchronously, if connection is success, dismiss progress bar
         * and replace it with the gallery. *
         * */
        new LoginTask(ftpSession, new LoginTask.LoginListener() {
            @Override
            public void onSuccess(FtpConfig ftpSession) {

                // make the gallery visible if invisible
                viewPager.setVisibility(View.VISIBLE);

                // hide the progress bar and the message
                progressBar.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);

                // The path list is read only after login, just before the pager is built.
                final String currentImage = intent.getStringExtra("current_image_path");
                if (intent.hasExtra("images")) {
                    imagePaths = (ArrayList<String>) intent.getSerializableExtra("images");
                }
                showImage(currentImage);

            }

            @Override
            public void onFailure(final String message) {
                // make the information message visible if invisible
                viewPager.setVisibility(View.GONE);

                // replace the progress bar with an information message informing the users
                progressBar.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            }
        });
    }

    public void showImage(String currentImage) {

        // Each call creates a new adapter and adds another page listener to the pager.
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Logic to update the file name and number of items with current position
                updateInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // add page indicator dots
        TabLayout tabDots = (TabLayout) findViewById(R.id.tab_dots);
        // With auto-refresh on, the dots follow changes to the adapter's page count.
        tabDots.setupWithViewPager(viewPager, true);

        /** ----- Rotation Functionality ----- */
        // Get references to views
        infoContainer = (LinearLayout) findViewById(R.id.image_info);
        infoText = (TextView) findViewById(R.id.info_text);
        rotateLeftButton = (IcomoonButton) findViewById(R.id.btn_rotate_left);
        // Tint drawable
        Drawable myDrawable = rotateLeftButton.getBackground();
        // mutate() gives this button its own background copy, so the tint does not change other
        // views that share the same drawable; the background must be a GradientDrawable for the
        // cast.
        myDrawable = myDrawable.mutate();
        GradientDrawable shape =  (GradientDrawable) myDrawable;
        shape.setColor(ContextCompat.getColor(this, R.color.white_light));
        shape.invalidateSelf();

        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left rotates by -90 degrees and right by 90.
                rotateImage(-90);
            }
        });
        rotateRightButton = (IcomoonButton) findViewById(R.id.btn_rotate_right);
        // Tint drawable
        myDrawable = rotateRightButton.getBackground();
        myDrawable = myDrawable.mutate();
        shape =  (GradientDrawable) myDrawable;
        shape.setColor(ContextCompat.getColor(this, R.color.white_light));
        shape.invalidateSelf();
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage(90);
            }
        });

        // currentImage must be one of imagePaths, because its index is used directly as the page
        // position.
        int current = indexOfImage(currentImage);
        updateInfo(current);
        viewPager.setCurrentItem(current, true);

    }

    @Override
    public void onPause(){
        super.onPause();
        ((App) this.getApplication()).onBackgrounded();
        if (imageLoader != null) imageLoader.cancel();
        /** Close ftp connection if user is browsing remote files */
        if (ftpSession != null) {
            try {
                // Any running transfer is aborted first; the disconnect task is created in
                // finally, so it follows even when abort throws.
                ftpSession.getFtpClient().abort();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {

                new FtpDisconnectTask(ftpSession);

            }
        }
    }

    /**
     * indexOf compares with equals and returns -1 when the path is not in the list.
     */
    public int indexOfImage(String currentImage) {
        return imagePaths.indexOf(currentImage);
    }

    /**
     * For position 2 in a list of 5 with path "pics/trip/cat.jpg", the text becomes "3/5 -
     * cat.jpg", using the last "/" segment as the name.
     */
    public void updateInfo(int position) {
        String url = imagePaths.get(position);
        String[] words = url.split("/");
        String imageName = words[words.length - 1];
        infoText.setText((position + 1) + "/" + imagePaths.size() + " - " + imageName);
    }

    /**
     * Finds the visible page through the "swipe_view_<position>" tag set by ImageFragment and
     * rotates its bitmap in a background task; nothing happens while no drawable is set yet.
     */
    public void rotateImage(int degrees) {
        ImageView imageView =(ImageView) this.viewPager.findViewWithTag("swipe_view_" + this.viewPager.getCurrentItem()).findViewById(R.id.image);
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) new BitmapUtils.RotateBitmapTask(imageView, bitmap, degrees).execute();
        }
    }

    /**
     * Reads the static imagePaths, so the list must be set before the adapter is attached; one
     * page per path.
     */
    public static class ImagePagerAdapter extends FragmentPagerAdapter {
        public ImagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is passed; each fragment looks up its path in imagePaths.
            return ImageFragment.newInstance(position);
        }

    }
    /**
     * Fragment showing a single image of the gallery
     */
    public static class ImageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.act_gallery_fragment, container, false);
            // The position comes from the arguments bundle, so a fragment the system re-creates
            // still knows its page.
            final int position = getArguments().getInt("position");
            String tag = "swipe_view_" + position;
            // rotateImage finds this page by the tag, so both must use the same "swipe_view_"
            // prefix.
            view.setTag(tag);

            LinearLayout imageContainer = (LinearLayout) view.findViewById(R.id.image_container);
            // Loads this page's image into the container through the shared static loader.
            imageLoader.display(imagePaths.get(position), imageContainer, 1024, 768);
            return view;
        }

        /**
         * Stores the position in the arguments bundle instead of a field, because a re-created
         * fragment keeps only its arguments.
         */
        static ImageFragment newInstance(int position) {
            ImageFragment pageFragment = new ImageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            pageFragment.setArguments(bundle);
            return pageFragment;
        }
    }
}
