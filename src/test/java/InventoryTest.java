/*
 * Follows the inventory from empty. 7 toggles it open and shut, and addInventarioSin takes the
 * coin without opening it. addInventario takes the key and opens the inventory on that item. LEFT
 * and RIGHT then browse in the order the items were taken, and the coin's own drop option removes
 * it, leaving the key first.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class InventoryTest {

    @Test
    public void itemsAreTakenQuietlyOrShownBrowsedAndDropped() {
        Player.start();
        MainCanvas game = Player.play();
        Vector inventory = (Vector) Player.get(game, "inventory");
        // 7 opens the inventory even when it is empty; the second 7 closes it.
        Player.press("7");
        assertEquals(Boolean.TRUE, Player.get(game, "inventoryOpen"));
        assertEquals(0, inventory.size());
        Player.press("7");
        // addInventarioSin: the coin goes in, the inventory stays closed
        GameSprite coin = Player.item(5);
        Player.choose(coin, 0);
        assertEquals(Boolean.FALSE, Player.get(game, "inventoryOpen"));
        assertEquals(1, inventory.size());
        // A taken item leaves the scene by being hidden.
        assertFalse(coin.isVisible());
        // addInventario: the key goes in and the inventory shows it
        GameSprite key = Player.item(1);
        Player.choose(key, 1);
        assertEquals(Boolean.TRUE, Player.get(game, "inventoryOpen"));
        // Items keep the order they were taken in: the coin at 0 and the key at 1.
        assertSame(key, inventory.elementAt(1));
        assertSame(key, Player.get(game, "selected"));
        Player.press("LEFT");
        assertSame(coin, Player.get(game, "selected"));
        Player.press("RIGHT");
        assertSame(key, Player.get(game, "selected"));
        // delInventario from the coin's own options in the inventory
        Player.press("LEFT");
        // Fire on the coin opens its options, and DOWN plus fire picks the second one, which drops
        // it.
        Player.press("SELECT");
        Player.press("DOWN");
        Player.press("SELECT");
        assertEquals("Tiras la moneda.", Player.text());
        assertEquals(1, inventory.size());
        // The removal shifts the key down to index 0.
        assertSame(key, inventory.elementAt(0));
    }
}
