/*
 * Runs the game's MIDlet life cycle. At start it parses the bundled basicos.xml into static
 * GameResources tables, builds the classic and advanced menu screens, reads the stored menu style
 * and shows a splash that leads to the chosen menu. Parsing is a strict pull sequence: every
 * helper calls next() and expect() on the one shared XmlReader, so the helpers must run in
 * document order and must leave the reader where their caller expects it. Play runs on a
 * MainCanvas. startGame replaces that canvas and resumeGame wakes it through its monitor. Progress
 * is kept in RMS: the menu style is record 1 of 'menu', and a saved game is written to 'temporal'
 * first and then copied to 'datosGuardados' as one header record followed by one record per
 * collected Consequence.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Entre2Almas
        extends MIDlet {

    /**
     * Assigned in startApp. Every screen switch and showAlert goes through it, so nothing can be
     * shown before startApp sets it.
     */
    public Display display;
    /**
     * The first showSplash call clears it, so the splash is built only once even if startApp runs
     * again.
     */
    private boolean firstRun = true;
    /**
     * 0 selects the classic menu and any other value selects the advanced one. It is read from and
     * saved to the 'menu' store, and it is -1 when reading that store fails.
     */
    public int menuMode;
    private MenuScreen advancedScreen;  //Recibe la referencia a la pantalla menú avanzada
    private ClassicMenuScreen classicScreen;  //Recibe la referencia a la pantalla menú clásica
    /**
     * One handle serves both the 'menu' and the 'datosGuardados' stores. Each method opens and
     * closes it itself, so no store stays open between calls.
     */
    private RecordStore recordStore;
    /**
     * Holds the staging store 'temporal', used only while saveGame runs.
     */
    private RecordStore tempStore;
    /**
     * Tracks the menu last shown: startApp copies menuMode into it, and showMenu then writes 0 or
     * 1.
     */
    public int currentMode;
    public MainCanvas game;        //Recibe la referencia a la pantalla de juego
    private XmlReader xmlReader;
    /**
     * Holds the Consequences collected through addResult, in insertion order. saveGame writes them
     * in that order, and startGame and loadSavedData empty the Vector.
     */
    public Vector results;

    public void startApp() {
        try {
            //Inicializa el Vector de Consecuencias vacío
            results = new Vector();
            //Ensambla el objeto 'display' que controla las pantallas
            display = Display.getDisplay(this);
            xmlReader = new XmlReader();
            //Aplica el recurso XML con la configuración inicial del juego
            xmlReader.open(new InputStreamReader(getClass().getResourceAsStream("/basicos.xml")));
            // Must run right after open, because it consumes the document from its first event and
            // sets xmlReader to null when it finishes.
            loadConfig();
            //Crea las pantallas de menú avanzada y clásica
            advancedScreen = new MenuScreen(this);
            // If a parse exception is thrown above, these screens are never built and only the
            // error alert appears.
            classicScreen = new ClassicMenuScreen(this);
            // On a first run this returns 1, because readMenuMode seeds the store with that value.
            // On an RMS failure it returns -1, which every menuMode test treats as the advanced
            // mode.
            menuMode = readMenuMode();
            currentMode = menuMode;
            showSplash();
        } catch (ScriptException problem) {
            showAlert("Entre2Almas::startApp::Problemas con el XML: " + problem, AlertType.ERROR);
            problem.printStackTrace();
        } catch (IOException error) {
            showAlert("Entre2Almas::startApp::Error de entrada y salida: " + error, AlertType.ERROR);
            error.printStackTrace();
        }
    }

    public void pauseApp() {
    }

    //Libera memoria y finaliza el MIDlet
    public void destroyApp(boolean unconditional) {
        System.gc();
        // Signals the application manager that the MIDlet has ended. exit reaches this with
        // unconditional set to true.
        notifyDestroyed();
    }

    //Muestra la pantalla de entrada e inicia el menú de opciones por defecto
    private void showSplash() {
        if (firstRun) {
            firstRun = false;
            // Mode 0 opens the classic menu. Any other value, including -1 from a failed read,
            // opens the advanced one.
            if (menuMode == 0) {
                new SplashScreen(this, classicScreen, 2000);
            } else {
                new SplashScreen(this, advancedScreen, 2000);
            }
        }
    }

    //Muestra el menú clásico (modo 0) o el avanzado (modo 1)
    public final void showMenu() {
        // The index is reset on every call, so both branches open at index 0 whatever the inner
        // gameStarted checks do.
        GameResources.mainMenuIndex = 0;
        if (menuMode == 0) {
            if (GameResources.gameStarted) {
                GameResources.mainMenuIndex = 0;
            }

            // screenState, sectionIndex and requestedMode get the same values in both branches, so
            // the menu opens in the same state whichever style is shown.
            GameResources.screenState = -1;
            GameResources.sectionIndex = 0;
            currentMode = 0;
            GameResources.requestedMode = 0;
            display.setCurrent(classicScreen);
        } else {
            if (GameResources.gameStarted) {
                // The advanced screen is re-laid out only once a game has begun, and this happens
                // before it is displayed.
                advancedScreen.updateLayout();
                GameResources.mainMenuIndex = 0;
            }

            currentMode = 1;
            GameResources.screenState = -1;
            GameResources.sectionIndex = 0;
            GameResources.requestedMode = 0;
            display.setCurrent(advancedScreen);
        }

    }

    public final String getModeName() {
        return menuMode == 0 ? "Clásico" : "Avanzado";
    }

    public final void startGame() {
        // A running canvas is marked finished and then notified. notify must hold the canvas
        // monitor, so a thread waiting on it wakes, can see the finished flag and end before the
        // new canvas replaces it.
        if (GameResources.gameStarted) {
            game.finished = true;
            synchronized (game) {
                game.notify();
            }
        }
        GameResources.gameStarted = true;
        // Consequences from the previous session are dropped, so a later saveGame records only the
        // new session.
        results.removeAllElements();
        // Clearing the old reference before gc lets the old canvas be reclaimed before the new one
        // allocates its own resources.
        game = null;
        System.gc();
        game = new MainCanvas(this);
        game.start();
        display.setCurrent(game);
    }

    public final void resumeGame() {
        // Needs a canvas from an earlier startGame, because game is null until then. The notify
        // under the canvas monitor wakes whatever is waiting on it.
        game.resetLayout();
        synchronized (game) {
            game.notify();
        }
        display.setCurrent(game);
        System.gc();
    }

    public final void exit() {
        destroyApp(true);
    }

    //Lee la forma de presentar el menú del juego desde el RecordStore 'menu'
    private int readMenuMode() {
        try {
            // openRecordStore is a static method, so calling it through the still-null field does
            // not dereference the field. Passing true creates the store the first time.
            recordStore = recordStore.openRecordStore("menu", true);
            int mode;
            // An empty store is seeded with the int 1. This makes a first run default to the
            // advanced menu and gives saveMenuMode a record 1 to overwrite.
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream outData;
                outData = new DataOutputStream(out);
                outData.writeInt(1);
                outData.flush();
                byte[] bytes = out.toByteArray();
                recordStore.addRecord(bytes, 0, bytes.length);
                out.close();
                outData.close();
            }
            // In a new store the first record added gets id 1, which is why the mode is always
            // read from record 1.
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream inData;
            inData = new DataInputStream(in);
            mode = inData.readInt();
            in.close();
            inData.close();
            recordStore.closeRecordStore();
            return mode;
        } catch (Exception error) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotFoundException f) {
                //Genera una alerta indicando la causa del error
                showAlert("Entre2Almas::getMenuRs::getMenuRs::Error RMS: " + error, AlertType.ERROR);
                f.printStackTrace();
            } catch (RecordStoreException f) {
                //Genera una alerta indicando la causa del error
                showAlert("Entre2Almas::getMenuRs::getMenuRs::Error RMS: " + error, AlertType.ERROR);
                f.printStackTrace();
            }
            //Genera una alerta indicando la causa del error
            showAlert("Entre2Almas::getMenuRs::Error desconocido: " + error, AlertType.ERROR);
        }
        // Reached only after an exception. -1 matches none of the classic tests, so it behaves as
        // the advanced mode.
        return -1;
    }

    //Guarda la forma de presentar el menú del juego en el RecordStore 'menu'
    public final void saveMenuMode() {
        byte[] bytes;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream outData;
            outData = new DataOutputStream(out);
            // Writes the single 4-byte int that readMenuMode reads back with readInt.
            outData.writeInt(menuMode);
            outData.flush();
            bytes = out.toByteArray();
            out.close();
            outData.close();
            recordStore = recordStore.openRecordStore("menu", true);
            // setRecord overwrites record 1 in place. It fails if that record does not exist yet,
            // and readMenuMode prevents that by seeding the record at startup.
            recordStore.setRecord(1, bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch (Exception error) {
            System.out.println(new StringBuffer("RMS:setMenuRs::").append(error).toString());
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotFoundException f) {
                //Genera una alerta indicando la causa del error
                showAlert("Entre2Almas::setMenuRs::Error RMS: " + error, AlertType.ERROR);
                f.printStackTrace();
            } catch (RecordStoreException f) {
                //Genera una alerta indicando la causa del error
                showAlert("Entre2Almas::setMenuRs::Error RMS: " + error, AlertType.ERROR);
                f.printStackTrace();
            }
            //Genera una alerta indicando la causa del error
            showAlert("Entre2Almas::setMenuRs::Error desconocido: " + error, AlertType.ERROR);
            return;
        }
    }

    //Lee la configuración básica del XML; 2 indica etiqueta de apertura y 3 de cierre
    private void loadConfig()
            throws ScriptException, IOException {
        // Each next() advances by one event, and expect() only checks the current event. Wherever
        // text() is used, expect(3) follows with no next(), because text() leaves the reader on
        // the closing tag. The calls must match the document's element order exactly.
        xmlReader.next();
        xmlReader.expect(2, null, "Basicos");
        xmlReader.next();
        xmlReader.expect(2, null, "Imagenes");
        xmlReader.next();
        xmlReader.expect(2, null, "numImagenes");
        // The image count sizes sceneTable. The file must list no more Imagen entries than
        // numImagenes, or the store at i++ runs past the end of the array.
        GameResources.sceneTable = new String[Integer.parseInt(xmlReader.text())];
        xmlReader.expect(3, null, "numImagenes");
        // scratch keeps the Imagen attribute, which arrives before the id, so it can be placed
        // after the id in the entry.
        StringBuffer scratch = new StringBuffer();
        StringBuffer value = new StringBuffer();
        int i = 0;
        do {
            // The loop stops at the first closing-tag event, normally </Imagenes>. Other events
            // that are not an Imagen start are passed over.
            if (xmlReader.next() == 3) {
                break;
            }
            if (xmlReader.tagName.equals("Imagen")) {
                xmlReader.expect(2, null, "Imagen");
                scratch.append(new StringBuffer(String.valueOf(xmlReader.attribute(0))).append(";").toString());
                xmlReader.next();
                xmlReader.expect(2, null, "id");
                // For id 3, attribute value a, tamX 120 and tamY 80, the entry becomes 3;a;120;80:
                // the id, then the attribute held in scratch, then both sizes.
                value.append(new StringBuffer(String.valueOf(xmlReader.text())).append(";").append(scratch.toString()).toString());
                xmlReader.expect(3, null, "id");
                xmlReader.next();
                xmlReader.expect(2, null, "tamX");
                value.append(new StringBuffer(String.valueOf(xmlReader.text())).append(";").toString());
                xmlReader.expect(3, null, "tamX");
                xmlReader.next();
                xmlReader.expect(2, null, "tamY");
                value.append(xmlReader.text());
                xmlReader.expect(3, null, "tamY");
                xmlReader.next();
                xmlReader.expect(3, null, "Imagen");
                GameResources.sceneTable[i++] = value.toString();
                // Both buffers are emptied so the next image starts empty. Without this, each
                // entry would carry the text of all earlier ones.
                scratch.delete(0, scratch.length());
                value.delete(0, value.length());
            }
            System.gc();
        } while (true);
        xmlReader.expect(3, null, "Imagenes");
        xmlReader.next();
        xmlReader.expect(2, null, "splash");
        // readFrameSet leaves the reader on </numFrames>, so a next() is needed before the closing
        // splash tag can be checked.
        GameResources.startKey = readFrameSet().toString();
        xmlReader.next();
        xmlReader.expect(3, null, "splash");
        xmlReader.next();
        xmlReader.expect(2, null, "menu");
        xmlReader.next();
        xmlReader.expect(2, null, "menuPrin");
        // The menuPrin attribute must be read here, while the reader is still on the start tag and
        // before readFrameSet moves past it.
        GameResources.selectedTarget = xmlReader.attribute(0);
        GameResources.headerText = readFrameSet().toString();
        // loadOptions ends with its own next(), so the closing menuPrin tag is checked below
        // without advancing again.
        loadOptions();
        xmlReader.expect(3, null, "menuPrin");
        xmlReader.next();
        xmlReader.expect(2, null, "menuOpciones");
        GameResources.bodyText = readFrameSet().toString();
        xmlReader.next();
        xmlReader.expect(2, null, "tipoMenu");
        GameResources.pendingAction = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(2, null, "clasico");
        // Index 0 takes the clasico text and index 1 the avanzado text, the same numbering that
        // menuMode uses for the two menus.
        GameResources.resultNames[0] = xmlReader.text();
        xmlReader.expect(3, null, "clasico");
        xmlReader.next();
        xmlReader.expect(2, null, "avanzado");
        GameResources.resultNames[1] = xmlReader.text();
        xmlReader.expect(3, null, "avanzado");
        xmlReader.next();
        xmlReader.expect(3, null, "tipoMenu");
        xmlReader.next();
        xmlReader.expect(3, null, "menuOpciones");
        xmlReader.next();
        System.gc();
        xmlReader.expect(2, null, "memoria");
        GameResources.footerText = readFrameSet().toString();
        // As with loadOptions, loadSaveOptions leaves the reader on </memoria>, so no next() comes
        // before the check.
        loadSaveOptions();
        xmlReader.expect(3, null, "memoria");
        xmlReader.next();
        xmlReader.expect(2, null, "ayuda");
        GameResources.hintText = readFrameSet().toString();
        // loadTextOptions also ends on the enclosing closing tag, here </ayuda>.
        loadTextOptions();
        xmlReader.expect(3, null, "ayuda");
        xmlReader.next();
        xmlReader.expect(2, null, "acerca");
        GameResources.labelText = readFrameSet().toString();
        xmlReader.next();
        xmlReader.expect(2, null, "contenido");
        GameResources.currentAction = xmlReader.text();
        xmlReader.expect(3, null, "contenido");
        xmlReader.next();
        xmlReader.expect(3, null, "acerca");
        xmlReader.next();
        xmlReader.expect(3, null, "menu");
        xmlReader.next();
        xmlReader.expect(2, null, "cargando");
        GameResources.captionText = readFrameSet().toString();
        xmlReader.next();
        xmlReader.expect(3, null, "cargando");
        xmlReader.next();
        xmlReader.expect(2, null, "guardando");
        GameResources.titleText = readFrameSet().toString();
        xmlReader.next();
        xmlReader.expect(3, null, "guardando");
        xmlReader.next();
        xmlReader.expect(2, null, "puntero");
        GameResources.subtitleText = readFrameSet().toString();
        xmlReader.next();
        xmlReader.expect(3, null, "puntero");
        xmlReader.next();
        xmlReader.expect(2, null, "punCami");
        GameResources.prefixText = readFrameSet().toString();
        xmlReader.next();
        xmlReader.expect(3, null, "punCami");
        xmlReader.next();
        xmlReader.expect(2, null, "imTmpInv");
        GameResources.fifthText = (readFrameSet().toString());
        xmlReader.next();
        xmlReader.expect(3, null, "imTmpInv");
        System.gc();
        xmlReader.next();
        xmlReader.expect(2, null, "apariencias");
        xmlReader.next();
        xmlReader.expect(2, null, "numApariencias");
        // Four slots per appearance, one per view. A numApariencias of 3 gives 12 entries for
        // readAppearance to fill.
        GameResources.stateTable = new String[Integer.parseInt(xmlReader.text()) * 4];
        xmlReader.expect(3, null, "numApariencias");
        do {
            // Each event that is not a closing tag is passed to readAppearance, which requires it
            // to be an apariencia start tag. The first closing tag ends the loop.
            if (xmlReader.next() == 3) {
                break;
            }
            readAppearance();
        } while (true);
        xmlReader.expect(3, null, "apariencias");
        GameResources.loadStringGroup(0);
        xmlReader.next();
        xmlReader.expect(3, null, "Basicos");
        // The reader is dropped once parsing ends. readFrameSet and readAppearance use it, so they
        // can only be called while loadConfig runs.
        xmlReader = null;
        System.gc();

    }

    //Lee los valores id;frameIni;numFrames de un elemento
    public final StringBuffer readFrameSet()
            throws ScriptException, IOException {
        // Called with the reader on the start tag of the enclosing element. It reads three
        // children in fixed order and returns, for example, 7;0;4 for id 7, frameIni 0 and
        // numFrames 4. It leaves the reader on </numFrames>.
        StringBuffer t = new StringBuffer();
        xmlReader.next();
        xmlReader.expect(2, null, "id");
        t.append(new StringBuffer(String.valueOf(xmlReader.text())).append(";").toString());
        xmlReader.expect(3, null, "id");
        xmlReader.next();
        xmlReader.expect(2, null, "frameIni");
        t.append(new StringBuffer(String.valueOf(xmlReader.text())).append(";").toString());
        xmlReader.expect(3, null, "frameIni");
        xmlReader.next();
        xmlReader.expect(2, null, "numFrames");
        t.append(xmlReader.text());
        xmlReader.expect(3, null, "numFrames");
        System.gc();
        return t;
    }

    private void loadOptions()
            throws ScriptException, IOException {
        // Called right after readFrameSet, with the reader on </numFrames>. The six attributes
        // fill optionNames[0] to [5] in document order.
        xmlReader.next();
        xmlReader.expect(2, null, "opciones");
        xmlReader.next();
        xmlReader.expect(2, null, "opSegJug");
        GameResources.optionNames[0] = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(3, null, "opSegJug");
        xmlReader.next();
        xmlReader.expect(2, null, "opNuevaPartida");
        GameResources.optionNames[1] = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(3, null, "opNuevaPartida");
        xmlReader.next();
        xmlReader.expect(2, null, "opMemoria");
        GameResources.optionNames[2] = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(3, null, "opMemoria");
        xmlReader.next();
        xmlReader.expect(2, null, "opOpciones");
        GameResources.optionNames[3] = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(3, null, "opOpciones");
        xmlReader.next();
        xmlReader.expect(2, null, "opAyuda");
        GameResources.optionNames[4] = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(3, null, "opAyuda");
        xmlReader.next();
        xmlReader.expect(2, null, "opAcerca");
        GameResources.optionNames[5] = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(3, null, "opAcerca");
        xmlReader.next();
        xmlReader.expect(3, null, "opciones");
        // This trailing next() moves past </opciones> and leaves the caller positioned on its own
        // closing tag.
        xmlReader.next();
    }

    private void loadSaveOptions()
            throws ScriptException, IOException {
        xmlReader.next();
        xmlReader.expect(2, null, "opciones");
        xmlReader.next();
        xmlReader.expect(2, null, "guardar");
        // Index 0 takes the guardar attribute and index 1 the cargar attribute.
        GameResources.choiceNames[0] = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(3, null, "guardar");
        xmlReader.next();
        xmlReader.expect(2, null, "cargar");
        GameResources.choiceNames[1] = xmlReader.attribute(0);
        xmlReader.next();
        xmlReader.expect(3, null, "cargar");
        xmlReader.next();
        xmlReader.expect(3, null, "opciones");
        xmlReader.next();
    }

    private void loadTextOptions()
            throws ScriptException, IOException {
        xmlReader.next();
        xmlReader.expect(2, null, "opciones");
        xmlReader.next();
        xmlReader.expect(2, null, "tematica");
        // Each of the six elements puts its attribute 0 into actionNames and its text into
        // targetNames at the same index, 0 to 5 in document order.
        GameResources.actionNames[0] = xmlReader.attribute(0);
        GameResources.targetNames[0] = xmlReader.text();
        xmlReader.expect(3, null, "tematica");
        xmlReader.next();
        xmlReader.expect(2, null, "teclasGenerales");
        GameResources.actionNames[1] = xmlReader.attribute(0);
        GameResources.targetNames[1] = xmlReader.text();
        xmlReader.expect(3, null, "teclasGenerales");
        xmlReader.next();
        xmlReader.expect(2, null, "enVideo");
        GameResources.actionNames[2] = xmlReader.attribute(0);
        GameResources.targetNames[2] = xmlReader.text();
        xmlReader.expect(3, null, "enVideo");
        xmlReader.next();
        xmlReader.expect(2, null, "enInventario");
        GameResources.actionNames[3] = xmlReader.attribute(0);
        GameResources.targetNames[3] = xmlReader.text();
        xmlReader.expect(3, null, "enInventario");
        xmlReader.next();
        xmlReader.expect(2, null, "enMapa");
        GameResources.actionNames[4] = xmlReader.attribute(0);
        GameResources.targetNames[4] = xmlReader.text();
        xmlReader.expect(3, null, "enMapa");
        xmlReader.next();
        xmlReader.expect(2, null, "conversando");
        GameResources.actionNames[5] = xmlReader.attribute(0);
        GameResources.targetNames[5] = xmlReader.text();
        xmlReader.expect(3, null, "conversando");
        xmlReader.next();
        xmlReader.expect(3, null, "opciones");
        xmlReader.next();
    }

    //Lee las cuatro vistas (lado, espalda, frente, cara) de una apariencia
    public final void readAppearance()
            throws ScriptException, IOException {
        xmlReader.expect(2, null, "apariencia");
        // Attribute 0 gives the appearance number, and multiplying by four gives its first slot.
        // For example, 2 maps lado, espalda, frente and cara to stateTable[8] to [11]. The number
        // must be below numApariencias.
        int i = Integer.parseInt(xmlReader.attribute(0)) * 4;
        xmlReader.next();
        xmlReader.expect(2, null, "lado");
        GameResources.stateTable[i] = readFrameSet().toString();
        i++;
        xmlReader.next();
        xmlReader.expect(3, null, "lado");
        xmlReader.next();
        xmlReader.expect(2, null, "espalda");
        GameResources.stateTable[i] = readFrameSet().toString();
        i++;
        xmlReader.next();
        xmlReader.expect(3, null, "espalda");
        xmlReader.next();
        xmlReader.expect(2, null, "frente");
        GameResources.stateTable[i] = readFrameSet().toString();
        i++;
        xmlReader.next();
        xmlReader.expect(3, null, "frente");
        xmlReader.next();
        xmlReader.expect(2, null, "cara");
        GameResources.stateTable[i] = readFrameSet().toString();
        xmlReader.next();
        xmlReader.expect(3, null, "cara");
        xmlReader.next();
        xmlReader.expect(3, null, "apariencia");
    }

    public final void addResult(Consequence result) {
        // Call order becomes record order in saveGame, and loadResults later queues the records in
        // that same order.
        results.addElement(result);
    }

    //Almacena los datos esenciales del juego en un RecordStore
    public final void saveGame() {
        try {
            //Crea un RecordStore para almacenar los datos temporalmente
            tempStore = tempStore.openRecordStore("temporal", true);
            //Flujos que almacenarán la información del RecordStore
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream outData;
            outData = new DataOutputStream(out);
            // The first record written is the header: five ints, 20 bytes in all. They are
            // phaseNumber, phaseId, the slot and stage actorIndex of the entity that phases finds
            // for phaseId, and mode.
            outData.writeInt(game.phaseNumber);
            outData.writeInt(game.phaseId);
            outData.writeInt(((WorldEntity) game.phases.find(game.phaseId).item).slot);
            outData.writeInt(((WorldEntity) game.phases.find(game.phaseId).item).getStage().actorIndex);
            outData.writeInt(game.mode);
            // writeRecord copies the buffer into 'temporal' as one record and resets the buffer,
            // so outData can keep writing the next record into the same buffer.
            writeRecord(out);
            //Almacena cada Consecuencia en un registro propio
            for (int i = 0; i < results.size(); i++) {
                Consequence result = (Consequence) results.elementAt(i);
                //Almacena los datos temporalmente en los flujos
                outData.writeInt(result.code);
                // writeUTF puts a two-byte length before the text. Code 5 with argument ab
                // therefore makes an 8-byte record: 4 bytes for the int, 2 for the length and 2
                // for the characters.
                outData.writeUTF(result.argument);
                writeRecord(out);
            }
            outData.flush();
            //Libera memoria
            out.close();
            outData.close();
            //Abre un RecordStore con los datos generales de salvado del juego
            recordStore = recordStore.openRecordStore("datosGuardados", true);
            // Deleting and recreating a non-empty store makes the copied records start again at id
            // 1. loadSavedData reads record 1 and loadResults reads records 2 onward, so both
            // depend on this. The store is closed first because RMS refuses to delete a store that
            // is still open.
            if (recordStore.getNumRecords() != 0) {
                //Si hay datos previamente guardados, los elimina
                recordStore.closeRecordStore();
                recordStore.deleteRecordStore("datosGuardados");
                recordStore = recordStore.openRecordStore("datosGuardados", true);
            }
            // Copies records in id order starting at 1. This needs 'temporal' to have been created
            // empty for this save, so that its ids run from 1 to n with no gaps.
            for (int i = 1; i <= tempStore.getNumRecords(); i++) {
                //Transfiere cada registro del juego guardado a su RecordStore correspondiente
                byte[] aux = tempStore.getRecord(i);
                recordStore.addRecord(aux, 0, aux.length);
            }
            // Both stores are closed before 'temporal' is deleted, because an open store cannot be
            // deleted.
            tempStore.closeRecordStore();
            //Forza la escritura del RecordStore
            recordStore.closeRecordStore();
            //Libera memoria borrando el RecordStore temporal
            recordStore.deleteRecordStore("temporal");
            //El juego guardado ha concluido con éxito
            GameResources.saveRequested = false;
        } catch (Exception error) {
            //Cierra lo que haya quedado abierto y borra el RecordStore temporal,
            //para que el siguiente guardado no arrastre sus registros
            try {
                tempStore.closeRecordStore();
                tempStore.deleteRecordStore("temporal");
                recordStore.closeRecordStore();
            } catch (Exception closed) {
                //Lo que ya estaba cerrado se deja asi
            }
            //No se reintenta en cada vuelta del juego
            GameResources.saveRequested = false;
            showAlert("Entre2Almas::guardarDatos::Error desconocido: " + error, AlertType.ERROR);
            error.printStackTrace();
        }
    }

    private void writeRecord(ByteArrayOutputStream out)
            throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException {
        // tempStore must already be open. The bytes written since the last reset become exactly
        // one new record.
        byte[] aux = out.toByteArray();
        //Agrega el registro temporalmente
        tempStore.addRecord(aux, 0, aux.length);
        // Without this reset, each record would also hold the bytes of every earlier record.
        out.reset();
    }

    //Recupera los datos salvados del juego
    public final byte[] loadSavedData() {
        // Stays null when nothing could be read, so the caller must check before decoding the
        // header.
        byte[] data = null;
        //Limpia todas las consecuencias previas
        results.removeAllElements();
        try {
            //Abre el RecordStore para leer los datos
            recordStore = recordStore.openRecordStore("datosGuardados", true);
            // Record 1 is the five-int header that saveGame writes first. Decoding it is left to
            // the caller.
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception error) {
            System.out.println(error);
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotFoundException f) {
                //Genera una alerta indicando la causa del error
                showAlert("Entre2Almas::cargarDatosEsenciales::Error RMS: " + error, AlertType.ERROR);
                f.printStackTrace();
            } catch (RecordStoreException f) {
                //Genera una alerta indicando la causa del error
                showAlert("Entre2Almas::cargarDatosEsenciales::Error RMS: " + error, AlertType.ERROR);
                f.printStackTrace();
            }
            //Genera una alerta indicando la causa del error
            showAlert("Entre2Almas::cargarDatosEsenciales::Error desconocido: " + error, AlertType.ERROR);
        }
        return data;
    }

    //Restaura los valores de las Consecuencias a partir de un RecordStore
    public final void loadResults() {
        try {
            //Abre el RecordStore que contiene la partida salvada
            recordStore = recordStore.openRecordStore("datosGuardados", true);
            //Flujos que leerán la información del RecordStore
            ByteArrayInputStream in = null;
            DataInputStream data = null;
            // Starts at 2 to skip the header. Each later record holds one int code and one UTF
            // argument. The rebuilt Consequences go onto game.queue, not into results, so a canvas
            // must already exist.
            for (int i = 2; i <= recordStore.getNumRecords(); i++) {
                //Lee cada Consecuencia guardada en la partida
                byte[] aux = recordStore.getRecord(i);
                in = new ByteArrayInputStream(aux);
                data = new DataInputStream(in);
                //Copia la información del registro a la tabla
                Consequence result = new Consequence(data.readInt(), data.readUTF());
                //Agrega la Consecuencia a la cola del juego
                game.queue.addElement(result);
                in.reset();
                data.reset();
            }
            //Libera memoria
            if (in != null) {
                in.close();
                data.close();
            }
            //Cierra el RecordStore
            recordStore.closeRecordStore();
        } catch (Exception error) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotFoundException j) {
                //Genera una alerta indicando la causa del error
                showAlert("Entre2Almas::cargarResultados::Error RMS: " + error, AlertType.ERROR);
                j.printStackTrace();
            } catch (RecordStoreException j) {
                //Genera una alerta indicando la causa del error
                showAlert("Entre2Almas::cargarResultados::Error RMS: " + error, AlertType.ERROR);
                j.printStackTrace();
            }
            //Genera una alerta indicando la causa del error
            showAlert("Entre2Almas::cargarResultados::Error desconocido: " + error, AlertType.ERROR);
        }
    }

    public final boolean canContinue() {
        // Needs a canvas from startGame, because game is null before the first game.
        return game.isMenuAllowed();
    }

    //Verifica si hay una partida salvada en el RecordStore
    public final boolean hasSavedGame() {
        boolean saved = false;
        try {
            ///Abre el RecordStore en donde se almacenan todos los datos de salvado
            recordStore = recordStore.openRecordStore("datosGuardados", true);
            if (recordStore.getNumRecords() != 0) {
                //Indica que SÍ hay una partida salvada
                saved = true;
            }
            //Cierra el RecordStore
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException error) {
            //Genera una alerta indicando la causa del error
            showAlert("Entre2Almas::hayGuardada::Error RMS: " + error, AlertType.ERROR);
            error.printStackTrace();
        } catch (RecordStoreNotFoundException error) {
            //Genera una alerta indicando la causa del error
            showAlert("Entre2Almas::hayGuardada::Error RMS: " + error, AlertType.ERROR);
            error.printStackTrace();
        } catch (RecordStoreException error) {
            //Genera una alerta indicando la causa del error
            showAlert("Entre2Almas::hayGuardada::Error RMS: " + error, AlertType.ERROR);
            error.printStackTrace();
        }
        return saved;
    }

    //Genera y muestra un diálogo con una alerta del tipo indicado
    public final void showAlert(String message, AlertType type) {
        // No image is given. A FOREVER timeout keeps the alert up until the user dismisses it, and
        // then Display returns to the screen that was current before.
        Alert alert = new Alert("Info", message, null, type);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }
}
