/*
 * Keeps app-wide state: it starts crash reporting and a shared MessageHelper in onCreate, lazily
 * builds one analytics Tracker, and runs an inactivity lock. onBackgrounded schedules lockRunnable
 * on the shared handler after the configured delay. resumeLock cancels it and opens ActLogin if
 * the password flag is already set, so the lock only takes effect when the app returns after the
 * delay has elapsed. confirmExit leaves to the home screen only on a second call within two
 * seconds.
 */
package net.zalvodex.easyftp;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import java.io.File;

import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.SettingsStore;

public class App  extends Application {

      private Tracker tracker;
    private static MessageHelper messageHelper;
    /**
     * Synchronized so that concurrent first calls build a single Tracker; later calls return the
     * cached instance.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.analytics);
        }
        return tracker;
    }


    @Override
    public void onCreate(){
        super.onCreate();
        Fabric.with(this, new com.crashlytics.android.Crashlytics());
        messageHelper = new MessageHelper(this.getApplicationContext());
    }

    /**
     * Returns the named folder under the app's internal files directory, creating it and any
     * missing parents first; the mkdirs result is not checked, so the returned File may not exist
     * if creation failed.
     */
    public static File getFilesSubdir(Context context, String subdir){
        File subdirFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + subdir);
        if (!subdirFile.exists()){
            subdirFile.mkdirs();
        }
        return subdirFile;
    }

    boolean resumed = true;

    public void resumeLock(Activity act) {
        //fa abilita il lock
        resumed = true;
        // Cancels a lock still pending from onBackgrounded, so returning before the delay runs out
        // does not set the password-required flag.
        handler.removeCallbacks(lockRunnable);

        if(SettingsStore.isPasswordRequired(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(),ActLogin.class);
            // NEW_TASK is required because the activity is started from the Application context
            // rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else {
            getTracker();
        }

    }

    final Handler handler = new Handler();
    final Runnable lockRunnable = new Runnable()
    {
        public void run()
        {
            try {

                SettingsStore.setPasswordRequired(true,getApplicationContext());
                Log.i("login","handler");
                handler.removeCallbacks(lockRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public void onBackgrounded(){

        //fa abilita il lock
        resumed = false;

        JsonObject lock = SettingsStore.getSettingsObject("cfg_password",getApplicationContext());
        boolean enablePassword = false;
        if(lock.has("fingerprint") && lock.get("fingerprint").getAsBoolean()) {
            enablePassword = true;
        }

        if(lock.has("password") && !lock.get("password").getAsString().equals("")) {
            enablePassword = true;
        }

        if(enablePassword) {
            // delay is stored in seconds; for example 30 becomes a 30000 ms post.
            int delay = lock.get("delay").getAsInt();
            handler.postDelayed(lockRunnable,delay * 1000);
        }
    }

    private boolean exitPending;

    public void confirmExit() {
        if(exitPending) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(i);
        } else {
            exitPending = true;
            Toast.makeText(this, getString(R.string.leave_application_message), Toast.LENGTH_SHORT).show();
            // Clears exitPending after 2000 ms, so a second call counts as confirmation only
            // within two seconds of the first.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }

    }

}
