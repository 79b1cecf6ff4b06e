/*
 * Draws the game's text and framed panels, and keeps the save record and a list of keyed message
 * entries. The text helpers pick lines out of the string tables, measure and wrap text while
 * skipping markup ('&' together with the character after it, and '*'; '\n' and '$' break lines),
 * and fill %-placeholders. Panel drawing is layered: drawMenu draws a backdrop box and then
 * frames, drawBox fills an area and picks a border, and drawFrame draws three nested rectangles
 * with corner and edge sprites from game.borderImage. saveToStore and loadFromStore write and read
 * one field sequence through a RecordStore, and updateState uses them to erase or load a menu
 * slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class UiRenderer
{
	GameCanvas  game;
	BattleScreen save;
	/**
	 * 30 % of the base height; each gradient strip's clip starts this far below the text's top.
	 */
	int    panelOffset     = GameCanvas.baseHeight * 30 / 100;
	/**
	 * The blend loop runs from 0 to this value inclusive, so 6 gives 7 strips; it is also a
	 * divisor, so it must not be 0.
	 */
	int    gradientSteps   = 6;
	boolean dirty           = false;
	static int instanceCount = 0;

	public UiRenderer(GameCanvas gameCanvas, BattleScreen savePanel) {
		game = gameCanvas;
		save = savePanel;
	}

	// =========================================================================
	// String utilities
	// =========================================================================

	String getLineText(int arrayIndex, int lineIndex) {
		// An array index out of range gives null, a negative line index gives the whole string,
		// and any other index gives that line through getLineOf.
		if (arrayIndex < 0 || arrayIndex >= game.strings.length) return null;
		if (lineIndex < 0) return game.strings[arrayIndex];
		return getLineOf(game.strings[arrayIndex], lineIndex);
	}

	String getLineOf(String text, int lineIndex) {
		// Cuts off one '\n'-separated line per pass and returns the lineIndex-th, counting from 0.
		// For "a\nb", index 1 gives "b" and index 5 gives "". A negative index returns the first
		// line.
		String s;
		int newline;
		while (text.length() > 0) {
			newline = text.indexOf(10);
			if (newline < 0) {
				s = text;
				text = "";
			} else {
				s = text.substring(0, newline);
				text = text.substring(newline + 1);
			}
			if (lineIndex <= 0) return s;
			lineIndex--;
		}
		return "";
	}

	int measureWidth(String text) {
		if (text == null) return 0;
		// Adds up the width of each character on its own, leaving out '&', '*' and the character
		// right after '&'. So "&1ab" is measured as "ab". A null string measures 0.
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '&' || text.charAt(i) == '*') continue;
			if (i > 0 && text.charAt(i - 1) == '&') continue;
			width += game.font.stringWidth("" + text.charAt(i));
		}
		return width;
	}

	// =========================================================================
	// String processing utilities
	// =========================================================================

	static String[] wrapText(String text, int maxWidth, boolean escaped, int extraWidth, boolean wholeWord) {
		// Builds lines until their measured width reaches maxWidth; the character that overflows
		// starts the next line. '\n' and '$' end the current line even when it is empty, and a
		// trailing empty line is dropped. extraWidth counts only until the first break forced by
		// width. For example, with 6-pixel characters and maxWidth 20, "abcd" reaches 24 at 'd'
		// and gives {"abc", "d"}.
		String currentLine = "";
		Vector tempLines = new Vector();
		int i = 0;
		int cachedWidth = 0;
		int escapedPadding = 0;
		int textLen = text.length();
		while (i < textLen) {
			char c = text.charAt(i);
			if (c == '\n' || c == '$') {
				escapedPadding = 0;
				tempLines.addElement(currentLine);
				cachedWidth = 0;
				currentLine = "";
			} else if (wholeWord) {
				// When escaped is set, markup characters are measured here and then subtracted, so
				// they take up no room on the line.
				if (escaped && (c == '&' || c == '*' || i > 0 && text.charAt(i - 1) == '&')) {
					escapedPadding += GameCanvas.font.stringWidth(String.valueOf(c));
				}
				String newLine = "" + currentLine + c;
				// This branch measures the whole candidate line with the font on every character.
				int lineWidth = GameCanvas.font.stringWidth(newLine) - escapedPadding + extraWidth;
				if (lineWidth >= maxWidth) {
					escapedPadding = 0;
					extraWidth = 0;
					tempLines.addElement(currentLine);
					currentLine = "" + c;
				} else {
					currentLine = newLine;
				}
			} else {
				if (escaped && (c == '&' || c == '*' || i > 0 && text.charAt(i - 1) == '&')) {
					escapedPadding += GameCanvas.font.stringWidth(String.valueOf(c));
				}
				int charWidth = 0;
				// Characters from 1 up to, but not including, '~' use their real width; all
				// others, '~' included, count as one font height.
				if (c > 0 && c < '~') {
					charWidth = GameCanvas.font.charWidth(c);
				} else {
					charWidth = GameCanvas.font.getHeight();
				}
				cachedWidth += charWidth;
				String newLine = "" + currentLine + c;
				int lineWidth = cachedWidth - escapedPadding + extraWidth;
				if (lineWidth >= maxWidth) {
					// The new line already holds the character that overflowed, so the running
					// width starts from that character's width.
					cachedWidth = charWidth;
					escapedPadding = 0;
					extraWidth = 0;
					tempLines.addElement(currentLine);
					currentLine = "" + c;
				} else {
					currentLine = newLine;
				}
			}
			i++;
		}
		if (currentLine.length() > 0) {
			tempLines.addElement(currentLine);
		}
		String[] result = new String[tempLines.size()];
		for (int idx = 0; idx < tempLines.size(); idx++) {
			result[idx] = (String)tempLines.elementAt(idx);
		}
		tempLines.removeAllElements();
		return result;
	}

	static String[] split(String text, char separator) {
		// Empty pieces are kept: "a//b" gives {"a", "", "b"}, and a text with no separator gives a
		// one-element array.
		Vector parts = new Vector();
		int idx;
		while ((idx = text.indexOf(separator)) >= 0) {
			parts.addElement(text.substring(0, idx));
			text = text.substring(idx + 1);
		}
		parts.addElement(text);
		String[] result = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			result[i] = (String)parts.elementAt(i);
		}
		parts.removeAllElements();
		return result;
	}

	static void drawTextShadow(String text, int x, int y, Graphics g, int fgColor, int shadowColor, int mode, int anchor) {
		// Mode 0 draws a single shadow at (+1,+1). Any other mode draws a four-offset outline. The
		// foreground is drawn last, on top.
		if (mode == 0) {
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y + 1, anchor);
			g.setColor(fgColor);
			g.drawString(text, x, y, anchor);
		} else {
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y + 1, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.setColor(fgColor);
			g.drawString(text, x, y, anchor);
		}
	}

	void drawGradientText(String text, int x, int y, Graphics g, int shadowColor, int colorScheme, int anchor, boolean showShadow, int clipHeight) {
		// Every caller's y is moved down 2 pixels before anything is drawn.
		y += 2;
		int textWidth = GameCanvas.font.stringWidth(text);
		int textHeight = GameCanvas.font.getHeight();
		int offsetX = 0;
		int offsetY = 0;

		// In MIDP, 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM. These offsets turn the anchor point
		// into the text's top-left corner for the clip rectangles. Any other anchor is treated as
		// top-left.
		if (anchor == 17) {
			offsetX = -textWidth / 2;
		} else if (anchor == 33) {
			offsetX = -textWidth / 2;
			offsetY = -textHeight;
		}

		if (showShadow) {
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y + 1, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x + 1, y, anchor);
		}

		int startColor = 0;
		int endColor = 0;
		// Schemes 2 and 3 give the same yellow blend. Any other value leaves both ends black.
		switch (colorScheme) {
			case 1:
				startColor = 0xF7EFE7;
				endColor = 0xF85010;
				break;
			case 2:
				startColor = 0xFFF731;
				endColor = 0xFFB229;
				break;
			case 3:
				startColor = 0xFFF731;
				endColor = 0xFFB229;
				break;
		}

		int[] blendedColors = new int[2 * 3];
		int[] intermediate = new int[3];
		blendedColors[0] = (startColor & 0xFF0000) >> 16;
		blendedColors[1] = (startColor & 0xFF00) >> 8;
		blendedColors[2] = startColor & 0xFF;
		blendedColors[3] = (endColor & 0xFF0000) >> 16;
		blendedColors[4] = (endColor & 0xFF00) >> 8;
		blendedColors[5] = endColor & 0xFF;

		// A clipHeight from 0 to 10 darkens both end colours to clipHeight/10 as a fade; for
		// example, 5 turns a red of 0xF8 into 124. A negative clipHeight keeps full brightness.
		if (clipHeight >= 0) {
			if (clipHeight > 10) clipHeight = 10;
			for (int i = 0; i < 6; i++) {
				blendedColors[i] = blendedColors[i] * (clipHeight % 11) / 10;
			}
		}

		// The whole text is drawn first in the start colour, and the gradient strips are then
		// drawn over it.
		g.setColor(blendedColors[0], blendedColors[1], blendedColors[2]);
		g.drawString(text, x, y, anchor);

		for (int step = 0; step <= gradientSteps; step++) {
			for (int c = 0; c < 3; c++) {
				// Linear blend with integer division. In scheme 2 the green goes from 247 to 178,
				// so step 3 of 6 gives 247 + (-69*3)/6 = 213.
				intermediate[c] = blendedColors[c] + (blendedColors[c + 3] - blendedColors[c]) * step / gradientSteps;
			}
			g.setClip(x + offsetX, y + offsetY + panelOffset + step, textWidth, textHeight - panelOffset + step);
			g.setColor(intermediate[0], intermediate[1], intermediate[2]);
			g.drawString(text, x, y, anchor);
		}
		// This replaces any clip the caller had with the full screen.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	void fillPanel(Graphics g, int x, int y, int width, int height, int style) {
		// Styles 0, 2, 6 and 7 share one fill colour; every other style uses the second.
		if (style == 0 || style == 2 || style == 6 || style == 7) {
			g.setColor(0x4A4FBE);
		} else {
			g.setColor(0x2FE0F9);
		}
		g.fillRect(x, y, width, height);
	}

	void resetState(int mode) {
		save.mode = (byte)mode;
		save.elapsed = 0L;
	}

	// drops the cached dialog text (wrapped lines, choices) before a saved game is loaded
	void clearCache() {
		DialogBox.getInstance(save).reset();
	}

	// =========================================================================
	// Panel drawing
	// =========================================================================

	public void drawMenu(
		Graphics g, int style, int scrollOffset, int rowOffset, int x, int y, int width, int height, short[] rowHeights, boolean fillInner) {

		// The backdrop box sits at CommandMenu's fixed geometry. It is filled with its border
		// colour (background -1) and gets border 4, which is frame style 2 without corners. It is
		// drawn before every menu style.
		int boxX = CommandMenu.hintY;
		int boxY = CommandMenu.titleY;
		int boxW = CommandMenu.columnWidth;
		int boxH = CommandMenu.usableHeight;
		drawBox(g, boxX, boxY, boxW, boxH, -1, 0x7168A1, 4);
		if (style == 0) {
			drawFrame(g, x, y + scrollOffset + rowOffset, width, height, 0, true);

		} else if (style == 1) {
			drawFrame(g, x, y + scrollOffset + rowOffset, width, height - game.titleHeight, 0, true);
			if (fillInner) {
				fillPanel(g, x + CommandMenu.spacing, y + scrollOffset + rowOffset + CommandMenu.padding, width - 2 * CommandMenu.spacing, height - game.titleHeight - 2 * CommandMenu.padding, 0);
			}
			fillPanel(g, x, y + scrollOffset + rowOffset + height - game.titleHeight, width, game.titleHeight, 0);
			drawFrame(g, x, y + scrollOffset + rowOffset + height - game.titleHeight, width, game.titleHeight, 0, true);

		} else if (style == 2) {
			drawFrame(g, x, y + scrollOffset + rowOffset, width, height, 0, true);

		} else if (style == 3) {
			drawFrame(g, x, y + scrollOffset + rowOffset, width, height, 0, false);
		}
	}

	public void drawBox(Graphics g, int x, int y, int w, int h, int backgroundStyle, int borderColor, int borderStyle) {
		// A background style of 0 or more goes through fillPanel's two-colour choice; a negative
		// one fills with borderColor itself.
		if (backgroundStyle >= 0) {
			fillPanel(g, x, y, w, h, backgroundStyle);
		} else {
			g.setColor(borderColor);
			g.fillRect(x, y, w, h);
		}
		// Border 1 is a single light rectangle shifted one pixel up and left. Borders 0, 2, 3 and
		// 4 map to drawFrame styles, and any other value draws no border.
		if (borderStyle == 0) {
			drawFrame(g, x, y, w, h, 1, false);

		} else if (borderStyle == 1) {
			g.setColor(0xFFF3A6);
			g.drawRect(x - 1, y - 1, w, h);

		} else if (borderStyle == 2) {
			drawFrame(g, x, y, w, h, 2, true);

		} else if (borderStyle == 3) {
			drawFrame(g, x, y, w, h, 1, true);

		} else if (borderStyle == 4) {
			drawFrame(g, x, y, w, h, 2, false);
		}
	}

	void drawFrame(Graphics g, int x, int y, int width, int height, int borderStyle, boolean drawCorners) {
		short[] clipRect = null;
		// drawRect covers width+1 by height+1 pixels, so shrinking first keeps the frame inside
		// the given area.
		width--;
		height--;
		// Three nested outlines: dark outer and inner ones with a light one between them. Corner
		// sprites use frames 8–11 for styles 0 and 2, and 12–15 for styles 1 and 3.
		if (borderStyle == 0 || borderStyle == 2) {
			g.setColor(0x371A04);
			g.drawRect(x, y, width, height);
			g.drawRect(x + 2, y + 2, width - 4, height - 4);
			g.setColor(0xFFF3A6);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			if (drawCorners) {
				game.drawSprite(g, game.borderImage, x, y, 0, 8, clipRect);
				game.drawSprite(g, game.borderImage, x + width, y, 0, 9, clipRect);
				game.drawSprite(g, game.borderImage, x + width, y + height, 0, 10, clipRect);
				game.drawSprite(g, game.borderImage, x, y + height, 0, 11, clipRect);
			}
		} else if (borderStyle == 1 || borderStyle == 3) {
			g.setColor(0x060608);
			g.drawRect(x, y, width, height);
			g.drawRect(x + 2, y + 2, width - 4, height - 4);
			g.setColor(0xFFF3A6);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			if (drawCorners) {
				game.drawSprite(g, game.borderImage, x, y, 0, 12, clipRect);
				game.drawSprite(g, game.borderImage, x + width, y, 0, 13, clipRect);
				game.drawSprite(g, game.borderImage, x + width, y + height, 0, 14, clipRect);
				game.drawSprite(g, game.borderImage, x, y + height, 0, 15, clipRect);
			}
		}
		// Edge ornaments are drawn only for frame styles below 2, and only when both adjusted
		// sides are at least 27.
		if (borderStyle >= 2) return;
		if (width < 27 || height < 27) return;
		int spriteIdx = 0;
		// Top and bottom ornaments use frames 18/19 from width 116 up, otherwise 26/27. Left and
		// right use 20/21 from height 120, 24/25 above 60, and 28/29 otherwise. A 100×80 frame
		// becomes 99×79 and picks 26 and 24.
		if (width >= 116) {
			spriteIdx = 18;
		} else {
			spriteIdx = 26;
		}
		game.drawSprite(g, game.borderImage, x + width / 2, y + 1, 0, spriteIdx, clipRect);
		game.drawSprite(g, game.borderImage, x + width / 2, y + 1, 0, spriteIdx + 1, clipRect);
		game.drawSprite(g, game.borderImage, x + width / 2, y + height - 1, 0, spriteIdx, clipRect);
		game.drawSprite(g, game.borderImage, x + width / 2, y + height - 1, 0, spriteIdx + 1, clipRect);
		if (height >= 120) {
			spriteIdx = 20;
		} else if (height > 60) {
			spriteIdx = 24;
		} else {
			spriteIdx = 28;
		}
		game.drawSprite(g, game.borderImage, x + 1, y + height / 2, 0, spriteIdx, clipRect);
		game.drawSprite(g, game.borderImage, x + 1, y + height / 2, 0, spriteIdx + 1, clipRect);
		game.drawSprite(g, game.borderImage, x + width - 1, y + height / 2, 0, spriteIdx, clipRect);
		game.drawSprite(g, game.borderImage, x + width - 1, y + height / 2, 0, spriteIdx + 1, clipRect);
	}

	// =========================================================================
	// Misc methods
	// =========================================================================

	boolean saveToStore() {
		// Returns true once the store has been opened and the record written. The store is closed
		// in every case.
		boolean saved = false;
		RecordStore store = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			try {
				// Field order and sizes must match loadFromStore: the state strings, a one-byte
				// length with saveBytes, the raw saveFlags, then the three ints.
				for (int i = 0; i < BattleScreen.stateStrings.length; i++) {
					dos.writeUTF(BattleScreen.stateStrings[i]);
				}
				dos.writeByte(game.saveBytes.length);
				dos.write(game.saveBytes);
				// saveFlags is written without a length. The loader reads it into the existing
				// array, so the two sizes must agree.
				dos.write(game.saveFlags);
				dos.writeInt(game.saveCounter);
				dos.writeInt(game.saveSeed);
				dos.writeInt(save.stateValue);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			byte[] buffer;
			dos.close();
			buffer = baos.toByteArray();
			store = RecordStore.openRecordStore(save.saveName, true);
			putRecord(store, buffer);
			saved = true;
		} catch (Exception ex2) {
			ex2.printStackTrace();
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception ex3) {
			}
		}
		return saved;
	}

	/** Writes data as the store's record, over its last one if it has one: the earlier record stays until the new
	 *  one is written. */
	static void putRecord(RecordStore store, byte[] data) throws Exception {
		if (store.getNumRecords() > 0) {
			// Record IDs increase as records are added, so next ID − 1 names the most recently
			// added record.
			store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
		} else {
			store.addRecord(data, 0, data.length);
		}
	}

	void loadFromStore() {
		RecordStore store = null;
		try {
			// Opening with create set to true gives an empty store when none exists, so the loop
			// then reads nothing.
			store = RecordStore.openRecordStore(save.saveName, true);
			// Every record with data is read in ID order, and each one overwrites the same fields,
			// so the last readable record decides the result.
			for (int i = 1; i < store.getNextRecordID(); i++) {
				if (store.getRecordSize(i) <= 0) continue;
				byte[] data = store.getRecord(i);
				if (data == null) continue;
				ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
				DataInputStream dis = new DataInputStream(bais);
				try {
					for (int j = 0; j < BattleScreen.stateStrings.length; j++) {
						BattleScreen.stateStrings[j] = dis.readUTF();
					}
					byte len = dis.readByte();
					// The length was stored as a single byte and sizes the new array.
					game.saveBytes = new byte[len];
					dis.read(game.saveBytes);
					dis.read(game.saveFlags);
					game.saveCounter = dis.readInt();
					game.saveSeed = dis.readInt();
					save.stateValue = dis.readInt();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				dis.close();
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns 0, 1 or 2 to the menu; the meaning depends on the path, as the comments below
	 * describe.
	 */
	byte updateState(boolean eraseSlot) {
		byte cursorState = game.gameState;
		int menuResult = 0;
		if (eraseSlot) {
			boolean confirmed = false;
			// A slot label longer than 3 characters counts as an occupied slot. Erasing one needs
			// a yes to the confirmation; it then writes save.texts[16] as the label and saves. An
			// empty slot counts as already erased.
			if (BattleScreen.stateStrings[2 + game.menuIndex].length() > 3) {
				DialogBox dlg = DialogBox.getInstance(save);
				if (dlg.askConfirm(getLineText(4, 6), 2)) {
					confirmed = true;
					BattleScreen.stateStrings[2 + game.menuIndex] = save.texts[16];
					saveToStore();
				}
			} else {
				confirmed = true;
			}
			if (confirmed) {
				// This brings back the game state that was read on entry.
				game.gameState = cursorState;
				game.tick();
				game.menuIndex = 0;
				return 2;
			}
			// A declined confirmation returns 0 and leaves the slot as it was.
			return 0;
		}
		if (BattleScreen.stateStrings[2 + game.menuIndex].length() > 3) {
			game.busy = true;
			// Slot N on the menu loads game N+1. On success, a detached scratch actor is built, a
			// fresh actor pool of 3 is made, the state goes to 101 and 1 is returned.
			if (game.renderer.loadGame(game.menuIndex + 1)) {
				save.scratchActor = new Actor(save);
				save.syncAliases();
				save.scratchActor.setType(0);
				save.scratchActor.detached = true;
				save.actorPool = new Actor[3];
				game.gameState = 101;
				save.getSlotValue(0, 4, true);
				menuResult = 1;
			} else if (cursorState == 100) {
				DialogBox dlg = DialogBox.getInstance(save);
				dlg.showMessage(getLineOf(game.strings[4], 2), null, 2);
				menuResult = 2;
				game.gameState = cursorState;
			} else {
				// When the load fails from any other state, pendingDialog is set and 1 is returned
				// before game.busy is cleared.
				save.pendingDialog = true;
				return 1;
			}
			game.busy = false;
			game.tick();
			game.menuIndex = 0;
			return (byte)menuResult;
		} else {
			// Choosing an empty slot to load only shows a message.
			DialogBox dlg = DialogBox.getInstance(save);
			dlg.showMessage(getLineOf(game.strings[4], 10), null, 2);
			return 2;
		}
	}

	// =========================================================================
	// Message system
	// =========================================================================

	String stripMarkup(String text) {
		// Removes '\n', '$', '*' and '&', and with '&' the character after it as well. "a&1b*c"
		// becomes "abc".
		String result = "";
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '$' || c == '&' || c == '*') {
				if (c == '&') {
					i++;
				}
			} else {
				result = result + c;
			}
		}
		return result;
	}

	String formatTemplate(String text, String[] args) {
		// A '%' followed by a digit inserts args[digit], or nothing when that index is out of
		// range or null. A '%' followed by any other character inserts that character, so "%%"
		// gives "%". Only one digit is read, so at most args 0–9 can be used. "Hi %0!" with {"Bo"}
		// gives "Hi Bo!". The text must not end in a single '%', because the next character is
		// read without a check.
		String result = "";
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c != '%') {
				result = result + c;
			} else {
				i++;
				char next = text.charAt(i);
				if (next >= '0' && next <= '9') {
					int argIndex = next - '0';
					if (argIndex < args.length && args[argIndex] != null) {
						result = result + args[argIndex];
					}
				} else {
					result = result + next;
				}
			}
			i++;
		}
		return result;
	}

	void setEntry(int id, String data) {
		// An existing entry's id is the text before its first '/', parsed as an int. A matching
		// entry is replaced in place; otherwise the new entry is added at the end.
		String entry = "" + id + save.separator + data;
		if (game.messages.size() == 0) {
			game.messages.addElement(entry);
		} else {
			for (int i = 0; i < game.messages.size(); i++) {
				String entryId = split((String) game.messages.elementAt(i), '/')[0];
				if (Integer.parseInt(entryId) == id) {
					game.messages.setElementAt(entry, i);
					return;
				}
			}
			game.messages.addElement(entry);
		}
	}

	void removeEntry(int id) {
		// Only the first entry whose id matches is removed. If none matches, nothing changes. An
		// entry whose id part is not a number makes parseInt throw.
		for (int i = 0; i < game.messages.size(); i++) {
			String entryId = split((String) game.messages.elementAt(i), '/')[0];
			if (Integer.parseInt(entryId) == id) {
				game.messages.removeElementAt(i);
				return;
			}
		}
	}

	// =========================================================================
	// The names other classes call these methods by (one-line delegates)
	// =========================================================================

	public void drawSlider(Graphics g, int style, int scrollOffset, int rowOffset, int x, int y, int width, int height, short[] rowHeights, boolean fillInner) {
		drawMenu(g, style, scrollOffset, rowOffset, x, y, width, height, rowHeights, fillInner);
	}

	// GamePanel's 8-argument fillPanel is the boxed panel (drawBox)
	void fillPanel(Graphics g, int x, int y, int w, int h, int backgroundStyle, int borderColor, int borderStyle) {
		drawBox(g, x, y, w, h, backgroundStyle, borderColor, borderStyle);
	}

	// GamePanel's 6-argument drawFrame is the plain filled panel (fillPanel)
	void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
		fillPanel(g, x, y, width, height, style);
	}
}
