package app.zalvetia.reader;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Síntesis neuronal sin conexión sobre sherpa-onnx.
 *
 * Dos hilos:
 *  • el de SÍNTESIS genera el párrafo siguiente mientras el de REPRODUCCIÓN
 *    habla el actual, con una cola de dos huecos.
 *  • el de REPRODUCCIÓN avisa de cada marca cuando el AudioTrack llega a ella
 *    de verdad (playbackHeadPosition), no cuando se encola.
 */
class NeuralSpeaker {

    /** Idiomas que admite Supertonic3. */
    private static final Set<String> SUPERTONIC_LANGS = new HashSet<>(Arrays.asList(
            "en", "ko", "ja", "ar", "bg", "cs", "da", "de", "el", "es", "et",
            "fi", "fr", "hi", "hr", "hu", "id", "it", "lt", "lv", "nl", "pl",
            "pt", "ro", "ru", "sk", "sl", "sv", "tr", "uk", "vi"));

    /**
     * Only this pack name passes canSpeak and has a model loader below.
     */
    static final String SUPERTONIC = "supertonic3";

    /** Tiempo tras parar hasta soltar el modelo. */
    private static final long UNLOAD_AFTER_MS = 2 * 60_000L;

    /**
     * Umbral por debajo del cual una muestra cuenta como silencio al recortar
     * cabeza y cola de cada clip, y margen que se deja alrededor de la voz.
     */
    private static final float SILENCE_LEVEL = 0.006f;
    private static final float EDGE_SECONDS = 0.040f;

    /** Pausas que se añaden tras cada clip, en segundos. */
    private static final float PAUSE_COMMA = 0.18f;
    private static final float PAUSE_SENTENCE = 0.32f;
    private static final float PAUSE_PARAGRAPH = 0.30f;

    /** Prefijo de los ids de voz de este motor. */
    static final String PREFIX = "zalvetia:";

    /** Ids de voz con la forma "zalvetia:<pack>:<sid>". */
    static boolean isNeural(String voice) {
        // A null voice is not neural; every other helper here assumes a non-null id.
        return voice != null && voice.startsWith(PREFIX);
    }

    static String packOf(String voice) {
        // "zalvetia:supertonic3:2" splits into three parts and yields "supertonic3"; an id with no
        // second part yields "".
        String[] p = voice.split(":");
        return p.length > 1 ? p[1] : "";
    }

