/*
 * Scales bitmaps in one of two modes: CROP fills the whole target and trims the source's excess
 * edges, and FIT keeps the whole source and shrinks the target to its aspect ratio.
 * calculateSrcRect picks the source region, calculateDstRect picks the output size, and
 * scaleBitmap draws one into the other with filtering. decodeSampledBitmap instead saves memory at
 * decode time, taking an integer factor from calculateSampleSize.
 */
package net.zalvodex.easyftp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Generates a scaled bitmap in the Android fashion.
 * 
 * Use the static methods to scale large bitmaps to small ones while preserving
 * as much detail as possible.
 */
public class BitmapScaler {
    public static enum ScaleMode {
        CROP, FIT
    }

    public static Bitmap scaleBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        Rect srcRect = calculateSrcRect(srcBitmap.getWidth(), srcBitmap.getHeight(), dstWidth, dstHeight, scaleMode);
        Rect dstRect = calculateDstRect(srcBitmap.getWidth(), srcBitmap.getHeight(), dstWidth, dstHeight, scaleMode);
        // The bitmap takes dstRect's size, so in FIT mode one side can be smaller than requested;
        // for example, 4000x3000 fitted into 200x200 gives 200x150.
        Bitmap dstBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dstBitmap;
    }

    public static Bitmap decodeSampledBitmap(String srcImagePath, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header, which fills outWidth and outHeight without
        // allocating pixels. The flag must be cleared before the second decode, or that decode
        // returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcImagePath, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scaleMode);
        return BitmapFactory.decodeFile(srcImagePath, options);
    }

    /**
     * Integer division rounds down, so the chosen side never drops below its target, and
     * BitmapFactory treats results below 1 as 1. For 4000x3000 into 200x200, FIT gives 4000/200 =
     * 20 and CROP gives 3000/200 = 15.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return srcWidth / dstWidth;
            } else {
                return srcHeight / dstHeight;
            }
        } else {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return srcHeight / dstHeight;
            } else {
                return srcWidth / dstWidth;
            }
        }
    }

    public static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                // The source is relatively wider, so the full height is kept with a centred strip
                // of width height*dstAspect. For 4000x3000 into 200x200, this gives
                // 500,0,3500,3000.
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScaleMode scaleMode) {
        if (scaleMode == ScaleMode.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
            } else {
                return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
            }
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }
}
