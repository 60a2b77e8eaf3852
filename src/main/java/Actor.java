/*
 * Simulates and draws the game's objects: the player, several enemy kinds, two boss set-ups,
 * pickups, platforms, pushable blocks, emitters and scripted props, chosen by the type and subtype
 * values. initialize sets an object up from its spawn data, update advances it by a frame delta
 * through a per-type state machine, and render draws it. Movement keeps a fixed order:
 * savePrevPos, then velocity or route motion, then resolveCollisions sweeping from lastPos to pos,
 * then hazard checks and updateScreenPosition. Positions are 16.16 fixed point with pos[1] at the
 * vertical centre, while screenX/screenY are whole pixels at the bottom centre. Much state is
 * static and shared: the player's slots and energy, the boss scene links, scratch vectors and the
 * last collision result.
 */
import javax.microedition.lcdui.Graphics;

final class Actor
{
	/**
	 * Scratch vectors shared by every Actor; sweep, resolveCollisions, applyGravity, clipSegment
	 * and the momentum transfers overwrite them, so their contents hold only within one call and
	 * these methods must not interleave.
	 */
	private static int[] tmpDelta = new int[3];
	private static int[] tmpOffset = new int[3];
	private static int[] tmpScaled = new int[2];
	private static int[] tmpProjA = new int[2], tmpProjB = new int[2];
	private static int[] tmpPoint = new int[2];

	/**
	 * Also used as an index: sweep stores hit.serial in collidedSerial and callers read
	 * GameCanvas.objects[collidedSerial], so serial must equal the object's slot in that array.
	 */
	int serial; 						// globally unique object ID
	int type;
	int subtype;
	/**
	 * Read as: [1] first animation index (-1 for none, state numbers index from it), [2] full
	 * health, [3] and [4] half width and half height in 16.16, [5] a mass that scales pushes, [6]
	 * a damping factor used by applyGravity.
	 */
	int[] dims; 						// object dimensions
	/**
	 * Whole pixels of the bottom centre, derived from pos by updateScreenPosition; initialize
	 * reads them as the spawn point before pos is set.
	 */
	int screenX, screenY; 				// position on screen
	/**
	 * Also reused per type: the amount a pickup grants, the live-drone limit and spawn-point match
	 * for subtype 34, and the object index that useSpare enables.
	 */
	int group; 							// used to organize items spawned in batches
	/**
	 * x and y in 16.16 with y at the vertical centre; dir is an angle where 0 faces toward larger
	 * x and 205888 toward smaller x, as faceTowards sets it.
	 */
	int[] pos = new int[3]; 			// x,y,dir
	/**
	 * Position at the start of the current move; resolveCollisions sweeps from here to pos, so
	 * savePrevPos must run before pos changes each frame.
	 */
	int[] lastPos = new int[3];
	/**
	 * -1 means no path; setPathFromModel then leaves path untouched.
	 */
	int modelIndex; 					// index of the path this object follows
	private int[][] path; 				// if object is controlled by path
	/**
	 * Distance travelled along path, advanced by followPath and reset to 0 by setPath.
	 */
	private int pathIndex;
	/**
	 * Other bits tested here: 0x10 enemy not yet aware, 0x20 and 0x40 arm checkFallDeath, 0x200
	 * cancels damage and energy drain, 0x1000 pushes what it hits, 0x4000, 0x8000 and 0x10000
	 * drive the player pushing a movable object, 0x80000000 marks self during object searches.
	 */
	int flags; 							// bit 1: disabled, bit 2: dead
	/**
	 * 16.16 units per 1024 time units: moveForward steps speed * deltaTime >> 10 and followPath
	 * adds (speed >> 10) * deltaTime to pathIndex.
	 */
	int speed; 							// object's movement speed
	private int state; 					// current state
	/**
	 * Reset to 0 by setState; frame selection and every per-state timeout compare it with
	 * animSpeeds[dims[1] + state].
	 */
	private int stateTime; 				// amount of time object has been in current state
	private int prevState; 				// previous state
	int health;
	/**
	 * Meaning depends on type: delay after an attack for enemies, the hold after a dying
	 * animation, the emitter row for type 11, raised pixels for type 22, a use counter for type 21
	 * and an x value for type 8.
	 */
	int timer; 							// general-purpose timer
	/**
	 * Jump phases 0 to 4 for the player and jumping enemies, which render also uses as the frame
	 * index; behaviour mode for type 6.
	 */
	private int subState; 				// object state may have substates

	// player-specific
	static int currentSlot; 			// selected grid slot
	/**
	 * Set by grabEnemy together with state 22 and cleared by throwEnemy, initialize and release.
	 */
	static Actor thrownActor; 			// enemy currently held by the player
	/**
	 * 16.16 accumulator, so fractions of regenerated health carry over between frames.
	 */
	static int fixedHealth; 			// used to slowly regenerate health (see update())
	/**
	 * 16.16 working copy of energy, rebuilt from energy each time it is adjusted.
	 */
	static int fixedEnergy;
	/**
	 * Starts at 1000; at 0 the transformation ends and toggleTransform refuses a new one unless
	 * flag 0x200 is set.
	 */
	static int energy; 					// transformation energy
	/**
	 * Set to 4000 by damage; regeneration waits until it runs out.
	 */
	private static int pauseTimer;
	/**
	 * Last of keys 0 and 2 pressed and its time, for the double-press test in onKeyPressed.
	 */
	private static int lastInput;
	private static long lastInputTime;
	/**
	 * Extra horizontal velocity added after moveForward; set at takeoff when up is held and zeroed
	 * whenever the player is grounded.
	 */
	private static int slideSpeed;
	/**
	 * Slot 0 is set to -1 in initialize and addSlotCharges never changes it.
	 */
	static int[] slotCharges; 			// remaining uses per grid slot; -1 is unlimited
	private static int[] slotCooldowns; // grid slot cooldowns
	static byte spareCount; 			// number of spare parts
	/**
	 * Time since the last shot, passed to GameCanvas.isSlotCharged and reset on firing.
	 */
	private static int elapsedTime; 	// used for grid activation
	/**
	 * Applied on the side given by followRight: true keeps pos[0] at or above followX, false at or
	 * below it.
	 */
	static int followX; 				// player may not move back past this x
	static boolean followRight;
	int[] vel = new int[2]; 			// object's instantaneous x,y velocity
	boolean grounded; 					// is object on the ground
	private int peakY; 					// highest point reached while in the air

	// enemy-specific
	static int sightRange, alertRange, attackRange;
	/**
	 * Enemy row from GameCanvas.enemies, read as: [0] move speed, [1] close-range projectile, [2]
	 * close range, [3] ranged projectile or -1 for none, [4] and [5] muzzle offsets, [6] delay
	 * after an attack.
	 */
	private int[] tuning;
	/**
	 * Caps a type 2 walk: counts down from 1000 while walking (shooters only), then the enemy
	 * stops and it is reset to 1000.
	 */
	private int waitTimer;
	/**
	 * Shots left before type 6 rests; type 2 refills it to 3 when empty.
	 */
	private int shots;
	/**
	 * Patrol area of type 3 as minX, minY, maxX, maxY, built in initialize.
	 */
	private int[] boundsBox;
	/**
	 * Set by setChase; decides whether type 6 chases after resting.
	 */
	private boolean chase;
	private int idleTime;
	/**
	 * Static, so it reflects the most recent sweep by any object.
	 */
	private static int collisionResult; // 0: free, 1: level, 2: object
	/**
	 * Index into GameCanvas.objects of the last object a sweep hit; meaningful only while
	 * collisionResult is 2.
	 */
	static int collidedSerial;
	/**
	 * Set by any sweep that hits an object while trackingEnabled is true; nothing here clears it.
	 */
	static boolean spotted = false;
	static boolean trackingEnabled = false;
	/**
	 * Unit axis vectors in 16.16 (65536 is 1.0): +x, -x, +y, -y, tried in this order when
	 * resolveCollisions slides.
	 */
	private static int[][] DIRS = { { 65536, 0 }, { -65536, 0 }, { 0, 65536 }, { 0, -65536 } };

	// boss-specific
	static boolean sceneActive;
	private static int cooldown;
	/**
	 * 16.16 copy of the subtype 21 boss health; 49152000 is 750 << 16, the level at which healing
	 * starts.
	 */
	private static int fixedBossHealth;
	/**
	 * Latched once healing starts and cleared only at full health, so the boss keeps healing past
	 * the threshold.
	 */
	private static boolean healing;
	/**
	 * Last mode passed to buildAttackPath; clearPath will not start mode 3 twice in a row.
	 */
	private static int attackMode;

	/**
	 * Links of the subtype 34 scene, filled by activateScene and initialize: the type 27 guardian,
	 * the type 29 point sharing the spawner's group, the type 30 drones, the other type 29 points,
	 * the type 28 base and the spawner itself.
	 */
	private static Actor guardian;
	private static Actor partner;
	private static Actor[] drones;
	private static Actor[] otherSpawns;
	private static Actor base;
	private static Actor spawner;
	/**
	 * Drones currently sent out; raised when one spawns and lowered when a type 30 finishes dying,
	 * capped by the spawner's group.
	 */
	private static int spawnCount;
	/**
	 * Countdown between drone spawns (1500) and, set to 3000 when the guardian ends its route,
	 * before the guardian is sent again.
	 */
	private static int spawnTimer;

	/**
	 * Type 18 moves only while this is true.
	 */
	boolean attached;
	/**
	 * Object of subtype 10 or 11 beside which a type 20 block settles when its state 1 animation
	 * ends.
	 */
	private Actor grabTarget;
	/**
	 * Dialog ids handed in turn to GameCanvas.loadEntries by useSpare; cycleIndex picks the next
	 * one.
	 */
	private static int[] repairDialogs = { 17, 18 };
	private static int cycleIndex;
	/**
	 * Type 22 moves only while rising; riseStartY is its bottom pixel row at spawn and timer how
	 * far it has risen.
	 */
	private boolean rising;
	private int riseStartY;

	/**
	 * Restarts the repair dialog alternation at repairDialogs[0].
	 */
	static void resetCycleIndex()
	{
		cycleIndex = 0;
	}

	/**
	 * dims, subtype, modelIndex, group and screen position must be assigned before initialize,
	 * which reads them.
	 */
	Actor(int type)
	{
		this.type = type;
	}

	/**
	 * Resets the object from its spawn data: every object starts disabled (flags 1), at rest and
	 * with full health dims[2], then the switch adds per-type flags, routes and scene links.
	 * Player data lives in statics, so the type 0 case resets it for the whole game.
	 */
	final void initialize()
	{
		grounded = true;

		setPosition(screenX, screenY);
		// lastPos equal to pos gives the first resolveCollisions nothing to sweep.
		savePrevPos();

		flags = 1;
		state = 0;
		stateTime = 0;
		prevState = 0;
		timer = 0;
		subState = 0;
		health = dims[2];
		speed = 0;
		path = null;
		pathIndex = 0;

		switch (type)
		{
		// -----------------------------------------------------------
		case 0:

			thrownActor = null;
			energy = 1000;
			spareCount = 0;
			elapsedTime = 0;
			// One use count and cooldown per grid cell; all start at 0 uses except slot 0.
			slotCharges = new int[GameCanvas.gridCells.length];
			slotCooldowns = new int[GameCanvas.gridCells.length];
			currentSlot = 0;

			// first cell has unlimited uses
			slotCharges[0] = -1;

			followX = 0;
			followRight = true;
			return;

		// -----------------------------------------------------------
		case 2:

			// Subtypes of this type start at 2, so subtype 2 reads enemies[0].
			tuning = GameCanvas.enemies[subtype - 2];
			waitTimer = 1000;

			if (subtype == 4)
				flags |= 0x2800;
			shots = 3;
			return;

		// -----------------------------------------------------------
		case 3:
		{
			// Type 3 never runs followPath; its two route points only define the home point
			// path[0] and the patrol box.
			tuning = GameCanvas.enemies[4];
			flags |= 0x2400;
			setPathFromModel();

			boundsBox = new int[4];

			// bounding box spanned by the path, inflated by its size
			int halfWidth = Math.abs(path[0][0] - path[1][0]);
			int halfHeight = Math.abs(path[0][1] - path[1][1]);
			// The box is centred on path[0] and reaches as far as path[1] in each axis: path[0].x
			// 100 and path[1].x 130 give halfWidth 30 and x from min(70, 130) = 70 to 130.
			boundsBox[0] = Math.min(path[0][0] - halfWidth, path[1][0]);
			boundsBox[2] = boundsBox[0] + (halfWidth << 1);
			boundsBox[1] = Math.min(path[0][1] - halfHeight, path[1][1]);
			boundsBox[3] = boundsBox[1] + (halfHeight << 1);
			return;
		}

		// -----------------------------------------------------------
		case 6:

			tuning = GameCanvas.enemies[1];
			chase = false;
			idleTime = 0;
			shots = 3;
			// Type 6 starts watching (subState 3) with a full set of shots.
			subState = 3;
			setState(0);
			return;

		// -----------------------------------------------------------
		case 8:

			flags |= 8;
			setPathFromModel();
			// timer keeps the x distance from GameCanvas.offsetX computed for the route start;
			// isTouchingPlayer reads timer as the x to test.
			GameCanvas.computeOffset(GameCanvas.sampleRoute(GameCanvas.paths[modelIndex], 0, 0), dims[3] << 1);
			timer = pos[0] - GameCanvas.offsetX;
			return;

		// -----------------------------------------------------------
		case 9:

			flags |= 0x2000;
			return;

		// -----------------------------------------------------------
		case 10:

			flags |= 8;
			state = 0;
			return;

		// -----------------------------------------------------------
		case 11:

			// look for the effect entry associated with this spawn point
			for (int i = 0; i < GameCanvas.emitters.length; i++)
			{
				if (GameCanvas.emitters[i][0] == subtype)
				{
					timer = i;
					return;
				}
			}
			// No matching row leaves timer at 0, so update falls back to emitter row 0.
			return;

		// -----------------------------------------------------------
		case 14:

			// Any boss initialize clears sceneActive; activateScene sets it again.
			sceneActive = false;
			switch (subtype)
			{
			case 21:
				healing = false;
				path = null;
				return;

			case 34:
				// Registers this object as the shared spawner; a second subtype 34 would replace
				// the link.
				spawner = this;
				spawnCount = 0;
				spawnTimer = 0;
				flags |= 8;
				setState(0);
				break;
			}
			return;

		// -----------------------------------------------------------
		case 18:

			setPathFromModel();
			// Type 18 sweeps with single steps (see sweep) and, through flag 0x1000, shoves what
			// it runs into.
			speed = 2293760;
			flags |= 0x1808;
			attached = true;
			return;

		// -----------------------------------------------------------
		case 19:

			flags |= 0x22000;
			setState(0);
			// Moves the centre down by one half-height.
			pos[1] += dims[4];
			return;

		// -----------------------------------------------------------
		case 20:

			flags |= 0x8c08;
			setState(0);
			return;

		// -----------------------------------------------------------
		case 21:

			state = 0;
			timer = 0;
			return;

		// -----------------------------------------------------------
		case 22:

			flags |= 0xc08;
			rising = false;
			state = 0;
			timer = 0;
			speed = 3;
			// screenY is the bottom pixel row here because setPosition already ran.
			riseStartY = screenY;
			return;

		// -----------------------------------------------------------
		case 23:

			tuning = GameCanvas.enemies[5];
			setState(0);
			return;

		// -----------------------------------------------------------
		case 28:

			// Registers the base of the subtype 34 scene; getHealth reports it while the spawner
			// waits in state 0.
			base = this;
			flags |= 8;
			break;
		}
	}

