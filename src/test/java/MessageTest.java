/*
 * Checks that a mensaje command opens a dialog with its text and that one fire closes it, leaving
 * the game's queue empty.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MessageTest {

    @Test
    public void mensajeShowsItsTextUntilFire() {
        Player.start();
        MainCanvas game = Player.play();
        Player.choose(Player.item(0), 0);
        assertEquals(Boolean.TRUE, Player.get(game, "dialogOpen"));
        assertEquals("Un retrato del guardi\u00e1n de joven. Tiene la misma mirada cansada.", Player.text());
        Player.press("SELECT");
        assertEquals(Boolean.FALSE, Player.get(game, "dialogOpen"));
        assertEquals(0, game.queue.size());
    }
}
