import javax.microedition.lcdui.game.Sprite;

public final class WorldEntity implements Identifiable {

	// Variables miembro
	public int entityId;

	// Es el nodo del arbol donde se encuentra la fase que contiene este
	// estancia
    public AvlTree table; 

	// El numero de este estancia en su fase
    public int slot;

	// Sprite del estancia
    public Sprite sprite; 

	public WorldEntity(int mapCode, String animationConstantKey,
                       AvlTree parentMap, int subLevelIndex) {

		entityId = mapCode;
		table = parentMap;
		slot = subLevelIndex;

		// Cargo la hoja de sprites de la clave dada
		GameResources.loadSprite(animationConstantKey);

		// Creo el objeto unico del estancia con el sprite que le
		// corresponda
		sprite = new Sprite(GameResources.spriteSheet, GameResources.frameWidth,
				GameResources.frameHeight);
		sprite.setPosition(GameResources.spriteX, GameResources.spriteY);
		sprite.setFrameSequence(GameResources.getFrameIndices(animationConstantKey));
	}

	public SpriteGroup getStage() {
		return (SpriteGroup) table.find(slot).item;
	}

	public ActorSprite getActionSet() {
		return getStage().getActor();
	}

    public int getId(){
		return entityId;
	}
}
