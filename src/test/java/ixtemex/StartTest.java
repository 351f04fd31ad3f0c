/*
 * Checks the real start of the game in the emulator: the first screen is an Alert titled
 * "Registration", and the menu behind it offers Register ahead of New game.
 */
package ixtemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest {
    @Test
    public void unregisteredStartShowsRegistrationAlertThenMenu() throws Exception {
        Object game = Midlet.running();
        Displayable current = Midlet.startScreen;
        assertTrue(current instanceof Alert);
        assertEquals("Registration", current.getTitle());
        assertEquals("[Register, New game, Instructions, High Scores, About, Exit]", Midlet.labels(Midlet.get(game, "menuCanvas")).toString());
    }
}
