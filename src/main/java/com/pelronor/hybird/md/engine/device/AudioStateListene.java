package com.pelronor.hybird.md.engine.device;

/**
 * Told by MDAudioManager when the recorder is prepared and recording.
 */
public interface AudioStateListene {
    void wellPrepared();
}
