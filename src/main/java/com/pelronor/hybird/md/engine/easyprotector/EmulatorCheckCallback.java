package com.pelronor.hybird.md.engine.easyprotector;

/**
 * Hears what the emulator check read from the system properties.
 */
public interface EmulatorCheckCallback {
    void findEmulator(String emulatorInfo);
}
