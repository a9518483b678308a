//Clase que define una consecuencia (un comando del guion) y su argumento
public final class Consequence {

	// Codigo del comando, segun GameResources.commandCode
	public int code;

	public String argument;

	public Consequence(int code, String argument) {
		this.code = code;
		this.argument = argument;
	}
}
