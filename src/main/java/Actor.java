/*
 * Models one game entity taken from and returned to Game's unit pools: a car, the player on foot,
 * a pedestrian, a pickup, a wreck or a corpse, chosen by the state byte data[0]. Positions and
 * velocities are fixed point at 256 units per pixel. update() advances it one step by switching on
 * that state, steering with drive(), accelerate/decelerate and the road and walk node helpers,
 * then moving with integrate(). integrate() calls updateHitSlots() and then collideMap() and
 * collideActors(), which read the static slot, extent, lastX/lastY and collider fields the
 * previous call left behind, so these must run back to back for one actor. onEvent() takes a code
 * whose low byte is the event and whose second byte is an amount such as damage, and routes it by
 * state; render() paints the sprite and its overlays.
 */
import javax.microedition.lcdui.Graphics;

final class Actor
{
	/**
	 * Position in fixed point: spawn stores x << 8, so 256 units make one pixel, and render shifts
	 * right by 8 to get screen pixels.
	 */
	int	posX, posY;
	/**
	 * Velocity in the same units; move() adds velX << 7 >> 8, which is half of it, each time it
	 * runs.
	 */
	int	velX, velY;
	/**
	 * Bit set read throughout; the low two bits pick the sprite family in updateSprite (0 by
	 * data[11], 1 pedestrian with 11 frames per quarter, 2 player walker with 36, 3 car), and
	 * 0x200000 is set by collisions in collideMap and collideActors.
	 */
	int	flags;
	/**
	 * Packed value whose upper half is a block index; integrate() resets it to -1 once the actor
	 * is in another block, unless flag 0x800 is set, and a pickup with zone -1 can expire.
	 */
	int	zone;
	int	routeId;
	int	speed;
	/**
	 * Per-actor bytes: [0] state, [1] facing 0..15, [2] route or script id, [3] turn sign or
	 * weapon type, [4]/[5] node and its block or pattern, [6]/[7] AI mode and the mode before it,
	 * [8] carried pickup type, [9]/[10] sorted-list slot and list, [11] variant, [12] overlay
	 * frame, [14] wanted facing, [15] script offset, [16] gear.
	 */
	final byte[] data;
	/**
	 * Angle kept in 0..65535 by drive(); the facing is derived from heading >> 8, and the turn
	 * helpers set heading = (256 - facing * 16) << 8 so both stay in step.
	 */
	int	heading;
	/**
	 * Both grow by 128 on each update(); states reset them separately, ticks pacing decisions and
	 * elapsed timing shots, turns and the burn before an explosion.
	 */
	int	ticks, elapsed;
	int	targetX, targetY;
	/**
	 * Turning point for route cars, -1 when none; walking modes reuse waypointX as a pause length
	 * and waypointY as a tick counter, and a driven car uses waypointY as a timer.
	 */
	private int	waypointX, waypointY;
	private Actor	target;
	/**
	 * Links of the actor chain walked by collideActors and checkBlocked.
	 */
	Actor prev, next;
	short	life, maxLife;
	short	offsetX, offsetY;
	short	width, height;
	private short	accel;
	short	maxSpeed;
	short	power;
	/**
	 * Row 0 when flags has 0x8000 or 0x20, row 1 for variant 0, row 2 otherwise; throttle reads
	 * column gear + 1, so column 0 belongs to reverse.
	 */
	static short[][] speedTable;
	static short[][] accelTable;
	/**
	 * Copy of the player's life, taken on each drive() call of the player.
	 */
	static short savedLife = 0;
	int drift;
	/**
	 * Input state shared by all actors: boosting lets throttle shift up and blocks the automatic
	 * downshift, braking or boosting keeps a slow player car from being stopped, limitTurn caps
	 * the per-step turn at 16.
	 */
	static boolean boosting, limitTurn, offscreen, braking;
	/**
	 * -1 when idle; from 0 upwards a driven car moves along the fixed angle 128 - 16 * spinIndex
	 * until a collision ends it.
	 */
	private static byte	spinIndex = -1;
	/**
	 * Set just before a destroyed car ejects its driver, so the walker is put on the car instead
	 * of searching for a free spot; cleared in startDying and on the player's death.
	 */
	private boolean	exitInPlace = false;
	private AnimationPlayer animation;
	/**
	 * Sixteen x,y pixel pairs, one per facing, added to the car's screen position to place the
	 * muzzle flash.
	 */
	private static byte[] flashOffsets = {8, -9, 4, -12, 0, 0, -3, -11, -6, -10, -9, -7, 0, 0, -8, -4, -8, 0, -6, 1, 0, 0, 3, 2, 7, 2, 8, -1, 0, 0, 8, -5};
	/**
	 * Rows of four direction offsets; (order << 2) + j is the j-th choice of row order when a
	 * walker or car picks its exit at a junction.
	 */
	public static int[] turnOrder;
	/**
	 * An x,y step pair per facing, read at facing << 1; applyVelocity scales it by speed / 200.
	 */
	public static short[] directions;
	public static short[] sideDirections;

	public Actor()
	{
		// Animation and data exist before reset() because reset writes into data and clears the
		// animation's frame set.
		this.animation = new AnimationPlayer();
		data = new byte[18];
		reset();
	}

	/**
	 * Places a car or scripted walker: 8.8 position, full life, route id in data[2]; it is then
	 * registered in sorted list 1 and given its speed limit and acceleration.
	 */
	public final void spawn(byte state, int x, int y, SpriteSheet frameset, int mode, byte list, int flags, int speed, int accel, int life, int routeId)
	{
		this.data[0] = state;
		this.maxLife = (short)life;
		this.posX = x << 8;
		this.posY = y << 8;
		this.flags = flags;
		this.life = this.maxLife;
		this.data[2] = (byte)routeId;
		// A walker (low bits 1) starts its script at -1 so the first nextScriptStep lands on
		// offset 0; a car with a route starts at route entry 0.
		if ((flags & 3) == 1)
		{
			this.data[15] = -1;
		}
		else if (this.data[2] >= 0)
		{
			this.data[15] = 0;
		}
		this.data[11] = (byte)mode;
		setSprite(frameset);
		// Registration returns a slot id kept in data[9]; data[10] keeps the list it was
		// registered in so removeSorted can find it again.
		this.data[9] = Game.insertSorted((byte)1, this);
		this.data[10] = 1;
		if ((this.flags & 3) == 3)
		{
			// For cars the base animation is twelve frames per variant, or the block at 24 with
			// flag 0x20, the same layout as updateSprite's car case; the box is measured from it
			// at once.
			int index = this.data[11] * 12;
			if ((this.flags & 0x20) != 0)
				index += 24;
			this.animation.setAnimation(index);
			updateBox();
			this.data[12] = -1;
		}
		this.maxSpeed = (short)speed;
		this.accel = (short)accel;
		updateSprite();
	}

	/**
	 * Places an actor with no life (-1) and no route in the given sorted list.
	 */
	public final void spawnBasic(byte state, int x, int y, SpriteSheet frameset, int mode, byte list, int flags)
	{
		this.data[0] = state;
		this.maxLife = -1;
		this.posX = x << 8;
		this.posY = y << 8;
		this.flags = flags;
		this.life = -1;
		this.data[2] = -1;
		this.data[11] = (byte)mode;
		setSprite(frameset);
		// A null frameset leaves the actor unregistered, so data[9] stays 0 and reset() skips
		// removeSorted.
		if (frameset != null)
		{
			this.data[9] = Game.insertSorted(list, this);
			this.data[10] = list;
			updateSprite();
		}
	}

	/**
	 * Copies motion and health but not the data bytes beyond the facing, so the receiver keeps its
	 * own state, list slot and variant.
	 */
	private void copyTo(Actor actor)
	{
		actor.posX = this.posX;
		actor.posY = this.posY;
		actor.velX = this.velX;
		actor.velY = this.velY;
		actor.data[1] = this.data[1];
		actor.speed = this.speed;
		actor.flags = this.flags;
		actor.life = this.life;
		actor.maxLife = this.maxLife;
		actor.heading = this.heading;
	}

	/**
	 * Returns every field to idle values; the sorted-list entry is removed while data[9] and
	 * data[10] still say where it is.
	 */
	public final void reset()
	{
		this.data[0] = 0;
		this.posX = 0;
		this.posY = 0;
		this.zone = -1;
		this.routeId = -1;
		this.data[4] = -1;
		this.data[11] = 0;
		this.animation.setFrameSet(null);
		if (this.data[9] > 0)
			Game.removeSorted(this.data[10], this.data[9]);
		this.data[9] = 0;
		this.data[10] = -1;
		this.width = 1;
		this.height = 1;
		this.flags = 0;
		this.maxSpeed = 0;
		this.accel = 0;
		this.data[2] = -1;
		this.data[15] = -1;
		this.prev = null;
		this.next = null;
		this.velX = 0;
		this.velY = 0;
		this.data[1] = 0;
		this.speed = 0;
		this.ticks = 0;
		this.data[6] = 0;
		this.target = null;
		this.data[3] = -1;
		this.waypointX = -1;
		this.waypointY = -1;
		this.data[8] = -1;
		this.data[12] = -1;
		this.data[16] = 0;
		this.drift = 0;
		this.heading = 0;
	}

	private void setSprite(SpriteSheet frameset)
	{
		// The animation gets the 8.8 position here; render later overwrites x and y with screen
		// pixels.
		this.animation.setFrameSet(frameset);
		this.animation.x = this.posX;
		this.animation.y = this.posY;
	}

	/**
	 * Changes data[16] (gear: -1 reverse, 0 neutral, up to 5) and speed; acl is the current
	 * column's acceleration doubled by << 7 >> 6, brk column 2's doubled.
	 */
	public final void throttle(int dir)
	{
		// oldGear is the table column of the gear before this call.
		int oldGear = this.data[16] + 1;
		// From neutral the gear jumps to the direction pressed: 1 forward or -1 reverse.
		if (this.data[16] == 0)
			this.data[16] = (byte)dir;
		int oldSpeed = this.speed;
		int acl = gearAccel(oldGear, flags, this.data[11]) << 7 >> 6;
		int brk = gearAccel(2, flags, this.data[11]) << 7 >> 6;
		if (dir > 0)
		{
			// Forward while reversing brakes eight times brk per call until speed reaches the
			// neutral column, then drops to neutral.
			if (this.data[16] == -1)
			{
				this.speed += brk << 3;
				if (this.speed >= gearSpeed(oldGear + 1, flags, this.data[11]))
				{
					this.speed = gearSpeed(oldGear + 1, flags, this.data[11]);
					this.data[16] = 0;
				}
			}
			else
			{
				this.speed += acl;
				if (this.speed >= gearSpeed(oldGear, flags, this.data[11]))
				{
					// At the column's top speed the gear rises only while boosting and below 5;
					// otherwise speed is held at the limit.
					if (this.data[16] < 5 && boosting)
						this.data[16]++;
					else
						this.speed = gearSpeed(oldGear, flags, this.data[11]);
				}
			}
		}
		else if (dir < 0)
		{
			if (this.data[16] == -1)
			{
				this.speed += acl;
				if (this.speed <= gearSpeed(oldGear, flags, this.data[11]))
					this.speed = gearSpeed(oldGear, flags, this.data[11]);
			}
			else
			{
				// Back while moving forward brakes at twice brk and drops one gear each time speed
				// falls to the column below.
				this.speed -= brk * 2;
				if (oldGear >= 1 && this.speed <= gearSpeed(oldGear - 1, flags, this.data[11]))
				{
					this.speed = gearSpeed(oldGear - 1, flags, this.data[11]);
					this.data[16]--;
				}
			}
		}
		// Bit 2 of renderFlags asks for a redraw of the speed display when the gear or speed changed.
		if (this.data[16] + 1 != oldGear || oldSpeed != this.speed)
			Game.renderFlags |= 2;
	}

	/**
	 * dir 0 clears drift; otherwise adds a turn impulse, with speed scaled up only for the sum so
	 * slow cars turn harder: speed 1000 below column 2 counts as 1500, drift gains 1500 * 128 / 55
	 * = 3490 and, now past 1500 / 4, grows no more.
	 */
	public final void steer(int dir)
	{
		if (dir == 0)
		{
			this.drift = 0;
			return;
		}
		int oldSpeed = this.speed;
		if (this.speed < 0)
		{
			this.speed *= 17;
			this.speed /= 10;
		}
		else if (this.speed < gearSpeed(2, flags, this.data[11]))
		{
			this.speed *= 3;
			this.speed /= 2;
		}
		else if (this.speed < gearSpeed(3, flags, this.data[11]))
		{
			this.speed *= 5;
			this.speed /= 4;
		}
		if (Math.abs(this.drift) < Math.abs(this.speed / 4))
		{
			if (dir > 0)
				this.drift += (this.speed << 7) / 55;
			else
				this.drift -= (this.speed << 7) / 55;
		}
		this.speed = oldSpeed;
	}

	/**
	 * Physics for cars: speed becomes a forward force along the facing that feeds velocity, drift
	 * turns the heading, sideways slide is cut by grip and drawn as skid marks, friction slows,
	 * and the facing is recomputed from heading; integrate() does the moving and colliding.
	 */
	private void drive()
	{
		// A max life of 32000 keeps life refilled every step.
		if (this.maxLife == 32000)
			this.life = 32000;
		if (this == Game.player)
			savedLife = this.life;
		if (this.data[0] == 3 && spinIndex >= 0)
		{
			this.velX = (this.speed << 1) * ResourceArchive.sin(128 - 16 * spinIndex) / 200;
			this.velY = (this.speed << 1) * ResourceArchive.cos(128 - 16 * spinIndex) / 200;
			this.flags &= ~0x200000;
			integrate();
			if ((this.flags & 0x200000) != 0)
			{
				this.speed = 0;
				this.data[16] = 0;
				Game.renderFlags |= 2;
				spinIndex = -1;
			}
			return;
		}
		int forceX = 0, forceY = 0;
		if (this.speed != 0)
		{
			// The force follows facing data[1], angle 256 - 16 * facing in table units, scaled by
			// speed / 200.
			forceX = this.speed * ResourceArchive.sin(256 - 16 * this.data[1]) / 200;
			forceY = this.speed * ResourceArchive.cos(256 - 16 * this.data[1]) / 200;
			int appliedX = forceX;
			int appliedY = forceY;
			if ((this.flags & 0x400000) != 0)
			{
				appliedX = forceX / 4;
				appliedY = forceY / 4;
			}
			// An axis gains velocity only while the force opposes it or is at least as large with
			// the same sign, so it never overshoots the force; velX 0 passes the first test and
			// never reaches the division.
			if ((appliedX * this.velX <= 0) || (appliedX / this.velX > 0))
				this.velX += (appliedX << 7) / 1000;
			if ((appliedY * this.velY <= 0) || (appliedY / this.velY > 0))
				this.velY += (appliedY << 7) / 1000;
		}
		// turn is drift * 128 / 200, about 0.64 of it; limitTurn caps it at 16 either way.
		int turn = (this.drift << 7) / 200;
		if (limitTurn && Math.abs(turn) > 16)
			turn = 16 * (turn >= 0 ? 1 : -1);
		// Automatic downshift: the loop stops at the highest gear whose column is at or below
		// speed, and throttle(1) then applies that gear's rules.
		if (!boosting && turn < 1024 && this.data[0] == 3 && this.data[16] > 0)
		{
			byte gear;
			for (gear = this.data[16]; gear > 0 && this.speed < gearSpeed(gear, flags, this.data[11]); gear--);
			if (this.data[16] != gear)
			{
				this.data[16] = gear;
				throttle(1);
			}
		}
		if (this.velX != 0 || this.velY != 0)
		{
			integrate();
			// Both velocity parts under 512 (two pixels) stop the car outright, except a player
			// car under boost or brake.
			if (Math.abs(this.velX) < 512 && Math.abs(this.velY) < 512 && (this.data[0] != 3 || (!boosting && !braking)))
			{
				this.data[16] = 0;
				this.speed = 0;
				this.velX = 0;
				this.velY = 0;
				this.drift = 0;
				Game.renderFlags |= 2;
				return;
			}
			if (this.drift != 0)
			{
				byte oldActorDirection = this.data[1];
				this.heading += turn;
				if (this.data[0] == 3)
				{
					// turn >> 8 is this turn in table angle units, so a sharp turn also
					// scrubs speed, but never below half of gear 2's top speed plus one.
					int newSpeed = this.speed * ResourceArchive.sin(turn >> 8) >> 8;
					int floorSpeed = gearSpeed(2, flags, this.data[11]) >> 1;
					if (this.speed > floorSpeed)
					{
						this.speed = Math.max(newSpeed, floorSpeed + 1);
						Game.renderFlags |= 2;
					}
				}
				// Wraps heading back into 0..65535 after adding the turn.
				if (this.heading < 0)
					this.heading += 65536;
				else if (this.heading >= 65536)
					this.heading -= 65536;
				this.data[1] = (byte)((256 - (this.heading >> 8) + 256 - 8) / 16 & 15);
				if (this.data[1] != oldActorDirection)
					updateSprite();
				// Drift decays by turn / 16 per step (twice that without 0x400000) and snaps to 0
				// once within 32.
				if (Math.abs(this.drift) > 32)
				{
					if ((this.flags & 0x400000) != 0)
						this.drift -= turn / 16;
					else
						this.drift -= turn * 2 / 16;
				}
				else
				{
					this.drift = 0;
				}
			}
			// dX, dY is the velocity not yet matching the forward force, the sideways slide.
			int dX = this.velX - forceX;
			int dY = this.velY - forceY;
			int mX = Math.abs(dX);
			int mY = Math.abs(dY);
			if (dX == 0 && dY == 0)
				this.drift = 0;
			else
			{
				// slip is the cross product of velocity in pixels and the facing, times 200 to
				// compare with speed; ratio is speed over slip, 10 when there is no slip.
				int slip = ((this.velY >> 8) * ResourceArchive.sin(256 - (this.data[1] << 4)) - (this.velX >> 8) * ResourceArchive.cos(256 - (this.data[1] << 4)) >> 8) * 200;
				int ratio = 10;
				if (slip != 0)
					ratio = Math.abs(this.speed) / Math.abs(slip);
				// Marks are drawn for slip above half of column 2's speed with ratio under 4, or
				// ratio 1 or less, and only while slip stays below column 3's speed.
				if ((Math.abs(slip) > gearSpeed(2, flags, this.data[11]) >> 1 && ratio < 4 || ratio <= 1) && Math.abs(slip) < gearSpeed(3, flags, this.data[11]))
				{
					// skid marks from the previous to the current wheel positions
					int lastSin = ResourceArchive.sin(lastHeading >> 8);
					int lastCos = ResourceArchive.cos(lastHeading >> 8);
					int curSin = ResourceArchive.sin(this.heading >> 8);
					int curCos = ResourceArchive.cos(this.heading >> 8);
					// Wheel offsets rotated by heading from 9472 and 3072 (37 and 12 pixels in 8.8
					// units) over 3; the A and B points and their negatives are the four wheels,
					// each drawn from its place at the previous step (lastX, lastY, lastHeading)
					// to now.
					int lastAX = (lastSin * 9472 - lastCos * 3072) / 3 >> 8;
					int lastAY = (lastSin * 3072 + lastCos * 9472) / 3 >> 8;
					int curAX = (curSin * 9472 - curCos * 3072) / 3 >> 8;
					int curAY = (curSin * 3072 + curCos * 9472) / 3 >> 8;
					int lastBX = (lastSin * 9472 + lastCos * 3072) / 3 >> 8;
					int lastBY = (lastSin * -3072 + lastCos * 9472) / 3 >> 8;
					int curBX = (curSin * 9472 + curCos * 3072) / 3 >> 8;
					int curBY = (curSin * -3072 + curCos * 9472) / 3 >> 8;
					// grey grows with the square of slip, reaching 153 at column 3's speed, and is
					// copied into all three colour channels.
					int grey = Math.abs(slip) * (Math.abs(slip) * 153 / gearSpeed(3, flags, this.data[11])) / gearSpeed(3, flags, this.data[11]);
					int color = grey | grey << 8 | grey << 16;
					// With drift only the wheels on one side are marked; drift 0 or ratio 0 marks
					// all four.
					if (this.drift == 0 || ratio == 0)
					{
						Game.drawWrappedLine(lastX + lastAX, lastY + lastAY, posX + curAX, posY + curAY, 2, color);
						Game.drawWrappedLine(lastX + lastBX, lastY + lastBY, posX + curBX, posY + curBY, 2, color);
					}
					if (this.drift <= 0 || ratio == 0)
						Game.drawWrappedLine(lastX - lastBX, lastY - lastBY, posX - curBX, posY - curBY, 3, color);
					if (this.drift >= 0 || ratio == 0)
						Game.drawWrappedLine(lastX - lastAX, lastY - lastAY, posX - curAX, posY - curAY, 3, color);
				}
				// gripForce is column 2's acceleration times 4, cut to two thirds while 0x400000
				// is set.
				int gripForce = gearAccel(2, this.flags, this.data[11]) << 2;
				if ((this.flags & 0x400000) != 0)
					gripForce = (gripForce << 1) / 3;
				// Each axis loses a share of grip matching its share of the slide; mX + mY is
				// nonzero here because dX and dY are not both 0.
				int cutDX = (dX * gripForce << 7) / (100 * (mY + mX));
				int cutDY = (dY * gripForce << 7) / (100 * (mY + mX));
				// A slide under 1024 (four pixels) on an axis snaps that axis straight to the
				// force.
				if (mX < 1024)
					this.velX = forceX;
				else
					this.velX -= cutDX;
				if (mY < 1024)
					this.velY = forceY;
				else
					this.velY -= cutDY;
				// Reversing with a cut above two thirds of grip sets 0x400000, which quarters the
				// force and softens grip on later steps.
				if (this.speed < 0 && (Math.abs(cutDX) + Math.abs(cutDY)) * 3 / 2 > gripForce)
					this.flags |= 0x400000;
				else
					this.flags &= ~0x400000;
			}
		}
		// Cars not driven by the player lose speed * 256 / 1600 per step and stop once that rounds
		// to 0 (speed 6 gives 1536 / 1600 = 0); the player car coasts down only below half of
		// column 2 while neither boosting nor braking.
		if (this.speed != 0)
		{
			if (this.data[0] != 3)
			{
				int loss;
				if ((loss = (this.speed << 7 << 1) / 1600) == 0)
					this.speed = 0;
				else
					this.speed -= loss;
			}
			else if (Math.abs(this.speed) < gearSpeed(2, flags, this.data[11]) >> 1 && !boosting && !braking)
			{
				this.speed -= (this.speed + 1 << 7) / 200;
				Game.renderFlags |= 2;
			}
		}
		// Final facing from heading, rounded to the nearest of 16: heading >> 8 of 64 gives (256 -
		// 64 + 7) >> 4 = 12, the facing whose heading the turn helpers set to 64 << 8.
		int newDirection = 256 - (this.heading >> 8) + 7 >> 4 & 15;
		if (this.data[1] != newDirection)
		{
			this.data[1] = (byte)newDirection;
			updateSprite();
		}
	}

