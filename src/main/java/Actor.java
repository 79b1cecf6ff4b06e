import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// A map or battle actor: position, sprite, animation and queued moves.
class Actor {

	/**
	 * The owning screen; positions, scripts, keys and hit tests all go through it.
	 */
	BattleScreen battle;
	byte[] flags;
	short[] values;
	int[] counts;
	short[][] spriteFrames;
	int spriteInfo;
	/**
	 * Stays -1 while the actor has no sprite set; setSprite writes -1 again when frames is null.
	 */
	short spriteId = -1;
	short[] bounds;
	byte[] hitbox;
	Vector moveQueue;
	boolean visible = true;
	boolean active = true;
	boolean detached;
	boolean fixed;
	boolean followsTarget;
	boolean blocked;
	boolean waiting;
	boolean queued;
	boolean looping;
	int frameDelay;
	short gridX;
	short gridY;
	byte moveType;
	Object carriedItem;
	byte slot;
	int height;
	byte type;

	// Other names callers use for the same objects (re-pointed by sync()).
	byte[] attrs;
	byte[] stats;
	short[] props;
	short[] positions;
	short[] position;
	short[] ids;
	int[] vitals;
	short[][] layers;
	short[][] sprites;

	public Actor(BattleScreen b) {
		battle = b;
		// 41 bytes covers every index used here, up to 40. setType(2) swaps in a 15-byte array,
		// and the flags.length checks elsewhere then skip the NPC-only fields.
		flags = new byte[41];
		values = new short[23];
		counts = new int[4];
		hitbox = new byte[4];
		moveQueue = new Vector();
		// flags[27] and flags[28] start at -1; setState puts the same value back.
		flags[27] = flags[28] = -1;
		// The other names must point at the arrays just created.
		sync();
	}

	// Re-points the other names to flags, values, counts and spriteFrames.
	// Call it after assigning one of those fields directly.
	void sync() {
		// The other names are the same array objects, not copies. A field reassigned without
		// sync() leaves them on the old array, as setType(2) and readData would.
		attrs = stats = flags;
		props = positions = position = ids = values;
		vitals = counts;
		layers = sprites = spriteFrames;
	}

	// 0 scratch/effect actor, 1 NPC or animated object, 2 static prop or invisible trigger.
	void setType(int t) {
		type = (byte)t;
		if (t == 2) {
			// A static prop or trigger gets no NPC fields. walkSpeed, setState and update skip
			// indices past 14 by checking flags.length.
			flags = new byte[15];
		}
		active = true;
		// the scratch/effect actor stays hidden until BattleScreen shows it (setupSpecialUnit)
		visible = t != 0;
		// flags may be a new array here.
		sync();
	}

	// NPC or map object from a map cell: tile (also its home), sprite, script; its animations loop.
	void init(int col, int row, short[][] frames, int info, int script, int id) {
		setSprite(col, row, frames, info, script, id);
		// setSprite has just stored the tile in flags[0..1], so this call must come first. Indices
		// 2..3 keep it as the home tile.
		flags[2] = flags[0];
		flags[3] = flags[1];
		flags[8] = (byte)script;
		looping = true;
	}

