/*
 * Shows modal dialogs for a battle screen on a MIDP canvas: menus, bottom and centered messages,
 * yes/no prompts, a strip line, rolling and fading text, and a two-digit number picker. The
 * wrappers showMessage, showMessageWithKey, askConfirm, showMenu and showChoice unblock canvas
 * input and call run. run wraps the text, sizes and places the box for the chosen mode, and plays
 * any intro animation or paging through layoutLines. It then loops on pollKey, tick and pause
 * until it has a close code. paint and paintChoices read the static and instance fields that run
 * sets, so those fields are only meaningful while run is active. Before returning, run packs the
 * selected item above the close code and resets dialogMode and the text arrays.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Kept as one shared instance from getInstance. Layout, text and selection state live in fields so
 * that paint can draw whatever run is currently waiting on.
 */
public class DialogBox {
    protected GameCanvas display;
    protected BattleScreen game;
    public static String[] wrappedLines = null; //рядки поточного повідомлення після переносу
    public static byte dialogMode = 0; //вид повідомлення, для внутрішньої обробки
    //dialogMode. 0 - menu (selection), 1 - bottom message, 2 - centered message, 3 - line near the bottom, 4 - rolling text, 5 - fading text
    // 6..9 - вибір числа, 10, 11, 13 - повідомлення по центру
    public static byte keyResult = 0; //1 - підтвердження, 2 - скасування
    /**
     * Recomputed from tens and ones at the start of every paint call, so it always equals the two
     * digits shown in the picker.
     */
    protected static int currentValue = 0;
    /**
     * 0 means up/down keys change the tens digit and 1 means they change the ones digit; each
     * left/right key flips it.
     */
    protected static byte editingOnes = 0;
    /**
     * The picker's two digits; run resets them to 0 and 1, and key handling keeps the value in
     * 1..game.maxValue.
     */
    protected byte tens = 0;
    protected byte ones = 0;
    protected byte unusedDigit = 0;

    /**
     * Copy of display.menuMode taken by showMessage; paint writes it back before each mode applies
     * its own override.
     */
    protected byte savedStyle = 0;
    /**
     * When true, paint draws the texts[5]/texts[6] button labels along the box bottom, and mode 1
     * skips its corner sprite indicator.
     */
    protected boolean showButtons;
    /**
     * Choice list, kept only for modes 0 and 11; when it is non-null at the end of run, selection
     * is packed into bits 8 and up of the result.
     */
    private String[] choices = null;
    private short boxWidth; //параметри відображення
    /**
     * Visible box height; run caps it at two thirds of the screen height and derives boxY from it.
     */
    private short contentHeight;
    /**
     * Height of the drawn panel, which can differ from contentHeight; modes 2 and 13 set both to
     * the same value.
     */
    private short panelHeight;
    /**
     * Top y of the box on screen.
     */
    private short boxY;
    private short scrollX; //поточна позиція для бігучого рядка
    private byte flags; //1 - підтвердження закриває вікно; 2 - скасування закриває вікно; 4 - будь-яка з них закриває з кодом 4
    /**
     * Highlighted menu row; run resets it to 0 and it is stepped by keys within the length of the
     * choice list.
     */
    static byte selection;
    /**
     * Holds the short array passed to run as menuItemProgramNames; in mode 1 paint draws it as a
     * sprite sheet beside the panel once it is fully open.
     */
    private short[] choiceWidths = null;
    /**
     * Animation counter for the fading text of mode 5; it rises to 17, then falls by 2 to 0, and
     * is passed to drawGradientText on each frame.
     */
    public static int scrollOffset = 0;
    public String title = ""; //заголовок над меню або повідомленням
    private int cursorIndex = 0; //поточний рядок
    public short charCount = 0; //кількість виведених символів
    /**
     * Set to 1 for each line that layoutLines reveals and to 0 by clearLayout.
     */
    private short charReady;
    private String[] lines = null; //рядки з перенесеними кодами кольору
    public byte progress = 0; //розгортання нижньої панелі, 100 - повністю
    public byte progressValue; //>= 100, якщо вікно готове до відмалювання
    private static DialogBox instance=null;
    /**
     * Action code that closes a mode-13 dialog; it is mapped to a key through game.actionCodeToKey
     * before it is compared with polled keys.
     */
    byte pendingKey = -1;
    byte reservedKey = -1;

    /**
     * Private so that instances come only from getInstance; display is the parent's canvas.
     */
    private DialogBox(BattleScreen parent) {
        game = parent;
        display = parent.game;
        showButtons = false;
    }

    /**
     * The parent passed on later calls is ignored once the instance exists.
     */
    public static DialogBox getInstance(BattleScreen parent){
        if (instance==null){
        	instance=new DialogBox(parent);
        }
        return instance;
    }
    
    /**
     * Drops the choice and text arrays only; title, dialogMode and layout sizes are left as they
     * are.
     */
    public void reset() {
    	choiceWidths = null;
    	choices = null;
    	wrappedLines = null; 
    	lines = null;
    }

    /**
     * Unless display.forceMessage is set, this picks menuMode 5 for dialog modes below 6 and 27
     * otherwise, then saves the choice so paint restores it. Flags 8 sets none of bits 1, 2 and 4,
     * so in the non-picker modes either confirm or cancel closes the box.
     */
    void showMessage( String m, short[] c, int progressBody) {
        showButtons = false;
        if (!display.forceMessage) {
        	if (progressBody < 6) display.menuMode = 5;
        	else display.menuMode = 27;
        }
        savedStyle = display.menuMode;
        // Input is unblocked only while run is waiting, and blocked again as soon as it returns.
        display.inputBlocked = false;
        run(m, 8, 0, null, c, progressBody);
        display.inputBlocked = true;
        // In gameState 101, except on map 33, one extra frame is marked dirty and ticked so the
        // scene is redrawn without the box before the caller continues.
        if (display.gameState == 101 && game.currentMapId != 33) {
            game.dirtyFlags |= 1;
            display.tick();
        }
    }

    // pendingKey закриває повідомлення у режимі 13
    void showMessageWithKey(String message, short[] width, int progressBody, int key) {
        // run's mode 13 loops until pollKey equals the key mapped from this code. Unlike
        // showMessage, this does not change menuMode or savedStyle.
        pendingKey = (byte) key;
        showButtons = false;
        display.inputBlocked = false;
        run(message, 8, 0, null, width, progressBody);
        display.inputBlocked = true;
        if (display.gameState == 101 && game.currentMapId != 33) {
            game.dirtyFlags |= 1;
            display.tick();
        }
    }

