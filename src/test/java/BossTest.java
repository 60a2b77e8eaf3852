/*
 * Plays the level's boss fights and its ending through the GameTest helpers, checking outcomes
 * rather than internals: when a boss wakes, its health and states, where it and the player go, and
 * which drones set out. Positions are set with put, and the game advances with tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest extends GameTest
{
	@Test
	public void boss21WakesInViewFightsKnocksThePlayerDownDodgesRegainsAndDies()
	{
		Actor boss = find(14, 21);
		put(player(), 3800, 208);
		tick(5);
		// Out of view, the boss stays inactive.
		assertFalse(boss.isActive());

		// the player on the ledge: the boss walks up, rises to him and shoots him down
		put(player(), 3990, 160);
		// Coming into view wakes it and starts its scene.
		tick(1);
		assertTrue(Actor.sceneActive);
		assertEquals(boss.dims[2], boss.getHealth());
		// lowest tracks the boss's highest point, the smallest screenY, and knocked whether the
		// player ever reached state 19.
		int lowest = boss.screenY;
		boolean knocked = false;
		for (int i = 0; i < 70; i++)
		{
			tick(1);
			lowest = Math.min(lowest, boss.screenY);
			knocked |= state(player()) == 19;
		}
		assertTrue(boss.screenX < 4064 - 20);
		assertTrue(lowest < 160);
		assertTrue(knocked);
		tick(10);
		assertEquals(18, state(player()));

		// low on health it dodges and regains
		put(player(), 4110, 208);
		while (state(player()) != 0)
			tick(1);
		hold(3, 1);
		boss.damage(800, 0);
		int health = boss.health;
		lowest = boss.screenY;
		for (int i = 0; i < 20; i++)
		{
			tick(1);
			lowest = Math.min(lowest, boss.screenY);
		}
		assertTrue(lowest < 208 - 16);
		assertTrue(boss.health > health);

		for (int i = 0; i < 20 && boss.health > 0; i++)
		{
			// The player is refilled each round, so a death and reload can't end the fight early.
			player().health = player().dims[2];
			Actor.addSlotCharges(1, 20);
			Actor.currentSlot = 1;
			hold(4, 30);
		}
		assertEquals(0, boss.health);
		assertEquals(4, state(boss));
	}

	@Test
	public void boss34GuardianThenBaseThenDescentThenDronesInTwoHalvesUntilItDies()
	{
		Actor boss = find(14, 34);
		Actor guardian = find(27, 27);
		Actor base = find(28, 28);
		put(player(), 4300, 208);
		tick(2);
		assertTrue(guardian.isActive());
		assertEquals(base.dims[2], boss.getMaxHealth());

		// the guardian drops a bomb over the player, leaves and comes back 3 s later
		assertEquals(1, spawned(GameCanvas.shots, base, 190));
		tick(25);
		assertFalse(guardian.isActive());
		tick(101);
		assertTrue(guardian.isActive());

		base.damage(base.health, 0);
		assertEquals(1, state(boss));
		while (state(boss) == 1)
			tick(1);
		assertEquals(boss.dims[2], boss.getHealth());

		// drones set out along the first half of the other markers' paths, then along the second half
		int[] paths = new int[9];
		// paths, indexed by a drone's modelIndex, gets bit 1 when a drone sets out while the
		// boss's state is below 4 and bit 2 after; out keeps last tick's activity so each
		// activation counts once.
		boolean[] out = new boolean[GameCanvas.objects.length];
		boolean burst = false;
		for (int i = 0; i < 300; i++)
		{
			// burst is set if the player lost 1000 or more health in one tick.
			burst |= player().health <= player().dims[2] - 1000;
			player().health = player().dims[2];
			tick(1);
			for (int serial = 0; serial < out.length; serial++)
			{
				Actor drone = GameCanvas.objects[serial];
				if (drone.type == 30 && drone.isActive() && !out[serial])
					paths[drone.modelIndex] |= state(boss) < 4 ? 1 : 2;
				out[serial] = drone.isActive();
			}
			// At the midpoint, just over half the boss's health is taken to move it into its
			// second half.
			if (i == 150)
				boss.damage(boss.dims[2] / 2 + 1, 0);
		}
		assertEquals(1, paths[5] | paths[6]);
		assertEquals(2, paths[7] | paths[8]);
		assertTrue(state(boss) >= 5);
		assertTrue(burst);

		boss.damage(boss.health, 0);
		assertEquals(0, boss.getHealth());
		assertEquals(7, state(boss));
	}

	@Test
	public void theGoalsDeathSendsThePlayerToTheExitThenResultsThenAKeyRestarts()
	{
		Actor boss = find(14, 34);
		put(player(), 4380, 208);
		tick(1);
		boss.damage(boss.health, 0);
		// The goal's death made handleCue start the player's walk to the exit.
		assertTrue(player().speed > 0);
		tick(200);
		assertEquals(4800, player().screenX, 4);
		assertTrue(GameCanvas.showResults);
		assertEquals(1, GameCanvas.stats[13]);
		// On the results screen any key reloads the level, which puts the player back at its
		// start.
		GameCanvas.pressKey(4);
		assertFalse(GameCanvas.showResults);
		assertEquals(40, player().screenX);
	}

	@Test
	public void theDronePoolRunsOutAndOnlyTheGoalEndsTheLevel()
	{
		for (int i = 0; i < 3; i++)
		{
			Actor drone = GameCanvas.findObjectByType(30);
			assertFalse(drone.isActive());
			drone.setActive(true);
		}
		// Three activations use up the inactive drones, so none is left.
		assertNull(GameCanvas.findObjectByType(30));

		// A cue for an object other than the goal is ignored.
		GameCanvas.handleCue(find(2, 2).serial);
		tick(5);
		assertEquals(0, player().speed);
		assertFalse(GameCanvas.showResults);
	}
}
