/*
 * Covers the map mode. Pointing at a place selects its SpriteGroup, one fire shows its options and
 * a second fire enters the scene. The boat's script switches to the second map, and camMapa used
 * on that map brings the first one back. Which map is drawn is read from the private LayerManager.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;

import org.junit.Test;

public class MapTest {

    /**
     * True if the layer is among those the private LayerManager currently holds.
     */
    private static boolean shown(MainCanvas game, Layer layer) {
        LayerManager layers = (LayerManager) Player.get(game, "layers");
        for (int i = 0; i < layers.getSize(); i++) {
            if (layers.getLayerAt(i) == layer) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void placesShowTheirOptionsEnterAScenesAndMapsChange() {
        Player.start();
        MainCanvas game = Player.play();
        // Option 1 of item 6 opens the map, mode 4.
        Player.choose(Player.item(6), 1);
        assertEquals(4, game.mode);
        SpriteGroup garden = Player.place(1);
        Player.pointAt(garden.sprite);
        assertSame(garden, Player.get(game, "selected"));
        Player.press("SELECT");
        // The first fire opens the place's options; the second runs the first option, entering
        // Jardín in scene mode 1.
        assertEquals(Boolean.TRUE, Player.get(game, "choosing"));
        Player.press("SELECT");
        assertEquals(1, game.mode);
        assertEquals("Jard\u00edn", game.scene.name);
        WorldEntity first = (WorldEntity) game.phases.find(0).item;
        // the boat: camMapa 1, then Mapa
        Player.choose(Player.item(14), 0);
        assertEquals(4, game.mode);
        assertEquals(1, game.phaseId);
        // Each map is a WorldEntity in the phases tree, keyed by its phase id.
        WorldEntity second = (WorldEntity) game.phases.find(1).item;
        // Lets the game settle so the new map's layer is in place before it is checked.
        Player.settle();
        assertTrue(shown(game, second.sprite));
        // camMapa on the map itself: the first map comes back in its place
        Player.choose(Player.place(4).sprite, 1);
        // The switch back happens later, so the test waits on phaseId.
        Player.waitFor("the first map", new Player.Condition() {
            public boolean holds() {
                return Player.midlet.game.phaseId == 0;
            }
        });
        // Both checks read the layers while holding the game's monitor.
        synchronized (game) {
            assertTrue(shown(game, first.sprite));
            assertFalse(shown(game, second.sprite));
        }
    }
}