    /**
     * Flags 11 sets bits 1, 2 and 8, so confirm closes with code 1 and cancel with 2; the method
     * returns true only for code 1.
     */
    boolean askConfirm(String m, int progressBody) {
        showButtons = true;
        display.inputBlocked = false;
        boolean check = run(m, 11, 0, null, null, progressBody) == 1;
        display.inputBlocked = true;
        return check;
    }

    // повертає індекс обраного пункту або -1
    int showMenu(String m, String[] menuItems) {
        display.inputBlocked = false;
        int check = run(m, 11, 0, menuItems, null, 0);
        display.inputBlocked = true;
        return ((check & 0xff) != 1) ? -1 : check >> 8;
    }
    
    /**
     * Three-entry choice in mode 11 with labels from game.texts; kind picks the first two labels.
     * The result is also stored in display.subResult. For a kind other than 0 to 2, run is not
     * called, check stays 0 and the method returns -1.
     */
    public int showChoice(String m ,int kind) {
        showButtons = false;
        // scrollIndex is reset because mode 11 keeps it equal to the highlighted entry.
        display.scrollIndex = 0;
        display.inputBlocked = false;
        int check = 0;
        if (kind == 0 ) {
            check = run(m, 3, 0,  
                	new String[] {game.texts[129], game.texts[130], game.texts[131]}, null, 11);
        } else if (kind == 1) {
            check = run(m, 3, 0,  
            		new String[] {game.texts[151], game.texts[130], game.texts[131]},null,11);
        } else if (kind == 2) {
            check = run(m, 3, 0,   
            		new String[] {game.texts[152], game.texts[153], game.texts[131]},
            		null, 11);
        }
        display.inputBlocked = true;
        return display.subResult = ((check & 0xff) != 1) ? -1 : check >> 8;
    }

