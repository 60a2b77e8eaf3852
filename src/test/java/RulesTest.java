/*
 * Calls GameCanvas helpers directly to pin down their rules. These cover 16.16 fixed-point angles,
 * where 205888 is a half turn, route measuring and placement, and tile lookup and box tests. They
 * also cover which objects shots and blasts may hit, flag-filtered object search, and how a dialog
 * steps and ends. Positions and lengths are pixels shifted left by 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameTest
{
	@Test
	public void anglesPointCompareAndFallIntoSectors()
	{
		// A positive y gives a quarter turn, and even the short vector (0, -3) gives an exact
		// three-quarter turn.
		assertEquals(0, GameCanvas.angleOf(65536, 0));
		assertEquals(102944, GameCanvas.angleOf(0, 65536));
		assertEquals(205888, GameCanvas.angleOf(-65536, 0));
		assertEquals(308832, GameCanvas.angleOf(0, -3));
		assertEquals(257360, GameCanvas.angleOf(-65536, -65536), 1144);
		// atan(360 / 1000) is about 0.3456 rad, and times 65536 that is about 22650, within 1144
		// of 23000.
		assertEquals(23000, GameCanvas.angleOf(1000, 360), 1144);

		// A half turn falls in sector 1 of 2. For an angle 1000 below zero, true puts it in the
		// last sector (7 of 8) and false in sector 0.
		assertEquals(0, GameCanvas.angleSector(0, 2, false));
		assertEquals(1, GameCanvas.angleSector(205888, 2, false));
		assertEquals(0, GameCanvas.angleSector(-1000, 2, false));
		assertEquals(7, GameCanvas.angleSector(-1000, 8, true));
		assertEquals(0, GameCanvas.angleSector(-1000, 8, false));

		// The range runs from the second argument to the third and may wrap past a full turn, so
		// 10000 counts as lying between 400000 and 20000.
		assertTrue(GameCanvas.isAngleBetween(102944, 0, 205888));
		assertFalse(GameCanvas.isAngleBetween(308832, 0, 205888));
		assertTrue(GameCanvas.isAngleBetween(10000, 400000, 20000));

		// The difference wraps: 401776 + 20000 - 411776 = 10000, so the two angles are 20000
		// apart.
		assertEquals(20000, GameCanvas.angleDiff(10000, 401776));
		assertEquals(205888, GameCanvas.angleDiff(0, 205888));
	}

	@Test
	public void routesMeasureTheirPointsAndPlaceAlongThem()
	{
		// Each point holds x and y, followed by three fields that computeRouteDistances fills in.
		int[][] route = { { 0, 0, 0, 0, 0 }, { 30 << 16, 40 << 16, 0, 0, 0 }, { 30 << 16, 0, 0, 0, 0 } };
		GameCanvas.computeRouteDistances(route);
		// (0,0) to (30,40) is 50 px, the running distance at point 1. The leg from (30,40) to
		// (30,0) heads at 308832, and the last point repeats that heading.
		assertEquals(50 << 16, route[1][2]);
		assertEquals(40 << 16, route[1][3]);
		assertEquals(308832, route[1][4]);
		// The running total at the last point is 50 + 40 = 90 px.
		assertEquals(90 << 16, route[2][2]);
		assertEquals(308832, route[2][4]);

		// sampleRoute gives the heading at a distance along the route. 91 px is past the 90 px end
		// and yields Integer.MIN_VALUE.
		assertEquals(route[0][4], GameCanvas.sampleRoute(route, 10 << 16, 0));
		assertEquals(308832, GameCanvas.sampleRoute(route, 90 << 16, 0));
		assertEquals(Integer.MIN_VALUE, GameCanvas.sampleRoute(route, 91 << 16, 0));

		int[] pos = new int[3];
		// 70 px is 20 px into the second leg, which runs from (30,40) toward (30,0), so the point
		// lands at (30,20).
		GameCanvas.placeOnRoute(pos, route, 70 << 16);
		assertEquals(30 << 16, pos[0]);
		assertEquals(20 << 16, pos[1]);
	}

	@Test
	public void theLevelIsSolidAroundBelowAndInItsWallsButNotAbove()
	{
		// Reads outside the level to the left, to the right and below give tile 1, and reads above
		// give 0.
		assertEquals(1, GameCanvas.getTile(-1, 5));
		assertEquals(1, GameCanvas.getTile(302, 5));
		assertEquals(1, GameCanvas.getTile(5, 15));
		assertEquals(0, GameCanvas.getTile(5, -1));
		assertTrue(GameCanvas.hasLevelTile(5, 13));
		// Tile 35 at column 62, row 14, is not a level tile.
		assertEquals(35, GameCanvas.getTile(62, 14));
		assertFalse(GameCanvas.hasLevelTile(62, 14));

		// a box standing on the ground touches it without overlapping
		assertFalse(GameCanvas.hitsBox(40 << 16, 194 << 16, 6 << 16, 14 << 16));
		assertTrue(GameCanvas.hitsBox(40 << 16, 195 << 16, 6 << 16, 14 << 16));

		int[] hit = new int[2];
		// A vertical trace down from y 100 stops at x 40 within the floor's top 8 px. The diagonal
		// trace to (100,190) meets nothing and accepts null for the hit.
		assertTrue(GameCanvas.traceSegment(new int[] { 40 << 16, 100 << 16 }, new int[] { 40 << 16, 300 << 16 }, hit));
		assertEquals(40 << 16, hit[0]);
		assertTrue(hit[1] >= 208 << 16 && hit[1] < 216 << 16);
		assertFalse(GameCanvas.traceSegment(new int[] { 40 << 16, 100 << 16 }, new int[] { 100 << 16, 190 << 16 }, null));
	}

	@Test
	public void shotsHitOnlyTheOtherSidesLivingObjects()
	{
		Actor player = player();
		Actor grunt = find(2, 2);
		Actor item = find(15, 14);
		put(player, grunt.screenX - 40, 208);

		// an enemy's shot passes another enemy and hits the player
		GameCanvas.spawnProjectile(7, grunt.pos[0] + (10 << 16), player.pos[1], 205888, find(2, 3).serial);
		tick(12);
		assertEquals(grunt.dims[2], grunt.health);
		assertEquals(player.dims[2] - 100, player.health);

		// the player's own shot passes him and an item (no health) and hits the enemy
		put(item, player.screenX + 10, 208);
		// Type 0 with owner 0 is the player's shot. It passes him and the item and takes 50 from
		// the grunt.
		GameCanvas.spawnProjectile(0, player.pos[0] - (20 << 16), grunt.pos[1], 0, 0);
		tick(10);
		assertEquals(player.dims[2] - 100, player.health);
		assertTrue(item.isActive());
		assertEquals(grunt.dims[2] - 50, grunt.health);

		// not a dead one
		grunt.flags |= 2;
		GameCanvas.spawnProjectile(0, player.pos[0], grunt.pos[1], 0, 0);
		tick(10);
		assertEquals(grunt.dims[2] - 50, grunt.health);

		// long frames: boss 21's shot still falls, the player's still flies on
		GameCanvas.spawnProjectile(13, 600 << 16, 100 << 16, 0, grunt.serial);
		int[] arc = (int[]) GameCanvas.shots.lastElement();
		GameCanvas.tick(40);
		assertTrue(arc[3] > 0 && arc[1] > 100 << 16);
		GameCanvas.spawnProjectile(1, 600 << 16, 80 << 16, 0, 0);
		int[] straight = (int[]) GameCanvas.shots.lastElement();
		GameCanvas.tick(90);
		assertTrue(straight[0] > 600 << 16);
	}

	@Test
	public void objectSearchFollowsRequiredAndExcludedFlagsAndBlastsTheirRadius()
	{
		Actor boulder = find(8, 8);
		Actor grunt = find(2, 2);
		int[] at = { grunt.pos[0] + (30 << 16), grunt.pos[1] };
		// The grunt is exactly 30 px from the blast point, so radius 29 misses and radius 30
		// reaches it.
		GameCanvas.damageSprites(29 << 16, 10, at);
		assertEquals(grunt.dims[2], grunt.health);
		GameCanvas.damageSprites(30 << 16, 10, at);
		assertEquals(grunt.dims[2] - 10, grunt.health);

		int size = 1 << 16;
		// Required flags come before excluded flags. The boulder matches required 8 but fails once
		// 8 is also excluded. The grunt fails required 8 and matches when nothing is required.
		assertSame(boulder, GameCanvas.findObjectAt(boulder.pos[0], boulder.pos[1], size, size, 8, 0x80020003));
		assertNull(GameCanvas.findObjectAt(boulder.pos[0], boulder.pos[1], size, size, 8, 8));
		assertNull(GameCanvas.findObjectAt(grunt.pos[0], grunt.pos[1], size, size, 8, 0x80020003));
		assertSame(grunt, GameCanvas.findObjectAt(grunt.pos[0], grunt.pos[1], size, size, 0, 0x80020003));
		// Once inactive, the grunt is neither found nor damaged by the blast.
		grunt.setActive(false);
		assertNull(GameCanvas.findObjectAt(grunt.pos[0], grunt.pos[1], size, size, 0, 0x80020003));
		GameCanvas.damageSprites(30 << 16, 10, at);
		assertEquals(grunt.dims[2] - 10, grunt.health);
	}

	@Test
	public void fireNextToABombWhileTheLandingKeepsThePlayerBusyKnocksItLoose()
	{
		Actor bomb = find(10, 26);
		// From 13 px left of the bomb the player jumps, and the loop waits until he is grounded in
		// state 2.
		put(player(), bomb.screenX - 13, 208);
		hold(0, 1);
		while (!player().grounded || state(player()) != 2)
			tick(1);
		// Fire during that landing knocks the bomb into state 1, leaves it active and spawns no
		// shot.
		GameCanvas.pressKey(4);
		assertEquals(1, state(bomb));
		assertTrue(bomb.isActive());
		assertEquals(0, GameCanvas.shots.size());
	}

	@Test
	public void dialogEndsAfterItsLastLineAndAHitSkipsALine()
	{
		// Entry 17 loads three dialog lines, and the dialog opens after 15 frames.
		GameCanvas.loadEntries(17);
		assertEquals(3, GameCanvas.dialog.length);
		tick(15);
		assertTrue(GameCanvas.inCutscene);
		// He takes a hit while the dialog is open. The next press leaves it open and the one after
		// puts him in state 14. After the third press and 10 frames, the dialog is over and he is
		// back in state 0.
		player().damage(100, -1);
		hold(4, 1);
		assertTrue(GameCanvas.inCutscene);
		hold(4, 1);
		assertEquals(14, state(player()));
		hold(4, 1);
		tick(10);
		assertFalse(GameCanvas.inCutscene);
		assertEquals(0, state(player()));
	}
}
