// Stand-in for the Nokia UI API (com.nokia.mid.sound): only the members Ixtemex calls.
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
