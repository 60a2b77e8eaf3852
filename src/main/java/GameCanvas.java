/*
 * Runs a tile-map action game on a full-screen MIDP canvas: a thread calls tick about every 30 ms
 * with the elapsed time, then repaints. loadLevel reads strings.txt and game.txt into static
 * tables, a byte tile map and an Actor array whose entry 0 is the player. Each tick updates every
 * Actor in array order, then moves shots and effects, places the camera and checks triggers. Key
 * presses pass through pressKey, which can reload, unpause, advance dialog or use a bomb before
 * the player sees the key. Positions are 16.16 fixed point and angles are fixed radians; all state
 * is static, and tick, the key handlers, loadLevel and paint share the class lock.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

final class GameCanvas extends Canvas implements Runnable
{
	// angles are fixed radians: pi = 205888, a full turn = 411776
	private static final int PI = 205888;
	/**
	 * TURN is twice PI, and normalizeAngle wraps every angle into 0..TURN-1.
	 */
	private static final int TURN = 411776;

	// level: 16 px tiles
	static final int tileWidth = 16 << 16;
	/**
	 * Tile sizes are in fixed point, 16 px shifted left by 16; traceSegment samples every half of
	 * tileHeight.
	 */
	static final int tileHeight = 16 << 16;
	/**
	 * 16 fraction bits plus 4 bits for a 16 px tile, so shifting a fixed coordinate right by 20
	 * gives its tile: 40 px is 40 << 16, and >> 20 gives tile 2.
	 */
	static final int tileShiftX = 20; 			// fixed x to tile index
	static final int tileShiftY = 20; 			// fixed y to tile index
	/**
	 * mapWidth << 20, the level's width in fixed pixels; placeCamera shifts it right by 16 to get
	 * pixels.
	 */
	static int levelWidth; 						// fixed
	private static int mapWidth, mapHeight; 	// in tiles
	/**
	 * One byte a tile, row by row at y * mapWidth + x: 0 empty, 1 solid, 35 hazard as loaded.
	 */
	private static byte[] map;

	// tables from game.txt
	static int[][] objectDims;
	/**
	 * getHotspot reads columns 4 and 5 for point 0.
	 */
	private static int[][] frames; 				// sheet x, sheet y, width, height, hotspot x, hotspot y
	static short[] animSpeeds;
	static short[][][] animFrames;
	static int[][] gridCells;
	static int[][] enemies;
	static int[][] projectiles;
	static int[][] emitters;
	static int[][][] paths;
	static String[] strings;

	// world
	static Actor[] objects;
	/**
	 * Set to objects[0] by loadLevel.
	 */
	static Actor player;
	/**
	 * goalSerial is the serial whose cue ends the level; exitX and exitY are where the player then
	 * walks.
	 */
	private static int goalSerial, exitX, exitY;
	/**
	 * Shots move by velocity times milliseconds shifted right by 10, so vx and vy are fixed pixels
	 * per 1024 ms.
	 */
	static Vector shots = new Vector(); 			// x, y, vx, vy, kind, age, owner, angle
	static Vector effects = new Vector(); 		// x, y, dir, animation, age, owner serial or -1, offset x, offset y
	/**
	 * stepStart, hitPoint, targetPoint and tracePoint are reused scratch points; each holds its
	 * meaning only until the next call that writes it.
	 */
	private static int[] stepStart = new int[2];
	private static int[] hitPoint = new int[2];
	private static int[] targetPoint = new int[2];
	private static int[] tracePoint = new int[2];
	private static Random random = new Random();

	// scratch arrays filled by Actor
	static int[] playerBox = new int[4];
	static int[] effectPos = new int[3];
	static int[] muzzle = new int[3];
	static int offsetX;
	/**
	 * Reset to zeros on each load; drawResults shows entries 1 to 13 beside the labels strings[1]
	 * to strings[13].
	 */
	static int[] stats = new int[14];

	// input and game state
	static boolean[] keys = new boolean[9]; 	// keys held: up, right, down, left, fire, A, B, pause, next slot
	/**
	 * keys[i] belongs to GAME_ACTIONS[i], the order keyIndex relies on.
	 */
	private static final int[] GAME_ACTIONS = { UP, RIGHT, DOWN, LEFT, FIRE, GAME_A, GAME_B, GAME_C, GAME_D };
	/**
	 * Advanced only by tick's delta, so it follows game time: capped at 100 ms a frame in run, and
	 * still counting while paused.
	 */
	static long currentTime = System.currentTimeMillis();
	static boolean debugDraw;
	static int activity;
	static boolean paused;
	static boolean inCutscene;
	static String[] dialog;
	/**
	 * Index into dialog; it can pass the end, and drawHud clamps it.
	 */
	private static int dialogLine;
	static String message;
	/**
	 * Milliseconds left for message, set to 2000 by addMessage and counted down by tick.
	 */
	private static int messageTime;
	private static boolean restartPending; 		// the player died: load the level again
	private static boolean levelDone; 			// the goal is destroyed: walk to the exit
	static boolean showResults;
	private static boolean soundMuted;

	// view
	static int cameraCenterX, cameraCenterY;
	/**
	 * Starting values only; paint sets them to half the canvas size on every frame, and
	 * placeCamera clamps with them.
	 */
	static int viewHalfWidth = 88, viewHalfHeight = 88;

	// level loading
	private static byte[] data;
	/**
	 * data holds the file being parsed and dataPos is its cursor; loadLevel sets data to null when
	 * done.
	 */
	private static int dataPos;

	private static Display display;
	private static Image sprites, tiles;
	/**
	 * run keeps looping only while this field names the thread running it.
	 */
	private Thread thread;

	GameCanvas(Display display)
	{
		// Kept for vibrate, and playSound checks it to decide whether sound can play.
		GameCanvas.display = display;
		setFullScreenMode(true);
		try
		{
			sprites = Image.createImage("/sprites.png");
			tiles = Image.createImage("/tiles.png");
		}
		catch (IOException e)
		{
			// A missing image stops construction with an unchecked exception.
			throw new RuntimeException(e.toString());
		}
		// Loaded here so the tables, map and player exist before start begins ticking or painting.
		loadLevel();
	}

	final void start()
	{
		thread = new Thread(this);
		thread.start();
	}

	final void stop()
	{
		// Clearing the field ends run's loop after its current frame; start then makes a fresh
		// thread.
		thread = null;
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (thread == Thread.currentThread())
		{
			long now = System.currentTimeMillis();
			// The delta is capped at 100 ms, so after a stall the world moves at most 100 ms
			// worth.
			tick((int) Math.min(100, now - last));
			last = now;
			repaint();
			serviceRepaints();
			try
			{
				// Aims at 30 ms per frame counting the work: 12 ms of work gives an 18 ms sleep,
				// and the sleep is at least 1 ms even when the frame overran.
				Thread.sleep(Math.max(1, 30 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	// one step of the game
	static synchronized void tick(int deltaTime)
	{
		// Game time advances even while paused or on the results screen; nothing else does.
		currentTime += deltaTime;
		if (paused || showResults)
			return;

		// Array order, so the player at index 0 moves before every other object in the same tick.
		for (int i = 0; i < objects.length; i++)
			objects[i].update(deltaTime);
		moveShots(deltaTime);
		moveEffects(deltaTime);
		placeCamera();
		// After placeCamera, so the boss view check uses this tick's camera.
		checkTriggers();

		messageTime -= deltaTime;
		// After handleCue sends the player to the exit, the results show on the first tick the
		// player's speed is 0.
		if (levelDone && player.speed == 0)
			showResults = true;
		// The reload waits for the end of the tick, so handlePlayerDeath called during an update
		// doesn't swap the object array mid-loop.
		if (restartPending)
			loadLevel();
	}

	// the view on the player, inside the level
	private static void placeCamera()
	{
		// Clamped so the view stays inside the level: with a 100-tile level (1600 px) and
		// viewHalfWidth 88 the centre runs from 88 to 1512, so a player at x 30 gives 88. In a
		// level narrower than the view, the outer max wins and the centre is viewHalfWidth.
		cameraCenterX = Math.max(viewHalfWidth, Math.min((levelWidth >> 16) - viewHalfWidth, player.screenX));
		// mapHeight << 4 is the level height in pixels.
		cameraCenterY = Math.max(viewHalfHeight, Math.min((mapHeight << 4) - viewHalfHeight, player.screenY));
	}

	// what starts objects, each tick after the updates
	private static void checkTriggers()
	{
		// Runs after every update of the tick, in array order, and acts only on the types listed
		// below.
		for (int i = 0; i < objects.length; i++)
		{
			Actor actor = objects[i];
			switch (actor.type)
			{
			// -----------------------------------------------------------
			case 8:

				// the boulder rests (no speed, not broken) until the player steps behind it
				if (actor.speed == 0 && 0 == (actor.flags & 2) && actor.isTouchingPlayer())
				{
					// 6553600 is 100 << 16, a speed of 100 in fixed point; once it is nonzero the
					// rest test above fails, so the boulder starts only once.
					actor.speed = 6553600;
					actor.setState(1);
				}
				break;

			// -----------------------------------------------------------
			case 13:

				// one-way passage
				if ((actor.subtype == 10 || actor.subtype == 11) && actor.isPlayerFacing())
					Actor.setFollow(i, actor.subtype == 10);
				break;

			// -----------------------------------------------------------
			case 14:

				// a boss comes alive when it comes into view
				if (!actor.isActive() && 0 == (actor.flags & 2) && Math.abs(actor.screenX - cameraCenterX) <= viewHalfWidth
						&& Math.abs(actor.screenY - cameraCenterY) <= viewHalfHeight)
					actor.activateScene();
				break;

			// -----------------------------------------------------------
			case 21:

				if (actor.canUseSpare())
					actor.useSpare();
				break;

			// -----------------------------------------------------------
			case 22:

				// the door opens
				if (actor.isPlayerNearIdle())
					actor.startRising(true);
				break;
			}
		}
	}

	// fire next to a bomb at rest (active, never grabbed or launched) lifts it, or knocks it loose
	private static boolean useBomb()
	{
		// Only the first bomb that qualifies acts. A bomb the player is near while grounded is
		// grabbed unless the player is busy, and one merely near is launched; returning true makes
		// pressKey drop the fire press, so it never reaches keys or the player.
		for (int i = 0; i < objects.length; i++)
		{
			Actor bomb = objects[i];
			if (bomb.type != 10 || !bomb.isActive() || 0 != (bomb.flags & 4))
				continue;
			if (bomb.isPlayerNearGrounded() && !Actor.isPlayerBusy())
				player.grabEnemy(bomb);
			else if (bomb.isPlayerNear())
				bomb.launch();
			else
				continue;
			return true;
		}
		return false;
	}

	// -----------------------------------------------------------
	// input

	protected void keyPressed(int keyCode)
	{
		// keyIndex returns -1 for keys without a listed game action, and those are ignored.
		int key = keyIndex(keyCode);
		if (key >= 0)
			pressKey(key);
	}

	protected void keyReleased(int keyCode)
	{
		int key = keyIndex(keyCode);
		if (key >= 0)
			releaseKey(key);
	}

	private int keyIndex(int keyCode)
	{
		// getGameAction gives 0 for a key with no game action, which matches none of the listed
		// constants.
		int action = getGameAction(keyCode);
		for (int i = 0; i < GAME_ACTIONS.length; i++)
		{
			if (GAME_ACTIONS[i] == action)
				return i;
		}
		return -1;
	}

	static synchronized void pressKey(int key)
	{
		// Order matters, and each early return consumes the key without setting keys: any key on
		// the results screen reloads, any key while paused resumes, fire in a cutscene advances
		// the dialog, and fire beside a bomb uses it.
		if (showResults)
		{
			loadLevel();
			return;
		}
		if (paused)
		{
			setPaused(false);
			return;
		}
		if (inCutscene && key == 4)
		{
			advanceSequence();
			return;
		}
		if (key == 4 && useBomb())
			return;
		keys[key] = true;
		player.onKeyPressed(key);
	}

	static synchronized void releaseKey(int key)
	{
		// Also runs for a press that was consumed, which leaves the entry false as it was.
		keys[key] = false;
	}

	static void clearKeys()
	{
		// Called from loadLevel so a key held through a reload doesn't stay set.
		for (int i = 0; i < keys.length; i++)
			keys[i] = false;
	}

	static void setPaused(boolean pause)
	{
		paused = pause;
	}

	static void setActivity(int newActivity)
	{
		activity = newActivity;
	}

	// -----------------------------------------------------------
	// level loading

	static synchronized void loadLevel()
	{
		// The old objects release before the arrays are replaced; on the first load there are
		// none.
		if (objects != null)
		{
			for (int i = 0; i < objects.length; i++)
				objects[i].release();
		}
		Actor.resetCycleIndex();
		Actor.stopSlide();
		shots.removeAllElements();
		effects.removeAllElements();
		message = null;
		stats = new int[14];
		clearKeys();
		activity = -1;
		paused = false;
		inCutscene = false;
		restartPending = false;
		levelDone = false;
		showResults = false;

		// one text a line
		data = readResource("/strings.txt");
		// strings.txt becomes one string a line in file order, so a line's position in the file is
		// its index for drawHud and drawResults; empty lines stay as empty strings, which keeps
		// later indices in place.
		Vector lines = new Vector();
		// end runs up to data.length itself, so a last line with no newline is still added, and a
		// trailing newline adds one empty string. A '\r' before '\n' is dropped: "A\r\nB" gives
		// "A" and "B".
		for (int start = 0, end = 0; end <= data.length; end++)
		{
			if (end == data.length || data[end] == '\n')
			{
				int length = end - start;
				if (length > 0 && data[end - 1] == '\r')
					length--;
				lines.addElement(new String(data, start, length));
				start = end + 1;
			}
		}
		strings = new String[lines.size()];
		lines.copyInto(strings);

		// game.txt is one stream of numbers in a fixed order: three ranges, object sizes, frames,
		// animations, weapon slots, enemies, projectiles, emitters, paths, the map, the objects,
		// then the goal serial and exit. A missing or extra value shifts everything after it.
		data = readResource("/game.txt");
		dataPos = 0;
		Actor.sightRange = nextInt();
		Actor.alertRange = nextInt();
		Actor.attackRange = nextInt();
		objectDims = readTable(7);
		frames = readTable(6);

		// Each animation gives its length in ms, its direction count, its frame count, then that
		// many frame indices per direction; every direction has the same frame count.
		int count = nextInt();
		animSpeeds = new short[count];
		animFrames = new short[count][][];
		for (int i = 0; i < count; i++)
		{
			animSpeeds[i] = (short) nextInt();
			int directions = nextInt();
			short[][] dirFrames = animFrames[i] = new short[directions][nextInt()];
			for (int dir = 0; dir < directions; dir++)
			{
				for (int frame = 0; frame < dirFrames[dir].length; frame++)
					dirFrames[dir][frame] = (short) nextInt();
			}
		}

		gridCells = readTable(5);
		enemies = readTable(7);
		projectiles = readTable(8);
		emitters = readTable(3);

		// path points are given in pixels
		paths = new int[nextInt()][][];
		// Each route row gets x and y here, shifted to fixed point; computeRouteDistances fills
		// the other three columns.
		for (int i = 0; i < paths.length; i++)
		{
			int[][] route = paths[i] = new int[nextInt()][5];
			for (int point = 0; point < route.length; point++)
			{
				route[point][0] = nextInt() << 16;
				route[point][1] = nextInt() << 16;
			}
			computeRouteDistances(route);
		}

		// the map: '#' solid, '^' hazard, anything else empty
		mapWidth = nextInt();
		// Width and height in tiles; each map row is then read as one token.
		mapHeight = nextInt();
		levelWidth = mapWidth << tileShiftX;
		map = new byte[mapWidth * mapHeight];
		for (int y = 0; y < mapHeight; y++)
		{
			// Read raw, so a row starting with '#' is map data and not a comment; a row must have
			// at least mapWidth characters and no blanks, since a blank ends the token.
			String row = nextToken(true);
			for (int x = 0; x < mapWidth; x++)
			{
				char c = row.charAt(x);
				// 35 lies outside hasLevelTile's 1..34, so hazard tiles don't block movement or
				// shots but still draw, from the sheet's tile column 34.
				map[y * mapWidth + x] = (byte) (c == '#' ? 1 : c == '^' ? 35 : 0);
			}
		}

		// Each object gives type, subtype, x and y, group, modelIndex and a bit field; subtype
		// also picks its objectDims row.
		objects = new Actor[nextInt()];
		for (int i = 0; i < objects.length; i++)
		{
			Actor actor = objects[i] = new Actor(nextInt());
			// serial is the array index, which shots, effects and handleCue use to refer to the
			// object.
			actor.serial = i;
			actor.subtype = nextInt();
			actor.dims = objectDims[actor.subtype];
			actor.screenX = nextInt();
			actor.screenY = nextInt();
			actor.group = nextInt();
			actor.modelIndex = nextInt();
			// Bit 0 set means the object starts inactive; the other bits are ORed into flags after
			// initialize, adding to whatever flags it set.
			int bits = nextInt();
			actor.initialize();
			if (0 == (bits & 1))
				actor.setActive(true);
			actor.flags |= bits & ~1;
			// For type 6, a nonzero group turns chase on.
			if (actor.type == 6)
				actor.setChase(actor.group != 0);
		}
		// The file must list the player first.
		player = objects[0];

		goalSerial = nextInt();
		exitX = nextInt();
		exitY = nextInt();
		// Parsing ends here; nextToken can't run again until the next load.
		data = null;
		// Placed now so the first paint shows the player before any tick.
		placeCamera();
	}

	private static byte[] readResource(String name)
	{
		try
		{
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream, which stops the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	// next run of non-blank characters; '#' starts a comment unless raw
	private static String nextToken(boolean raw)
	{
		while (true)
		{
			// Skips every byte at or below space: blanks, tabs, CR and LF.
			while (data[dataPos] <= ' ')
				dataPos++;
			// Outside raw mode a '#' skips to the end of its line, and the scan for a token
			// repeats.
			if (raw || data[dataPos] != '#')
				break;
			while (data[dataPos] != '\n')
				dataPos++;
		}
		int start = dataPos;
		// A token ends at the next blank or at the end of data.
		while (dataPos < data.length && data[dataPos] > ' ')
			dataPos++;
		return new String(data, start, dataPos - start);
	}

	private static int nextInt()
	{
		// Integer.parseInt throws NumberFormatException on a token that is not a decimal int.
		return Integer.parseInt(nextToken(false));
	}

	// a row count, then that many rows of values
	private static int[][] readTable(int columns)
	{
		// A table is a row count followed by rows * columns values, read row by row.
		int[][] table = new int[nextInt()][columns];
		for (int i = 0; i < table.length; i++)
		{
			for (int j = 0; j < columns; j++)
				table[i][j] = nextInt();
		}
		return table;
	}

	// -----------------------------------------------------------
	// fixed point and vectors

	static int fixedMul(int a, int b)
	{
		// The 64-bit product keeps two 16.16 values from overflowing before the shift: 1.5 (98304)
		// times 2.0 (131072) gives 196608, which is 3.0.
		return (int) ((long) a * b >> 16);
	}

	static int fixedDiv(int a, int b)
	{
		// Widened before the shift so a keeps its high bits: 1.0 / 4.0 gives 16384, which is 0.25.
		// A b of zero throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	static int fixedToInt(int a)
	{
		// The arithmetic shift floors: -0.5 (-32768) gives -1, not 0.
		return a >> 16;
	}

	static int distance(int dx, int dy)
	{
		// Squares in long, and the truncated result is in the inputs' units: dx 3 << 16 and dy 4
		// << 16 give 5 << 16.
		return (int) Math.sqrt((long) dx * dx + (long) dy * dy);
	}

	static int vectorLength(int[] v)
	{
		return distance(v[0], v[1]);
	}

	static int dotProduct(int[] a, int[] b)
	{
		return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
	}

	static void addVector(int[] dest, int[] a, int[] b)
	{
		dest[0] = a[0] + b[0];
		dest[1] = a[1] + b[1];
	}

	static void subVector(int[] dest, int[] a, int[] b)
	{
		dest[0] = a[0] - b[0];
		dest[1] = a[1] - b[1];
	}

	static void copyVector(int[] dest, int[] source)
	{
		dest[0] = source[0];
		dest[1] = source[1];
	}

	static void scaleVector(int[] dest, int[] v, int scale)
	{
		dest[0] = fixedMul(v[0], scale);
		dest[1] = fixedMul(v[1], scale);
	}

	static void divVector(int[] dest, int[] v, int divisor)
	{
		dest[0] = fixedDiv(v[0], divisor);
		dest[1] = fixedDiv(v[1], divisor);
	}

	// dest = a + (b - a) * (value - min) / (max - min)
	static void lerpVector(int[] dest, int[] a, int[] b, int min, int max, int value)
	{
		// The long intermediate keeps the product from overflowing. The result is a at min and b
		// at max: a 0, b 100, min 0, max 4, value 1 gives 25. Values outside min..max extend past
		// the ends, and max equal to min divides by zero.
		dest[0] = (int) (a[0] + (long) (b[0] - a[0]) * (value - min) / (max - min));
		dest[1] = (int) (a[1] + (long) (b[1] - a[1]) * (value - min) / (max - min));
	}

	static int randomInt(int n)
	{
		// Uniform in 0..n-1.
		return random.nextInt(n);
	}

	// -----------------------------------------------------------
	// angles

	static int cosFixed(int angle)
	{
		// angle * Math.PI / PI turns fixed radians into double radians, and the result is scaled
		// by 65536: PI / 2 gives about 0 here and 65536 from sinFixed.
		return (int) (Math.cos(angle * Math.PI / PI) * 65536);
	}

	static int sinFixed(int angle)
	{
		return (int) (Math.sin(angle * Math.PI / PI) * 65536);
	}

	static int normalizeAngle(int angle)
	{
		// Java's % keeps the dividend's sign, so a negative remainder needs one TURN added: -10
		// gives TURN - 10.
		angle %= TURN;
		return angle < 0 ? angle + TURN : angle;
	}

	// direction of (dx, dy); atan approximated within the first octant
	static int angleOf(int dx, int dy)
	{
		long ax = Math.abs((long) dx);
		long ay = Math.abs((long) dy);
		// A zero vector has no direction, and 0 is returned.
		if (ax == 0 && ay == 0)
			return 0;
		// z is the smaller magnitude over the larger, so it lies in 0..1.
		double z = ax > ay ? (double) ay / ax : (double) ax / ay;
		// atan(z) is approximated as pi/4 * z + 0.273 * z * (1 - z), with 0.7853982 being pi/4;
		// times 65536 this is fixed radians. With dx equal to dy, z is 1 and the angle is 51472,
		// which is PI / 4.
		int angle = (int) ((0.7853982 + 0.273 * (1 - z)) * z * 65536);
		// Steeper than the diagonal, z was x over y, so the angle is measured from the y axis and
		// taken from PI / 2.
		if (ay > ax)
			angle = (PI >> 1) - angle;
		// Negative x mirrors the angle into the second quadrant, and negative y mirrors it into
		// the lower half of the turn.
		if (dx < 0)
			angle = PI - angle;
		if (dy < 0)
			angle = TURN - angle;
		return normalizeAngle(angle);
	}

	// smallest absolute difference, 0..pi
	static int angleDiff(int a, int b)
	{
		// a 10 and b TURN - 10 give 20, not TURN - 20.
		int diff = normalizeAngle(a - b);
		return diff > PI ? TURN - diff : diff;
	}

	// does the angle lie on the turn of increasing angle from 'from' to 'to'?
	static boolean isAngleBetween(int angle, int from, int to)
	{
		// Works across zero: from TURN - 100, to 100 and angle 0 give 100 <= 200, true. With from
		// equal to to, only that angle passes.
		return normalizeAngle(angle - from) <= normalizeAngle(to - from);
	}

	// index of the sector holding the angle among n equal sectors;
	// sector 0 is centred on angle 0, or starts there when floor is set
	static int angleSector(int angle, int n, boolean floor)
	{
		// Without floor, half a sector is added first so each sector is centred on its angle: with
		// n 4, PI / 2 becomes 154416, and times 4 over TURN that gives 1. The long product keeps
		// angle * n from overflowing.
		return (int) ((long) normalizeAngle(floor ? angle : angle + PI / n) * n / TURN);
	}

	static void computeOffset(int angle, int length)
	{
		// Only the horizontal part is kept: offsetX is length times the cosine of angle.
		offsetX = fixedMul(length, cosFixed(angle));
	}

	// -----------------------------------------------------------
	// routes: point x, y, distance from the start, length and angle to the next point

	static void computeRouteDistances(int[][] route)
	{
		// Each point gets [2] its distance from the first point, [3] the length of the segment to
		// the next point and [4] that segment's angle. The last point has length 0 and keeps the
		// previous segment's angle. Points (0,0) and (30,40) in pixels give the first a length of
		// 50 << 16 and the second a distance of 50 << 16.
		int total = 0;
		for (int i = 0; i < route.length; i++)
		{
			int[] point = route[i];
			point[2] = total;
			if (i + 1 < route.length)
			{
				int dx = route[i + 1][0] - point[0];
				int dy = route[i + 1][1] - point[1];
				point[3] = distance(dx, dy);
				point[4] = angleOf(dx, dy);
				total += point[3];
			}
			else
			{
				point[3] = 0;
				point[4] = i > 0 ? route[i - 1][4] : 0;
			}
		}
	}

	// angle of the segment at that distance; Integer.MIN_VALUE past the end
	static int sampleRoute(int[][] route, int dist, int from)
	{
		// Zero-length segments from repeated points are skipped. The search starts at segment
		// from, and the first segment whose end distance is at least dist supplies its angle.
		for (int i = from; i < route.length - 1; i++)
		{
			if (route[i][3] > 0 && dist <= route[i][2] + route[i][3])
				return route[i][4];
		}
		return Integer.MIN_VALUE;
	}

	static void placeOnRoute(int[] pos, int[][] route, int dist)
	{
		// Same segment search from the first point; the position is interpolated along that
		// segment, and a distance past the total gives the last point.
		for (int i = 0; i < route.length - 1; i++)
		{
			int[] point = route[i];
			if (point[3] > 0 && dist <= point[2] + point[3])
			{
				lerpVector(pos, point, route[i + 1], point[2], point[2] + point[3], dist);
				return;
			}
		}
		copyVector(pos, route[route.length - 1]);
	}

	// -----------------------------------------------------------
	// level and collision

	// outside the map: solid left, right and below, empty above
	static int getTile(int tx, int ty)
	{
		// Objects can't leave through the sides or the bottom, while the space above the top row
		// is open.
		if (tx < 0 || tx >= mapWidth || ty >= mapHeight)
			return 1;
		if (ty < 0)
			return 0;
		return map[ty * mapWidth + tx];
	}

	static boolean hasLevelTile(int tx, int ty)
	{
		int tile = getTile(tx, ty);
		// Tiles 1..34 block; 0 and the hazard 35 don't.
		return tile >= 1 && tile <= 34;
	}

	static boolean hitsBox(int x, int y, int halfWidth, int halfHeight)
	{
		// The -1 keeps a box whose edge lies exactly on a tile boundary out of the next tile:
		// centre x 24 px with half width 8 px ends at 32 px, and just under 32 px falls in tile 1,
		// so only tile 1 is checked in x. Shifts floor, so negative coordinates give negative
		// tiles, which getTile treats as solid.
		int right = x + halfWidth - 1 >> tileShiftX;
		int bottom = y + halfHeight - 1 >> tileShiftY;
		for (int ty = y - halfHeight >> tileShiftY; ty <= bottom; ty++)
		{
			for (int tx = x - halfWidth >> tileShiftX; tx <= right; tx++)
			{
				if (hasLevelTile(tx, ty))
					return true;
			}
		}
		return false;
	}

	// does the segment cross a solid tile? sampled every half tile
	static boolean traceSegment(int[] from, int[] to, int[] hit)
	{
		// Steps every half tile (8 px), plus one so a short or zero-length segment still samples
		// both ends: a 40 px segment gives 6 steps and 7 samples about 6.7 px apart. The hit is
		// the first sample inside a solid tile, up to one step past its face. hit may be the same
		// array as to, since the copy comes just before returning.
		int steps = distance(to[0] - from[0], to[1] - from[1]) / (tileHeight >> 1) + 1;
		for (int i = 0; i <= steps; i++)
		{
			lerpVector(tracePoint, from, to, 0, steps, i);
			if (hasLevelTile(tracePoint[0] >> tileShiftX, tracePoint[1] >> tileShiftY))
			{
				if (hit != null)
					copyVector(hit, tracePoint);
				return true;
			}
		}
		return false;
	}

	// boxes x0, y0, x1, y1
	static boolean intersects(int[] a, int[] b)
	{
		// Strict comparisons, so boxes that only share an edge don't intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	// -----------------------------------------------------------
	// objects

	static Actor findObjectAt(int x, int y, int halfWidth, int halfHeight, int required, int excluded)
	{
		// Returns the first object in array order that has every required flag bit, no excluded
		// bit, and overlaps the box; null when none does.
		for (int i = 0; i < objects.length; i++)
		{
			Actor actor = objects[i];
			if ((actor.flags & required) == required && 0 == (actor.flags & excluded)
					&& actor.overlapsBox(x, y, halfWidth, halfHeight))
				return actor;
		}
		return null;
	}

	// first object of that type that is not active
	static Actor findObjectByType(int type)
	{
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i].type == type && !objects[i].isActive())
				return objects[i];
		}
		return null;
	}

	static int countObjectsByType(int type)
	{
		int count = 0;
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i].type == type)
				count++;
		}
		return count;
	}

	static boolean isObjectiveType(int serial)
	{
		// serial is the index into objects.
		switch (objects[serial].type)
		{
		case 2:
		case 3:
		case 6:
		case 14:
		case 23:
			return true;
		}
		return false;
	}

	static void damageSprites(int radius, int amount, int[] pos)
	{
		for (int i = 0; i < objects.length; i++)
		{
			Actor actor = objects[i];
			// Objects with flag bit 0 or 1 set are left out; every other one within radius of pos
			// takes the damage, the player included.
			if (0 == (actor.flags & 3) && actor.distanceToPoint(pos) <= radius)
				actor.applyDamage(amount);
		}
	}

	// -----------------------------------------------------------
	// shots and effects

	static void spawnProjectile(int kind, int x, int y, int angle, int owner)
	{
		// Columns used here and in moveShots: [0] speed, [1] damage, [2] lifetime in ms, [3]
		// flight animation, [4] impact effect, [5] sound or negative for none, [6] blast radius or
		// 0 for a direct hit, [7] gravity added to vy. The velocity is speed along angle, and age
		// starts at 0.
		int[] projectile = projectiles[kind];
		shots.addElement(new int[] { x, y, fixedMul(projectile[0], cosFixed(angle)), fixedMul(projectile[0], sinFixed(angle)),
				kind, 0, owner, angle });
		if (projectile[5] >= 0)
			playSound(projectile[5]);
	}

	static void fireWeapon(int slot, int[] muzzle, int owner)
	{
		// Column 4 of the slot's row names the projectile kind; muzzle holds x, y and angle.
		spawnProjectile(gridCells[slot][4], muzzle[0], muzzle[1], muzzle[2], owner);
	}

	private static void moveShots(int deltaTime)
	{
		// Backwards, so removing the current shot doesn't skip the next one.
		for (int i = shots.size() - 1; i >= 0; i--)
		{
			int[] shot = (int[]) shots.elementAt(i);
			int[] projectile = projectiles[shot[4]];
			copyVector(stepStart, shot);
			// Gravity goes into vy before the move, all scaled by deltaTime >> 10: at vx 200 <<
			// 16, a 30 ms tick moves the shot about 5.9 px.
			shot[3] += (int) ((long) projectile[7] * deltaTime >> 10);
			shot[0] += (int) ((long) shot[2] * deltaTime >> 10);
			shot[1] += (int) ((long) shot[3] * deltaTime >> 10);
			shot[5] += deltaTime;

			// a wall ends the step
			boolean hit = traceSegment(stepStart, shot, shot);

			// the first object the step crosses: the player's shots hit the others, the others' the player
			Actor target = null;
			// traceSegment has already pulled shot back onto any wall it hit, so the object search
			// covers only the path up to the wall; a shot that didn't move checks no object.
			if (stepStart[0] != shot[0] || stepStart[1] != shot[1])
			{
				int nearest = Integer.MAX_VALUE;
				for (int j = 0; j < objects.length; j++)
				{
					Actor actor = objects[j];
					// A shot owned by 0, the player, can hit every object but 0, and any other
					// owner's shot can hit only object 0. Objects with flag bit 0 or 1 set or no
					// health are skipped, and the crossing nearest the step's start wins.
					if ((shot[6] == 0 ? j != 0 : j == 0) && 0 == (actor.flags & 3) && actor.health > 0
							&& actor.clipSegment(stepStart, shot, hitPoint))
					{
						int dist = distance(hitPoint[0] - stepStart[0], hitPoint[1] - stepStart[1]);
						if (dist < nearest)
						{
							nearest = dist;
							target = actor;
							copyVector(targetPoint, hitPoint);
						}
					}
				}
			}

			if (target != null)
			{
				hit = true;
				// The shot moves to the impact point, so the effect and any blast start there.
				copyVector(shot, targetPoint);
				// Only direct-hit projectiles damage the target here; blast projectiles do their
				// damage through damageSprites below.
				if (projectile[6] == 0)
					target.damage(projectile[1], shot[4]);
			}

			// A shot ends on a hit or when its age passes its lifetime. The impact effect shows on
			// a hit, or also on expiry when the projectile has a blast radius, and the blast
			// applies in both cases.
			if (hit || shot[5] > projectile[2])
			{
				if (hit || projectile[6] > 0)
					spawnEffectAt(projectile[4], shot[0], shot[1], shot[7], null);
				if (projectile[6] > 0)
					damageSprites(projectile[6], projectile[1], shot);
				shots.removeElementAt(i);
			}
		}
	}

	static void spawnEffect(int effect, int[] pos, Actor owner)
	{
		// pos holds x, y and direction, as muzzle and effectPos do.
		spawnEffectAt(effect, pos[0], pos[1], pos[2], owner);
	}

	// play an animation once, moving along with its owner
	static void spawnEffectAt(int effect, int x, int y, int dir, Actor owner)
	{
		// A negative id means no effect.
		if (effect < 0)
			return;
		if (owner == null)
			effects.addElement(new int[] { x, y, dir, effect, 0, -1, 0, 0 });
		else
			effects.addElement(new int[] { x, y, dir, effect, 0, owner.serial, x - owner.pos[0], y - owner.pos[1] });
	}

	private static void moveEffects(int deltaTime)
	{
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			int[] effect = (int[]) effects.elementAt(i);
			effect[4] += deltaTime;
			// An effect lasts one play of its animation, since animSpeeds holds that animation's
			// length in ms.
			if (effect[4] >= animSpeeds[effect[3]])
			{
				effects.removeElementAt(i);
				continue;
			}
			if (effect[5] >= 0)
			{
				// Looked up by serial in the current objects array.
				effect[0] = objects[effect[5]].pos[0] + effect[6];
				effect[1] = objects[effect[5]].pos[1] + effect[7];
			}
		}
	}

	// -----------------------------------------------------------
	// the player's weapon slots

	// has the slot charged since the last shot?
	static boolean isSlotCharged(int slot, int elapsed)
	{
		// Column 0 is the slot's recharge time in ms.
		return elapsed >= gridCells[slot][0];
	}

	// -----------------------------------------------------------
	// messages, dialog, the end of a life and of the level

	static String replaceText(String template, String a, String b)
	{
		// %1 becomes a and %2 becomes b; every other character, including a '%' not followed by 1
		// or 2, is kept: "Spares %1" with "3" gives "Spares 3".
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < template.length(); i++)
		{
			char c = template.charAt(i);
			if (c == '%' && i + 1 < template.length() && (template.charAt(i + 1) == '1' || template.charAt(i + 1) == '2'))
				text.append(template.charAt(++i) == '1' ? a : b);
			else
				text.append(c);
		}
		return text.toString();
	}

	static void addMessage(String text)
	{
		if (text == null)
			return;
		message = text;
		// Shown for 2000 ms of game time, and a newer message replaces it.
		messageTime = 2000;
	}

	// the dialog's lines are the text split at '|'
	static void loadEntries(int index)
	{
		// "A|B" gives two lines, and a trailing '|' adds an empty last line.
		Vector lines = new Vector();
		String text = strings[index];
		int start = 0;
		for (int end; (end = text.indexOf('|', start)) >= 0; start = end + 1)
			lines.addElement(text.substring(start, end));
		lines.addElement(text.substring(start));
		dialog = new String[lines.size()];
		lines.copyInto(dialog);
		dialogLine = 0;
		player.setState(13);
	}

	static void startSequence()
	{
		// No text is loaded here: drawHud reads dialog while inCutscene is set, so loadEntries
		// must have filled it first.
		inCutscene = true;
		dialogLine = 0;
		player.setState(12);
	}

	static void advanceSequence()
	{
		// Moving past the last line sets player state 14, while drawHud keeps showing the last
		// line.
		if (++dialogLine >= dialog.length)
			player.setState(14);
	}

	static void endSequence()
	{
		inCutscene = false;
		player.setState(0);
	}

	static void handlePlayerDeath()
	{
		// Only sets the flag; tick reloads at its end.
		restartPending = true;
	}

	// the goal is destroyed: walk to the exit, then show the results
	static void handleCue(int serial)
	{
		// Only the goal's serial counts, and only once per load, since loadLevel clears levelDone.
		if (serial != goalSerial || levelDone)
			return;
		levelDone = true;
		player.moveTo(exitX, exitY);
	}

	// -----------------------------------------------------------
	// sound and vibration

	// a tone per sound id, on the phone
	static void playSound(int id)
	{
		// Silent when muted or when no Display was given.
		if (soundMuted || display == null)
			return;
		try
		{
			// MIDI note 60 plus id, for 80 ms at volume 60; any exception from the tone player is
			// ignored.
			Manager.playTone(60 + id, 80, 60);
		}
		catch (Exception e)
		{
		}
	}

	static void setSoundMuted(boolean muted)
	{
		soundMuted = muted;
	}

	static void vibrate(int duration)
	{
		if (display != null)
			display.vibrate(duration);
	}

	// -----------------------------------------------------------
	// drawing

	// the frame's region of the sheet, bottom centre at (x, y)
	static void drawSprite(Graphics g, int frame, int x, int y)
	{
		// A negative frame draws nothing.
		if (frame < 0)
			return;
		int[] f = frames[frame];
		// Draws the frame's rectangle of the sheet, untransformed, with (x, y) in pixels at its
		// bottom centre.
		g.drawRegion(sprites, f[0], f[1], f[2], f[3], 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	static short getFrameWidth(int frame)
	{
		return (short) frames[frame][2];
	}

	static short getFrameHeight(int frame)
	{
		return (short) frames[frame][3];
	}

	// the frame's hotspot, in pixels from its bottom centre
	static boolean getHotspot(int frame, int point, int[] out, int i)
	{
		if (frame < 0)
			return false;
		// point picks a pair of columns starting at 4, and the pair goes to out[i] and out[i + 1].
		out[i] = frames[frame][4 + point * 2];
		out[i + 1] = frames[frame][5 + point * 2];
		return true;
	}

	// a shot or effect, centred on its fixed position
	private static void drawAnimation(Graphics g, int anim, int dir, int age, int x, int y)
	{
		if (anim < 0)
			return;
		short[][] dirFrames = animFrames[anim];
		// dir picks one of the animation's direction lists by centred sector.
		short[] list = dirFrames[angleSector(dir, dirFrames.length, false)];
		// The frame index runs through the list once per animSpeeds ms and wraps: 4 frames, 400 ms
		// and age 250 give 250 * 4 / 400 = 2.
		int frame = list[age * list.length / animSpeeds[anim] % list.length];
		if (frame >= 0)
			drawSprite(g, frame, x >> 16, (y >> 16) + (frames[frame][3] >> 1));
	}

	protected void paint(Graphics g)
	{
		// The same lock as the static synchronized methods, so a frame never draws a half-finished
		// tick or load.
		synchronized (GameCanvas.class)
		{
			int width = getWidth();
			int height = getHeight();
			// The view size comes from the canvas on each frame, and placeCamera uses it on the
			// next tick.
			viewHalfWidth = width >> 1;
			viewHalfHeight = height >> 1;
			g.setColor(0x203048);
			g.fillRect(0, 0, width, height);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			if (showResults)
			{
				drawResults(g, width);
				return;
			}

			// everything in the level draws in level pixels
			int dx = viewHalfWidth - cameraCenterX;
			int dy = viewHalfHeight - cameraCenterY;
			// From here, level pixel coordinates draw in screen place, with the camera centre
			// landing mid-screen.
			g.translate(dx, dy);

			// Visible tile range in 16 px tiles, partial edge tiles included; outside the map
			// getTile answers, so the sides and bottom draw as tile 1.
			int right = cameraCenterX + viewHalfWidth >> 4;
			int bottom = cameraCenterY + viewHalfHeight >> 4;
			for (int ty = cameraCenterY - viewHalfHeight >> 4; ty <= bottom; ty++)
			{
				for (int tx = cameraCenterX - viewHalfWidth >> 4; tx <= right; tx++)
				{
					int tile = getTile(tx, ty);
					// Tile value v draws from column v - 1 of a single row of 16 px tiles; 0 draws
					// nothing.
					if (tile > 0)
						g.drawRegion(tiles, tile - 1 << 4, 0, 16, 16, 0, tx << 4, ty << 4, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Draw order is tiles, objects, shots, effects, then the HUD on top in screen
			// coordinates.
			for (int i = 0; i < objects.length; i++)
				objects[i].render(g);
			for (int i = 0; i < shots.size(); i++)
			{
				int[] shot = (int[]) shots.elementAt(i);
				drawAnimation(g, projectiles[shot[4]][3], shot[7], shot[5], shot[0], shot[1]);
			}
			for (int i = 0; i < effects.size(); i++)
			{
				int[] effect = (int[]) effects.elementAt(i);
				drawAnimation(g, effect[3], effect[2], effect[4], effect[0], effect[1]);
			}

			// Undoes the translation so the HUD uses screen coordinates.
			g.translate(-dx, -dy);
			drawHud(g, width, height);
		}
	}

	private static void drawBar(Graphics g, int x, int y, int value, int max, int color)
	{
		g.setColor(0x000000);
		g.fillRect(x, y, 52, 6);
		g.setColor(color);
		// A 52 x 6 frame with a fill of up to 50 px: health 30 of 120 fills 12 px, and values
		// below 0 or above max are clamped.
		g.fillRect(x + 1, y + 1, (int) Math.max(0, Math.min(50, (long) value * 50 / max)), 4);
	}

	private static void drawHud(Graphics g, int width, int height)
	{
		int lineHeight = g.getFont().getHeight();
		drawBar(g, 4, 4, player.health, player.dims[2], 0x30d030);
		// Energy is shown against a maximum of 1000.
		drawBar(g, 4, 12, Actor.energy, 1000, 0x30c0ff);
		g.setColor(0xffffff);
		// %1 in strings[16] is the spare count.
		g.drawString(replaceText(strings[16], Integer.toString(Actor.spareCount), ""), 4, 20, Graphics.TOP | Graphics.LEFT);

		if (Actor.hasSlotCharges())
		{
			int charges = Actor.slotCharges[Actor.currentSlot];
			// strings[19] gets the slot for %1 and its charges for %2, or strings[20] when the
			// count is -1.
			g.drawString(replaceText(strings[19], Integer.toString(Actor.currentSlot),
					charges == -1 ? strings[20] : Integer.toString(charges)), 4, 20 + lineHeight, Graphics.TOP | Graphics.LEFT);
		}

		// the living boss's health
		for (int i = 0; Actor.sceneActive && i < objects.length; i++)
		{
			// Checked only while a boss scene runs, and every living boss gets a bar at the same
			// place.
			Actor boss = objects[i];
			if (boss.type == 14 && 0 == (boss.flags & 3))
				drawBar(g, width - 56, 20, boss.getHealth(), boss.getMaxHealth(), 0xe02020);
		}

		if (messageTime > 0 && message != null)
			g.drawString(message, width - 4, 4, Graphics.TOP | Graphics.RIGHT);
		// dialogLine can pass the end after advanceSequence, so it's clamped to the last line.
		if (inCutscene)
			g.drawString(dialog[Math.min(dialogLine, dialog.length - 1)], width >> 1, height - 4, Graphics.BOTTOM | Graphics.HCENTER);
		if (paused)
			g.drawString(strings[15], width >> 1, height >> 1, Graphics.BASELINE | Graphics.HCENTER);
	}

	// the stats that have a label, one a line
	private static void drawResults(Graphics g, int width)
	{
		int lineHeight = g.getFont().getHeight();
		int y = 8;
		g.setColor(0xffffff);
		g.drawString(strings[0], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
		// strings[0] is the title and strings[1] to strings[13] label the stats of the same index;
		// an empty label hides its stat, and strings[14] goes two lines below the last one shown.
		for (int i = 1; i < stats.length; i++)
		{
			if (strings[i].length() == 0)
				continue;
			y += lineHeight;
			g.drawString(strings[i], 8, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(Integer.toString(stats[i]), width - 8, y, Graphics.TOP | Graphics.RIGHT);
		}
		g.drawString(strings[14], width >> 1, y + lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
	}
}
