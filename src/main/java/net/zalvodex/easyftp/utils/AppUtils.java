/*
 * Static helpers used across the app. They cover path splitting and size and date formatting,
 * file-type detection (extension, MIME type, binary sniffing) that feeds buildFileIcon, and
 * checking or stopping the app's transfer and zip services by a short name. They also make small
 * view changes to toolbars, animations and a storage snackbar. The class keeps no fields:
 * getParentPath builds on splitPath, stopServiceByName on isServiceRunning, and
 * showStorageSnackbar on formatFileSize and openUpgradePage. Methods taking a Context need one
 * that can reach system services or, for the snackbar, an Activity.
 */
package net.zalvodex.easyftp.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;

import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.zalvodex.easyftp.ActBuy;
import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.Constants.ExtensionLists;
import net.zalvodex.easyftp.services.FtpCopyService;
import net.zalvodex.easyftp.services.FtpDownloadService;
import net.zalvodex.easyftp.services.FtpUploadService;
import net.zalvodex.easyftp.services.ZipService;
import net.zalvodex.icomoon.IcomoonButton;

public class AppUtils {

  /**
   * Looks up a bare extension such as "pdf" in Android's MimeTypeMap; an unknown extension makes
   * the map return null, which is turned into "" so the result is never null.
   */
  public static String getMimeType(String extension) {
    String type = "";
    if (extension != "") {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    Log.i("mime", "extension : '" + extension + "' type : '" + type + "'");

    if (type == null) type = "";
    return type;
  }

  /**
   * Scales by densityDpi / DENSITY_DEFAULT (160); for example 8 dp on a 480 dpi screen gives 8 * 3
   * = 24 px, returned unrounded.
   */
  public static float dpToPx(float dp, Context context) {
    return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
  }

  /**
   * Adds up file lengths through every nested subfolder; a missing path gives 0, and so does a
   * plain file, because listFiles returns null for it.
   */
  public static long getFolderSize(File folder) {
    long length = 0;

    if (folder.exists()) {
      File[] files = folder.listFiles();

      // A folder that cannot be listed adds nothing.
      for (int i = 0; files != null && i < files.length; i++) {
        if (files[i].isDirectory()) {
          length += getFolderSize(files[i]);
        } else {
          length += files[i].length();
        }
      }
    }

    return length;
  }

  /**
   * Returns cumulative prefixes, each ending in the delimiter, so "a/b/c" with "/" gives "a/",
   * "a/b/", "a/b/c/". A leading delimiter makes an empty first piece, so "/a/b" gives "/", "/a/",
   * "/a/b/". The delimiter is passed to split as a regular expression, and an empty path gives an
   * empty list.
   */
  public static ArrayList<String> splitPath(String currentPath, String delimiter) {
    ArrayList<String> stripped = new ArrayList<String>();
    if (currentPath.equals("")) {
      return stripped;
    }

    String arr[] = currentPath.split(delimiter);
    String dir = "";
    for (int i = 0; i < arr.length; i++) {
      dir += arr[i];
      dir += delimiter;
      stripped.add(dir);
    }
    // A path made only of delimiters, such as "/", splits into no pieces, so the root is returned
    // as the single entry.
    if (stripped.size() == 0) stripped.add("/");
    return stripped;
  }

  public static boolean isArabicLocale() {
    boolean isArabic = false;

    // Lower-casing with Locale.US keeps the comparison independent of the device locale's case
    // rules.
    if (Locale.getDefault().getLanguage().trim().toLowerCase(Locale.US).equals("ar")) {
      isArabic = true;
    }

    return isArabic;
  }

  /**
   * Multiplies each RGB channel by scale and keeps alpha; channels are capped at 255, so scale 1.2
   * on red 230 gives 255, while 0.5 turns 200 into 100.
   */
  public static int scaleColor(int color, float scale) {
    int alpha = Color.alpha(color);
    int red = Math.round(Color.red(color) * scale);
    int green = Math.round(Color.green(color) * scale);
    int blue = Math.round(Color.blue(color) * scale);

    return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
  }

  /**
   * Takes the second-to-last prefix from splitPath: "/a/b" gives "/", "/a/", "/a/b/" and so
   * returns "/a/". With two prefixes or fewer, as for "/a" or "a/b", the result is "/".
   */
  public static String getParentPath(String currentPath, String delimiter) {
    ArrayList<String> paths = splitPath(currentPath, delimiter);
    String path = "/";
    if (paths.size() > 2) path = paths.get(paths.size()-2);

    return path;
  }

  /**
   * Only "FtpUpload", "FtpDownload", "SmbCopy" and "Zip" are recognised, each tied to one service
   * class. The running services are scanned for that class name, and any other name returns false.
   */
  public static boolean isServiceRunning(String serviceName, Context mContext) {

    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceName.equals("FtpUpload") && FtpUploadService.class.getName().equals(service.service.getClassName())) {
        return true;
      } else if (serviceName.equals("FtpDownload") && FtpDownloadService.class.getName().equals(service.service.getClassName())) {
        return true;
      } else if (serviceName.equals("SmbCopy") && FtpCopyService.class.getName().equals(service.service.getClassName())) {
        return true;
      } else if (serviceName.equals("Zip") && ZipService.class.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same short names as isServiceRunning and calls stopService only after that check
   * reports the service running; an unknown name does nothing.
   */
  public static void stopServiceByName(String serviceName, Context mContext) {

    if (serviceName.equals("FtpUpload") && isServiceRunning("FtpUpload", mContext)) {
      mContext.stopService(new Intent(mContext, FtpUploadService.class));
    }
    if (serviceName.equals("FtpDownload") && isServiceRunning("FtpDownload", mContext)) {
      mContext.stopService(new Intent(mContext, FtpDownloadService.class));
    }
    if (serviceName.equals("SmbCopy") && isServiceRunning("SmbCopy", mContext)) {
      mContext.stopService(new Intent(mContext, FtpCopyService.class));
    }
    if (serviceName.equals("Zip") && isServiceRunning("Zip", mContext)) {
      mContext.stopService(new Intent(mContext, ZipService.class));
    }
  }

  /**
   * Picks the unit from the base-1024 logarithm and divides by that power. For 1536, log1024 is
   * about 1.06, so group 1 gives "1.5 Kb". Zero or negative sizes give "0 B", and a null Long
   * throws on unboxing.
   */
  public static String formatFileSize(Long size) {
    if (size <= 0) return "0 B";

    final String[] units = new String[]{"B", "Kb", "Mb", "Gb", "Tb"};
    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

    return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
  }

  /**
   * Reads a sample of at most 1024 bytes, as many as available() reports. Bytes are signed, so any
   * byte of 0x80 or above is negative and, like control bytes below tab, marks the file binary at
   * once. A file that cannot be opened or read gives false.
   */
  public static boolean isBinaryFile(File file) {
    FileInputStream in;
    try {
      in = new FileInputStream(file);
      int size = in.available();
      if (size > 1024) size = 1024;
      byte[] data = new byte[size];
      in.read(data);
      in.close();

      int ascii = 0;
      int other = 0;

      for (int i = 0; i < data.length; i++) {
        byte b = data[i];
        if (b < 0x09) return true;

        if (b == 0x09 || b == 0x0A || b == 0x0C || b == 0x0D) ascii++;
        else if (b >= 0x20 && b <= 0x7E) ascii++;
        else other++;
      }

      // An all-text sample, including an empty one, is never binary.
      if (other == 0) return false;

      // Integer percentage: 96 non-text bytes out of 100 gives 96 > 95 and so binary, while 95
      // gives false.
      return 100 * other / (ascii + other) > 95;
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }

    return false;
  }

  /**
   * Returns the text after the last dot, so "archive.tar.gz" gives "gz". A name without a dot
   * returns the whole name, and a folder returns "".
   */
  public static String getFileExtension(File file) {
    String ext = "";

    if (file.isDirectory()) return ext;

    String[] fileNameArr = file.getName().split("\\.");
    if (fileNameArr.length > 0) ext = fileNameArr[fileNameArr.length - 1];

    return ext;
  }

  /**
   * Same split as getFileExtension, applied to a bare name with no folder check.
   */
  public static String getExtension(String fileName) {
    String ext = "";

    String[] fileNameArr = fileName.split("\\.");
    if (fileNameArr.length > 0) ext = fileNameArr[fileNameArr.length - 1];

    return ext;
  }

  /**
   * FTP listing counterpart: entries typed as directories give "", and others give the text after
   * the last dot.
   */
  public static String getEntryExtension(FTPFile file) {
    String ext = "";

    if (file.getType() == FTPFile.DIRECTORY_TYPE) return ext;

    String[] fileNameArr = file.getName().split("\\.");
    if (fileNameArr.length > 0) ext = fileNameArr[fileNameArr.length - 1];

    return ext;
  }

  /**
   * Reads the whole file line by line with the platform default charset. The result is then
   * escaped for a JavaScript string literal, so quotes, backslashes and line breaks come back as
   * escape sequences. The streams are closed only on the normal path.
   */
  public static String readFileAsText(File file) throws IOException {
    InputStream fIn = new FileInputStream(file);
    BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));

    boolean EOF = false;

    StringBuilder stringBuilder = new StringBuilder();

    while (!EOF) {
      String currentLine = reader.readLine();

      EOF = (currentLine == null);

      if (currentLine != null) stringBuilder.append(currentLine + "\n");
    }

    reader.close();
    fIn.close();

    String text = stringBuilder.toString();
    // Drops the newline appended after the last line; an empty file stays empty. Lines are
    // rejoined with "\n", so "\r\n" endings do not survive.
    text = text.substring(0, Math.max(0, text.lastIndexOf("\n")));
    text = org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(text);

    return text;
  }

