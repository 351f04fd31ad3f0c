/*
 * Full-screen canvas that draws the current level and reacts to keys. paint centres the fixed Hud
 * layout on the real screen and draws the level background, sprites and floating messages. It then
 * overlays a prompt, win or game-over picture, chosen by game.state. keyPressed moves that state
 * on and passes the key to the level, and hideNotify pauses the game when the canvas loses the
 * screen unless exiting is set.
 */
package ixtemex;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

//----------------GAME CANVAS-----------------------------------------
//--------------------------------------------------------------------
public class GameCanvas
	extends FullCanvas {

	// PRIVATE FIELDS
	int screenX = (getWidth() - Hud.screenWidth) / 2;
	/**
	 * These offsets centre the 176x208 layout; on a 176-wide screen screenX is 0 and boardX is 5.
	 * Declaration order matters because boardX and boardY read the fields declared above them.
	 */
	int boardX = screenX + Hud.margin;
	int screenY = (getHeight() - Hud.screenHeight) / 2;
	int boardY = screenY + Hud.headerHeight;

	// images
	SpriteImage promptImage = SpriteImage.loadSprite("lr", 1);
	SpriteImage winImage = SpriteImage.loadSprite("ll", 1);
	SpriteImage gameOverImage = SpriteImage.loadSprite("lg", 1);
	SpriteImage lifeFullImage = SpriteImage.loadSprite("b3", 1);
	SpriteImage lifeEmptyImage = SpriteImage.loadSprite("il", 1);

	// position
	int promptX;
	int winX;
	int gameOverX;
	int imageY;

	// game
	Ixtemex game = null;
	boolean exiting = false;

	// constructor
	public GameCanvas(Ixtemex game)
	{
		this.game = game;
		// Each picture is centred inside the 166x130 board panel.
		promptX = boardX + (Hud.panelWidth - promptImage.width) / 2;
		winX = boardX + (Hud.panelWidth - winImage.width) / 2;
		gameOverX = boardX + (Hud.panelWidth - gameOverImage.width) / 2;
		imageY = boardY + (Hud.panelHeight - promptImage.height) / 2;
	}

	// paint procedure
	protected void paint(Graphics grfx)
	{
		game.accumulatedTime += 10000;
		// clear background
		grfx.setColor(0x0);
		grfx.fillRect(0, 0, getWidth(), getHeight());
		DirectGraphics grfx2d = DirectUtils.getDirectGraphics(grfx);
		grfx.drawImage(game.level.backImage, screenX, screenY, Graphics.LEFT | Graphics.TOP);
		for(int i = 0; i < game.level.slotCount; i++)
			if (game.level.sprites[i] != null) game.level.sprites[i].paint(grfx2d, boardX, boardY);
		for(int i = 0; i < game.level.messageCount; i++)
			game.level.messages[i].draw(grfx2d, grfx, boardX, boardY);
		if (game.state == Ixtemex.STATE_READY) promptImage.draw(grfx2d, promptX , imageY, 0);
		else if (game.state == Ixtemex.STATE_WIN) winImage.draw(grfx2d, winX , imageY, 0);
		else if (game.state == Ixtemex.STATE_GAME_OVER) gameOverImage.draw(grfx2d, gameOverX , imageY, 0);
	}

	// key pressed
	public void keyPressed(int keyCode)
	{
		// Both of these codes pause the game; every other key first advances the state and is then
		// still handed to the level as pendingKey.
		if (keyCode == -6 || keyCode == -7) game.pauseGame();
		else {
			if (game.state == Ixtemex.STATE_GAME_OVER) {
				game.running = false;
				game.endGame();
			}
			else if (game.state == Ixtemex.STATE_READY) game.state = Ixtemex.STATE_PLAYING;
			else if (game.state == Ixtemex.STATE_WIN) {
				game.state = Ixtemex.STATE_NEXT_LEVEL;
				game.running = false;
			}
			game.level.pendingKey = keyCode;
		}
	}

	// draw lives
	public void drawLives(DirectGraphics grfx2d, byte lives)
	{
		// Slots sit 16 px apart from x=5, so the five slots are at 5, 21, 37, 53 and 69; slots at
		// or past lives use the empty picture.
		for (int i = 0; i < Hud.maxLives; i++)
			if (i < lives)
				lifeFullImage.draw(grfx2d, 5 + i * 16, Hud.lifeY, 0);
			else
				lifeEmptyImage.draw(grfx2d, 5 + i * 16, Hud.lifeY, 0);
	}

	// draw update
	public void refresh()
	{
		repaint();
	}

	// lost focus procedure
	protected void hideNotify()
	{
		if (!exiting) game.pauseGame();
	}
}
