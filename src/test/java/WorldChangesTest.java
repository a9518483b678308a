/*
 * Plays one scene and checks the script's effects as item options are chosen: a second answer on
 * repeat, closing the options, changing scene, walking, removing an item, and changing appearance
 * and visibility.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldChangesTest {

    @Test
    public void scriptChangesTheScenesItemsAndThePlayer() {
        Player.start();
        MainCanvas game = Player.play();
        // camConsecuIt: the second time the cat answers otherwise
        Player.choose(Player.item(2), 0);
        assertEquals("El gato ronronea.", Player.text());
        Player.press("SELECT");
        Player.choose(Player.item(2), 0);
        assertEquals("El gato ya no quiere m\u00e1s caricias.", Player.text());
        // SELECT closes the message, so the next choice starts from the scene.
        Player.press("SELECT");
        // Salir closes the options and runs nothing else
        Player.choose(Player.item(0), 1);
        assertEquals(Boolean.FALSE, Player.get(game, "choosing"));
        assertEquals(Boolean.FALSE, Player.get(game, "dialogOpen"));
        // CaminarBlo walks to the door, then CambiaEscenario
        Player.choose(Player.item(6), 0);
        // settle waits through the walk and the turn that enters the new scene before its name is
        // read.
        Player.settle();
        assertEquals("Cocina", game.scene.name);
        // Caminar
        Player.choose(Player.item(12), 0);
        // Walking is checked right after the choice, before any settle.
        assertEquals(Boolean.TRUE, Player.get(game, "walking"));
        // eliminarItem
        Player.choose(Player.item(8), 0);
        assertEquals("El jarr\u00f3n se rompe en mil pedazos.", Player.text());
        // find gives null once the item has left the scene's level.
        assertNull(game.scene.level.find(8));
        Player.press("SELECT");
        // camApariencia and cambiaVisibleIt
        GameSprite clothes = Player.item(9);
        Player.choose(clothes, 0);
        assertEquals(GameResources.stateTable[6], GameResources.thirdText);
        assertFalse(clothes.isVisible());
    }
}
