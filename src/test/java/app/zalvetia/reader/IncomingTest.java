/*
 * Tests how files shared from other apps reach the web app as "incoming" events. OtherApp, a fake
 * content provider under the authority "other", serves files whose display name, MIME type and
 * content all come from the URI's query. Each test sends ACTION_SEND or ACTION_SEND_MULTIPLE
 * intents, either at launch or later through newIntent, and reads the event's "files" array
 * through WebApp. The tests check the copied bytes, how names are cleaned, when an extension is
 * added, how copies are cleared, and which intents produce no event. @Before registers the
 * provider and a pdf MIME mapping before each test starts its activity.
 */
package app.zalvetia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.zalvetia.reader.example.WebApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IncomingTest {
    /** Another app's files: content://other/NAME?type=MIME gives the display name NAME. */
    public static class OtherApp extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the "type" query parameter, or null when the URI has none, so a file built with
         * a null type reports no MIME type.
         */
        @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        /**
         * Ignores the projection and selection and returns a one-row cursor with only
         * DISPLAY_NAME, taken from the "name" parameter.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { uri.getQueryParameter("name") });
            return c;
        }
        /**
         * Each call writes "content of NAME" to a new temp file and opens it read-only, so a test
         * can compare the app's copy with that exact string.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File f = File.createTempFile("shared", null);
                Files.write(f.toPath(), ("content of " + uri.getQueryParameter("name")).getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // openFile may throw only FileNotFoundException, so the IOException is wrapped in
                // one.
                throw new FileNotFoundException(e.getMessage());
            }
        }
        /**
         * insert, delete and update are required by ContentProvider but are not used by these
         * tests.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Uri file(String name, String type) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority("other").path("f").appendQueryParameter("name", name);
        return (type == null ? b : b.appendQueryParameter("type", type)).build();
    }

    private static Intent send(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri);
    }

    @Before
    public void otherApp() {
        // Binds OtherApp to the authority "other" so the content resolver can resolve the URIs
        // that file() builds.
        Robolectric.setupContentProvider(OtherApp.class, "other");
        // Lets Robolectric's MimeTypeMap map "application/pdf" to the extension "pdf", which the
        // names test relies on.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    /**
     * An empty JSONObject matches any data, so this takes the next "incoming" event within 10 s
     * and removes it from app.messages.
     */
    private static JSONArray incoming(WebApp app) throws Exception {
        return app.awaitEvent("incoming", new JSONObject(), 10_000).getJSONObject("data").getJSONArray("files");
    }

    @Test
    public void sharedFilesAreCopiedAndAnnouncedAtLaunchAndWhileRunning() throws Exception {
        // The listener is registered only after 300 ms of running, yet the launch share is still
        // expected, so the app must keep it until a listener exists.
        WebApp app = WebApp.start(send(file("Libro.epub", "application/epub+zip")), line -> { });
        app.run(300);
        app.listen("incoming");
        JSONObject first = incoming(app).getJSONObject(0);
        assertEquals("Libro.epub", first.getString("name"));
        assertEquals("application/epub+zip", first.getString("mime"));
        assertEquals("content of Libro.epub", new String(Files.readAllBytes(new File(first.getString("path")).toPath()), StandardCharsets.UTF_8));

        // Two URIs with no type arrive while the app is running and are expected as a single event
        // with two entries.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file("a.txt", null), file("b.txt", null)))));
        assertEquals(2, incoming(app).length());

        app.call("clearIncoming", null);
        // Expects the folder that holds the first copy to be empty after clearIncoming, so the
        // copies made by later shares are assumed to share that folder.
        assertEquals(0, new File(first.getString("path")).getParentFile().listFiles().length);
    }

    @Test
    public void namesAreCleanedAndGetAnExtensionOnlyWhenTheyHaveNone() throws Exception {
        WebApp app = WebApp.start(null, line -> { });
        app.listen("incoming");
        // Nine characters are replaced by "_": the "/" and ":" in the name, then "*", "?", quote,
        // "<", ">", "|" and backslash, which is why seven underscores come before ".epub".
        app.controller.newIntent(send(file("a/b:c*?\"<>|\\.epub", null)));
        assertEquals("a_b_c_______.epub", incoming(app).getJSONObject(0).getString("name"));
        // A name with no extension gets one from the MIME type through the pdf mapping that
        // @Before added.
        app.controller.newIntent(send(file("libro", "application/pdf")));
        assertEquals("libro.pdf", incoming(app).getJSONObject(0).getString("name"));
        // A name that already has an extension keeps it, even when the MIME type does not match.
        app.controller.newIntent(send(file("libro.txt", "application/pdf")));
        assertEquals("libro.txt", incoming(app).getJSONObject(0).getString("name"));
    }

    @Test
    public void linksAndIntentsAlreadyDeliveredAreNotAnnounced() throws Exception {
        WebApp app = WebApp.start(null, line -> { });
        app.listen("incoming");
        // An ACTION_VIEW link is delivered first and is expected to produce no incoming event.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zalvetia://libro/1")));
        Intent once = send(file("uno.epub", null));
        app.controller.newIntent(once);
        assertEquals("uno.epub", incoming(app).getJSONObject(0).getString("name"));
        // The same Intent object is delivered again; the next event is expected to name
        // "dos.epub", so the repeat is not announced.
        app.controller.newIntent(once);
        app.controller.newIntent(send(file("dos.epub", null)));
        assertEquals("dos.epub", incoming(app).getJSONObject(0).getString("name"));
        app.run(300);
        // Both awaited events were removed from app.messages, so any "incoming" text left over
        // would show an extra announcement.
        assertFalse(app.messages.toString().contains("incoming"));
    }
}
