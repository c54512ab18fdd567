/*
 * Tracks connectivity through the CONNECTIVITY_ACTION broadcast, reports changes to a
 * NetworkListener, and confirms internet reach with an HTTP request to a URL taken from
 * SettingsStore. startListening registers the receiver and stopListening unregisters it on the
 * same context, so the two calls must be paired. A connected broadcast sets isConnected and
 * networkType, then starts an InternetCheckTask unless isChecking shows one pending. The task's
 * result on the main thread sets hasInternet and internetType.
 */
package net.zalvodex.easyftp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkMonitor {

  public BroadcastReceiver receiver;
  /**
   * No-op placeholder that the constructor overwrites with the caller's listener.
   */
  public NetworkListener listener = new NetworkListener() {
    @Override
    public void onNetworkConnected(int type) {
    }

    @Override
    public void onNetworkLost() {
    }

    @Override
    public void onInternetReachable(int type) {
    }
  };
  protected NetworkInfo networkInfo;
  /**
   * True from when a check is queued until handleResult finishes, so a burst of connected
   * broadcasts queues only one request.
   */
  protected boolean isChecking = false;
  public boolean isConnected = false;
  public boolean hasInternet = false;
  public int networkType = 0; // 1 wifi, 2 mobile
  public int internetType = 0; // 1 wifi, 2 mobile
  private Context context;

  public NetworkMonitor(Context context, NetworkListener networkListener) {
    this.context = context;
    this.listener = networkListener;
    this.isChecking = false;
  }

  public void startListening() {
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network is handled the same way as a network that is not in the CONNECTED
        // state.
        if (networkInfo != null) {
          NetworkInfo.State state = networkInfo.getState();
          Log.i("NetworkUtil", "NetworkUtil onPostExecute " + state);
          if (state == NetworkInfo.State.CONNECTED) {
            // connected
            Log.i("NetworkUtil", "NetworkUtil onPostExecute " + isChecking);
            isConnected = true;
            // Any type other than wifi, such as ethernet, is reported as 2.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
              networkType = 1;
              listener.onNetworkConnected(1);
            } else {
              networkType = 2;
              listener.onNetworkConnected(2);
            }

            // A pending check is not repeated; its result is applied against the networkInfo
            // stored by the latest broadcast.
            if (!isChecking) {
              isChecking = true;
              new InternetCheckTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
          } else {
            isConnected = false;
            hasInternet = false;
            networkType = 0;
            internetType = 0;
            listener.onNetworkLost();
          }
        } else { // not connected
          isConnected = false;
          hasInternet = false;
          networkType = 0;
          internetType = 0;
          listener.onNetworkLost();
        }
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(receiver, filter);
    Log.i("NetworkUtil", "NetworkUtil started listening");
  }

  public void stopListening() {
    // A second call finds receiver null and only logs, so unregistering happens at most once per
    // registration.
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
    Log.i("NetworkUtil", "NetworkUtil stopped listening");
  }

  public interface NetworkListener {
    void onNetworkConnected(int type);
    void onNetworkLost();

    void onInternetReachable(int type);
  }

  /**
   * Runs on the serial executor, so checks never overlap; doInBackground does the network request
   * off the main thread.
   */
  public class InternetCheckTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(String... args) {
      return checkInternet(args);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      handleResult(result);
    }

    @Override
    protected void onPreExecute() {
      isChecking = true;
    }

    protected Boolean checkInternet(String... args) {
      try {
        // connect and read timeout of 8500 ms each
        int timeoutMs = 8500;
        // Any IOException, a timeout included, or a status other than 200 counts as unreachable.
        URL url = new URL(SettingsStore.getInternetCheckUrl(context));

        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
        // Asks the server to close the socket after responding instead of keeping it alive.
        urlc.setRequestProperty("Connection", "close");
        urlc.setConnectTimeout(timeoutMs);
        urlc.setReadTimeout(timeoutMs);
        urlc.connect();
        // getResponseCode sends the request and blocks until the status arrives or the read
        // timeout expires.
        return HttpURLConnection.HTTP_OK == urlc.getResponseCode();
      } catch (IOException e) {
        Log.i("NetworkUtil", "Error checking internet connection", e);
      }
      return false;
    }

    /**
     * Runs on the main thread. A failed check reports onNetworkLost while isConnected stays true,
     * and the type is read from the latest broadcast's networkInfo; a network lost since the check
     * counts as a failed check.
     */
    protected void handleResult(Boolean result) {
      Log.i("NetworkUtil", "NetworkUtil onPostExecute " + result);
      if (!result || networkInfo == null) {
        hasInternet = false;
        internetType = 0;
        listener.onNetworkLost();
      } else {
        hasInternet = true;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          internetType = 1;
          listener.onInternetReachable(1);
        } else {
          internetType = 2;
          listener.onInternetReachable(2);
        }
      }
      isChecking = false;
    }
  }

}