    /**
     * Показує вікно та чекає на відповідь.
     * Молодший байт результату - код закриття, старший - обраний пункт, якщо передано пункти меню.
     */
    int run(String title, int menuItems, int pauseType, String[] menuItemsWithNotes, short[] menuItemProgramNames, int progressBody) {
        // Stored in a static field so that paint and paintChoices can branch on it while this call
        // blocks.
        dialogMode = (byte) progressBody;
        // The picker restarts at 01 with the ones digit active.
        tens = 0;
        ones = 1;
        editingOnes = 1;
        // Default width leaves 8 px on each side; most modes below replace it.
        boxWidth = (short) (GameCanvas.screenWidth - 16);
        choiceWidths = menuItemProgramNames;
        flags = (byte) menuItems;
        switch (progressBody) {
            case 0:
            case 5:            	
                // Menus and fading text use a narrower box and wrap 15 px inside it.
                boxWidth = (short) (GameCanvas.screenWidth - 36);
                wrappedLines = display.textRenderer.wrapText(title, boxWidth - 15, true, 0, true);
                contentHeight = (short) Math.max(wrappedLines.length * GameCanvas.lineHeight, panelHeight);
                break;
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            	if (progressBody == 1) progress = 40; else progress = 100;
                progress = 100;
                // Mode 1 panel: two text lines plus an 18 px frame, 85% of the screen wide.
                panelHeight = (short) (2 * GameCanvas.lineHeight  + 18);
                boxWidth = (short) (GameCanvas.screenWidth * 85/100);
                // Modes 6 to 9 need a taller panel for the digit row and the result line; the
                // width finally used is CommandMenu.columnWidth.
                if (progressBody > 1) {
                    panelHeight = (short) (4 * GameCanvas.lineHeight + 15);
                	boxWidth = (short)(GameCanvas.screenWidth * 80/100);
                    if (boxWidth > 360) boxWidth = 360;
                    boxWidth = (short)CommandMenu.columnWidth;
                }
                wrappedLines = display.textRenderer.wrapText(                		 
                		title, 
                		boxWidth - 15, true, 0, true);
                // Adds 8 px padding, but the result is never less than the panel height.
                contentHeight = (short) Math.max(wrappedLines.length * GameCanvas.lineHeight  + 8, panelHeight);
                // Queues the four slide-in animations (ids 6 to 9) only while menu.dirty is set,
                // then clears it, so later mode-1 messages appear without repeating the animation.
                if (progressBody == 1 && display.menu.dirty) {
                	// панелі в'їжджають на свої місця
                	display.menu.addAnimation(6, 0,                		
                			GameCanvas.screenHeight - panelHeight, 0,  90, 5, 0, 4, 1, GameCanvas.screenWidth,null);
					display.menu.addAnimation(7,-200, 
							GameCanvas.screenHeight - panelHeight, 0,  90, 5, 0, 4, 1, GameCanvas.screenWidth,null);
                	display.menu.addAnimation(8, 0, 
                			GameCanvas.screenHeight - 2, 0, 90,-5, 0, 4, 1, GameCanvas.screenWidth,null);
                	display.menu.addAnimation(9,200, 
                			GameCanvas.screenHeight - 2, 0, 90,-5, 0, 4, 1, GameCanvas.screenWidth,null);
                	display.menu.dirty = false;
				}
                break;

            case 2:
                // Mode 2 allows at most three lines; the width is 80% of the screen capped at 176,
                // and text wraps 25 px inside it.
                panelHeight = (short) (3 * GameCanvas.lineHeight + 16);
                boxWidth = (short) (GameCanvas.screenWidth * 8/10);
                if (boxWidth > 176) boxWidth = 176;
                wrappedLines = display.textRenderer.wrapText(title,
                	boxWidth - 25, true, 0, true);
                // With a subtitle and a non-empty title, one more line is reserved for the title
                // that paintChoices draws above the text. Example: with lineHeight 12 and 2 lines,
                // 2*12+20+12 = 56, which is then capped to 3*12+16 = 52.
                if (game.hasSubtitle) {
                	if (this.title.equals("")) contentHeight = (short) (wrappedLines.length*GameCanvas.lineHeight + 20);
                	else contentHeight = (short) (wrappedLines.length * GameCanvas.lineHeight + 20 + GameCanvas.lineHeight);
                } else contentHeight = (short) (wrappedLines.length * GameCanvas.lineHeight + 20);
                if (contentHeight > panelHeight) contentHeight = panelHeight;
                // The panel then shrinks to the content, so a one-line message gets a short box.
                panelHeight = contentHeight;
                break;

            case 3:
                boxWidth = (short) (GameCanvas.screenWidth - 16);
                // Strip mode: the text wraps to the full box width and the height is one
                // lineHeight per line.
                wrappedLines = display.textRenderer.wrapText(title, boxWidth, true, 0, true);
                contentHeight = (short) (wrappedLines.length * GameCanvas.lineHeight);
                break;

            case 4:
                // Each wrapped line is drawn later as a vertical column, so lines wrap to the
                // screen height, and the height comes from the first line's character count times
                // (lineHeight + 1).
                boxWidth = (short) (GameCanvas.screenHeight - GameCanvas.lineHeight);
                wrappedLines = display.textRenderer.wrapText(title,  boxWidth, true, 0, false);
                contentHeight = (short) (wrappedLines[0].length() * (GameCanvas.lineHeight +1));
                break;

            case 10:
            case 11:
                panelHeight = (short) (GameCanvas.lineHeight + 15); 
                wrappedLines = display.textRenderer.wrapText(title, boxWidth, true, 0, true);
                boxWidth = (short)(GameCanvas.font.stringWidth(wrappedLines[0]) + GameCanvas.screenWidth / 5);
                if (boxWidth > 176) boxWidth = 176;
                contentHeight = (short) Math.max(wrappedLines.length * GameCanvas.lineHeight + 15, panelHeight);
                break;

            case 13:
            	boxWidth = (short) (GameCanvas.screenWidth * 8/10);
            	if (boxWidth > 176) boxWidth = 176;
                wrappedLines = display.textRenderer.wrapText(title,
                	boxWidth - 25, true, 0, true);
                // Mode 13 sets panel and content height from all lines with no three-line cap, so
                // the whole text shows at once.
                panelHeight = contentHeight = (short) (wrappedLines.length * GameCanvas.lineHeight + 20);
                break;
        }
        // Any closing flag (bits 1, 2 or 4) adds half a line of height for the button row.
        if ((flags & 7) != 0) contentHeight += GameCanvas.lineHeight / 2;
        // Mode 0 menus are sized from the items, not the message. The message is kept as
        // this.title for the header that paintChoices draws, and the width is taken from the first
        // item only.
        if (menuItemsWithNotes != null && progressBody == 0) {     
            this.choices = menuItemsWithNotes;
            this.title = title;
            contentHeight = (short) (menuItemsWithNotes.length * GameCanvas.lineHeight);
            panelHeight = (short) (menuItemsWithNotes.length * GameCanvas.lineHeight + 10);
            boxWidth = (short) (GameCanvas.font.stringWidth(choices[0]) + GameCanvas.screenWidth / 8);
        }
        // Mode 11 keeps the choices for drawMenuButtons and for packing the result, without
        // resizing the box.
        if (menuItemsWithNotes != null && progressBody == 11) choices = menuItemsWithNotes;
   
        // Content taller than two thirds of the screen becomes scrollable. Example: screen 320,
        // lineHeight 16, content 260; the limit is 213, so scrollMax = (260-213)/16 = 2, plus 2 if
        // any closing flag is set. Mode 4 is exempt because its height measures a character
        // column.
        if (contentHeight > GameCanvas.screenHeight * 2 / 3 && progressBody != 4) {
            display.scrollMax = (contentHeight - GameCanvas.screenHeight * 2 / 3) / GameCanvas.lineHeight;
            contentHeight = (short) (GameCanvas.screenHeight * 2 / 3);
            if ((flags & 7) != 0) display.scrollMax += 2;
        }
        else display.scrollMax = 0;
        int buttonPressed = 0;
        display.scrollIndex = 0;
        selection = 0;
        // Default position: 4 px above the bottom edge; most modes replace it.
        boxY = (short) (GameCanvas.screenHeight - contentHeight - 4);
        switch (progressBody) { 
            case 0:	boxY = (short) (GameCanvas.screenHeight - panelHeight); break;
            case 1:
            	boxY = (short) (GameCanvas.screenHeight - panelHeight);
                // progressValue 100 tells paint that the box may be drawn.
                progressValue = 100;
                // Runs only when progress starts below 100; each step grows the panel by 20 and
                // renders a frame.
                while (progress < 100) {
                    progress += 20;
                    game.dirtyFlags |= 1;
                    display.tick();
                    display.pause(10);
                }
                // Blocks while the reader pages through the lines; it can also set
                // game.abortRequested and return early.
                layoutLines(wrappedLines, panelHeight, false, boxWidth, boxY, progressBody);
                break;
            case 2:            
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
                // Centered vertically on the screen.
                boxY = (short) (GameCanvas.screenHeight / 2 - contentHeight / 2);
                progressValue = 100;
                layoutLines(wrappedLines, contentHeight, false, boxWidth, boxY, progressBody);
                break;
            case 3:
            	// The strip sits at three quarters of the screen height. waitCount ramps up to
            	// lineHeight/2 and back to 0, one step per 10 ms frame, and paint shows the text
            	// only at 0. On story maps, key -7 ends the ramp through checkAbort.
            	boxY = (short) (GameCanvas.screenHeight - GameCanvas.screenHeight / 4);
                while (game.waitCount < GameCanvas.lineHeight / 2)
                    if (game.isStoryMap(game.currentMapId) && checkAbort(display.pollKey())) break;
                    else { game.waitCount++; display.tick(); display.pause(10); }
                while (game.waitCount > 0 && !game.introPlayed) {
                    if (game.isStoryMap(game.currentMapId) && checkAbort(display.pollKey())) break;
                    else { game.waitCount--; display.tick(); display.pause(10); }                }
                game.waitCount = 0;
                // After an abort the dialog closes at once; otherwise buttonPressed stays 0 and
                // the key loop below waits.
                if (game.introPlayed) buttonPressed = 1;
                break;
            case 4:
                boxY = (short) (GameCanvas.screenHeight / 2 - contentHeight / 2);
                // scrollX advances 1 px per 50 ms frame until every column has passed. Example: 3
                // lines, cellSize 16, 240 px screen gives 3*24 + 120 = 192 frames; key -7 stops
                // early. buttonPressed is already 1, so the key loop is skipped.
                this.scrollX = 0;                
                buttonPressed = 1;
                int maxX = wrappedLines.length * (display.cellSize + display.cellSize / 2) + GameCanvas.screenWidth / 2;
                while (scrollX < maxX) {
                    scrollX++;
                    game.dirtyFlags |= 1;
                    if (display.pollKey() == -7) break;
                    display.tick();
                    display.pause(50);
                }
                if (game.introPlayed) break;
                scrollOffset = 0;
                display.pause(200);
                break;
            case 5:
            	// scrollOffset climbs by 1 until it passes 16, then drops by 2 until it reaches 0
            	// or less: 17 frames up and 9 down, about 1.3 s at 50 ms a frame. On story maps,
            	// key -7 cuts this short.
            	scrollOffset = 0;               
                boolean keepScrolling = true;
                boolean isUp = true;
                while (keepScrolling) {
                    if (game.isStoryMap(game.currentMapId) && checkAbort(display.pollKey())) break;
                    if (isUp) {
                    	scrollOffset++;
                        if (scrollOffset > 16) isUp = false;
                    } else scrollOffset -= 2;
                    if (scrollOffset <= 0) {
                    	scrollOffset = 0;
                        keepScrolling = false;
                    }
                    display.tick();
                    display.pause(50);
                }
                buttonPressed = 1;
                scrollOffset = 0;
                break;
            case 10:
                // Shown for one frame plus 200 ms after any paging, then closed with code 1
                // without waiting for a key.
                boxY = (short) (GameCanvas.screenHeight / 2 - contentHeight / 2);
                progressValue = 100;
                layoutLines(wrappedLines, panelHeight, false, boxWidth, boxY, progressBody);
                display.tick();
                display.pause(200);
                buttonPressed = 1;
                break;
            case 11:
            	// Laid out like mode 10, but left open for the key loop below to handle the
            	// choices.
            	boxY = (short) (GameCanvas.screenHeight / 2 - contentHeight / 2);
                progressValue = 100;
                layoutLines(wrappedLines, panelHeight, false, boxWidth, boxY, progressBody);
                break;
            case 13: // чекає на клавішу pendingKey
                boxY = (short) (GameCanvas.screenHeight / 2 - contentHeight / 2);
                progressValue = 100;
                // Only the color codes are prepared; there is no paging, so the whole text shows
                // while waiting.
                prepareLines(wrappedLines);
                boolean confirmed = false;
                while (!confirmed) {               	
                	// Any key other than the one mapped from pendingKey is ignored.
                	if (display.pollKey() == game.actionCodeToKey(pendingKey)) {                   		                        
                		confirmed = true;
                        display.clearInput();
                    }
                	display.animTick++;
                    game.counters[0]++;
                    game.dirtyFlags |= 1;
                    display.tick();
                    display.pause(50);
                }
                buttonPressed = 1;
                break;
        }
        //Beginning of selection
        int delay = 0;
        // Discards keys left over from animation or paging so they don't count as an answer.
        display.clearInput();               
        while (buttonPressed == 0) {
            int key = display.pollKey();
            // While a scripted event is pending, mode 11 takes its input from
            // game.nextScriptedAction instead of the keypad.
            if (game.pendingEvent >= 0 && progressBody == 11) key = game.nextScriptedAction();
            if (progressBody == 1) display.menu.updateAnimations();
            if (key != 0) {
                if (menuItemsWithNotes != null) {
                	if (progressBody == 11) {
                		// stepValue moves the selection within the list; mode 11 also mirrors it
                		// into scrollIndex, which its buttons use.
                		selection = (byte) GameCanvas.stepValue(selection, menuItemsWithNotes.length, key, 5);
                		display.scrollIndex = selection;
                	}
                    else selection = (byte) GameCanvas.stepValue(selection, menuItemsWithNotes.length, key, 6);
                    // When the list scrolls, scrollIndex is advanced while the items left below
                    // the selection exceed the scroll range left.
                    if (display.scrollMax > 0 && menuItemsWithNotes.length - selection > display.scrollMax - display.scrollIndex) display.scrollIndex++;  
                } else if (display.scrollMax > 0) display.scrollIndex = GameCanvas.stepValue(display.scrollIndex, display.scrollMax, key, 2);
                // Picker key handling. It applies to modes from 6 up except 11; modes 10 and 13
                // never reach it because they arrive with buttonPressed already 1. Keys -7 and -8
                // cancel with 2, keys -5, -6 and 53 ('5') confirm with 1.
                if (progressBody >= 6 && progressBody != 11) {
                    // вибір числа: вгору/вниз змінюють розряд, вліво/вправо перемикають розряд
                    switch (key) {
                        case -8:
                        case -7:
                            buttonPressed = 2;
                            keyResult = (byte) buttonPressed;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            buttonPressed = 1;
                            keyResult = (byte) buttonPressed;
                            break;
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            // Keys -1 and 50 ('2') increment, -2 and 56 ('8') decrement, and -3,
                            // -4, 52 and 54 toggle the active digit. An increment carries ones
                            // into tens and wraps to 01 past game.maxValue. Example: with maxValue
                            // 25 and value 25, ones up gives 26, which wraps to 01.
                            if (key != -2 && key != 56) {
                                if (key != -1 && key != 50) {
                                    editingOnes = (byte) (editingOnes == 0 ? 1 : 0);
                                } else {
                                    if (editingOnes == 0) tens++;
                                    else {
                                        ones++;
                                        if (ones > 9) { ones = 0; tens++; }
                                    }
                                    if (tens * 10 + ones > game.maxValue) { tens = 0; ones = 1; }
                                }
                            } else {
                                // Decrement: tens below 0 wraps to maxValue/10. If ones reaches 0
                                // while tens is 0, the value jumps to maxValue; for example, with
                                // maxValue 25, 01 down gives 25.
                                if (editingOnes == 0) {
                                    tens--;
                                    if (tens < 0) tens = (byte) (game.maxValue / 10);
                                } else {
                                    ones--;
                                    if (ones <= 0) {
                                        if (tens == 0) {
                                            tens = (byte) (game.maxValue / 10);
                                            ones = (byte) (game.maxValue % 10);
                                        } else if (ones < 0) {
                                            ones = 9;
                                            if (tens * 10 + ones > game.maxValue) ones = (byte) (game.maxValue % 10);
                                        }
                                    }
                                }
                                // A tens wrap can overshoot, so the value is clamped to maxValue.
                                if (tens * 10 + ones > game.maxValue) {
                                    tens = (byte) (game.maxValue / 10);
                                    ones = (byte) (game.maxValue % 10);
                                }
                            }
                            // Zero is never allowed; it becomes 01.
                            if (tens * 10 + ones == 0) { tens = 0; ones = 1; }
                            break;
                    }
                    display.clearInput();
                } else {
                    switch (key) {
                        case -8:
                        case -7:
                            // Cancel stores keyResult 2, which the check below turns into an exit
                            // on this same pass whatever code is stored. The stored code is 4 if
                            // no closing flag is set, 2 with bit 2, and otherwise 4 with bit 4.
                            keyResult = 2;
                            if ((flags & 7) == 0) buttonPressed = 4;
                            if ((flags & 2) == 2) buttonPressed = 2;
                            else if ((flags & 4) == 4) buttonPressed = 4;
                            // In mode 11, cancel moves scrollIndex to 2, the third of the
                            // showChoice entries.
                            if (progressBody == 11) display.scrollIndex = 2;
                            break;
                        case -6:
                        case -5:
                        // Confirm keys include 42 ('*') and 53 ('5'). Bit 4 overrides bit 1, so
                        // flags 5 closes with 4; with no closing flag set, confirm also closes
                        // with 4.
                        case 42:
                        case 53:
                            keyResult = 1;
                            if ((flags & 7) == 0) buttonPressed = 4;
                            if ((flags & 1) == 1) buttonPressed = 1;
                            if ((flags & 4) == 4) buttonPressed = 4;
                            break;
                    }
                    display.clearInput();
                }
            }
            // keyResult is static, so it is cleared here before leaving; otherwise the next dialog
            // would close on its first pass.
            if (keyResult == 2) {
            	keyResult = 0;
                break;
            }
            // Each waiting pass marks the screen dirty, advances counters[0], ticks and pauses 50
            // ms.
            game.dirtyFlags |= 1;
            game.counters[0]++;
            display.tick();
            display.pause(50);
            display.animTick++;
            // Auto-close applies only in modes below 6, with pauseType above 0 and flags either 0
            // or with bit 4 set. Example: pauseType 40 closes on the 41st pass, about 2 s.
            if (progressBody < 6) { // автоматичне закриття після pauseType кадрів
                delay++;
                if (pauseType > 0 && delay > pauseType && ((flags & 4) == 4 || flags == 0)) {
                    buttonPressed = 1;
                }
            }
        }
        // When choices were given, selection goes into bits 8 and up. Example: item 1 confirmed
        // gives 1 | 1<<8 = 257.
        display.clearInput();
        choiceWidths = null;
        if (choices != null) buttonPressed |= selection << 8;

        // Resets the shared state so paint no longer shows this dialog.
        dialogMode = 0;
        wrappedLines = null;
        lines = null;
        this.title = "";
        choices = null;
        scrollOffset = 0;
        game.dirtyFlags |= 1; // the field under the closed box is drawn again
        return buttonPressed;
    }