	/**
	 * Column lookup in the row chosen by flags and variant; throttle passes gear + 1, drive's
	 * downshift and collision code pass the gear itself.
	 */
	public static int gearSpeed(int gear, int flags, int mode)
	{
		if ((flags & 0x8020) != 0)
			return speedTable[0][gear];
		if (mode == 0)
			return speedTable[1][gear];
		return speedTable[2][gear];
	}

	private static int gearAccel(int gear, int flags, int mode)
	{
		if ((flags & 0x8020) != 0)
			return accelTable[0][gear];
		if (mode == 0)
			return accelTable[1][gear];
		return accelTable[2][gear];
	}

	public final void update()
	{
		// One step adds 128 to both timers, so all tick thresholds are multiples of steps: 200 is
		// reached on the second step.
		this.ticks += 128;
		this.elapsed += 128;
		if (this == Game.player)
			Game.lastCollision += 128;
		stateSwitch:
		switch (this.data[0])
		{
		case 2:
			// A pickup with no zone and no 0x800 flag vanishes after 25000 ticks, on the 196th
			// step.
			if ((flags & 0x800) == 0 && zone == -1 && ticks > 25000)
			{
				Game.releaseUnit(0, this);
				return;
			}
			break;

		case 3:
			// waypointY doubles as a timer while driving
			if ((flags & 0x2000) == 0)
			{
				waypointY += 128;
				if (waypointY > 200)
					flags &= ~4;
			}
			else
			{
				waypointY = 0;
				flags &= ~0x2000;
				flags &= 0xfeffffff;
			}
			// Reaching gear 3 also shakes off the contact flag.
			if ((flags & 0x2000) == 0 && data[16] >= 3 && (flags & 4) == 4)
				flags &= ~4;
			// falls through
		case 5:
			drive();
			// A dead car burns for 5000 ticks of elapsed, shortened by further hits in takeDamage,
			// before onEvent 7 destroys it.
			if (life <= 0 && elapsed > 5000)
			{
				onEvent(7, null);
				if (data[0] == 3)
				{
					Game.renderFlags |= 2;
					return;
				}
			}
			break;

		case 4:
			// Flag 0x200 is set while the walker boards a car; then only the health copy runs.
			if ((flags & 0x200) != 512)
			{
				if (!Game.manualControl)
				{
					// Flag 0x100 means walking around a car, started in integrate, so the walker
					// just moves.
					if ((flags & 0x100) == 256)
					{
						move();
						Game.health = life;
						return;
					}
					// Knocked down (0x400): slide with friction, then lie still.
					if ((flags & 0x400) == 1024)
					{
						if (velX != 1 && velY != 1)
						{
							move();
							updateHitSlots();
							collideMap(true);
							collideActors(Game.actorLists[3], true, true);
							int dirX = velX >= 0 ? 1 : -1;
							int dirY = velY >= 0 ? 1 : -1;
							// Friction along the motion: with velX 25600 (100 pixels) and velY 0,
							// force is 101 and velX drops by 28 * (100 * 128 / 101) = 3528; an
							// axis that changes sign is set to 0.
							int force = (dirX * velX + dirY * velY >> 8) + 1;
							velX -= 28 * ((velX >> 8 << 7) / force);
							velY -= 28 * ((velY >> 8 << 7) / force);
							if (dirX * velX < 0)
								velX = 0;
							if (dirY * velY < 0)
								velY = 0;
							if (Math.abs(velX) < 256 && Math.abs(velY) < 256)
							{
								// velX = velY = 1 marks the body as resting, which skips the slide
								// branch from then on.
								velX = 1;
								velY = 1;
								ticks = 0;
							}
							Game.health = life;
							return;
						}
						// After 1000 ticks at rest the walker gets up and control returns to the
						// player.
						if (ticks > 1000)
						{
							velX = 0;
							velY = 0;
							// Facing -1 makes applyVelocity give zero velocity.
							Game.player.data[1] = -1;
							flags &= ~0x400;
							if (life <= 0)
							{
								life = 0;
								onEvent(7, null);
							}
							Game.manualControl = true;
							updateSprite();
						}
						Game.health = life;
						return;
					}
					// Auto-walk toward target, such as a car being boarded, re-aiming every 1000
					// elapsed and stopping within 5 pixels (25 is 5 squared).
					updateTargetPos();
					steerToward(1000);
					if (target != null && distanceTo(target) > 25)
						accelerate(200);
					else
						decelerate(600);
				}
				integrate();
				// No movement despite a velocity, with no slide or detour flag (0x1c0), counts as
				// stuck and hands control back.
				if (posX == lastX && posY == lastY && (velX != 0 || velY != 0) && (flags & 0x1c0) == 0)
				{
					Game.manualControl = true;
					target = null;
					Game.anchor = null;
					ticks = 0;
					flags &= ~0x200;
				}
			}
			Game.health = life;
			return;

		case 6:
			if (life > 0)
			{
				// An AI car outside mode 0 uses full physics in mode 8 (shoved by another car) or
				// plain movement when it has no route; its decisions run every 100 ticks.
				if (data[6] != 0 && (data[6] == 8 || data[2] < 0))
				{
					if (data[6] == 8)
						drive();
					else if (speed != 0)
						integrate();
					if (ticks >= 100)
					{
						// Pursuit of the player ends once the player is wasted or busted.
						if ((Game.wasted || Game.busted) && target == Game.player)
						{
							setState((byte)0, null);
							break;
						}
						switch (data[6])
						{
						// Mode 6 chase: turn one facing step toward the target every 500 elapsed,
						// holding the lane when aimed.
						case 6:
							if (target == null)
							{
								data[12] = -1;
								setState((byte)0, null);
								break stateSwitch;
							}
							if (data[12] < 0)
								data[12] = 0;
							if (target == Game.cursor)
								target = Game.player;
							else if (target.data[0] == 5 && Game.autoAim)
								target = Game.player;
							updateTargetPos();
							planAim();
							if (data[14] == data[1])
							{
								alignTurn();
							}
							else if (elapsed > 500)
							{
								if (data[3] > 0)
									turnRight(false);
								else
									turnLeft(false);
								elapsed = 0;
							}
							// Within 80 pixels (6400 is 80 squared) of a target that is not a car:
							// slow to 500, then the driver gets out.
							if ((target.flags & 3) < 3 && distanceTo(target) < 6400)
							{
								if (speed > 500)
								{
									decelerate(speed - 500);
									break stateSwitch;
								}
								onEvent(2, null);
								break stateSwitch;
							}
							if ((flags & 0x200000) == 0)
							{
								cruise(false);
								break stateSwitch;
							}
							accelerate(2050 - speed);
							break;

						case 7:
							decelerate(speed);
							break stateSwitch;

						case 8:
							// After a shove the car waits until both velocity parts are at most
							// 512; with no route its driver gets out, otherwise setState returns
							// it to the mode saved in data[7].
							if (Math.abs(velX) <= 512 && Math.abs(velY) <= 512)
							{
								if (data[2] == -1)
								{
									onEvent(2, target);
									break stateSwitch;
								}
								setState(data[7], null);
								if (data[7] != 6 && data[7] != 4)
									break;
								onEvent(2, target);
								break stateSwitch;
							}
							break;

						case 9:
							// Mode 9 heads back to a road: re-aim every 250 elapsed, slowing while
							// turning; within 37 pixels (1369) of the node with an axis facing it
							// resumes route mode 0.
							if ((flags & 0x200000) != 0)
							{
								decelerate(256);
								break stateSwitch;
							}
							if (elapsed > 250)
							{
								planAim();
								if (data[14] != data[1])
								{
									if (data[3] > 0)
										turnRight(false);
									else
										turnLeft(false);
									cruise(true);
								}
								else
								{
									cruise(false);
									alignTurn();
								}
								elapsed = 0;
							}
							if (distanceToPoint(targetX, targetY) < 1369 && (data[1] & 3) == 0)
							{
								setState((byte)0, null);
								break stateSwitch;
							}
							break;

						default:
							break;
						}
					}
					return;
				}
				// At rank 3 or more a car with flag 0x20 gives chase.
				if (Game.rank >= 3 && (flags & 0x20) == 32)
				{
					setState((byte)6, Game.player);
					return;
				}
				if (data[14] != -1 && data[4] != -1)
				{
					if (speed != 0)
						integrate();
					if (ticks >= 200)
					{
						boolean passedNode;
						// Groups the wanted facing into quarters centred on the axes: 15..2 give
						// 0, 3..6 give 4, 7..10 give 8, 11..14 give 12; the node counts as passed
						// once crossed on that axis, with a margin of 2 units.
						switch (data[14] + 1 & 15 & ~3)
						{
						case 0:
							passedNode = posX > targetX - 2;
							break;

						case 4:
							passedNode = posY < targetY + 2;
							break;

						case 8:
							passedNode = posX < targetX + 2;
							break;

						case 12:
							passedNode = posY > targetY - 2;
							break;

						default:
							passedNode = false;
							break;
						}
						if (passedNode)
						{
							byte block = data[5];
							// Cars without a route, and routed cars outside modes 10, 4 and 6,
							// stop when the phase does not match their axis or in the last 800 of
							// each 8000 cycle.
							if (Game.trafficLights != 0 && (data[2] < 0 || data[6] != 10 && data[6] != 4 && data[6] != 6)
									&& (phase != ((data[1] & 4) == 0) || phaseTimer > 7200))
							{
								speed = 0;
								applyVelocity();
								break;
							}
							// Route entries in mapData[data[2]] are length, node, block, and
							// data[15] jumps by length + 1; negative node and block name a map
							// cell by their negations. Running off the end brakes to a stop and
							// clears Game.routeActive.
							if (data[2] != -1)
							{
								if (data[15] < Game.mapData[data[2]].length)
								{
									if (data[15] + Game.mapData[data[2]][data[15]] + 1 >= Game.mapData[data[2]].length)
									{
										decelerate(speed);
										data[15] = (byte)Game.mapData[data[2]].length;
										Game.routeActive = false;
										break;
									}
									data[15] += Game.mapData[data[2]][data[15]] + 1;
									short routeNode = Game.mapData[data[2]][data[15] + 1];
									byte routeBlock = Game.mapData[data[2]][data[15] + 2];
									int dx;
									int dy;
									if (routeNode >= 0 && routeBlock >= 0)
									{
										dx = roadNodeX(routeBlock, routeNode) - posX;
										dy = roadNodeY(routeBlock, routeNode) - posY;
									}
									else
									{
										dx = Game.cellPixelX(-routeBlock, -routeNode) - posX;
										dy = Game.cellPixelY(-routeBlock, -routeNode) - posY;
									}
									// Wanted facing from the dominant axis: 0 for +x, 8 for -x, 12
									// for +y, 4 for -y.
									if (Math.abs(dx) > Math.abs(dy))
										data[14] = dx > 0 ? (byte)0 : (byte)8;
									else
										data[14] = dy > 0 ? (byte)12 : (byte)4;
									// The lane side is the wanted facing's quarter with bit 1
									// flipped, so facing 0 uses side 2.
									setLaneTarget(routeBlock, routeNode, data[14] >> 2 ^ 2);
									// Starting ticks at 133 makes the next check come one step
									// sooner than from 0.
									ticks = 133;
									break;
								}
								return;
							}
							// Junction choice: links has two bits per direction, bit 2 * direction
							// marking an exit; two random draws pick one of four turnOrder rows,
							// whose offsets are tried from the current quarter until an exit
							// exists.
							int links = Game.roomNodes[block][data[4] * 7 + 2];
							int order = 0;
							if (ResourceArchive.randomInt(0, 100) < 25)
								order = 2;
							if (ResourceArchive.randomInt(0, 100) > 50)
								order++;
							int j = 0;
							int direction;
							do
							{
								if ((direction = data[1] / 4 + turnOrder[(order << 2) + j++]) < 0)
									direction += 4;
								else
									direction &= 3;
							}
							while ((links & 1 << (direction << 1)) == 0 && j <= 4);
							// A link packs the block in its high byte and the node in its low
							// byte; block -1 is a dead end and leaves the car waiting.
							short link = roadNodeLink(block, data[4], direction);
							byte linkBlock = (byte)(link >>> 8);
							short node = (short)(link & 0xff);
							if (linkBlock == -1)
								return;
							data[14] = (byte)(direction << 2);
							setLaneTarget(linkBlock, node, direction ^ 2);
						}
						else if (data[1] == data[14])
						{
							// Already heading the wanted way: speed up to 2050 and keep to the
							// lane.
							if (speed < 2050)
								accelerate(2050 - speed);
							alignTurn();
						}
						else
						{
							// Turning: hold speed between 800 and 1000 until the turning point is
							// passed, then step the facing by the sign in data[3].
							if (speed > 1000)
								decelerate(speed - 1000);
							else if (speed < 800)
								accelerate(1000 - speed);
							if (waypointX == -1)
							{
								if (data[3] > 0)
									turnRight(false);
								else
									turnLeft(false);
								// Leaves update with ticks at 66 rather than 0, so the next facing
								// step waits for ticks to reach 200 again.
								ticks = 66;
								break;
							}
							// The turning point counts as reached once passed on the current axis;
							// waypointX -1 then lets the turn begin.
							switch (data[1])
							{
							case 0:
								if (posX >= waypointX)
									waypointX = -1;
								break;

							case 4:
								if (posY <= waypointY)
									waypointX = -1;
								break;

							case 8:
								if (posX <= waypointX)
									waypointX = -1;
								break;

							case 12:
								if (posY >= waypointY)
									waypointX = -1;
								break;

							default:
								break;
							}
						}
						ticks = 0;
					}
					return;
				}
				// No route and no road node: mode 9 goes looking for a road.
				setState((byte)9, null);
				return;
			}
			// A car whose life is gone keeps sliding and is destroyed after 5000 elapsed.
			drive();
			if (elapsed > 5000)
			{
				onEvent(7, null);
				return;
			}
			break;

		case 7:
		{
			// remove the wreck once its animation has finished or it has been off-screen for a while
			AnimationPlayer anim = animation;
			int duration;
			if (Game.anchor != this && ((anim.frame == anim.frameSet.cellCount(anim.animation) - 1
					&& ((duration = anim.frameSet.cellDuration(anim.animation, anim.frame)) == 0 || anim.tick >= duration - 1))
					|| !Game.isOnScreen(this) && elapsed > 1000))
			{
				Game.onActorEvent(this, 7);
				Game.releaseUnit(3, this);
				return;
			}
			break;
		}

		case 8:
		{
			if (routeId == Game.shakeAmount && life <= 10 && Game.gameMode == 56)
				Game.fireHeld = true;
			// Firing bits 0x08 and 0x10 are cleared every step; shooting sets them again.
			flags &= ~0x18;
			// Knocked down: slide with friction 26, leaving red trails while dead and slow if
			// blood is shown.
			if ((flags & 0x400) != 0)
			{
				if (velX != 1 && velY != 1)
				{
					integrate();
					int dirX = velX >= 0 ? 1 : -1;
					int dirY = velY >= 0 ? 1 : -1;
					int force = (dirX * velX + dirY * velY >> 8) + 1;
					velX -= 26 * ((velX >> 8 << 7) / force);
					velY -= 26 * ((velY >> 8 << 7) / force);
					if (dirX * velX < 0)
						velX = 0;
					if (dirY * velY < 0)
						velY = 0;
					if (Game.bloodShown && life <= 0 && force < 6400)
					{
						Game.drawWrappedLine(lastX, lastY, posX, posY, 1, 0xdd0000);
						Game.drawWrappedLine(lastX + 768, lastY + 1024, posX + 1024, posY + 768, 1, 0xff0000);
					}
					if (Math.abs(velX) < 256 && Math.abs(velY) < 256)
					{
						velX = 1;
						velY = 1;
						ticks = 0;
						return;
					}
					break;
				}
				// A living body stays down 5000 ticks; a dead one moves on at once.
				if (ticks <= 5000 && life > 0)
					break;
				// When cops are not killable, a cop gets up after 2000 ticks with 35 life in mode
				// 4; others clear the flag, and a dead one becomes a corpse through event 7.
				if (!Game.copsKillable && (flags & 0x20) != 0)
				{
					if (ticks > 2000)
					{
						flags &= ~0x400;
						life = 35;
						setState((byte)4, Game.player);
					}
				}
				else
				{
					flags &= ~0x400;
					if (life <= 0)
						onEvent(7, null);
				}
				updateSprite();
				return;
			}
			// Script walkers run one command every 200 ticks from mapFlags[data[2]]; each entry is
			// length, opcode, argument, plus an area byte for opcodes 1 and 3.
			if (data[2] >= 0)
			{
				if (ticks < 200)
				{
					integrate();
					break;
				}
				int dist;
				// The script is dropped (data[2] = -1) when a fleeing walker (mode 4) is within 80
				// pixels of the player or an armed one (mode 5) within 100 pixels.
				if (data[6] != 4 && data[6] != 5 || ((dist = distanceTo(Game.player)) <= 0 || data[6] != 4 || dist >= 6400)
						&& (data[6] != 5 || dist >= 10000))
				{
					if (data[15] < Game.mapFlags[data[2]].length)
					{
						byte[] script = Game.mapFlags[data[2]];
						byte arg = script[data[15] + 2];
						switch (script[data[15] + 1])
						{
						// Opcode 0: set variant and sprite; variant 1 also gets flag 0x20.
						case 0:
							data[11] = arg;
							setSprite(Game.sprites[1]);
							if (data[11] >= 1 && data[11] < 2)
								flags |= 0x20;
							nextScriptStep();
							break;

						// Opcode 1: jump to walk node arg in the area named by the next byte, face
						// +y and stand.
						case 1:
						{
							byte area = script[data[15] + 2 + 1];
							int pattern = Game.levelTemplates[area] & 0x1f;
							posX = walkNodeX(pattern, arg) + (Game.blockX(area) << 8);
							posY = walkNodeY(pattern, arg) + (Game.blockY(area) << 8);
							setDirection(12);
							setSpeed(0);
							nextScriptStep();
							break;
						}

						case 2:
							setDirection(arg);
							nextScriptStep();
							break;

						// Opcode 3: walk at full speed to the node nextScriptStep loaded into
						// targetX/Y.
						case 3:
							setSpeed(maxSpeed);
							integrate();
							updateSprite();
							if (atTarget())
							{
								nextScriptStep();
								break;
							}
							steerToward(500);
							break;

						// Opcode 5: wait; targetY collects the ticks of each check until it
						// reaches arg * 1000.
						case 5:
							targetY += ticks;
							if (targetY >= targetX)
							{
								nextScriptStep();
								break stateSwitch;
							}
							break;

						// Opcode 6: wait for the light phase of its axis, standing still
						// meanwhile.
						case 6:
							if (phase != ((data[1] & 4) == 0))
							{
								if (speed != 0)
								{
									setSpeed(0);
									updateSprite();
								}
								break stateSwitch;
							}
							nextScriptStep();
							break;

						// Opcode 7: jump; restarting at 0 and advancing arg times lands on entry
						// number arg, so arg 2 resumes at the third entry.
						case 7:
							data[15] = 0;
							for (int i = 0; i < arg; i++)
								nextScriptStep();
							break;

						// Opcode 8: the walker leaves the game.
						case 8:
							Game.releaseUnit(2, this);
							break stateSwitch;

						// Opcode 9: shoot once the weapon delay has passed, then move on.
						case 9:
							if (elapsed >= Game.drawOffsets[data[3]])
							{
								elapsed = 0;
								shootPlayer();
								updateSprite();
								nextScriptStep();
							}
							break;

						default:
							break;
						}
					}
					else if (data[6] == 0)
					{
						data[2] = -1;
						setState((byte)0, null);
					}
					ticks = 0;
					return;
				}
				data[2] = -1;
				break;
			}
			// Mode 0 wanders the walk nodes, deciding every 200 ticks.
			if (data[6] == 0)
			{
				if (Game.rank > 0 && (flags & 0x20) != 0)
					setState((byte)6, Game.player);
				integrate();
				if (ticks >= 200)
				{
					flags &= ~0x40;
					// Bumped: step back two steps and turn left, with ticks at -200 so the next
					// decision waits four steps; a walker already detouring heads for the node
					// linked ahead or a point 16 steps on, others start a detour 16 steps on.
					if ((flags & 0x200000) != 0)
					{
						if (collider != null)
						{
							posX -= directions[data[1] << 1] << 1;
							posY -= directions[(data[1] << 1) + 1] << 1;
						}
						turnLeft(true);
						flags &= ~0x200000;
						ticks = -200;
						if ((flags & 0x100) != 0)
						{
							byte nextNode;
							if ((nextNode = walkNodeLink(data[5], data[4], data[1] >> 2)) == -1)
							{
								waypointX = posX + (directions[data[1] << 1] << 3 << 1);
								waypointY = posY + (directions[(data[1] << 1) + 1] << 3 << 1);
								break;
							}
							setWalkTarget(data[5], nextNode);
							break;
						}
						waypointX = posX + (directions[data[1] << 1] << 3 << 1);
						waypointY = posY + (directions[(data[1] << 1) + 1] << 3 << 1);
						flags |= 0x100;
					}
					else
					{
						// Detour: atTarget is pointed at the detour point and restored; on arrival
						// the flag clears and the node target resumes.
						if ((flags & 0x100) != 0)
						{
							int savedX = targetX, savedY = targetY;
							targetX = waypointX;
							targetY = waypointY;
							if (atTarget())
							{
								flags &= ~0x100;
								waypointX = -1;
								waypointY = -1;
							}
							targetX = savedX;
							targetY = savedY;
							accelerate(maxSpeed - speed);
							ticks = 0;
							break;
						}
						// waypointX above 0 is a pause: brake and wait until ticks reach it.
						if (waypointX > 0)
						{
							decelerate(accel);
							if (ticks < waypointX)
								return;
							waypointX = 0;
							ticks = 0;
							flags &= ~0x200;
							updateSprite();
						}
						// After 20000 elapsed a walker sometimes pauses, for randomInt(2, 30)
						// times 100 ticks.
						if (elapsed > 20000 && ResourceArchive.randomInt(0, 100) < 15)
						{
							waypointX = ResourceArchive.randomInt(2, 30) * 100;
							elapsed = 0;
						}
						int velocityX = 0, velocityY = 0;
						// Keeps to the path: moving along x, y is nudged toward the node at 163
						// unless within 3 pixels (768), and x likewise when moving along y; the
						// nudge is saved to survive accelerate below.
						if ((data[1] & 4) == 0)
						{
							int dy;
							if (Math.abs(dy = targetY - posY) <= 768)
								velY = 0;
							else
							{
								velY = 163 * (dy >= 0 ? 1 : -1);
								velocityY = velY;
							}
						}
						else
						{
							int dx;
							if (Math.abs(dx = targetX - posX) <= 768)
								velX = 0;
							else
							{
								velX = 163 * (dx >= 0 ? 1 : -1);
								velocityX = velX;
							}
						}
						if (atTarget())
						{
							int pattern = data[5];
							// At a node pick the next one; walk links hold one bit per direction.
							int links = Game.pathPoints[pattern][data[4] * 5 + 4] & 0xff;
							int order = 0;
							if (ResourceArchive.randomInt(0, 100) < 30)
								order = 2;
							if (ResourceArchive.randomInt(0, 100) > 50)
								order++;
							int j = 0;
							int turn;
							do
							{
								if ((turn = data[1] / 4 + turnOrder[(order << 2) + j++]) < 0)
									turn += 4;
								else
									turn &= 3;
							}
							while ((links & 1 << turn) == 0 && j < 4);
							byte nextNode = walkNodeLink(pattern, data[4], turn);
							byte foundBlock = -1;
							// No link, or every choice tried: look in the neighbouring block ahead
							// for the closest node lying in the facing direction within 200 pixels
							// (Manhattan).
							if (nextNode == -1 || j == 4)
							{
								// look for a node in the neighbouring block
								int dir = data[1] / 4;
								int[] neighbours = {1, -Game.gridWidth, -1, Game.gridWidth};
								short nodeX = Game.pathPoints[pattern][data[4] * 5];
								short nodeY = Game.pathPoints[pattern][data[4] * 5 + 1];
								int block = Game.blockIndexAt(posX, posY);
								int nextBlock = block + neighbours[dir];
								int shiftX = (directions[dir << 2 << 1] > 0 ? 1 : directions[dir << 2 << 1] == 0 ? 0 : -1) * Game.cellWidth;
								int shiftY = (directions[(dir << 2 << 1) + 1] > 0 ? 1 : directions[(dir << 2 << 1) + 1] == 0 ? 0 : -1)
										* Game.cellHeight;
								short found;
								// Horizontal moves must stay in the same grid row so an edge block
								// does not wrap to the next row; every move must stay inside the
								// block count.
								if (((dir & 1) == 1 || block / Game.gridWidth == nextBlock / Game.gridWidth) && nextBlock >= 0 && nextBlock < Game.blockCount)
								{
									int nextPattern = Game.levelTemplates[nextBlock] & 0x1f;
									if (Game.pathPoints[nextPattern] != null)
									{
										int best = -1;
										int bestDist = 200;
										for (int index = 0; index < Game.pathPoints[nextPattern].length; index += 5)
										{
											int dx = Game.pathPoints[nextPattern][index] - (nodeX - shiftX);
											int dy = Game.pathPoints[nextPattern][index + 1] - (nodeY - shiftY);
											int d;
											if ((dx > 0 ? 1 : dx == 0 ? 0 : -1)
													== (directions[dir << 2 << 1] > 0 ? 1 : directions[dir << 2 << 1] == 0 ? 0 : -1)
													&& (dy > 0 ? 1 : dy == 0 ? 0 : -1) == (directions[(dir << 2 << 1)
													+ 1] > 0 ? 1 : directions[(dir << 2 << 1) + 1] == 0 ? 0 : -1)
													&& (d = Math.abs(dx) + Math.abs(dy)) < bestDist)
											{
												bestDist = d;
												best = index;
											}
										}
										if (best >= 0)
											found = (short)(best / 5 & 0xff | nextBlock << 8);
										else
											found = -1;
									}
									else
										found = -1;
								}
								else
									found = -1;
								if (found != -1)
								{
									foundBlock = (byte)(found >>> 8);
									nextNode = (byte)found;
									pattern = Game.levelTemplates[foundBlock] & 0x1f;
								}
								else if (nextNode == -1)
									return;
							}
							if (foundBlock == -1)
								setWalkTarget(pattern, nextNode);
							else
							{
								targetX = walkNodeX(pattern, nextNode) + (Game.blockX(foundBlock) << 8);
								targetY = walkNodeY(pattern, nextNode) + (Game.blockY(foundBlock) << 8);
								data[4] = nextNode;
								data[5] = (byte)pattern;
							}
							// A dead end with no neighbour node makes the walker pause for
							// randomInt(1, 30) times 500 ticks.
							if (j == 4 && foundBlock == -1)
							{
								waypointX = ResourceArchive.randomInt(1, 30) * 500;
								ticks = 0;
							}
						}
						accelerate(maxSpeed - speed);
						// accelerate rebuilt velocity from the facing, so the path nudge is put
						// back.
						if (velocityX != 0 && velX == 0)
							velX = velocityX;
						if (velocityY != 0 && velY == 0)
							velY = velocityY;
						steerToward(1000);
						ticks = 0;
					}
				}
				return;
			}
			// Modes 1 to 6 need a target, except fleeing (4).
			if (target == null && data[6] != 4)
			{
				setState((byte)0, null);
				break;
			}
			if (speed != 0)
				integrate();
			// Between decisions the shooting pose is cleared.
			if (ticks < 200)
			{
				flags &= ~0x18;
				break;
			}
			if (!Game.wasted && !Game.busted || target != Game.player)
			{
				// Bumped: step back and turn to the other axis, toward the target or away when
				// fleeing, then detour 32 steps ahead, or re-find the nearest walk node if already
				// detouring.
				if ((flags & 0x200000) != 0)
				{
					if (collider != null)
					{
						posX -= directions[data[1] << 1] << 1;
						posY -= directions[(data[1] << 1) + 1] << 1;
					}
					int dx = targetX - posX;
					int dy = targetY - posY;
					if (data[6] == 4)
					{
						dx = -dx;
						dy = -dy;
					}
					if ((data[1] & 4) == 0)
						setDirection(dy >= 0 ? 12 : 4);
					else
						setDirection(dx > 0 ? 0 : 8);
					flags &= ~0x200000;
					if ((flags & 0x100) != 0)
					{
						findNearestWalkNode();
						break;
					}
					waypointX = posX + (directions[data[1] << 1] << 3 << 2);
					waypointY = posY + (directions[(data[1] << 1) + 1] << 3 << 2);
					flags |= 0x100;
				}
				else
				{
					if ((flags & 0x100) != 0)
					{
						int savedX = targetX, savedY = targetY;
						targetX = waypointX;
						targetY = waypointY;
						if (atTarget())
						{
							flags &= ~0x100;
							waypointX = -1;
							waypointY = -1;
						}
						targetX = savedX;
						targetY = savedY;
						// Detours walk at 1280, or 640 with flag 0x20.
						if (speed != 1280)
						{
							speed = (flags & 0x20) == 0 ? 1280 : 640;
							applyVelocity();
							updateSprite();
						}
						ticks = 0;
						break;
					}
					// waypointY counts ticks against the pause length in waypointX.
					waypointY += ticks;
					if (waypointX > 0)
					{
						decelerate(accel);
						if (waypointY < waypointX)
							return;
						waypointX = 0;
						waypointY = 0;
						flags &= ~0x200;
						updateSprite();
					}
					if (target != null)
					{
						// A target that is the stored walker (Game.cursor), or an empty car while
						// autoAim is on, is swapped for the current player.
						if (target == Game.cursor)
							target = Game.player;
						else if (target.data[0] == 5 && Game.autoAim)
							target = Game.player;
						updateTargetPos();
					}
					switch (data[6])
					{
					// Mode 1: riding, copying the target car's position while it is in state 6 or
					// 3; otherwise get out and wander.
					case 1:
						if (target.data[0] != 6 && target.data[0] != 3)
						{
							onEvent(2, null);
							setState((byte)0, null);
							break;
						}
						posX = target.posX;
						posY = target.posY;
						break;

					// Mode 2: follow the player and stop within 32 pixels (1024); an aim target
					// switches to mode 3.
					case 2:
					{
						if (Game.aimTarget != null)
						{
							setState((byte)3, Game.aimTarget);
							break;
						}
						target = Game.player;
						steerToward(1000);
						int actorDistance;
						if ((actorDistance = distanceTo(target)) > 0 && actorDistance < 1024)
						{
							if (speed >= 0)
							{
								decelerate(speed);
								updateSprite();
							}
							break;
						}
						if (speed <= 1280)
						{
							accelerate(accel);
							updateSprite();
						}
						break;
					}

					// Mode 3: stand and shoot at Game.aimTarget; without one go back to following.
					case 3:
						target = Game.aimTarget;
						if (target == null)
						{
							setState((byte)2, Game.player);
							break stateSwitch;
						}
						decelerate(accel);
						steerToward(1000);
						if ((flags & 0x08) == 0)
						{
							flags |= 0x08;
							updateSprite();
						}
						if (elapsed >= Game.drawOffsets[data[3]])
						{
							elapsed = 0;
							shootPlayer();
							updateSprite();
						}
						break;

					// Mode 4: flee from targetX/Y, facing the axis pointing away every 1000
					// elapsed; beyond 125 pixels (15625) it calms into mode 0 at speed 512.
					case 4:
					{
						if (distanceToPoint(targetX, targetY) > 15625)
						{
							setState((byte)0, null);
							speed = 512;
							applyVelocity();
							updateSprite();
							break stateSwitch;
						}
						if (elapsed > 1000 || speed == 0)
						{
							int x = targetX - posX;
							int y = targetY - posY;
							byte oldDir = data[1];
							if (Math.abs(x) > Math.abs(y))
								setDirection(x < 0 ? 0 : 8);
							else
								setDirection(y < 0 ? 12 : 4);
							if (oldDir != data[1])
								elapsed = 0;
						}
						if (speed != 1280)
						{
							speed = 1280;
							applyVelocity();
							updateSprite();
						}
						break;
					}

					// Mode 5: shoot the target within 100 pixels when the game is not busy;
					// unarmed walkers flee, and one without flag 0x800 out of range gives up.
					case 5:
						if (data[3] <= 0)
						{
							setState((byte)4, target);
							break stateSwitch;
						}
						steerToward(1000);
						if (!Game.busy && distanceTo(target) <= 10000)
						{
							if ((flags & 0x08) == 0)
							{
								flags |= 0x08;
								updateSprite();
							}
							if (elapsed >= Game.drawOffsets[data[3]])
							{
								elapsed = 0;
								shootPlayer();
								updateSprite();
							}
							break;
						}
						if ((flags & 0x800) == 0)
						{
							setState((byte)0, null);
							break stateSwitch;
						}
						break;

					// Mode 6 chase: a cop within 27 pixels (729) of a car target arrests through
					// event 10; within 60 pixels (3600) it stops and shoots, beyond 80 it walks at
					// 640.
					case 6:
						if (target.life > 0 && ((flags & 0x20) == 0 || Game.rank != 0))
						{
							int gap = distanceTo(target);
							if ((target.flags & 3) == 3 && gap <= 729 && target.life > 0)
							{
								decelerate(accel);
								if (!Game.busy && (flags & 0x20) != 0)
								{
									target.onEvent(10, this);
									break stateSwitch;
								}
							}
							else
								steerToward(1000);
							if (!Game.busy && ((target.flags & 3) < 3 || (flags & 0x20) == 0 || Game.rank > 2)
									&& gap <= 3600)
							{
								decelerate(accel);
								if ((flags & 0x08) == 0)
								{
									flags |= 0x08;
									updateSprite();
								}
								// Weapon type -1 uses delay 0.
								if (elapsed >= Game.drawOffsets[data[3] == -1 ? 0 : data[3]])
								{
									elapsed = 0;
									shootPlayer();
									updateSprite();
								}
								break stateSwitch;
							}
							if (gap > 6400)
							{
								if (speed != 640)
								{
									speed = 640;
									applyVelocity();
									updateSprite();
								}
								break;
							}
							if (gap <= 6400)
								accelerate(200);
							break;
						}
						setState((byte)0, null);
						break stateSwitch;

					default:
						break;
					}
					ticks = 0;
				}
				return;
			}
			setState((byte)0, null);
			break;
		}

		case 9:
			// targetX holds the lifetime of the corpse
			if (ticks >= targetX)
			{
				Game.releaseUnit(0, this);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * code & 0xff is the event and bits 8..15 an amount; routed by state: 3 player car, 4 player
	 * walker, 5 and 6 cars, 8 pedestrians.
	 */
	public final void onEvent(int code, Actor actor)
	{
		eventSwitch:
		switch (this.data[0])
		{
		case 3:
			switch (code & 0xff)
			{
			case 2:
			{
				// leave the car: find a free spot beside it for the walker
				this.flags &= ~8;
				this.flags &= ~4;
				// The car's angle in table units: 16 per facing step, counted from 256.
				int angle = 256 - (this.data[1] << 4) & 0xff;
				// translate starts as a rotated offset beside the car; each candidate below also
				// shifts 2304 (9 pixels) further out.
				int translateX = 9472 * ResourceArchive.sin(angle) / 12 - 3840 * ResourceArchive.cos(angle) / 2 >> 8;
				int translateY = -3840 * ResourceArchive.sin(angle) / 2 - 9472 * ResourceArchive.cos(angle) / 12 >> 8;
				// Tries four exit spots (left, right, front, back) at growing distances (step 0..2);
				// if all are blocked the player stays in the car.
				if (!this.exitInPlace)
				{
					int step = 0;
					while (true)
					{
						// reach grows 15, 20, 25 pixels over steps 0..2.
						int reach = 15 + step * 5 << 8;
						translateX -= 2304 * ResourceArchive.cos(angle) >> 8;
						translateY -= 2304 * ResourceArchive.sin(angle) >> 8;
						// Each candidate is tried by moving Game.cursor, the stored walker, there
						// and asking checkBlocked.
						Game.cursor.posX = this.posX + translateX;
						Game.cursor.posY = this.posY + translateY;
						Game.cursor.data[1] = (byte)(this.data[1] + 4 & 15);
						Game.cursor.updateHitSlots();
						if (!Game.cursor.checkBlocked())
							break;

						translateX = 9472 * ResourceArchive.sin(angle) / 12 + reach * ResourceArchive.cos(angle) / 2 >> 8;
						translateY = reach * ResourceArchive.sin(angle) / 2 - 9472 * ResourceArchive.cos(angle) / 12 >> 8;
						translateX += 2304 * ResourceArchive.cos(angle) >> 8;
						translateY += 2304 * ResourceArchive.sin(angle) >> 8;
						Game.cursor.posX = this.posX + translateX;
						Game.cursor.posY = this.posY + translateY;
						Game.cursor.data[1] = (byte)(this.data[1] + 12 & 15);
						Game.cursor.updateHitSlots();
						if (!Game.cursor.checkBlocked())
							break;

						translateX = 9472 * ResourceArchive.sin(angle) / 2 - reach * ResourceArchive.cos(angle) / 12 >> 8;
						translateY = -reach * ResourceArchive.sin(angle) / 12 - 9472 * ResourceArchive.cos(angle) / 2 >> 8;
						translateX -= 2304 * ResourceArchive.sin(angle) >> 8;
						translateY -= 2304 * ResourceArchive.cos(angle) >> 8;
						Game.cursor.posX = this.posX + translateX;
						Game.cursor.posY = this.posY + translateY;
						Game.cursor.data[1] = (byte)(this.data[1] + 12 & 15);
						Game.cursor.updateHitSlots();
						if (!Game.cursor.checkBlocked())
							break;

						translateX = -9472 * ResourceArchive.sin(angle) / 2 - reach * ResourceArchive.cos(angle) / 12 >> 8;
						translateY = -reach * ResourceArchive.sin(angle) / 12 + 9472 * ResourceArchive.cos(angle) / 2 >> 8;
						translateX -= 2304 * ResourceArchive.sin(angle) >> 8;
						translateY += 2304 * ResourceArchive.cos(angle) >> 8;
						Game.cursor.posX = this.posX + translateX;
						Game.cursor.posY = this.posY + translateY;
						Game.cursor.data[1] = (byte)(this.data[1] + 12 & 15);
						Game.cursor.updateHitSlots();
						if (!Game.cursor.checkBlocked())
							break;

						if (step == 2)
						{
							return;
						}
						step++;
					}
				}
				else
				{
					Game.cursor.posX = this.posX;
					Game.cursor.posY = this.posY;
					Game.cursor.data[1] = (byte)(this.data[1] + 4 & 15);
					Game.cursor.updateHitSlots();
				}
				Game.onActorEvent(this, 2);
				// The car is left empty (state 5) and the walker takes over its motion.
				this.data[0] = 5;
				// The stored walker becomes the player; cursor is cleared and refilled when
				// the player enters a car again.
				Game.player = Game.cursor;
				Game.cursor = null;
				Game.cameraTarget = Game.player;
				this.copyTo(Game.player);
				// copyTo also copied the car's flags; they are replaced with the walker family 2.
				Game.player.data[0] = 4;
				Game.player.flags = 2;

				if (Game.player.speed > 5)
				{
					Game.player.life = Game.health;
					Game.player.life -= 5;
					Game.player.flags |= 0x400;
					Game.manualControl = false;
				}
				else
				{
					Game.player.life = Game.health;
				}
				Game.player.maxLife = 100;
				Game.player.speed = 1;
				// The walker faces 90 degrees from the car, snapped to an axis: facing 6 gives 10
				// & ~3 = 8.
				Game.player.data[1] += 4;
				Game.player.data[1] &= 15;
				Game.player.data[1] &= ~3;
				Game.player.updateSprite();
				Game.normalizeTimes();
				Game.player.posX += translateX;
				Game.player.posY += translateY;
				// Registered in list 1 again; its slot was dropped when it entered the car.
				Game.player.data[9] = Game.insertSorted((byte)1, Game.player);
				Game.player.data[10] = 1;
				Game.autoAim = true;
				Game.renderFlags |= 4;
				Game.renderFlags |= 2;
				Game.player.life = Game.lastSelection;
				break eventSwitch;
			}

			case 4:
				this.fireAt(actor);
				break eventSwitch;

			case 6:
				if (!Game.isCheatActive(1))
				{
					this.takeDamage(code >> 8 & 0xff);
					break eventSwitch;
				}
				break;

			// Destroyed with the player inside: the walker is put on the car, the car dies, then
			// the walker gets event 7.
			case 7:
				// exitInPlace makes the exit put the walker on the car instead of searching for space.
				this.exitInPlace = true;
				this.onEvent(2, this);
				this.startDying();
				Game.player.onEvent(7, null);
				break eventSwitch;

			case 9:
				this.takeDamage(code >> 8 & 0xff);
				break;

			// Arrest contact: the first touch sets flag 4 and restarts lastCollision; once 2560
			// ticks (20 steps) pass with the flag still held and gear below 5, flag 0x1000000 is
			// set, the player is pulled out and the walker gets event 10.
			case 10:
				if (this.data[16] < 5)
				{
					if ((this.flags & 0x04) != 0x04)
					{
						this.flags |= 0x04;
						Game.lastCollision = 0;
					}
					else if (Game.lastCollision >= 2560)
					{
						this.flags |= 0x1000000;
						this.onEvent(2, actor);
						Game.player.onEvent(10, actor);
					}
				}
				// 0x2000 stops update's contact timer from clearing flag 4.
				this.flags |= 0x2000;
				break eventSwitch;

			default:
				break;
			}
			return;

		case 4:
			playerEvent(code, actor);
			return;

		case 5:
		case 6:
			switch (code & 0xff)
			{
			case 2:
				if (this.data[0] != 5)
				{
					// A pedestrian from pool 2 is placed beside the car; with no room on either
					// side it is released and the driver stays.
					Actor driver = Game.obtainUnit(2);
					driver.data[0] = 8;
					driver.flags = 1;
					Game.placeUnit(driver, this.posX, this.posY, (this.flags & 0x20) == 32, -1);

					if (!driver.placeBeside(this, true))
					{
						Game.releaseUnit(2, driver);
						break eventSwitch;
					}

					this.data[0] = 5;
					// A driver who was chasing (mode 6) goes on chasing on foot.
					if ((this.flags & 0x20) == 0)
					{
						if (this.data[6] == 6)
							driver.setState((byte)6, actor);
						else
							driver.setState((byte)4, actor);
						driver.speed = 1024;
						driver.elapsed = -2000;
					}
					else
					{
						driver.setState((byte)6, actor);
						driver.speed = 0;
						driver.elapsed = Game.drawOffsets[driver.data[3]];
					}
					this.data[6] = 0;
					driver.updateSprite();
					break eventSwitch;
				}
				break;

			// Event 3, boarding begins: a cop car adds rank progress 8, the boarder gets flag
			// 0x100000, and the car enters mode 7, which brakes it to a stop.
			case 3:
				if ((this.flags & 0x20) == 32)
					Game.addRankProgress(8);
				actor.flags |= 0x100000;
				if (this.data[6] != 7)
					this.setState((byte)7, actor);
				break;

			// Damage; cops add rank progress 4, a killed occupied car 3 more and a cop 5 more;
			// actors flagged 0x800 report to the game.
			case 6:
				this.takeDamage(code >> 8 & 0xff);
				if ((this.flags & 0x20) != 0)
					Game.addRankProgress(4);
				if (this.life <= 0 && this.data[0] == 6)
				{
					Game.addRankProgress(3);
					if ((this.flags & 0x20) != 0)
						Game.addRankProgress(5);
				}
				if ((this.flags & 0x800) != 0)
				{
					Game.onActorEvent(this, code);
					break eventSwitch;
				}
				break;

			case 7:
				if ((this.flags & 0x800) != 0)
					Game.onActorEvent(this, code);
				this.startDying();
				break eventSwitch;

			case 9:
				this.takeDamage(code >> 8 & 0xff);
				break eventSwitch;

			default:
				break;
			}
			return;

		case 8:
			pedestrianEvent(code, actor);
			break;

		default:
			break;
		}
	}

	private void startDying()
	{
		// Turns the actor into a wreck (state 7) with timers cleared, shakes the screen when
		// visible and calls Game.applyRadialPush at its position.
		this.data[0] = 7;
		this.ticks = 0;
		this.flags &= ~0x800;
		if (Game.isOnScreen(this))
			Game.startShakeEffect();
		this.speed = 0;
		this.elapsed = 0;
		this.exitInPlace = false;
		Game.applyRadialPush(this.posX, this.posY, 35, 18944, this);
	}

	private void pedestrianEvent(int code, Actor actor)
	{
		switch (code & 0xff)
		{
		// Event 1: boarding a car; the pedestrian leaves the drawing lists and rides in mode 1.
		case 1:
			Game.removeSorted(this.data[10], this.data[9]);
			this.data[9] = 0;
			this.data[10] = -1;
			this.setState((byte)1, actor);
			return;

		// Event 2: only a rider can leave; placed beside the car it is listed again and takes the
		// mode in the code's second byte.
		case 2:
			if (this.data[6] != 1)
				return;
			if (placeBeside(actor, false))
			{
				this.data[10] = 1;
				this.data[9] = Game.insertSorted(this.data[10], this);
				this.setState((byte)(code >> 8), actor);
				return;
			}
			break;

		// A hit walker with a script or node turns to fleeing (unarmed) or attacking (armed); a
		// script walker keeps its mode unless it was 0, and a chaser in mode 6 keeps chasing.
		case 6:
			if ((this.data[2] != -1) || (this.data[4] != -1))
			{
				setSpeed(0);

				byte mode = this.data[6];
				if (this.data[2] >= 0)
				{
					this.data[2] = -1;
					if (this.data[6] == 0)
						mode = this.data[3] == 0 ? (byte)4 : (byte)5;
				}
				else if (this.data[6] != 6)
					mode = this.data[3] == 0 ? (byte)4 : (byte)5;
				this.setState(mode, actor);
			}
			if (this.life > 0)
			{
				this.life -= code >> 8 & 0xff;
				// Death knocks the body down; reportHit adds rank progress when the player did it.
				if (this.life <= 0)
				{
					this.life = 0;
					this.absorbImpact(actor, true);
					this.flags |= 0x400;
					this.updateSprite();
				}
				this.reportHit(actor, code);
				return;
			}
			break;

		// Event 7: becomes a corpse (state 9) in list 0 for 3000 ticks, dropping its pickup first.
		case 7:
		{
			Game.recycleToList(2, this, 0);
			this.onEvent(12, null);
			Game.onActorEvent(this, 7);
			Game.removeSorted(this.data[10], this.data[9]);
			this.data[9] = Game.insertSorted((byte)0, this);
			this.data[10] = 0;
			this.data[0] = 9;
			this.ticks = 0;
			this.targetX = 3000;
			this.flags = 1;
			this.life = 0;
			this.velX = 0;
			this.velY = 0;
			this.speed = 0;
			this.data[1] = (byte)(this.data[1] & 0xfc);
			this.updateSprite();
			if (Game.bloodShown)
				Game.drawWrappedLayer(Game.sprites[7], 0, 0, this.posX, this.posY + 2, 0);
			return;
		}

		// Event 9: damage, and an unarmed idle civilian flees; the attacker's position, or its own
		// with no attacker, becomes the point to flee from.
		case 9:
			this.life -= code >> 8 & 0xff;
			if (this.life <= 0)
				this.life = 0;
			this.reportHit(actor, code);
			if ((this.flags & 0x20) == 0 && this.data[6] == 0 && this.data[3] == 0)
				this.setState((byte)4, actor);
			if (actor == null)
			{
				targetX = posX;
				targetY = posY;
				return;
			}
			targetX = actor.posX;
			targetY = actor.posY;
			return;

		case 11:
			// Event 11, hit by a car: the body takes a tenth of the car's velocity and damage
			// equal to its life, masked to 8 bits in event 9; unless already down it is knocked
			// down and moved to list 0.
			this.absorbImpact(actor, false);

			this.pedestrianEvent(9 | this.life << 8, actor);

			if ((this.flags & 0x400) == 0)
			{
				// Game.applyPushAt effect 1 lands 8 pixels (2048) from the body on each axis, on
				// the side away from the car.
				int awayX = (this.posX - actor.posX >= 0 ? 1 : -1) << 11;
				int awayY = this.posY - actor.posY >= 0 ? 1 : -1;
				Game.applyPushAt(this.centerX() + awayX, this.centerY() + (awayY << 11), 1);

				this.flags &= ~0x18;
				this.flags |= 0x400;
				Game.removeSorted(this.data[10], this.data[9]);
				this.data[9] = Game.insertSorted((byte)0, this);
				this.data[10] = 0;
				if (this.data[2] >= 0)
				{
					this.data[2] = -1;
					if (this.data[6] == 0)
						this.setState(this.data[3] == 0 ? (byte)4 : (byte)5, actor);
				}
			}
			this.updateSprite();
			return;

		case 12:
			// Event 12: drops the carried pickup (data[8]) about two pixels (515) below.
			if (this.data[8] >= 0)
			{
				Actor pickup = Game.obtainUnit(0);
				copyTo(pickup);
				pickup.posY += 515;
				pickup.data[0] = 2;
				pickup.flags = 0;
				pickup.power = 1;

				// In game mode 36 types 0, 2 and 3 become type 6; type 3 otherwise becomes 1. Type
				// 6 is worth randomInt(10, 50), others randomInt(1, 5).
				if ((Game.gameMode == 36) && ((this.data[8] == 0) || (this.data[8] == 3) || (this.data[8] == 2)))
				{
					this.data[8] = 6;
				}

				if (this.data[8] == 3)
					this.data[8] = 1;
				if (this.data[8] == 6)
					pickup.power = (short)ResourceArchive.randomInt(10, 50);
				else
					pickup.power = (short)ResourceArchive.randomInt(1, 5);
				pickup.velX = 0;
				pickup.velY = 0;
				pickup.speed = 0;
				pickup.data[1] = 0;
				pickup.setSprite(Game.sprites[6]);
				pickup.data[11] = this.data[8];
				pickup.updateSprite();

				pickup.data[9] = Game.insertSorted((byte)0, pickup);
				pickup.data[10] = 0;
				this.data[8] = -1;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * halt stops the body; otherwise it takes a tenth of the car's velocity and the car keeps
	 * nine tenths.
	 */
	private void absorbImpact(Actor actor, boolean halt)
	{
		if (halt)
		{
			this.velX = 0;
			this.velY = 0;
			return;
		}
		this.velX = actor.velX / 10;
		this.velY = actor.velY / 10;
		this.data[1] = actor.data[1];

		actor.velX = actor.velX * 9 / 10;
		actor.velY = actor.velY * 9 / 10;

		// Moves the body by its new velocity at once.
		integrate();
	}

	final void takeDamage(int damage)
	{
		// Cheat 2 shields the player car; flags 0x10000 together with 0x800 make the actor immune.
		if (Game.isCheatActive(2) && (this.data[0] == 3))
			return;

		if (((this.flags & 0x10000) != 0) && ((this.flags & 0x800) != 0))
			return;

		if (this.data[0] == 3)
			damage >>= 1;
		this.life -= damage;

		if (this.life <= 0)
		{
			this.life = 0;
			// The first fatal hit starts the fire overlay (data[12] = 0) and the 5000-tick burn in
			// elapsed; later hits add 50 per point, so 20 damage brings the explosion 1000 ticks
			// closer.
			if (this.data[12] < 0)
			{
				this.data[12] = 0;
				this.elapsed = 0;
			}
			else
			{
				this.elapsed += damage * 50;
			}
		}

		// A hurt fleeing pedestrian in a route car gets out.
		if (((this.flags & 0x800) != 0) && (this.data[2] != 0) && (this.data[6] == 4) && (this.life < 20))
		{
			this.data[0] = 6;
			this.onEvent(2, null);
		}
	}

	private void shootPlayer()
	{
		// Only on screen: the player gets event 9 with damage randomInt(0, 6), and firing bits
		// 0x18 are set for the sprite and flash.
		if (!Game.isOnScreen(this))
			return;
		Game.player.onEvent(9 | ResourceArchive.randomInt(0, 6) << 8, this);
		this.flags |= 0x18;
	}

	private void reportHit(Actor actor, int code)
	{
		// Rank progress applies only when the attacker is the player, on foot or driving.
		if (actor != null && ((actor.data[0] == 4) || (actor.data[0] == 3)))
		{
			if ((this.flags & 0x20) == 0x20)
				Game.addRankProgress(4);
			if (this.life <= 0)
			{
				Game.addRankProgress(3);
				if ((this.flags & 0x20) == 32)
					Game.addRankProgress(5);
				if ((this.flags & 0x800) == 2048)
					Game.onActorEvent(this, code);
			}
		}
	}

	private boolean placeBeside(Actor actor, boolean clockwise)
	{
		// Only pedestrians and the player walker can be placed; the two sides of the car are
		// tried, clockwise choosing which comes first, and only the map is tested.
		if ((this.data[0] != 8) && (this.data[0] != 4))
			return false;
		int angle = 256 - (actor.data[1] << 4) & 0xff;

		for (int side = 0; side < 2; side++)
		{
			int dx, dy;
			if (((side == 0) && clockwise) || ((side == 1) && !clockwise))
			{
				dx = 9472 * ResourceArchive.sin(angle) / 12 - -3072 * ResourceArchive.cos(angle) / 2 >> 8;
				dy = -3072 * ResourceArchive.sin(angle) / 2 + 9472 * ResourceArchive.cos(angle) / 12 >> 8;
				dx += 2304 * ResourceArchive.cos(angle) >> 8;
				dy -= 2304 * ResourceArchive.sin(angle) >> 8;
			}
			else
			{
				dx = 9472 * ResourceArchive.sin(angle) / 12 - 3072 * ResourceArchive.cos(angle) / 2 >> 8;
				dy = 3072 * ResourceArchive.sin(angle) / 2 + 9472 * ResourceArchive.cos(angle) / 12 >> 8;
				dx -= 2304 * ResourceArchive.cos(angle) >> 8;
				dy += 2304 * ResourceArchive.sin(angle) >> 8;
			}
			this.posX = actor.posX + dx;
			this.posY = actor.posY + dy;
			this.data[1] = (byte)(actor.data[1] + 4 & 15);
			updateHitSlots();
			if (!collideMap(false))
				return true;
		}
		return false;
	}

	private void playerEvent(int code, Actor actor)
	{
		switch (code & 0xff)
		{
		// Event 1: try to board actor; beyond about 106 pixels (11250) control simply returns.
		case 1:
		{
			Game.triedEnter = true;
			int dist;
			if ((dist = distanceTo(actor)) >= 0 && dist <= 11250)
			{
				Game.manualControl = false;
				this.target = actor;
				// Beyond about 29.7 pixels (882) the walker first auto-walks to the car.
				if (dist > 882)
				{
					this.flags &= ~0x200;
					return;
				}

				// A car faster than 1366 cannot be boarded; its AI mode is set to 9 and it drives
				// off.
				if (actor.speed > 1366)
				{
					Game.manualControl = true;
					this.target = null;
					Game.anchor = null;
					Game.lastCollision = 0;
					this.flags &= ~0x200;
					this.flags &= ~8;
					this.updateSprite();
					actor.data[6] = 9;
					return;
				}
				// First touch: the car gets event 3 and the walker latches 0x200 and stands; later
				// calls carry on the boarding.
				if ((this.flags & 0x200) == 0)
				{
					actor.onEvent(3, this);

					if (actor.data[0] != 5)
						this.flags |= 0x08;
					this.speed = 0;
					this.applyVelocity();
					this.updateSprite();
					this.flags |= 0x200;
					Game.lastCollision = 0;
					return;
				}

				// A cop car throws its driver out after 768 ticks of contact and the player stays
				// on foot; other occupied cars need more than 1536, empty ones more than 768.
				if (actor.data[0] == 6)
				{
					if ((actor.flags & 0x20) == 0x20 && Game.lastCollision > 768)
					{
						actor.onEvent(2, actor);

						Game.addRankProgress(10);
						Game.manualControl = true;

						this.flags = 2;
						this.updateSprite();
						return;
					}
					if (Game.lastCollision <= 1536)
						return;

					actor.onEvent(2, actor);
				}
				else if (Game.lastCollision <= 768)
					return;

				// The first take of a car adds rank progress 6, and a carried pickup is applied at
				// once.
				if ((actor.flags & 0x100000) == 0)
					Game.addRankProgress(6);
				actor.flags |= 0x100000;
				if (actor.data[8] >= 0)
				{
					if (actor.data[8] == 6)
						Game.applyAction(6, ResourceArchive.randomInt(10, 50));
					else
						Game.applyAction(actor.data[8], ResourceArchive.randomInt(1, 5));
					actor.data[8] = -1;
				}

				// Swap: the walker is parked in Game.cursor and taken off the lists; the car
				// becomes the player (state 3) with heading from its facing and gear and drift
				// cleared.
				Game.cursor = this;
				Game.removeSorted(this.data[10], this.data[9]);
				this.data[9] = 0;
				this.data[10] = -1;
				Game.player = actor;
				Game.cameraTarget = actor;

				actor.data[0] = 3;
				actor.heading = 256 - (actor.data[1] << 4) << 8;

				actor.data[16] = 0;
				actor.drift = 0;
				actor.zone = -1;
				actor.data[6] = 0;
				actor.updateSprite();
				Game.autoAim = false;
				Game.manualControl = true;

				if (Game.anchor != null)
				{
					Game.player.life = Game.anchor.life;
					Game.aimTarget = null;
				}

				Game.onActorEvent(actor, 1);
				spinIndex = -1;
				Game.renderFlags |= 4;
				Game.renderFlags |= 2;
				return;
			}
			Game.manualControl = true;
			this.flags &= ~0x200;
			return;
		}

		// Event 4: fire; when the weapon runs dry, data[3] cycles through 0..4 to the next type
		// with a positive count in Game.bestTimes; with none, message 26 shows and the walker goes
		// unarmed.
		case 4:
			ResourceArchive.playSound(4);

			this.fireAt(actor);
			if ((Game.bestTimes[this.data[3]] <= 0) && (this.data[3] != 0))
			{
				byte oldType = this.data[3];
				do
				{
					this.data[3]++;
					this.data[3] %= 5;
				}
				while ((Game.bestTimes[this.data[3]] <= 0) && (this.data[3] != oldType));
				if (this.data[3] == oldType)
				{
					Game.pushMessage(ResourceArchive.getString(26), 0, true);
					this.data[3] = 0;
					return;
				}
				if (this.data[3] == 4)
					this.data[3] = 0;
				Game.renderFlags |= 4;
				return;
			}
			break;

		// Event 6: damage unless cheat 1 is on, plus 6 while auto-walking with an anchor.
		case 6:
			if (Game.isCheatActive(1))
				return;
			this.life -= code >> 8 & 0xff;
			if (!Game.manualControl && (Game.anchor != null))
				this.life -= 6;

			Game.renderFlags |= 0x10002;
			if (this.life <= 0)
			{
				this.life = 0;
				this.onEvent(7, actor);
				return;
			}
			break;

		// Event 7: death; in game mode 58 it only sets wasted. A given attacker is stored in
		// Game.cursor.
		case 7:
			if (Game.gameMode != 58)
			{
				if (Game.wasted)
					return;

				this.speed = 0;
				this.flags = 2;
				Game.respawnTimer = 0;
				this.life = 0;
				Game.health = 0;
				this.exitInPlace = false;
				this.applyVelocity();
				this.updateSprite();
				if (Game.bloodShown)
					Game.drawWrappedLayer(Game.sprites[7], 0, 0, this.posX, this.posY + 2, 0);

				if (actor != null)
				{
					Game.cursor = actor;
				}

				Game.wasted = true;
				Game.stateFrames = 0;
				Game.actorGroupState = 0;
				Game.bulletSpawnInterval = 0;
				if (Game.selectedMission >= 0)
				{
					Game.abortLevel();
					return;
				}
				break;
			}
			Game.wasted = true;
			return;

		case 9:
			if (Game.isCheatActive(1))
				return;
			this.life -= code >>> 8 & 0xff;
			if ((code >>> 8 & 0xff) != 0)
				Game.renderFlags |= 0x10002;
			if (this.life <= 0)
			{
				this.life = 0;
				this.onEvent(7, null);
				return;
			}
			break;

		// Event 10: busted; the walker stands, flagged down, and the level ends if a mission is
		// running.
		case 10:
			this.speed = 0;
			this.flags = 2;
			this.flags |= 0x400;
			this.applyVelocity();
			this.updateSprite();
			Game.busted = true;
			Game.stateFrames = 0;
			Game.actorGroupState = 0;
			Game.bulletSpawnInterval = 0;
			if (Game.selectedMission >= 0)
			{
				Game.abortLevel();
				return;
			}
			break;

		// Event 11, hit by a car: a car in mode 7 speeds off in mode 9; a hit faster than 100
		// deals event 265, which is event 9 with 1 damage (9 | 1 << 8).
		case 11:
			if (actor.data[6] == 7)
			{
				actor.speed = 2050;
				actor.applyVelocity();
				actor.data[6] = 9;
				actor.ticks = 0;
				actor.elapsed = 0;
			}
			this.absorbImpact(actor, false);

			if ((this.flags & 0x400) == 0 && Math.abs(actor.velX) + Math.abs(actor.velY) > 100)
			{
				if (Game.anchor != null)
				{
					Game.anchor.data[6] = 9;
					Game.anchor.ticks = 0;
					Game.anchor.elapsed = 0;
				}
				playerEvent(265, actor);
				int awayX = (this.posX - actor.posX >= 0 ? 1 : -1) << 11;
				int awayY = this.posY - actor.posY >= 0 ? 1 : -1;
				Game.applyPushAt(this.centerX() + awayX, this.centerY() + (awayY << 11), 1);
			}
			this.speed = 0;
			// Only the detour bit 0x100 survives beside family 2.
			this.flags = 2 | this.flags & 0x100;
			this.flags |= 0x400;
			Game.anchor = null;
			Game.aimTarget = null;
			Game.manualControl = false;

			this.updateSprite();
			break;

		// Event 13: punch, dealing Game.offsetTable[6] as event 6.
		case 13:
		{
			this.target = actor;
			if (this.target != null)
			{
				ResourceArchive.playSound(6);
				actor.onEvent(6 | (Game.offsetTable[6] & 0xff) << 8, this);
			}
			this.updateSprite();
			return;
		}

		default:
			break;
		}
	}

	private void fireAt(Actor actor)
	{
		this.target = actor;
		byte type = this.data[3];

		// cheatMode stops all firing.
		if (Game.cheatMode)
			return;
		// Fires only after the weapon's delay Game.animTable[type]; type 0 uses no ammo.
		if (this.ticks > Game.animTable[type])
		{
			int ammo = Game.bestTimes[type];
			this.ticks = 0;
			if (type != 0)
			{
				if (ammo <= 0)
					return;
				if (--ammo < 0)
					return;
				Game.bestTimes[type] = ammo;
				Game.renderFlags |= 4;
				if (((ammo & 0xffff) == 0) && ((ammo & ~0xffff) != 0))
					Game.cheatMode = true;
			}
			if ((this.flags & 0x18) != 0x18)
			{
				this.flags |= 0x18;
				this.updateSprite();
			}

			Game.pauseTime = Game.paintedFrames;
			Game.onActorEvent(Game.player, 4);
			Game.flashPending = true;
			if (actor != null)
			{
				int dist = distanceTo(actor);
				// Beyond 30 pixels (900) any weapon but type 4 misses with percent chance
				// Game.frameBytes[type]; a miss lands an effect within about 32 pixels of the
				// target.
				if ((type != 4) && (dist > 900) && (ResourceArchive.randomInt(0, 100) < Game.frameBytes[type]))
				{
					if (type >= 1)
					{
						Game.applyPushAt(actor.centerX() + (ResourceArchive.randomInt(-32, 33) << 8), actor.centerY() + (ResourceArchive.randomInt(-32, 33) << 8), 0);
					}
					return;
				}

				int x = this.posX - actor.posX;
				int y = this.posY - actor.posY;
				int damage = Game.offsetTable[type];

				// Pedestrians get effect 1 on the side facing the shooter and 15 extra damage
				// within 30 pixels.
				if (actor.data[0] == 8)
				{
					int hitX = 0;
					int hitY = 0;
					if (Math.abs(x) > Math.abs(y))
						hitX = -(x >= 0 ? 1 : -1) << 11;
					else
						hitY = -(y >= 0 ? 1 : -1) << 11;

					Game.applyPushAt(actor.centerX() + hitX, actor.centerY() + hitY, 1);
					if (dist < 900)
						damage += 15;
				}
				else if ((actor.data[0] == 6) || (actor.data[0] == 5))
				{
					int hitX = 0;
					int hitY = 0;
					if (Math.abs(x) > Math.abs(y))
						hitX = -(x >= 0 ? 1 : -1) << 11;
					else
						hitY = -(y >= 0 ? 1 : -1) << 11;

					Game.applyPushAt(actor.centerX() + hitX, actor.centerY() + hitY, 0);
				}
				// Type 4 deals its damage through an effect 3 and Game.applyRadialPush near the
				// target instead of a direct event.
				if (type == 4)
				{
					Game.applyPushAt(actor.centerX(), actor.centerY(), 3);
					Game.applyRadialPush(actor.posX + (x >= 0 ? 1 : -1) * (ResourceArchive.randomInt(1, 4) * ResourceArchive.randomInt(1, 4) << 8),
							actor.posY + (y >= 0 ? 1 : -1) * (ResourceArchive.randomInt(1, 4) * ResourceArchive.randomInt(1, 4) << 8), damage, 22500, this);
					return;
				}
				if (type >= 1)
				{
					Game.applyPushAt(actor.centerX() + (x >= 0 ? 1 : -1) * (ResourceArchive.randomInt(10, 24) << 8),
							actor.centerY() + (y >= 0 ? 1 : -1) * (ResourceArchive.randomInt(10, 24) << 8), 0);
				}

				actor.onEvent(6 | (damage & 0xff) << 8, this);
				return;
			}
			// No target: the effect lands 10 pixels (2560) inside the view edge in the facing
			// direction, the view spanning 32768 units (128 pixels) from viewX and viewY.
			if (type >= 1)
			{
				// no target: the shot hits the edge of the view
				int x = -1, y = -1;
				switch (this.getDirection())
				{
				case 0:
					x = Game.viewX + 32768 - 2560;
					y = this.posY;
					break;

				case 1:
					x = this.posX;
					y = Game.viewY + 2560;
					break;

				case 2:
					x = Game.viewX + 2560;
					y = this.posY;
					break;

				case 3:
					x = this.posX;
					y = Game.viewY + 32768 - 2560;
					break;

				default:
					break;
				}

				if (type == 4)
				{
					Game.applyRadialPush(x, y, Game.offsetTable[4], 22500, this);
					Game.applyPushAt(x, y, 3);
					return;
				}
				Game.applyPushAt(x, y, 0);
			}
		}
	}

	public final int getDirection()
	{
		// Reduces facing to a quarter 0..3; facings with bit 1 set fold into 0 (for 2 and 14) or
		// 2, so 6 gives 2 while 5 gives 1.
		if ((this.data[1] & 2) != 0)
		{
			if ((this.data[1] != 2) && (this.data[1] != 14))
				return 2;
			return 0;
		}
		return this.data[1] >> 2;
	}

	public final void updateSprite()
	{
		int index = -1;
		switch (this.flags & 3)
		{
		case 0:
			index = this.data[11];
			break;

		case 1:
		{
			// Pedestrians: 11 frames per quarter starting at 144 + 44 per variant; offset 0
			// stands, 1 walks below 1280, 2 runs, 10 lies down, and aiming uses npcAimFrame.
			int frame = (this.data[1] >> 2) * 11;
			if (this.life > 0 && (this.flags & 0x400) != 1024)
			{
				if (this.speed == 0)
				{
					if ((this.flags & 8) == 8 && this.data[3] != 0)
						frame = this.npcAimFrame();
				}
				else if (this.speed < 1280)
				{
					frame++;
				}
				else
				{
					frame += 2;
				}
			}
			else
			{
				frame += 10;
			}
			index = frame + (144 + this.data[11] * 44);
			break;
		}

		case 2:
			// Player walker: 36 frames per quarter; +2 moving, +33 detouring, +35 down.
			index = this.getDirection() * 36;
			if (this.life > 0 && (this.flags & 0x400) != 1024)
			{
				if ((this.flags & 0x100) == 256)
				{
					index += 33;
					break;
				}
				if (this.speed == 0)
				{
					if ((this.flags & 8) == 8 && this.data[3] != 0)
						index = this.playerAimFrame();
					break;
				}
				index += 2;
				break;
			}
			index += 35;
			break;

		case 3:
			// Cars map sixteen facings to twelve frames with f - ((f + 2) >> 2), so 3 gives 2 and
			// 15 gives 11; 24 is added with flag 0x20, 12 per variant otherwise.
			index = this.data[1] - (this.data[1] + 2 >> 2);
			if ((this.flags & 0x20) != 0)
			{
				index += 24;
				break;
			}
			index += this.data[11] * 12;
			break;

		default:
			break;
		}
		// Punch and hurt poses override the player's frame for one call and clear their own flags.
		if (Game.punching && this == Game.player)
		{
			index = 235 + this.data[1] / 4;
			if (Game.punchFrames > 2)
			{
				Game.punching = false;
				Game.punchFrames = 0;
			}
		}
		if ((Game.showHurtPose || Game.showHurtPoseAlt) && this == Game.player)
		{
			index = 108;
			if (Game.player.data[0] == 3)
			{
				Game.player.setSpeed(0);
			}
			Game.showHurtPoseAlt = false;
			Game.showHurtPose = false;
		}
		this.animation.setAnimation(index);
		this.updateBox();
	}

	/* Frame offset for aiming at a target, chosen by the angle to it */
	private int aimOffset(int index, Actor actor, int straightFrame, int diagFrameA, int diagFrameB, int framesPerDir, boolean turn)
	{
		if (actor == null)
		{
			index += 3;
		}
		else
		{
			index = 0;
			int angle;
			// Twelve angle bands about 21 units wide from 11 to 245; angles outside them pick
			// index 3.
			if ((angle = ResourceArchive.angle(actor.posX - this.posX, this.posY - actor.posY)) < 245 && angle >= 11)
			{
				if (angle < 32)
					index = diagFrameA;
				else if (angle < 53)
					index = framesPerDir + diagFrameB;
				else if (angle < 74)
					index = framesPerDir + 3;
				else if (angle < 96)
					index = framesPerDir + diagFrameA;
				else if (angle < 117)
					index = framesPerDir * 2 + diagFrameB;
				else if (angle < 138)
					index = framesPerDir * 2 + 3;
				else if (angle < 160)
					index = framesPerDir * 2 + diagFrameA;
				else if (angle < 181)
					index = framesPerDir * 3 + diagFrameB;
				else if (angle < 202)
					index = framesPerDir * 3 + 3;
				else if (angle < 224)
					index = framesPerDir * 3 + diagFrameA;
				else if (angle < 245)
					index = diagFrameB;
			}
			else
			{
				index = 3;
			}

			// With turn set the facing follows the band's quarter, index / framesPerDir << 2.
			if (turn)
				this.data[1] = (byte)(index / framesPerDir << 2);
		}

		return index;
	}

	private int npcAimFrame()
	{
		int index = aimOffset((this.data[1] >> 2) * 11, this.target, 3, 7, 5, 11, false);

		// One frame further while both firing bits are set.
		if (this.target != null && (this.flags & 0x18) == 0x18)
			index++;
		return index;
	}

	private int playerAimFrame()
	{
		int index = getDirection() * 36;
		// Two frames per weapon type after the first.
		int weaponOffset = this.data[3] - 1 << 1;
		int frame = aimOffset(index, Game.aimTarget, 3, 23, 13, 36, true) + weaponOffset;
		if ((this.flags & 0x18) == 0x18)
			frame++;
		return frame;
	}

	private void updateBox()
	{
		this.animation.x = this.posX;
		this.animation.y = this.posY;
		AnimationPlayer anim = this.animation;
		if (anim.frameSet != null)
		{
			if (anim.tick >= 0)
				anim.frameSet.fillCellRect(anim.bounds, anim.animation, anim.frame, anim.x, anim.y, 0, 0, 0);
			else if (anim.animation >= 0)
				anim.frameSet.computeRegionRect(anim.bounds, anim.animation, anim.x, anim.y);
			else if (anim.frame >= 0)
				anim.frameSet.computeFrameRect(anim.bounds, anim.frame, anim.x, anim.y, 0, 0, 0);
		}
		int[] values = anim.bounds;
		// offsetX/Y run from position to the sprite bounds' top-left, and width and height are in
		// the same 8.8 units, for centerX and overlaps.
		this.offsetX = (short)(this.posX - values[0]);
		this.offsetY = (short)(this.posY - values[1]);
		this.width = (short)(values[2] - values[0]);
		this.height = (short)(values[3] - values[1]);
	}

	public final void render()
	{
		Graphics graphics = Game.screenGraphics;

		if (!Game.isOnScreen(this))
			return;

		int screenX = (this.posX >> 8) + Game.cameraOffsetX;
		int screenY = (this.posY >> 8) + Game.cameraOffsetY;

		// Walkers get a shadow ellipse coloured by state: white while firing, green for a
		// pedestrian in mode 2 or 3, yellow with flag 0x1000, brown otherwise.
		if ((this.data[0] == 8) || (this.data[0] == 4))
		{
			if ((this.flags & 0x18) == 0x18)
			{
				graphics.setColor(0xffffff);
			}
			else if ((this.data[0] == 8) && ((this.data[6] == 2) || (this.data[6] == 3)))
			{
				graphics.setColor(0x00ff00);
			}
			else if ((this.flags & 0x1000) != 0)
			{
				graphics.setColor(0xfadf2d);
			}
			else
			{
				graphics.setColor(0x442000);
			}

			graphics.fillRoundRect(screenX - 6, screenY, 12, 5, 90, 90);
		}

		// Pickups bob up to about 3 pixels, phased by frame count and screen position.
		if (this.data[0] == 2)
			screenY -= (ResourceArchive.sin((((int)Game.paintedFrames + screenX - Game.cameraOffsetX + screenY - Game.cameraOffsetY & 0xff) << 8) / 16 & 0xff) * 3 >> 8) + 4;
		this.animation.x = screenX << 8;
		this.animation.y = screenY << 8;
		this.animation.paint(Game.screenGraphics);

		// Muzzle flash shows on the painted frame of the shot and the one after.
		if ((this.data[0] == 3) && ((this.flags & 0x18) == 0x18) && ((Game.pauseTime == Game.paintedFrames) || (Game.pauseTime == Game.paintedFrames + 1L)))
		{
			int flashX = screenX + flashOffsets[this.data[1] << 1];
			int flashY = screenY + flashOffsets[(this.data[1] << 1) + 1];
			Game.sprites[1].drawFrame(Game.screenGraphics, 309 + this.data[1] / 2, flashX, flashY, 0, 0, 0);
		}

		if ((this.data[0] == 7) || (this.data[0] == 5) || (this.data[0] == 6) || (this.data[0] == 3))
		{
			// Flag 0x20 cars draw their light overlay and start its animation in data[12].
			if ((this.flags & 0x20) != 0)
			{
				Game.sprites[9].drawCell(Game.screenGraphics, 12 + this.data[1] - (this.data[1] + 2 >> 2), 0, screenX, screenY, 0, 0, 0);
				if (this.data[12] < 0)
					this.data[12] = 0;
			}

			if ((this.data[12] >= 0) || ((this.flags & 0x800000) != 0))
			{
				SpriteSheet spriteSheet = null;
				int index = this.data[1] - (this.data[1] + 2 >> 2);

				// A burning wreck claims the first free of three effect slots; other dead cars and
				// those flagged 0x800000 use sheet 0, living ones sheet 9. data[12] wraps at the
				// cell count and advances on odd frames.
				if (this.life <= 0)
				{
					if (this.data[0] == 7)
					{
						for (int slot = 0; slot < 3; slot++)
						{
							if (Game.effectTimers[slot][0] == -1)
							{
								Game.effectTimers[slot][0] = 0;
								Game.effectTimers[slot][1] = (short)screenX;
								Game.effectTimers[slot][2] = (short)screenY;
								break;
							}
						}
					}
					else
						spriteSheet = Game.sprites[0];
				}
				else if ((this.flags & 0x800000) != 0)
					spriteSheet = Game.sprites[0];
				else
					spriteSheet = Game.sprites[9];
				if (spriteSheet != null)
				{
					if (this.data[12] >= spriteSheet.cellCount(index))
						this.data[12] = 0;

					spriteSheet.drawCell(Game.screenGraphics, index, this.data[12], screenX, screenY, 0, 0, 0);
					this.data[12] = (byte)(this.data[12] + (Game.paintedFrames & 1L));
				}
			}
		}

		// Actors other than walkers and pedestrians simply advance.
		if ((this.data[0] != 4) && (this.data[0] != 8))
		{
			this.animation.advance();
			return;
		}
		// While firing, the animation is stepped here and restarted on the aim frame when it ends,
		// instead of advance().
		if ((this.flags & 0x18) != 0)
		{
			int index;
			if ((this.flags & 2) == 2)
				index = getDirection() * 36;
			else
				index = (this.data[1] >> 2) * 11;
			if ((this.flags & 8) == 8)
				index = this.data[0] == 4 ? playerAimFrame() : npcAimFrame();
			if (this.data[0] == 8)
				index += 144 + this.data[11] * 44;
			// advance the firing animation and restart it on the aim frame
			AnimationPlayer anim = this.animation;
			int duration;
			// Steps the tick; past the cell's duration the frame moves on, and at the end of the
			// sequence the animation restarts on the aim frame.
			if (anim.frameSet != null && anim.tick >= 0 && (duration = anim.frameSet.cellDuration(anim.animation, anim.frame)) != 0)
			{
				anim.tick++;
				if (duration <= anim.tick)
				{
					anim.tick = 0;
					anim.frame++;
					if (anim.frame >= anim.frameSet.cellCount(anim.animation))
					{
						anim.frame = 0;
						anim.setAnimation(index);
					}
				}
			}
			return;
		}
		this.animation.advance();
	}

	public final void drawTargetMarker(int color, int tag, int range)
	{
		int x = (centerX() >> 8) + Game.cameraOffsetX;
		int y = (centerY() >> 8) + Game.cameraOffsetY;
		Graphics graphics = Game.screenGraphics;
		// Colour fades green to yellow to red with health: life 75 of 100 gives red 192, green
		// 255; life 25 gives red 255, green 63.
		if (color >= 0)
			graphics.setColor(color);
		else if (this.life <= 0)
			graphics.setColor(0);
		else if (this.life < this.maxLife / 2)
			graphics.setColor(255, this.life * 255 / this.maxLife, 0);
		else
			graphics.setColor(255 - (this.life - this.maxLife / 2) * 255 / this.maxLife, 255, 0);

		int size;
		// An armed player sees a half-width of 300 / ((range + 1) * 2), 25 for range 5, held at 12
		// above range 12.
		if (Game.player.data[3] != 0)
			size = range > 12 ? 12 : 300 / (range + 1 << 1);
		else
			size = 12;

		for (int i = 0; i < 4; i++)
		{
			graphics.drawLine(x - size + i, y - (3 - i), x - size + i, y + (3 - i));
			graphics.drawLine(x + size - i, y - (3 - i), x + size - i, y + (3 - i));
			graphics.drawLine(x - (3 - i), y - size + i - 2, x + (3 - i), y - size + i - 2);
		}
	}

	public final void drawLockBox(int tag, int pulse)
	{
		int x = (centerX() >> 8) + Game.cameraOffsetX;
		int y = (centerY() >> 8) + Game.cameraOffsetY;
		Graphics graphics = Game.screenGraphics;
		// Four corner brackets of a 32-pixel square round the centre; pulse shifts red and blue to
		// make it blink.
		graphics.setColor(pulse * 10 & 0xff, 255, pulse * 10 & 0xff);
		graphics.drawLine(x - 16, y - 16, x - 8, y - 16);
		graphics.drawLine(x - 16, y - 16, x - 16, y - 8);
		graphics.drawLine(x - 16, y + 16, x - 8, y + 16);
		graphics.drawLine(x - 16, y + 16, x - 16, y + 8);
		graphics.drawLine(x + 16, y - 16, x + 8, y - 16);
		graphics.drawLine(x + 16, y - 16, x + 16, y - 8);
		graphics.drawLine(x + 16, y + 16, x + 8, y + 16);
		graphics.drawLine(x + 16, y + 16, x + 16, y + 8);
	}

	public final void drawMarker()
	{
		this.animation.x = this.posX;
		this.animation.y = this.posY;
		int x = (this.posX >> 8) + Game.cameraOffsetX;
		int y = (this.posY >> 8) - 5 + Game.cameraOffsetY;
		// The cell follows the painted frame count modulo the sheet's length.
		Game.sprites[5].drawCell(Game.screenGraphics, 0, ((int)Game.paintedFrames & 0xff) % Game.sprites[5].cellCount(0), x, y, 0, 0, 0);
	}

	public final void setState(byte state, Actor target)
	{
		// The old mode goes to data[7] and timers restart only on a real change; mode 0 re-finds a
		// walk node for non-cars, and mode 9 seeks a road node ahead, then any, leaving the car
		// empty if none is found.
		if (this.data[6] != state)
		{
			this.data[7] = this.data[6];
			this.data[6] = state;
			this.target = target;
			this.ticks = 0;
			this.elapsed = 0;
		}
		if (this.data[6] == 0 && (this.flags & 3) != 3)
			findNearestWalkNode();
		if (this.data[6] == 9 && !findNearestRoadNode(true) && !findNearestRoadNode(false))
		{
			this.onEvent(2, null);
			this.data[0] = 5;
		}
	}

	private int tileBaseX()
	{
		// Origin of the grid cell holding the actor, in 8.8 units.
		return (this.posX >> 8) / Game.cellWidth * Game.cellWidth << 8;
	}

	private int tileBaseY()
	{
		// The Y origin uses cellWidth too.
		return (this.posY >> 8) / Game.cellWidth * Game.cellWidth << 8;
	}

	public static int walkNodeX(int pattern, int node)
	{
		// pathPoints holds five shorts per node: x and y in pixels, links for directions 0 and 1,
		// links for 2 and 3, and a link bitmask.
		return Game.pathPoints[pattern][node * 5] << 8;
	}

	public static int walkNodeY(int pattern, int node)
	{
		return Game.pathPoints[pattern][node * 5 + 1] << 8;
	}

	private static byte walkNodeLink(int pattern, int node, int dir)
	{
		// Each link is one byte: direction 0 in the low byte of the third short, 1 in its high
		// byte, likewise 2 and 3 in the fourth.
		if (dir < 2)
			return (byte)(Game.pathPoints[pattern][node * 5 + 2] >>> (dir << 3));
		return (byte)(Game.pathPoints[pattern][node * 5 + 3] >>> (dir - 2 << 3));
	}

	public final void setWalkTarget(int pattern, int node)
	{
		targetX = walkNodeX(pattern, node) + tileBaseX();
		targetY = walkNodeY(pattern, node) + tileBaseY();
		data[4] = (byte)node;
		data[5] = (byte)pattern;
	}

	/* Locate closest walking node */
	private void findNearestWalkNode()
	{
		// Picks the node nearest by Manhattan distance in local pixels; a cell with no nodes
		// borrows the first neighbour pattern that has some.
		int actorLocalX = posX - tileBaseX() >> 8;
		int actorLocalY = posY - tileBaseY() >> 8;
		int pattern = Game.tileTypeAt(posX, posY);
		int block = Game.blockIndexAt(posX, posY);
		int closestNode = -1;
		int closestDist = 268435455;

		if (Game.pathPoints[pattern] == null)
		{
			int[] neighbours = {1, -Game.gridWidth, -1, Game.gridWidth};
			for (int dir = 0; dir < 4; dir++)
			{
				int neighbourBlock = block + neighbours[dir];
				int neighbourPattern;
				if (((dir & 1) == 1 || block / Game.gridWidth == neighbourBlock / Game.gridWidth) && neighbourBlock >= 0 && neighbourBlock < Game.blockCount && Game.pathPoints[neighbourPattern = Game.levelTemplates[neighbourBlock] & 0x1f] != null)
				{
					pattern = neighbourPattern;
					break;
				}
			}
			if (Game.pathPoints[pattern] == null)
				return;
		}

		short[] nodes = Game.pathPoints[pattern];
		for (int node = 0; node < nodes.length / 5; node++)
		{
			int dx = nodes[node * 5] - actorLocalX;
			int dy = nodes[node * 5 + 1] - actorLocalY;
			int dist;
			if ((dist = Math.abs(dx) + Math.abs(dy)) < closestDist)
			{
				closestDist = dist;
				closestNode = node;
			}
		}

		setWalkTarget(pattern, closestNode);
	}

	/* Road node coordinates */
	public static int roadNodeX(int block, int node)
	{
		// roomNodes keeps seven ints per node: x, y, link mask, two words of lane offsets, two
		// words of links.
		return Game.roomNodes[block][node * 7] << 8;
	}

	public static int roadNodeY(int block, int node)
	{
		return Game.roomNodes[block][node * 7 + 1] << 8;
	}

	public static short roadNodeLink(int block, int node, int dir)
	{
		// Directions 0 and 2 are the high halves of words 5 and 6, directions 1 and 3 the low
		// halves.
		int link = 0;
		switch (dir)
		{
		case 0:
			link = Game.roomNodes[block][node * 7 + 5] >> 16;
			break;

		case 1:
			link = (short)Game.roomNodes[block][node * 7 + 5];
			break;

		case 2:
			link = Game.roomNodes[block][node * 7 + 6] >> 16;
			break;

		case 3:
			link = (short)Game.roomNodes[block][node * 7 + 6];
			break;

		default:
			break;
		}
		return (short)link;
	}

	/* Lane position next to a road node for the given side */
	public static int laneX(int block, int node, int side, int size)
	{
		// Lane positions: sides 0 and 2 read bytes of word 3, sides 1 and 3 of word 4; a byte of
		// 130 moves 16 pixels.
		int value = roadNodeX(block, node);
		switch (side)
		{
		case 0:
			// Lane offsets are bytes biased by 128, in 8-pixel steps; half the actor's size in
			// pixels shifts it to one side.
			value = value + ((Game.roomNodes[block][node * 7 + 3] >>> 24) - 128 << 3 << 8) + (size >> 1 << 8);
			break;

		case 1:
			value += (Game.roomNodes[block][node * 7 + 4] >>> 24) - 128 << 3 << 8;
			break;

		case 2:
			value = value + ((Game.roomNodes[block][node * 7 + 3] >>> 8 & 0xff) - 128 << 3 << 8) - (size >> 1 << 8);
			break;

		case 3:
			value += (Game.roomNodes[block][node * 7 + 4] >>> 8 & 0xff) - 128 << 3 << 8;
			break;

		default:
			break;
		}
		return value;
	}

	public static int laneY(int block, int node, int side, int size)
	{
		int value = roadNodeY(block, node);
		switch (side)
		{
		case 0:
			value += (Game.roomNodes[block][node * 7 + 3] >>> 16 & 0xff) - 128 << 3 << 8;
			break;

		case 1:
			value = value + ((Game.roomNodes[block][node * 7 + 4] >>> 16 & 0xff) - 128 << 3 << 8) - (size >> 1 << 8);
			break;

		case 2:
			value += (Game.roomNodes[block][node * 7 + 3] & 0xff) - 128 << 3 << 8;
			break;

		case 3:
			value = value + ((Game.roomNodes[block][node * 7 + 4] & 0xff) - 128 << 3 << 8) + (size >> 1 << 8);
			break;

		default:
			break;
		}
		return value;
	}

	/* Place the actor on the lane of a road node */
	public final void placeOnLane(int block, int node, int side)
	{
		// width and height are 8.8, so >> 8 passes pixels.
		posX = laneX(block, node, side, width >> 8);
		posY = laneY(block, node, side, height >> 8);
	}

	/* Set the next road target and the turning waypoint towards it */
	public final void setLaneTarget(int block, int node, int side)
	{
		// With no turn pending the turning point is cleared; otherwise it is set before the node,
		// or map cell when block < 0, at a quarter of the size for data[3] = 1 and 9/10 for -1, so
		// the two turn directions take different radii.
		if (data[1] == data[14])
		{
			waypointX = -1;
			waypointY = -1;
			data[3] = 0;
		}
		else
		{
			int nodeX, nodeY;
			if (block < 0)
			{
				nodeX = Game.cellPixelX(-block, -node) - (Game.blockX(-block) << 8);
				nodeY = Game.cellPixelY(-block, -node) - (Game.blockY(-block) << 8);
			}
			else
			{
				nodeX = roadNodeX(data[5], data[4]);
				nodeY = roadNodeY(data[5], data[4]);
			}
			int leftTurnX = width * 9 / 10;
			int rightTurnX = width / 4;
			int leftTurnY = height * 9 / 10;
			int rightTurnY = height / 4;
			switch (data[1])
			{
			case 0:
				if (data[14] == 12)
				{
					waypointX = nodeX - leftTurnX;
					data[3] = -1;
				}
				else
				{
					waypointX = nodeX - rightTurnX;
					data[3] = 1;
				}
				waypointY = nodeY;
				break;

			case 4:
				waypointX = nodeX;
				if (data[14] == 0)
				{
					waypointY = nodeY + leftTurnY;
					data[3] = -1;
					break;
				}
				waypointY = nodeY + rightTurnY;
				data[3] = 1;
				break;

			case 8:
				if (data[14] == 4)
				{
					waypointX = nodeX + leftTurnX;
					data[3] = -1;
				}
				else
				{
					waypointX = nodeX + rightTurnX;
					data[3] = 1;
				}
				waypointY = nodeY;
				break;

			case 12:
				waypointX = nodeX;
				if (data[14] == 8)
				{
					waypointY = nodeY - leftTurnY;
					data[3] = -1;
					break;
				}
				waypointY = nodeY - rightTurnY;
				data[3] = 1;
				break;

			default:
				break;
			}
		}

		// A negative block targets a map cell directly and leaves the node fields as they were.
		if (block < 0)
		{
			targetX = Game.cellPixelX(-block, -node);
			targetY = Game.cellPixelY(-block, -node);
			return;
		}
		targetX = laneX(block, node, side, width >> 8);
		targetY = laneY(block, node, side, height >> 8);
		data[4] = (byte)node;
		data[5] = (byte)block;
	}

	/* Locate closest road node, optionally only ahead of the actor */
	private boolean findNearestRoadNode(boolean aheadOnly)
	{
		// Scans the own block and its four neighbours for the nearest node within 300 Manhattan
		// pixels, optionally only one ahead on both axes.
		int pixelX = posX >> 8;
		int pixelY = posY >> 8;
		int block = Game.blockIndexAt(posX, posY);
		int closestNode = -1;
		int bestBlock = -1;
		int closestDist = 268435455;
		int scanBlock = block;

		int[] neighbours = {1, -Game.gridWidth, -1, Game.gridWidth};
		for (int i = 0; i < 5; i++)
		{
			if (((i & 1) == 0 || block / Game.gridWidth == scanBlock / Game.gridWidth) && scanBlock >= 0 && scanBlock < Game.blockCount && Game.roomNodes[scanBlock] != null)
			{
				int[] nodes = Game.roomNodes[scanBlock];
				int node = 0;
				for (int index = 0; index < nodes.length; index += 7)
				{
					int dx = nodes[index] - pixelX;
					int dy = nodes[index + 1] - pixelY;
					int dist;
					// "Ahead" means on the facing's side on both axes.
					if ((!aheadOnly || (dx >= 0 ? 1 : -1) == (directions[data[1] << 1] >= 0 ? 1 : -1)
							&& (dy >= 0 ? 1 : -1) == (directions[(data[1] << 1) + 1] >= 0 ? 1 : -1))
							&& (dist = Math.abs(dx) + Math.abs(dy)) < closestDist)
					{
						closestDist = dist;
						closestNode = node;
						bestBlock = scanBlock;
					}
					node++;
				}
			}
			// Iteration i scans the neighbour set at the end of iteration i - 1, so odd i (east
			// and west) must share the grid row.
			if (i < 4)
				scanBlock = block + neighbours[i];
		}

		if (closestDist <= 300 && closestNode != -1)
		{
			targetX = roadNodeX(bestBlock, closestNode);
			targetY = roadNodeY(bestBlock, closestNode);
			data[4] = (byte)closestNode;
			data[5] = (byte)bestBlock;
			int dx = targetX - posX;
			int dy = targetY - posY;
			if (Math.abs(dx) > Math.abs(dy))
				data[14] = dx > 0 ? (byte)0 : (byte)8;
			else
				data[14] = dy >= 0 ? (byte)12 : (byte)4;

			byte dir = data[1];
			// The facing is set to the wanted one only so setLaneTarget clears the turning point;
			// the old facing comes back after.
			data[1] = data[14];
			if ((data[14] & 3) > 2)
				setLaneTarget(bestBlock, closestNode, 3 - ((data[14] & ~3) + 4 >> 2));
			else
				setLaneTarget(bestBlock, closestNode, 3 - ((data[14] & ~3) >> 2));
			data[1] = dir;
			return true;
		}
		return false;
	}

	/* Check if object has arrived at its target */
	private boolean atTarget()
	{
		// The arrival box grows with speed: 200 * max(2, speed * 2 / 200), so speed 1280 gives
		// 2400 (about 9 pixels) and standing still 400.
		int margin = 200 * Math.max(2, (speed << 1) / 200);
		if ((posX > (targetX - margin)) && (posX < (targetX + margin)) && (posY > (targetY - margin)) && (posY < (targetY + margin)))
			return true;
		return false;
	}

	final void nextScriptStep()
	{
		// Advances to the next entry (from -1 to 0) and preloads what its opcode needs: a walk
		// target for 3, a wait of arg * 1000 for 5, a target from pool 2 or 3 for 9.
		if (this.data[15] == -1)
			this.data[15] = 0;
		else
			this.data[15] += Game.mapFlags[this.data[2]][this.data[15]] + 1;
		targetX = -1;
		targetY = -1;
		if (this.data[15] >= Game.mapFlags[this.data[2]].length)
			return;
		byte[] script = Game.mapFlags[this.data[2]];
		byte arg = script[this.data[15] + 2];
		switch (script[this.data[15] + 1])
		{
		case 3:
		{
			byte area = script[this.data[15] + 2 + 1];
			int pattern = Game.levelTemplates[area] & 0x1f;
			targetX = walkNodeX(pattern, arg) + (Game.blockX(area) << 8);
			targetY = walkNodeY(pattern, arg) + (Game.blockY(area) << 8);
			this.data[4] = arg;
			this.data[5] = (byte)pattern;
			return;
		}

		case 5:
			targetX = arg * 1000;
			targetY = 0;
			this.ticks = 0;
			setSpeed(0);
			this.updateSprite();
			return;

		case 9:
			this.target = Game.findActor(2, -1, arg);
			if (this.target == null)
				this.target = Game.findActor(3, -1, arg);
			break;

		default:
			break;
		}
	}

	/* Keep a slow or a fast cruising speed */
	private void cruise(boolean slow)
	{
		// slow holds 1000; otherwise speed only rises toward 2050.
		if (slow)
		{
			if (speed > 1000)
			{
				decelerate(speed - 1000);
				return;
			}
			if (speed < 1000)
			{
				accelerate(1000 - speed);
				return;
			}
		}
		else if (speed < 2050)
		{
			accelerate(2050 - speed);
		}
	}

	private void alignTurn()
	{
		// Lane keeping for axis facings only: velocity across the lane is 491 until within 2
		// pixels (512).
		if ((data[1] & 3) != 0)
			return;
		if ((data[1] & 4) == 0)
		{
			int dy;
			if (Math.abs(dy = targetY - posY) <= 512)
			{
				velY = 0;
				return;
			}
			velY = 491 * (dy >= 0 ? 1 : -1);
			return;
		}
		int dx;
		if (Math.abs(dx = targetX - posX) <= 512)
		{
			velX = 0;
			return;
		}
		velX = 491 * (dx >= 0 ? 1 : -1);
	}

	/* Get actor's center X position */
	public final int centerX()
	{
		return posX - offsetX + width / 2;
	}

	/* Get actor's center Y position */
	public final int centerY()
	{
		return posY - offsetY + height / 2;
	}

	public final void setTarget(int x, int y)
	{
		targetX = x;
		targetY = y;
	}

	/* Movement control functions */
	public final void follow(Actor actor)
	{
		target = actor;
		updateTargetPos();
	}

	private void updateTargetPos()
	{
		if (target == null)
			return;
		targetX = target.centerX();
		targetY = target.centerY();
		// A walker aiming at a car takes a point shifted along the car's heading by half its size
		// in pixels.
		if ((data[0] == 4) && ((target.data[0] == 5) || (target.data[0] == 6)))
		{
			targetX += (target.width / 2 >> 8) * ResourceArchive.cos(target.heading >> 8);
			targetY -= (target.height / 2 >> 8) * ResourceArchive.sin(target.heading >> 8);
		}
	}

	/**
	 * Changes facing every interval units or when stopped; a shorter axis replaces the
	 * longer one only after it drops to under 2/3 of the short one (3x vs 2x).
	 */
	private void steerToward(int interval)
	{
		int dX = targetX - posX;
		int dY = targetY - posY;
		if ((elapsed > interval) || (speed == 0))
		{
			byte oldDir = data[1];
			int aX = dX > 0 ? 0 : 8;
			int aY = dY >= 0 ? 12 : 4;
			int mX = Math.abs(dX);
			int mY = Math.abs(dY);
			if (mX > mY)
				setDirection(aX);
			else
				setDirection(aY);
			// dX 100, dY 80 first picks x, then 80 * 3 > 100 * 2 switches to y; with dY 60 it
			// stays on x.
			if ((data[1] & 4) == 0)
			{
				if (mY * 3 > mX << 1)
					setDirection(aY);
			}
			else if (mX * 3 > mY << 1)
			{
				setDirection(aX);
			}
			if (oldDir != data[1])
				elapsed = 0;
		}
	}

	/* Plan actor course */
	private void planAim()
	{
		// Wanted facing from the slope |dX * 256 / dY| in four bands, mirrored by the signs: dX
		// 50, dY -100 gives slope 128 and facing 2.
		int dX = targetX - posX;
		int dY;
		if ((dY = targetY - posY) == 0)
		{
			data[14] = dX > 0 ? (byte)0 : (byte)8;
			return;
		}

		int slope;
		byte facing;
		if ((slope = Math.abs((dX << 8) / dY)) < 128)
			facing = 3;
		else if (slope < 256)
			facing = 2;
		else if (slope < 384)
			facing = 1;
		else
			facing = 0;
		if (dX > 0)
		{
			if (dY > 0)
				facing = (byte)(16 - facing);
		}
		else if (dY > 0)
			facing += 8;
		else
			facing = (byte)(8 - facing);
		data[14] = (byte)(facing & 0xF);
		// Shorter turn sign: from 14 to 1 the difference -13 is longer than 1 + 16 - 14 = 3, so
		// the sign flips to +1 and the turn runs 14, 15, 0, 1.
		data[3] = (byte)(facing - data[1] > 0 ? 1 : facing - data[1] == 0 ? 0 : -1);
		if (Math.abs(facing - data[1]) > Math.abs(facing + 16 - data[1]))
			data[3] = (byte)-data[3];
	}

	/* Squared distance to another actor */
	public final int distanceTo(Actor target)
	{
		// Squared distance in pixels; thresholds elsewhere are squares, 6400 for 80 pixels.
		int dX = target.posX - posX >> 8;
		int dY = target.posY - posY >> 8;
		return dX * dX + dY * dY;
	}

	public final int distanceToPoint(int x, int y)
	{
		int dX = x - posX >> 8;
		int dY = y - posY >> 8;
		return dX * dX + dY * dY;
	}

	public final void setSpeed(int speed)
	{
		this.speed = speed;
		applyVelocity();
	}

	public final int getSpeed()
	{
		return speed;
	}

	/* Accelerate forward */
	public final void accelerate(int acceleration)
	{
		// Adds at most accel and caps at maxSpeed; the player walker halts at 1792 and passes it
		// only after 1200 ticks there. Any change clears the firing pose.
		int oldSpeed = speed;

		if (data[0] == 4)
		{
			if (this.speed == 1792 && ticks < 1200)
				return;
			speed += acceleration > accel ? accel : acceleration;
			if (oldSpeed < 1792 && speed >= 1792)
			{
				speed = 1792;
				ticks = 0;
			}
			else if (speed > maxSpeed)
				speed = maxSpeed;
		}
		else
		{
			speed += acceleration > accel ? accel : acceleration;
			if (speed > maxSpeed)
				speed = maxSpeed;
		}

		if (speed == oldSpeed)
			return;

		if ((flags & 0x18) != 0)
		{
			flags &= ~0x18;
			updateSprite();
		}
		else if (oldSpeed == 0 && speed > 0)
		{
			updateSprite();
		}

		applyVelocity();
	}

	/* Decelerate */
	private void decelerate(int acceleration)
	{
		// Removes at most 700 per call; reaching 0 updates the sprite.
		if (speed <= 0)
			return;

		speed -= acceleration > 700 ? 700 : acceleration;
		if (speed <= 0)
		{
			speed = 0;
			updateSprite();
		}

		applyVelocity();
	}

	private void applyVelocity()
	{
		// Integer speed / 200, so speeds below 200 give no velocity and speed 1280 gives six times
		// the step pair; facing -1 stops.
		if (data[1] != -1)
		{
			this.velX = directions[data[1] << 1] * (speed / 200);
			this.velY = directions[(data[1] << 1) + 1] * (speed / 200);
			return;
		}
		velX = 0;
		velY = 0;
	}

	private void move()
	{
		posX += velX << 7 >> 8;
		posY += velY << 7 >> 8;
	}

	private void integrate()
	{
		// Saves the position first so callers can undo the step and trails can be drawn from it.
		lastX = posX;
		lastY = posY;

		byte oldDirection = data[1];

		// zone is kept only while the actor stays in its block.
		if ((flags & 0x800) == 0 && zone != -1)
		{
			int block = Game.blockIndexAt(posX, posY);
			if (zone >> 16 != block)
				zone = -1;
		}

		switch (data[0])
		{
		case 1:
			return;

		case 3:
		case 5:
		{
			move();
			updateHitSlots();
			// Cheat 9 lets the player car pass through everything.
			if (data[0] == 3 && Game.isCheatActive(9))
				break;
			collideMap(true);
			boolean hitA = collideActors(Game.actorLists[2], true, true);
			boolean hitB = collideActors(Game.actorLists[3], true, true);
			// In game mode 57 a car collision counts in Game.delayTicks and ends the step.
			if (Game.gameMode == 57 && (hitA || hitB))
			{
				Game.delayTicks++;
				return;
			}
			break;
		}

		case 4:
		{
			// Cheat 9 for the walker doubles velocity up to 4096 and ignores walls.
			if (Game.isCheatActive(9))
			{
				if (Math.abs(velX) < 4096)
					velX <<= 1;
				if (Math.abs(velY) < 4096)
					velY <<= 1;
				move();
				return;
			}

			// While auto-walking any block undoes the step, unless the blocker is the anchor.
			if (!Game.manualControl && (flags & 0x400) == 0)
			{
				move();
				updateHitSlots();
				if (!collideMap(false) && !collideActors(Game.actorLists[3], true, true) || collider != null && collider == Game.anchor)
					break;
				posX = lastX;
				posY = lastY;
				return;
			}

			move();
			updateHitSlots();
			boolean collision;
			// Manual walking: a wall leads to sliding sideways; an actor leads to walking round a
			// car or shoving a pedestrian.
			if (!(collision = collideMap(false)) && !collideActors(Game.actorLists[3], true, false) && !collideActors(Game.actorLists[2], true, false))
			{
				flags &= ~0xC0;
				break;
			}

			posX = lastX;
			posY = lastY;

			if (collision)
			{
				// slide along the wall, trying both sides
				speed--;

				// Flags 0x40 and 0x80 record which slide succeeded, steering which side the next
				// blocked step tries.
				if (((flags & 0x40) == 0) || ((flags & 0x80) != 0))
				{
					flags &= ~0xC0;
					int turn;
					// The first try turns 90 degrees down (+12, or +14 from a diagonal), the
					// second up (+4, or +2).
					if ((data[1] & 2) == 0)
						turn = data[1] + 12;
					else
						turn = data[1] + 14;
					turn %= 16;
					if (((data[1] & 2) != 0) && ((turn & 4) == 0))
					{
						velX = directions[turn << 1] * (speed / 200);
						velY = 0;
					}
					else
					{
						velX = directions[turn << 1] << 1;
						velY = directions[(turn << 1) + 1] << 1;
					}
					move();
					updateHitSlots();
					if (!collideMap(false) && !collideActors(Game.actorLists[3], true, false))
					{
						flags |= 0xC0;
						break;
					}
					posX = lastX;
					posY = lastY;
				}

				if (((flags & 0x40) == 0) || ((flags & 0x80) == 0))
				{
					flags &= ~0xC0;
					int turn;
					if ((data[1] & 2) != 0)
						turn = data[1] + 2;
					else
						turn = data[1] + 4;
					turn %= 16;
					if (((data[1] & 2) != 0) && ((turn & 4) == 0))
					{
						velX = directions[turn << 1] * (speed / 200);
						velY = 0;
					}
					else
					{
						velX = directions[turn << 1] << 1;
						velY = directions[(turn << 1) + 1] << 1;
					}
					move();
					updateHitSlots();
					if (!collideMap(true) && !collideActors(Game.actorLists[3], true, true))
					{
						flags |= 0x40;
						break;
					}
					posX = lastX;
					posY = lastY;
				}

				speed = 0;
				velX = 0;
				velY = 0;
				break;
			}

			Actor hit;
			switch ((hit = collider).data[0])
			{
			case 5:
			case 6:
			{
				// walk around the car that is in the way
				int carLeft = hit.posX - hit.offsetX;
				int carTop = hit.posY - hit.offsetY;

				byte walkDir = data[1];
				if ((data[1] & 2) != 0)
				{
					if (data[1] != 2 && data[1] != 14)
						walkDir = 8;
					else
						walkDir = 0;
				}

				if ((walkDir & 4) == 0)
				{
					targetX = carLeft;
					targetY = posY;
					if (walkDir == 0)
					{
						targetX += hit.width;
						targetX += 1024;
						targetX += 1153;
					}
					else
					{
						targetX -= 1024;
						targetX -= 1153;
					}
				}
				else
				{
					targetX = posX;
					targetY = carTop;
					if (walkDir == 12)
					{
						targetY += hit.height;
						targetY += 1153;
						targetY += 1024;
					}
					else
					{
						targetY -= 1153;
						targetY -= 1024;
					}
				}
				posX = targetX;
				posY = targetY;

				updateHitSlots();
				// If that spot stays free for more than 100 elapsed the walker auto-walks there at
				// 1792 with flag 0x100; the position itself is restored either way.
				if (!collideMap(false) && !collideActors(Game.actorLists[3], true, false))
				{
					if ((flags & 0x40) == 0)
					{
						elapsed = 0;
						flags |= 0x40;
					}
					else if (elapsed > 100)
					{
						Game.manualControl = false;
						Game.anchor = null;
						Game.aimTarget = null;

						data[1] = walkDir;
						speed = 1792;
						applyVelocity();
						flags &= ~0x40;
						flags |= 0x100;
					}
				}
				else
				{
					flags &= ~0x100;
				}
				posX = lastX;
				posY = lastY;
				updateSprite();
				return;
			}

			case 8:
			{
				// push the pedestrian aside
				move();
				if (hit.velX == 0 && hit.velY == 0)
					break;
				int side;
				if (sideDirections[data[1] << 1] == 0)
					side = (posX - hit.posX >= 0 ? 1 : -1) * (sideDirections[(data[1] << 1) + 1] >= 0 ? 1 : -1);
				else
					side = (posY - hit.posY >= 0 ? 1 : -1) * -(sideDirections[data[1] << 1] >= 0 ? 1 : -1);
				int pushDir;
				if ((pushDir = data[1] + side * 3) < 0)
					pushDir += 16;
				else
					pushDir %= 16;
				hit.speed = 0;
				hit.velX = directions[pushDir << 1] << 1;
				hit.velY = directions[(pushDir << 1) + 1] << 1;
				hit.flags |= 0x40;
				hit.ticks = 0;
				return;
			}

			default:
				velX = 0;
				velY = 0;
				speed = 0;
				break;
			}
			return;
		}

		case 6:
		{
			// Cars with an AI mode move and push through whatever they hit.
			if (data[6] != 0)
			{
				move();
				updateHitSlots();
				collideMap(true);
				if (Game.autoAim)
					collideActors(Game.player, false, true);
				collideActors(Game.actorLists[2], true, true);
				collideActors(Game.actorLists[3], true, true);
				return;
			}
			// Route cars turning at cruise speed just move; otherwise they probe ahead by the
			// car's length along the velocity, or a quarter of it along the facing if that is
			// longer.
			if (data[1] != data[14] && waypointX == -1 && this.speed >= 800 && this.speed <= 1000)
			{
				move();
			}
			else
			{
				// probe ahead of the car
				int stepX = 9472 * velX / (Math.abs(velX) + Math.abs(velY) + 1);
				int stepY = 9472 * velY / (Math.abs(velX) + Math.abs(velY) + 1);
				int aheadX = (9472 * ResourceArchive.sin(256 - (data[1] << 4)) >> 8) / 4;
				int aheadY = (9472 * ResourceArchive.cos(256 - (data[1] << 4)) >> 8) / 4;
				if (Math.abs(aheadX) + Math.abs(aheadY) > Math.abs(stepX) + Math.abs(stepY))
				{
					stepX = aheadX;
					stepY = aheadY;
				}
				posX += stepX;
				posY += stepY;
			}
			updateHitSlots();
			if (collideActors(Game.player, false, false) || collideActors(Game.actorLists[3], true, false))
			{
				// Blocked: brake by maxSpeed * 128 / 1000, twice that when the blocker is within
				// about 45 pixels (2053) of the old spot, stopping under 400; a turn in progress
				// is undone.
				if (collider.distanceToPoint(lastX, lastY) > 2053)
					this.speed -= (maxSpeed << 7) / 1000;
				else
					this.speed -= (2 * maxSpeed << 7) / 1000;
				if (this.speed < 400)
					this.speed = 0;
				applyVelocity();
				if (data[1] != data[14])
				{
					posX = lastX;
					posY = lastY;
					data[1] = oldDirection;
					heading = 256 - (data[1] << 4) << 8;
					applyVelocity();
					updateSprite();
					return;
				}
			}
			// The probe is dropped before the real move.
			posX = lastX;
			posY = lastY;
			if (this.speed == 0 && velX == 0 && velY == 0)
				break;
			move();
			updateHitSlots();
			collideActors(Game.player, false, true);
			collideActors(Game.actorLists[3], true, true);
			collideActors(Game.actorLists[2], true, true);
			return;
		}

		// Pedestrians stop dead against walls or cars.
		case 8:
			move();
			updateHitSlots();
			if (!collideMap(false) && !collideActors(Game.actorLists[3], true, true))
				break;
			ticks = 0;
			elapsed = 0;
			posX = lastX;
			posY = lastY;
			velX = 0;
			velY = 0;
			this.speed = 0;
			return;

		default:
			move();
			break;
		}
	}

	public final boolean passedTarget()
	{
		// True once the position is past the target on the facing's quarter axis.
		switch (data[1] & ~3)
		{
		case 0:
			if (posX > targetX)
				return true;
			break;

		case 4:
			if (posY < targetY)
				return true;
			break;

		case 8:
			if (posX < targetX)
				return true;
			break;

		case 12:
			if (posY > targetY)
				return true;
			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Steps facing down: pedestrians by 4, the player walker by 2, cars by 1 skipping facings 2,
	 * 6, 10 and 14, so 3 becomes 1.
	 */
	private void turnLeft(boolean force)
	{
		if (!force && speed == 0)
			return;

		switch (flags & 3)
		{
		case 1:
			data[1] += 12;
			break;

		case 2:
			data[1] += 14;
			break;

		case 3:
			data[1] += 15;
			if ((data[1] - 2) % 4 == 0)
				data[1] += 15;
			break;

		default:
			break;
		}

		data[1] &= 0xf;
		heading = 256 - (data[1] << 4) << 8;
		applyVelocity();

		updateSprite();
	}

	/**
	 * Steps facing up by 4, 2 or 1 the same way, so a car goes from 1 to 3.
	 */
	private void turnRight(boolean force)
	{
		// The force argument is not read; a stopped actor never turns right.
		if (speed == 0)
			return;

		switch (flags & 3)
		{
		case 1:
			data[1] += 4;
			break;

		case 2:
			data[1] += 2;
			break;

		case 3:
			data[1]++;
			if ((data[1] - 2) % 4 == 0)
				data[1]++;
			break;

		default:
			break;
		}

		data[1] &= 0xf;
		heading = 256 - (data[1] << 4) << 8;
		applyVelocity();

		updateSprite();
	}

	/**
	 * Cars never rest on facings 2, 6, 10 or 14: 2 becomes 3 and 14 becomes 15; velocity follows
	 * only while moving.
	 */
	public final void setDirection(int facing)
	{
		if (data[1] == facing)
			return;

		data[1] = (byte)facing;

		if ((flags & 3) == 3)
		{
			if ((data[1] - 2) % 4 == 0)
				data[1]++;
			data[1] &= 0xf;
		}

		heading = 256 - (data[1] << 4) << 8;

		if (speed > 0)
			applyVelocity();

		updateSprite();
	}

	/* Compute the collision slots of this actor */
	final void updateHitSlots()
	{
		// Results land in static fields shared by all actors, so collideMap and collideActors must
		// follow for this actor before any other calls this.
		lastHeading = heading;
		halfH = 1536;
		halfW = 1536;
		flags &= ~0xC0000;

		// Cars get three squares of 3072 (12 pixels): centre, front and back along the facing;
		// shape (facing mod 8) tunes size and spread.
		if ((flags & 3) == 3)
		{
			slotCount = 3;

			int coverageX = 9472 * ResourceArchive.sin(256 - (data[1] << 4)) / 3 >> 8;
			int coverageY = 9472 * ResourceArchive.cos(256 - (data[1] << 4)) / 3 >> 8;

			int shape;
			if ((shape = data[1] % 8) != 2 && shape != 6)
			{
				if (shape != 1 && shape != 7)
				{
					if (shape != 3 && shape != 5)
					{
						if (shape == 4)
						{
							coverageY = coverageY * 85 / 100;
							halfW += 512;
						}
					}
					else
					{
						coverageX = coverageX * (shape == 3 ? 110 : 125) / 100;
						coverageY = coverageY * (shape == 3 ? 75 : 90) / 100;
						halfW += 512;
						halfH -= 256;
					}
				}
				else
				{
					coverageX = coverageX * 90 / 100;
					coverageY = coverageY * 150 / 100;
					halfW += 256;
				}
			}
			else
			{
				coverageX = coverageX * (shape == 2 ? 100 : 80) / 100;
				coverageY = coverageY * (shape == 2 ? 105 : 200) / 100;
				halfH -= (shape == 2 ? 1 : 0) << 8;
				halfW += (shape == 2 ? 3 : 1) << 8;
			}

			extentX = halfW << 1;
			extentY = halfH << 1;

			slotX[0] = posX - halfW;
			slotY[0] = posY - halfH;

			if (shape != 2 && shape != 6 && shape != 1 && shape != 7)
			{
				slotX[1] = posX + coverageX - halfW;
				slotY[1] = posY + coverageY - halfH;
			}
			else
			{
				slotX[1] = posX + coverageX - halfW - 10;
				slotY[1] = posY + coverageY / 2 - halfH;
			}

			if (shape != 1 && shape != 7 && shape != 4 && shape != 3 && shape != 5 && shape != 2 && shape != 6)
			{
				slotX[2] = posX - coverageX - halfW;
				slotY[2] = posY - coverageY - halfH;
				return;
			}
			slotX[2] = posX - coverageX - halfW;
			slotY[2] = posY - coverageY / 2 - halfH;
			return;
		}
		// Walkers and pedestrians get one 9-pixel square (2304); other states get none.
		if ((data[0] != 4) && (data[0] != 8))
		{
			slotCount = 0;
			halfW = 0;
			halfH = 0;
			extentX = 0;
			extentY = 0;
			return;
		}
		extentX = 2304;
		extentY = 2304;
		slotCount = 1;

		slotX[0] = posX - extentX / 2;
		slotY[0] = posY - extentY / 2;
	}

	private boolean checkBlocked()
	{
		// Tests Game.cursor at its trial spot: blocked by the map or by overlapping a list-3 actor
		// other than this car; with 0x1000000 on the player car and autoAim off only the map
		// counts.
		int trapped = 0;
		boolean blocked = Game.cursor.collideMap(false);

		if (!Game.autoAim && (Game.player.flags & 0x1000000) != 0)
			return blocked;

		for (Actor actor = Game.actorLists[3]; actor != null; actor = actor.next)
		{
			if (Game.cursor.overlaps(actor) && actor != this)
			{
				trapped = 1;
				break;
			}
		}

		if (!blocked && trapped == 0)
			return false;
		return true;
	}

	/* Collide with the map tiles, optionally pushing the actor out */
	private boolean collideMap(boolean resolve)
	{
		int spin = 0;
		int trapped = 0;
		int moveX = 0;
		int moveY = 0;
		int distX = 0;
		int distY = 0;
		boolean collision;

		// Touching any list-1 actor is a solid hit: with resolve the actor goes back, stops and
		// takes damage scaled by its speed over column 6.
		if (!collideActors(Game.actorLists[1], true, false))
		{
			int slot = 0;
			scan:
			while (true)
			{
				if (slot < slotCount)
				{
					for (int i = 0; i < 4; i++)
						pushOut[i] = 0;
					int slotDX = slotX[slot] - slotX[0];
					int slotDY = slotY[slot] - slotY[0];

					for (int corner = 0; corner < 4; corner++)
					{
						// Each slot's four corners are tested; tile colour 12 is solid for
						// everyone, and for cars (states 3, 5, 6, 7) any colour but 4 is solid
						// too.
						int cornerX = slotX[slot] + corner % 2 * extentX;
						int cornerY = slotY[slot] + corner / 2 * extentY;
						int tile;
						if ((tile = Game.tileColorAt(cornerX, cornerY)) == 12 || (data[0] == 3 || data[0] == 5 || data[0] == 6 || data[0] == 7) && tile != 4)
						{
							flags |= 0x200000;

							if (!resolve)
							{
								collider = null;
								collision = true;
								break scan;
							}

							// Distance from the corner to the edge of its 8-pixel tile; opposite
							// corners hitting on the same axis cancel.
							int edgeY = -((cornerY >> 8) % 8) + 8 * (1 - corner / 2) - 1;
							int edgeX = -((cornerX >> 8) % 8) + 8 * (1 - corner % 2) - 1;

							if (pushOut[2 + corner % 2] != 0)
								pushOut[2 + corner % 2] = 0;
							else
								pushOut[2 + corner % 2] = edgeY;
							if (pushOut[corner / 2] != 0)
								pushOut[corner / 2] = 0;
							else
								pushOut[corner / 2] = edgeX;

							trapped = 1;
							// spin sums the slots' offsets from the centre, signed by driving
							// direction, to turn the car after the hit.
							int sign = speed >= 0 ? 1 : -1;
							int partial;
							if (corner / 2 == 0)
								partial = spin + slotDX * sign / 2;
							else
								partial = spin - slotDX * sign / 2;
							if (corner % 2 == 0)
								spin = partial - slotDY * sign / 2;
							else
								spin = partial + slotDY * sign / 2;
						}
					}

					if (trapped == 0)
					{
						slot++;
						continue;
					}

					// The larger push per axis is kept; the actor moves along the axis with the
					// smaller push and stops on it, and a car takes damage equal to its gear when
					// above 1.
					moveX = Math.abs(pushOut[0]) > Math.abs(pushOut[1]) ? pushOut[0] : pushOut[1];
					moveY = Math.abs(pushOut[2]) > Math.abs(pushOut[3]) ? pushOut[2] : pushOut[3];
					distX = Math.abs(moveX);
					distY = Math.abs(moveY);
				}
				if (trapped != 0)
				{
					if (moveX != 0 || moveY != 0)
					{
						if (moveX != 0)
							flags |= 0x40000;
						if (moveY != 0)
							flags |= 0x80000;
						int damage = 0;
						if (data[16] > 1)
							damage = Math.abs(this.data[16]);
						if (moveX != 0 && distX <= distY || moveY == 0)
						{
							if (moveY == 0 || distY > distX)
							{
								posX += moveX << 8;
								posY += (distX << 8) * (moveY > 0 ? 1 : moveY == 0 ? 0 : -1);
								if (slotCount == 3)
									takeDamage(damage);
								velX = 0;
							}
						}
						else
						{
							posY += moveY << 8;
							posX += (distY << 8) * (moveX > 0 ? 1 : moveX == 0 ? 0 : -1);
							if (slotCount == 3)
								takeDamage(damage);
							velY = 0;
						}
					}
					heading = lastHeading;
					// With spin, heading turns by drift = plus or minus speed, and a fifth of it
					// remains as drift.
					if (spin != 0)
					{
						this.drift = speed * (spin >= 0 ? 1 : -1);
						heading += this.drift;
						updateSprite();
						this.drift /= 5;
					}
					if (slotCount == 3)
					{
						if (speed > gearSpeed(2, flags, data[11]))
							Game.applyPushAt(slotX[slot] + extentX / 2, slotY[slot] + extentY / 2, 2);
						// Speed becomes the velocity along the facing; hits above column 2 also
						// add effect 2.
						speed = (velY * ResourceArchive.cos(256 - (data[1] << 4)) + velX * ResourceArchive.sin(256 - (data[1] << 4)) >> 8) * 200 >> 8;
					}
					// The player's gear drops to fit the new speed.
					if (data[0] == 3)
					{
						if (data[16] > 0)
						{
							while (data[16] > 0 && gearSpeed(data[16], flags, data[11]) > speed)
								data[16]--;
						}
						else if (data[16] < 0)
							data[16] = 0;
						Game.renderFlags |= 2;
					}
					flags |= 0x200000;
					collider = null;
					collision = true;
					break;
				}
				collision = false;
				break;
			}
		}
		else
		{
			flags |= 0x200000;

			if (!resolve)
			{
				collider = null;
				collision = true;
			}
			else
			{
				takeDamage((Math.abs(velY) + Math.abs(velX) >> 8) * 200 / gearSpeed(6, 0, 0));
				posX = lastX;
				posY = lastY;
				velX = 0;
				velY = 0;
				speed = 0;
				heading = lastHeading;
				collision = true;
			}
		}

		if (Game.gameMode == 57 && data[0] == 3 && collision)
			Game.delayTicks++;

		// The player keeps its last collision-free position and heading; knocked down, or once 12
		// colliding calls in a row use up the countdown, it snaps back there.
		if (this == Game.player)
		{
			if (collision)
			{
				if ((flags & 0x400) != 0)
				{
					velX = 0;
					velY = 0;
					speed = 0;
					posX = savedPosX;
					posY = savedPosY;
					heading = savedHeading;
					restoreCountdown = 12;
				}
				else
				{
					velX >>= 1;
					velY >>= 1;
					speed >>= 1;

					if (restoreCountdown <= 0)
					{
						posX = savedPosX;
						posY = savedPosY;
						heading = savedHeading;
						restoreCountdown = 12;
					}
					restoreCountdown--;
				}
			}
			else
			{
				savedPosX = posX;
				savedPosY = posY;
				savedHeading = heading;
				restoreCountdown = 12;
			}
		}

		return collision;
	}

	/**
	 * Scratch shared by every actor: slots, extents and the other actor's boxes hold the latest
	 * updateHitSlots and collideActors results.
	 */
	private static final int[] slotX = new int[3];
	private static final int[] slotY = new int[3];
	private static int slotCount = 0;
	private static int halfW = 0, halfH = 0;
	private static int extentX = 0;
	private static int extentY = 0;
	/**
	 * Position and heading before the latest integrate(), used to undo a step and draw trails.
	 */
	private static int lastX = 0, lastY = 0, lastHeading = 0;
	private static final int[] otherX = new int[4];
	private static final int[] otherY = new int[4];
	/**
	 * Last actor hit, or null after a map hit.
	 */
	private static Actor collider;
	private static int[] pushOut = new int[4];
	/**
	 * The player's last collision-free position.
	 */
	static int savedPosX, savedPosY;
	private static int savedHeading;
	private static int restoreCountdown;
	private static boolean hitAny;
	private static int boxCount;
	private static int boxHalfH, boxHalfW;
	private static int boxH, boxW;
	private static int slotLeft, slotTop, slotRight, slotBottom;
	private static int otherShare, selfShare;
	/**
	 * Per actor: the push away from the other car's centre in a crash.
	 */
	private int pushX, pushY;

	/* Collide with a single actor or a whole actor list */
	final boolean collideActors(Actor other, boolean wholeList, boolean resolve)
	{
		// Tests this actor's slots against one actor or, with wholeList, the chain through next;
		// with resolve contacts push and damage, without it the first contact returns true. Whole
		// lists return hitAny, set only by a car's contacts.
		if (other == null)
			return false;

		// A car standing still without drift hits nothing.
		if (slotCount == 3 && this.velX == 0 && this.velY == 0 && this.drift == 0)
			return false;

		boxCount = 1;
		hitAny = false;

		while (other != null)
		{
			if (other != this && other.data[0] != 10)
			{
				// Broad test: within 37 pixels or this actor's size on both axes.
				int hitDistX = Math.max(9472, this.width);
				int hitDistY = Math.max(9472, this.height);
				if (Math.abs(this.posX - other.posX) <= hitDistX && Math.abs(this.posY - other.posY) <= hitDistY)
				{
					// Another car gets three boxes along its facing, shaped by facing mod 8.
					if ((other.flags & 0x03) == 0x03)
					{
						boxCount = 3;

						int coverageX = 9472 * ResourceArchive.sin(256 - (other.data[1] << 4)) / 3 >> 8;
						int coverageY = 9472 * ResourceArchive.cos(256 - (other.data[1] << 4)) / 3 >> 8;
						boxHalfH = 1536;
						boxHalfW = 1536;
						boxH = boxHalfH << 1;
						boxW = boxHalfW << 1;
						int shapeIndex;
						if ((shapeIndex = other.data[1] % 8) == 0)
						{
							boxHalfH += 768;
						}
						else if (shapeIndex == 2)
						{
							boxH = boxH * 150 / 100;
							boxW = boxW * 120 / 100;
							boxHalfH -= 256;
						}
						else if (shapeIndex == 4)
						{
							boxW = boxW * 120 / 100;
							boxH = boxH * 70 / 100;
						}
						else if (shapeIndex == 5)
						{
							boxW = boxW * 150 / 100;
							boxH = boxH * 80 / 100;
							boxHalfW += 1280;
						}

						otherX[0] = other.posX - boxHalfW;
						otherY[0] = other.posY - boxHalfH;
						otherX[1] = other.posX + coverageX - boxHalfW;
						otherY[1] = other.posY + coverageY - boxHalfH;
						otherX[2] = other.posX - coverageX - boxHalfW;
						otherY[2] = other.posY - coverageY - boxHalfH;
					}
					else
					{
						// A passenger riding this car and hidden state-1 actors that are not
						// firing are skipped.
						if ((this.flags & 3) == 3 && other.data[6] == 1 && other.target == this)
						{
							if (wholeList)
							{
								other = other.next;
								continue;
							}
							other = null;
							continue;
						}
						if (other.data[0] == 1 && (other.flags & 0x18) == 0)
						{
							if (wholeList)
							{
								other = other.next;
								continue;
							}
							other = null;
							continue;
						}
						otherY[0] = other.posY - other.offsetY;
						boxH = other.height;
						otherX[0] = other.posX - other.offsetX;
						boxW = other.width;
						// Walkers and pedestrians collide only through the bottom quarter of their
						// sprite, half as wide and centred.
						if (other.data[0] != 2 && (other.data[0] == 8 || other.data[0] == 4 || other.data[0] == 1 && (other.flags & 0x10) == 0))
						{
							otherY[0] += other.height * 3 / 4;
							boxH /= 4;
							otherX[0] += other.width / 4;
							boxW /= 2;
						}
						boxCount = 1;
					}

					boolean hit;
					int slot = slotCount - 1;
					slotLoop:
					while (true)
					{
						if (slot < 0)
						{
							hit = false;
							break;
						}
						slotLeft = slotX[slot];
						slotTop = slotY[slot];
						slotRight = slotLeft + extentX;
						slotBottom = slotTop + extentY;
						for (int box = boxCount - 1; box >= 0; box--)
						{
							if (otherX[box] <= slotRight && otherX[box] + boxW >= slotLeft && otherY[box] <= slotBottom && otherY[box] + boxH >= slotTop)
							{
								// A car driving into an occupied car puts that car's AI in mode 8.
								if (resolve && slotCount == 3 && other.data[0] == 6)
									other.setState((byte)8, this);
								collider = other;
								if (slotCount == 3 && (other.data[0] != 1 || (other.flags & 0x10) != 0))
									hitAny = true;
								// Walkers and driven cars touching a pickup (state 2) take it
								// below instead.
								if (this.data[0] != 4 && this.data[0] != 3 || other.data[0] != 2)
								{
									// A walker touching a car is simply blocked.
									if (slotCount == 1 && boxCount == 3)
									{
										this.flags |= 0x200000;
										collider = other;
										hit = true;
										break slotLoop;
									}
									if (!resolve && (slotCount != 3 || other.data[0] != 1))
									{
										collider = other;
										hit = true;
										break slotLoop;
									}
									// The faster of the two gets the bumped flag.
									if (this.speed >= other.speed)
										this.flags |= 0x200000;
									else
										other.flags |= 0x200000;
									if (boxCount == 3)
									{
										// car against car: exchange momentum and separate
										this.pushX = this.posX - other.posX;
										this.pushY = this.posY - other.posY;
										// impact is the mean of both gears.
										int impact = Math.abs(this.data[16]) + Math.abs(other.data[16]) >> 1;
										if (this.speed > gearSpeed(2, this.flags, this.data[11]) || other.speed > gearSpeed(2, this.flags, this.data[11]))
											Game.applyPushAt((slotLeft + otherX[box] + boxW) / 2, (slotTop + otherY[box] + boxH) / 2, 2);
										int dx = slotX[slot] - otherX[0];
										int dy = otherY[0] - slotY[slot];
										if ((otherX[box] - slotX[slot]) * this.velX < 0)
											dx /= 4;
										if ((otherY[box] - slotY[slot]) * this.velY < 0)
											dy /= 4;
										int crossA = this.velY * dx;
										int crossB = this.velX * dy;
										int ownVel;
										int ownVelPlus = (ownVel = Math.abs(this.velX) + Math.abs(this.velY)) + 1;
										if (this.data[0] == 3)
											ownVel <<= 1;
										// spin is the cross product of velocity and offset over
										// 9472; without wall locks it becomes the other car's
										// drift.
										int spin = (crossA + crossB) / 9472;
										if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0)
										{
											other.takeDamage(impact);
											other.drift = spin;
											if ((other.flags & 4) != 0)
												other.drift /= 4;
										}
										int otherVelPlus = Math.abs(other.velX) + Math.abs(other.velY) + 1;
										// Masses come from (|velX| + |velY| + 1) >> 16, doubled
										// for the player car; flag 4 on the other makes it nearly
										// immovable.
										int ownMass = ownVelPlus >> 8 >> 8;
										int otherMass = otherVelPlus >> 8 >> 8;
										if (this.data[0] == 3)
											ownMass <<= 1;
										else if (other.data[0] == 3)
											otherMass <<= 1;
										if ((this.flags & 0x10000) != 0)
											ownMass = (ownMass << 2) / 2;
										if ((other.flags & 4) != 0)
										{
											ownMass /= 1000;
											otherMass += 300;
										}
										if (ownMass == 0)
											ownMass = 1;
										if (otherMass == 0)
											otherMass = 1;
										// Shares are percentage ratios: masses 2 and 1 give
										// otherShare 50 and selfShare 200, so the other takes 50 /
										// 250 = 20% of a shared correction and this car 80%.
										otherShare = otherMass * 100 / ownMass;
										selfShare = ownMass * 100 / otherMass;
										if ((other.flags & 0x40000) == 0 && (this.flags & 0x40000) == 0)
										{
											// Closing on an axis, both cars take one velocity: the
											// mass-weighted mean, mixed with this car's own
											// velocity by spin's share of its speed; a wall-locked
											// axis is zeroed instead.
											if ((otherX[0] - slotX[0]) * this.velX > 0)
											{
												int blended = (this.velX * Math.abs(spin) + (other.velX * otherShare + this.velX * selfShare) / (otherShare + selfShare)
														* (ownVel + 1 - Math.abs(spin))) / (ownVel + 1);
												other.velX = blended;
												this.velX = blended;
											}
										}
										else
										{
											this.velX = 0;
											other.velX = 0;
										}
										if ((other.flags & 0x80000) == 0 && (this.flags & 0x80000) == 0)
										{
											if ((otherY[0] - slotY[0]) * this.velY > 0)
											{
												int blended = (this.velY * Math.abs(spin) + (other.velY * otherShare + this.velY * selfShare) / (otherShare + selfShare)
														* (ownVel + 1 - Math.abs(spin))) / (ownVel + 1);
												other.velY = blended;
												this.velY = blended;
											}
										}
										else
										{
											this.velY = 0;
											other.velY = 0;
										}
										// Speeds become the velocity along each facing, and both
										// cars take impact damage.
										other.speed = (other.velY * ResourceArchive.cos(256 - (other.data[1] << 4)) + other.velX * ResourceArchive.sin(256 - (other.data[1] << 4))
												>> 8 >> 8) * 200;
										if ((other.flags & 3) == 3)
											other.takeDamage(impact);
										this.speed = (this.velY * ResourceArchive.cos(256 - (this.data[1] << 4)) + this.velX * ResourceArchive.sin(256 - (this.data[1] << 4))
												>> 8 >> 8) * 200;
										if ((this.flags & 3) == 3)
											this.takeDamage(impact);

										// A player car hitting a cop, or a cop hit by the player
										// car, sets copHit and adds rank progress 11.
										if (this.data[0] == 3)
										{
											if ((other.flags & 0x20) != 0)
											{
												Game.copHit = true;
												Game.addRankProgress(11);
											}
											if (this.data[16] > 0)
											{
												while (this.data[16] > 0 && gearSpeed(this.data[16], this.flags, this.data[11]) > this.speed)
													this.data[16]--;
											}
											else if (this.data[16] < 0)
												this.data[16] = 0;
											Game.renderFlags |= 2;
										}
										else if (other.data[0] == 3 && (this.flags & 0x20) != 0)
										{
											Game.copHit = true;
											Game.addRankProgress(11);
										}

										int apartX = this.pushX >> 8;
										int apartY = this.pushY >> 8;
										int apartSq = apartX * apartX + apartY * apartY;
										// The push away is scaled to 12 pixels: pushX * 144 /
										// (dist in pixels)²; centers within one pixel keep the
										// raw push.
										if (apartSq != 0)
										{
											// 144 / apartSq with the push still in 8.8 gives about
											// 144 * 256 / dist pixels: centres 12 pixels apart
											// keep a push of 3072.
											this.pushX = this.pushX * 12 * 12 / apartSq;
											this.pushY = this.pushY * 12 * 12 / apartSq;
										}
										int ownShiftX = 0;
										int ownShiftY = 0;
										int overlapX;
										if (otherX[box] >= slotLeft)
											overlapX = -(otherX[box] - slotRight);
										else
											overlapX = -(otherX[box] + boxW - slotLeft);
										int overlapY;
										if (otherY[box] >= slotTop)
											overlapY = -(otherY[box] - slotBottom);
										else
											overlapY = -(otherY[box] + boxH - slotTop);
										int absOverlapX = Math.abs(overlapX);
										int absOverlapY = Math.abs(overlapY);
										// Overlap is settled on the smaller axis; against a car
										// locked by a wall on an axis, this car takes the whole
										// overlap and inherits the lock.
										if (absOverlapX <= absOverlapY)
										{
											if ((other.flags & 0xC0000) != 0)
											{
												if ((other.flags & 0x40000) != 0)
												{
													ownShiftX = overlapX;
													this.flags |= 0x40000;
												}
												if ((other.flags & 0x80000) != 0)
												{
													ownShiftY = absOverlapX * (overlapY >= 0 ? 1 : -1);
													this.flags |= 0x80000;
												}
											}
											else if ((this.flags & 0xC0000) != 0)
											{
												if ((this.flags & 0x40000) != 0)
													other.posX += overlapX;
												if ((this.flags & 0x80000) != 0)
													other.posY += absOverlapX * (overlapY >= 0 ? 1 : -1);
											}
											else
											{
												other.posX += overlapX * otherShare / (otherShare + selfShare);
												other.posY += absOverlapX * (overlapY >= 0 ? 1 : -1) * otherShare / (otherShare + selfShare);
												ownShiftX = overlapX * selfShare / (otherShare + selfShare);
												ownShiftY = absOverlapX * (overlapY >= 0 ? 1 : -1) * selfShare / (otherShare + selfShare);
											}
										}
										else if ((other.flags & 0xC0000) != 0)
										{
											if ((other.flags & 0x40000) != 0)
											{
												ownShiftX = absOverlapY * (overlapX >= 0 ? 1 : -1);
												this.flags |= 0x40000;
											}
											if ((other.flags & 0x80000) != 0)
											{
												ownShiftY = overlapY;
												this.flags |= 0x80000;
											}
										}
										else if ((this.flags & 0xC0000) != 0)
										{
											if ((this.flags & 0x40000) != 0)
												other.posX += absOverlapY * (overlapX >= 0 ? 1 : -1);
											if ((this.flags & 0x80000) != 0)
												other.posY += overlapY;
										}
										else
										{
											other.posY += overlapY * otherShare / (otherShare + selfShare);
											other.posX += absOverlapY * (overlapX >= 0 ? 1 : -1) * otherShare / (otherShare + selfShare);
											ownShiftX = overlapY * selfShare / (otherShare + selfShare);
											ownShiftY = absOverlapY * (overlapX >= 0 ? 1 : -1) * selfShare / (otherShare + selfShare);
										}
										// Moves by half of the push minus its own shift.
										this.posX += -ownShiftX + this.pushX >> 1;
										this.posY += -ownShiftY + this.pushY >> 1;
										if (!wholeList)
										{
											hit = true;
											break slotLoop;
										}
									}
									else if (slotCount == 3 && (other.data[0] == 8 || other.data[0] == 4
											|| other.data[0] == 1 && (other.flags & 0x10) != 0))
									{
										if ((other.flags & 0x400) == 0 && (other.data[0] != 1 || (other.flags & 0x10) == 0)
												&& ((other.flags & 0x100) == 0 || other.data[0] == 8))
										{
											other.onEvent(11, this);
										}
										if (!wholeList)
										{
											hit = hitAny;
											break slotLoop;
										}
									}
									// Ends both loops after the first contact with this actor.
									slot = -1;
									box = -1;
								}
								else if ((Game.autoAim || other.data[11] == 7) && (other.data[11] != 7 || Game.rank != 0)
										&& (other.data[11] != 8 || Game.health != 100))
								{
									Game.applyAction(other.data[11], other.power);
									Game.releaseUnit(0, other);
									hit = true;
									break slotLoop;
								}
							}
						}
						slot--;
					}
					if (hit)
						return true;
				}
				if (wholeList)
				{
					other = other.next;
					continue;
				}
				other = null;
				continue;
			}
			if (!wholeList)
				return false;
			other = other.next;
		}
		return hitAny;
	}

	public final boolean overlaps(Actor other)
	{
		// Strict test on sprite boxes, so touching edges do not overlap.
		int left1 = this.posX - this.offsetX;
		int top1 = this.posY - this.offsetY;
		int right1 = left1 + this.width;
		int bottom1 = top1 + this.height;
		int left2 = other.posX - other.offsetX;
		int top2 = other.posY - other.offsetY;
		int right2 = left2 + other.width;
		int bottom2 = top2 + other.height;

		if (left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2)
			return true;
		return false;
	}

	public final boolean overlapsRect(int x1, int y1, int x2, int y2)
	{
		// Same strict test against the rectangle x1..x2, y1..y2 in 8.8 units.
		int left2 = this.posX - this.offsetX;
		int top2 = this.posY - this.offsetY;
		int right2 = left2 + this.width;
		int bottom2 = top2 + this.height;

		if (left2 < x2 && right2 > x1 && top2 < y2 && bottom2 > y1)
			return true;
		return false;
	}

	/* Phase changing */
	static boolean phase;
	/**
	 * Light timer: while phase is true, route cars facing along x (facing bit value 4 clear) may
	 * pass; the last 800 of each cycle stop both axes.
	 */
	static int phaseTimer;

	public static void phaseStep()
	{
		// One call adds 128, so phase flips every 62 or 63 calls, keeping the remainder.
		if ((phaseTimer += 128) >= 8000)
		{
			phase = !phase;
			phaseTimer -= 8000;
		}
	}
}
