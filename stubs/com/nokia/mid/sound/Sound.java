// Stand-in for the Nokia UI API (com.nokia.mid.sound), a device stand-in: it keeps its state and
// tells its listener, but plays no audio.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener = null;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    /**
     * Plays nothing and ignores loops, unlike Nokia's Sound.
     */
    public void play(int loops) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
