/*
 * Plays the route into phase 2: it takes the coin, opens the map, enters a place and uses item 15,
 * whose script loads the next phase. It checks that the old inventory, the results and phase 1's
 * second map are gone, and that the new phase opens with its video. Finally, item 20's option runs
 * salirJuego and the MIDlet ends.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class NextPhaseTest {

    @Test
    public void camFaseLoadsTheNextPhaseAndLeavesTheOldWorldBehind() {
        final Entre2Almas midlet = Player.start();
        MainCanvas game = Player.play();
        Player.choose(Player.item(5), 0);
        Vector inventory = (Vector) Player.get(game, "inventory");
        assertEquals(1, inventory.size());
        Player.choose(Player.item(6), 1);
        Player.choose(Player.place(1).sprite, 0);
        Player.choose(Player.item(15), 0);
        Player.press("SELECT");
        // The next phase loads later, so the test waits for phase 2 in video mode.
        Player.waitFor("phase 2", new Player.Condition() {
            public boolean holds() {
                return midlet.game.phaseNumber == 2 && midlet.game.mode == 0;
            }
        });
        assertEquals("El otro lado", Player.get(game, "phaseTitle").toString());
        assertEquals(0, inventory.size());
        assertEquals(0, midlet.results.size());
        // Id 1, which held the second map of phase 1, is no longer in the phases tree.
        assertNull(game.phases.find(1));
        assertEquals("Oscar cruza al otro lado.", Player.text());
        // its video, its scene, and salirJuego ends the MIDlet
        Player.press("SELECT", 2);
        Player.settle();
        assertEquals("Otro lado", game.scene.name);
        Player.choose(Player.item(20), 1);
        Player.waitFor("the end", new Player.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
