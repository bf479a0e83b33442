/*
 * Robolectric tests of the trip list in MainActivity, run against the test server. Trips are
 * created on the server with this instance's unique word in their titles, and a user signs in
 * through the app. The tests then drive search, the filter dialog, the country picker, the details
 * and actions dialogs and the row buttons. Each checks both what the list shows and what the
 * server holds afterwards. Helpers find a trip's row by its server id and open its dialogs. They
 * also hand the picker's result back to the main activity by hand, because the picker is built as
 * a separate activity.
 */
package es.valtalix.viajiliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8-11: the trip list, its filters and picker, trip details and actions, and row buttons. */
public class TripListJobsTest extends AppTestSupport {
    /**
     * This word is appended to every trip title the instance creates. The nanosecond suffix keeps
     * searches for it from matching trips made by other tests.
     */
    private final String word = "viaje" + System.nanoTime();
    /**
     * Records every text the status view shows after startAs, in order. Tests check this history
     * rather than the current text, because a status can be replaced before a poll sees it.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Holds the intent the main activity started for the picker. returnPicker must deliver the
     * result against this same intent.
     */
    private Intent pickerIntent;

    @Test
    public void tripListLoadsSearchesFiltersAndPullsToRefresh() throws Exception {
        // newUser gives {email, token}. Only Olga's token is needed here, because she owns the
        // trips and Luis browses them.
        String owner = newUser("Olga")[1];
        String cheap = trip(owner, "Playa barata", "España", 300, null);
        String dear = trip(owner, "Museos caros", "Italia", 900, null);
        signInNewUser("Luis");
        // Without a search the list can also hold other trips, so only containment is checked.
        assertTrue(ids().containsAll(List.of(cheap, dear)));

        type(R.id.input_search, word);
        click(R.id.button_search_apply);
        // Both trips carry the word, so the search keeps exactly these two. The trip created
        // later, dear, is expected first.
        waitUntil(() -> ids().equals(List.of(dear, cheap)));

        click(R.id.button_thread_filters);
        AlertDialog filters = latestDialog();
        assertEquals(word, ((TextView) filters.findViewById(R.id.filter_query)).getText().toString());
        ((EditText) filters.findViewById(R.id.filter_budget)).setText("500");
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a budget of 500, the 300 trip is kept and the 900 trip is dropped.
        waitUntil(() -> ids().equals(List.of(cheap)));

        click(R.id.button_thread_filters);
        // The neutral button resets the filters, including the search text, as the empty input
        // checked below shows.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Waiting for loading to end keeps the text check below from racing the reload.
        waitUntil(() -> !threadsLoading() && ids().containsAll(List.of(cheap, dear)));
        assertEquals("", text(R.id.input_search));

        String fresh = trip(owner, "Nieve nueva", "Francia", 100, null);
        SwipeRefreshLayout swipe = view(R.id.swipe_refresh);
        assertTrue(swipe.isEnabled());
        // SwipeRefreshLayout offers no getter for its listener. The private mListener field is
        // therefore read by reflection and fired directly, as a pull gesture would fire it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // This trip was created after the last load, so it only appears once the refresh has
        // reloaded the list.
        waitUntil(() -> ids().contains(fresh));
    }

