/*
 * Robolectric tests of app start-up and language choice. One test checks that the compiled R ids
 * match the packaged resource table. The others drive MainActivity through the first-run language
 * gate and the more-languages chooser, then check the stored language code, the applied locale and
 * which panel is shown.
 */
package es.valtalix.viajiliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartAndLanguageTest extends AppTestSupport {
    @Test
    public void committedResourceIdsNameTheirPackagedEntries() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int shipped = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int found = resources.getIdentifier(field.getName(), type.getSimpleName(), "es.valtalix.viajiliza");
                // Fields that have no packaged entry of that type and name are skipped rather than
                // failed, so only entries that resolve are counted and compared.
                if (found == 0) continue;
                shipped++;
                // The id compiled into R must equal the id the resource table resolves by name.
                // Resolving that id back must then give the same entry name.
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), found);
                assertEquals(field.getName(), resources.getResourceEntryName(found));
            }
        }
        // Skipped fields leave nothing to assert, so this floor keeps the test from passing when
        // almost none of the lookups above find an entry.
        assertTrue("only " + shipped + " resources shipped", shipped > 500);
    }

    @Test
    public void firstRunShowsTheLanguageGateAndSpanishOpensLogin() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.panel_language_gate).getVisibility());
        assertEquals(View.GONE, view(R.id.panel_login).getVisibility());
        assertEquals(string(R.string.status_select_language), status());

        MainActivity first = activity;
        click(R.id.button_language_spanish);
        // Choosing a language leaves the controller holding a new activity instance. The field is
        // refreshed before any view is read again, and assertNotSame below checks that the
        // activity really was recreated.
        activity = controller.get();
        idle();

        assertNotSame(first, activity);

        assertEquals("es", new SessionStore(activity).getLanguageCode());
        assertEquals(View.VISIBLE, view(R.id.panel_login).getVisibility());
        assertEquals(View.GONE, view(R.id.panel_language_gate).getVisibility());
        assertNotEquals(string(R.string.status_select_language), status());
    }

    @Test
    public void moreLanguagesChooserStoresAndAppliesTheCode() {
        launch();
        MainActivity first = activity;
        click(R.id.button_language_english);
        AlertDialog chooser = latestDialog();
        String[] codes = activity.getResources().getStringArray(R.array.language_option_codes);
        // The French row is located by its code in the options array rather than by a fixed
        // position, so reordering the array does not change which row is clicked.
        int french = java.util.Arrays.asList(codes).indexOf("fr");
        chooser.getListView().performItemClick(null, french, french);
        idle();
        activity = controller.get();

        assertNotSame(first, activity);
        assertEquals("fr", new SessionStore(activity).getLanguageCode());
        // Besides the code kept by SessionStore, the AppCompat application locales must carry the
        // same single tag, so the choice was applied as well as stored.
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals(View.VISIBLE, view(R.id.panel_login).getVisibility());
        assertEquals(string(R.string.action_change_language_value, string(R.string.language_option_french)),
            text(R.id.button_language_change));
    }
}
