package es.valtalix.viajiliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;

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
                if (found == 0) continue;
                shipped++;
                assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), found);
                assertEquals(field.getName(), resources.getResourceEntryName(found));
            }
        }
        assertTrue("only " + shipped + " resources shipped", shipped > 500);
    }

    @Test
    public void firstRunShowsTheLanguageGateAndSpanishOpensLogin() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.panel_language_gate).getVisibility());
        assertEquals(View.GONE, view(R.id.panel_login).getVisibility());
        assertEquals(string(R.string.status_select_language), status());

        click(R.id.button_language_spanish);
        activity = controller.get();
        idle();

        assertEquals("es", new SessionStore(activity).getLanguageCode());
        assertEquals(View.VISIBLE, view(R.id.panel_login).getVisibility());
        assertEquals(View.GONE, view(R.id.panel_language_gate).getVisibility());
        assertNotEquals(string(R.string.status_select_language), status());
    }
}
