import static org.junit.Assert.*;

import org.junit.Test;

public class ConversationTest {

    private static String option(MainCanvas game) {
        OptionGroup group = (OptionGroup) Player.get(game, "selected");
        return group.entries[((Integer) Player.get(game, "optionIndex")).intValue()].label;
    }

    @Test
    public void optionsOnLevelsRepliesAndTheWayBack() {
        Player.start();
        MainCanvas game = Player.play();
        Player.choose(Player.item(7), 0);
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
        Player.press("SELECT", 3);
        assertEquals("\u00bfD\u00f3nde est\u00e1?", option(game));
        // cargaOpSup goes back up, quitarOp removed the option said
        Player.press("SELECT", 3);
        assertEquals("\u00bfQui\u00e9n eres?", option(game));
        Player.press("RIGHT");
        Player.press("SELECT", 3);
        assertEquals("\u00bfAd\u00f3nde lleva?", option(game));
        Player.press("RIGHT");
        assertEquals("\u00bfAd\u00f3nde lleva?", option(game));
        Player.press("SELECT", 3);
        assertEquals("Entonces ya no tengo m\u00e1s preguntas.", Player.text());
        // quitarOpYSup took the last option of that level and the one above it
        Player.press("SELECT");
        Player.press("RIGHT");
        assertEquals("Adi\u00f3s", option(game));
        Player.press("SELECT", 3);
        assertEquals(1, game.mode);
    }
}