	// Puts the actor on tile (col,row) with sprite set frames/info, script or actor id flags[13]
	// and sprite id; animation 0 from its first frame.
	void setSprite(int col, int row, short[][] frames, int info, int script, int id) {
		flags[13] = (byte)script;
		spriteFrames = frames;
		spriteInfo = info;
		spriteId = (short)(frames == null ? -1 : id); // none: loadGame gives it no sprite (an exit stays unseen, touchable)
		flags[0] = (byte)col;
		flags[1] = (byte)row;
		// an actor already standing on that tile keeps its pixel position
		short[] tile = {-1, -1};
		// Works out the tile the current pixel position lies on. With no grid loaded, the pixel
		// position is left as it is.
		if (BattleScreen.gridParams != null) {
			battle.screenToIso(values[0], values[1], tile, true);
		}
		if (BattleScreen.gridParams != null && (tile[0] != col || tile[1] != row)) {
			// Only an actor that is not already on (col,row) is snapped to that tile's pixel
			// position.
			battle.toScreenPos(col, row, values);
		}
		flags[6] = 0;
		// The low 4 bits of info give the ticks each frame is held (0..15).
		frameDelay = info & 15;
		if (flags.length > 22) {
			// Bits 10..15 of info are the walk speed (0..63). The 15-byte flags of a static prop
			// have no slot for it.
			flags[22] = (byte)(info >> 10 & 63);
		}
		setHitbox();
		// flags[7] is the current animation; -1 means none, and draw and animate then do nothing.
		flags[7] = -1;
		if (frames != null && frames.length != 0) {
			flags[7] = 0;
			if (frames[0] != null && frames[0].length > 0) {
				short[] box = new short[4];
				battle.game.menuScreen.getFrameBounds(0, 0, frames[0][0], box, -1);
				// isOnScreen uses this height of frame 0 of animation 0, and falls back to 48 when
				// it is 0.
				height = box[3] - box[1];
			}
		}
		sync();
	}

	// The collision box: a third of the map's tile each way from the position.
	void setHitbox() {
		// Example: a 48x24 tile gives w 16 and h 8, so the box runs from -16,-8 to 16,8 around the
		// position.
		int w = BattleScreen.tileSize[0] / 3;
		int h = BattleScreen.tileSize[1] / 3;
		hitbox[0] = (byte)-w;
		hitbox[1] = (byte)-h;
		hitbox[2] = (byte)w;
		hitbox[3] = (byte)h;
	}

	// Direction, animation direction and motion (0 idle, 1 walk, >= 2 a pose such as 10 win, 16 flee).
	void moveTo(int dir, int anim, int motion) {
		flags[9] = (byte)dir;
		flags[11] = (byte)anim;
		flags[10] = (byte)motion;
		// With no sprite, or while hidden (flags[7] < 0), only direction and motion are stored. A
		// hidden actor stays hidden.
		if (spriteFrames == null || flags[7] < 0) {
			return;
		}
		int a = anim;
		if (motion == 1) {
			// The walk animations follow the four facing ones. Example: anim 2 walking uses
			// animation 6.
			a = anim + 4;
		} else if (motion >= 2) {
			// A pose picks its animation by its own number.
			a = motion;
		}
		if (a < 0 || a >= spriteFrames.length || spriteFrames[a] == null) {
			// If the chosen animation is missing, the facing animation is used, else animation 0.
			a = anim >= 0 && anim < spriteFrames.length ? anim : 0;
		}
		flags[7] = (byte)a;
		flags[6] = 0;
		frameDelay = spriteInfo & 15;
	}

	// Behaviour state of a scripted NPC: mode flags[24] (read by ScriptRunner.updateEntity), idle ticks,
	// pause ticks, waiting for the script.
	void setState(int mode, int idle, int pause, boolean wait) {
		// A new behaviour state drops any moves still queued.
		moveQueue.removeAllElements();
		queued = false;
		waiting = wait;
		// Only full-size flags hold these fields.
		if (flags.length > 38) {
			flags[24] = (byte)mode;
			flags[4] = (byte)idle;
			flags[38] = (byte)pause;
			flags[27] = flags[28] = -1;
		}
	}

	// Stops motion and queued moves and rewinds the animation.
	void resetAnimation() {
		moveQueue.removeAllElements();
		queued = false;
		blocked = false;
		// Motion 0 switches back to the idle animation of the current facing.
		moveTo(flags[9], flags[11], 0);
		flags[6] = 0;
	}

	/**
	 * Pixels per tick: flags[22] if positive, else bits 10..15 of spriteInfo. The result is at
	 * least 1, so computePath can divide by it.
	 */
	int walkSpeed() {
		int s = flags.length > 22 ? flags[22] : 0;
		if (s <= 0) {
			s = spriteInfo >> 10 & 63;
		}
		return s > 0 ? s : 1;
	}