    private static int sidOf(String voice) {
        String[] p = voice.split(":");
        try {
            // A missing or non-numeric sid becomes 0; synthesize later clamps it to the model's
            // speaker range.
            return p.length > 2 ? Integer.parseInt(p[2]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** El idioma puede venir con región ("en-US", "ca-ES") y el modelo solo
     *  entiende el código base. */
    static String baseLang(String lang) {
        // "en-US" and "pt_BR" reduce to "en" and "pt"; null or empty falls back to "es".
        return lang == null || lang.isEmpty() ? "es" : lang.split("[-_]")[0].toLowerCase();
    }

    /**
     * Callbacks arrive on the engine thread, the player thread or the thread calling stop(), never
     * through the main looper.
     */
    interface Listener {
        /** La marca cuyo audio empieza a sonar. */
        void onMark(String id);

        /** Se terminó de leer, sin cancelar. */
        void onDone();

        void onStopped();

        void onError(String message);

        /** Se está cargando el modelo. */
        default void onLoading() {
        }
    }

    /**
     * A clip ready to play; id is the mark fired when it starts sounding.
     */
    private static final class Chunk {
        /**
         * End-of-reading sentinel, recognised by identity in play, so its null fields are never
         * read.
         */
        static final Chunk END = new Chunk(null, null, 0);
        final String id;
        final float[] samples;
        final int sampleRate;

        Chunk(String id, float[] samples, int sampleRate) {
            this.id = id;
            this.samples = samples;
            this.sampleRate = sampleRate;
        }
    }

    /** Todo lo de una lectura en curso. */
    private static final class Session {
        final Listener listener;
        /** Dos clips de colchón entre síntesis y reproducción. */
        final BlockingQueue<Chunk> queue = new ArrayBlockingQueue<>(2);
        volatile boolean cancelled = false;
        volatile String error = null;
        /** Solo uno de onDone, onError u onStopped llega al listener. */
        final AtomicBoolean over = new AtomicBoolean(false);
        Thread player;

        Session(Listener listener) {
            this.listener = listener;
        }

        void done() {
            // The first of done, failed or stopped wins and later calls are dropped, so a stop
            // after a finished reading reports nothing.
            if (over.compareAndSet(false, true)) listener.onDone();
        }

        void failed(String message) {
            if (over.compareAndSet(false, true)) listener.onError(message);
        }

        void stopped() {
            if (over.compareAndSet(false, true)) listener.onStopped();
        }

        /** offer con tope, para poder salir si se cancela con la cola llena. */
        boolean offer(Chunk c) throws InterruptedException {
            // Waits in 100 ms slices so a cancel is seen within about that time; returns false
            // only when cancelled.
            while (!queue.offer(c, 100, TimeUnit.MILLISECONDS)) {
                if (cancelled) return false;
            }
            return true;
        }
    }

    private final Context context;
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The model is freed on the engine thread, the only thread that touches tts, loaded, ready and
     * steps, so it never runs during a synthesis.
     */
    private final Runnable unload = () -> engine.execute(this::free);

    /** num_steps baja si la síntesis no va por delante del audio. */
    private int steps = 5;

    private OfflineTts tts;
    private String loaded;
    private Session session;

    /**
     * Clips sintetizados por adelantado, con clave de pack, sid, velocidad,
     * idioma y texto. Se vacía al soltar el modelo.
     */
    private final Map<String, Chunk> ready = new LinkedHashMap<String, Chunk>(
            8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Chunk> eldest) {
            // With access order, at most 4 clips are kept and the one least recently read or
            // written goes first.
            return size() > 4;
        }
    };

    NeuralSpeaker(Context context) {
        // The application context outlives any Activity, so keeping it here holds no screen alive.
        this.context = context.getApplicationContext();
    }

    boolean canSpeak(String voice, String lang) {
        if (!isNeural(voice)) return false;
        String pack = packOf(voice);
        return SUPERTONIC.equals(pack)
                && VoicePacks.installed(context, pack)
                && SUPERTONIC_LANGS.contains(baseLang(lang));
    }

    /**
     * @param segments pares {id de marca, texto} que se leen en orden.
     * @param prefetch textos que se sintetizan por adelantado al terminar la
     *                 lectura, para la siguiente.
     */
    synchronized void speak(String voice, String lang, List<String[]> segments,
                            List<String> prefetch, float rate, float pitch, Listener listener) {
        // Ends any previous reading first, which reports onStopped to its listener, and keeps the
        // model from being unloaded meanwhile.
        stop();
        main.removeCallbacks(unload);

        Session s = new Session(listener);
        this.session = s;
        String pack = packOf(voice);
        int sid = sidOf(voice);
        String base = baseLang(lang);

        // The executor has one thread, so this waits until the previous session's synthesis or
        // prefetch returns.
        engine.execute(() -> synthesize(s, pack, sid, base, segments, prefetch, rate));
        s.player = new Thread(() -> play(s, pitch), "zalvetia-voz");
        s.player.start();
    }

    /** Cancela la lectura en curso. */
    synchronized void stop() {
        // Clearing the field first makes a second stop() a no-op; the interrupt wakes the player
        // out of take() or sleep().
        Session s = this.session;
        this.session = null;
        if (s == null) return;
        s.cancelled = true;
        if (s.player != null) s.player.interrupt();
        s.stopped();
        // El modelo se suelta pasado un rato sin leer.
        main.removeCallbacks(unload);
        // Removing first leaves one pending unload, 2 × 60 000 ms after the last stop, unless
        // speak or release cancels it.
        main.postDelayed(unload, UNLOAD_AFTER_MS);
    }

    /** Para y suelta el modelo y la caché ya. */
    void release() {
        // The free is queued behind any synthesis still running on the engine.
        stop();
        main.removeCallbacks(unload);
        engine.execute(this::free);
    }

    private void free() {
        if (tts != null) tts.release();
        tts = null;
        loaded = null;
        ready.clear();
    }

    /** Carga perezosa del modelo del pack. */
    private OfflineTts load(String pack) throws Exception {
        // Same pack: reuse it. Another pack: the old model and its cached clips go first.
        if (tts != null && pack.equals(loaded)) return tts;
        free();

        if (!VoicePacks.installed(context, pack)) {
            throw new Exception("La voz natural no está descargada en este móvil");
        }

        File dir = VoicePacks.dir(context, pack);

        OfflineTtsSupertonicModelConfig supertonic = new OfflineTtsSupertonicModelConfig();
        supertonic.setDurationPredictor(new File(dir, "duration_predictor.int8.onnx").getAbsolutePath());
        supertonic.setTextEncoder(new File(dir, "text_encoder.int8.onnx").getAbsolutePath());
        supertonic.setVectorEstimator(new File(dir, "vector_estimator.int8.onnx").getAbsolutePath());
        supertonic.setVocoder(new File(dir, "vocoder.int8.onnx").getAbsolutePath());
        supertonic.setTtsJson(new File(dir, "tts.json").getAbsolutePath());
        supertonic.setUnicodeIndexer(new File(dir, "unicode_indexer.bin").getAbsolutePath());
        supertonic.setVoiceStyle(new File(dir, "voice.bin").getAbsolutePath());

        OfflineTtsModelConfig model = new OfflineTtsModelConfig();
        model.setSupertonic(supertonic);
        // La mitad de los núcleos, entre uno y cuatro.
        model.setNumThreads(Math.min(4, Math.max(1,
                Runtime.getRuntime().availableProcessors() / 2)));
        model.setProvider("cpu");
        model.setDebug(false);

        OfflineTtsConfig config = new OfflineTtsConfig();
        config.setModel(model);

        // Sin AssetManager: los modelos se leen de ficheros por ruta absoluta.
        this.tts = new OfflineTts(null, config);
        this.loaded = pack;
        return tts;
    }

    private void synthesize(Session s, String pack, int sid, String lang,
                            List<String[]> segments, List<String> prefetch, float rate) {
        GenerationConfig gc = new GenerationConfig();
        // Cache key without the text, e.g. "supertonic3|0|1.0|es|"; it uses the raw sid, before
        // clamping.
        String keyPrefix = pack + "|" + sid + "|" + rate + "|" + lang + "|";
        OfflineTts model = null;
        try {
            if (s.cancelled) return;

            // Avisa cuando hay que cargar el modelo, que tarda.
            if (tts == null || !pack.equals(loaded)) s.listener.onLoading();
            model = load(pack);
            // With 10 speakers, sid 12 becomes 9 and a negative sid becomes 0.
            gc.setSid(Math.max(0, Math.min(sid, model.numSpeakers() - 1)));
            gc.setSpeed(rate);
            gc.setExtra(Collections.singletonMap("lang", lang));

            for (String[] seg : segments) {
                if (s.cancelled) return;
                // Null or blank text is skipped, so its mark never fires.
                String text = seg[1] != null ? seg[1].trim() : "";
                if (text.isEmpty()) continue;

                // Si ya se sintetizó por adelantado, se consume.
                Chunk c = ready.remove(keyPrefix + text);
                if (c == null) c = generate(model, gc, text);
                // Lo que sale sin audio no se encola.
                if (c == null) continue;

                // Prefetched clips carry a null id; the segment's mark id is attached here. false
                // means cancelled, and then no END is queued.
                if (!s.offer(new Chunk(seg[0], c.samples, c.sampleRate))) return;
            }
        } catch (InterruptedException e) {
            return;
        } catch (Throwable t) {
            // También errores nativos o de runtime: se informa al usuario.
            s.error = t.getMessage() != null && t.getMessage().contains("voz")
                    ? t.getMessage() : "La voz natural no ha podido leer";
        }
        // END is queued even after an error so the player reports it once earlier clips have
        // sounded. Prefetch runs only after a clean reading; a failed load leaves error set, so
        // prefetch never sees a null model.
        try {
            // Tras el fin se sintetiza por adelantado lo siguiente.
            if (s.offer(Chunk.END) && s.error == null && prefetch != null) {
                for (String next : prefetch) {
                    String text = next != null ? next.trim() : "";
                    if (s.cancelled) return;
                    if (text.isEmpty() || ready.containsKey(keyPrefix + text)) continue;
                    Chunk c = generate(model, gc, text);
                    if (c != null) ready.put(keyPrefix + text, c);
                }
            }
        } catch (Throwable t) {
            // La síntesis adelantada es opcional.
        }
    }

    private Chunk generate(OfflineTts model, GenerationConfig gc, String text) {
        // steps is shared by all readings and only ever decreases, never below 2.
        gc.setNumSteps(steps);
        long t0 = SystemClock.elapsedRealtime();
        GeneratedAudio audio = model.generateWithConfig(text, gc);
        float[] samples = audio.getSamples();
        if (samples == null || samples.length == 0) return null;

        // E.g. 3 s of audio that took 2.5 s to make exceeds 2.4 s, so steps drops from 5 to 4.
        float audioSeconds = (float) samples.length / audio.getSampleRate();
        float cookSeconds = (SystemClock.elapsedRealtime() - t0) / 1000f;
        // Si sintetizar tarda casi lo que dura el audio, se baja un paso
        // (mínimo 2).
        if (cookSeconds > audioSeconds * 0.8f && steps > 2) steps--;

        // Pausa corta tras coma, punto y coma o dos puntos; larga en lo demás,
        // escalada a la velocidad.
        float pause = text.replaceAll("[\\s\"'»\u201d\u2019)\\]]+$", "").matches(".*[,;:]$")
                ? PAUSE_COMMA : PAUSE_SENTENCE;
        // Trailing spaces, quotes and closing brackets are ignored, so Sí,» ends in a comma. Speed
        // 2 halves the pause; speeds under 0.5 count as 0.5, so a pause at most doubles.
        pause /= Math.max(0.5f, gc.getSpeed());
        return new Chunk(null, trim(samples, audio.getSampleRate(), pause),
                audio.getSampleRate());
    }

    /**
     * Recorta el silencio de la cabeza y de la cola y añade al final la pausa
     * indicada.
     */
    private static float[] trim(float[] s, int rate, float pauseSeconds) {
        // A clip of pure silence, or with a single loud sample, is returned as is, with no pause
        // appended.
        int a = 0;
        while (a < s.length && Math.abs(s[a]) < SILENCE_LEVEL) a++;
        int b = s.length - 1;
        while (b > a && Math.abs(s[b]) < SILENCE_LEVEL) b--;
        if (a >= b) return s;

        // At 24 000 Hz the margin is 960 samples on each side, and a 0.32 s pause adds 7 680
        // zeros.
        int edge = (int) (EDGE_SECONDS * rate);
        int ini = Math.max(0, a - edge);
        int fin = Math.min(s.length, b + 1 + edge);
        float[] out = new float[(fin - ini) + (int) (pauseSeconds * rate)];
        System.arraycopy(s, ini, out, 0, fin - ini);
        // El resto ya es cero: ahí cae la pausa.
        return out;
    }

    private void play(Session s, float pitch) {
        // Each marker is {frame where its clip starts, mark id}; frames counts frames written to
        // the current track.
        ArrayDeque<Object[]> markers = new ArrayDeque<>();
        AudioTrack track = null;
        int rate = 0;
        long frames = 0;

        try {
            while (true) {
                if (s.cancelled) return;
                // Blocks until the next clip; stop() interrupts it.
                Chunk c = s.queue.take();
                if (s.cancelled) return;

                if (c == Chunk.END) {
                    // A synthesis error surfaces only here, once every clip queued before it has
                    // played: at once when none was played, else after the wait below.
                    if (s.error != null && track == null) {
                        s.failed(s.error);
                        return;
                    }
                    // Nothing was ever played, so the reading ends at once.
                    if (track == null) {
                        s.done();
                        return;
                    }
                    // Pausa de párrafo y un búfer entero de silencio para que
                    // lo anterior acabe de sonar; se espera a que la cabeza
                    // llegue al final de la pausa.
                    long pauseEnd = frames + write(track,
                            new float[(int) (rate * PAUSE_PARAGRAPH)], s, markers);
                    // This silence only pushes the pause out of the track; the wait below stops at
                    // the end of the pause, not of this buffer.
                    write(track, new float[track.getBufferSizeInFrames()], s, markers);
                    while (!s.cancelled
                            && head(track) < pauseEnd) {
                        fire(s, track, markers);
                        Thread.sleep(25);
                    }
                    fire(s, track, markers);
                    // After a cancel, stop() has already reported onStopped.
                    if (!s.cancelled && s.error != null) s.failed(s.error);
                    else if (!s.cancelled) s.done();
                    return;
                }

                // A sample-rate change needs a new track, whose head starts at 0, so frames
                // restarts too.
                if (track == null || c.sampleRate != rate) {
                    if (track != null) track.release();
                    rate = c.sampleRate;
                    track = newTrack(rate, pitch);
                    track.play();
                    frames = 0;
                }

                markers.add(new Object[]{frames, c.id});
                frames += write(track, c.samples, s, markers);
            }
        } catch (InterruptedException e) {
            // stop(): se calla sin más.
        } catch (Throwable t) {
            if (!s.cancelled) s.failed("La voz natural no ha podido sonar");
        } finally {
            if (track != null) {
                try {
                    // Pause and flush drop what is still buffered so a stop goes quiet at once.
                    track.pause();
                    track.flush();
                } catch (Exception ignored) {
                }
                track.release();
            }
        }
    }

    /**
     * At 24 000 Hz half a second is 12 000 float frames, 48 000 bytes, unless twice the minimum is
     * larger.
     */
    private static AudioTrack newTrack(int rate, float pitch) {
        int minimo = AudioTrack.getMinBufferSize(rate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT);
        // Como mínimo medio segundo de búfer.
        int buffer = Math.max(minimo * 2, rate / 2 * Float.BYTES);

        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(buffer)
                .build();

        // El tono va por PlaybackParams; si el dispositivo lo rechaza, se ignora.
        if (Math.abs(pitch - 1f) > 0.01f) {
            try {
                // Speed stays 1 because the reading rate is already applied by the model.
                track.setPlaybackParams(new PlaybackParams()
                        .setPitch(pitch).setSpeed(1f));
            } catch (Exception ignored) {
            }
        }
        return track;
    }

    /** Escribe el clip entero sin bloquear, disparando entre tanto las marcas
     *  que ya han sonado. Devuelve las muestras escritas. */
    private static int write(AudioTrack track, float[] samples, Session s,
                             ArrayDeque<Object[]> markers) throws InterruptedException {
        // Non-blocking so marks fire and cancels are seen while the track is full; returns fewer
        // samples than given if cancelled.
        int offset = 0;
        while (offset < samples.length && !s.cancelled) {
            fire(s, track, markers);
            int n = track.write(samples, offset, samples.length - offset,
                    AudioTrack.WRITE_NON_BLOCKING);
            // A negative result is an AudioTrack error code; play turns the exception into
            // onError.
            if (n < 0) throw new IllegalStateException("AudioTrack " + n);
            if (n == 0) Thread.sleep(20);
            offset += n;
        }
        return offset;
    }

    private static long head(AudioTrack track) {
        // The head position is a wrapping 32-bit count; the mask reads it unsigned, so it keeps
        // growing past 2^31 frames.
        return track.getPlaybackHeadPosition() & 0xffffffffL;
    }

    private static void fire(Session s, AudioTrack track, ArrayDeque<Object[]> markers) {
        long played = head(track);
        // Fires, in order, every mark whose start the head has reached, and stops once cancelled.
        while (!markers.isEmpty() && (long) markers.peek()[0] <= played && !s.cancelled) {
            s.listener.onMark((String) markers.poll()[1]);
        }
    }
}
