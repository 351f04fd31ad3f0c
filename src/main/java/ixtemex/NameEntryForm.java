/*
 * Asks a player with a qualifying score for a name and passes the name and score to HighscoreList.
 * On either OK or Cancel it returns to the high score screen.
 */
package ixtemex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

class NameEntryForm extends Form implements CommandListener {
    int score = 0;

    HighscoreList highScores = null;
    /**
     * The name is limited to 7 characters.
     */
    TextField nameField = new TextField("Enter your name:", "", 7, TextField.ANY);

    public NameEntryForm(HighscoreList highScores) {
        super("Highscores");
        this.highScores = highScores;
        // showScore replaces item 0, a placeholder, with the score message. Item 1 stays blank.
        append(new StringItem("", ""));
        append(new StringItem("", ""));
        append(nameField);
        addCommand(Commands.okCommand);
        addCommand(Commands.cancelCommand);
        setCommandListener(this);
    }

    public void showScore(int score) {
        this.score = score;
        set(0, new StringItem("", "Congratulations! Your score is "+score+"."));
    }

    /**
     * Only OK records the score; Cancel drops it, and both lead to the high score list.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == Commands.okCommand) {
            highScores.addScore(nameField.getString(), score);
        }
        highScores.game.showHighScores();
    }
}
