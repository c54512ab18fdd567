/*
 * Holds one catalog entry built from a slash-separated path. The name and folder are derived once
 * in the constructor, while loading, updated and duration change later through setters and are
 * read by the list adapter. Being Serializable lets a list of items travel as an Intent extra.
 */
package net.zalvodex.vaplayer.catalog;

import java.io.Serializable;
import java.util.Date;

public class CatalogItem implements Serializable {
    private String path;
    private String name;
    private String folder;
    private Long length;
    private Date date;
    private boolean loading;
    private Integer duration;
    private boolean updated;

    public CatalogItem(String path, boolean loading, long length, Date date) {
        this.path = path;
        this.loading = loading;
        this.length = length;
        this.date = date;
        // Example: "music/live/song.mp3" splits into three parts, so name is "song.mp3". replace
        // removes every occurrence of the name, leaving the folder as "music/live/".
        String[] parts = path.split("/");
        this.name = parts[parts.length - 1];
        this.folder = path.replace(this.name, "");

        // The duration starts at 0, so the adapter shows none until it is set.
        this.duration = 0;
        this.updated = false;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getFolder() {
        return folder;
    }

    public long getLength() {
        return length;
    }

    public Date getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

}
