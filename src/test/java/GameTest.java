import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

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

	/**
	 * Each frame advances the game by 30 ms, so the tick(11) in loadLevel covers 330 ms.
	 */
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

	// walk right until x px
	static void walkTo(int x)
	{
		GameCanvas.pressKey(1);
		// The cap of 300 frames ends the walk even if the player is blocked short of x. The key is
		// released either way.
		for (int i = 0; i < 300 && player().screenX < x; i++)
			tick(1);
		GameCanvas.releaseKey(1);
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
		// Throws rather than returning null, so a missing object fails the test with its type and
		// subtype.
		throw new AssertionError("no object " + type + "/" + subtype);
	}

	// the object of that type nearest to x px
	static Actor near(int type, int x)
	{
		Actor nearest = null;
		for (int i = 0; i < GameCanvas.objects.length; i++)
		{
			Actor actor = GameCanvas.objects[i];
			if (actor.type == type && (nearest == null || Math.abs(actor.screenX - x) < Math.abs(nearest.screenX - x)))
				nearest = actor;
		}
		// Null when no object has the type. On a tie the earlier object in objects wins.
		return nearest;
	}

	// how many shots (those of owner) or effects (owner null) appear over some frames
	static int spawned(Vector list, Actor owner, int frames)
	{
		// Seeding with the current elements counts only elements added after the call. A HashSet
		// of int[] matches by identity, so an element is counted once however long it stays
		// listed.
		Set seen = new HashSet(list);
		int count = 0;
		for (int i = 0; i < frames; i++)
		{
			tick(1);
			for (int j = 0; j < list.size(); j++)
			{
				int[] element = (int[]) list.elementAt(j);
				if ((owner == null || element[6] == owner.serial) && seen.add(element))
					count++;
			}
		}
		return count;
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
			// A renamed field shows up as an AssertionError here, not as a compile error.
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
