/*
 * Checks the systemTheme call and event: with night qualifiers set before launch, the reply
 * reports dark, and after a listener is registered, nightMode(false) applies a configuration
 * change that is expected to send systemTheme with dark false.
 */
package app.zalvetia.reader;

import static org.junit.Assert.assertEquals;

import app.zalvetia.reader.example.WebApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    @Test
    public void systemThemeFollowsNightModeAndAChangeIsSent() throws Exception {
        RuntimeEnvironment.setQualifiers("+night");
        WebApp app = WebApp.start(null, line -> { });
        JSONObject reply = app.call("systemTheme", null);
        assertEquals(true, reply.getJSONObject("data").getBoolean("dark"));

        app.listen("systemTheme");
        app.nightMode(false);
        assertEquals(false, app.awaitEvent("systemTheme", new JSONObject(), 5000).getJSONObject("data").getBoolean("dark"));
    }
}
