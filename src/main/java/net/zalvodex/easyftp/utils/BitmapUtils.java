package net.zalvodex.easyftp.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Bitmap helpers that run off the main thread.
 */
public class BitmapUtils {

    /**
     * Rotates a bitmap by the given degrees (positive is clockwise) in the background and sets the
     * result on the ImageView. The source bitmap is left as it is, because caches may share it.
     * The view is held weakly, so a closed screen is not kept alive by the task.
     */
    public static class RotateBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final Bitmap source;
        private final int degrees;

        public RotateBitmapTask(ImageView imageView, Bitmap source, int degrees) {
            this.imageViewReference = new WeakReference<>(imageView);
            this.source = source;
            this.degrees = degrees;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            try {
                return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap rotated) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null && rotated != null) {
                imageView.setImageBitmap(rotated);
            }
        }
    }
}
