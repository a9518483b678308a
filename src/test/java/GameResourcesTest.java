/*
 * Unit checks of GameResources helpers: parsing of frame strings, sprite loading under each screen
 * mode, lookup of command codes by name, and the screen sizes that pick the small or the large
 * layout.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameResourcesTest {

    @BeforeClass
    public static void start() {
        // its fonts and images need the emulated device
        Player.start();
    }

    @Test
    public void frameSetsImagesOfTheScreenModeAndCommands() {
        // "id;frameIni;numFrames"
        int[] frames = GameResources.getFrameIndices("3;4;2");
        assertEquals(2, frames.length);
        assertEquals(4, frames[0]);
        assertEquals(5, frames[1]);
        // The third field is the count, here 10.
        assertEquals(10, GameResources.parseFrameCount("12;0;10"));
        // each image id stands twice: the small screen's entry, then the large one's
        GameResources.screenMode = 0;
        GameResources.loadSprite("3;0;2");
        assertEquals(6, GameResources.frameWidth);
        // The sheet holds both frames side by side: 2 × 6 = 12 pixels.
        assertEquals(12, GameResources.spriteSheet.getWidth());
        GameResources.screenMode = 1;
        // In large mode the same id loads the larger image, 16 pixels wide.
        GameResources.loadSprite("3;0;2");
        assertEquals(8, GameResources.frameHeight);
        assertEquals(16, GameResources.spriteSheet.getWidth());
        assertEquals(36, GameResources.commandCode("camApariencia"));
        // A name that is not a script command gives -1.
        assertEquals(-1, GameResources.commandCode("Saltar"));
    }

    @Test
    public void screenModeLimits() {
        // 176x200 gives the large layout, while one pixel less on both sides gives the small one.
        GameResources.detectScreenMode(176, 200);
        assertEquals(1, GameResources.screenMode);
        GameResources.detectScreenMode(175, 199);
        assertEquals(0, GameResources.screenMode);
        GameResources.detectScreenMode(176, 220);
        assertEquals(1, GameResources.screenMode);
        GameResources.detectScreenMode(128, 128);
        assertEquals(0, GameResources.screenMode);
        // below 128x128 there is no layout: the mode stays as it was
        GameResources.detectScreenMode(127, 160);
        assertEquals(0, GameResources.screenMode);
        // Width alone is not enough: 176 wide but 199 high stays small.
        GameResources.detectScreenMode(176, 199);
        assertEquals(0, GameResources.screenMode);
    }
}
