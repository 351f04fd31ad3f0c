/*
 * Plays one game object's level directly. startGame picks New game from the menu and then trims
 * the board to the player, one standing enemy and no item, with spawning pushed off to
 * Long.MAX_VALUE. Time is the test's own now counter, advanced one millisecond per update call by
 * play. Key presses go to the game canvas's keyPressed, so each test is a script of key presses
 * and update calls, read back through reflection on the level's fields.
 */
package ixtemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Plays a game of its own (no game thread) with its own clock. */
public class PlayTest {
    /**
     * Passed unchanged to the canvas's keyPressed; SOFT_LEFT during play brings up the menu, as
     * the pause test checks.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6;

    Object game;
    Object level;
    Object canvas;
    Object[] sprites;
    Object player;
    /**
     * Starts at the wall clock in startGame; place stamps actors with it and play advances it, so
     * actors and level run on one timeline.
     */
    long now;

    @Before
    public void startGame() throws Exception {
        // a fresh trial, so the menu offers New game
        Midlet.deleteStore("r");
        game = Midlet.newGame();
        Midlet.select(Midlet.get(game, "menuCanvas"), "New game");
        level = Midlet.get(game, "level");
        canvas = Midlet.get(game, "gameCanvas");
        sprites = (Object[]) Midlet.get(level, "sprites");
        player = sprites[0];
        // one enemy, standing on the left half; no items unless a test asks
        now = System.currentTimeMillis();
        // Slot 0 holds the player, slot 1 the enemy and slot 2 the item, so clearing slot 2 leaves
        // no item on the board.
        sprites[2] = null;
        // Zero direction keeps the enemy standing at (20, 60), left of the x = 82 column where the
        // tests cut their trail, so a cut claims the right side.
        place(sprites[1], 20, 60, 0, 0);
        // No item appears until a test lowers nextSpawn, as itemsAppear does.
        Midlet.set(level, "nextSpawn", Long.MAX_VALUE);
    }

    /**
     * Sets position, direction and all four step fields to 20, then calls setTime with now, so the
     * actor's next move is timed from the test's clock.
     */
    void place(Object actor, int x, int y, int dirX, int dirY) throws Exception {
        Midlet.set(actor, "posX", x);
        Midlet.set(actor, "posY", y);
        Midlet.set(actor, "dirX", (byte) dirX);
        Midlet.set(actor, "dirY", (byte) dirY);
        for (String step : new String[] {"stepX", "stepY", "baseStepX", "baseStepY"}) {
            Midlet.set(actor, step, 20);
        }
        Midlet.call(actor, "setTime", now);
    }

    void key(int code) throws Exception {
        Midlet.call(canvas, "keyPressed", code);
    }

    /**
     * now is raised before each call, so play(300) makes 300 update calls and leaves now 300 ms
     * later.
     */
    void play(int millis) throws Exception {
        for (int i = 0; i < millis; i++) {
            Midlet.call(level, "update", ++now);
        }
    }

    /** From the start on the bottom edge, out to sea and up to the top edge. */
    void cutUpwards() throws Exception {
        key(UP);
        play(300);
        // The first UP stops at the land's edge and this second one goes out to sea; 5000 ms is
        // what the tests give the player to reach the top edge.
        key(UP);
        play(5000);
    }

    int state() throws Exception {
        return ((Byte) Midlet.get(game, "state")).intValue();
    }

    /**
     * As the tests read them: 0 on the side left to the enemy, 1 under a trail being drawn, 2 once
     * claimed.
     */
    int cell(int x, int y) throws Exception {
        return ((Byte) Midlet.call(level, "getCell", x, y)).intValue();
    }

    int lives() throws Exception {
        return ((Byte) Midlet.get(level, "lives")).intValue();
    }

    int score() throws Exception {
        return (Integer) Midlet.get(level, "score");
    }

    /**
     * When several timers are active, only the first in array order is returned.
     */
    String message() throws Exception {
        for (Object timer : (Object[]) Midlet.get(level, "messages")) {
            if ((Boolean) Midlet.get(timer, "active")) {
                return (String) Midlet.get(timer, "text");
            }
        }
        return null;
    }