	// Step direction toward pixel (px,py): dest[0] dir, [1] dx, [2] dy per tick, [3] ticks, [4] facing.
	void computePath(byte[] dest, short px, short py) {
		int dx = px - values[0];
		int dy = py - values[1];
		// With no distance to go, the current facing is kept.
		int dir = flags[9] & 3;
		// Directions are 0 down, 1 right, 2 up, 3 left. On a tie between dx and dy the vertical
		// direction wins.
		if (Math.abs(dx) > Math.abs(dy)) {
			dir = dx > 0 ? 1 : 3;
		} else if (dy != 0) {
			dir = dy > 0 ? 0 : 2;
		}
		int s = walkSpeed();
		int far = Math.max(Math.abs(dx), Math.abs(dy));
		dest[0] = (byte)dir;
		// Each axis moves at most s per tick, never past the target.
		dest[1] = (byte)(dx > 0 ? Math.min(dx, s) : -Math.min(-dx, s));
		dest[2] = (byte)(dy > 0 ? Math.min(dy, s) : -Math.min(-dy, s));
		// Ticks needed is far/s rounded up, capped at 127. Example: dx 10, dy -3, s 4 gives dir 1,
		// dx 4, dy -3 and 3 ticks.
		dest[3] = (byte)Math.min((far + s - 1) / s, 127);
		dest[4] = (byte)dir;
	}

	// event >= 0: runs this actor's own script (label flags[13], 1 = the hero/map) for trigger type
	// event (4 = touched or talked to); true when the script ended in a scene change.
	// event -1: one tick: NPC behaviour, the move queue, the hero walks or talks by key, animation.
	boolean update(int event, int key) {
		if (event >= 0) {
			return runOwnScript(event);
		}
		boolean changed = false;
		// Only a full-size type 1 actor with a script runner has NPC behaviour.
		if (flags.length > 40 && type == 1 && battle.scriptRunner != null) {
			// flags[4] counts idle ticks down to 0.
			if (flags[4] > 0) {
				flags[4]--;
			}
			// The behaviour only chooses a new action once the queue is empty.
			if (moveQueue.size() == 0) {
				battle.scriptRunner.updateEntity(this, flags[23], flags[24], spriteInfo >> 4 & 63);
			} else {
				battle.scriptRunner.checkStuck(this);
			}
		}
		if (moveQueue.size() != 0) {
			stepQueue();
		} else if (this == battle.database && !waiting && !detached && battle.viewMode < 2) {
			changed = walk(key);
		}
		animate();
		return changed;
	}

	boolean runOwnScript(int trigger) {
		int id = flags[13];
		// Ids 0 and 1 run no script of their own here, and the id must index dialogRects.
		// Otherwise the result is false.
		if (id <= 1 || battle.scriptRunner == null || battle.dialogRects == null || id >= battle.dialogRects.length) {
			return false;
		}
		return battle.scriptRunner.runScript(battle.dialogRects[id], trigger, battle.getScriptByte(-1, id, 0, false),
			battle.getScriptByte(-1, 0, 0, false), battle.dialogLines[id], this);
	}

	private void stepQueue() {
		// Each queue entry is a byte[] target tile {col, row}.
		byte[] target = (byte[])moveQueue.firstElement();
		short[] p = battle.toScreenPos(target[0], target[1], new short[2]);
		// The walk is aimed only when a segment starts. flags[10] is reset to 0 between targets,
		// so each new target is aimed again.
		if (flags[10] != 1) {
			byte[] dest = new byte[5];
			computePath(dest, p[0], p[1]);
			moveTo(dest[0], dest[4], 1);
		}
		int s = walkSpeed();
		int dx = p[0] - values[0];
		int dy = p[1] - values[1];
		// Both axes close in by up to s per tick, so the actor lands exactly on the target pixel.
		values[0] += dx > 0 ? Math.min(dx, s) : -Math.min(-dx, s);
		values[1] += dy > 0 ? Math.min(dy, s) : -Math.min(-dy, s);
		if (values[0] == p[0] && values[1] == p[1]) {
			// The tile changes only when the target is reached.
			flags[0] = target[0];
			flags[1] = target[1];
			moveQueue.removeElementAt(0);
			if (moveQueue.size() == 0) {
				queued = false;
				// After the last target the actor idles, facing the way it last walked.
				moveTo(flags[9], flags[9], 0);
			} else {
				flags[10] = 0;
			}
		}
	}

