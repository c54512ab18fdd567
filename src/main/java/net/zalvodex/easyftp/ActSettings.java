/*
 * Builds the settings screen as a list of SettingsItem rows and routes taps on those rows by
 * numeric id to dialogs, system screens or outside intents. Each row carries an id, a
 * '|'-separated icon spec, a header flag, a title, a description, a clickable flag and a selected
 * value read through SettingsStore under "cfg_" keys. Each dialog writes the new value back to
 * SettingsStore, sets the tapped item's position and calls notifyDataSetChanged, so the row
 * updates without a rebuild. The whole list is rebuilt on every onResume. onCreate must run first,
 * because it creates the message and storage helpers that the list and the dialogs use.
 */
package net.zalvodex.easyftp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.zalvodex.battery.BatteryOptimization;
import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.easyftp.adapter.SettingsItem;
import net.zalvodex.easyftp.adapter.SettingsAdapter;
import net.zalvodex.easyftp.cache.DiskCache;
import net.zalvodex.easyftp.utils.BatteryOptimizationHelper;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.FingerprintHelper;
import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.SimpleDialog;
import net.zalvodex.easyftp.utils.StatusBarActivity;
import net.zalvodex.icomoon.IcomoonButtonToggle;

public class ActSettings extends StatusBarActivity {

    /**
     * Looked up again on every populateList call, so it always refers to the list in the current
     * layout.
     */
    protected ListView listView;
    /**
     * Replaced on every populateList call; dialog callbacks refresh whichever adapter is current
     * when they run.
     */
    protected SettingsAdapter adapter;
    /**
     * Created in onCreate with the application context; shows the short confirmation and error
     * messages after edits.
     */
    private MessageHelper messageHelper = null;
    /**
     * Created in onCreate; the row with id 13 starts its access request, and onActivityResult
     * passes the result back to it.
     */
    private SdCardStorage storageHelper = null;
    /**
     * Set on each populateList call; its versionName is used in the version row and in the
     * subjects of the contact and help emails.
     */
    PackageInfo packageInfo = null;

    //fingerprint
    private FingerprintHelper fingerprintHelper = null;

