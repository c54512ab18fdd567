/*
 * Builds the app's navigation drawer and handles its taps. The constructor finds the drawer views
 * in the hosting activity and, if they exist, fills the drawer through populateDrawer. The list
 * has three sections: local folders that exist on the device, saved servers read from the ftp
 * table, and fixed entries for other screens. Local, Add and fixed rows carry an integer tag and
 * send their clicks to onClick, which switches on that tag. Server rows carry their id_ftp and
 * have their own listener. Every tap closes the drawer first, then either navigates inside ActMain
 * or starts another activity.
 */
package net.zalvodex.easyftp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.easyftp.ActGoogleDrive;
import net.zalvodex.easyftp.ActMain;
import net.zalvodex.easyftp.ActServerEdit;
import net.zalvodex.easyftp.ActServerList;
import net.zalvodex.easyftp.ActServerView;
import net.zalvodex.easyftp.ActSettings;
import net.zalvodex.easyftp.ActUncompletedTransfers;
import net.zalvodex.easyftp.R;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonUtils;

public class DrawerMenu implements View.OnClickListener
{
    /**
     * Static, so each new DrawerMenu replaces the helper that all instances share; addServerItems
     * opens and closes a database through it on every rebuild.
     */
    private static FtpDatabaseHelper databaseHelper;
    /**
     * Holds a value only between the open and the close inside addServerItems.
     */
    private SQLiteDatabase database;
    private Activity activity;
    private DrawerLayout drawerLayout;
    private ScrollView leftDrawer;
    private LinearLayout drawerContent;
    private LinearLayout drawerHeader;
    private LayoutInflater inflater;
    /**
     * Source of the SD card entry: whether it is available, its path, and whether access must be
     * requested before browsing.
     */
    private SdCardStorage sdCardManager;

    private AlphaAnimation pressAnimation = new AlphaAnimation(1f, 0.68f);

    public DrawerMenu(Activity activity)
    {
        this.activity = activity;

        drawerLayout  = (DrawerLayout)  activity.findViewById(R.id.drawer_layout);
        leftDrawer    = (ScrollView)    activity.findViewById(R.id.drawer_left);
        drawerContent = (LinearLayout)  activity.findViewById(R.id.drawer_content);
        drawerHeader  = (LinearLayout)  activity.findViewById(R.id.drawer_header);

        // Returns early when the layout lacks these views, leaving the helper, storage and
        // inflater unset, so populateDrawer must not be called on such an instance.
        if(drawerContent == null || drawerLayout == null) return;

        databaseHelper = new FtpDatabaseHelper(this.activity);
        sdCardManager  = new SdCardStorage(this.activity);
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        populateDrawer();
    }

