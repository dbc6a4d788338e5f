// Stand-in for the device, which these machines lack: Robolectric shadows and set-up, used by the
// example and the tests. A WebView is installed and keeps every script the app runs in it; the
// system voice engine reports ready and has a few voices and languages; the speaker consumes float
// samples in real time, so its play head advances with what was written; storage has free space.
package app.zalvetia.reader.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Device {
    private Device() {}

    /** Every script that the app ran in a WebView, in order. */
    public static final List<String> scripts = new ArrayList<>();

    /** Sets the device up before the app starts. */
    public static void install() {
        scripts.clear();
        // Each start is a new device with folders of its own: the paths FileProvider keeps for the
        // life of a process go with the last one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // 1 GiB free everywhere, in blocks of ShadowStatFs.BLOCK_SIZE.
        int blocks = (int) ((1L << 30) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", blocks, blocks, blocks);
        for (Locale l : new Locale[] { Locale.forLanguageTag("es-ES"), Locale.forLanguageTag("es-MX"), Locale.US }) {
            ShadowTextToSpeech.addLanguageAvailability(l);
            ShadowTextToSpeech.addVoice(new Voice(l.toLanguageTag() + "-local", l, Voice.QUALITY_HIGH,
                    Voice.LATENCY_NORMAL, false, null));
        }
    }

    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (scripts) { scripts.add(script); }
        }
    }

    /** The system voice engine: ready soon after it is created, as a real one reports. */
    @Implements(TextToSpeech.class)
    public static class VoiceEngine extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                       String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            // As a real engine's service, bound a moment after the engine was created.
            new Thread(() -> {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
            }).start();
        }
    }

    /** A speaker that plays float samples at the track's rate from the moment play() is called. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long written, head, since;
        private boolean playing;

        private synchronized long advance() {
            long now = System.nanoTime();
            if (playing) head = Math.min(written, head + (now - since) * track.getSampleRate() / 1_000_000_000L);
            since = now;
            return head;
        }

        @Implementation
        protected synchronized int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            int room = (int) Math.max(0, track.getBufferSizeInFrames() - (written - advance()));
            int n = Math.min(size, room);
            written += n;
            return n;
        }

        @Implementation
        @Override
        protected synchronized int getPlaybackHeadPosition() { return (int) advance(); }

        @Implementation
        @Override
        protected synchronized void play() {
            super.play();
            advance();
            playing = true;
        }

        @Implementation
        protected synchronized void native_pause() {
            advance();
            playing = false;
        }

        @Implementation
        @Override
        protected synchronized void flush() {
            super.flush();
            written = advance();
        }
    }
}