	/**
	 * Only the player holds resources; dropping the static arrays means initialize must run again
	 * before the player updates.
	 */
	final void release()
	{
		switch (type)
		{
		case 0:
			thrownActor = null;
			slotCharges = null;
			slotCooldowns = null;
			break;
		}
	}

	/**
	 * Advances one object by deltaTime; disabled objects are skipped entirely and stateTime grows
	 * before any state check, so timeouts include this frame. Each type case runs its own state
	 * machine and chooses which physics steps to apply.
	 */
	final void update(int deltaTime)
	{
		if (0 != (flags & 1))
			return;

		stateTime += deltaTime;

		switch (type)
		{
		// -----------------------------------------------------------
		case 0:
		{
			if (GameCanvas.inCutscene)
				System.out.println("in cutscene, don't update player");

			elapsedTime += deltaTime;

			// update grid slot cooldowns
			for (int i = 0; i < slotCooldowns.length; i++)
				slotCooldowns[i] = Math.max(0, slotCooldowns[i] - deltaTime);

			GameCanvas.setSoundMuted(state == 0 || state == 3 || state == 12);

			// animation finished
			if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
			{
				// End-of-animation transitions; the fire states 7, 8, 16 and 21 keep looping while
				// fire is held.
				switch (state)
				{
				case 4:
				case 18:
					setState(0);
					break;

				case 5:
					speed = 0;
					setState(3);
					break;

				case 7:
					if (!isFirePressed())
						setState(0);
					break;

				case 8:
					if (!isFirePressed())
						setState(3);
					break;

				case 9:
					setState(0);
					break;

				case 10:
					setState(3);
					break;

				case 11:
				{
					// stay crouched while there is no room to stand up
					int[] standDims = GameCanvas.objectDims[0];
					// Tests the standing box with the same bottom edge (bottom minus the standing
					// half-height); if blocked, stateTime wraps so the crawl animation loops
					// instead of ending.
					if (GameCanvas.hitsBox(pos[0], pos[1] + dims[4] - standDims[4], standDims[3], standDims[4]))
					{
						stateTime %= GameCanvas.animSpeeds[dims[1] + state];
						break;
					}
					speed = 0;
					setState(3);
					break;
				}

				case 13:
					GameCanvas.startSequence();
					break;

				case 14:
					GameCanvas.endSequence();
					break;

				case 16:
					if (!isFirePressed())
						setState(15);
					break;

				case 19:
					setState(18);
					break;

				case 21:
					if (grounded || !isFirePressed())
						setState(0);
					slideSpeed = 0;
					break;

				case 22:
					setState(23);
					break;

				case 23:
					throwEnemy(false);
					setState(0);
					break;
				}
			}

			// Flag 0x4000 marks the walking states 1 and 20 so resolveCollisions may push movable
			// objects; 0x10000, set there after a successful push, switches walking to the pushing
			// state 20 and back.
			switch (state)
			{
			// Case 20 falls into case 1 while still pushing, keeping 0x4000 set.
			case 20:
				if ((flags & 0x10000) == 0)
				{
					setState(0);
					break;
				}

			case 1:
				if ((flags & 0x10000) != 0)
					setState(20);
				flags |= 0x4000;
				break;

			default:
				flags &= ~0x4000;
				break;
			}

			// regenerate health once the pause after being hit is over
			if (health < dims[2] && state != 6)
			{
				// Waits out pauseTimer after a hit; when it expires fixedHealth is reloaded from
				// the current health so regeneration continues from there.
				if (pauseTimer > 0)
				{
					pauseTimer -= deltaTime;
					if (pauseTimer <= 0)
						fixedHealth = health << 16;
				}
				if (pauseTimer <= 0)
				{
					// Adds 1638400 (25 << 16) per 1024 time units: deltaTime 41 adds 41 * 1638400
					// >> 10 = 65600, just over one point, and the 16.16 remainder carries to the
					// next frame.
					fixedHealth += deltaTime * 1638400 >> 10;
					health = fixedHealth >> 16;
					if (health > dims[2])
						health = dims[2];
				}
			}

			switch (state)
			{
			case 6:
				if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
					GameCanvas.handlePlayerDeath();
				updateDying(deltaTime);
				break;

			// States 12 to 14 run no movement or input; they end through the GameCanvas sequence
			// calls.
			case 12:
			case 13:
			case 14:
				break;

			default:
			{
				// A scripted route (see moveTo) overrides input: while followPath succeeds the
				// rest of the update is skipped, and when the route ends the player stops and
				// stands up.
				if (path != null)
				{
					if (followPath(deltaTime))
						return;
					speed = 0;
					standUp();
				}

				if (isFirePressed())
				{
					switch (state)
					{
					case 0:
					case 1:
					case 2:
					case 3:
					case 7:
					case 8:
					case 9:
					case 10:
					case 15:
					case 16:
					case 21:

						// fire the selected grid slot if it is charged and has uses left
						if (GameCanvas.isSlotCharged(currentSlot, elapsedTime) &&
								slotCharges[currentSlot] != 0 &&
								slotCooldowns[currentSlot] <= 0)
						{
							// Cooldown comes from gridCells[slot][2]; a use count of -1 never
							// blocks firing.
							slotCooldowns[currentSlot] = GameCanvas.gridCells[currentSlot][2];

							speed = 0;
							stateTime = 0;
							elapsedTime = 0;

							// The fire state follows posture: 16 when transformed, 10 or 8
							// crouched, 9 standing with slot 4, 7 on the ground and 21 in the air
							// (states 2 and 21).
							if (isTransformed())
								setState(16);
							else if (isCrouching())
							{
								if (isLobSlot())
									setState(10);
								else
									setState(8);
							}
							else if (isLobSlot())
								setState(9);
							else if (state != 2 && state != 21)
								setState(7);
							else
								setState(21);

							// Overwrites the shared animation length with the slot's
							// gridCells[slot][1], so the fire animation lasts that long for every
							// actor using this animation.
							GameCanvas.animSpeeds[dims[1] + state] = (short) GameCanvas.gridCells[currentSlot][1];

							// muzzle position from the current animation frame
							int[] muzzle = GameCanvas.muzzle;
							// Same frame choice as drawAnim: index = stateTime * count / duration
							// % count, so 4 frames over 400 at stateTime 250 give 250 * 4 / 400 =
							// 2. The frame's hotspot plus the screen position, shifted to 16.16,
							// becomes the muzzle point.
							muzzle[0] = 0;
							muzzle[1] = 0;
							short frame;
							if (-1 == dims[1])
								frame = -1;
							else
							{
								int anim = dims[1] + state;
								short duration = GameCanvas.animSpeeds[anim];
								short[][] dirFrames = GameCanvas.animFrames[anim];
								if (dirFrames.length == 0)
									frame = -1;
								else
								{
									short[] frames = dirFrames[GameCanvas.angleSector(pos[2], dirFrames.length, false)];
									if (frames.length == 0)
										frame = -1;
									else
										frame = frames[stateTime * frames.length / duration % frames.length];
								}
							}
							GameCanvas.getHotspot(frame, 0, muzzle, 0);
							muzzle[0] = (muzzle[0] + screenX) << 16;
							muzzle[1] = (muzzle[1] + screenY) << 16;
							muzzle[2] = pos[2];

							GameCanvas.fireWeapon(currentSlot, GameCanvas.muzzle, serial);

							// Slots at -1 are never decremented; when a slot reaches 0 the search
							// from slot 0 selects the first slot with uses left.
							if (slotCharges[currentSlot] != -1 && --slotCharges[currentSlot] == 0)
							{
								// switch to the first slot that still has uses
								for (int slot = 0; slot < GameCanvas.gridCells.length; slot++)
								{
									if (slotCharges[slot] != 0)
									{
										if (slot == 4)
											standUp();
										currentSlot = slot;
										break;
									}
								}
							}
						}
						break;
					}
				}

				savePrevPos();

				if (!isThrowing())
				{
					switch (state)
					{
					case 0:
					case 1:
						if (grounded)
						{
							if (isUpPressed())
							{
								jump();
								break;
							}
							if (!GameCanvas.debugDraw && GameCanvas.keys[2])
							{
								crouch();
								speed = 0;
								GameCanvas.clearKeys();
							}
						}
						break;

					case 2:
						// jumping / falling
						switch (subState)
						{
						// Jump phases: 0 takeoff for 100, 1 rising until vertical velocity turns
						// non-negative, 2 apex for 100, 3 falling until grounded, 4 landing for
						// 100, then idle. render draws frame subState in state 2, so that
						// animation needs five frames per direction.
						case 0:
							if (stateTime > 100)
							{
								subState = 1;
								// Holding up past takeoff adds a slide along the facing: facing
								// 205888 gives -6553600, toward smaller x.
								if (isUpPressed())
									slideSpeed = 205888 == pos[2] ? -6553600 : 6553600;
							}
							break;

						case 1:
							if (vel[1] >= 0)
							{
								subState = 2;
								stateTime = 0;
							}
							break;

						case 2:
							if (stateTime > 100)
								subState = 3;
							break;

						case 3:
							if (grounded)
							{
								subState = 4;
								stateTime = 0;
								slideSpeed = 0;
							}
							break;

						case 4:
							if (stateTime > 100)
							{
								setState(0);
								speed = 0;
								slideSpeed = 0;
							}
							break;
						}
						break;

					case 3:
						if (isUpPressed())
						{
							standUp();
							GameCanvas.clearKeys();
						}
						break;
					}
				}

				// player walked off a ledge; switch to fall state
				if (!grounded)
				{
					// applyGravity cleared grounded and only a landing in resolveCollisions set it
					// again, so here it tells whether the last move ended on ground. The fall
					// starts only with no level tile one tile below the bottom edge at the centre
					// column, and enters at phase 2 to skip takeoff and rise.
					switch (state)
					{
					case 0:
					case 1:
					case 3:
					case 11:
						if (!GameCanvas.hasLevelTile(pos[0] >> GameCanvas.tileShiftX,
								pos[1] + dims[4] + GameCanvas.tileHeight >> GameCanvas.tileShiftY))
						{
							if (isCrouching())
								standUp();

							if (isThrowing())
								throwEnemy(true);

							setState(2);
							subState = 2;
							slideSpeed = 0;
						}
						break;
					}
				}

				// player direction from the arrow keys
				int moveDir = !GameCanvas.debugDraw && state != 2 ?
						GameCanvas.keys[1] ? 0 : GameCanvas.keys[3] ? 205888 : Integer.MIN_VALUE
						: Integer.MIN_VALUE;

				// moveDir is 0 for keys[1], 205888 for keys[3] and Integer.MIN_VALUE for none; it
				// is always MIN_VALUE in state 2.
				switch (state)
				{
				case 0:
					if (!isThrowing())
					{
						if (moveDir != Integer.MIN_VALUE)
						{
							pos[2] = moveDir;
							speed = 6553600;
							setState(1);
						}
						break;
					}
					return;

				case 1:
				case 20:
					if (moveDir == Integer.MIN_VALUE)
					{
						speed = 0;
						setState(0);
						break;
					}
					pos[2] = moveDir;
					break;

				// Falls through to stop horizontal speed when no direction is held.
				case 2:
					if (moveDir != Integer.MIN_VALUE)
					{
						if (pos[2] != moveDir)
							slideSpeed = -slideSpeed;
						pos[2] = moveDir;
						speed = 6553600;
						break;
					}
					// no break
				case 17:
					speed = 0;
					break;

				// Crouched: pressing toward the facing crawls in state 11; pressing away only
				// turns.
				case 3:
					if (moveDir == pos[2])
					{
						speed = 6553600;
						setState(11);
						break;
					}
					if (moveDir != Integer.MIN_VALUE)
					{
						pos[2] = moveDir;
						GameCanvas.clearKeys();
					}
					break;
				}

				if (isTransformed())
				{
					if (moveDir != Integer.MIN_VALUE)
						pos[2] = moveDir;

					// facing is restored after the move, so flying up or down leaves the sprite's
					// horizontal facing unchanged.
					int facing = pos[2];

					// flying direction in eight directions
					int flyDir;
					// keys[0] and keys[2] set the vertical part: alone they give 308832 and
					// 102944, combined with keys[1] or keys[3] a diagonal value.
					if (!GameCanvas.debugDraw)
					{
						if (GameCanvas.keys[1])
							flyDir = GameCanvas.keys[0] ? 360304 : GameCanvas.keys[2] ? 51472 : 0;
						else if (GameCanvas.keys[3])
							flyDir = GameCanvas.keys[0] ? 257360 : GameCanvas.keys[2] ? 154416 : 205888;
						else if (GameCanvas.keys[0])
							flyDir = 308832;
						else if (GameCanvas.keys[2])
							flyDir = 102944;
						else
							flyDir = Integer.MIN_VALUE;
					}
					else
						flyDir = Integer.MIN_VALUE;

					// drain transformation energy
					if (energy > 0)
					{
						// Drains only without flag 0x200; at 0 the player is forced back to normal
						// form and energy stays 0, which blocks the next transformation.
						fixedEnergy = energy << 16;
						if (0 == (flags & 0x200))
							fixedEnergy -= deltaTime * 3276800 >> 10;
						if ((energy = fixedEnergy >> 16) <= 0)
						{
							energy = 1;
							toggleTransform();
							energy = 0;
						}
					}

					if (flyDir == Integer.MIN_VALUE)
						speed = 0;
					else
						speed = 6553600;

					pos[2] = flyDir;
					moveForward(deltaTime);
					pos[2] = facing;
				}
				else
				{
					// Pushing (flag 0x10000) halves walking speed from 6553600 to 3276800.
					if ((flags & 0x10000) != 0 && speed != 0)
						speed = 3276800;

					moveForward(deltaTime);
					applyGravity(deltaTime);
				}

				// slideSpeed is applied after moveForward and gravity but before the sweep, so
				// collisions clip it like any other motion.
				pos[0] += slideSpeed * deltaTime >> 10;

				// clamp the player's movement if the level scrolls
				pos[0] = followRight ? Math.max(pos[0], followX) : Math.min(pos[0], followX);

				// Order matters: the followX clamp is applied before the sweep so it is also
				// collision-checked, and the hazard checks then test the corrected position.
				resolveCollisions();
				checkHazards();
				checkTileHazard();

				// keep inside level boundaries
				if (0 != (flags & 0x100))
					pos[0] = Math.max(0 + dims[3], Math.min(GameCanvas.levelWidth - dims[3], pos[0]));

				if (grounded)
					slideSpeed = 0;

				updateScreenPosition();
				return;
			}
			}
			break;
		}

		// -----------------------------------------------------------
		case 2:
		{
			// Type 2 does nothing while idle in state 0 with the player beyond sightRange; in any
			// other state it keeps updating at any distance.
			if (distanceTo(GameCanvas.player) <= sightRange || state != 0)
			{
				switch (state)
				{
				case 1:
				case 2:
				case 3:
					if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
						setState(0);
					break;

				case 4:
					updateDying(deltaTime);
					return;

				case 6:
					updateJump();
					break;
				}

				// On a scripted route the enemy skips AI and physics until the player comes within
				// tuning[2], then drops the route and attacks.
				if (path != null)
				{
					followPath(deltaTime);
					if (distanceTo(GameCanvas.player) < tuning[2])
					{
						speed = 0;
						clearPath(false);
						attackTarget(GameCanvas.player);
					}
				}
				else
				{
					savePrevPos();

					// Flag 0x10 keeps the enemy unaware until canSeePlayer succeeds; after that
					// timer is the delay between attacks.
					if (0 != (flags & 0x10))
					{
						if (canSeePlayer())
							flags &= ~0x10;
					}
					else if (timer > 0)
						timer -= deltaTime;
					else
					{
						Actor player = GameCanvas.player;
						if (shots == 0)
							shots = 3;
						if (0 == (player.flags & 2))
						{
							int dist = distanceTo(player);
							int dx = Math.abs(pos[0] - player.pos[0]);
							// tuning[0] of 0 makes the enemy stationary: it never walks or jumps.
							if (tuning[0] > 0)
							{
								switch (state)
								{
								case 0:
									faceTowards(player);
									if (dx > tuning[2])
									{
										if (subtype != 5)
										{
											speed = tuning[0];
											setState(5);
											break;
										}
										// Subtype 5 leaps instead of walking, only from the
										// ground, within sightRange and at least alertRange away
										// horizontally; vel[0] points toward the player.
										if (dist <= sightRange && grounded && dx >= alertRange)
										{
											vel[1] = -17039360;
											vel[0] = tuning[0];
											if (pos[0] - player.pos[0] > 0)
												vel[0] = -vel[0];
											grounded = false;
											setState(6);
											subState = 0;
										}
									}
									break;

								case 5:
									// The walk ends once within close range or, for shooters,
									// after waitTimer runs out, so shooters stop to fire.
									if (tuning[3] != -1)
										waitTimer = Math.max(waitTimer - deltaTime, 0);
									faceTowards(player);
									if (dx > tuning[2] && waitTimer != 0)
										break;
									speed = 0;
									setState(0);
									waitTimer = 1000;
									break;
								}
							}

							moveForward(deltaTime);

							switch (state)
							{
							case 0:
								if (dist < tuning[2])
								{
									attackTarget(player);
									break;
								}
								// Shooting range is attackRange plus the own half-width, or
								// alertRange for subtype 5.
								if (dist < (subtype != 5 ? attackRange + dims[3] : alertRange))
									shootAt(player);
								break;
							}
						}
					}

					// Subtype 4 dies when the transformed player comes close; it also skips
					// gravity and collisions below.
					if (subtype == 4 && GameCanvas.player.isTransformed() && distanceTo(GameCanvas.player) < tuning[2])
					{
						die();
						health = 0;
					}

					if (subtype != 4)
					{
						applyGravity(deltaTime);
						resolveCollisions();
						checkHazards();
						checkTileHazard();
					}
				}

				updateScreenPosition();

				// Flag 0x20 enables checkFallDeath.
				if (0 != (flags & 0x20))
					checkFallDeath();
			}
			return;
		}

		// -----------------------------------------------------------
		case 3:
		{
			// State 1 (hit) returns to 0; state 2 (dying) disables the object once its animation
			// ends.
			if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
			{
				switch (state)
				{
				case 1:
					setState(0);
					break;

				case 2:
					setActive(false);
					return;
				}
			}

			Actor player = GameCanvas.player;
			// Player box as minX, minY, maxX, maxY from its centre and half extents, for the
			// intersects test against boundsBox.
			GameCanvas.playerBox[0] = player.pos[0] - player.dims[3];
			GameCanvas.playerBox[2] = GameCanvas.playerBox[0] + (player.dims[3] << 1);
			GameCanvas.playerBox[1] = player.pos[1] - player.dims[4];
			GameCanvas.playerBox[3] = GameCanvas.playerBox[1] + (player.dims[4] << 1);

			// chase the player while he is inside the patrol area
			if (GameCanvas.intersects(boundsBox, GameCanvas.playerBox) && 0 == (player.flags & 2))
			{
				speed = tuning[0];
				faceDelta(player.pos[0] - pos[0], player.pos[1] - pos[1]);
			}
			else
			{
				// Outside the area it heads back to path[0] and stops within tuning[2] of it.
				if (tuning[2] > distanceToPoint(path[0]))
					speed = 0;
				else
					speed = tuning[0];
				faceDelta(path[0][0] - pos[0], path[0][1] - pos[1]);
			}

			// timer delays the next close attack after attackTarget set it to tuning[6].
			if (timer > 0)
				timer -= deltaTime;
			else if (distanceTo(player) < tuning[2])
				attackTarget(player);

			moveForward(deltaTime);
			updateScreenPosition();
			return;
		}

		// -----------------------------------------------------------
		case 6:
		{
			if (distanceTo(GameCanvas.player) <= sightRange)
			{
				switch (state)
				{
				// Case 2 falls through: after a shooting animation with shots left, timer is
				// cleared so the next shot is not delayed; states 1 to 3 return to 0 (3, the hit
				// reaction, to prevState) when their animation ends, and idleTime keeps counting.
				case 2:
					if (stateTime >= GameCanvas.animSpeeds[dims[1] + state] && shots > 0)
						timer = 0;
				case 1:
				case 3:
					if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
						setState(3 == state ? prevState : 0);
				case 0:
					idleTime += deltaTime;
					break;

				case 4:
					updateDying(deltaTime);
					return;

				// State 5 uses subtype 44's dims; after 3000 it switches back to subtype 3 and
				// shooting, with setSubtype keeping the bottom edge in place.
				case 5:
					idleTime += deltaTime;
					if (idleTime >= 3000)
					{
						idleTime = 0;
						subState = 1;
						setState(0);
						setSubtype(3);
					}
					break;
				}

				savePrevPos();

				if (0 != (flags & 0x10))
				{
					if (canSeePlayer())
						flags &= ~0x10;
				}
				else if (timer > 0)
					timer -= deltaTime;
				else
				{
					Actor player = GameCanvas.player;
					if (0 == (player.flags & 2))
					{
						int dist = distanceTo(player);
						int range = attackRange + dims[3];

						switch (state)
						{
						case 0:
							if (dist < tuning[2])
							{
								attackTarget(player);
								GameCanvas.playSound(13);
								break;
							}
							// subState 1 shoots until shots runs out, 2 rests 2000 then chases if
							// chase is set, 3 watches the player for 1500 before shooting.
							switch (subState)
							{
							case 1:
								if (shots <= 0)
								{
									shots = 3;
									idleTime = 0;
									subState = 2;
									setState(0);
									setSubtype(3);
									break;
								}
								if (dist < range)
									shootAt(player);
								break;

							case 2:
								if (idleTime >= 2000)
								{
									idleTime = 0;
									if (chase)
									{
										subState = 0;
										setState(5);
										setSubtype(44);
									}
									else
									{
										subState = 1;
										setState(0);
										setSubtype(3);
									}
								}
								break;

							case 3:
								if (idleTime > 1500)
								{
									idleTime = 0;
									subState = 1;
									break;
								}
								faceTowards(player);
								break;
							}
							break;

						case 5:
							// A chase stops once the player is within close or shooting range,
							// unless subState is 0.
							if (0 != subState && (dist < tuning[2] || dist < range))
							{
								setState(0);
								idleTime = 0;
							}
							break;
						}
					}
				}

				applyGravity(deltaTime);
				resolveCollisions();
				checkHazards();
				checkTileHazard();
				updateScreenPosition();

				if (0 != (flags & 0x20))
					checkFallDeath();
			}
			return;
		}

		// -----------------------------------------------------------
		case 8:

			// State 1 runs the route and crushes; the route end calls clearPath(true), which sets
			// state 2 and calls die; state 2 disables the object after its animation.
			switch (state)
			{
			case 1:
				followPath(deltaTime);
				// crush every live object in the way
				for (int i = 1; i < GameCanvas.objects.length; i++)
				{
					// Damage equal to the victim's health kills it; index 0 is never checked.
					Actor other = GameCanvas.objects[i];
					if (other != this && 0 == (other.flags & 3) && distanceTo(other) <= dims[3] + other.dims[3])
						other.damage(other.health, -1);
				}
				return;

			case 2:
				if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
					setActive(false);
				break;
			}
			return;

		// -----------------------------------------------------------
		case 10:

			// State 1 is flight: gravity moves it without a collision sweep, so hits come from
			// these overlap tests instead.
			switch (state)
			{
			case 1:
				applyGravity(deltaTime);
				updateScreenPosition();
				for (int i = 1; i < GameCanvas.objects.length; i++)
				{
					Actor other = GameCanvas.objects[i];
					if (other.serial != serial && other.isActive() && distanceTo(other) <= dims[3] + other.dims[3])
					{
						// Momentum transfer: vel scaled by this dims[5] and divided by the
						// target's dims[5], so a target twice as heavy gets half the push; targets
						// with dims[5] of 0 are not pushed.
						if (other.dims[5] > 0)
						{
							GameCanvas.scaleVector(tmpDelta, vel, dims[5]);
							GameCanvas.divVector(tmpDelta, tmpDelta, other.dims[5]);
							other.vel[0] += tmpDelta[0];
							other.vel[1] += tmpDelta[1];
						}
						other.damage(2000, -1);
						die();
						return;
					}
				}
				if (GameCanvas.hitsBox(pos[0], pos[1], dims[3], dims[4]))
				{
					die();
					return;
				}
				break;

			case 2:
				if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
					setActive(false);
				break;
			}
			return;

		// -----------------------------------------------------------
		case 11:

			// emit effects only while on screen
			if (Math.abs(screenX - GameCanvas.cameraCenterX) <= GameCanvas.viewHalfWidth &&
					Math.abs(screenY - GameCanvas.cameraCenterY) <= GameCanvas.viewHalfHeight)
			{
				// emitter[1] is the effect and emitter[2] the interval. Off screen stateTime keeps
				// growing, so an emitter coming into view fires at once.
				int[] emitter = GameCanvas.emitters[timer];
				if (stateTime > emitter[2])
				{
					GameCanvas.spawnEffect(emitter[1], pos, null);
					stateTime = 0;
				}
				return;
			}
			break;

		// -----------------------------------------------------------
		case 14:

			// cooldown is static, shared by all bosses and set to 200 by damage.
			cooldown = Math.max(cooldown - deltaTime, 0);

			if (sceneActive)
			{
				switch (subtype)
				{
				// -----------------------------------------------------------
				case 21:
				{
					// Healing starts at or below health 750 and, latched by healing, continues
					// until full health.
					if (0 == (flags & 2))
					{
						if ((fixedBossHealth = health << 16) <= 49152000 || healing)
						{
							healing = true;
							fixedBossHealth += deltaTime * 3276800 >> 10;
							health = fixedBossHealth >> 16;

							if (health >= dims[2])
							{
								healing = false;
								health = dims[2];
								fixedBossHealth = health << 16;
							}

							// While low on health and off a route, it also takes a dodge route
							// (mode 2) in state 7.
							if (path == null && fixedBossHealth < 49152000)
							{
								buildAttackPath(2, GameCanvas.player);
								speed = 6553600;
								setState(7);
							}
						}
					}

					if (distanceTo(GameCanvas.player) <= sightRange)
					{
						switch (state)
						{
						case 1:
						case 2:
						case 3:
						case 8:
							if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
							{
								if (path == null)
								{
									speed = 0;
									setState(0);
									break;
								}
								speed = 6553600;
								setState(7);
							}
							break;

						case 4:
							updateDying(deltaTime);
							return;

						// State 6 falls through to 7: both spawn effect 1 each frame at 10 << 16
						// behind the facing and below the centre.
						case 6:
							updateJump();
						case 7:
							GameCanvas.effectPos[0] = pos[0] + (pos[2] == 0 ? -655360 : 655360);
							GameCanvas.effectPos[1] = pos[1] + 655360;
							GameCanvas.effectPos[2] = 0;
							GameCanvas.spawnEffect(1, GameCanvas.effectPos, this);
							break;
						}

						// On a route the boss faces the player and fires whenever timer allows; AI
						// and gravity are skipped until the route ends.
						if (path != null)
						{
							followPath(deltaTime);
							faceTowards(GameCanvas.player);
							if (timer > 0)
							{
								timer -= deltaTime;
								return;
							}
							fireBossShot(GameCanvas.player);
							return;
						}

						savePrevPos();

						// Flag 0x10 holds it idle until getPlayerRelation reports 1; while the
						// attack delay runs, updateBossAi still moves it but does not attack.
						if (0 != (flags & 0x10))
						{
							if (getPlayerRelation() == 1)
								flags &= ~0x10;
						}
						else if (timer > 0)
						{
							timer -= deltaTime;
							updateBossAi(deltaTime, true);
						}
						else
							updateBossAi(deltaTime, false);

						applyGravity(deltaTime);
						resolveCollisions();
						updateScreenPosition();
					}
					return;
				}

				// -----------------------------------------------------------
				case 34:
				{
					// 3 returns to 2, and 4 and 6 lead to 5: states 3 and 6 follow a spawn in each
					// phase, 4 the change at half health.
					if (stateTime > getAnimDuration(state))
					{
						switch (state)
						{
						case 3:
							setState(2);
							break;

						case 4:
						case 6:
							setState(5);
							break;
						}
					}

					switch (state)
					{
					// State 0: the spawner waits with health pinned at Integer.MAX_VALUE so damage
					// cannot kill it, and getHealth reports the base instead. The guardian is sent
					// along the partner point's path whenever it is inactive and spawnTimer is 0.
					case 0:
						if (!guardian.isActive() && spawnTimer == 0)
						{
							guardian.setActive(true);
							guardian.flags &= ~2;
							guardian.speed = 5570560;
							guardian.health = guardian.dims[2];
							guardian.setState(0);
							guardian.modelIndex = partner.modelIndex;
							guardian.setPath(GameCanvas.paths[partner.modelIndex]);
						}
						else
							spawnTimer = Math.max(0, spawnTimer - deltaTime);

						health = Integer.MAX_VALUE;
						break;

					// Phase one (state 2) ends at half health; otherwise it falls through to the
					// spawning shared with phase two (state 5).
					case 2:
						if (health < dims[2] >> 1)
						{
							setState(4);
							return;
						}
					case 5:
						if (spawnCount < group)
						{
							// Revives a type 30 object from findObjectByType and sends it along a
							// random other spawn point's path, once per 1500 while fewer than
							// group are out.
							if (spawnTimer == 0)
							{
								int nextState = state == 2 ? 3 : 6;
								spawnTimer = 1500;
								Actor spawned = GameCanvas.findObjectByType(30);
								spawned.setActive(true);
								spawned.flags &= ~2;
								spawned.speed = 6553600;
								spawned.health = spawned.dims[2];
								spawned.setState(0);

								// first half of the spawn points in one phase, second half in the other
								int first = state == 2 ? 0 : otherSpawns.length >> 1;
								// With 5 other spawn points, phase one draws randomInt(2) and
								// phase two 2 + randomInt(3); if randomInt(n) yields 0 to n-1 that
								// is indices 0 to 1 and 2 to 4.
								int point = first
										+ GameCanvas.randomInt((state == 2 ? otherSpawns.length >> 1 : otherSpawns.length) - first);
								spawned.modelIndex = otherSpawns[point].modelIndex;
								spawned.setPath(GameCanvas.paths[otherSpawns[point].modelIndex]);

								spawnCount++;
								setState(nextState);
							}
							else
								spawnTimer = Math.max(0, spawnTimer - deltaTime);
						}
						break;
					}

					// State 1 is the spawner's move after the base dies (die, type 28); the route
					// end then starts phase one through clearPath.
					if (state == 1)
						followPath(deltaTime);

					updateScreenPosition();
					break;
				}
				}
			}
			return;

		// -----------------------------------------------------------
		case 15:
		{
			// Pickups act while the player is within dims[3] on both axes; the energy item drops
			// back to state 0 when the player leaves.
			if (GameCanvas.player.distanceToPoint(pos) > dims[3])
			{
				if (subtype == 16)
					setState(0);
				break;
			}

			switch (subtype)
			{
			case 14:
			{
				GameCanvas.playSound(21);
				Actor player = GameCanvas.player;
				// Restores 250 health, capped at the maximum, and resyncs fixedHealth so the
				// regeneration accumulator starts from the new value.
				player.health = Math.min(player.health + 250, player.dims[2]);
				fixedHealth = player.health << 16;
				break;
			}

			case 16:
				GameCanvas.playSound(22);
				// Adds deltaTime * 13107200 >> 10 in 16.16 each frame the player stands on it,
				// while energy is below 1000.
				if (energy < 1000)
				{
					fixedEnergy = energy << 16;
					fixedEnergy += deltaTime * 13107200 >> 10;
					energy = fixedEnergy >> 16;
				}
				break;

			case 17:
				// group is the number of uses granted; a group of 0 grants nothing. Picking this
				// up also ends a transformation.
				if (group != 0)
				{
					GameCanvas.stats[3]++;
					if (GameCanvas.player.isTransformed())
						GameCanvas.player.toggleTransform();
					GameCanvas.playSound(9);
					addSlotCharges(4, group);
				}
				break;

			case 18:
				GameCanvas.playSound(20);
				if (spareCount < 3)
					spareCount++;
				break;

			case 40:
			case 41:
			case 42:
				if (group != 0)
				{
					GameCanvas.playSound(9);
					// Subtypes 40 to 42 map to slots 1 to 3 and stats[4] to stats[6].
					int part = subtype - 40;
					addSlotCharges(part + 1, group);
					GameCanvas.stats[part + 4]++;
				}
				break;
			}

			// display message informing player of item effect
			int amount = 1;
			// strings[97] is a template filled with the item's name string and the amount, which
			// is group for items granting several uses; other subtypes pass null to addMessage.
			int stringIndex;
			String text;
			switch (subtype)
			{
			case 14:
				stringIndex = 90;
				text = GameCanvas.replaceText(GameCanvas.strings[97], GameCanvas.strings[stringIndex], Integer.toString(amount));
				break;

			case 17:
				stringIndex = 91;
				amount = group;
				text = GameCanvas.replaceText(GameCanvas.strings[97], GameCanvas.strings[stringIndex], Integer.toString(amount));
				break;

			case 18:
				stringIndex = 93;
				text = GameCanvas.replaceText(GameCanvas.strings[97], GameCanvas.strings[stringIndex], Integer.toString(amount));
				break;

			case 40:
				stringIndex = 94;
				amount = group;
				text = GameCanvas.replaceText(GameCanvas.strings[97], GameCanvas.strings[stringIndex], Integer.toString(amount));
				break;

			case 41:
				stringIndex = 95;
				amount = group;
				text = GameCanvas.replaceText(GameCanvas.strings[97], GameCanvas.strings[stringIndex], Integer.toString(amount));
				break;

			case 42:
				stringIndex = 96;
				amount = group;
				text = GameCanvas.replaceText(GameCanvas.strings[97], GameCanvas.strings[stringIndex], Integer.toString(amount));
				break;

			default:
				text = null;
				break;
			}
			GameCanvas.addMessage(text);

			// the energy item remains, everything else is picked up
			if (subtype != 16)
			{
				// Marking it dead and disabled removes it; the energy item instead enters state 1
				// and keeps working while touched.
				flags |= 2;
				setActive(false);
				break;
			}
			setState(1);
			return;
		}

		// -----------------------------------------------------------
		case 18:

			if (attached)
			{
				savePrevPos();
				followPath(deltaTime);
				resolveCollisions();
				updateScreenPosition();
			}
			return;

		// -----------------------------------------------------------
		case 20:
		{
			// wasGrounded detects the landing frame for the sound.
			boolean wasGrounded = grounded;
			applyGravity(deltaTime);
			resolveCollisions();

			if (grounded)
			{
				if (!wasGrounded)
					GameCanvas.playSound(8);

				// Landing on an object other than objects[0] destroys it.
				if (collisionResult == 2)
				{
					Actor hit = GameCanvas.objects[collidedSerial];
					if (hit.serial != GameCanvas.objects[0].serial)
						hit.damage(Integer.MAX_VALUE, -1);
				}
				else if (pos[0] != lastPos[0])
				{
					// After a horizontal move, a block to the right of an active subtype 11
					// object, or left of a subtype 10 one, within that object's half-width plus
					// 1.5 of its own, locks on: state 1, not pushable (0x8000 cleared), facing 0
					// for subtype 11 and 205888 for 10.
					for (int i = 0; i < GameCanvas.objects.length; i++)
					{
						Actor other = GameCanvas.objects[i];
						if (other.isActive() && (other.subtype == 11 && pos[0] > other.pos[0]
								|| other.subtype == 10 && pos[0] < other.pos[0])
								&& distanceTo(other) < other.dims[3] + dims[3] * 3 / 2)
						{
							setState(1);
							grabTarget = other;
							flags &= ~0x8000;
							pos[2] = grabTarget.subtype == 11 ? 0 : 205888;
						}
					}
				}
			}

			// When the lock animation ends the block settles one half-width to the right of a
			// subtype 11 target or left of a subtype 10 one, and becomes pushable again.
			if (state == 1 && stateTime >= GameCanvas.animSpeeds[dims[1] + state])
			{
				setState(0);
				pos[0] = grabTarget.pos[0] + dims[3] * (grabTarget.subtype == 11 ? 1 : -1);
				pos[1] = grabTarget.pos[1] + dims[4];
				flags |= 0x8000;
			}

			savePrevPos();
			updateScreenPosition();
			return;
		}

		// -----------------------------------------------------------
		case 22:

			// Heights are in pixels: bottom is the current bottom row and timer = riseStartY -
			// bottom is how far it has risen. Rising (state 1) stops after two half-heights, a
			// full height; sinking stops at or below the start.
			if (rising)
			{
				int bottom = pos[1] + dims[4] >> 16;
				int height = dims[4] >> 16;
				timer = riseStartY - bottom;

				if (state == 1)
				{
					if (riseStartY - bottom >= height * 2)
						rising = false;
				}
				else if (riseStartY - bottom <= 0)
					rising = false;

				// speed * deltaTime << 10 is in 16.16: speed 3 and deltaTime 64 move 3 * 64 * 1024
				// = 196608, exactly 3 pixels.
				if (state == 1)
					pos[1] -= speed * deltaTime << 10;
				else
					pos[1] += speed * deltaTime << 10;

				updateScreenPosition();
			}
			return;

		// -----------------------------------------------------------
		case 23:
		{
			switch (state)
			{
			case 1:
			case 2:
				if (stateTime >= GameCanvas.animSpeeds[dims[1] + state])
					setState(0);
				break;

			// Dying: holds the last frame and counts timer (2000 from die) down before disabling.
			case 3:
			{
				short duration = GameCanvas.animSpeeds[dims[1] + state];
				if (stateTime >= duration)
				{
					stateTime = duration - 1;
					timer -= deltaTime;
					if (timer < 0)
						setActive(false);
				}
				return;
			}
			}

			timer -= deltaTime;
			Actor player = GameCanvas.player;
			// Fires every tuning[6] while the player is within attackRange, angled 19660 off the
			// facing: added when facing past 102944, subtracted otherwise.
			if (timer <= 0)
			{
				if (distanceTo(player) < attackRange)
				{
					setState(1);
					faceTowards(player);
					GameCanvas.spawnProjectile(tuning[1], pos[0], pos[1], pos[2] + (pos[2] > 102944 ? 19660 : -19660), serial);
				}
				timer = tuning[6];
			}
			updateScreenPosition();
			return;
		}

		// -----------------------------------------------------------
		case 27:
		{
			Actor player = GameCanvas.player;
			switch (state)
			{
			// Guardian: follows its route and dies when within the player's half-width
			// horizontally; die drops a projectile straight down owned by the base.
			case 0:
				followPath(deltaTime);
				if (Math.abs(pos[0] - player.pos[0]) < player.dims[3])
				{
					die();
					return;
				}
				break;

			// After dying it waits its death animation (timer), then resumes the route; the route
			// end disables it and sets spawnTimer 3000 before the next launch.
			case 1:
				if (stateTime >= timer)
					followPath(deltaTime);
				break;
			}
			return;
		}

		// -----------------------------------------------------------
		case 28:

			switch (state)
			{
			case 1:
				if (stateTime >= timer)
					setActive(false);
				break;
			}
			return;

		// -----------------------------------------------------------
		case 30:
		{
			Actor player = GameCanvas.player;
			switch (state)
			{
			// Drone: dies on touching the player's box; in state 1 it waits its animation, then
			// frees one spawn slot.
			case 0:
				followPath(deltaTime);
				if (overlapsBox(player.pos[0], player.pos[1], player.dims[3], player.dims[4]))
				{
					die();
					return;
				}
				break;

			case 1:
				if (stateTime >= timer)
				{
					spawnCount--;
					setActive(false);
				}
				break;
			}
			return;
		}

		// -----------------------------------------------------------
		default:

			if (path != null)
				followPath(deltaTime);
			break;
		}
	}

