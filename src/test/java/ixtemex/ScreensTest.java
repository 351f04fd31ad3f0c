/*
 * Checks the menu's side screens on new game objects: registration and its store "r", the start
 * count that takes New game away, the high-score table kept in "hs", and the Instructions, About
 * and Exit commands. Each test deletes the stores it depends on first, because all tests share one
 * running emulator. record reads one record and closes the store again, so later game objects can
 * reopen it.
 */
package ixtemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScreensTest {
    /**
     * Opening with false makes a missing store throw instead of being created; finally closes the
     * store even when getRecord throws.
     */
    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void registrationKeepsTheIdAndRefusesAWrongCode() throws Exception {
        Midlet.deleteStore("r");
        Object game = Midlet.newGame();
        Object form = Midlet.get(game, "registrationForm");
        String id = (String) Midlet.get(form, "phoneId");
        // Ten digits with a 0 in seventh place; record 1 of "r" keeps them as text.
        assertTrue(id.matches("[0-9]{6}0[0-9]{3}"));
        // Record 2's first byte counts starts: 14 after this first start, 13 after the next.
        assertEquals(id, new String(record("r", 1)));
        assertEquals(14, record("r", 2)[0]);
        assertEquals(id, ((StringItem) ((Form) form).get(2)).getLabel());

        Object menu = Midlet.get(game, "menuCanvas");
        Midlet.select(menu, "Register");
        assertSame(form, Midlet.shown(game));
        // Neither the empty code nor the ten-digit one is accepted, and record 1 keeps its 10
        // bytes, so neither changes the stored ID.
        for (String code : new String[] {"", "1234567890"}) {
            ((TextField) Midlet.get(form, "codeField")).setString(code);
            Midlet.select(form, "Register");
            Alert alert = (Alert) Midlet.shown(game);
            assertEquals("Wrong activation code", alert.getString());
            assertFalse((Boolean) Midlet.get(form, "registered"));
            assertEquals(10, record("r", 1).length);
        }

        // New ID writes the new ID into record 1 at once, as the check below shows.
        Midlet.select(form, "New ID");
        String newId = (String) Midlet.get(form, "phoneId");
        assertNotEquals(id, newId);
        assertEquals(newId, new String(record("r", 1)));
        Midlet.select(form, "Back");
        assertSame(menu, Midlet.shown(game));

        // the next start keeps the ID and counts one start less
        Object again = Midlet.get(Midlet.newGame(), "registrationForm");
        // Constructing another game reads record 1 back and lowers record 2 by one.
        assertEquals(newId, Midlet.get(again, "phoneId"));
        assertEquals(13, record("r", 2)[0]);
    }

    @Test
    public void theTrialEndsNewGameAndOnlyARegisteredCopyGetsNewLevels() throws Exception {
        Midlet.deleteStore("r");
        Midlet.newGame();
        RecordStore rs = RecordStore.openRecordStore("r", false);
        // With record 2 set to 1, constructing the next game takes it to 0; the menu then drops
        // New game and puts Register first.
        rs.setRecord(2, new byte[] {1}, 0, 1);
        rs.closeRecordStore();
        Object game = Midlet.newGame();
        assertEquals(0, record("r", 2)[0]);
        Object menu = Midlet.get(game, "menuCanvas");
        assertEquals("[Register, Instructions, High Scores, About, Exit]", Midlet.labels(menu).toString());
        // behind the check: the state a passed check leaves
        Object form = Midlet.get(game, "registrationForm");
        // Once registered is set, updateCommands gives New game back and adds New levels.
        Midlet.set(form, "registered", true);
        Midlet.call(menu, "updateCommands");
        assertEquals("[New game, Instructions, High Scores, New levels, About, Exit]", Midlet.labels(menu).toString());
        // With registered true, showRegistration leaves the menu on screen instead of the form.
        Midlet.call(game, "showMenu");
        Midlet.call(game, "showRegistration");
        assertSame(menu, Midlet.shown(game));
    }

    @Test
    public void highScoresAreEnteredAndKeptAcrossStarts() throws Exception {
        Midlet.deleteStore("hs");
        Object game = Midlet.newGame();
        Object table = Midlet.get(game, "highScores");
        assertEquals(10, ((javax.microedition.lcdui.List) table).size());
        assertEquals(" 00000  Empty  ", ((javax.microedition.lcdui.List) table).getString(9));

        Object entry = Midlet.get(table, "entryForm");
        // Names are Player plus score / 100, so 900 is entered as Player9.
        for (int score : new int[] {500, 900, 700}) {
            Midlet.call(table, "showNameEntry", score);
            assertSame(entry, Midlet.shown(game));
            ((TextField) Midlet.get(entry, "nameField")).setString("Player" + score / 100);
            Midlet.select(entry, "OK");
            assertSame(table, Midlet.shown(game));
        }
        // Cancel enters nothing: after the restart 800 is missing from the table.
        Midlet.call(table, "showNameEntry", 800);
        Midlet.select(entry, "Cancel");
        assertSame(table, Midlet.shown(game));
        // A maximum of 7 is exactly the length of "Player9".
        assertEquals(7, ((TextField) Midlet.get(entry, "nameField")).getMaxSize());

        // A new game object reads the table back from "hs", highest first, with scores padded to
        // five digits.
        Object restarted = Midlet.newGame();
        Object next = Midlet.get(restarted, "highScores");
        javax.microedition.lcdui.List shown = (javax.microedition.lcdui.List) next;
        assertEquals(" 00900  Player9", shown.getString(0));
        assertEquals(" 00700  Player7", shown.getString(1));
        assertEquals(" 00500  Player5", shown.getString(2));
        assertEquals(" 00000  Empty  ", shown.getString(3));
        // 0 does not qualify even though seven rows still hold 0, so a score must beat an entry,
        // not tie it.
        assertFalse((Boolean) Midlet.call(next, "isHighscore", 0));

        Midlet.call(restarted, "showHighScores");
        Midlet.select(next, "Back");
        assertSame(Midlet.get(restarted, "menuCanvas"), Midlet.shown(restarted));
    }

    @Test
    public void instructionsAndAboutShowTheirTextAndGoBack() throws Exception {
        Object game = Midlet.newGame();
        Object menu = Midlet.get(game, "menuCanvas");
        String[][] screens = {{"Instructions", "instructionsScreen", "Recollect magnificent summer"}, {"About", "aboutScreen", "Copyright (c) Example Games"}};
        for (String[] screen : screens) {
            Midlet.select(menu, screen[0]);
            Form form = (Form) Midlet.get(game, screen[1]);
            assertSame(form, Midlet.shown(game));
            assertTrue(((StringItem) form.get(0)).getText().contains(screen[2]));
            Midlet.select(form, "Back");
            assertSame(menu, Midlet.shown(game));
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Object game = Midlet.newGame();
        Midlet.select(Midlet.get(game, "menuCanvas"), "Exit");
        // The flag is read by reflection because MIDlet does not offer it through its public
        // methods.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(game));
    }
}
