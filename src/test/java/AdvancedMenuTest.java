/*
 * Drives the advanced menu from a fresh start with key presses and soft-key commands. After each
 * step it checks GameResources.requestedMode and the entries of the current screen, read by the
 * helper below.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class AdvancedMenuTest {

    /**
     * Calls Player.menuPainted, then reads the private menuItems Vector of whatever screen is
     * current.
     */
    private static Vector entries() {
        Player.menuPainted();
        return (Vector) Player.get(Player.current(), "menuItems");
    }

    @Test
    public void upDownFireAndTheCommandsMoveThroughTheMenus() {
        Player.start();
        assertEquals("[Nueva partida, Memoria, Opciones, Ayuda, Acerca de]", entries().toString());
        Player.press("DOWN");
        Player.press("DOWN");
        Player.press("UP");
        // DOWN twice then UP leaves the highlight one below the top, on Memoria.
        assertEquals(1, GameResources.mainMenuIndex);
        Player.press("SELECT");
        assertEquals(1, GameResources.requestedMode);
        assertEquals("[Cargar]", entries().toString());
        assertEquals("Volver Elegir", Player.softKeys());
        Player.command("Volver");
        assertEquals(0, GameResources.requestedMode);
        Player.press("DOWN");
        Player.command("Elegir");
        // From Memoria, one DOWN reaches Opciones, which requests mode 4, so the modes do not
        // follow the order of the entries.
        assertEquals(4, GameResources.requestedMode);
        assertEquals("[Men\u00fa: Avanzado]", entries().toString());
        Player.command("Aceptar");
        assertEquals(0, GameResources.requestedMode);
        // Two UPs from Opciones reach Nueva partida, whose Elegir leaves the menus for the game
        // canvas.
        Player.press("UP", 2);
        Player.command("Elegir");
        assertTrue(Player.current() instanceof MainCanvas);
    }
}
