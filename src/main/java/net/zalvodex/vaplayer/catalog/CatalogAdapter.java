/*
 * Shows a list of CatalogItem rows and tracks which item is current for previous/next navigation.
 * getView builds each row from its item: the name, a date-and-size line, an optional duration, and
 * an icon whose animation and background show whether the item is loading. Drawing a loading row
 * also makes that item the selection, which selectByPath and setSelectedItem can set directly.
 * nextItem, previousItem and getSelectedIndex find the selection in the list by reference.
 */
package net.zalvodex.vaplayer.catalog;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.zalvodex.vaplayer.AppResources;
import net.zalvodex.vaplayer.utils.PlayerUtils;

public class CatalogAdapter extends ArrayAdapter<CatalogItem> {
    private Context context = null;
    private ArrayList<CatalogItem> items;
    private CatalogItem selectedItem;

    public CatalogAdapter(Context context, int textViewResourceId,
                            ArrayList<CatalogItem> data) {
        super(context, textViewResourceId, data);

        this.context = context;
        this.items = data;
    }

    static class ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView text;
        private TextView duration;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, and the ViewHolder stored as the tag is not read back here,
        // so each call builds its row from scratch.
        CatalogItem item = items.get(position);

        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = inflater.inflate(AppResources.Layout.va_list_row_catalog, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.icon = (ImageView) rowView.findViewById(AppResources.Id.icon);
        viewHolder.title = (TextView) rowView.findViewById(AppResources.Id.title);
        viewHolder.text = (TextView) rowView.findViewById(AppResources.Id.text);
        viewHolder.duration = (TextView) rowView.findViewById(AppResources.Id.duration);

        rowView.setTag(viewHolder);

        viewHolder.title.setText(item.getName());
        // With a date the line reads "<date> - <size>"; without one it is just the formatted size,
        // since the separator is added only after a non-empty date.
        String subtitle = (item.getDate() != null) ? PlayerUtils.formatDate(item.getDate(), false) : "";
        if(subtitle.equals("") == false){
            subtitle += " - ";
        }
        subtitle += "" + PlayerUtils.formatLength(Long.valueOf(item.getLength()));
        viewHolder.text.setText(subtitle);
        // The duration only shows when it is positive. The row is freshly inflated, so no old text
        // remains.
        if(item.getDuration() > 0) {
            viewHolder.duration.setText(PlayerUtils.formatDuration(item.getDuration()));
        }
        if(item.isLoading()){
            Animation rotation = AnimationUtils.loadAnimation(context, AppResources.Anim.rotate);
            // fillAfter keeps the icon at its last rotated frame when the animation ends.
            rotation.setFillAfter(true);
            viewHolder.icon.startAnimation(rotation);
            // setBackground exists only from API 16 (Jelly Bean); older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.icon.setBackgroundDrawable(ContextCompat.getDrawable(context,AppResources.Drawable.circle_accent));
            } else {
                viewHolder.icon.setBackground(ContextCompat.getDrawable(context,AppResources.Drawable.circle_accent));
            }
            // Drawing a loading row makes its item the selection, so when several items are
            // loading the last one drawn wins.
            selectedItem = item;
        }
        else
        {
            viewHolder.icon.clearAnimation();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.icon.setBackgroundDrawable(ContextCompat.getDrawable(context,AppResources.Drawable.circle));
            } else {
                viewHolder.icon.setBackground(ContextCompat.getDrawable(context,AppResources.Drawable.circle));
            }
        }
        if(item.isUpdated()) {
            viewHolder.icon.setImageResource(AppResources.Drawable.ic_update_32dp);
        }
        else {
            viewHolder.icon.setImageResource(AppResources.Drawable.ic_music_note_32dp);
        }

        return rowView;
    }

    public CatalogItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Returns a 1-based position: a selection at list index 2 gives 3. The value 0 means there is
     * no selection or the selected item is no longer in the list. Matching is by reference, so an
     * equal but distinct item does not count.
     */
    public Integer getSelectedIndex() {
        CatalogItem selected = getSelectedItem();
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            CatalogItem item = items.get(i);
            if(item == selected){
                index = i + 1;
                break;
            }
        }
        return index;
    }
    public void setSelectedItem(CatalogItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * The first item whose path equals the argument becomes the selection. With no match, the
     * previous selection stays.
     */
    public void selectByPath(String path) {
        for(int i = 0; i < items.size(); i++){
            CatalogItem item = items.get(i);

            if(item.getPath().equals(path)) {
                selectedItem = item;
                break;
            }
        }
    }

    /**
     * Returns the item after the selection and wraps around: from the last of 4 items (index 3)
     * the index becomes 4, past the end, so item 0 is returned. If the selection is not found,
     * index stays 0 and the first item comes back. An empty list makes items.get throw
     * IndexOutOfBoundsException.
     */
    public CatalogItem nextItem() {
        CatalogItem selected = getSelectedItem();
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            CatalogItem item = items.get(i);
            if(item == selected){
                index = i + 1;
                break;
            }
        }

        if (index > items.size() - 1) index = 0;

        return items.get(index);
    }

    /**
     * Steps back with wrap-around: a selection at index 0 gives -1, which turns into the last
     * item. If the selection is not found, index stays 0 and the first item is returned, not the
     * last.
     */
    public CatalogItem previousItem() {
        CatalogItem selected = getSelectedItem();
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            CatalogItem item = items.get(i);
            if (item == selected) {
                index = i - 1;
                break;
            }
        }

        if (index < 0) index = items.size() - 1;

        return items.get(index);
    }

    /**
     * Clears the loading and updated flags on every item but leaves selectedItem as it is and does
     * not notify the list, so rows already shown keep their look until redrawn.
     */
    public void clearStates(){
        for (int i = 0; i < items.size(); i++) {
            CatalogItem item = items.get(i);
            item.setLoading(false);
            item.setUpdated(false);
        }
    }
}
