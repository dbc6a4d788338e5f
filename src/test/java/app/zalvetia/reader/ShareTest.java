/*
 * Tests the share, shareChunk, shareSaved and keepAwake calls through WebApp. Share results are
 * read from the chooser activity that the app starts: chosen() unwraps the intent inside it, and
 * read() opens a shared URI through the activity's content resolver to check the file provider
 * serves the written bytes. @Before starts a fresh app for each test.
 */
package app.zalvetia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import app.zalvetia.reader.example.WebApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private WebApp app;

    @Before
    public void start() {
        app = WebApp.start(null, line -> { });
    }

    /** The intent inside the chooser that the app opened last. */
    private Intent chosen() {
        Intent chooser;
        // The chooser may start after the reply, so this polls up to 100 times, running the app 20
        // ms each time; getNextStartedActivity consumes each start, so every call sees the next
        // one.
        for (int i = 0; (chooser = shadowOf(app.controller.get()).getNextStartedActivity()) == null && i < 100; i++) app.run(20);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Uses the typed two-argument getParcelableExtra to read the wrapped share intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = app.controller.get().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void keepAwakeSetsAndClearsTheWindowFlag() {
        // call returns only after the reply, and by then the window flag is expected to be set.
        app.call("keepAwake", "{\"on\":true}");
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((app.controller.get().getWindow().getAttributes().flags & flag) != 0);
        app.call("keepAwake", "{\"on\":false}");
        assertFalse((app.controller.get().getWindow().getAttributes().flags & flag) != 0);
    }

    @Test
    public void shareSendsTextOrACachedFileThroughTheFileProvider() throws Exception {
        // A share with only text is expected to send text/plain with EXTRA_TEXT.
        assertTrue(app.call("share", "{\"text\":\"Una cita\",\"title\":\"Cita\"}").getBoolean("success"));
        Intent text = chosen();
        assertEquals("text/plain", text.getType());
        assertEquals("Una cita", text.getStringExtra(Intent.EXTRA_TEXT));

        app.call("share", "{\"text\":\"Notas\",\"title\":\"Notas\",\"fileName\":\"mis:notas.md\",\"mime\":\"text/markdown\"}");
        Intent file = chosen();
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The ":" in "mis:notas.md" becomes "_", and the file is served under the provider's
        // "shared" path.
        assertEquals("content://app.zalvetia.reader.fileprovider/shared/mis_notas.md", uri.toString());
        assertEquals("text/markdown", file.getType());
        // Without the read-grant flag, the receiving app could not open the content URI.
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Notas", read(uri));
    }

    @Test
    public void chunksBuildTheFileThatShareSavedShares() throws Exception {
        // The first chunk, with append false, starts the file and the second, with append true,
        // adds to it; the assertion expects "Hola, mundo." from the two together.
        app.call("shareChunk", "{\"fileName\":\"libro.epub\",\"data\":\"SG9sYSwg\",\"append\":false}");
        app.call("shareChunk", "{\"fileName\":\"libro.epub\",\"data\":\"bXVuZG8u\",\"append\":true}");
        assertTrue(app.call("shareSaved", "{\"fileName\":\"libro.epub\",\"mime\":\"application/epub+zip\"}").getBoolean("success"));
        assertEquals("Hola, mundo.", read(chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // append false again replaces the file; reading cacheDir/shared/libro.epub directly shows
        // that the provider's "shared" path lives in the cache directory.
        app.call("shareChunk", "{\"fileName\":\"libro.epub\",\"data\":\"SG9sYQ==\",\"append\":false}");
        assertEquals("Hola", new String(java.nio.file.Files.readAllBytes(
                new File(app.controller.get().getCacheDir(), "shared/libro.epub").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void badChunksAndMissingFilesReject() throws Exception {
        // The test expects this chunk's data to be rejected with this message; the append field is
        // left out.
        assertEquals("No se pudo preparar el fichero", app.call("shareChunk",
                "{\"fileName\":\"libro.epub\",\"data\":\"SGVsb\"}").getJSONObject("error").getString("message"));
        // shareSaved for a file that no chunk wrote is expected to reject.
        assertEquals("No se encuentra el fichero", app.call("shareSaved",
                "{\"fileName\":\"otro.epub\"}").getJSONObject("error").getString("message"));
    }
}
