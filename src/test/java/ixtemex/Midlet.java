package ixtemex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Ixtemex headless in MicroEmulator once per test JVM and reaches the game's objects by
 * reflection: the game's classes come from the emulator's own class loader.
 */
class Midlet {
    private static Object running = null;
    /** What the display showed once the start had run, whatever tests ran before. */
    static Displayable startScreen = null;

    /**
     * Starts the emulator once per JVM. "memory" keeps record stores in RAM only, so each JVM
     * begins with none.
     */
    static synchronized Object running() throws Exception {
        if (running == null) {
            Headless.main(new String[] {"--rms", "memory", "ixtemex.Ixtemex"});
            running = MIDletBridge.getCurrentMIDlet();
            startScreen = shown(running);
        }
        return running;
    }

    /** What the display shows once the events queued before this call have run. */
    static Displayable shown(Object midlet) throws Exception {
        Display display = Display.getDisplay((MIDlet) midlet);
        final CountDownLatch done = new CountDownLatch(1);
        // This runnable runs after every event queued before it. If 10 s pass first, the await
        // returns anyway and the current screen is read unchecked.
        display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        return display.getCurrent();
    }

    /** A second game from the running one's class: no startApp, so no game thread. */
    static Object newGame() throws Exception {
        // No startApp runs, but the screens and record stores already exist afterwards, as
        // ScreensTest reads them right after.
        return running().getClass().getConstructor().newInstance();
    }

    static void deleteStore(String name) throws Exception {
        // Starts the emulator first, so the store deleted is the emulator's.
        running();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // none yet
        }
    }

    static List<String> labels(Object displayable) throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Object command : (Vector<?>) call(displayable, "getCommands")) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    /** Runs the command of this label that the displayable offers, as a key press on it would. */
    static void select(Object displayable, String label) throws Exception {
        for (Object command : (Vector<?>) call(displayable, "getCommands")) {
            if (((Command) command).getLabel().equals(label)) {
                // Runs on the test thread, not on the emulator's event thread.
                call(displayable, "commandAction", command, displayable);
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    /** Runs the game's own thread until it has built the next level's board, then stops it. */
    static void runToNextLevel(final Object game) throws Exception {
        byte levelIndex = (Byte) get(game, "levelIndex");
        Thread thread = new Thread() {
            public void run() {
                try {
                    call(game, "run");
                } catch (Exception e) {
                    // This only ends the thread; a failure shows up as the test's later assertions
                    // failing.
                    throw new RuntimeException(e);
                }
            }
        };
        set(game, "gameThread", thread);
        thread.start();
        // At most 200 polls of 50 ms, about 10 s. After that it goes on even if the level never
        // changed.
        for (int i = 0; i < 200 && (Byte) get(game, "levelIndex") == levelIndex; i++) {
            Thread.sleep(50);
        }
        set(game, "gameThread", null);
        thread.join();
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // The value must box to the field's exact type, hence the (byte) casts in the tests for
        // byte fields.
        field(target.getClass(), name).set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // The first match by name and argument count wins, so overloads with the same
                // arity are ambiguous. invoke unboxes the boxed arguments.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // The nearest class declaring the name wins, so a subclass field hides one of the same
        // name above it.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
