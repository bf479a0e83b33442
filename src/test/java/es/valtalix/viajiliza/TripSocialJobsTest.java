/*
 * Robolectric tests of the social features reached from the trip list: chat, reporting by long
 * press, recommendations and the user panel. Each test signs in a new user and creates trips
 * through the API with a unique Tag word. It then narrows the list to one trip through the search
 * box and opens dialogs from there. Finally it checks list rows, status texts, toasts and what the
 * API returns.
 */
package es.valtalix.viajiliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 12-15: chat, reports, recommendations and the user's panel, each from the trip list. */
public class TripSocialJobsTest extends AppTestSupport {
    /**
     * Every trip here starts 40 days from today and ends four days later. Trips are therefore
     * always in the future, and the panel's history stays empty, as the last test expects.
     */
    private static final String START = LocalDate.now().plusDays(40).toString();

    @Test
    public void chatLoadsSendsAndReportsAMessage() throws Exception {
        signInNewUser("Lucia");
        String word = word();
        String id = createTrip(token(), word);
        // The message is posted through the API before the chat opens, so the first row must
        // already hold it.
        call("POST", "/api/threads/" + id + "/messages", token(), new JSONObject().put("content", "Hola grupo"));
        AlertDialog chat = openFromDetails(word, R.id.detail_button_chat);
        waitForStatus(R.string.status_chat_loaded, 1);
        ListView messages = chat.findViewById(R.id.chat_messages_list);
        assertTrue(item(messages, 0).contains("Hola grupo"));

        // Sending with an empty input is refused with the validation toast.
        chat.findViewById(R.id.chat_send_button).performClick();
        waitForToast(string(R.string.chat_validation_error));
        EditText input = chat.findViewById(R.id.chat_message_input);
        // The surrounding spaces are trimmed. The row shows the bare text between newlines, the
        // server stores it bare, and the input is cleared after sending.
        input.setText("  ¿Quién lleva el mapa?  ");
        chat.findViewById(R.id.chat_send_button).performClick();
        waitForStatus(R.string.status_message_sent);
        assertEquals(2, messages.getCount());
        assertTrue(item(messages, 1).contains("\n¿Quién lleva el mapa?\n"));
        assertEquals("", input.getText().toString());
        JSONArray stored = call("GET", "/api/threads/" + id + "/messages", null, null).getJSONArray("messages");
        assertEquals("¿Quién lleva el mapa?", stored.getJSONObject(1).getString("content"));

        longPress(messages, 0);
        // "spam" has four characters and is refused with the validation toast. The longer reason
        // below is sent as a report.
        answerPrompt("spam");
        waitForToast(string(R.string.report_validation_error));
        longPress(messages, 0);
        answerPrompt("Mensaje ofensivo");
        waitForStatus(R.string.report_status_sent);
        waitForToast(string(R.string.report_status_sent));
    }

    @Test
    public void longPressOnATripReportsIt() throws Exception {
        signInNewUser("Tomas");
        String word = word();
        createTrip(token(), word);
        // With the list narrowed to this one trip, position 0 is that trip.
        ListView list = showOnly(word);
        longPress(list, 0);
        answerPrompt("Anuncio engañoso");
        waitForStatus(R.string.report_status_sent);
        waitForToast(string(R.string.report_status_sent));
    }

