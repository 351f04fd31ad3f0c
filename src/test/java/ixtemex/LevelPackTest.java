/*
 * Runs the game's level-pack screens against a local HTTP server that the JVM reaches through its
 * proxy properties. serve points http.proxyHost and http.proxyPort at whichever server a test
 * starts. After each test, stop shuts that server down, clears the properties and deletes the "lp"
 * store. The first test lists, downloads and plays a pack, then checks that a malformed pack
 * leaves the stored one in place. The second checks the text shown when there is nothing to
 * download or the server answers 401.
 */
package ixtemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import levelserver.LevelPackServer;

/** Talks to the level-pack stand-in, which the game reaches as its HTTP proxy. */
public class LevelPackTest {
    /**
     * stop calls stop on this field, so every test must call serve before anything in it can fail.
     */
    HttpServer server;

    /**
     * The port is read from the server's bound address, so a server created on port 0, as the
     * refusing one below is, is found on whatever free port it was given.
     */
    void serve(HttpServer started) {
        server = started;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Runs after every test, so later tests in the same JVM, which share one running emulator,
     * find no proxy setting and no "lp" store left behind.
     */
    @After
    public void stop() throws Exception {
        // A delay of 0 closes the server at once rather than waiting for open exchanges to finish.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Midlet.deleteStore("lp");
    }

    /**
     * Casts every item on the info form to StringItem, so an item of any other type on that form
     * makes this throw ClassCastException.
     */
    String info(Object game) throws Exception {
        Form form = (Form) Midlet.get(Midlet.get(game, "levelPacks"), "infoForm");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void packIsListedDownloadedAndPlayed() throws Exception {
        // The list checks below expect exactly one pack, named Summer, from this folder.
        serve(LevelPackServer.start(0, new File("stubs/levelserver/packs")));
        // Clears any pack kept earlier, so the download below is the first one stored.
        Midlet.deleteStore("lp");
        // a fresh trial, so the menu offers New game
        Midlet.deleteStore("r");
        Object game = Midlet.newGame();
        Object list = Midlet.get(game, "levelPacks");
        // Called twice, and the list still has one entry afterwards, so a repeated visit must not
        // add the packs again.
        Midlet.call(game, "showLevelPacks");
        Midlet.call(game, "showLevelPacks");
        assertSame(list, Midlet.shown(game));
        assertEquals(1, ((List) list).size());
        assertEquals("Summer", ((List) list).getString(0));
        assertNotNull(((List) list).getImage(0));

        // After the download the menu canvas is shown again, with continueAvailable false on this
        // game object.
        Midlet.select(list, "Download");
        assertSame(Midlet.get(game, "menuCanvas"), Midlet.shown(game));
        assertFalse((Boolean) Midlet.get(Midlet.get(game, "menuCanvas"), "continueAvailable"));

        // a pack that fails the format check leaves the one kept before
        File broken = Files.createTempDirectory("packs").toFile();
        // The broken pack reuses Summer's image, so only its seven-byte level file differs.
        Files.copy(new File("stubs/levelserver/packs/Summer.png").toPath(), new File(broken, "Broken.png").toPath());
        Files.write(new File(broken, "Broken.xl6").toPath(), new byte[] {'Y', '6', 17, 2, 0, 0, 0});
        server.stop(0);
        // The first server is stopped before a second one starts; serve points the proxy at the
        // new port, and stop will later close this second server.
        serve(LevelPackServer.start(0, broken));
        Midlet.call(game, "showLevelPacks");
        Midlet.select(list, "Download");
        // Opening with false throws if "lp" does not exist, so this also proves the earlier
        // download created it; its record count is expected to be unchanged by the broken pack.
        RecordStore store = RecordStore.openRecordStore("lp", false);
        assertEquals(4, store.getNumRecords());
        store.closeRecordStore();

        Midlet.select(Midlet.get(game, "menuCanvas"), "New game");
        assertTrue((Boolean) Midlet.get(game, "hasLevelPack"));
        assertEquals((byte) 2, Midlet.get(game, "levelCount"));
        // each level's PNG background, read back as 4444 ARGB
        assertEquals((short) 0xFFA0, ((short[]) Midlet.get(Midlet.get(game, "level"), "pixelBuffer"))[0]);
        // runToNextLevel drives the game's own run loop, so running is cleared and state set to 7
        // first, the values PlayTest reaches after a finished board and a key press.
        Midlet.set(game, "running", false);
        Midlet.set(game, "state", (byte) 7);
        Midlet.runToNextLevel(game);
        assertEquals((byte) 1, Midlet.get(game, "levelIndex"));
        // Read with the 166-pixel rows that PlayTest indexes by, 21579 is 129 × 166 + 165, the
        // last pixel of row 129.
        assertEquals((short) 0xFA5F, ((short[]) Midlet.get(Midlet.get(game, "level"), "pixelBuffer"))[21579]);
    }

    @Test
    public void noPacksOrARefusalShowTheClientsMessage() throws Exception {
        // With no packs offered, the game shows its info form instead of the list.
        serve(LevelPackServer.start(0, new File("stubs/levelserver/none")));
        Object game = Midlet.newGame();
        Midlet.call(game, "showLevelPacks");
        assertSame(Midlet.get(Midlet.get(game, "levelPacks"), "infoForm"), Midlet.shown(game));
        assertTrue(info(game).contains("Error: No levels to download."));
        server.stop(0);

        // Answers every path with 401 and a length of -1, which sends no response body.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        refusing.start();
        serve(refusing);
        game = Midlet.newGame();
        Midlet.call(game, "showLevelPacks");
        assertTrue(info(game).contains("Your game copy is not authorised."));
    }
}
