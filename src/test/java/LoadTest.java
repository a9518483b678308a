/*
 * Loads a game through the menus. With nothing stored, Cargar shows an alert. After a few scripted
 * changes and a save, a new game is started and the save loaded. The test then checks that the
 * inventory, a removed place and the results list come back.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class LoadTest {

    /**
     * From play, SOFT2 opens the menu, which leads with Seguir jugando, so two DOWNs reach
     * Memoria; DOWN in its list then picks the entry after the first.
     */
    static void load() {
        Player.press("SOFT2");
        Player.press("DOWN", 2);
        Player.press("SELECT");
        Player.press("DOWN");
        Player.press("SELECT");
    }

    @Test
    public void loadRestoresThePlaceAndReplaysTheWorldChanges() {
        final Entre2Almas midlet = Player.start();
        // nothing saved yet
        Player.press("DOWN");
        Player.press("SELECT");
        Player.press("SELECT");
        assertTrue(Player.current() instanceof Alert);
        assertEquals("No hay ninguna partida guardada, la cual se pueda cargar.", ((Alert) Player.current()).getString());
        Player.command("OK");
        Player.command("Volver");
        Player.press("UP");
        final MainCanvas first = Player.play();
        // Takes the key, closes the inventory, opens the map and removes place 3: changes the save
        // must keep.
        Player.choose(Player.item(1), 1);
        Player.press("7");
        Player.choose(Player.item(6), 1);
        Player.choose(Player.place(3).sprite, 1);
        Player.press("SELECT");
        SaveTest.save();
        // The save is not finished when the key press returns, so the test waits for the flag to
        // clear and the game to be back on screen.
        Player.waitFor("the save", new Player.Condition() {
            public boolean holds() {
                return !GameResources.saveRequested && Player.current() == first;
            }
        });
        // start over, then load
        Player.press("SOFT2");
        Player.press("DOWN");
        Player.newGame();
        load();
        // Waits for a new canvas that is current, shows the map (mode 4) and has no load request
        // left.
        Player.waitFor("the loaded game", new Player.Condition() {
            public boolean holds() {
                return midlet.game != first && Player.current() == midlet.game && midlet.game.mode == 4
                        && !GameResources.loadRequested;
            }
        });
        MainCanvas game = midlet.game;
        Player.settle();
        Vector inventory = (Vector) Player.get(game, "inventory");
        assertEquals(1, inventory.size());
        assertEquals("Llave", ((GameSprite) inventory.elementAt(0)).name);
        assertFalse(((GameSprite) inventory.elementAt(0)).isVisible());
        // Place 3, removed before the save, is still missing after the load.
        assertNull(((WorldEntity) game.phases.find(0).item).table.find(3));
        assertEquals(5, midlet.results.size());
    }
}
