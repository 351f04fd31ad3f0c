/*
 * Shows a full-screen image as the main menu and offers its choices as commands, passing each
 * chosen command to the matching Ixtemex method. The available commands depend on registration
 * state, remaining trial attempts and whether a paused game can be continued. updateCommands
 * rebuilds them whenever one of those changes.
 */
package ixtemex;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends Canvas implements CommandListener {
    Ixtemex game = null;
    SpriteImage sprite = null;
    boolean continueAvailable = false;

    public MenuCanvas(Ixtemex game) {
        this.game = game;
        continueAvailable = false;
        // The menu image is the sprite named in, drawn by paint at the top-left corner.
        sprite = SpriteImage.loadSprite("in", 1);
        updateCommands();
    }

    /**
     * Removes every menu command and adds them back in a fixed order, so repeated calls leave no
     * duplicates and Continue always comes before New game. Register appears only while
     * unregistered, and New levels only once registered. New game appears only when registered or
     * when trial attempts are above zero, and Continue needs that plus continueAvailable.
     */
    void updateCommands() {
        setCommandListener(this);
        removeCommand(Commands.registerCommand);
        removeCommand(Commands.newGameCommand);
        removeCommand(Commands.continueCommand);
        removeCommand(Commands.instructionsCommand);
        removeCommand(Commands.highScoresCommand);
        removeCommand(Commands.newLevelsCommand);
        removeCommand(Commands.aboutCommand);
        removeCommand(Commands.exitCommand);
        if (!game.registrationForm.registered) {
            addCommand(Commands.registerCommand);
        }
        if (game.registrationForm.registered || game.registrationForm.attempts > 0) {
            if (continueAvailable) {
                addCommand(Commands.continueCommand);
            }
            addCommand(Commands.newGameCommand);
        }
        addCommand(Commands.instructionsCommand);
        addCommand(Commands.highScoresCommand);
        if (game.registrationForm.registered) {
            addCommand(Commands.newLevelsCommand);
        }
        addCommand(Commands.aboutCommand);
        addCommand(Commands.exitCommand);
    }

    void setContinueAvailable(boolean value) {
        continueAvailable = value;
        updateCommands();
    }

    protected void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        sprite.draw(dg, 0, 0, 0);
    }

    /**
     * Commands are matched by reference against the shared Commands instances, and any other
     * command is ignored.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == Commands.newGameCommand) {
            game.startGame();
        } else if (c == Commands.continueCommand) {
            game.resumeGame();
        } else if (c == Commands.instructionsCommand) {
            game.showInstructions();
        } else if (c == Commands.highScoresCommand) {
            game.showHighScores();
        } else if (c == Commands.newLevelsCommand) {
            game.showLevelPacks();
        } else if (c == Commands.aboutCommand) {
            game.showAbout();
        } else if (c == Commands.registerCommand) {
            game.showRegistration();
        } else if (c == Commands.exitCommand) {
            game.exitGame();
        }
    }
}
