/*
 * Loads WAV data bundled as resources and plays it through the Nokia Sound API. The player listens
 * to its music sound and stamps each state change with the last frame time passed to
 * updatePlayback. The game loop calls updatePlayback on each running pass, and it stops a sound
 * still reported as playing 2000 ms after that change.
 */
package ixtemex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer implements SoundListener {
    /**
     * Music plays only while this is 0.
     */
    byte soundMode = 0;

    Ixtemex game = null;

    Sound musicSound = null;
    Sound currentSound = null;

    byte listenerState = 0;

    int stateCode = -1;
    long stateChangeTime = 0L;
    long currentTime = 0L;

    public SoundPlayer(Ixtemex game) {
        this.game = game;
        musicSound = loadSound("b");
        if (musicSound != null) {
            musicSound.setSoundListener(this);
        }
    }

    /**
     * Uses currentTime rather than the clock, so the stamp is the frame time of the last
     * updatePlayback call.
     */
    public void soundStateChanged(Sound sound, int state) {
        currentSound = sound;
        stateCode = state;
        stateChangeTime = currentTime;
    }

    /**
     * Stops the music first if it is playing, so play starts it over from the beginning; the
     * argument 1 plays it once.
     */
    public void playMusic() {
        if (soundMode == 0) {
            if (musicSound != null) {
                if (musicSound.getState() == Sound.SOUND_PLAYING) {
                    musicSound.stop();
                }
                musicSound.play(1);
            }
        }
    }

    public void updatePlayback(long time) {
        currentTime = time;
        // With a change at frame time 5000, a sound still playing is stopped on the first update
        // after 7000.
        if (stateCode == Sound.SOUND_PLAYING && time - stateChangeTime > 2000) {
            currentSound.stop();
        }
    }

    /**
     * Returns null when the name is null, the resource is missing, the size is out of range or a
     * read fails; the error is printed, not thrown. The file starts with a 2-byte big-endian
     * length, accepted from 0 to 30000, followed by that many bytes of WAV data.
     */
    static Sound loadSound(String filename) {
        Sound s = null;
        try {
            if (filename == null) {
                throw new IOException(Commands.msgBadFilename);
            }
            filename = Commands.soundDir + filename +Commands.soundExt;
            InputStream is = new Object().getClass().getResourceAsStream(filename);
            if (is == null) {
                throw new IOException(Commands.msgCantOpenFile);
            }
            DataInputStream dis = new DataInputStream(is);
            if (dis == null) {
                throw new IOException(Commands.msgCantOpenFile);
            }
            short size = dis.readShort();
            if (size < 0 || size > 30000) {
                throw new IOException(Commands.msgCantOpenFile);
            }
            byte[] data = new byte[size];
            if (data == null) {
                throw new IOException(Commands.msgOutOfMemory);
            }
            dis.readFully(data);
            dis.close();
            s = new Sound(data, Sound.FORMAT_WAV);
        } catch (IOException e) {
            System.err.println("loadSound("+filename+") Exception: " + e.getMessage());
        }
        return s;
    }
}