    /**
     * Returns true only for key -7 on a story map; it sets game.introPlayed, which the caller's
     * loops and later checks use to skip the rest.
     */
    private boolean checkAbort(int key) {
        if (game.isStoryMap(game.currentMapId) && key == -7) {
            game.introPlayed = true;
            return true;
        }
        return false;
    }

    void layoutLines(String[] message, int wordCount, boolean disable, int x, int y, int menuType) {
    	clearLayout();
        display.clearInput();
        // Overwrites the sizes that run computed with the values passed in.
        contentHeight = (short) wordCount;
        boxWidth = (short) x;
        boxY = (short) y;
        prepareLines(message);
        for (int i = 0; i < message.length; i++) {
            charReady = 1;
            int delay = 2;
            if (menuType == 12) delay = 3;
            if (i % delay == 0 && i > 0) { // після кожної порції рядків чекаємо на клавішу
                while (display.pollKey() == 0) {
                    if (menuType == 1) display.menu.updateAnimations();
                    display.animTick++;
                    game.counters[0]++;
                    game.dirtyFlags |= 1;
                    display.tick();
                    display.pause(50);
                }
                // In mode 1, key -7 while choiceIndex is 1, or -6 while it is 0, sets
                // game.abortRequested and returns at once, leaving the remaining lines unshown.
                if (menuType == 1 && ((display.lastAction == -7 && display.choiceIndex == 1) || display.lastAction == -6 && display.choiceIndex == 0)) {
                    display.clearInput();
                	game.abortRequested = true;
                    return;
                }
                display.clearInput();
            }

            cursorIndex = i;
            switch (menuType) {
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                case 12:
                    display.animTick++;
                    // Only these modes count shown characters, one per character plus one per line
                    // end; other modes leave charCount at 0.
                    charCount += (short) (lines[i].length() + 1);
                    break;
            }
        }
        display.clearInput();
    }