	/**
	 * Runs after resolveCollisions in each caller, so it tests the corrected position. Touching
	 * level solid or an object found with mask 8 deals damage equal to current health
	 * (getHazardDamage), which kills unless flag 0x200 is set.
	 */
	private void checkHazards()
	{
		// mark self so the object search skips it
		flags |= 0x80000000;

		if (GameCanvas.hitsBox(pos[0], pos[1], dims[3], dims[4]) ||
				null != GameCanvas.findObjectAt(pos[0], pos[1], dims[3], dims[4], 8, 0x80020003))
		{
			damage(getHazardDamage(), -1);
		}

		flags &= 0x7fffffff;
	}

	/**
	 * Tile 35 under the object's centre is lethal in the same way.
	 */
	private void checkTileHazard()
	{
		if (GameCanvas.getTile(pos[0] >> GameCanvas.tileShiftX, pos[1] >> GameCanvas.tileShiftY) == 35)
			damage(getHazardDamage(), -1);
	}

	/**
	 * Draws nothing for disabled objects or type 13. Most types use drawAnim; the player in state
	 * 2 and type 2 in state 6 draw frame subState, so those animations are indexed by jump phase
	 * rather than time.
	 */
	final void render(Graphics g)
	{
		if (0 != (flags & 1))
			return;

		switch (type)
		{
		case 0:
		{
			// draw the held enemy
			if (thrownActor != null)
			{
				// The held actor's animation is offset from the player's state: states 22 and 23
				// pick its dims[1] + 3 and dims[1] + 4.
				int anim = thrownActor.dims[1] - 19 + state;
				short duration = GameCanvas.animSpeeds[anim];
				short[][] dirFrames = GameCanvas.animFrames[anim];
				short[] frames = dirFrames[GameCanvas.angleSector(pos[2], dirFrames.length, false)];
				GameCanvas.drawSprite(g, frames[stateTime * frames.length / duration % frames.length], screenX, screenY);
			}

			if (state == 2)
			{
				short[][] dirFrames = GameCanvas.animFrames[dims[1] + state];
				GameCanvas.drawSprite(g, dirFrames[GameCanvas.angleSector(pos[2], dirFrames.length, false)][subState], screenX, screenY);
				break;
			}
			drawAnim(g);
			return;
		}

		// -----------------------------------------------------------
		case 2:
		{
			if (state == 6)
			{
				short[][] dirFrames = GameCanvas.animFrames[dims[1] + state];
				GameCanvas.drawSprite(g, dirFrames[GameCanvas.angleSector(pos[2], dirFrames.length, false)][subState], screenX, screenY);
				break;
			}
			drawAnim(g);
			return;
		}

		// -----------------------------------------------------------
		case 13:
			return;

		// -----------------------------------------------------------
		case 14:
			drawAnim(g);
			return;

		// -----------------------------------------------------------
		case 15:
			drawAnim(g);
			return;

		// -----------------------------------------------------------
		case 21:
			// Type 21 shows frame state of its first direction: 0 before useSpare, 1 after.
			GameCanvas.drawSprite(g, GameCanvas.animFrames[dims[1]][0][state], screenX, screenY);
			return;

		// -----------------------------------------------------------
		case 22:
		{
			// Draws the sprite raised by timer pixels inside a clip band from riseStartY - height
			// to riseStartY - timer, then restores the caller's clip.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			short width = GameCanvas.getFrameWidth(GameCanvas.animFrames[dims[1]][0][0]);
			short height = GameCanvas.getFrameHeight(GameCanvas.animFrames[dims[1]][0][0]);
			g.clipRect(screenX - width / 2, riseStartY - height, width, height - timer);
			GameCanvas.drawSprite(g, GameCanvas.animFrames[dims[1]][0][0], screenX, riseStartY - timer);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}

		// -----------------------------------------------------------
		case 30:
		{
			// Draws the drone one half-height above its bottom anchor and restores screenY so
			// positioning code is unaffected.
			int offset = dims[4] >> 16;
			screenY -= offset;
			drawAnim(g);
			screenY += offset;
			return;
		}

		// -----------------------------------------------------------
		default:
			drawAnim(g);
			break;
		}
	}

