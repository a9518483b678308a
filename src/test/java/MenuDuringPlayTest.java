/*
 * Opens the menu during play with SOFT2 and with the 9 key. Seguir jugando must return to the same
 * canvas in mode 1 with the cursor where it was. Nueva partida must build a new canvas on phase 1
 * with no results.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class MenuDuringPlayTest {

    @Test
    public void theMenuOpensDuringPlayAndResumesOrStartsOver() {
        Entre2Almas midlet = Player.start();
        MainCanvas game = Player.play();
        Player.choose(Player.item(5), 0);
        // Moves the cursor away from its start, so a resume that reset it would show.
        Player.press("LEFT", 3);
        Sprite cursor = (Sprite) Player.get(game, "cursorSprite");
        int x = cursor.getX();
        Player.press("SOFT2");
        assertTrue(Player.current() instanceof MenuScreen);
        assertEquals("Seguir jugando", ((Vector) Player.get(Player.current(), "menuItems")).elementAt(0));
        Player.press("SELECT");
        assertSame(game, Player.current());
        Player.settle();
        assertEquals(1, game.mode);
        assertEquals(x, cursor.getX());
        // GAME_D opens it too; Nueva partida starts over
        Player.press("9");
        assertTrue(Player.current() instanceof MenuScreen);
        // One DOWN past Seguir jugando reaches Nueva partida.
        Player.press("DOWN");
        MainCanvas again = Player.newGame();
        assertNotSame(game, again);
        assertEquals(1, again.phaseNumber);
        assertEquals(0, midlet.results.size());
    }
}
