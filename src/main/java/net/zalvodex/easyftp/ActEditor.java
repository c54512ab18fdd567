/*
 * Opens a local file, or a local copy of a file fetched from an FTP server, in a WebView-hosted
 * code editor, saves the edits, and for non-local files uploads the saved copy back. The editor is
 * built on the first onResume, after onStart has created the static network monitor that saveFile
 * reads later. Save runs the page's grabCode(); the page returns the text through
 * JsBridge.grabCode, whose dialog leads to saveFile or confirmExit. saveFile always writes the
 * file first; editor type 2 stops there, while other types check connectivity and the storage
 * limit, then log in and upload. Selection buttons and back presses send small JavaScript calls to
 * the page.
 */
package net.zalvodex.easyftp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.codeeditor.CodeView;
import net.zalvodex.codeeditor.keyboard.KeyboardWatcher;
import net.zalvodex.easyftp.ftp.FtpDisconnectTask;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpTransfer;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.Constants.Interruptions;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.NetworkMonitor;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.SimpleDialog;
import net.zalvodex.easyftp.utils.StatusBarActivity;
import net.zalvodex.icomoon.IcomoonButton;

/**
 * Editor activity whose editorType, read from the "type" extra, decides whether saving ends with
 * the local write (type 2) or goes on to an FTP upload.
 */
public class ActEditor extends StatusBarActivity {


    /**
     * Created in onStart, stopped in onPause and started again in onResume. saveFile reads its
     * hasInternet flag before any upload, so it must exist before a save runs.
     */
    private static NetworkMonitor networkMonitor;


    private MessageHelper toaster = null; // Message helper class.
    /**
     * Decides in saveFile whether filePath is written through the SD card document helper or
     * through a plain PrintWriter.
     */
    private SdCardStorage storage;
    /**
     * Remote target folder used as the upload's "folder_to" and as the subtitle for non-local
     * editors; it stays empty unless "ftp_folder_to" is passed.
     */
    public  String folderTo;
    /**
     * subtitlePath keeps the full, unshortened path so that subtitleFor can rebuild the subtitle
     * after each rotation.
     */
    private String fileName, extension, filePath, subtitlePath = "";

    // Receives the editor code from javascript
    JsBridge jsBridge;

    // Interface used when you need to call from Java -> JavaScript
    CodeView codeView;

    /**
     * Identifies the server to log in to in saveFile; it defaults to 0 when the "id_ftp" extra is
     * missing.
     */
    public int ftpId;
    /**
     * 2 means local-only saving; 1 also deletes the file at filePath when leaving through
     * confirmExit.
     */
    private int editorType;

