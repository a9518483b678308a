/*
 * Drives the game through the headless player: it uses one item, saves from the soft-key menu, and
 * reads the record store back to check what was written. It then tries to save during a
 * conversation and expects an alert instead of a save.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    /**
     * Opens the menu on the right soft key, moves two rows down and confirms twice, so the test
     * relies on the save entry keeping that row.
     */
    static void save() {
        Player.press("SOFT2");
        Player.press("DOWN", 2);
        Player.press("SELECT");
        Player.press("SELECT");
    }

    /**
     * Record ids in a record store start at 1, and the fields must be read in the order they were
     * written.
     */
    private static DataInputStream record(RecordStore store, int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
    }

    @Test
    public void savesPositionAndWorldChangesButNotDuringAConversation() throws Exception {
        Player.start();
        final MainCanvas game = Player.play();
        Player.choose(Player.item(5), 0);
        save();
        // The save is over once the request flag clears and the game canvas is shown again.
        Player.waitFor("the save", new Player.Condition() {
            public boolean holds() {
                return !GameResources.saveRequested && Player.current() == game;
            }
        });
        assertTrue(GameResources.currentSource.toString().indexOf("/img/carga_g.png") > 0);
        // the empty inventory still draws its own placeholder's size
        assertEquals(56, ((Sprite) Player.get(game, "frameSprite")).getWidth());
        // With false the store must already exist, so this fails if the save created nothing.
        RecordStore store = RecordStore.openRecordStore("datosGuardados", false);
        assertEquals(5, store.getNumRecords());
        // Five ints are read in order, and a different order would misalign every later value.
        DataInputStream first = record(store, 1);
        assertEquals(1, first.readInt());
        assertEquals(0, first.readInt());
        assertEquals(0, first.readInt());
        assertEquals(0, first.readInt());
        assertEquals(1, first.readInt());
        // The second record holds an int followed by a UTF string.
        DataInputStream change = record(store, 2);
        assertEquals(37, change.readInt());
        assertEquals("5", change.readUTF());
        store.closeRecordStore();
        // refused while the player talks
        Player.press("SELECT");
        Player.choose(Player.item(7), 0);
        save();
        // The alert replaces the game screen, and the request flag stays false.
        assertTrue(Player.current() instanceof Alert);
        assertFalse(GameResources.saveRequested);
    }
}
