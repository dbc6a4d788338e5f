// Stand-in for sherpa-onnx (the offline neural synthesizer): only the members NeuralSpeaker calls.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    OfflineTtsModelConfig model = new OfflineTtsModelConfig();

    public void setModel(OfflineTtsModelConfig model) { this.model = model; }
}
