import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

//Lector del guion XML; el analisis lo hace el parser de kxml2
public final class XmlReader {

	public String tagName;

	private KXmlParser parser = new KXmlParser();

	public void open(Reader reader) throws ScriptException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new ScriptException(e.getMessage(), this, e);
		}
	}

	//Avanza al siguiente evento sin contar los textos en blanco;
	//2 es etiqueta de apertura, 3 de cierre y 1 fin del documento
	public int next() throws ScriptException, IOException {
		try {
			int type = parser.next();
			while (type == KXmlParser.TEXT && parser.isWhitespace()) {
				type = parser.next();
			}
			tagName = parser.getName();
			return type;
		} catch (XmlPullParserException e) {
			throw new ScriptException(e.getMessage(), this, e);
		}
	}

	public void expect(int type, String namespace, String name) throws ScriptException, IOException {
		try {
			parser.require(type, namespace, name);
		} catch (XmlPullParserException e) {
			throw new ScriptException(e.getMessage(), this, e);
		}
	}

	//Devuelve el texto del elemento actual y se queda en su etiqueta de cierre
	public String text() throws ScriptException, IOException {
		try {
			String value = parser.nextText();
			tagName = parser.getName();
			return value;
		} catch (XmlPullParserException e) {
			throw new ScriptException(e.getMessage(), this, e);
		}
	}

	public String attribute(int i) {
		return parser.getAttributeValue(i);
	}

	public String getPosition() {
		return parser.getLineNumber() + ":" + parser.getColumnNumber();
	}
}
