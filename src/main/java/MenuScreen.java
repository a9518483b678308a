import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen
		extends Canvas
		implements CommandListener {

	private Entre2Almas game;

	private Sprite cursor;

	private Vector menuItems;

	private int optionsIndex;
	private int saveMenuIndex;

	// Comandos

	private Command backCommand = new Command(
			"Volver",
			Command.BACK,
			0);

	private Command selectCommand = new Command(
			"Elegir",
			Command.OK,
			1);

	private Command exitCommand = new Command(
			"Salir",
			Command.EXIT,
			0);

	private Command acceptCommand = new Command(
			"Aceptar",
			Command.BACK,
			1);

	// Constructores

	public MenuScreen(Entre2Almas game) {

		setFullScreenMode(true);

		GameData.init(getWidth(), getHeight());

		this.updateLayout();

		this.game = game;

		// Inicializa variables

		GameData.text = new StringBuffer();
		GameData.words = new Vector<>();

		this.menuItems = new Vector();

		GameData.shownScreen = -1;
		GameData.currentScreen = 0;
		GameData.mainMenuIndex = 0;

		// Crea el sprite que funciona como cursor

		GameData.loadSprite(GameData.SPRITE_MAIN_MENU);

		this.cursor = new Sprite(GameData.spriteImage, GameData.frameWidth, GameData.frameHeight);

		this.cursor.setFrameSequence(GameData.getFrameSequence(GameData.SPRITE_MAIN_MENU));

		this.cursor.setPosition(
				GameData.screenWidth / 2 - this.cursor.getWidth() / 2,
				GameData.screenHeight / 2 - this.cursor.getHeight() / 2);

		this.cursor.setVisible(true);

		this.setCommandListener(this);
	}

	// Pinta

	private void paintMainMenu(Graphics g) {

		this.cursor.paint(g);

		g.setFont(GameData.font);
		g.setColor(0xFFFFFF);

		final int size = this.menuItems.size();

		for (int i = 0; i < size; i++) {

			if (i == GameData.mainMenuIndex) {

				g.setFont(GameData.selectedFont);
				g.setColor(0x000000);

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameData.screenWidth - GameData.selectedFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameData.textTop + i * GameData.selectedFont.getHeight() + GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				g.setFont(GameData.font);
				g.setColor(0xFFFFFF);

			} else {

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameData.screenWidth - GameData.font.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameData.textTop + i * GameData.selectedFont.getHeight() + GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void paintSaveMenu(Graphics g) {

		this.cursor.paint(g);

		g.setFont(GameData.font);
		g.setColor(0xFFFFFF);

		final int size = this.menuItems.size();

		for (int i = 0; i < size; i++) {

			if (i == this.saveMenuIndex) {

				g.setFont(GameData.selectedFont);
				g.setColor(0x000000);

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameData.screenWidth - GameData.selectedFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameData.textTop + i * GameData.selectedFont.getHeight() + GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				g.setFont(GameData.font);
				g.setColor(0xFFFFFF);

			} else {

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameData.screenWidth - GameData.font.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameData.textTop + i * GameData.selectedFont.getHeight() + GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void paintSectionsMenu(Graphics g) {

		this.cursor.paint(g);

		g.setFont(GameData.font);
		g.setColor(0xFFFFFF);

		final int size = this.menuItems.size();

		for (int i = 0; i < size; i++) {

			if (i == GameData.sectionsMenuIndex) {

				g.setFont(GameData.selectedFont);
				g.setColor(0x000000);

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameData.screenWidth - GameData.selectedFont.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameData.textTop + i * GameData.selectedFont.getHeight() + GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				g.setFont(GameData.font);
				g.setColor(0xFFFFFF);

			} else {

				g.drawString(
						(String) this.menuItems.elementAt(i),
						(GameData.screenWidth - GameData.font.stringWidth((String) this.menuItems.elementAt(i))) / 2,
						GameData.textTop + i * GameData.selectedFont.getHeight() + GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void paintTextScreen(Graphics g) {

		System.gc();

		this.cursor.paint(g);

		g.setFont(GameData.font);
		g.setColor(0x000000);

		int spaceWidth = 0;
		int line = 0;
		int wordWidth;

		StringBuffer temp = new StringBuffer();
		String tempFrases;

		int size = GameData.words.size();
		int largoMas = 0;

		for (int i = 0; i < size; i++) {

			tempFrases = (String) GameData.words.elementAt(i);
			wordWidth = tempFrases.length() * GameData.charWidth;

			// Si es un salto de linea

			if (tempFrases.equals("\\n")) {

				if (line >= GameData.scrollLine && line <= GameData.visibleLines + GameData.scrollLine) {

					g.drawString(
							temp.toString(),
							GameData.textLeft,
							GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
							Graphics.LEFT | Graphics.TOP);

				} else if (line > GameData.visibleLines + GameData.scrollLine) {
					i = size;
				}

				temp.delete(0, temp.length());
				line = line + 2;
				spaceWidth = 0;

				continue;
			}

			// Si la palabra no entre en una linea, pasa a la siguiente

			if (wordWidth > GameData.lineWidth) {

				g.drawString(
						temp.toString(),
						GameData.textLeft,
						GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				temp.delete(0, temp.length());

				line++;

				largoMas = (wordWidth - GameData.lineWidth) / GameData.charWidth;

				temp.append(tempFrases.substring(
						0,
						tempFrases.length() - largoMas - 1));

				g.drawString(
						temp.toString(),
						GameData.textLeft,
						GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				temp.delete(0, temp.length());

				line++;

				temp.append(tempFrases.substring(
						tempFrases.length() - largoMas - 1) + " ");

				spaceWidth = 0;
				wordWidth = (tempFrases.substring(tempFrases.length()
						- largoMas - 1)).length()
						* GameData.charWidth;

			} else if (spaceWidth + wordWidth < GameData.lineWidth) {
				temp.append(tempFrases + " ");
			} else {

				if (line >= GameData.scrollLine && line <= GameData.visibleLines + GameData.scrollLine) {
					g.drawString(
							temp.toString(),
							GameData.textLeft,
							GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
							Graphics.LEFT | Graphics.TOP);
				} else if (line > GameData.visibleLines + GameData.scrollLine) {
					i = size;
				}

				temp.delete(0, temp.length());
				line++;
				temp.append(tempFrases + " ");

				spaceWidth = 0;
			}

			spaceWidth += wordWidth + GameData.font.charWidth(' ');

			if (i + 1 == GameData.words.size()
					&& line >= GameData.scrollLine && line <= GameData.visibleLines + GameData.scrollLine) {

				g.drawString(
						temp.toString(),
						GameData.textLeft,
						GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}

		GameData.totalLines = line;

		if (GameData.visibleLines + GameData.scrollLine < GameData.totalLines) {

			g.setColor(0x000000);
			g.fillTriangle(
					GameData.screenWidth / 2 - 7,
					GameData.textTop + GameData.visibleLines * GameData.lineSpacing + GameData.lineSpacing,
					GameData.screenWidth / 2,
					GameData.textTop + GameData.visibleLines * GameData.lineSpacing + GameData.lineSpacing + 7,
					GameData.screenWidth / 2 + 7,
					GameData.textTop + GameData.visibleLines * GameData.lineSpacing + GameData.lineSpacing);
		}
	}

	private void paintOptionsMenu(Graphics g) {

		this.cursor.paint(g);

		g.setFont(GameData.font);
		g.setColor(0xFFFFFF);

		final int size = this.menuItems.size();
		for (int i = 0; i < size; i++) {

			if (i == this.optionsIndex) {

				g.setFont(GameData.selectedFont);
				g.setColor(0x000000);

				g.drawString(
						(String) this.menuItems.elementAt(i),
						GameData.textLeft,
						GameData.textTop + i * GameData.selectedFont.getHeight() + GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				g.setFont(GameData.font);
				g.setColor(0xFFFFFF);

			} else {

				g.drawString(
						(String) this.menuItems.elementAt(i),
						GameData.textLeft,
						GameData.textTop + i * GameData.selectedFont.getHeight() + GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void paintSection(Graphics g) {

		System.gc();

		this.cursor.paint(g);

		g.setFont(GameData.font);
		g.setColor(0x000000);

		int spaceWidth = 0;
		int line = 0;
		int wordWidth;

		StringBuffer temp = new StringBuffer();
		String tempFrases;

		int size = GameData.words.size();
		int largoMas = 0;

		for (int i = 0; i < size; i++) {

			tempFrases = (String) GameData.words.elementAt(i);
			wordWidth = tempFrases.length() * GameData.charWidth;

			// Si es un salto de linea

			if (tempFrases.equals("\\n")) {

				if (line >= GameData.scrollLine && line <= GameData.visibleLines + GameData.scrollLine) {

					g.drawString(
							temp.toString(),
							GameData.textLeft,
							GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
							Graphics.LEFT | Graphics.TOP);

				} else if (line > GameData.visibleLines + GameData.scrollLine) {
					i = size;
				}

				temp.delete(0, temp.length());
				line = line + 2;
				spaceWidth = 0;

				continue;
			}

			// Si la palabra no entre en una linea, pasa a la siguiente

			if (wordWidth > GameData.lineWidth) {

				g.drawString(
						temp.toString(),
						GameData.textLeft,
						GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				temp.delete(0, temp.length());

				line++;

				largoMas = (wordWidth - GameData.lineWidth) / GameData.charWidth;

				temp.append(tempFrases.substring(
						0,
						tempFrases.length() - largoMas - 1));

				g.drawString(
						temp.toString(),
						GameData.textLeft,
						GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);

				temp.delete(0, temp.length());

				line++;

				temp.append(tempFrases.substring(
						tempFrases.length() - largoMas - 1) + " ");

				spaceWidth = 0;
				wordWidth = (tempFrases.substring(tempFrases.length()
						- largoMas - 1)).length()
						* GameData.charWidth;

			} else if (spaceWidth + wordWidth < GameData.lineWidth) {
				temp.append(tempFrases + " ");
			} else {

				if (line >= GameData.scrollLine && line <= GameData.visibleLines + GameData.scrollLine) {
					g.drawString(
							temp.toString(),
							GameData.textLeft,
							GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
							Graphics.LEFT | Graphics.TOP);
				} else if (line > GameData.visibleLines + GameData.scrollLine) {
					i = size;
				}

				temp.delete(0, temp.length());
				line++;
				temp.append(tempFrases + " ");

				spaceWidth = 0;
			}

			spaceWidth += wordWidth + GameData.font.charWidth(' ');

			if (i + 1 == GameData.words.size()
					&& line >= GameData.scrollLine && line <= GameData.visibleLines + GameData.scrollLine) {

				g.drawString(
						temp.toString(),
						GameData.textLeft,
						GameData.textTop + (line - GameData.scrollLine) * GameData.lineSpacing,
						Graphics.LEFT | Graphics.TOP);
			}
		}

		GameData.totalLines = line;

		if (GameData.visibleLines + GameData.scrollLine < GameData.totalLines) {

			g.setColor(0x000000);
			g.fillTriangle(
					GameData.screenWidth / 2 - 7,
					GameData.textTop + GameData.visibleLines * GameData.lineSpacing + GameData.lineSpacing,
					GameData.screenWidth / 2,
					GameData.textTop + GameData.visibleLines * GameData.lineSpacing + GameData.lineSpacing + 7,
					GameData.screenWidth / 2 + 7,
					GameData.textTop + GameData.visibleLines * GameData.lineSpacing + GameData.lineSpacing);
		}
	}

	private void showScreen(Graphics g, int type) {

		switch (type) {

			// Menu principal.

			case 0:

				GameData.shownScreen = 0;
				GameData.scrollLine = 0;

				this.removeCommand(this.acceptCommand);
				this.removeCommand(this.backCommand);
				this.addCommand(this.exitCommand);
				this.addCommand(this.selectCommand);

				GameData.loadSprite(GameData.SPRITE_MAIN_MENU);

				this.cursor.setImage(
						GameData.spriteImage,
						GameData.frameWidth,
						GameData.frameHeight);

				this.cursor.setFrameSequence(GameData.getFrameSequence(GameData.SPRITE_MAIN_MENU));

				this.menuItems.removeAllElements();

				if (GameData.gameStarted) {
					this.menuItems.addElement(GameData.mainMenuLabels[0]);
				}

				for (int j = 1; j < GameData.sectionLabels.length; j++) {
					this.menuItems.addElement(GameData.mainMenuLabels[j]);
				}

				GameData.lineSpacing = GameData.selectedFont.getHeight() / 2;

				GameData.textTop = GameData.font.getHeight()
						* (this.menuItems.size() - 1)
						+ GameData.selectedFont.getHeight()
						+ ((this.menuItems.size() - 1) * GameData.lineSpacing);

				GameData.textTop = (GameData.screenHeight - GameData.textTop) / 2;

				g.setColor(0x000000);
				g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

				this.paintMainMenu(g);

				break;

			// Menu de guardado.

			case 1:

				GameData.shownScreen = 1;
				GameData.scrollLine = 0;

				this.saveMenuIndex = 0;

				this.removeCommand(this.exitCommand);
				this.addCommand(this.backCommand);
				this.addCommand(this.selectCommand);

				GameData.loadSprite(GameData.SPRITE_SAVE_MENU);

				this.cursor.setImage(GameData.spriteImage, GameData.frameWidth, GameData.frameHeight);

				this.cursor.setFrameSequence(GameData.getFrameSequence(GameData.SPRITE_SAVE_MENU));

				this.menuItems.removeAllElements();

				if (GameData.gameStarted) {
					this.menuItems.addElement(GameData.saveMenuLabels[0]);
				}

				this.menuItems.addElement(GameData.saveMenuLabels[1]);

				GameData.lineSpacing = GameData.selectedFont.getHeight() / 2;

				GameData.textTop = GameData.font.getHeight()
						* (this.menuItems.size() - 1)
						+ GameData.selectedFont.getHeight()
						+ ((this.menuItems.size() - 1) * GameData.lineSpacing);

				GameData.textTop = (GameData.screenHeight - GameData.textTop) / 2;

				g.setColor(0x000000);
				g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

				this.paintSaveMenu(g);

				break;

			// Menu de opciones.

			case 4:

				GameData.shownScreen = 4;
				GameData.scrollLine = 0;

				this.optionsIndex = 0;

				this.removeCommand(this.exitCommand);
				this.addCommand(this.acceptCommand);
				this.addCommand(this.selectCommand);

				GameData.loadSprite(GameData.SPRITE_OPTIONS);

				this.cursor.setImage(GameData.spriteImage, GameData.frameWidth, GameData.frameHeight);

				this.cursor.setFrameSequence(GameData.getFrameSequence(GameData.SPRITE_OPTIONS));

				this.optionsIndex = 0;

				this.menuItems.removeAllElements();
				this.menuItems.addElement(
						GameData.optionLabel + ": " + this.game.getOptionText());

				GameData.lineSpacing = GameData.selectedFont.getHeight() / 2;

				GameData.textTop = GameData.font.getHeight()
						* (this.menuItems.size() - 1)
						+ GameData.selectedFont.getHeight()
						+ ((this.menuItems.size() - 1) * GameData.lineSpacing);

				GameData.textTop = (GameData.screenHeight - GameData.textTop) / 2;

				GameData.textLeft = ((GameData.screenWidth / 2)
						- (this.cursor.getWidth() / 2))
						+ GameData.selectedFont.getSize();

				g.setColor(0x000000);
				g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

				this.paintOptionsMenu(g);

				break;

			// Menu de secciones.

			case 2:

				GameData.shownScreen = 2;
				GameData.scrollLine = 0;

				this.removeCommand(this.exitCommand);
				this.addCommand(this.backCommand);
				this.addCommand(this.selectCommand);

				GameData.loadSprite(GameData.SPRITE_SECTIONS_MENU);

				this.cursor.setImage(GameData.spriteImage, GameData.frameWidth, GameData.frameHeight);

				this.cursor.setFrameSequence(GameData.getFrameSequence(GameData.SPRITE_SECTIONS_MENU));

				this.menuItems.removeAllElements();

				for (int j = 0; j < GameData.sectionLabels.length; j++) {
					this.menuItems.addElement(GameData.sectionLabels[j]);
				}

				GameData.lineSpacing = GameData.selectedFont.getHeight() / 2;

				GameData.textTop = GameData.font.getHeight()
						* (this.menuItems.size() - 1)
						+ GameData.selectedFont.getHeight()
						+ ((this.menuItems.size() - 1) * GameData.lineSpacing);

				GameData.textTop = (GameData.screenHeight - GameData.textTop) / 2;

				g.setColor(0x000000);
				g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

				this.paintSectionsMenu(g);

				break;

			// Pantalla de texto.

			case 3:

				GameData.shownScreen = 3;
				GameData.scrollLine = 0;

				this.removeCommand(this.selectCommand);
				this.removeCommand(this.exitCommand);
				this.addCommand(this.backCommand);

				GameData.loadSprite(GameData.SPRITE_TEXT);

				this.cursor.setImage(
						GameData.spriteImage,
						GameData.frameWidth,
						GameData.frameHeight);

				this.cursor.setFrameSequence(GameData.getFrameSequence(GameData.SPRITE_TEXT));

				GameData.lineSpacing = GameData.font.getHeight();

				GameData.textTop = GameData.screenHeight <= this.cursor.getHeight() ? 0
						: (GameData.screenHeight / 2)
								- (this.cursor.getHeight() / 2);
				GameData.textLeft = GameData.screenWidth <= this.cursor.getWidth() ? GameData.font.getSize()
						: (GameData.screenWidth / 2)
								- (this.cursor.getWidth() / 2)
								+ GameData.font.getSize();

				GameData.text.delete(0, GameData.text.length());
				GameData.words.removeAllElements();

				GameData.text.append(GameData.pageText);

				// Separa el texto en palabras.

				StringBuffer temp2 = new StringBuffer();

				for (int j = 0; j < GameData.text.length(); j++) {

					char c;

					if ((c = GameData.text.charAt(j)) != ' ') {
						temp2.append(c);
					} else {

						GameData.words.addElement(temp2.toString());
						temp2.delete(0, temp2.length());
					}

					if (j + 1 == GameData.text.length()) {

						GameData.words.addElement(temp2.toString());
						temp2.delete(0, temp2.length());
					}
				}

				g.setColor(0x000000);
				g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

				this.paintTextScreen(g);

				break;

			// Cualquier otra seccion que se cargue en una pantalla.

			default:

				GameData.shownScreen = type;
				GameData.scrollLine = 0;

				this.removeCommand(this.selectCommand);
				this.removeCommand(this.exitCommand);
				this.addCommand(this.backCommand);

				GameData.lineSpacing = GameData.font.getHeight();

				GameData.textTop = GameData.screenHeight <= this.cursor.getHeight() ? 0
						: (GameData.screenHeight / 2)
								- (this.cursor.getHeight() / 2);
				GameData.textLeft = GameData.screenWidth <= this.cursor.getWidth() ? GameData.font.getSize()
						: (GameData.screenWidth / 2)
								- (this.cursor.getWidth() / 2)
								+ GameData.font.getSize();

				GameData.text.delete(0, GameData.text.length());
				GameData.words.removeAllElements();

				// Elige la sección o información a cargar.

				if (type == 5) {
					GameData.text.append(GameData.sectionTexts[0]);
				} else if (type == 6) {
					GameData.text.append(GameData.sectionTexts[1]);
				} else if (type == 7) {
					GameData.text.append(GameData.sectionTexts[2]);
				} else if (type == 8) {
					GameData.text.append(GameData.sectionTexts[3]);
				} else if (type == 9) {
					GameData.text.append(GameData.sectionTexts[4]);
				} else if (type == 10) {
					GameData.text.append(GameData.sectionTexts[5]);
				}

				StringBuffer temp = new StringBuffer();

				for (int j = 0; j < GameData.text.length(); j++) {

					char c;

					if ((c = GameData.text.charAt(j)) != ' ') {
						temp.append(c);
					} else {

						GameData.words.addElement(temp.toString());
						temp.delete(0, temp.length());
					}

					if (j + 1 == GameData.text.length()) {

						GameData.words.addElement(temp.toString());
						temp.delete(0, temp.length());
					}
				}

				g.setColor(0x000000);
				g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

				this.paintSection(g);

				break;
		}
	}

	public final void paint(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(
				0,
				0,
				this.getWidth(),
				this.getHeight());

		// Paint

		switch (GameData.currentScreen) {

			case 0:

				if (GameData.shownScreen != 0 && this.game.optionValue == 1) {

					this.showScreen(g, 0);

				} else {
					this.paintMainMenu(g);
				}

				break;

			case 1:

				if (GameData.shownScreen != 1) {
					this.showScreen(g, 1);

				} else {
					this.paintSaveMenu(g);
				}

				break;

			case 2:

				if (GameData.shownScreen != 2) {
					this.showScreen(g, 2);

				} else {
					this.paintSectionsMenu(g);
				}

				break;

			case 3:

				if (GameData.shownScreen != 3) {
					this.showScreen(g, 3);

				} else {
					this.paintTextScreen(g);
				}

				break;

			case 4:

				if (GameData.shownScreen != 4) {
					this.showScreen(g, 4);

				} else {
					this.paintOptionsMenu(g);
				}

				break;

			default:

				if (GameData.shownScreen != GameData.currentScreen) {
					this.showScreen(g, GameData.currentScreen);

				} else {
					this.paintSection(g);
				}

				break;
		}

		this.repaint();
	}

	public final void keyPressed(int key) {

		switch (GameData.currentScreen) {

			// Si se está en el menu principal

			case 0:

				if (this.getGameAction(key) == Canvas.UP) {

					if (GameData.mainMenuIndex - 1 >= 0) {
						GameData.mainMenuIndex--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (GameData.mainMenuIndex + 1 < this.menuItems.size()) {
						GameData.mainMenuIndex++;
					}
				} else if (this.getGameAction(key) == Canvas.FIRE) {

					if (!GameData.gameStarted) {
						GameData.mainMenuIndex++;
					}

					switch (GameData.mainMenuIndex) {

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
							GameData.currentScreen = 1;
							break;

						// Opciones.

						case 3:
							GameData.currentScreen = 4;
							break;

						// Menu de secciones.

						case 4:
							GameData.currentScreen = 2;
							break;

						// Pantalla de texto.

						case 5:
							GameData.currentScreen = 3;
							break;

						default:
							break;
					}

					if (!GameData.gameStarted) {
						GameData.mainMenuIndex--;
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

					if (!GameData.gameStarted) {
						this.saveMenuIndex++;
					}

					switch (this.saveMenuIndex) {

						// Guardar partida
						case 0:

							// Si se puede guardar

							if (this.game.canSave()) {

								GameData.saveRequested = true;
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

								GameData.loadRequested = true;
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

					if (!GameData.gameStarted) {
						this.saveMenuIndex--;
					}
				}

				break;

			// Si está en el menu de secciones.

			case 2:

				if (this.getGameAction(key) == Canvas.UP) {

					if (GameData.sectionsMenuIndex - 1 >= 0) {
						GameData.sectionsMenuIndex--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (GameData.sectionsMenuIndex + 1 < this.menuItems.size()) {
						GameData.sectionsMenuIndex++;
					}
				} else if (this.getGameAction(key) == Canvas.FIRE) {

					switch (GameData.sectionsMenuIndex) {

						case 0:
							GameData.currentScreen = 5;
							break;

						case 1:
							GameData.currentScreen = 6;
							break;

						case 2:
							GameData.currentScreen = 7;
							break;

						case 3:
							GameData.currentScreen = 8;
							break;

						case 4:
							GameData.currentScreen = 9;
							break;

						case 5:
							GameData.currentScreen = 10;
							break;

						default:
							break;
					}
				}

				break;

			// Si está en la pantalla de texto.

			case 3:

				if (this.getGameAction(key) == Canvas.UP) {

					if (GameData.scrollLine > 0) {
						GameData.scrollLine--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (GameData.totalLines - GameData.scrollLine > GameData.visibleLines) {
						GameData.scrollLine++;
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

									this.game.optionValue = this.game.optionValue == 0
											? 1 : 0;

									this.menuItems.removeElementAt(0);
									this.menuItems.addElement(
											GameData.optionLabel + ": "
													+ this.game.getOptionText());
									break;
							}

							break;
					}
				}

				break;

			// Si esta en una sección cargada en una pantalla.

			default:

				if (this.getGameAction(key) == Canvas.UP) {

					if (GameData.scrollLine > 0) {
						GameData.scrollLine--;
					}
				} else if (this.getGameAction(key) == Canvas.DOWN) {

					if (GameData.totalLines - GameData.scrollLine > GameData.visibleLines) {
						GameData.scrollLine++;
					}
				}

				break;
		}
	}

	public final void commandAction(
			Command c,
			Displayable d) {

		switch (GameData.currentScreen) {

			// Botones del menú principal

			case 0:

				// Select

				if (c == this.selectCommand) {

					if (!GameData.gameStarted) {
						GameData.mainMenuIndex++;
					}

					switch (GameData.mainMenuIndex) {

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
							GameData.currentScreen = 1;
							break;

						// Opciones.

						case 3:
							GameData.currentScreen = 4;
							break;

						// Menu de secciones.

						case 4:
							GameData.currentScreen = 2;
							break;

						// Pantalla de texto.

						case 5:
							GameData.currentScreen = 3;
							break;
					}

					if (!GameData.gameStarted) {
						GameData.mainMenuIndex--;
					}
				}

				// Exit

				else if (c == this.exitCommand) {
					this.game.exitGame();
				}

				break;

			// Botones del menú de guardado.

			case 1:

				// Select

				if (c == this.selectCommand) {

					if (!GameData.gameStarted) {
						this.saveMenuIndex++;
					}

					switch (this.saveMenuIndex) {

						// Guardar partida
						case 0:

							// Si se puede guardar

							if (this.game.canSave()) {

								GameData.saveRequested = true;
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

								GameData.loadRequested = true;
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

					if (!GameData.gameStarted) {
						this.saveMenuIndex--;
					}
				}

				// Back

				else if (c == this.backCommand) {
					GameData.currentScreen = 0;
				}

				break;

			// Botones del menu de secciones.

			case 2:

				// Select

				if (c == this.selectCommand) {

					switch (GameData.sectionsMenuIndex) {

						case 0:
							GameData.currentScreen = 5;
							break;

						case 1:
							GameData.currentScreen = 6;
							break;

						case 2:
							GameData.currentScreen = 7;
							break;

						case 3:
							GameData.currentScreen = 8;
							break;

						case 4:
							GameData.currentScreen = 9;
							break;

						case 5:
							GameData.currentScreen = 10;
							break;

						default:
							break;
					}
				}

				// Back

				else if (c == this.backCommand) {

					GameData.currentScreen = 0;
					GameData.sectionsMenuIndex = 0;
				}

				break;

			// Botones de la pantalla de texto.

			case 3:

				// Back

				if (c == this.backCommand) {

					GameData.currentScreen = 0;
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

									this.game.optionValue = this.game.optionValue == 0
											? 1 : 0;

									this.menuItems.removeElementAt(0);
									this.menuItems.addElement(
											GameData.optionLabel + ": "
													+ this.game.getOptionText());
									break;
							}

							break;
					}
				}

				// Accept

				else if (c == this.acceptCommand) {
					GameData.currentScreen = 0;

					if (this.game.appliedOptionValue == this.game.optionValue) {

						this.repaint();
					} else {

						this.game.storeOptions();
						this.game.restart();
					}
				}

				break;

			// Cualquier otra sección cargada en una pantalla

			default:

				// Back

				if (c == this.backCommand) {
					GameData.currentScreen = 2;
				}

				break;
		}
	}

	public final void updateLayout() {

		setFullScreenMode(false);

		GameData.screenWidth = getWidth();
		GameData.screenHeight = getHeight();
		GameData.lineWidth = GameData.getLineWidth();
		switch (GameData.layoutMode) {

			default:
				break;

			case 0:

				if (GameData.screenHeight < GameData.getTextAreaHeight()) {

					GameData.visibleLines = (GameData.screenHeight / GameData.font.getHeight()) - 2;

				} else {

					GameData.visibleLines = (GameData.getTextAreaHeight() / GameData.font.getHeight()) - 2;
				}

				break;

			case 1:

				GameData.visibleLines = (GameData.screenHeight < GameData.getTextAreaHeight()
						? GameData.screenHeight
						: GameData.getTextAreaHeight())
						/ GameData.font.getHeight() - 1;

				break;
		}
	}
}
