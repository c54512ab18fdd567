/*
 * Builds a horizontal breadcrumb row inside the activity's breadcrumbs_box, with an icon and a
 * label for each level, then scrolls the row to its right end. It works in one of two ways. In the
 * first, pushFolder keeps a JSON list of id/name entries and redraws the row from that list. In
 * the second, the list-and-path constructor draws crumbs from plain path strings compared against
 * a current path. A click on any crumb fades it to half opacity, and when the fade ends the
 * listener gets that crumb's tag string. Crumbs are drawn, and the listener set, only when the
 * activity implements CrumbClickListener. bindViews must run first so the view fields are filled.
 */
package net.zalvodex.easyftp.utils;

import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.zalvodex.easyftp.ActMain;
import net.zalvodex.easyftp.ActServerView;
import net.zalvodex.easyftp.R;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonUtils;

/**
 * Holds the breadcrumb views and their data, and routes crumb clicks to the activity.
 */
public class BreadcrumbView {
    AppCompatActivity activity;
    HorizontalScrollView scrollView;
    LinearLayout breadcrumbsBox;
    /**
     * Ordered list from the first level to the deepest, where each element is an object with
     * string "id" and "name" members. Only the single-argument constructor fills it, and
     * pushFolder replaces it.
     */
    private JsonArray entries;

    /**
     * Set to the activity when it is a CrumbClickListener. Click handlers read it when the fade
     * ends, so they call whichever listener is current at that moment.
     */
    private CrumbClickListener listener = new CrumbClickListener() {
        @Override
        public void onCrumbClick(String path) { }
    };

    public interface CrumbClickListener {
        public void onCrumbClick(String path);
    }

    /**
     * Returns the entry just before the last one, or null when there are fewer than two entries.
     * For example, with [root, A, B] it returns A.
     */
    public JsonObject getParentEntry(){
        if(entries.size()>1){
            return entries.get(entries.size()-2).getAsJsonObject();
        }
        return null;
    }

    /**
     * Cuts the list at the first entry whose id equals gdId, appends a new entry, and then redraws
     * every crumb. With [root, A, B], pushing A gives [root, A] and pushing C gives [root, A, B,
     * C], so going back to a shown folder never makes a duplicate.
     */
    public void pushFolder(String gdId, String folderName){

        JsonArray tempEntries = new JsonArray();

        // Keep entries up to (not including) the one with this id, then append it
        for(int i=0; i<entries.size();i++){
            JsonObject entry = entries.get(i).getAsJsonObject();

            // Every entry must have a string "id", or getAsString fails here.
            if(entry.get("id").getAsString().equals(gdId)){
                break;
            }

            tempEntries.add(entry);
        }

        JsonObject newEntry = new JsonObject();
        newEntry.addProperty("id",gdId);
        newEntry.addProperty("name",folderName);
        tempEntries.add(newEntry);

        // The list is replaced before the listener check, so the entries change even when nothing
        // is drawn.
        entries = tempEntries;
        Log.i("GDrive",entries.toString());

        final String homepage = activity.getString(R.string.homepage);

        // When the activity does not implement the interface, the views and the listener stay as
        // they were.
        if(activity instanceof CrumbClickListener){

            listener = ((CrumbClickListener) activity);

            // Clears the old crumbs so the row is rebuilt from the new list rather than added to
            // it.
            if(breadcrumbsBox.getChildCount() > 0){
                breadcrumbsBox.removeAllViews();
            }

            // spaceWide (10dp) pads above, below and after a crumb; spaceNarrow (5dp) pads before
            // it.
            final int spaceWide = (int) AppUtils.dpToPx(10, activity);
            final int spaceNarrow = (int) AppUtils.dpToPx(5,activity);


            for(int i = 0; i<entries.size(); i++){
                JsonObject entry = entries.get(i).getAsJsonObject();
                String id = entry.get("id").getAsString();
                String name = entry.get("name").getAsString();
                // The tag joins the id and the stored name with the {=/=} separator, for example
                // root{=/=}My Drive. It is built before the root name is swapped for the homepage
                // label, so the tag keeps the stored name.
                String path = id+"{=/=}"+name;

                Log.i("path", id+" -> "+name);

                String icon = "icon_folder";
                // The root entry shows the drive icon and the homepage label instead of its stored
                // name.
                if(id.equals("root")) {
                    icon = "icon_google_drive";
                    name = homepage;
                }

                IcomoonText breadcrumbIcon = new IcomoonText(activity);
                // The colour int is passed as a hex string. An opaque colour has its alpha byte
                // set, so toHexString gives eight digits, for example 0xFFFFFFFF becomes
                // "#ffffffff".
                IcomoonUtils.setTextWithResource(breadcrumbIcon, icon, "#"+Integer.toHexString(ContextCompat.getColor(activity, R.color.white_light)), activity);
                breadcrumbIcon.setTag(path);
                breadcrumbsBox.addView(breadcrumbIcon);

                breadcrumbIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Fades from full to half opacity. The navigation waits for
                        // onAnimationEnd, so it runs after the fade and not on the tap itself.
                        AlphaAnimation animation = new AlphaAnimation(1f, .5f);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Reads the listener field when the fade ends, not when the
                                // handler was created.
                                listener.onCrumbClick(v.getTag().toString());
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                        v.startAnimation(animation);
                    }
                });