	/**
	 * x and y are whole pixels of the bottom centre: y 100 with half-height 8 << 16 gives pos[1] =
	 * (100 << 16) - (8 << 16), the 16.16 centre at 92.
	 */
	final void setPosition(int x, int y)
	{
		pos[0] = x << 16;
		pos[1] = (y << 16) - dims[4];
		updateScreenPosition();
	}

	/**
	 * Inverse of setPosition: bottom-centre pixels from the 16.16 centre.
	 */
	final void updateScreenPosition()
	{
		screenX = pos[0] >> 16;
		screenY = pos[1] + dims[4] >> 16;
	}

	/**
	 * x and y are already 16.16 with y at the centre.
	 */
	final void setPositionExact(int x, int y)
	{
		pos[0] = x;
		pos[1] = y;
		updateScreenPosition();
	}

	final void setFacing(int angle)
	{
		pos[2] = GameCanvas.normalizeAngle(angle);
	}

	// set object direction from a delta vector
	private void faceDelta(int deltaX, int deltaY)
	{
		setFacing(GameCanvas.angleOf(deltaX, deltaY));
	}

	/**
	 * dx 30 and dy 40 give 40, so every range check here describes a square, not a circle.
	 */
	private int distanceTo(Actor actor)
	{
		// distance is the maximum absolute difference in one axis
		return Math.max(Math.abs(actor.pos[0] - pos[0]), Math.abs(actor.pos[1] - pos[1]));
	}

