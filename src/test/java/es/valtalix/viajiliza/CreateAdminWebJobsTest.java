/*
 * Tests cover the trip-creation dialog, the owner-only admin dialog and EmbeddedWebActivity, all
 * against the backend replacement. The form field is the shared state: openForm sets it, and set,
 * pick, pickDate and publishExpecting all act on it. pick builds SearchableSelectionActivity
 * itself from the intent MainActivity started, taps an option and hands the result back. The admin
 * helpers open the dialog, then move through nested dialogs by list position and find users and
 * trips by substring with indexOf. Outcomes are checked on the server's stored records rather than
 * only in the UI.
 */
package es.valtalix.viajiliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 (create a trip), 17 (owner's admin tools) and 18 (embedded web page). */
public class CreateAdminWebJobsTest extends AppTestSupport {
    /**
     * The owner account; the admin button appears for it and not for an ordinary user.
     */
    private static final String OWNER = "owner@viajiliza.example";
    /**
     * The origin the web activity loads from and sets cookies for.
     */
    private static final String BASE = "http://127.0.0.1:18787";
    /**
     * The create-trip dialog of the current test, set by openForm.
     */
    private AlertDialog form;

    @Test
    public void createTripFormPublishesEverythingEntered() throws Exception {
        signInNewUser("cris");
        String title = "Ruta atlántica " + System.nanoTime();
        openForm(title, "Costa portuguesa con escapada a Niza");
        pick(R.id.create_country, "Portugal");
        // Country and airport set the main destination; the picker fields below, with the add
        // button, add a second one.
        pick(R.id.create_destination_airport, "Lisboa-Humberto Delgado (LIS)");
        pick(R.id.create_destination_country_picker, "Francia");
        pick(R.id.create_destination_airport_picker, "Niza-Costa Azul (NCE)");
        form.findViewById(R.id.create_destination_add_button).performClick();
        // month is 0-based, so 4 is May: 2030-05-10.
        pickDate(R.id.create_start_date, 2030, 4, 10);
        pickDate(R.id.create_end_date, 2030, 4, 12);
        // Day 2 is 2030-05-11, one day after the picked start; the day options depend on the dates
        // set above.
        pick(R.id.create_itinerary_day, "Dia 2 (2030-05-11)");
        set(R.id.create_itinerary_time, "10:30");
        set(R.id.create_itinerary_title, "Paseo por Alfama");
        form.findViewById(R.id.create_itinerary_add_button).performClick();
        set(R.id.create_checklist_item, "Crema solar");
        form.findViewById(R.id.create_checklist_add_button).performClick();
        ((CheckBox) form.findViewById(R.id.create_share_all_hotels)).setChecked(true);

        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done when the dialog has closed and the title appears in the trip list.
        waitUntil(() -> !form.isShowing() && listed(title));

        JSONObject trip = stored(title);
        assertEquals("Portugal", trip.getString("country"));
        // The main destination comes first, then the added one.
        assertEquals(json(List.of("Portugal", "Francia")), trip.getJSONArray("destinationCountries").toString());
        assertEquals(json(List.of("Lisboa-Humberto Delgado (LIS)", "Niza-Costa Azul (NCE)")),
            trip.getJSONArray("destinationAirports").toString());
        assertEquals("2030-05-10", trip.getString("startDate"));
        assertEquals("2030-05-12", trip.getString("endDate"));
        JSONObject entry = trip.getJSONArray("itinerary").getJSONObject(0);
        assertEquals("Dia 2 (2030-05-11) 10:30 Paseo por Alfama",
            entry.getString("day") + " " + entry.getString("time") + " " + entry.getString("title"));
        // "Pasaporte/DNI" is already in the form's checklist, so the added item comes second.
        assertEquals(json(List.of("Pasaporte/DNI", "Crema solar")), trip.getJSONArray("packingChecklist").toString());
        JSONObject sharing = trip.getJSONObject("sharingPreferences");
        assertTrue(sharing.getBoolean("shareAllHotels"));
        // Only the hotels box was ticked; flights stay false.
        assertFalse(sharing.getBoolean("shareAllFlights"));
        // Index 1 of byCountry is the second destination.
        assertEquals("Francia", sharing.getJSONArray("byCountry").getJSONObject(1).getString("country"));
    }

    @Test
    public void createTripFormRefusesBrokenRulesAndSendsNothing() throws Exception {
        signInNewUser("dani");
        String title = "Viaje rechazado " + System.nanoTime();
        openForm(title, "Muy corto");
        // The summary "Muy corto" fails first; each later publish fails on the next rule in turn.
        publishExpecting(R.string.create_validation_error);
        set(R.id.create_summary, "Un resumen suficientemente largo");
        publishExpecting(R.string.create_country_airport_required);
        pick(R.id.create_country, "Japón");
        pick(R.id.create_destination_airport, "Osaka-Kansai (KIX)");
        // The start date the form already shows, reused below to make the dates valid again.
        String start = ((TextView) form.findViewById(R.id.create_start_date)).getText().toString();
        set(R.id.create_end_date, "2000-01-01");
        publishExpecting(R.string.create_dates_validation_error);
        set(R.id.create_end_date, start);
        set(R.id.create_min_group, "5");
        set(R.id.create_max_group, "3");
        // Minimum 5 above maximum 3 is refused.
        publishExpecting(R.string.create_group_validation_error);

        assertTrue(form.isShowing());
        // None of the refused publishes reached the server.
        assertNull(stored(title));
    }

    @Test
    public void onlyTheOwnerModeratesUsersAndTripsFromTheAdminDialog() throws Exception {
        String target = uniqueEmail("objetivo");
        createVerifiedUser("Objetivo", target);
        // The organiser's token creates both trips directly on the server.
        String token = createVerifiedUser("Organiza", uniqueEmail("organiza")).getString("session_token");
        String kept = "Moderado " + System.nanoTime();
        String gone = "Borrado " + System.nanoTime();
        String keptId = createTrip(token, tripBody(kept));
        String goneId = createTrip(token, tripBody(gone));

        signInNewUser("normal");
        assertEquals(View.GONE, view(R.id.button_admin).getVisibility());
        click(R.id.button_logout);
        // Creates the owner account only when the server lacks it.
        if (server.user(OWNER) == null) createVerifiedUser("Owner", OWNER);
        signIn(OWNER, PASSWORD);
        assertEquals(View.VISIBLE, view(R.id.button_admin).getVisibility());

        // Option 0 toggles the ban, so the same choice first bans and then unbans.
        userAction(target, 0); // ban
        confirm();
        waitForStatus(R.string.admin_status_done);
        assertFalse(server.user(target).isNull("bannedAt"));
        userAction(target, 0); // unban
        confirm();
        waitForStatus(R.string.admin_status_done);
        assertTrue(server.user(target).isNull("bannedAt"));
        userAction(target, 1); // password reset
        waitForStatus(R.string.admin_reset_password_sent, target);
        // The admin reset made the server issue a code for the target.
        assertTrue(server.lastCode(target) != null);
        userAction(target, 2); // delete
        // Reason 5 opens a dialog asking for a custom title and message.
        chooseItem(5); // other reason: custom notification
        AlertDialog custom = latestDialog();
        // Submitting it empty gives a toast and leaves the dialog open.
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.admin_custom_message_required), ShadowToast.getTextOfLatestToast());
        assertTrue(custom.isShowing());
        // The custom view holds the title input first and the message input second.
        ViewGroup fields = (ViewGroup) customView(custom);
        ((EditText) fields.getChildAt(0)).setText("Cuenta eliminada");
        ((EditText) fields.getChildAt(1)).setText("Hemos eliminado tu cuenta por fraude.");
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStatus(R.string.admin_status_done);
        assertNull(server.user(target));

        // Closed trips leave the active list the dialog shows, so close comes last.
        String[] statuses = {"closed", "suspended", "open"};
        for (int option : new int[] {1, 2, 0}) {
            tripAction(kept, option);
            confirm();
            waitForStatus(R.string.admin_status_done);
            assertEquals(statuses[option], server.thread(keptId).getString("status"));
        }
        tripAction(gone, 3); // delete, with a default reason
        // Picks the first default reason before confirming.
        chooseItem(0);
        confirm();
        waitForStatus(R.string.admin_status_done);
        assertNull(server.thread(goneId));
    }

    @Test
    public void embeddedWebLoadsWithCookiesReturnsNativeForTripsAndNeedsASession() throws Exception {
        signInNewUser("web");
        String token = new SessionStore(activity).getSessionToken();

        EmbeddedWebActivity web = web("/ayuda", token);
        WebView page = web.findViewById(R.id.embedded_web_view);
        // The page URL is the base joined with the path.
        assertEquals(BASE + "/ayuda", shadowOf(page).getLastLoadedUrl());
        // A failed load: WebView reports the error, then the page as finished.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_INTERNET_DISCONNECTED", BASE + "/ayuda");
        // The error view must be visible after an error followed by the finished callback.
        shadowOf(page).getWebViewClient().onPageFinished(page, BASE + "/ayuda");
        assertEquals(View.VISIBLE, web.findViewById(R.id.embedded_web_error).getVisibility());
        // The cookies are marked Secure, so the cookie store only returns them for https.
        String cookies = CookieManager.getInstance().getCookie(BASE.replace("http:", "https:"));
        assertTrue(cookies, cookies.contains("viajiliza_session=" + token) && cookies.contains("viajiliza_language=es"));

        // A path under /viajes/ starts MainActivity and finishes the web activity.
        web = web("/viajes/", token);
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());

        // Without a token, the activity shows the login-required error.
        TextView error = web("/perfil", null).findViewById(R.id.embedded_web_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(string(R.string.error_login_required), error.getText().toString());
    }

    private EmbeddedWebActivity web(String path, String token) {
        // Path, session token and language travel as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmbeddedWebActivity.class)
            .putExtra(EmbeddedWebActivity.EXTRA_PATH, path).putExtra(EmbeddedWebActivity.EXTRA_SESSION_TOKEN, token)
            .putExtra(EmbeddedWebActivity.EXTRA_LANGUAGE_CODE, "es");
        return Robolectric.buildActivity(EmbeddedWebActivity.class, intent).setup().get();
    }

    private void openForm(String title, String summary) {
        click(R.id.button_create_thread);
        form = latestDialog();
        set(R.id.create_title, title);
        set(R.id.create_summary, summary);
        set(R.id.create_route_plan, "Salida en tren, tres noches en la costa y vuelta por el interior");
    }

    private void set(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Taps a form field that opens the picker screen, picks the label there and hands the result back. */
    private void pick(int fieldId, String label) {
        form.findViewById(fieldId).performClick();
        // A one-slot array lets the lambda hand the polled intent out.
        IntentForResult[] started = new IntentForResult[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // The picker is built here from the started intent and is not started by MainActivity's
        // own call.
        SearchableSelectionActivity picker =
            Robolectric.buildActivity(SearchableSelectionActivity.class, started[0].intent).setup().get();
        ListView options = picker.findViewById(R.id.list_selection_options);
        // Matches by substring of the option's text; the assertion fails the test when the label
        // is absent.
        int at = indexOf(options.getAdapter(), label);
        assertTrue(label + " not offered", at >= 0);
        options.performItemClick(null, at, at);
        // Delivers the picker's result intent to MainActivity as if the picker had finished.
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
    }

    /** month is 0-based, as DatePickerDialog takes it. */
    private void pickDate(int fieldId, int year, int month, int day) {
        form.findViewById(fieldId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the date and confirms it through the positive button, as a user tap would.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void publishExpecting(int resId) {
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Compares against the latest toast; publish refusals report through toasts.
        assertEquals(string(resId), ShadowToast.getTextOfLatestToast());
    }

    private boolean listed(String title) {
        Adapter threads = ((ListView) view(R.id.list_threads)).getAdapter();
        for (int i = 0; i < threads.getCount(); i++) {
            // Items are ThreadItem, matched on exact title.
            if (((ThreadItem) threads.getItem(i)).title.equals(title)) return true;
        }
        return false;
    }

    private JSONObject stored(String title) {
        // Linear search over the stored trips; null when none has the title.
        for (JSONObject trip : server.threads()) if (trip.optString("title").equals(title)) return trip;
        return null;
    }

    private static String json(List<String> values) {
        return new JSONArray(values).toString();
    }

    private void userAction(String email, int option) {
        click(R.id.button_admin);
        chooseItem(0);
        ListView users = (ListView) customView(latestDialog());
        int[] at = new int[1];
        // The user list fills after a server reply, so it is polled; entries hold the email
        // between line breaks.
        waitUntil(() -> (at[0] = indexOf(users.getAdapter(), "\n" + email + "\n")) >= 0);
        users.performItemClick(null, at[0], at[0]);
        idle();
        chooseItem(option);
    }

    private void tripAction(String title, int option) {
        click(R.id.button_admin);
        chooseItem(1);
        ListView trips = latestDialog().getListView();
        // Trip entries start with the title followed by a line break.
        int at = indexOf(trips.getAdapter(), title + "\n");
        assertTrue(title + " not listed", at >= 0);
        trips.performItemClick(null, at, at);
        idle();
        chooseItem(option);
    }

    private void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View customView(AlertDialog dialog) {
        // The first child of the dialog's custom container is the view the dialog set.
        return ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    private static int indexOf(Adapter adapter, String part) {
        // Matches the first item whose String.valueOf contains the text; -1 when none does.
        for (int i = 0; i < adapter.getCount(); i++) if (String.valueOf(adapter.getItem(i)).contains(part)) return i;
        return -1;
    }
}
