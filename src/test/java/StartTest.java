/*
 * Starts the MIDlet through the player, which also skips the splash, and checks the advanced menu
 * and the record that stores its type.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsSplashThenAdvancedMenuAndStoresItsType() throws Exception {
        Entre2Almas midlet = Player.start();
        assertTrue(Player.current() instanceof MenuScreen);
        assertEquals(1, midlet.menuMode);
        RecordStore store = RecordStore.openRecordStore("menu", false);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        // The labels of the commands on the soft keys, left first, joined by one space.
        assertEquals("Salir Elegir", Player.softKeys());
    }
}
