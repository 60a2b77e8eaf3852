/*
 * Checks the player's own rules on the freshly loaded level: the start and camera, walking and the
 * view that follows, jumping and fall damage, and crouching under the slab. It also covers firing
 * and its cooldown, slot switching, the transformation and its energy, pause, health regeneration
 * and the restart after death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest extends GameTest
{
	@Test
	public void startsStandingOnTheGroundWithTheViewOnHim()
	{
		Actor player = player();
		assertTrue(player.grounded);
		assertEquals(208, player.screenY);
		assertEquals(player.dims[2], player.health);
		assertEquals(1000, Actor.energy);
		// At the left edge the camera centre is held at half the view width.
		assertEquals(GameCanvas.viewHalfWidth, GameCanvas.cameraCenterX);
	}

	@Test
	public void walksBothWaysWithTheViewFollowingAndStaysInside()
	{
		Actor player = player();
		hold(1, 30);
		assertTrue(player.screenX > 100);
		// Once he is past that half width, the camera follows his x exactly.
		assertEquals(player.screenX, GameCanvas.cameraCenterX);
		hold(3, 60);
		// Walking left sets pos[2] to 205888, a half turn in 16.16 radians. The wall stops him at
		// x 22, 6 px past its edge at 16.
		assertEquals(205888, player.pos[2]);
		assertEquals(16 + 6, player.screenX);
		assertEquals(GameCanvas.viewHalfWidth, GameCanvas.cameraCenterX);
	}

	@Test
	public void jumpsAndLosesHealthOnlyFromAFallOfOver130Pixels()
	{
		Actor player = player();
		hold(0, 1);
		int top = player.screenY;
		for (int i = 0; i < 60; i++)
		{
			tick(1);
			top = Math.min(top, player.screenY);
		}
		// The jump rises more than 60 px, and the landing costs no health.
		assertTrue(208 - top > 60);
		assertTrue(player.grounded);
		assertEquals(player.dims[2], player.health);

		// off the top of the stairs: 144 px
		put(player, 360, 64);
		tick(2);
		hold(1, 10);
		tick(60);
		assertEquals(208, player.screenY, 1);
		assertEquals(14, player.dims[2] - player.health, 1);
	}

	@Test
	public void crouchesCrawlsUnderTheSlabAndStandsUpWhereThereIsRoom()
	{
		Actor player = player();
		hold(1, 40);
		// Walking right stops him at x 122, 6 px short of the slab's edge at 128.
		assertEquals(128 - 6, player.screenX, 1);
		hold(2, 1);
		assertTrue(player.isCrouching());
		hold(1, 5);

		// with the slab overhead he crawls on without the key
		tick(60);
		// Past x 198, 6 px beyond the slab's right edge at 192, he is still crouched. A press of
		// up then stands him.
		assertTrue(player.screenX > 192 + 6);
		assertTrue(player.isCrouching());
		hold(0, 1);
		assertFalse(player.isCrouching());
	}

	@Test
	public void firesFromTheMuzzleAfterTheCooldownAndShotsEndOnWalls()
	{
		hold(4, 1);
		assertEquals(1, GameCanvas.shots.size());
		int[] shot = (int[]) GameCanvas.shots.elementAt(0);
		// The shot starts at the muzzle, 18 px above his feet at 208, at an x between 48 and 58
		// px.
		assertEquals(208 - 18, shot[1] >> 16);
		assertTrue(shot[0] > 48 << 16 && shot[0] < 58 << 16);
		assertEquals(7, state(player()));
		// State 7 lasts as long as gridCells[0][1].
		assertEquals(GameCanvas.gridCells[0][1], player().getAnimDuration(7));

		// the cooldown holds the next shot
		hold(4, 1);
		assertEquals(1, GameCanvas.shots.size());

		// the slab ends the shot
		while (GameCanvas.shots.size() > 0)
			tick(1);
		int[] spark = (int[]) GameCanvas.effects.elementAt(0);
		// The shot ends on the slab, and its spark lies within 8 px of x 128.
		assertEquals(128, spark[0] >> 16, 8);
		tick(3);
		// After 3 more frames the cooldown has passed, so a fire press spawns a shot.
		hold(4, 1);
		assertEquals(1, GameCanvas.shots.size());
	}

	@Test
	public void nextSlotMovesToASlotWithChargesAndStaysOnSlotZeroWithout()
	{
		// Before any charges are added, the next-slot key stays on slot 0. Slot 2 is reached once
		// it has charges, and the next press wraps back to 0.
		hold(8, 1);
		assertEquals(0, Actor.currentSlot);
		Actor.addSlotCharges(2, 3);
		hold(8, 1);
		assertEquals(2, Actor.currentSlot);
		hold(8, 1);
		assertEquals(0, Actor.currentSlot);
	}

	@Test
	public void upTwiceTransformsToFlyInEightDirectionsUntilDownTwiceOrNoEnergy()
	{
		Actor player = player();
		hold(0, 1);
		hold(0, 1);
		assertTrue(player.isTransformed());
		int x = player.pos[0];
		int y = player.pos[1];
		// Holding up and right for 10 frames moves him more than 20 px right and more than 20 px
		// up, and it uses energy.
		GameCanvas.pressKey(0);
		hold(1, 10);
		GameCanvas.releaseKey(0);
		assertTrue(player.pos[0] - x > 20 << 16 && y - player.pos[1] > 20 << 16);
		assertTrue(Actor.energy < 1000);
		hold(2, 1);
		hold(2, 1);
		assertFalse(player.isTransformed());

		hold(0, 1);
		hold(0, 1);
		assertTrue(player.isTransformed());
		// 700 frames is 21 s of flight, which drains energy to 0 and ends the transformation.
		tick(700);
		assertFalse(player.isTransformed());
		assertEquals(0, Actor.energy);
	}

	@Test
	public void pauseStopsTheGameAndAnyKeyResumes()
	{
		GameCanvas.pressKey(1);
		tick(5);
		// Pause takes effect at once, and the following 10 frames leave his x unchanged.
		GameCanvas.pressKey(7);
		assertTrue(GameCanvas.paused);
		int x = player().pos[0];
		tick(10);
		assertEquals(x, player().pos[0]);
		// Fire resumes the game, and the right key, still held, keeps him walking.
		GameCanvas.pressKey(4);
		assertFalse(GameCanvas.paused);
		tick(5);
		assertTrue(player().pos[0] > x);
	}

	@Test
	public void healthReturnsFourSecondsAfterAHitAndDeathStartsTheLevelAgain()
	{
		Actor player = player();
		player.damage(500, -1);
		// 130 frames is 3.9 s, still before regeneration begins. By 150 frames, 4.5 s, health is
		// rising.
		tick(130);
		assertEquals(player.dims[2] - 500, player.health);
		tick(20);
		assertTrue(player.health > player.dims[2] - 500);

		hold(1, 20);
		// Damage equal to his remaining health puts him in state 6. The same Actor is still there
		// after 45 frames, and by 55 frames a new player stands at x 40 with full health.
		player.damage(player.health, -1);
		assertEquals(6, state(player));
		tick(45);
		assertEquals(player, player());
		tick(10);
		assertNotSame(player, player());
		assertEquals(40, player().screenX);
		assertEquals(player().dims[2], player().health);
	}
}