    @Test
    public void newGameShowsLevelOneWithPromptUntilAKey() throws Exception {
        assertSame(canvas, Midlet.shown(game));
        assertEquals(4, state());
        assertEquals((byte) 0, Midlet.get(game, "levelIndex"));
        assertEquals(3, lives());
        // One LEFT both leaves state 4 and starts the player moving left, as the position check
        // after 500 ms shows.
        key(LEFT);
        assertEquals(5, state());
        play(500);
        assertTrue((Integer) Midlet.get(player, "posX") < 80);
    }

    @Test
    public void trailClaimsTheSideWithoutEnemyAndPays() throws Exception {
        key(UP);
        play(300);
        // stopped at the land's edge; a second press goes out to sea
        assertEquals((byte) 0, Midlet.get(player, "dirY"));
        key(UP);
        play(1000);
        assertFalse((Boolean) Midlet.get(player, "onLand"));
        assertEquals(1, cell(82, 100));
        // Gives the player up to 400 × 10 = 4000 ms of game time to land, checking every 10 ms.
        for (int i = 0; i < 400 && !(Boolean) Midlet.get(player, "onLand"); i++) {
            play(10);
        }

        assertEquals(2, cell(82, 100));
        assertEquals(2, cell(120, 60));
        assertEquals(0, cell(20, 100));
        // The cut claims 79 × 120 = 9480 cells, which pays 9480 × 3 / 10 = 2844 points and shows
        // the message "+2844".
        assertEquals(79 * 120, Midlet.get(level, "claimedCells"));
        assertEquals(79 * 120 * 3 / 10, score());
        assertEquals("+" + score(), message());
        // the claimed side shows the picture, the other stays black
        short[] shown = (short[]) Midlet.get(level, "screenPixels");
        short[] picture = (short[]) Midlet.get(level, "pixelBuffer");
        // Both buffers are indexed y × 166 + x, so (120, 60) on the claimed side matches the
        // picture, while (20, 60), where the enemy stands, keeps 0xF000.
        assertEquals(picture[60 * 166 + 120], shown[60 * 166 + 120]);
        assertEquals((short) 0xF000, shown[60 * 166 + 20]);
    }

    @Test
    public void enemyOnTheTrailOrTimeOutCostsALife() throws Exception {
        key(UP);
        play(300);
        key(UP);
        play(1000);
        // Puts the enemy at (84, 95) moving left, just right of the trail at x = 82, so it runs
        // into the trail.
        place(sprites[1], 84, 95, -1, 0);
        play(100);
        // The lost life also wipes the unfinished trail (cell back to 0) and puts the player back
        // at posY 125.
        assertEquals(2, lives());
        assertEquals(4, state());
        assertEquals(0, cell(82, 100));
        assertEquals(125, Midlet.get(player, "posY"));

        key(LEFT);
        // Setting timerTicks to 100 and playing 1001 ms runs the level's time out, which costs the
        // next life.
        Midlet.set(level, "timerTicks", (byte) 100);
        play(1001);
        assertEquals(1, lives());
        assertEquals(4, state());
    }

    @Test
    public void itemsAppearAndTheirBonusGoesToThePlayer() throws Exception {
        // With nextSpawn at now, the very next update spawns an item into slot 2, of a kind from
        // 11 up, the range bonus uses.
        Midlet.set(level, "nextSpawn", now);
        play(1);
        assertTrue((Byte) Midlet.get(sprites[2], "kind") >= 11);

        // an extra life lying left of the start
        Midlet.set(sprites[2], "kind", (byte) 13);
        Midlet.set(sprites[2], "posX", 60);
        Midlet.set(sprites[2], "posY", 120);
        key(LEFT);
        play(1000);
        assertNull(sprites[2]);
        assertEquals(4, lives());
        assertEquals("+life", message());
    }

