import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.impl.SoftButton;

/**
 * Plays the real MIDlet in MicroEmulator's headless mode (record stores in
 * memory), pressing the default device's buttons as a player's keys arrive.
 */
final class Player {

    /**
     * The MIDlet started last; started() waits for an instance other than this one.
     */
    static Entre2Almas midlet;

    private Player() {
    }

    /** Starts MicroEmulator with the MIDlet and skips the splash. */
    static Entre2Almas start(String... deviceArgs) {
        String[] args = new String[deviceArgs.length + 2];
        System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
        // With the system class loader the game's classes are the ones the tests load, so static
        // fields like those of GameResources are shared.
        args[deviceArgs.length] = "--usesystemclassloader";
        args[deviceArgs.length + 1] = "Entre2Almas";
        Headless.main(args);
        return started();
    }

    /** Starts the MIDlet again in the same emulator (its record stores stay). */
    static Entre2Almas restart() {
        // Cleared so the wait in started() cannot be held back by the old reference.
        midlet = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private static Entre2Almas started() {
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                // The display must already show the splash, so the FIRE below reaches it.
                return current instanceof Entre2Almas && current != midlet && ((Entre2Almas) current).display != null
                        && ((Entre2Almas) current).display.getCurrent() instanceof SplashScreen;
            }
        });
        midlet = (Entre2Almas) MIDletBridge.getCurrentMIDlet();
        press("SELECT");
        waitFor("the menu", new Condition() {
            public boolean holds() {
                // Either menu type may come up: MenuScreen is the advanced one, List the classic.
                return current() instanceof MenuScreen || current() instanceof javax.microedition.lcdui.List;
            }
        });
        return midlet;
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Presses and releases a button of the device: UP, SELECT, 7, SOFT1... */
    static void press(String name) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(name);
        input.buttonPressed(button, '\0');
        // The pauses give the game loop time to see the key down, then to act on its release.
        pause(120);
        input.buttonReleased(button, '\0');
        pause(250);
    }

    static void press(String name, int times) {
        for (int i = 0; i < times; i++) {
            press(name);
        }
    }

    private static J2SEButton button(String name) {
        Vector all = new Vector();
        // getButtons is copied into a Vector so it can be scanned by index.
        all.addAll(DeviceFactory.getDevice().getButtons());
        for (int i = 0; i < all.size(); i++) {
            J2SEButton button = (J2SEButton) all.elementAt(i);
            if (button.getName().equals(name)) {
                return button;
            }
        }
        // An unknown button name is an error in the test.
        throw new IllegalArgumentException(name);
    }

    /** The commands on the soft keys, left first, as the player reads them. */
    static String softKeys() {
        StringBuffer labels = new StringBuffer();
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < buttons.size(); i++) {
            SoftButton button = (SoftButton) buttons.elementAt(i);
            // Only command soft buttons are listed; one with no command reads as "-".
            if (button.getType() == SoftButton.TYPE_COMMAND) {
                Command command = button.getCommand();
                labels.append(command == null ? "-" : command.getLabel()).append(' ');
            }
        }
        return labels.toString().trim();
    }

    /** Presses the soft key that shows the command. */
    static void command(String label) {
        Vector buttons = DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < buttons.size(); i++) {
            SoftButton button = (SoftButton) buttons.elementAt(i);
            // Only the first soft key with this label is pressed.
            if (button.getCommand() != null && button.getCommand().getLabel().equals(label)) {
                press(button.getName());
                return;
            }
        }
        throw new AssertionError(label + " is not on a soft key: " + softKeys());
    }

    /** Holds an arrow until the pointer of the game stands over the sprite. */
    static void pointAt(Sprite target) {
        MainCanvas game = midlet.game;
        Sprite cursor = (Sprite) get(game, "cursorSprite");
        // This is the cursor's top-left that centres it on the sprite: a 16-wide sprite at x 40
        // with an 8-wide cursor gives 40 + 8 - 4 = 44.
        int targetX = target.getX() + target.getWidth() / 2 - cursor.getWidth() / 2;
        int targetY = target.getY() + target.getHeight() / 2 - cursor.getHeight() / 2;
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // X first, then Y; the arrow is held so the cursor moves until it is near enough.
        for (int axis = 0; axis < 2; axis++) {
            int distance = axis == 0 ? targetX - cursor.getX() : targetY - cursor.getY();
            // Within 3 pixels counts as there, so the cursor need not land exactly.
            if (Math.abs(distance) > 3) {
                J2SEButton button = button(axis == 0 ? (distance > 0 ? "RIGHT" : "LEFT") : (distance > 0 ? "DOWN" : "UP"));
                input.buttonPressed(button, '\0');
                // Gives up after 10 s; the caller's later checks then fail.
                long end = System.currentTimeMillis() + 10000;
                while (Math.abs(axis == 0 ? targetX - cursor.getX() : targetY - cursor.getY()) > 3
                        && System.currentTimeMillis() < end) {
                    // Short polls release the arrow soon after arrival, which keeps the overshoot
                    // small.
                    pause(2);
                }
                input.buttonReleased(button, '\0');
                pause(250);
            }
        }
    }

    /** Points at an item of the scene or a place of the map and opens its options. */
    static void choose(Sprite target, int row) {
        // Settles first so the pointer and the option list start from a state the game has
        // finished with.
        settle();
        pointAt(target);
        press("SELECT");
        // row is the number of DOWN presses from where the option list opens.
        press("DOWN", row);
        press("SELECT");
    }

    /** Nueva partida from the main menu, then FIRE through the opening video. */
    static MainCanvas newGame() {
        // Kept so the wait below insists on a new canvas.
        final MainCanvas old = midlet.game;
        press("SELECT");
        waitFor("the game", new Condition() {
            public boolean holds() {
                // lastMode must match as well: the video mode has been shown, not only entered.
                return midlet.game != old && current() == midlet.game && midlet.game.mode == 0
                        && get(midlet.game, "lastMode").equals(new Integer(0));
            }
        });
        // the loop that switches to the video asks for the paint that draws it
        for (int loop = 0; loop < 2; loop++) {
            waitFor("the paint", new Condition() {
                public boolean holds() {
                    return get(midlet.game, "needsRepaint").equals(Boolean.FALSE);
                }
            });
            // After each paint, waits for the loop's turn to end, across two turns.
            turnEnds();
        }
        return midlet.game;
    }

    static MainCanvas play() {
        MainCanvas game = newGame();
        // FIRE steps through the video until the game leaves mode 0.
        while (game.mode == 0) {
            press("SELECT");
        }
        settle();
        return game;
    }

    /**
     * Waits until the game shows its mode and has run its script up to what
     * waits for the player: entering a scene samples its walk mask with the
     * pointer, then takes the keys as held until released.
     */
    static void settle() {
        Condition settled = new Condition() {
            public boolean holds() {
                MainCanvas game = midlet.game;
                // Settled means the mode is shown, no key is held, nothing walks, and the queue is
                // empty or blocked waiting for the player.
                return get(game, "lastMode").equals(new Integer(game.mode)) && get(game, "wasKeyDown").equals(Boolean.FALSE)
                        && get(game, "walking").equals(Boolean.FALSE) && (game.queue.size() == 0 || get(game, "blocked").equals(Boolean.TRUE));
            }
        };
        // Repeated because the turn let through by turnEnds may unsettle the game again.
        do {
            waitFor("the game to settle", settled);
            // the turn may be entering a scene: let it end, then look again
            turnEnds();
        } while (!settled.holds());
    }

    /** Waits until the advanced menu has painted the screen asked for. */
    static void menuPainted() {
        waitFor("the menu to paint", new Condition() {
            public boolean holds() {
                // screenState catches up with requestedMode once the menu has painted it.
                return GameResources.screenState == GameResources.requestedMode;
            }
        });
        pause(200);
    }

    /** Waits for the game loop's current turn: it holds the game's lock for a whole turn. */
    static void turnEnds() {
        // Taking the game's monitor returns only after the loop's current turn releases it.
        synchronized (midlet.game) {
            // Gives the synchronized block a body.
            midlet.game.getClass();
        }
    }

    static GameSprite item(int id) {
        // A missing id makes find return null, so .item throws.
        return (GameSprite) midlet.game.scene.level.find(id).item;
    }

    static SpriteGroup place(int id) {
        MainCanvas game = midlet.game;
        // Places belong to the world of the current phase, found by phaseId.
        return (SpriteGroup) ((WorldEntity) game.phases.find(game.phaseId).item).table.find(id).item;
    }

    /** The text of the message box, the conversation or the video. */
    static String text() {
        return GameResources.textBuffer.toString();
    }

    static Object get(Object owner, String name) {
        // Walks up the superclasses, since getDeclaredField sees only the class's own fields.
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Lets the test read private fields of the game.
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // sigue con la superclase
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // A 15 s budget; a timeout fails with what was awaited.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it.
            Thread.currentThread().interrupt();
        }
    }
}
