/*
 * Drives the game's menus as a Canvas that acts only as a dispatcher: commandAction updates shared
 * GameResources state, chiefly requestedMode plus mainMenuIndex or sectionIndex, then makes this
 * canvas current and repaints. paint compares screenState with requestedMode and, when they
 * differ, builds and shows the matching List or Form, whose builder records the new screenState.
 * When the game has not started, the first entry of the main menu and of the sub menu is left out.
 * Selected indices are then shifted up by one so the same case numbers apply.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class ClassicMenuScreen extends Canvas implements CommandListener {
   /**
    * Command type 2 is BACK and 7 is EXIT; the accept command is also of type BACK, at priority 1.
    */
   private Command backCommand = new Command("Volver", 2, 0);
   private Command exitCommand = new Command("Salir", 7, 0);
   private Command acceptCommand = new Command("Aceptar", 2, 1);
   public List menuList;
   public Form form;
   public ChoiceGroup options;
   public StringItem infoText;
   private Entre2Almas game;
   private Display display;

   public ClassicMenuScreen(Entre2Almas game) {
      this.game = game;
      this.display = game.display;
      // List type 3 is IMPLICIT, so picking an item fires commandAction with the list's select
      // command, not one of the commands declared here.
      this.menuList = new List(" ", 3);
      this.form = new Form(" ");
      String[] choices = new String[]{GameResources.resultNames[0], GameResources.resultNames[1]};
      // Type 1 makes an EXCLUSIVE group of two entries, so game.menuMode must be 0 or 1 when used
      // as the selected index.
      this.options = new ChoiceGroup(GameResources.pendingAction, 1, choices, null);
      // Layout 256 is Item.LAYOUT_NEWLINE_BEFORE.
      this.options.setLayout(256);
      this.options.setSelectedIndex(game.menuMode, true);
      this.infoText = new StringItem(null, " ");
   }

   private void showMainMenu() {
      GameResources.screenState = 0;
      this.menuList.deleteAll();
      this.menuList.setTitle(GameResources.selectedTarget);
      if (GameResources.gameStarted) {
         this.menuList.append(GameResources.optionNames[0], null);
      }

      // Entries come from optionNames but their count comes from actionNames, so optionNames needs
      // at least actionNames.length entries.
      for(int index = 1; index < GameResources.actionNames.length; ++index) {
         this.menuList.append(GameResources.optionNames[index], null);
      }

      this.menuList.removeCommand(this.backCommand);
      this.menuList.removeCommand(this.acceptCommand);
      this.menuList.addCommand(this.exitCommand);
      if (GameResources.gameStarted) {
         // mainMenuIndex counts the resume entry even when it is hidden, so without a started game
         // one is subtracted; for example, index 3 selects list row 2.
         this.menuList.setSelectedIndex(GameResources.mainMenuIndex, true);
      } else if (GameResources.mainMenuIndex > 0) {
         this.menuList.setSelectedIndex(GameResources.mainMenuIndex - 1, true);
      }

      this.menuList.setCommandListener(this);
      this.display.setCurrent(this.menuList);
   }

   private void showSubMenu() {
      GameResources.screenState = 1;
      this.menuList.deleteAll();
      this.menuList.setTitle(GameResources.optionNames[GameResources.mainMenuIndex]);
      this.menuList.removeCommand(this.exitCommand);
      this.menuList.addCommand(this.backCommand);
      this.menuList.setCommandListener(this);
      // The first choice is hidden before the game starts; commandAction case 1 adds the offset
      // back.
      if (GameResources.gameStarted) {
         this.menuList.append(GameResources.choiceNames[0], null);
      }

      this.menuList.append(GameResources.choiceNames[1], null);
      this.display.setCurrent(this.menuList);
   }

   private void showOptionsForm() {
      GameResources.screenState = 4;
      this.form.deleteAll();
      this.form.setTitle(GameResources.optionNames[GameResources.mainMenuIndex]);
      // Reselecting the stored menuMode drops any choice the user changed but did not accept last
      // time.
      this.options.setSelectedIndex(this.game.menuMode, true);
      this.form.append(this.options);
      this.form.removeCommand(this.backCommand);
      this.form.addCommand(this.acceptCommand);
      this.form.setCommandListener(this);
      this.display.setCurrent(this.form);
   }

   private void showLevelList() {
      GameResources.screenState = 2;
      this.menuList.deleteAll();
      this.menuList.setTitle(GameResources.optionNames[GameResources.mainMenuIndex]);

      for(int index = 0; index < GameResources.actionNames.length; ++index) {
         this.menuList.append(GameResources.actionNames[index], null);
      }

      this.menuList.removeCommand(this.exitCommand);
      this.menuList.addCommand(this.backCommand);
      // sectionIndex must be below actionNames.length, or the selection call fails.
      this.menuList.setSelectedIndex(GameResources.sectionIndex, true);
      this.menuList.setCommandListener(this);
      this.display.setCurrent(this.menuList);
   }

   private void showTextForm() {
      // Records requestedMode itself (5 to 10) instead of a fixed state, so paint stops rebuilding
      // this form.
      GameResources.screenState = GameResources.requestedMode;
      this.form.deleteAll();
      this.form.setTitle(GameResources.actionNames[GameResources.sectionIndex]);
      this.infoText.setText(GameResources.targetNames[GameResources.sectionIndex]);
      this.form.append(this.infoText);
      this.form.removeCommand(this.acceptCommand);
      this.form.addCommand(this.backCommand);
      this.form.setCommandListener(this);
      this.display.setCurrent(this.form);
   }

   private void showMessage() {
      GameResources.screenState = 3;
      this.form.deleteAll();
      this.form.setTitle(GameResources.optionNames[GameResources.mainMenuIndex]);
      this.infoText.setText(GameResources.currentAction);
      this.form.append(this.infoText);
      this.form.removeCommand(this.acceptCommand);
      this.form.addCommand(this.backCommand);
      this.form.setCommandListener(this);
      this.display.setCurrent(this.form);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Dispatches on requestedMode rather than screenState. Branches that break go on to repaint
      // so paint builds the next screen. Branches that return either keep the current screen or
      // hand control to the game.
      switch(GameResources.requestedMode) {
      case 0:
         if (command == this.exitCommand) {
            this.game.exit();
            return;
         }

         // Any command except exit, including the implicit select, counts as a choice; without a
         // started game, row 0 becomes index 1 and starts a new game.
         int menuIndex = this.menuList.getSelectedIndex();
         if (!GameResources.gameStarted) {
            ++menuIndex;
         }

         switch(menuIndex) {
         case 0:
            this.game.resumeGame();
            break;
         case 1:
            this.game.startGame();
            break;
         case 2:
            GameResources.mainMenuIndex = 2;
            GameResources.requestedMode = 1;
            break;
         case 3:
            GameResources.mainMenuIndex = 3;
            GameResources.requestedMode = 4;
            break;
         case 4:
            GameResources.mainMenuIndex = 4;
            GameResources.requestedMode = 2;
            break;
         case 5:
            GameResources.mainMenuIndex = 5;
            GameResources.requestedMode = 3;
         }

         // Indices 0 and 1 hand control to the game, so the menu is not redrawn.
         if (menuIndex <= 1) {
            return;
         }
         break;
      case 1:
         if (command == this.backCommand) {
            GameResources.requestedMode = 0;
            break;
         }

         // Same offset as the main menu: without a started game, row 0 means load.
         int fileIndex = this.menuList.getSelectedIndex();
         if (!GameResources.gameStarted) {
            ++fileIndex;
         }

         switch(fileIndex) {
         case 0:
            // Saving is refused while the game says it cannot continue. Otherwise saveRequested is
            // set before resumeGame runs.
            if (!this.game.canContinue()) {
               this.game.showAlert("Mientras en la partida estés en un video, en una conversación, o se este mostrando un mensaje, no se podrá guardar la partida", AlertType.INFO);
               return;
            }

            GameResources.saveRequested = true;
            this.game.resumeGame();
            return;
         case 1:
            // Loading needs a saved game; loadRequested is set before startGame runs.
            if (this.game.hasSavedGame()) {
               GameResources.loadRequested = true;
               this.game.startGame();
               return;
            }

            this.game.showAlert("No hay ninguna partida guardada, la cual se pueda cargar.", AlertType.INFO);
            return;
         default:
            return;
         }
      case 2:
         if (command == this.backCommand) {
            GameResources.requestedMode = 0;
            break;
         }

         // Row n sets sectionIndex n and mode n + 5; for example, row 2 gives mode 7, which paint
         // shows through showTextForm with actionNames[2].
         switch(this.menuList.getSelectedIndex()) {
         case 0:
            GameResources.sectionIndex = 0;
            GameResources.requestedMode = 5;
            break;
         case 1:
            GameResources.sectionIndex = 1;
            GameResources.requestedMode = 6;
            break;
         case 2:
            GameResources.sectionIndex = 2;
            GameResources.requestedMode = 7;
            break;
         case 3:
            GameResources.sectionIndex = 3;
            GameResources.requestedMode = 8;
            break;
         case 4:
            GameResources.sectionIndex = 4;
            GameResources.requestedMode = 9;
            break;
         case 5:
            GameResources.sectionIndex = 5;
            GameResources.requestedMode = 10;
         }
         break;
      case 3:
         // Only the back command leaves the message screen; anything else keeps it.
         if (command == this.backCommand) {
            GameResources.requestedMode = 0;
            break;
         }

         return;
      case 4:
         // The choice is stored and persisted, and requestedMode is reset to 0 before showMenu
         // runs. The form's back command is removed, so accept is the only way out.
         if (command == this.acceptCommand) {
            this.game.menuMode = this.options.getSelectedIndex();
            GameResources.requestedMode = 0;
            this.game.saveMenuMode();
            this.game.showMenu();
            return;
         }

         return;
      default:
         // Text screens of modes 5 to 10 return to the section list, mode 2.
         if (command == this.backCommand) {
            GameResources.requestedMode = 2;
            break;
         }

         return;
      }

      // The canvas is made current so repaint reaches paint, which then swaps in the requested
      // List or Form.
      this.display.setCurrent(this);
      this.repaint();
   }

   public final void paint(Graphics graphics) {
      // Nothing is drawn on the canvas. A screen is built only when the mode changed, and each
      // builder updates screenState, so later repaints do nothing. Modes other than 0 to 4 fall to
      // the text form.
      if (GameResources.screenState != GameResources.requestedMode) {
         switch(GameResources.requestedMode) {
         case 0:
            this.showMainMenu();
            return;
         case 1:
            this.showSubMenu();
            return;
         case 2:
            this.showLevelList();
            return;
         case 3:
            this.showMessage();
            return;
         case 4:
            this.showOptionsForm();
            return;
         default:
            this.showTextForm();
         }
      }

   }
}
