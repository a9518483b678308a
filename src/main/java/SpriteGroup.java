/*
 * Holds one sprite, built and placed from shared GameResources state, together with an array of
 * choice tracks that callers read by index or look up by key. Each track keeps a vector of
 * alternatives and a selected index, and getChoices returns the vector that index picks. The
 * owning actor is not stored; each getActor call looks it up in the level tree by actorIndex.
 */
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public final class SpriteGroup implements EntryList, Identifiable {
   public int id;
   public String name;
   public int actorIndex;
   public Sprite sprite;
   public ChoiceEntry[] tracks;
   public AvlTree level;

   public SpriteGroup(int id, String spriteName, String name, int actorIndex, int offsetX, int offsetY, Vector entries, AvlTree level, boolean visible) {
      this.id = id;
      this.level = level;
      this.name = name;
      this.actorIndex = actorIndex;
      // In screen mode 1, offsets are scaled by 1.375 horizontally and 1.631 vertically with
      // integer division, so an offset of 100 becomes 137 and 163.
      if (GameResources.screenMode == 1) {
         offsetX = offsetX * 1375 / 1000;
         offsetY = offsetY * 1631 / 1000;
      }

      this.tracks = new ChoiceEntry[entries.size()];
      entries.copyInto(this.tracks);
      // loadSprite must run first, because the sheet, frame size, base position and frame list
      // read below come from GameResources fields that it sets.
      GameResources.loadSprite(spriteName);
      this.sprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);
      this.sprite.setPosition(GameResources.spriteX + offsetX, GameResources.spriteY + offsetY);
      this.sprite.setFrameSequence(GameResources.getFrameIndices(spriteName));
      this.sprite.setVisible(visible);
   }

   public final ActorSprite getActor() {
      return (ActorSprite)this.level.find(this.actorIndex).item;
   }

   public final boolean isEmpty(int index) {
      return this.tracks[index].choices.isEmpty();
   }

   public final void setTrackIndex(String key, int selectedIndex) {
      ChoiceEntry track = this.findTrack(key);
      track.selectedIndex = selectedIndex;
   }

   public final Vector getChoices(int index) {
      return (Vector)this.tracks[index].choices.elementAt(this.tracks[index].selectedIndex);
   }

   public final String getLabel(int index) {
      return this.tracks[index].label;
   }

   public final int size() {
      return this.tracks.length;
   }

   public final boolean isEnabled(int index) {
      return this.tracks[index].enabled;
   }

   public final int getId() {
      return this.id;
   }

   /**
    * Returns the first track whose key matches, or null; setTrackIndex expects the key to exist.
    */
   public final ChoiceEntry findTrack(String key) {
      for(int index = 0; index < this.size(); ++index) {
         if (this.tracks[index] != null && this.tracks[index].key.equals(key)) {
            return this.tracks[index];
         }
      }

      return null;
   }
}
