/*
 * Gates the app behind the password settings stored under "cfg_password". Each resume shows a
 * fingerprint screen when the "fingerprint" flag is true and the helper reports a sensor, and a
 * password form otherwise. Three routes unlock it: a matching typed password in doLogin, a
 * matching security answer in the question dialog, or a fingerprint success callback. All three
 * end in completeLogin. The fingerprint helper is rebuilt in onResume and stopped in onPause, so
 * it listens only while the screen is in the foreground.
 */
package net.zalvodex.easyftp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import net.zalvodex.easyftp.utils.FingerprintHelper;
import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.SimpleDialog;
import net.zalvodex.easyftp.utils.StatusBarActivity;
import net.zalvodex.icomoon.IcomoonButton;

public class ActLogin extends StatusBarActivity implements FingerprintHelper.FailureListener, FingerprintHelper.SuccessListener {
    /**
     * Points at this activity so the anonymous dialog callback in showSecurityQuestionWindow can
     * pass it as the message context, where a bare this would be the callback object.
     */
    private ActLogin loginActivity;

    private MessageHelper messageHelper = null;
    private FingerprintHelper fingerprintHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageHelper = new MessageHelper(getApplicationContext());
        loginActivity = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        final JsonObject passObject = SettingsStore.getSettingsObject("cfg_password", getApplicationContext());
        // A fresh helper is built on every resume, and onPause stops this instance. Since onResume
        // comes before every onPause, the field is set by then.
        fingerprintHelper = new FingerprintHelper(this);
        // Both checks must pass. A saved flag with no usable sensor falls through to the password
        // form below.
        if (passObject.has("fingerprint") && passObject.get("fingerprint").getAsBoolean()) {
            if (fingerprintHelper.isFingerprintAvailable()) {
                setContentView(R.layout.act_login_fingerprint);

                final Button btnSecurityQuestion = (Button) findViewById(R.id.btn_security_question);

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                setTitle(R.string.app_name);

                // The listeners are attached before listening starts, so any result is routed to
                // onSuccess or onFailure.
                fingerprintHelper.setSuccessListener(this);
                fingerprintHelper.setFailureListener(this);
                fingerprintHelper.startListening();

                // The question button stays hidden unless a non-blank question is saved.
                // showSecurityQuestionWindow relies on this, since it reads the last character of
                // the question.
                if (passObject.has("security_question")) {
                    if (!passObject.get("security_question").getAsString().trim().equals("")) {
                        btnSecurityQuestion.setVisibility(View.VISIBLE);
                    }
                }

                // Returning here skips the setup below: the hidden-keyboard mode, the numeric mask
                // and the keyboard-hiding scroll listener, which apply only to the password form.
                return;
            }
        }

        setContentView(R.layout.act_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_name);

        // Keeps the soft keyboard closed when the form opens, until the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        IcomoonButton btnSecurityQuestion = (IcomoonButton) findViewById(R.id.btn_security_question);
        if (passObject.has("security_question")) {
            if (!passObject.get("security_question").getAsString().trim().equals("")) {
                btnSecurityQuestion.setVisibility(View.VISIBLE);
            }
        }

        applyNumericPasswordMask();

        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
        // A touch on the scroll area hides the keyboard only while the password field has focus.
        // Both branches return false, so the ScrollView still handles the touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edtPassword = (EditText) findViewById(R.id.edt_password);
                if (!edtPassword.hasFocus()) {
                    return false;
                }

                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                return false;
            }
        });
    }

    /**
     * Switches the password field to a masked numeric keypad when the stored password is all
     * digits. For example, "4821" matches \d+, while "48a1" or an empty value does not and keeps
     * the layout's input type. Nothing changes when no password is saved.
     */
    private void applyNumericPasswordMask() {
        JsonObject passObject = SettingsStore.getSettingsObject("cfg_password", getApplicationContext());
        if (!passObject.has("password")) {
            return;
        }

        String passValue = passObject.get("password").getAsString();
        if (passValue.matches("\\d+")) {
            EditText edtPassword = (EditText) findViewById(R.id.edt_password);
            edtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Whitespace-only input counts as missing. The comparison with the stored password, however,
     * is exact and untrimmed, so " 1234" does not match "1234".
     */
    public void doLogin(View view) {
        EditText edtPassword = (EditText) findViewById(R.id.edt_password);
        if (edtPassword.getText().toString().trim().equals("")) {
            SimpleDialog.showMessage(this, getString(R.string.missing_password));
            return;
        }

        JsonObject passObject = SettingsStore.getSettingsObject("cfg_password", getApplicationContext());

        if (!edtPassword.getText().toString().equals(passObject.get("password").getAsString())) {
            SimpleDialog.showMessage(this, getString(R.string.password_incorrect));
            return;
        }

        completeLogin();
    }

    /**
     * Clears the password-required flag and finishes. RESULT_OK is set only when the caller passed
     * the "started_for_result" extra, as the splash screen does when it launches this screen with
     * request code 1.
     */
    public void completeLogin() {
        SettingsStore.setPasswordRequired(false, getApplicationContext());
        if (getIntent().hasExtra("started_for_result")) {
            setResult(Activity.RESULT_OK, new Intent());
        }
        finish();
    }

    public void showSecurityQuestionWindow(View view) {
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgView = inflater.inflate(R.layout.dlg_login_security_question, null);

        LinearLayout dlgParentView = (LinearLayout) dlgView.findViewById(R.id.dlg_parent_view);
        dlgParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        TextView txtSecurityQuestion = (TextView) dlgView.findViewById(R.id.txt_security_question);

        JsonObject passObject = SettingsStore.getSettingsObject("cfg_password", getApplicationContext());
        String securityQuestion = passObject.get("security_question").getAsString().trim();
        // Appends a question mark when the text does not already end with one, so "First pet"
        // becomes "First pet?".
        if (!securityQuestion.substring(securityQuestion.length() - 1).equals("?")) {
            securityQuestion += "?";
        }
        txtSecurityQuestion.setText(securityQuestion);

        new MaterialStyledDialog.Builder(view.getContext())
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.question_white_100)
                .setCustomView(dlgView, 20, 20, 20, 20)
                .setPositiveText(R.string.login)
                .setNegativeText(R.string.cancel)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText edtSecurityAnswer = (EditText) dialog.getCustomView().findViewById(R.id.edt_security_answer);
                        // Both the stored and the typed answer are trimmed, but the match is
                        // case-sensitive: "rex " matches "rex", while "Rex" does not.
                        String answer = SettingsStore.getSettingsObject("cfg_password", getApplicationContext()).get("security_answer").getAsString().trim();

                        if (!edtSecurityAnswer.getText().toString().trim().equals(answer)) {
                            // A wrong answer shows a message and returns before dismiss and
                            // completeLogin, so the login does not complete.
                            SimpleDialog.showMessage(loginActivity, getString(R.string.security_answer_incorrect));
                            return;
                        }

                        dialog.dismiss();
                        completeLogin();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();

        fingerprintHelper.stopListening();
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the application's confirmExit instead of the default behaviour of
        // finishing this screen.
        App application = (App) getApplication();
        application.confirmExit();
    }

    @Override
    public void onFailure() {
        // A failed fingerprint read only shows a message and does not leave the screen.
        messageHelper.showMessage(getString(R.string.fingerprint_unlock_error));
    }

    @Override
    public void onSuccess() {
        // A recognised fingerprint unlocks exactly as a correct password does.
        completeLogin();
    }
}
