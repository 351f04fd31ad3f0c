/*
 * Loads sprite images from resource files and draws them with DirectGraphics. loadSprite builds
 * the resource path, skips the first 4 bytes, reads width and height as shorts, and hands the rest
 * to readPixels. readPixels expands palette indexes into 16-bit 4444 ARGB values. Any IOException
 * is logged and gives null.
 */
package ixtemex;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpriteImage {
    short width = 0;
    short height = 0;

    short[] pixels = null;

    SpriteImage(short widthArg, short heightArg, short[] pixelsArg) {
        width = widthArg;
        height = heightArg;

        pixels = pixelsArg;
    }

    static SpriteImage loadSprite(String name, int imgCount) {
        try {
            if (name == null) {
                throw new IOException(Commands.msgBadFilename);
            }

            name = Commands.imageDir + name + Commands.imageExt;

            // open file and create stream
            InputStream is = new Object().getClass().getResourceAsStream(name);
            if (is == null) {
                throw new IOException(Commands.msgCantOpenFile);
            }

            DataInputStream dis = new DataInputStream(is);
            if (dis == null) {
                throw new IOException(Commands.msgCantOpenFile);
            }

            dis.skip(4);

            short width = dis.readShort();
            short height = dis.readShort();

            short pixels[] = readPixels(dis, width * height * imgCount);
            dis.close();

            return new SpriteImage(width, height, pixels);
        } catch (IOException e) {
            System.err.println("loadSprite(" + name + ") Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * After the size come a palette-length byte n, then n big-endian two-byte colours, then count
     * one-byte indexes. Example: index 2 reads palette bytes 4 and 5.
     */
    static short[] readPixels(DataInputStream dis, int count) throws IOException {
        byte colors = dis.readByte();
        int headerSize = colors * 2;

        if (colors < 0 || colors > 255) {
            throw new IOException("Too many colors (>255)");
        }

        byte buf[] = new byte[headerSize + count];
        short pixels[] = new short[count];

        if (buf == null || pixels == null) {
            throw new IOException(Commands.msgOutOfMemory);
        }

        dis.readFully(buf);


        for (int i = 0; i < count; ++i) {
            pixels[i] =
                    (short)
                            ((buf[buf[headerSize + i] * 2] << 8 |
                                    (buf[buf[headerSize + i] * 2 + 1] & 0xff)));
        }

        return pixels;
    }

    /**
     * The array is read from offset 0 with scan length width, so only the first frame is drawn.
     * Frames 1, 2 and 3 rotate, and any other value draws unrotated.
     */
    void draw(DirectGraphics graphics, int x, int y, int frame) {
        int transform = 0;
        switch (frame)
        {
            case 1:
                transform = DirectGraphics.ROTATE_270;
                break;
            case 2:
                transform = DirectGraphics.ROTATE_180;
                break;
            case 3:
                transform = DirectGraphics.ROTATE_90;
                break;
        }

        graphics.drawPixels(pixels, true, 0, width, x, y, width, height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
