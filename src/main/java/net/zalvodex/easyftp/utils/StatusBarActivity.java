/*
 * Base activity that colors the status bar with colorPrimaryDark on Lollipop and later. It also
 * reports through isStarted whether it is between onStart and onStop.
 */
package net.zalvodex.easyftp.utils;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import net.zalvodex.easyftp.R;

public class StatusBarActivity extends AppCompatActivity {
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getResources().getColor(R.color.colorPrimaryDark); // Get custom color
            Window window = getWindow();
            // The window must draw system bar backgrounds for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stays true until onStop, so isStarted reflects visibility rather than creation.
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

}
