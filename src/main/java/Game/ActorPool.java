package Game;

/**
 * Groups of actors for the level in play. Group 0 holds the 16 pieces of the board, one of each
 * kind.
 */
public final class ActorPool
{
	public static final ActorPool[] groups = { new ActorPool(16) };

	public Actor[] members;

	private ActorPool (int count)
	{
		members = new Actor[count];
		for (int i = 0; i < count; i++)
			members[i] = new Actor(i);
	}

	public static final class Actor
	{
		/** Index into SpriteDef.sprites; -1 is an empty slot. */
		public int kind;
		public SpriteFrame sprite;

		private Actor (int kind)
		{
			this.kind = kind;
		}

		/** Makes the sprite, loading its image first when needed. */
		public final void init()
		{
			SpriteDef def = SpriteDef.sprites[kind];
			if (def.image == null)
				def.loadImage();
			sprite = def.createSprite();
		}
	}
}