	// The hero: a direction key walks (blocked by walls and actors; a slope turns the step),
	// the fire key talks to the actor in front. True when that talk changed the scene.
	private boolean walk(int key) {
		int dir = -1;
		// 50/56/52/54 are the digit keys 2/8/4/6; -1..-4 are the direction key codes this game
		// uses.
		if (key == 50 || key == -1) {
			dir = 2;
		} else if (key == 56 || key == -2) {
			dir = 0;
		} else if (key == 52 || key == -3) {
			dir = 3;
		} else if (key == 54 || key == -4) {
			dir = 1;
		}
		if (dir < 0) {
			// With no direction key held, a walk in progress stops.
			if (flags[10] == 1) {
				moveTo(flags[9], flags[9], 0);
			}
			if (key == 53 || key == -5) {
				// Probes one tile width ahead in the facing direction.
				short[] p = battle.stepInDirection(values[0], values[1], BattleScreen.tileSize[0], flags[9] & 3);
				Actor other = battle.findTargetUnit(p[0], p[1], 0, 0, this, true, null, 1);
				// An actor without sprite frames cannot be talked to.
				if (other != null && other != this && other.spriteFrames != null) {
					// The key is dropped before the script runs, so the talk does not fire again
					// next frame.
					battle.game.clearMenu();
					return other.runOwnScript(4);
				}
			}
			if (key == -6 && battle.game.menuMode == 4) {
				battle.game.clearMenu();
				battle.getSlotValue(0, 6, true);
				battle.dirtyFlags |= 1; // the field under the menu is drawn again, without its menu label
			}
			return false;
		}
		// The walk animation restarts only on a start or a turn, not on every tick.
		if (flags[10] != 1 || flags[9] != dir) {
			moveTo(dir, dir, 1);
		}
		// turnDirection is used at most once. When the step is blocked, the hero tries that
		// direction, then the value resets to -1.
		if (!stepTo(dir) && this == battle.database && battle.database.turnDirection >= 0) {
			int slide = battle.database.turnDirection;
			battle.database.turnDirection = -1;
			stepTo(slide);
		}
		return false;
	}

	private boolean stepTo(int dir) {
		short[] p = battle.stepInDirection(values[0], values[1], walkSpeed(), dir);
		short nx = p[0];
		short ny = p[1];
		// If something is found at the new position, the actor does not move.
		if (battle.findTargetUnit(nx, ny, 0, 0, this, true, null, 3) != null) {
			return false;
		}
		values[0] = nx;
		values[1] = ny;
		// The tile follows the pixel position on every step.
		short[] tile = battle.screenToIso(nx, ny, new short[2], true);
		flags[0] = (byte)tile[0];
		flags[1] = (byte)tile[1];
		return true;
	}

	// Advances the animation frame. At the last frame: clears blocked; map actors (init) and walk/idle
	// loop; a spawned effect (type 2 placed by setSprite) hides (flags[7] = -1); a pose stays.
	void animate() {
		// The animation index is clamped in case a sprite set has fewer animations.
		if (spriteFrames != null && flags[7] >= spriteFrames.length) {
			flags[7] = (byte)(spriteFrames.length - 1);
		}
		if (spriteFrames == null || flags[7] < 0 || spriteFrames[flags[7]] == null) {
			blocked = false;
			return;
		}
		// Each frame is held for frameDelay ticks, and the delay is reloaded from the low 4 bits
		// of spriteInfo.
		if (frameDelay > 0) {
			frameDelay--;
			return;
		}
		frameDelay = spriteInfo & 15;
		if (flags[6] < spriteFrames[flags[7]].length - 1) {
			flags[6]++;
		} else {
			blocked = false;
			// Read as looping || (flags[10] <= 1 && type != 2).
			if (looping || flags[10] <= 1 && type != 2) {
				flags[6] = 0;
			} else if (type == 2) {
				flags[7] = -1;
			}
		}
	}