    @Test
    public void anEnemyStartsWithItsWholeShapeInsideTheGrid() throws Exception {
        // the largest start the random numbers can give, for a fixed enemy as a level lays it
        Midlet.set(level, "random", new Random() {
            public int nextInt() {
                return 155;
            }
        });
        // Uses getConstructors()[0], so this relies on the enemy class having just one public
        // constructor, taking (level, int, byte, byte, String).
        Object fixed = sprites[1].getClass().getConstructors()[0].newInstance(level, 1, (byte) 3, (byte) 13, "br");
        assertEquals((byte) 8, Midlet.get(fixed, "width"));
        // With width 8, the bound posX + 8 ≤ 161 holds posX to 153 at most, even though the random
        // value is 155.
        assertTrue((Integer) Midlet.get(fixed, "posX") + 8 <= 161);
    }

    @Test
    public void aLevelThatCannotBeReadIsReportedAndTheMenuStays() throws Exception {
        Object menu = Midlet.get(game, "menuCanvas");
        // Pauses the running game so the menu is shown; New game below then starts over from a
        // paused game.
        key(SOFT_LEFT);
        Midlet.set(game, "demoPath", "/img/missing.xl6");
        try {
            Midlet.select(menu, "New game");
            fail("a game started without its level");
        } catch (InvocationTargetException e) {
            assertEquals("Can't open file", e.getCause().getMessage());
        }
        assertSame(menu, Midlet.shown(game));
    }

    @Test
    public void atSeaThePlayerCannotReverseAndDiesOnItsOwnTrail() throws Exception {
        key(UP);
        play(300);
        key(UP);
        play(500);
        // DOWN while moving up at sea is ignored, so dirY stays -1.
        key(DOWN);
        play(20);
        assertEquals((byte) -1, Midlet.get(player, "dirY"));
        // Left, down, then right turns the player back across its own upward trail, which costs a
        // life.
        key(LEFT);
        play(150);
        key(DOWN);
        play(150);
        key(RIGHT);
        play(400);
        assertEquals(2, lives());
        assertEquals(4, state());
    }

    @Test
    public void bonusEffects() throws Exception {
        Object enemy = sprites[1];
        place(enemy, 20, 60, 1, 1);
        key(LEFT);
        // Kind 12 takes timerTicks from 50 to 10, and a second pickup from 10 to 0, not below.
        Midlet.set(level, "timerTicks", (byte) 50);
        bonus(12);
        assertEquals((byte) 10, Midlet.get(level, "timerTicks"));
        bonus(12);
        assertEquals((byte) 0, Midlet.get(level, "timerTicks"));
        Midlet.set(level, "lives", (byte) 5);
        bonus(13);
        assertEquals(5, lives());
        // place set stepX to 20; kind 15 lowers it by 3 × 2 to 14, and kind 16 adds 6, back to 20.
        bonus(15);
        assertEquals(20 - 3 * 2, Midlet.get(enemy, "stepX"));
        bonus(16);
        assertEquals(20 - 3 * 2 + 6, Midlet.get(enemy, "stepX"));
        bonus(17);
        assertTrue((Boolean) Midlet.get(enemy, "forceTurn"));
        bonus(11);
        play(1);
        assertEquals(300, score());

        // freeze: enemies stop for 5 s, a second pickup adds 5 s
        bonus(14);
        play(1);
        int x = (Integer) Midlet.get(enemy, "posX");
        bonus(14);
        play(9000);
        assertEquals(x, Midlet.get(enemy, "posX"));
        play(1100);
        assertTrue(x != (Integer) Midlet.get(enemy, "posX"));

        // an item an enemy runs into is gone, with no effect
        Midlet.set(level, "lives", (byte) 3);
        layItem(13);
        // Called on the level with 1 as the last argument, unlike the player's pickup through
        // handleEvent(0); the item is removed and lives stay at 3.
        Midlet.call(level, "applyBonus", 2, 13, 1);
        assertNull(sprites[2]);
        assertEquals(3, lives());
    }

