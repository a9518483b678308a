/*
 * Runs an XML-scripted point-and-click game on its own thread: run() loads a phase file into trees
 * of slides, conversations and maps, then loops every 20 ms polling keys, running queued
 * consequences and repainting when needsRepaint is set. The mode field picks the behaviour (0
 * slides, 1 scene, 3 conversation, 4 map, -1 load the next phase). paintScreen notices a change
 * against lastMode and calls switchMode, which dismantles the old mode's layers and lays out text
 * for the new one before it is painted. Option menus, item use and scripts push Consequence
 * objects into queue, and processCommand runs the first one per tick unless blocked is set,
 * changing the world trees, the inventory or the mode. Layout values shared by the painters live
 * in static fields of GameResources, and each mode rewrites them, so every painter depends on its
 * mode's set-up having run first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every mutable field below is read and written by the loop thread, and the loop body holds this
 * object's monitor while a tick runs.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Owning midlet, used for saved data, alerts, the pause menu, the results list and exit;
     * clear() drops it when the loop ends.
     */
    private Entre2Almas midlet;
    public Thread gameThread;

    /**
     * Holds the sprites of the scene or map on screen; enterScene/enterMap append them and
     * leaveScene/leaveMap remove them, so each enter must be matched by a leave before the next
     * mode's layers are added.
     */
    private LayerManager layers;
    /**
     * Open only while a phase file is parsed; loadPhase releases it, except when a save is being
     * restored, where run() releases it after reading the saved ints.
     */
    public XmlReader xmlReader;

    /**
     * Walk grid with one cell per cellWidth x cellHeight pixels of the game area; updateCollisions
     * fills walkable, and findPath fills path and pathLength.
     */
    public PathFinder collisionMap;
    /**
     * True while walkPath moves the walker one path cell per tick.
     */
    private boolean walking;
    /**
     * Facing chosen by walkPath: 0 moving down, 1 moving up, 2 moving left (mirrored), 3 moving
     * right; kept so the sheet is only reloaded when the direction changes.
     */
    private int walkDirection;
    /**
     * Index of the next cell of collisionMap.path; after a walk it is left at the last cell, which
     * enterScene uses to put the walker back.
     */
    private int pathIndex;

    /**
     * WorldEntity maps keyed by the id of their Mapa element; phaseId is the key of the one in
     * play.
     */
    public AvlTree phases;
    public int phaseId;

    /**
     * Pixel size of one walk-grid cell; both are 2, so a game area 176 pixels wide gives 88
     * columns.
     */
    private int cellWidth, cellHeight;

    /**
     * Current ActorSprite, taken from the current map's getActionSet; sceneName remembers which
     * scene the walk grid was last computed for.
     */
    public ActorSprite scene;
    private StringBuffer sceneName;

    /**
     * Reused for the phase title animation, the slides and the conversation partner, and in scene
     * mode as the holder whose image is swapped for each inventory item.
     */
    private Sprite frameSprite;
    /**
     * Player character in scenes; in conversations it shows the player's face sheet instead.
     */
    private Sprite walkerSprite;
    /**
     * Pointer moved by the arrow keys; its frame is flipped with nextFrame every time holding
     * changes, so the frame shows the hover state.
     */
    private Sprite cursorSprite;
    /**
     * Copy of the scene sprite at frame stateA, layered between the pose 1 and pose 0 items.
     */
    private Sprite itemSprite;
    /**
     * Copy of the scene sprite at frame stateB, used only as the mask that updateCollisions
     * probes.
     */
    private Sprite pointerSprite;

    /**
     * GameSprite entries added by commands 2 and 37; inventoryIndex is the one shown in the strip.
     */
    private Vector inventory;
    private boolean inventoryOpen;
    private int inventoryIndex;

    /**
     * Current target of the option menu, whose concrete type depends on the mode: a GameSprite in
     * scenes and the inventory, a SpriteGroup on the map, an OptionGroup in conversations; each
     * use casts it to the type of its mode.
     */
    private EntryList selected;
    /**
     * choosing means an option menu or conversation choice is open; holding means the cursor is
     * over a hotspot, named by selected.
     */
    private boolean choosing, holding;
    /**
     * Layout sizes shared by the static painters, computed once in the constructor.
     */
    private static int boxWidth, lineHeight, panelWidth, panelHeight;
    private static int dialogWidth, dialogHeight;
    /**
     * Row in the option panel in scenes and on the map, but an index into the OptionGroup entries
     * in conversations.
     */
    private int optionIndex;
    /**
     * True while a message box from command 1 is shown; FIRE closes it and releases the queue.
     */
    private boolean dialogOpen;

    /**
     * Slides keyed by Video id; videoIndex picks the one shown in mode 0.
     */
    private AvlTree slides;
    private int videoIndex;
    /**
     * OptionGroup trees keyed by Conversacion id; conversationIndex picks the one mode 3 opens.
     */
    private AvlTree conversations;
    private int conversationIndex;
    /**
     * Item that was selected when a conversation began; switchMode parks it here while selected
     * holds the OptionGroup, and endDialog puts it back.
     */
    private GameSprite pendingItem;
    /**
     * Conversation filter: only entries whose key is exactly matchLength characters long and,
     * above length 1, begins with typedPrefix are offered.
     */
    private int matchLength;
    private StringBuffer typedPrefix;
    /**
     * True while the partner is speaking (command 9): the line is drawn in the group colour, and
     * blink animates the partner instead of the walker.
     */
    private boolean showingAlt;

    /**
     * Whether any key was down on the previous tick; presses meant to act once require it to be
     * false, so holding FIRE does not repeat.
     */
    private boolean wasKeyDown;
    private StringBuffer phaseTitle;
    /**
     * Grows by 20 per tick and drives the timed effects through modulo tests.
     */
    private int frameCounter;
    /**
     * blocked pauses the command queue until the player dismisses the current text or the walk
     * ends; needsRepaint asks the loop to call paintScreen this tick.
     */
    private boolean drawingTitle, blocked, needsRepaint;

    /**
     * Set by keyPressed for negative key codes; resetLayout clears it.
     */
    private boolean backPressed;
    /**
     * Rectangle of the Menu button at the bottom right; cursor moves keep clear of it.
     */
    private int menuX, menuY, menuButtonWidth, menuButtonHeight;

    /**
     * usingItem is set by command 5, so the next FIRE on a target calls useItem; finishingUse
     * makes processCommand end the use once the resulting commands have drained.
     */
    private boolean usingItem, finishingUse;
    private GameSprite itemInUse;
    /**
     * Set to leave the loop; run() then calls clear().
     */
    public boolean finished;
    /**
     * Character offset of the scrolling prompt; negative values hold the text still at its start,
     * so -6 is a pause before scrolling begins.
     */
    public int scrollOffset;
    public int textAreaWidth;
    /**
     * How many prompt characters fit beside the Menu button at letterWidth each.
     */
    public int charsPerLine;
    /**
     * phaseNumber selects the Fase file; mode is the requested mode and lastMode the one
     * paintScreen last set up.
     */
    public int phaseNumber, mode, lastMode;
    /**
     * Pending Consequence objects, run from the front by processCommand.
     */
    public Vector queue;

    /**
     * Fills the layout statics and the sprite objects from the canvas size; it has to run before
     * start(), since run() and the painters read these values.
     */
    public MainCanvas(Entre2Almas midlet) {
        // Key-event suppression is on: game keys are seen only by polling getKeyStates, so
        // keyPressed receives just the other keys.
        super(true);
        this.midlet = midlet;
        this.layers = new LayerManager();
        this.inventory = new Vector();
        this.phases = new AvlTree();
        this.phaseId = 0;

        setFullScreenMode(true);

        this.slides = new AvlTree();
        this.conversations = new AvlTree();

        // offsetX/Y keep the whole canvas size, and spriteX/Y the top-left of the centred game
        // area; a canvas 240 wide with an area 176 wide gives spriteX = 120 - 88 = 32.
        GameResources.offsetX = getWidth();
        GameResources.offsetY = getHeight();
        GameResources.spriteX = (GameResources.offsetX / 2) - (GameResources.getScreenWidth() / 2);
        GameResources.spriteY = (GameResources.offsetY / 2) - (GameResources.getScreenHeight() / 2);
        // loadSprite stores a sheet and a frame size in GameResources, and the Sprite built on the
        // next line reads them, so the two calls have to stay together.
        GameResources.loadSprite(GameResources.subtitleText);
        this.cursorSprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        this.cursorSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.subtitleText));
        // The cursor starts at the centre of the game area.
        this.cursorSprite.setPosition(GameResources.spriteX + (GameResources.getScreenWidth() / 2), GameResources.spriteY + (GameResources.getScreenHeight() / 2));
        GameResources.loadSprite(GameResources.thirdText);
        this.walkerSprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        this.walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.thirdText));
        Font activeFont;
        // Inventory strip height and font follow screenMode: 42 pixels with the small font for
        // mode 0, 66 with the bold font otherwise.
        if (GameResources.screenMode == 0) {
            lineHeight = 42;
            activeFont = GameResources.smallFont;
        } else {
            lineHeight = 66;
            activeFont = GameResources.boldFont;
        }

        // The option panel is as wide as eight 'a' glyphs of the active font.
        panelWidth = activeFont.charWidth('a') * 8;
        this.cellWidth = 2;
        this.cellHeight = 2;
        // The offset terms cancel out, leaving the screen width minus panelWidth, so the inventory
        // strip stops where the option panel starts.
        boxWidth = GameResources.offsetX - panelWidth - GameResources.spriteX - (GameResources.offsetX - GameResources.spriteX - GameResources.getScreenWidth());
        // Message box: 80% of the game width, and 90% of the height left above the bottom text
        // line and the inventory strip.
        dialogWidth = (GameResources.getScreenWidth() * 80) / 100;
        dialogHeight = ((GameResources.getScreenHeight() - GameResources.getLineHeight() - lineHeight) * 90) / 100;
        this.wasKeyDown = false;
        this.holding = false;
        this.choosing = false;
        this.optionIndex = 0;
        this.inventoryOpen = false;
        this.inventoryIndex = 0;
        this.conversationIndex = 0;
        this.matchLength = 1;
        this.typedPrefix = new StringBuffer();
        this.showingAlt = false;
        this.dialogOpen = false;
        this.drawingTitle = false;
        this.queue = new Vector();
        this.blocked = false;
        this.frameCounter = 0;
        this.pathIndex = 0;
        this.walkDirection = 0;
        this.usingItem = false;
        this.finishingUse = false;
        // With drawPrompt stepping every 80 frameCounter units, -6 gives six steps of four ticks
        // each before a long prompt starts to move.
        this.scrollOffset = -6;
        this.sceneName = new StringBuffer();
        this.sceneName.append("");
        // -1 differs from every real mode, so the first paint of any mode goes through switchMode.
        this.lastMode = -1;
        this.phaseNumber = 1;
        this.phaseTitle = new StringBuffer();
        this.videoIndex = 0;
        this.mode = 0;
        // The first tick paints even without input.
        this.needsRepaint = true;
        this.backPressed = false;
        // The Menu button sits flush with the right and bottom edges of the game area, one text
        // line high and two pixels wider than its label.
        this.menuX = GameResources.spriteX + GameResources.getScreenWidth() - GameResources.boldFont.stringWidth("Menu") - 2;
        this.menuY = GameResources.spriteY + GameResources.getScreenHeight() - GameResources.getLineHeight();
        this.menuButtonWidth = GameResources.boldFont.stringWidth("Menu") + 2;
        this.menuButtonHeight = GameResources.getLineHeight();
        // The prompt area is the game width left of the Menu button; for example 176 - 40 = 136
        // pixels at a letterWidth of 6 gives 22 characters.
        this.textAreaWidth = GameResources.getScreenWidth() - menuButtonWidth;
        this.charsPerLine = textAreaWidth / GameResources.letterWidth;
    }

    /**
     * Each call starts a new thread running run(); gameThread keeps the latest one.
     */
    public final void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Game thread body: builds the walk grid, loads the phase (restoring saved state if
     * requested), then ticks until finished is set. Any exception ends the loop, reports itself
     * through an alert, and skips clear().
     */
    public final void run() {
        try {
            Graphics g = getGraphics();
            // Grid size comes from the game area; 176x208 pixels at 2x2 gives 88x104 cells.
            int cellsX = GameResources.getScreenWidth() / cellWidth;
            int cellsY = GameResources.getScreenHeight() / cellHeight;
            collisionMap = new PathFinder(cellsX, cellsY);
            ByteArrayInputStream byteInputStream = null;
            DataInputStream dataInputStream = null;
            // The phase number is read before loadPhase because it chooses which Fase file is
            // parsed.
            if (GameResources.loadRequested) {
                byte[] buffer = midlet.loadSavedData();
                byteInputStream = new ByteArrayInputStream(buffer);
                dataInputStream = new DataInputStream(byteInputStream);

                phaseNumber = dataInputStream.readInt();
            }
            loadPhase(g);
            if (GameResources.loadRequested) {
                // The remaining saved ints follow a fixed order that the save side must match:
                // current map id, that map's slot, its stage's actorIndex, then mode.
                phaseId = dataInputStream.readInt();
                ((WorldEntity) phases.find(phaseId).item).slot = dataInputStream.readInt();
                ((WorldEntity) phases.find(phaseId).item).getStage().actorIndex = dataInputStream.readInt();
                mode = dataInputStream.readInt();
                // Both streams wrap the same in-memory buffer and are done with once the ints are
                // read.
                byteInputStream.close();
                dataInputStream.close();
                // loadPhase skips choosing the scene during a restore, since the slot and actor
                // read above decide it.
                scene = ((WorldEntity) phases.find(phaseId).item).getActionSet();
                // If loadResults leaves nothing in the queue, the restore ends here; otherwise
                // processCommand clears loadRequested when the queue drains.
                midlet.loadResults();
                if (queue.size() == 0) {
                    GameResources.loadRequested = false;
                }

                xmlReader = null;
                System.gc();
            }
            this.finished = false;
            // The tick runs inside synchronized(this) because processKeys calls wait() on this
            // object while the pause menu is up, and wait needs the monitor.
            while (!finished) {
                synchronized (this) {
                    // A pending save paints the saving image and saves before the tick goes on.
                    if (GameResources.saveRequested) {
                        paintLoading(g);
                    }
                    System.gc();
                    processKeys();
                    // Scene mode animates items and advances any walk before running a command;
                    // modes 0 and -1 do nothing here, since keys and paintScreen drive them.
                    switch (mode) {
                        case 1:
                            animate();
                            if (walking) {
                                walkPath();
                            }
                            // One command per tick, and none while blocked waits for the player or
                            // a walk.
                            if (queue.size() > 0 && !blocked) {
                                processCommand();
                            }
                            break;
                        case 3:
                            if (queue.size() > 0 && !blocked) {
                                processCommand();
                            }
                            // When a conversation's commands have drained and nothing waits for
                            // FIRE, the choice arrows come back and the text narrows between them:
                            // it starts 32% of the walker width in from the left and is 60% of
                            // that width narrower overall.
                            if (queue.size() == 0 && !blocked && !choosing) {
                                choosing = true;
                                GameResources.textLeft = GameResources.spriteX + (walkerSprite.getWidth() * 32) / 100;
                                GameResources.lineWidth = GameResources.getScreenWidth() - (walkerSprite.getWidth() * 60) / 100;
                                needsRepaint = true;
                            }
                            blink();
                            break;
                        case 4:
                            if (queue.size() > 0 && !blocked) {
                                processCommand();
                            }
                            break;
                        default:
                            break;
                    }
                    if (needsRepaint) {
                        paintScreen(g);
                    }
                    // frameCounter grows by 20 per 20 ms tick and wraps once past 20000, so a test
                    // such as frameCounter % 80 == 0 is true on every fourth tick.
                    frameCounter += 20;
                    if (frameCounter > 20000) {
                        frameCounter = 0;
                    }
                    Thread.sleep(20L);
                }
            }
            clear();
        } catch (InterruptedException e) {
            // Each failure is printed, shown as an error alert, and ends the thread for good.
            System.err.println("Problemas con el Thread\n" + e);
            midlet.showAlert("Ejecucion::run::Problemas con el Thread\n" + e, AlertType.ERROR);
            e.printStackTrace();
        } catch (NullPointerException npe) {
            System.err.println("Ejecucion::run::Problemas con un null\n" + npe);
            midlet.showAlert("Ejecucion::run::Problemas con un null\n" + npe, AlertType.ERROR);
            npe.printStackTrace();
        } catch (ScriptException xe) {
            System.err.println("Problemas con el XML\n" + xe);
            midlet.showAlert("Ejecucion::run::Problemas con el XML\n" + xe, AlertType.ERROR);
            xe.printStackTrace();
        } catch (IOException ioe) {
            System.err.println("Problemas de entrada/salida\n" + ioe);
            midlet.showAlert("Ejecucion::run::Problemas de entrada/salida\n" + ioe, AlertType.ERROR);
            ioe.printStackTrace();
        } catch (Exception e) {
            System.err.println("Problemas desconocido\n" + e);
            midlet.showAlert("Ejecucion::run::Problemas desconocido\n" + e, AlertType.ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Key codes below zero fall outside the standard MIDP key codes; they request the pause menu
     * on the next tick.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode < 0) {
            backPressed = true;
        }
    }

    /**
     * Reads the polled key state once per tick and applies it to the current mode. Presses meant
     * to act once also require wasKeyDown to be false, while cursor moves repeat on every tick a
     * key is held.
     */
    private void processKeys() throws InterruptedException {
        int keyState = getKeyStates();
        if (backPressed) {
            // soft keys open the menu
            keyState = GameCanvas.GAME_D_PRESSED;
        }
        switch (mode) {
            case 0:
                // Scroll limit: DOWN works while more than visibleLines rows lie below scrollLine,
                // so with 10 rows and 4 visible, scrollLine stops at 6.
                if ((keyState & GameCanvas.UP_PRESSED) != 0 && GameResources.scrollLine > 0 && !wasKeyDown) {
                    GameResources.scrollLine--;
                } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0 && GameResources.totalLines - GameResources.scrollLine > GameResources.visibleLines && !wasKeyDown) {
                    GameResources.scrollLine++;
                } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown) {
                    // FIRE shows the slide's next frame until the last one, whose count
                    // parseFrameCount reads from the sprite info; on the last frame it switches to
                    // the slide's successor mode and releases the queue held by command 4.
                    Node currentSlide = (Node) slides.find(videoIndex).item;
                    if (frameSprite.getFrame() != GameResources.parseFrameCount(currentSlide.label) - 1) {
                        frameSprite.nextFrame();
                        GameResources.scrollLine = 0;
                    } else {
                        mode = currentSlide.kind;
                        blocked = false;
                    }
                }
                break;
            case 1:
                if (!choosing && !inventoryOpen && !dialogOpen) {
                    if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                        // Each held tick moves the cursor 2 + screenMode pixels, clamped to the
                        // game area.
                        cursorSprite.setPosition(cursorSprite.getX(), Math.max(GameResources.spriteY, cursorSprite.getY() - 2 - GameResources.screenMode));
                        needsRepaint = true;
                    } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
                        int limitY;
                        // If the cursor overlaps the Menu button's column, its lowest position is
                        // raised by the button height so it cannot cover the button.
                        if (cursorSprite.getX() + cursorSprite.getWidth() > menuX) {
                            limitY = GameResources.spriteY + GameResources.getScreenHeight() - cursorSprite.getHeight() - menuButtonHeight;
                        } else {
                            limitY = GameResources.spriteY + GameResources.getScreenHeight() - cursorSprite.getHeight();
                        }
                        cursorSprite.setPosition(cursorSprite.getX(), Math.min(limitY, cursorSprite.getY() + 2 + GameResources.screenMode));
                        needsRepaint = true;
                    } else if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
                        cursorSprite.setPosition(Math.max(GameResources.spriteX, cursorSprite.getX() - 2 - GameResources.screenMode), cursorSprite.getY());
                        needsRepaint = true;
                    } else if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
                        int limitX;
                        // Same rule for the right edge when the cursor is level with the button's
                        // row.
                        if (cursorSprite.getY() + cursorSprite.getHeight() > menuY) {
                            limitX = GameResources.spriteX + GameResources.getScreenWidth() - cursorSprite.getWidth() - menuButtonWidth;
                        } else {
                            limitX = GameResources.spriteX + GameResources.getScreenWidth() - cursorSprite.getWidth();
                        }
                        cursorSprite.setPosition(Math.min(limitX, cursorSprite.getX() + 2 + GameResources.screenMode), cursorSprite.getY());
                        needsRepaint = true;
                    } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown) {
                        // FIRE over a hotspot either applies the item in use to it or opens its
                        // option menu; anywhere else it plans a walk to the cursor.
                        if (holding) {
                            if (usingItem) {
                                useItem();
                                finishingUse = true;
                            } else if (selected != null && !blocked) {
                                choosing = true;
                            }
                        } else if (moveTowardTarget()) {
                            walking = true;
                        }
                    } else if ((keyState & GameCanvas.GAME_C_PRESSED) != 0 && !wasKeyDown) {
                        // Opening the inventory drops any hover, flipping the cursor frame back
                        // and restarting the prompt scroll.
                        inventoryOpen = true;
                        if (holding) {
                            holding = false;
                            scrollOffset = -6;
                            cursorSprite.nextFrame();
                            selected = null;
                        }
                    }
                    // Hover is rechecked only while the queue is idle and a key was already down,
                    // that is while the cursor is being moved; each change of holding flips the
                    // cursor frame once, so the frame keeps matching the state.
                    if (queue.size() == 0) {
                        if (!holding && !inventoryOpen && !choosing && wasKeyDown) {
                            if (findCollision()) {
                                holding = true;
                                cursorSprite.nextFrame();
                            }
                        } else if (holding && !inventoryOpen && !choosing && wasKeyDown && !findCollision()) {
                            holding = false;
                            scrollOffset = -6;
                            selected = null;
                            System.gc();
                            cursorSprite.nextFrame();
                        }
                    }
                } else if (choosing) {
                    // Up and down wrap over GameResources.selectedIndex rows, the count of enabled
                    // entries from the last paintOptions; with 3 rows, UP from row 0 goes to row
                    // 2.
                    if ((keyState & GameCanvas.UP_PRESSED) != 0 && !wasKeyDown) {
                        if (optionIndex > 0) {
                            optionIndex--;
                        } else {
                            optionIndex = GameResources.selectedIndex - 1;
                        }
                    } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0 && !wasKeyDown) {
                        if (optionIndex < GameResources.selectedIndex - 1) {
                            optionIndex++;
                        } else {
                            optionIndex = 0;
                        }
                    } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown) {
                        // The menu closes before runSelectedOption queues the chosen entry's
                        // consequences.
                        choosing = false;
                        runSelectedOption();
                    }
                } else if (dialogOpen) {
                    if ((keyState & GameCanvas.UP_PRESSED) != 0 && GameResources.scrollLine > 0 && !wasKeyDown) {
                        GameResources.scrollLine--;
                    } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0 && GameResources.totalLines - GameResources.scrollLine > GameResources.visibleLines && !wasKeyDown) {
                        GameResources.scrollLine++;
                    } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown) {
                        // Closing the message box releases the queue held by command 1.
                        dialogOpen = false;
                        blocked = false;
                        GameResources.scrollLine = 0;
                    }
                } else if (inventoryOpen) {
                    if ((keyState & GameCanvas.LEFT_PRESSED) != 0 && !wasKeyDown) {
                        // Left and right wrap through the inventory; with 3 items, LEFT from 0
                        // gives 3 - 1 = 2, and RIGHT from 2 gives 0.
                        if (inventory.size() > 1) {
                            inventoryIndex = (inventoryIndex > 0 ? inventoryIndex : inventory.size()) - 1;
                            scrollOffset = -6;
                        }
                    } else if ((keyState & GameCanvas.RIGHT_PRESSED) != 0 && !wasKeyDown) {
                        if (inventory.size() > 1) {
                            inventoryIndex = inventoryIndex < inventory.size() - 1 ? inventoryIndex + 1 : 0;
                            scrollOffset = -6;
                        }
                    } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown) {
                        // FIRE applies the item in use to the shown item, or opens the shown
                        // item's menu; paintInventory has already made the shown item selected.
                        if (usingItem) {
                            useItem();
                            finishingUse = true;
                        } else if (inventory.size() != 0) {
                            choosing = true;
                        }
                    } else if ((keyState & GameCanvas.GAME_C_PRESSED) != 0 && !wasKeyDown) {
                        // Closing the inventory resets it to the first item.
                        inventoryOpen = false;
                        inventoryIndex = 0;
                        scrollOffset = -6;
                    }
                }
                break;
            case 3:
                // selected holds the conversation's OptionGroup while in mode 3.
                OptionGroup baseList = (OptionGroup) selected;
                if ((keyState & GameCanvas.UP_PRESSED) != 0 && GameResources.scrollLine > 0 && !wasKeyDown) {
                    GameResources.scrollLine--;
                } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0 && GameResources.totalLines - GameResources.scrollLine > GameResources.visibleLines && !wasKeyDown) {
                    GameResources.scrollLine++;
                } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown) {
                    // FIRE with the choice open says the shown line: the arrows go away, the text
                    // takes the full width, and blocked holds the queued consequences until the
                    // next FIRE. In the other case FIRE resets the speaker's frame and releases
                    // the queue.
                    GameResources.scrollLine = 0;
                    if (choosing) {
                        choosing = false;
                        GameResources.textLeft = GameResources.spriteX;
                        GameResources.lineWidth = GameResources.getScreenWidth();
                        blocked = true;
                        runSelectedOption();
                    } else {
                        resetFrame();
                        if (showingAlt) {
                            showingAlt = false;
                        }
                        if (blocked) {
                            blocked = false;
                        }
                    }
                } else if ((keyState & GameCanvas.LEFT_PRESSED) != 0 && !wasKeyDown && choosing) {
                    // LEFT steps back with wraparound, so from entry 0 of 5 it tries entry 4
                    // first.
                    if (baseList.entries.length != 0) {
                        optionIndex = (optionIndex > 0 ? optionIndex : baseList.entries.length) - 1;
                        // step back to the previous enabled option that continues the typed prefix
                        boolean foundMatch = false;
                        while (!foundMatch) {
                            if (baseList.entries[optionIndex] != null
                                    && baseList.entries[optionIndex].key.length() == matchLength
                                    && (matchLength == 1 || baseList.entries[optionIndex].key.substring(0, matchLength - 1).equals(typedPrefix.toString()))
                                    && selected.isEnabled(optionIndex)) {
                                foundMatch = true;
                            } else {
                                optionIndex = (optionIndex > 0 ? optionIndex : baseList.entries.length) - 1;
                            }
                        }
                        GameResources.scrollLine = 0;
                    }
                } else if ((keyState & GameCanvas.RIGHT_PRESSED) != 0 && !wasKeyDown && choosing && baseList.entries.length != 0) {
                    // RIGHT only steps forward; paintConversation then moves further forward to
                    // the next entry that passes the filter.
                    optionIndex = optionIndex < baseList.entries.length - 1 ? optionIndex + 1 : 0;
                    GameResources.scrollLine = 0;
                }
                break;
            case 4:
                // Map mode moves the cursor exactly as scene mode does, but hover tests the
                // places' sprites, and FIRE only opens the hovered place's menu.
                if (!choosing && !dialogOpen) {
                    if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                        cursorSprite.setPosition(cursorSprite.getX(), Math.max(GameResources.spriteY, cursorSprite.getY() - 2 - GameResources.screenMode));
                        needsRepaint = true;
                    } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
                        int limitY;
                        if (cursorSprite.getX() + cursorSprite.getWidth() > menuX) {
                            limitY = GameResources.spriteY + GameResources.getScreenHeight() - cursorSprite.getHeight() - menuButtonHeight;
                        } else {
                            limitY = GameResources.spriteY + GameResources.getScreenHeight() - cursorSprite.getHeight();
                        }
                        cursorSprite.setPosition(cursorSprite.getX(), Math.min(limitY, cursorSprite.getY() + 2 + GameResources.screenMode));
                        needsRepaint = true;
                    } else if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
                        cursorSprite.setPosition(Math.max(GameResources.spriteX, cursorSprite.getX() - 2 - GameResources.screenMode), cursorSprite.getY());
                        needsRepaint = true;
                    } else if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
                        int limitX;
                        if (cursorSprite.getY() + cursorSprite.getHeight() > menuY) {
                            limitX = GameResources.spriteX + GameResources.getScreenWidth() - cursorSprite.getWidth() - menuButtonWidth;
                        } else {
                            limitX = GameResources.spriteX + GameResources.getScreenWidth() - cursorSprite.getWidth();
                        }
                        cursorSprite.setPosition(Math.min(limitX, cursorSprite.getX() + 2 + GameResources.screenMode), cursorSprite.getY());
                        needsRepaint = true;
                    } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown && holding && selected != null) {
                        choosing = true;
                    }
                    if (!holding && !inventoryOpen && !choosing && wasKeyDown) {
                        // The hover test also stores the hit place in selected.
                        if (walkerIsInRange()) {
                            holding = true;
                            cursorSprite.nextFrame();
                        }
                    } else if (holding && !inventoryOpen && !choosing && wasKeyDown && !walkerIsInRange()) {
                        holding = false;
                        scrollOffset = -6;
                        selected = null;
                        System.gc();
                        cursorSprite.nextFrame();
                    }
                } else if (choosing) {
                    if ((keyState & GameCanvas.UP_PRESSED) != 0 && !wasKeyDown) {
                        if (optionIndex > 0) {
                            optionIndex--;
                        } else {
                            optionIndex = GameResources.selectedIndex - 1;
                        }
                    } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0 && !wasKeyDown) {
                        if (optionIndex < GameResources.selectedIndex - 1) {
                            optionIndex++;
                        } else {
                            optionIndex = 0;
                        }
                    } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown) {
                        choosing = false;
                        runSelectedOption();
                    }
                } else if (dialogOpen) {
                    if ((keyState & GameCanvas.UP_PRESSED) != 0 && GameResources.scrollLine > 0 && !wasKeyDown) {
                        GameResources.scrollLine--;
                    } else if ((keyState & GameCanvas.DOWN_PRESSED) != 0 && GameResources.totalLines - GameResources.scrollLine > GameResources.visibleLines && !wasKeyDown) {
                        GameResources.scrollLine++;
                    } else if ((keyState & GameCanvas.FIRE_PRESSED) != 0 && !wasKeyDown) {
                        dialogOpen = false;
                        blocked = false;
                        GameResources.scrollLine = 0;
                    }
                }
                break;
            default:
                break;
        }
        // The menu key shows the midlet's menu and parks this thread in wait() until it is
        // notified.
        if ((keyState & GameCanvas.GAME_D_PRESSED) != 0) {
            midlet.showMenu();
            wait();
        }

        // A new press requests one repaint; wasKeyDown then stays true until a tick sees no key at
        // all.
        if (keyState != 0) {
            if (!wasKeyDown) {
                needsRepaint = true;
            }
            wasKeyDown = true;
        } else {
            wasKeyDown = false;
        }
    }

    /**
     * Draws one frame. While a phase loads it paints the title animation; while a load or save is
     * pending it only flushes. Otherwise it clears needsRepaint, then either lets switchMode set
     * up a changed mode (painted on the next tick) or paints the current mode, and adds the Menu
     * button.
     */
    private void paintScreen(Graphics g) throws ScriptException, IOException {
        if (drawingTitle) {
            // Each call advances the title frame, so the repeated calls from loadPhase animate it
            // as progress.
            frameSprite.paint(g);
            frameSprite.nextFrame();
            Font oldFont = g.getFont();
            g.setFont(GameResources.smallFont);
            // The phase title is centred on the whole canvas; screenMode 1 puts the word Fase
            // before the number.
            if (GameResources.screenMode == 0) {
                g.drawString(phaseNumber + ": " + phaseTitle, (GameResources.offsetX - GameResources.smallFont.stringWidth(phaseNumber + ": " + phaseTitle.toString())) / 2, GameResources.spriteY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("Fase " + phaseNumber + ": " + phaseTitle, (GameResources.offsetX - GameResources.smallFont.stringWidth("Fase " + phaseNumber + ": " + phaseTitle.toString())) / 2, GameResources.spriteY, Graphics.TOP | Graphics.LEFT);
            }
            g.setFont(oldFont);
        } else if (!GameResources.loadRequested && !GameResources.saveRequested) {
            // Cleared before painting so that painters such as drawPrompt can request another
            // frame.
            needsRepaint = false;
            switch (mode) {
                // Mode -1, set by command 19, loads the next phase from inside the paint.
                case -1:
                    loadPhase(g);
                    break;
                case 0:
                    if (lastMode != 0) {
                        switchMode(g, 0);
                    } else {
                        paintDialog(g);
                    }
                    break;
                case 1:
                    if (lastMode != 1) {
                        switchMode(g, 1);
                    } else {
                        paintMain(g);
                    }
                    break;
                case 3:
                    if (lastMode != 3) {
                        switchMode(g, 3);
                    } else {
                        paintConversation(g);
                    }
                    break;
                case 4:
                    if (lastMode != 4) {
                        switchMode(g, 4);
                    } else {
                        paintMap(g);
                    }
                    break;
                default:
                    break;
            }
            // The Menu button is drawn once some mode has been set up.
            if (lastMode != -1) {
                paintMenuButton(g);
            }
        }
        // Flushes on every path, including the title and pending load or save paths.
        flushGraphics();
    }

    /**
     * Parses /Fase<phaseNumber>.xml into slides, conversations and phases while animating the
     * title. Expected order: Logica, then Fase with the title in attribute 1, parteJuego with the
     * start mode, apaActiva with the string group, then Videos, Conversaciones and Mapas blocks in
     * any order. Event 2 is a start tag and 3 an end tag, as the loops that stop on 3 show.
     */
    private void loadPhase(Graphics g) throws ScriptException, IOException {
        GameResources.loadSprite(GameResources.captionText);
        frameSprite = null;
        frameSprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        frameSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.captionText));
        frameSprite.setPosition(GameResources.spriteX, GameResources.spriteY);
        g.setColor(0);
        g.fillRect(0, 0, GameResources.offsetX, GameResources.offsetY);
        // drawingTitle makes paintScreen paint the title; imageCount caps the progress repaints,
        // with slides repainting until the count reaches 3 and conversations until it reaches 4,
        // plus one repaint after each Mapas block.
        drawingTitle = true;
        int imageCount = 0;
        paintScreen(g);
        imageCount++;
        this.xmlReader = new XmlReader();
        InputStreamReader phaseReader = new InputStreamReader(getClass().getResourceAsStream("/Fase" + phaseNumber + ".xml"));
        xmlReader.open(phaseReader);
        xmlReader.next();
        xmlReader.expect(2, null, "Logica");
        xmlReader.next();
        xmlReader.expect(2, null, "Fase");
        phaseTitle.delete(0, phaseTitle.length());
        phaseTitle.append(xmlReader.attribute(1));
        xmlReader.next();
        xmlReader.expect(2, null, "parteJuego");
        // The start mode comes from typeFromName, so juego gives 1.
        mode = typeFromName(xmlReader.text());
        xmlReader.expect(3, null, "parteJuego");
        xmlReader.next();
        xmlReader.expect(2, null, "apaActiva");
        int groupId = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "apaActiva");
        // The string group is loaded before the walker is rebuilt from thirdText, the same pair of
        // steps command 36 performs.
        GameResources.loadStringGroup(groupId);
        GameResources.loadSprite(GameResources.thirdText);
        walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.thirdText));
        // Blocks are read until the Fase end tag.
        while (xmlReader.next() != 3) {
            if (xmlReader.tagName.equals("Videos")) {
                xmlReader.expect(2, null, "Videos");
                while (xmlReader.next() != 3) {
                    xmlReader.expect(2, null, "Video");
                    loadVideo();
                    System.gc();
                    if (imageCount < 3) {
                        paintScreen(g);
                        imageCount++;
                    }
                }
                xmlReader.expect(3, null, "Videos");
            } else if (xmlReader.tagName.equals("Conversaciones")) {
                xmlReader.expect(2, null, "Conversaciones");
                while (xmlReader.next() != 3) {
                    xmlReader.expect(2, null, "Conversacion");
                    loadConversation();
                    System.gc();
                    if (imageCount < 4) {
                        paintScreen(g);
                        imageCount++;
                    }
                }
                xmlReader.expect(3, null, "Conversaciones");
            } else if (xmlReader.tagName.equals("Mapas")) {
                xmlReader.expect(2, null, "Mapas");
                while (xmlReader.next() != 3) {
                    xmlReader.expect(2, null, "Mapa");
                    loadMap();
                    System.gc();
                }
                xmlReader.expect(3, null, "Mapas");
                paintScreen(g);
            }
        }
        xmlReader.expect(3, null, "Fase");
        phaseReader.close();
        drawingTitle = false;
        // A key still held from before loading counts as already seen, so it does not act as a
        // fresh press.
        wasKeyDown = true;
        // On a new game the scene comes from the current map's getActionSet; during a restore
        // run() picks it after reading the saved slot and actor.
        if (!GameResources.loadRequested) {
            xmlReader = null;
            System.gc();
            scene = ((WorldEntity) phases.find(phaseId).item).getActionSet();
        }
        needsRepaint = true;
    }

    /**
     * Reads one Video: its id attribute, sigParte naming the mode to enter after the last frame,
     * the vinyetas sprite info and an optional texto list. paintDialog shows the text at the
     * slide's current frame index, so the list lines up with the frames.
     */
    private void loadVideo() throws ScriptException, IOException {
        Vector textList = new Vector();
        int id = Integer.parseInt(xmlReader.attribute(0));
        xmlReader.next();
        xmlReader.expect(2, null, "sigParte");
        int successor = typeFromName(xmlReader.text());
        xmlReader.expect(3, null, "sigParte");
        xmlReader.next();
        xmlReader.expect(2, null, "vinyetas");
        StringBuffer tempBuffer = readSpriteInfo();
        xmlReader.next();
        xmlReader.expect(3, null, "vinyetas");
        // texto is optional: a start tag here means a text list follows; otherwise this is already
        // the Video end tag.
        if (xmlReader.next() == 2) {
            xmlReader.expect(2, null, "texto");
            textList = readTexts();
            xmlReader.next();
        }
        xmlReader.expect(3, null, "Video");
        slides.insert(new Node(id, tempBuffer.toString(), textList, successor));
    }

    /**
     * Collects the text of each valor element, in order, until the texto end tag.
     */
    private Vector readTexts() throws ScriptException, IOException {
        Vector textList = new Vector();
        while (xmlReader.next() == 2) {
            xmlReader.expect(2, null, "valor");
            textList.addElement(xmlReader.text());
            xmlReader.expect(3, null, "valor");
        }
        xmlReader.expect(3, null, "texto");
        return textList;
    }

    /**
     * Reads one Conversacion: the colour name, mapped by colorFromName (-1 when not listed), and
     * its Opcion entries in file order.
     */
    private void loadConversation() throws ScriptException, IOException {
        Vector optionList = new Vector();
        int id = Integer.parseInt(xmlReader.attribute(0));
        xmlReader.next();
        xmlReader.expect(2, null, "color");
        String colorCode = xmlReader.text();
        xmlReader.expect(3, null, "color");
        xmlReader.next();
        xmlReader.expect(2, null, "Opciones");
        while (xmlReader.next() == 2) {
            xmlReader.expect(2, null, "Opcion");
            optionList.addElement(readOption());
        }
        xmlReader.expect(3, null, "Opciones");
        xmlReader.next();
        xmlReader.expect(3, null, "Conversacion");
        conversations.insert(new OptionGroup(id, colorFromName(colorCode), optionList));
    }

    /**
     * Reads one Mapa into a WorldEntity with its sprite info, its actual value and a tree of
     * places keyed by Estancia id.
     */
    private void loadMap() throws ScriptException, IOException {
        AvlTree locations = new AvlTree();
        int id = Integer.parseInt(xmlReader.attribute(0));
        xmlReader.next();
        xmlReader.expect(2, null, "representa");
        StringBuffer tempBuffer = readSpriteInfo();
        xmlReader.next();
        xmlReader.expect(3, null, "representa");
        xmlReader.next();
        xmlReader.expect(2, null, "actual");
        int actual = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "actual");
        xmlReader.next();
        xmlReader.expect(2, null, "Estancias");
        while (xmlReader.next() == 2) {
            xmlReader.expect(2, null, "Estancia");
            locations.insert(readPlace());
        }
        xmlReader.expect(3, null, "Estancias");
        xmlReader.next();
        xmlReader.expect(3, null, "Mapa");
        phases.insert(new WorldEntity(id, tempBuffer.toString(), locations, actual));
    }

    /**
     * Reads one Estancia: id and name attributes, sprite info, actual, position and visibility,
     * then any number of Opciones and Escenarios blocks until the Estancia end tag; only the exact
     * text SI counts as true.
     */
    private SpriteGroup readPlace() throws ScriptException, IOException {
        AvlTree sceneSet = new AvlTree();
        Vector optionSet = new Vector();
        int id = Integer.parseInt(xmlReader.attribute(0));
        String name = xmlReader.attribute(1);
        xmlReader.next();
        xmlReader.expect(2, null, "representa");
        StringBuffer tempBuffer = readSpriteInfo();
        xmlReader.next();
        xmlReader.expect(3, null, "representa");
        xmlReader.next();
        xmlReader.expect(2, null, "actual");
        int actual = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "actual");
        xmlReader.next();
        xmlReader.expect(2, null, "posX");
        int posX = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "posX");
        xmlReader.next();
        xmlReader.expect(2, null, "posY");
        int posY = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "posY");
        xmlReader.next();
        xmlReader.expect(2, null, "visible");
        boolean visible = false;
        if (xmlReader.text().equals("SI")) {
            visible = true;
        }
        xmlReader.expect(3, null, "visible");
        while (xmlReader.next() == 2) {
            if (xmlReader.tagName.equals("Opciones")) {
                xmlReader.expect(2, null, "Opciones");
                while (xmlReader.next() != 3) {
                    xmlReader.expect(2, null, "Opcion");
                    optionSet.addElement(readOption());
                }
            } else if (xmlReader.tagName.equals("Escenarios")) {
                xmlReader.expect(2, null, "Escenarios");
                while (xmlReader.next() != 3) {
                    xmlReader.expect(2, null, "Escenario");
                    sceneSet.insert(readScene());
                }
            }
        }
        xmlReader.expect(3, null, "Estancia");
        return new SpriteGroup(id, tempBuffer.toString(), name, actual, posX, posY, optionSet, sceneSet, visible);
    }

    /**
     * Reads one Escenario: sprite info, position, the delante flag and a tree of items keyed by
     * their id; the flag is passed to ActorSprite as its last argument.
     */
    private ActorSprite readScene() throws ScriptException, IOException {
        AvlTree itemSet = new AvlTree();
        int id = Integer.parseInt(xmlReader.attribute(0));
        String name = xmlReader.attribute(1);
        xmlReader.next();
        xmlReader.expect(2, null, "representa");
        StringBuffer tempBuffer = readSpriteInfo();
        xmlReader.next();
        xmlReader.expect(3, null, "representa");
        xmlReader.next();
        xmlReader.expect(2, null, "posX");
        int posX = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "posX");
        xmlReader.next();
        xmlReader.expect(2, null, "posY");
        int posY = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "posY");
        xmlReader.next();
        xmlReader.expect(2, null, "delante");
        boolean flagged = false;
        if (xmlReader.text().equals("SI")) {
            flagged = true;
        }
        xmlReader.expect(3, null, "delante");
        xmlReader.next();
        xmlReader.expect(2, null, "Items");
        while (xmlReader.next() == 2) {
            xmlReader.expect(2, null, "Item");
            itemSet.insert(readItem());
            System.gc();
        }
        xmlReader.expect(3, null, "Items");
        xmlReader.next();
        xmlReader.expect(3, null, "Escenario");
        return new ActorSprite(id, name, tempBuffer.toString(), posX, posY, itemSet, flagged);
    }

    /**
     * Reads one Item through its fixed sequence of child elements. imagenEspecial is present only
     * when hayEspecial is SI, and combinaciones only when combinable is SI, so both flags decide
     * which tag has to come next.
     */
    private GameSprite readItem() throws ScriptException, IOException {
        Vector optionSet = new Vector();
        AvlTree entrySet = new AvlTree();
        int id = Integer.parseInt(xmlReader.attribute(0));
        String name = xmlReader.attribute(1);
        xmlReader.next();
        xmlReader.expect(2, null, "imagen");
        StringBuffer tempBuffer = readSpriteInfo();
        xmlReader.next();
        xmlReader.expect(3, null, "imagen");
        xmlReader.next();
        xmlReader.expect(2, null, "posX");
        int posX = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "posX");
        xmlReader.next();
        xmlReader.expect(2, null, "posY");
        int posY = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "posY");
        xmlReader.next();
        xmlReader.expect(2, null, "visible");
        boolean visible = false;
        if (xmlReader.text().equals("SI")) {
            visible = true;
        }
        xmlReader.expect(3, null, "visible");
        xmlReader.next();
        xmlReader.expect(2, null, "animado");
        boolean animated = false;
        if (xmlReader.text().equals("SI")) {
            animated = true;
        }
        xmlReader.expect(3, null, "animado");
        xmlReader.next();
        xmlReader.expect(2, null, "tmpAnima");
        int frequency = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "tmpAnima");
        xmlReader.next();
        xmlReader.expect(2, null, "hayEspecial");
        // The flag text is buffered first; when it is SI the buffer is replaced by the special
        // image's sprite info, otherwise null is passed for it below.
        StringBuffer specialBuffer = new StringBuffer();
        boolean special = false;
        specialBuffer.append(xmlReader.text());
        xmlReader.expect(3, null, "hayEspecial");
        if (specialBuffer.toString().equals("SI")) {
            specialBuffer.delete(0, specialBuffer.length());
            special = true;
            xmlReader.next();
            xmlReader.expect(2, null, "imagenEspecial");
            specialBuffer = readSpriteInfo();
            xmlReader.next();
            xmlReader.expect(3, null, "imagenEspecial");
        }
        xmlReader.next();
        xmlReader.expect(2, null, "posicion");
        int weight = Integer.parseInt(xmlReader.text());
        xmlReader.expect(3, null, "posicion");
        xmlReader.next();
        xmlReader.expect(2, null, "combinable");
        boolean combined = false;
        if (xmlReader.text().equals("SI")) {
            combined = true;
        }
        xmlReader.expect(3, null, "combinable");
        if (combined) {
            xmlReader.next();
            xmlReader.expect(2, null, "combinaciones");
            while (xmlReader.next() == 2) {
                xmlReader.expect(2, null, "combinacion");
                entrySet.insert(readCombination());
            }
            xmlReader.expect(3, null, "combinaciones");
        }
        xmlReader.next();
        xmlReader.expect(2, null, "Opciones");
        while (xmlReader.next() == 2) {
            xmlReader.expect(2, null, "Opcion");
            optionSet.addElement(readOption());
        }
        xmlReader.expect(3, null, "Opciones");
        xmlReader.next();
        xmlReader.expect(3, null, "Item");
        // The item's sheet is loaded into GameResources just before the GameSprite is built.
        GameResources.loadSprite(tempBuffer.toString());
        if (special) {
            return new GameSprite(name, tempBuffer.toString(), posX, posY, visible, animated, frequency, specialBuffer.toString(), optionSet, weight, id, combined, entrySet);
        }
        return new GameSprite(name, tempBuffer.toString(), posX, posY, visible, animated, frequency, null, optionSet, weight, id, combined, entrySet);
    }

    /**
     * Reads one combinacion: its id attribute, the activa flag, and one list of Consequence
     * objects per consecuencia element.
     */
    private ItemEntry readCombination() throws ScriptException, IOException {
        Vector choices = new Vector();
        int id = Integer.parseInt(xmlReader.attribute(0));
        xmlReader.next();
        xmlReader.expect(2, null, "activa");
        boolean enabled = false;
        if (xmlReader.text().equals("SI")) {
            enabled = true;
        }
        xmlReader.expect(3, null, "activa");
        xmlReader.next();
        xmlReader.expect(2, null, "Consecuencias");
        while (xmlReader.next() == 2) {
            xmlReader.expect(2, null, "consecuencia");
            choices.addElement(readConsequences());
        }
        xmlReader.expect(3, null, "Consecuencias");
        xmlReader.next();
        xmlReader.expect(3, null, "combinacion");
        return new ItemEntry(id, enabled, choices);
    }

    /**
     * Reads one Opcion: the key from attribute 0, the display name from attribute 1, the activa
     * flag and its consequence lists; in conversations the key is what the matchLength/typedPrefix
     * filter compares.
     */
    private ChoiceEntry readOption() throws ScriptException, IOException {
        Vector choices = new Vector();
        String key = xmlReader.attribute(0);
        String name = xmlReader.attribute(1);
        xmlReader.next();
        xmlReader.expect(2, null, "activa");
        boolean enabled = false;
        if (xmlReader.text().equals("SI")) {
            enabled = true;
        }
        xmlReader.expect(3, null, "activa");
        xmlReader.next();
        xmlReader.expect(2, null, "Consecuencias");
        while (xmlReader.next() == 2) {
            xmlReader.expect(2, null, "consecuencia");
            choices.addElement(readConsequences());
        }
        xmlReader.expect(3, null, "Consecuencias");
        xmlReader.next();
        xmlReader.expect(3, null, "Opcion");
        return new ChoiceEntry(enabled, name, key, choices);
    }

    /**
     * Turns each Resultado into a Consequence whose code comes from attribute 0 via commandCode
     * and whose argument is the element's text; the two buffers are cleared and reused for every
     * Resultado.
     */
    private Vector readConsequences() throws ScriptException, IOException {
        Vector resultSet = new Vector();
        StringBuffer tagPart = new StringBuffer();
        StringBuffer argPart = new StringBuffer();
        while (xmlReader.next() == 2) {
            tagPart.delete(0, tagPart.length());
            argPart.delete(0, argPart.length());
            xmlReader.expect(2, null, "Resultado");
            tagPart.append(xmlReader.attribute(0));
            argPart.append(xmlReader.text());
            xmlReader.expect(3, null, "Resultado");
            resultSet.addElement(new Consequence(GameResources.commandCode(tagPart.toString()), argPart.toString()));
        }
        xmlReader.expect(3, null, "consecuencia");
        return resultSet;
    }

    /**
     * Builds the sprite descriptor id;frameIni;numFrames, for example 12;0;4, the string that
     * loadSprite, getFrameIndices and parseFrameCount receive elsewhere.
     */
    private StringBuffer readSpriteInfo() throws ScriptException, IOException {
        StringBuffer info = new StringBuffer();
        xmlReader.next();
        xmlReader.expect(2, null, "id");
        info.append(xmlReader.text() + ";");
        xmlReader.expect(3, null, "id");
        xmlReader.next();
        xmlReader.expect(2, null, "frameIni");
        info.append(xmlReader.text() + ";");
        xmlReader.expect(3, null, "frameIni");
        xmlReader.next();
        xmlReader.expect(2, null, "numFrames");
        info.append(xmlReader.text());
        xmlReader.expect(3, null, "numFrames");
        return info;
    }

    /**
     * Called by paintScreen when mode differs from lastMode. It undoes what the previous mode
     * added (scene layers, map layers, or the conversation's swapped selection and walker),
     * records the new lastMode, and lays out text and sprites for the new mode. It paints nothing
     * itself but sets needsRepaint, so the next tick draws the new mode.
     */
    private void switchMode(Graphics g, int mode) {
        switch (mode) {
            case 0: {
                if (lastMode == 3) {
                    endDialog();
                }
                if (lastMode == 1) {
                    leaveScene();
                }
                // lastMode is set after the teardown calls because they test its old value.
                lastMode = 0;
                Node currentSlide = (Node) slides.find(videoIndex).item;
                GameResources.loadSprite(currentSlide.label);
                frameSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
                frameSprite.setFrameSequence(GameResources.getFrameIndices(currentSlide.label));
                frameSprite.setPosition(GameResources.spriteX, GameResources.spriteY);
                // Slide text uses 85% line spacing from the top of the area, with (33% of the area
                // height / font height) - 1 visible lines; 208 pixels and a 16-pixel font give 68
                // / 16 - 1 = 3.
                GameResources.lineSpacing = (GameResources.smallFont.getHeight() * 85) / 100;
                GameResources.scrollLine = 0;
                g.setFont(GameResources.smallFont);
                g.setColor(0);
                GameResources.textTop = (GameResources.offsetY / 2) - (GameResources.getScreenHeight() / 2);
                GameResources.textLeft = (GameResources.offsetX / 2) - (GameResources.getScreenWidth() / 2) + GameResources.smallFont.getSize();
                GameResources.visibleLines = (GameResources.getScreenHeight() * 33) / 100;
                GameResources.visibleLines = (GameResources.visibleLines / GameResources.smallFont.getHeight()) - 1;
                GameResources.lineWidth = GameResources.getScreenWidth();
                // Holding is dropped together with a frame flip, so the cursor frame stays in step
                // with holding.
                if (holding) {
                    holding = false;
                    scrollOffset = -6;
                    cursorSprite.nextFrame();
                }
                break;
            }
            case 1:
                if (lastMode == 4) {
                    leaveMap();
                } else if (lastMode == 3) {
                    endDialog();
                }
                lastMode = 1;
                GameResources.scrollLine = 0;
                if (GameResources.screenMode == 1) {
                    g.setFont(GameResources.boldFont);
                }
                // Scene prompts sit on the bottom line of the game area.
                GameResources.textTop = (GameResources.offsetY / 2) - (GameResources.getScreenHeight() / 2) + (GameResources.getScreenHeight() - GameResources.getLineHeight());
                GameResources.textLeft = (GameResources.offsetX / 2) - (GameResources.getScreenWidth() / 2) + GameResources.smallFont.getSize();
                // frameSprite becomes the holder whose image paintInventory swaps for each item.
                frameSprite = null;
                GameResources.loadSprite(GameResources.fifthText);
                frameSprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
                // The cursor is re-centred and any selection is cleared on entering a scene.
                cursorSprite.setPosition(GameResources.spriteX + (GameResources.getScreenWidth() / 2), GameResources.spriteY + (GameResources.getScreenHeight() / 2));
                selected = null;
                if (holding) {
                    holding = false;
                    scrollOffset = -6;
                    cursorSprite.nextFrame();
                }
                // enterScene adds the scene's layers and recomputes the walk grid if the scene
                // changed.
                enterScene();
                break;
            case 3:
                if (lastMode == 1) {
                    leaveScene();
                }
                lastMode = 3;
                // A conversation starts at the top level of its key tree (matchLength 1) with the
                // choice open.
                frameCounter = 0;
                matchLength = 1;
                // The hovered item is parked so endDialog can restore it; its description gives
                // the partner picture.
                pendingItem = (GameSprite) selected;
                selected = (EntryList) conversations.find(conversationIndex).item;
                GameResources.lineSpacing = (GameResources.smallFont.getHeight() * 85) / 100;
                GameResources.loadSprite(GameResources.fourthText);
                walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
                walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.fourthText));
                walkerSprite.setPosition(GameResources.spriteX, GameResources.spriteY);
                frameSprite = null;
                GameResources.loadSprite(pendingItem.description);
                frameSprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
                frameSprite.setFrameSequence(GameResources.getFrameIndices(pendingItem.description));
                // The faces sit side by side at the top, the player's face at the corner and the
                // partner's right of it, and the text runs below them.
                frameSprite.setPosition(GameResources.spriteX + walkerSprite.getWidth(), GameResources.spriteY);
                g.setFont(GameResources.smallFont);
                GameResources.textTop = GameResources.spriteY + walkerSprite.getHeight();
                GameResources.textLeft = GameResources.spriteX + (walkerSprite.getWidth() * 32) / 100;
                // Visible lines fill the height below the faces, less one line for the footer.
                GameResources.visibleLines = (GameResources.getScreenHeight() - walkerSprite.getHeight()) / GameResources.smallFont.getHeight() - 1;
                GameResources.lineWidth = GameResources.getScreenWidth() - (walkerSprite.getWidth() * 60) / 100;
                optionIndex = 0;
                choosing = true;
                if (holding) {
                    holding = false;
                    scrollOffset = -6;
                    cursorSprite.nextFrame();
                }
                break;
            case 4:
                if (lastMode == 3) {
                    endDialog();
                }
                if (lastMode == 1) {
                    leaveScene();
                }
                lastMode = 4;
                if (GameResources.screenMode == 1) {
                    g.setFont(GameResources.boldFont);
                }
                GameResources.textTop = (GameResources.offsetY / 2) - (GameResources.getScreenHeight() / 2) + (GameResources.getScreenHeight() - GameResources.getLineHeight());
                GameResources.textLeft = (GameResources.offsetX / 2) - (GameResources.getScreenWidth() / 2) + GameResources.smallFont.getSize();
                cursorSprite.setPosition(GameResources.spriteX + (GameResources.getScreenWidth() / 2), GameResources.spriteY + (GameResources.getScreenHeight() / 2));
                selected = null;
                if (holding) {
                    holding = false;
                    scrollOffset = -6;
                    cursorSprite.nextFrame();
                }
                // enterMap adds the current map's layers.
                enterMap();
                break;
            default:
                break;
        }
        needsRepaint = true;
    }

    /**
     * Draws the slide and the text for its current frame, with the SIGUIENTE footer.
     */
    private void paintDialog(Graphics g) {
        Node currentSlide = (Node) slides.find(videoIndex).item;
        frameSprite.paint(g);
        drawText((String) currentSlide.items[frameSprite.getFrame()], "SIGUIENTE", g);
    }

    /**
     * Paints the scene layers, then the overlays: the inventory strip with its item name and menu,
     * any message box, and the prompt with the hovered item's name, or the default prompt when
     * nothing is hovered.
     */
    private void paintMain(Graphics g) {
        g.setColor(-1);
        layers.paint(g, 0, 0);
        if (inventoryOpen) {
            paintInventory(g);
            if (inventory.size() != 0) {
                g.setColor(14540253);
                drawPrompt(g, ((GameSprite) selected).name);
            }
            if (choosing) {
                paintOptions(g);
            }
        }
        if (dialogOpen) {
            paintCloseDialog(g);
        }
        if (holding && selected != null) {
            g.setColor(14540253);
            drawPrompt(g, ((GameSprite) selected).name);
            if (choosing) {
                paintOptions(g);
            }
            g.setColor(-1);
        } else if (holding && selected == null) {
            drawPrompt(g, "Juan Ejemplo");
        } else if (!inventoryOpen && !choosing) {
            drawPrompt(g, "Ir a...");
        }
    }

    /**
     * Draws the inventory strip above the bottom line: a box boxWidth wide, a square slot
     * lineHeight wide in its centre, and an arrow on each side. Painting also makes the shown item
     * selected, which the inventory key handling relies on.
     */
    private void paintInventory(Graphics g) {
        g.setColor(10053171);
        int boxY = GameResources.spriteY + GameResources.getScreenHeight() - GameResources.getLineHeight() - lineHeight;
        g.fillRect(GameResources.spriteX, boxY, boxWidth, lineHeight);
        g.setColor(14483456);
        // The slot is centred in the strip: with boxWidth 120 and lineHeight 42, itemX = spriteX +
        // 60 - 21 = spriteX + 39.
        int itemX = GameResources.spriteX + (boxWidth / 2) - (lineHeight / 2);
        g.fillRect(itemX, boxY, lineHeight, lineHeight);
        g.setColor(0);
        g.fillTriangle(itemX - boxWidth / 20, boxY + lineHeight / 14, GameResources.spriteX, boxY + lineHeight / 2, itemX - boxWidth / 20, boxY + lineHeight - lineHeight / 14);
        g.fillTriangle(itemX + lineHeight + boxWidth / 20, boxY + lineHeight / 14, GameResources.spriteX + boxWidth, boxY + lineHeight / 2, itemX + lineHeight + boxWidth / 20, boxY + lineHeight - lineHeight / 14);
        if (inventory.size() != 0) {
            // Keeps the index in range after commands have removed items.
            if (inventoryIndex >= inventory.size()) {
                inventoryIndex = 0;
            }
            selected = (GameSprite) inventory.elementAt(inventoryIndex);
            // The holder gets the shown item's sheet and is centred in the slot.
            GameResources.loadSprite(((GameSprite) selected).description);
            frameSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
            int imageY = boxY + (lineHeight / 2) - (frameSprite.getHeight() / 2);
            int imageX = itemX + (lineHeight / 2) - (frameSprite.getWidth() / 2);
            frameSprite.setPosition(imageX, imageY);
            frameSprite.paint(g);
            return;
        }
        // With no items, a black box the size of the holder's frame marks the slot as empty.
        int emptyY = boxY + (lineHeight / 2) - (frameSprite.getHeight() / 2);
        int emptyX = itemX + (lineHeight / 2) - (frameSprite.getWidth() / 2);
        g.setColor(0);
        g.fillRect(emptyX, emptyY, frameSprite.getWidth(), frameSprite.getHeight());
        g.setColor(-1);
        g.drawString("VACIO", emptyX + (frameSprite.getWidth() / 2) - GameResources.boldFont.charWidth('a') * ("Vacio".length() / 2), emptyY + (frameSprite.getHeight() / 2) - GameResources.boldFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the conversation screen: white area, partner box in the group colour, both faces, and
     * the current line with its footer. While choosing it draws arrow strips on both sides and
     * moves optionIndex forward to the first entry passing the key filter, copying its label into
     * textBuffer for drawText.
     */
    private void paintConversation(Graphics g) {
        OptionGroup baseList = (OptionGroup) selected;
        g.setColor(-1);
        g.fillRect(GameResources.spriteX, GameResources.spriteY, GameResources.getScreenWidth(), GameResources.getScreenHeight());
        g.setColor(baseList.color);
        g.fillRect(GameResources.spriteX + walkerSprite.getWidth(), GameResources.spriteY, frameSprite.getWidth(), frameSprite.getHeight());
        g.setColor(0);
        if (choosing) {
            g.setColor(10053171);
            g.fillRect(GameResources.spriteX, GameResources.spriteY + walkerSprite.getHeight(), (walkerSprite.getWidth() * 30) / 100, GameResources.getScreenHeight() - walkerSprite.getHeight());
            g.fillRect(GameResources.spriteX + GameResources.getScreenWidth() - (walkerSprite.getWidth() * 30) / 100, GameResources.spriteY + walkerSprite.getHeight(), (walkerSprite.getWidth() * 30) / 100, GameResources.getScreenHeight() - walkerSprite.getHeight());
            g.setColor(0);
            g.fillTriangle(GameResources.spriteX + (walkerSprite.getWidth() * 25) / 100, GameResources.spriteY + walkerSprite.getHeight() + 2, GameResources.spriteX, GameResources.spriteY + walkerSprite.getHeight() + (GameResources.getScreenHeight() - walkerSprite.getHeight()) / 2, GameResources.spriteX + (walkerSprite.getWidth() * 25) / 100, GameResources.spriteY + GameResources.getScreenHeight() - 2);
            int rightX = GameResources.spriteX + GameResources.getScreenWidth();
            g.fillTriangle(rightX - (walkerSprite.getWidth() * 25) / 100, GameResources.spriteY + walkerSprite.getHeight() + 2, rightX, GameResources.spriteY + walkerSprite.getHeight() + (GameResources.getScreenHeight() - walkerSprite.getHeight()) / 2, rightX - (walkerSprite.getWidth() * 25) / 100, GameResources.spriteY + GameResources.getScreenHeight() - 2);
            // advance to the next enabled option that continues the typed prefix
            boolean foundMatch = false;
            // Filter example: with matchLength 2 and typedPrefix a, enabled keys ab and ac match,
            // while a, b and abc are skipped.
            while (!foundMatch) {
                if (baseList.entries[optionIndex] != null
                        && baseList.entries[optionIndex].key.length() == matchLength
                        && (matchLength == 1 || baseList.entries[optionIndex].key.substring(0, matchLength - 1).equals(typedPrefix.toString()))
                        && selected.isEnabled(optionIndex)) {
                    foundMatch = true;
                } else {
                    optionIndex = optionIndex < baseList.entries.length - 1 ? optionIndex + 1 : 0;
                }
            }
            GameResources.textBuffer.delete(0, GameResources.textBuffer.length());
            GameResources.textBuffer.append(baseList.entries[optionIndex].label);
        }
        g.drawLine(GameResources.spriteX + walkerSprite.getWidth(), GameResources.spriteY, GameResources.spriteX + walkerSprite.getWidth(), GameResources.spriteY + walkerSprite.getHeight());
        g.drawLine(GameResources.spriteX, GameResources.spriteY + walkerSprite.getHeight(), GameResources.spriteX + GameResources.getScreenWidth(), GameResources.spriteY + walkerSprite.getHeight());
        walkerSprite.paint(g);
        frameSprite.paint(g);
        // The partner's lines (showingAlt) are drawn in the group colour.
        if (showingAlt) {
            g.setColor(baseList.color);
        }
        // The footer is DECIR while choosing and CONTINUAR while a said line waits for FIRE.
        if (choosing) {
            drawText(GameResources.textBuffer.toString(), "DECIR", g);
        } else {
            drawText(GameResources.textBuffer.toString(), "CONTINUAR", g);
        }
    }

    /**
     * Paints the map layers, any message box and, while a place is hovered, its name and menu.
     */
    private void paintMap(Graphics g) {
        g.setColor(-1);
        layers.paint(g, 0, 0);
        if (dialogOpen) {
            paintCloseDialog(g);
        }
        if (holding && selected != null) {
            g.setColor(14540253);
            drawPrompt(g, ((SpriteGroup) selected).name);
            if (choosing) {
                paintOptions(g);
            }
            g.setColor(-1);
        }
    }

    /**
     * Draws the Menu button in the bold font, then returns to the small font only if the font in
     * use before was plain.
     */
    private void paintMenuButton(Graphics g) {
        int oldStyle = g.getFont().getStyle();
        g.setFont(GameResources.boldFont);
        g.setColor(colorFromName("Crema"));
        g.fillRect(menuX, menuY, menuButtonWidth, menuButtonHeight);
        g.setColor(colorFromName("Rojo"));
        g.drawRect(menuX, menuY, menuButtonWidth, menuButtonHeight);
        g.setColor(0);
        g.drawString("Menu", menuX + 2, menuY - 2, Graphics.TOP | Graphics.LEFT);
        if (oldStyle == Font.STYLE_PLAIN) {
            g.setFont(GameResources.smallFont);
        }
    }

    /**
     * Adds the current scene's layers. LayerManager.append puts each new layer behind those
     * already added, so the cursor ends up in front, followed by pose 2 items, the scene sprite
     * when flipped is set, the walker, pose 1 items, itemSprite, and pose 0 items at the back.
     */
    private void enterScene() {
        TreeNode layer = null;
        GameSprite item = null;
        // The walk grid is rebuilt only when the scene's name differs from the last one, and that
        // also resets pathIndex.
        if (!scene.name.equals(sceneName.toString())) {
            pathIndex = 0;
            updateCollisions();
            sceneName.delete(0, sceneName.length());
            sceneName.append(scene.name);
        }
        itemSprite = null;
        itemSprite = new Sprite(scene.sprite);
        itemSprite.setFrame(scene.stateA);
        layers.append(cursorSprite);
        layer = scene.level.root;
        scene.level.collect(layer);
        // Each pass queues the scene's item tree with collect and drains it with dequeue,
        // appending only one pose, hence three passes.
        while ((layer = scene.level.dequeue()) != null) {
            item = (GameSprite) layer.item;
            if (item.pose == 2) {
                layers.append(item);
            }
        }
        if (scene.flipped) {
            layers.append(scene.sprite);
        }
        walkerSprite.setPosition(GameResources.spriteX + scene.getStartX(), GameResources.spriteY + scene.getStartY());
        // When the scene is unchanged, pathIndex still points at the end of the last walk, so the
        // walker goes back to that cell instead of the scene's start.
        if (pathIndex > 0) {
            int adjustedX = fromCellX(collisionMap.getX(collisionMap.path[pathIndex]));
            int adjustedY = fromCellY(collisionMap.getY(collisionMap.path[pathIndex]));
            walkerSprite.setPosition(adjustedX, adjustedY);
        }
        layers.append(walkerSprite);
        layer = scene.level.root;
        scene.level.collect(layer);
        while ((layer = scene.level.dequeue()) != null) {
            item = (GameSprite) layer.item;
            if (item.pose == 1) {
                layers.append(item);
            }
        }
        layers.append(itemSprite);
        layer = scene.level.root;
        scene.level.collect(layer);
        while ((layer = scene.level.dequeue()) != null) {
            item = (GameSprite) layer.item;
            if (item.pose == 0) {
                layers.append(item);
            }
        }
        wasKeyDown = true;
        scrollOffset = -6;
    }

    /**
     * Rebuilds collisionMap.walkable for the current scene, using the cursor sprite as a probe.
     * Its sheet is swapped for the prefixText sheet and placed on sample cells, and a pixel-level
     * collidesWith against the scene image at frame stateB decides each sample: a cell is walkable
     * where the probe touches opaque pixels of that frame. The cursor's frame, sequence and
     * position are restored afterwards.
     */
    private void updateCollisions() {
        boolean collides = false;
        int savedX = cursorSprite.getX();
        int savedY = cursorSprite.getY();
        int savedFrame = cursorSprite.getFrame();
        GameResources.loadSprite(GameResources.prefixText);
        cursorSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        layers.append(cursorSprite);
        pointerSprite = null;
        pointerSprite = new Sprite(scene.sprite);
        pointerSprite.setFrame(scene.stateB);
        layers.append(pointerSprite);
        int baseX = GameResources.spriteX + cellWidth / 2;
        int baseY = GameResources.spriteY + cellHeight / 2;
        int totalCells = collisionMap.walkable.length;
        int rowStride = collisionMap.width;
        // Samples start at row 3, column 3 and step 7 both ways, at the centres of 7x7 blocks.
        int index = 3 * rowStride;
        // samples every 7th cell and copies the result to the 7x7 block around it
        while (index < totalCells) {
            int column = 3;
            while (column < rowStride) {
                // The probe is placed at the sample cell's centre; cell (10, 3) with 2-pixel cells
                // gives spriteX + 21, spriteY + 7.
                cursorSprite.setPosition(baseX + column * cellWidth, baseY + (index / collisionMap.width) * cellHeight);
                collides = cursorSprite.collidesWith(pointerSprite, true);
                // Offsets 0..3 in four directions copy the sample to rows and columns -3..+3, so
                // sample (3, 3) fills rows and columns 0..6; the rowOffset != 0 tests skip
                // rewriting the sample's own row.
                for (int rowOffset = 0; rowOffset < 4; rowOffset++) {
                    for (int columnOffset = 0; columnOffset < 4; columnOffset++) {
                        if (index + column + rowOffset * rowStride + columnOffset < totalCells) {
                            collisionMap.walkable[index + column + rowOffset * rowStride + columnOffset] = collides;
                        }
                        if (index + column + rowOffset * rowStride - columnOffset < totalCells) {
                            collisionMap.walkable[index + column + rowOffset * rowStride - columnOffset] = collides;
                        }
                        if (index + column - rowOffset * rowStride + columnOffset < totalCells && rowOffset != 0) {
                            collisionMap.walkable[index + column - rowOffset * rowStride + columnOffset] = collides;
                        }
                        if (index + column - rowOffset * rowStride - columnOffset < totalCells && rowOffset != 0) {
                            collisionMap.walkable[index + column - rowOffset * rowStride - columnOffset] = collides;
                        }
                    }
                }
                column += 7;
            }
            index += 7 * rowStride;
        }
        // After probing, the cursor gets its normal sheet, sequence, frame and position back.
        layers.remove(cursorSprite);
        layers.remove(pointerSprite);
        GameResources.loadSprite(GameResources.subtitleText);
        cursorSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        cursorSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.subtitleText));
        cursorSprite.setFrame(savedFrame);
        cursorSprite.setPosition(savedX, savedY);
    }

    /**
     * Removes the layers enterScene added, pass by pass; it has to run while scene still refers to
     * the scene that was entered.
     */
    private void leaveScene() {
        TreeNode layer = null;
        GameSprite item = null;
        layers.remove(cursorSprite);
        layer = scene.level.root;
        scene.level.collect(layer);
        while ((layer = scene.level.dequeue()) != null) {
            item = (GameSprite) layer.item;
            if (item.pose == 2) {
                layers.remove(item);
            }
        }
        if (scene.flipped) {
            layers.remove(scene.sprite);
        }
        layers.remove(walkerSprite);
        layer = scene.level.root;
        scene.level.collect(layer);
        while ((layer = scene.level.dequeue()) != null) {
            item = (GameSprite) layer.item;
            if (item.pose == 1) {
                layers.remove(item);
            }
        }
        layers.remove(itemSprite);
        layer = scene.level.root;
        scene.level.collect(layer);
        while ((layer = scene.level.dequeue()) != null) {
            item = (GameSprite) layer.item;
            if (item.pose == 0) {
                layers.remove(item);
            }
        }
    }

    /**
     * Adds the map's layers: the cursor in front, every place sprite, then the map's own sprite at
     * the back. pathIndex is reset so a later enterScene starts the walker at the scene start.
     */
    private void enterMap() {
        SpriteGroup place = null;
        TreeNode node = null;
        pathIndex = 0;
        WorldEntity stage = (WorldEntity) phases.find(phaseId).item;
        layers.append(cursorSprite);
        node = ((WorldEntity) phases.find(phaseId).item).table.root;
        ((WorldEntity) phases.find(phaseId).item).table.collect(node);
        while ((node = ((WorldEntity) phases.find(phaseId).item).table.dequeue()) != null) {
            place = (SpriteGroup) node.item;
            layers.append(place.sprite);
        }
        layers.append(stage.sprite);
        wasKeyDown = true;
    }

    /**
     * Removes the layers enterMap added; it reads the map through phaseId, so it has to run before
     * phaseId changes.
     */
    private void leaveMap() {
        TreeNode node = null;
        SpriteGroup place = null;
        WorldEntity stage = (WorldEntity) phases.find(phaseId).item;
        layers.remove(cursorSprite);
        layers.remove(stage.sprite);
        node = ((WorldEntity) phases.find(phaseId).item).table.root;
        ((WorldEntity) phases.find(phaseId).item).table.collect(node);
        while ((node = ((WorldEntity) phases.find(phaseId).item).table.dequeue()) != null) {
            place = (SpriteGroup) node.item;
            layers.remove(place.sprite);
        }
    }

    /**
     * Ends the conversation: selected goes back to the item parked by switchMode, and the walker
     * gets its thirdText sheet again.
     */
    private void endDialog() {
        selected = pendingItem;
        pendingItem = null;
        GameResources.loadSprite(GameResources.thirdText);
        walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.thirdText));
        choosing = false;
    }

    /**
     * Finds the hotspot under the cursor, testing front to back by pose (2, 1, 0) to match the
     * layer order. Before each pose's scan, the current selection wins if it has that pose and is
     * still hit, so a hover does not jump to an overlapping item. A new hit becomes selected, and
     * the prompt scroll restarts when its id differs from the previous one.
     */
    private boolean findCollision() {
        TreeNode item = null;
        GameSprite reference = null;
        if (holding && ((GameSprite) selected).pose == 2 && cursorSprite.collidesWith((GameSprite) selected, true)) {
            return true;
        }
        item = scene.level.root;
        scene.level.collect(item);
        while ((item = scene.level.dequeue()) != null) {
            reference = (GameSprite) item.item;
            if (reference.pose == 2 && reference.isVisible() && cursorSprite.collidesWith(reference, true)) {
                if (selected != null && ((GameSprite) selected).layer != reference.layer) {
                    scrollOffset = -6;
                }
                selected = reference;
                System.gc();
                return true;
            }
        }
        if (holding && ((GameSprite) selected).pose == 1 && cursorSprite.collidesWith((GameSprite) selected, true)) {
            return true;
        }
        item = scene.level.root;
        scene.level.collect(item);
        while ((item = scene.level.dequeue()) != null) {
            reference = (GameSprite) item.item;
            if (reference.pose == 1 && reference.isVisible() && cursorSprite.collidesWith(reference, true)) {
                if (selected != null && ((GameSprite) selected).layer != reference.layer) {
                    scrollOffset = -6;
                }
                selected = reference;
                System.gc();
                return true;
            }
        }
        if (holding && ((GameSprite) selected).pose == 0 && cursorSprite.collidesWith((GameSprite) selected, true)) {
            return true;
        }
        item = scene.level.root;
        scene.level.collect(item);
        while ((item = scene.level.dequeue()) != null) {
            reference = (GameSprite) item.item;
            if (reference.pose == 0 && reference.isVisible() && cursorSprite.collidesWith(reference, true)) {
                if (selected != null && ((GameSprite) selected).layer != reference.layer) {
                    scrollOffset = -6;
                }
                selected = reference;
                System.gc();
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the cursor, not the walker: the first place sprite of the current map that the cursor
     * hits becomes selected.
     */
    private boolean walkerIsInRange() {
        TreeNode node = null;
        Sprite region = null;
        node = ((WorldEntity) phases.find(phaseId).item).table.root;
        ((WorldEntity) phases.find(phaseId).item).table.collect(node);
        while ((node = ((WorldEntity) phases.find(phaseId).item).table.dequeue()) != null) {
            region = ((SpriteGroup) node.item).sprite;
            if (cursorSprite.collidesWith(region, true)) {
                selected = (SpriteGroup) node.item;
                return true;
            }
        }
        return false;
    }

    /**
     * Advances each item flagged interactive whenever frameCounter is a multiple of its category,
     * so category 200 advances every tenth tick.
     */
    private void animate() {
        TreeNode node = null;
        GameSprite item = null;
        node = scene.level.root;
        scene.level.collect(node);
        while ((node = scene.level.dequeue()) != null) {
            item = (GameSprite) node.item;
            if (item.interactive && frameCounter % item.category == 0) {
                item.nextFrame();
                needsRepaint = true;
            }
        }
    }

    /**
     * Queues the consequences of the chosen entry of selected.
     */
    private void runSelectedOption() {
        int[] compactIndices = new int[50];
        int offset = 0;
        int entryIndex = optionIndex;
        // Example: enabled flags true, false, true give compactIndices 0, 2, so row 1 runs entry
        // 2; in the other modes optionIndex is used directly as the entry index.
        if (lastMode == 1) {
            // the menu only lists enabled entries, map the row back to the entry
            for (int i = 0; i < selected.size(); i++) {
                if (selected.isEnabled(i)) {
                    compactIndices[offset] = i;
                    offset++;
                }
            }
            entryIndex = compactIndices[optionIndex];
        }
        // An empty entry adds nothing.
        if (!selected.isEmpty(entryIndex)) {
            Vector rawList = selected.getChoices(entryIndex);
            for (int i = 0; i < rawList.size(); i++) {
                queue.addElement(rawList.elementAt(i));
            }
        }
    }

    /**
     * Queues what happens when itemInUse is applied. If the hovered or shown item has an entry in
     * itemInUse's combination tree and isItemFlagged accepts it, that item's id is the filter;
     * otherwise -1 is passed.
     */
    private void useItem() {
        int filter = -1;
        if (selected != null && itemInUse.parent.find(((GameSprite) selected).layer) != null && itemInUse.isItemFlagged(((GameSprite) selected).layer)) {
            filter = ((GameSprite) selected).layer;
        }
        Vector rawList = itemInUse.getItemOptions(filter);
        for (int i = 0; i < rawList.size(); i++) {
            queue.addElement(rawList.elementAt(i));
        }
    }

    /**
     * Runs the first queued Consequence and only then removes it, so one command runs per tick,
     * and a command that changes mode or blocks holds the rest for later ticks. Multi-part
     * arguments are split at semicolons: for 12;ab;3 the first scan stops at index 2 and the
     * do-while at index 5, giving 12, ab and 3. Most state-changing cases record the consequence
     * with midlet.addResult, while pure view changes do not.
     */
    private void processCommand() throws InterruptedException {
        Consequence result = (Consequence) queue.firstElement();
        System.gc();
        switch (result.code) {
            case 0:
                // Code 0 closes the option menu.
                choosing = false;
                optionIndex = 0;
                break;
            case 1:
                // message box
                blocked = true;
                dialogOpen = true;
                needsRepaint = true;
                GameResources.textBuffer.delete(0, GameResources.textBuffer.length());
                GameResources.textBuffer.append(result.argument);
                break;
            case 2: {
                // pick up an item and show the inventory
                int itemIndex = Integer.parseInt(result.argument);
                // findItem searches outward from the current selection and scene to every map.
                inventory.addElement(findItem(itemIndex));
                // While a save is being replayed, the item is added without opening the inventory
                // or changing mode; otherwise the inventory opens on the new item.
                if (!GameResources.loadRequested) {
                    inventoryOpen = true;
                    mode = 1;
                }
                needsRepaint = true;
                inventoryIndex = inventory.size() - 1;
                midlet.addResult(result);
                break;
            }
            case 3: {
                // drop an item from the inventory
                int itemIndex = Integer.parseInt(result.argument);
                int size = inventory.size();
                // Removes the first entry with that id; setting targetIndex to size ends the loop.
                for (int targetIndex = 0; targetIndex < size; targetIndex++) {
                    if (((GameSprite) inventory.elementAt(targetIndex)).layer == itemIndex) {
                        inventory.removeElementAt(targetIndex);
                        targetIndex = size;
                    }
                }
                midlet.addResult(result);
                break;
            }
            case 4:
                // play a video
                videoIndex = Integer.parseInt(result.argument);
                mode = 0;
                blocked = true;
                needsRepaint = true;
                break;
            case 5:
                // Code 5 arms item use with the hovered item; the next FIRE on a target calls
                // useItem.
                usingItem = true;
                itemInUse = (GameSprite) selected;
                break;
            case 6:
                mode = 4;
                needsRepaint = true;
                break;
            case 7: {
                // Code 7 makes the argument the current map's slot, which also chooses the scene.
                int slot = Integer.parseInt(result.argument);
                ((WorldEntity) phases.find(phaseId).item).slot = slot;
                scene = ((WorldEntity) phases.find(phaseId).item).getActionSet();
                mode = 1;
                break;
            }
            case 8:
                // start a conversation
                conversationIndex = Integer.parseInt(result.argument);
                mode = 3;
                needsRepaint = true;
                break;
            // Code 9 shows a partner line and code 10 a player line; both hold the queue until
            // FIRE.
            case 9:
                GameResources.textBuffer.delete(0, GameResources.textBuffer.length());
                GameResources.textBuffer.append(result.argument);
                showingAlt = true;
                blocked = true;
                break;
            case 10:
                GameResources.textBuffer.delete(0, GameResources.textBuffer.length());
                GameResources.textBuffer.append(result.argument);
                blocked = true;
                break;
            // Code 11 returns to the scene.
            case 11:
                mode = 1;
                break;
            case 12: {
                // go back up the conversation tree
                OptionGroup targetSet = (OptionGroup) selected;
                // Example: on key abc with argument 1, matchLength becomes 2 and typedPrefix a, so
                // siblings such as ab and ac are offered.
                matchLength = targetSet.entries[optionIndex].key.length() - Integer.parseInt(result.argument);
                typedPrefix.delete(0, typedPrefix.length());
                typedPrefix.append(targetSet.entries[optionIndex].key.substring(0, matchLength - 1));
                break;
            }
            case 13: {
                // go one level down the conversation tree
                OptionGroup targetSet = (OptionGroup) selected;
                // Example: on key ab, matchLength 3 and typedPrefix ab offer entries such as abc
                // and abd.
                matchLength = targetSet.entries[optionIndex].key.length() + 1;
                typedPrefix.delete(0, typedPrefix.length());
                typedPrefix.append(targetSet.entries[optionIndex].key);
                break;
            }
            // Code 14, group;key, removes that entry from the conversation group.
            case 14: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                OptionGroup groupRef = (OptionGroup) conversations.find(Integer.parseInt(result.argument.substring(0, commaIndex))).item;
                groupRef.removeEntry(result.argument.substring(commaIndex + 1));
                midlet.addResult(result);
                break;
            }
            // Code 15, group;key;n, takes away a line that has been said and moves the filter n
            // levels up, pruning the branch when nothing else is left in it.
            case 15: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                OptionGroup groupRef = (OptionGroup) conversations.find(Integer.parseInt(result.argument.substring(0, commaIndex))).item;
                int pipeIndex = commaIndex + 1;
                do {
                    commaIndex++;
                } while (result.argument.charAt(commaIndex) != ';');
                ChoiceEntry chosenOption = groupRef.findEntry(result.argument.substring(pipeIndex, commaIndex));
                int valueIndex = commaIndex + 1;
                int longerCount = 0;
                matchLength = chosenOption.key.length() - Integer.parseInt(result.argument.substring(valueIndex));
                typedPrefix.delete(0, typedPrefix.length());
                typedPrefix.append(chosenOption.key.substring(0, matchLength));
                // longerCount counts entries under the new prefix that are longer than
                // matchLength; at most one means the chosen line is the last of its branch.
                for (int targetIndex = 0; targetIndex < groupRef.entries.length; targetIndex++) {
                    if (groupRef.entries[targetIndex] != null
                            && groupRef.entries[targetIndex].key.startsWith(typedPrefix.toString())
                            && groupRef.entries[targetIndex].key.length() > matchLength) {
                        longerCount++;
                    }
                }
                if (longerCount <= 1) {
                    // All other entries under the prefix are then dropped; comparing key
                    // references keeps only the chosen entry itself.
                    for (int targetIndex = 0; targetIndex < groupRef.entries.length; targetIndex++) {
                        if (groupRef.entries[targetIndex] != null
                                && groupRef.entries[targetIndex].key.startsWith(typedPrefix.toString())
                                && groupRef.entries[targetIndex].key != chosenOption.key) {
                            groupRef.entries[targetIndex] = null;
                        }
                    }
                }
                int sameLengthCount = 0;
                for (int targetIndex = 0; targetIndex < groupRef.entries.length; targetIndex++) {
                    if (groupRef.entries[targetIndex] != null && groupRef.entries[targetIndex].key.length() == matchLength
                            && groupRef.entries[targetIndex].key.startsWith(chosenOption.key.substring(0, matchLength - 1))) {
                        sameLengthCount++;
                    }
                }
                // If no entry is left at that level, the filter goes one more level up. Example:
                // key abc with n 1 gives matchLength 2 and prefix ab; if ac still exists the level
                // stays at 2, otherwise matchLength drops to 1 and the top level shows.
                if (sameLengthCount == 0) {
                    matchLength = chosenOption.key.length() - 2;
                    typedPrefix.delete(0, typedPrefix.length());
                    typedPrefix.append(chosenOption.key.substring(0, matchLength));
                }
                // the options shown continue the key of the option above them
                typedPrefix.delete(matchLength - 1, typedPrefix.length());
                if (longerCount <= 1) {
                    groupRef.removeEntry(chosenOption.key);
                }
                midlet.addResult(result);
                break;
            }
            // Code 16, item;key, toggles that option of an item.
            case 16: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                ChoiceEntry chosenOption = findItem(Integer.parseInt(result.argument.substring(0, commaIndex))).findEntry(result.argument.substring(commaIndex + 1));
                chosenOption.enabled = !chosenOption.enabled;
                midlet.addResult(result);
                break;
            }
            // Code 17, place;key, toggles that option of a place.
            case 17: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                ChoiceEntry chosenOption = findPlace(Integer.parseInt(result.argument.substring(0, commaIndex))).findTrack(result.argument.substring(commaIndex + 1));
                chosenOption.enabled = !chosenOption.enabled;
                midlet.addResult(result);
                break;
            }
            // Code 18, group;key, toggles that option of a conversation group.
            case 18: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                int itemIndex = Integer.parseInt(result.argument.substring(0, commaIndex));
                String choiceReference = result.argument.substring(commaIndex + 1);
                OptionGroup groupRef = (OptionGroup) conversations.find(itemIndex).item;
                if (groupRef.groupId == itemIndex) {
                    ChoiceEntry chosenOption = groupRef.findEntry(choiceReference);
                    chosenOption.enabled = !chosenOption.enabled;
                } else {
                    groupRef = (OptionGroup) conversations.find(itemIndex).item;
                    if (groupRef != null) {
                        ChoiceEntry chosenOption = groupRef.findEntry(choiceReference);
                        chosenOption.enabled = !chosenOption.enabled;
                    }
                }
                midlet.addResult(result);
                break;
            }
            case 19:
                // advance to the next phase
                phaseNumber++;
                // The current mode's layers or conversation are torn down first, because the trees
                // they come from are cleared next.
                switch (lastMode) {
                    case 1:
                        leaveScene();
                        break;
                    case 2:
                        leaveScene();
                        break;
                    case 3:
                        endDialog();
                        break;
                    case 4:
                        leaveMap();
                        break;
                    default:
                        break;
                }
                videoIndex = 0;
                phases.clear();
                inventory.removeAllElements();
                slides.clear();
                conversations.clear();
                midlet.results.removeAllElements();
                // mode and lastMode -1 make the next paintScreen call loadPhase for the new
                // phaseNumber.
                mode = -1;
                lastMode = -1;
                needsRepaint = true;
                System.gc();
                break;
            case 20: {
                // remove an item from wherever it is in the world
                boolean removed = false;
                int itemIndex = Integer.parseInt(result.argument);
                // Code 20 removes the item with this id. Scene layers come off first and go back
                // on at the end, so the removed item's sprite leaves the LayerManager.
                if (lastMode == 1) {
                    leaveScene();
                }
                // Search order: current scene (including the selection), the other scenes of the
                // current place, the scenes of the other places of this map, then every other map;
                // the inventory is checked as well.
                if (findItemInScene(scene, itemIndex, true) != null) {
                    scene.level.remove(itemIndex);
                    removed = true;
                }
                if (!removed) {
                    TreeNode node = ((WorldEntity) phases.find(phaseId).item).getStage().level.root;
                    ((WorldEntity) phases.find(phaseId).item).getStage().level.collect(node);
                    while ((node = ((WorldEntity) phases.find(phaseId).item).getStage().level.dequeue()) != null && !removed) {
                        ActorSprite other = (ActorSprite) node.item;
                        if (other.id != scene.id && findItemInScene(other, itemIndex, true) != null) {
                            other.level.remove(itemIndex);
                            removed = true;
                        }
                    }
                }
                if (!removed) {
                    TreeNode node = ((WorldEntity) phases.find(phaseId).item).table.root;
                    ((WorldEntity) phases.find(phaseId).item).table.collect(node);
                    while ((node = ((WorldEntity) phases.find(phaseId).item).table.dequeue()) != null && !removed) {
                        SpriteGroup place = (SpriteGroup) node.item;
                        if (place.id != ((WorldEntity) phases.find(phaseId).item).getStage().id) {
                            TreeNode sceneNode = place.level.root;
                            place.level.collect(sceneNode);
                            while ((sceneNode = place.level.dequeue()) != null) {
                                ActorSprite other = (ActorSprite) sceneNode.item;
                                if (findItemInScene(other, itemIndex, true) != null) {
                                    other.level.remove(itemIndex);
                                    removed = true;
                                }
                            }
                        }
                    }
                }
                if (!removed) {
                    TreeNode node = phases.root;
                    phases.collect(node);
                    while ((node = phases.dequeue()) != null && !removed) {
                        WorldEntity phase = (WorldEntity) node.item;
                        if (phase.entityId != ((WorldEntity) phases.find(phaseId).item).entityId) {
                            TreeNode placeNode = phase.table.root;
                            phase.table.collect(placeNode);
                            while ((placeNode = phase.table.dequeue()) != null) {
                                SpriteGroup place = (SpriteGroup) placeNode.item;
                                TreeNode sceneNode = place.level.root;
                                place.level.collect(sceneNode);
                                while ((sceneNode = place.level.dequeue()) != null) {
                                    ActorSprite other = (ActorSprite) sceneNode.item;
                                    if (findItemInScene(other, itemIndex, true) != null) {
                                        other.level.remove(itemIndex);
                                        removed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                int size = inventory.size();
                for (int targetIndex = 0; targetIndex < size; targetIndex++) {
                    if (((GameSprite) inventory.elementAt(targetIndex)).layer == itemIndex) {
                        inventory.removeElementAt(targetIndex);
                        targetIndex = size;
                    }
                }
                if (lastMode == 1) {
                    enterScene();
                }
                midlet.addResult(result);
                break;
            }
            case 21: {
                // remove a place from wherever it is in the world
                boolean removed = false;
                // Code 21 removes the place with this id, searched in the selection, then the
                // current map, then the other maps; the map layers are rebuilt around the change
                // when the map is shown.
                int placeIndex = Integer.parseInt(result.argument);
                if (lastMode == 4) {
                    leaveMap();
                }
                SpriteGroup current = (SpriteGroup) selected;
                if (current != null && current.id == placeIndex) {
                    ((WorldEntity) phases.find(phaseId).item).table.remove(placeIndex);
                    removed = true;
                }
                if (!removed) {
                    TreeNode node = ((WorldEntity) phases.find(phaseId).item).table.root;
                    ((WorldEntity) phases.find(phaseId).item).table.collect(node);
                    while ((node = ((WorldEntity) phases.find(phaseId).item).table.dequeue()) != null && !removed) {
                        SpriteGroup place = (SpriteGroup) node.item;
                        if (place.id != ((WorldEntity) phases.find(phaseId).item).getStage().id && place.id == placeIndex) {
                            ((WorldEntity) phases.find(phaseId).item).table.removeNode(node);
                            removed = true;
                        }
                    }
                }
                if (!removed) {
                    TreeNode node = phases.root;
                    phases.collect(node);
                    while ((node = phases.dequeue()) != null && !removed) {
                        WorldEntity phase = (WorldEntity) node.item;
                        if (phase.entityId != ((WorldEntity) phases.find(phaseId).item).entityId) {
                            TreeNode placeNode = phase.table.root;
                            phase.table.collect(placeNode);
                            while ((placeNode = phase.table.dequeue()) != null) {
                                SpriteGroup place = (SpriteGroup) placeNode.item;
                                if (place.id == placeIndex) {
                                    phase.table.removeNode(placeNode);
                                    removed = true;
                                }
                            }
                        }
                    }
                }
                if (lastMode == 4) {
                    enterMap();
                }
                midlet.addResult(result);
                break;
            }
            // Code 22, item;name, renames an item, and the prompt scroll restarts since its text
            // changed.
            case 22: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                findItem(Integer.parseInt(result.argument.substring(0, commaIndex))).name = result.argument.substring(commaIndex + 1);
                scrollOffset = -6;
                midlet.addResult(result);
                break;
            }
            // Code 23 renames a place the same way.
            case 23: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                findPlace(Integer.parseInt(result.argument.substring(0, commaIndex))).name = result.argument.substring(commaIndex + 1);
                scrollOffset = -6;
                midlet.addResult(result);
                break;
            }
            // Code 24 walks to the cursor and holds the queue until walkPath reaches the end.
            case 24:
                if (moveTowardTarget()) {
                    walking = true;
                    blocked = true;
                }
                break;
            case 25:
                midlet.exit();
                break;
            // Code 26, item;a;b, passes the two numbers to setItemIndex.
            case 26: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                GameSprite itemRef = findItem(Integer.parseInt(result.argument.substring(0, commaIndex)));
                int pipeIndex = commaIndex + 1;
                do {
                    commaIndex++;
                } while (result.argument.charAt(commaIndex) != ';');
                itemRef.setItemIndex(Integer.parseInt(result.argument.substring(pipeIndex, commaIndex)), Integer.parseInt(result.argument.substring(commaIndex + 1)));
                midlet.addResult(result);
                break;
            }
            // Code 27, group;key;value, sets a selection value on a conversation entry.
            case 27: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                int itemIndex = Integer.parseInt(result.argument.substring(0, commaIndex));
                int pipeIndex = commaIndex + 1;
                do {
                    commaIndex++;
                } while (result.argument.charAt(commaIndex) != ';');
                String choiceReference = result.argument.substring(pipeIndex, commaIndex);
                int valueIndex = commaIndex + 1;
                OptionGroup groupRef = (OptionGroup) conversations.find(itemIndex).item;
                if (groupRef.groupId == itemIndex || (groupRef = (OptionGroup) conversations.find(itemIndex).item) != null) {
                    groupRef.setSelection(choiceReference, Integer.parseInt(result.argument.substring(valueIndex)));
                }
                midlet.addResult(result);
                break;
            }
            case 28: {
                // toggle a combination of an item
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                // Code 28, item;combination, toggles the visible flag of that combination.
                GameSprite itemRef = findItem(Integer.parseInt(result.argument.substring(0, commaIndex)));
                int combinationId = Integer.parseInt(result.argument.substring(commaIndex + 1));
                ItemEntry combinedAction = (ItemEntry) itemRef.parent.find(combinationId).item;
                combinedAction.visible = !combinedAction.visible;
                midlet.addResult(result);
                break;
            }
            case 29: {
                // Code 29 switches the current place's actorIndex; the old scene is left, and
                // lastMode 0 makes the next paint run switchMode for the current mode, which
                // enters the new scene.
                int actorIndex = Integer.parseInt(result.argument);
                leaveScene();
                ((WorldEntity) phases.find(phaseId).item).getStage().actorIndex = actorIndex;
                scene = ((WorldEntity) phases.find(phaseId).item).getActionSet();
                lastMode = 0;
                needsRepaint = true;
                break;
            }
            case 30: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                // Code 30, item;key;value, calls setSelection on the item.
                GameSprite itemRef = findItem(Integer.parseInt(result.argument.substring(0, commaIndex)));
                int pipeIndex = commaIndex + 1;
                do {
                    commaIndex++;
                } while (result.argument.charAt(commaIndex) != ';');
                itemRef.setSelection(result.argument.substring(pipeIndex, commaIndex), Integer.parseInt(result.argument.substring(commaIndex + 1)));
                midlet.addResult(result);
                break;
            }
            case 31: {
                int commaIndex = 0;
                while (result.argument.charAt(commaIndex) != ';') {
                    commaIndex++;
                }
                // Code 31, place;key;value, calls setTrackIndex on the place.
                SpriteGroup placeRef = findPlace(Integer.parseInt(result.argument.substring(0, commaIndex)));
                int pipeIndex = commaIndex + 1;
                do {
                    commaIndex++;
                } while (result.argument.charAt(commaIndex) != ';');
                placeRef.setTrackIndex(result.argument.substring(pipeIndex, commaIndex), Integer.parseInt(result.argument.substring(commaIndex + 1)));
                midlet.addResult(result);
                break;
            }
            case 32: {
                // Codes 32 and 33 toggle the visibility of an item or of a place's sprite.
                GameSprite itemRef = findItem(Integer.parseInt(result.argument));
                itemRef.setVisible(!itemRef.isVisible());
                midlet.addResult(result);
                break;
            }
            case 33: {
                SpriteGroup stageReference = findPlace(Integer.parseInt(result.argument));
                stageReference.sprite.setVisible(!stageReference.sprite.isVisible());
                midlet.addResult(result);
                break;
            }
            case 34:
                // Code 34 walks like code 24 but leaves the queue running.
                if (moveTowardTarget()) {
                    walking = true;
                }
                break;
            case 35:
                // Code 35 changes the current map. leaveMap has to read the old phaseId, and
                // lastMode 0 makes the next paint call switchMode for the current mode, which
                // enters the new map.
                if (lastMode == 4) {
                    leaveMap();
                }
                phaseId = Integer.parseInt(result.argument);
                if (lastMode == 4) {
                    lastMode = 0;
                    needsRepaint = true;
                }
                break;
            case 36: {
                // Code 36 loads another string group and rebuilds the walker from thirdText.
                int groupId = Integer.parseInt(result.argument);
                GameResources.loadStringGroup(groupId);
                GameResources.loadSprite(GameResources.thirdText);
                walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
                walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.thirdText));
                midlet.addResult(result);
                needsRepaint = true;
                break;
            }
            case 37: {
                // add an item to the inventory without opening it
                int itemIndex = Integer.parseInt(result.argument);
                inventory.addElement(findItem(itemIndex));
                inventoryIndex = inventory.size() - 1;
                midlet.addResult(result);
                break;
            }
            default:
                break;
        }
        // Removed only after running, so the command stays at the front while it executes.
        queue.removeElementAt(0);
        // When the queue empties, the menu row resets, a pending restore is complete, and an item
        // use armed by FIRE ends.
        if (queue.size() == 0) {
            optionIndex = 0;
            GameResources.loadRequested = false;
            if (finishingUse) {
                usingItem = false;
                finishingUse = false;
                itemInUse = null;
                scrollOffset = -6;
            }
        }
        System.gc();
    }

    /**
     * Draws the option panel at the bottom right above the bottom line, listing only enabled
     * entries, and stores their count in GameResources.selectedIndex for the UP/DOWN wrap.
     * Example: 3 enabled entries with a 16-pixel font make a 48-pixel panel, and the arrow for row
     * 1 spans y + 16 to y + 32.
     */
    private void paintOptions(Graphics g) {
        GameResources.selectedIndex = 0;
        GameResources.lineSpacing = GameResources.smallFont.getHeight();
        for (int i = 0; i < selected.size(); i++) {
            if (selected.isEnabled(i)) {
                GameResources.selectedIndex++;
            }
        }
        if (GameResources.screenMode == 0) {
            panelHeight = (GameResources.smallFont.getHeight() * GameResources.selectedIndex);
            GameResources.lineSpacing = GameResources.smallFont.getHeight();
        } else {
            panelHeight = (GameResources.boldFont.getHeight() * GameResources.selectedIndex);
            GameResources.lineSpacing = GameResources.boldFont.getHeight();
        }
        g.setColor(14540253);
        int panelX = GameResources.spriteX + GameResources.getScreenWidth() - panelWidth;
        int panelY = GameResources.spriteY + GameResources.getScreenHeight() - GameResources.getLineHeight() - panelHeight;
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(0);
        g.fillTriangle(panelX, panelY + (optionIndex * GameResources.lineSpacing) + GameResources.lineSpacing, panelX + 7, panelY + (optionIndex * GameResources.lineSpacing) + (GameResources.lineSpacing / 2), panelX, panelY + (optionIndex * GameResources.lineSpacing));
        // textLeft, textTop and lineSpacing are shared with the other painters, so they are
        // restored afterwards.
        int oldTextLeft = GameResources.textLeft;
        GameResources.textLeft = panelX + (panelWidth * 25) / 100;
        int oldTextTop = GameResources.textTop;
        GameResources.textTop = panelY;
        g.setColor(0);
        int index = 0;
        for (int i = 0; i < selected.size(); i++) {
            if (selected.isEnabled(i)) {
                g.drawString(selected.getLabel(i), GameResources.textLeft, GameResources.textTop + (index * GameResources.lineSpacing), Graphics.TOP | Graphics.LEFT);
                index++;
            }
        }
        GameResources.textLeft = oldTextLeft;
        GameResources.textTop = oldTextTop;
        GameResources.lineSpacing = (GameResources.smallFont.getHeight() * 85) / 100;
    }

    /**
     * Draws the message box centred in the area above the inventory strip and wraps textBuffer
     * inside it with the CERRAR footer; textLeft and textTop are restored afterwards, while
     * lineWidth and visibleLines keep the values the box set.
     */
    private static void paintCloseDialog(Graphics g) {
        g.setColor(14540253);
        int dialogX = GameResources.spriteX + (GameResources.getScreenWidth() - dialogWidth) / 2;
        int dialogY = GameResources.spriteY + (GameResources.getScreenHeight() - GameResources.getLineHeight() - lineHeight - dialogHeight) / 2;
        g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
        g.setColor(0);
        g.setFont(GameResources.smallFont);
        int oldTextLeft = GameResources.textLeft;
        GameResources.textLeft = dialogX + GameResources.smallFont.getSize();
        int oldTextTop = GameResources.textTop;
        GameResources.textTop = dialogY;
        GameResources.lineWidth = dialogWidth;
        switch (GameResources.screenMode) {
            case 0:
                GameResources.visibleLines = dialogHeight / GameResources.smallFont.getHeight() - 1;
                break;
            case 1:
                GameResources.visibleLines = dialogHeight / GameResources.smallFont.getHeight();
                break;
            default:
                break;
        }
        // The text is copied to a String before drawText empties textBuffer, so it survives the
        // reset.
        drawText(GameResources.textBuffer.toString(), "CERRAR", g);
        GameResources.textLeft = oldTextLeft;
        GameResources.textTop = oldTextTop;
        if (GameResources.screenMode == 1) {
            g.setFont(GameResources.boldFont);
        }
    }

    /**
     * Re-reads the canvas size, clears backPressed so processKeys stops forcing the menu key, and
     * recomputes the text geometry that switchMode set up for the current mode.
     */
    public final void resetLayout() {
        setFullScreenMode(true);
        backPressed = false;
        GameResources.offsetX = getWidth();
        GameResources.offsetY = getHeight();
        GameResources.lineSpacing = (GameResources.smallFont.getHeight() * 85) / 100;
        if (mode == 1 || mode == 4) {
            GameResources.textTop = (GameResources.offsetY / 2) - (GameResources.getScreenHeight() / 2) + (GameResources.getScreenHeight() - GameResources.getLineHeight());
            GameResources.textLeft = (GameResources.offsetX / 2) - (GameResources.getScreenWidth() / 2) + GameResources.smallFont.getSize();
        } else if (mode == 0) {
            GameResources.visibleLines = (GameResources.getScreenHeight() * 33) / 100;
            GameResources.visibleLines = (GameResources.visibleLines / GameResources.smallFont.getHeight()) - 1;
            GameResources.textTop = (GameResources.offsetY / 2) - (GameResources.getScreenHeight() / 2);
            GameResources.textLeft = (GameResources.offsetX / 2) - (GameResources.getScreenWidth() / 2) + GameResources.smallFont.getSize();
        } else if (mode == 3) {
            GameResources.textTop = GameResources.spriteY + walkerSprite.getHeight();
            GameResources.visibleLines = GameResources.getScreenHeight() - walkerSprite.getHeight();
            GameResources.visibleLines = (GameResources.visibleLines / GameResources.smallFont.getHeight()) - 1;
            if (choosing) {
                GameResources.textLeft = GameResources.spriteX + (walkerSprite.getWidth() * 32) / 100;
                GameResources.lineWidth = GameResources.getScreenWidth() - (walkerSprite.getWidth() * 60) / 100;
            } else {
                GameResources.textLeft = GameResources.spriteX;
                GameResources.lineWidth = GameResources.getScreenWidth();
            }
        }
    }

    /**
     * Maps a mode name from the script to a mode value; any other text gives -1, the value that
     * makes paintScreen load a phase.
     */
    private static int typeFromName(String key) {
        if (key.equals("video")) {
            return 0;
        }
        if (key.equals("juego")) {
            return 1;
        }
        if (key.equals("mapa")) {
            return 4;
        }
        return -1;
    }

    /**
     * Maps the colour names used in the script to the int values passed to Graphics.setColor;
     * names not listed give -1.
     */
    private static int colorFromName(String key) {
        if (key.equals("Rojo")) {
            return 16711680;
        }
        if (key.equals("Verde")) {
            return 39168;
        }
        if (key.equals("Crema")) {
            return 16777113;
        }
        if (key.equals("Amarillo")) {
            return 13734924;
        }
        if (key.equals("Marr\u00f3n")) {
            return 6697728;
        }
        if (key.equals("Azul")) {
            return 13158;
        }
        if (key.equals("Negro")) {
            return 0;
        }
        if (key.equals("Naranja")) {
            return 16737792;
        }
        if (key.equals("Rosa")) {
            return 16711935;
        }
        return -1;
    }

    /**
     * Word-wraps text into the area set by textLeft, textTop, lineWidth and lineSpacing, drawing
     * only rows scrollLine to scrollLine + visibleLines. It records the row count in totalLines
     * for scrolling and ends with a down arrow when more rows follow, or else with the footer
     * label.
     */
    private static void drawText(String text, String reference, Graphics graphics) {
        System.gc();
        GameResources.textBuffer.delete(0, GameResources.textBuffer.length());
        GameResources.messageQueue.removeAllElements();
        GameResources.textBuffer.append(text);
        char nextChar = ' ';
        StringBuffer wordBuffer = new StringBuffer();
        // Splits at single spaces into messageQueue; the last word is added when the final
        // character is reached.
        for (int i = 0; i < GameResources.textBuffer.length(); i++) {
            nextChar = GameResources.textBuffer.charAt(i);
            if (nextChar != ' ') {
                wordBuffer.append(nextChar);
            } else {
                GameResources.messageQueue.addElement(wordBuffer.toString());
                wordBuffer.delete(0, wordBuffer.length());
            }
            if (i + 1 == GameResources.textBuffer.length()) {
                GameResources.messageQueue.addElement(wordBuffer.toString());
                wordBuffer.delete(0, wordBuffer.length());
            }
        }
        int accumulatedWidth = 0;
        int rowIndex = 0;
        int totalWords = GameResources.messageQueue.size();
        for (int i = 0; i < totalWords; i++) {
            String word = (String) GameResources.messageQueue.elementAt(i);
            // Widths are estimated as letters times letterWidth rather than measured with the
            // font.
            int wordWidth = word.length() * GameResources.letterWidth;
            // A literal backslash-n token ends the row and leaves one blank row (rowIndex += 2).
            if (word.equals("\\n")) {
                if (rowIndex >= GameResources.scrollLine && rowIndex <= GameResources.visibleLines + GameResources.scrollLine) {
                    graphics.drawString(wordBuffer.toString(), GameResources.textLeft, GameResources.textTop + (rowIndex - GameResources.scrollLine) * GameResources.lineSpacing, Graphics.TOP | Graphics.LEFT);
                } else if (rowIndex > GameResources.visibleLines + GameResources.scrollLine) {
                    // Past the window the loop stops; rowIndex is still beyond it, so the arrow is
                    // drawn.
                    totalWords = 0;
                }
                wordBuffer.delete(0, wordBuffer.length());
                rowIndex += 2;
                accumulatedWidth = 0;
            } else {
                int lineStart;
                int addedWidth;
                if (wordWidth > GameResources.lineWidth) {
                    // word wider than the text area: split it over two rows
                    if (rowIndex >= GameResources.scrollLine && rowIndex <= GameResources.visibleLines + GameResources.scrollLine) {
                        graphics.drawString(wordBuffer.toString(), GameResources.textLeft, GameResources.textTop + (rowIndex - GameResources.scrollLine) * GameResources.lineSpacing, Graphics.TOP | Graphics.LEFT);
                    }
                    wordBuffer.delete(0, wordBuffer.length());
                    rowIndex++;
                    // Example: lineWidth 100, letterWidth 6 and a 20-letter word (120) give
                    // repeatCount = 20 / 6 = 3, so 16 letters go on one row and the last 4 start
                    // the next.
                    int repeatCount = (wordWidth - GameResources.lineWidth) / GameResources.letterWidth;
                    wordBuffer.append(word.substring(0, word.length() - repeatCount - 1));
                    if (rowIndex >= GameResources.scrollLine && rowIndex <= GameResources.visibleLines + GameResources.scrollLine) {
                        graphics.drawString(wordBuffer.toString(), GameResources.textLeft, GameResources.textTop + (rowIndex - GameResources.scrollLine) * GameResources.lineSpacing, Graphics.TOP | Graphics.LEFT);
                    }
                    wordBuffer.delete(0, wordBuffer.length());
                    rowIndex++;
                    wordBuffer.append(word.substring(word.length() - repeatCount - 1) + " ");
                    lineStart = 0;
                    addedWidth = word.substring(word.length() - repeatCount - 1).length() * GameResources.letterWidth;
                } else {
                    // A word that fits is appended to the current row; otherwise the row is drawn
                    // and the word starts a new one.
                    if (accumulatedWidth + wordWidth < GameResources.lineWidth) {
                        wordBuffer.append(word + " ");
                        lineStart = accumulatedWidth;
                    } else {
                        if (rowIndex >= GameResources.scrollLine && rowIndex <= GameResources.visibleLines + GameResources.scrollLine) {
                            graphics.drawString(wordBuffer.toString(), GameResources.textLeft, GameResources.textTop + (rowIndex - GameResources.scrollLine) * GameResources.lineSpacing, Graphics.TOP | Graphics.LEFT);
                        } else if (rowIndex > GameResources.visibleLines + GameResources.scrollLine) {
                            totalWords = 0;
                        }
                        wordBuffer.delete(0, wordBuffer.length());
                        rowIndex++;
                        wordBuffer.append(word + " ");
                        lineStart = 0;
                    }
                    addedWidth = wordWidth;
                }
                // The running width includes a space after every word.
                accumulatedWidth = lineStart + addedWidth + GameResources.smallFont.charWidth(' ');
            }
            // The last word's row is drawn here, since no later word flushes it.
            if (i + 1 == GameResources.messageQueue.size() && rowIndex >= GameResources.scrollLine && rowIndex <= GameResources.visibleLines + GameResources.scrollLine) {
                graphics.drawString(wordBuffer.toString(), GameResources.textLeft, GameResources.textTop + (rowIndex - GameResources.scrollLine) * GameResources.lineSpacing, Graphics.TOP | Graphics.LEFT);
            }
        }
        GameResources.totalLines = rowIndex;
        // Example: 3 visible lines, scrollLine 0 and 5 rows mean more text, so the arrow replaces
        // the footer.
        if (GameResources.visibleLines + GameResources.scrollLine < GameResources.totalLines) {
            // more text below: draw the scroll arrow instead of the footer
            graphics.setColor(0);
            if (GameResources.screenMode == 1) {
                graphics.fillTriangle(GameResources.offsetX / 2 - 7, GameResources.textTop + (GameResources.visibleLines * GameResources.lineSpacing) + GameResources.lineSpacing + (GameResources.lineSpacing / 4), GameResources.offsetX / 2, GameResources.textTop + (GameResources.visibleLines * GameResources.lineSpacing) + GameResources.lineSpacing + (GameResources.lineSpacing / 4) + 7, GameResources.offsetX / 2 + 7, GameResources.textTop + (GameResources.visibleLines * GameResources.lineSpacing) + GameResources.lineSpacing + (GameResources.lineSpacing / 4));
                return;
            }
            graphics.fillTriangle(GameResources.offsetX / 2 - 7, GameResources.textTop + (GameResources.visibleLines * GameResources.lineSpacing) + GameResources.lineSpacing + (GameResources.lineSpacing / 2), GameResources.offsetX / 2, GameResources.textTop + (GameResources.visibleLines * GameResources.lineSpacing) + GameResources.lineSpacing + (GameResources.lineSpacing / 2) + 7, GameResources.offsetX / 2 + 7, GameResources.textTop + (GameResources.visibleLines * GameResources.lineSpacing) + GameResources.lineSpacing + (GameResources.lineSpacing / 2));
            return;
        }
        graphics.drawString(reference, (GameResources.offsetX - GameResources.smallFont.stringWidth(reference)) / 2, GameResources.textTop + (GameResources.visibleLines * GameResources.lineSpacing) + 2 * GameResources.lineSpacing - GameResources.smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the one-line prompt at textLeft/textTop, prefixed while an item is in use, and scrolls
     * text wider than textAreaWidth by one character every fourth tick.
     */
    private void drawPrompt(Graphics graphics, String promptText) {
        if (usingItem) {
            promptText = "USAR " + itemInUse.name + " CON " + promptText;
        }
        int textWidth = promptText.length() * GameResources.letterWidth;
        if (textWidth > textAreaWidth) {
            // scroll long prompts
            if (scrollOffset < promptText.length()) {
                if (frameCounter % 80 == 0) {
                    scrollOffset++;
                }
            } else {
                scrollOffset = -6;
            }
            needsRepaint = true;
        }
        // Example with charsPerLine 20 and a 30-character prompt: while scrollOffset is negative,
        // characters 0..18 show; then 19-character windows slide along until fewer remain, the
        // tail shows, and once the offset passes 29 it restarts at -6.
        if (scrollOffset < 0) {
            if (promptText.length() >= charsPerLine - 1) {
                graphics.drawString(promptText.substring(0, charsPerLine - 1), GameResources.textLeft, GameResources.textTop, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(promptText, GameResources.textLeft, GameResources.textTop, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (promptText.length() >= scrollOffset + charsPerLine - 1) {
                graphics.drawString(promptText.substring(scrollOffset, scrollOffset + charsPerLine - 1), GameResources.textLeft, GameResources.textTop, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(promptText.substring(scrollOffset), GameResources.textLeft, GameResources.textTop, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Every 200 frameCounter units (ten ticks) the current speaker shows its next frame, the
     * partner when showingAlt is set and the walker otherwise; it stays still while the choice is
     * open.
     */
    private void blink() {
        Sprite target = null;
        if (!choosing && frameCounter % 200 == 0) {
            target = showingAlt ? frameSprite : walkerSprite;
            target.nextFrame();
            needsRepaint = true;
        }
    }

    /**
     * Returns the current speaker to frame 0 when a line is dismissed.
     */
    private void resetFrame() {
        Sprite walk = showingAlt ? frameSprite : walkerSprite;
        walk.setFrame(0);
    }

    /**
     * Plans a walk from the walker's feet cell to the cursor's centre cell and returns whether a
     * path was found; a target in the walker's own cell returns false.
     */
    private boolean moveTowardTarget() {
        int startX = toCellX(cursorSprite.getX() - GameResources.spriteX + cursorSprite.getWidth() / 2);
        int startY = toCellY(cursorSprite.getY() - GameResources.spriteY + cursorSprite.getHeight() / 2);
        // The walker's cell is taken at its bottom edge, horizontally at its centre less half a
        // cell, which fromCellX and fromCellY invert.
        int endX = toCellX(walkerSprite.getX() - GameResources.spriteX + (walkerSprite.getWidth() - cellWidth) / 2);
        int endY = toCellY(walkerSprite.getY() - GameResources.spriteY + walkerSprite.getHeight());
        if (!collisionMap.walkable[startX + startY * collisionMap.width]) {
            // pull the target towards the walker until it lands on a walkable cell, or on the walker's own
            while (!collisionMap.walkable[startX + startY * collisionMap.width] && (startX != endX || startY != endY)) {
                // Steps of 7 cells match the 7x7 blocks of updateCollisions, vertical first.
                // Example: target (40, 10), walker (40, 50), rows 10 and 17 not walkable: the
                // target moves to (40, 24) if that cell is walkable.
                if (startY != endY) {
                    if (startY < endY) {
                        startY = Math.min(endY, startY + 7);
                    }
                    if (startY > endY) {
                        startY = Math.max(endY, startY - 7);
                    }
                } else {
                    if (startX < endX) {
                        startX = Math.min(endX, startX + 7);
                    }
                    if (startX > endX) {
                        startX = Math.max(endX, startX - 7);
                    }
                }
            }
        }
        // On success pathIndex restarts at the first path cell.
        if (startX + startY * collisionMap.width != endX + endY * collisionMap.width && collisionMap.findPath(endX, endY, startX, startY)) {
            pathIndex = 0;
            return true;
        }
        return false;
    }

    private int toCellX(int coordX) {
        return coordX / cellWidth;
    }

    private int toCellY(int coordY) {
        return coordY / cellHeight;
    }

    /**
     * Inverse of the walker cell computation, placing the walker so its centre less half a cell
     * lies on the cell; a walker 24 wide at cell 10 gives x = spriteX + 20 - 11 = spriteX + 9.
     */
    private int fromCellX(int cellX) {
        return GameResources.spriteX + cellX * cellWidth - (walkerSprite.getWidth() - cellWidth) / 2;
    }

    /**
     * Puts the walker's bottom edge at the cell's top; a walker 40 high at cell 30 gives spriteY +
     * 60 - 40 = spriteY + 20.
     */
    private int fromCellY(int cellY) {
        return GameResources.spriteY + cellY * cellHeight - walkerSprite.getHeight();
    }

    /**
     * Looks up a place by id: the current selection first, cast as a place, then the current map,
     * then every other map; returns null when none has it.
     */
    private SpriteGroup findPlace(int targetId) {
        TreeNode node = null;
        TreeNode found = null;
        SpriteGroup place = null;
        AvlTree families = null;
        if (selected != null) {
            place = (SpriteGroup) selected;
            if (place.id == targetId) {
                return place;
            }
        }
        families = ((WorldEntity) phases.find(phaseId).item).table;
        if ((found = families.find(targetId)) != null) {
            return (SpriteGroup) found.item;
        }
        node = phases.root;
        phases.collect(node);
        while ((node = phases.dequeue()) != null) {
            WorldEntity phase = (WorldEntity) node.item;
            if (phase.entityId != ((WorldEntity) phases.find(phaseId).item).entityId) {
                families = phase.table;
                if ((found = families.find(targetId)) != null) {
                    return (SpriteGroup) found.item;
                }
            }
        }
        return null;
    }

    /**
     * Looks up an item by id, working outward: the selection (not in conversations, where selected
     * is an OptionGroup), the current scene, the other scenes of the current place, the other
     * places of the current map, then the other maps; returns null if it is absent.
     */
    private GameSprite findItem(int targetId) {
        GameSprite item = null;
        if (lastMode != 3 && selected != null) {
            item = (GameSprite) selected;
            if (item.layer == targetId) {
                return item;
            }
        }
        if ((item = findItemInScene(scene, targetId, false)) != null) {
            return item;
        }
        if ((item = findItemInPlace(((WorldEntity) phases.find(phaseId).item).getStage(), targetId)) != null) {
            return item;
        }
        if ((item = findItemInPhase((WorldEntity) phases.find(phaseId).item, targetId)) != null) {
            return item;
        }
        if ((item = findItemAnywhere(targetId)) != null) {
            return item;
        }
        return null;
    }

    /**
     * Looks the id up in one scene's item tree; with byPosition set, it first tries the selected
     * item, except while the inventory is open or in conversations.
     */
    private GameSprite findItemInScene(ActorSprite place, int targetId, boolean byPosition) {
        TreeNode node = null;
        GameSprite item = null;
        AvlTree items = null;
        if (byPosition && !inventoryOpen && lastMode != 3 && selected != null) {
            item = (GameSprite) selected;
            if (item.layer == targetId) {
                return item;
            }
        }
        items = place.level;
        if ((node = items.find(targetId)) != null) {
            return (GameSprite) node.item;
        }
        return null;
    }

    /**
     * Searches every scene of a place except the current one, which findItem has already checked.
     */
    private GameSprite findItemInPlace(SpriteGroup family, int targetId) {
        TreeNode node = null;
        GameSprite item = null;
        ActorSprite scenario = null;
        node = family.level.root;
        family.level.collect(node);
        while ((node = family.level.dequeue()) != null) {
            scenario = (ActorSprite) node.item;
            if (scenario.id != scene.id && (item = findItemInScene(scenario, targetId, false)) != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches every place of a map except the current place.
     */
    private GameSprite findItemInPhase(WorldEntity phase, int targetId) {
        TreeNode node = null;
        GameSprite item = null;
        SpriteGroup family = null;
        node = phase.table.root;
        phase.table.collect(node);
        while ((node = phase.table.dequeue()) != null) {
            family = (SpriteGroup) node.item;
            if (family.id != ((WorldEntity) phases.find(phaseId).item).getStage().id && (item = findItemInPlace(family, targetId)) != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches every map except the current one.
     */
    private GameSprite findItemAnywhere(int targetId) {
        TreeNode node = null;
        GameSprite item = null;
        WorldEntity phase = null;
        node = phases.root;
        phases.collect(node);
        while ((node = phases.dequeue()) != null) {
            phase = (WorldEntity) node.item;
            if (phase.entityId != ((WorldEntity) phases.find(phaseId).item).entityId && (item = findItemInPhase(phase, targetId)) != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Moves the walker to the next path cell each tick (2 pixels) and picks the facing sheet only
     * when the direction changes, with vertical movement taking precedence. The walk frame
     * advances every fourth cell. At the last cell the walk ends, blocked is released for command
     * 24, and the walker gets the thirdText sheet of direction 0 back.
     */
    private void walkPath() {
        int moveX = fromCellX(collisionMap.getX(collisionMap.path[pathIndex]));
        int moveY = fromCellY(collisionMap.getY(collisionMap.path[pathIndex]));
        if (moveY < walkerSprite.getY() && walkDirection != 1) {
            GameResources.loadSprite(GameResources.secondText);
            walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
            walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.secondText));
            walkDirection = 1;
        } else if (moveY > walkerSprite.getY() && walkDirection != 0) {
            GameResources.loadSprite(GameResources.thirdText);
            walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
            walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.thirdText));
            walkDirection = 0;
        } else if (moveX > walkerSprite.getX() && walkDirection != 3) {
            GameResources.loadSprite(GameResources.firstText);
            walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
            walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.firstText));
            walkerSprite.setTransform(Sprite.TRANS_NONE);
            walkDirection = 3;
        } else if (moveX < walkerSprite.getX() && walkDirection != 2) {
            GameResources.loadSprite(GameResources.firstText);
            walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
            walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.firstText));
            walkerSprite.setTransform(Sprite.TRANS_MIRROR);
            walkDirection = 2;
        }
        walkerSprite.setPosition(moveX, moveY);
        if (pathIndex % 4 == 0) {
            walkerSprite.nextFrame();
        }
        needsRepaint = true;
        if (pathIndex < collisionMap.pathLength - 1) {
            pathIndex++;
            return;
        }
        walking = false;
        blocked = false;
        walkDirection = 0;
        GameResources.loadSprite(GameResources.thirdText);
        walkerSprite.setImage(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        walkerSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.thirdText));
    }

    /**
     * The pause menu is refused during slides, during conversations and while a message box is
     * open.
     */
    public final boolean isMenuAllowed() {
        if (mode != 0 && mode != 3 && !dialogOpen) {
            return true;
        }
        return false;
    }

    /**
     * Paints the saving image on a sprite of its own, flushes it through paintScreen, which draws
     * nothing else while saveRequested is set, then has the midlet save.
     */
    private void paintLoading(Graphics g) throws ScriptException, IOException {
        GameResources.loadSprite(GameResources.titleText);
        // the inventory keeps using frameSprite after the game is saved
        Sprite savingSprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
        savingSprite.setPosition(GameResources.spriteX, GameResources.spriteY);
        savingSprite.setFrameSequence(GameResources.getFrameIndices(GameResources.titleText));
        savingSprite.paint(g);
        paintScreen(g);
        midlet.saveGame();
    }

    /**
     * Drops all references once the loop ends, so the canvas no longer holds the sprites, trees or
     * midlet.
     */
    private void clear() {
        midlet = null;
        gameThread = null;
        layers = null;
        xmlReader = null;
        collisionMap = null;
        phases = null;
        scene = null;
        itemSprite = null;
        pointerSprite = null;
        frameSprite = null;
        walkerSprite = null;
        cursorSprite = null;
        inventory = null;
        selected = null;
        slides = null;
        conversations = null;
        pendingItem = null;
        typedPrefix = null;
        queue = null;
        sceneName = null;
    }
}
