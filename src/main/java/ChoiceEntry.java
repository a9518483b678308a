import java.util.Vector;

//Clase que define una opcion de un item, una estancia o una conversacion
public final class ChoiceEntry {

	public boolean enabled;

	public String label;

	public String key;

	// Un vector de Consecuencias para cada consecuencia posible
	public Vector choices;

	// Cual de ellas se ejecuta
	public int selectedIndex;

	public ChoiceEntry(boolean enabled, String label, String key, Vector choices) {
		this.enabled = enabled;
		this.label = label;
		this.key = key;
		this.choices = choices;
		this.selectedIndex = 0;
	}
}
