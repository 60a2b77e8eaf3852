import java.lang.reflect.Field;

import org.junit.Before;

// loads the real level and drives it as the program does: keys and ticks
public abstract class GameTest
{
	@Before
	public void loadLevel()
	{
		GameCanvas.loadLevel();
		// past the 300 ms of a double press
		tick(11);
	}

	static void tick(int frames)
	{
		for (int i = 0; i < frames; i++)
			GameCanvas.tick(30);
	}

	// hold a key for some frames
	static void hold(int key, int frames)
	{
		GameCanvas.pressKey(key);
		tick(frames);
		GameCanvas.releaseKey(key);
	}

	static Actor player()
	{
		return GameCanvas.player;
	}

	static Actor find(int type, int subtype)
	{
		for (int i = 0; i < GameCanvas.objects.length; i++)
		{
			if (GameCanvas.objects[i].type == type && GameCanvas.objects[i].subtype == subtype)
				return GameCanvas.objects[i];
		}
		throw new AssertionError("no object " + type + "/" + subtype);
	}

	// the bottom centre of the object to (x, y) px
	static void put(Actor actor, int x, int y)
	{
		actor.setPosition(x, y);
	}

	static int state(Actor actor)
	{
		try
		{
			Field field = Actor.class.getDeclaredField("state");
			field.setAccessible(true);
			return field.getInt(actor);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
