package net.zalvodex.codeeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * A WebView that hosts the code editor page shipped in assets/codeview. The page defines the
 * functions the activity calls with loadUrl("javascript:..."): grabCode(), undo(), redo(),
 * selectRange() and the selection.* actions. grabCode hands the text to the bridge the activity
 * registers as "JSInterface".
 */
public class CodeView extends WebView {

    private static final String PAGE = "file:///android_asset/codeview/editor.html";

    /**
     * The text for the page, already escaped for a JavaScript string literal, kept until the page
     * reports that it is ready.
     */
    private String pendingCode = null;
    private boolean pageReady = false;

    public CodeView(Context context) {
        super(context);
        init();
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // The page calls CodeView.onReady() once its editor exists; the activity sets its own
        // WebViewClient, so the page itself reports the end of loading.
        addJavascriptInterface(new PageBridge(), "CodeView");
    }

    /**
     * Loads the editor page for a language ("javascript", "text", "html", ...), which the page
     * shows as its mode.
     */
    public void buildTemplate(String language) {
        pageReady = false;
        loadUrl(PAGE + "?lang=" + Uri.encode(language));
    }

    /**
     * Puts the text into the editor. The text must already be escaped with
     * StringEscapeUtils.escapeEcmaScript (AppUtils.readFileAsText does that), because it is placed
     * as is inside a single-quoted JavaScript string. Before the page is ready it is kept and set
     * when the page reports ready.
     */
    public void setCode(String code) {
        pendingCode = code;
        if (pageReady) {
            sendCode();
        }
    }

    private void sendCode() {
        if (pendingCode == null) {
            return;
        }
        String script = "setCode('" + pendingCode + "');";
        pendingCode = null;
        // evaluateJavascript passes the script unchanged; a "javascript:" URL would decode any
        // "%xx" in the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * Called by the page from its JavaScript thread; the WebView is touched on the UI thread only.
     */
    class PageBridge {
        @JavascriptInterface
        public void onReady() {
            post(new Runnable() {
                @Override
                public void run() {
                    pageReady = true;
                    sendCode();
                }
            });
        }
    }
}
