// Stand-in for sherpa-onnx (the offline neural synthesizer): only the members NeuralSpeaker calls.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsSupertonicModelConfig supertonic = new OfflineTtsSupertonicModelConfig();
    int numThreads = 1;
    String provider = "cpu";
    boolean debug;

    public void setSupertonic(OfflineTtsSupertonicModelConfig supertonic) { this.supertonic = supertonic; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
    public void setProvider(String provider) { this.provider = provider; }
    public void setDebug(boolean debug) { this.debug = debug; }
}
