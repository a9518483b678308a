/*
 * Opens Ayuda and one of its sections in the advanced menu. It checks the requested modes, the
 * text put into GameResources.textBuffer, and that DOWN and UP scroll that text one line at a
 * time. It then checks that Acerca de opens its own text at the top.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpSectionsAndAboutAreWrappedAndScroll() {
        Player.start();
        // Three DOWNs from Nueva partida reach Ayuda, mode 2.
        Player.press("DOWN", 3);
        Player.press("SELECT");
        Player.menuPainted();
        assertEquals(2, GameResources.requestedMode);
        Player.press("DOWN");
        // The second help entry opens in mode 6 with entry 1 of targetNames.
        Player.press("SELECT");
        Player.menuPainted();
        assertEquals(6, GameResources.requestedMode);
        assertEquals(GameResources.targetNames[1], GameResources.textBuffer.toString());
        // longer than the screen: the arrow shows and DOWN/UP scroll it
        assertTrue(GameResources.totalLines > GameResources.visibleLines);
        Player.press("DOWN", 2);
        assertEquals(2, GameResources.scrollLine);
        Player.press("UP");
        assertEquals(1, GameResources.scrollLine);
        Player.command("Volver");
        assertEquals(2, GameResources.requestedMode);
        Player.command("Volver");
        Player.press("DOWN");
        Player.press("SELECT");
        Player.menuPainted();
        assertEquals(3, GameResources.requestedMode);
        assertEquals(GameResources.currentAction, GameResources.textBuffer.toString());
        // A newly opened text starts at its first line.
        assertEquals(0, GameResources.scrollLine);
        assertTrue(GameResources.totalLines > 0);
    }
}
