/*
 * Holds one entry of a file listing in a common shape, built from a local java.io.File, an FTP
 * FTPFile or a Google Drive File. Each constructor fills the same fields and sets type to 2 for
 * local, 1 for FTP and 3 for Drive. For non-directories it derives a MIME type from the
 * lower-cased extension, and then the image, video and audio flags from that MIME type.
 * FileListAdapter reads these getters to choose the row's icon, thumbnail, title and size/date
 * text.
 */
package net.zalvodex.easyftp.adapter;

import com.google.api.services.drive.model.File;

import java.util.Date;

import net.zalvodex.common.utils.DateUtils;
import net.zalvodex.easyftp.Constants;
import net.zalvodex.easyftp.utils.AppUtils;

public class FileItem {

    private String name;
    private Long size;
    private Date modified;
    private String path;
    private boolean isDirectory;
    private boolean isParent;
    /**
     * 1 is FTP, 2 local and 3 Drive; FileListAdapter checks for 1 to look for a disk-cached copy
     * before it shows a thumbnail.
     */
    private int type;
    private String extension;
    private boolean isImage;
    private boolean isVideo;
    private boolean isAudio;
    private boolean isText;
    private String mimeType;
    private java.io.File localFile;
    private org.apache.commons.net.ftp.FTPFile ftpFile;
    private File driveFile;
    /**
     * An empty name makes FileListAdapter compute the icon from the MIME type and extension.
     */
    private String iconName;
    private boolean hasCustomIcon;

    public FileItem(java.io.File file, boolean isUp){

        localFile = file;
        // For the parent row the name is ".." while size, date and path still come from file,
        // which must be non-null.
        name = isUp ? ".." : file.getName();
        size = file.length();
        modified = new Date(file.lastModified());
        path = file.getAbsolutePath();
        isDirectory = file.isDirectory();
        isParent = isUp;
        type = 2;

        extension = AppUtils.getFileExtension(file);
        isImage = false;
        isVideo = false;
        isAudio = false;
        mimeType = "";
        if(!isDirectory) {
            // Example: if getFileExtension returns "FLV", both the MIME lookup and the
            // videoExtensions check use "flv", so isVideo is set even when the MIME type lacks
            // "video".
            mimeType = AppUtils.getMimeType(extension.toLowerCase());
            if (mimeType.toLowerCase().contains("image")) {
                isImage = true;
            }
            if (mimeType.toLowerCase().contains("video") || Constants.ExtensionLists.videoExtensions.contains(extension.toLowerCase())) {
                isVideo = true;
            }
            if (mimeType.toLowerCase().contains("audio")) {
                isAudio = true;
            }
        }

        //a file counts as text only when it does not read as binary
        isText = false;
        // Only the two local constructors set isText; FTP and Drive items keep it false.
        if(!isDirectory && !AppUtils.isBinaryFile(new java.io.File(path))) {
            isText = true;
        }

        iconName = "";
        hasCustomIcon = false;
    }

    /**
     * Titled entry. Size is always 0. icon goes into iconName, which FileListAdapter uses in place
     * of the computed icon. useThumbs becomes hasCustomIcon, which gives the circle-background
     * styling.
     */
    public FileItem(String title, String icon, java.io.File file, boolean isUp, boolean useThumbs){

        localFile = file;
        name = title;
        size = Long.valueOf(0);
        modified = new Date(file.lastModified());
        path = file.getAbsolutePath();
        isDirectory = file.isDirectory();
        isParent = isUp;
        type = 2;

        extension = AppUtils.getFileExtension(file);
        isImage = false;
        isVideo = false;
        isAudio = false;
        mimeType = "";
        if(!isDirectory) {
            mimeType = AppUtils.getMimeType(extension.toLowerCase());
            if (mimeType.toLowerCase().contains("image")) {
                isImage = true;
            }
            if (mimeType.toLowerCase().contains("video") || Constants.ExtensionLists.videoExtensions.contains(extension.toLowerCase())) {
                isVideo = true;
            }
            if (mimeType.toLowerCase().contains("audio")) {
                isAudio = true;
            }
        }

        //a file counts as text only when it does not read as binary
        isText = false;
        if(!isDirectory && !AppUtils.isBinaryFile(new java.io.File(path))) {
            isText = true;
        }

        iconName = icon;
        hasCustomIcon = useThumbs;
    }

