/*
 * Holds the layout constants for a 176x208 screen and paints the frame around the board.
 * drawBackground draws the panel, corners, title and icons, then zeroed readouts. drawScore,
 * drawTimer and drawPercent repaint their boxed counters through drawDigit, which renders each
 * digit as a grid of small squares from a bit mask. initBoard marks the border of the board's
 * section grid.
 */
package ixtemex;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Hud {

	// system width
	static final int panelWidth = 166;
	static final int panelHeight = 130;
	// screen dimensions
	static final int margin = 5;
	static final int padding = 5;
	static final int headerHeight = 31;
	static final int screenWidth = 176;
	static final int screenHeight = 208;
	// footer
	static final int byteRange = 256;
	static final int gap = 5;
	static final int lifeY = 170;
	static final int iconSize = 20;
	static final int indent = 5;
	static final int footerY = 186;
	static final int counterX = 63;
	static final int iconX = 50;
	static final int bottomY = 186;
	static final int scoreX = 94;
	static final int scoreY = 175;
	//
	static final byte maxLives = 5;
	static final byte maxDigits = 4;
	static final byte unit = 0x1;
	static final byte bonusCount = 6;

	// internet
	static final String serverUrl = "http://www.portal.example/";
	static final String demoMarker = "demo";
	static final String packExtension = ".xl6";

	// file
	static final byte[] magicBytes = {0x58,0x36,};
	static final String introText =
		"Recollect magnificent summer holidays by uncovering them with Sunix!" +
		" Beautiful summer pictures are hidden underneath the black screen.\n"+
		"The aim is to section off parts of the black screen until the most of the picture becomes seen." +
		" The player has a fast trail and a banch of bonuses to do so. However, it's not so easy.\n"+
		"There are some flying and bumping balls around, which can kill the trail if they touch it." +
		" That is why, if a ball hits the trail, a life is lost.\n"+
		"Find your own strategy to fresh up summer joy!";

	// all digits
	static final int[] digitFont = {
		        0x699996,
		        0x135111,
		        0x69124F,
		        0x692196,
		        0x88AF22,
		        0xF8E196,
		        0x78E996,
		        0xF11222,
		        0x696996,
		        0x69971E
		};

	// colors
	static final int backgroundColors [] = {
		0x0A24FF,
		0x5B9BD1,
		0x240F7F,
	};
	static final int digitColors [] = {
		0x826400,
		0xFFE600,
	};

	public static final void drawBackground(Graphics offscreen, DirectGraphics grfx2d)
	{
		// draw background
		SpriteImage star = SpriteImage.loadSprite("b2", unit);
		SpriteImage percent = SpriteImage.loadSprite("p", unit);
		SpriteImage title = SpriteImage.loadSprite("h", unit);
		SpriteImage corner = SpriteImage.loadSprite("o", unit);

		offscreen.setColor(0);
		offscreen.fillRect(0,0,screenWidth,screenHeight);
		offscreen.setColor(backgroundColors[1]);
		offscreen.fillRect(0,0,screenWidth,screenHeight);
		// draw corners
		corner.draw(grfx2d, 4, 4, 0);
		corner.draw(grfx2d, 126, 4, 0);
		corner.draw(grfx2d, 4, 166, 0);
		corner.draw(grfx2d, 80, 165, 0);
		corner.draw(grfx2d, 140, 190, 0);
		// draw game panel
		offscreen.setColor(digitColors[1]);
		offscreen.fillRect(4, 30, 168, 132);

		title.draw(grfx2d, 25, 0, 0);
		star.draw(grfx2d, 5, bottomY + 2, 0);
		drawTimer(offscreen, 0);
		percent.draw(grfx2d, iconX, bottomY + 2, 0);
		drawPercent(offscreen, 0);
		drawScore(offscreen, 0);

	}

	public static final void drawScore(Graphics offscreen, int score)
	{
		offscreen.setColor(0);
		offscreen.fillRoundRect(scoreX, scoreY, 76, 22, 2, 2);
		offscreen.setColor(digitColors[1]);
		offscreen.drawRoundRect(scoreX, scoreY, 76, 22, 2, 2);
		// Draws five digits from the right: i=4 takes the ones (multi 1) and i=0 the
		// ten-thousands, each 15 px apart. Score 1234 shows as 01234, and anything above 99999
		// shows only its low five digits; every digit except the rightmost gets the extra sharp
		// column.
		int multi = 1;
		for (int i = maxDigits; i >= 0; i--)
		{
			int currentDigit = score / multi;
			currentDigit = currentDigit % 10;
			drawDigit(offscreen, scoreX + i * gap * 3 + 3, scoreY + 3, (byte)currentDigit, i != maxDigits, true);
			multi *= 10;
		}
	}

	public static final void drawTimer(Graphics offscreen, int value)
	{
		offscreen.setColor(0);
		offscreen.fillRoundRect(20, footerY, iconSize, iconSize - padding - 1, 2, 2);
		offscreen.setColor(digitColors[1]);
		offscreen.drawRoundRect(20, footerY, iconSize, iconSize - padding - 1, 2, 2);
		// Only two digits are shown, tens then ones, so 125 shows as 25.
		int currentDigit = value / 10;
		currentDigit = currentDigit % 10;
		drawDigit(offscreen, 22, footerY + 2, (byte)currentDigit, true, false);
		currentDigit = value % 10;
		drawDigit(offscreen, 32, footerY + 2, (byte)currentDigit, false, false);
	}

	public static final void drawPercent(Graphics offscreen, int value)
	{
		// Clamped to 0..99 so the value fits the two digits.
		int displayValue = value;
		if (displayValue < 0) displayValue = 0;
		if (displayValue > 99) displayValue=99;
		offscreen.setColor(0);
		offscreen.fillRoundRect(counterX, footerY, iconSize, iconSize - padding - 1, 2, 2);
		offscreen.setColor(digitColors[1]);
		offscreen.drawRoundRect(counterX, footerY, iconSize, iconSize - padding - 1, 2, 2);
		int currentDigit = displayValue / 10;
		currentDigit = currentDigit % 10;
		drawDigit(offscreen, counterX + padding - 3, footerY + 2, (byte)currentDigit, true, false);
		currentDigit = displayValue % 10;
		drawDigit(offscreen, counterX + iconSize - padding - 3, footerY + 2, (byte)currentDigit, false, false);
	}

	// draw digit
	static final void drawDigit(Graphics grfx, int topX, int topY, byte value, boolean sharp, boolean big)
	{
		// Each digitFont entry is a 24-bit mask of six rows by four columns. current starts at bit
		// 0 on the bottom-right cell (y=5, x=3) and moves up one bit per cell, leftwards and then
		// upwards, so bit 23 is the top-left cell. value must be 0..9 because it indexes
		// digitFont.
		int bigger = big ? 1 : 0;
		int current = unit;
		for(int y = 5; y >= 0; y--) {
			for(int x = 3; x >= 0; x--) {
				// Set bits get the lit colour and clear bits the dim one, so every cell is
				// repainted.
				grfx.setColor((digitFont[value] & current) != 0 ?
						digitColors[1] : digitColors[0]);
				// Small digits use a 2 px pitch with 1 px squares; big digits use a 3 px pitch
				// with 2 px squares.
				grfx.fillRect(topX + x* (2 + bigger), topY + y* (2 + bigger), 1+bigger, 1+bigger);
				current <<= 1;
			}
			// sharp adds a fifth column in the dim colour after each row's four cells.
			if (sharp) {
				grfx.setColor(digitColors[0]);
				grfx.fillRect(topX + 4* (2 + bigger), topY + y* (2 + bigger), 1 + bigger, 1 + bigger);
			}
		}
	}

	// initialization procedure
	static final void initBoard(byte[][] sections, int sections_length)
	{
		// The second index reaches 129, so each sections[i] needs at least 130 entries, matching
		// panelHeight. unit - 2 is -1, a byte with all bits set, and every sections[i] gets it at
		// indexes 0..4 and 125..129.
		for(int j=0; j < 5; j++)
			for(int i = 0; i < sections_length; i++) {
				sections[i][j] = unit - 2;
				sections[i][129-j] = unit - 2;
			}
		// For indexes 5..124, sections[0] and the last array get -1, sections[1] gets -64 (bits
		// 0xC0) and sections[length-2] gets 63 (bits 0x3F).
		for(int i=5; i< 125; i++) {
			sections[0][i] = unit - 2;
			sections[sections_length - 1][i] = unit - 2;
			sections[1][i] = -64;
			sections[sections_length - 2][i] = 63;
		}
	}
}
