/*
 * Wraps a numbered, named actor: it builds a MIDP Sprite from the sheet, frame size, frame
 * sequence and position held in GameResources static fields, and keeps a start point and a level
 * tree. It reports the start coordinates adjusted for the screen mode.
 */
import javax.microedition.lcdui.game.Sprite;

public final class ActorSprite implements Identifiable {
   public int id;
   public String name;
   public Sprite sprite;
   public int startX;
   public int startY;
   public int stateA;
   public int stateB;
   public boolean flipped;
   public AvlTree level;

   public ActorSprite(int id, String name, String spriteName, int startX, int startY, AvlTree level, boolean flipped) {
      this.id = id;
      this.name = name;
      // Called before the Sprite is built; the next three lines read shared GameResources fields
      // right after this call for the same sprite name.
      GameResources.loadSprite(spriteName);
      this.sprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
      this.sprite.setFrameSequence(GameResources.getFrameIndices(spriteName));
      this.sprite.setPosition(GameResources.spriteX, GameResources.spriteY);
      this.startX = startX;
      this.startY = startY;
      this.level = level;
      // A flipped actor gets both state values raised by one, giving 1 and 2 instead of 0 and 1.
      if (flipped) {
         this.flipped = true;
         this.stateA = 1;
         this.stateB = 2;
      } else {
         this.flipped = false;
         this.stateA = 0;
         this.stateB = 1;
      }

   }

   // Screen mode 1 scales the walker's start by 1.375 horizontally and 1.631 vertically.
   public final int getStartX() {
      return GameResources.screenMode == 1 ? this.startX * 1375 / 1000 : this.startX;
   }

   public final int getStartY() {
      return GameResources.screenMode == 1 ? this.startY * 1631 / 1000 : this.startY;
   }

   public final int getId() {
      return this.id;
   }
}
