/*
 * Starts the emulator on a resizable 128 by 160 device and checks that the game picks the small
 * screen mode and layout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SmallScreenTest {

    @Test
    public void aSmallScreenUsesTheSmallImagesAndLayout() {
        Player.start("--resizableDevice", "128", "160");
        assertEquals(0, GameResources.screenMode);
        assertEquals(128, GameResources.getScreenWidth());
        MainCanvas game = Player.play();
        assertEquals(128, game.scene.sprite.getWidth());
        assertEquals(16, GameResources.spriteY);
        GameSprite painting = Player.item(0);
        // On this screen the item offset of 10 is added unscaled, unlike on the large screen.
        assertEquals(GameResources.spriteX + 10, painting.getX());
        assertEquals(GameResources.spriteY + 10, painting.getY());
        assertEquals(16, painting.getWidth());
        assertEquals(64, game.collisionMap.width);
    }
}