	private void savePrevPos()
	{
		lastPos[0] = pos[0];
		lastPos[1] = pos[1];
		lastPos[2] = pos[2];
	}

	/**
	 * Same square distance as distanceTo, to a bare point.
	 */
	final int distanceToPoint(int[] point)
	{
		return Math.max(Math.abs(point[0] - pos[0]), Math.abs(point[1] - pos[1]));
	}

	/**
	 * Moves along pos[2] by speed * deltaTime >> 10: speed 6553600 and deltaTime 20 give 128000,
	 * about 1.95 pixels, split by the cosine and sine of the direction.
	 */
	private void moveForward(int deltaTime)
	{
		if (speed != 0)
		{
			int step = speed * deltaTime >> 10;
			pos[0] += GameCanvas.fixedMul(step, GameCanvas.cosFixed(pos[2]));
			pos[1] += GameCanvas.fixedMul(step, GameCanvas.sinFixed(pos[2]));
		}
	}

	final void setPath(int[][] path)
	{
		this.path = path;
		this.pathIndex = 0;
	}

	/**
	 * Returns false and leaves path unchanged when modelIndex is -1.
	 */
	private boolean setPathFromModel()
	{
		if (-1 == modelIndex)
			return false;
		setPath(GameCanvas.paths[modelIndex]);
		return true;
	}

	// stop following the path; when atk is set, the object reacts to reaching its end
	final void clearPath(boolean atk)
	{
		// path is cleared first, so a reaction below may install a new route (buildAttackPath,
		// setPathFromModel) that survives.
		path = null;

		if (atk)
		{
			switch (type)
			{
			// -----------------------------------------------------------
			case 2:
			case 6:
				speed = 0;
				setState(0);
				return;

			// -----------------------------------------------------------
			case 8:
				speed = 0;
				setState(2);
				die();
				return;

			// -----------------------------------------------------------
			case 14:

				switch (subtype)
				{
				// Boss 21 at a route end: an airborne player at similar height triggers a new
				// attack route (climb mode 0 at health 750 or above, dodge mode 2 below); low
				// health alone gives mode 1; a player far above or below gives one drop (mode 3)
				// unless the last route was already a drop; otherwise it stops.
				case 21:
				{
					Actor player = GameCanvas.player;
					if (Math.abs(player.pos[1] - pos[1]) < player.dims[4] << 1 && !player.grounded)
					{
						buildAttackPath(fixedBossHealth >= 49152000 ? 0 : 2, player);
						speed = 6553600;
						setState(7);
						break;
					}
					if (fixedBossHealth <= 49152000)
					{
						buildAttackPath(1, player);
						break;
					}
					if (Math.abs(player.pos[1] - pos[1]) > player.dims[4] << 1 && attackMode != 3)
					{
						buildAttackPath(3, player);
						break;
					}
					clearPath(false);
					speed = 0;
					setState(0);
					break;
				}

				case 34:
					// The spawner reaching the end of its post-base route starts phase one at full
					// health.
					health = dims[2];
					setState(2);
					break;
				}
				return;

			// -----------------------------------------------------------
			case 18:
				// Type 18 restarts its model path, so it loops.
				setPathFromModel();
				return;

			// -----------------------------------------------------------
			case 27:
				setActive(false);
				spawnTimer = 3000;
				return;

			// -----------------------------------------------------------
			case 30:
				die();
				break;
			}
		}
	}

	/**
	 * Advances pathIndex by (speed >> 10) * deltaTime; speed 6553600 and deltaTime 20 give 6400 *
	 * 20 = 128000, matching moveForward's step. Returns false with no path or at the route end,
	 * where clearPath(true) runs first.
	 */
	private boolean followPath(int deltaTime)
	{
		if (null == path)
			return false;

		pathIndex += (speed >> 10) * deltaTime;
		int dir;

		// route completed
		if ((dir = GameCanvas.sampleRoute(path, pathIndex, 0)) == Integer.MIN_VALUE)
		{
			clearPath(true);
			return false;
		}
		pos[2] = dir;

		GameCanvas.placeOnRoute(pos, path, pathIndex);
		updateScreenPosition();
		return true;
	}

	/**
	 * Strict overlap of two boxes given by centres and half extents; touching edges do not count.
	 */
	final boolean overlapsBox(int x, int y, int halfWidth, int halfHeight)
	{
		if (Math.abs(x - pos[0]) < halfWidth + dims[3] &&
				Math.abs(y - pos[1]) < halfHeight + dims[4])
			return true;
		return false;
	}

