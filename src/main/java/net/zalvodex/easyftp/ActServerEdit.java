/*
 * Adds or edits one FTP server entry in the "ftp" table. onCreate either loads the row named by
 * the "id_ftp" extra into the form or, without one, prepares an empty form preset to the primary
 * colour. save validates and normalises the fields, then tests them on a live connection by
 * logging in and changing to the chosen path; it writes the row only after both steps succeed. Any
 * failure brings the form back with an error dialog. delete removes the server together with its
 * rows in "operations" and returns to the main screen. ftpId, the inputs and selectedColor are
 * shared state read by these methods and their callbacks.
 */
package net.zalvodex.easyftp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.zalvodex.easyftp.adapter.ColorAdapter;
import net.zalvodex.easyftp.ftp.FtpChangeDirTask;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpDisconnectTask;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;
import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.SimpleDialog;
import net.zalvodex.easyftp.utils.StatusBarActivity;
import net.zalvodex.icomoon.IcomoonButtonToggle;

public class ActServerEdit extends StatusBarActivity {
    /**
     * Set to each newly created instance in onCreate, so it refers to the latest editor.
     */
    public static ActServerEdit instance;
    /**
     * Static and replaced in every onCreate. The delete and save callbacks use whichever helper
     * was built last.
     */
    private static FtpDatabaseHelper databaseHelper;

    /**
     * Colour string taken from the categories_colors array and written as ftp_color on save.
     */
    private String selectedColor;
    private EditText displayNameInput;
    private EditText hostInput;
    private EditText portInput;
    private EditText pathInput;
    private IcomoonButtonToggle anonymousToggle;
    private EditText usernameInput;
    private EditText passwordInput;
    private Spinner colorSpinner;
    private ProgressBar loadingProgress;

    private LinearLayout pageLayout;

    private boolean isBusy = false;
    private MessageHelper messageHelper = null;

