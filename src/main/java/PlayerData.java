import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class PlayerData extends Actor {

	public PlayerData(BattleScreen savePanel) {
		super(savePanel);
		grid = new byte[6][22];
		counts = new int[4];
		values = new short[23];
		flags = new byte[70];
		entries = new Vector();
	}

	void parseTables() {
		flags[25] = (byte)GameCanvas.lookupField(
			battle.game.dataTable, flags[20], 12, 0, null, false);

		flags[26] = (byte)GameCanvas.lookupField(
			battle.game.dataTable, flags[20], 13, 0, null, false);

		String movePrefab[] = {""};
		GameCanvas.lookupField(
			battle.game.dataTable, flags[20], 11, 0, movePrefab, false);

		if (movePrefab[0].equals("") || movePrefab[0].length() <= 4) {
			return;
		}

		String movesets[] = battle.game.textRenderer.split(movePrefab[0], '/');
		for (int i = 0; i < movesets.length; i++) {
			String moveItems[] = battle.game.textRenderer.split(movesets[i], '%');
			stats[i][0] = (byte)Integer.parseInt(moveItems[0]);
			stats[i][1] = (byte)Integer.parseInt(moveItems[1]);
			stats[i][2] = (byte)Integer.parseInt(moveItems[2]);
		}
	}

	void writeData(DataOutputStream stream) throws IOException {
		stream.writeUTF(label);
		GameCanvas.writeArray(stream, values, 2);
		GameCanvas.writeArray(stream, counts, 1);
		stream.write(flags);
		GameCanvas.writeArray(stream, scores, 1);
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

		stream.read(flags);
		scores = (int[])GameCanvas.readArray(stream, 0, 1);

		int gridLength = stream.readInt();
		grid = new byte[gridLength][22];
		for (int i = 0; i < gridLength; i++) {
			stream.read(grid[i]);
		}
	}
}