    /**
     * Rebuilds the whole list from scratch each time; clearing drawerContent first keeps repeated
     * calls from stacking a second copy of every row.
     */
    public void populateDrawer()
    {
        drawerContent.removeAllViews();

        // Unlock state decides the header. When unlocked, the header text is left as inflated and
        // a tap opens a web page. When locked, it shows the storage limit and a tap opens the
        // upgrade page.
        boolean pro_mode = SettingsStore.isUnlockEnabled(activity);

        if(pro_mode)
        {
            drawerHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Uri uri = Uri.parse("http://www.zalvodex.net");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                }
            });
        }
        else
        {
            TextView header = (TextView)  drawerHeader.findViewById(R.id.nav_text);
            // available_bytes is a format string whose single argument is the limit from
            // SettingsStore, rendered by formatFileSize.
            header.setText(activity.getString(R.string.available_bytes, AppUtils.formatFileSize(SettingsStore.getStorageLimit(activity))));

            drawerHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openUpgradePage(view.getContext());
                }
            });
        }

        addSectionTitle(activity.getString(R.string.local_storage)+":");

        // The subtitle figures come from the volume holding the app's private files directory,
        // while tapping this item browses the root of external storage.
        File intlFile    = new File(activity.getFilesDir().getAbsoluteFile().toString());
        String intlTotal = "";

        if(intlFile.exists())
        {
            long intlFree  = intlFile.getFreeSpace();
            long intlSize  = intlFile.getTotalSpace();

            // Free space comes first, then total, both formatted by AppUtils.formatFileSize. If the
            // directory does not exist the string stays empty and the subtitle is hidden.
            intlTotal = AppUtils.formatFileSize(intlFree) + " / " + AppUtils.formatFileSize(intlSize);
        }

        // Each tag ties a row to a case in onClick. Display order differs from tag order:
        // downloads (tag 4) is listed before movies (tag 3).
        addDrawerItem(1, "icon_phone", activity.getString(R.string.homepage), intlTotal);

        // A public folder is listed only if it exists when populateDrawer runs, so the drawer
        // reflects storage as of the last rebuild.
        if(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).exists())
            addDrawerItem(2, "icon_image", activity.getString(R.string.pictures), "");

        if(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists())
            addDrawerItem(4, "icon_download2", activity.getString(R.string.download), "");

        if(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).exists())
            addDrawerItem(3, "icon_video_camera", activity.getString(R.string.movies), "");

        if(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).exists())
            addDrawerItem(5, "icon_audiotrack", activity.getString(R.string.music), "");

        // DIRECTORY_DOCUMENTS exists only from API 19 (KitKat), so the version check must come
        // before it is read; tag 6 can therefore only be tapped on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            if(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).exists())
                addDrawerItem(6, "icon_document", activity.getString(R.string.documents), "");

        // Both folder spellings map to tag 7, and onClick works out which one to open.
        if(new File(Environment.getExternalStorageDirectory().toString()+"/Recordings").exists())
            addDrawerItem(7, "icon_mic", activity.getString(R.string.recordings), "");

        if(new File(Environment.getExternalStorageDirectory().toString()+"/Recording").exists())
            addDrawerItem(7, "icon_mic", activity.getString(R.string.recordings), "");

        // The SD card entry appears only when SdCardStorage reports it available. The free / total
        // subtitle is filled only if its path exists.
        if(sdCardManager.isAvailable())
        {
            // getPath is read only after isAvailable returned true; the subtitle stays empty, and
            // is hidden, when the path does not exist.
            File sdFile    = new File(sdCardManager.getPath());
            String sdTotal = "";

            if(sdFile.exists())
            {
                long sdFree  = sdFile.getFreeSpace();
                long sdSize  = sdFile.getTotalSpace();

                sdTotal = AppUtils.formatFileSize(sdFree)+" / "+AppUtils.formatFileSize(sdSize);
            }

            addDrawerItem(8, "icon_sd_storage", activity.getString(R.string.sd_card), sdTotal);
        }

        // Server rows and the Add row sit between the storage section and the More section.
        addSectionTitle(activity.getString(R.string.servers)+":");
        addServerItems();

        addSectionTitle(activity.getString(R.string.more)+":");
        // Tags 10 to 13 open other screens directly; Google Drive (13) is listed before Settings
        // (12).
        addDrawerItem(10, "icon_monitor",  activity.getString(R.string.servers), "");
        addDrawerItem(11, "icon_transfer", activity.getString(R.string.uncompleted_transfers), "");
        addDrawerItem(13, "icon_google_drive", activity.getString(R.string.google_drive), "");
        addDrawerItem(12, "icon_settings", activity.getString(R.string.settings), "");
    }

    /**
     * Changes only the header background; the rows below keep their own styling.
     */
    public void setHeaderColor(int color)
    {
        drawerHeader.setBackgroundColor(color);
    } 

    /**
     * Section titles get no tag and no click listener, so taps on them never reach onClick.
     */
    private void addSectionTitle(String title)
    {
        View inflatedView   = inflater.inflate(R.layout.drawer_item_title, drawerContent, false);
        TextView txt_title = (TextView) inflatedView.findViewById(R.id.txt_title);

        txt_title.setText(title);

        drawerContent.addView(inflatedView);
    }

    /**
     * Inflates one generic row. onClick reads the id back from the tag through toString and
     * parseInt, so an id without a matching case does nothing there but close the drawer. An empty
     * or whitespace-only subtitle hides the subtitle view instead of leaving a blank line.
     */
    private void addDrawerItem(int id, String icon, String title, String subtitle)
    {
        View inflatedView      = inflater.inflate(R.layout.drawer_item_simple, drawerContent, false);
        IcomoonText img_left   = (IcomoonText) inflatedView.findViewById(R.id.img_left);
        TextView txt_title     = (TextView) inflatedView.findViewById(R.id.txt_title);
        TextView txt_subtitle  = (TextView) inflatedView.findViewById(R.id.txt_subtitle);

        // The icon name is looked up with IcomoonUtils.getStringResource and shown as text in the
        // IcomoonText view.
        img_left.setText(IcomoonUtils.getStringResource(icon, activity));
        txt_title.setText(title);

        if(!subtitle.trim().equals(""))
        {
            txt_subtitle.setText(subtitle);
        }
        else
        {
            txt_subtitle.setVisibility(View.GONE);
        }

        inflatedView.setTag(id);
        inflatedView.setOnClickListener(this);

        drawerContent.addView(inflatedView);
    }

    /**
     * Adds one row per saved server, sorted by name, then a centered Add row tagged 9. The
     * database is opened here and closed after the loop, so every populateDrawer call reopens it.
     */
    private void addServerItems()
    {
        database = databaseHelper.getReadableDatabase();

        // Columns are fetched by name with getColumnIndex, so the column order produced by SELECT
        // * does not matter.
        Cursor cursor = database.rawQuery("SELECT *, id_ftp AS _id FROM ftp ORDER BY ftp_name ASC", null);

        while(cursor.moveToNext())
        {
            final int id_ftp       = cursor.getInt(cursor.getColumnIndex("id_ftp"));
            final String ftp_name  = cursor.getString(cursor.getColumnIndex("ftp_name"));
            final String ftp_color = cursor.getString(cursor.getColumnIndex("ftp_color"));
            final String ftp_host  = cursor.getString(cursor.getColumnIndex("ftp_host"));

            View inflatedView      = inflater.inflate(R.layout.drawer_item_simple, drawerContent, false);
            IcomoonText img_left   = (IcomoonText) inflatedView.findViewById(R.id.img_left);
            TextView txt_title     = (TextView) inflatedView.findViewById(R.id.txt_title);
            TextView txt_subtitle  = (TextView) inflatedView.findViewById(R.id.txt_subtitle);
            TextView txt_right     = (TextView) inflatedView.findViewById(R.id.txt_right);

            img_left.setText(IcomoonUtils.getStringResource("icon_monitor", activity));
            txt_title.setText(ftp_name);
            txt_subtitle.setText(ftp_host);

            // ftp_color must be a string Color.parseColor accepts, such as #RRGGBB. An unparseable
            // value throws IllegalArgumentException and stops the rest of the drawer from being
            // built.
            txt_right.setBackgroundColor(Color.parseColor(ftp_color));
            txt_right.setVisibility(View.VISIBLE);

            // Server rows store id_ftp in the same tag slot but use their own listener, so their
            // ids never collide with the fixed tags handled in onClick.
            inflatedView.setTag(id_ftp);
            inflatedView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(drawerLayout.isDrawerOpen(GravityCompat.START))
                        drawerLayout.closeDrawer(GravityCompat.START);

                    int id = Integer.parseInt(view.getTag().toString());

                    // From ActMain a new ActServerView is started with the id as the id_ftp extra.
                    // From any other host, the activity is cast to ActServerView and asked to
                    // switch servers in place.
                    if(activity instanceof ActMain)
                    {
                        Intent intent = new Intent(activity, ActServerView.class);
                        intent.putExtra("id_ftp", id);
                        activity.startActivity(intent);    
                    }
                    else
                    {
                        ((ActServerView) activity).switchServer(id);
                    }
                }
            });

            drawerContent.addView(inflatedView);
        }
        // The cursor and database are closed before the Add row is built, which needs no data.
        cursor.close();
        database.close();

        View inflatedView    = inflater.inflate(R.layout.drawer_item_simple, drawerContent, false);
        IcomoonText img_left = (IcomoonText) inflatedView.findViewById(R.id.img_left);
        TextView txt_title   = (TextView) inflatedView.findViewById(R.id.txt_title);

        // The Add row hides its icon and centers its text; its subtitle view is left as inflated.
        img_left.setVisibility(View.GONE);

        txt_title.setText(activity.getString(R.string.add)+" ...");
        txt_title.setGravity(Gravity.CENTER);

        // Tag 9 routes the tap to onClick, which starts ActServerEdit without extras.
        inflatedView.setTag(9);
        inflatedView.setOnClickListener(this);

        drawerContent.addView(inflatedView);
    }

    /**
     * Shared handler for every tagged row. Tags 1 to 8 resolve a local path: inside ActMain they
     * call navigateTo, elsewhere they start ActMain with a path extra. Tags 9 to 13 start their
     * screens directly.
     */
    @Override
    public void onClick(View view)
    {
        if(drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);

        String path = "";

        switch(Integer.parseInt(view.getTag().toString()))
        {
            case 1:
                // internal storage
                path = Environment.getExternalStorageDirectory().toString();

                if(activity instanceof ActMain)
                {
                    ((ActMain) activity).navigateTo(path);
                }
                else
                {
                    Intent intent = new Intent(activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }
            break;
            case 2:
                // pictures local_storage
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

                if(activity instanceof ActMain)
                {
                    ((ActMain) activity).navigateTo(path);
                }
                else
                {
                    Intent intent = new Intent(activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }
            break;
            case 3:
                // movies local_storage
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();

                if(activity instanceof ActMain)
                {
                    ((ActMain) activity).navigateTo(path);
                }
                else
                {
                    Intent intent = new Intent(activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }
            break;
            case 4:
                // download local_storage
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                if(activity instanceof ActMain)
                {
                    ((ActMain) activity).navigateTo(path);
                }
                else
                {
                    Intent intent = new Intent(activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }
            break;
            case 5:
                // music local_storage
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();

                if(activity instanceof ActMain)
                {
                    ((ActMain) activity).navigateTo(path);
                }
                else
                {
                    Intent intent = new Intent(activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }
            break;
            case 6:
                // documents local_storage
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

                if(activity instanceof ActMain)
                {
                    ((ActMain) activity).navigateTo(path);
                }
                else
                {
                    Intent intent = new Intent(activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }
            break;
            // Tries /Recording first and uses /Recordings only if the first is missing, which
            // matches whichever folder made the row appear.
            case 7:
                // recordings local_storage
                path = Environment.getExternalStorageDirectory().toString()+"/Recording";

                if(!new File(path).exists())
                    path = Environment.getExternalStorageDirectory().toString()+"/Recordings";

                if(activity instanceof ActMain)
                {
                    ((ActMain) activity).navigateTo(path);
                }
                else
                {
                    Intent intent = new Intent(activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }
            break;
            // A removable card is browsed only once sdCardManager reports access. Without access
            // it requests access instead, and only while the host, cast to StatusBarActivity,
            // reports isStarted; a tap on a stopped screen just closes the drawer.
            case 8:
                // sd card local_storage
                if(sdCardManager.isRemovable())
                {
                    path = sdCardManager.getPath();

                    if(sdCardManager.hasAccess())
                    {
                        if(activity instanceof ActMain)
                        {
                            ((ActMain) activity).navigateTo(path);
                        }
                        else
                        {
                            Intent intent = new Intent(activity, ActMain.class);
                            intent.putExtra("path", path);
                            activity.startActivity(intent);
                        }
                    }
                    else
                    {
                        if(((StatusBarActivity) activity).isStarted())
                            sdCardManager.requestAccess(activity);
                    }

                }
                else
                {
                    // A non-removable storage path is browsed directly, with no access check.
                    path = sdCardManager.getPath();

                    if(activity instanceof ActMain)
                    {
                        ((ActMain) activity).navigateTo(path);
                    }
                    else
                    {
                        Intent intent = new Intent(activity, ActMain.class);
                        intent.putExtra("path", path);
                        activity.startActivity(intent);
                    }
                }
            break;
            case 9:
                Intent intent = new Intent(activity, ActServerEdit.class);
                activity.startActivity(intent);
            break;
            case 10:
                Intent serverListIntent = new Intent(activity, ActServerList.class);
                activity.startActivity(serverListIntent);
            break;
            case 11:
                Intent transfersIntent = new Intent(activity, ActUncompletedTransfers.class);
                activity.startActivity(transfersIntent);
            break;
            case 12:
                Intent settingsIntent = new Intent(activity, ActSettings.class);
                activity.startActivity(settingsIntent);
            break;
            case 13:
                Intent googleDriveIntent = new Intent(activity, ActGoogleDrive.class);
                activity.startActivity(googleDriveIntent);
            break;
        }
    }
}
