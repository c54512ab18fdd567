package net.zalvodex.easyftp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import net.zalvodex.easyftp.R;

/**
 * Spinner adapter over colour strings ("#RRGGBB"). The closed spinner and each drop-down row show
 * the colour as a swatch, the view R.id.color_swatch of their layout.
 */
public class ColorAdapter extends ArrayAdapter<String> {

    private Context context;
    private int layoutResId;
    private int dropDownResId;

    public ColorAdapter(Context context, int layoutResId, String[] colors) {
        super(context, layoutResId, colors);
        this.context = context;
        this.layoutResId = layoutResId;
        this.dropDownResId = layoutResId;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        this.dropDownResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindSwatch(position, convertView, parent, layoutResId);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindSwatch(position, convertView, parent, dropDownResId);
    }

    private View bindSwatch(int position, View convertView, ViewGroup parent, int resId) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(resId, parent, false);
        }
        // The colour must be a string Color.parseColor accepts.
        view.findViewById(R.id.color_swatch).setBackgroundColor(Color.parseColor(getItem(position)));
        return view;
    }
}
