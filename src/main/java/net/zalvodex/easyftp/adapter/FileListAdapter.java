package net.zalvodex.easyftp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.cache.DiskCache;
import net.zalvodex.easyftp.cache.ImageLoader;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.TextProgressBar;
import net.zalvodex.icomoon.IcomoonButtonToggle;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonUtils;
import net.zalvodex.vaplayer.catalog.CatalogItem;

/**
 * ArrayAdapter over FileItem with name filtering and multi-select. FileItem does not override
 * equals, so checkedItems and viewHolders match by object identity, not by path.
 */
public class FileListAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList<FileItem> items = null;
    private ArrayList<FileItem> allItems = null;
    private ArrayList<FileItem> checkedItems = new ArrayList<>();
    private HashMap<FileItem, ViewHolder> viewHolders = new HashMap<>();
    private int layoutResId;
    private ImageLoader thumbLoader;
    private boolean useThumbnails = true;

    /***
     * Figure out how many FileItem to show
     * @return
     */

    @Override
    public int getCount() {
        // Counts the current, possibly filtered, list.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getFileItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever the list is filtered.
        return position;
    }

    public FileItem getFileItem(int position){
        return items.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * The FileListAdapter constructor
     * @param ctx the context
     * @param layoutId the layout id
     * @param items the items
     */
    public FileListAdapter(Context ctx, int layoutId, ArrayList<FileItem> items, ImageLoader thumbLoader, boolean useThumbnails){
        // The caller's list is handed to super and also kept as items, so filter() changes the
        // caller's list in place.
        super(ctx, layoutId, items);
        this.items = items;
         //creo una copia
        this.allItems = new ArrayList<>();
        // Snapshot taken at construction. Items added to the caller's list later are lost when the
        // filter is reset.
        this.allItems.addAll(items);


        this.layoutResId = layoutId;
        this.checkedItems = new ArrayList<>();
        this.viewHolders = new HashMap<>();
        this.context = ctx;
        this.thumbLoader = thumbLoader;
        this.useThumbnails = useThumbnails;
    }

    /**
     * Caches the child views of a row so getView does not repeat findViewById on recycled rows.
     */
    static class ViewHolder{
        private IcomoonText icon;
        private LinearLayout imageContainer;
        private ImageView image;
        private TextProgressBar progress;
        private TextView title;
        private TextView text;
        private RelativeLayout selectContainer;
        private IcomoonButtonToggle checkbox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View actualView = convertView;

        final FileItem mItem = getFileItem(position);
        FileListAdapter.ViewHolder mViewHolder;
        if(actualView==null)
        {
            actualView = LayoutInflater.from(context)
                    .inflate(layoutResId, parent, false);

            mViewHolder = new ViewHolder();
            //initialize the View holder
            mViewHolder.icon = (IcomoonText)actualView.findViewById(R.id.icon);
            mViewHolder.imageContainer = (LinearLayout)actualView.findViewById(R.id.image_container);
            mViewHolder.image = (ImageView)actualView.findViewById(R.id.image);
            mViewHolder.progress = (TextProgressBar)actualView.findViewById(R.id.progress);
            mViewHolder.title = (TextView)actualView.findViewById(R.id.title);
            mViewHolder.text = (TextView)actualView.findViewById(R.id.text);
            mViewHolder.selectContainer = (RelativeLayout)actualView.findViewById(R.id.ckb_select_container);
            mViewHolder.checkbox = (IcomoonButtonToggle)actualView.findViewById(R.id.ckb_select);
            actualView.setTag(mViewHolder);
        }
        else
        {
            mViewHolder = (ViewHolder)actualView.getTag();
        }
        mViewHolder.imageContainer.setTag(mItem.getPath());
        // Only the first holder seen for an item is stored. Rows are recycled, so a stored holder
        // may later be showing a different item.
        if(viewHolders.get(mItem)==null) {
            viewHolders.put(mItem, mViewHolder);
        }

        //the text is always visible
        mViewHolder.text.setVisibility(View.VISIBLE);
        // Per-row copy, so the FTP cache override below does not change the adapter-wide setting.
        boolean useThumb = useThumbnails;

        //for FTP items, use the thumbnail if the file is already in the cache
        if(mItem.getType() == 1) {

            //find the file into the cache dir
            File localFile = new DiskCache(context).getFileFor(mItem.getPath());

            //if the file is cached
            if (localFile.exists()) {
               useThumb = true;
            }
        }

        //if this file is image and the thumbnail are visible into the settings
        if(mItem.isImage() && SettingsStore.getSettingsInt("cfg_cache_thumbnails",context) != 0 && useThumb){
            //hide the default icon
            mViewHolder.icon.setVisibility(View.GONE);

            mViewHolder.imageContainer.setVisibility(View.VISIBLE);

            // Requests a 100x100 thumbnail into the tagged container.
            thumbLoader.display(mItem.getPath(), mViewHolder.imageContainer, 100, 100);
        } else {
            //show the default icon
            mViewHolder.icon.setVisibility(View.VISIBLE);
            // Hidden so that a recycled row does not keep showing a previous item's thumbnail.
            mViewHolder.imageContainer.setVisibility(View.GONE);

            //the default color of the icon
            String iconColor = "#8d8d8d";

            //the icon of the file
            String fileIcon;

            //if no custom icon is set
            if(mItem.getIconName().equals("")) {
                //get other file informations
                JsonObject fileDetails = AppUtils.buildFileIcon(mItem.getMimeType(), mItem.getExtension().toLowerCase());
                //get the icon
                fileIcon = fileDetails.get("name").getAsString();
                //color icon
                iconColor = fileDetails.get("color").getAsString();
                //for the custom folder icon
                if (mItem.isDirectory()) {
                    fileIcon = "icon_folder";
                    iconColor = "#DAA520";
                }
                //for the up level
                if (mItem.isParent()) {
                    fileIcon = "icon_folder_upload";
                }
            } else {
                //else get the custom icon
                fileIcon = mItem.getIconName();
            }

            //set the icon into the imageview
            IcomoonUtils.setTextWithResource(mViewHolder.icon, fileIcon, iconColor, context);

            //if the icons require a different resource
            if(mItem.hasCustomIcon()){
                //set the circle background
                mViewHolder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_shape));
                //color of the icon
                mViewHolder.icon.setTextColor(ContextCompat.getColor(context,R.color.white_light));
                //size of the icon
                mViewHolder.icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                //add a padding of 10dp
                int paddingPx = (int) AppUtils.dpToPx(10.0F, context);
                mViewHolder.icon.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            }
        }

        //build the title of the file
        String fileName = mItem.getName();
        //If the item lenght is longer than 22 char and is a text file
        if(layoutResId==R.layout.grid_row_files && mItem.getName().length()>22){
            //set the name
            if(!mItem.isDirectory()) {

                fileName = mItem.getName().substring(0, 15) + "..." + mItem.getName().substring(mItem.getName().length()-4);

            } else {

                fileName = mItem.getName().substring(0, 22) + "...";

            }
        }

        mViewHolder.title.setText(fileName);

        //set the sub text of the file
        if(!mItem.isDirectory()) {

            //la data e le dimensioni del file
            String text = AppUtils.formatDate(mItem.getModified(), false) + " (" + AppUtils.formatFileSize(mItem.getSize()) + ")";

            //if the layout is a grid
            if(layoutResId==R.layout.grid_row_files){
                text = AppUtils.formatDate(mItem.getModified(), true) + "\n" + AppUtils.formatFileSize(mItem.getSize());
            }

            //insert the text
            mViewHolder.text.setText(text);

        } else {

            //build the text of the folder
            if (mItem.getModified() != null) {

                //build the date
                String text = AppUtils.formatDate(mItem.getModified(), false);

                //for the grid use only date
                if(layoutResId==R.layout.grid_row_files){
                    text = AppUtils.formatDate(mItem.getModified(), true);
                }

                //set text to the text view
                mViewHolder.text.setText(text);

            } else {
                //a recycled row must not keep the previous item's text
                mViewHolder.text.setText("");
            }
        }

        //If selector of files in window activity, return now, no selections available
        if(layoutResId ==R.layout.list_row_files_window) {

            return  actualView;

        }

        //add the listener to the checkbox
        mViewHolder.checkbox.setTag(mItem);
        //by default the select is hidden
        mViewHolder.selectContainer.setVisibility(View.INVISIBLE);

        //if the file is not the up level
        if(!mItem.isParent()) {
            //if the checkbox is checked
            if (checkedItems.contains(mItem)) {
                mViewHolder.checkbox.setChecked(true);
                mViewHolder.checkbox.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            } else {
                mViewHolder.checkbox.setChecked(false);
                mViewHolder.checkbox.setTextColor(ContextCompat.getColor(context, R.color.gray_medium));
            }

            //then show the container
            mViewHolder.selectContainer.setVisibility(View.VISIBLE);
            //and attach the listener to the checkbox
            mViewHolder.selectContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    IcomoonButtonToggle ckb = (IcomoonButtonToggle)view.findViewById(R.id.ckb_select);

                    FileItem currentFile = (FileItem)ckb.getTag();

                    // setChecked also fires the checked-change listener. Both handlers test
                    // contains() first, so an item is added or removed only once.
                    if(!ckb.isChecked()){
                        if(!checkedItems.contains(currentFile)) {
                            checkedItems.add(currentFile);
                            ckb.setChecked(true);
                            ckb.setTextColor(ContextCompat.getColor(context,R.color.colorAccent));
                        }
                    } else {
                        if(checkedItems.contains(currentFile)){
                            checkedItems.remove(currentFile);
                            ckb.setChecked(false);
                            ckb.setTextColor(ContextCompat.getColor(context,R.color.gray_medium));
                        }
                    }
                }
            });

            mViewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton ckb, boolean isChecked) {


                    FileItem currentFile = (FileItem)ckb.getTag();
                    if (isChecked) {
                        if (!checkedItems.contains(currentFile)) {
                            checkedItems.add(currentFile);

                            ckb.setTextColor(ContextCompat.getColor(context,R.color.colorAccent));
                        }
                    } else {
                        if (checkedItems.contains(currentFile)) {
                            checkedItems.remove(currentFile);
                            ckb.setTextColor(ContextCompat.getColor(context,R.color.gray_medium));
                        }
                    }
                }
            });

        }



        return actualView;
    }

    /**
     * An empty text restores the snapshot. Otherwise the match is a substring of the name,
     * case-insensitive in the default locale. Items that are filtered out are also unchecked, so
     * hidden files are never part of the selection.
     */
    public void filter(String text){
        //costruisco una regola
        String charText = text.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0) {
            items.addAll(allItems);
        }
        else
        {
            for (FileItem fileItem : allItems)
            {
                //se il nome di una copia del file ha la stessa stringa della ricerca
                if (fileItem.getName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    //add the item
                    items.add(fileItem);

                } else {
                    //remove the file from the checked items
                    if(checkedItems.contains(fileItem)) {
                        checkedItems.remove(fileItem);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a new list and drops any ".." entry.
     */
    public ArrayList<FileItem> getCheckedItems(){
        ArrayList<FileItem> fileItems = new ArrayList<>();
        for(FileItem checkedItem : checkedItems)  {
            if(!checkedItem.isParent()){
                fileItems.add(checkedItem);
            }

        }
        return fileItems;
    }

    /**
     * Replaces the selection with every visible non-parent item. Items hidden by the filter are
     * not selected. Cached row views are updated directly, and notifyDataSetChanged redraws the
     * rest.
     */
    public void selectAll(){
        checkedItems = new ArrayList<>();
        Log.i("delfiles",checkedItems.size() + " size checked items start selectall");
        Log.i("delfiles",items.size()+ " size select all");
        for(int ix=0;ix< items.size();ix++) {
            if (!items.get(ix).isParent()) {
                //Select the checkbox
                if (viewHolders.get(items.get(ix)) != null) {
                    viewHolders.get(items.get(ix)).checkbox.setChecked(true);
                    viewHolders.get(items.get(ix)).checkbox.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                }

                //add the item to the list if not already present
                if (!checkedItems.contains(items.get(ix))) {
                    checkedItems.add(items.get(ix));
                }
            }
        }

        Log.i("delfiles",checkedItems.size() + " size checked items end selectall");
        //update the adapter
        notifyDataSetChanged();
        Log.i("delfiles",checkedItems.size() + " size checked items after notify");
    }

    /**
     * Collects the paths of every image in the current list. The checked state is not consulted.
     */
    public ArrayList<String> getImagePaths(){
        ArrayList<String> paths = new ArrayList<>();
        for(int ix=0;ix<items.size();ix++) {
            if(items.get(ix).isImage()) {
                paths.add(items.get(ix).getPath());
            }
        }
        return paths;
    }



    //costruisce l'elenco dei file audio
    public ArrayList<CatalogItem> getMediaItems(String fileToPlay){
        ArrayList<CatalogItem> mediaItems = new ArrayList<>();
        for(int ix=0;ix<items.size();ix++) {
            FileItem currentFile = items.get(ix);
            if(currentFile.isAudio()) {
                boolean fileToSelect = false;
                if(currentFile.getPath().equals(fileToPlay)) {
                    fileToSelect = true;
                }
                // Only the entry whose path equals fileToPlay is marked. If none matches, nothing
                // is marked.
                mediaItems.add(new CatalogItem(currentFile.getPath(),fileToSelect,currentFile.getSize(),currentFile.getModified()));
            }
        }
        return mediaItems;
    }

    /**
     * Unchecks the cached row views and then clears the whole selection. A cached view may show
     * another item by now (rows are recycled), so notifyDataSetChanged redraws the rows.
     */
    public void deselectAll(){

        for(int ix=0;ix< items.size();ix++) {
            //Deselect the checkbox
            if (viewHolders.get(items.get(ix)) != null) {
                viewHolders.get(items.get(ix)).checkbox.setChecked(false);
                viewHolders.get(items.get(ix)).checkbox.setTextColor(ContextCompat.getColor(context, R.color.gray_medium));
            }
        }
        //reset the list of the checked file
        checkedItems = new ArrayList<>();
        notifyDataSetChanged();

    }

    public void setUseThumbnails(boolean useThumbnails){
        this.useThumbnails = useThumbnails;
    }
}
