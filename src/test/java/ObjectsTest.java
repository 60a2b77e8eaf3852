/*
 * Walks the player into the level's interactive objects and asserts on their state and position
 * and on the counters they change. The objects covered are bombs, the moving platform, the crate,
 * the door, repair stations, one-way markers and the lamp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectsTest extends GameTest
{
	@Test
	public void bombsAreLiftedAndThrownOrKnockedDownAndBurstOnWhatTheyMeet()
	{
		Actor bomb = find(10, 26);
		Actor target = near(2, 2464);
		put(player(), bomb.screenX - 20, 208);
		walkTo(bomb.screenX);
		// A fire press at the bomb puts the player in state 22 and takes the bomb out of the
		// active set. 40 frames later it has burst on the target and sits in state 2.
		hold(4, 1);
		assertEquals(22, state(player()));
		assertFalse(bomb.isActive());
		tick(40);
		assertEquals(0, target.health);
		assertEquals(2, state(bomb));

		Actor hanging = find(10, 25);
		Actor below = near(2, 2528);
		put(player(), 2480, 208);
		tick(40);
		// Up stays held until the hanging bomb reports the player near. One fire press then knocks
		// it down (state 1) onto the enemy below.
		GameCanvas.pressKey(0);
		while (!hanging.isPlayerNear())
			tick(1);
		GameCanvas.releaseKey(0);
		hold(4, 1);
		assertEquals(1, state(hanging));
		tick(30);
		assertEquals(0, below.health);
	}

	@Test
	public void platformLoopsCarriesThePlayerPushesObjectsAndPassesThePlant()
	{
		Actor platform = find(18, 13);
		Actor plant = find(9, 9);
		Actor item = find(15, 14);
		put(player(), platform.screenX, 208);
		put(item, 3496, 190);
		int plantX = plant.pos[0];
		tick(60);
		// After 60 frames he rides the platform: his x is within 16 px of it, and his bottom
		// (pos[1] + dims[4]) is within 1 px of its top (pos[1] - dims[4]).
		assertEquals(platform.screenX, player().screenX, 16);
		assertEquals(platform.pos[1] - platform.dims[4], player().pos[1] + player().dims[4], 1 << 16);
		put(player(), 3370, 208);
		tick(60);
		// The item placed at x 3496 has been lifted until its bottom is above y 170.
		assertTrue(item.pos[1] + item.dims[4] < 170 << 16);
		int left = platform.screenX;
		// The platform's leftmost x over 130 frames must be 3416, and it must then move right
		// again, so its route turns there. The plant's x is unchanged.
		for (int i = 0; i < 130; i++)
		{
			tick(1);
			left = Math.min(left, platform.screenX);
		}
		assertEquals(3416, left);
		assertTrue(platform.screenX > left);
		assertEquals(plantX, plant.pos[0]);
	}

	@Test
	public void crateIsPushedFallsOnAnEnemyAndDocksIntoThePit()
	{
		Actor crate = find(20, 19);
		Actor turret = near(23, 2832);
		put(player(), 2700, 160);
		walkTo(2830);
		// Walking into the crate from x 2700 puts the player in state 20. The crate then falls on
		// the turret below and kills it.
		assertEquals(20, state(player()));
		tick(20);
		assertEquals(0, turret.health);

		put(player(), 2790, 208);
		walkTo(2960);
		tick(20);
		// Pushed on to x 2993, the crate rests with its bottom at the floor line, 208 px.
		assertEquals(208, crate.pos[1] - crate.dims[4] >> 16);
		assertEquals(2993, crate.screenX);
		// landed from a jump, he rests a fraction of a pixel above the floor
		hold(0, 3);
		tick(40);
		// Walking on to x 3040 must leave him grounded, despite the fraction of a pixel left by
		// the jump.
		walkTo(3040);
		assertTrue(player().grounded);

		// the marker at the pit is one-way
		hold(3, 40);
		// After 40 frames of holding left he stops exactly at the marker's x.
		assertEquals(near(13, 3008).pos[0], player().pos[0]);
	}

	@Test
	public void doorOpensAsThePlayerWalksUpAndLetsHimPass()
	{
		Actor door = find(22, 22);
		put(player(), 3100, 208);
		walkTo(3146);
		tick(40);
		// Within 40 frames of his reaching x 3146, the door has risen at least 48 px above the
		// floor line.
		assertTrue(door.screenY <= 208 - 48);
		walkTo(3180);
		assertTrue(player().screenX >= 3180);
	}

	@Test
	public void repairStationUsesASpareSwitchesOnItsObjectAndPlaysItsDialog()
	{
		Actor station = near(21, 3248);
		// The station's group field indexes objects to find the object it switches on.
		Actor linked = GameCanvas.objects[station.group];
		put(player(), 3210, 208);
		// The first walk-up, before spareCount is set, leaves the station in state 0 and its
		// object inactive.
		walkTo(3250);
		assertEquals(0, state(station));
		assertFalse(linked.isActive());

		Actor.spareCount = 2;
		put(player(), 3210, 208);
		walkTo(3250);
		// With 2 spares, the station uses one, switches its object on and raises stats[1] to 1.
		assertEquals(1, state(station));
		assertTrue(linked.isActive());
		assertEquals(1, Actor.spareCount);
		assertEquals(1, GameCanvas.stats[1]);
		// The dialog opens 15 frames later. It stays open through two fire presses and ends 15
		// frames after the third.
		tick(15);
		assertTrue(GameCanvas.inCutscene);
		hold(4, 1);
		hold(4, 1);
		assertTrue(GameCanvas.inCutscene);
		hold(4, 1);
		tick(15);
		assertFalse(GameCanvas.inCutscene);
		assertEquals(0, state(player()));

		// the next station plays the next text
		put(player(), near(21, 3616).screenX - 30, 208);
		walkTo(3616);
		tick(15);
		assertTrue(GameCanvas.inCutscene);
		// The next station's text goes into strings[18], starting with dialog[0] and a "|".
		assertTrue(GameCanvas.strings[18].startsWith(GameCanvas.dialog[0] + "|"));
	}

	@Test
	public void oneWayMarkerKeepsThePlayerFromWalkingBackPastIt()
	{
		Actor marker = near(13, 3728);
		put(player(), 3700, 208);
		walkTo(3750);
		// Left is pressed and never released. After 40 frames he still stands at the marker's x.
		GameCanvas.pressKey(3);
		tick(40);
		assertEquals(marker.pos[0], player().pos[0]);
	}

	@Test
	public void nothingCollidesWithTheLamp()
	{
		Actor lamp = find(19, 15);
		// A 4 px box at the lamp's centre, with no required flags and exclusion mask 0x80020003,
		// finds nothing.
		assertNull(GameCanvas.findObjectAt(lamp.pos[0], lamp.pos[1], 4 << 16, 4 << 16, 0, 0x80020003));
	}
}
