// Stand-in for sherpa-onnx (the offline neural synthesizer): only the members NeuralSpeaker calls.
package com.k2fsa.sherpa.onnx;

import java.util.Collections;
import java.util.Map;

public class GenerationConfig {
    int sid;
    float speed = 1f;
    int numSteps = 5;
    Map<String, String> extra = Collections.emptyMap();

    public void setSid(int sid) { this.sid = sid; }
    public void setSpeed(float speed) { this.speed = speed; }
    public float getSpeed() { return speed; }
    public void setNumSteps(int numSteps) { this.numSteps = numSteps; }
    public void setExtra(Map<String, String> extra) { this.extra = extra; }
}
