import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class SceneTest {

    @Test
    public void pointerWalksRoundObstaclesAndOpensTheOptionsOfItems() {
        Player.start();
        MainCanvas game = Player.play();
        Sprite cursor = (Sprite) Player.get(game, "cursorSprite");
        Sprite walker = (Sprite) Player.get(game, "walkerSprite");
        // the large screen scales the positions of the small one
        assertEquals(10 * 1375 / 1000, Player.item(0).getX());
        assertEquals(GameResources.spriteY + 10 * 1631 / 1000, Player.item(0).getY());
        // an animated item changes its frame by itself
        final GameSprite cat = Player.item(2);
        // The cat's frame is captured so the wait can see it change.
        final int frame = cat.getFrame();
        Player.waitFor("the cat to move", new Player.Condition() {
            public boolean holds() {
                return cat.getFrame() != frame;
            }
        });
        // over an item the pointer changes and the item is the one held
        Player.pointAt(Player.item(0));
        assertEquals(Boolean.TRUE, Player.get(game, "holding"));
        // Frame 1 is the pointer's look over an item.
        assertEquals(1, cursor.getFrame());
        assertSame(Player.item(0), Player.get(game, "selected"));
        // FIRE opens its enabled options; choosing one runs its consequences
        Player.press("SELECT");
        assertEquals(Boolean.TRUE, Player.get(game, "choosing"));
        // This option list opens with index 2 selected.
        assertEquals(2, GameResources.selectedIndex);
        Player.press("SELECT");
        assertEquals(Boolean.TRUE, Player.get(game, "dialogOpen"));
        Player.press("SELECT");
        // FIRE on free ground, beyond the obstacle, walks there round it
        Player.press("DOWN", 12);
        assertEquals(Boolean.FALSE, Player.get(game, "holding"));
        int startX = walker.getX();
        Player.press("SELECT");
        PathFinder map = game.collisionMap;
        // The path is already set when the press returns, and every cell on it is walkable.
        assertTrue(map.pathLength > 0);
        for (int i = 0; i < map.pathLength; i++) {
            assertTrue(map.walkable[map.path[i]]);
        }
        Player.pause(2000);
        // After two seconds the walker stands left of where it started.
        assertTrue(walker.getX() < startX);
        // the walker's own cell blocked too, as a coarse walk mask may leave it: FIRE on blocked ground walks nowhere
        Arrays.fill(map.walkable, false);
        Player.press("SELECT");
        // A change of frameCounter proves at least one loop turn ran after the FIRE.
        final Object turn = Player.get(game, "frameCounter");
        Player.waitFor("the game loop", new Player.Condition() {
            public boolean holds() {
                return !Player.get(game, "frameCounter").equals(turn);
            }
        });
        // With no walkable cell, no walk starts.
        assertEquals(Boolean.FALSE, Player.get(game, "walking"));
    }
}
