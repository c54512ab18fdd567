/*
 * Renders a settings list from SettingsItem objects, choosing a header or a full row layout for
 * each item. A row icon comes from one of three sources. It is either an icon-font name drawn in
 * gray, or a pipe-separated set of names where the item's position picks one and checkmark or
 * cross get their own colors. For external items it is a drawable resource looked up by name.
 */
package net.zalvodex.easyftp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalvodex.easyftp.R;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonUtils;

/**
 * Items with isHeader true are drawn as section headers showing only the label. All other
 * items get the full row with icon, title and hint.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsItem> {
    private List<Integer> disabledPositions = new ArrayList<>();
    Context context;
    public SettingsAdapter(Context context , int resource, List<SettingsItem> items){
        super(context, resource, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused; every call inflates a fresh header or row layout, so a
        // recycled view of the other kind can never be bound.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;

        SettingsItem item = getItem(position);
        if (item.isHeader()) {
            view = inflater.inflate(R.layout.list_header_settings, parent, false);
            TextView title = (TextView)view.findViewById(R.id.title);
            title.setText(item.getLabel());
        } else {
            view = inflater.inflate(R.layout.list_row_settings, parent, false);
            IcomoonText icon = (IcomoonText) view.findViewById(R.id.icon);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView text = (TextView) view.findViewById(R.id.text);

            // With an empty icon name neither the font icon nor the image is set, so the layout's
            // defaults remain.
            if (!item.getIconName().equals("")) {

                if (!item.isExternal()) {
                    // The mask drops the alpha byte so the color formats as six hex digits; for
                    // example 0xFF8D8D8D becomes "#8D8D8D".
                    int checkedColorInt = 0xffffff & ContextCompat.getColor(context, R.color.gray_medium);
                    String checkedColor;
                    checkedColor = String.format("#%06X", checkedColorInt);
                    //what to do with extra check icons
                    String[] icons = item.getIconName().split("\\|");
                    if (icons.length >= 2) {
                        String checkIcon;
                        // Example: "icon_a|icon_checkmark|icon_cross" with position 2 shows
                        // icon_cross in red; position 5 is out of range and falls back to index 1,
                        // icon_checkmark in green.
                        int iconIndex = item.getPosition();
                        if (iconIndex > icons.length - 1) {
                            iconIndex = 1;
                        }

                        checkIcon = icons[iconIndex];
                        //decide the color of the icon
                        String iconColor = checkedColor;
                        //if its the checked icon
                        if (checkIcon.equals("icon_checkmark")) {
                            iconColor = "#4f9f69";
                        }
                        if (checkIcon.equals("icon_cross")) {
                            iconColor = "#b93b3b";
                        }

                        IcomoonUtils.setTextWithResource(icon, checkIcon, iconColor, context);
                    } else {
                        IcomoonUtils.setTextWithResource(icon, item.getIconName(), checkedColor, context);
                    }
                } else {
                    icon.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    // getIdentifier returns 0 when no drawable has that name.
                    image.setImageResource(context.getResources().getIdentifier(item.getIconName(), "drawable", context.getPackageName()));
                }
            }
            title.setText(item.getLabel());
            text.setText(item.getHint());
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // An item is disabled only when disabledPositions contains it; headers get no special
        // treatment here.
        if (disabledPositions.contains(getItem(position))) {
            return false;
        }
        return true;
    }
}
