import javax.microedition.lcdui.game.Sprite;

public final class ActorSprite implements Identifiable {
   public int id;
   public String name;
   public Sprite sprite;
   public int width;
   public int height;
   public int stateA;
   public int stateB;
   public boolean flipped;
   public AvlTree level;

   public ActorSprite(int id, String name, String spriteName, int width, int height, AvlTree level, boolean flipped) {
      this.id = id;
      this.name = name;
      GameResources.loadSprite(spriteName);
      this.sprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
      this.sprite.setFrameSequence(GameResources.getFrameIndices(spriteName));
      this.sprite.setPosition(GameResources.spriteX, GameResources.spriteY);
      this.width = width;
      this.height = height;
      this.level = level;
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

   // Screen mode 1 scales sizes by 1.375 horizontally and 1.631 vertically.
   public final int getWidth() {
      return GameResources.screenMode == 1 ? this.width * 1375 / 1000 : this.width;
   }

   public final int getHeight() {
      return GameResources.screenMode == 1 ? this.height * 1631 / 1000 : this.height;
   }

   public final int getId() {
      return this.id;
   }
}
