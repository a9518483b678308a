/*
 * Starts Nueva partida from a fresh MIDlet. It checks that phase 1 is loaded with its title and
 * that the title is no longer being drawn. It also checks that play opens in video mode 0 with the
 * opening text, in front of the first map's scene.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void nuevaPartidaLoadsPhaseOneAndStartsItsFirstPart() {
        Entre2Almas midlet = Player.start();
        // No game canvas exists until a game is started.
        assertNull(midlet.game);
        MainCanvas game = Player.newGame();
        assertTrue(GameResources.gameStarted);
        assertEquals(1, game.phaseNumber);
        assertEquals("La casa del guardi\u00e1n", Player.get(game, "phaseTitle").toString());
        assertEquals(Boolean.FALSE, Player.get(game, "drawingTitle"));
        // parteJuego: the opening video, in front of the scene the map starts on
        assertEquals(0, game.mode);
        assertEquals("Oscar despierta en una casa que no conoce.", Player.text());
        assertEquals(0, game.phaseId);
        assertEquals("Sal\u00f3n", game.scene.name);
    }
}
