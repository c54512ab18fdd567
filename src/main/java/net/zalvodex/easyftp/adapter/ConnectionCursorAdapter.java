/*
 * Binds each row of a connection cursor into list_row_simple, tinting the icon with the row's
 * ftp_color and showing ftp_name as the title and ftp_host as the subtitle.
 */
package net.zalvodex.easyftp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zalvodex.easyftp.R;
import net.zalvodex.icomoon.IcomoonText;

public class ConnectionCursorAdapter extends ResourceCursorAdapter {

    public ConnectionCursorAdapter(Context ctx, int layoutId, Cursor cursor, int flags){
        super(ctx, layoutId, cursor, flags);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent){
        LayoutInflater li = LayoutInflater.from(ctx);
        // Always inflates list_row_simple, whatever layout id was given to the constructor.
        return li.inflate(R.layout.list_row_simple, parent, false);
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {

        IcomoonText icon = (IcomoonText) row.findViewById(R.id.icon);
        TextView title = (TextView) row.findViewById(R.id.title);
        TextView text = (TextView) row.findViewById(R.id.text);

        // ftp_color must hold a string that Color.parseColor accepts, such as #RRGGBB; otherwise
        // it throws IllegalArgumentException.
        icon.setTextColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("ftp_color"))));
        title.setText(cursor.getString(cursor.getColumnIndex("ftp_name")));
        text.setText(cursor.getString(cursor.getColumnIndex("ftp_host")));
    }
}
