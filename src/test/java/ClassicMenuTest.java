/*
 * Walks the classic menu, built from lcdui List and Form screens, after switching to it through
 * Opciones. It checks each list's title and entries, the text forms of the Ayuda sections and of
 * Acerca de, and that going back restores the selected index. It ends by starting a game and
 * opening the menu with SOFT2, where the list then leads with Seguir jugando.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ClassicMenuTest {

    /**
     * Joins the current List's title and entries with '|', for example "Memoria|Cargar".
     */
    private static String entries() {
        List list = (List) Player.current();
        StringBuffer all = new StringBuffer(list.getTitle());
        for (int i = 0; i < list.size(); i++) {
            all.append('|').append(list.getString(i));
        }
        return all.toString();
    }

    /**
     * Gives the form's title plus the text of its first item, which must be a StringItem.
     */
    private static String form() {
        Form form = (Form) Player.current();
        return form.getTitle() + "|" + ((StringItem) form.get(0)).getText();
    }

    @Test
    public void listsAndFormsHoldTheSameEntriesAndScreens() {
        Player.start();
        OptionsTest.toClassic();
        assertEquals("Entre 2 Almas|Nueva partida|Memoria|Opciones|Ayuda|Acerca de", entries());
        Player.press("DOWN");
        Player.press("SELECT");
        assertEquals("Memoria|Cargar", entries());
        Player.command("Volver");
        // After Volver the highlight is back on Memoria, so two DOWNs reach Ayuda.
        Player.press("DOWN", 2);
        Player.press("SELECT");
        assertEquals("Ayuda|Tem\u00e1tica|Teclas generales|En un video|En el inventario|En el mapa|Conversando", entries());
        // Five DOWNs from Temática land on Conversando, whose text is entry 5 of targetNames.
        Player.press("DOWN", 5);
        Player.press("SELECT");
        assertEquals("Conversando|" + GameResources.targetNames[5], form());
        Player.command("Volver");
        // Back from a help text, the list keeps the section that was chosen selected.
        assertEquals(5, ((List) Player.current()).getSelectedIndex());
        Player.command("Volver");
        Player.press("DOWN");
        Player.press("SELECT");
        assertEquals("Acerca de|" + GameResources.currentAction, form());
        Player.command("Volver");
        // Two UPs from Acerca de reach Opciones, whose form holds the menu-type choice group.
        Player.press("UP", 2);
        Player.press("SELECT");
        assertTrue(((Form) Player.current()).get(0) instanceof ChoiceGroup);
        Player.command("Aceptar");
        Player.press("UP", 3);
        Player.press("SELECT");
        assertTrue(Player.current() instanceof MainCanvas);
        // during play the classic menu starts with Seguir jugando
        Player.settle();
        Player.press("SOFT2");
        assertEquals("Entre 2 Almas|Seguir jugando|Nueva partida|Memoria|Opciones|Ayuda|Acerca de", entries());
    }
}