    /**
     * Copies the lines and carries an unclosed '&' color code onto the next line. Example:
     * "ab&2cd" followed by "ef" turns the second line into "&2ef". Because each modified line is
     * scanned in turn, a code stays open across several lines until a '*' closes it.
     */
    private void prepareLines(String[] message) {
        // незакритий код кольору '&' переноситься на наступний рядок
        lines = new String[message.length];
        lines[0] = "";
        for (int i = 0; i < message.length; i++) lines[i] = message[i];
        for (int i = 0; i < message.length; i++) {

            boolean autoAlign = false;
            int autoAlignColor = 0;
            for (int j = 0; j < lines[i].length(); j++) {
                if (lines[i].charAt(j) == '&') {
                    autoAlign = true;
                    autoAlignColor = j + 1;
                }
                if (autoAlign) if (lines[i].charAt(j) == '*') autoAlign = false;
            }
            if (autoAlign && i + 1 < message.length) lines[i + 1] = "&" + lines[i].charAt(autoAlignColor) + lines[i + 1];
        }
    }

    public void clearLayout() {
    	cursorIndex = 0;
        charReady = 0;
        charCount = 0;
        lines = null;
    }

    /**
     * Draws the mode's header, then the text lines inside a clip of panelHeight, one character at
     * a time so the '&' and '*' color markup can switch colors mid-line. At most choicesVisible
     * lines are shown.
     */
    void paintChoices(Graphics g, int position_, int y_, short[] width, int choicesVisible, int paintColor) {
        g.setFont(GameCanvas.font);
        // Text starts 6 px below the box top.
        int j1 = y_ + 6;
        switch (dialogMode) {
            case 0: // заголовок над меню
            	// Mode 0: the menu title is wrapped to the screen width and drawn in its own box
            	// stacked just above the panel, with its last line directly over it.
            	String[] selectionTitle = display.textRenderer.wrapText(
                    		this.title, GameCanvas.screenWidth
                    		- 15, true, 0, true);
                display.textRenderer.drawBox(g, 0,
                        GameCanvas.screenHeight - panelHeight - (GameCanvas.lineHeight
                        * selectionTitle.length + 4), GameCanvas.screenWidth, GameCanvas.lineHeight * selectionTitle.length + 5, 0,0, 4);
               
                for (int i = 0; i < selectionTitle.length; i++) display.textRenderer.drawTextShadow(selectionTitle[i], 6, GameCanvas.screenHeight - panelHeight - GameCanvas.lineHeight
                		* (selectionTitle.length - i), g, 0x9DFFB1, 0, 1, 20);
                break;
            case 1:
                // Mode 1: the title tab is the title width plus 28 px, drawn above the panel.
                if (!title.equals("")) {
                	display.textRenderer.drawBox(g, 0, GameCanvas.screenHeight - panelHeight
                            - (GameCanvas.lineHeight + 4),
                            GameCanvas.font.stringWidth(title) + 28, GameCanvas.lineHeight + 5, 0, 0, 4);
                    display.textRenderer.drawTextShadow(title, 6, GameCanvas.screenHeight - panelHeight - GameCanvas.lineHeight , g, 0x9DFFB1, 0, 1, 20);
                }
                break;
            case 2:
                // Mode 2: the title is centered and pushes the text down one line, which matches
                // the extra line reserved in run.
                if (!title.equals("") && game.hasSubtitle) {
                    display.textRenderer.drawTextShadow(title, GameCanvas.screenWidth / 2, j1, g, 0x9DFFB1, 0, 1, 17);
                    j1 += GameCanvas.lineHeight ;
                }
                break;
        }

        g.setClip(position_, y_, GameCanvas.screenWidth, panelHeight);
        g.setFont(GameCanvas.font);
        int j = lines.length;
        if (j > choicesVisible)
            j = choicesVisible;
        int ii = cursorIndex - j + 1;

        if (ii < 0) ii = 0;

        // The color code carries across lines within one call.
        byte c = 0; //поточний код кольору
        for (int i = 0; i < j; i++) {
            int i1 = (i + ii) % lines.length;
            if (dialogMode == 0) i1 = i;
            if (lines[i1] == null) break;
            int i2 = 0; // з початку рядка по x
            for (int i3 = 0; i3 < lines[i1].length(); i3++) {
                // The character after '&' must be a single digit, otherwise Integer.parseInt
                // throws NumberFormatException. That digit is itself skipped from output by the
                // check below, and '*' resets the color to 0.
                if (lines[i1].charAt(i3) == '&') {
                    c = (byte) Integer.parseInt(lines[i1].substring(i3 + 1, i3 + 2));
                } else if (lines[i1].charAt(i3) == '*') {
                    c = 0;
                } else if (!(i3 > 0 && lines[i1].charAt(i3 - 1) == '&')) {
                    int col = setColorFor(g, c, true);
                    // Centered modes shift each character so that the whole line's measured width
                    // is centered in boxWidth. Colored characters (c > 0) go through
                    // drawGradientText raised 2 px; uncolored ones use shadow text in the color
                    // from setColorFor.
                    if (dialogMode == 2 || dialogMode == 6 || dialogMode == 7 || dialogMode == 8 || dialogMode == 10 || dialogMode == 11 || dialogMode == 12 || dialogMode == 13) {
                        if (c > 0) {
                            display.textRenderer.drawGradientText(String.valueOf(lines[i1].charAt(i3)), position_ + 1 + i2 + boxWidth / 2 - display.textRenderer.measureWidth(lines[i1]) / 2, j1 - 2, g, 0x0, c, 20, true, -1);
                        } else display.textRenderer.drawTextShadow(String.valueOf(lines[i1].charAt(i3)), position_ + 1 + i2 + boxWidth / 2 - display.textRenderer.measureWidth(lines[i1]) / 2, j1, g, col, 0, 1, 20);
                    } else {
                        if (c > 0) {
                            display.textRenderer.drawGradientText(String.valueOf(lines[i1].charAt(i3)), position_ + 1 + i2, j1 - 2, g, 0x0, c, 20, true, -1);
                        } else display.textRenderer.drawTextShadow(String.valueOf(lines[i1].charAt(i3)), position_ + 1 + i2, j1, g, col, 0, 1, 20);
                    }
                    // Advances by this character's own width, since characters are drawn one at a
                    // time.
                    i2 += GameCanvas.font.stringWidth("" + lines[i1].charAt(i3));
                }
            }
            j1 += GameCanvas.lineHeight;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws the lines in white; in list mode they run on as one row, otherwise each starts a new
     * row lineHeight lower. An anchor of 0 is treated by MIDP as TOP|LEFT.
     */
    void drawLines(Graphics graphics, String[] wrapedText, int xofs, int yofs, boolean isListMode, boolean selector) {
    	int x=0;
    	int y=0;
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < wrapedText.length; i++) { 
            if (!isListMode) x = 0;
            graphics.drawString(wrapedText[i], xofs + 1 + x, yofs + y, 0);
            x+=GameCanvas.font.stringWidth(wrapedText[i]);
            if (!isListMode) {
            	y+=GameCanvas.lineHeight;
            }
        }
    }

    /**
     * Sets the Graphics color for a color code from the '&' markup and returns a color for the
     * shadow-text path; code 0 and any unlisted code give white.
     */
    private int setColorFor(Graphics g, byte colorCode, boolean def) {
    	int res=0;
        switch (colorCode) {
            case 1:
            	g.setColor(0xC9F870);
            	res=0xC9F870; 
                break;
            case 2:
            	g.setColor(0x61FFFF);
            	res=0x61FFFF; 
                break;
            case 3:
            	g.setColor(0xff0000);
                res=0xff0000; 
                break;
            case 4:
            	g.setColor(0xff0000);
                break;
            case 5:
            	g.setColor(0xFC7700);
                res=0xFC7700; 
                break;
            default:
            	g.setColor(0xffffff);
                res=0xffffff;
                break;
        }    
        return res;
    }

    /**
     * Draws a clipped scrolling list starting at item pos. An optional sprite on the left shifts
     * the text right by its frame width. Items starting with '#' are drawn without the '#' and
     * with 1 px extra space above and below. Up and down arrows appear when scrollIndex shows
     * hidden rows above or below.
     */
    void paintList(Graphics g, int x, int y, int w, int h, String[] items, int pos, short[] picture) {

        int delX = 0;
        if (picture != null) { 
        	// картинка ліворуч від тексту
        	short[] spriteRegion = {0, 0, 0, 0};
        	// spriteRegion receives the frame bounds; the sprite is offset so that its left and
        	// top edges land at x, y.
        	display.menu.getFrameBounds(0, 0, picture[0], spriteRegion, -1);
        	display.drawSpriteSheet(g, picture, x - spriteRegion[0],
                    y - spriteRegion[1], display.animTick, -1, null);
        	delX += spriteRegion[2] - spriteRegion[0];
        }
        g.setClip(x, y, w, h);
        int ys = y;
        // Number of whole rows that fit; the loop also stops at the end of the items or when the
        // next row would pass the bottom.
        int lines = h / GameCanvas.lineHeight;
        for (int i = 0; i < lines; i++) {
            int index = i + pos;
            if (index >= items.length) break;
            if (ys + GameCanvas.lineHeight > y + h) break;
            if (items[index].length() > 0 && items[index].charAt(0) == '#') {
                ys++;
                display.textRenderer.drawTextShadow(items[index].substring(1), x + delX + 1, ys, g, 0xE4CE81, 0x281321, 1, 20);
                ys++;
            }
            else display.textRenderer.drawTextShadow(items[index], delX + x + 1, ys, g, 0xE4CE81,0x281321, 1, 20);
            ys += GameCanvas.lineHeight;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (display.scrollIndex > 0) display.drawArrow(g, GameCanvas.screenWidth / 2, y - 14, 0); 
        if (display.scrollIndex + 1 < display.scrollMax) display.drawArrow(g, GameCanvas.screenWidth / 2, y + h + 6, 1); 
    }

    /**
     * Renders the active dialog for the current dialogMode using the layout that run and
     * layoutLines set. menuMode is restored from savedStyle first, and some modes then override
     * it.
     */
    void paint(Graphics g) {
        currentValue = tens * 10 + ones;
        int position_ = (GameCanvas.screenWidth - boxWidth) / 2, y_ = boxY, x2 = y_ + contentHeight,
        x = GameCanvas.screenWidth - 2, w = GameCanvas.screenWidth;
        // Centered modes use boxWidth, centered horizontally; the other modes span the screen.
        if (dialogMode == 2 || dialogMode == 6 || dialogMode == 7 || dialogMode == 8 || dialogMode == 10 || dialogMode == 11 || dialogMode == 13) {
            w = boxWidth;
            position_ = (GameCanvas.screenWidth - w) / 2;
            x = position_ + w - 2;
        }
        display.menuMode = savedStyle;
        switch (dialogMode) {
            case 0:
            	// Mode 0: lines is pointed at the choices so paintChoices draws the items. The
            	// highlight bar sits at y_ + 4 + lineHeight * selection.
            	position_ = 0;
            	display.menuMode = 43;
                lines=choices;
                display.textRenderer.drawBox(g, position_, y_, w, panelHeight, 0,0, 4);
                display.textRenderer.fillPanel(g, position_ + 6, y_ + 4 + GameCanvas.lineHeight	* selection, w - 14,	 GameCanvas.lineHeight - 1, 1);
                paintChoices(g, position_ + 6, y_, null, lines.length, 0x281321);
                break; 
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
                // Mode 1: the panel grows from its center as progress rises. Example: with
                // progress 60 and w 240, x = -4 + 40*248/200 = 45 and the width is 248*60/100 =
                // 148.
                if (dialogMode == 1) {
                	display.panel.paint(g);
                	display.menuMode = 19;
                    position_ = 0;
                    if (choiceWidths != null && progress == 100)
                    	display.drawSpriteSheet(g, choiceWidths, display.sideFlag ? 0
                                : GameCanvas.screenWidth,
                                y_, display.animTick / 3, -1, null);
                    display.textRenderer.drawBox(g,
                            position_ - 4 + (100 - progress) * (w + 8) / 200, y_ + (100 - progress) * panelHeight / 200,
                            (w + 8) * progress / 100, panelHeight * progress / 100, 0,0, 4);
                    // Text and the corner label appear only when the panel is fully open and
                    // layoutLines has prepared the lines; two lines are visible at a time.
                    if (progress == 100 && lines != null) {
                        paintChoices(g, position_ + 10, y_ + 2, choiceWidths, 2, 0x281321);
                        display.menu.drawLabel(g, GameCanvas.screenWidth - display.cellSize, GameCanvas.screenHeight - GameCanvas.lineHeight, 50, 0xFC7700,null);
                    }
                }
                // Modes 2, 10, 11 and 13, once ready: box, optional mode-11 buttons, and text. Two
                // lines are visible, or all lines in mode 13.
                if (progressValue >= 100 && lines != null && (dialogMode == 2 || dialogMode == 10 || dialogMode == 11 || dialogMode == 13)) {
                	if(dialogMode == 2)display.menuMode = 2;
                    if (dialogMode == 2) {
                    	display.textRenderer.drawBox(g,
                                GameCanvas.screenWidth / 2 - w / 2, y_, w,
                                panelHeight, 1,0, 4);
                    } else {
                    	display.textRenderer.drawBox(g,
                                GameCanvas.screenWidth / 2 - w / 2, y_, w,
                                panelHeight,  1, 0, 2);
                    }
                    if (dialogMode == 11) display.menu.drawMenuButtons(g, y_ + panelHeight - 3, choices);
                    int j = wrappedLines.length;
                    if (j > 2) j = 2;
                    if (dialogMode == 13) j = wrappedLines.length;
                    y_ += 2;
                    // Without buttons, text sits 4 px lower.
                    if (!showButtons && dialogMode != 11) y_ += 4;
                    paintChoices(g, position_, y_, choiceWidths, j, 0x281321);
                    // In mode 2, a down arrow shows while lines remain beyond scrollIndex + j.
                    if (display.scrollIndex + j < lines.length && dialogMode == 2) display.drawArrow(g, position_ + w - 17, y_ + panelHeight - 6, 1);
                }
                // choiceIndex 1 swaps which of texts[5] and texts[6] is drawn on the left.
                if (showButtons && progressValue >= 100) {
                    if (display.choiceIndex == 1) {
                        display.textRenderer.drawTextShadow(game.texts[5], GameCanvas.screenWidth / 2 - w / 2 + 4, y_ + panelHeight - 4, g, 0xFFF12B, 0x281321, 1, 36);
                        display.textRenderer.drawTextShadow(game.texts[6], GameCanvas.screenWidth / 2 + w / 2 - 4, y_ + panelHeight - 4, g, 0xFFF12B, 0x281321, 1, 40);
                    } else {
                        display.textRenderer.drawTextShadow(game.texts[6], GameCanvas.screenWidth / 2 - w / 2 + 4, y_ + panelHeight - 4, g, 0xFFF12B, 0x281321, 1, 36);
                        display.textRenderer.drawTextShadow(game.texts[5], GameCanvas.screenWidth / 2 + w / 2 - 4, y_ + panelHeight - 4, g, 0xFFF12B, 0x281321, 1, 40);
                    }
                }
                // Picker: a box, a digit field spanning 20% to 80% of the width, and a result line
                // showing game.damage times currentValue, labelled texts[238] or texts[239]
                // depending on savedIndex of the first panel. Example: damage 12 and value 05 show
                // 60. The digits sit at center ± cellSize/2.
                if (dialogMode >= 6 && dialogMode < 10 && progressValue >= 100) { // вибір числа
                	display.textRenderer.drawBox(g, GameCanvas.screenWidth / 2 - w / 2, y_, w, panelHeight, 1, 0, 2);
                    int leftDigitX = GameCanvas.screenWidth / 2 - display.cellSize * 2 / 4, rightDigitX = GameCanvas.screenWidth / 2 + display.cellSize * 2 / 4;
                    
                    display.textRenderer.drawBox(g, position_ + w * 2 / 10, y_ + 15,
                    		w * 6 / 10, GameCanvas.lineHeight + 4, 0, 0, 4);
                    if (( (GamePanel) game.panels.elementAt(0)).savedIndex == 0) display.textRenderer.drawTextShadow(game.texts[238] + (game.damage * currentValue), GameCanvas.screenWidth / 2, y_ + panelHeight - 5 - GameCanvas.lineHeight, g, 0xE4CE81, 0x281321, 1, 33);
                    else display.textRenderer.drawTextShadow(game.texts[239] + (game.damage * currentValue), GameCanvas.screenWidth / 2, y_ + panelHeight - 5 - GameCanvas.lineHeight, g, 0xE4CE81, 0x281321, 1, 33);
                    display.textRenderer.drawTextShadow("" + tens, leftDigitX, y_ + 15 + 3, g, 0xFFFFFF, 0x281321, 1, 17);
                    display.textRenderer.drawTextShadow("" + ones, rightDigitX, y_ + 15 + 3, g, 0xFFFFFF, 0x281321, 1, 17);
                    // стрілки над і під розрядом, що редагується
                    display.drawArrow(g, (editingOnes == 0 ? leftDigitX : rightDigitX) + 1, y_, 0);
                    display.drawArrow(g, (editingOnes == 0 ? leftDigitX : rightDigitX) + 1, y_ + 4 + GameCanvas.lineHeight + 11 + 17, 1);
                    // choiceIndex 1 swaps which side the left and right icons are drawn on.
                    if (display.choiceIndex == 1) {
                    	display.drawSpriteSheet(g, display.leftIcon, GameCanvas.screenWidth / 2 - w / 2 + 20 + w * 1 / 10, y_ + panelHeight, display.animTick / 2, -1, null);
                    	display.drawSpriteSheet(g, display.rightIcon, GameCanvas.screenWidth / 2 + w / 2 - 20 - w * 1 / 10, y_ + panelHeight, display.animTick / 2, -1, null);
                    } else { 
                    	display.drawSpriteSheet(g, display.rightIcon, GameCanvas.screenWidth / 2 - w / 2 + 20 + w * 1 / 10, y_ + panelHeight, display.animTick / 2, -1, null);
                    	display.drawSpriteSheet(g, display.leftIcon, GameCanvas.screenWidth / 2 + w / 2 - 20 - w * 1 / 10, y_ + panelHeight, display.animTick / 2, -1, null);
                    }
                }
                x -= 5;
                x2 += 2;
                break;
            case 3:
                // Strip mode: the divider extends 8 px past the text on each side; the text
                // appears only once waitCount has returned to 0.
                game.drawDivider(g, GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(wrappedLines[0]) / 2 - 8, GameCanvas.screenHeight - GameCanvas.screenHeight / 4,
                        GameCanvas.screenWidth / 2 + GameCanvas.font.stringWidth(wrappedLines[0]) / 2 + 8);
                if (game.waitCount == 0) {
                	g.setColor(0xD4D4D4); 
                	g.drawString(wrappedLines[0], GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(wrappedLines[0]) / 2,
                			 GameCanvas.screenHeight - GameCanvas.screenHeight / 4, 0);
                }
                break;
            case 4:
            	display.menuMode = 43;
                // Column i is drawn at scrollX - i*1.5*cellSize, so later lines trail to the left,
                // with characters stacked font height + 3 apart. Story maps draw them in plain
                // black, other maps with shadow; anchor 20 is TOP|LEFT.
                for (int i = 0; i < wrappedLines.length; i++) { // кожен рядок виводиться вертикальним стовпцем
                	int y1 = 0;
                    for (int j = 0; j < wrappedLines[i].length(); j++) { 
                        if (game.isStoryMap(game.currentMapId)) {
                        	 g.setColor(0x0);
                        	 g.drawString("" + wrappedLines[i].charAt(j), scrollX - i * (display.cellSize + display.cellSize / 2), y_ + y1, 20); 
                             
                        } else display.textRenderer.drawTextShadow("" + wrappedLines[i].charAt(j), scrollX - i * (display.cellSize + display.cellSize / 2), y_ + y1, g, 0xE4CE81, 0x281321, 1, 20);
                        y1 += GameCanvas.font.getHeight() + 3;
                    }
                }
                display.menu.drawLabel(g, GameCanvas.screenWidth - display.cellSize, GameCanvas.screenHeight - GameCanvas.lineHeight, 50, 0xFC7700,null);
                break;
            case 5:
            	for (int i = 0; i < wrappedLines.length; i++) {
                	int nx1 = 0;
                    for (int j = 0; j < wrappedLines[i].length(); j++) { 
                        display.textRenderer.drawGradientText(String.valueOf(wrappedLines[i].charAt(j)), (GameCanvas.screenWidth - GameCanvas.font.stringWidth(wrappedLines[i]) - wrappedLines[i].length()) / 2 + nx1, GameCanvas.screenHeight - GameCanvas.lineHeight * (i + 1) - GameCanvas.lineHeight, g, 0x0, 3, 20, false, scrollOffset);                        
                        nx1 += GameCanvas.font.charWidth(wrappedLines[i].charAt(j)) + 1;
                    }
                }
                break;
        }
        g.setClip(position_, y_, boxWidth, contentHeight);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Mode 1 without buttons: the sprite indicator in the corner bobs 0 to 2 px as animTick/2
        // % 3 cycles.
        if (dialogMode == 1 && progressValue >= 100 && !showButtons) display.drawSprites(g, display.spriteList, GameCanvas.screenWidth - 22, GameCanvas.screenHeight - 14 + display.animTick / 2 % 3, 3, 33, null);
    }
}
