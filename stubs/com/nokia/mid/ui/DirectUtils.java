// Stand-in for the Nokia UI API (com.nokia.mid.ui): DirectGraphics over a MIDP 2.0 Graphics,
// with 4444 ARGB pixels turned into ARGB ints for drawRGB and back.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            // format is ignored and every pixel is read as 4444 ARGB, whereas the Nokia API
            // converts by format; manipulations other than the three rotations draw unrotated.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                boolean turned = manipulation == ROTATE_90 || manipulation == ROTATE_270;
                int outWidth = turned ? height : width;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; ++row) {
                    for (int col = 0; col < width; ++col) {
                        int pixel = pixels[offset + row * scanlength + col];
                        int alpha = transparency ? (pixel >> 12 & 0xf) : 0xf;
                        int color = (alpha * 0x11) << 24 | (pixel >> 8 & 0xf) * 0x110000 | (pixel >> 4 & 0xf) * 0x1100 | (pixel & 0xf) * 0x11;
                        // rotations are counter-clockwise
                        int toX = col;
                        int toY = row;
                        if (manipulation == ROTATE_90) {
                            toX = row;
                            toY = width - 1 - col;
                        } else if (manipulation == ROTATE_180) {
                            toX = width - 1 - col;
                            toY = height - 1 - row;
                        } else if (manipulation == ROTATE_270) {
                            toX = height - 1 - row;
                            toY = col;
                        }
                        argb[toY * outWidth + toX] = color;
                    }
                }
                graphics.drawRGB(argb, 0, outWidth, x, y, outWidth, argb.length / outWidth, transparency);
            }

            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
                int[] argb = new int[width * height];
                try {
                    // the Graphics of a mutable image hands out that image
                    Image image = (Image) graphics.getClass().getMethod("getImage", new Class[0]).invoke(graphics, new Object[0]);
                    image.getRGB(argb, 0, width, x, y, width, height);
                } catch (Exception e) {
                    throw new IllegalArgumentException("getPixels needs the Graphics of a mutable image: " + e);
                }
                for (int row = 0; row < height; ++row) {
                    for (int col = 0; col < width; ++col) {
                        int color = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) (color >>> 16 & 0xf000 | color >> 12 & 0xf00 | color >> 8 & 0xf0 | color >> 4 & 0xf);
                    }
                }
            }

            public void setARGBColor(int argbColor) {
                // The alpha byte is dropped, so colours are drawn opaque; Nokia's setARGBColor
                // also sets alpha.
                graphics.setColor(argbColor & 0xffffff);
            }
        };
    }
}