  public static void hideIconButtons(Toolbar toolbar) {
    // Only direct children of the toolbar are checked, so icon buttons nested inside other layouts
    // keep their visibility.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof IcomoonButton) {
        toolbar.getChildAt(i).setVisibility(View.GONE);
      }
    }
  }

  public static void showIconButtons(Toolbar toolbar) {
    // Undoes hideIconButtons on the same direct children.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof IcomoonButton) {
        toolbar.getChildAt(i).setVisibility(View.VISIBLE);
      }
    }
  }

  // creates a JsonObject to be used as icon from a given mimetype or extension
  public static JsonObject buildFileIcon(String mimeType, String fileExt) {
    // default attrs
    String iconAttr = "icon_document";
    String color = "#afafac";

    JsonObject iconAttrs = new JsonObject();

    // Extension tests run first, and each match overwrites the previous one, so the last matching
    // list wins; an extension in both the text and unix lists ends as icon_linux. The regex also
    // catches numbered archive parts such as "z01".
    if (!fileExt.equals("")) {
      if (ExtensionLists.textExtensions.contains(fileExt)) {
        iconAttrs.addProperty("name", "icon_document_text");
        iconAttrs.addProperty("color", "#8B5A2B");
      }
      if (ExtensionLists.archiveMimeTypes.contains(fileExt) || Pattern.matches("(z([0-9]{2,})$)", fileExt)) {
        iconAttrs.addProperty("name", "icon_document_zip");
        iconAttrs.addProperty("color", "#5D478B");
      }
      if (ExtensionLists.apkTypes.contains(fileExt)) {
        iconAttrs.addProperty("name", "icon_android");
        iconAttrs.addProperty("color", "#65a456");
      }
      if (ExtensionLists.webExtensions.contains(fileExt)) {
        iconAttrs.addProperty("name", "icon_document_code");
        iconAttrs.addProperty("color", "#814f4f");
      }
      if (ExtensionLists.videoExtensions.contains(fileExt)) {
        iconAttrs.addProperty("name", "icon_film");
        iconAttrs.addProperty("color", "#BF3EFF");
      }
      if (ExtensionLists.windowsExecutables.contains(fileExt)) {
        iconAttrs.addProperty("name", "icon_windows");
        iconAttrs.addProperty("color", "#3f87a8");
      }
      if (ExtensionLists.appleExecutables.contains(fileExt)) {
        iconAttrs.addProperty("name", "icon_apple");
        iconAttrs.addProperty("color", "#4c4c4c");
      }
      if (ExtensionLists.unixExecutables.contains(fileExt)) {
        iconAttrs.addProperty("name", "icon_linux");
        iconAttrs.addProperty("color", "#ff8b24");
      }
    }

    // MIME tests run only when no extension test matched. The substring tests ignore case, and the
    // later archive and apk list checks override them.
    if (!iconAttrs.has("name") && mimeType != null) {
      Log.i("mimetype", "" + mimeType);
      if (mimeType.toLowerCase().contains("image")) {
        iconAttrs.addProperty("name", "icon_image");
        iconAttrs.addProperty("color", "#6E8B3D");
      }
      if (ExtensionLists.webExtensions.contains(mimeType)) {
        iconAttrs.addProperty("name", "icon_document_code");
        iconAttrs.addProperty("color", "#814f4f");
      }
      if (mimeType.toLowerCase().contains("video")) {
        iconAttrs.addProperty("name", "icon_film");
        iconAttrs.addProperty("color", "#BF3EFF");
      }
      if (mimeType.toLowerCase().contains("audio")) {
        iconAttrs.addProperty("name", "icon_music");
        iconAttrs.addProperty("color", "#6495ED");
      }
      if (mimeType.toLowerCase().contains("text")) {
        iconAttrs.addProperty("name", "icon_document_text");
        iconAttrs.addProperty("color", "#8B5A2B");
      }
      if (ExtensionLists.archiveMimeTypes.contains(mimeType)) {
        iconAttrs.addProperty("name", "icon_document_zip");
        iconAttrs.addProperty("color", "#5D478B");
      }
      if (ExtensionLists.apkTypes.contains(mimeType)) {
        iconAttrs.addProperty("name", "icon_android");
        iconAttrs.addProperty("color", "#65a456");
      }
    }

    // Reached when neither pass matched, including an empty extension with a null MIME type.
    if (!iconAttrs.has("name")) {
      iconAttrs.addProperty("name", iconAttr); // generic document
      iconAttrs.addProperty("color", color); // default gray
    }

    return iconAttrs;
  }

  /**
   * Uses the device locale: day, abbreviated month name, four-digit year and 24-hour time. With
   * json set, a numeric day/month/two-digit-year form replaces it, and a null date gives "".
   */
  public static String formatDate(Date date, boolean json) {
    if (date == null) return "";
    String fmt = "dd MMM yyyy, HH:mm";
    SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.getDefault());
    String formatted = sdf.format(date);

    if (json) {
      fmt = "dd/MM/yy HH:mm";
      sdf = new SimpleDateFormat(fmt, Locale.getDefault());
      formatted = sdf.format(date);
    }

    return formatted;
  }

  /**
   * Code 1 parses a date only, code 2 a time only, and anything else a date with time. The parsed
   * value is then rendered in the device locale's own style; a string that does not parse gives "".
   */
  public static String convertDateFormat(String dateStr, int formatCode) {
    SimpleDateFormat sdf;
    switch (formatCode) {
      case 1:
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        break;
      case 2:
        sdf = new SimpleDateFormat("HH:mm", Locale.US);
        break;
      default:
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        break;
    }
    // Parsing and later formatting both use the default time zone, so the wall-clock time is not
    // shifted.
    sdf.setTimeZone(TimeZone.getDefault());

    Date date = null;
    try {
      // parse(String) reads from the start and ignores trailing text, so a date-with-time string
      // passed with code 1 still yields its date.
      date = sdf.parse(dateStr);
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }

    DateFormat localeSdf;
    switch (formatCode) {
      case 1:
        localeSdf = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        break;
      case 2:
        localeSdf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        break;
      default:
        localeSdf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
    }

    return localeSdf.format(date);
  }

  /**
   * Decodes the image through BitmapScaler in FIT mode. Only if the result still exceeds width or
   * height is it scaled to fit and written back over the same file as JPEG at quality 90;
   * otherwise the file is untouched. Any Throwable, out-of-memory errors included, is swallowed,
   * and the same File is returned either way.
   */
  public static File shrinkImageFile(File file, int width, int height) {
    Bitmap selectedBitmap = null;

    try {
      selectedBitmap = BitmapScaler.decodeSampledBitmap(file.getAbsolutePath(), width, height, BitmapScaler.ScaleMode.FIT);
      // size of the decoded bitmap
      int newWidth = selectedBitmap.getWidth();
      int newHeight = selectedBitmap.getHeight();

      if (newWidth > width || newHeight > height) {
        Bitmap scaledBitmap = BitmapScaler.scaleBitmap(selectedBitmap, width, height, BitmapScaler.ScaleMode.FIT);

        try {
          FileOutputStream out = new FileOutputStream(file);
          scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
          out.flush();
          out.close();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
        scaledBitmap.recycle();
      } else {
        selectedBitmap.recycle();
      }
    } catch (Throwable e) {
    }

    return file;
  }

  public static String getAndroidId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * The context must be the Activity whose layout holds R.id.main_ads with RelativeLayout
   * parameters. When unlock is enabled, the ads view is hidden and no snackbar appears. Otherwise
   * an indefinite snackbar shows the storage limit with an upgrade action.
   */
  public static void showStorageSnackbar(View v, final Context context) {
    final LinearLayout mainAds = (LinearLayout) ((Activity) context).findViewById(R.id.main_ads);
    if (SettingsStore.isUnlockEnabled(context)) {
      mainAds.setVisibility(View.GONE);
      return;
    }
    Snackbar snackbar = Snackbar
        .make(v, context.getString(R.string.available_bytes, AppUtils.formatFileSize(SettingsStore.getStorageLimit(context))), Snackbar.LENGTH_INDEFINITE);
    snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);

    snackbar.setAction(context.getString(R.string.upgrade), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.openUpgradePage(v.getContext());
      }
    });

    snackbar.addCallback(new Snackbar.Callback() {
      @Override
      public void onShown(Snackbar snackbar) {
        // Once shown, the ads view's bottom margin is set to the snackbar's height so the two do
        // not overlap.
        int sbHeight = snackbar.getView().getHeight();
        RelativeLayout.LayoutParams adsParams = (RelativeLayout.LayoutParams) mainAds.getLayoutParams();
        adsParams.setMargins(adsParams.leftMargin, adsParams.topMargin, adsParams.rightMargin, sbHeight);
        mainAds.setLayoutParams(adsParams);
      }

      @Override
      public void onDismissed(Snackbar snackbar, int event) {
      }
    });

    snackbar.show();
  }

  public static void openUpgradePage(Context context) {
    Intent intent = new Intent(context, ActBuy.class);
    context.startActivity(intent);
  }

  /**
   * Plays repeatCount + 1 passes of a 200 ms fade, alternating in and out because of REVERSE.
   * Without fillAfter, the view returns to full opacity when the animation ends.
   */
  public static void blinkView(View view, int repeatCount) {
    Animation anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setDuration(200);
    anim.setStartOffset(20);
    anim.setRepeatMode(Animation.REVERSE);
    anim.setRepeatCount(repeatCount);
    view.startAnimation(anim);
  }

}