    /**
     * Sets up only the layout, the toolbar, the title and the two helpers; the list itself is
     * filled later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setTitle(R.string.settings);
        messageHelper = new MessageHelper(getApplicationContext());
        storageHelper = new SdCardStorage(this);
    }

    @Override
    public void onResume() {
        // The lock is resumed with this activity before the list is built.
        super.onResume();
        ((App)getApplication()).resumeLock(this);
        // Rebuilding here picks up values that changed while the screen was away, such as the
        // battery optimization state or SD card access granted through onActivityResult.
        populateList();
    }

    /**
     * Builds the full row list in display order, sets a fresh adapter and installs the click
     * listener. Id 0 marks rows with no action; every other id is handled by the switch in the
     * click listener.
     */
    public void populateList() {
        this.listView = (ListView) this.findViewById(R.id.list);

        ArrayList<SettingsItem> listData = new ArrayList<SettingsItem>();

        //security
        listData.add(new SettingsItem(0, "",true, getString(R.string.settings), "",false, 0));

        // Icon names are given in the same order as the option indexes of the matching setting, so
        // index 0 is the cross and index 1 the checkmark for on/off rows.
        String selIcon = "icon_cross|icon_checkmark";
        //pass
        JsonObject passwordDetails = SettingsStore.getSettingsObject("cfg_password", getApplicationContext());
        // The password row shows 1 when fingerprint unlock is on or a non-empty password is
        // stored, and 0 otherwise. showPasswordDialog applies the same rule when it saves.
        int selectedOption = 0;
        // has() is checked first because the stored object may lack the key, for example before
        // the password dialog has ever been saved.
        if (passwordDetails.has("fingerprint") && passwordDetails.get("fingerprint").getAsBoolean()) {
            selectedOption = 1;
        }
        if (passwordDetails.has("password") && !passwordDetails.get("password").getAsString().equals("")) {
            selectedOption = 1;
        }
        listData.add(new SettingsItem(9, selIcon, false, getString(R.string.settings_password), getString(R.string.settings_password_desc), true, selectedOption));

        //cfg_show_hidden_files
        int selShowHiddenFiles =  SettingsStore.getSettingsInt("cfg_show_hidden_files", getApplicationContext());
        // The stored value is 0 or 1; the click handler for id 12 flips it with no dialog.
        listData.add(new SettingsItem(12, selIcon, false, getString(R.string.settings_cfg_show_hidden_files), getString(R.string.settings_cfg_show_hidden_files_desc), true, selShowHiddenFiles));

        //cfg_transfer_on
        selIcon = "icon_checkmark|icon_network_wifi|icon_network_cell";
        // Values 0, 1 and 2 follow the option order of showTransferDialog: always, Wi-Fi,
        // cellular. That order matches this icon spec.
        int selTransferOn = SettingsStore.getSettingsInt("cfg_transfer_on", getApplicationContext());
        listData.add(new SettingsItem(10, selIcon, false, getString(R.string.settings_transfer_on), getString(R.string.settings_transfer_on_desc), true, selTransferOn));

        //cache settings
        listData.add(new SettingsItem(0, "",true, getString(R.string.settings_cache), "",false, 0));

        //cfg_cache_thumbnails
        selIcon = "icon_cross|icon_network_wifi|icon_network_cell|icon_checkmark";
        // Values 0 to 3 follow showThumbnailDialog's order: never, Wi-Fi, cellular, always.
        int selCacheImages = SettingsStore.getSettingsInt("cfg_cache_thumbnails", getApplicationContext());
        listData.add(new SettingsItem(7, selIcon, false, getString(R.string.settings_image_thumbnails), getString(R.string.settings_image_thumbnails_desc), true, selCacheImages));

        //cfg_cache_storage
        if (Environment.getExternalStorageState().equals("mounted")){
            // This row is added only when external storage reports "mounted"; 0 means local
            // storage and 1 means SD card.
            selIcon = "icon_mobile|icon_sd_storage";
            int selCacheStorage = SettingsStore.getSettingsInt("cfg_cache_storage", getApplicationContext());
            listData.add(new SettingsItem(8, selIcon, false, getString(R.string.settings_cache_storage), getString(R.string.settings_cache_storage_desc), true, selCacheStorage));
        }
        //cfg_cache_size
        selIcon = "icon_cross|icon_checkmark";
        // This value is a size in megabytes written by showCacheSizeDialog, which also stores that
        // same number as the row's position.
        int selCacheSize = SettingsStore.getSettingsInt("cfg_cache_size", getApplicationContext());
        listData.add(new SettingsItem(1, selIcon, false, getString(R.string.settings_cache_size), getString(R.string.settings_cache_size_desc), true, selCacheSize));

        //cfg_cache_image_size
        int selectedCacheSize = 0;
        // The object holds the chosen option index under "selected", plus "width" and "height".
        // With no "selected" key the row shows 0, meaning no resize.
        JsonObject objectCacheSize = SettingsStore.getSettingsObject("cfg_cache_image_size", getApplicationContext());
        if (objectCacheSize.has("selected")){
            selectedCacheSize = objectCacheSize.get("selected").getAsInt();
        }
        listData.add(new SettingsItem(2, selIcon, false, getString(R.string.settings_cache_image_size), getString(R.string.settings_cache_image_size_desc), true, selectedCacheSize));

        //add clear cache
        int selectedClearCache = objectCacheSize.has("selected") ? 1 : 0;
        // The clear-cache row is marked 1 once any image size choice has been saved, and 0 before
        // that.
        listData.add(new SettingsItem(3, "icon_database", false, getString(R.string.settings_cache_clear), getString(R.string.settings_cache_clear_desc), true, selectedClearCache));

        try {
            // Read on every rebuild; if the lookup throws, only the stack trace is printed.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //app settings technical data
        DisplayMetrics dm = new DisplayMetrics();
        // Real screen size in pixels, used only in the device summary below.
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width_px = dm.widthPixels;
        int height_px = dm.heightPixels;

        // Device summary framed by separator lines; it becomes the body of the contact and help
        // emails and includes the device identifier.
        String technical = "";
        technical += "____________________________________\n";
        technical += "Brand: " + Build.BRAND + "\n";
        technical += "Model: " + Build.MODEL + "\n";
        technical += "Display: " + width_px + " x " + height_px + " px\n";
        technical += "Os: Android " + Build.VERSION.RELEASE + "\n";
        technical += "Sdk int: " + Build.VERSION.SDK_INT + "\n";
        technical += "App version: " + packageInfo.versionName + "\n";
        technical += getString(R.string.settings_identifier) + ": " + AppUtils.getAndroidId(this) + "\n";

        technical += "____________________________________\n\n\n";


        //application
        listData.add(new SettingsItem(0, "",true, getString(R.string.application), "",false, 0));

        // The SD root row appears only when the storage helper reports a card. Its description is
        // the granted root path, or a prompt built from the app label when access is missing.
        if (storageHelper.isAvailable()){
            String value = "";
            if (storageHelper.hasAccess()){
                value = storageHelper.getRootPath();
            } else {
                PackageManager pm = getApplicationContext().getPackageManager();
                ApplicationInfo aInfo = null;
                try {
                    aInfo = pm.getApplicationInfo(getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {}
                // If the app info lookup failed, an empty string is put into the prompt instead of
                // the label.
                value = getString(R.string.windows_choose_folder_text, (String)(aInfo != null ? pm.getApplicationLabel(aInfo) : ""));
            }
            // Id 13 is always clickable, so the user can request access again or pick a different
            // root.
            listData.add(new SettingsItem(13, "icon_sd_storage",false, getString(R.string.sdroot_path), value,true, 0));
        }

        //Battery
        BatteryOptimizationHelper bo = new BatteryOptimizationHelper(ActSettings.this);
        // The battery row appears only on API 23 and later, and only when the helper says
        // optimizations are not ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !bo.isIgnoringBatteryOptimizations()){
            final String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isIgnoringOptimizations = false;
            // The state is then read again straight from PowerManager for this package, and that
            // reading sets both the checkmark and the description text.
            if (pm.isIgnoringBatteryOptimizations(packageName)){
                isIgnoringOptimizations = true;
            }
            int checked = isIgnoringOptimizations? 1: 0;
            // The row stays clickable only while optimizations are still applied; once ignored,
            // taps on it do nothing.
            SettingsItem item = new SettingsItem(11, "icon_cross|icon_checkmark",false, getString(R.string.settings_optimized_battery), getString(checked == 1? R.string.settings_optimized_battery_desc_ok: R.string.settings_optimized_battery_desc),!isIgnoringOptimizations, checked);
            listData.add(item);
        }
        // FAQ row; id 4 opens a web page in the browser.
        listData.add(new SettingsItem(4, "icon_question",false, "FAQ", getString(R.string.settings_faq_desc),true, 0));

        //contact us
        listData.add(new SettingsItem(5, "icon_email",false, getString(R.string.contact), getString(R.string.contact_desc),true, 0));

        //help us
        listData.add(new SettingsItem(6, "icon_flag",false, getString(R.string.help_us), getString(R.string.help_us_desc),true, 0));

        // The version and identifier rows use id 0 and are not clickable; they are for display
        // only.
        listData.add(new SettingsItem(0, "icon_android",false, getString(R.string.version), getString(R.string.version_application, packageInfo.versionName),false, 0));

        //android identifier
        listData.add(new SettingsItem(0, "icon_user",false, getString(R.string.settings_identifier), AppUtils.getAndroidId(this),false, 0));

        //more apps
        listData.add(new SettingsItem(0, "",true, getString(R.string.more_by), "",false, 0));
        // Ids 996 to 999 each open one store page in a viewer chosen by the system.
        listData.add(new SettingsItem(996, "ic_launcher_esmb",false, getString(R.string.more_app_esmb), getString(R.string.more_app_esmb_desc),true, 0));
        listData.add(new SettingsItem(997, "ic_launcher_mp",false, getString(R.string.more_app_music_player), getString(R.string.more_app_music_player_desc),true, 0));
        listData.add(new SettingsItem(998, "ic_launcher_sl",false, getString(R.string.more_app_shopping_list), getString(R.string.more_app_shopping_list_desc),true, 0));
        listData.add(new SettingsItem(999, "ic_launcher_me",false, getString(R.string.more_app_my_expenses), getString(R.string.more_app_my_expenses_desc),true, 0));

        //adapter
        adapter = new SettingsAdapter(ActSettings.this, android.R.layout.simple_list_item_1, listData);
        // The adapter and its list are new on each rebuild, so older SettingsItem objects are no
        // longer shown.
        this.listView.setAdapter(adapter);

        // Copied into a final local so the anonymous listener below can capture it.
        final String finalDeviceInfo = technical;
        // Setting a new listener on each rebuild replaces the previous one, so only one listener
        // is ever active.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is read from the adapter, so the dialogs below change the same object
                // the list displays.
                SettingsItem item = (SettingsItem) adapterView.getAdapter().getItem(position);

                // Headings, the version and identifier rows, and the battery row once
                // optimizations are ignored all have clickable false, so taps on them do nothing.
                if (item.isClickable()){
                    switch(item.getId()) {
                        case 1: //cache size
                            showCacheSizeDialog(item);
                            break;
                        case 2: //image size
                            showImageSizeDialog(item);
                            break;
                        case 3:
                            showClearCacheDialog(item);
                            break;
                        case 4: //faq
                            String url = "http://www.vendor.example/faq/";
                            // This guard only lets a non-empty URL start the browser.
                            if (!url.equals("")){
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(url));
                                startActivity(browserIntent);
                            }
                            break;
                        case 5: //contact us
                            // The "message/rfc822" type limits the chooser to apps that handle
                            // email. If no app can take the intent, a message is shown instead of
                            // the exception escaping.
                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.setType("message/rfc822");
                            email.putExtra(Intent.EXTRA_EMAIL  , new String[]{"info@vendor.example"});
                            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject, getString(R.string.app_name), packageInfo.versionName));
                            // The body is the device summary built above, so support receives the
                            // device, OS and app details.
                            email.putExtra(Intent.EXTRA_TEXT   , finalDeviceInfo);
                            try {
                                startActivity(Intent.createChooser(email, getString(R.string.contact)));
                            } catch (android.content.ActivityNotFoundException ex) {
                                messageHelper.show(getString(R.string.no_email_client));
                            }
                            break;
                        case 6: //help us
                            // Same email flow as case 5, with only the subject and chooser title
                            // changed.
                            Intent helpUs = new Intent(Intent.ACTION_SEND);
                            helpUs.setType("message/rfc822");
                            helpUs.putExtra(Intent.EXTRA_EMAIL  , new String[]{"info@vendor.example"});
                            helpUs.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_us_subject, getString(R.string.app_name), packageInfo.versionName));
                            helpUs.putExtra(Intent.EXTRA_TEXT   , finalDeviceInfo);
                            try {
                                startActivity(Intent.createChooser(helpUs, getString(R.string.help_us)));
                            } catch (android.content.ActivityNotFoundException ex) {
                                messageHelper.show(getString(R.string.no_email_client));
                            }
                            break;
                        case 7: //thumbnails
                            showThumbnailDialog(item);
                            break;
                        case 8:
                            showCacheStorageDialog(item);
                            break;
                        case 9:
                            showPasswordDialog(item);
                            break;
                        case 10:
                            showTransferDialog(item);
                            break;
                        case 11:
                            // Hands off to the battery dialog; the row reflects any change on the
                            // next onResume rebuild.
                            BatteryOptimization.showBatteryDialog(view.getContext());
                            break;
                        case 12:
                            // The stored value is read again instead of using the row's position.
                            // It flips 1 to 0 and any other value to 1, so a missing or odd value
                            // becomes 1.
                            int selShowHiddenFiles = SettingsStore.getSettingsInt("cfg_show_hidden_files", view.getContext());
                            selShowHiddenFiles = selShowHiddenFiles == 1 ? 0 : 1;
                            SettingsStore.putSettingsInt("cfg_show_hidden_files", selShowHiddenFiles, view.getContext());
                            // The row's position must be updated as well, otherwise the list keeps
                            // showing the old icon until the next rebuild.
                            item.setPosition(selShowHiddenFiles);
                            // As in every dialog callback, the adapter refresh is posted through
                            // runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            break;
                        case 13:
                            // Access is requested only when isStarted() returns true. The result
                            // comes back through onActivityResult and is shown on the next
                            // rebuild.
                            if (isStarted()){
                                storageHelper.requestAccess(ActSettings.this);
                            }
                            break;
                        // Each of the four store links is a plain VIEW intent; no check is made
                        // for an app that can open it.
                        case 999:
                            Intent myExp= new Intent(Intent.ACTION_VIEW);
                            myExp.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.epapps.myexpenses.free"));
                            startActivity(myExp);
                            break;
                        case 996:
                            Intent esmb = new Intent(Intent.ACTION_VIEW);
                            esmb.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.zalvodex.easysmb"));
                            startActivity(esmb);
                            break;
                        case 997:
                            Intent mp = new Intent(Intent.ACTION_VIEW);
                            mp.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.zalvodex.musicplayer"));
                            startActivity(mp);
                            break;
                        case 998:
                            Intent sl = new Intent(Intent.ACTION_VIEW);
                            sl.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.zalvodex.shoppinglist"));
                            startActivity(sl);
                            break;
                    }

                }
            }
        });
    }

    /**
     * Fills the password dialog from the stored "cfg_password" object and, on OK, saves a new
     * object that replaces the old one. It stores fingerprint on/off, password, security question,
     * answer and a lock delay in seconds. Both autoDismiss and cancelable are false, so only OK
     * with matching passwords or Cancel closes the dialog.
     */
    private void showPasswordDialog(final SettingsItem item){

        // A new helper is made on each opening and kept in the field; only its availability check
        // is used here.
        fingerprintHelper = new FingerprintHelper(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the dialog builder attaches the view.
        final View inflatedView = inflater.inflate(R.layout.dlg_settings_password, null);
        //hide soft keyboard if you press on the window!
        LinearLayout parentLayout = (LinearLayout) inflatedView.findViewById(R.id.dlg_parent_view);
        // Tapping the dialog background hides the soft keyboard opened by the text fields.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        final LinearLayout fingerLayout = (LinearLayout) inflatedView.findViewById(R.id.linear_fingerprint);
        final LinearLayout passLayout = (LinearLayout) inflatedView.findViewById(R.id.linear_password);
        final LinearLayout passConfirmLayout = (LinearLayout) inflatedView.findViewById(R.id.linear_password_confirm);
        final EditText pass = (EditText)inflatedView.findViewById(R.id.edt_password);
        final EditText confPass = (EditText)inflatedView.findViewById(R.id.edt_password_confirm);
        final EditText secQues = (EditText)inflatedView.findViewById(R.id.edt_security_question);
        final EditText secAnswer = (EditText)inflatedView.findViewById(R.id.edt_security_answer);
        final SeekBar seekBarDelay = (SeekBar)inflatedView.findViewById(R.id.seekbar_password);
        final TextView delayText = (TextView)inflatedView.findViewById(R.id.password_delay_label);

        JsonObject passwordDetails = SettingsStore.getSettingsObject("cfg_password", getApplicationContext());
        // The fingerprint row is shown only when the helper reports fingerprint support; otherwise
        // the row keeps its layout visibility.
        if (fingerprintHelper.isFingerprintAvailable()){
            fingerLayout.setVisibility(View.VISIBLE);
            IcomoonButtonToggle ckb = (IcomoonButtonToggle)inflatedView.findViewById(R.id.ckb_fingerprint);
            // The listener is set before setChecked below, so a stored "fingerprint" true hides
            // the password fields as soon as the dialog opens. Turning fingerprint off shows them
            // again.
            ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        buttonView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.green_dark));
                        passLayout.setVisibility(View.GONE);
                        passConfirmLayout.setVisibility(View.GONE);
                    } else {
                        buttonView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.gray_medium));
                        passLayout.setVisibility(View.VISIBLE);
                        passConfirmLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            if (passwordDetails.has("fingerprint")) {
                ckb.setChecked(passwordDetails.get("fingerprint").getAsBoolean());
            }
        }
        // The default label reads 10 seconds. The seek bar runs from 0 to 50 and every reading
        // adds 10, so the delay spans 10 to 60 seconds.
        delayText.setText(getString(R.string.password_delay, "10\""));
        seekBarDelay.setMax(50);

        // The same stored password fills both fields, so an unchanged password passes the match
        // check on OK.
        if (passwordDetails.has("password")) {
            pass.setText(passwordDetails.get("password").getAsString());
            confPass.setText(passwordDetails.get("password").getAsString());
        }
        if (passwordDetails.has("security_question")) {
            secQues.setText(passwordDetails.get("security_question").getAsString());
        }
        if (passwordDetails.has("security_answer")) {
            secAnswer.setText(passwordDetails.get("security_answer").getAsString());
        }
        if (passwordDetails.has("delay")) {
            // The stored delay has 10 subtracted to get the bar position; for example, a delay of
            // 25 puts the bar at 15.
            seekBarDelay.setProgress(passwordDetails.get("delay").getAsInt() - 10);
            delayText.setText(getString(R.string.password_delay, passwordDetails.get("delay") + "\""));
        }

        seekBarDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Progress 15 is shown as 25 seconds, matching the value that OK will store.
                delayText.setText(getString(R.string.password_delay, (progress + 10) + "\""));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
            .setHeaderColor(R.color.colorAccentLight)
            .setIcon(Integer.valueOf(R.drawable.key_white_100))
            .setCustomView(inflatedView, 20, 20, 20, 20)
            .setPositiveText(R.string.ok)
            .setNeutralText(R.string.cancel)
            .autoDismiss(false)
            .setCancelable(false)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                    // The views are looked up again from the dialog's custom view, which is the
                    // inflated view filled above.
                    IcomoonButtonToggle ckb = (IcomoonButtonToggle)materialDialog.getCustomView().findViewById(R.id.ckb_fingerprint);
                    EditText e = (EditText)materialDialog.getCustomView().findViewById(R.id.edt_password);
                    EditText ce = (EditText)materialDialog.getCustomView().findViewById(R.id.edt_password_confirm);
                    EditText sq = (EditText)materialDialog.getCustomView().findViewById(R.id.edt_security_question);
                    EditText sa = (EditText)materialDialog.getCustomView().findViewById(R.id.edt_security_answer);
                    SeekBar sb = (SeekBar)materialDialog.getCustomView().findViewById(R.id.seekbar_password);
                    //check if passwords match
                    boolean passwordsMatch = e.getText().toString().equals(ce.getText().toString());
                    if ((e.getText().toString().equals("") && ce.getText().toString().equals(""))){
                        passwordsMatch = true;
                    }
                    if (passwordsMatch){
                        // A new object replaces the stored one, so after any save all five keys
                        // are present and later reads find them.
                        JsonObject jSet = new JsonObject();
                        jSet.addProperty("fingerprint", ckb.isChecked());
                        jSet.addProperty("password", e.getText().toString());
                        jSet.addProperty("security_question", sq.getText().toString());
                        jSet.addProperty("security_answer", sa.getText().toString());
                        // The delay is stored in seconds, from 10 to 60, as bar position plus 10.
                        jSet.addProperty("delay", sb.getProgress() + 10);
                        SettingsStore.putSettingsObject("cfg_password", jSet, getApplicationContext());

                        // The row is set to 0 and the password requirement cleared only when no
                        // password is entered and fingerprint is off; any other combination sets
                        // the row to 1.
                        if (e.getText().toString().equals("") && !ckb.isChecked()){
                            item.setPosition(0);
                            SettingsStore.setPasswordRequired(false, getApplicationContext());
                        } else {
                            item.setPosition(1);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        messageHelper.show(getString(R.string.edited));
                        materialDialog.dismiss();
                    } else {
                        // On a mismatch nothing is saved and the dialog stays open, because
                        // autoDismiss is false.
                        SimpleDialog.showMessage(materialDialog.getContext(), getString(R.string.password_not_match));
                    }
                }
            }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    // Cancel discards every edit; nothing has been written before OK.
                    materialDialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Shows a single-choice list preselected with the stored value. The chosen index is stored as
     * is, so the item order here must stay in step with the icon spec in populateList and with any
     * code that reads "cfg_transfer_on".
     */
    private void showTransferDialog(final SettingsItem item){
        final int currentValue = SettingsStore.getSettingsInt("cfg_transfer_on", getApplicationContext());
        final CharSequence[] items = {getString(R.string.allways), getString(R.string.network_wifi), getString(R.string.network_cell)};
        new MaterialDialog.Builder(this)
                .title(getString(R.string.settings_transfer_on) + "...")
                .negativeText(R.string.cancel)
                .items(items)
                .itemsCallbackSingleChoice(currentValue, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The choice is saved at once on selection; there is no separate OK
                        // button, only Cancel.
                        SettingsStore.putSettingsInt("cfg_transfer_on", which, getApplicationContext());
                        item.setPosition(which);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        dialog.dismiss();
                        messageHelper.show(getString(R.string.edited));
                        // Returning true accepts the selection; the dialog has already been
                        // dismissed above.
                        return true;
                    }
                })
                .show();
    }

    /**
     * Same single-choice flow as the transfer dialog. The index order is never, Wi-Fi, cellular,
     * always, matching the four icons in populateList.
     */
    private void showThumbnailDialog(final SettingsItem item){
        final int currentValue = SettingsStore.getSettingsInt("cfg_cache_thumbnails", getApplicationContext());
        final CharSequence[] items = {getString(R.string.never), getString(R.string.network_wifi), getString(R.string.network_cell), getString(R.string.allways)};
        new MaterialDialog.Builder(this)
                .title(getString(R.string.settings_image_thumbnails) + "...")
                .negativeText(R.string.cancel)
                .items(items)
                .itemsCallbackSingleChoice(currentValue, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        SettingsStore.putSettingsInt("cfg_cache_thumbnails", which, getApplicationContext());
                        item.setPosition(which);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        dialog.dismiss();
                        messageHelper.show(getString(R.string.edited));
                        return true;
                    }
                })
                .show();
    }

    /**
     * Stores 0 for local storage or 1 for the SD card. The disk cache is cleared only when the
     * choice differs from the value stored when the dialog opened.
     */
    private void showCacheStorageDialog(final SettingsItem item){
        final int currentValue = SettingsStore.getSettingsInt("cfg_cache_storage", getApplicationContext());
        final CharSequence[] items = {getString(R.string.local_storage), getString(R.string.sd_card)};
        new MaterialDialog.Builder(this)
                .title(getString(R.string.settings_cache_storage) + "...")
                .negativeText(R.string.cancel)
                .items(items)
                .itemsCallbackSingleChoice(currentValue, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        SettingsStore.putSettingsInt("cfg_cache_storage", which, getApplicationContext());
                        item.setPosition(which);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        // currentValue is captured when the dialog opens, so picking the already
                        // stored option leaves the cache untouched.
                        if (currentValue != which){
                            DiskCache cache = new DiskCache(dialog.getContext());
                            cache.clear();
                        }
                        dialog.dismiss();
                        messageHelper.show(getString(R.string.edited));
                        return true;
                    }
                })
                .show();
    }

    /**
     * Lets the user pick a cache limit from 0 to 2048 MB in steps of 100. OK saves it only when
     * the cache's storage has at least that much free space; otherwise a message shows the free
     * space and the dialog stays open.
     */
    private void showCacheSizeDialog(final SettingsItem item){
        final DiskCache cache = new DiskCache(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedView = inflater.inflate(R.layout.dlg_settings_cache_size, null);

        SeekBar seekBar = (SeekBar) inflatedView.findViewById(R.id.seekbar);
        // Sets the step used when the bar is moved without dragging.
        seekBar.incrementProgressBy(100);
        seekBar.setMax(2048);

        final TextView seekBarValue = (TextView) inflatedView.findViewById(R.id.seekbar_label);
        final int currentCacheSize = SettingsStore.getSettingsInt("cfg_cache_size", getApplicationContext());
        Log.i(getClass().toString(), currentCacheSize + " size");
        seekBarValue.setText(currentCacheSize + " Mb");
        // The bar starts at the stored size in megabytes, and the label shows the same number.
        seekBar.setProgress(currentCacheSize);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // snap to steps of 100 Mb
                progress = Math.round(progress/100)*100;
                // Setting the snapped value fires this callback once more with 1900, which snaps
                // to itself, so the value settles.
                seekBar.setProgress(progress);
                seekBarValue.setText(progress + " Mb");
            }
        });

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(Integer.valueOf(R.drawable.database_white_100))
                .setCustomView(inflatedView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                        SeekBar sb = (SeekBar)materialDialog.getCustomView().findViewById(R.id.seekbar);
                        int progress = sb.getProgress();
                        long freeSpace = cache.getFreeSpace();
                        // The chosen megabytes are turned into bytes, 500 becoming 524,288,000,
                        // and compared with the cache's free space in bytes.
                        if (freeSpace < (progress*1024*1024)) {
                            SimpleDialog.showMessage(materialDialog.getContext(), getString(R.string.alert_no_space, AppUtils.formatFileSize(freeSpace)));

                        } else {
                            // The row's position receives the same megabyte value that is stored.
                            SettingsStore.putSettingsInt("cfg_cache_size", progress, getApplicationContext());
                            item.setPosition(progress);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            messageHelper.show(getString(R.string.edited));
                            // The dialog closes only after a successful save, because autoDismiss
                            // is false.
                            materialDialog.dismiss();
                        }
                    }
                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            materialDialog.dismiss();
                        }
                })
                .show();


    }

    //show dialog choose cached image size
    private void showImageSizeDialog(final SettingsItem item){

        // Reads the stored index to preselect; 0, meaning no resize, is used when nothing was
        // saved.
        JsonObject cacheImageJSON = SettingsStore.getSettingsObject("cfg_cache_image_size", getApplicationContext());
        int currentValue = 0;

        if (cacheImageJSON.has("selected")){
            currentValue = cacheImageJSON.get("selected").getAsInt();
        }

        // Each option after the first is a "WxH" string that is parsed when chosen, so new sizes
        // must keep that form.
        final CharSequence[] items = {getString(R.string.no_resize), "800x600", "1024x768", "1280x1024", "1400x1050"} ;
        new MaterialDialog.Builder(this)
            .title(getString(R.string.settings_cache_image_size) + "...")
            .negativeText(R.string.cancel)
            .items(items)
            .itemsCallbackSingleChoice(currentValue, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which,
                    CharSequence text) {
                    JsonObject option = new JsonObject();
                    option.addProperty("selected", which);
                    // Index 0 stores width and height as 0 to mean no resize.
                    if (which == 0){
                        option.addProperty("width", 0);
                        option.addProperty("height", 0);
                    } else {
                        String size = items[which].toString();
                        // Splitting on "x" gives the two numbers; for example, "1024x768" stores
                        // width 1024 and height 768.
                        String[] sizeArray = size.split("x");
                        option.addProperty("width", Integer.parseInt(sizeArray[0]));
                        option.addProperty("height", Integer.parseInt(sizeArray[1]));
                    }
                    SettingsStore.putSettingsObject("cfg_cache_image_size", option, getApplicationContext());


                    // The row shows the chosen index; populateList later also derives the
                    // clear-cache row's state from the saved "selected" key.
                    item.setPosition(which);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialog.dismiss();
                    messageHelper.show(getString(R.string.edited));
                    return true;
                }
            })
        .show();

    }

    /**
     * Shows the current disk cache size and clears the cache on OK. Unlike the other custom
     * dialogs it can be cancelled with back or by tapping outside.
     */
    private void showClearCacheDialog(final SettingsItem item){

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedView = inflater.inflate(R.layout.dlg_simple_text, null);
        final DiskCache cache = new DiskCache(this);

        TextView message = (TextView)inflatedView.findViewById(R.id.text);
        // The size is measured once, when the dialog opens, and formatted for display.
        message.setText(getString(R.string.settings_cache_clear_confirm, AppUtils.formatFileSize(cache.getSize())));

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
            .setHeaderColor(R.color.colorAccentLight)
            .setIcon(Integer.valueOf(R.drawable.database_white_100))
            .setCustomView(inflatedView, 20, 20, 20, 20)
            .setPositiveText(R.string.ok)
            .setNeutralText(R.string.cancel)
            .setCancelable(true)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    // Clearing does not change the row's position, and no adapter refresh is made.
                    cache.clear();
                    messageHelper.show(getString(R.string.edited));
                    materialDialog.dismiss();
                }
            })
            .show();
    }

    @Override
    public void onPause() {
        // After the superclass call, App is told the screen went to the background; this pairs
        // with resumeLock in onResume.
        super.onPause();
        ((App)getApplication()).onBackgrounded();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is passed to the storage helper. The next onResume rebuilds the list, so a
        // newly granted SD root shows in its row.
        storageHelper.onActivityResult(this, requestCode, resultCode, data);
    }
}
