package app.zalvetia.reader;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

@CapacitorPlugin(name = "Zalvetia")
public class ZalvetiaPlugin extends Plugin {

    private TextToSpeech tts;
    private boolean ttsReady = false;
    private final List<Runnable> ttsWaiting = new ArrayList<>();

    // Voz neuronal: descarga, síntesis y lector libre.
    private NeuralSpeaker neural;
    // La cola en curso suena con la voz neuronal; si el dispositivo no puede
    // con ella, se usa la del sistema (TextToSpeech).
    private boolean neuralPlaying = false;

    // Silencio de fondo y foco de audio del lector libre.
    private AudioTrack silence;
    private AudioFocusRequest focusRequest;
    // Utterance id → llamada de la app, para resolver cada frase suelta.
    private final Map<String, PluginCall> utterances = new ConcurrentHashMap<>();
    // Id del último encolado: solo él cierra el lector.
    private volatile String lastQueued = null;
    private boolean askedNotifications = false;

    @Override
    public void load() {
        // The launching intent is handled here too, not only in handleOnNewIntent, so a share that
        // starts the app is also picked up.
        handleIntent(getActivity().getIntent());
        // Los botones del panel del sistema llegan por aquí a la app.
        ReadAloudService.listener = action -> aloudEvent("control", "action", action);
    }

