// Stand-in for sherpa-onnx (the offline neural synthesizer), which no registry serves for this JVM:
// only the members that NeuralSpeaker calls. The seven model files of a Supertonic pack.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsSupertonicModelConfig {
    String durationPredictor = "", textEncoder = "", vectorEstimator = "", vocoder = "", ttsJson = "",
            unicodeIndexer = "", voiceStyle = "";

    public void setDurationPredictor(String path) { durationPredictor = path; }
    public void setTextEncoder(String path) { textEncoder = path; }
    public void setVectorEstimator(String path) { vectorEstimator = path; }
    public void setVocoder(String path) { vocoder = path; }
    public void setTtsJson(String path) { ttsJson = path; }
    public void setUnicodeIndexer(String path) { unicodeIndexer = path; }
    public void setVoiceStyle(String path) { voiceStyle = path; }

    String[] files() {
        return new String[] { durationPredictor, textEncoder, vectorEstimator, vocoder, ttsJson,
                unicodeIndexer, voiceStyle };
    }
}
