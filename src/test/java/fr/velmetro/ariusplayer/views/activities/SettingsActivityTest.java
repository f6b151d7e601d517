/*
 * Checks SettingsActivity's URL field. The field shows the stored "url" preference; pressing back
 * with valid text saves it and finishes, while invalid text keeps the activity open with a toast.
 * back() types into a freshly set-up activity and presses back.
 */
package fr.velmetro.ariusplayer.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import fr.velmetro.ariusplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The default preferences that MainActivity reads its page from.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private SettingsActivity back(String text) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUrl)).setText(text);
        activity.onBackPressed();
        return activity;
    }

    @Test
    public void showsStoredUrl() {
        preferences.edit().putString("url", "https://display-dev.example/3").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("https://display-dev.example/3", ((EditText) activity.findViewById(R.id.editTextUrl)).getText().toString());
    }

    @Test
    public void validUrlsAreSavedOnBack() {
        // isFinishing() true means back was accepted and the activity is closing.
        assertTrue(back("a12").isFinishing());
        // Per these expectations, "a" or "d" followed by a number is saved as the matching full
        // URL.
        assertEquals("https://display-alpha.example/12", preferences.getString("url", null));
        back("d34");
        assertEquals("https://display-dev.example/34", preferences.getString("url", null));
        // A full URL is saved as typed.
        back("https://player.example/page?id=5");
        assertEquals("https://player.example/page?id=5", preferences.getString("url", null));
    }

    @Test
    public void invalidUrlsStayWithToast() {
        // Empty text and text that is not a URL are both refused with the same toast.
        for (String text : new String[] {"", "not a url"}) {
            assertFalse(back(text).isFinishing());
            assertEquals("L'URL saisie est incorrecte", ShadowToast.getTextOfLatestToast());
        }
        // A refused entry never touches the preference, so the key is still absent.
        assertFalse(preferences.contains("url"));
    }
}
