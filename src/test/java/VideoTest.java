import static org.junit.Assert.*;

import org.junit.Test;

public class VideoTest {

    @Test
    public void framesAdvanceWithFireTextScrollsAndTheNextPartFollows() {
        Player.start();
        MainCanvas game = Player.newGame();
        // FIRE moves on to the second frame of the opening video.
        Player.press("SELECT");
        assertTrue(Player.text().startsWith("Un anciano le observa"));
        // the long text of this frame scrolls, and the arrow shows while more is below
        assertTrue(GameResources.totalLines > GameResources.visibleLines);
        Player.press("DOWN");
        // DOWN scrolls one line; UP scrolls it back.
        assertEquals(1, GameResources.scrollLine);
        Player.press("UP");
        assertEquals(0, GameResources.scrollLine);
        Player.press("SELECT");
        assertEquals("Se levanta despacio.", Player.text());
        // Still mode 0, because the video has another frame.
        assertEquals(0, game.mode);
        // after the last frame, the video's next part: the scene
        Player.press("SELECT");
        // After the last frame, FIRE moves on to mode 1, the scene.
        assertEquals(1, game.mode);
    }
}