    /**
     * file may be null only when isUp is true, because otherwise getName() and getType() are called on it.
     * modified may be null.
     */
    public FileItem(org.apache.commons.net.ftp.FTPFile file, String path, boolean isUp){

        ftpFile = file;
        name = isUp ? ".." : file.getName();
        // Size, date and extension are null-safe, so a parent row with no FTPFile gets 0, null and
        // "".
        size = file == null ? 0L : file.getSize();
        // getTimestamp() may be null when the listing gave no date; modified then stays null,
        // which FileListAdapter shows as empty text for folders.
        modified = file == null || file.getTimestamp() == null ? null : file.getTimestamp().getTime();
        this.path = path;
        // isUp short-circuits before file.getType(), which lets a null file through for the parent
        // row.
        isDirectory = isUp || file.getType() == org.apache.commons.net.ftp.FTPFile.DIRECTORY_TYPE;
        isParent = isUp;
        type = 1;
        extension = file == null ? "" : AppUtils.getEntryExtension(file);
        isImage = false;
        isVideo = false;
        isAudio = false;
        mimeType = "";
        if(!isDirectory){
            mimeType = AppUtils.getMimeType(extension.toLowerCase());
            if(mimeType.toLowerCase().contains("image")) {
                isImage = true;
            }
            if(mimeType.toLowerCase().contains("video") || Constants.ExtensionLists.videoExtensions.contains(extension.toLowerCase())) {

                isVideo = true;
            }
            if(mimeType.toLowerCase().contains("audio")) {
                isAudio = true;
            }
        }

        iconName = "";
        hasCustomIcon = false;
    }

    public FileItem(File item, String path, boolean isUp){

        // A null item counts as a folder, so a parent row built without a Drive File is a
        // directory.
        boolean isFolder = item == null || item.getMimeType().contains("folder");

        this.driveFile = item;
        // item may be null only when isUp is true, since getName is otherwise called on it.
        name = isUp ? ".." : item.getName();
        size = item == null ? 0L : item.getSize().longValue();
        modified = item == null ? null : DateUtils.convertDriveDate(item.getModifiedTime());

        this.path = path;
        //the parent folder or a folder
        isDirectory = isFolder;


        isParent = isUp;
        this.type = 3;
        // Uses Drive's own file extension rather than parsing the name; folders, and items for
        // which Drive gives none, get "".
        extension = isFolder || item.getFileExtension() == null ? "" : item.getFileExtension();
        isImage = false;
        isVideo = false;
        isAudio = false;
        mimeType = "";
        if(!isDirectory){
            // The MIME type is looked up from the extension rather than taken from
            // item.getMimeType(), so the image, video and audio flags follow the same rules as for
            // local and FTP items.
            mimeType = AppUtils.getMimeType(extension.toLowerCase());
            if(mimeType.toLowerCase().contains("image")) {
                isImage = true;
            }
            if(mimeType.toLowerCase().contains("video") || Constants.ExtensionLists.videoExtensions.contains(extension.toLowerCase())) {

                isVideo = true;
            }
            if(mimeType.toLowerCase().contains("audio")) {
                isAudio = true;
            }
        }

        iconName = "";
        hasCustomIcon = false;
    }

    public String getName(){
        return this.name;
    }
    public Long getSize(){
        return this.size;
    }
    public String getPath(){
        return this.path;
    }
    public boolean isDirectory(){
        return this.isDirectory;
    }
    public boolean isParent(){
        return this.isParent;
    }
    public int getType(){ return this.type; }
    public String getExtension(){ return this.extension; }
    public boolean isImage(){
        return this.isImage;
    }
    public boolean hasCustomIcon(){
        return this.hasCustomIcon;
    }
    public boolean isVideo(){
        return this.isVideo;
    }
    public boolean isAudio(){
        return this.isAudio;
    }
    public boolean isText(){ return this.isText; }
    public String getMimeType(){ return this.mimeType; }

    public Date getModified(){
        return this.modified;
    }

    public String getIconName() { return iconName; }

    public File getDriveFile() { return driveFile; }
}
