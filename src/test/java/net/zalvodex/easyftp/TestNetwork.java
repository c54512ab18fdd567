package net.zalvodex.easyftp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;

/**
 * The network as the app sees it in tests: a connected Wi-Fi or mobile network, and the internet check
 * (NetworkMonitor) pointed at a small HTTP server on 127.0.0.1 that answers 200, or at nothing.
 */
public class TestNetwork {
    private static HttpServer server;

    /** Wi-Fi connected and the internet reachable; the connectivity broadcast is sticky as on a device. */
    public static void online(int type) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }
        setCheckUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        connect(type, NetworkInfo.State.CONNECTED);
    }

    /** A network is connected, but the internet check finds nothing listening. */
    public static void noInternet() throws Exception {
        setCheckUrl("http://127.0.0.1:9/");
        connect(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
    }

    static void setCheckUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("internet_check_url", url).commit();
    }

    static void connect(int type, NetworkInfo.State state) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, state);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
