/*
 * Collects playback settings through setters and turns them into one Intent that opens
 * VAActPlayer. The setters only store values, so they may be called in any order before launch().
 * launch() reads every field at once, first stopping VAPlayerService if PlayerUtils reports it
 * running, then copying each field into a named extra.
 */
package net.zalvodex.vaplayer;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import net.zalvodex.vaplayer.catalog.CatalogItem;
import net.zalvodex.vaplayer.ftp.FtpParams;
import net.zalvodex.vaplayer.utils.PlayerUtils;
import net.zalvodex.vaplayer.services.VAPlayerService;

public class PlayerLauncher {

    private Activity activity;
    private String title;
    private String subtitle;
    private String cacheFolder;
    private int cacheSize;
    /**
     * Starts as an empty list, so the "catalog" extra is an empty list unless setCatalog replaced
     * it. The ArrayList goes through Intent's Serializable overload, which works because
     * CatalogItem implements Serializable.
     */
    private ArrayList<CatalogItem> catalog = new ArrayList<CatalogItem>();
    private String filePath;
    /**
     * No setter shown changes this value, so the "ab" extra carries 0.
     */
    private long abTest = 0;

    private FtpParams ftpParams = new FtpParams();

    /**
     * Stays 0 unless setFtpParams is called, which sets it to 1. It is sent as "player_file_type"
     * next to the FTP parameters.
     */
    private int fileType = 0;
    private int playerType = 0;

    public PlayerLauncher(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setCatalog(ArrayList<CatalogItem> catalog) {
        this.catalog = catalog;
    }

    public void setFtpParams(FtpParams ftpParams) {
        this.ftpParams = ftpParams;
        this.fileType = 1;
    }

    public void setSource(String filePath, int playerType) {
        this.filePath = filePath;
        this.playerType = playerType;
    }

    public void launch(){
        stopService();

        Intent i = new Intent(activity, VAActPlayer.class);

        i.putExtra("title", this.title);
        i.putExtra("subtitle", this.subtitle);
        i.putExtra("cache_folder", this.cacheFolder);
        i.putExtra("cache_size", this.cacheSize);
        i.putExtra("catalog", this.catalog);
        i.putExtra("file_ab_path", this.filePath);
        i.putExtra("player_file_type", this.fileType);
        i.putExtra("player_type", this.playerType);
        i.putExtra("ftp_params", this.ftpParams);
        i.putExtra("ab", this.abTest);

        activity.startActivity(i);
    }

    public void stopService() {
        // The service is stopped only when PlayerUtils finds it running; otherwise no stop request
        // is sent.
        if(PlayerUtils.isServiceRunning(activity)) {
            Intent serviceIntent = new Intent(activity, VAPlayerService.class);
            activity.stopService(serviceIntent);
        }
    }
}
