/*
 * ToggleButton whose labels are drawn in the icon typeface from the icomoon.ttf asset, applied in
 * its constructor.
 */
package net.zalvodex.icomoon;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class IcomoonButtonToggle extends ToggleButton {
    /**
     * This static cache belongs to this class alone: the first construction reads the asset, and
     * later instances reuse the stored Typeface under one fixed key.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    public IcomoonButtonToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIconFont();
    }

    public void applyIconFont() {
        Typeface typeface = typefaceCache.get("FONTAWESOME");

        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
            typefaceCache.put("FONTAWESOME", typeface);
        }

        setTypeface(typeface);
    }
}
