/*
 * A sprite drawn from the shared sheet that also acts as an EntryList over its ChoiceEntry array,
 * and reaches ItemEntry records by id through an optional tree. Each entry's selectedIndex picks
 * which Vector of choices is current.
 */
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public final class GameSprite extends Sprite implements EntryList, Identifiable {

	public String name;

	public boolean interactive;

	public int category;

	public String description;

	public ChoiceEntry[] entries;

	public AvlTree parent;

	public int layer;

	public int pose;

	public GameSprite(String key, String baseAppearanceKey, int x, int y,
			boolean visible, boolean interactive, int category, String description,
			Vector choiceEntries, int pose, int layerId,
			boolean isNamedElement, AvlTree treeRef) {

		// Image and frame size are read from GameResources statics when the sprite is built.
		super(GameResources.spriteSheet, GameResources.frameWidth, GameResources.frameHeight);

		int[] indices = GameResources.getFrameIndices(baseAppearanceKey);
		setFrameSequence(indices);

		// Screen mode 1 scales by 1.375 and 1.631 with integer division, e.g. x=100 becomes 137
		// and y=100 becomes 163.
		if (GameResources.screenMode == 1) {
			x = (x * 1375) / 1000;
			y = (y * 1631) / 1000;
		}

		// The scaled position is offset from the spriteX/spriteY origin.
		setPosition(GameResources.spriteX + x, GameResources.spriteY + y);
		setVisible(visible);

		this.name = key;

		// The entry count is fixed here.
		entries = new ChoiceEntry[choiceEntries.size()];
		choiceEntries.copyInto(entries);

		this.interactive = interactive;
		this.pose = pose;
		this.layer = layerId;
		this.category = category;
		this.description = description;

		// parent stays null unless isNamedElement is true.
		if (isNamedElement)
			parent = treeRef;
	}

	public boolean isEmpty(int i) {
		return entries[i].choices.isEmpty();
	}

	/**
	 * findEntry returns null for an unknown key, so the key must exist.
	 */
	public void setSelection(String option, int itemId) {
		ChoiceEntry ce;
		ce = findEntry(option);
		ce.selectedIndex = itemId;
	}

	public Vector getChoices(int i) {
		return (Vector) entries[i].choices.elementAt(entries[i].selectedIndex);
	}

	public String getLabel(int i) {
		return entries[i].label;
	}

	/**
	 * Linear search that skips null slots and returns the first matching key.
	 */
	public ChoiceEntry findEntry(String categoryKey) {
		for (int i = 0; i < size(); i++) {
			if (entries[i] != null && entries[i].key.equals(categoryKey))
				return entries[i];
		}
		return null;
	}

	public int size() {
		return entries.length;
	}

	public boolean isEnabled(int i) {
		return entries[i].enabled;
	}

	public void setItemIndex(int optionGroup, int itemId) {
		ItemEntry ie;
		// Needs parent set and a node with this id in the tree.
		ie = (ItemEntry) parent.find(optionGroup).item;
		ie.selectedIndex = itemId;
	}

	public Vector getItemOptions(int optionGroup) {
		ItemEntry ie;
		ie = (ItemEntry) parent.find(optionGroup).item;
		return (Vector) ie.options.elementAt(ie.selectedIndex);
	}

	public boolean isItemFlagged(int optionGroup) {
		ItemEntry ie;
		ie = (ItemEntry) parent.find(optionGroup).item;
		return ie.visible;
	}

	/**
	 * The identity is the layer, not the name.
	 */
	public int getId() {
		return layer;
	}
}
