/**
 * Objects that carry a numeric id.
 */

public interface Identifiable {

	public abstract int getId();

}