    @Test
    public void recommendationsListAddVoteAndOpenLink() throws Exception {
        signInNewUser("Marta");
        String word = word();
        String id = createTrip(token(), word);
        // A hotel recommendation is posted through the API, so the list opens with one row.
        call("POST", "/api/threads/" + id + "/recommendations", token(), new JSONObject().put("kind", "hotel")
            .put("title", "Hotel Sol").put("provider", "Booking").put("bookingUrl", "https://example.com/sol"));
        AlertDialog recs = openFromDetails(word, R.id.detail_button_recommendations);
        waitForStatus(R.string.status_recommendations_loaded, 1);
        ListView list = recs.findViewById(R.id.recommendations_list);
        assertTrue(item(list, 0).startsWith("Hotel Sol · Booking\n"));

        recs.findViewById(R.id.recommendations_add_button).performClick();
        idle();
        AlertDialog form = latestDialog();
        // A new recommendation form starts with its kind set to flight, and the server stores that
        // kind.
        assertEquals("flight", ((EditText) form.findViewById(R.id.recommendation_kind)).getText().toString());
        // A one-letter title makes the app refuse the form with a toast and keep it open. Giving a
        // full title then lets it save.
        fill(form, R.id.recommendation_title, "V");
        fill(form, R.id.recommendation_provider, "Iberia");
        fill(form, R.id.recommendation_description, "Directo desde Madrid");
        fill(form, R.id.recommendation_reason, "El más barato");
        fill(form, R.id.recommendation_url, "https://example.com/vuelo");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(string(R.string.recommendation_validation_error));
        assertTrue(form.isShowing());
        fill(form, R.id.recommendation_title, "Vuelo IB3100");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStatus(R.string.status_recommendations_loaded, 2);
        assertFalse(form.isShowing());
        // A new recommendation starts with no helpful votes and no vote from the viewer.
        assertTrue(item(list, 1).contains("0 utiles · Sin votar\nMotivo: El más barato\nDirecto desde Madrid"));
        JSONObject created = recommendations(id).getJSONObject(1);
        assertEquals("flight", created.getString("kind"));
        assertEquals("https://example.com/vuelo", created.getString("bookingUrl"));

        list.performItemClick(null, 1, 1);
        // Menu option 1 toggles helpful. The row then shows Marta's single vote, and the server
        // counts 1.
        chooseItem(1);
        waitUntil(() -> item(list, 1).contains("\nMarta · 1 util · "));
        assertEquals(1, recommendations(id).getJSONObject(1).getInt("helpfulCount"));

        list.performItemClick(null, 1, 1);
        // Menu option 0 opens the booking link as an ACTION_VIEW intent.
        chooseItem(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/vuelo", opened.getDataString());

        // With checkActivities(true), Robolectric throws when no activity resolves an intent.
        // Opening the link then fails, and the app is expected to show offers_missing_link.
        shadowOf(activity.getApplication()).checkActivities(true);
        list.performItemClick(null, 1, 1);
        chooseItem(0);
        waitForToast(string(R.string.offers_missing_link));
    }

    @Test
    public void userPanelCountsListsAndOpensTripsEvenWhenFiltered() throws Exception {
        signInNewUser("Rosa");
        // Iker owns both trips. Rosa therefore joins only one of them but marks both as
        // favourites.
        String other = createVerifiedUser("Iker", uniqueEmail("iker")).getString("session_token");
        String joinedWord = word();
        String favoriteWord = word();
        String joined = createTrip(other, joinedWord);
        String favorite = createTrip(other, favoriteWord);
        call("POST", "/api/threads/" + joined + "/join", token(), new JSONObject());
        call("POST", "/api/threads/" + joined + "/favorite", token(), null);
        call("POST", "/api/threads/" + favorite + "/favorite", token(), null);
        // The list is narrowed to the favourite trip, yet the panel must still open the other one.
        ListView threads = showOnly(favoriteWord);

        AlertDialog panel = openPanel();
        assertEquals(string(R.string.panel_summary, 2, 1, 0),
            ((TextView) panel.findViewById(R.id.panel_dialog_summary)).getText().toString());
        assertEquals(string(R.string.panel_mobile_counts, 2, 1, 0), text(R.id.text_dashboard_counts));
        panel.findViewById(R.id.panel_dialog_my_trips).performClick();
        idle();
        // The row reads title · start - end · participants/max. Here 2 counts the creator and
        // Rosa.
        assertEquals("Ruta " + joinedWord + " · " + START + " - " + LocalDate.parse(START).plusDays(4) + " · 2/6",
            latestDialog().getListView().getItemAtPosition(0));
        chooseItem(0);
        // Picking the joined trip opens its details even though the list is filtered to the other
        // trip. The list itself keeps its single row.
        waitUntil(() -> detailText().contains("para " + joinedWord + " "));
        assertEquals(1, threads.getCount());

        openPanel().findViewById(R.id.panel_dialog_favorites).performClick();
        idle();
        ListView favorites = latestDialog().getListView();
        assertEquals(2, favorites.getCount());
        // The joined trip was created first and is expected second among the favourites.
        assertTrue(favorites.getItemAtPosition(1).toString().startsWith("Ruta " + joinedWord + " · "));
        chooseItem(0);
        assertTrue(detailText().contains("para " + favoriteWord + " "));

        openPanel().findViewById(R.id.panel_dialog_history).performClick();
        // Rosa has no finished trips, so history shows the empty toast instead of a list.
        waitForToast(string(R.string.panel_empty));
    }

    private String token() {
        return new SessionStore(activity).getSessionToken();
    }

    private static String word() {
        return "Tag" + System.nanoTime();
    }

    private static String createTrip(String token, String word) throws Exception {
        return createTrip(token, tripBody("Ruta " + word).put("summary", "Escapada en grupo para " + word + " con amigos")
            .put("startDate", START).put("endDate", LocalDate.parse(START).plusDays(4).toString()));
    }

    /** Narrows the trip list through the search box to the one trip holding the word. */
    private ListView showOnly(String word) {
        type(R.id.input_search, word);
        click(R.id.button_search_apply);
        waitForStatus(R.string.status_threads_loaded, 1);
        return view(R.id.list_threads);
    }

    /** Searches the trip's word, taps the only row, then a button of its details dialog. */
    private AlertDialog openFromDetails(String word, int buttonId) {
        showOnly(word).performItemClick(null, 0, 0);
        idle();
        latestDialog().findViewById(buttonId).performClick();
        idle();
        return latestDialog();
    }

    private AlertDialog openPanel() {
        click(R.id.button_user_panel);
        waitForStatus(R.string.status_panel_loaded);
        return latestDialog();
    }

    private String detailText() {
        TextView detail = latestDialog().findViewById(R.id.detail_text);
        // Gives an empty string when the latest dialog has no detail view, so waitUntil can poll
        // before the details open.
        return detail == null ? "" : detail.getText().toString();
    }

    private JSONArray recommendations(String id) throws Exception {
        return call("GET", "/api/threads/" + id + "/recommendations", token(), null).getJSONArray("recommendations");
    }

    private static String item(ListView list, int position) {
        return list.getItemAtPosition(position).toString();
    }

    private void longPress(ListView list, int position) {
        // The long-click listener is called directly with a null view, using the position as the
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    private static void fill(AlertDialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }
}
