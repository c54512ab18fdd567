package net.zalvodex.easyftp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short user messages as toasts. The toast is built from the application context, so it stays on
 * screen when the calling activity finishes right after.
 */
public class MessageHelper {

    private Context context;

    public MessageHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void show(String message) {
        showMessage(message, false);
    }

    public void showMessage(String message) {
        showMessage(message, false);
    }

    /**
     * longDuration keeps the toast up for Toast.LENGTH_LONG. A call from a background thread is
     * posted to the main thread, where toasts must be shown.
     */
    public void showMessage(final String message, final boolean longDuration) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
