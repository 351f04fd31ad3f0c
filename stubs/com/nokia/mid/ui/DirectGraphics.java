// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the members
// Ixtemex calls, drawn through MIDP 2.0 Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void setARGBColor(int argbColor);
}