                TextView breadcrumbText = new TextView(activity);
                breadcrumbText.setTag(path);
                breadcrumbText.setText(name);
                breadcrumbText.setTextColor((ContextCompat.getColor(activity, R.color.white_light)));
                // Only the last crumb has no right padding, so the row ends flush at its right
                // edge.
                int spaceAfter = i == entries.size()-1 ? 0 : spaceWide;
                breadcrumbText.setPadding(spaceNarrow, spaceWide, spaceAfter, spaceWide);

                breadcrumbText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AlphaAnimation animation = new AlphaAnimation(1f, .5f);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                listener.onCrumbClick(v.getTag().toString());
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                        v.startAnimation(animation);
                    }
                });

                breadcrumbsBox.addView(breadcrumbText);
            }

            // Waits 100 ms before scrolling so the new children have a chance to be laid out.
            // FOCUS_RIGHT then shows the deepest crumb.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
            }, 100);

        }
    }

    /**
     * Starts with an empty list for use with pushFolder.
     */
    public BreadcrumbView(AppCompatActivity activity){
        bindViews(activity);
        entries = new JsonArray();
    }

    /**
     * Draws crumbs once from a list of path strings. The list is only read here and is not stored
     * in the entries field.
     */
    public BreadcrumbView(AppCompatActivity activity, ArrayList<String> entries, String currentPath){
        bindViews(activity);

        String homepageIcon = "icon_mobile";
        String homepage = activity.getString(R.string.homepage);
        // A current path outside the external storage directory is labelled as SD card. For
        // example, with a storage root of /storage/emulated/0, the path /storage/1234-ABCD/Music
        // gets the SD card icon and label.
        if(!currentPath.contains(Environment.getExternalStorageDirectory().toString())) {
            homepageIcon = "icon_sd_storage";
            homepage = activity.getString(R.string.sd_card);
        }

        if(activity instanceof CrumbClickListener){

            listener = ((CrumbClickListener) activity);

            if(breadcrumbsBox.getChildCount() > 0){
                breadcrumbsBox.removeAllViews();
            }

            final int spaceWide = (int) AppUtils.dpToPx(10, activity);
            final int spaceNarrow = (int) AppUtils.dpToPx(5,activity);


            for(int i = 0; i<entries.size(); i++){
                String path = entries.get(i);

                Log.i("path", path+" -> "+currentPath);

                // Shows a path only if it is not a substring of currentPath or is exactly
                // currentPath. With currentPath /storage/emulated/0, the entry /storage is
                // skipped, the same path is shown, and /storage/emulated/0/DCIM is shown as
                // "DCIM".
                if(!currentPath.contains(path) || path.equals(currentPath)){
                    String name;
                    String icon = "icon_folder";
                    // The entry equal to currentPath is the home crumb. In ActMain it uses the
                    // storage-based icon and label, in ActServerView it uses the monitor icon with
                    // the homepage label, and otherwise it uses a folder icon with the homepage
                    // label.
                    if(path.equals(currentPath)) {
                        name = activity.getString(R.string.homepage);
                        if(activity instanceof ActMain){
                            icon = homepageIcon;
                            name = homepage;
                        } else if(activity instanceof ActServerView){
                            icon = "icon_monitor";
                        }
                    } else {
                        // The label is the last segment. split drops trailing empty strings, so
                        // "/a/b/" gives "b".
                        String[] splitPath = path.split("/");
                        name = splitPath[splitPath.length-1];
                    }

                    IcomoonText breadcrumbIcon = new IcomoonText(activity);
                    IcomoonUtils.setTextWithResource(breadcrumbIcon, icon, "#"+Integer.toHexString(ContextCompat.getColor(activity, R.color.white_light)), activity);
                    breadcrumbIcon.setTag(path);
                    breadcrumbsBox.addView(breadcrumbIcon);

                    breadcrumbIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            AlphaAnimation animation = new AlphaAnimation(1f, .5f);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    listener.onCrumbClick(v.getTag().toString());
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {}
                            });
                            v.startAnimation(animation);
                        }
                    });

                    TextView breadcrumbText = new TextView(activity);
                    breadcrumbText.setTag(path);
                    breadcrumbText.setText(name);
                    breadcrumbText.setTextColor((ContextCompat.getColor(activity, R.color.white_light)));
                    // The last-crumb test counts positions in the input list, not only the crumbs
                    // that pass the filter.
                    int spaceAfter = i == entries.size()-1 ? 0 : spaceWide;
                    breadcrumbText.setPadding(spaceNarrow, spaceWide, spaceAfter, spaceWide);

                    breadcrumbText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            AlphaAnimation animation = new AlphaAnimation(1f, .5f);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {}
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    listener.onCrumbClick(v.getTag().toString());
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {}
                            });
                            v.startAnimation(animation);
                        }
                    });

                    breadcrumbsBox.addView(breadcrumbText);
                }

            }

            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            }, 100);


        }
    }

    /**
     * Always stores the activity. If the layout has no R.id.breadcrumbs view, it returns early and
     * leaves breadcrumbsBox and scrollView null.
     */
    private void bindViews(AppCompatActivity activity){
        this.activity = activity;
        if(activity.findViewById(R.id.breadcrumbs) == null) return;
        breadcrumbsBox = (LinearLayout) activity.findViewById(R.id.breadcrumbs_box);
        scrollView = (HorizontalScrollView) activity.findViewById(R.id.breadcrumbs);
    }

}
