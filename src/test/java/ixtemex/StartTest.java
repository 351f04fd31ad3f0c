package ixtemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {
    @Test
    public void unregisteredStartShowsRegistrationAlertThenMenu() throws Exception {
        MIDlet game = (MIDlet) Midlet.running();
        Displayable current = Midlet.startScreen;
        assertTrue(current instanceof Alert);
        assertEquals("Registration", current.getTitle());

        Object menu = Midlet.get(game, "menuCanvas");
        List<String> labels = new ArrayList<String>();
        for (Object command : (Vector<?>) Midlet.call(menu, "getCommands")) {
            labels.add(((Command) command).getLabel());
        }
        assertEquals("[Register, New game, Instructions, High Scores, About, Exit]", labels.toString());
    }
}
