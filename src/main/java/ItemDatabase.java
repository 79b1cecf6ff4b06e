import java.util.Vector;

// The hero's map actor, carrying the party, the inventory, gold and morale.
// The battle's enemy side is one too (its units are the enemies).
class ItemDatabase extends Actor {

	/**
	 * Kept across actors, so the party's gold is shared by every ItemDatabase, including the enemy
	 * side.
	 */
	static int gold;
	static int maxItems = 99;
	static int maxPerSlot = 99;

	Vector units;
	Vector members;
	Vector entries;
	Vector starColors;
	byte[][] itemSlots;
	Vector itemList;
	int morale;
	byte levelCap = 99;
	byte turnDirection = -1;
	byte formation;
	int elapsedTime;
	int usedSlots;
	int maxSlots = 60;

	public ItemDatabase(BattleScreen b) {
		super(b);
		units = new Vector();
		// At construction starColors is the same Vector as moveQueue, so the clear in placeAt
		// empties it too.
		starColors = moveQueue;
		itemSlots = new byte[60][4];
		itemList = new Vector();
		// This runs after units exists, so members and entries point at the new party Vector
		// rather than at null.
		sync();
	}

	// Also re-points members and entries, other names callers use for the party Vector units.
	void sync() {
		super.sync();
		members = entries = units;
	}

	// Adds (count > 0) or removes (count < 0) items. Kinds 0-3 (equipment, graded cards) are
	// records {id, kind, count, level} in itemList; kinds 4-7 stack in itemSlots[id] up to maxItems.
	// Kind 8 adds the amount id to the gold, kind 9 gives id exp to every party member.
	void applyChange(int id, int kind, int count, int level) {
		if (kind == 8) {
			gold += id;
			// Gold never goes below 0; a cost larger than the purse just empties it.
			if (gold < 0) {
				gold = 0;
			}
		} else if (kind == 9) {
			for (int i = 0; i < units.size(); i++) {
				PlayerData unit = (PlayerData)units.elementAt(i);
				unit.experience[0] += id;
				if (unit.experience[0] < 0) {
					unit.experience[0] = 0;
				}
				// The loop ends once experience is below the next threshold or the level reaches
				// levelCap or 99, whichever is lower.
				while (unit.experience[0] >= unit.experience[1] && unit.flags[5] < levelCap && unit.flags[5] < 99) {
					unit.levelUp();
				}
			}
		} else if (kind >= 4) {
			// id must be 0..59 (itemSlots has 60 rows), or this throws.
			byte[] s = itemSlots[id];
			int n = s[2] + count;
			if (n > maxItems) {
				n = maxItems;
			}
			if (n < 0) {
				n = 0;
			}
			s[0] = (byte)id;
			s[1] = (byte)kind;
			s[2] = (byte)n;
			s[3] = (byte)level;
		} else {
			byte[] entry = null;
			for (int i = 0; i < itemList.size(); i++) {
				byte[] e = (byte[])itemList.elementAt(i);
				// Kind 3 records are kept apart by level. Kinds 0-2 merge whatever the level,
				// keeping the first record's level.
				if (e[0] == id && e[1] == kind && (kind != 3 || e[3] == level)) {
					entry = e;
					break;
				}
			}
			// Removing something with no record does nothing.
			if (entry == null && count > 0) {
				entry = new byte[]{(byte)id, (byte)kind, 0, (byte)level};
				itemList.addElement(entry);
			}
			if (entry != null) {
				int n = entry[2] + count;
				entry[2] = (byte)(n > maxItems ? maxItems : n);
				// A record whose count drops to 0 or below leaves the list.
				if (n <= 0) {
					itemList.removeElement(entry);
				}
			}
		}
		countSlots();
	}

	void addItem(int id, int kind, int count, int level) {
		applyChange(id, kind, count, level);
	}

	// Inventory places in use: item records plus non-empty stacks.
	void countSlots() {
		usedSlots = itemList.size();
		for (int i = 0; i < itemSlots.length; i++) {
			if (itemSlots[i][2] > 0) {
				usedSlots++;
			}
		}
	}

	// Drops every stack and record of item id.
	void removeItem(int id) {
		if (id >= 0 && id < itemSlots.length) {
			// Only the count is cleared; an id outside 0..59 skips the stacks.
			itemSlots[id][2] = 0;
		}
		for (int i = itemList.size() - 1; i >= 0; i--) {
			if (((byte[])itemList.elementAt(i))[0] == id) {
				itemList.removeElementAt(i);
			}
		}
		countSlots();
	}

	// type 0: gold, cost id * 100. Otherwise: owns at least count (at least 1) of item id.
	boolean canAfford(int type, int id, int count) {
		if (type == 0) {
			// Example: id 5 needs 500 gold. This only checks and never deducts.
			return id * 100 <= gold;
		}
		int owned = 0;
		if (id >= 0 && id < itemSlots.length) {
			owned = itemSlots[id][2];
		}
		for (int i = 0; i < itemList.size(); i++) {
			byte[] e = (byte[])itemList.elementAt(i);
			if (e[0] == id) {
				owned += e[2];
			}
		}
		return owned >= (count > 0 ? count : 1);
	}

	// MP cost of an order from the caster's level and the order's cost inputs (order[4], order[6]).
	int calcCost(int level, int base, int kind) {
		// Example: base 10 at level 25 gives 10 + 250/10 = 35; kinds 2 and 3 give 35*3/2 = 52.
		int cost = base + base * level / 10;
		if (kind == 2 || kind == 3) {
			cost = cost * 3 / 2;
		}
		return cost;
	}

	// Puts the hero on tile (col,row); the pixel position once a map is loaded.
	void placeAt(int col, int row) {
		flags[0] = flags[2] = (byte)col;
		flags[1] = flags[3] = (byte)row;
		if (BattleScreen.gridParams != null) {
			battle.toScreenPos(col, row, values);
		}
		// Dropping queued steps keeps the hero from walking on from his old spot.
		moveQueue.removeAllElements();
		queued = false;
	}
}