	/**
	 * Segment-versus-box test with this object's half extents; objects with a zero half extent
	 * never report a hit. It rejects when the segment's bounding box misses the box, then clips
	 * the segment parameter, a distance along the normalized direction, against the x and y slabs.
	 * On a hit it writes the entry point to collision, or the exit point when the start is already
	 * inside and minVal is negative.
	 */
	final boolean clipSegment(int[] start, int[] end, int[] collision)
	{
		if (0 != dims[3] && 0 != dims[4])
		{
			int minX = Math.max(pos[0] - dims[3], Math.min(start[0], end[0]));
			int minY = Math.max(pos[1] - dims[4], Math.min(start[1], end[1]));
			int maxX = Math.min(pos[0] + dims[3], Math.max(start[0], end[0]));
			int maxY = Math.min(pos[1] + dims[4], Math.max(start[1], end[1]));

			// rejection test
			if (minX <= maxX && minY <= maxY)
			{
				int minVal = Integer.MIN_VALUE;
				int maxVal = Integer.MAX_VALUE;

				// normalized direction of the segment
				GameCanvas.subVector(tmpProjB, end, start);
				int length = GameCanvas.vectorLength(tmpProjB);
				GameCanvas.divVector(tmpProjA, tmpProjB, length);

				for (int axis = 0; axis <= 1; axis++)
				{
					if (tmpProjA[axis + 0] != 0)
					{
						int intervalMin = GameCanvas.fixedDiv(pos[axis + 0] - dims[axis + 3] - start[axis + 0], tmpProjA[axis + 0]);
						int intervalMax = GameCanvas.fixedDiv(pos[axis + 0] + dims[axis + 3] - start[axis + 0], tmpProjA[axis + 0]);

						if (intervalMin > intervalMax)
						{
							int temp = intervalMin;
							intervalMin = intervalMax;
							intervalMax = temp;
						}

						if (intervalMin > minVal)
							minVal = intervalMin;

						if (intervalMax < maxVal)
							maxVal = intervalMax;

						// maxVal below 0 means the box lies behind the start.
						if (minVal > maxVal || maxVal < 0)
							return false;
					}
					// segment is parallel to this slab; its start must lie within it
					else if (start[axis + 0] > pos[axis + 0] + dims[axis + 3] ||
							start[axis + 0] < pos[axis + 0] - dims[axis + 3])
						return false;
				}

				if (collision == null)
					return true;

				GameCanvas.scaleVector(tmpProjB, tmpProjA, minVal >= 0 ? minVal : maxVal);
				GameCanvas.addVector(collision, start, tmpProjB);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * State numbers index from the object's first animation dims[1].
	 */
	final int getAnimDuration(int animState)
	{
		return GameCanvas.animSpeeds[dims[1] + animState];
	}

	/**
	 * Picks the direction row via angleSector and the frame by time, stateTime * count / duration
	 * % count; nothing is drawn when dims[1] is -1 or a row is empty.
	 */
	private void drawAnim(Graphics g)
	{
		if (-1 == dims[1])
			return;

		int anim = dims[1] + state;
		short duration = GameCanvas.animSpeeds[anim];
		short[][] dirFrames = GameCanvas.animFrames[anim];
		if (dirFrames.length == 0)
			return;

		short[] frames = dirFrames[GameCanvas.angleSector(pos[2], dirFrames.length, false)];
		if (frames.length == 0)
			return;

		GameCanvas.drawSprite(g, frames[stateTime * frames.length / duration % frames.length], screenX, screenY);
	}

	// set object active status
	final void setActive(boolean active)
	{
		if (active)
		{
			flags &= ~1;
			return;
		}
		flags |= 1;
	}

	// return object enabled status
	final boolean isActive()
	{
		if (0 == (flags & 1))
			return true;
		return false;
	}

	// set object sub type, keeping the bottom edge in place
	final void setSubtype(int subtype)
	{
		// Half-height going from 20 << 16 to 12 << 16 moves the centre down by 8 << 16, so the
		// bottom stays put; lastPos follows so the next sweep does not treat the shift as motion.
		int oldHeight = dims[4];
		this.subtype = subtype;
		dims = GameCanvas.objectDims[this.subtype];
		pos[1] += oldHeight - dims[4];

		lastPos[1] = pos[1];
	}

	/**
	 * Setting the current state again is ignored and stateTime keeps running; the fire code resets
	 * stateTime itself before choosing a state.
	 */
	final void setState(int newState)
	{
		if (newState == state)
			return;

		prevState = state;
		state = newState;
		stateTime = 0;
	}

	/**
	 * Ignored once health is 0 and entirely while debugDraw is on. Flag 0x200 zeroes the amount
	 * but the type's hit reaction still runs. source 13 gives the player reaction state 19, other
	 * values (callers here pass -1) give 4 or 5. Reaching 0 clamps health and calls die.
	 */
	final void damage(int amount, int source)
	{
		if (health == 0)
			return;

		if (0 != (flags & 0x200))
			amount = 0;

		if (!GameCanvas.debugDraw)
		{
			health -= amount;

			switch (type)
			{
			// -----------------------------------------------------------
			case 0:

				GameCanvas.stats[11] += amount;

				// A hit while holding an enemy drops it with the weak throw.
				if (isThrowing())
					throwEnemy(true);

				switch (state)
				{
				case 12:
				case 13:
					GameCanvas.advanceSequence();
					break;
				}

				// A transformed player loses the transformation instead of playing a hit reaction.
				if (!isTransformed())
				{
					speed = 0;
					if (source == 13)
						setState(19);
					else
						setState(isCrouching() ? 5 : 4);
				}
				else
					toggleTransform();

				// Restarts the 4000 wait before health regenerates.
				pauseTimer = 4000;
				break;

			// -----------------------------------------------------------
			case 2:
				// A type 2 enemy on a route is knocked off it and becomes aware (0x10 cleared).
				if (path != null)
					clearPath(false);
				flags &= ~0x10;
				speed = 0;
				setState(3);
				break;

			// -----------------------------------------------------------
			case 3:
				speed = 0;
				setState(1);
				break;

			// -----------------------------------------------------------
			case 6:
				setState(3);
				break;

			// -----------------------------------------------------------
			case 14:
				cooldown = 200;
				break;

			// -----------------------------------------------------------
			case 23:
				setState(2);
				break;

			// -----------------------------------------------------------
			case 28:
				cooldown = 200;
				break;
			}

			if (health <= 0)
			{
				health = 0;
				die();
			}
		}
	}

	final void applyDamage(int amount)
	{
		damage(amount, -1);
	}

	/**
	 * Steps for every type: cue and objective bookkeeping, then dead flag 2; the switch starts
	 * each type's dying state, and unlisted types only get the flag.
	 */
	private void die()
	{
		GameCanvas.handleCue(serial);

		if (GameCanvas.isObjectiveType(serial))
			GameCanvas.stats[13]++;

		flags |= 2;

		switch (type)
		{
		// -----------------------------------------------------------
		case 0:

			if (isCrouching())
				standUp();

			GameCanvas.playSound(24);
			GameCanvas.vibrate(1000);
			// timer 2000 is the hold updateDying counts down after the last frame.
			timer = 2000;
			setState(6);
			GameCanvas.setActivity(-1);
			return;

		// -----------------------------------------------------------
		case 2:
			startDying();
			return;

		// -----------------------------------------------------------
		case 3:
			timer = 2000;
			setState(2);
			return;

		// -----------------------------------------------------------
		case 6:
			GameCanvas.playSound(18);
			timer = 2000;
			setState(4);
			return;

		// -----------------------------------------------------------
		case 10:

			setState(2);
			if (subtype == 26)
			{
				GameCanvas.spawnEffect(2, pos, null);
				GameCanvas.playSound(7);

				// blast damages and pushes everything nearby
				for (int i = 0; i < GameCanvas.objects.length; i++)
				{
					// Blast reach is 1966080 (30 << 16) plus both half-widths; pushes use the same
					// mass ratio as a direct hit, with the x part subtracted.
					Actor other = GameCanvas.objects[i];
					if (other.serial != serial && other.isActive() && distanceTo(other) <= 1966080 + other.dims[3] + dims[3])
					{
						if (other.dims[5] > 0)
						{
							GameCanvas.scaleVector(tmpDelta, vel, dims[5]);
							GameCanvas.divVector(tmpDelta, tmpDelta, other.dims[5]);
							other.vel[0] -= tmpDelta[0];
							other.vel[1] += tmpDelta[1];
						}
						other.damage(2000, -1);
					}
				}
			}
			return;

		// -----------------------------------------------------------
		case 14:

			switch (subtype)
			{
			case 21:
				startDying();
				return;

			case 34:
				// Spawner death plays state 7 and clears flag 8.
				setState(7);
				flags &= ~8;
				break;
			}
			return;

		// -----------------------------------------------------------
		case 23:
			timer = 2000;
			setState(3);
			return;

		// -----------------------------------------------------------
		case 27:
			setState(1);
			// timer holds the death animation length, so update waits that long before resuming
			// the route.
			timer = getAnimDuration(1);
			GameCanvas.spawnProjectile(16, pos[0], pos[1], GameCanvas.angleOf(0, 1), base.serial);
			return;

		// -----------------------------------------------------------
		case 28:

			flags &= ~8;

			// Base destruction: the guardian dies too if idle in state 0, and the spawner is sent
			// along its own model path in state 1 at 4587520.
			if (guardian.state == 0)
				guardian.die();

			spawner.setState(1);
			GameCanvas.computeRouteDistances(GameCanvas.paths[spawner.modelIndex]);
			spawner.setPath(GameCanvas.paths[spawner.modelIndex]);
			spawner.speed = 4587520;
			timer = getAnimDuration(1);
			setState(1);
			return;

		// -----------------------------------------------------------
		case 30:
			setState(1);
			timer = getAnimDuration(1);
			GameCanvas.spawnEffect(1, pos, null);
			GameCanvas.damageSprites(1966080, 1000, pos);
			break;
		}
	}

	/**
	 * Returns the current health for every type, so hazards always deal a lethal amount.
	 */
	private int getHazardDamage()
	{
		switch (type)
		{
		case 0:
			return health;

		default:
			return health;
		}
	}

	/**
	 * Upward launch of 17039360 (260 << 16); applyGravity adds 32768000 per 1024 time units, so
	 * vertical velocity turns non-negative after about 532 time units, which ends jump phase 1.
	 */
	final void jump()
	{
		vel[1] = -17039360;
		slideSpeed = 0;
		grounded = false;
		setState(2);
		subState = 0;
	}

	/**
	 * True when any slot other than 0 has a positive count; -1 slots do not count.
	 */
	static boolean hasSlotCharges()
	{
		for (int i = 1; i < GameCanvas.gridCells.length; i++)
		{
			if (slotCharges[i] > 0)
				return true;
		}
		return false;
	}

	/**
	 * Key 7 pauses when not paused. Keys 0 and 2 pressed twice within 300 units of currentTime
	 * toggle the transformation: 0 twice while normal, 2 twice while transformed. Key 8 selects
	 * the next slot after currentSlot, wrapping, that has uses left: with 5 slots and currentSlot
	 * 3 it checks 4, 0, 1, 2.
	 */
	final boolean onKeyPressed(int key)
	{
		if (key == 7 && !GameCanvas.paused)
		{
			GameCanvas.setPaused(true);
			return true;
		}

		if (GameCanvas.debugDraw)
			return false;

		switch (key)
		{
		case 0:
		case 2:
			// a quick double press toggles the transformation
			if (key == lastInput && GameCanvas.currentTime - lastInputTime <= 300L && !(isTransformed() ^ (key == 2)))
			{
				toggleTransform();
				return true;
			}
			lastInput = key;
			lastInputTime = GameCanvas.currentTime;
			break;

		case 8:
			// select the next slot that still has uses
			for (int i = 1; i < GameCanvas.gridCells.length; i++)
			{
				int slot = (currentSlot + i) % GameCanvas.gridCells.length;
				if (slotCharges[slot] != 0)
				{
					currentSlot = slot;
					return false;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Fire input counts only when activity is -1 or 3 and debugDraw is off.
	 */
	private static boolean isFirePressed()
	{
		if (!GameCanvas.debugDraw && (GameCanvas.activity == -1 || GameCanvas.activity == 3))
			return GameCanvas.keys[4];
		return false;
	}

	private static boolean isUpPressed()
	{
		if (GameCanvas.debugDraw)
			return false;
		return GameCanvas.keys[0];
	}

	private boolean isThrowing()
	{
		if (state != 22 && state != 23)
			return false;
		return true;
	}

	/**
	 * Crouching is subtype 1 (crouched dims), not a state.
	 */
	final boolean isCrouching()
	{
		if (subtype == 1)
			return true;
		return false;
	}

	/**
	 * Slot 4 uses the fire states 9 and 10 instead of 7 and 8.
	 */
	private static boolean isLobSlot()
	{
		if (currentSlot == 4)
			return true;
		return false;
	}

	final void crouch()
	{
		setSubtype(1);
		setState(3);
	}

	private void standUp()
	{
		setSubtype(0);
		setState(0);
	}

	/**
	 * Scripted walk to a bottom-centre pixel point: a two-point route of five ints per point,
	 * prepared by computeRouteDistances; the player update follows it and ignores input until it
	 * ends.
	 */
	final void moveTo(int x, int y)
	{
		int[][] route = new int[2][5];
		route[0][0] = pos[0];
		route[0][1] = pos[1];
		route[1][0] = x << 16;
		route[1][1] = (y << 16) - dims[4];
		GameCanvas.computeRouteDistances(route);
		speed = 6553600;
		setState(1);
		setPath(route);
	}

	/**
	 * Takes an enemy out of play while held: disabled, flag 4 set and 8 cleared; throwEnemy brings
	 * it back.
	 */
	final void grabEnemy(Actor enemy)
	{
		if (isCrouching())
			standUp();

		speed = 0;
		setState(22);
		thrownActor = enemy;
		enemy.flags |= 4;
		enemy.flags &= ~8;
		thrownActor.setActive(false);
	}

	/**
	 * Releases the held enemy 75 << 16 ahead and 46 << 16 above the player's bottom, moving at 260
	 * << 16 horizontally and slightly downward; weak divides the horizontal speed by 3. Facing
	 * counts as left for angles strictly between 102944 and 308832.
	 */
	private void throwEnemy(boolean weak)
	{
		boolean facingLeft = pos[2] > 102944 && pos[2] < 308832;
		thrownActor.pos[0] = pos[0] + (facingLeft ? -4915200 : 4915200);
		thrownActor.pos[1] = pos[1] + dims[4] - 3014656;
		thrownActor.updateScreenPosition();
		thrownActor.vel[0] = facingLeft ? -17039360 : 17039360;
		thrownActor.vel[1] = 655360;
		if (weak)
			thrownActor.vel[0] /= 3;
		thrownActor.setActive(true);
		thrownActor.setState(1);
		thrownActor = null;
	}

	/**
	 * Transforming is refused (unless flag 0x200) while throwing, crouched, with no energy, in
	 * states 18 or 19, or dead; reverting is always allowed. Either way motion stops and the
	 * player goes airborne in state 15 or 0.
	 */
	final void toggleTransform()
	{
		if ((flags & 0x200) == 0 && !isTransformed() && (isThrowing() || isCrouching() || energy <= 0
				|| !isTransformed() && state == 18 || state == 19 || health <= 0))
			return;

		grounded = false;
		speed = 0;
		vel[0] = 0;
		vel[1] = 0;
		slideSpeed = 0;
		setState(isTransformed() ? 0 : 15);

		// State 15 means the player just transformed: peakY restarts at the current height and the
		// activity is cleared.
		if (state == 15)
		{
			peakY = pos[1];
			GameCanvas.setActivity(-1);
		}

		// Only the switch into the transformed state plays sound 6 and vibrates.
		if (isTransformed())
		{
			GameCanvas.playSound(6);
			GameCanvas.vibrate(1000);
		}
	}

	final boolean isTransformed()
	{
		if (state != 15 && state != 16)
			return false;
		return true;
	}

	/**
	 * Adds uses to a slot, capped at gridCells[slot][3]; slot 0 is left unlimited.
	 */
	static void addSlotCharges(int slot, int amount)
	{
		if (slot == 0)
			return;

		int total;
		if ((total = slotCharges[slot] + amount) < 0)
			slotCharges[slot] = 0;
		slotCharges[slot] = Math.min(total, GameCanvas.gridCells[slot][3]);
	}

	static void stopSlide()
	{
		slideSpeed = 0;
	}

	/**
	 * With followRight true and the object at 500 << 16, a player moving to 490 << 16 is put back
	 * to 500 << 16.
	 */
	static void setFollow(int index, boolean right)
	{
		followX = GameCanvas.objects[index].pos[0];
		followRight = right;
	}

	/**
	 * Integrates velocity into pos. A grounded object at rest gets a small downward velocity
	 * (4587520) so the sweep finds the floor again; otherwise gravity adds 32768000 per 1024 time
	 * units up to 20971520. dims[6] damps both axes on the ground and one eighth of it damps x in
	 * the air. grounded is cleared on each call and only resolveCollisions sets it again, so
	 * callers must run it afterwards.
	 */
	private void applyGravity(int deltaTime)
	{
		if (0 == deltaTime)
			return;

		if (vel[1] == 0 && grounded)
			vel[1] = 4587520;
		else
		{
			// Long math: 32768000 * deltaTime would exceed int range once deltaTime passes 65.
			vel[1] = (int) (vel[1] + (32768000L * deltaTime >> 10));
			if (vel[1] > 20971520)
				vel[1] = 20971520;
		}

		// friction on the ground, drag in the air
		if (grounded)
		{
			GameCanvas.scaleVector(tmpDelta, vel, -dims[6]);
			GameCanvas.addVector(vel, vel, tmpDelta);
			grounded = false;
			peakY = pos[1];
		}
		else
		{
			vel[0] += GameCanvas.fixedMul(vel[0], -dims[6] >> 3);
			// peakY keeps the highest point (smallest y) of the current airborne stretch for fall
			// damage.
			peakY = Math.min(pos[1], peakY);
		}

		pos[0] += vel[0] * deltaTime >> 10;
		pos[1] += vel[1] * deltaTime >> 10;
	}

	/**
	 * The same five jump phases as the player, for enemies in state 6; subtype 5 plays sound 16 on
	 * landing.
	 */
	private void updateJump()
	{
		switch (subState)
		{
		case 0:
			if (stateTime > 100)
			{
				subState = 1;
				return;
			}
			break;

		case 1:
			if (vel[1] >= 0)
			{
				subState = 2;
				stateTime = 0;
				return;
			}
			break;

		case 2:
			if (stateTime > 100)
			{
				subState = 3;
				return;
			}
			break;

		case 3:
			if (grounded)
			{
				switch (subtype)
				{
				case 5:
					GameCanvas.playSound(16);
					break;
				}
				subState = 4;
				stateTime = 0;
				return;
			}
			break;

		case 4:
			if (stateTime > 100)
			{
				setState(0);
				speed = 0;
			}
			break;
		}
	}

	/**
	 * Horizontal facing only: 0 when the target is at larger x, else 205888.
	 */
	private void faceTowards(Actor target)
	{
		pos[2] = target.pos[0] > pos[0] ? 0 : 205888;
	}

	/**
	 * Close attack: projectile tuning[1] aimed at the target's centre, then the tuning[6] delay
	 * and attack state 1.
	 */
	private void attackTarget(Actor target)
	{
		faceTowards(target);
		GameCanvas.spawnProjectile(tuning[1], pos[0], pos[1], GameCanvas.angleOf(target.pos[0] - pos[0], target.pos[1] - pos[1]), serial);

		switch (subtype)
		{
		case 4:
			GameCanvas.spawnEffect(8, pos, null);
			break;

		case 5:
			GameCanvas.playSound(14);
			break;
		}

		timer = tuning[6];
		setState(1);
	}

	/**
	 * Ranged attack, skipped when tuning[3] is -1. A projectile whose entry [7] is 0 needs the
	 * target's centre within two of its half-heights of the muzzle height; otherwise only targets
	 * more than one half-height above the muzzle are skipped.
	 */
	private void shootAt(Actor target)
	{
		if (tuning[3] == -1)
			return;

		faceTowards(target);

		// only shoot when the target is at a reachable height
		int dy = pos[1] + tuning[5] - target.pos[1];
		if (GameCanvas.projectiles[tuning[3]][7] == 0)
		{
			if (Math.abs(dy) > target.dims[4] << 1)
				return;
		}
		else if (dy > target.dims[4])
			return;

		// The muzzle x offset mirrors with the facing.
		int offsetX = pos[2] == 0 ? tuning[4] : -tuning[4];
		int x = pos[0] + offsetX;
		int y = pos[1] + tuning[5];
		GameCanvas.spawnProjectile(tuning[3], x, y, pos[2], serial);

		switch (subtype)
		{
		case 3:
			shots--;
			GameCanvas.playSound(19);
			break;

		case 5:
			GameCanvas.spawnEffectAt(10, x, y, 0, this);
			GameCanvas.playSound(15);
			break;
		}

		timer = tuning[6];
		setState(2);
	}

	/**
	 * Seen within half of tuning[2] regardless of facing; farther away the player must be in front
	 * and traceSegment must find nothing in between.
	 */
	private boolean canSeePlayer()
	{
		Actor player = GameCanvas.player;
		if (distanceTo(player) < tuning[2] >> 1)
			return true;

		// player is behind
		if ((pos[2] == 0) ^ (pos[0] < player.pos[0]))
			return false;

		// line of sight is blocked
		if (GameCanvas.traceSegment(pos, player.pos, null))
			return false;

		return true;
	}

	/**
	 * Two steps for objects with flag 0x20: leaving the ground sets 0x40, and the next landing
	 * deals full health as damage and spawns effect -1.
	 */
	private void checkFallDeath()
	{
		if (0 != (flags & 0x40))
		{
			if (grounded)
			{
				damage(health, -1);
				GameCanvas.spawnEffect(-1, pos, null);
				return;
			}
		}
		else if (!grounded)
			flags |= 0x40;
	}

	/**
	 * Dying objects keep physics. Once the animation ends stateTime is clamped to its last tick so
	 * drawAnim holds the final frame while timer counts down, and the object is disabled when
	 * timer drops below 0.
	 */
	private void updateDying(int deltaTime)
	{
		savePrevPos();
		applyGravity(deltaTime);
		resolveCollisions();
		updateScreenPosition();

		// hold the last frame, then disappear
		short duration = GameCanvas.animSpeeds[dims[1] + state];
		if (stateTime >= duration)
		{
			stateTime = duration - 1;
			timer -= deltaTime;
			if (timer < 0)
				setActive(false);
		}
	}

	/**
	 * timer 2000 is the hold after the dying animation.
	 */
	private void startDying()
	{
		timer = 2000;
		setState(4);

		switch (subtype)
		{
		case 5:
			GameCanvas.playSound(17);
			break;
		}
	}

	/**
	 * subState 3 makes type 6 watch first; chasing starts in state 5.
	 */
	final void setChase(boolean chase)
	{
		this.chase = chase;
		subState = 3;
		setState(this.chase ? 5 : 0);
	}

	/**
	 * Uses timer as the x value (type 8 stores one in initialize) and pos[1] as y; true when that
	 * point is within the player's half extents.
	 */
	final boolean isTouchingPlayer()
	{
		Actor player = GameCanvas.player;
		int x = timer;
		int y = pos[1];
		if (Math.abs(x - player.pos[0]) < player.dims[3] && Math.abs(y - player.pos[1]) < player.dims[4])
			return true;
		return false;
	}

	/**
	 * Puts a thrown enemy in flight: flag 4 set, 8 cleared, state 1 at speed 6553600.
	 */
	final void launch()
	{
		flags |= 4;
		flags &= ~8;
		grounded = false;
		speed = 6553600;
		setState(1);
	}

	/**
	 * True within the player's half-width plus 1.5 of this object's half-width, by square
	 * distance.
	 */
	final boolean isPlayerNear()
	{
		if (distanceTo(GameCanvas.player) < GameCanvas.player.dims[3] + dims[3] * 3 / 2)
			return true;
		return false;
	}

	/**
	 * Sweeps from lastPos to pos and corrects pos. Returns 0 when the move was free or this object
	 * shoved what it hit, otherwise collisionResult (1 level, 2 object). With flag 0x1000 it keeps
	 * its full move and shifts any object hit. Otherwise it may be carried sideways by a 0x1000
	 * object moving at direction 0 or between 0 and 205888, or push a 0x8000 object while walking;
	 * then pos restarts from the last free point and slides along one axis.
	 */
	final int resolveCollisions()
	{
		int travelled = sweep(lastPos, pos, tmpDelta);
		// Read before the result is checked; used only when collisionResult is 2.
		Actor collided = GameCanvas.objects[collidedSerial];

		if (travelled <= 0)
			return 0;

		if ((flags & 0x1000) != 0)
		{
			// this object pushes whatever it runs into
			if (collisionResult == 2)
			{
				int dy = lastPos[1] - pos[1];
				int dx = lastPos[0] - pos[0];
				// Each hit object is shifted by this object's move and the sweep repeats until
				// nothing is hit; a shifted player is also stopped and may leave its activity.
				while (collisionResult == 2)
				{
					collided.savePrevPos();
					collided.pos[0] -= dx;
					collided.pos[1] -= dy;

					pushed:
					switch (collided.type)
					{
					case 0:
						if (collided.isCrouching())
							collided.setState(3);
						else if (collided.state != 7)
							collided.setState(0);
						collided.speed = 0;

						if (GameCanvas.activity != -1)
						{
							switch (GameCanvas.activity)
							{
							case 2:
								// Activity 2 turns the player around.
								collided.pos[2] = collided.pos[2] == 0 ? 205888 : 0;
								break;

							case 3:
								break;

							default:
								GameCanvas.setActivity(-1);
								break pushed;
							}
							GameCanvas.setActivity(-1);
						}
						break;
					}

					sweep(lastPos, pos, tmpDelta);
					collided = GameCanvas.objects[collidedSerial];
				}
				return 0;
			}

			if (collisionResult == 1)
				return 0;
		}
		else if ((collided.flags & 0x1000) != 0 && collisionResult == 2)
		{
			// carried along by a moving object
			if (GameCanvas.isAngleBetween(collided.pos[2], 0, 205888) || collided.pos[2] == 0)
				pos[0] -= collided.lastPos[0] - collided.pos[0];
		}
		else if ((flags & 0x4000) != 0 && collisionResult == 2 && (collided.flags & 0x8000) != 0)
		{
			// push a movable object
			collided.savePrevPos();
			// The walker's x step moves the object; if its own sweep lets it go the whole way,
			// flag 0x10000 marks a successful push, and it ends at its last free point.
			collided.pos[0] -= lastPos[0] - pos[0];
			collided.sweep(collided.lastPos, collided.pos, tmpPoint);
			if (collided.pos[0] == tmpPoint[0])
				flags |= 0x10000;
			collided.pos[0] = tmpPoint[0];
		}
		else
			flags &= ~0x10000;

		// slide along the obstacle in the axis directions
		int oldY = pos[1];
		// tmpOffset is the blocked part of the move and pos restarts at the last free point in
		// tmpDelta. Each axis direction with a positive component is swept separately; the one
		// leaving the least distance unmoved wins, and a fully free axis ends the search.
		GameCanvas.subVector(tmpOffset, pos, tmpDelta);
		GameCanvas.copyVector(pos, tmpDelta);

		int best = Integer.MAX_VALUE;
		for (int i = 0; i < DIRS.length; i++)
		{
			int along;
			if ((along = GameCanvas.dotProduct(DIRS[i], tmpOffset)) > 0)
			{
				GameCanvas.scaleVector(tmpScaled, DIRS[i], along);
				GameCanvas.addVector(tmpProjA, tmpDelta, tmpScaled);
				int blocked;
				if ((blocked = sweep(tmpDelta, tmpProjA, tmpScaled)) < along && blocked < best)
				{
					GameCanvas.copyVector(pos, tmpScaled);
					best = blocked;
					if (0 == blocked)
						break;
				}
			}
		}

		// A final y different from the intended one means vertical motion was blocked: an intended
		// y below the result (larger y) is a landing, otherwise a ceiling; either way vertical
		// velocity is zeroed.
		if (oldY != pos[1])
		{
			boolean landed = oldY > pos[1];
			vel[1] = 0;
			grounded = landed;

			// fall damage for the player
			if (0 == type && grounded)
			{
				// Falls of more than 8519680 (130 << 16) below peakY hurt: the excess is turned
				// into an integer damage amount, with a 1000 vibration.
				int fallHeight = pos[1] - peakY;
				peakY = pos[1];
				if (fallHeight > 8519680)
				{
					int fallDamage = GameCanvas.fixedToInt(GameCanvas.fixedMul(fallHeight - 8519680, 65536));
					GameCanvas.vibrate(1000);
					damage(fallDamage, -1);
				}
			}
		}

		return collisionResult;
	}

	// move from one point toward another in steps until something is hit;
	// returns the distance that could not be travelled
	private int sweep(int[] from, int[] to, int[] reached)
	{
		// Samples the line once per tile length with the coarse step; a hit backs up one coarse
		// step and rescans at four samples per tile. A move of 2.5 tiles gives steps 12 and
		// samples 4, 8, 12; a first hit at 8 rescans 5, 6, 7, and a hit at 6 returns length - 5 *
		// length / 12, the 7/12 not covered. Type 18 samples once per tile and stops at its first
		// hit. reached ends at the last free sample.
		if (from[0] == to[0] && from[1] == to[1])
			return 0;

		int length = GameCanvas.distance(from[0] - to[0], from[1] - to[1]);
		int step = type == 18 ? 1 : 4;
		int tileSize = Math.min(GameCanvas.tileWidth, GameCanvas.tileHeight);
		int steps = (length + tileSize - 1) / tileSize * step;

		if (null != reached)
			GameCanvas.copyVector(reached, from);

		for (int i = step; i <= steps; i += step)
		{
			GameCanvas.lerpVector(tmpProjB, from, to, 0, steps, i);
			collisionResult = 0;

			if (GameCanvas.hitsBox(tmpProjB[0], tmpProjB[1], dims[3], dims[4]))
				collisionResult = 1;

			flags |= 0x80000000;
			// Objects with flags 0x1000 or 0x8000 search with 0 instead of 8 and add 8192 to the
			// last argument.
			Actor hit = GameCanvas.findObjectAt(tmpProjB[0], tmpProjB[1], dims[3], dims[4],
					(flags & 0x9000) != 0 ? 0 : 8, 0x80020003 | ((flags & 0x9000) != 0 ? 8192 : 0));
			flags &= 0x7fffffff;

			if (null != hit)
			{
				collidedSerial = hit.serial;
				collisionResult = 2;
				if (trackingEnabled)
					spotted = true;
			}

			if (0 != collisionResult)
			{
				if (step == 1)
					return length - (i - 1) * length / steps;

				// step back and continue with fine steps
				i -= step;
				step = 1;
			}
			else if (null != reached)
				GameCanvas.copyVector(reached, tmpProjB);
		}
		return 0;
	}

	/**
	 * Starts a boss scene. For subtype 34 it scans objects from index 1: a type 27 becomes the
	 * guardian (the last one wins), type 30 objects fill drones, and type 29 objects split into
	 * the partner (same group) and otherSpawns. There must be at most group type 30 objects and
	 * exactly one type 29 object sharing the group, or the arrays do not fit.
	 */
	final void activateScene()
	{
		setActive(true);
		sceneActive = true;

		switch (subtype)
		{
		case 21:
			return;

		case 34:
		{
			Actor[] objects = GameCanvas.objects;
			drones = new Actor[group];
			otherSpawns = new Actor[GameCanvas.countObjectsByType(29) - 1];
			int droneIndex = 0;
			int otherIndex = 0;
			for (int i = 1; i < objects.length; i++)
			{
				if (objects[i].type == 27)
					guardian = objects[i];

				if (objects[i].type == 30)
					drones[droneIndex++] = objects[i];

				if (objects[i].type == 29)
				{
					if (objects[i].group == group)
						partner = objects[i];
					else
						otherSpawns[otherIndex++] = objects[i];
				}
			}
			break;
		}
		}
	}

	/**
	 * While the spawner waits in state 0, its health reads as the base's health.
	 */
	final int getHealth()
	{
		switch (subtype)
		{
		case 34:
			if (0 == state)
				return base.health;
			return health;

		default:
			return health;
		}
	}

	final int getMaxHealth()
	{
		switch (subtype)
		{
		case 34:
			if (0 == state)
				return base.dims[2];
			return dims[2];

		default:
			return dims[2];
		}
	}

	/**
	 * Boss 21 movement and attacks. In state 0 checks run in order, later ones overriding the
	 * state: a player above starts a climb route (mode 0), a horizontal gap of 40 << 16 starts
	 * walking, relation 4 jumps. Walking stops once close or off the player's level. When waiting
	 * it only moves; otherwise, idle within 40 << 16 it fires close projectile 15 and waits 600,
	 * or within attackRange plus half-width calls fireBossShot unless relation is 3.
	 */
	private void updateBossAi(int deltaTime, boolean waiting)
	{
		Actor player = GameCanvas.player;
		if (0 != (player.flags & 2))
			return;

		int dist = distanceTo(player);
		int dx = Math.abs(pos[0] - player.pos[0]);
		int dy = Math.abs(pos[1] - player.pos[1]);
		int relation = getPlayerRelation();

		switch (state)
		{
		case 0:
			faceTowards(player);
			if (relation == 2)
			{
				speed = 6553600;
				buildAttackPath(0, player);
				setState(7);
			}
			if (dx >= 2621440)
			{
				speed = 5242880;
				setState(5);
			}
			if (relation == 4)
			{
				vel[1] = -17039360;
				vel[0] = pos[0] - player.pos[0] > 0 ? -5242880 : 5242880;
				grounded = false;
				setState(6);
				subState = 0;
			}
			break;

		case 5:
			faceTowards(player);
			if (dx > 2621440 && dy < dims[4])
				break;
			speed = 0;
			setState(0);
			break;
		}

		moveForward(deltaTime);
		updateScreenPosition();

		if (waiting)
			return;

		switch (state)
		{
		case 0:
			if (dist < 2621440)
			{
				faceTowards(player);
				GameCanvas.spawnProjectile(15, pos[0], pos[1], GameCanvas.angleOf(player.pos[0] - pos[0], player.pos[1] - pos[1]), serial);
				GameCanvas.playSound(13);
				timer = 600;
				setState(1);
				return;
			}
			if (dist < attackRange + dims[3] && relation != 3)
				fireBossShot(GameCanvas.player);
			break;
		}
	}

	/**
	 * Fires projectile 13 from 20 << 16 above the centre and 10 << 16 ahead, only if the target's
	 * centre is within two of its half-heights of that height; sets timer 1500 and state 2, or 8
	 * while on a route.
	 */
	private void fireBossShot(Actor target)
	{
		faceTowards(target);

		if (Math.abs(pos[1] - 1310720 - target.pos[1]) > target.dims[4] << 1)
			return;

		GameCanvas.spawnProjectile(13, pos[0] + (pos[2] == 0 ? 655360 : -655360), pos[1] - 1310720, pos[2], serial);
		GameCanvas.playSound(29);
		timer = 1500;
		setState(path == null ? 2 : 8);
	}

	// classify where the player is relative to this object
	private int getPlayerRelation()
	{
		// Codes: 0 player behind, 2 player higher by more than its half-height, 5 player more than
		// a half-height below and grounded while this boss is in state 7, 4 both grounded and
		// either level with the player in state 18 or 19 beyond alertRange or more than two
		// half-heights apart, 1 any other case with the player not in 18 or 19, and 3 otherwise.
		Actor player = GameCanvas.player;

		// player is behind
		if ((pos[2] == 0) ^ (pos[0] < player.pos[0]))
			return 0;

		// player is above
		if (player.pos[1] - pos[1] < -player.dims[4])
			return 2;

		if (player.pos[1] - pos[1] > player.dims[4] && player.grounded && state == 7)
			return 5;

		if (Math.abs(player.pos[1] - pos[1]) < player.dims[4] && grounded && player.grounded
				&& (player.state == 18 || player.state == 19) && Math.abs(player.pos[0] - pos[0]) > alertRange
				|| grounded && player.grounded && Math.abs(player.pos[1] - pos[1]) > player.dims[4] << 1)
			return 4;

		if (player.state != 18 && player.state != 19)
			return 1;

		return 3;
	}

	/**
	 * Builds and starts a route from the current position. Mode 0 climbs: first straight up to 5
	 * << 16 above the target's raised height if clear, else across to its x, ending 40 << 16 to
	 * this side of the target at that height or on the target itself. Mode 1 ends at its own
	 * position. Mode 2 moves vertically out of the target's height. Mode 3 drops to the floor
	 * below.
	 */
	private void buildAttackPath(int mode, Actor target)
	{
		attackMode = mode;

		int[][] route = new int[mode == 0 ? 3 : 2][5];
		route[0][0] = pos[0];
		route[0][1] = pos[1];

		// Twice the difference of the half-heights: 16 << 16 and 24 << 16 give 16 << 16.
		int heightGap = Math.abs(target.dims[4] - dims[4]) << 1;
		boolean clearAbove = !GameCanvas.hitsBox(pos[0], target.pos[1] - heightGap - 327680, dims[3], dims[4]);

		switch (mode)
		{
		case 0:
			for (int i = 1; i < route.length - 1; i++)
			{
				if (clearAbove)
				{
					route[i][0] = pos[0];
					route[i][1] = target.pos[1] - heightGap - 327680;
				}
				else
				{
					route[i][1] = pos[1];
					route[i][0] = target.pos[0];
				}
			}
			break;
		}

		// last point of the route
		switch (mode)
		{
		case 0:
			if (clearAbove)
			{
				route[route.length - 1][0] = target.pos[0] + (pos[0] > target.pos[0] ? 2621440 : -2621440);
				route[route.length - 1][1] = target.pos[1] - heightGap - 327680;
				break;
			}
			route[route.length - 1][0] = target.pos[0];
			route[route.length - 1][1] = target.pos[1];
			break;

		case 1:
			route[route.length - 1][0] = pos[0];
			route[route.length - 1][1] = pos[1];
			break;

		// Starts straight up by heightGap; if that still lies within two target half-heights of
		// the target, it tries two own half-heights further up, then down, probing one more
		// half-height beyond each, and otherwise stays at its own height.
		case 2:
		{
			int shift = dims[4] << 1;
			int probe = shift + dims[4];
			route[route.length - 1][0] = pos[0];
			route[route.length - 1][1] = pos[1] - heightGap;
			if (Math.abs(route[route.length - 1][1] - target.pos[1]) < target.dims[4] << 1)
			{
				if (!GameCanvas.hitsBox(route[route.length - 1][0], route[route.length - 1][1] - probe, dims[3], dims[4]))
				{
					route[route.length - 1][1] -= shift;
					break;
				}
				if (!GameCanvas.hitsBox(route[route.length - 1][0], route[route.length - 1][1] + probe, dims[3], dims[4]))
				{
					route[route.length - 1][1] += shift;
					break;
				}
				route[route.length - 1][1] = pos[1];
			}
			break;
		}

		case 3:
		{
			route[route.length - 1][0] = pos[0];
			route[route.length - 1][1] = pos[1] + 327680000;

			// drop straight down to the floor below
			int[] floor = new int[5];
			// Traces 5000 << 16 straight down; the hit point is snapped to a tile row boundary and
			// the route ends one half-height above it, standing on the floor.
			GameCanvas.traceSegment(pos, route[route.length - 1], floor);
			floor[1] = floor[1] / GameCanvas.tileHeight * GameCanvas.tileHeight;
			route[route.length - 1][1] = floor[1] - dims[4];
			break;
		}
		}

		GameCanvas.computeRouteDistances(route);
		setPath(route);
	}

	// is the player close and facing this object?
	final boolean isPlayerFacing()
	{
		// Needs the player within the summed half-widths, the player's top (centre minus
		// half-height) within this object's half-height of its centre, and the player's direction
		// within 102944 of 0 for subtype 10 or 205888 for subtype 11.
		Actor player = GameCanvas.player;
		if (Math.abs(player.pos[0] - pos[0]) > player.dims[3] + dims[3])
			return false;
		if (Math.abs(player.pos[1] - player.dims[4] - pos[1]) > dims[4])
			return false;

		int angleToCheck = 0;

		switch (subtype)
		{
		case 10:
			angleToCheck = 0;
			break;
		case 11:
			angleToCheck = 205888;
			break;
		}

		if (GameCanvas.angleDiff(GameCanvas.player.pos[2], angleToCheck) < 102944)
			return true;

		return false;
	}

	/**
	 * Same reach as isPlayerNear, only while the player is grounded.
	 */
	final boolean isPlayerNearGrounded()
	{
		Actor player = GameCanvas.player;
		if (!player.grounded)
			return false;
		if (distanceTo(GameCanvas.player) < GameCanvas.player.dims[3] + dims[3] * 3 / 2)
			return true;
		return false;
	}

	static boolean isPlayerBusy()
	{
		Actor player = GameCanvas.player;
		if (player.state != 14 && player.state != 2)
			return false;
		return true;
	}

	final boolean isPlayerNearIdle()
	{
		if (distanceTo(GameCanvas.player) < GameCanvas.player.dims[3] + dims[3] * 3 / 2 && state == 0)
			return true;
		return false;
	}

	/**
	 * Usable once: timer counts uses and must be 0, the object must be idle, a spare in stock and
	 * the player within the summed half-widths.
	 */
	final boolean canUseSpare()
	{
		if (distanceTo(GameCanvas.player) < GameCanvas.player.dims[3] + dims[3] &&
				state == 0 &&
				timer == 0 &&
				spareCount > 0)
			return true;
		return false;
	}

	/**
	 * Consumes a spare, switches to state 1 (drawn as frame 1), enables objects[group], loads the
	 * next repair dialog in turn and counts stats[1].
	 */
	final void useSpare()
	{
		timer++;
		state = 1;
		GameCanvas.playSound(23);
		spareCount--;

		GameCanvas.objects[group].setActive(true);

		GameCanvas.loadEntries(repairDialogs[cycleIndex]);
		cycleIndex = (cycleIndex + 1) % repairDialogs.length;

		GameCanvas.stats[1]++;
	}

	/**
	 * up starts raising in state 1 from timer 0 with sound 10; otherwise it sinks back in state 0
	 * from the current timer. update moves it while rising is true.
	 */
	final void startRising(boolean up)
	{
		if (up)
		{
			state = 1;
			timer = 0;
			GameCanvas.playSound(10);
		}
		else
		{
			state = 0;
		}

		rising = true;
	}
}