    @Test
    public void countryPickerFiltersWithoutCaseOrAccentsAndItsPickFiltersTheList() throws Exception {
        String owner = newUser("Olga")[1];
        trip(owner, "Templos de Kioto", "Japón", 800, null);
        String mexico = trip(owner, "Pirámides mayas", "México", 800, null);
        signInNewUser("Luis");
        click(R.id.button_thread_filters);
        AlertDialog filters = latestDialog();
        TextView country = filters.findViewById(R.id.filter_country);

        // Tapping the country field starts the searchable picker for a result. openPicker then
        // builds that activity from the captured intent.
        SearchableSelectionActivity picker = openPicker(country);
        ListView options = picker.findViewById(R.id.list_selection_options);
        EditText search = picker.findViewById(R.id.input_selection_search);
        // Lower case without the accent still finds Japón. "MÉX" below, in upper case with the
        // accent, finds México, so matching ignores both case and accents.
        search.setText("japon");
        assertEquals(List.of("Japón"), items(options.getAdapter()));
        search.setText("zzz");
        // A query that matches nothing shows the empty-state text.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.text_selection_empty).getVisibility());
        search.setText("MÉX");
        assertEquals(List.of("México"), items(options.getAdapter()));
        options.performItemClick(null, 0, 0);
        // The pick only reaches the filter's country field once the result is handed back to the
        // main activity.
        returnPicker(picker);
        assertEquals("México", country.getText().toString());

        ((EditText) filters.findViewById(R.id.filter_query)).setText(word);
        // The word limits the list to this test's trips. The México country filter then leaves
        // only the Pirámides trip.
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ids().equals(List.of(mexico)));
    }

    @Test
    public void countryPickerCloseKeepsTheFieldAndClearEmptiesIt() throws Exception {
        signInNewUser("Luis");
        click(R.id.button_thread_filters);
        TextView country = latestDialog().findViewById(R.id.filter_country);
        SearchableSelectionActivity picker = openPicker(country);
        ListView options = picker.findViewById(R.id.list_selection_options);
        // Whichever option is listed first is picked, so the test does not depend on the order of
        // the country list.
        String first = (String) options.getAdapter().getItem(0);
        options.performItemClick(null, 0, 0);
        returnPicker(picker);
        assertEquals(first, country.getText().toString());

        picker = openPicker(country);
        // Close finishes the picker with RESULT_CANCELED. Handing that result back leaves the
        // earlier pick in the field.
        picker.findViewById(R.id.button_selection_close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        returnPicker(picker);
        assertEquals(first, country.getText().toString());

        picker = openPicker(country);
        // Clear finishes with RESULT_OK and an empty value. That resets the field to its hint text
        // and its tag to the empty string.
        picker.findViewById(R.id.button_selection_clear).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("", shadowOf(picker).getResultIntent()
            .getStringExtra(SearchableSelectionActivity.RESULT_SELECTED_VALUE));
        returnPicker(picker);
        assertEquals(string(R.string.filter_country_hint), country.getText().toString());
        assertEquals("", country.getTag());
    }

    @Test
    public void memberFavouritesUnfavouritesAndLeavesFromTheDetails() throws Exception {
        String trip = trip(newUser("Olga")[1], "Ruta verde", "Portugal", 400, null);
        String[] member = newUser("Marta");
        // Marta joins on the server before the app starts. Her details therefore show the actions
        // of a member who is not the creator: favourite at position 0 and leave at 1.
        call("POST", "/api/threads/" + trip + "/join", member[1], new JSONObject());
        startAs(member[0]);
        String memberId = server.user(member[0]).getString("id");

        AlertDialog details = openDetails(trip);
        assertTrue(((TextView) details.findViewById(R.id.detail_text)).getText().toString()
            .startsWith(server.thread(trip).getString("summary")));
        AlertDialog actions = actions(details);
        assertEquals(List.of(string(R.string.action_favorite), string(R.string.action_leave_thread)),
            items(actions.getListView().getAdapter()));
        chooseItem(0);
        waitForToast(string(R.string.favorite_added));
        // has reads favoriteUserIds from the server, so this checks the stored state and not just
        // the toast.
        assertTrue(has(trip, "favoriteUserIds", memberId));

        // The details are reopened so the menu is rebuilt from the new favourite state, which now
        // offers unfavourite at position 0.
        actions = actions(openDetails(trip));
        assertEquals(string(R.string.action_unfavorite), actions.getListView().getAdapter().getItem(0));
        chooseItem(0);
        waitForToast(string(R.string.favorite_removed));
        assertFalse(has(trip, "favoriteUserIds", memberId));

        actions(openDetails(trip));
        chooseItem(1);
        waitUntil(() -> statuses.contains(string(R.string.status_left_thread)) && !threadsLoading());
        assertFalse(has(trip, "participantIds", memberId));
    }

    @Test
    public void creatorCancelsOnlyWithAReasonOfTenCharacters() throws Exception {
        String[] owner = newUser("Olga");
        String trip = trip(owner[1], "Costa azul", "Francia", 400, null);
        startAs(owner[0]);
        AlertDialog actions = actions(openDetails(trip));
        // For the creator, position 1 of the menu is cancel rather than leave.
        assertEquals(string(R.string.action_cancel_thread), actions.getListView().getAdapter().getItem(1));
        chooseItem(1);
        // "Sin gente" has 9 characters, one short of the ten required, so the cancel is refused
        // and the trip stays open. "Sin plazas" below has exactly ten.
        answerPrompt("Sin gente");
        waitForToast(string(R.string.cancel_reason_error));
        assertEquals("open", server.thread(trip).getString("status"));

        actions(openDetails(trip));
        chooseItem(1);
        answerPrompt("Sin plazas");
        waitUntil(() -> statuses.contains(string(R.string.status_thread_cancelled)) && !threadsLoading());
        assertEquals("closed", server.thread(trip).getString("status"));
        // Once the trip is closed and the list has reloaded, the trip is expected to be gone from
        // the list.
        assertFalse(ids().contains(trip));
    }

    @Test
    public void creatorAppealsATripBlockedByThreeReports() throws Exception {
        String[] owner = newUser("Olga");
        String trip = trip(owner[1], "Isla bonita", "España", 400, null);
        // Three different users report the trip, which is enough for the server to mark it blocked
        // before the app starts.
        for (String name : new String[] {"Ana", "Bea", "Cris"}) {
            call("POST", "/api/reports", newUser(name)[1], new JSONObject()
                .put("targetType", "thread").put("targetId", trip).put("reason", "Contenido dudoso"));
        }
        assertEquals("blocked", server.thread(trip).getString("status"));
        startAs(owner[0]);
        AlertDialog actions = actions(openDetails(trip));
        // For its creator, a blocked trip offers an appeal at position 1 where cancel would
        // otherwise be.
        assertEquals(List.of(string(R.string.action_favorite), string(R.string.action_submit_appeal)),
            items(actions.getListView().getAdapter()));
        chooseItem(1);
        // This reason has 19 characters and is refused. The 20-character "Es un viaje legitimo"
        // below is accepted.
        answerPrompt("Es un viaje normal.");
        waitForToast(string(R.string.appeal_reason_error));

        actions(openDetails(trip));
        chooseItem(1);
        answerPrompt("Es un viaje legitimo");
        waitUntil(() -> statuses.contains(string(R.string.status_appeal_submitted)) && !threadsLoading());
    }

    @Test
    public void rowButtonsJoinLeaveListOffersAndOpenOrganizerLinks() throws Exception {
        // Passing a site gives the trip the organizer links site/vuelo and site/hotel. Passing
        // null leaves both empty.
        String trip = trip(newUser("Olga")[1], "Montaña alta", "Italia", 400, "https://example.com");
        String[] user = newUser("Eva");
        startAs(user[0]);
        String userId = server.user(user[0]).getString("id");

        // Each lookup renders the row again from the adapter, so after a reload it reflects the
        // trip's new state.
        Button join = button(trip, R.id.thread_button_join);
        assertTrue(join.isEnabled());
        assertEquals(string(R.string.action_join), join.getText().toString());
        join.performClick();
        waitUntil(() -> statuses.contains(string(R.string.status_joined_thread)) && !threadsLoading());
        assertTrue(has(trip, "participantIds", userId));
        join = button(trip, R.id.thread_button_join);
        // After joining, the same row button reads as leave, and clicking it again leaves the
        // trip.
        assertEquals(string(R.string.action_leave_thread), join.getText().toString());
        join.performClick();
        waitUntil(() -> statuses.contains(string(R.string.status_left_thread)) && !threadsLoading());
        assertFalse(has(trip, "participantIds", userId));

        // The previous dialog is kept so the wait below can tell when the offers dialog has
        // appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        button(trip, R.id.thread_button_offers).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        // Each offer row reads as its title, a middle dot and the host of its link.
        assertEquals(List.of("Vuelo del organizador · example.com", "Hotel del organizador · example.com"),
            items(latestDialog().getListView().getAdapter()));

        // The flight and hotel buttons each start an ACTION_VIEW intent whose data is the
        // organizer URL stored for the trip.
        for (int id : new int[] {R.id.thread_button_flight, R.id.thread_button_hotel}) {
            button(trip, id).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(server.thread(trip).getString(id == R.id.thread_button_flight
                ? "organizerFlightUrl" : "organizerHotelUrl"), opened.getDataString());
        }
    }

    @Test
    public void tripWithoutLinksHasNoOffersAndDisabledLinkButtons() throws Exception {
        String trip = trip(newUser("Olga")[1], "Lago quieto", "Portugal", 400, null);
        signInNewUser("Eva");
        // A trip created with a null site has empty organizer links, so both link buttons are
        // disabled and offers shows the empty toast.
        assertFalse(button(trip, R.id.thread_button_flight).isEnabled());
        assertFalse(button(trip, R.id.thread_button_hotel).isEnabled());
        button(trip, R.id.thread_button_offers).performClick();
        waitForToast(string(R.string.offers_empty));
    }

    /** A verified user made straight on the server: {email, session token}. */
    private String[] newUser(String name) throws Exception {
        String email = uniqueEmail(name);
        return new String[] {email, createVerifiedUser(name, email).getString("session_token")};
    }

    /** Creates a trip on the server whose title ends in this test's unique word; returns its id. */
    private String trip(String token, String name, String country, int budget, String site) throws Exception {
        // With no site, the organizer links are sent as empty strings rather than left out. Every
        // trip carries the single tag "grupo".
        return createTrip(token, tripBody(name + " " + word).put("country", country).put("city", "Centro")
            .put("category", "beach").put("budgetLevel", budget)
            .put("organizerFlightUrl", site == null ? "" : site + "/vuelo")
            .put("organizerHotelUrl", site == null ? "" : site + "/hotel")
            .put("tags", new JSONArray().put("grupo")));
    }

    /** Signs in through the app, recording every status text shown from then on. */
    private void startAs(String email) {
        launchWithLanguage();
        ((TextView) view(R.id.text_status)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Only the text after each change is recorded. The other two callbacks are required by
            // TextWatcher and do nothing.
            @Override public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
        signIn(email, PASSWORD);
    }

    private boolean has(String trip, String key, String userId) {
        // The id is matched with its quotes inside the array's JSON text, so an id such as u1 does
        // not match inside u12.
        return server.thread(trip).optJSONArray(key).toString().contains("\"" + userId + "\"");
    }

    private ListView list() {
        return view(R.id.list_threads);
    }

    private static List<Object> items(Adapter adapter) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) result.add(adapter.getItem(i));
        return result;
    }

    private List<String> ids() {
        List<String> result = new ArrayList<>();
        // Every list item is expected to be a ThreadItem, whose id field is the trip's server id.
        for (Object item : items(list().getAdapter())) result.add(((ThreadItem) item).id);
        return result;
    }

    private Button button(String trip, int id) {
        // Without a convertView, getView builds a fresh row for the trip's position. The button is
        // then looked up inside that row.
        return list().getAdapter().getView(ids().indexOf(trip), null, list()).findViewById(id);
    }

    private AlertDialog openDetails(String trip) {
        int position = ids().indexOf(trip);
        // A click on the row's position with a null view stands in for a tap. Idling then lets the
        // details dialog show.
        list().performItemClick(null, position, position);
        idle();
        return latestDialog();
    }

    private AlertDialog actions(AlertDialog details) {
        details.findViewById(R.id.detail_button_actions).performClick();
        idle();
        return latestDialog();
    }

    private SearchableSelectionActivity openPicker(TextView field) {
        field.performClick();
        // The wait covers a start that may only be recorded after the click returns.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Unlike the peek above, this call takes the recorded start off the shadow's queue.
        pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SearchableSelectionActivity.class, pickerIntent).setup().get();
    }

    private void returnPicker(SearchableSelectionActivity picker) {
        // The picker must have finished before its result is handed back.
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and data to the main activity as the answer to the
        // saved request intent.
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }
}
