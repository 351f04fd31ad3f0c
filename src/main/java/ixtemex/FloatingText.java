/*
 * Animates a short text label on the board that fades out while rising. start places it and picks
 * an anchor from its position, update advances one step each time interval has elapsed, and draw
 * paints it in the current translucent colour. pause and resume carry the timing offset across a
 * suspension, and stop switches it off.
 */
package ixtemex;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class FloatingText {
	
	boolean active;
	int posX;
	int posY;
	String text;
	int anchor;
	long startTime;
	long interval;
	long pausedOffset;
	int alpha;
	int color;
	
	public FloatingText() {
		active = false;
		startTime = 0;
		interval = 150;
		pausedOffset = 0;
		alpha = 0;
		color = 0;
	}
	
	/**
	 * Refuses while the label is still animating, so one object shows only one text at a time.
	 */
	public boolean start(int x, int y, String txt) {
		if (this.active) return false;
		this.posX = x;
		this.posY = y;
		this.text = txt;
		this.alpha = 255;
		this.color = 0xFFFFFFFF;
		// Near the left edge the text starts at x, near the right edge it ends at x, otherwise it
		// is centred on x; for example x=150 gets RIGHT.
		if (x < 30) anchor = Graphics.LEFT;
		else if (x > 136) anchor = Graphics.RIGHT;
		else anchor = Graphics.HCENTER;
		if (y < 30) anchor |= Graphics.TOP;
		else anchor |= Graphics.BOTTOM;
		startTime = System.currentTimeMillis();
		active = true;
		return true;
	}
	
	public void stop(long frameTime) {
		active = false;
		startTime = frameTime;
		pausedOffset = 0;
	}
	
	public void reset(long frameTime) {
		pausedOffset = 0;
		startTime = 0;
	}
	
	public void pause(long frameTime) {
		// Keeps startTime relative to the pause moment so resume can shift it onto the new clock.
		pausedOffset = startTime - frameTime;
		startTime = 0;
	}
	
	public void resume(long frameTime) {
		startTime = frameTime + pausedOffset;
		pausedOffset = 0;
	}
	
	public void update(long frameTime) {
		if (active && frameTime >= startTime + interval) {
		    startTime += interval;
		    if (alpha == 0) {
		    	active = false;
		    	return;
		    }
		    // fade
		    color = (alpha << 24) | 0xFFFFFF;
		    // alpha steps 255, 238, ... 17, 0 in fifteen steps of 17, so it lands exactly on zero
		    // and the following tick deactivates the label.
		    alpha -= 0x11;
		    // rise
		    if (posY > 20) posY--;
		}
	}
	
	public void draw(DirectGraphics grfx2d, Graphics grfx, int left, int top){
		if (!active) return;
		grfx2d.setARGBColor(color);
		grfx.drawString(text, left + posX, top + posY, anchor);
	}	
}
