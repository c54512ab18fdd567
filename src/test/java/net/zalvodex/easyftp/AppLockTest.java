/*
 * Drives the app lock under Robolectric: setting a password or fingerprint from the settings
 * dialog, locking again after time in the background, and the cold start through ActSplash and
 * ActLogin. It also covers each way ActLogin lets the user in or refuses. Most tests write the
 * lock straight into SettingsStore under cfg_password as a JSON object and then build the activity
 * that reads it. Idling the main looper stands in for time passing. latestDialog, latestMessage
 * and ok act on the dialogs and messages the screens show.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.latestMessage;
import static net.zalvodex.easyftp.UserActions.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.icomoon.IcomoonButtonToggle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Hardware present with one enrolled finger, so the app offers fingerprint unlock.
     */
    private ShadowFingerprintManager sensorWithFinger() {
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    /**
     * Writes the lock in the shape the settings dialog saves; the relock test below needs 10
     * seconds in the background, not 5, with this delay of 10.
     */
    private void lock(boolean fingerprint, String password, String question, String answer) {
        JsonObject lock = new JsonObject();
        lock.addProperty("fingerprint", fingerprint);
        lock.addProperty("password", password);
        lock.addProperty("security_question", question);
        lock.addProperty("security_answer", answer);
        lock.addProperty("delay", 10);
        SettingsStore.putSettingsObject("cfg_password", lock, app);
    }

    private static void login(ActLogin login, String password) {
        EditText field = login.findViewById(R.id.edt_password);
        field.setText(password);
        ViewGroup form = (ViewGroup) field.getParent();
        // Clicks the view that follows the field in its parent, the button beside it; the idle
        // then runs the check.
        form.getChildAt(form.indexOfChild(field) + 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordDialogKeepsTheLockWhenBothEntriesMatch() {
        sensorWithFinger();
        ActSettings settings = SettingsTest.open();
        // Row 9 opens the lock dialog; with a finger enrolled, it shows the fingerprint option.
        SettingsTest.tap(settings, 9);
        MaterialDialog dialog = latestDialog();
        View form = dialog.getCustomView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.linear_fingerprint).getVisibility());
        ((EditText) form.findViewById(R.id.edt_password)).setText("1234");
        ((EditText) form.findViewById(R.id.edt_password_confirm)).setText("1243");
        // Entries that differ give password_not_match, and nothing is saved.
        ok(dialog);
        assertEquals(settings.getString(R.string.password_not_match), latestMessage());
        assertFalse(SettingsStore.getSettingsObject("cfg_password", app).has("password"));

        ((EditText) form.findViewById(R.id.edt_password_confirm)).setText("1234");
        ((EditText) form.findViewById(R.id.edt_security_question)).setText("First pet");
        ((EditText) form.findViewById(R.id.edt_security_answer)).setText("Rex");
        ((SeekBar) form.findViewById(R.id.seekbar_password)).setProgress(20);
        // The saved form: fingerprint stays false, and seekbar progress 20 is stored as delay 30.
        ok(dialog);
        assertEquals("{\"fingerprint\":false,\"password\":\"1234\",\"security_question\":\"First pet\",\"security_answer\":\"Rex\",\"delay\":30}",
                SettingsStore.getSettingsObject("cfg_password", app).toString());
        assertEquals(1, SettingsTest.row(settings, 9).getPosition());

        SettingsTest.tap(settings, 9);
        form = latestDialog().getCustomView();
        ((IcomoonButtonToggle) form.findViewById(R.id.ckb_fingerprint)).setChecked(true);
        assertEquals(View.GONE, form.findViewById(R.id.linear_password).getVisibility());
        ok(latestDialog());
        assertTrue(SettingsStore.getSettingsObject("cfg_password", app).get("fingerprint").getAsBoolean());
    }

    @Test
    public void backgroundForTheDelayOpensLoginWhichWantsTheRightPassword() {
        lock(false, "1234", "", "");
        ActivityController<ActSettings> screen = Robolectric.buildActivity(ActSettings.class).setup();
        // 5 seconds away is under the delay, so resuming opens no login.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.resume();
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.pause();
        // 10 seconds away reaches the delay, so resuming starts ActLogin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        screen.resume();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), next.getComponent().getClassName());

        ActLogin login = Robolectric.buildActivity(ActLogin.class, next).setup().get();
        // An empty password gives missing_password; a wrong one gives password_incorrect and keeps
        // the screen open.
        login(login, "");
        assertEquals(login.getString(R.string.missing_password), latestMessage());
        login(login, "4321");
        assertEquals(login.getString(R.string.password_incorrect), latestMessage());
        assertFalse(login.isFinishing());
        // The right password closes the login and clears the need for one.
        login(login, "1234");
        assertTrue(login.isFinishing());
        assertFalse(SettingsStore.isPasswordRequired(app));
    }

    @Test
    public void coldStartWithAPasswordGoesThroughLoginToMain() {
        lock(false, "1234", "", "");
        ActivityController<ActSplash> splash = Robolectric.buildActivity(ActSplash.class).setup();
        // With a password set, the splash asks ActLogin for a result instead of going straight on.
        ShadowActivity.IntentForResult asked = shadowOf(splash.get()).getNextStartedActivityForResult();
        assertEquals(ActLogin.class.getName(), asked.intent.getComponent().getClassName());

        ActLogin login = Robolectric.buildActivity(ActLogin.class, asked.intent).setup().get();
        login(login, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Hands the login's OK result back to the splash; ActMain only shows up in the started
        // list after the one-second idle.
        shadowOf(splash.get()).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ActMain.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheLoginAtColdStartLeavesTheSplash() {
        lock(false, "1234", "", "");
        ActivityController<ActSplash> splash = Robolectric.buildActivity(ActSplash.class).setup();
        ShadowActivity.IntentForResult asked = shadowOf(splash.get()).getNextStartedActivityForResult();

        // A cancelled login, as when the user leaves it, makes the splash finish.
        shadowOf(splash.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void aPasswordOfDigitsWithAPointCanBeTyped() {
        lock(false, "12.5", "", "");
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        EditText field = login.findViewById(R.id.edt_password);
        // Types through key events so the field's input rules apply; a field that takes digits
        // only would drop the point.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("12.5".toCharArray())) {
            field.dispatchKeyEvent(key);
        }
        assertEquals("12.5", field.getText().toString());
    }

    @Test
    public void securityAnswerOpensTheAppAndAWrongOneIsRefused() {
        lock(false, "1234", "First pet", "Rex");
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        View button = login.findViewById(R.id.btn_security_question);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        MaterialDialog question = latestDialog();
        // The stored question is shown with a question mark added.
        assertEquals("First pet?", ((TextView) question.getCustomView().findViewById(R.id.txt_security_question)).getText().toString());
        EditText answer = question.getCustomView().findViewById(R.id.edt_security_answer);
        answer.setText("Tom");
        ok(question);
        assertEquals(login.getString(R.string.security_answer_incorrect), latestMessage());
        assertFalse(login.isFinishing());
        // Spaces around the answer are ignored, so " Rex " matches.
        answer.setText(" Rex ");
        ok(question);
        assertTrue(login.isFinishing());
    }

    @Test
    public void recognisedFingerOpensTheApp() {
        ShadowFingerprintManager sensor = sensorWithFinger();
        lock(true, "", "", "");
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        // A fingerprint-only lock shows no password field.
        assertNull(login.findViewById(R.id.edt_password));
        // A failed read shows a toast and keeps the login open; a recognised finger then closes
        // it.
        sensor.authenticationFails();
        assertEquals(login.getString(R.string.fingerprint_unlock_error), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        sensor.authenticationSucceeds();
        assertTrue(login.isFinishing());
    }

    @Test
    public void backInLoginAsksTwiceBeforeLeaving() {
        lock(false, "1234", "", "");
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        // The first back press only warns with a toast and starts nothing; the second sends the
        // user to the home screen.
        login.onBackPressed();
        assertEquals(login.getString(R.string.leave_application_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        login.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
