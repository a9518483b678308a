/*
 * Holds the game's shared static state and helpers: screen-mode detection with fixed screen sizes
 * and line heights, parsing of semicolon-separated scene and sprite keys, sprite-sheet loading,
 * text groups and script command codes. loadSprite resolves a key through sceneTable, loads the
 * image and leaves spriteSheet, frameWidth and frameHeight for the caller to read right after.
 * getFrameIndices turns the same key into a frame sequence. sceneTable must be filled before
 * loadSprite is called, and stateTable before loadStringGroup.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameResources {

	public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * A single-character width taken from the monospaced smallFont when the class is initialized.
	 */
	public static final int letterWidth = smallFont.charWidth('a');

	private GameResources() {
	}

	// Modos de presentacion de pantalla
	public static int screenMode;

	// Para la carga de cena
	public static Image spriteSheet = null;

	public static int frameWidth;

	public static int frameHeight = 0;

	/**
	 * Resolved scene record of the sheet now in spriteSheet. loadSprite compares against it to
	 * skip reloading, and empties it when a load fails so the next call retries.
	 */
	public static StringBuffer currentSource = new StringBuffer();

	/**
	 * Scene records of the form id;image;frameWidth;frameHeight. resolveScene adds screenMode to
	 * the index it finds, so a scene's mode-1 record must sit right after its mode-0 record.
	 */
	public static String[] sceneTable;

	public static String startKey;

	// Para la textos (variables de cadena)
	public static String headerText, bodyText, footerText;

	public static String hintText, labelText, captionText;

	public static String titleText, subtitleText, prefixText;

	public static String firstText, secondText, thirdText, fourthText, fifthText;

	/**
	 * Strings grouped four per node, read by loadStringGroup.
	 */
	public static String[] stateTable;

	// Para el scroll
	public static int textTop;

	public static int textLeft;

	public static int lineSpacing;

	public static int lineWidth;

	public static int visibleLines;

	// Para el codigo de cada mensaje
	public static int scrollLine = 0;

	public static StringBuffer textBuffer;

	public static int totalLines;

	public static Vector messageQueue;

	public static int offsetX;

	public static int offsetY;

	public static int spriteX;

	public static int spriteY;

	public static boolean gameStarted = false;

	public static boolean loadRequested = false;

	public static boolean saveRequested = false;

	// Opcion marcada en el menu principal y en la ayuda
	public static int mainMenuIndex;

	public static int sectionIndex;

	public static int anchorX;

	public static int anchorY; // Punto ancla del puntero

	public static String selectedTarget; // Target seleccionado (ID)

	// Para la mesa de trabajo
	public static String[] optionNames = new String[6];

	public static String[] choiceNames = new String[2];

	public static String[] actionNames = new String[6];

	public static String[] targetNames = new String[6];

	public static String currentAction;

	public static String[] resultNames = new String[2];

	public static String pendingAction;

	// Para el seleccionado
	public static int selectedIndex;

	// Pantalla de menu mostrada y pantalla pedida
	public static int screenState;

	public static int requestedMode;

	/**
	 * Sets screenMode from the canvas size. 128-175 wide and 128-199 high gives 0, and at least
	 * 176x200 gives 1. Any other size, such as 176x150 or 100x100, returns early and keeps the
	 * previous mode.
	 */
	public static void detectScreenMode(int mw, int mh) {

		int calculatedMode;

		if (mw >= 128 && mw < 176 && mh >= 128 && mh < 200) {
			calculatedMode = 0;
		} else if (mw < 176 || mh < 200) {
			return;
		} else {
			calculatedMode = 1;
		}
        screenMode = calculatedMode;
	}

	/**
	 * Fixed width for the current mode: 128 in mode 0, 176 for any other value.
	 */
	public static int getScreenWidth() {
		if (screenMode == 0)
			return 128;
		else
			return 176;
	}

	/**
	 * 128 in mode 0, otherwise 200.
	 */
	public static int getScreenHeight() {
		if (screenMode == 0)
			return 128;
		else
			return 200;
	}

	/**
	 * Builds a run of consecutive frames from a key of the form id;start;count. For example,
	 * "5;3;4" gives {3,4,5,6}, and a count of 0 gives an empty array.
	 */
	public static int[] getFrameIndices(String spriteKey) { // Metodo por defecto
															// para sacar los

		// ids de cada frame de la cadena
		int frameCount = parseFrameCount(spriteKey);

		int[] frames = new int[frameCount];

		int startFrame = parseStartFrame(spriteKey);

		for (int i = 0; i < frameCount; i++) {
			frames[i] = startFrame + i;
		}

		return frames;
	}

	/**
	 * Collects the characters between the first and second ';'. A key with fewer than two
	 * semicolons runs past its end and throws StringIndexOutOfBoundsException.
	 */
	private static int parseStartFrame(String spriteKey) {
		int charPointer;
		int delimiterCountAccumulator;

		StringBuffer digits;

		delimiterCountAccumulator = 0;

		digits = new StringBuffer();

		charPointer = 0;

		while (delimiterCountAccumulator < 2) {
			if (spriteKey.charAt(charPointer) == ';')
				delimiterCountAccumulator++;
			else if (delimiterCountAccumulator == 1)
				digits.append(spriteKey.charAt(charPointer));

			charPointer++;
		}

		return Integer.parseInt(digits.toString());
	}

	/**
	 * Stops with delimiterIndex on the second ';' and parses everything after it, so the count is
	 * the whole rest of the key.
	 */
	public static int parseFrameCount(String spriteKey) {

		int delimiterCountAccumulator = 0;

		int delimiterIndex = 0;

		int currentPosition = 0;

		while (delimiterCountAccumulator < 2) {
			if (spriteKey.charAt(currentPosition) == ';')
				delimiterCountAccumulator++;
			delimiterIndex = currentPosition;

			currentPosition++;
		}

		return Integer.parseInt(spriteKey.substring(delimiterIndex + 1));
	}

	/**
	 * Finds the record whose id equals the key's leading number and returns the entry screenMode
	 * places after it. For example, key id 7 matching sceneTable[4] yields sceneTable[5] in mode
	 * 1.
	 */
	private static String resolveScene(String sceneToken) {

		int semicolonPosition = 0;

		while (sceneToken.charAt(semicolonPosition) != ';')
			semicolonPosition++;

		int imageIndex = Integer.parseInt(sceneToken.substring(0,
				semicolonPosition)); // Id de la escena pedida; al encontrarla
		// pasa a ser su posicion en la tabla

		int candidateIndex = 0;

		while (candidateIndex < sceneTable.length) {
			if (parseSceneId(sceneTable[candidateIndex]) == imageIndex) {
				imageIndex = candidateIndex; // Guardamos la posicion
				// Setting the counter to the length ends the loop after the first match, so with
				// duplicate ids the earliest record wins.
				candidateIndex = sceneTable.length;
			}
			candidateIndex++;
		}

		return sceneTable[imageIndex + screenMode];
	}

	/**
	 * Parses the leading number before the first ';' of a record.
	 */
	private static int parseSceneId(String sceneRecord) {
		int ii = 0;
		while (sceneRecord.charAt(ii) != ';')
			ii++;
		return Integer.parseInt(sceneRecord.substring(0, ii));
	}

	/**
	 * Returns the second segment of a record, the image resource name.
	 */
	private static String parseImagePath(String sceneEntry) {
		int charPointer;
		StringBuffer imageNameBuffer;

		int segmentCount = 0;

		imageNameBuffer = new StringBuffer();

		charPointer = 0;

		while (segmentCount < 2) {
			if (sceneEntry.charAt(charPointer) == ';')
				segmentCount++;
			else if (segmentCount == 1)
				imageNameBuffer.append(sceneEntry.charAt(charPointer));

			charPointer++;
		}

		return imageNameBuffer.toString();
	}

	/**
	 * Returns the third segment, the frame width in pixels.
	 */
	private static int parseFrameWidth(String sceneEntry) {
		int charPointer;
		StringBuffer widthDigits;

		int segmentCount = 0;

		widthDigits = new StringBuffer();

		charPointer = 0;
		while (segmentCount < 3) {
			if (sceneEntry.charAt(charPointer) == ';')
				segmentCount++;
			else if (segmentCount == 2)

				widthDigits.append(sceneEntry.charAt(charPointer));
			charPointer++;
		}

		return Integer.parseInt(widthDigits.toString());
	}

	/**
	 * Like parseFrameCount, but stops on the third ';' and parses everything after it as the frame
	 * height.
	 */
	private static int parseFrameHeight(String sceneEntry) {
		int charPointer;
		int heightSegmentIndex;

		int segmentCount = 0;

		heightSegmentIndex = 0;

		charPointer = 0;
		while (segmentCount < 3) {
			if (sceneEntry.charAt(charPointer) == ';')
				segmentCount++;

			heightSegmentIndex = charPointer;
			charPointer++;
		}

		return Integer.parseInt(sceneEntry.substring(heightSegmentIndex + 1));
	}

	/**
	 * When the resolved record matches currentSource, nothing is reloaded, and the previous
	 * spriteSheet and frame sizes stay in place.
	 */
	public static void loadSprite(String sceneKey) {

		String fullResource = resolveScene(sceneKey); // Cadena con modo
		// concreto (con atlas
		// concreto)
		if (!isCurrent(fullResource)) {

			currentSource.delete(0, currentSource.length());
			currentSource.append(fullResource);

			String imageName = parseImagePath(fullResource);

			spriteSheet = loadImage(imageName);
			// una imagen que no se pudo cargar se vuelve a intentar la proxima vez
			if (spriteSheet == null)
				currentSource.delete(0, currentSource.length());

			// The frame sizes are set even when the image failed to load, in which case
			// spriteSheet is null beside them.
			frameWidth = parseFrameWidth(fullResource);

			frameHeight = parseFrameHeight(fullResource);
		}
	}

	private static boolean isCurrent(String fullResource) {
		if (currentSource.toString().equals(fullResource))
			return true;
		else
			return false;
	}

	private static Image loadImage(String imageName) {
		try {
			// Image.createImage reads the named resource. On an IOException the method prints a
			// message, requests garbage collection and returns null.
			return Image.createImage(imageName);
		} catch (IOException ioe) {
			System.out.println("error de entrada y salida");
			System.gc();
			return null;
		}
	}

	/**
	 * Text line height: 14 in mode 0, 22 otherwise.
	 */
	public static int getLineHeight() {
		if (screenMode == 0)
			return 14;
		else
			return 22;
	}

	public static void loadStringGroup(int nodeIndex) {

		// Reads four strings per node, so node 2 fills firstText to fourthText from stateTable[8]
		// to [11]. fifthText is left unchanged.
		int base = nodeIndex * 4;

		firstText = stateTable[base];
		base++;
		secondText = stateTable[base];
		base++;
		thirdText = stateTable[base];
		base++;
		fourthText = stateTable[base];
	}

	// Codigo numerico de cada comando del guion, -1 si no se reconoce
	public static int commandCode(String command) {
		// Comparison is exact and case-sensitive, and a null command throws NullPointerException
		// at the first equals. Codes are not contiguous, so callers must use the values below
		// rather than their order.
		String s2;
		int codeValue;
		s2 = command;
		codeValue = -1;

		if (s2.equals("Salir"))
			codeValue = 0;
		else if (s2.equals("Mensaje"))
			codeValue = 1;
		else if (s2.equals("Video"))
			codeValue = 4;
		else if (s2.equals("Mapa"))
			codeValue = 6;
		else if (s2.equals("Conversacion"))
			codeValue = 8;
		else if (s2.equals("Juego"))
			codeValue = 11;
		else if (s2.equals("Respuesta"))
			codeValue = 9;
		else if (s2.equals("RespuOscar"))
			codeValue = 10;
		else if (s2.equals("cargaOpSup"))
			codeValue = 12;
		else if (s2.equals("cargaOpInf"))
			codeValue = 13;
		else if (s2.equals("quitarOp"))
			codeValue = 14;
		else if (s2.equals("quitarOpYSup"))
			codeValue = 15;
		else if (s2.equals("salirJuego"))
			codeValue = 25;
		else if (s2.equals("Caminar"))
			codeValue = 34;
		else if (s2.equals("CaminarBlo"))
			codeValue = 24;
		else if (s2.equals("CambiaEscenario"))
			codeValue = 29;
		else if (s2.equals("camMapa"))
			codeValue = 35;
		else if (s2.equals("irEstancia"))
			codeValue = 7;
		else if (s2.equals("combinando"))
			codeValue = 5;
		else if (s2.equals("camFase"))
			codeValue = 19;
		else if (s2.equals("addInventario"))
			codeValue = 2;
		else if (s2.equals("addInventarioSin"))
			codeValue = 37;
		else if (s2.equals("delInventario"))
			codeValue = 3;
		else if (s2.equals("camActivaOpIt"))
			codeValue = 16;
		else if (s2.equals("camActivaOpEs"))
			codeValue = 17;
		else if (s2.equals("camActivaOpCon"))
			codeValue = 18;
		else if (s2.equals("eliminarItem"))
			codeValue = 20;
		else if (s2.equals("eliminarEstan"))
			codeValue = 21;
		else if (s2.equals("camNombreIt"))
			codeValue = 22;
		else if (s2.equals("camNombreEs"))
			codeValue = 23;
		else if (s2.equals("cambiaVisibleIt"))
			codeValue = 32;
		else if (s2.equals("cambiaVisibleEs"))
			codeValue = 33;
		else if (s2.equals("camConsecuIt"))
			codeValue = 30;
		else if (s2.equals("camConsecuEs"))
			codeValue = 31;
		else if (s2.equals("camConsecuCom"))
			codeValue = 26;
		else if (s2.equals("camConsecuCon"))
			codeValue = 27;
		else if (s2.equals("camActivaCom"))
			codeValue = 28;
		else if (s2.equals("camApariencia"))
			codeValue = 36;

		return codeValue;
	}
}
