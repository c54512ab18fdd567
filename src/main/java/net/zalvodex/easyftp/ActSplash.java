/*
 * Starts the app. When "cfg_password" holds a non-empty password, it launches ActLogin for a
 * result and waits. Otherwise it shows the splash layout, starts a user sync and opens ActMain
 * after one second. A successful login result leads into the same delayed start, while any other
 * login result finishes this screen. A network monitor runs from onStart to onPause, and its
 * callbacks, like the sync callbacks, only log.
 */
package net.zalvodex.easyftp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.utils.NetworkMonitor;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.StatusBarActivity;

public class ActSplash extends StatusBarActivity implements NetworkMonitor.NetworkListener {
    private static NetworkMonitor networkMonitor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        JsonObject passObject = SettingsStore.getSettingsObject("cfg_password", getApplicationContext());
        if (passObject.has("password") && !passObject.get("password").getAsString().equals("")) {
            Intent loginIntent = new Intent(getApplicationContext(), ActLogin.class);
            // The extra makes ActLogin set RESULT_OK on success. Request code 1 is what
            // onActivityResult checks.
            loginIntent.putExtra("started_for_result", true);
            startActivityForResult(loginIntent, 1);
        } else {
            setContentView(R.layout.act_splash);

            // The sync does not hold up startup: the main screen is scheduled right after it
            // starts, whatever its outcome.
            new UserSync(this).syncUser(new UserSync.SyncListener() {
                @Override
                public void onComplete(Context context) {
                    Log.i("splashhhh", "onDone");
                }

                @Override
                public void onError() {
                    Log.i("splashhhh", "onFailed");
                }
            });

            startMainActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            startMainActivity();
        } else if (requestCode == 1) {
            // Left without logging in: the splash has nothing to show, so the app closes.
            finish();
        }
    }

    private void startMainActivity() {
        ArrayList<View> elementArray = new ArrayList<View>();
        View rootView = findViewById(R.id.act_splash);
        elementArray.add(rootView);

        Log.i("splashhhh", "startMainActivity");

        final Handler handler = new Handler();
        // The 1000 ms delay keeps the splash visible for a second. The runnable removes itself
        // from the handler, then starts ActMain as a new task, printing any exception rather than
        // letting it propagate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.removeCallbacks(this);

                    Log.i("splashhhh", "handler");
                    Intent intent = new Intent(getApplicationContext(), ActMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new monitor is made on each start, replacing the one held in the static field.
        networkMonitor = new NetworkMonitor(getApplicationContext(), this);
        networkMonitor.startListening();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        networkMonitor.stopListening();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed, so it does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onInternetReachable(int networkType) {
        Log.i("splashhhh", "onInternetAvailable");
    }

    @Override
    public void onNetworkLost() {
        Log.i("splashhhh", "onInternetNotAvailable");
    }

    @Override
    public void onNetworkConnected(int networkType) {
        Log.i("splashhhh", "onNetworkAvailable");

    }

    /**
     * Left empty so the back key is ignored while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }
}
