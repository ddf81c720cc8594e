package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;

/**
 * Stand-in for the phone's Nokia sound device (not served by any registry), with only the members
 * that the game calls. It plays nothing: a sound counts as playing from play() until stop() or
 * release(), or until the loops asked for have run the clip's length, read from its MIDI data.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private long length;
    private long end;

    public Sound(byte[] data, int type) {
        try {
            length = MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength() / 1000;
        } catch (Exception ignored) {
        }
    }

    public void setGain(int gain) {
    }

    /** A loop count of 0 repeats until stopped. */
    public void play(int loops) {
        end = loops == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + loops * length;
    }

    public void stop() {
        end = 0;
    }

    public void release() {
        stop();
    }

    public int getState() {
        return System.currentTimeMillis() < end ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
