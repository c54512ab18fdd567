/*
 * TextView that draws its text in the icon typeface from the icomoon.ttf asset; it can be built
 * from code or from XML through its two constructors.
 */
package net.zalvodex.icomoon;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.TextView;

public class IcomoonText extends TextView {
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    public IcomoonText(Context context) {
        super(context);
        applyIconFont();
    }

    public IcomoonText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIconFont();
    }

    public void applyIconFont() {
        Typeface typeface = typefaceCache.get("FONTAWESOME");

        // Only a cache miss reads the font asset. The static cache is separate from those in the
        // other icon views, so each class loads the file on its own.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
            typefaceCache.put("FONTAWESOME", typeface);
        }

        setTypeface(typeface);
    }
}
