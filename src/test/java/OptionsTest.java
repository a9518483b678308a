/*
 * Switches the menu type between advanced and classic. It checks that the choice is stored as an
 * int in record 1 of the "menu" record store, so a restarted MIDlet opens the classic List
 * straight away. It then switches back from the classic Opciones form.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

    /**
     * Reads the first int of record 1; the asserts below expect 0 for classic and 1 for advanced.
     */
    private static int storedType() throws Exception {
        RecordStore store = RecordStore.openRecordStore("menu", false);
        int type = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return type;
    }

    /** From the advanced menu, switches Opciones to the classic menu. */
    static void toClassic() {
        // Two DOWNs reach Opciones, fire opens it and a second fire toggles its choice before
        // Aceptar.
        Player.press("DOWN", 2);
        Player.press("SELECT");
        Player.press("SELECT");
        Player.command("Aceptar");
        // The classic List comes up only after Aceptar has taken effect, so the test waits for it.
        Player.waitFor("the classic menu", new Player.Condition() {
            public boolean holds() {
                return Player.current() instanceof List;
            }
        });
    }

    @Test
    public void theMenuTypeSwitchesAndHoldsAtTheNextStart() throws Exception {
        Player.start();
        toClassic();
        assertEquals(0, Player.midlet.menuMode);
        assertEquals(0, storedType());
        Player.command("Salir");
        Entre2Almas midlet = Player.restart();
        assertTrue(Player.current() instanceof List);
        assertEquals(0, midlet.menuMode);
        // and back to the advanced one from the classic Opciones
        Player.press("DOWN", 2);
        Player.press("SELECT");
        // The type choice is the options group of the classic screen, read through reflection; it
        // starts on 0, classic.
        ChoiceGroup type = (ChoiceGroup) Player.get(Player.get(midlet, "classicScreen"), "options");
        assertEquals(0, type.getSelectedIndex());
        Player.press("DOWN");
        Player.press("SELECT");
        assertEquals(1, type.getSelectedIndex());
        Player.command("Aceptar");
        assertTrue(Player.current() instanceof MenuScreen);
        assertEquals(1, storedType());
    }
}