    // State Variables
    public boolean keyboardVisible = false;
    /**
     * Selection toolbar shown by a double tap or long click and hidden by back or the cancel
     * action.
     */
    public LinearLayout actionButtons;

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        ((App) this.getApplication()).resumeLock(this);
        // onPause stops the monitor, so a resume without a stop starts it again.
        if (networkMonitor.receiver == null) {
            networkMonitor.startListening();
        }
        // The views are built on the first resume only: a later one keeps the page and the
        // unsaved edits in it.
        if (codeView != null) {
            return;
        }
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.act_editor);
        /** Find Toolbar and assign button click listeners */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The listeners read the codeView field only when clicked, so it may still be null while
        // they are bound.
        bindToolbar(toolbar);
        setSupportActionBar(toolbar);

        actionButtons = (LinearLayout) this.findViewById(R.id.action_buttons);
        storage = new SdCardStorage(this);

        /** get extras passed from activity that started this editor */
        /** Type determines whether it is a local editor or ftp editor */
        editorType = getIntent().getIntExtra("type", 2);
        fileName = getIntent().getStringExtra("name");
        filePath = getIntent().getStringExtra("ab_path");
        // The "extension" extra must be present, because the language switch below calls
        // toLowerCase on it.
        extension = getIntent().getStringExtra("extension");
        ftpId = getIntent().getIntExtra("id_ftp", 0);
        folderTo = "";

        /** target folder exists only for files browsed from ftp and not local storage */
        if (getIntent().hasExtra("ftp_folder_to")) {
            folderTo = getIntent().getStringExtra("ftp_folder_to");
        }

        /** sets the title of the window */
        this.setTitle(fileName);

        /** sets the subtitle of the window */
        subtitlePath = "";
        // Type 2 shows the folder that holds the local file; other types show the remote folder
        // instead.
        if (editorType == 2) {
            subtitlePath = AppUtils.getParentPath(filePath, "/");
        } else {
            subtitlePath = folderTo;
        }
        // The subtitle is formatted for the orientation in force right now, shortened in portrait.
        this.getSupportActionBar().setSubtitle(subtitleFor(this.getResources().getConfiguration()));

        /** Register a listener to watch for keyboard visibility */
        KeyboardWatcher.register(this, new KeyboardWatcher.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                // While the soft keyboard is shown, showSoftKeyboard and onBackPressed do nothing.
                keyboardVisible = isVisible;
            }
        });

        // Built before the read below, which already uses it to report a read failure.
        toaster = new MessageHelper(getApplicationContext()); // message helper

        String language;

        // Map the file extension to an editor language
        switch (extension.toLowerCase()) {
            case "js":
                language = "javascript";
                break;
            case "txt":
                language = "text";
                break;
            default:
                language = extension.toLowerCase();
        }

        // fetch the contents of the sent file
        String code = "";
        // If the read fails the editor closes, so that no save can overwrite the file with an
        // empty page.
        try {
            code = AppUtils.readFileAsText(new File(filePath));
        } catch (Exception e) {
            toaster.show(e.getMessage());
            finish();
            return;
        }

        // webview that hosts the code editor
        codeView = (CodeView) this.findViewById(R.id.code_view);

        // A double tap runs the page's selectRange() and opens the selection toolbar.
        final GestureDetector gestureDetector = new GestureDetector(
                this,
                new GestureDetector.SimpleOnGestureListener() {
                    public boolean onDoubleTap(MotionEvent e) {
                        codeView.loadUrl("javascript:selectRange()");
                        actionButtons.setVisibility(LinearLayout.VISIBLE);
                        return true;
                    }
                }
        );
        codeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The detector's result is returned, so touches it does not consume still reach
                // the WebView for normal scrolling and typing.
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        // A long click also starts the selection, like a double tap
        codeView.setLongClickable(true);
        codeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // disable native context menu
                codeView.loadUrl("javascript:selectRange()");
                actionButtons.setVisibility(LinearLayout.VISIBLE);
                // Returning true marks the long click as handled so no default long-click action
                // follows.
                return true;
            }
        });

        // Bridge Class to call Java methods from webview
        jsBridge = new JsBridge(this);
        // The name "JSInterface" is what page scripts use to reach grabCode, so it must not change
        // on only one side.
        codeView.addJavascriptInterface(jsBridge, "JSInterface");
        // Set up progress bar and webview visibility
        final ProgressBar bar = (ProgressBar)findViewById(R.id.prg_loading);
        // The editor stays hidden behind the progress bar while the page loads and is shown once
        // loading finishes.
        codeView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                codeView.setVisibility(View.GONE);
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                bar.setVisibility(View.GONE);
                codeView.setVisibility(View.VISIBLE);
            }
        });

        /** load the editor template and the code */
        codeView.buildTemplate(language);
        codeView.setCode(code);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // A new monitor replaces the static one on each start; its callbacks do nothing, and only
        // its hasInternet flag is read, in saveFile.
        networkMonitor = new NetworkMonitor(this, new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkConnected(int type) {

            }

            @Override
            public void onInternetReachable(int type) {

            }

            @Override
            public void onNetworkLost() {

            }
        });
        networkMonitor.startListening();
    }

    @Override
    public void onPause(){
        super.onPause();
        ((App) this.getApplication()).onBackgrounded();
        // Paired with the receiver check in onResume, which starts listening again.
        networkMonitor.stopListening();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only calls the superclass; the views are built in onResume instead.
        super.onCreate(savedInstanceState);
    }

    // Helper function to summon the soft keyboard for the given view
    public void showSoftKeyboard(View view) {
        if(!keyboardVisible) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The view is focused first because the input method attaches to the focused view.
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Rebuilds the subtitle from the stored full path, so rotating back to landscape shows the
        // whole path again.
        getSupportActionBar().setSubtitle(subtitleFor(newConfig));
    }

    /**
     * Portrait shortens the path, and landscape or any other orientation value keeps the full
     * subtitlePath it starts from.
     */
    private String subtitleFor(Configuration newConfig) {

        String formattedPath = subtitlePath;

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            formattedPath = shortenPath(subtitlePath);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            formattedPath = subtitlePath;
        }
        return formattedPath;
    }

    /**
     * Paths over 41 characters keep their first and last 18 with " ... " between them, giving
     * exactly 41; a 60-character path loses its middle 24 characters, and a path of 41 or fewer is
     * returned unchanged.
     */
    private String shortenPath(String filePath) {
        int maxLength = 41;
        if (filePath.length() > maxLength) {
            filePath = filePath.substring(0, 18) + " ... " + filePath.substring(filePath.length() - 18);
        }
        return filePath;
    }

    /**
     * Holds the activity as its context so that the dialogs it builds belong to the editor window.
     */
    class JsBridge {
        private Context context;
        JsBridge(Context c) { context = c; }

        @JavascriptInterface
        public void grabCode(final String code) {

            String exit = getString(R.string.exit);

            Spannable spannable = new SpannableString(exit);
            // The span covers the whole "exit" label, showing it in red to set it apart from the
            // two save choices.
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_upload)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The array order fixes the indexes handled below: 0 saves, 1 saves and closes, 2 asks
            // to exit without saving.
            CharSequence[] choices = new CharSequence[]{getString(R.string.save), getString(R.string.save_exit), spannable};
            final MaterialDialog.Builder choiceDialog = new MaterialDialog.Builder(context)
                    .title(R.string.choose_action)
                    .items(choices)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            dialog.dismiss();
                            switch (which) {
                                case 0:
                                    saveFile(code, false, context);
                                    break;
                                case 1:
                                    saveFile(code, true, context);
                                    break;
                                case 2:
                                    confirmExit(context);
                                    break;
                            }
                        }
                    })
                    .neutralText(R.string.cancel)
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    });
            // The page calls this on the WebView's bridge thread; the dialog is shown on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    choiceDialog.show();
                }
            });
        }
    }

    /**
     * Writes code to filePath, then for non-local editors uploads it; finish closes the editor
     * after a successful local save or, for uploads, once the disconnect step ends, and context
     * hosts any dialogs.
     */
    public void saveFile(final String code, final boolean finish, final Context context) {

        PrintWriter out = null;
        try {
            if(storage.isOnSdCard(filePath)){
                // SD card files are written as UTF-8 through the document helper stream with
                // auto-flush; other paths use a plain PrintWriter with the platform default
                // charset.
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(storage.getDocumentHelper().openOutputStream(filePath, "w"), "UTF-8")), true);
            }else{
                out = new PrintWriter(filePath);
            }
            // println appends a line separator after the code on every save.
            out.println(code);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SimpleDialog.showMessage(context, e.getMessage());
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            SimpleDialog.showMessage(context, e.getMessage());
            return;
        } finally {
            // A file that cannot be opened is reported above, and neither the success toast nor
            // the upload follows.
            if (out != null) {
                out.close();
            }
        }

        // For local files the write above is the whole save, so the editor can close and report
        // success at once.
        if (editorType == 2) {
            if (finish) finish();
            toaster.show(getString(R.string.edited));
            return;
        }

        // The file has already been written locally, so a missing connection loses only the
        // upload, not the edit.
        if (!networkMonitor.hasInternet) {
            SimpleDialog.showMessage(context, getString(R.string.intenet_connection_required));
            return;
        }

        // The size is measured after the write, so it is the size of the text just saved.
        long storageLimit = SettingsStore.getStorageLimit(context);
        long fileSize = new File(filePath).length();

        /** stop if the file exceeds the storage limit and the unlock is not enabled */
        if (storageLimit < fileSize && !SettingsStore.isUnlockEnabled(context)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogContent = inflater.inflate(R.layout.dlg_simple_text, null);
            TextView message = (TextView) dialogContent.findViewById(R.id.text);
            // The message shows the file's formatted size next to the formatted limit it exceeds.
            message.setText(getString(R.string.neab,
                    AppUtils.formatFileSize((long) new File(this.filePath).length()),
                    AppUtils.formatFileSize(SettingsStore.getStorageLimit(context))));
            new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                    .setHeaderColor(R.color.yellow_warning)
                    .setIcon(R.drawable.warning_white_100)
                    .setCustomView(dialogContent, 20, 20, 20, 20)
                    .setPositiveText(R.string.upgrade)
                    .setNeutralText(R.string.cancel)
                    .setCancelable(false)
                    .autoDismiss(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            AppUtils.openUpgradePage(dialog.getContext());
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // Describes the upload for FtpTransfer: target folder, local path, size in bytes and
        // extension.
        JsonObject data = new JsonObject();
        data.addProperty("folder_to", folderTo);
        data.addProperty("file_path", filePath);
        data.addProperty("file_size", new File(filePath).length());
        data.addProperty("file_extension", AppUtils.getFileExtension(new File(filePath)));
        // The dialog cannot be cancelled; it is dismissed by the login failure, transfer error,
        // space change or disconnect callbacks below.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                .title(R.string.preparing_transfer)
                .content(getString(R.string.preparing_upload))
                .progress(false, 1, true)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .autoDismiss(false)
                .show();

        final FtpConfig ftpSession = new FtpConfig(ftpId, context);
        new LoginTask(ftpSession, new LoginTask.LoginListener() {
            @Override
            public void onSuccess(final FtpConfig session) {
                new FtpTransfer(session, data, Interruptions.InterruptionCodes.UPLOAD, new FtpTransfer.TransferListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(JsonObject data) {
                        // Reads the "percentage" value of each progress update as an integer.
                        progressDialog.setProgress(data.get("percentage").getAsInt());
                    }

                    @Override
                    public void onSpaceChanged(Long space) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(final FtpTransfer.TransferResult transferState, String file, FtpConfig ftpSession) {
                        // The dialog is dismissed here, but the message is posted to the UI
                        // thread.
                        progressDialog.dismiss();
                        // This runs on the transfer's thread; the message is shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SimpleDialog.showMessage(context, transferState.errorMessage);
                            }
                        });
                    }

                    @Override
                    public void onComplete(JsonObject status, final FtpConfig ftpSession) {
                        // After the upload, the session is disconnected, and both outcomes close
                        // the progress dialog.
                        new FtpDisconnectTask(ftpSession, new FtpDisconnectTask.DisconnectListener() {
                            @Override
                            public void onSuccess() {
                                progressDialog.dismiss();
                                if(finish){
                                    // When closing, the local copy at filePath is deleted before
                                    // the editor finishes.
                                    File tempFile = new File(filePath);
                                    tempFile.delete();
                                    finish();
                                }
                                // Success is reported only when the disconnect also succeeds; a
                                // disconnect error skips this message.
                                toaster.show(getString(R.string.edited));
                            }

                            @Override
                            public void onError(String message) {
                                // A failed disconnect after a completed upload still closes the
                                // editor when requested, but shows no message.
                                progressDialog.dismiss();
                                if(finish){
                                    File tempFile = new File(filePath);
                                    tempFile.delete();
                                    finish();
                                }
                            }
                        });
                    }
                }).start();
            }
            @Override
            public void onFailure(String message) {
                progressDialog.dismiss();
                // A failed login keeps the local write and shows the login error message.
                SimpleDialog.showMessage(context, message);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Inhibit working on back press while keyboard is visible
        if(!keyboardVisible) {
            // The first back press closes the selection toolbar and cancels the page selection; a
            // later one asks to leave.
            if (actionButtons.getVisibility() == LinearLayout.VISIBLE) {
                // CAB is shown so hide it
                actionButtons.setVisibility(LinearLayout.GONE);
                codeView.loadUrl("javascript:selection.cancel();");
            } else {
                // Ask before leaving the editor
                KeyboardWatcher.unregisterAll();
                // The keyboard watchers are unregistered even if the dialog is cancelled.
                confirmExit(this);
            }
        }
    }

    /**
     * Asks before leaving without saving; confirming with type 1 deletes the file at filePath,
     * while any other type keeps it.
     */
    public void confirmExit(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogContent = inflater.inflate(R.layout.dlg_simple_text, null);
        TextView message = (TextView) dialogContent.findViewById(R.id.text);
        message.setText(getString(R.string.confirm_exit_without_save));
        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                .setHeaderColor(R.color.yellow_warning)
                .setIcon(R.drawable.warning_white_100)
                .setCustomView(dialogContent, 20, 20, 20, 20)
                .setPositiveText(android.R.string.yes)
                .setNeutralText(R.string.cancel)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Only type 1 removes the file; type 2 leaves the user's local file in
                        // place.
                        if(editorType == 1){
                            File tempFile = new File(filePath);
                            tempFile.delete();
                        }
                        finish();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void bindToolbar(Toolbar toolbar){

        IcomoonButton btnSave = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save only runs the page's grabCode(); the save dialog opens later, when the page
                // calls JsBridge.grabCode with the text.
                codeView.loadUrl("javascript:grabCode()");
            }
        });

        IcomoonButton btnUndo = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_undo);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                codeView.loadUrl("javascript:undo()");
            }
        });

        IcomoonButton btnRedo = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_redo);
        btnRedo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                codeView.loadUrl("javascript:redo()");
            }
        });
    }

    /**
     * Maps a selection button's id to a call on the page's selection object; only cancel also
     * hides the toolbar.
     */
    public void editorActionButtonClicked(View v) {
        String method = "";
        switch (v.getId()) {
            case R.id.btn_action_cancel:
                actionButtons.setVisibility(LinearLayout.GONE);
                method = "javascript:selection.cancel();";
                break;
            case R.id.btn_action_copy:
                method = "javascript:selection.copy();";
                break;
            case R.id.btn_action_cut:
                method = "javascript:selection.cut();";
                break;
            case R.id.btn_action_down:
                method = "javascript:selection.down();";
                break;
            case R.id.btn_action_left:
                method = "javascript:selection.left();";
                break;
            case R.id.btn_action_paste:
                method = "javascript:selection.paste();";
                break;
            case R.id.btn_action_right:
                method = "javascript:selection.right();";
                break;
            case R.id.btn_action_select_all:
                method = "javascript:selection.selectAll();";
                break;
            case R.id.btn_action_select_line:
                method = "javascript:selection.selectLine();";
                break;
            case R.id.btn_action_up:
                method = "javascript:selection.up();";
                break;
        }
        // Any other id leaves method empty, so nothing is sent to the page.
        if (!method.equals("")) {
            codeView.loadUrl(method);
        }
    }
}