    private void aloudEvent(String type, String key, String value) {
        JSObject data = new JSObject();
        data.put("type", type);
        // With a null key the event carries only its type.
        if (key != null) data.put(key, value);
        notifyListeners("aloud", data);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void handleOnDestroy() {
        // The service is stopped, the background silence and audio focus let go, and both voices
        // freed. The panel's buttons no longer reach this plug-in.
        ReadAloudService.stop(getContext());
        ReadAloudService.listener = null;
        releaseAudio();
        if (tts != null) tts.shutdown();
        if (neural != null) neural.release();
        super.handleOnDestroy();
    }

    /* ---- Ficheros que otra app abre o comparte con Zalvetia ----
     * Los enlaces zalvetia:// no se tratan aquí. Los ficheros de VIEW, SEND y
     * SEND_MULTIPLE se copian a la caché en un hilo aparte y se anuncian con
     * el evento "incoming". */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        List<Uri> uris = new ArrayList<>();
        if (intent.getData() != null && "zalvetia".equals(intent.getData().getScheme())) return;
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            uris.add(intent.getData());
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        }
        if (uris.isEmpty()) return;
        // Se vacía el intent para no entregar los mismos ficheros dos veces.
        intent.setAction(Intent.ACTION_MAIN);
        // Without this, a later handleIntent on the same activity intent would copy the same files
        // again.
        intent.setData(null);
        intent.removeExtra(Intent.EXTRA_STREAM);
        // Copia fuera del hilo de la intención y avisa cuando esté todo en
        // la caché.
        new Thread(() -> {
            JSArray files = new JSArray();
            for (Uri uri : uris) {
                JSObject saved = copyToCache(uri);
                if (saved != null) files.put(saved);
            }
            // Returns without an event when no file could be copied.
            if (files.length() == 0) return;
            JSObject data = new JSObject();
            data.put("files", files);
            // Retained until consumed, so files shared at a cold start are not lost if the JS
            // listener registers later.
            notifyListeners("incoming", data, true);
        }).start();
    }

    /* Copia los bytes del URI a caché/incoming con su nombre limpio. Corre
     * en hilo secundario; un fallo devuelve null (el resto sigue). */
    private JSObject copyToCache(Uri uri) {
        Context ctx = getContext();
        ContentResolver resolver = ctx.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) { }
        if (name == null) name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "libro";
        // Path separators and other reserved characters become "_", e.g. "a/b:c.epub" becomes
        // "a_b_c.epub", so the file stays inside the target directory.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        String mime = resolver.getType(uri);
        // An extension is added only when the name has no dot, e.g. "libro" with application/pdf
        // becomes "libro.pdf".
        if (!name.contains(".") && mime != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null) name = name + "." + ext;
        }
        File dir = new File(ctx.getCacheDir(), "incoming");
        if (!dir.exists() && !dir.mkdirs()) return null;
        // El milisegundo inicial: dos compartidos del mismo nombre no se pisan.
        File out = new File(dir, System.currentTimeMillis() + "-" + name);
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            // A null stream returns null, as does any read or write failure. Other URIs in the
            // batch still proceed.
            if (in == null) return null;
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } catch (Exception e) {
            return null;
        }
        JSObject saved = new JSObject();
        saved.put("name", name);
        saved.put("path", out.getAbsolutePath());
        // mime may be null when the resolver does not know the type.
        saved.put("mime", mime);
        return saved;
    }

    // Vacía la caché de entradas.
    @PluginMethod
    public void clearIncoming(PluginCall call) {
        File dir = new File(getContext().getCacheDir(), "incoming");
        File[] files = dir.listFiles();
        // Deletes only files directly inside the directory. Delete failures are ignored, and a
        // missing directory makes listFiles null.
        if (files != null) for (File f : files) f.delete();
        call.resolve();
    }

    // Indica si el sistema está en modo oscuro.
    @PluginMethod
    public void systemTheme(PluginCall call) {
        call.resolve(themeResult(getContext().getResources().getConfiguration()));
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        // Avisa a la app del cambio de tema.
        notifyListeners("systemTheme", themeResult(newConfig));
    }

    private static JSObject themeResult(Configuration config) {
        JSObject res = new JSObject();
        // Only UI_MODE_NIGHT_YES counts as dark. Undefined counts as light.
        res.put("dark", (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        return res;
    }

    // Mantiene la pantalla encendida o deja de hacerlo.
    @PluginMethod
    public void keepAwake(PluginCall call) {
        // The default is true, and null also counts as false only when explicitly given. Window
        // flags are changed on the UI thread, and the call resolves afterwards.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        getActivity().runOnUiThread(() -> {
            if (on) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text", "");
        String title = call.getString("title", "Compartir");
        String fileName = call.getString("fileName");
        String mime = call.getString("mime", "text/plain");

        Context ctx = getContext();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);

        try {
            if (fileName != null) {
                File dir = new File(ctx.getCacheDir(), "shared");
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("Sin caché");
                File out = new File(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
                try (OutputStream os = new FileOutputStream(out)) {
                    os.write(text.getBytes(StandardCharsets.UTF_8));
                }
                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws and the call rejects.
                Uri uri = FileProvider.getUriForFile(
                    ctx, ctx.getPackageName() + ".fileprovider", out);
                send.setType(mime);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI without its own storage permission.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Without fileName the mime argument is ignored, and plain text is always sent.
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
            }
            getActivity().startActivity(Intent.createChooser(send, title));
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo compartir", e);
        }
    }

    // Comparte un libro grande por partes: el JS va pasando chunks en base64
    // y se escriben a caché según llegan. Los compartidos de más de un día se
    // purgan al empezar uno nuevo; los del mismo nombre se pisan.
    @PluginMethod
    public void shareChunk(PluginCall call) {
        String fileName = call.getString("fileName", "libro");
        String data = call.getString("data", "");
        boolean append = Boolean.TRUE.equals(call.getBoolean("append", false));
        try {
            File dir = new File(getContext().getCacheDir(), "shared");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("Sin caché");
            // Only the first chunk (append false) purges old files and truncates the target. Later
            // chunks are appended in arrival order, so the JS must send them one at a time and in
            // sequence.
            if (!append) {
                File[] old = dir.listFiles();
                // 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms before now. Age is judged by
                // last-modified time.
                long limit = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
                if (old != null) for (File f : old) {
                    if (f.lastModified() < limit) f.delete();
                }
            }
            File out = new File(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
            try (OutputStream os = new FileOutputStream(out, append)) {
                // Each chunk is decoded on its own, so every chunk must be complete base64 by
                // itself. Split the raw bytes before encoding, or cut the encoded text at
                // multiples of 4 characters. Bad base64 throws and ends in the reject below.
                os.write(Base64.decode(data, Base64.DEFAULT));
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo preparar el fichero", e);
        }
    }

    // Abre el selector de "Compartir" del sistema sobre un fichero ya volcado
    // con shareChunk.
    @PluginMethod
    public void shareSaved(PluginCall call) {
        String fileName = call.getString("fileName", "libro");
        String mime = call.getString("mime", "application/octet-stream");
        String title = call.getString("title", "Libro");
        Context ctx = getContext();
        // Must use the same cleaning as shareChunk so the same fileName resolves to the same
        // cached file.
        File out = new File(new File(ctx.getCacheDir(), "shared"),
            fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
        if (!out.exists()) { call.reject("No se encuentra el fichero"); return; }
        try {
            Uri uri = FileProvider.getUriForFile(
                ctx, ctx.getPackageName() + ".fileprovider", out);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(send, "Enviar «" + title + "»"));
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo compartir", e);
        }
    }

    /* ---- Voz neuronal: paquetes de voz ---- */

    // Estado del paquete: instalado, en descarga, bytes en disco y si la red
    // es de pago.
    @PluginMethod
    public void neuralStatus(PluginCall call) {
        String id = call.getString("pack", "supertonic3");
        Context ctx = getContext();
        JSObject out = new JSObject();
        out.put("installed", VoicePacks.installed(ctx, id));
        out.put("downloading", VoicePacks.downloading(id));
        out.put("bytes", VoicePacks.bytes(ctx, id));
        out.put("metered", VoicePacks.metered(ctx));
        call.resolve(out);
    }

    // Baja el paquete en un hilo aparte. Avisa del progreso con un evento
    // ("neural"); el resolve llega al terminar, el cancelar o el fallar.
    @PluginMethod
    public void neuralDownload(PluginCall call) {
        String id = call.getString("pack", "supertonic3");
        JSArray arr = call.getArray("files");
        List<VoicePacks.FileSpec> specs = new ArrayList<>();
        try {
            // A missing "files" array makes arr null, and the NullPointerException lands in the
            // catch below. An entry lacking url, name, size or sha256 also rejects before anything
            // is downloaded.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject f = arr.getJSONObject(i);
                specs.add(new VoicePacks.FileSpec(
                    f.getString("url"), f.getString("name"),
                    f.getLong("size"), f.getString("sha256")));
            }
        } catch (Exception e) {
            call.reject("Lista de ficheros no válida", e);
            return;
        }
        new Thread(() -> {
            try {
                VoicePacks.download(getContext(), id, specs, (received, total) -> {
                    JSObject data = new JSObject();
                    data.put("type", "progress");
                    data.put("pack", id);
                    data.put("received", received);
                    data.put("total", total);
                    notifyListeners("neural", data);
                });
                call.resolve();
            } catch (Exception e) {
                // Cancellation is recognised only by the exception message being exactly
                // "cancelled". Any other message, or none, rejects.
                if ("cancelled".equals(e.getMessage())) {
                    // Cancelado no es un error: se resuelve con la bandera.
                    JSObject out = new JSObject();
                    out.put("cancelled", true);
                    call.resolve(out);
                } else {
                    call.reject(e.getMessage() != null
                        ? e.getMessage() : "No se pudo descargar la voz");
                }
            }
        }, "zalvetia-descarga-voz").start();
    }

    @PluginMethod
    public void neuralCancel(PluginCall call) {
        // Resolves immediately. The download call itself resolves later with { cancelled: true }.
        VoicePacks.cancel(call.getString("pack", "supertonic3"));
        call.resolve();
    }

    @PluginMethod
    public void neuralDelete(PluginCall call) {
        String id = call.getString("pack", "supertonic3");
        // The speaker is released before its pack files are deleted on a background thread.
        if (neural != null) neural.release();
        new Thread(() -> {
            VoicePacks.delete(getContext(), id);
            call.resolve();
        }).start();
    }

    private synchronized void withTts(Runnable task) {
        if (tts != null && ttsReady) {
            task.run();
            return;
        }
        // Also queued when an engine exists but its init callback has not arrived yet. Only one
        // engine is ever being created at a time.
        ttsWaiting.add(task);
        if (tts != null) return;
        tts = new TextToSpeech(getContext(), status -> {
            // On failure the engine is dropped and tts becomes null, so the next withTts tries a
            // new engine. The waiting tasks still run, with ttsReady false, so each task must
            // check ttsReady itself.
            boolean ok = status == TextToSpeech.SUCCESS;
            if (!ok) {
                // Un motor que no arranca se suelta.
                TextToSpeech failed = tts;
                tts = null;
                if (failed != null) failed.shutdown();
            } else {
                // La voz suena como medio (habla).
                tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
                // Progreso del lector libre: cada frase de la cola lleva id
                // "q:<id>". Solo el último id de la cola cierra el lector; si
                // la síntesis falla, se avisa y se para.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {
                        if (id.startsWith("q:")) aloudEvent("mark", "id", id.substring(2));
                    }
                    @Override public void onDone(String id) {
                        // Only the phrase stored in lastQueued ends the reader. Single speak ids
                        // are random UUIDs, so they never match it.
                        if (id.equals(lastQueued)) {
                            lastQueued = null;
                            aloudEvent("end", null, null);
                        }
                        PluginCall done = utterances.remove(id);
                        if (done != null) done.resolve();
                    }
                    @Override public void onError(String id) {
                        // Any failing queue phrase aborts the whole queue once. Clearing
                        // lastQueued makes later errors from the same queue fall through to the
                        // utterances lookup, where they find nothing.
                        if (id.startsWith("q:") && lastQueued != null) {
                            lastQueued = null;
                            if (tts != null) tts.stop();
                            aloudEvent("error", "message", "La voz del sistema no ha podido leer");
                            return;
                        }
                        PluginCall failed = utterances.remove(id);
                        if (failed != null) failed.reject("La voz del sistema ha fallado");
                    }
                    @Override public void onStop(String id, boolean interrupted) {
                        PluginCall stopped = utterances.remove(id);
                        if (stopped != null) {
                            JSObject res = new JSObject();
                            res.put("stopped", true);
                            stopped.resolve(res);
                        }
                    }
                });
            }
            // The waiting list is copied and cleared before running, so a task that calls withTts
            // again does not modify the list while it is being iterated. Under withTts's lock, and
            // ready only once the engine is set up, so no task is added after the copy unseen.
            List<Runnable> waiting;
            synchronized (ZalvetiaPlugin.this) {
                ttsReady = ok;
                waiting = new ArrayList<>(ttsWaiting);
                ttsWaiting.clear();
            }
            for (Runnable r : waiting) r.run();
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Con voz neuronal, la frase suelta la lee ella y la del sistema calla.
        if (neural().canSpeak(call.getString("voice"), call.getString("lang"))) {
            if (tts != null) tts.stop();
            List<String[]> items = new ArrayList<>();
            // A single item with id "preview" and no look-ahead texts.
            items.add(new String[] { "preview", text });
            neural.speak(call.getString("voice"), call.getString("lang"),
                items, null, rate(call), pitch(call), new NeuralSpeaker.Listener() {
                    @Override public void onMark(String id) { }
                    @Override public void onDone() { call.resolve(); }
                    @Override public void onStopped() {
                        JSObject res = new JSObject();
                        res.put("stopped", true);
                        call.resolve(res);
                    }
                    @Override public void onError(String message) { call.reject(message); }
                });
            return;
        }
        // El robótico encola. Si la voz neuronal acaba de usarse, para ella.
        if (neural != null) neural.stop();
        withTts(() -> {
            if (!ttsReady) {
                call.reject("Este dispositivo no tiene voz para leer en alto");
                return;
            }
            configure(call);
            // A random id has no "q:" prefix, so this phrase sends no mark events and never ends
            // the reader.
            String id = UUID.randomUUID().toString();
            utterances.put(id, call);
            // Si no se pudo encolar no llegará ningún evento: se rechaza ya.
            if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, id)
                    != TextToSpeech.SUCCESS) {
                utterances.remove(id);
                call.reject("No se pudo leer en alto");
            }
        });
    }

    // Lector libre: lee una cola de frases con la voz neuronal si puede o, si
    // no, con la del sistema, y avisa del avance con eventos "aloud".
    @PluginMethod
    public void speakQueue(PluginCall call) {
        JSArray items = call.getArray("items");
        String title = call.getString("title", "Zalvetia");
        String subtitle = call.getString("subtitle", "");
        String voiceId = call.getString("voice");
        String lang = call.getString("lang");
        askNotifications();
        boolean neuralVoice = neural().canSpeak(voiceId, lang);
        if (!neuralVoice) {
            // Voz del sistema: lo neuronal que sonaba se corta antes de nada.
            neuralPlaying = false;
            if (neural != null) neural.stop();
        }
        if (neuralVoice) {
            speakNeural(call, items, title, subtitle);
            return;
        }
        withTts(() -> {
            if (!ttsReady) {
                call.reject("Este dispositivo no tiene voz para leer en alto");
                return;
            }
            configure(call);
            requestFocus();
            playSilence(true);
            ReadAloudService.update(getContext(), title, subtitle, true);
            List<String[]> queue = new ArrayList<>();
            try {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    String text = it.optString("text", "");
                    // Blank phrases are skipped, but ids default to the original index, so the
                    // gaps stay visible to JS.
                    if (text.trim().isEmpty()) continue;
                    queue.add(new String[] {
                        "q:" + it.optString("id", String.valueOf(i)), text });
                }
            } catch (Exception e) {
                call.reject("Cola de lectura no válida", e);
                return;
            }
            // An empty queue ends immediately with an "end" event, with nothing spoken.
            if (queue.isEmpty()) {
                lastQueued = null;
                aloudEvent("end", null, null);
                call.resolve();
                return;
            }
            // La última frase cierra el lector: su onDone manda el "end".
            lastQueued = queue.get(queue.size() - 1)[0];
            // The first phrase flushes whatever the system voice still had queued, and the rest
            // are appended.
            int mode = TextToSpeech.QUEUE_FLUSH;
            for (String[] item : queue) {
                int result = tts.speak(item[1], mode, null, item[0]);
                // The lastQueued check skips this branch when onError has already cleared it and
                // stopped the engine.
                if (result != TextToSpeech.SUCCESS && lastQueued != null) {
                    lastQueued = null;
                    tts.stop();
                    aloudEvent("error", "message", "La voz del sistema no ha podido leer");
                    break;
                }
                mode = TextToSpeech.QUEUE_ADD;
            }
            // Resolves once everything is enqueued. Progress and the end arrive later as "aloud"
            // events.
            call.resolve();
        });
    }

    /* ---- Voz neuronal del lector libre ---- */

    private void speakNeural(PluginCall call, JSArray jsItems, String title, String subtitle) {
        List<String[]> items = new ArrayList<>();
        List<String> ahead = new ArrayList<>();
        try {
            for (int i = 0; i < jsItems.length(); i++) {
                JSONObject it = jsItems.getJSONObject(i);
                // Unlike the system path, ids carry no "q:" prefix and blank texts are not
                // filtered.
                items.add(new String[] {
                    it.optString("id", String.valueOf(i)), it.optString("text", "") });
            }
            // Textos que vienen después de la cola.
            JSArray jsAhead = call.getArray("ahead");
            if (jsAhead != null) for (int i = 0; i < jsAhead.length(); i++) {
                ahead.add(jsAhead.optString(i, ""));
            }
        } catch (Exception e) {
            call.reject("Cola de lectura no válida", e);
            return;
        }
        // Al entrar, la voz del sistema calla y el silencio de fondo se pausa.
        if (tts != null) tts.stop();
        // The system-voice listener then ignores any leftover callbacks from an earlier queue.
        lastQueued = null;
        // neuralPlaying keeps aloudState from restarting the background silence while the neural
        // voice reads.
        neuralPlaying = true;
        playSilence(false);
        requestFocus();
        ReadAloudService.update(getContext(), title, subtitle, true);
        // El avance y los fallos llegan por eventos.
        neural.speak(call.getString("voice"), call.getString("lang"),
            items, ahead, rate(call), pitch(call), new NeuralSpeaker.Listener() {
                @Override public void onMark(String id) { aloudEvent("mark", "id", id); }
                @Override public void onDone() { aloudEvent("end", null, null); }
                @Override public void onError(String message) { aloudEvent("error", "message", message); }
                @Override public void onLoading() { aloudEvent("loading", null, null); }
                @Override public void onStopped() { }
            });
        call.resolve();
    }

    private NeuralSpeaker neural() {
        if (neural == null) neural = new NeuralSpeaker(getContext());
        return neural;
    }

    private static float rate(PluginCall call) {
        // Defaults to 1.0, the engine's normal rate. The same default applies to pitch.
        return call.getDouble("rate", 1.0).floatValue();
    }

    private static float pitch(PluginCall call) {
        return call.getDouble("pitch", 1.0).floatValue();
    }

    @PluginMethod
    public void aloudState(PluginCall call) {
        boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", true));
        // Con la voz neuronal no suena el silencio de fondo.
        playSilence(playing && !neuralPlaying);
        ReadAloudService.update(getContext(),
            call.getString("title", "Zalvetia"), call.getString("subtitle", ""), playing);
        call.resolve();
    }

    @PluginMethod
    public void aloudStop(PluginCall call) {
        ReadAloudService.stop(getContext());
        releaseAudio();
        call.resolve();
    }

    // Suelta el foco de audio y el silencio de fondo.
    private void releaseAudio() {
        abandonFocus();
        if (silence != null) {
            silence.release();
            silence = null;
        }
    }

    // Reproduce (o pausa) en bucle un segundo de silencio mientras lee la voz
    // del sistema.
    private void playSilence(boolean play) {
        try {
            if (play) {
                if (silence == null) {
                    silence = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                        .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(8000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(16000)
                        .build();
                    // 8000 Hz mono 16-bit: 8000 samples = 1 s = 16,000 bytes, matching the buffer
                    // size. Static mode needs the data written before play.
                    silence.write(new short[8000], 0, 8000);
                    // A loop count of -1 repeats frames 0–8000 endlessly until pause or release.
                    silence.setLoopPoints(0, 8000, -1);
                }
                silence.play();
            } else if (silence != null) {
                silence.pause();
            }
        } catch (Exception ignored) { }
    }

    private void requestFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Built once and reused so abandonFocus releases the same request that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(change -> {
                    // Focus loss is sent through the same "control" event as the notification
                    // buttons. Ducking losses are ignored.
                    if (change == AudioManager.AUDIOFOCUS_LOSS
                        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // Al perder el foco, se pide a la app que pause.
                        aloudEvent("control", "action", "pause");
                    }
                })
                .build();
        }
        // The grant result is not checked. Reading starts either way.
        am.requestAudioFocus(focusRequest);
    }

    private void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
                .abandonAudioFocusRequest(focusRequest);
        }
    }

    // Pide POST_NOTIFICATIONS la primera vez que se lee en voz alta.
    private void askNotifications() {
        // Asked at most once per plugin instance, even when the user denies, and only on API 33+.
        if (askedNotifications || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        askedNotifications = true;
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(getActivity(),
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4711);
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        // Cleared before stopping so that the onDone/onError raised by the stop do not emit a
        // queue "end" or "error" event.
        lastQueued = null;
        if (tts != null) tts.stop();
        if (neural != null) neural.stop();
        // Las llamadas speak pendientes se resuelven con { stopped: true }
        // para que no queden colgadas.
        for (String id : new ArrayList<>(utterances.keySet())) {
            PluginCall pending = utterances.remove(id);
            if (pending != null) {
                JSObject res = new JSObject();
                res.put("stopped", true);
                pending.resolve(res);
            }
        }
        call.resolve();
    }

    // Aplica la voz pedida (o, si no se puede, el idioma), la velocidad y el
    // tono de la llamada.
    private void configure(PluginCall call) {
        String voiceName = call.getString("voice");
        String lang = call.getString("lang");
        Voice selected = null;
        if (voiceName != null && !voiceName.isEmpty()) {
            Set<Voice> voices = tts.getVoices();
            if (voices != null) for (Voice voice : voices) {
                if (voice.getName().equals(voiceName)) {
                    selected = voice;
                    break;
                }
            }
        }
        // The language is applied only when the named voice is missing or setVoice fails. With
        // neither voice nor lang, the engine keeps its previous voice.
        if (selected == null || tts.setVoice(selected) != TextToSpeech.SUCCESS) {
            if (lang != null && !lang.isEmpty()) tts.setLanguage(Locale.forLanguageTag(lang));
        }
        tts.setSpeechRate(call.getDouble("rate", 1.0).floatValue());
        tts.setPitch(call.getDouble("pitch", 1.0).floatValue());
    }

    // Lista las voces del sistema (del idioma pedido, si lo hay) y el motor
    // por defecto. getVoices() puede lanzar excepción si el motor falla.
    @PluginMethod
    public void voices(PluginCall call) {
        String language = call.getString("lang");
        withTts(() -> {
            JSObject result = new JSObject();
            JSArray list = new JSArray();
            // If the engine is not ready, this resolves with an empty list instead of rejecting.
            if (ttsReady) {
                // Only the primary language is compared: "es-MX" becomes "es" and matches every
                // Spanish voice.
                String wanted = language == null || language.isEmpty()
                    ? null
                    : Locale.forLanguageTag(language).getLanguage();
                // Region names are returned in Spanish.
                Locale displayLocale = Locale.forLanguageTag("es");
                Set<Voice> voices = null;
                try {
                    voices = tts.getVoices();
                } catch (Exception ignored) { }
                if (voices != null) for (Voice voice : voices) {
                    Locale voiceLocale = voice.getLocale();
                    if (wanted != null && !voiceLocale.getLanguage().equals(wanted)) continue;
                    Set<String> features = voice.getFeatures();
                    JSObject item = new JSObject();
                    item.put("id", voice.getName());
                    item.put("lang", voiceLocale.toLanguageTag());
                    item.put("region", voiceLocale.getDisplayCountry(displayLocale));
                    item.put("quality", voice.getQuality());
                    item.put("network", voice.isNetworkConnectionRequired());
                    // A voice without a features set counts as installed.
                    item.put("installed", features == null
                        || !features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
                    list.put(item);
                }
                String enginePackage = tts.getDefaultEngine();
                // The "engine" key is left out when no engine matches the default package.
                for (TextToSpeech.EngineInfo engine : tts.getEngines()) {
                    if (engine.name.equals(enginePackage)) result.put("engine", engine.label);
                }
            }
            result.put("voices", list);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void ttsSettings(PluginCall call) {
        try {
            Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
            // Needed when the context is not an activity. If no settings screen exists, the start
            // throws and the call rejects.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudieron abrir los ajustes de voz", e);
        }
    }

    // Indica si la voz del sistema puede leer el idioma pedido.
    @PluginMethod
    public void hasVoice(PluginCall call) {
        String language = call.getString("lang", "es");
        withTts(() -> {
            int result = ttsReady
                ? tts.isLanguageAvailable(Locale.forLanguageTag(language))
                : TextToSpeech.LANG_NOT_SUPPORTED;
            JSObject out = new JSObject();
            // LANG_AVAILABLE and the two country levels above it count as available. Missing data,
            // unsupported, and a not-ready engine give false.
            out.put("available", result >= TextToSpeech.LANG_AVAILABLE);
            call.resolve(out);
        });
    }
}
