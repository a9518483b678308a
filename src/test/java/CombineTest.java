/*
 * Plays the flow for using one item on another. With the key taken, Usar from the inventory sets
 * usingItem. Pointing at a target and pressing fire then runs the pair's scripted combination, or
 * the key's default reply when there is none. Once the chest combination has run, the chest is
 * renamed and the key's default reply has changed as well.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombineTest {

    @Test
    public void usingAnItemOnAnotherRunsTheirCombinationElseTheDefault() {
        Player.start();
        MainCanvas game = Player.play();
        GameSprite key = Player.item(1);
        GameSprite chest = Player.item(3);
        // Option 1 of the key takes it and opens the inventory; the next 7 closes it again.
        Player.choose(key, 1);
        Player.press("7");
        // from the inventory: Usar starts "USAR Llave CON ..."
        Player.press("7");
        Player.press("SELECT");
        Player.press("DOWN");
        Player.press("SELECT");
        assertEquals(Boolean.TRUE, Player.get(game, "usingItem"));
        Player.press("7");
        // Item 2 has no combination with the key, so the key's default answer shows.
        Player.pointAt(Player.item(2));
        Player.press("SELECT");
        assertEquals("Eso no se puede abrir con la llave.", Player.text());
        Player.press("SELECT");
        // Fire past the reply ends the using mode.
        assertEquals(Boolean.FALSE, Player.get(game, "usingItem"));
        usar(game);
        Player.pointAt(chest);
        Player.press("SELECT");
        assertEquals("Abres el cofre con la llave. Est\u00e1 vac\u00edo.", Player.text());
        Player.press("SELECT");
        assertEquals("Cofre abierto", chest.name);
        // the combination is spent: the key's default answer has changed too
        usar(game);
        Player.pointAt(chest);
        Player.press("SELECT");
        assertEquals("La llave ya no sirve para nada m\u00e1s.", Player.text());
    }

    /**
     * Repeats the inventory steps that start Usar on the key, then presses 7 so the scene can be
     * pointed at.
     */
    private static void usar(MainCanvas game) {
        Player.press("7");
        Player.press("SELECT");
        Player.press("DOWN");
        Player.press("SELECT");
        Player.press("7");
    }
}
