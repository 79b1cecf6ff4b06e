import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A battle unit. values[12] is its battle slot: slots 3 and up are one side and slots below 3 the
 * other, and the morale code counts 3 and up as the party. counts holds HP, MP, max HP and max MP.
 * flags[5] is the level.
 */
class PlayerData extends Actor {

	byte[][] grid;
	byte[][] drops;
	String label = "";
	Vector entries;
	int[] experience;
	boolean elite;
	boolean boss;
	byte stepType;
	short extraParam;
	int page;
	int pos;
	boolean ready;
	int growDelay;

	public PlayerData(BattleScreen b) {
		super(b);
		// Six orders of 22 bytes each. encode copies a whole row, and readData rebuilds rows at
		// this width.
		grid = new byte[6][22];
		counts = new int[4];
		values = new short[23];
		flags = new byte[70];
		entries = new Vector();
		experience = new int[2];
		// One all-zero row until parseTables finds a move list.
		drops = new byte[1][3];
		sync();
	}

	/**
	 * Column 11 holds "a%b%c/a%b%c...". For example, "3%10%1/5%20%2" gives drops {3,10,1},
	 * {5,20,2} plus a trailing all-zero row. Each value is cast to byte. A group with fewer than
	 * three parts, or a non-number, throws.
	 */
	void parseTables() {
		flags[25] = (byte)GameCanvas.lookupField(
			battle.game.dataTable, flags[20], 12, 0, null, false);

		flags[26] = (byte)GameCanvas.lookupField(
			battle.game.dataTable, flags[20], 13, 0, null, false);

		String movePrefab[] = {""};
		GameCanvas.lookupField(
			battle.game.dataTable, flags[20], 11, 0, movePrefab, false);

		// A list of four characters or fewer leaves drops as it was.
		if (movePrefab[0].equals("") || movePrefab[0].length() <= 4) {
			return;
		}

		String movesets[] = battle.game.textRenderer.split(movePrefab[0], '/');
		drops = new byte[movesets.length + 1][3];
		for (int i = 0; i < movesets.length; i++) {
			String moveItems[] = battle.game.textRenderer.split(movesets[i], '%');
			drops[i][0] = (byte)Integer.parseInt(moveItems[0]);
			drops[i][1] = (byte)Integer.parseInt(moveItems[1]);
			drops[i][2] = (byte)Integer.parseInt(moveItems[2]);
		}
	}

	/**
	 * The layout must match readData field for field. flags and each grid row go out raw with no
	 * length, so the reader relies on 70 and 22.
	 */
	void writeData(DataOutputStream stream) throws IOException {
		stream.writeUTF(label);
		GameCanvas.writeArray(stream, values, 2);
		GameCanvas.writeArray(stream, counts, 1);
		stream.write(flags);
		GameCanvas.writeArray(stream, experience, 1);
		stream.writeInt(grid.length);
		for (int i = 0; i < grid.length; i++) {
			stream.write(grid[i]);
		}
	}

	// The grid row count is stored ahead of the rows.
	void readData(DataInputStream stream) throws IOException {
		label = stream.readUTF();

		values = (short[])GameCanvas.readArray(stream, 0, 2);
		counts = (int[])GameCanvas.readArray(stream, 0, 1);

		// flags is filled in place, so its length is the 70 set in the constructor.
		stream.read(flags);
		experience = (int[])GameCanvas.readArray(stream, 0, 1);

		int gridLength = stream.readInt();
		grid = new byte[gridLength][22];
		for (int i = 0; i < gridLength; i++) {
			stream.read(grid[i]);
		}
		sync();
	}

	void readFrom(DataInputStream stream) throws IOException {
		readData(stream);
	}

	void writeTo(DataOutputStream stream) throws IOException {
		writeData(stream);
	}

	// After a battle: drops the queued actions and returns to the idle pose.
	void reset() {
		entries.removeAllElements();
		super.resetAnimation();
	}

	boolean isDead() {
		return counts[0] <= 0;
	}

	// One level up: carries the surplus exp over, sets the next threshold (BattleScreen's exp curve
	// expForLevel(level, curve)), recomputes and refills.
	void levelUp() {
		// Level 99 is the cap. Past it nothing changes, not even exp.
		if (flags[5] >= 99) {
			return;
		}
		flags[5]++;
		// Surplus carries over: 130 exp against a 100 threshold leaves 30. The new threshold is
		// for the level just reached.
		experience[0] -= experience[1];
		if (experience[0] < 0) {
			experience[0] = 0;
		}
		experience[1] = battle.expForLevel(flags[5], values[14]);
		refreshStats(flags[20]);
		// A level-up fully restores HP and MP to the new maxima.
		counts[0] = counts[2];
		counts[1] = counts[3];
	}

