/*
 * An option record found by itemId, holding a visibility flag and one Vector per option, with
 * selectedIndex starting at 0.
 */
import java.util.Vector;

public final class ItemEntry implements Identifiable {

	public int itemId;

	public boolean visible;

	// Un vector para cada posible opcion
	public Vector options;

	public int selectedIndex;

	public ItemEntry(int idTarget, boolean initialVisible, Vector optionsList) {

		itemId = idTarget;

		visible = initialVisible;

		options = optionsList;

		selectedIndex = 0;

	}

	public int getId() {
		return itemId;

	}

}
