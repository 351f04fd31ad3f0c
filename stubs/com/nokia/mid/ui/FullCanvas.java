// Stand-in for the Nokia UI API (com.nokia.mid.ui): a Canvas in full-screen mode, so the soft
// keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