	// Max HP/MP and the six stats from the unit table row (cols 2..9, +10 % per level),
	// the permanent bonuses values[15..22] and the equipment flags[14..16]
	// (equipment table cols 4..11, doubled when col 13 names this unit).
	void refreshStats(int unitId) {
		int[] sum = new int[8];
		for (int k = 0; k < 8; k++) {
			int base = GameCanvas.lookupField(battle.game.dataTable, unitId, 2 + k, 0, null, false);
			// Integer maths: base 20 at level 5 gives 20 + 80/10 = 28, and base 15 at level 2
			// gives 15 + 1 = 16.
			sum[k] = base + base * (flags[5] - 1) / 10 + values[15 + k];
		}
		for (int i = 0; i < 3; i++) {
			int item = flags[14 + i];
			if (item > 0) {
				int twice = GameCanvas.lookupField(battle.game.equipmentData, item, 13, 0, null, false) == unitId ? 2 : 1;
				for (int k = 0; k < 8; k++) {
					sum[k] += twice * GameCanvas.lookupField(battle.game.equipmentData, item, 4 + k, 0, null, false);
				}
			}
		}
		// Every total is kept to 0..9999 before it is stored, so it fits a short.
		for (int k = 0; k < 8; k++) {
			if (sum[k] > 9999) {
				sum[k] = 9999;
			}
			if (sum[k] < 0) {
				sum[k] = 0;
			}
		}
		// Max HP never drops below 1.
		counts[2] = sum[0] > 0 ? sum[0] : 1;
		counts[3] = sum[1];
		for (int k = 0; k < 6; k++) {
			values[4 + k] = (short)sum[2 + k];
		}
		// A lower maximum cuts current HP/MP down. A higher one does not raise them.
		if (counts[0] > counts[2]) {
			counts[0] = counts[2];
		}
		if (counts[1] > counts[3]) {
			counts[1] = counts[3];
		}
	}

	// The 22-byte order for u's chosen action: grid row u.slot; otherwise (-2 CommandMenu's attack,
	// -11 the auto attack) the default attack. Items act through BattleScreen.useItemOn.
	byte[] encode(PlayerData u) {
		byte[] order = new byte[22];
		if (u.slot >= 0 && u.slot < grid.length) {
			System.arraycopy(grid[u.slot], 0, order, 0, 22);
		} else {
			order[0] = 1;
			order[1] = flags[5];
			order[3] = 1;
		}
		return order;
	}

	// Carries out the order: pays its cost (MP, gold for action 14, full morale for [21]), takes a stance
	// (action 12), or hits (a unit of the other side: attack x the card's shown percent x 2 - defence; a plain
	// attack is 100 %) / heals (one of its own side: magic attack x that percent) the unit
	// in battle slot target, every enemy (-1) or every ally (-2). The turn then moves on.
	void submit(int slot, int target, byte[] order, boolean announce) {
		entries.addElement(order);
		this.slot = (byte)slot;
		if (announce && slot >= 0) {
			String[] name = {""};
			GameCanvas.lookupField(battle.game.equipTable, order[0], 0, 0, name, false);
			CommandMenu.statusText = name[0];
		}
		ItemDatabase board = battle.database;
		if (slot >= 0) {
			// Only a chosen card or skill (slot >= 0) costs MP, and MP stops at 0.
			counts[1] -= board.calcCost(flags[5], order[4], order[6]);
			if (counts[1] < 0) {
				counts[1] = 0;
			}
		}
		if (order[2] == 14) {
			// For example, order[3] = 3 costs 600 gold. Gold is not clamped here.
			ItemDatabase.gold -= order[3] * 200;
		}
		if (order[21] == 1) {
			board.morale = 0;
		}
		// A stance ends the turn without touching any unit.
		if (order[2] == 12) {
			ready = true;
			battle.nextTurnDelay = 8;
			return;
		}
		boolean ally = values[12] >= 3;
		Vector all = new Vector();
		addUnits(all, battle.partyUnits);
		addUnits(all, battle.enemyBoard.units);
		// the default attack (-11) aimed at "all enemies" strikes the first living one
		for (int i = 0; slot == -11 && target == -1 && i < all.size(); i++) {
			PlayerData t = (PlayerData)all.elementAt(i);
			if ((t.values[12] >= 3) != ally && !t.isDead()) {
				target = t.values[12];
			}
		}
		for (int i = 0; i < all.size(); i++) {
			PlayerData t = (PlayerData)all.elementAt(i);
			boolean side = t.values[12] >= 3;
			// && binds tighter than ||, so this reads as three alternatives.
			boolean hit = t.values[12] == target
				|| target == -1 && side != ally
				|| target == -2 && side == ally;
			if (!hit || t.isDead()) {
				continue;
			}
			int percent = slot >= 0 && order[3] > 0 ? GamePanel.effectPercent(order[0], order[1]) : 100;
			if (side != ally) {
				// Worked: attack 50 at 150 % against defence 30 gives 50*150/100*2 - 30 = 120. The
				// percent is applied before doubling, and the result is never below 1.
				t.applyDamage(this, Math.max(1, values[4] * percent / 100 * 2 - t.values[5]), 0);
			} else {
				// A heal is at least 1 HP. applyDamage caps HP at the maximum.
				t.applyDamage(this, -Math.max(1, values[6] * percent / 100), 0);
			}
		}
		battle.nextTurnDelay = 8;
	}

