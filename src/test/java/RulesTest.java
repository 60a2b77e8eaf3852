import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameTest
{
	@Test
	public void anglesPointCompareAndFallIntoSectors()
	{
		assertEquals(0, GameCanvas.angleOf(65536, 0));
		assertEquals(102944, GameCanvas.angleOf(0, 65536));
		assertEquals(205888, GameCanvas.angleOf(-65536, 0));
		assertEquals(308832, GameCanvas.angleOf(0, -3));
		assertEquals(257360, GameCanvas.angleOf(-65536, -65536), 1144);
		assertEquals(23000, GameCanvas.angleOf(1000, 360), 1144);

		assertEquals(0, GameCanvas.wrapModulo(0, 2, false));
		assertEquals(1, GameCanvas.wrapModulo(205888, 2, false));
		assertEquals(0, GameCanvas.wrapModulo(-1000, 2, false));
		assertEquals(7, GameCanvas.wrapModulo(-1000, 8, true));
		assertEquals(0, GameCanvas.wrapModulo(-1000, 8, false));

		assertTrue(GameCanvas.isAngleBetween(102944, 0, 205888));
		assertFalse(GameCanvas.isAngleBetween(308832, 0, 205888));
		assertTrue(GameCanvas.isAngleBetween(10000, 400000, 20000));

		assertEquals(20000, GameCanvas.angleDiff(10000, 401776));
		assertEquals(205888, GameCanvas.angleDiff(0, 205888));
	}

	@Test
	public void routesMeasureTheirPointsAndPlaceAlongThem()
	{
		int[][] route = { { 0, 0, 0, 0, 0 }, { 30 << 16, 40 << 16, 0, 0, 0 }, { 30 << 16, 0, 0, 0, 0 } };
		GameCanvas.computeRouteDistances(route);
		assertEquals(50 << 16, route[1][2]);
		assertEquals(40 << 16, route[1][3]);
		assertEquals(308832, route[1][4]);
		assertEquals(90 << 16, route[2][2]);
		assertEquals(308832, route[2][4]);

		assertEquals(route[0][4], GameCanvas.sampleRoute(route, 10 << 16, 0));
		assertEquals(308832, GameCanvas.sampleRoute(route, 90 << 16, 0));
		assertEquals(Integer.MIN_VALUE, GameCanvas.sampleRoute(route, 91 << 16, 0));

		int[] pos = new int[3];
		GameCanvas.placeOnRoute(pos, route, 70 << 16);
		assertEquals(30 << 16, pos[0]);
		assertEquals(20 << 16, pos[1]);
	}

	@Test
	public void theLevelIsSolidAroundBelowAndInItsWallsButNotAbove()
	{
		assertEquals(1, GameCanvas.getTile(-1, 5));
		assertEquals(1, GameCanvas.getTile(302, 5));
		assertEquals(1, GameCanvas.getTile(5, 15));
		assertEquals(0, GameCanvas.getTile(5, -1));
		assertTrue(GameCanvas.hasLevelTile(5, 13));
		assertEquals(35, GameCanvas.getTile(62, 14));
		assertFalse(GameCanvas.hasLevelTile(62, 14));

		// a box standing on the ground touches it without overlapping
		assertFalse(GameCanvas.hitsBox(40 << 16, 194 << 16, 6 << 16, 14 << 16));
		assertTrue(GameCanvas.hitsBox(40 << 16, 195 << 16, 6 << 16, 14 << 16));

		int[] hit = new int[2];
		assertTrue(GameCanvas.traceSegment(new int[] { 40 << 16, 100 << 16 }, new int[] { 40 << 16, 300 << 16 }, hit));
		assertEquals(40 << 16, hit[0]);
		assertTrue(hit[1] >= 208 << 16 && hit[1] < 216 << 16);
		assertFalse(GameCanvas.traceSegment(new int[] { 40 << 16, 100 << 16 }, new int[] { 100 << 16, 190 << 16 }, null));
	}
}
