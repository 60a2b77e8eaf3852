/*
 * Drives the freshly loaded level frame by frame to check how enemies and pickups behave. Each
 * test places the player beside one enemy or item with put, then runs ticks or holds keys. It then
 * asserts on health, state, spawned shots and the shared counters on Actor and GameCanvas. A frame
 * is one GameCanvas.tick(30), so 30 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest extends GameTest
{
	@Test
	public void pickUpsGiveHealthChargesPartsAndASpareAndTheEnergyItemStays()
	{
		Actor player = player();
		// The player starts 400 below full health, and slot 3 holds 8 charges before the walk
		// right over the pickups.
		player.damage(400, -1);
		Actor.addSlotCharges(3, 8);
		Actor.spareCount = 3;
		Actor.energy = 400;
		put(player, 410, 190);
		tick(10);
		walkTo(620);

		// The pickups give back 250 of the 400 lost, so health ends 150 below full.
		assertEquals(player.dims[2] - 150, player.health);
		assertEquals(3, Actor.slotCharges[4]);
		assertEquals(10, Actor.slotCharges[1]);
		assertEquals(6, Actor.slotCharges[2]);
		// Slot 3 went from the 8 set above to 10.
		assertEquals(10, Actor.slotCharges[3]);
		// The spare count set to 3 is still 3, although the message reports a spare part picked
		// up.
		assertEquals(3, Actor.spareCount);
		for (int stat = 3; stat <= 6; stat++)
			assertEquals(1, GameCanvas.stats[stat]);
		assertEquals("Spare part +1", GameCanvas.message);
		// The collected item leaves the active set. The energy item stays through 120 more frames
		// while energy climbs from 400 to at least 1000.
		assertFalse(find(15, 18).isActive());

		tick(120);
		assertTrue(Actor.energy >= 1000);
		assertTrue(find(15, 16).isActive());
	}

	@Test
	public void playerShotsDestroyEnemiesAndTheLobFallsAndBurstsWhereItLands()
	{
		Actor player = player();
		Actor grunt = find(2, 2);
		// From 100 px to the left, 40 frames of fire kill the grunt, and stats[13] counts it.
		put(player, grunt.screenX - 100, 208);
		hold(4, 40);
		assertEquals(0, grunt.health);
		assertEquals(1, GameCanvas.stats[13]);

		Actor shooter = find(2, 3);
		put(player, shooter.screenX - 68, 208);
		// One charge in slot 4 lets the next-slot key (8) select it, and a single fire press then
		// throws the lob.
		Actor.addSlotCharges(4, 1);
		hold(8, 1);
		assertEquals(4, Actor.currentSlot);
		hold(4, 1);
		int[] lob = (int[]) GameCanvas.shots.lastElement();
		int y = lob[1];
		tick(3);
		// Screen y grows downward, so a larger y after 3 frames means the lob is falling.
		assertTrue(lob[1] > y);
		tick(20);
		assertEquals(0, shooter.health);
		assertEquals(2, GameCanvas.stats[13]);
	}

	@Test
	public void meleeEnemyWakesInSightWalksUpStrikesTakesHitsAndIsGoneAfterDying()
	{
		Actor player = player();
		Actor grunt = find(2, 2);
		int x = grunt.pos[0];
		// At 130 px the grunt does not wake: its x is unchanged after 30 frames.
		put(player, grunt.screenX - 130, 208);
		tick(30);
		assertEquals(x, grunt.pos[0]);

		// At 100 px it wakes, closes to within 20 px and strikes him within 90 frames.
		put(player, grunt.screenX - 100, 208);
		tick(90);
		assertTrue(Math.abs(grunt.screenX - player.screenX) <= 20);
		assertTrue(player.health < player.dims[2]);

		// Each 50-point hit moves it on, first to state 3 and then to state 4, after which it is
		// removed within 90 frames.
		grunt.damage(50, 0);
		assertEquals(3, state(grunt));
		grunt.damage(50, 0);
		assertEquals(4, state(grunt));
		tick(90);
		assertFalse(grunt.isActive());
	}

	@Test
	public void shooterShootsJumperLeapsAndTheMineDiesNearTheTransformedPlayer()
	{
		Actor player = player();
		Actor shooter = find(2, 3);
		put(player, shooter.screenX - 70, 208);
		// At 70 px the shooter fires exactly once in 50 frames, and the shot costs at least 100
		// health.
		assertEquals(1, spawned(GameCanvas.shots, shooter, 50));
		assertTrue(player.health <= player.dims[2] - 100);

		Actor jumper = find(2, 5);
		put(player, jumper.screenX - 100, 208);
		tick(2);
		// Two frames after the player comes within 100 px, the jumper is in state 6 and off the
		// ground. 40 frames later it is more than 20 px left of x 1152.
		assertEquals(6, state(jumper));
		assertFalse(jumper.grounded);
		tick(40);
		assertTrue(jumper.screenX < 1152 - 20);

		Actor mine = find(2, 4);
		put(player, mine.screenX - 90, 208);
		tick(40);
		// Two one-frame presses of up fall inside the double-press window and transform the
		// player. Holding right then carries him into the mine.
		hold(0, 1);
		hold(0, 1);
		assertTrue(player.isTransformed());
		hold(1, 20);
		assertEquals(0, mine.health);
		assertEquals(4, state(mine));
	}

	@Test
	public void flyerChasesThePlayerInsideItsPatrolBoxAndReturnsHomeOutside()
	{
		Actor player = player();
		Actor flyer = find(3, 6);
		int[] home = { flyer.pos[0], flyer.pos[1] };
		put(player, flyer.screenX - 60, 208);
		tick(60);
		// At 60 px the flyer drops below y 190 toward the player and hits him.
		assertTrue(flyer.screenY > 190);
		assertTrue(player.health < player.dims[2]);

		// pos is 16.16 fixed point, so >> 16 gives pixels. 100 px right of home puts the player
		// outside the box, and within 150 frames the flyer is back within enemies[4][2] of home.
		put(player, (home[0] >> 16) + 100, 208);
		tick(150);
		assertTrue(flyer.distanceToPoint(home) < GameCanvas.enemies[4][2]);
	}

	@Test
	public void watchersFireBurstsOfThreeAndOnlyTheOneWithAGroupChases()
	{
		Actor watcher = near(6, 1568);
		Actor chaser = near(6, 1696);
		put(player(), watcher.screenX - 90, 208);
		// Three shots in 130 frames at 90 px make one burst.
		assertEquals(3, spawned(GameCanvas.shots, watcher, 130));

		put(player(), chaser.screenX - 90, 208);
		boolean chased = false;
		// Over 200 frames the chaser's subtype must reach 44 at least once, while the watcher's
		// stays 3 on every frame.
		for (int i = 0; i < 200; i++)
		{
			tick(1);
			chased |= chaser.subtype == 44;
			assertEquals(3, watcher.subtype);
		}
		assertTrue(chased);
	}

	@Test
	public void turretFiresAtThePlayerInAttackRangeOnItsReloadTime()
	{
		Actor turret = find(23, 7);
		put(player(), turret.screenX - 140, 208);
		// 140 px is outside attack range, so there is no shot in 60 frames.
		assertEquals(0, spawned(GameCanvas.shots, turret, 60));
		put(player(), turret.screenX - 90, 208);
		int frames = 0;
		// Each spawned call here runs one frame, so frames counts the wait for the first shot at
		// 90 px.
		while (spawned(GameCanvas.shots, turret, 1) == 0)
			frames++;
		assertTrue(frames < 50);
		// No shot in the next 48 frames and one in the 4 after puts the second shot 49 to 52
		// frames after the first, about 1.5 s.
		assertEquals(0, spawned(GameCanvas.shots, turret, 48));
		assertEquals(1, spawned(GameCanvas.shots, turret, 4));
		assertTrue(player().health < player().dims[2]);
	}

	@Test
	public void emitterPlaysOnScreenAndHazardTilesAndCrushingKill()
	{
		Actor player = player();
		Actor emitter = find(11, 12);
		put(player, emitter.screenX - 40, 208);
		// Near the emitter it makes at least 2 effects in 30 frames. With the player moved to x
		// 200 it makes none.
		assertTrue(spawned(GameCanvas.effects, null, 30) >= 2);
		put(player, 200, 208);
		tick(1);
		assertEquals(0, spawned(GameCanvas.effects, null, 30));

		// an enemy put in the hazard pit
		Actor grunt = find(2, 2);
		put(player, emitter.screenX - 60, 208);
		// y 240 is below the floor line at 208, in the pit beside the emitter, and two frames
		// there kill the grunt.
		put(grunt, emitter.screenX, 240);
		tick(2);
		assertEquals(0, grunt.health);

		// the player pushed into the slab
		put(player, 160, 200);
		tick(1);
		assertEquals(0, player.health);
	}

	@Test
	public void boulderRollsWhenSteppedBehindCrushesEnemiesInItsWayAndBreaks()
	{
		Actor boulder = find(8, 8);
		Actor grunt = near(2, 2144);
		put(player(), boulder.screenX - 50, 208);
		// Standing behind the boulder leaves it in state 0. 8 frames of walking right into it
		// start it rolling (state 1).
		tick(10);
		assertEquals(0, state(boulder));
		hold(1, 8);
		assertEquals(1, state(boulder));
		// Within 80 frames it crushes the grunt near x 2144 and reaches state 2. 20 frames later
		// it is gone.
		tick(80);
		assertEquals(0, grunt.health);
		assertEquals(2, state(boulder));
		tick(20);
		assertFalse(boulder.isActive());
	}
}
