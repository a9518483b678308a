import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ConversationTest {

    /**
     * Returns the label of the entry the cursor is on in the current option group.
     */
    private static String option(MainCanvas game) {
        OptionGroup group = (OptionGroup) Player.get(game, "selected");
        return group.entries[((Integer) Player.get(game, "optionIndex")).intValue()].label;
    }

    // an option as the script writes it: one consequence, its commands and their arguments
    private static ChoiceEntry entry(String key, String label, String... commands) {
        // Commands come as name, argument pairs, so the varargs must hold an even number of
        // strings.
        Vector consequence = new Vector();
        for (int i = 0; i < commands.length; i += 2) {
            // commandCode turns a name into its code, and an unknown name gives -1, as
            // GameResourcesTest shows.
            consequence.addElement(new Consequence(GameResources.commandCode(commands[i]), commands[i + 1]));
        }
        Vector choices = new Vector();
        choices.addElement(consequence);
        return new ChoiceEntry(true, label, key, choices);
    }

    @Test
    public void optionsOnLevelsRepliesAndTheWayBack() {
        Player.start();
        MainCanvas game = Player.play();
        Player.choose(Player.item(7), 0);
        // Option 0 of item 7 starts the talk. The game stays in mode 3 until Adiós brings back
        // mode 1.
        assertEquals(3, game.mode);
        assertEquals("\u00bfQui\u00e9n eres?", option(game));
        Player.press("RIGHT");
        assertEquals("H\u00e1blame del portal", option(game));
        Player.press("LEFT");
        // the player says it, the speaker replies in the conversation's colour
        Player.press("SELECT");
        assertEquals("\u00bfQui\u00e9n eres?", Player.text());
        Player.press("SELECT");
        assertEquals("Soy el guardi\u00e1n de esta casa.", Player.text());
        assertEquals(Boolean.TRUE, Player.get(game, "showingAlt"));
        Player.press("SELECT");
        // camActivaOpCon showed the secret; cargaOpInf goes one level down
        Player.press("LEFT");
        assertEquals("Un secreto", option(game));
        Player.press("RIGHT");
        Player.press("RIGHT");
        // Each of the three SELECTs handles one step: the player's line, the reply, then
        // dismissing it.
        Player.press("SELECT", 3);
        assertEquals("\u00bfD\u00f3nde est\u00e1?", option(game));
        // cargaOpSup goes back up, quitarOp removed the option said
        Player.press("SELECT", 3);
        assertEquals("\u00bfQui\u00e9n eres?", option(game));
        Player.press("RIGHT");
        Player.press("SELECT", 3);
        assertEquals("\u00bfAd\u00f3nde lleva?", option(game));
        Player.press("RIGHT");
        // This is the only option left on its level, so RIGHT stays on it.
        assertEquals("\u00bfAd\u00f3nde lleva?", option(game));
        Player.press("SELECT", 3);
        assertEquals("Entonces ya no tengo m\u00e1s preguntas.", Player.text());
        // quitarOpYSup took the last option of that level and the one above it
        Player.press("SELECT");
        Player.press("RIGHT");
        assertEquals("Adi\u00f3s", option(game));
        // a third level: quitarOpYSup on its last option takes the one above it too and shows the rest of that level
        OptionGroup group = (OptionGroup) Player.get(game, "selected");
        // The array gets six more slots. The script's own entries are copied first, so the new
        // ones follow them.
        ChoiceEntry[] entries = new ChoiceEntry[group.entries.length + 6];
        System.arraycopy(group.entries, 0, entries, 0, group.entries.length);
        // Keys grow by one digit per level: 51 and 52 sit below 5, 511 below 51, and 521 below 52.
        entries[group.entries.length] = entry("5", "\u00bfY t\u00fa?", "Respuesta", "Yo vivo aqu\u00ed.", "cargaOpInf", "");
        entries[group.entries.length + 1] = entry("51", "\u00bfDesde cu\u00e1ndo?", "Respuesta", "Desde siempre.", "cargaOpInf", "");
        entries[group.entries.length + 2] = entry("52", "\u00bfSolo?", "Respuesta", "Con el gato.", "cargaOpInf", "");
        entries[group.entries.length + 3] = entry("511", "\u00bfSiempre?", "Respuesta", "Siempre.", "quitarOpYSup", "0;511;1");
        entries[group.entries.length + 4] = entry("521", "\u00bfY el gato?", "Respuesta", "No es m\u00edo.", "quitarOpYSup", "0;521;1");
        // on the second level of another option: not one of those that continue "5"
        entries[group.entries.length + 5] = entry("41", "\u00bfQu\u00e9 cofre?", "Respuesta", "El del sal\u00f3n.");
        // Swapping in the longer array makes the running conversation offer the new entries.
        group.entries = entries;
        Player.press("RIGHT", 2);
        assertEquals("\u00bfY t\u00fa?", option(game));
        Player.press("SELECT", 3);
        assertEquals("\u00bfDesde cu\u00e1ndo?", option(game));
        Player.press("SELECT", 3);
        assertEquals("\u00bfSiempre?", option(game));
        Player.press("SELECT", 3);
        // quitarOpYSup on 511 also took 51, and the rest of that level (52) is shown.
        assertEquals("\u00bfSolo?", option(game));
        Player.press("SELECT", 3);
        assertEquals("\u00bfY el gato?", option(game));
        // no option of that level is left: back to the first level
        Player.press("SELECT", 3);
        assertEquals("\u00bfQui\u00e9n eres?", option(game));
        Player.press("RIGHT");
        assertEquals("Adi\u00f3s", option(game));
        Player.press("SELECT", 3);
        assertEquals(1, game.mode);
    }
}