	// A battle frame (BattleScreen.applyToUnits): the unit whose turn it is, with no action pending,
	// ends the turn of an item use (CommandMenu.finishOrder: stepType 14) or, as an enemy, attacks a
	// living party member.
	boolean update(int event, int key) {
		// Acts only once nextTurnDelay is back to 0. submit sets it to 8, so one action is queued
		// per turn.
		if (event < 0 && battle.viewMode == 2 && values[12] == battle.activeUnit && battle.nextTurnDelay == 0
				&& !battle.battleWon && !isDead()) {
			if (stepType == 14) {
				stepType = 0;
				battle.nextTurnDelay = 8;
			} else if (values[12] < 3) {
				Vector alive = new Vector();
				for (int i = 0; i < battle.partyUnits.size(); i++) {
					if (!((PlayerData)battle.partyUnits.elementAt(i)).isDead()) {
						alive.addElement(battle.partyUnits.elementAt(i));
					}
				}
				// With the whole party dead, no attack is made.
				if (alive.size() > 0) {
					slot = -11;
					PlayerData t = (PlayerData)alive.elementAt(battle.randomInt(0, alive.size() - 1));
					submit(-11, t.values[12], encode(this), false);
				}
			}
		}
		return super.update(event, key);
	}

	private void addUnits(Vector all, Vector side) {
		for (int i = 0; i < side.size(); i++) {
			all.addElement(side.elementAt(i));
		}
	}

	// kind 0 lowers HP, kind 1 lowers MP (a negative amount heals), clamped to 0..max; shows a popup.
	void applyDamage(PlayerData src, int amount, int kind) {
		// Any kind other than 1 is treated as HP.
		int k = kind == 1 ? 1 : 0;
		counts[k] -= amount;
		if (counts[k] > counts[k + 2]) {
			counts[k] = counts[k + 2];
		}
		if (counts[k] < 0) {
			counts[k] = 0;
		}
		// the party's morale gauge fills as its members take hits
		if (amount > 0 && kind == 0 && values[12] >= 3 && battle.database.morale < 100) {
			battle.database.morale = Math.min(100, battle.database.morale + 5);
		}
		if (battle.viewMode == 2) {
			// Popup kind 0 is a heal, 1 is HP damage and 2 is MP damage. It sits above the unit,
			// offset by viewData[6..7].
			battle.addPopup(amount < 0 ? 0 : kind == 1 ? 2 : 1, (short)amount,
				(short)(values[0] + battle.viewData[6]), (short)(values[1] + battle.viewData[7] - height));
		}
	}

	// Filled grid rows (skills/cards).
	int getCount() {
		int n = 0;
		for (int i = 0; i < grid.length; i++) {
			// Rows whose first byte is 0 or negative are empty. Rows starting with 126 are not
			// counted either.
			if (grid[i][0] > 0 && grid[i][0] != 126) {
				n++;
			}
		}
		return n;
	}

	void drawHealthBar(Graphics g, int x, int y, int w, int val, int max, int color) {
		// The fill is proportional and clamped: w 40, val 30, max 120 gives 10 px. Max 0 draws an
		// empty bar.
		int fill = max > 0 ? w * Math.max(0, Math.min(val, max)) / max : 0;
		g.setColor(0);
		// A black backing, one pixel wider on each side, sits behind the 3-px bar.
		g.fillRect(x - 1, y - 1, w + 2, 5);
		g.setColor(color);
		g.fillRect(x, y, fill, 3);
	}
}
