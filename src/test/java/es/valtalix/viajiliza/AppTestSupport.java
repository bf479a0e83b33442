/*
 * A base class for the Robolectric tests sets up the harness, with helpers that move the app's UI
 * and helpers that prepare server state. A new backend replacement is installed before each test,
 * and the app locale is cleared after it. MainActivity is started with launch or
 * launchWithLanguage, and activity stays null until then; status() allows that, but view, string
 * and the typing helpers need a launched activity. idle only runs queued main-looper work. Replies
 * to the app's requests arrive from another thread, so waitUntil alternates idle with short sleeps
 * until a condition holds or ten seconds pass. call and the helpers built on it send HTTP straight
 * to the server, so accounts and trips can exist before the UI is touched.
 */
package es.valtalix.viajiliza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import es.valtalix.viajiliza.backend.BackendServer;
import es.valtalix.viajiliza.host.HostHarness;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity under Robolectric against the backend replacement, and drives it as a user
 * would: taps, typing, dialogs and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Shared across tests; together with nanoTime it keeps addresses distinct.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    /**
     * Password given to every account that createVerifiedUser makes.
     */
    protected static final String PASSWORD = "secreto123";

    protected BackendServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startHost() {
        // Assigned before any launch, so the activity and the helpers use the same server.
        server = HostHarness.install();
    }

    @After
    public void resetLocales() {
        // Clears the per-app locale so a language chosen in one test does not carry into the next.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    /** A new address for each call, so tests never share accounts. */
    protected static String uniqueEmail(String name) {
        // For example, the first call with "rosa" yields "rosa1." followed by the nanoTime and the
        // fixed domain.
        return name + SEQUENCE.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Stores Spanish as the chosen language, as the language gate does, then starts the app. */
    protected MainActivity launchWithLanguage() {
        // Saved before launch so that the activity finds a language when it is created.
        new SessionStore(RuntimeEnvironment.getApplication()).saveLanguage("es");
        return launch();
    }

    /** Registers and verifies an account straight on the server, then signs in through the app. */
    protected String signInNewUser(String name) throws Exception {
        String email = uniqueEmail(name);
        createVerifiedUser(name, email);
        signIn(email, PASSWORD);
        return email;
    }

    protected void signIn(String email, String password) {
        // Launches only when no activity exists yet, so the helper works before or after a launch.
        if (activity == null) launchWithLanguage();
        type(R.id.input_email, email);
        type(R.id.input_password, password);
        click(R.id.button_login);
        // Done once the session panel is visible and the progress indicator is hidden.
        waitUntil(() -> view(R.id.panel_session).getVisibility() == View.VISIBLE
            && !threadsLoading());
    }

    protected boolean threadsLoading() {
        return view(R.id.progress_loading).getVisibility() == View.VISIBLE;
    }

    protected JSONObject createVerifiedUser(String name, String email) throws Exception {
        // Registers, then verifies with the code the server recorded. Either step failing, for
        // example on an address already taken, throws from call.
        call("POST", "/api/auth/register", null,
            new JSONObject().put("displayName", name).put("email", email).put("password", PASSWORD));
        return call("POST", "/api/auth/verify-email", null,
            new JSONObject().put("email", email).put("code", server.lastCode(email)));
    }

    /** A trip the create form would accept, starting in two months; callers add or change fields. */
    protected static JSONObject tripBody(String title) throws Exception {
        // Relative to today so the start stays in the future; the end is four days after the
        // start.
        LocalDate start = LocalDate.now().plusMonths(2);
        return new JSONObject().put("title", title).put("country", "España").put("city", "Madrid")
            .put("summary", "Viaje en grupo con gente tranquila y maja.")
            .put("routePlan", "Salida por la mañana, visitas guiadas y cena juntos cada noche.")
            .put("startDate", start.toString()).put("endDate", start.plusDays(4).toString())
            .put("minGroupSize", 2).put("maxGroupSize", 6).put("category", "culture")
            .put("budgetLevel", 600).put("travelCoordination", "none");
    }

    /** Creates a trip straight on the server as the token's user; returns its id. */
    protected static String createTrip(String token, JSONObject body) throws Exception {
        // The response nests the new trip under "thread".
        return call("POST", "/api/threads", token, body).getJSONObject("thread").getString("id");
    }

    /** Calls the backend replacement directly, for the state a test starts from. */
    protected static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        // The backend replacement is reached on a fixed local port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18787" + path).openConnection();
        connection.setRequestMethod(method);
        // A null token sends no Authorization header.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // Output is enabled only when there is a body, and before getOutputStream is called.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the reply.
        int status = connection.getResponseCode();
        // For 4xx and 5xx the body is in the error stream; getInputStream would throw instead.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // For example, a 409 fails with "409 " followed by the response body.
            if (status >= 400) throw new IllegalStateException(status + " " + text);
            // An empty success body becomes an empty JSONObject rather than a parse error.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the app's network calls run on a worker. */
    protected void waitUntil(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // The failure message carries the status line, which usually shows what the app last
            // reported.
            if (System.currentTimeMillis() > deadline) fail("timed out; status: " + status());
            try {
                // The sleep gives the worker threads time; an interrupt is re-flagged and fails
                // the test.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    protected void waitForStatus(int resId, Object... args) {
        // Resolved once, before polling.
        String expected = activity.getString(resId, args);
        waitUntil(() -> expected.equals(status()));
    }

    protected void waitForToast(String expected) {
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected String status() {
        return activity == null ? "" : ((TextView) activity.findViewById(R.id.text_status)).getText().toString();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be an androidx AlertDialog; any other kind fails the cast, and
        // null passes through.
        return (AlertDialog) dialog;
    }

    /** Taps an entry of the latest dialog's list. */
    protected void chooseItem(int which) {
        // Uses the index as both position and id.
        latestDialog().getListView().performItemClick(null, which, which);
        idle();
    }

    /** Types into the latest dialog's text box and taps its positive button. */
    protected void answerPrompt(String text) {
        AlertDialog prompt = latestDialog();
        // Searches the whole window depth-first, so it works when the text box is nested inside a
        // custom layout.
        firstEditText(prompt.getWindow().getDecorView()).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText edit) return edit;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        // Null when the subtree holds no EditText.
        return null;
    }

    protected String string(int resId, Object... args) {
        // Resolved with the activity's resources, so the strings are in the language the activity
        // runs in.
        return activity.getString(resId, args);
    }
}