    /**
     * 0 means a new server. Any other value is the id_ftp of the row being edited; it chooses
     * update over insert in save and enables delete.
     */
    private int ftpId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_server_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.server);

        ScrollView formLayout = (ScrollView) findViewById(R.id.content_act_server_edit);
        // Any touch on the form hides the keyboard when some view has focus. false is returned so
        // the ScrollView still scrolls.
        formLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View focusLayout = getCurrentFocus();
                if (focusLayout != null) {
                    inputManager.hideSoftInputFromWindow(focusLayout.getWindowToken(), 0);
                }

                return false;
            }
        });

        instance = this;
        databaseHelper = new FtpDatabaseHelper(this);
        messageHelper = new MessageHelper(getApplicationContext());

        pageLayout = (LinearLayout) findViewById(R.id.linear_page);
        loadingProgress = (ProgressBar) findViewById(R.id.prg_loading);

        displayNameInput = (EditText) findViewById(R.id.edt_display_name);
        hostInput = (EditText) findViewById(R.id.edt_host);
        portInput = (EditText) findViewById(R.id.edt_port);
        pathInput = (EditText) findViewById(R.id.edt_path);
        anonymousToggle = (IcomoonButtonToggle) findViewById(R.id.ckb_anonymous);
        usernameInput = (EditText) findViewById(R.id.edt_username);
        passwordInput = (EditText) findViewById(R.id.edt_password);
        colorSpinner = (Spinner) findViewById(R.id.cmb_color);

        final LinearLayout usernameLayout = (LinearLayout) findViewById(R.id.linear_username);
        final LinearLayout passwordLayout = (LinearLayout) findViewById(R.id.linear_password);

        // Anonymous logins take no credentials, so the username and password rows are hidden while
        // the toggle is on. save also skips their required check in that case.
        anonymousToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.green_dark));
                    usernameLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                } else {
                    buttonView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.gray_medium));
                    usernameLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        FloatingActionButton fabDelete = (FloatingActionButton) findViewById(R.id.fab_delete);
        if (getIntent().hasExtra("id_ftp")) {
            ftpId = getIntent().getIntExtra("id_ftp", 0);
        }

        // Only an existing server gets the delete button and a pre-filled form. A new one starts
        // blank with the primary colour.
        if (ftpId != 0) {
            fabDelete.setVisibility(View.VISIBLE);
            fabDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delete(view);
                }
            });

            String selectQuery = "SELECT * FROM ftp WHERE id_ftp = '" + ftpId + "'";

            SQLiteDatabase database = databaseHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(selectQuery, null);
            // The server may have been deleted meanwhile: there is nothing to edit.
            if (!cursor.moveToFirst()) {
                cursor.close();
                database.close();
                finish();
                return;
            }
            String ftpName = cursor.getString(cursor.getColumnIndex("ftp_name"));
            String ftpHost = cursor.getString(cursor.getColumnIndex("ftp_host"));
            Integer ftpPort = cursor.getInt(cursor.getColumnIndex("ftp_port"));
            String ftpPath = cursor.getString(cursor.getColumnIndex("ftp_path"));
            int ftpAnonymous = cursor.getInt(cursor.getColumnIndex("ftp_anonymous"));
            String ftpUsername = cursor.getString(cursor.getColumnIndex("ftp_username"));
            String ftpPassword = cursor.getString(cursor.getColumnIndex("ftp_password"));
            String ftpColor = cursor.getString(cursor.getColumnIndex("ftp_color"));

            displayNameInput.setText(ftpName);
            hostInput.setText(ftpHost);
            // Port 21 is shown as an empty field, and save turns an empty field back into 21, so
            // an untouched field keeps the default.
            portInput.setText(ftpPort == 21 ? "" : ftpPort + "");
            pathInput.setText(ftpPath);
            usernameInput.setText(ftpUsername);
            passwordInput.setText(ftpPassword);
            // ftp_anonymous is stored as 1 or 0. Any other value leaves the toggle off.
            if (ftpAnonymous == 1) {
                anonymousToggle.setChecked(true);
            } else {
                anonymousToggle.setChecked(false);
            }

            // Selects the stored colour in the spinner, or the first colour when the stored one is
            // not in the list.
            setupColorSpinner(ftpColor);

            cursor.close();
            database.close();
        } else {
            fabDelete.setVisibility(View.GONE);

            // Masking with 0x00ffffff drops the alpha byte so the colour formats as six hex
            // digits. For example, 0xFF3F51B5 becomes "#3F51B5", the form compared against the
            // colour array.
            int color = ContextCompat.getColor(this, R.color.colorPrimary) & 0x00ffffff;
            String hexColor = String.format("#%06X", color);

            setupColorSpinner(hexColor);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save(view);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        App application = (App) getApplication();
        application.resumeLock(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        App application = (App) getApplication();
        application.onBackgrounded();
    }

    private void setupColorSpinner(String selectedValue) {
        final String[] list = getResources().getStringArray(R.array.categories_colors);

        // When no entry matches selectedValue, index 0 is selected. With duplicate entries the
        // last match wins, because the loop does not stop early.
        int selected = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(selectedValue)) {
                selected = i;
            }
        }

        // Gives selectedColor a value before the spinner reports any selection. The listener then
        // replaces it with the entry at the chosen position.
        selectedColor = list[0];

        ColorAdapter adapter = new ColorAdapter(this, R.layout.color_adapter_selected, list);
        adapter.setDropDownViewResource(R.layout.color_adapter_item);

        colorSpinner.setAdapter(adapter);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedColor = list[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        colorSpinner.setSelection(selected);
    }

    /**
     * Asks for confirmation before deleting. autoDismiss(false) leaves closing the dialog to the
     * callbacks, and the positive one dismisses it explicitly.
     */
    public void delete(View view) {
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgView = inflater.inflate(R.layout.dlg_simple_text, null);
        TextView text = (TextView) dlgView.findViewById(R.id.text);
        text.setText(getString(R.string.delete_confirm));

        new MaterialStyledDialog.Builder(view.getContext())
                .setHeaderColor(R.color.red_upload)
                .setIcon(R.drawable.bin2_white_100)
                .setCustomView(dlgView, 20, 20, 20, 20)
                .setPositiveText(R.string.delete)
                .setNegativeText(R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        SQLiteDatabase database = databaseHelper.getWritableDatabase();
                        // The server row and its rows in "operations", matched on opr_id_ftp, are
                        // removed together so no operation rows remain for the deleted id.
                        database.delete("ftp", "id_ftp=" + ftpId, null);
                        database.delete("operations", "opr_id_ftp=" + ftpId, null);

                        database.close();

                        messageHelper.showMessage(getString(R.string.deleted), true);

                        dialog.dismiss();
                        // Removes the saved activity state under "ActServerView", as save also
                        // does after writing the row.
                        SettingsStore.removeActivityState(ActServerEdit.this, "ActServerView");

                        Intent intent = new Intent(getApplicationContext(), ActMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // The form of the deleted server is not left behind, where a save would
                        // report an edit that stores nothing.
                        finish();
                    }
                })
                .show();
    }

    /**
     * Reads every field once into finals so the asynchronous callbacks below use the values
     * present when save was pressed.
     */
    public void save(View view) {
        final String displayName = displayNameInput.getText().toString();
        final String host = hostInput.getText().toString();
        final String portStr = portInput.getText().toString();
        final String path = pathInput.getText().toString();
        final boolean anonymous = anonymousToggle.isChecked();
        final String username = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();

        // An empty field means port 21; other text is trimmed and parsed. " 2121 " gives 2121,
        // while "ftp" or blanks-only input fails to parse and shows the invalid-port dialog.
        final String finalPortStr = portStr.equals("") ? "21" : portStr;
        final int port;
        try {
            port = Integer.parseInt(finalPortStr.trim());
        } catch (Exception e) {
            SimpleDialog.showMessage(this, getString(R.string.invalid_port));
            return;
        }

        // The path is made to start and end with "/": "" becomes "/", "pub" becomes "/pub/", and
        // "/pub/" is kept as is.
        String finalPath = path;
        if (finalPath.trim().equals("")) {
            finalPath = "/";
        }

        if (!finalPath.trim().startsWith("/")) {
            finalPath = "/" + finalPath;
        }

        if (!finalPath.trim().endsWith("/")) {
            finalPath = finalPath + "/";
        }

        // Name and host are always required, username and password only when the login is not
        // anonymous. Each empty field blinks three times and a snackbar explains, and nothing is
        // sent to the server.
        if (displayName.equals("") || host.equals("") || (!anonymous && (username.equals("") || password.equals("")))) {
            if (displayName.equals("")) {
                AppUtils.blinkView(displayNameInput, 3);
            }

            if (host.equals("")) {
                AppUtils.blinkView(hostInput, 3);
            }

            if (username.equals("")) {
                AppUtils.blinkView(usernameInput, 3);
            }

            if (password.equals("")) {
                AppUtils.blinkView(passwordInput, 3);
            }

            Snackbar.make(view, getString(R.string.enter_required_fields), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return;
        }

        FtpConfig connectConfig = new FtpConfig(displayName, host, port, finalPath, anonymous, username, password, selectedColor, this);
        // The form is hidden behind the progress bar while connecting. showConnectionError
        // restores it on failure, and success finishes the activity.
        pageLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);

        Log.i("aaaa", "try");

        final String ftpPath = finalPath;

        // Connecting runs in two stages: LoginTask opens the session, then FtpChangeDirTask checks
        // that the normalised path can be entered. Only after both succeed is the row written.
        LoginTask loginTask = new LoginTask(connectConfig, new LoginTask.LoginListener() {
            @Override
            public void onSuccess(final FtpConfig ftpConnectConfig) {
                Log.i("aaaa", "onConnectionReady");
                final FtpConfig ftpConfig = ftpConnectConfig;

                FtpChangeDirTask changeDir = new FtpChangeDirTask(ftpConfig, ftpPath, new FtpChangeDirTask.ChangeDirListener() {
                    @Override
                    public void onSuccess() {
                        SQLiteDatabase database = databaseHelper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        values.put("ftp_name", displayName);
                        values.put("ftp_host", host);
                        values.put("ftp_port", port);
                        values.put("ftp_path", ftpPath);
                        values.put("ftp_anonymous", anonymous ? 1 : 0);
                        values.put("ftp_username", username);
                        values.put("ftp_password", password);
                        values.put("ftp_color", selectedColor);
                        // ftp_datetime records the save time as yyyy-MM-dd HH:mm:ss with
                        // Locale.US, so its digits do not depend on the device language.
                        values.put("ftp_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));

                        // ftpId decides between inserting a new row and updating the edited one.
                        if (ftpId == 0) {
                            database.insert("ftp", null, values);
                            messageHelper.showMessage(getString(R.string.saved), true);
                        } else {
                            database.update("ftp", values, "id_ftp=" + ftpId, null);
                            messageHelper.showMessage(getString(R.string.edited), true);
                        }

                        database.close();

                        // A disconnect task is created for the session opened above before the
                        // activity closes.
                        FtpDisconnectTask disconnectTask = new FtpDisconnectTask(ftpConfig);

                        SettingsStore.removeActivityState(ActServerEdit.this, "ActServerView");

                        finish();
                    }

                    @Override
                    public void onFailure() {
                        // The path could not be entered, so a disconnect task is created and a
                        // path-not-found error shown. The error is posted with runOnUiThread
                        // because it updates views.
                        FtpDisconnectTask disconnectTask = new FtpDisconnectTask(ftpConfig);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showConnectionError(getString(R.string.path_not_found));
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final String errorMessage) {
                Log.i("aaaa", "onConnectionFailed");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showConnectionError(errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Returns the form from its loading state and shows the error so the user can correct the
     * fields and save again. Nothing happens while isStarted() is false, leaving the views as they
     * are.
     */
    public void showConnectionError(String error) {
        if (!isStarted()) {
            return;
        }

        pageLayout.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);

        SimpleDialog.showMessage(this, error);
    }
}
