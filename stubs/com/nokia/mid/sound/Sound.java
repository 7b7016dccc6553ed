/*
 * Stand-in for the Nokia UI API's tone player, a device that no package registry serves. It keeps
 * the tune, its type, the gain and whether it plays; it makes no noise and does not decode the
 * tone data.
 */
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private int gain;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /** loops 0 repeats the tune until stop. */
    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
