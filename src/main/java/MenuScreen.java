/*
 * Draws and drives the game's menu canvas: a main menu, a save/load menu, a sections list, an
 * options menu and scrollable text pages. The screen wanted is kept in GameResources.requestedMode
 * and the screen last set up in GameResources.screenState. On each paint the two are compared:
 * showScreen rebuilds commands, items, sprite and layout when they differ, and otherwise the
 * current screen is simply redrawn. keyPressed and commandAction only move selection indices,
 * write requestedMode or call into the game object; paint requests another repaint at its end and
 * picks the change up on the next frame. Layout values and wrapped words are shared through
 * GameResources fields, and the constructor runs updateLayout so lineWidth and visibleLines exist
 * before any page is wrapped.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One instance serves every screen: its menuItems vector and cursor sprite are reused and refilled
 * by showScreen whenever the screen changes.
 */
public final class MenuScreen
		extends Canvas
		implements CommandListener {

	/**
	 * Game object used to start, resume or exit, to show alerts, and to read and toggle menuMode.
	 */
	private Entre2Almas game;

	/**
	 * Sprite painted first on every screen, under the text; showScreen swaps its image and frame
	 * sequence per screen, and its size sets the text origin on the text pages.
	 */
	private Sprite cursor;

	/**
	 * Strings of the menu currently shown; rows are drawn in vector order, so an item's index is
	 * its row on screen.
	 */
	private Vector menuItems;

	/**
	 * Highlighted row of the options menu; showScreen(4) resets it to 0.
	 */
	private int optionsIndex;
	/**
	 * Highlighted row of the save menu, reset to 0 by showScreen(1); unlike mainMenuIndex and
	 * sectionIndex it is kept in this object, not in GameResources.
	 */
	private int saveMenuIndex;

	// Comandos

	private Command backCommand = new Command(
			"Volver",
			Command.BACK,
			0);

	/**
	 * Attached on the screens with a selectable list and removed on the text pages, where only
	 * scrolling and back are handled.
	 */
	private Command selectCommand = new Command(
			"Elegir",
			Command.OK,
			1);

	/**
	 * Only the main menu attaches exit; every other screen type removes it in showScreen.
	 */
	private Command exitCommand = new Command(
			"Salir",
			Command.EXIT,
			0);

	/**
	 * Shares the BACK type with backCommand but has priority 1; commandAction tells the two apart
	 * by object identity, not by type.
	 */
	private Command acceptCommand = new Command(
			"Aceptar",
			Command.BACK,
			1);

	// Constructores

	public MenuScreen(Entre2Almas game) {

		// Full-screen mode is set first so detectScreenMode sees the whole display size;
		// updateLayout then turns full-screen mode off and takes offsetX and offsetY from the size
		// reported after that.
		setFullScreenMode(true);

		GameResources.detectScreenMode(getWidth(), getHeight());

		this.updateLayout();

		this.game = game;

		// Inicializa variables

		GameResources.textBuffer = new StringBuffer();
		// Fresh shared buffers: textBuffer holds a page's raw text and messageQueue its words,
		// both refilled by showScreen whenever a text page is opened.
		GameResources.messageQueue = new Vector();

		this.menuItems = new Vector();

		// -1 matches no screen number, so the first paint sees the main menu as not yet set up;
		// paint rebuilds it only when game.menuMode is 1.
		GameResources.screenState = -1;
		GameResources.requestedMode = 0;
		GameResources.mainMenuIndex = 0;

		// Crea el sprite que funciona como cursor

		GameResources.loadSprite(GameResources.headerText);

		// Built from the sheet and frame size that loadSprite has just stored in GameResources, so
		// loadSprite must run before this line.
		this.cursor = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);

		this.cursor.setFrameSequence(GameResources.getFrameIndices(GameResources.headerText));

		// Centred on the canvas, e.g. a 240 pixel wide canvas and a 200 pixel wide sprite give x =
		// 120 - 100 = 20.
		this.cursor.setPosition(
				GameResources.offsetX / 2 - this.cursor.getWidth() / 2,
				GameResources.offsetY / 2 - this.cursor.getHeight() / 2);

		this.cursor.setVisible(true);

		// Commands go to this object; which commands are attached is decided later, per screen, by
		// showScreen.
		this.setCommandListener(this);
	}

	// Pinta

	private void paintMainMenu(Graphics g) {

		// The sprite is painted before the rows so the text appears over it.
		this.cursor.paint(g);

		g.setFont(GameResources.smallFont);
		g.setColor(0xFFFFFF);

		final int size = this.menuItems.size();

		// Rows are white in smallFont; the row at mainMenuIndex is drawn black in boldFont and the
		// small white style is restored right after it. Rows sit boldFont.getHeight() apart,
		// starting one lineSpacing below textTop.
		for (int i = 0; i < size; i++) {

			if (i == GameResources.mainMenuIndex) {

				g.setFont(GameResources.boldFont);
				g.setColor(0x000000);

				// Each row is centred with the width of the font it is drawn in: a 240 wide canvas
				// and an 80 pixel string give x = 80.
				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameResources.offsetX - GameResources.boldFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameResources.textTop + i * GameResources.boldFont.getHeight() + GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				g.setFont(GameResources.smallFont);
				g.setColor(0xFFFFFF);

			} else {

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameResources.offsetX - GameResources.smallFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameResources.textTop + i * GameResources.boldFont.getHeight() + GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Same drawing as the main menu, with saveMenuIndex choosing the highlighted row.
	 */
	private void paintSaveMenu(Graphics g) {

		this.cursor.paint(g);

		g.setFont(GameResources.smallFont);
		g.setColor(0xFFFFFF);

		final int size = this.menuItems.size();

		for (int i = 0; i < size; i++) {

			if (i == this.saveMenuIndex) {

				g.setFont(GameResources.boldFont);
				g.setColor(0x000000);

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameResources.offsetX - GameResources.boldFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameResources.textTop + i * GameResources.boldFont.getHeight() + GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				g.setFont(GameResources.smallFont);
				g.setColor(0xFFFFFF);

			} else {

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameResources.offsetX - GameResources.smallFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameResources.textTop + i * GameResources.boldFont.getHeight() + GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Same drawing as the main menu, highlighting GameResources.sectionIndex, which keeps its
	 * value while section pages are opened and closed.
	 */
	private void paintSectionsMenu(Graphics g) {

		this.cursor.paint(g);

		g.setFont(GameResources.smallFont);
		g.setColor(0xFFFFFF);

		final int size = this.menuItems.size();

		for (int i = 0; i < size; i++) {

			if (i == GameResources.sectionIndex) {

				g.setFont(GameResources.boldFont);
				g.setColor(0x000000);

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameResources.offsetX - GameResources.boldFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameResources.textTop + i * GameResources.boldFont.getHeight() + GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				g.setFont(GameResources.smallFont);
				g.setColor(0xFFFFFF);

			} else {

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameResources.offsetX - GameResources.smallFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameResources.textTop + i * GameResources.boldFont.getHeight() + GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Word-wraps the words in messageQueue and draws only lines scrollLine through scrollLine +
	 * visibleLines, placing line i at textTop + (i - scrollLine) * lineSpacing. The wrap is redone
	 * on every frame, so scrolling only needs scrollLine to change. It leaves totalLines for
	 * keyPressed to bound scrolling.
	 */
	private void paintTextScreen(Graphics g) {

		// Runs on every frame while a text page is shown, since paint keeps repainting.
		System.gc();

		this.cursor.paint(g);

		g.setFont(GameResources.smallFont);
		g.setColor(0x000000);

		// spaceWidth is the estimated width already used on the line being built in temp; line is
		// that line's index.
		int spaceWidth = 0;
		int line = 0;
		int wordWidth;

		StringBuffer temp = new StringBuffer();
		String tempFrases;

		int size = GameResources.messageQueue.size();
		int largoMas = 0;

		for (int i = 0; i < size; i++) {

			tempFrases = (String) GameResources.messageQueue.elementAt(i);
			// Estimated, not measured: a 7 letter word with letterWidth 6 counts as 42 pixels.
			wordWidth = tempFrases.length() * GameResources.letterWidth;

			// Si es un salto de linea

			if (tempFrases.equals("\\n")) {

				if (line >= GameResources.scrollLine && line <= GameResources.visibleLines + GameResources.scrollLine) {

					g.drawString(
							temp.toString(),
							GameResources.textLeft,
							GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
							Graphics.LEFT | Graphics.TOP);

				} else if (line > GameResources.visibleLines + GameResources.scrollLine) {
					// Past the bottom of the window nothing more can be drawn, so the loop ends;
					// line is already beyond the window, so totalLines still shows text below.
					i = size;
				}

				temp.delete(0, temp.length());
				line = line + 2;
				spaceWidth = 0;

				continue;
			}

			// Si la palabra no entre en una linea, pasa a la siguiente

			if (wordWidth > GameResources.lineWidth) {

				// A word wider than a whole line is split: the pending line is drawn, the word's
				// head goes on a line of its own and its tail starts the following line.
				g.drawString(
						temp.toString(),
						GameResources.textLeft,
						GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				temp.delete(0, temp.length());

				line++;

				// largoMas counts the overflowing letters, and one more moves to the tail.
				// Example: letterWidth 6, lineWidth 120 and a 25 letter word give 150, largoMas =
				// 30 / 6 = 5, so 19 letters (114 px) stay and 6 move on.
				largoMas = (wordWidth - GameResources.lineWidth) / GameResources.letterWidth;

				temp.append(tempFrases.substring(
						0,
						tempFrases.length() - largoMas - 1));

				g.drawString(
						temp.toString(),
						GameResources.textLeft,
						GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				temp.delete(0, temp.length());

				line++;

				temp.append(tempFrases.substring(
						tempFrases.length() - largoMas - 1) + " ");

				spaceWidth = 0;
				// Only the tail sits on the new line, so wordWidth becomes the tail's width before
				// the shared addition below counts it.
				wordWidth = (tempFrases.substring(tempFrases.length()
						- largoMas - 1)).length()
						* GameResources.letterWidth;

			} else if (spaceWidth + wordWidth < GameResources.lineWidth) {
				// Fits when the line so far, trailing spaces included, plus this word stays
				// strictly below lineWidth; an exact fit goes to the next line.
				temp.append(tempFrases + " ");
			} else {

				// The word does not fit: the line built so far is drawn if it lies in the window,
				// and the word starts a new line.
				if (line >= GameResources.scrollLine && line <= GameResources.visibleLines + GameResources.scrollLine) {
					g.drawString(
							temp.toString(),
							GameResources.textLeft,
							GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
							Graphics.LEFT | Graphics.TOP);
				} else if (line > GameResources.visibleLines + GameResources.scrollLine) {
					i = size;
				}

				temp.delete(0, temp.length());
				line++;
				temp.append(tempFrases + " ");

				spaceWidth = 0;
			}

			// Each word adds its estimated width plus one space measured with smallFont, matching
			// the space appended after it.
			spaceWidth += wordWidth + GameResources.smallFont.charWidth(' ');

			// A line is normally drawn only when a later word closes it, so the last line is drawn
			// here once the final word is placed.
			if (i + 1 == GameResources.messageQueue.size()
					&& line >= GameResources.scrollLine && line <= GameResources.visibleLines + GameResources.scrollLine) {

				g.drawString(
						temp.toString(),
						GameResources.textLeft,
						GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}

		// totalLines is the index of the last line reached; when the loop stopped early it already
		// lies beyond the window.
		GameResources.totalLines = line;

		// While lines remain below, a downward triangle 14 pixels wide and 7 high is drawn,
		// centred, on the row after the last visible one. This is the same test keyPressed uses to
		// allow scrolling down.
		if (GameResources.visibleLines + GameResources.scrollLine < GameResources.totalLines) {

			g.setColor(0x000000);
			g.fillTriangle(
					GameResources.offsetX / 2 - 7,
					GameResources.textTop + GameResources.visibleLines * GameResources.lineSpacing + GameResources.lineSpacing,
					GameResources.offsetX / 2,
					GameResources.textTop + GameResources.visibleLines * GameResources.lineSpacing + GameResources.lineSpacing + 7,
					GameResources.offsetX / 2 + 7,
					GameResources.textTop + GameResources.visibleLines * GameResources.lineSpacing + GameResources.lineSpacing);
		}
	}

	/**
	 * Like the other menus, but rows start at textLeft instead of being centred; optionsIndex
	 * chooses the bold black row.
	 */
	private void paintOptionsMenu(Graphics g) {

		this.cursor.paint(g);

		g.setFont(GameResources.smallFont);
		g.setColor(0xFFFFFF);

		final int size = this.menuItems.size();
		for (int i = 0; i < size; i++) {

			if (i == this.optionsIndex) {

				g.setFont(GameResources.boldFont);
				g.setColor(0x000000);

				g.drawString(
						(String) this.menuItems.elementAt(i),
						GameResources.textLeft,
						GameResources.textTop + i * GameResources.boldFont.getHeight() + GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				g.setFont(GameResources.smallFont);
				g.setColor(0xFFFFFF);

			} else {

				g.drawString(
						(String) this.menuItems.elementAt(i),
						GameResources.textLeft,
						GameResources.textTop + i * GameResources.boldFont.getHeight() + GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Same wrap, window and arrow rules as paintTextScreen; only the words that showScreen put
	 * into messageQueue differ.
	 */
	private void paintSection(Graphics g) {

		System.gc();

		this.cursor.paint(g);

		g.setFont(GameResources.smallFont);
		g.setColor(0x000000);

		int spaceWidth = 0;
		int line = 0;
		int wordWidth;

		StringBuffer temp = new StringBuffer();
		String tempFrases;

		int size = GameResources.messageQueue.size();
		int largoMas = 0;

		for (int i = 0; i < size; i++) {

			tempFrases = (String) GameResources.messageQueue.elementAt(i);
			wordWidth = tempFrases.length() * GameResources.letterWidth;

			// Si es un salto de linea

			if (tempFrases.equals("\\n")) {

				if (line >= GameResources.scrollLine && line <= GameResources.visibleLines + GameResources.scrollLine) {

					g.drawString(
							temp.toString(),
							GameResources.textLeft,
							GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
							Graphics.LEFT | Graphics.TOP);

				} else if (line > GameResources.visibleLines + GameResources.scrollLine) {
					i = size;
				}

				temp.delete(0, temp.length());
				line = line + 2;
				spaceWidth = 0;

				continue;
			}

			// Si la palabra no entre en una linea, pasa a la siguiente

			if (wordWidth > GameResources.lineWidth) {

				g.drawString(
						temp.toString(),
						GameResources.textLeft,
						GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				temp.delete(0, temp.length());

				line++;

				largoMas = (wordWidth - GameResources.lineWidth) / GameResources.letterWidth;

				temp.append(tempFrases.substring(
						0,
						tempFrases.length() - largoMas - 1));

				g.drawString(
						temp.toString(),
						GameResources.textLeft,
						GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				temp.delete(0, temp.length());

				line++;

				temp.append(tempFrases.substring(
						tempFrases.length() - largoMas - 1) + " ");

				spaceWidth = 0;
				wordWidth = (tempFrases.substring(tempFrases.length()
						- largoMas - 1)).length()
						* GameResources.letterWidth;

			} else if (spaceWidth + wordWidth < GameResources.lineWidth) {
				temp.append(tempFrases + " ");
			} else {

				if (line >= GameResources.scrollLine && line <= GameResources.visibleLines + GameResources.scrollLine) {
					g.drawString(
							temp.toString(),
							GameResources.textLeft,
							GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
							Graphics.LEFT | Graphics.TOP);
				} else if (line > GameResources.visibleLines + GameResources.scrollLine) {
					i = size;
				}

				temp.delete(0, temp.length());
				line++;
				temp.append(tempFrases + " ");

				spaceWidth = 0;
			}

			spaceWidth += wordWidth + GameResources.smallFont.charWidth(' ');

			if (i + 1 == GameResources.messageQueue.size()
					&& line >= GameResources.scrollLine && line <= GameResources.visibleLines + GameResources.scrollLine) {

				g.drawString(
						temp.toString(),
						GameResources.textLeft,
						GameResources.textTop + (line - GameResources.scrollLine) * GameResources.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}

		GameResources.totalLines = line;

		if (GameResources.visibleLines + GameResources.scrollLine < GameResources.totalLines) {

			g.setColor(0x000000);
			g.fillTriangle(
					GameResources.offsetX / 2 - 7,
					GameResources.textTop + GameResources.visibleLines * GameResources.lineSpacing + GameResources.lineSpacing,
					GameResources.offsetX / 2,
					GameResources.textTop + GameResources.visibleLines * GameResources.lineSpacing + GameResources.lineSpacing + 7,
					GameResources.offsetX / 2 + 7,
					GameResources.textTop + GameResources.visibleLines * GameResources.lineSpacing + GameResources.lineSpacing);
		}
	}

	/**
	 * Sets up screen type once: records it in screenState, puts scrollLine at 0, attaches that
	 * screen's commands, loads its sprite, fills menuItems or messageQueue, computes the layout
	 * and paints the first frame. paint calls it only when requestedMode differs from screenState,
	 * so later frames skip this work. Types 0 to 4 are the fixed screens; any other number is a
	 * section page, with text chosen for types 5 to 10.
	 */
	private void showScreen(Graphics g, int type) {

		switch (type) {

			// Menu principal.

			case 0:

				GameResources.screenState = 0;
				GameResources.scrollLine = 0;

				// In LCDUI, removing a command that is not attached and adding one that already is
				// both have no effect, so each screen can simply state its set.
				this.removeCommand(this.acceptCommand);
				this.removeCommand(this.backCommand);
				this.addCommand(this.exitCommand);
				this.addCommand(this.selectCommand);

				// loadSprite replaces the shared sheet and frame size, which setImage and
				// setFrameSequence then read, so this order matters.
				GameResources.loadSprite(GameResources.headerText);

				this.cursor.setImage(
						GameResources.spriteSheet,
						GameResources.frameWidth,
						GameResources.frameHeight);

				this.cursor.setFrameSequence(GameResources.getFrameIndices(GameResources.headerText));

				this.menuItems.removeAllElements();

				// The first entry is offered only once a game has started; without it every row
				// sits one below its action number in keyPressed.
				if (GameResources.gameStarted) {
					this.menuItems.addElement(GameResources.optionNames[0]);
				}

				// Adds optionNames[1] up to index actionNames.length - 1.
				for (int j = 1; j < GameResources.actionNames.length; j++) {
					this.menuItems.addElement(GameResources.optionNames[j]);
				}

				// Half a bold line of gap between rows.
				GameResources.lineSpacing = GameResources.boldFont.getHeight() / 2;

				// Height of the block: n - 1 small lines, one bold line for the highlighted row
				// and n - 1 gaps. Example: 4 items, small height 12, bold 14 and spacing 7 give 36
				// + 14 + 21 = 71.
				GameResources.textTop = GameResources.smallFont.getHeight()
						* (this.menuItems.size() - 1)
						+ GameResources.boldFont.getHeight()
						+ ((this.menuItems.size() - 1) * GameResources.lineSpacing);

				// Centred vertically: with offsetY 240 the example block starts at (240 - 71) / 2
				// = 84. The save, options and sections menus use the same two steps.
				GameResources.textTop = (GameResources.offsetY - GameResources.textTop) / 2;

				g.setColor(0x000000);
				g.fillRect(0, 0, GameResources.offsetX, GameResources.offsetY);

				this.paintMainMenu(g);

				break;

			// Menu de guardado.

			case 1:

				GameResources.screenState = 1;
				GameResources.scrollLine = 0;

				this.saveMenuIndex = 0;

				this.removeCommand(this.exitCommand);
				this.addCommand(this.backCommand);
				this.addCommand(this.selectCommand);

				GameResources.loadSprite(GameResources.footerText);

				this.cursor.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);

				this.cursor.setFrameSequence(GameResources.getFrameIndices(GameResources.footerText));

				this.menuItems.removeAllElements();

				// Without a started game only the load entry is listed, so row 0 then means load.
				if (GameResources.gameStarted) {
					this.menuItems.addElement(GameResources.choiceNames[0]);
				}

				this.menuItems.addElement(GameResources.choiceNames[1]);

				GameResources.lineSpacing = GameResources.boldFont.getHeight() / 2;

				GameResources.textTop = GameResources.smallFont.getHeight()
						* (this.menuItems.size() - 1)
						+ GameResources.boldFont.getHeight()
						+ ((this.menuItems.size() - 1) * GameResources.lineSpacing);

				GameResources.textTop = (GameResources.offsetY - GameResources.textTop) / 2;

				g.setColor(0x000000);
				g.fillRect(0, 0, GameResources.offsetX, GameResources.offsetY);

				this.paintSaveMenu(g);

				break;

			// Menu de opciones.

			case 4:

				GameResources.screenState = 4;
				GameResources.scrollLine = 0;

				this.optionsIndex = 0;

				this.removeCommand(this.exitCommand);
				// Accept, not Back, leaves the options menu, because leaving may store and apply
				// the chosen mode.
				this.addCommand(this.acceptCommand);
				this.addCommand(this.selectCommand);

				GameResources.loadSprite(GameResources.bodyText);

				this.cursor.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);

				this.cursor.setFrameSequence(GameResources.getFrameIndices(GameResources.bodyText));

				this.optionsIndex = 0;

				this.menuItems.removeAllElements();
				// A single row: pendingAction followed by the name the game gives for its current
				// menuMode.
				this.menuItems.addElement(
						GameResources.pendingAction + ": " + this.game.getModeName());

				GameResources.lineSpacing = GameResources.boldFont.getHeight() / 2;

				GameResources.textTop = GameResources.smallFont.getHeight()
						* (this.menuItems.size() - 1)
						+ GameResources.boldFont.getHeight()
						+ ((this.menuItems.size() - 1) * GameResources.lineSpacing);

				GameResources.textTop = (GameResources.offsetY - GameResources.textTop) / 2;

				// Rows start at the sprite's left edge plus boldFont.getSize(), so the sprite for
				// this screen must be loaded above.
				GameResources.textLeft = ((GameResources.offsetX / 2)
						- (this.cursor.getWidth() / 2))
						+ GameResources.boldFont.getSize();

				g.setColor(0x000000);
				g.fillRect(0, 0, GameResources.offsetX, GameResources.offsetY);

				this.paintOptionsMenu(g);

				break;

			// Menu de secciones.

			case 2:

				GameResources.screenState = 2;
				GameResources.scrollLine = 0;

				this.removeCommand(this.exitCommand);
				this.addCommand(this.backCommand);
				this.addCommand(this.selectCommand);

				GameResources.loadSprite(GameResources.hintText);

				this.cursor.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);

				this.cursor.setFrameSequence(GameResources.getFrameIndices(GameResources.hintText));

				this.menuItems.removeAllElements();

				// One row per actionNames entry; FIRE maps rows 0 to 5 to section modes 5 to 10.
				for (int j = 0; j < GameResources.actionNames.length; j++) {
					this.menuItems.addElement(GameResources.actionNames[j]);
				}

				GameResources.lineSpacing = GameResources.boldFont.getHeight() / 2;

				GameResources.textTop = GameResources.smallFont.getHeight()
						* (this.menuItems.size() - 1)
						+ GameResources.boldFont.getHeight()
						+ ((this.menuItems.size() - 1) * GameResources.lineSpacing);

				GameResources.textTop = (GameResources.offsetY - GameResources.textTop) / 2;

				g.setColor(0x000000);
				g.fillRect(0, 0, GameResources.offsetX, GameResources.offsetY);

				this.paintSectionsMenu(g);

				break;

			// Pantalla de texto.

			case 3:

				GameResources.screenState = 3;
				GameResources.scrollLine = 0;

				this.removeCommand(this.selectCommand);
				this.removeCommand(this.exitCommand);
				this.addCommand(this.backCommand);

				GameResources.loadSprite(GameResources.labelText);

				this.cursor.setImage(
						GameResources.spriteSheet,
						GameResources.frameWidth,
						GameResources.frameHeight);

				this.cursor.setFrameSequence(GameResources.getFrameIndices(GameResources.labelText));

				// Text pages space lines a full small-font height apart, the same unit
				// updateLayout divides by for visibleLines.
				GameResources.lineSpacing = GameResources.smallFont.getHeight();

				// Text starts at the top of the centred sprite, or at 0 when the sprite is at
				// least as tall as the canvas; textLeft likewise starts inside the sprite's left
				// edge.
				GameResources.textTop = GameResources.offsetY <= this.cursor.getHeight() ? 0
						: (GameResources.offsetY / 2)
								- (this.cursor.getHeight() / 2);
				GameResources.textLeft = GameResources.offsetX <= this.cursor.getWidth() ? GameResources.smallFont.getSize()
						: (GameResources.offsetX / 2)
								- (this.cursor.getWidth() / 2)
								+ GameResources.smallFont.getSize();

				// The page text is rebuilt from currentAction each time the page is opened.
				GameResources.textBuffer.delete(0, GameResources.textBuffer.length());
				GameResources.messageQueue.removeAllElements();

				GameResources.textBuffer.append(GameResources.currentAction);

				// Separa el texto en palabras.

				StringBuffer temp2 = new StringBuffer();

				// Splits on single spaces: each space closes a word and the last character closes
				// the final one. Example: "ab cd" gives ab and cd; "ab " gives ab and an empty
				// string; two spaces in a row give an empty word; empty text gives no words.
				for (int j = 0; j < GameResources.textBuffer.length(); j++) {

					char c;

					if ((c = GameResources.textBuffer.charAt(j)) != ' ') {
						temp2.append(c);
					} else {

						GameResources.messageQueue.addElement(temp2.toString());
						temp2.delete(0, temp2.length());
					}

					if (j + 1 == GameResources.textBuffer.length()) {

						GameResources.messageQueue.addElement(temp2.toString());
						temp2.delete(0, temp2.length());
					}
				}

				g.setColor(0x000000);
				g.fillRect(0, 0, GameResources.offsetX, GameResources.offsetY);

				this.paintTextScreen(g);

				break;

			// Cualquier otra seccion que se cargue en una pantalla.

			default:

				// Section pages keep the sprite left by the previous screen; in this class only
				// the sections menu sets modes 5 to 10.
				GameResources.screenState = type;
				GameResources.scrollLine = 0;

				this.removeCommand(this.selectCommand);
				this.removeCommand(this.exitCommand);
				this.addCommand(this.backCommand);

				GameResources.lineSpacing = GameResources.smallFont.getHeight();

				GameResources.textTop = GameResources.offsetY <= this.cursor.getHeight() ? 0
						: (GameResources.offsetY / 2)
								- (this.cursor.getHeight() / 2);
				GameResources.textLeft = GameResources.offsetX <= this.cursor.getWidth() ? GameResources.smallFont.getSize()
						: (GameResources.offsetX / 2)
								- (this.cursor.getWidth() / 2)
								+ GameResources.smallFont.getSize();

				GameResources.textBuffer.delete(0, GameResources.textBuffer.length());
				GameResources.messageQueue.removeAllElements();

				// Elige la sección o información a cargar.

				if (type == 5) {
					// Types 5 to 10 map to targetNames[0] to [5]; any other type leaves textBuffer
					// empty and the page blank.
					GameResources.textBuffer.append(GameResources.targetNames[0]);
				} else if (type == 6) {
					GameResources.textBuffer.append(GameResources.targetNames[1]);
				} else if (type == 7) {
					GameResources.textBuffer.append(GameResources.targetNames[2]);
				} else if (type == 8) {
					GameResources.textBuffer.append(GameResources.targetNames[3]);
				} else if (type == 9) {
					GameResources.textBuffer.append(GameResources.targetNames[4]);
				} else if (type == 10) {
					GameResources.textBuffer.append(GameResources.targetNames[5]);
				}

				// Same space splitting as the text page.
				StringBuffer temp = new StringBuffer();

				for (int j = 0; j < GameResources.textBuffer.length(); j++) {

					char c;

					if ((c = GameResources.textBuffer.charAt(j)) != ' ') {
						temp.append(c);
					} else {

						GameResources.messageQueue.addElement(temp.toString());
						temp.delete(0, temp.length());
					}

					if (j + 1 == GameResources.textBuffer.length()) {

						GameResources.messageQueue.addElement(temp.toString());
						temp.delete(0, temp.length());
					}
				}

				g.setColor(0x000000);
				g.fillRect(0, 0, GameResources.offsetX, GameResources.offsetY);

				this.paintSection(g);

				break;
		}
	}

	/**
	 * Clears the canvas, then either sets up the screen named by requestedMode through showScreen
	 * or redraws it as already set up. The closing repaint queues the next frame, so the canvas
	 * redraws continuously and keyPressed never calls repaint itself.
	 */
	public final void paint(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(
				0,
				0,
				this.getWidth(),
				this.getHeight());

		// Paint

		switch (GameResources.requestedMode) {

			case 0:

				// The main menu is rebuilt only when game.menuMode is 1; otherwise the rows
				// already in menuItems are drawn as they stand.
				if (GameResources.screenState != 0 && this.game.menuMode == 1) {

					this.showScreen(g, 0);

				} else {
					this.paintMainMenu(g);
				}

				break;

			case 1:

				if (GameResources.screenState != 1) {
					this.showScreen(g, 1);

				} else {
					this.paintSaveMenu(g);
				}

				break;

			case 2:

				if (GameResources.screenState != 2) {
					this.showScreen(g, 2);

				} else {
					this.paintSectionsMenu(g);
				}

				break;

			case 3:

				if (GameResources.screenState != 3) {
					this.showScreen(g, 3);

				} else {
					this.paintTextScreen(g);
				}

				break;

			case 4:

				if (GameResources.screenState != 4) {
					this.showScreen(g, 4);

				} else {
					this.paintOptionsMenu(g);
				}

				break;

			default:

				// Any other mode is a section page, and the mode number itself is passed as the
				// showScreen type.
				if (GameResources.screenState != GameResources.requestedMode) {
					this.showScreen(g, GameResources.requestedMode);

				} else {
					this.paintSection(g);
				}

				break;
		}

		this.repaint();
	}

	/**
	 * Maps keys to game actions for the screen in requestedMode: UP and DOWN move the highlight
	 * within 0 to size - 1 or scroll a text page, and FIRE acts like the select command. The
	 * change shows on the next frame of paint's repaint loop.
	 */
	public final void keyPressed(int key) {

		switch (GameResources.requestedMode) {

			// Si se está en el menu principal

			case 0:

				if (this.getGameAction(key) == Canvas.UP) {

					if (GameResources.mainMenuIndex - 1 >= 0) {
						GameResources.mainMenuIndex--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (GameResources.mainMenuIndex + 1 < this.menuItems.size()) {
						GameResources.mainMenuIndex++;
					}
				} else if (this.getGameAction(key) == Canvas.FIRE) {

					// Without a started game the continue row is not listed, so the index is
					// raised by one for the switch. Example: row 0 then means 1, a new game, and
					// row 4 means 5, the text page.
					if (!GameResources.gameStarted) {
						GameResources.mainMenuIndex++;
					}

					switch (GameResources.mainMenuIndex) {

						// Continuar partida.

						case 0:
							this.game.resumeGame();
							break;

						// Nueva partida.

						case 1:
							this.game.startGame();
							break;

						// Menu de guardado.

						case 2:
							GameResources.requestedMode = 1;
							break;

						// Opciones.

						case 3:
							GameResources.requestedMode = 4;
							break;

						// Menu de secciones.

						case 4:
							GameResources.requestedMode = 2;
							break;

						// Pantalla de texto.

						case 5:
							GameResources.requestedMode = 3;
							break;

						default:
							break;
					}

					// The shift is undone after the switch, whatever it did, so the highlight
					// stays on the same row.
					if (!GameResources.gameStarted) {
						GameResources.mainMenuIndex--;
					}
				}

				break;

			// Si está en el menu de guardado/cargado

			case 1:

				if (this.getGameAction(key) == Canvas.UP) {

					if (this.saveMenuIndex - 1 >= 0) {
						this.saveMenuIndex--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (this.saveMenuIndex + 1 < this.menuItems.size()) {
						this.saveMenuIndex++;
					}
				} else if (this.getGameAction(key) == Canvas.FIRE) {

					// Same shift as the main menu: with only the load row listed, row 0 becomes
					// case 1.
					if (!GameResources.gameStarted) {
						this.saveMenuIndex++;
					}

					switch (this.saveMenuIndex) {

						// Guardar partida
						case 0:

							// Si se puede guardar

							if (this.game.canContinue()) {

								// saveRequested is set before resumeGame, so it is already true
								// when the game resumes; while canContinue is false an alert is
								// shown instead.
								GameResources.saveRequested = true;
								this.game.resumeGame();

							} else {

								this.game.showAlert(
										"Mientras en la partida estés en un"
												+ " video, en una conversación, o se este mostrando un mensaje,"
												+ " no se podrá guardar la partida",
										AlertType.INFO);
							}

							break;

						// Cargar partida
						case 1:

							// Si ha guardado el juego anteriormente

							if (this.game.hasSavedGame()) {

								// loadRequested is set before startGame, so it is already true
								// when the new game begins.
								GameResources.loadRequested = true;
								this.game.startGame();

							} else {
								this.game.showAlert(
										"No hay ninguna partida guardada, la"
												+ " cual se pueda cargar.",
										AlertType.INFO);
							}

							break;

						default:
							break;
					}

					if (!GameResources.gameStarted) {
						this.saveMenuIndex--;
					}
				}

				break;

			// Si está en el menu de secciones.

			case 2:

				if (this.getGameAction(key) == Canvas.UP) {

					if (GameResources.sectionIndex - 1 >= 0) {
						GameResources.sectionIndex--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (GameResources.sectionIndex + 1 < this.menuItems.size()) {
						GameResources.sectionIndex++;
					}
				} else if (this.getGameAction(key) == Canvas.FIRE) {

					// Rows 0 to 5 open section modes 5 to 10, and showScreen then loads
					// targetNames[row].
					switch (GameResources.sectionIndex) {

						case 0:
							GameResources.requestedMode = 5;
							break;

						case 1:
							GameResources.requestedMode = 6;
							break;

						case 2:
							GameResources.requestedMode = 7;
							break;

						case 3:
							GameResources.requestedMode = 8;
							break;

						case 4:
							GameResources.requestedMode = 9;
							break;

						case 5:
							GameResources.requestedMode = 10;
							break;

						default:
							break;
					}
				}

				break;

			// Si está en la pantalla de texto.

			case 3:

				// UP stops at scrollLine 0; DOWN moves while more than visibleLines lines remain.
				// Example: totalLines 30 and visibleLines 18 let scrollLine reach 12.
				if (this.getGameAction(key) == Canvas.UP) {

					if (GameResources.scrollLine > 0) {
						GameResources.scrollLine--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (GameResources.totalLines - GameResources.scrollLine > GameResources.visibleLines) {
						GameResources.scrollLine++;
					}
				}

				break;

			// Si está en el menú de opciones.

			case 4:

				if (this.getGameAction(key) == Canvas.UP) {

					if (this.optionsIndex - 1 >= 0) {
						this.optionsIndex--;
					}

				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (this.optionsIndex + 1 < this.menuItems.size()) {
						this.optionsIndex++;
					}

				} else if ((this.getGameAction(key) == Canvas.FIRE)
						|| (this.getGameAction(key) == Canvas.RIGHT)
						|| (this.getGameAction(key) == Canvas.LEFT)) {

					// FIRE, LEFT and RIGHT all toggle the only option; the inner switch tests the
					// same index again. menuMode flips between 0 and 1 and the row is rebuilt;
					// with one row, removing index 0 and appending leaves it at index 0.
					switch (this.optionsIndex) { // Guarda un valor
													// temporal &
						// cambia el texto del ajuste temporal.

						default:
							break;

						case 0:

							switch (this.optionsIndex) {

								default:
									break;

								// Cambia el valor/texto de la opción.

								case 0:

									this.game.menuMode = this.game.menuMode == 0
											? 1 : 0;

									this.menuItems.removeElementAt(0);
									this.menuItems.addElement(
											GameResources.pendingAction + ": "
													+ this.game.getModeName());
									break;
							}

							break;
					}
				}

				break;

			// Si esta en una sección cargada en una pantalla.

			default:

				// Section pages scroll exactly like the text page.
				if (this.getGameAction(key) == Canvas.UP) {

					if (GameResources.scrollLine > 0) {
						GameResources.scrollLine--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (GameResources.totalLines - GameResources.scrollLine > GameResources.visibleLines) {
						GameResources.scrollLine++;
					}
				}

				break;
		}
	}

	/**
	 * Handles soft-key commands for the screen in requestedMode: select mirrors FIRE in
	 * keyPressed, back returns to the main menu from screens 1 to 3 and to the sections list from
	 * section pages, and accept leaves the options menu.
	 */
	public final void commandAction(
			Command c,
			Displayable d) {

		switch (GameResources.requestedMode) {

			// Botones del menú principal

			case 0:

				// Select

				if (c == this.selectCommand) {

					// Same index shift as in keyPressed; this switch has no default, so other
					// indices do nothing.
					if (!GameResources.gameStarted) {
						GameResources.mainMenuIndex++;
					}

					switch (GameResources.mainMenuIndex) {

						// Continuar partida.

						case 0:
							this.game.resumeGame();
							break;

						// Nueva partida.

						case 1:
							this.game.startGame();
							break;

						// Menu de guardado.

						case 2:
							GameResources.requestedMode = 1;
							break;

						// Opciones.

						case 3:
							GameResources.requestedMode = 4;
							break;

						// Menu de secciones.

						case 4:
							GameResources.requestedMode = 2;
							break;

						// Pantalla de texto.

						case 5:
							GameResources.requestedMode = 3;
							break;
					}

					if (!GameResources.gameStarted) {
						GameResources.mainMenuIndex--;
					}
				}

				// Exit

				else if (c == this.exitCommand) {
					this.game.exit();
				}

				break;

			// Botones del menú de guardado.

			case 1:

				// Select

				if (c == this.selectCommand) {

					if (!GameResources.gameStarted) {
						this.saveMenuIndex++;
					}

					switch (this.saveMenuIndex) {

						// Guardar partida
						case 0:

							// Si se puede guardar

							if (this.game.canContinue()) {

								GameResources.saveRequested = true;
								this.game.resumeGame();

							} else {

								this.game.showAlert(
										"Mientras en la partida estés en un"
												+ " video, en una conversación, o se este mostrando un mensaje,"
												+ " no se podrá guardar la partida",
										AlertType.INFO);
							}

							break;

						// Cargar partida
						case 1:

							// Si ha guardado el juego anteriormente

							if (this.game.hasSavedGame()) {

								GameResources.loadRequested = true;
								this.game.startGame();

							} else {

								this.game.showAlert(
										"No hay ninguna partida guardada, la"
												+ " cual se pueda cargar.",
										AlertType.INFO);
							}

							break;

						default:
							break;
					}

					if (!GameResources.gameStarted) {
						this.saveMenuIndex--;
					}
				}

				// Back

				else if (c == this.backCommand) {
					// Back keeps saveMenuIndex as it is; showScreen(1) resets it when the menu is
					// opened again.
					GameResources.requestedMode = 0;
				}

				break;

			// Botones del menu de secciones.

			case 2:

				// Select

				if (c == this.selectCommand) {

					switch (GameResources.sectionIndex) {

						case 0:
							GameResources.requestedMode = 5;
							break;

						case 1:
							GameResources.requestedMode = 6;
							break;

						case 2:
							GameResources.requestedMode = 7;
							break;

						case 3:
							GameResources.requestedMode = 8;
							break;

						case 4:
							GameResources.requestedMode = 9;
							break;

						case 5:
							GameResources.requestedMode = 10;
							break;

						default:
							break;
					}
				}

				// Back

				else if (c == this.backCommand) {

					GameResources.requestedMode = 0;
					// Leaving the sections menu clears the highlighted section, while coming back
					// from a section page keeps it.
					GameResources.sectionIndex = 0;
				}

				break;

			// Botones de la pantalla de texto.

			case 3:

				// Back

				if (c == this.backCommand) {

					GameResources.requestedMode = 0;
				}

				break;

			case 4:

				// Select

				if (c == this.selectCommand) {

					switch (this.optionsIndex) {

						default:
							break;

						case 0:

							switch (this.optionsIndex) {

								default:
									break;

								// Cambia el valor/texto de la opción.

								case 0:

									this.game.menuMode = this.game.menuMode == 0
											? 1 : 0;

									this.menuItems.removeElementAt(0);
									this.menuItems.addElement(
											GameResources.pendingAction + ": "
													+ this.game.getModeName());
									break;
							}

							break;
					}
				}

				// Accept

				else if (c == this.acceptCommand) {
					// When the chosen mode equals game.currentMode the menu is just redrawn;
					// otherwise saveMenuMode stores the choice and the game's showMenu is called.
					GameResources.requestedMode = 0;

					if (this.game.currentMode == this.game.menuMode) {

						this.repaint();
					} else {

						this.game.saveMenuMode();
						this.game.showMenu();
					}
				}

				break;

			// Cualquier otra sección cargada en una pantalla

			default:

				// Back

				if (c == this.backCommand) {
					// Section pages return to the sections list rather than the main menu.
					GameResources.requestedMode = 2;
				}

				break;
		}
	}

	/**
	 * Stores the drawable size in offsetX and offsetY, takes lineWidth from getScreenWidth, and
	 * sets visibleLines to the smaller of offsetY and getScreenHeight divided by the small font
	 * height. Mode 0 then subtracts 2, mode 1 subtracts 1, and other modes leave visibleLines
	 * unchanged. Example: offsetY 300, getScreenHeight 320 and font height 15 give 300 / 15 - 2 =
	 * 18 in mode 0.
	 */
	public final void updateLayout() {

		setFullScreenMode(false);

		GameResources.offsetX = getWidth();
		GameResources.offsetY = getHeight();
		GameResources.lineWidth = GameResources.getScreenWidth();
		switch (GameResources.screenMode) {

			default:
				break;

			case 0:

				if (GameResources.offsetY < GameResources.getScreenHeight()) {

					GameResources.visibleLines = (GameResources.offsetY / GameResources.smallFont.getHeight()) - 2;

				} else {

					GameResources.visibleLines = (GameResources.getScreenHeight() / GameResources.smallFont.getHeight()) - 2;
				}

				break;

			case 1:

				GameResources.visibleLines = (GameResources.offsetY < GameResources.getScreenHeight()
						? GameResources.offsetY
						: GameResources.getScreenHeight())
						/ GameResources.smallFont.getHeight() - 1;

				break;
		}
	}
}
