/*
 * Runs place scripts on the first map. One option reveals the hidden cave and disables itself. The
 * cave's option renames it and then switches to its second consequence. Place 3's option removes
 * that place from the map's table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlaceChangesTest {

    @Test
    public void scriptChangesThePlacesOfTheMap() {
        Player.start();
        MainCanvas game = Player.play();
        Player.choose(Player.item(6), 1);
        // cambiaVisibleEs and camActivaOpEs
        SpriteGroup cave = Player.place(2);
        assertFalse(cave.sprite.isVisible());
        Player.choose(Player.place(1).sprite, 1);
        assertEquals("Descubres la entrada de una cueva.", Player.text());
        Player.press("SELECT");
        assertTrue(cave.sprite.isVisible());
        // The option just used on place 1 is now disabled.
        assertFalse(Player.place(1).isEnabled(1));
        // camNombreEs, then camConsecuEs gives the option its second consequence
        Player.choose(cave.sprite, 1);
        Player.press("SELECT");
        assertEquals("Cueva oscura", cave.name);
        Player.choose(cave.sprite, 1);
        assertEquals("Ya tiene nombre.", Player.text());
        Player.press("SELECT");
        // eliminarEstan
        Player.choose(Player.place(3).sprite, 1);
        assertNull(((WorldEntity) game.phases.find(0).item).table.find(3));
    }
}
