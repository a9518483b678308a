/*
 * Holds an id, a colour and a fixed array of ChoiceEntry slots copied from a Vector. Key lookups
 * skip slots cleared by removeEntry, which nulls every matching slot without shrinking size().
 */
import java.util.Vector;

public final class OptionGroup implements EntryList, Identifiable { 

	public int groupId;

	public int color;

	// Cada opcion tiene consigo un vector con los consecuentes posibles
	public ChoiceEntry[] entries;

	public OptionGroup(int idTarget, int color, Vector ch) {
		this.groupId = idTarget;
		this.color = color;
		entries = new ChoiceEntry[ch.size()];
		ch.copyInto(entries);
	}

	/**
	 * Index accessors read the slot directly, so i must be below size() and point at a slot that
	 * has not been removed.
	 */
	public boolean isEnabled(int i) {
		return entries[i].enabled;
	}

	public void setSelection(String target, int itemId) {
		ChoiceEntry ce;
		ce = findEntry(target);
		ce.selectedIndex = itemId;
	}

	public Vector getChoices(int i) {
		return (Vector) entries[i].choices.elementAt(entries[i].selectedIndex);
	}

	public String getLabel(int i) {
		return entries[i].label;
	}

	public ChoiceEntry findEntry(String g) {
		for (int i = 0; i < size(); i++) {
			if (entries[i] != null && entries[i].key.equals(g))
				return entries[i];
		}
		return null;
	}

	public boolean isEmpty(int i) {
		return entries[i].choices.isEmpty();
	}

	public void removeEntry(String g) {
		int i;
		for (i = 0; i < size(); i++) {
			if (entries[i] != null && entries[i].key.equals(g))
				entries[i] = null;
		}
	}

	public int getId() {
		return groupId;
	}

	public int size() {
		return entries.length;
	}

}
