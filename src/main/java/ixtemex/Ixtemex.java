/*
 * Runs the game as a MIDlet. The constructor builds the screens, startApp shows the menu and
 * starts a background thread, and menu commands call back into startGame, pauseGame, resumeGame
 * and endGame to move between screens. While running is true, the thread in run updates the
 * current Board and the sound player on each pass. While running is false, it checks for a pending
 * level change under the same lock that pauseGame takes. The UI callbacks write state, running and
 * level, and that thread reads them. Level start offsets come from the cached pack through
 * LevelPackList, or else from the bundled file read by loadLevels.
 */
package ixtemex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Ixtemex extends MIDlet implements Runnable {
    MenuCanvas menuCanvas = null;
    HighscoreList highScores = null;
    MessageForm instructionsScreen = null;
    MessageForm aboutScreen = null;
    GameCanvas gameCanvas = null;
    RegistrationForm registrationForm = null;
    LevelPackList levelPacks = null;
    SoundPlayer sound = null;
    /**
     * The Board for the level being played. Each new game and each level change replaces it, so it
     * is volatile and the game thread sees the new instance.
     */
    volatile Board level = null;
    boolean demoFlag = false;
    final static boolean debugLogging = false;
    final static boolean releaseBuild = true;
    boolean hasLevelPack = false;

    /**
     * levelPositions[i] is the byte offset of level i, and it is handed to the Board constructor.
     * levelCount bounds levelIndex when run advances to the next level.
     */
    byte levelCount = 0;
    byte levelIndex = 0;
    int[] levelPositions = null;

    final static boolean verboseLog = false;
    final static boolean fastStart = true;

    String demoPath = "/img/demo.xl6";

    private volatile Thread gameThread = null;
    long lastTime = System.currentTimeMillis();
    long frameTime = System.currentTimeMillis();
    long accumulatedTime = 0;
    long framesPerSecond = 0;

    /**
     * Holds one of the STATE_ constants below. previousState keeps the value from the moment of
     * pausing so that resumeGame can restore it.
     */
    volatile byte state = STATE_IDLE;
    byte previousState = STATE_IDLE;

    static final byte STATE_IDLE = 0;
    static final byte STATE_LOADING = 1;
    static final byte STATE_SUSPENDED = 2;
    static final byte STATE_GAME_OVER = 3;
    static final byte STATE_READY = 4;
    static final byte STATE_PLAYING = 5;
    static final byte STATE_WIN = 6;
    static final byte STATE_NEXT_LEVEL = 7;

    /**
     * Gate for the game thread: true means update and repaint on each pass, false means only the
     * level-change check in run.
     */
    volatile boolean running = false;

    public Ixtemex() {
        // RegistrationForm must exist before MenuCanvas, because MenuCanvas.updateCommands reads
        // its registered and attempts fields during construction.
        registrationForm = new RegistrationForm(this);

        menuCanvas = new MenuCanvas(this);
        highScores = new HighscoreList(this);
        instructionsScreen = new MessageForm(
            this,
            "Instructions",
            "Recollect magnificent summer holidays by uncovering them with Sunix! Beautiful summer pictures are hidden underneath the black screen.\n" +
            "The aim is to section off parts of the black screen until the most of the picture becomes seen. The player has a fast trail and a banch of bonuses to do so. However, it's not so easy.\n" +
            "There are some flying and bumping balls around, which can kill the trail if they touch it. That is why, if a ball hits the trail, a life is lost.\n" +
            "Find your own strategy to fresh up summer joy!");
        aboutScreen = new MessageForm(
            this,
            "About",
            "\nCopyright (c) Example Games Ltd.\n" +
            "\n" +
            "Get more funy games on http://www.example-games.example/");

        levelPacks = new LevelPackList(this);

        gameCanvas = new GameCanvas(this);
        sound = new SoundPlayer(this);

        // A cached pack takes precedence over the bundled levels, and startGame repeats the same
        // choice.
        if (levelPacks.hasCachedPack()) {
            hasLevelPack = true;
            levelPacks.loadCachedPackInfo();
        } else {
            loadLevels();
        }
    }

    /**
     * Reads the file at demoPath. It starts with a 4-byte header: two bytes matched against
     * Hud.magicBytes, a byte that sets demoFlag, and the level count. A 3-byte offset follows for
     * each level after the first. It returns true only once the header and table are fully read. A
     * magic mismatch returns false before any field is changed, and an IOException is printed and
     * also gives false.
     */
    public boolean loadLevels() {
        boolean rv = false;
        try {
            InputStream is = new Object().getClass().getResourceAsStream(demoPath);
            if (is == null) {
                throw new IOException(Commands.msgCantOpenFile);
            }
            DataInputStream dis = new DataInputStream(is);
            if (dis == null) {
                throw new IOException(Commands.msgCantOpenFile);
            }
            // Header
            byte[] header = new byte[4];
            dis.readFully(header);
            if (header[0] != Hud.magicBytes[0] || header[1] != Hud.magicBytes[1]) {
                return false;
            }
            demoFlag = (header[2] != 17);
            levelCount = header[3];
            levelPositions = new int[levelCount];
            // Level positions
            byte[] positions = new byte[(levelCount - 1) * 3];
            dis.readFully(positions);
            // The first level starts right after the header and table. With levelCount 3 the table
            // holds 6 bytes, so level 0 is at 6 + 4 = 10.
            levelPositions[0] = (levelCount - 1) * 3 + 4; // size of the header and the table
            for (int i = 0; i < levelCount - 1; ++i) {
                // Each offset is a 24-bit big-endian value. The masks strip the sign extension
                // Java applies to bytes, so the bytes 00 01 96 give 406; unmasked, the byte 96 is
                // read as -106 and would set every high bit.
                levelPositions[i + 1] =
                    ((positions[i * 3 + 0] << 16) & 0x00ff0000) |
                    ((positions[i * 3 + 1] << 8) & 0x0000ff00) |
                    (positions[i * 3 + 2] & 0x000000ff);
            }
            dis.close();
            rv = true;
        } catch (IOException e) {
            System.err.println("LPInfo Exception: " + e.getMessage());
        }
        return rv;
    }

    /**
     * Shows the menu first so that the registration alert, when shown, returns to the menu once
     * dismissed. It then starts a new game thread; an older thread's loop in run ends because
     * gameThread no longer refers to it.
     */
    protected void startApp() {
        showMenu();
        if (!registrationForm.registered) {
            showRegistrationAlert();
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Display display = Display.getDisplay(this);
        display.setCurrent(null);
        notifyDestroyed();
    }

    void showRegistrationAlert() {
        Alert registerAlert = new Alert("Registration", "You are using ungregistered version. Please register if you like to get more levels.", null, AlertType.ERROR);
        registerAlert.setTimeout(Alert.FOREVER);
        Display display = Display.getDisplay(this);
        display.setCurrent(registerAlert);
    }

    /**
     * Raises gameCanvas.exiting. startGame and resumeGame clear it again when they show the
     * canvas.
     */
    void showMenu() {
        gameCanvas.exiting = true;
        Display display = Display.getDisplay(this);
        display.setCurrent(menuCanvas);
    }

    /**
     * Re-reads the level source on each new game, so a pack obtained since launch is used. Play
     * then starts at level 0 in STATE_READY. running is raised only after the new board is
     * started, so the game thread's first update works on that board.
     */
    void startGame() {
        if (levelPacks.hasCachedPack()) {
            hasLevelPack = true;
            levelPacks.loadCachedPackInfo();
        } else {
            loadLevels();
        }
        levelIndex = 0;
        // a paused game is over once a new one starts
        menuCanvas.setContinueAvailable(false);
        level = new Board(this, true, hasLevelPack, levelPositions[levelIndex]);
        level.start();
        state = Ixtemex.STATE_READY;
        running = true;
        gameCanvas.exiting = false;
        Display display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    void showInstructions() {
        Display display = Display.getDisplay(this);
        display.setCurrent(instructionsScreen);
    }

    void showHighScores() {
        Display display = Display.getDisplay(this);
        display.setCurrent(highScores);
    }

    void showAbout() {
        Display display = Display.getDisplay(this);
        display.setCurrent(aboutScreen);
    }

    void exitGame() {
        destroyApp(true);
    }

    /**
     * Synchronized on the MIDlet, the same lock run holds for its level-change check, so a pause
     * cannot interleave with a board swap. It saves the current state for resumeGame, stops
     * updates and adds Continue to the menu.
     */
    synchronized void pauseGame() {
        previousState = state;
        state = Ixtemex.STATE_SUSPENDED;
        running = false;
        level.pause(false);
        menuCanvas.continueAvailable = true;
        menuCanvas.updateCommands();
        showMenu();
    }

    /**
     * Undoes pauseGame. It removes Continue, resumes the board and restores the saved state.
     * running goes true last, after state is set, so the game thread's next update sees the
     * restored phase.
     */
    void resumeGame() {
        menuCanvas.continueAvailable = false;
        menuCanvas.updateCommands();
        level.resume(false);
        gameCanvas.exiting = false;
        Display display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
        state = previousState;
        running = true;
    }

    /**
     * Stops updates, then asks for a name when level.score qualifies, or else goes straight to the
     * high score list.
     */
    void endGame() {
        state = Ixtemex.STATE_GAME_OVER;
        running = false;
        gameCanvas.exiting = true;
        if (highScores.isHighscore(level.score)) {
            highScores.showNameEntry(level.score);
        } else {
            showHighScores();
        }
    }

    void showLevelPacks() {
        levelPacks.fetchLevelPackList();
        // with nothing listed, the info form stays with the client's message
        if (levelPacks.size() > 0) {
            Display display = Display.getDisplay(this);
            display.setCurrent(levelPacks);
        }
    }

    void showRegistration() {
        if (registrationForm.registered) {
            return;
        }
        Display display = Display.getDisplay(this);
        display.setCurrent(registrationForm);
    }

    /**
     * The game loop, which continues until gameThread refers to another thread. On each running
     * pass, the sound and the board get the same timestamp, and painting goes through
     * serviceRepaints so a frame is finished before the next update.
     */
    public void run() {
        long rightTime = 0;
        Thread currentThread = Thread.currentThread();
        frameTime = lastTime = System.currentTimeMillis();
        while (currentThread == gameThread) {
            if (running) {
                frameTime = System.currentTimeMillis();
                long deltaTime = frameTime - lastTime;
                // Once more than a second has passed since lastTime, the rate is recomputed.
                // lastTime then steps by exactly 1000 ms instead of jumping to frameTime, which
                // keeps the one-second windows aligned.
                if (deltaTime > 1000L) {
                    framesPerSecond = (accumulatedTime / deltaTime);
                    lastTime += 1000L;
                    accumulatedTime = 0L;
                }
                sound.updatePlayback(frameTime);
                level.update(frameTime);
                // Painting is skipped while another screen such as the menu is shown, but the
                // board keeps updating as long as running is true.
                if (gameCanvas.isShown()) {
                    gameCanvas.repaint();
                    gameCanvas.serviceRepaints();
                }
            } else synchronized (this) {
                // Check state, while a pause waits for the next level's board
                if (state == Ixtemex.STATE_NEXT_LEVEL) {
                    // After the last level, levelIndex reaches levelCount and the game ends. With
                    // levelCount 5, finishing index 4 moves to index 5 and gives STATE_GAME_OVER.
                    if (++levelIndex < levelCount) {
                        // Score and lives carry over into the new Board, which starts at the next
                        // offset in levelPositions.
                        int score = level.score;
                        byte lives = level.lives;
                        level = new Board(this, true, hasLevelPack, levelPositions[levelIndex]);
                        level.score = score;
                        level.lives = lives;
                        level.start();
                        state = Ixtemex.STATE_READY;
                    } else {
                        state = Ixtemex.STATE_GAME_OVER;
                    }
                    // running goes back to true in both branches, so updates resume either on the
                    // new board or with the game-over state.
                    running = true;
                }
            }
        }
    }
}
