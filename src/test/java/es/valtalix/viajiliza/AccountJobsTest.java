/*
 * Robolectric tests drive MainActivity's account flows against the backend replacement: restoring
 * a stored session (online, offline and rejected), password sign-in, registration with a mailed
 * code and resend cooldown, password reset, Google sign-in, sign-out and the form checks made
 * before any request. Each test sets up its accounts either directly on the server through
 * createVerifiedUser or through the app's own dialogs. It then checks the status line, panel
 * visibility, the latest toast and what SessionStore holds. The private helpers at the end work
 * together: verifyDialog and resetDialog wait until a newer dialog replaces the one they
 * submitted, submit fills fields in id order and taps the positive button, and passCooldown moves
 * the server clock and the main looper together.
 */
package es.valtalix.viajiliza;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import es.valtalix.viajiliza.host.HostHarness;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestSupport {
    /**
     * Field ids in the order submit fills them, so values passed with REGISTER must be name,
     * email, password, repeat.
     */
    private static final int[] REGISTER = {R.id.register_display_name, R.id.register_email,
        R.id.register_password, R.id.register_password_repeat};
    /**
     * Reset dialog fields in fill order: code, new password, repeated password.
     */
    private static final int[] RESET = {R.id.reset_code, R.id.reset_new_password, R.id.reset_repeat_password};
    /**
     * Accepted as a new password; the validation tests pair it against the seven-character
     * "corta12", which is refused.
     */
    private static final String NEW_PASSWORD = "nueva12345";

    @Test
    public void restoresAStoredSessionKeepsItOfflineAndEndsARejectedOne() throws Exception {
        String email = uniqueEmail("rosa");
        // createVerifiedUser returns the verify-email response, whose session_token is a live
        // server session.
        String token = createVerifiedUser("Rosa", email).getString("session_token");
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        // The stored name "Antiguo" differs from the server's "Rosa"; the summary check below
        // expects "Rosa", so the name shown after restore comes from the server, not from the
        // store.
        store.saveSession(token, "Antiguo", email, "user");
        launchWithLanguage();
        waitForTrips();
        assertEquals(VISIBLE, view(R.id.panel_session).getVisibility());
        assertEquals(string(R.string.session_summary, "Rosa", email), text(R.id.text_session_summary));

        // Ends the first activity and stops the server so that the next launch restores with no
        // backend reachable.
        controller.pause().stop().destroy();
        server.stop();
        launch();
        // Waits until loading stops and the restoring status has been replaced; the token must
        // still be stored after the unreachable restore.
        waitUntil(() -> !threadsLoading() && !status().equals(string(R.string.status_restoring_session)));
        assertEquals(token, store.getSessionToken());
        assertEquals(VISIBLE, view(R.id.panel_session).getVisibility());

        controller.pause().stop().destroy();
        // install returns a new server, and it is assigned to the shared field so later helpers
        // talk to it.
        server = HostHarness.install();
        // A token the server does not know: the restore is rejected, the login panel returns and
        // the stored token becomes "".
        store.saveSession("bogus", "Rosa", email, "user");
        launch();
        waitForStatus(R.string.status_session_expired);
        assertEquals(VISIBLE, view(R.id.panel_login).getVisibility());
        assertEquals(GONE, view(R.id.panel_session).getVisibility());
        assertEquals("", store.getSessionToken());
    }

    @Test
    public void signsInWithPasswordAfterMissingFieldsAndAWrongPassword() throws Exception {
        launchWithLanguage();
        // Both inputs are empty here, so the missing-fields toast is expected.
        click(R.id.button_login);
        assertEquals(string(R.string.login_missing_fields), ShadowToast.getTextOfLatestToast());

        String email = uniqueEmail("luis");
        createVerifiedUser("Luis", email);
        type(R.id.input_email, email);
        type(R.id.input_password, "incorrecta1");
        click(R.id.button_login);
        // The wrong-password message is compared as literal text; it appears both as a toast and
        // on the status line.
        waitForToast("Correo o contraseña incorrectos.");
        assertEquals("Correo o contraseña incorrectos.", status());
        assertEquals(VISIBLE, view(R.id.panel_login).getVisibility());

        // signIn waits for the session panel and the end of loading; waitForTrips then waits for
        // the loaded-trips status.
        signIn(email, PASSWORD);
        waitForTrips();
        assertEquals(string(R.string.session_summary, "Luis", email), text(R.id.text_session_summary));
    }

    @Test
    public void registersResendsAfterTheCooldownAndVerifiesTheMailedCode() {
        launchWithLanguage();
        String email = uniqueEmail("eva");
        AlertDialog verify = verifyDialog("Eva", email);
        // lastCode is the code the server issued for this address; the app shows it in a
        // development toast.
        String first = server.lastCode(email);
        assertEquals(string(R.string.register_dev_code, first), ShadowToast.getTextOfLatestToast());
        Button resend = verify.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Resend stays disabled while the server's wait runs.
        assertFalse(resend.isEnabled());

        passCooldown();
        assertTrue(resend.isEnabled());
        resend.performClick();
        waitForStatus(R.string.code_resend_sent);
        String code = server.lastCode(email);
        // A resend issues a different code, and the button label restarts at the full 01:00 wait.
        assertNotEquals(first, code);
        assertEquals(string(R.string.code_resend_wait, "01:00"), resend.getText().toString());

        submit(verify, new int[] {R.id.verify_code}, code);
        waitForTrips();
        assertFalse(verify.isShowing());
        assertEquals(string(R.string.session_summary, "Eva", email), text(R.id.text_session_summary));
    }

    @Test
    public void resetsAForgottenPasswordAndSignsInWithTheNewOne() throws Exception {
        String email = uniqueEmail("ines");
        createVerifiedUser("Ines", email);
        launchWithLanguage();
        // The code was issued when the forgot dialog asked for a reset, so it is read only after
        // resetDialog returns.
        submit(resetDialog(email), RESET, server.lastCode(email), NEW_PASSWORD, NEW_PASSWORD);
        waitForStatus(R.string.reset_password_success);
        assertEquals(string(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        // After a successful reset the login email input is filled with the address.
        assertEquals(email, text(R.id.input_email));

        signIn(email, NEW_PASSWORD);
        assertEquals(string(R.string.session_summary, "Ines", email), text(R.id.text_session_summary));
    }

    @Test
    public void googleSignInSignsInWithTheAccountsIdToken() {
        launchWithLanguage();
        String email = uniqueEmail("gala");
        // The token's middle segment is the unpadded base64url of this JSON, carrying the email
        // and name the app shows; the outer segments are fixed strings.
        String payload = "{\"email\":\"" + email + "\",\"name\":\"Gala\"}";
        String jwt = "e30." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        // Writes the account's fields with SafeParcelWriter and reads them back through CREATOR,
        // which yields a GoogleSignInAccount without running the real sign-in.
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 2, "g1", false);
        SafeParcelWriter.writeString(parcel, 3, jwt, false);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        // Expiry in epoch seconds, one hour (3600 s) from now.
        SafeParcelWriter.writeLong(parcel, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeString(parcel, 9, "g1", false);
        SafeParcelWriter.writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Rewinds the parcel; without it createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);

        // answerGoogle returns this intent as the result of the sign-in activity the app started.
        answerGoogle(Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
            .putExtra("googleSignInAccount", account));
        waitForTrips();
        assertEquals(string(R.string.session_summary, "Gala", email), text(R.id.text_session_summary));
    }

    @Test
    public void cancelledGoogleSignInSaysSo() {
        launchWithLanguage();
        // A cancelled result with a failure status; the app reports cancellation and stays on the
        // login panel.
        answerGoogle(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(string(R.string.status_google_cancelled), status());
        assertEquals(VISIBLE, view(R.id.panel_login).getVisibility());
    }

    @Test
    public void signOutEndsTheSessionAndKeepsTheLanguage() throws Exception {
        signInNewUser("Teo");
        waitForTrips();
        click(R.id.button_logout);
        SessionStore store = new SessionStore(activity);
        assertEquals("", store.getSessionToken());
        // The language code survives logout even though the token is cleared.
        assertEquals("es", store.getLanguageCode());
        assertEquals(VISIBLE, view(R.id.panel_login).getVisibility());
        assertEquals(GONE, view(R.id.panel_session).getVisibility());
        assertEquals(string(R.string.status_logged_out), status());
    }

    @Test
    public void registerChecksNamePasswordLengthAndRepeatBeforeCallingTheServer() {
        launchWithLanguage();
        String email = uniqueEmail("val");
        click(R.id.button_register);
        AlertDialog dialog = latestDialog();
        // A one-letter name padded with spaces is refused, like the short password and the
        // mismatch below.
        submit(dialog, REGISTER, " A ", email, PASSWORD, PASSWORD);
        expectToast(R.string.register_validation_error);
        // Seven-character password, refused with the same validation message.
        submit(dialog, REGISTER, "Ana", email, "corta12", "corta12");
        expectToast(R.string.register_validation_error);
        submit(dialog, REGISTER, "Ana", email, PASSWORD, PASSWORD + "x");
        expectToast(R.string.register_password_mismatch);
        // All three attempts leave the dialog open, and the server has no account for the address.
        assertTrue(dialog.isShowing());
        assertNull(server.user(email));
    }

    @Test
    public void codesNeedSixCharactersAndResetNeedsALongRepeatedPassword() {
        launchWithLanguage();
        String email = uniqueEmail("cody");
        AlertDialog verify = verifyDialog("Cody", email);
        // Five and then seven characters are both refused, so a code must be exactly six.
        submit(verify, new int[] {R.id.verify_code}, "12345");
        expectToast(R.string.verify_validation_error);
        submit(verify, new int[] {R.id.verify_code}, "1234567");
        expectToast(R.string.verify_validation_error);
        // Dismissed so that resetDialog's wait for a newer dialog starts from the forgot dialog.
        verify.dismiss();

        AlertDialog reset = resetDialog(email);
        String code = server.lastCode(email);
        submit(reset, RESET, "12345", NEW_PASSWORD, NEW_PASSWORD);
        expectToast(R.string.reset_password_validation_error);
        submit(reset, RESET, code, "corta12", "corta12");
        expectToast(R.string.reset_password_validation_error);
        // Repeat differs from the new password, which gives the mismatch message.
        submit(reset, RESET, code, NEW_PASSWORD, PASSWORD);
        expectToast(R.string.reset_password_mismatch);
        assertTrue(reset.isShowing());
    }

    @Test
    public void resendCountsDownInMinutesAndSecondsThenShowsTheLockInHours() throws Exception {
        String email = uniqueEmail("tina");
        createVerifiedUser("Tina", email);
        launchWithLanguage();
        Button resend = resetDialog(email).getButton(AlertDialog.BUTTON_NEUTRAL);
        // The server asks for 60 s before another code, and locks the address for an hour after
        // its third resend.
        assertEquals(string(R.string.code_resend_wait, "01:00"), resend.getText().toString());
        // 45 s of looper time: 60 − 45 leaves "00:15".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(string(R.string.code_resend_wait, "00:15"), resend.getText().toString());
        // Each round waits out the cooldown, taps resend and waits until the button disables
        // again; after the third resend the label shows the lock instead of a countdown.
        for (int resends = 0; resends < 3; resends++) {
            passCooldown();
            resend.performClick();
            waitUntil(() -> !resend.isEnabled());
        }
        // The hour lock is shown as "1h 00m".
        assertEquals(string(R.string.code_resend_locked, "1h 00m"), resend.getText().toString());
    }

    /** Lets the server's resend wait pass, on its clock and on the app's. */
    private void passCooldown() {
        // Both clocks move 60 s; moving only one would leave either the server refusing the resend
        // or the button still disabled.
        server.advanceClock(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    private void waitForTrips() {
        // The expected status embeds the list's current count, so it matches only once the loaded
        // status reflects the list as shown.
        waitUntil(() -> status().equals(string(R.string.status_threads_loaded,
            ((ListView) view(R.id.list_threads)).getCount())));
    }

    private void submit(AlertDialog dialog, int[] ids, String... values) {
        // values[i] goes into ids[i]; values needs at least ids.length entries, or indexing
        // throws.
        for (int i = 0; i < ids.length; i++) ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the tap posted; replies from the server need waitUntil.
        idle();
    }

    private void expectToast(int resId) {
        assertEquals(string(resId), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts so that the next expectToast cannot match this one.
        ShadowToast.reset();
    }

    private AlertDialog verifyDialog(String name, String email) {
        click(R.id.button_register);
        AlertDialog register = latestDialog();
        submit(register, REGISTER, name, email, PASSWORD, PASSWORD);
        // Compares by identity: a successful registration opens the verify dialog, which becomes
        // the latest one.
        waitUntil(() -> latestDialog() != register);
        return latestDialog();
    }

    private AlertDialog resetDialog(String email) {
        click(R.id.button_forgot_password);
        AlertDialog forgot = latestDialog();
        ((EditText) ((ViewGroup) forgot.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(email);
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> latestDialog() != forgot);
        return latestDialog();
    }

    private void answerGoogle(int resultCode, Intent data) {
        click(R.id.button_google_login);
        ShadowActivity host = shadowOf(activity);
        // peek polls without consuming; get then takes the started intent.
        waitUntil(() -> host.peekNextStartedActivityForResult() != null);
        Intent signIn = host.getNextStartedActivityForResult().intent;
        assertTrue(signIn.getComponent().getClassName().endsWith("SignInHubActivity"));
        // Delivers the result to the activity as if the sign-in screen had finished.
        host.receiveResult(signIn, resultCode, data);
        idle();
    }
}
