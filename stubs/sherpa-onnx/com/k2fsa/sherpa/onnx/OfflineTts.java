// Stand-in for sherpa-onnx's offline synthesizer, which no registry serves for this JVM and whose
// model can't be had here: only the members NeuralSpeaker calls. Like the engine, it fails to load
// when a model file it is given is missing; it turns text into a clip of silence, a tone as long as
// the text at the asked speed (its pitch set by the speaker id), and silence.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public class OfflineTts {
    static final int SAMPLE_RATE = 24000;
    static final int SPEAKERS = 10;
    /** Seconds of tone for each character of text at speed 1, and of silence at each end. */
    static final float SECONDS_PER_CHAR = 0.03f, EDGE = 0.1f;

    private boolean released;

    public OfflineTts(AssetManager assets, OfflineTtsConfig config) {
        for (String path : config.model.supertonic.files()) {
            if (!new File(path).isFile()) throw new IllegalArgumentException("Cannot open model file " + path);
        }
    }

    public int numSpeakers() { return SPEAKERS; }

    public GeneratedAudio generateWithConfig(String text, GenerationConfig config) {
        if (released) throw new IllegalStateException("The synthesizer was released");
        int edge = (int) (EDGE * SAMPLE_RATE);
        int tone = (int) (text.length() * SECONDS_PER_CHAR / config.speed * SAMPLE_RATE);
        float[] samples = new float[edge + tone + edge];
        double hz = 180 + 20 * config.sid;
        for (int i = 0; i < tone; i++) samples[edge + i] = (float) (0.3 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
        return new GeneratedAudio(samples, SAMPLE_RATE);
    }

    public void release() { released = true; }
}
