/*
 * Holds the Command objects and string constants that the screens share. Listeners such as
 * MenuCanvas and RegistrationForm match an incoming command against these static instances by
 * reference, so each command is created once here and reused rather than rebuilt.
 */
package ixtemex;

import javax.microedition.lcdui.Command;

/**
 * Contains shared commands and constants
 */
public class Commands {
    /**
     * Every command here has priority 1. Among commands of the same type, the platform therefore
     * picks the order.
     */
    static final Command okCommand = new Command("OK", Command.OK, 1);
    static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    static final Command backCommand = new Command("Back", Command.BACK, 1);
    static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    static final Command downloadCommand = new Command("Download", Command.SCREEN, 1);

    static final Command newGameCommand = new Command("New game", Command.SCREEN, 1);
    static final Command continueCommand = new Command("Continue", Command.SCREEN, 1);
    static final Command instructionsCommand = new Command("Instructions", Command.SCREEN, 1);
    static final Command highScoresCommand = new Command("High Scores", Command.SCREEN, 1);
    static final Command newLevelsCommand = new Command("New levels", Command.SCREEN, 1);
    static final Command registerCommand = new Command("Register", Command.SCREEN, 1);
    static final Command aboutCommand = new Command("About", Command.SCREEN, 1);

    static final Command yesCommand = new Command("Yes", Command.OK, 1);
    static final Command noCommand = new Command("No", Command.CANCEL, 1);
    static final Command newIdCommand = new Command("New ID", Command.SCREEN, 1);

    /**
     * Stop has the BACK type, like backCommand, so the platform treats it as a back-style action.
     */
    static final Command stopCommand = new Command("Stop", Command.BACK, 1);

    // Files
    static final String soundRb = "rb";
    static final String soundHb = "hb";
    static final String soundBb = "bb";
    static final String fileTypeC = "c";

    /**
     * A sound resource path is soundDir + name + soundExt. For the name b, SoundPlayer.loadSound
     * opens /snd/b.w.
     */
    static final String soundDir = "/snd/";
    static final String soundExt = ".w";

    static final String imageDir = "/img/";
    static final String imageExt = ".4x4";

    static final int maxEntries = 120;

    /**
     * The loaders throw these texts as IOException messages, then catch them and print them to
     * standard error.
     */
    static final String msgCantOpenFile = "Can't open file";
    static final String msgBadFilename = "Incorrect filename";
    static final String msgOutOfMemory = "Out of memory";
}
