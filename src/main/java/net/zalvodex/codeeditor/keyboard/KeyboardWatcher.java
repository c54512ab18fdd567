package net.zalvodex.codeeditor.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Reports the soft keyboard showing and hiding. The keyboard shrinks the visible part of the
 * window, so a global layout listener on the content view compares the visible height with the
 * whole height: more than 15% hidden counts as keyboard shown.
 */
public class KeyboardWatcher {

    public interface KeyboardListener {
        void onVisibilityChanged(boolean isVisible);
    }

    private static final ArrayList<Registration> registrations = new ArrayList<>();

    /**
     * The listener hears only changes, starting from hidden.
     */
    public static void register(Activity activity, final KeyboardListener listener) {
        final View content = activity.findViewById(android.R.id.content);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean visible = false;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                content.getWindowVisibleDisplayFrame(frame);
                int height = content.getRootView().getHeight();
                boolean nowVisible = height > 0 && (height - frame.height()) > height * 0.15;
                if (nowVisible != visible) {
                    visible = nowVisible;
                    listener.onVisibilityChanged(nowVisible);
                }
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        registrations.add(new Registration(content, layoutListener));
    }

    /**
     * Removes every listener registered so far.
     */
    public static void unregisterAll() {
        for (Registration registration : registrations) {
            registration.view.getViewTreeObserver().removeOnGlobalLayoutListener(registration.listener);
        }
        registrations.clear();
    }

    private static class Registration {
        final View view;
        final ViewTreeObserver.OnGlobalLayoutListener listener;

        Registration(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
            this.view = view;
            this.listener = listener;
        }
    }
}
