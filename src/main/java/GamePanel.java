/*
 * Paints the battle screen's HUD, overlays and every menu page onto a MIDP Graphics each frame,
 * and builds the colour-marked description strings those pages show. draw picks one of three
 * top-level painters from menuKind (a dialog, a menu page or the main battle view). Each of those
 * switches on mode, step or game.screenMode and calls shared helpers for lists, tabs, text boxes,
 * scroll bars and selection frames. Layout fields such as boxX, boxY, boxHeight, gapY, dialogX and
 * visibleRows are written by one helper and read by the next in the same frame, so paintOptions
 * must run before paintTextList. Some painters also change game state: the main view can submit
 * the active unit's turn and switch screenMode on its own.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GamePanel extends CommandMenu {
   static int instanceCounter;
   final byte itemHeight = 12;
   static boolean needsRebuild = false;
   /**
    * Set by setOrderData. While true, paintMain draws the growing title banner and advances
    * flashCounter. paintMain clears it again once the counter passes 12.
    */
   boolean flashActive = false;
   /**
    * Frames since the banner started. paintMain raises it before drawing, so the first drawn frame
    * sees 1 and is shown at 25 percent width.
    */
   int flashCounter = 0;
   /**
    * Full-scale banner width in pixels: the title's font width plus 24, which leaves 12 pixels on
    * each side of the centred text.
    */
   int flashWidth = 0;
   /**
    * While positive, paintColumn draws a bouncing sprite just right of the selected row's name. It
    * counts down by one on each paintColumn call, so its value is the number of calls the bounce
    * lasts.
    */
   int bounceTimer = 0;
   /**
    * paintInfo sets this back to zero each time it paints.
    */
   int entryCount = 0;
   /**
    * Shared box geometry. paintOptions sets all four for the boxed rows that paintTextList draws.
    * paintFormation sets them for its centred description popup. paintUnitStats, paintUnitList and
    * paintBattleList reuse boxHeight as their own stat-box or row height. A value only means
    * something right after the painter that wrote it in the same frame.
    */
   int boxX, boxY, boxWidth, boxHeight;
   /**
    * Scratch layout values. paintIconMenu and paintUnitStats write menuX, menuY and rowGap.
    * paintHud writes menuY, rowGap and slotTop. paintFormation writes slotTop. Every painter
    * writes these before it reads them, so nothing carries over between painters.
    */
   int menuX, menuY, rowGap, slotTop;
   // CommandMenu's never-reassigned lists under the names GamePanel reads them by (same objects)
   Vector statLines = statusEffects;
   /**
    * paintUnitList reads the target list under this name, while paintUnitStats reads the same list
    * as targets.
    */
   Vector unitEntries = targets;
   /**
    * paintHud reads six entries from this list (indices 0 to 5) for the command grid when
    * screenMode is 2, so the list must hold at least six strings in that mode.
    */
   Vector actionLabels = menuLabels;

   /**
    * The field initializers, including the three list aliases, run after super(owner) returns and
    * before resetState is called. The aliases therefore point at the lists the CommandMenu
    * constructor built.
    */
   public GamePanel(BattleScreen owner) {
      super(owner);
      this.resetState();
   }

   /**
    * Draws nothing while menuKind is 0 or the game has no panels yet. Otherwise it advances phase
    * once and hands the frame to the painter for kind 1 (dialog), 2 (menu page) or 3 (battle
    * view). Any other kind still advances phase but paints nothing.
    */
   void draw(Graphics graphics, int tick) {
      if (menuKind == 0) {
         return;
      }
      if (game.panels == null) {
         return;
      }
      phase++;
      if (menuKind == 1) {
         paintDialog(graphics, tick);
      } else if (menuKind == 2) {
         paintMenuPage(graphics, tick);
      } else if (menuKind == 3) {
         paintMain(graphics, tick);
      }
   }

   /**
    * Starts the centred title banner from a byte record whose first byte is a row key in
    * screen.texts2. A zero key returns before any banner state changes. Calling this again while a
    * banner is showing swaps the text and restarts the grow animation at counter 0.
    */
   void setOrderData(byte[] order) {
      if (order[0] == 0) {
         return;
      }
      // lookupField writes the looked-up text into a one-element array, which serves as its output
      // parameter.
      String[] name = {""};
      GameCanvas.lookupField(screen.texts2, order[0], 1, 0, name, false);
      this.titleText = name[0];
      flashWidth = GameCanvas.font.stringWidth(this.titleText) + 24;
      flashCounter = 0;
      flashActive = true;
   }

   /**
    * Mode 0 lists the roster from game.unitIds, starting at cursorByte, with each unit's name,
    * level, rank badge and experience bar. Any other mode hands the frame to drawLevelUp with mode
    * minus 1. The panel frame is drawn last in both cases so it sits above the content.
    */
   void paintList(Graphics graphics) {
      if (mode == 0) {
         // tickSlots is called once per paint until game.done is set, so this painter also drives
         // that update while the list is on screen.
         if (!game.done) {
            game.tickSlots();
         }
         screen.textRenderer.drawSlider(graphics, 0, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
         screen.drawSprites(graphics, screen.spriteList, GameCanvas.screenWidth / 2 - 33, panelY + 7, 4, 0, null);
         UiRenderer.drawTextShadow(game.texts[116], GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(game.texts[116]) / 2 - 15, panelY + 2, graphics, 14995073, 2626337, 1, 17);
         screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, game.progressTarget, GameCanvas.screenWidth / 2 - 13, panelY + 8, 3, 0, 5, null);
         int rowHeight = 24;
         int barOffset = 72;
         // Counts how many 24-pixel rows, each with a text line, fit in the body. Example:
         // panelHeight 200, titleHeight 20, bottomBarHeight 20, padding 4 and lineHeight 16 give
         // (200-20-20-16)/40 = 3 rows.
         this.visibleRows = (short) ((panelHeight - titleHeight - screen.bottomBarHeight - padding * 4) / (rowHeight + GameCanvas.lineHeight));
         int rowGapPx = 1;
         // Centres the rows vertically, using a pitch that includes the 1-pixel gap. With the
         // numbers above, three rows take 3*41 = 123 pixels, so top = (160-123)/2 = 18. Padding is
         // not subtracted here.
         int top = (panelHeight - titleHeight - screen.bottomBarHeight - this.visibleRows * (rowHeight + GameCanvas.lineHeight + rowGapPx)) / 2;
         int row = 0;
         // cursorByte is an index into unitIds. Zero ids are empty slots: they draw nothing and
         // use up no row, so the shown rows can come from non-adjacent slots.
         for (int index = cursorByte; index < game.unitIds.length; index++) {
            if (game.unitIds[index] != 0) {
               if (row >= this.visibleRows) {
                  break;
               }
               PlayerData unit = screen.menuScreen.getUnitById(game.unitIds[index], game.itemDatabase);
               // Every element on this row shares the same base y: panel top + title + centring
               // offset + row * (rowHeight + lineHeight + 1).
               UiRenderer.drawTextShadow(unit.label, panelX + spacing, panelY + titleHeight + top + row * (rowHeight + GameCanvas.lineHeight + rowGapPx), graphics, 14995073, 2626337, 1, 20);
               // The level number is drawn 12 pixels after the name, and the suffix text from
               // texts[100] follows 2 pixels further right.
               screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, unit.flags[5], panelX + spacing + GameCanvas.font.stringWidth(unit.label) + 6 * 2, panelY + titleHeight + top + row * (rowHeight + GameCanvas.lineHeight + rowGapPx) + 5, 3, 1, 0, null);
               UiRenderer.drawTextShadow(game.texts[100], panelX + spacing + GameCanvas.font.stringWidth(unit.label) + 6 * 2 + 2, panelY + titleHeight + top + row * (rowHeight + GameCanvas.lineHeight + rowGapPx), graphics, 14995073, 2626337, 1, 20);
               // The rank badge goes one text line below the name. Rank is flags[20] - 1, so a
               // flag of 1 selects badge frame 0.
               paintOrderBar(graphics, panelX + spacing, panelY + titleHeight + top + row * (rowHeight + GameCanvas.lineHeight + rowGapPx) + GameCanvas.lineHeight, unit.flags[20] - 1);
               int full = 0;
               // A slot whose progress has reached progressTarget is passed as full, so
               // paintStatBar drops any boost and hides the moving tip for it.
               if (game.slotProgress[index] >= game.progressTarget) {
                  full = 1;
               }
               // Percent uses integer division: experience 30 of 120 gives 25. experience[1] must
               // be nonzero. A positive growDelay asks for the boosted style.
               paintStatBar(graphics, panelX + spacing + 7 + barOffset, panelY + titleHeight + top + row * (rowHeight + GameCanvas.lineHeight + rowGapPx) + GameCanvas.lineHeight + 10, unit.experience[0] * 100 / unit.experience[1], unit.growDelay > 0 ? 1 : 0, full);
               row++;
            }
         }
         // The up arrow appears only once the list has scrolled. The down arrow compares
         // cursorByte plus the visible rows against entryList's size.
         if (cursorByte > 0) {
            screen.drawArrow(graphics, GameCanvas.screenWidth / 2, panelY + titleHeight + 2, 0);
         }
         if (cursorByte + this.visibleRows < entryList.size()) {
            screen.drawArrow(graphics, GameCanvas.screenWidth / 2, panelY + panelHeight - screen.bottomBarHeight - 2, 1);
         }
      } else {
         // Level-up pages are numbered from 0, so mode 1 shows page 0.
         screen.drawLevelUp(graphics, mode - 1);
      }
      screen.drawFrame(graphics, 0, 0, panelX, panelY, panelWidth, panelHeight);
   }

   /**
    * Draws a 35-pixel bar with its percent number to the right. full overrides boosted: a full bar
    * drops the boost. A boosted bar that is not full is shown at 100 percent with no tip. Example:
    * percent 40 gives fill = 35*40/100 = 14 pixels.
    */
   private void paintStatBar(Graphics graphics, int x, int y, int percent, int boosted, int full) {
      if (full == 1) {
         boosted = 0;
      }
      if (boosted == 1) {
         full = 1;
         percent = 100;
      }
      int fill = 35 * percent / 100;
      // The clip holds left, top, right and bottom edges, so the fill sprites show only their
      // first fill pixels.
      short[] clip = {(short) x, (short) y, (short) (x + fill), (short) (y + 5)};
      screen.drawSprites(graphics, screen.spriteList, x, y, 4, 53, null);
      // Boosted bars use fill frames 49 and 50 in place of 47 and 48.
      screen.drawSprites(graphics, screen.spriteList, x, y, 4, 47 + boosted * 2, clip);
      screen.drawSprites(graphics, screen.spriteList, x, y, 4, 48 + boosted * 2, clip);
      if (full == 0) {
         // The tip sits at the fill edge and flips between frames 51 and 52 every two animation
         // ticks.
         screen.drawSprites(graphics, screen.spriteList, x + fill - 1, y, 4, 51 + screen.animTick / 2 % 2, null);
      }
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 5, percent, x + 50 + 15 - 3, y, 8, 1, 0, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 5, 11, x + 50 + 15 - 3, y, 8, 0, 0, null);
   }

   /**
    * Shows statusLine in a scrolling text box inside the panel, below the top padding and above
    * the bottom bar.
    */
   void paintSidebar(Graphics graphics) {
      byte pad = padding;
      screen.textRenderer.drawSlider(graphics, 0, 0, 0, panelX, panelY, panelWidth, panelHeight - screen.bottomBarHeight, null, false);
      // This clip is x, y, width, height, because paintTextBox passes it straight to setClip.
      short[] clip = {(short) panelX, (short) (panelY + pad), (short) panelWidth, (short) (panelHeight - pad - screen.bottomBarHeight)};
      // Visible line count. Example: panelHeight 200, padding 4, bottomBarHeight 20 and lineHeight
      // 16 give (200-8-20-6)/16 = 10 lines.
      int lines = (panelHeight - pad * 2 - screen.bottomBarHeight - 6) / GameCanvas.lineHeight;
      String checkedList = statusLine;
      paintTextBox(graphics, checkedList, panelX + spacing, panelY + pad, panelWidth - 2 * spacing - 6, panelHeight - pad - screen.bottomBarHeight, 3, false, lines, clip, false);
      screen.drawFrame(graphics, 0, 0, panelX, panelY, panelWidth, panelHeight);
   }

   /**
    * Paints the battle view in layers. First the top bar and status entries, then the body chosen
    * by game.screenMode, then the overlays: target markers, title banner, message label, intro
    * sprite, hint and message text. Later layers are drawn over earlier ones.
    */
   protected void paintMain(Graphics graphics, int tick) {
      short[] clip = new short[4];
      clip[0] = 0;
      clip[1] = 0;
      clip[2] = GameCanvas.screenWidth;
      // This strip covers the full screen width and the top bar height plus one pixel.
      clip[3] = (short) (BattleScreen.topHeight + 1);
      if (!game.hideTop) {
         paintTitleBar(graphics, GameCanvas.lineHeight + 2, clip);
         paintEntries(graphics);
         // A non-empty statusText gets a centred pill just below the top bar, 24 pixels wider than
         // the text.
         if (!statusText.equals("")) {
            screen.textRenderer.fillPanel(graphics, GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(statusText) / 2 - 12, BattleScreen.topHeight + 3, GameCanvas.font.stringWidth(statusText) + 24, GameCanvas.lineHeight + 3, 9, 0, 0);
            UiRenderer.drawTextShadow(statusText, GameCanvas.screenWidth / 2, BattleScreen.topHeight + 5, graphics, 14995073, 2626337, 1, 17);
         }
      }
      // Restores the full-screen clip, since earlier helpers may leave a narrower clip set.
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Every frame starts from 44 and the cases below overwrite it, so a value set by an earlier
      // screenMode does not carry over.
      screen.menuMode = 44;
      switch (game.screenMode) {
         case -1:
            if (game.screenMode == 11) {
               screen.menuMode = 38;
            } else if (game.screenMode == 12) {
               screen.menuMode = 35;
            }
            // After case 0 has submitted the turn and set screenMode to -1, only the effects and
            // the HUD keep drawing.
            game.drawEffects(graphics, null, 0);
            paintHud(graphics);
            break;
         case 0:
            // Nothing in this case changes state while the intro plays. Only the effects and the
            // HUD draw.
            if (!game.introActive) {
               // && binds tighter than ||, so this reads (turn not started and turnIndex is 0) or
               // turnPending. Either way the active unit's action is submitted automatically, and
               // screenMode becomes -1.
               if (!game.turnStarted && game.turnIndex == 0 || game.turnPending) {
                  game.screenMode = -1;
                  PlayerData unit = screen.menuScreen.getUnit(game.activeUnit, game.itemDatabase);
                  // The unit's slot is set to -11 before it is encoded, and the same value is
                  // passed to submit.
                  unit.slot = -11;
                  byte[] action = unit.encode(unit);
                  unit.submit(unit.slot, -1, action, false);
                  statusText = game.texts[28];
                  game.turnBegun = true;
                  game.turnStarted = true;
                  game.turnPending = false;
                  // This break skips the shared effects and HUD drawing at the bottom of case 0
                  // for this one frame.
                  break;
               }
               paintCursor(graphics, targetSide);
               // targetSide is 0 on entry and goes above 0 on its first increment. The cursor
               // therefore shows for a single frame, then the mode changes to 2 and the counter
               // goes back to 0. paintBattleList also uses targetSide, as its stat selector.
               targetSide++;
               if (targetSide > 0) {
                  statusText = "";
                  refreshMenu(-1);
                  targetSide = 0;
                  game.battleState = 0;
                  game.actionKind = 0;
                  // Mode 2 is command selection. paintHud draws the 2x3 action grid only in this
                  // mode.
                  game.screenMode = 2;
               }
            }
            game.drawEffects(graphics, null, 0);
            paintHud(graphics);
            break;
         case 2:
            // In command selection the active unit's cursor and all living party health bars (from
            // paintMarkers) stay visible.
            screen.menuMode = 34;
            paintCursor(graphics, 5);
            game.drawEffects(graphics, null, 0);
            paintHud(graphics);
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 11:
         case 12:
         case 13:
         case 14:
            // While the game is busy, only the HUD draws. The early return also skips the markers,
            // banner, hint and message overlays for this frame.
            if (game.busy) {
               paintHud(graphics);
               return;
            }
            // hideTop hides the HUD as well as the top bar here, but the info panel still paints.
            if (!game.hideTop) {
               paintHud(graphics);
            }
            paintInfo(graphics);
            break;
         // Modes 8 and 9 differ only in the menuMode they set. Both draw the two full-screen frame
         // layers, index 1 first and then 0.
         case 8:
            screen.menuMode = 35;
            paintHud(graphics);
            screen.drawFrame(graphics, 1, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            screen.drawFrame(graphics, 0, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            break;
         case 9:
            screen.menuMode = 38;
            paintHud(graphics);
            screen.drawFrame(graphics, 1, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            screen.drawFrame(graphics, 0, 0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            break;
         case 10:
            // paintMenu sets menuMode to 2 and chooses the sidebar or the list by step.
            paintMenu(graphics);
            break;
         case 15:
            screen.menuMode = 2;
            paintHud(graphics);
            paintDetail(graphics);
            break;
         default:
            break;
      }
      // Markers are drawn after the body so target arrows and health bars sit above the panels.
      paintMarkers(graphics);
      if (flashActive) {
         flashCounter++;
         int scale = 100;
         // The banner grows 25, 50 and 75 percent on counters 1 to 3 and is full width from 4. The
         // text appears only at full width. The clear test comes after drawing, so counter 13
         // still draws: 13 frames in all, 10 of them with text.
         if (flashCounter < 4) {
            scale = flashCounter * 25;
         }
         // The banner stays centred as it grows. Example: flashWidth 100 at 50 percent is 50
         // pixels wide, starting 25 pixels left of centre.
         screen.textRenderer.fillPanel(graphics, GameCanvas.screenWidth / 2 - flashWidth * scale / 100 / 2, BattleScreen.topHeight * 2, flashWidth * scale / 100, GameCanvas.lineHeight + 8, 1, 0, 2);
         if (scale == 100) {
            UiRenderer.drawTextShadow(this.titleText, GameCanvas.screenWidth / 2, BattleScreen.topHeight * 2 + 5, graphics, 16545536, 2626337, 1, 17);
         }
         if (flashCounter > 12) {
            flashCounter = 0;
            flashActive = false;
            this.titleText = "";
         }
      }
      // The message label needs both a pending delay and a queued message. With showMessage off,
      // it appears lower, and only while messageDelay is above 1.
      if (game.messageDelay > 0 && game.messageList.size() > 0) {
         if (game.showMessage) {
            screen.menuScreen.drawLabel(graphics, GameCanvas.screenWidth - screen.sideWidth, GameCanvas.screenHeight / 2 - 70 - GameCanvas.lineHeight, 37, 16711680, null);
         } else if (game.messageDelay > 1) {
            screen.menuScreen.drawLabel(graphics, GameCanvas.screenWidth - screen.sideWidth, BattleScreen.topHeight + 45 - GameCanvas.lineHeight, 37, 16711680, null);
         }
      }
      if (game.introActive) {
         // Math.min holds the frame index at the strip's last frame, so an animFrame past the end
         // keeps showing the final pose.
         game.canvas.drawSprite(graphics, game.canvas.tileSprites[game.slotIds[1][6]][0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 3, Math.min(game.animFrame, game.canvas.tileSprites[game.slotIds[1][6]][0].length - 1), -1, game.viewBounds);
      }
      // The hint is not drawn for screenMode 10 or above, which includes the menu and the detail
      // views.
      if (game.showHint && game.screenMode < 10) {
         // The hint panel is right-aligned: text width plus 24 wide, starting that far from the
         // right edge. The text is centred inside it.
         screen.textRenderer.fillPanel(graphics, GameCanvas.screenWidth - GameCanvas.font.stringWidth(game.texts[156]) - 24, GameCanvas.screenHeight - BattleScreen.bottomHeight - GameCanvas.lineHeight - 30, GameCanvas.font.stringWidth(game.texts[156]) + 24, GameCanvas.lineHeight + 3, 9, 0, 0);
         UiRenderer.drawTextShadow(game.texts[156], GameCanvas.screenWidth - GameCanvas.font.stringWidth(game.texts[156]) / 2 - 12, GameCanvas.screenHeight - BattleScreen.bottomHeight - GameCanvas.lineHeight - 26, graphics, 14995073, 2626337, 1, 17);
      }
      if (!messageText.equals("")) {
         graphics.setColor(6438186);
         // Markup is stripped before drawing, because drawString would otherwise print the colour
         // codes as characters.
         graphics.drawString(screen.textRenderer.stripMarkup(messageText), GameCanvas.screenWidth / 2, BattleScreen.topHeight * 2 + 5, 17);
      }
   }

   /**
    * Step 0 shows an animated sprite in a box above a two-line text. Step 1 shows a framed,
    * scrolling statusLine under a header. The panel frame is drawn last in both cases.
    */
   private void paintDetail(Graphics graphics) {
      int offset = GameCanvas.lineHeight + 3;
      // Both clips are x, y, width, height for setClip. listClip covers the body between title and
      // bottom bar, minus padding on each side.
      short[] listClip = {(short) panelX, (short) (panelY + titleHeight + padding), (short) panelWidth, (short) (panelHeight - titleHeight - screen.bottomBarHeight - padding * 2)};
      short[] textClip = new short[4];
      textClip[0] = (short) (GameCanvas.screenWidth / 2 - panelWidth / 2);
      // The text sits 34 pixels below the top of the sprite box, leaving room for the sprite drawn
      // 20 pixels into the box.
      textClip[1] = (short) (panelY + titleHeight + offset + 6 + 28);
      textClip[2] = (short) panelWidth;
      textClip[3] = (short) (GameCanvas.lineHeight * 2 + 4);
      screen.textRenderer.drawSlider(graphics, 0, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
      if (step == 0) {
         screen.textRenderer.fillPanel(graphics, GameCanvas.screenWidth / 2 - panelWidth / 2, panelY + titleHeight + offset, panelWidth, GameCanvas.lineHeight * 4 + 8, 1, 0, 2);
         game.canvas.drawSprite(graphics, game.canvas.tileSprites[game.slotIds[1][6]][7], GameCanvas.screenWidth / 2, panelY + titleHeight + offset + 20, screen.animTick / 2, -1, null);
         paintTextBox(graphics, game.texts[119], GameCanvas.screenWidth / 2 - panelWidth / 2 + 4, panelY + titleHeight + offset + 6 + 28, panelWidth - 2 * spacing, GameCanvas.lineHeight * 2 + 8, 0, false, 2, textClip, false);
      } else if (step == 1) {
         screen.textRenderer.drawFrame(graphics, panelX + spacing, panelY + titleHeight + padding, panelWidth - spacing * 2, panelHeight - titleHeight - offset - screen.bottomBarHeight - padding * 2, 0);
         UiRenderer.drawTextShadow(game.texts[114], panelX + spacing, panelY + 2, graphics, 16545536, 2626337, 1, 20);
         // Line count for the status list. Example: panelHeight 200, titleHeight 20,
         // bottomBarHeight 20, padding 4 and lineHeight 16 give 146/16 = 9 lines.
         int lines = (panelHeight - titleHeight - screen.bottomBarHeight - padding * 2 - 6) / GameCanvas.lineHeight;
         String checkedList = statusLine;
         paintTextBox(graphics, checkedList, panelX + spacing, panelY + titleHeight + padding, panelWidth - 2 * spacing - 6, panelHeight - titleHeight - screen.bottomBarHeight - padding * 2, 3, false, lines, listClip, false);
      }
      screen.drawFrame(graphics, 0, 0, panelX, panelY, panelWidth, panelHeight);
   }

   /**
    * Each statLines entry is a byte array. [0] picks the column: 0 is the left edge, anything else
    * the right edge. [1] picks the style. [2] is a text key. Both columns share one y counter, so
    * each entry takes its own row wherever it is placed.
    */
   private void paintEntries(Graphics graphics) {
      if (statLines.size() == 0) {
         return;
      }
      int y = BattleScreen.topHeight + 3;
      int width = 70;
      String[] text = {""};
      for (int index = 0; index < statLines.size(); index++) {
         byte[] entry = (byte[]) statLines.elementAt(index);
         int x;
         if (entry[0] == 0) {
            x = 2;
            // Left-column labels come from field 9 of the texts2 row keyed by entry[2].
            GameCanvas.lookupField(game.canvas.texts2, entry[2], 9, 0, text, false);
         } else {
            // Right-column labels are texts[106 + entry[2]], so a key of 4 maps to texts[110].
            text[0] = game.texts[110 + entry[2] - 4];
            x = GameCanvas.screenWidth - width - 2;
         }
         // Style 0 draws only the icon, style 2 only the labelled background, and any other
         // nonzero style draws both.
         if (entry[1] != 0) {
            screen.drawSprites(graphics, screen.spriteList, x, y, 4, 2, null);
            UiRenderer.drawTextShadow(text[0], x + width / 2 - 4, y - 2, graphics, 14995073, 2626337, 1, 17);
         }
         if (entry[1] != 2) {
            game.canvas.drawSprite(graphics, game.canvas.tileSprites[game.slotIds[1][4]][21 + entry[1]], x, y, animFrame, -1, null);
         }
         y += GameCanvas.lineHeight + 2;
      }
   }

   private void paintTitleBar(Graphics graphics, int height, short[] clip) {
      // The strip runs from x = -5 to 10 pixels past the screen width, so the panel's side edges
      // fall off screen.
      screen.textRenderer.fillPanel(graphics, -5, 0, GameCanvas.screenWidth + 10, height, -1, 14731400, 4);
   }

   /**
    * submitKind 1 marks the enemy at tileSlot on enemyBoard, 2 every enemy with counts[0] above 0,
    * 3 the party unit at tileSlot, and 4 every living party unit. Enemy markers sit 40 pixels
    * right of the tile, party markers 40 pixels left, and both sit 30 pixels up. Each position is
    * shifted by camera[6] and camera[7].
    */
   private void paintMarkers(Graphics graphics) {
      if (submitKind > 0) {
         switch (submitKind) {
            case 1: {
               PlayerData unit = (PlayerData) game.enemyBoard.entries.elementAt(tileSlot);
               screen.drawSprites(graphics, screen.mapSprite, game.tilePos[unit.ids[12]][0] + 40 + game.camera[6], game.tilePos[unit.ids[12]][1] - 30 + game.camera[7], screen.animTick / 2, -1, null);
               break;
            }
            case 2:
               for (int index = 0; index < game.enemies.entries.size(); index++) {
                  PlayerData unit = (PlayerData) game.enemies.entries.elementAt(index);
                  if (unit.counts[0] > 0) {
                     screen.drawSprites(graphics, screen.mapSprite, game.tilePos[unit.ids[12]][0] + 40 + game.camera[6], game.tilePos[unit.ids[12]][1] - 30 + game.camera[7], screen.animTick / 2, -1, null);
                  }
               }
               break;
            case 3: {
               PlayerData unit = (PlayerData) game.partyUnits.elementAt(tileSlot);
               screen.drawSprites(graphics, screen.sideSprite, game.tilePos[unit.ids[12]][0] - 40 + game.camera[6], game.tilePos[unit.ids[12]][1] - 30 + game.camera[7], screen.animTick / 2, -1, null);
               break;
            }
            case 4:
               for (int index = 0; index < game.partyUnits.size(); index++) {
                  PlayerData unit = (PlayerData) game.partyUnits.elementAt(index);
                  if (!unit.isDead()) {
                     screen.drawSprites(graphics, screen.sideSprite, game.tilePos[unit.ids[12]][0] - 40 + game.camera[6], game.tilePos[unit.ids[12]][1] - 30 + game.camera[7], screen.animTick / 2, -1, null);
                  }
               }
               break;
            default:
               break;
         }
         // When an enemy is being targeted, every enemy with counts[0] above 0 also gets a
         // 40-pixel bar, centred and placed height+8 pixels above its position.
         if (submitKind == 1 || submitKind == 2) {
            for (int index = 0; index < game.enemies.entries.size(); index++) {
               PlayerData unit = (PlayerData) game.enemies.entries.elementAt(index);
               if (unit.counts[0] > 0) {
                  unit.drawHealthBar(graphics, unit.values[0] + game.camera[6] - 20, unit.values[1] + game.camera[7] - unit.height - 8, 40, unit.counts[0], unit.counts[2], 16711680);
               }
            }
         }
      }
      // Party health bars show during command selection and in modes 8 and 9, whatever submitKind
      // is.
      if (game.screenMode == 2 || game.screenMode == 8 || game.screenMode == 9) {
         for (int index = 0; index < game.partyUnits.size(); index++) {
            PlayerData unit = (PlayerData) game.partyUnits.elementAt(index);
            if (!unit.isDead()) {
               unit.drawHealthBar(graphics, unit.values[0] + game.camera[6] - 20, unit.values[1] + game.camera[7] - unit.height - 8, 40, unit.counts[0], unit.counts[2], 16711680);
            }
         }
      }
   }

   private void paintMenu(Graphics graphics) {
      screen.menuMode = 2;
      paintHud(graphics);
      // Step 0 shows the status sidebar. Any other step shows the roster list.
      if (step == 0) {
         paintSidebar(graphics);
      } else {
         paintList(graphics);
      }
   }

   private void paintCursor(Graphics graphics, int frame) {
      // A negative activeUnit means there is no unit to point at.
      if (game.activeUnit < 0) {
         return;
      }
      PlayerData unit = screen.menuScreen.getUnit(game.activeUnit, game.itemDatabase);
      // The arrow hangs 10 pixels above the unit's head. It bobs through 5 pixel offsets, changing
      // every two animation ticks.
      screen.drawSprites(graphics, screen.spriteList, game.tilePos[game.activeUnit][0] + game.camera[6], game.tilePos[game.activeUnit][1] + game.camera[7] - unit.height + screen.animTick / 2 % 5 - 10, 4, 39, null);
   }

   /**
    * Paints the body for screenMode 3 (item info), 4 and 5 (tabbed icon menu), 6 (tabbed list), 11
    * to 13 (list with description) and 14 (result panel). Every mode then gets the footer and two
    * frame layers.
    */
   protected void paintInfo(Graphics graphics) {
      int left = panelX;
      int listKind = 2;
      // clip holds left, top, right and bottom edges, because paintColumn turns it into width and
      // height by subtraction. textClip is x, y, width, height for setClip.
      short[] clip = {(short) panelX, (short) panelY, (short) (left + panelWidth), (short) (panelY + panelHeight)};
      short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
      // Example: a footerLine of 40 with lineHeight 16 gives (40-6)/16 = 2 description lines.
      int lines = (screen.footerLine - 6) / GameCanvas.lineHeight;
      if (game.screenMode == 3) {
         paintItemInfo(graphics, screen.menuScreen.getUnit(game.activeUnit, game.itemDatabase), clip, textClip);
      } else if (game.screenMode != 4 && game.screenMode != 5) {
         if (game.screenMode == 6) {
            screen.textRenderer.drawSlider(graphics, 1, titleHeight, titleHeight, panelX, panelY, panelWidth, panelHeight - titleHeight * 2 - screen.bottomBarHeight, clip, false);
            // screenMode 6 gives tab 2, matching 4 and 5 giving tabs 0 and 1 below.
            subMode = (byte) (game.screenMode - 4);
            paintTabs(graphics, 0, panelX + 1, panelY + titleHeight, (panelWidth - 3) / 3, titleHeight, subMode);
            PlayerData unit = screen.menuScreen.getUnit(game.activeUnit, game.itemDatabase);
            screen.drawTitle(graphics, 0, 50 + unit.flags[20], 0, panelX + panelWidth / 2, panelY);
            // Step 0 lists texts3 names with a value column (style 3). Other steps list menuTexts
            // names with style 10, which matches no value branch in paintColumn, so no value
            // column is drawn.
            paintColumn(graphics, items, step == 0 ? listKind : 6, visibleRows, step == 0 ? 3 : 10, panelX + spacing, panelY + titleHeight * 2 + padding, panelWidth - spacing * 2 - 5, panelHeight - titleHeight * 2 - screen.bottomBarHeight - screen.footerLine - padding * 2, padding, padding, clip);
            if (step == 0) {
               String[] text = {""};
               // The description is field 8 of the texts3 row for the selected item's first byte.
               GameCanvas.lookupField(game.canvas.texts3, ((byte[]) items.elementAt(index))[0], 8, 0, text, false);
               paintTextBox(graphics, text[0], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, lines, textClip, false);
            }
         } else if (game.screenMode != 11 && game.screenMode != 12 && game.screenMode != 13) {
            if (game.screenMode == 14) {
               screen.textRenderer.drawSlider(graphics, -2, 0, 0, panelX, panelY, panelWidth, panelHeight, clip, false);
               game.drawResultPanel(graphics, ((byte[]) items.elementAt(index))[0], ((byte[]) items.elementAt(index))[3], panelX, panelY, panelWidth, panelHeight);
            }
         } else {
            screen.textRenderer.drawSlider(graphics, 1, footerHeight, 0, panelX, panelY, panelWidth, panelHeight - footerHeight - screen.bottomBarHeight, clip, false);
            // For modes 11 and 12 this gives title 6 or 7 and icon 0 or 1. Mode 13 replaces both
            // from selectedTileId: 0 gives 36 and 63, and n gives 17+n.
            int titleId = game.screenMode - 5;
            int iconId = game.screenMode - 11;
            if (game.screenMode == 13) {
               if (selectedTileId == 0) {
                  titleId = 36;
                  iconId = 63;
               } else {
                  titleId = 18 + selectedTileId - 1;
                  iconId = 18 + selectedTileId - 1;
               }
            }
            screen.drawTitle(graphics, 1, titleId, iconId, panelX + 5, panelY);
            // Modes 11 and 12 list texts3 names (kind 2). Mode 13 lists texts2 names with grade
            // stars (kind 0).
            paintColumn(graphics, entryList, game.screenMode <= 12 ? listKind : 0, visibleRows, 2, panelX + spacing, panelY + footerHeight + padding, panelWidth - spacing * 2 - 5, panelHeight - footerHeight - screen.bottomBarHeight - screen.footerLine - padding * 2, padding, padding, clip);
            if (entryList.size() > 0) {
               String[] text = {""};
               if (game.screenMode == 13) {
                  // Mode 13 builds the summary from the selected entry's id (byte 0) and bonus
                  // (byte 3).
                  text[0] = buildSummaryText(((byte[]) items.elementAt(index))[0], ((byte[]) items.elementAt(index))[3]);
               } else {
                  GameCanvas.lookupField(game.canvas.texts3, ((byte[]) items.elementAt(index))[0], 8, 0, text, false);
               }
               paintTextBox(graphics, text[0], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, lines, textClip, false);
            } else {
               // An empty list shows texts[105] in the footer area in place of a description.
               UiRenderer.drawTextShadow(game.texts[105], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 4, graphics, 14995073, 2626337, 1, 20);
            }
         }
      } else {
         // screenMode 4 and 5 share this layout. Tab and icon style are screenMode - 4, and only
         // mode 5 adds the fixed texts[77] hint.
         screen.menuMode = 37;
         screen.textRenderer.drawSlider(graphics, 1, titleHeight, titleHeight, panelX, panelY, panelWidth, panelHeight - titleHeight * 2 - screen.bottomBarHeight, clip, false);
         subMode = (byte) (game.screenMode - 4);
         paintTabs(graphics, 0, panelX + 1, panelY + titleHeight, (panelWidth - 3) / 3, titleHeight, subMode);
         PlayerData unit = screen.menuScreen.getUnit(game.activeUnit, game.itemDatabase);
         screen.drawTitle(graphics, 0, 50 + unit.flags[20], 0, panelX + panelWidth / 2, panelY);
         paintIconMenu(graphics, game.screenMode - 4, panelX + spacing, panelY + titleHeight * 2 + padding, panelWidth - 2 * spacing, panelHeight - titleHeight * 2 - screen.bottomBarHeight - screen.footerLine - 2 * padding, index);
         if (game.screenMode == 5) {
            paintTextBox(graphics, game.texts[77], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, lines, textClip, false);
         }
      }
      paintFooter(graphics, panelX + panelWidth / 2, panelY + panelHeight);
      entryCount = 0;
      screen.drawFrame(graphics, 1, 1, panelX, panelY, panelWidth, panelHeight);
      screen.drawFrame(graphics, 0, 0, panelX, panelY, panelWidth, panelHeight);
   }

   /**
    * Lists entryList as texts2 names with grade stars and costs (kind 4, value style 1), titled by
    * the unit's rank. If the list is empty it prints texts[102] and returns before reading the
    * selected item.
    */
   private void paintItemInfo(Graphics graphics, PlayerData unit, short[] clip, short[] textClip) {
      int lines = (screen.footerLine - 6) / GameCanvas.lineHeight;
      screen.textRenderer.drawSlider(graphics, 1, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, clip, false);
      screen.drawTitle(graphics, 0, 50 + unit.flags[20], 0, panelX + panelWidth / 2, panelY);
      int listHeight = panelHeight - titleHeight - screen.bottomBarHeight - screen.footerLine - padding * 2;
      // Rows are one text line plus 3 pixels. Example: a 120-pixel list with lineHeight 16 gives
      // 120/19 = 6 rows.
      visibleRows = (short) (listHeight / (GameCanvas.lineHeight + 3));
      paintColumn(graphics, entryList, 4, visibleRows, 1, panelX + spacing, panelY + titleHeight + padding, panelWidth - spacing * 2 - 5, panelHeight - titleHeight - screen.bottomBarHeight - screen.footerLine - padding * 2, padding, padding, clip);
      if (entryList.size() == 0) {
         paintTextBox(graphics, game.texts[102], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, lines, textClip, false);
         return;
      }
      // Byte 0 of the selected entry is the item id and byte 1 its grade. An id of 0 leaves the
      // footer empty.
      byte itemId = ((byte[]) items.elementAt(index))[0];
      byte grade = ((byte[]) items.elementAt(index))[1];
      if (itemId > 0) {
         paintTextBox(graphics, buildDescription(itemId, game.stats[itemId][0] + 1, grade, false, false), panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, lines, textClip, false);
      }
   }

   /**
    * Builds the multi-line item description: category, then name and info if asked, then level and
    * progress, type and effect. Each line has a coloured heading and ends with two spaces and a
    * line break. Item 58 returns the fixed texts[83] in place of all of this. Item 0 returns an
    * empty string.
    */
   static String buildDescription(int itemId, int level, int grade, boolean withName, boolean withInfo) {
      if (itemId == 0) {
         return "";
      }
      String text = "";
      String[] field = {""};
      if (itemId == 58) {
         return game.texts[83];
      }
      // With a null output array, lookupField's return value is the field itself. Here that is the
      // category number that indexes labels[19 + category].
      int category = GameCanvas.lookupField(screen.texts2, itemId, 2, 0, null, false);
      // The leading string makes every + a string concatenation, so 1 is appended as the digit '1'
      // after colorStart, not added to it. The same prefix starts every heading.
      String result = text + "" + game.colorStart + 1 + game.texts[155] + game.colorEnd + game.labels[19 + category] + "  " + game.lineBreak;
      if (withName) {
         GameCanvas.lookupField(game.canvas.texts2, itemId, 0, 0, field, false);
         result = result + "" + game.colorStart + 1 + game.texts[161] + game.colorEnd + field[0] + game.lineBreak;
      }
      if (withInfo) {
         GameCanvas.lookupField(game.canvas.texts2, itemId, 1, 0, field, false);
         result = result + "" + game.colorStart + 1 + game.texts[162] + game.colorEnd + field[0] + "  " + game.lineBreak;
      }
      // The level line shows level, which callers pass as the stored level plus 1.
      String withPrice = result + "" + game.colorStart + 1 + game.texts[10] + game.colorEnd + buildPriceText(itemId, level) + "  " + game.lineBreak;
      String withType = withPrice + "" + game.colorStart + 1 + game.texts[11] + game.colorEnd + buildTypeText(itemId) + "  " + game.lineBreak;
      return withType + "" + game.colorStart + 1 + game.texts[12] + game.colorEnd + buildEffectText(itemId, grade) + "  " + game.lineBreak;
   }

   /**
    * Builds an equipment stat block from units2 fields. Field 1 is kind, 2 subKind, 3 value, 13
    * bonus, and 4 to 11 are eight stat deltas. An equipId of 0 gives an empty string. If bonusType
    * equals the item's positive bonus, every delta is shown doubled.
    */
   String rollTileStats(int equipId, int bonusType) {
      String text = "";
      if (equipId == 0) {
         return text;
      }
      int kind = GameCanvas.lookupField(game.canvas.units2, equipId, 1, 0, null, false);
      int subKind = GameCanvas.lookupField(game.canvas.units2, equipId, 2, 0, null, false);
      int value = GameCanvas.lookupField(game.canvas.units2, equipId, 3, 0, null, false);
      int bonus = GameCanvas.lookupField(game.canvas.units2, equipId, 13, 0, null, false);
      int multiplier = 1;
      String separator = "    ";
      // Screens narrower than 240 pixels put each item on its own line, by using a line break as
      // the separator.
      if (GameCanvas.screenWidth < 240) {
         separator = "" + game.lineBreak;
      }
      String line;
      if (kind == 0) {
         // Kind 0 takes its type text from texts[138 + subKind]. Other kinds use texts[135 +
         // kind].
         line = text + game.texts[11] + game.colorStart + 2 + game.texts[138 + subKind] + game.colorEnd + separator;
      } else {
         line = text + game.texts[11] + game.colorStart + 2 + game.texts[136 + kind - 1] + game.colorEnd + separator;
      }
      String result = line + game.texts[10] + game.colorStart + 2 + value + game.texts[118] + game.colorEnd + game.lineBreak;
      if (bonus > 0) {
         result = result + game.texts[142] + game.colorStart + 2 + game.labels[52 + bonus - 1] + game.colorEnd + game.lineBreak;
         if (bonusType == bonus) {
            // Only a positive bonus can match, so passing -1 as bonusType leaves deltas undoubled.
            multiplier = 2;
         }
      }
      int shown = 0;
      for (int stat = 0; stat < 8; stat++) {
         int delta = GameCanvas.lookupField(game.canvas.units2, equipId, 4 + stat, 0, null, false);
         if (delta != 0) {
            // two modifiers per line: the second one ends the line
            if (shown % 2 == 0) {
               // Sign and magnitude are printed separately. Example: delta -3 with multiplier 2
               // prints "-6".
               result = result + game.texts[143 + stat] + game.colorStart + 2 + (delta > 0 ? "+" : "-") + Math.abs(delta * multiplier) + game.colorEnd + separator;
            } else {
               result = result + game.texts[143 + stat] + game.colorStart + 2 + (delta > 0 ? "+" : "-") + Math.abs(delta * multiplier) + game.colorEnd + game.lineBreak;
            }
            shown++;
         }
      }
      return result;
   }

   /** A card's power in percent (what buildEffectText shows, what PlayerData.submit hits and heals by). */
   static int effectPercent(int itemId, int grade) {
      // Power is field 5 scaled by 10. Levels 0 to 3 add 10 percent each, and level 4 and above
      // fixes 150 percent. Grade 1 then adds 10 percent and grade 2 adds 25 percent. Example:
      // power 6, level 2, grade 1 gives 60*120/100 = 72, then 72*110/100 = 79, since integer
      // division drops the fraction.
      int power = GameCanvas.lookupField(game.canvas.texts2, itemId, 5, 0, null, false);
      int base = power * 10;
      int damage;
      if (game.stats[itemId][0] < 4) {
         damage = base * (100 + game.stats[itemId][0] * 10) / 100;
      } else {
         damage = base * 150 / 100;
      }
      if (grade == 1) {
         damage = damage * 110 / 100;
      } else if (grade == 2) {
         damage = damage * 125 / 100;
      }
      return damage;
   }

   /**
    * Builds the effect line from texts2 fields 3 (type), 10 (range), 7 (effect) and 15 (bonus),
    * using the percent from effectPercent. Types fall into groups that share a sentence form.
    * Types outside 0 to 15 return an empty string.
    */
   private static String buildEffectText(int itemId, int grade) {
      String text = "";
      int type = GameCanvas.lookupField(game.canvas.texts2, itemId, 3, 0, null, false);
      int range = GameCanvas.lookupField(game.canvas.texts2, itemId, 10, 0, null, false);
      int effect = GameCanvas.lookupField(game.canvas.texts2, itemId, 7, 0, null, false);
      int bonus = GameCanvas.lookupField(game.canvas.texts2, itemId, 15, 0, null, false);
      int damage = effectPercent(itemId, grade);
      switch (type) {
         case 0:
         case 1:
         case 8:
         case 9:
            // Types 0, 1, 8 and 9 use texts[41] and texts[33]. The next group differs in texts[40]
            // and texts[34], and in whether the effect name is coloured.
            text = text + game.texts[39] + game.colorStart + 2 + damage + game.percentSign + game.colorEnd + game.texts[41] + game.texts[42] + "," + game.colorStart + 2 + range + game.colorEnd + game.texts[43] + game.texts[33];
            if (effect > 0) {
               text = text + game.bracketOpen + game.texts[63] + game.texts[39] + game.colorStart + 2 + game.texts[56 + effect - 1] + game.colorEnd + game.bracketClose;
            }
            break;
         case 2:
         case 3:
         case 10:
         case 11:
            text = text + game.texts[39] + game.colorStart + 2 + damage + game.percentSign + game.colorEnd + game.texts[40] + game.texts[42] + "," + game.colorStart + 2 + range + game.colorEnd + game.texts[43] + game.texts[34];
            if (effect > 0) {
               text = text + game.bracketOpen + game.texts[63] + game.texts[39] + game.texts[56 + effect - 1] + game.bracketClose;
            }
            break;
         case 4:
         case 5: {
            // Chance is 20 percent plus 5 per grade: grade 2 gives 30.
            int chance = 20 + grade * 5;
            // Effects 1 to 3 give a fixed phrase without the chance. Effect 4 and above append the
            // chance percent. Effect 0 adds nothing.
            if (effect > 0 && effect < 4) {
               text = text + game.texts[63] + game.texts[39] + game.texts[56 + effect - 1];
               break;
            }
            if (effect >= 4) {
               text = text + game.texts[56 + effect - 1] + chance + game.percentSign;
            }
            break;
         }
         case 6:
         case 7:
            text = text + game.texts[31 + type - 6] + game.texts[35] + game.texts[48];
            break;
         case 12:
            // Type 12 shows 200 plus 10 per grade percent (grade 1 gives 210) and names labels[51
            // + bonus].
            text = game.texts[259] + game.colorStart + 2 + (200 + grade * 10) + game.percentSign + game.colorEnd + "," + game.labels[51 + bonus] + game.texts[8];
            break;
         case 13:
            // Effect 21 maps to texts[261] and each later effect to the next text.
            text = text + game.texts[261 + effect - 21];
            break;
         case 14:
            text = game.texts[258];
            break;
         case 15:
            text = game.texts[260];
            break;
         default:
            break;
      }
      return text;
   }

   /**
    * Lists up to three effect codes (texts2 fields 11 to 13) with the amount from field 14 plus
    * bonus. Codes 1 to 7 use colour 2. Codes above 7 use colour 3 and appear only when bonus is 0
    * or less. An amount of 0 or less gives an empty string. Item 58 returns texts[83], after the
    * lookups have already run.
    */
   static String buildSummaryText(byte itemId, byte bonus) {
      String text = "";
      int[] effects = new int[3];
      effects[0] = GameCanvas.lookupField(game.canvas.texts2, itemId, 11, 0, null, false);
      effects[1] = GameCanvas.lookupField(game.canvas.texts2, itemId, 12, 0, null, false);
      effects[2] = GameCanvas.lookupField(game.canvas.texts2, itemId, 13, 0, null, false);
      int amount = GameCanvas.lookupField(game.canvas.texts2, itemId, 14, 0, null, false);
      if (itemId == 58) {
         return game.texts[83];
      }
      if (amount > 0) {
         // Every listed effect shows the same total. Example: amount 15 and bonus 5 show 20
         // percent on each line.
         int total = amount + bonus;
         text = text + "" + game.colorStart + 1 + game.texts[74] + game.colorEnd + game.lineBreak;
         for (int index = 0; index < effects.length; index++) {
            if (effects[index] > 0 && (effects[index] <= 7 || bonus <= 0)) {
               String line;
               if (effects[index] <= 7) {
                  String color = "" + game.colorStart + 2;
                  line = text + game.texts[64] + game.texts[66 + effects[index]] + color + total + game.percentSign + game.colorEnd;
               } else {
                  String color = "" + game.colorStart + 3;
                  // Codes above 7 index seven places lower, so code 8 uses texts[67].
                  line = text + game.texts[65] + game.texts[66 + effects[index] - 7] + color + total + game.percentSign + game.colorEnd;
               }
               // Codes 5, 6, 12 and 13 end their line without the texts[66] suffix.
               if (effects[index] != 5 && effects[index] != 6 && effects[index] != 12 && effects[index] != 13) {
                  text = line + game.texts[66] + game.lineBreak;
               } else {
                  text = line + game.lineBreak;
               }
            }
         }
      }
      return text;
   }

   /**
    * Shows the level followed by texts[100]. Types other than 14 and 15 also show progress toward
    * the next level in brackets. Example: stats [2, 15] give levelCost(2) = 30 and 15*100/30 = 50
    * percent.
    */
   static String buildPriceText(int itemId, int level) {
      int type = GameCanvas.lookupField(game.canvas.texts2, itemId, 3, 0, null, false);
      if (type != 14 && type != 15) {
         return "" + game.colorStart + 2 + level + game.colorEnd + game.texts[100] + game.bracketOpen + game.colorStart + 2 + game.stats[itemId][1] * 100 / levelCost(game.stats[itemId][0]) + game.percentSign + game.colorEnd + game.bracketClose;
      }
      return "" + game.colorStart + 2 + level + game.colorEnd + game.texts[100];
   }

   /**
    * Joins a first word (texts[31] for even types, texts[32] for odd ones) with a second word from
    * texts[33] to [37]. Types 8 to 11 also add texts[38]. Type 14 reads like 3, 12 like 4 and 15
    * like 5, all without that suffix. Type 13 is texts[36] alone.
    */
   static String buildTypeText(int itemId) {
      String text = "";
      int type = GameCanvas.lookupField(game.canvas.texts2, itemId, 3, 0, null, false);
      switch (type) {
         case 0:
         case 8:
            text = text + game.texts[31] + game.texts[33] + (type == 8 ? game.texts[38] : "");
            break;
         case 1:
         case 9:
            text = text + game.texts[32] + game.texts[33] + (type == 9 ? game.texts[38] : "");
            break;
         case 2:
         case 10:
            text = text + game.texts[31] + game.texts[34] + (type == 10 ? game.texts[38] : "");
            break;
         case 3:
         case 11:
         case 14:
            text = text + game.texts[32] + game.texts[34] + (type == 11 ? game.texts[38] : "");
            break;
         case 4:
         case 12:
            text = text + game.texts[31] + game.texts[37];
            break;
         case 5:
         case 15:
            text = text + game.texts[32] + game.texts[37];
            break;
         case 6:
            text = text + game.texts[31] + game.texts[35];
            break;
         case 7:
            text = text + game.texts[32] + game.texts[35];
            break;
         case 13:
            text = text + game.texts[36];
            break;
         default:
            break;
      }
      return text;
   }

   /**
    * 10 + 20*(level-1)^2: level 1 gives 10, 2 gives 30, 3 gives 90 and 4 gives 190. Level 0 also
    * gives 30, because the square removes the sign.
    */
   static int levelCost(int level) {
      return 10 + (level - 1) * (level - 1) * 20;
   }

   /**
    * Style 0 draws 3 tabs from label 6, style 1 3 tabs from 29, style 2 2 tabs from 0, and style 3
    * 2 tabs from 16. Any other style draws no unselected tabs but still draws the selected one.
    * Tab i starts at x + i*(width+1).
    */
   private void paintTabs(Graphics graphics, int style, int x, int y, int width, int height, int selected) {
      int count = 0;
      int firstLabel = 0;
      if (style == 0) {
         count = 3;
         firstLabel = 6;
      } else if (style == 1) {
         count = 3;
         firstLabel = 29;
      } else if (style == 2) {
         count = 2;
         firstLabel = 0;
      } else if (style == 3) {
         count = 2;
         firstLabel = 16;
      }
      // Unselected tabs are drawn right to left, and the selected tab is drawn last with its own
      // fill so it sits on top. Example: width 50 and selected 2 put it at x+102.
      for (int tab = count - 1; tab >= 0; tab--) {
         if (tab != selected) {
            screen.textRenderer.fillPanel(graphics, x + tab * (width + 1), y, width, height, 0, 0, 3);
            screen.menuScreen.drawLabel(graphics, x + tab * (width + 1) + width / 2, y + 1, firstLabel + tab, 14995073, null);
         }
      }
      screen.textRenderer.fillPanel(graphics, x + selected * (width + 1), y, width, height, -1, 3734783, 3);
      screen.menuScreen.drawLabel(graphics, x + selected * (width + 1) + width / 2, y + 1, firstLabel + selected, 14995073, null);
   }

   /**
    * Draws visibleRows icon buttons from cursorByte with even vertical spacing, plus a cursor icon
    * beside the selected row. Style 0 labels start at 0 and style 2 at 3. Style 1 puts label 63 on
    * row 0 and starts its other rows at 58, shifted down one index.
    */
   void paintIconMenu(Graphics graphics, int style, int x, int y, int width, int height, int selected) {
      short rows = this.visibleRows;
      int labelBase = 0;
      int firstIcon = 63;
      if (style == 0) {
         labelBase = 0;
      } else if (style == 1) {
         labelBase = 58;
      } else if (style == 2) {
         labelBase = 3;
      }
      // The cursor icon goes 23 pixels left of menuX, which is a quarter of the width in from x.
      menuX = x + width / 4;
      menuY = y + 6;
      // dialogX is reused here as the 27-pixel button row height.
      dialogX = 27;
      // Leftover height is split evenly between rows, so rows must be at least 2. Example: height
      // 150 and 4 rows give (150-108)/3 = 14, placing rows at menuY + 0, 41, 82 and 123.
      rowGap = (height - dialogX * rows) / (rows - 1);
      int row = 0;
      for (int index = cursorByte; index < rows + cursorByte; index++) {
         if (index == selected) {
            paintCursorIcon(graphics, menuX - 23, menuY + row * (dialogX + rowGap) + 6);
         }
         int shift = 30;
         screen.drawSprites(graphics, screen.spriteList, x + width - 74 - shift, menuY + row * (dialogX + rowGap) + 5, 4, index == selected ? 1 : 2, null);
         if (style == 1) {
            if (index == 0) {
               screen.menuScreen.drawLabel(graphics, x + width - 74 + 30 - shift, menuY + row * (dialogX + rowGap), firstIcon, 16774054, null);
            } else {
               screen.menuScreen.drawLabel(graphics, x + width - 74 + 30 - shift, menuY + row * (dialogX + rowGap), labelBase + index - 1, 16774054, null);
            }
         } else {
            screen.menuScreen.drawLabel(graphics, x + width - 74 + 30 - shift, menuY + row * (dialogX + rowGap), labelBase + index, 16774054, null);
         }
         row++;
      }
      // The bar appears when entryList has more entries than rows. Its thumb is positioned using
      // this.index and items.size().
      if (entryList.size() > rows) {
         paintScrollBar(graphics, x + width, y + 4, height - 8, this.index, items.size(), rows, 0, null);
      }
   }

   private void paintCursorIcon(Graphics graphics, int x, int y) {
      screen.drawSprites(graphics, screen.sideSprite, x, y, screen.animTick / 2, -1, null);
   }

   /**
    * Hands the frame to the painter for the current menu mode. Every mode then gets the gold
    * footer and two frame layers. Unknown modes draw only those.
    */
   protected void paintMenuPage(Graphics graphics, int tick) {
      short[] clip = null;
      switch (mode) {
         case 0:
            paintMainMenu(graphics);
            break;
         case 1:
            paintSell(graphics, clip);
            break;
         case 2:
            paintUnitList(graphics, clip);
            break;
         case 3:
            paintShop(graphics, clip);
            break;
         case 4:
            // paintOptions must run first, because it sets the box geometry and visibleRows that
            // paintTextList reads.
            paintOptions(0);
            screen.textRenderer.drawSlider(graphics, 0, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
            screen.drawTitle(graphics, 0, 26, 0, panelX + panelWidth / 2, panelY);
            paintTextList(graphics, 6, visibleRows, titleHeight, screen.bottomBarHeight);
            break;
         case 5:
            paintUpgrade(graphics);
            break;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
            paintShopList(graphics, mode, false);
            break;
         case 13:
            screen.textRenderer.drawSlider(graphics, -2, 0, 0, panelX, panelY, panelWidth, panelHeight, clip, false);
            // The selected entry's bytes 0 and 3 go to the result panel.
            game.drawResultPanel(graphics, ((byte[]) items.elementAt(index))[0], ((byte[]) items.elementAt(index))[3], panelX, panelY, panelWidth, panelHeight);
            break;
         case 14:
            paintBattleList(graphics, clip);
            break;
         case 15:
            paintBattleList(graphics, clip);
            game.drawPopups(graphics);
            break;
         case 16:
            paintUnitItems(graphics);
            break;
         case 17:
            paintBattleList(graphics, clip);
            break;
         case 18:
            paintUnitStats(graphics);
            break;
         case 19:
            paintFormation(graphics);
            break;
         case 20:
            paintTextMenu(graphics);
            break;
         case 21:
            paintSkillMenu(graphics);
            break;
         case 22:
            paintCharacterBox(graphics);
            break;
         case 23:
            paintList(graphics);
            break;
         default:
            break;
      }
      paintFooter(graphics, GameCanvas.screenWidth / 2, panelY + panelHeight);
      screen.drawFrame(graphics, 1, 1, panelX, panelY, panelWidth, panelHeight);
      screen.drawFrame(graphics, 0, 0, panelX, panelY, panelWidth, panelHeight);
   }

   /**
    * Plays a pick animation by step. Step 0 shows a centred overlay. Step 1 slides each point out.
    * Step 2 lets the player choose, animating the stored point and showing the others static. Step
    * 3 slides the chosen point to the centre, step 4 holds it there and step 5 shows the result
    * panel.
    */
   private void paintCharacterBox(Graphics graphics) {
      screen.textRenderer.drawSlider(graphics, 1, footerHeight, 0, panelX, panelY, panelWidth, panelHeight - footerHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 0, 28, 0, panelX + panelWidth / 2, panelY);
      short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
      switch (step) {
         case 0:
            screen.drawSprites(graphics, screen.overlayList, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ticks / 3, -1, null);
            break;
         case 1:
            // Sets the tween length to 7. Each point moves from slotPositions[i][2..3] toward
            // [0..1] in proportion ticks/7. Example: ticks 3 moves it 3/7 of the way.
            // slotPositions must be at least as long as animPoints.
            savedOffset = 7;
            for (int index = 0; index < animPoints.length; index++) {
               screen.drawSprites(graphics, screen.overlayList, slotPositions[index][2] + (slotPositions[index][0] - slotPositions[index][2]) * ticks / savedOffset, slotPositions[index][3] + (slotPositions[index][1] - slotPositions[index][3]) * ticks / savedOffset, ticks / 3, -1, null);
            }
            break;
         case 2:
            screen.menuMode = 22;
            for (int index = 0; index < animPoints.length; index++) {
               if (storedId == index) {
                  screen.drawSprites(graphics, screen.overlayList, animPoints[index][0], animPoints[index][1], screen.animTick / 3, -1, null);
               } else {
                  screen.drawSprites(graphics, screen.spriteList, animPoints[index][0], animPoints[index][1], 7, 7, null);
                  screen.drawSprites(graphics, screen.spriteList, animPoints[index][0], animPoints[index][1], 7, 8, null);
               }
            }
            break;
         case 3:
            // Step 3 reuses savedOffset as its tween length, so it depends on step 1 having set it
            // to 7.
            screen.drawSprites(graphics, screen.overlayList, slotPositions[storedId][0] + (GameCanvas.screenWidth / 2 - slotPositions[storedId][0]) * ticks / savedOffset, slotPositions[storedId][1] + (GameCanvas.screenHeight / 2 - slotPositions[storedId][1]) * ticks / savedOffset, screen.animTick / 3, -1, null);
            break;
         case 4:
            screen.drawSprites(graphics, screen.overlayList, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, screen.animTick / 3, -1, null);
            break;
         case 5:
            screen.textRenderer.drawSlider(graphics, -2, 0, 0, panelX, panelY, panelWidth, panelHeight, null, false);
            // The result panel shows storedRow and storedCursor, saved before this step.
            game.drawResultPanel(graphics, storedRow, storedCursor, panelX, panelY, panelWidth, panelHeight);
            break;
         default:
            break;
      }
      if (step == 2) {
         paintTextBox(graphics, game.texts[244], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, 2, textClip, false);
      }
   }

   private void paintTextMenu(Graphics graphics) {
      screen.textRenderer.drawSlider(graphics, 1, footerHeight, 0, panelX, panelY, panelWidth, panelHeight - footerHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 0, 28, 0, panelX + panelWidth / 2, panelY);
      // The options layout reserves the footer line so the list stops above the description.
      paintOptions(screen.footerLine);
      paintTextList(graphics, 5, visibleRows, titleHeight, screen.footerLine + screen.bottomBarHeight);
      short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
      // The description follows the selected row: texts[235 + index].
      paintTextBox(graphics, game.texts[235 + index], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, 2, textClip, false);
   }

   private void paintSkillMenu(Graphics graphics) {
      screen.menuMode = 17;
      screen.textRenderer.drawSlider(graphics, 1, footerHeight, 0, panelX, panelY, panelWidth, panelHeight - footerHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 1, 21, 7, panelX + 5, panelY);
      // The icon list is placed two title heights and two paddings below the panel top, above the
      // footer line.
      paintIconMenu(graphics, 1, panelX + spacing, panelY + titleHeight * 2 + padding * 2, panelWidth - 2 * spacing, panelHeight - titleHeight * 2 - screen.bottomBarHeight - screen.footerLine - 4 * padding, index);
   }

   /**
    * Draws five formation slots, each 30 wide and 35 tall. Slots 1 to 4 sit in a row with gapY =
    * (panelWidth-120)/5 between them. Slot 0 sits above slot 2. Example: panelWidth 220 gives gap
    * 20 and slot x offsets 20, 70, 120 and 170, with slot 0 at 70. The slot in swapIndex uses fill
    * style 8.
    */
   private void paintFormation(Graphics graphics) {
      screen.menuMode = 14;
      slotTop = 20;
      rowSpacing = 30;
      dialogX = 50;
      // This second assignment is the value the slot heights use.
      dialogX = 35;
      gapY = (panelWidth - 120) / 5;
      int column = 0;
      screen.textRenderer.drawSlider(graphics, 0, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - footerHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 0, 35, 0, panelX + panelWidth / 2, panelY);
      screen.drawSprites(graphics, screen.spriteList, panelX + panelWidth - spacing - 70, panelY + titleHeight + padding + 10, 4, 1, null);
      UiRenderer.drawTextShadow(game.texts[170 + storedId], panelX + panelWidth - spacing - 70 + 35, panelY + titleHeight + padding + 6, graphics, 16545536, 2626337, 1, 17);
      screen.textRenderer.fillPanel(graphics, panelX + gapY * 2 + rowSpacing, panelY + titleHeight + padding + slotTop, rowSpacing, dialogX, swapIndex == 0 ? 8 : 7);
      if (game.unitIds[0] > 0) {
         screen.drawSprites(graphics, screen.spriteList, panelX + gapY * 2 + rowSpacing + rowSpacing / 2, panelY + titleHeight + padding + slotTop + dialogX - 8, 9, 5 + game.unitIds[0], null);
      }
      // The blink shows during 3 of every 6 half-ticks.
      if (storedId == 0 && screen.animTick / 2 % 6 > 2) {
         paintSelection(graphics, panelX + gapY * 2 + rowSpacing - 2, panelY + titleHeight + padding + slotTop - 2, rowSpacing + 4, dialogX + 4);
      }
      for (int slot = 1; slot < 5; slot++) {
         // Column 1 (slot 2) sits lower (dialogX) than the others (dialogX / 2), plus a further
         // third of dialogX and slotTop.
         screen.textRenderer.fillPanel(graphics, panelX + gapY + (rowSpacing + gapY) * column, panelY + titleHeight + padding + (column == 1 ? dialogX : dialogX / 2) + dialogX / 3 + slotTop, rowSpacing, dialogX, swapIndex == slot ? 8 : 7);
         if (game.unitIds[slot] > 0) {
            screen.drawSprites(graphics, screen.spriteList, panelX + gapY + (rowSpacing + gapY) * column + rowSpacing / 2, panelY + titleHeight + padding + (column == 1 ? dialogX : dialogX / 2) + dialogX / 3 + slotTop + dialogX - 8, 9, 5 + game.unitIds[slot], null);
         }
         if (storedId == slot && screen.animTick / 2 % 6 > 2) {
            paintSelection(graphics, panelX + gapY + (rowSpacing + gapY) * column - 2, panelY + titleHeight + padding + (column == 1 ? dialogX : dialogX / 2) + dialogX / 3 + slotTop - 2, rowSpacing + 4, dialogX + 4);
         }
         column++;
      }
      // The popup appears only when the stored slot is at or past activeSlots, no swap is pending
      // and the cooldown has run out. The slot exactly at activeSlots shows texts[298], an empty
      // slot shows texts[178], and a unit type u shows title texts[178+u] and body texts[198+u].
      if (storedId >= game.activeSlots && swapIndex == -1 && cooldown <= 0) {
         boxX = panelX + spacing;
         boxWidth = panelWidth - 2 * spacing;
         String title = "";
         String[] lines;
         if (storedId == game.activeSlots) {
            lines = UiRenderer.wrapText(game.texts[298], boxWidth - 20, true, 0, true);
         } else if (game.slotUnits[storedId] == 0) {
            lines = UiRenderer.wrapText(game.texts[178], boxWidth - 20, true, 0, true);
         } else {
            title = game.texts[179 + game.slotUnits[storedId] - 1];
            lines = UiRenderer.wrapText(game.texts[199 + game.slotUnits[storedId] - 1], boxWidth - 20, true, 0, true);
         }
         int titleLines = 0;
         if (!title.equals("")) {
            titleLines = 1;
         }
         // The box is tall enough for the wrapped lines, an optional title line and 16 pixels of
         // padding, and is centred vertically. Example: 3 lines plus a title at lineHeight 16
         // gives 80.
         boxHeight = GameCanvas.lineHeight * (lines.length + titleLines) + 16;
         boxY = GameCanvas.screenHeight / 2 - boxHeight / 2;
         screen.textRenderer.fillPanel(graphics, boxX, boxY, boxWidth, boxHeight, 1, 0, 2);
         int textY = 8;
         if (!title.equals("")) {
            UiRenderer.drawTextShadow(title, GameCanvas.screenWidth / 2, boxY + textY, graphics, 16545536, 2626337, 1, 17);
            textY += GameCanvas.lineHeight;
         }
         TextDrawer.of(game).drawLines(graphics, lines, boxX + 10, boxY + textY, false, false);
      }
   }

   /**
    * Shows one unit's sheet. In step 0 the unit is targets[index], numbered index+1. In later
    * steps it is targetId, numbered storedRow+1. Three tabs sit under the portrait. storedId picks
    * the stat grid (0), equipment slots (1) or item list (other), and the footer shows that tab's
    * description.
    */
   private void paintUnitStats(Graphics graphics) {
      screen.menuMode = 16;
      short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
      short[] noClip = null;
      PlayerData unit;
      int number;
      if (step == 0) {
         unit = screen.menuScreen.getUnitById(((byte[]) targets.elementAt(this.index))[0], game.database);
         number = this.index + 1;
      } else {
         unit = screen.menuScreen.getUnitById(targetId, game.database);
         number = storedRow + 1;
      }
      screen.textRenderer.drawSlider(graphics, 1, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 0, 50 + unit.flags[20], 0, panelX + panelWidth / 2, panelY);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, number, GameCanvas.screenWidth / 2 + 39, panelY + titleHeight - 12, 3, 1, 0, noClip);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 6, 10, GameCanvas.screenWidth / 2 + 39, panelY + titleHeight - 12, 3, 0, 0, noClip);
      // The header reads number / total, with the total taken from the item database's entry
      // count.
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, game.itemDatabase.entries.size(), GameCanvas.screenWidth / 2 + 39 + 6, panelY + titleHeight - 12, 3, 0, 0, noClip);
      screen.drawSprites(graphics, screen.sideSprite, panelX + panelWidth - 15, panelY + 10, screen.animTick / 2, -1, null);
      screen.drawSprites(graphics, screen.mapSprite, panelX + 15, panelY + 10, screen.animTick / 2, -1, null);
      screen.textRenderer.drawFrame(graphics, panelX + 8, panelY + titleHeight + 8, panelWidth - 16, panelHeight - titleHeight - screen.bottomBarHeight - screen.footerLine - 16, 0);
      gapY = 1;
      boxHeight = GameCanvas.lineHeight * 3 + 4;
      // dialogX holds the height left above the stat box. Example: panelHeight 220, title 20,
      // bottom 20, footer 40 and lineHeight 16 give boxHeight 52 and dialogX 69, so gapY =
      // (69-50)/4 = 4 and the box grows to 60.
      dialogX = panelHeight - titleHeight - screen.bottomBarHeight - screen.footerLine - boxHeight - 3 - 16;
      short[] portraitClip = new short[4];
      portraitClip[0] = (short) (panelX + 10);
      portraitClip[1] = (short) (panelY + titleHeight + 8 + 3);
      // The portrait clip holds edges, not sizes: it is 30 wide, and its bottom is set once
      // portraitHeight is known.
      portraitClip[2] = (short) (portraitClip[0] + 30);
      int portraitHeight;
      if (dialogX > 50) {
         gapY = (dialogX - 50) / 4;
         boxHeight += gapY * 2;
         portraitHeight = 50;
      } else {
         portraitHeight = panelHeight - screen.bottomBarHeight - screen.footerLine - 16 - titleHeight - boxHeight - 3;
      }
      menuX = panelX + 14 + GameCanvas.font.stringWidth(game.texts[185]) + 6;
      menuY = panelY + panelHeight - screen.bottomBarHeight - screen.footerLine - 4 - boxHeight - 2;
      portraitClip[3] = (short) (portraitClip[1] + portraitHeight);
      graphics.setColor(16777215);
      graphics.drawRect(menuX, menuY, panelWidth - 16 - 12 - GameCanvas.font.stringWidth(game.texts[185]), boxHeight - 2);
      if (step > 0) {
         for (int line = 0; line < 2; line++) {
            // Row separator lines appear once past step 0. In step 3 they end 5 pixels short of
            // the box's right side, otherwise 15.
            graphics.drawLine(menuX + 5, menuY + (GameCanvas.lineHeight + gapY) * (line + 1), menuX + (panelWidth - 16 - 12 - GameCanvas.font.stringWidth(game.texts[185])) - (step == 3 ? 5 : 15), menuY + (GameCanvas.lineHeight + gapY) * (line + 1));
         }
      }
      for (int tab = 0; tab < 3; tab++) {
         int color;
         if (tab == storedId) {
            color = 16545536;
         } else {
            color = 14995073;
         }
         UiRenderer.drawTextShadow(game.texts[185 + tab], panelX + 14, menuY + 2 + (GameCanvas.lineHeight + gapY) * tab, graphics, color, 2626337, 1, 20);
         // && binds before ||: the selected tab is framed while blinking in step 0, and steadily
         // from step 3 on.
         if (tab == storedId && (step == 0 && screen.animTick / 2 % 6 > 2 || step > 2)) {
            paintSelection(graphics, panelX + 14 - 2, menuY + (GameCanvas.lineHeight + gapY) * tab, GameCanvas.font.stringWidth(game.texts[185]) + 3, GameCanvas.lineHeight - 1);
         }
      }
      int labelWidth = GameCanvas.font.stringWidth(game.texts[205]);
      int indent = 10;
      UiRenderer.drawTextShadow(game.texts[205], panelX + 10 + 30 + 3 + indent, panelY + titleHeight + 8 + 1, graphics, 14995073, 2626337, 1, 20);
      // The first pair shows counts[0] over counts[2] and the second counts[1] over counts[3],
      // using the same current/max layout as paintStatPair.
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, unit.counts[0], panelX + 10 + 30 + 3 + labelWidth + 3 + 6 * 5 + indent, panelY + titleHeight + 8 + 1 + (GameCanvas.lineHeight - 15), 1, 1, 0, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 6, 10, panelX + 10 + 30 + 3 + labelWidth + 3 + 6 * 5 + indent, panelY + titleHeight + 8 + 1 + (GameCanvas.lineHeight - 15), 1, 0, 0, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, unit.counts[2], panelX + 10 + 30 + 3 + labelWidth + 3 + 6 * 5 + 6 + indent, panelY + titleHeight + 8 + 1 + (GameCanvas.lineHeight - 15), 1, 0, 0, null);
      UiRenderer.drawTextShadow(game.texts[206], panelX + 10 + 30 + 3 + indent, panelY + titleHeight + 8 + 1 + GameCanvas.lineHeight + gapY * 2, graphics, 14995073, 2626337, 1, 20);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, unit.counts[1], panelX + 10 + 30 + 3 + labelWidth + 3 + 6 * 5 + indent, panelY + titleHeight + 8 + 1 + (GameCanvas.lineHeight - 15) + GameCanvas.lineHeight + gapY * 2, 2, 1, 0, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 6, 10, panelX + 10 + 30 + 3 + labelWidth + 3 + 6 * 5 + indent, panelY + titleHeight + 8 + 1 + (GameCanvas.lineHeight - 15) + GameCanvas.lineHeight + gapY * 2, 2, 0, 0, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, unit.counts[3], panelX + 10 + 30 + 3 + labelWidth + 3 + 6 * 5 + 6 + indent, panelY + titleHeight + 8 + 1 + (GameCanvas.lineHeight - 15) + GameCanvas.lineHeight + gapY * 2, 2, 0, 0, null);
      String[] text = {""};
      if (storedId == 0) {
         int statIndex = 0;
         // The stat grid has two columns, each half the box interior minus 6 pixels.
         rowGap = (panelWidth - 16 - 12 - GameCanvas.font.stringWidth(game.texts[185])) / 2 - 6;
         // savedOffset doubles as the selected stat here: it picks texts[218 + savedOffset] and
         // the cell that gets a frame once past step 0.
         text[0] = game.texts[218 + savedOffset];
         for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 2; col++) {
               if (savedOffset == statIndex && step > 0) {
                  screen.textRenderer.drawFrame(graphics, menuX + 3 + col * rowGap, menuY + 3 + (GameCanvas.lineHeight + gapY) * row - 1, rowGap, 16, 5);
               }
               screen.drawSprites(graphics, screen.spriteList, menuX + 6 + col * rowGap, menuY + 2 + (GameCanvas.lineHeight + gapY) * row, 5, 3 + statIndex, null);
               screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 5, unit.ids[4 + statIndex], menuX + 6 + col * rowGap + 28, menuY + 2 + (GameCanvas.lineHeight + gapY) * row + 4, 8, 0, 0, null);
               statIndex++;
            }
         }
      } else if (storedId == 1) {
         rowGap = (boxHeight - 30) / 4;
         // Equipment text passes the unit's rank flag as bonusType, so a gear bonus that matches
         // it shows doubled deltas.
         text[0] = rollTileStats(unit.flags[14 + choiceIndex], unit.flags[20]);
         for (int slot = 0; slot < 3; slot++) {
            if (slot == choiceIndex && step > 0) {
               screen.textRenderer.drawFrame(graphics, menuX + 5, menuY + 2 + (GameCanvas.lineHeight + gapY) * slot, panelWidth - 16 - 12 - GameCanvas.font.stringWidth(game.texts[185]) - 20, GameCanvas.lineHeight - 2, 5);
            }
            screen.drawSprites(graphics, screen.spriteList, menuX + 6, menuY + 2 + (GameCanvas.lineHeight + gapY) * slot + 3, 5, slot, null);
            // An empty equipment flag shows the placeholder texts[16] in place of a units2 name.
            if (unit.flags[14 + slot] == 0) {
               UiRenderer.drawTextShadow(game.texts[16], menuX + 6 + 10 + 6, menuY + 2 + (GameCanvas.lineHeight + gapY) * slot, graphics, 14995073, 2626337, 1, 20);
            } else {
               String[] name = {""};
               GameCanvas.lookupField(game.canvas.units2, unit.flags[14 + slot], 0, 0, name, false);
               UiRenderer.drawTextShadow(name[0], menuX + 6 + 10 + 6, menuY + 2 + (GameCanvas.lineHeight + gapY) * slot, graphics, 14995073, 2626337, 1, 20);
            }
         }
      } else {
         // The item tab always shows 3 rows, overwriting the shared visibleRows.
         visibleRows = 3;
         int row = 0;
         for (int index = cursorByte; index < cursorByte + visibleRows && index < entryList.size(); index++) {
            byte[] entry = (byte[]) entryList.elementAt(index);
            if (index == this.index && step > 0) {
               screen.textRenderer.drawFrame(graphics, menuX + 5, menuY + 2 + (GameCanvas.lineHeight + gapY) * row, panelWidth - 16 - 12 - GameCanvas.font.stringWidth(game.texts[185]) - 20, GameCanvas.lineHeight - 2, 5);
            }
            if (entry[0] == 0) {
               UiRenderer.drawTextShadow(game.texts[16], menuX + 6, menuY + 2 + (GameCanvas.lineHeight + gapY) * row, graphics, 14995073, 2626337, 1, 20);
            } else {
               String[] name = {""};
               GameCanvas.lookupField(game.canvas.texts2, entry[0], 1, 0, name, false);
               UiRenderer.drawTextShadow(name[0], menuX + 6, menuY + 2 + (GameCanvas.lineHeight + gapY) * row, graphics, 14995073, 2626337, 1, 20);
            }
            row++;
         }
         paintScrollBar(graphics, panelX + panelWidth - 8 - 12, menuY + 3, boxHeight - 10, this.index, items.size(), visibleRows, 0, null);
         byte itemId = ((byte[]) items.elementAt(this.index))[0];
         byte grade = ((byte[]) items.elementAt(this.index))[1];
         if (itemId > 0) {
            text[0] = buildDescription(itemId, game.stats[itemId][0] + 1, grade, true, false);
         }
      }
      if (step == 0) {
         // Step 0 always shows texts[99], replacing whatever the tabs built.
         text[0] = game.texts[99];
      }
      paintTextBox(graphics, text[0], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, 2, textClip, false);
   }

   private void paintMainMenu(Graphics graphics) {
      paintOptions(0);
      screen.textRenderer.drawSlider(graphics, 0, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 0, 34, 0, panelX + panelWidth / 2, panelY);
      // List type 1 uses each entry's first byte as an index into game.labels.
      paintTextList(graphics, 1, visibleRows, titleHeight, screen.bottomBarHeight);
   }

   /**
    * Lists units in 49-pixel rows, each with its sprite, rank label, badge, level text and
    * experience bar. The selected row blinks with a selection frame.
    */
   private void paintUnitList(Graphics graphics, short[] clip) {
      screen.menuMode = 11;
      screen.textRenderer.drawSlider(graphics, 0, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 0, 24, 0, panelX + panelWidth / 2, panelY);
      int offsetX = 0;
      int offsetText = 0;
      screen.textRenderer.drawFrame(graphics, panelX + spacing, panelY + titleHeight + padding, panelWidth - spacing * 2, panelHeight - titleHeight - screen.bottomBarHeight - padding * 2, 0);
      boxHeight = 49;
      gapY = 0;
      visibleRows = (short) ((panelHeight - titleHeight - screen.bottomBarHeight - padding * 2) / (boxHeight + gapY));
      // Centres the rows with an extra 8 pixels. Example: a 152-pixel body fits 3 rows (147
      // pixels), so top = 5/2 + 8 = 10.
      int top = (panelHeight - titleHeight - screen.bottomBarHeight - padding * 2 - (boxHeight + gapY) * visibleRows + gapY) / 2 + 8;
      int row = 0;
      for (int index = cursorByte; index < cursorByte + visibleRows && index < unitEntries.size(); index++) {
         byte[] entry = (byte[]) unitEntries.elementAt(index);
         PlayerData unit = screen.menuScreen.getUnitById(entry[0], game.itemDatabase);
         screen.drawSprites(graphics, screen.spriteList, panelX + spacing + offsetX, panelY + titleHeight + padding + row * (boxHeight + gapY) + top, 4, 0, null);
         screen.menuScreen.drawLabel(graphics, panelX + spacing + 31 + offsetX, panelY + titleHeight + padding + row * (boxHeight + gapY) + top - 6, unit.flags[20] + 50, 16545536, null);
         paintOrderBar(graphics, panelX + spacing + offsetX, panelY + titleHeight + padding + row * (boxHeight + gapY) + top + 16, unit.flags[20] - 1);
         UiRenderer.drawTextShadow(game.texts[10] + " " + unit.flags[5], panelX + spacing + 78 + offsetX + offsetText, panelY + titleHeight + padding + row * (boxHeight + gapY) + top - 5, graphics, 14995073, 2626337, 1, 20);
         // full is passed as 1, so these bars never show the boost or the moving tip.
         paintStatBar(graphics, panelX + spacing + 78 + offsetX + offsetText, panelY + titleHeight + padding + row * (boxHeight + gapY) + top + 24, unit.experience[0] * 100 / unit.experience[1], 0, 1);
         if (index == this.index && screen.animTick / 2 % 6 > 2) {
            paintSelection(graphics, panelX + 5, panelY + titleHeight + padding + row * (boxHeight + gapY) + top - 6 - 3, panelWidth - 10, boxHeight);
         }
         row++;
      }
      if (cursorByte > 0) {
         screen.drawArrow(graphics, GameCanvas.screenWidth / 2, panelY + titleHeight + 2, 0);
      }
      // The down arrow measures against the item database's entry count.
      if (cursorByte + visibleRows < game.itemDatabase.entries.size()) {
         screen.drawArrow(graphics, GameCanvas.screenWidth / 2, panelY + panelHeight - screen.bottomBarHeight - 2, 1);
      }
   }

   /**
    * Draws a 70x20 badge: a filled rectangle, the rank sprite centred at (+35, +11), then a
    * border. A rank outside 0 to 5 prints its value to the console and still draws.
    */
   private void paintOrderBar(Graphics graphics, int x, int y, int rank) {
      graphics.setColor(0);
      graphics.fillRect(x, y, 70, 20);
      if (rank < 0 || rank > 5) {
         System.out.println("kkk" + rank);
      }
      screen.drawSprites(graphics, screen.spriteList, x + 35, y + 11, 9, rank, null);
      screen.textRenderer.drawFrame(graphics, x, y, 70, 20, 1, false);
   }

   private void paintUnitItems(Graphics graphics) {
      short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
      // A null clip makes paintColumn skip per-row clipping.
      paintItemInfo(graphics, screen.menuScreen.getUnitById(selectedId, game.database), null, textClip);
   }

   /**
    * Shared by menu modes 14, 15 and 17. Each row shows a rank badge, then a value box: a count
    * out of 6 in mode 14, the stat chosen by targetSide in mode 15, and the equipped name in mode
    * 17. The footer shows a description that fits the mode.
    */
   private void paintBattleList(Graphics graphics, short[] clip) {
      screen.menuMode = 12;
      short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
      screen.textRenderer.drawSlider(graphics, 1, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
      PlayerData selected = screen.menuScreen.getUnitById(((byte[]) items.elementAt(this.index))[0], game.database);
      screen.drawTitle(graphics, 0, 51 + selected.flags[20] - 1, 0, panelX + panelWidth / 2, panelY);
      gapY = 8;
      // Rows are 23 pixels plus an 8-pixel gap. Example: a 140-pixel body fits 140/31 = 4 rows,
      // and top = (140-124+8)/2 = 12.
      visibleRows = (short) ((panelHeight - titleHeight - screen.footerLine - screen.bottomBarHeight - padding * 2) / (23 + gapY));
      int top = (panelHeight - titleHeight - screen.footerLine - screen.bottomBarHeight - padding * 2 - (23 + gapY) * visibleRows + gapY) / 2;
      boxHeight = 23;
      int row = 0;
      for (int index = cursorByte; index < cursorByte + visibleRows && index < entryList.size(); index++) {
         byte[] entry = (byte[]) entryList.elementAt(index);
         PlayerData unit = screen.menuScreen.getUnitById(entry[0], game.itemDatabase);
         int valueWidth = 70;
         paintOrderBar(graphics, panelX + spacing, panelY + titleHeight + padding + row * (23 + gapY) + top, unit.flags[20] - 1);
         screen.drawSprites(graphics, screen.spriteList, panelX + panelWidth - spacing - valueWidth, panelY + titleHeight + padding + row * (23 + gapY) + 6 + top, 4, 1, null);
         if (mode == 14) {
            screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, unit.getCount(), panelX + panelWidth - spacing - valueWidth + 35, panelY + titleHeight + padding + row * (23 + gapY) + 6 + top, 3, 1, 0, clip);
            screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 6, 10, panelX + panelWidth - spacing - valueWidth + 35, panelY + titleHeight + padding + row * (23 + gapY) + 6 + top, 3, 0, 0, clip);
            screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, 6, panelX + panelWidth - spacing - valueWidth + 35 + 6, panelY + titleHeight + padding + row * (23 + gapY) + 6 + top, 3, 0, 0, clip);
         } else if (mode == 15) {
            // targetSide 0 and 1 show paired values, counts[t] over counts[2+t], in number style
            // t+1. 2 and 3 show counts[t] alone, and 4 or more show values[t].
            if (targetSide < 2) {
               screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, unit.counts[0 + targetSide], panelX + panelWidth - spacing - valueWidth + 35, panelY + titleHeight + padding + row * (23 + gapY) + 6 + top, targetSide + 1, 1, 0, clip);
               screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 6, 10, panelX + panelWidth - spacing - valueWidth + 35, panelY + titleHeight + padding + row * (23 + gapY) + 6 + top, targetSide + 1, 0, 0, clip);
               screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, unit.counts[2 + targetSide], panelX + panelWidth - spacing - valueWidth + 35 + 6, panelY + titleHeight + padding + row * (23 + gapY) + 6 + top, targetSide + 1, 0, 0, clip);
            } else {
               int value;
               if (targetSide < 4) {
                  value = unit.counts[targetSide];
               } else {
                  value = unit.values[targetSide];
               }
               screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, value, panelX + panelWidth - spacing - valueWidth + 20, panelY + titleHeight + padding + row * (23 + gapY) + 6 + top, 3, 0, 0, clip);
            }
         } else if (mode == 17) {
            String[] name = {""};
            // savedPage picks which equipment slot's name (flags[14 + savedPage]) each row shows.
            GameCanvas.lookupField(game.canvas.units2, unit.flags[14 + savedPage], 0, 0, name, false);
            UiRenderer.drawTextShadow(name[0], panelX + panelWidth - spacing - valueWidth + 35, panelY + titleHeight + padding + row * (23 + gapY) + 2 + top, graphics, 14995073, 2626337, 1, 17);
         }
         if (this.index == index) {
            paintSelection(graphics, panelX + 5, panelY + titleHeight + padding + row * (23 + gapY) + top - 4, panelWidth - 10, 31);
         }
         row++;
      }
      if (cursorByte > 0) {
         screen.drawArrow(graphics, GameCanvas.screenWidth / 2, panelY + titleHeight + padding - 2, 0);
      }
      if (cursorByte + visibleRows < entryList.size()) {
         screen.drawArrow(graphics, GameCanvas.screenWidth / 2, panelY + panelHeight - screen.footerLine - screen.bottomBarHeight - padding + 2, 1);
      }
      int lines = (screen.footerLine - 6) / GameCanvas.lineHeight;
      String[] text = {""};
      if (mode == 14) {
         // The description level is eventTable's stored level plus 1, and storedRow is passed as
         // the grade.
         text[0] = buildDescription(storedId, game.eventTable[storedId][0] + 1, storedRow, true, true);
      } else if (mode == 15) {
         GameCanvas.lookupField(game.canvas.texts3, selectedTileId, 8, 0, text, false);
      } else if (mode == 17) {
         byte[] entry = (byte[]) items.elementAt(this.index);
         text[0] = describeUnit(screen.menuScreen.getUnitById(entry[0], game.database), selectedTileId, savedPage);
      }
      paintTextBox(graphics, text[0], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, lines, textClip, false);
   }

   /**
    * Lists a shop page, 6 to 12. Pages up to 8 show texts3 names, 9 to 11 units2 names, and 12
    * texts2 names with stars. showPrice picks value style 3 (value with icon) over style 2 (entry
    * count).
    */
   private void paintShopList(Graphics graphics, int page, boolean showPrice) {
      int lines = (screen.footerLine - 6) / GameCanvas.lineHeight;
      short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
      screen.textRenderer.drawSlider(graphics, 1, footerHeight, 0, panelX, panelY, panelWidth, panelHeight - footerHeight - screen.bottomBarHeight, null, false);
      visibleRows = (short) ((panelHeight - footerHeight - screen.footerLine - screen.bottomBarHeight - padding * 2) / (GameCanvas.lineHeight + 3));
      int titleId = page;
      int iconId = page - 6;
      // Page 12 takes its title and icon from selectedTileId: 0 gives 36 and 63, and n gives 17+n.
      if (page == 12) {
         if (selectedTileId == 0) {
            titleId = 36;
            iconId = 63;
         } else {
            titleId = 18 + selectedTileId - 1;
            iconId = 18 + selectedTileId - 1;
         }
      }
      screen.drawTitle(graphics, 1, titleId, iconId, panelX + 5, panelY);
      int kind = 0;
      if (page <= 8) {
         kind = 2;
      } else if (page <= 11) {
         kind = 1;
      }
      paintColumn(graphics, entryList, kind, visibleRows, showPrice ? 3 : 2, panelX + spacing, panelY + footerHeight + padding, panelWidth - spacing * 2 - 5, panelHeight - footerHeight - screen.bottomBarHeight - screen.footerLine - padding * 2, padding, padding, null);
      if (entryList.size() > 0) {
         String[] text = {""};
         if (page == 12) {
            text[0] = buildSummaryText(((byte[]) items.elementAt(index))[0], ((byte[]) items.elementAt(index))[3]);
         } else if (page <= 8) {
            GameCanvas.lookupField(game.canvas.texts3, ((byte[]) items.elementAt(index))[0], 8, 0, text, false);
         } else {
            // Passing -1 as bonusType means gear stats on pages 9 to 11 are shown undoubled.
            text[0] = rollTileStats(((byte[]) items.elementAt(index))[0], -1);
         }
         paintTextBox(graphics, text[0], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, lines, textClip, false);
      }
   }

   private void paintSell(Graphics graphics, short[] clip) {
      screen.menuMode = 8;
      screen.textRenderer.drawSlider(graphics, 1, titleHeight, titleHeight, panelX, panelY, panelWidth, panelHeight - titleHeight * 2 - screen.bottomBarHeight, null, false);
      // Tab 1 reads as icon style 2 and tab 2 as style 1. Tab 0 and any other tab use style 0.
      paintTabs(graphics, 1, panelX + 1, panelY + titleHeight, (panelWidth - 3) / 3, titleHeight, subMode);
      screen.drawTitle(graphics, 0, 23, 0, panelX + panelWidth / 2, panelY);
      int style = 0;
      if (subMode == 1) {
         style = 2;
      } else if (subMode == 2) {
         style = 1;
      }
      paintIconMenu(graphics, style, panelX + spacing, panelY + titleHeight * 2 + padding, panelWidth - 2 * spacing, panelHeight - titleHeight * 2 - screen.bottomBarHeight - screen.footerLine - 2 * padding, index);
   }

   private void paintShop(Graphics graphics, short[] clip) {
      screen.menuMode = 15;
      screen.textRenderer.drawSlider(graphics, 0, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 0, 25, 0, panelX + panelWidth / 2, panelY);
      // With no messages, only the slider and title draw.
      if (screen.messages.size() == 0) {
         return;
      }
      // The header shows the page number (subMode+1) over the message count.
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, subMode + 1, GameCanvas.screenWidth / 2 + 35, panelY + titleHeight - 9, 3, 1, 0, clip);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 6, 10, GameCanvas.screenWidth / 2 + 35, panelY + titleHeight - 9, 3, 0, 0, clip);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, screen.messages.size(), GameCanvas.screenWidth / 2 + 35 + 6, panelY + titleHeight - 9, 3, 0, 0, clip);
      // Screens 128 pixels wide or less pull the corner sprites to 5 pixels from the edges instead
      // of 15.
      if (GameCanvas.screenWidth <= 128) {
         screen.drawSprites(graphics, screen.sideSprite, panelX + panelWidth - 5, panelY + 10, screen.animTick / 2, -1, null);
         screen.drawSprites(graphics, screen.mapSprite, panelX + 5, panelY + 10, screen.animTick / 2, -1, null);
      } else {
         screen.drawSprites(graphics, screen.sideSprite, panelX + panelWidth - 15, panelY + 10, screen.animTick / 2, -1, null);
         screen.drawSprites(graphics, screen.mapSprite, panelX + 15, panelY + 10, screen.animTick / 2, -1, null);
      }
      screen.textRenderer.drawFrame(graphics, panelX + spacing, panelY + titleHeight + footerHeight, panelWidth - spacing * 2, panelHeight - titleHeight - footerHeight - screen.bottomBarHeight - padding, 0);
      // each message is stored as fields separated by '/'
      String[] parts = UiRenderer.split((String) screen.messages.elementAt(subMode), '/');
      // Field 1 is the centred heading and field 2 the wrapped body, so each message needs at
      // least three fields.
      UiRenderer.drawTextShadow(parts[1], GameCanvas.screenWidth / 2, panelY + titleHeight + 5, graphics, 16545536, 2626337, 1, 17);
      int visibleLines = (panelHeight - titleHeight - footerHeight - padding * 2) / (GameCanvas.lineHeight + 2);
      String[] lines = UiRenderer.wrapText(parts[2], panelWidth - spacing * 2 - 8, false, 0, true);
      // scrollMax is the number of extra lines beyond the visible ones, plus one. It can be zero
      // or negative when the text fits.
      screen.scrollMax = lines.length - visibleLines + 1;
      screen.menuScreen.drawLines(graphics, panelX + 4, panelY + titleHeight + footerHeight + padding, panelWidth, panelHeight - titleHeight - footerHeight - padding * 2, null, lines, false);
   }

   /**
    * Step 0 shows the options, and step 2 adds the start prompt below them. Step 3 scrolls the
    * credit lines. Any other step shows only the slider and title.
    */
   private void paintUpgrade(Graphics graphics) {
      screen.textRenderer.drawSlider(graphics, 0, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
      screen.drawTitle(graphics, 0, 27, 0, panelX + panelWidth / 2, panelY);
      int maxScroll = 0;
      paintOptions(0);
      if (step == 3) {
         // Example: 30 credit lines in a 200-pixel panel at lineHeight 16 give 30 + 5 - 12 = 23
         // lines of scroll. Results below zero are clamped to 0.
         maxScroll = screen.creditLines.length + 5 - panelHeight / GameCanvas.lineHeight;
      }
      if (maxScroll < 0) {
         maxScroll = 0;
      }
      screen.scrollMax = (short) maxScroll;
      switch (step) {
         case 0:
            paintTextList(graphics, 0, visibleRows, titleHeight, screen.bottomBarHeight);
            break;
         case 2:
            paintTextList(graphics, 0, visibleRows, titleHeight, screen.bottomBarHeight);
            screen.menuScreen.drawStartPrompt(graphics);
            break;
         case 3:
            screen.menuMode = 21;
            screen.menuScreen.drawLines(graphics, panelX, panelY + titleHeight + padding, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight - padding, null, screen.creditLines, false);
            break;
         default:
            break;
      }
   }

   /**
    * Computes the boxed option rows that paintTextList draws, reserving the given height at the
    * bottom. Boxes are as wide as texts[0] plus 38 and one text line plus 5 tall, centred in the
    * panel. Example: panelHeight 240, title 20, bottom 20, padding 4 and lineHeight 16 give
    * boxHeight 21, gapY 4 and 208/25 = 8 rows.
    */
   private void paintOptions(int reserved) {
      boxWidth = GameCanvas.font.stringWidth(game.texts[0]) + 38;
      boxHeight = GameCanvas.lineHeight + 5;
      boxX = panelX + (panelWidth - boxWidth) / 2;
      gapY = panelHeight / 60;
      visibleRows = (short) ((panelHeight - titleHeight - reserved - screen.bottomBarHeight - padding * 2) / (boxHeight + gapY));
      int top;
      // A short list is spread evenly over the free height. With the numbers above and 3 entries,
      // gapY = (240-20-20-4-63)/4 = 33, which is also the top margin.
      if (entryList.size() < visibleRows) {
         gapY = (panelHeight - titleHeight - reserved - screen.bottomBarHeight - padding - entryList.size() * boxHeight) / (entryList.size() + 1);
         top = gapY;
      } else {
         top = (panelHeight - titleHeight - reserved - screen.bottomBarHeight - padding - (boxHeight + gapY) * visibleRows + gapY) / 2;
      }
      boxY = panelY + titleHeight + padding / 2 + top;
   }

   /**
    * Draws rows from cursorByte in the boxes that paintOptions laid out. The selected row uses box
    * style 5. listType picks the text array and base offset. Type 1 indexes by each entry's first
    * byte; every other type indexes by position (base + index), ignoring entry contents. Example:
    * type 3 shows texts[224 + index].
    */
   private void paintTextList(Graphics graphics, int listType, int rows, int topMargin, int bottomMargin) {
      screen.menuMode = 9;
      String[] source = game.texts;
      int base = 0;
      if (listType == 1) {
         source = game.labels;
      } else if (listType == 2) {
         base = 29;
      } else if (listType == 3) {
         base = 224;
      } else if (listType == 4) {
         base = 226;
      } else if (listType == 5) {
         base = 232;
      } else if (listType == 6) {
         base = 0;
         source = game.menuTexts;
      } else if (listType == 7) {
         base = 7;
         source = game.menuTexts;
      } else if (listType == 8) {
         base = 13;
         source = game.menuTexts;
      } else if (listType == 9) {
         base = 10;
         source = game.menuTexts;
      } else if (listType == 10) {
         base = 24;
         source = game.menuTexts;
      } else if (listType == 11) {
         base = 39;
         source = game.labels;
      }
      // The visibleRows field is overwritten with rows, so later scroll code sees the count this
      // list actually showed.
      visibleRows = (short) rows;
      int row = 0;
      for (int index = cursorByte; index < rows + cursorByte && index < entryList.size(); index++) {
         graphics.setColor(14995073);
         screen.textRenderer.drawBox(graphics, boxX, boxY + (boxHeight + gapY) * row, boxWidth, boxHeight, index == this.index ? 5 : 6, 0, 3);
         String label;
         if (listType == 1) {
            label = source[((byte[]) entryList.elementAt(index))[0] + base];
         } else {
            label = source[base + index];
         }
         // Labels are centred on the screen, not on the box.
         screen.textRenderer.drawGradientText(label, GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(label) / 2, boxY + (boxHeight + gapY) * row + 3, graphics, 0, 3, 20, true, -1);
         row++;
      }
      if (cursorByte > 0) {
         screen.drawArrow(graphics, GameCanvas.screenWidth / 2, panelY + topMargin, 0);
      }
      if (cursorByte + rows < entryList.size()) {
         screen.drawArrow(graphics, GameCanvas.screenWidth / 2, panelY + panelHeight - bottomMargin, 1);
      }
   }

   /**
    * Modes 0 and 10 show the level's option list, titled 38 + level, and mode 10 adds texts[229 +
    * index]. Mode 1 sells, mode 2 shows tabs, modes 3 to 9 show shop pages 6 to 12 with prices,
    * and mode 20 shows a menuTexts list. Any other mode draws only the slider, footer and frames.
    */
   protected void paintDialog(Graphics graphics, int tick) {
      short[] clip = null;
      screen.menuMode = 26;
      screen.textRenderer.drawSlider(graphics, 1, titleHeight, 0, panelX, panelY, panelWidth, panelHeight - titleHeight - screen.bottomBarHeight, null, false);
      if (mode != 0 && mode != 10) {
         if (mode == 1) {
            paintSell(graphics, clip);
         } else if (mode == 2) {
            paintTabbedList(graphics);
         } else if (mode != 3 && mode != 4 && mode != 5 && mode != 6 && mode != 7 && mode != 8 && mode != 9) {
            if (mode == 20) {
               short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
               paintOptions(0);
               // Mode 20 redoes the row layout so the footer line's height is reserved for the
               // description box.
               gapY = panelHeight / 60;
               visibleRows = (short) ((panelHeight - titleHeight - screen.bottomBarHeight - padding - screen.footerLine) / (boxHeight + gapY));
               int top;
               if (entryList.size() < visibleRows) {
                  gapY = (panelHeight - titleHeight - screen.bottomBarHeight - padding - screen.footerLine - entryList.size() * boxHeight) / (entryList.size() + 1);
                  top = gapY;
               } else {
                  top = (panelHeight - titleHeight - screen.bottomBarHeight - padding - screen.footerLine - (boxHeight + gapY) * visibleRows + gapY) / 2;
               }
               boxY = panelY + titleHeight + padding / 2 + top;
               paintTextList(graphics, 9, visibleRows, titleHeight, screen.bottomBarHeight + screen.footerLine);
               // The description is menuTexts[17 + selected entry's first byte].
               paintTextBox(graphics, game.menuTexts[17 + ((byte[]) items.elementAt(index))[0]], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, 2, textClip, false);
            }
         } else {
            paintShopList(graphics, mode + 3, true);
         }
      } else {
         screen.drawTitle(graphics, 0, 38 + game.level, 0, panelX + panelWidth / 2, panelY);
         paintOptions(screen.footerLine);
         // Level 4 uses option list type 4 (texts from 226). Other levels use type 3 (texts from
         // 224).
         paintTextList(graphics, game.level == 4 ? 4 : 3, visibleRows, titleHeight, screen.footerLine + screen.bottomBarHeight);
         short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
         if (mode == 10) {
            paintTextBox(graphics, game.texts[229 + index], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, 2, textClip, false);
         }
      }
      paintFooter(graphics, panelX + panelWidth / 2, panelY + panelHeight);
      screen.drawFrame(graphics, 1, 1, panelX, panelY, panelWidth, panelHeight);
      screen.drawFrame(graphics, 0, 0, panelX, panelY, panelWidth, panelHeight);
   }

   private void paintTabbedList(Graphics graphics) {
      short[] textClip = {(short) (panelX + spacing), (short) (panelY + panelHeight - screen.bottomBarHeight - screen.footerLine + 3), (short) (panelWidth - spacing), (short) (screen.footerLine - 6)};
      int lines = (screen.footerLine - 6) / GameCanvas.lineHeight;
      // Tabs span the panel top in thirds, so only two of the three slots are used by style 2.
      paintTabs(graphics, 2, panelX, panelY, panelWidth / 3, titleHeight, subMode);
      visibleRows = (short) ((panelHeight - titleHeight - screen.footerLine - screen.bottomBarHeight - padding * 2) / (GameCanvas.lineHeight + 3));
      paintColumn(graphics, entryList, 2, visibleRows, 3, panelX + spacing, panelY + titleHeight + padding, panelWidth - spacing * 2 - 5, panelHeight - titleHeight - screen.bottomBarHeight - screen.footerLine - padding * 2, padding, padding, null);
      String[] text = {""};
      GameCanvas.lookupField(game.canvas.texts3, ((byte[]) items.elementAt(index))[0], 8, 0, text, false);
      paintTextBox(graphics, text[0], panelX + spacing, panelY + panelHeight - screen.bottomBarHeight - screen.footerLine, panelWidth - 2 * spacing - 6, screen.footerLine, 3, false, lines, textClip, false);
   }

   /**
    * Draws the gold icon and the ItemDatabase.gold amount just above y, starting 37 pixels left of
    * x.
    */
   private void paintFooter(Graphics graphics, int x, int y) {
      int offset = 11;
      screen.drawSprites(graphics, screen.spriteList, x - 19 - 18, y - offset - 3, 4, 16, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, ItemDatabase.gold, x - 18, y - offset, 3, 0, 7, null);
   }

   /**
    * Fills the bottom band. For one active unit it draws a rank badge and two stat pairs. In
    * command selection it adds a 2x3 grid of actions, and modes -1, 10, 15 and 16 list every party
    * unit. The counter in the corner is drawn last.
    */
   void paintHud(Graphics graphics) {
      byte hudHeight = BattleScreen.bottomHeight;
      int rowGapPx = 2;
      short[] badgeSize = screen.menuScreen.measureFrame(null, screen.spriteList, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 9, 0);
      short[] barSize = screen.menuScreen.measureFrame(null, screen.spriteList, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, 0);
      int offsetY = 0;
      short[] buttonSize = {78, 22};
      int gap;
      // Three 78-pixel buttons with equal margins: gap = (screenWidth - 234)/4. Example:
      // screenWidth 240 gives 1.
      int left = gap = (GameCanvas.screenWidth - buttonSize[0] * 3) / 4;
      slotTop = rowGap = (GameCanvas.screenWidth - buttonSize[0] * 3) / 4;
      int action = 0;
      screen.textRenderer.fillPanel(graphics, -5, GameCanvas.screenHeight - BattleScreen.bottomHeight - 20, GameCanvas.screenWidth + 10, BattleScreen.bottomHeight + 25, -1, 14731400, 4);
      // Modes -1, 10, 15 and 16 take the else branch and list every party unit instead of the
      // active one.
      if (game.screenMode != -1 && game.screenMode != 10 && game.screenMode != 15 && game.screenMode != 16) {
         PlayerData unit = game.canvas.menuScreen.getUnit(game.activeUnit, game.itemDatabase);
         paintOrderBar(graphics, left, GameCanvas.screenHeight - hudHeight + offsetY, unit.flags[20] - 1);
         paintStatPair(graphics, left + badgeSize[0] + gap + 16, GameCanvas.screenHeight - hudHeight + barSize[1] / 2 - 2 + offsetY, barSize[0] / 2 - 4, 1, unit.counts[0], unit.counts[2], true);
         paintStatPair(graphics, left + badgeSize[0] + gap + barSize[0] + gap + 16, GameCanvas.screenHeight - hudHeight + barSize[1] / 2 - 2 + offsetY, barSize[0] / 2 - 4, 2, unit.counts[1], unit.counts[3], true);
         menuY = GameCanvas.screenHeight - buttonSize[1] * 2 - 1;
         if (game.screenMode == 2) {
            for (int row = 0; row < 2; row++) {
               for (int col = 0; col < 3; col++) {
                  screen.drawSprites(graphics, screen.hudSprites, slotTop + col * (buttonSize[0] + rowGap), menuY + row * (buttonSize[1] + 1), 0, 6, null);
                  // action counts row*3 + col from 0 to 5, and the button matching actionKind gets
                  // the animated highlight.
                  if (action == game.actionKind) {
                     game.canvas.drawSprite(graphics, game.canvas.tileSprites[game.slotIds[1][4]][20], slotTop + col * (buttonSize[0] + rowGap), menuY + row * (buttonSize[1] + 1), screen.animTick / 2, -1, null);
                  }
                  int color = 14995073;
                  if (row == 1) {
                     color = 16545536;
                  }
                  UiRenderer.drawTextShadow(game.labels[45 + action] + " " + (String) actionLabels.elementAt(action), slotTop + col * (buttonSize[0] + rowGap) + buttonSize[0] / 2 + 5, menuY + row * (buttonSize[1] + 1) + (buttonSize[1] - GameCanvas.lineHeight) / 2 + 1, graphics, color, 2626337, 1, 17);
                  action++;
               }
            }
         }
      } else {
         // One row per party unit, stacked by the badge height plus 2 pixels.
         for (int index = 0; index < game.partyUnits.size(); index++) {
            PlayerData unit = (PlayerData) game.partyUnits.elementAt(index);
            paintOrderBar(graphics, left, GameCanvas.screenHeight - hudHeight + index * (badgeSize[1] + rowGapPx) + offsetY, unit.flags[20] - 1);
            paintStatPair(graphics, left + badgeSize[0] + gap + 16, GameCanvas.screenHeight - hudHeight + index * (badgeSize[1] + rowGapPx) + barSize[1] / 2 - 2 + offsetY, barSize[0] / 2 - 4, 1, unit.counts[0], unit.counts[2], true);
            paintStatPair(graphics, left + badgeSize[0] + gap + barSize[0] + gap + 16, GameCanvas.screenHeight - hudHeight + index * (badgeSize[1] + rowGapPx) + barSize[1] / 2 - 2 + offsetY, barSize[0] / 2 - 4, 2, unit.counts[1], unit.counts[3], true);
         }
      }
      paintMoney(graphics);
   }

   /**
    * Draws an optional icon, then current, a separator glyph and max. max starts 6 pixels right of
    * where current is drawn, offset from x.
    */
   private void paintStatPair(Graphics graphics, int x, int y, int offset, int style, int current, int max, boolean withIcon) {
      if (withIcon) {
         screen.drawSprites(graphics, screen.spriteList, x, y, 4, 1, null);
      }
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, current, x + offset, y, style, 1, 0, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 6, 10, x + offset, y, style, 0, 0, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, max, x + offset + 6, y, style, 0, 0, null);
   }

   private void paintMoney(Graphics graphics) {
      short[] iconSize = {27, 32};
      int offsetY = 0;
      // morale of 100 or more adds the glow sprite behind the icon.
      if (game.database.morale >= 100) {
         screen.drawSprites(graphics, screen.glowSprites, GameCanvas.screenWidth / 60, GameCanvas.screenHeight - BattleScreen.bottomHeight - 4 + offsetY, screen.animTick / 2, -1, null);
      }
      screen.drawSprites(graphics, screen.hudSprites, GameCanvas.screenWidth / 60, GameCanvas.screenHeight - BattleScreen.bottomHeight - 4 + offsetY, 1, 2, null);
      screen.drawSprites(graphics, screen.spriteList, GameCanvas.screenWidth / 60 + 30, GameCanvas.screenHeight - BattleScreen.bottomHeight - 14 + offsetY, 4, 0, null);
      // Shown as morale over a fixed 100.
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, game.database.morale, GameCanvas.screenWidth / 80 + 5 + iconSize[0] + 5 + 18, GameCanvas.screenHeight - BattleScreen.bottomHeight - 14 + offsetY, 3, 1, 3, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 6, 10, GameCanvas.screenWidth / 80 + 5 + iconSize[0] + 5 + 18, GameCanvas.screenHeight - BattleScreen.bottomHeight - 14 + offsetY, 3, 0, 3, null);
      screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 6, 100, GameCanvas.screenWidth / 80 + 5 + iconSize[0] + 5 + 24, GameCanvas.screenHeight - BattleScreen.bottomHeight - 14 + offsetY, 3, 0, 3, null);
   }

   /**
    * Wraps text to width - 6, strips markup from each line and updates the menu scroll state. It
    * then draws from y + padTop + dragOffset inside the given x, y, width, height clip, or the
    * full screen if the clip is null. An empty string returns before scroll state changes.
    */
   static void paintTextBox(Graphics graphics, String text, int x, int y, int width, int height, int padTop, boolean reservedFlag, int visibleLines, short[] clip, boolean extraFlag) {
      if (text.equals("")) {
         return;
      }
      String[] lines = UiRenderer.wrapText(text, width - 6, true, 0, true);
      for (int index = 0; index < lines.length; index++) {
         lines[index] = screen.textRenderer.stripMarkup(lines[index]);
      }
      screen.menuScreen.updateScroll(lines.length, visibleLines, height);
      if (clip == null) {
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      } else {
         graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
      }
      DialogBox.getInstance(game).drawLines(graphics, lines, x + 3, y + padTop + screen.menuScreen.dragOffset, false, false);
      // The full-screen clip is restored so later painters are not cut off.
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Draws a framed list of rows lineHeight+2 apart from cursorByte, with the selected row framed.
    * kind picks the name source and the value. A non-null clip holds edges and is turned into
    * width and height per row. Kind 3 reads PlayerData from entryList instead of entries. Value
    * style 1 reads entry[21], so its entries need at least 22 bytes.
    */
   void paintColumn(Graphics graphics, Vector entries, int kind, int rows, int valueStyle, int x, int y, int width, int height, int innerPad, int outerPad, short[] clip) {
      int lineOffset = 1;
      screen.textRenderer.drawFrame(graphics, x, y, width, height, 0);
      paintScrollBar(graphics, x + width + 2, y + 4, height - 8, index, entries.size(), rows, 0, clip);
      String selectedName = "";
      for (int row = 0; row < rows; row++) {
         graphics.setColor(14995073);
         String[] name = {""};
         // Rows past the end draw nothing, so a short list leaves blank rows inside the frame.
         if (entries.size() != 0 && cursorByte + row <= entries.size() - 1) {
            byte[] entry = null;
            if (kind != 3) {
               entry = (byte[]) entries.elementAt(cursorByte + row);
            }
            if (rows > 0 && index == cursorByte + row) {
               screen.textRenderer.drawFrame(graphics, x, y + (GameCanvas.lineHeight + 2) * row, width, GameCanvas.lineHeight + 1, 1);
            }
            int value = 0;
            if (kind == 0) {
               GameCanvas.lookupField(game.canvas.texts2, entry[0], 0, 0, name, false);
               value = 100;
            } else if (kind == 1) {
               GameCanvas.lookupField(game.canvas.units2, entry[0], 0, 0, name, false);
               value = GameCanvas.lookupField(game.canvas.units2, entry[0], 12, 0, null, false);
            } else if (kind == 2) {
               GameCanvas.lookupField(game.canvas.texts3, entry[0], 0, 0, name, false);
               value = GameCanvas.lookupField(game.canvas.texts3, entry[0], 6, 0, null, false);
            } else if (kind == 3) {
               name[0] = ((PlayerData) entryList.elementAt(cursorByte + row)).label;
               value = ((PlayerData) entryList.elementAt(cursorByte + row)).flags[5] * 10;
            } else if (kind == 4) {
               GameCanvas.lookupField(game.canvas.texts2, entry[0], 1, 0, name, false);
            } else if (kind == 5) {
               GameCanvas.lookupField(game.canvas.effectTable, entry[0], 2, 0, name, false);
            } else if (kind == 6) {
               name[0] = game.menuTexts[entry[0]];
            }
            // savedIndex 1 shows values divided by 10.
            if (savedIndex == 1) {
               value /= 10;
            }
            if (clip != null) {
               graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            }
            if (kind == 4) {
               // Kind 4 rows from position 2 on show texts[81] in another colour, in place of the
               // name, when settings[3] is 2.
               if (cursorByte + row > 1 && screen.settings[3] == 2) {
                  UiRenderer.drawTextShadow(game.texts[81], x + 5, y + lineOffset + (GameCanvas.lineHeight + 2) * row, graphics, 5723991, 2626337, 1, 20);
               } else {
                  UiRenderer.drawTextShadow(name[0], x + 5, y + lineOffset + (GameCanvas.lineHeight + 2) * row, graphics, 14995073, 2626337, 1, 20);
               }
            } else {
               UiRenderer.drawTextShadow(name[0], x + 5, y + lineOffset + (GameCanvas.lineHeight + 2) * row, graphics, 14995073, 2626337, 1, 20);
            }
            if ((kind == 0 || kind == 4) && entry[0] > 0) {
               byte stars;
               if (kind == 0) {
                  stars = entry[3];
               } else {
                  stars = entry[1];
               }
               // The loop runs 0 to stars inclusive, so grade 0 shows one star and grade 2 shows
               // three.
               for (int star = 0; star <= stars; star++) {
                  screen.drawSprites(graphics, screen.spriteList, x + 5 + GameCanvas.font.stringWidth(name[0]) + 3 + star * 12, y + lineOffset + (GameCanvas.lineHeight + 2) * row + GameCanvas.lineHeight - 14, 4, 23, clip);
               }
            }
            if (cursorByte + row == index) {
               selectedName = name[0];
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (valueStyle > 0) {
               if (valueStyle == 1) {
                  int cost;
                  if (game.viewMode == 2) {
                     PlayerData unit = screen.menuScreen.getUnit(game.activeUnit, game.itemDatabase);
                     // Cost uses the unit's level, entry bytes 4 and 6 and the item database.
                     // Battle view mode 2 uses the active unit, otherwise the selectedId unit.
                     cost = game.itemDatabase.calcCost(unit.flags[5], entry[4], entry[6]);
                  } else {
                     PlayerData unit = screen.menuScreen.getUnitById(selectedId, game.database);
                     cost = game.itemDatabase.calcCost(unit.flags[5], entry[4], entry[6]);
                  }
                  if (entry[21] == 1) {
                     cost = 0;
                  }
                  if (entry[0] != 0) {
                     screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 5, cost, x + width - 5, y + (GameCanvas.lineHeight + 2) * row + GameCanvas.lineHeight - 12, 8, 1, 0, clip);
                  }
               } else if (valueStyle == 2) {
                  // Style 2 shows entry[2] right-aligned, with glyph 12 drawn before it.
                  screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 5, entry[2], x + width - 5, y + (GameCanvas.lineHeight + 2) * row + GameCanvas.lineHeight - 12, 8, 1, 2, clip);
                  screen.menuScreen.drawNumber(graphics, screen.spriteList, 1, 5, 12, x + width - 4 * 5 - 7, y + (GameCanvas.lineHeight + 2) * row + GameCanvas.lineHeight - 12, 8, 1, 0, clip);
               } else if (valueStyle == 3) {
                  if (value > 0) {
                     screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 5, value, x + width - 5 * 3, y + (GameCanvas.lineHeight + 2) * row + GameCanvas.lineHeight - 12, 8, 1, 0, clip);
                     screen.drawSprites(graphics, screen.spriteList, x + width - 5 * 3 + 2, y + (GameCanvas.lineHeight + 2) * row + GameCanvas.lineHeight - 14, 4, 34, clip);
                  }
               } else if (valueStyle == 4) {
                  screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 5, value / 10, x + spacing + 5 + boxWidth - 5 * 3, y + innerPad + lineOffset + 1 + (GameCanvas.lineHeight + 2) * row + GameCanvas.lineHeight / 2, 2, 1, 0, clip);
               } else if (valueStyle == 5) {
                  screen.menuScreen.drawNumber(graphics, screen.spriteList, 0, 5, value / 10, x + spacing + 5 + boxWidth - 5 * 3, y + innerPad + lineOffset + 1 + (GameCanvas.lineHeight + 2) * row + GameCanvas.lineHeight / 2 - 2, 6, 0, 2, null);
               }
            }
         }
      }
      // The bounce sits right of the selected name and steps through 3 heights, changing every 2
      // calls.
      if (bounceTimer > 0) {
         screen.drawSprites(graphics, screen.spriteList, x + spacing + 5 + GameCanvas.font.stringWidth(selectedName) + 5, y + innerPad + lineOffset + 1 + (GameCanvas.lineHeight + 2) * (index - cursorByte) + GameCanvas.lineHeight / 2 - 3 - bounceTimer / 2 % 3, 3, 21, clip);
         bounceTimer--;
      }
   }

   /**
    * Draws a rectangle, then two sprite layers centred on the top edge and two on the bottom edge.
    * All are clipped to the rectangle plus one pixel.
    */
   private void paintSelection(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(16777215);
      graphics.drawRect(x, y, width, height);
      short[] clip = {(short) x, (short) y, (short) (x + width), (short) (y + height + 1)};
      screen.drawSprites(graphics, screen.spriteList, x + width / 2, y, 0, 33, clip);
      screen.drawSprites(graphics, screen.spriteList, x + width / 2, y, 0, 34, clip);
      screen.drawSprites(graphics, screen.spriteList, x + width / 2, y + height, 0, 33, clip);
      screen.drawSprites(graphics, screen.spriteList, x + width / 2, y + height, 0, 34, clip);
   }

   /**
    * Draws an 8-pixel double outline and a thumb only when total exceeds visible. Position maps
    * onto a track of height - 15. Example: height 100, total 10 and position 3 put the thumb at y
    * + 2 + 3*85/9 = y + 30. The last position pins it to the track end.
    */
   void paintScrollBar(Graphics graphics, int x, int y, int height, int position, int total, int visible, int style, short[] clip) {
      int barWidth = 8;
      if (clip != null) {
         graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
      }
      graphics.setColor(3611140);
      graphics.drawRect(x, y, barWidth, height);
      graphics.setColor(16774054);
      graphics.drawRect(x + 1, y + 1, barWidth - 2, height - 2);
      int trackTop = y + 2;
      int trackLength = height - 15;
      graphics.setColor(16776960);
      if (total > visible) {
         if (position < total - 1) {
            screen.drawSprites(graphics, screen.spriteList, x + 2, trackTop + position * trackLength / (total - 1), 0, 17, clip);
         } else {
            screen.drawSprites(graphics, screen.spriteList, x + 2, trackTop + trackLength, 0, 17, clip);
         }
      }
   }

   // the text drawer GamePanel's first-commit lines call TextDrawer.of(game): the dialog box of that world
   static class TextDrawer {
      /**
       * Returns DialogBox.getInstance for the given screen, the same call paintTextBox makes
       * directly. paintFormation draws its popup lines through this.
       */
      static DialogBox of(BattleScreen world) {
         return DialogBox.getInstance(world);
      }
   }
}