	void draw(Graphics g, short[] clip) {
		if (!visible || spriteFrames == null || flags[7] < 0 || flags[7] >= spriteFrames.length) {
			return;
		}
		short[] seq = spriteFrames[flags[7]];
		if (seq == null || seq.length == 0) {
			return;
		}
		if (clip != null && !isOnScreen(clip)) {
			return;
		}
		// viewData[6..7] is the camera offset. The frame index is clamped to this sequence's
		// length.
		battle.game.drawSprite(g, seq, values[0] + battle.viewData[6], values[1] + battle.viewData[7],
			Math.min(flags[6], seq.length - 1), -1, clip);
	}

	// True if the hitbox at the current position overlaps box {left, top, right, bottom}.
	boolean hits(short[] box) {
		if (spriteFrames != null && flags[7] < 0) {
			return false; // hidden by a script (ScriptRunner.updateTileInfo)
		}
		short[] me = {(short)(values[0] + hitbox[0]), (short)(values[1] + hitbox[1]),
			(short)(values[0] + hitbox[2]), (short)(values[1] + hitbox[3])};
		return GameCanvas.intersects(me, box);
	}

	// True if the sprite may be seen inside the screen rectangle view {left, top, right, bottom}.
	boolean isOnScreen(short[] view) {
		int x = values[0] + battle.viewData[6];
		int y = values[1] + battle.viewData[7];
		// The sprite is taken to rise height px above y (48 when unknown), with margins of 48 px
		// left and right and 16 px above and below.
		int h = height > 0 ? height : 48;
		return x + 48 > view[0] && x - 48 < view[2] && y + 16 > view[1] && y - h - 16 < view[3];
	}

	// Draw-order key: pixel y, or on iso maps the tile row then the reversed column.
	int sortKey(byte mode) {
		if (mode < 2) {
			return values[1];
		}
		// Example: row 3, column 5 gives 768 + 122 = 890. The row outweighs the column while
		// columns stay within 0..127.
		return (flags[1] << 8) + (127 - flags[0]);
	}

	// Map-actor save record: sprite id and info, visibility, type, looping, flags, values.
	void writeData(DataOutputStream stream) throws IOException {
		// readData reads these fields back in this same order.
		stream.writeShort(spriteId);
		stream.writeInt(spriteInfo);
		stream.writeBoolean(visible);
		stream.writeByte(type);
		stream.writeBoolean(looping);
		stream.writeInt(flags.length);
		stream.write(flags);
		GameCanvas.writeArray(stream, values, 2);
	}

	void readData(DataInputStream stream) throws IOException {
		spriteId = stream.readShort();
		spriteInfo = stream.readInt();
		visible = stream.readBoolean();
		type = stream.readByte();
		looping = stream.readBoolean();
		// The flags length comes from the stream, so a 15-byte prop record stays 15 bytes.
		flags = new byte[stream.readInt()];
		stream.read(flags);
		// Count 0 means a short count prefix is read, matching writeArray.
		values = (short[])GameCanvas.readArray(stream, 0, 2);
		setHitbox();
		// spriteFrames is not part of the record, and queued moves are dropped.
		moveQueue.removeAllElements();
		sync();
	}

	void readFrom(DataInputStream stream) throws IOException {
		readData(stream);
	}

	void writeTo(DataOutputStream stream) throws IOException {
		writeData(stream);
	}
}
