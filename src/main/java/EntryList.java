/*
 * Positional access to labelled entries, each with an enabled flag and its current choices.
 */
import java.util.Vector;

public interface EntryList {

	public abstract boolean isEmpty(int i);

	public abstract Vector getChoices(int i);

	public abstract String getLabel(int i);

	public abstract int size();

	public abstract boolean isEnabled(int i);

}
