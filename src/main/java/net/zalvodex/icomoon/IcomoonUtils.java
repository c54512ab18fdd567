/*
 * Looks up app string resources by name at runtime and returns or shows an empty string when no
 * resource matches.
 */
package net.zalvodex.icomoon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

public class IcomoonUtils {
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    public static void setTextWithResource(IcomoonText textView, String stringName, String color,
                                           Context context) {
        // Color.parseColor accepts forms such as "#FF0000" and throws IllegalArgumentException on
        // input it cannot parse, which happens before any text is set.
        textView.setTextColor(Color.parseColor(color));

        Resources res = context.getResources();

        if (stringName == null)
            stringName = "";

        // getIdentifier returns 0 when no string resource has this name, including the empty name
        // that null is mapped to. In that case the view is cleared rather than keeping its old
        // text.
        int stringResourceId = res.getIdentifier(stringName, "string", context.getPackageName());

        if (stringResourceId != 0) {
            textView.setText(res.getString(stringResourceId));
        } else {
            textView.setText("");
        }
    }

    public static String getStringResource(String stringName, Context context) {
        Resources res = context.getResources();

        if (stringName == null) {
            stringName = "";
        }

        int stringResourceId = res.getIdentifier(stringName, "string", context.getPackageName());

        if (stringResourceId != 0) {
            return res.getString(stringResourceId);
        } else {
            return "";
        }
    }
}