    /** An item of this kind in slot 2, made the way the board spawns one. */
    void layItem(int kind) throws Exception {
        // spawners is indexed by kind − 11, so kinds 11 to 17 use entries 0 to 6.
        sprites[2] = Midlet.call(((Object[]) Midlet.get(level, "spawners"))[kind - 11], "copyAt", 0, 0, 2);
    }

    /** The player picks up an item of this kind lying in slot 2. */
    void bonus(int kind) throws Exception {
        layItem(kind);
        // The item must clear its own slot when handled, which every call to bonus checks.
        Midlet.call(sprites[2], "handleEvent", 0);
        assertNull(sprites[2]);
    }

    @Test
    public void softKeyPausesAndContinueResumesTheSameBoard() throws Exception {
        key(UP);
        play(300);
        // The soft key sets state 2, stops running and zeroes the player's timeX; Continue later
        // gives timeX a nonzero value again on the same level.
        key(SOFT_LEFT);
        assertEquals(2, state());
        assertFalse((Boolean) Midlet.get(game, "running"));
        assertEquals(0L, Midlet.get(player, "timeX"));
        Object menu = Midlet.get(game, "menuCanvas");
        assertSame(menu, Midlet.shown(game));
        Midlet.select(menu, "Continue");
        assertEquals(5, state());
        assertTrue((Boolean) Midlet.get(game, "running"));
        assertTrue((Long) Midlet.get(player, "timeX") != 0L);
        assertSame(level, Midlet.get(game, "level"));
        assertSame(canvas, Midlet.shown(game));

        // Losing the screen through hideNotify pauses the game the same way, to state 2.
        Midlet.call(canvas, "hideNotify");
        assertEquals(2, state());
        // a new game ends the paused one: no Continue once it is over
        Midlet.select(menu, "New game");
        assertFalse(Midlet.labels(menu).contains("Continue"));
    }

    @Test
    public void fullLevelLeadsToTheNextKeepingScoreAndLives() throws Exception {
        // With the enemy gone, a single cut fills the level and the state reaches 6.
        sprites[1] = null;
        cutUpwards();
        assertEquals(6, state());
        int score = score();
        // Lives are set to 2 before the key press, so finding 2 on the next level shows that lives
        // carry over instead of starting again at 3.
        Midlet.set(level, "lives", (byte) 2);
        key(DOWN);
        assertEquals(7, state());
        assertFalse((Boolean) Midlet.get(game, "running"));

        // Returns once levelIndex has changed, having built the next level.
        Midlet.runToNextLevel(game);
        assertEquals((byte) 1, Midlet.get(game, "levelIndex"));
        Object next = Midlet.get(game, "level");
        assertNotSame(level, next);
        assertEquals(4, state());
        assertEquals(score, Midlet.get(next, "score"));
        assertEquals((byte) 2, Midlet.get(next, "lives"));
    }

    @Test
    public void gameOverLeadsToNameEntryOrTheTable() throws Exception {
        // With no lives left and 65000 points, running out of time ends the game (state 3) instead
        // of costing a life (state 4).
        Midlet.set(level, "score", 65000);
        Midlet.set(level, "lives", (byte) 0);
        key(LEFT);
        Midlet.set(level, "timerTicks", (byte) 100);
        play(1001);
        assertEquals(3, state());
        key(LEFT);
        assertFalse((Boolean) Midlet.get(game, "running"));
        assertSame(Midlet.get(Midlet.get(game, "highScores"), "entryForm"), Midlet.shown(game));

        // the last level done ends the game too; a score that beats nothing shows the table
        startGame();
        // With levelIndex at 1, finishing the board ends the game (state 3) instead of reaching
        // state 6 as in fullLevel.
        Midlet.set(game, "levelIndex", (byte) 1);
        sprites[1] = null;
        cutUpwards();
        assertEquals(3, state());
        // A score of 0 beats no entry in the table, so the key press shows the table rather than
        // name entry.
        Midlet.set(level, "score", 0);
        key(LEFT);
        assertSame(Midlet.get(game, "highScores"), Midlet.shown(game));
    }
}
