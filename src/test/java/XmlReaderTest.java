/*
 * Feeds small XML strings to XmlReader. next gives 2 on a start tag, 3 on an end tag and 1 at the
 * end, and expect checks the current event and name. A mismatch throws ScriptException with its
 * position.
 */
import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

public class XmlReaderTest {

    @Test
    public void readsTagsTextAndAttributesSkippingBlankText() throws Exception {
        XmlReader reader = new XmlReader();
        reader.open(new StringReader("<?xml version=\"1.0\"?>\n<a x=\"1\" y=\"dos\">\n  <b>Cl&#225;sico</b>\n  <c/>\n</a>"));
        assertEquals(2, reader.next());
        reader.expect(2, null, "a");
        // Attribute indexes start at 0, so 1 is y.
        assertEquals("dos", reader.attribute(1));
        assertEquals(2, reader.next());
        assertEquals("b", reader.tagName);
        // text decodes the character reference and leaves the reader on the end tag, which is why
        // expect follows without next.
        assertEquals("Cl\u00e1sico", reader.text());
        reader.expect(3, null, "b");
        assertEquals(2, reader.next());
        // The self-closing tag has empty text and then an end event.
        assertEquals("", reader.text());
        reader.expect(3, null, "c");
        assertEquals(3, reader.next());
        assertEquals(1, reader.next());
    }

    @Test
    public void aTagOutOfOrderIsRefusedWithItsPosition() throws Exception {
        XmlReader reader = new XmlReader();
        reader.open(new StringReader("<Basicos>\n<splash/></Basicos>"));
        reader.next();
        reader.expect(2, null, "Basicos");
        reader.next();
        try {
            reader.expect(2, null, "Imagenes");
            fail();
        } catch (ScriptException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("(position:2:") >= 0);
        }
    }
}
