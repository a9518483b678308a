/*
 * Checks that the main menu's Salir command ends the MIDlet, by waiting until the emulator no
 * longer reports it as the current MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void salirInTheMainMenuEndsTheMidlet() {
        final Entre2Almas midlet = Player.start();
        Player.command("Salir");
        Player.waitFor("the end", new Player.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
