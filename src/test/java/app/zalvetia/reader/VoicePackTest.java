/*
 * Robolectric tests of voice-pack downloads for the pack "supertonic3": some call VoicePacks
 * directly, others go through WebApp's neuralDownload, neuralStatus, neuralDelete and neuralCancel
 * calls and the "neural" events. Files come from loopback HTTP servers: VoicePackServer, which
 * honours Range, or rangeless, which ignores it and can hold back half its body. Every server is
 * kept in servers and stopped after each test. The tests cover progress and delete, resuming or
 * restarting a partial file, a bad hash, too little space, cancelling, a second concurrent
 * download and a malformed file list.
 */
package app.zalvetia.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.zalvetia.reader.example.WebApp;
import app.zalvetia.reader.host.Device;
import app.zalvetia.reader.host.VoicePackServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoicePackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each server is recorded here so that stopServers can close it after the test; otherwise its
     * port and thread stay open into the next test.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private Context context;

    @Before
    public void device() {
        // Device.install runs before the context is taken, so the script list, the 1 GiB of free
        // space and the voices start fresh for every test.
        Device.install();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServers() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        for (HttpServer s : servers) s.stop(0);
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Each byte is the low 8 bits of i * 31 + seed, so bytes(3, 1) gives 1, 32, 63. Different
        // seeds give different contents at the same offsets.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /**
     * Hashes the parts as one concatenated stream, so sha256(head, rest) equals the hash of head
     * followed by rest.
     */
    private static String sha256(byte[]... parts) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) d.update(p);
        StringBuilder sb = new StringBuilder();
        // "%02x" keeps the leading zero, so a byte of 10 becomes "0a", not "a".
        for (byte v : d.digest()) sb.append(String.format("%02x", v));
        return sb.toString();
    }

    /** The stand-in server on a folder holding {@code name} with {@code body}; returns its URL. */
    private String serve(String name, byte[] body) throws IOException {
        // A new folder for each call keeps files served by different servers apart.
        File dir = folder.newFolder();
        Files.write(new File(dir, name).toPath(), body);
        HttpServer s = VoicePackServer.start(0, dir);
        servers.add(s);
        // Port 0 made the server take a free port; the URL path is the file name within the
        // folder.
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/" + name;
    }

    /** A server that ignores Range and, given a gate, sends the second half only once it opens. */
    private String rangeless(byte[] body, CountDownLatch gate) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> {
            // The reply is always 200 with the full length, whatever Range the client sent.
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                // The flush sends the first half at once. For a 1,000,000-byte body the client has
                // 500,000 bytes while the gate is still closed.
                out.flush();
                // If the gate times out, await returns false and the second half is written
                // anyway.
                if (gate != null) gate.await(20, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        s.start();
        servers.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/voice.bin";
    }

    private File part(String name) {
        // The no-backup directory under voces/supertonic3.part is where a partly downloaded file
        // is kept; the tests write there to fake an interrupted download.
        return new File(context.getNoBackupFilesDir(), "voces/supertonic3.part/" + name);
    }

    private void download(String url, int size, String sha) throws Exception {
        // The progress callback is ignored; a failure reaches the caller as the thrown exception.
        VoicePacks.download(context, "supertonic3", Collections.singletonList(
                new VoicePacks.FileSpec(url, "voice.bin", size, sha)), (done, total) -> { });
    }

    private static String file(String url, int size, String sha) {
        // The URL and hash are pasted in unescaped, so neither may contain a quote.
        return "{\"pack\":\"supertonic3\",\"files\":[{\"url\":\"" + url + "\",\"name\":\"voice.bin\",\"size\":" + size
                + ",\"sha256\":\"" + sha + "\"}]}";
    }

    @Test
    public void aPackDownloadsWithProgressAndIsDeleted() throws Exception {
        WebApp app = WebApp.start(null, line -> { });
        app.listen("neural");
        byte[] body = bytes(300_000, 1);
        assertFalse(app.call("neuralStatus", null).getJSONObject("data").getBoolean("installed"));
        assertTrue(app.call("neuralDownload", file(serve("voice.bin", body), body.length, sha256(body))).getBoolean("success"));
        JSONObject last = new JSONObject().put("received", 300_000).put("total", 300_000).put("pack", "supertonic3");
        // The put calls modify last and return it, so the awaited event is the final progress
        // event, with received equal to total at 300,000.
        app.awaitEvent("neural", last.put("type", "progress"), 1000);
        JSONObject status = app.call("neuralStatus", "{\"pack\":\"supertonic3\"}").getJSONObject("data");
        assertTrue(status.getBoolean("installed"));
        assertEquals(300_000, status.getLong("bytes"));
        assertArrayEquals(body, Files.readAllBytes(new File(VoicePacks.dir(context, "supertonic3"), "voice.bin").toPath()));

        app.call("neuralDelete", null);
        status = app.call("neuralStatus", null).getJSONObject("data");
        assertFalse(status.getBoolean("installed"));
        assertEquals(0, status.getLong("bytes"));
    }

    @Test
    public void aPartialFileResumesWithRangeOrRestartsWhereTheServerIgnoresIt() throws Exception {
        byte[] body = bytes(200_000, 2), head = bytes(50_000, 3);
        // head uses seed 3, so it differs from body's first 50,000 bytes. The hash sha256(head,
        // rest) only matches if the existing part was kept and the server sent bytes from offset
        // 50,000 onward.
        byte[] rest = java.util.Arrays.copyOfRange(body, 50_000, body.length);
        // The part folder does not exist before the first download, so it is created here.
        part("voice.bin").getParentFile().mkdirs();
        Files.write(part("voice.bin").toPath(), head);
        download(serve("voice.bin", body), body.length, sha256(head, rest));
        assertTrue(VoicePacks.installed(context, "supertonic3"));

        VoicePacks.delete(context, "supertonic3");
        part("voice.bin").getParentFile().mkdirs();
        Files.write(part("voice.bin").toPath(), head);
        // Here the expected hash is sha256(body), which only matches if the 200 reply replaced the
        // head instead of being appended to it.
        download(rangeless(body, null), body.length, sha256(body));
        assertArrayEquals(body, Files.readAllBytes(new File(VoicePacks.dir(context, "supertonic3"), "voice.bin").toPath()));
    }

    @Test
    public void aWrongSha256DeletesTheFileAndTooLittleSpaceFetchesNothing() throws Exception {
        byte[] body = bytes(1000, 4);
        String url = serve("voice.bin", body);
        try {
            // A one-byte zero array cannot hash the same as the 1,000-byte body, so the download
            // must fail and remove the part.
            download(url, body.length, sha256(new byte[1]));
            fail();
        } catch (Exception e) {
            assertEquals("La descarga llegó dañada. Vuelve a intentarlo", e.getMessage());
        }
        assertFalse(part("voice.bin").exists());

        // The part's folder reports 10 free and available blocks out of 100, well under what the
        // download needs, so the download must fail before anything is written.
        ShadowStatFs.registerStats(part("voice.bin").getParentFile(), 100, 10, 10);
        try {
            download(url, body.length, sha256(body));
            fail();
        } catch (Exception e) {
            assertEquals("No hay espacio: hacen falta 50 MB libres", e.getMessage());
        }
        assertFalse(part("voice.bin").exists());
    }

    @Test
    public void cancelLeavesThePartAndASecondDownloadOrABadListRejects() throws Exception {
        WebApp app = WebApp.start(null, line -> { });
        app.listen("neural");
        byte[] body = bytes(1_000_000, 5);
        CountDownLatch gate = new CountDownLatch(1);
        // post returns the callback id without waiting for the reply. The gate holds the second
        // half back, so the download is still running.
        String download = app.post("neuralDownload", file(rangeless(body, gate), body.length, sha256(body)));
        app.awaitEvent("neural", new JSONObject().put("type", "progress"), 10_000);
        assertEquals("Ya se está descargando", app.call("neuralDownload", file("http://127.0.0.1:1/x", 1, "00"))
                .getJSONObject("error").getString("message"));
        // The cancel comes before the gate opens, while only the first half has arrived; opening
        // the gate afterwards lets the server's handler finish.
        app.call("neuralCancel", null);
        gate.countDown();
        JSONObject reply = app.await(m -> download.equals(m.optString("callbackId")), 10_000);
        assertTrue(reply.getJSONObject("data").getBoolean("cancelled"));
        // The part is kept and is shorter than the full body, so a later download can resume from
        // it.
        assertTrue(part("voice.bin").length() > 0 && part("voice.bin").length() < body.length);

        assertEquals("Lista de ficheros no válida", app.call("neuralDownload",
                "{\"files\":[{\"url\":\"http://127.0.0.1:1/x\",\"name\":\"voice.bin\",\"size\":1}]}")
                .getJSONObject("error").getString("message"));
    }
}
