/*
 * Tests reading aloud through WebApp. It covers speak and speakQueue with the system TextToSpeech,
 * watched through Robolectric's ShadowTextToSpeech, and with the NEURAL voice once installPack has
 * written its files. It also covers the "aloud" events (loading, mark, end, error, control) sent
 * to the listener that @Before registers, the ReadAloudService foreground notification that WebApp
 * plays, and stopping and shutdown. log receives every line WebApp prints, so a test can filter it
 * to check the exact order of events.
 */
package app.zalvetia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import app.zalvetia.reader.example.WebApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * The voice id sent as "voice"; installPack puts its files in the folder for
     * NeuralSpeaker.SUPERTONIC.
     */
    private static final String NEURAL = "zalvetia:supertonic3:0";
    private WebApp app;
    private final List<String> log = new ArrayList<>();

    @Before
    public void start() {
        app = WebApp.start(null, log::add);
        app.listen("aloud");
    }

    /** Installs the neural voice pack as a finished download leaves it, less the files named. */
    private void installPack(String... missing) throws Exception {
        // Writes one byte to each file name, ".ok" included, and skips the names listed in
        // missing; for example, installPack("vocoder.int8.onnx") leaves out that one file.
        File dir = VoicePacks.dir(app.controller.get(), NeuralSpeaker.SUPERTONIC);
        dir.mkdirs();
        for (String name : new String[] { "duration_predictor.int8.onnx", "text_encoder.int8.onnx", "vector_estimator.int8.onnx",
                "vocoder.int8.onnx", "tts.json", "unicode_indexer.bin", "voice.bin", ".ok" }) {
            if (!Arrays.asList(missing).contains(name)) Files.write(new File(dir, name).toPath(), new byte[] { 1 });
        }
    }

    private static List<String> systemSaid() {
        // Reads the texts spoken by the most recently created TextToSpeech.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Waits, without running the app's main thread, until {@code done} holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms up to 1000 times, about 10 s, and returns without failing if done
        // never holds. It does not idle the main looper, so only work on other threads can make
        // done true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }

    /**
     * Numbers the items p1, p2 and so on; for example, queue(null, "Hola.", " ") gives items
     * [{"id":"p1","text":"Hola."},{"id":"p2","text":" "}] with the fixed title, subtitle and lang.
     * It adds "voice" only when a voice is given.
     */
    private static String queue(String voice, String... texts) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            items.append(i > 0 ? "," : "").append("{\"id\":\"p").append(i + 1).append("\",\"text\":\"").append(texts[i]).append("\"}");
        }
        return "{\"items\":[" + items + "],\"title\":\"El libro\",\"subtitle\":\"Cap. 1\",\"lang\":\"es-ES\""
                + (voice == null ? "" : ",\"voice\":\"" + voice + "\"") + "}";
    }

    private JSONObject aloud(String type) throws Exception {
        // Waits up to 20 s for an "aloud" event whose data has this type, and removes it from
        // app.messages.
        return app.awaitEvent("aloud", new JSONObject().put("type", type), 20_000).getJSONObject("data");
    }

    private boolean sent(String type) {
        // Awaited events have been removed, so this finds only events of that type that no test
        // step consumed.
        return app.messages.toString().contains("\"type\":\"" + type + "\"");
    }

    @Test
    public void speakUsesTheSystemVoiceOrTheInstalledNeuralOne() throws Exception {
        assertTrue(app.call("speak", "{\"text\":\"Hola\",\"lang\":\"es-ES\"}").getBoolean("success"));
        assertEquals(Arrays.asList("Hola"), systemSaid());
        installPack();
        assertTrue(app.call("speak", "{\"text\":\"Voz natural\",\"voice\":\"" + NEURAL + "\",\"lang\":\"es\"}").getBoolean("success"));
        // The system's list is unchanged, so the text went to the installed neural voice instead.
        assertEquals(Arrays.asList("Hola"), systemSaid());
    }

    @Test
    public void theSystemVoiceServesWhereTheNeuralOneCannot() throws Exception {
        app.call("speak", "{\"text\":\"Sin paquete\",\"voice\":\"" + NEURAL + "\",\"lang\":\"es\"}");
        installPack();
        app.call("speak", "{\"text\":\"Otro paquete\",\"voice\":\"zalvetia:otro:0\",\"lang\":\"es\"}");
        app.call("speak", "{\"text\":\"Otra lengua\",\"voice\":\"" + NEURAL + "\",\"lang\":\"ca-ES\"}");
        // Each of three cases falls back to the system voice: no pack installed, a different voice
        // id, and the language ca-ES.
        assertEquals(Arrays.asList("Sin paquete", "Otro paquete", "Otra lengua"), systemSaid());
    }

    @Test
    public void systemVoicesAreListedCheckedAndTheirSettingsOpened() throws Exception {
        JSONObject voices = app.call("voices", "{\"lang\":\"es\"}").getJSONObject("data");
        assertEquals(2, voices.getJSONArray("voices").length());
        assertEquals("es-MX", voices.getJSONArray("voices").getJSONObject(1).getString("lang"));
        assertTrue(app.call("hasVoice", "{\"lang\":\"en-US\"}").getJSONObject("data").getBoolean("available"));
        assertFalse(app.call("hasVoice", "{\"lang\":\"fr-FR\"}").getJSONObject("data").getBoolean("available"));
        app.call("ttsSettings", null);
        // ttsSettings is expected to start an activity with the system TTS settings action.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(app.controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void aQueueIsReadWithMarksANotificationAndTheAppsControls() throws Exception {
        // The blank middle item is skipped: marks come only for p1 and p3, and the system speaks
        // only two texts.
        app.call("speakQueue", queue(null, "Hola.", " ", "Fin."));
        aloud("end");
        // Lets the remaining lines print before the log is filtered down to "aloud" events.
        app.run(200);
        log.removeIf(line -> !line.startsWith("event aloud"));
        assertEquals(Arrays.asList("event aloud {\"type\":\"mark\",\"id\":\"p1\"}",
                "event aloud {\"type\":\"mark\",\"id\":\"p3\"}", "event aloud {\"type\":\"end\"}"), log);
        assertEquals(Arrays.asList("Hola.", "Fin."), systemSaid());
        assertEquals(4711, shadowOf(app.controller.get()).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        Notification n = shadowOf(app.service.get()).getLastForegroundNotification();
        assertEquals("El libro", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pausa", n.actions[1].title.toString());
        // Delivers the intent saved in the third action's PendingIntent to the service, as a tap
        // would; it is expected to arrive as a "stop" control.
        app.service.withIntent(shadowOf(n.actions[2].actionIntent).getSavedIntent()).startCommand(0, 9);
        assertEquals("stop", aloud("control").getString("action"));
        AudioManager audio = (AudioManager) app.controller.get().getSystemService(Context.AUDIO_SERVICE);
        // Losing audio focus is expected to reach the web app as a "pause" control.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("pause", aloud("control").getString("action"));

        app.call("aloudState", "{\"playing\":false,\"title\":\"El libro\"}");
        // The run gives playSystem time to pass the new start intent to the service before the
        // button is checked.
        app.run(100);
        assertEquals("Seguir", shadowOf(app.service.get()).getLastForegroundNotification().actions[1].title.toString());
        app.call("aloudStop", null);
        app.run(100);
        // WebApp sets service to null once it plays the stop, so this shows that aloudStop stopped
        // the service.
        assertNull(app.service);
    }

    @Test
    public void anEmptyQueueEndsAtOnceAndAFailingPhraseGivesOneError() throws Exception {
        app.call("speakQueue", queue(null, " "));
        aloud("end");
        // post does not wait for a reply, and until waits without running the main thread while
        // the phrases are spoken.
        app.post("speakQueue", queue(null, "Uno.", "Dos."));
        until(() -> systemSaid().contains("Dos."));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Errors for both utterances ("q:p1" and "q:p2") are expected to give one error event,
        // with no second error and no end afterwards.
        shadowOf(tts).getUtteranceProgressListener().onError("q:p1");
        shadowOf(tts).getUtteranceProgressListener().onError("q:p2");
        assertEquals("La voz del sistema no ha podido leer", aloud("error").getString("message"));
        app.run(200);
        assertFalse(sent("error") || sent("end"));
    }

    @Test
    public void stopSpeakingAnswersPendingPhrasesAndEndsANeuralReadingWithoutEnd() throws Exception {
        app.call("hasVoice", "{\"lang\":\"es\"}");
        // The callback id is kept so the held speak reply can be matched after stopSpeaking.
        String speak = app.post("speak", "{\"text\":\"Una frase\"}");
        until(() -> systemSaid().contains("Una frase"));
        app.post("stopSpeaking", null);
        until(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        Thread.sleep(100);
        // The interrupted speak call is expected to reply with stopped true.
        assertTrue(app.await(m -> speak.equals(m.optString("callbackId")), 5000).getJSONObject("data").getBoolean("stopped"));

        installPack();
        app.call("speakQueue", queue(NEURAL, "Una frase bastante larga para que dure un rato.", "Otra frase."));
        aloud("loading");
        assertEquals("p1", aloud("mark").getString("id"));
        // Stopping after the first mark is expected to end a neural reading with no further mark
        // and no end, even after 2.5 s of running.
        app.call("stopSpeaking", null);
        app.run(2500);
        assertFalse(sent("mark") || sent("end"));
    }

    @Test
    public void aNeuralQueueIsReadAndAMissingModelFileGivesOneError() throws Exception {
        installPack();
        app.call("speakQueue", queue(NEURAL, "Hola.", "Adiós."));
        aloud("loading");
        assertEquals("p1", aloud("mark").getString("id"));
        assertEquals("p2", aloud("mark").getString("id"));
        aloud("end");

        app.call("neuralDelete", null);
        // After neuralDelete, the pack is reinstalled without the vocoder file, so the neural
        // voice should fail and give exactly one error.
        installPack("vocoder.int8.onnx");
        app.call("speakQueue", queue(NEURAL, "Hola."));
        assertEquals("La voz natural no ha podido leer", aloud("error").getString("message"));
        app.run(300);
        assertFalse(sent("error") || sent("end") || sent("mark"));
    }

    @Test
    public void closingTheAppStopsTheServiceAndFreesBothVoices() throws Exception {
        installPack();
        app.call("speakQueue", queue(null, "Hola."));
        aloud("end");
        // A long neural speak is still running when the activity is destroyed.
        String reading = app.post("speak", "{\"text\":\"Una frase bastante larga para que dure un buen rato.\",\"voice\":\"" + NEURAL + "\"}");
        app.run(300);
        app.controller.pause().stop().destroy();
        assertTrue(app.await(m -> reading.equals(m.optString("callbackId")), 5000).getJSONObject("data").getBoolean("stopped"));
        app.run(100);
        assertNull(app.service);
        // Closing is expected to answer the pending speak with stopped true, stop the service and
        // shut down the system TextToSpeech.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
