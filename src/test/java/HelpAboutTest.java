import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpSectionsAndAboutAreWrappedAndScroll() {
        Player.start();
        Player.press("DOWN", 3);
        Player.press("SELECT");
        Player.menuPainted();
        assertEquals(2, GameResources.requestedMode);
        Player.press("DOWN");
        Player.press("SELECT");
        Player.menuPainted();
        assertEquals(6, GameResources.requestedMode);
        assertEquals(GameResources.targetNames[1], GameResources.textBuffer.toString());
        // longer than the screen: the arrow shows and DOWN/UP scroll it
        assertTrue(GameResources.counter > GameResources.tileSize);
        Player.press("DOWN", 2);
        assertEquals(2, GameResources.frameIndex);
        Player.press("UP");
        assertEquals(1, GameResources.frameIndex);
        Player.command("Volver");
        assertEquals(2, GameResources.requestedMode);
        Player.command("Volver");
        Player.press("DOWN");
        Player.press("SELECT");
        Player.menuPainted();
        assertEquals(3, GameResources.requestedMode);
        assertEquals(GameResources.currentAction, GameResources.textBuffer.toString());
        assertEquals(0, GameResources.frameIndex);
        assertTrue(GameResources.counter > 0);
    }
}
