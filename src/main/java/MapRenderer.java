/*
 * Draws the map and overlay effects for a BattleScreen. Flat maps go through a wrap-around
 * off-screen image of 16-pixel tiles: it is fully redrawn when needsRedraw is set, otherwise only
 * newly exposed columns or rows are painted, and it is copied to the screen in up to four pieces.
 * drawScene walks the grid cell by cell, interleaving objects and ready actors in depth order. The
 * rest moves the camera toward an actor and draws screen shake, colour and white flashes, a black
 * screen, growing and shrinking bars, and falling diagonal streaks. Scroll offsets, cached tile
 * bounds and the streak arrays are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {  
    /**
     * When true, followTarget leaves the camera alone while viewMode is above 1.
     */
    boolean cameraLocked = true;

    private BattleScreen world;
    /**
     * Last value of world slot (2,0) seen during a full redraw; a change reloads cachedX/cachedY
     * and resets the offsets without shake.
     */
    private int lastViewKey = -1;
    private static int lastOffsetX = 0, lastOffsetY = 0;
    /**
     * Scroll position in pixels, recomputed in each renderMap as the negated camera params 6 and 7
     * minus the shake offsets; drawTiles uses it to pick tiles and positions in the ring buffer.
     */
    public static int offsetX = 0, offsetY = 0;
    public static int shakeOriginX = 0, shakeOriginY = 0;
    public final int tileWidth, tileHeight;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Buffer size in pixels, fixed when the buffer is created: the view rounded down to whole
     * tiles plus two extra tiles on each axis.
     */
    private int bufferWidth, bufferHeight;
    public int cachedX, cachedY;
    short viewWidth, viewHeight;
    /**
     * Inclusive tile range currently painted in the buffer; drawTiles compares it with the new
     * range to decide which columns or rows to repaint.
     */
    private static int cachedLeft, cachedRight, cachedTop, cachedBottom;
    /**
     * Forces the next drawTiles to repaint the whole visible tile range; set at class load and by
     * resetState.
     */
    private static boolean needsRedraw;
    /**
     * Vertical screen position at which buffer pieces are drawn; nothing in this class changes it
     * from 0.
     */
    private static int tileOffset;
    /**
     * Frames of shake left; counted down by updateShake unless shakeSustained is set.
     */
    protected byte shakeTimer;
    /**
     * Bit 0 enables horizontal shake and bit 1 vertical shake.
     */
    protected byte shakeFlags;
    protected byte shakeX, shakeY;
    protected boolean shakeSustained;
    protected boolean colorFlashActive;
    protected byte colorFlashType;
    protected int colorFlashCounter;
    protected byte colorFlashPeriod;
    /**
     * A positive even count paints the screen white, and drawScene also hides map objects on even
     * counts, so stepping the count makes both blink.
     */
    protected byte whiteFlashCount;
    protected boolean blackScreen;
    protected boolean scrolling;
    /**
     * Height of each bar drawn by drawCurtain, changed by 4 on each call.
     */
    protected short curtainHeight;
    protected boolean dialogDone;
    /**
     * Height of each bar drawn by drawFade, changed by screenHeight/30 on each call.
     */
    protected int fadeHeight;
    /**
     * Per-streak x/y position, speed and colour table; null until initStars and cleared by
     * clearStars.
     */
    public static short[][] starPositions;
    public static byte[] starSpeeds;
    public static int[] starColors;
    public static int starCount;
    /**
     * Base per-frame distance for the streaks; each streak moves gravity minus its speed.
     */
    public static int gravity;
    
    static {
        MapRenderer.needsRedraw = true;
        MapRenderer.tileOffset = 0;
        MapRenderer.gravity = 18;
    }
    
    /**
     * The view width is the screen width and the view height comes from world.screenBounds[3]; the
     * tile buffer is created later, in renderMap.
     */
    public MapRenderer(final BattleScreen world) {
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.buffer = null;
        this.bufferGraphics = null;
        this.bufferWidth = 0;
        this.bufferHeight = 0;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.shakeSustained = false;
        this.fadeHeight = 0;
        this.world = world;
        this.viewWidth = GameCanvas.screenWidth;
        this.viewHeight = world.screenBounds[3];
    }
    
    /**
     * Clears every overlay effect except the fade and forces a full tile redraw on the next frame.
     */
    public void resetState() {
        MapRenderer.needsRedraw = true;
        this.whiteFlashCount = 0;
        this.blackScreen = false;
        this.colorFlashActive = false;
        this.shakeTimer = 0;
        this.shakeFlags = 0;
        this.shakeX = 0;
        this.shakeY = 0;
        this.scrolling = false;
        this.curtainHeight = 0;
    }
    
    /**
     * Steps the camera toward the actor on each axis. If the actor is more than half a screen
     * away, the camera moves by the actor's speed. Otherwise it moves by the speed or by the
     * remaining distance, whichever is smaller, so it stops exactly on the actor.
     */
    public void followTarget(final Actor actor) {
        if (this.world.viewMode > 1 && this.cameraLocked) {
            return;
        }
        final short lastX = this.world.cameraX;
        final short lastY = this.world.cameraY;
        // Six-bit speed from bits 10 to 15 of spriteInfo, 0 to 63; for example spriteInfo 0x1400
        // gives 5.
        final int speed = actor.spriteInfo >> 10 & 0x3F;
        final int initialSpeed = speed;
        final int initialSpeed2 = speed;
        if (actor.position[0] > this.world.cameraX) {
            if (actor.position[0] - this.world.cameraX > GameCanvas.screenWidth / 2) {
                this.world.cameraX += (short)speed;
            }
            else if (initialSpeed > actor.position[0] - this.world.cameraX) {
                this.world.cameraX += (short)(actor.position[0] - this.world.cameraX);
            }
            else {
                this.world.cameraX += (short)initialSpeed;
            }
        }
        else if (actor.position[0] < this.world.cameraX) {
            if (actor.position[0] - this.world.cameraX < -GameCanvas.screenWidth / 2) {
                this.world.cameraX -= (short)speed;
            }
            else if (initialSpeed > this.world.cameraX - actor.position[0]) {
                this.world.cameraX -= (short)(this.world.cameraX - actor.position[0]);
            }
            else {
                this.world.cameraX -= (short)initialSpeed;
            }
        }
        if (actor.position[1] > this.world.cameraY) {
            if (actor.position[1] - this.world.cameraY > GameCanvas.screenHeight / 2) {
                this.world.cameraY += (short)speed;
            }
            else if (initialSpeed2 > actor.position[1] - this.world.cameraY) {
                this.world.cameraY += (short)(actor.position[1] - this.world.cameraY);
            }
            else {
                this.world.cameraY += (short)initialSpeed2;
            }
        }
        else if (actor.position[1] < this.world.cameraY) {
            if (actor.position[1] - this.world.cameraY < -GameCanvas.screenHeight / 2) {
                this.world.cameraY -= (short)speed;
            }
            else if (initialSpeed2 > this.world.cameraY - actor.position[1]) {
                this.world.cameraY -= (short)(this.world.cameraY - actor.position[1]);
            }
            else {
                this.world.cameraY -= (short)initialSpeed2;
            }
        }
        // Compares the actor with the camera position from before this call; unless the actor was
        // already on it, the view is refreshed and dirty bit 0x2 is raised.
        if (actor.position[1] != lastY || actor.position[0] != lastX) {
            this.world.updateView(this.world.cameraX, this.world.cameraY, false, false);
            this.world.dirtyFlags |= 0x2;
        }
    }
    
    void clearBuffer() {
        this.buffer = null;
    }
    
    // Frees what the renderer holds: the off-screen tile buffer and the rain
    void release() {
        this.clearBuffer();
        this.bufferGraphics = null;
        this.clearStars();
    }
    
    /**
     * Draws the tile buffer for the current camera and shake. The buffer is created lazily, only
     * while viewMode is below 2; with no buffer nothing is drawn.
     */
    public synchronized void renderMap(final Graphics graphics) {
        MapRenderer.offsetX = -this.world.cameraParams[6] - this.shakeX;
        MapRenderer.offsetY = -this.world.cameraParams[7] - this.shakeY;
        if (this.buffer == null && this.world.viewMode < 2) {
            // For example, a 176x208 view gives (11+2)*16 = 208 by (13+2)*16 = 240 pixels, leaving
            // a spare tile around the view for incremental redraw.
            this.bufferWidth = (this.viewWidth / 16 + 2) * 16;
            this.bufferHeight = (this.viewHeight / 16 + 2) * 16;
            this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();
            // The new image starts all black, so cells not yet painted show black.
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
            this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
        }
        if (this.buffer == null) {
            return;
        }
        // During a pending full redraw, a new map slot value reloads the cached camera origin and
        // drops the shake from the offsets, so the full paint uses unshaken positions.
        if (MapRenderer.needsRedraw) {
            final int mapId = this.world.getSlotValue(2, 0, false);
            if (this.lastViewKey != mapId) {
                this.lastViewKey = mapId;
                this.cachedX = this.world.cameraParams[8];
                this.cachedY = this.world.cameraParams[9];
                MapRenderer.offsetX = -this.world.cameraParams[6];
                MapRenderer.offsetY = -this.world.cameraParams[7];
            }
            MapRenderer.lastOffsetX = MapRenderer.offsetX;
            MapRenderer.lastOffsetY = MapRenderer.offsetY;
        }
        if (MapRenderer.lastOffsetX != MapRenderer.offsetX || MapRenderer.lastOffsetY != MapRenderer.offsetY) {
            MapRenderer.lastOffsetX = MapRenderer.offsetX;
            MapRenderer.lastOffsetY = MapRenderer.offsetY;
        }
        this.drawBuffer(graphics);
        // Resets the clip left by the last buffer piece so later drawing covers the whole view.
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
    }
    
    // Copies the part of the ring buffer starting at (sourceX, sourceY) to (screenX, screenY)
    private void drawBufferRegion(final Graphics graphics, final int sourceX, final int sourceY, final int width, final int height, final int screenX, final int screenY) {
        graphics.setClip(screenX, screenY, width, height);
        graphics.drawImage(this.buffer, screenX - sourceX, screenY - sourceY, 0);
    }
    
    public void drawBuffer(final Graphics graphics) {
        this.drawTiles(graphics, MapRenderer.offsetX, MapRenderer.offsetY);
    }
    
    /**
     * Keeps the ring buffer current and copies the visible part to the screen. Tile range example:
     * scrollX 40 with a 176-wide view gives columns 2 to 14.
     */
    private void drawTiles(final Graphics graphics, final int scrollX, final int scrollY) {
        if (this.world.viewMode == 2) {
            return;
        }
        final int left = scrollX / 16;
        final int right = left + this.viewWidth / 16 + 1;
        final int top = scrollY / 16;
        final int bottom = top + this.viewHeight / 16 + 1;
        if (MapRenderer.needsRedraw) {
            MapRenderer.needsRedraw = false;
            this.drawTileBlock(this.bufferGraphics, left, top, right, bottom);
            MapRenderer.cachedLeft = left;
            MapRenderer.cachedTop = top;
            MapRenderer.cachedRight = right;
            MapRenderer.cachedBottom = bottom;
        }
        // Horizontal scroll: only the columns that entered the view are painted, over the current
        // rows. Moving right paints from one past the old right edge to the new right; moving left
        // paints from the new left to one before the old left.
        if (MapRenderer.cachedLeft != left) {
            int startTileX;
            int endTileX;
            if (MapRenderer.cachedLeft < left) {
                startTileX = MapRenderer.cachedRight + 1;
                endTileX = right;
            }
            else {
                startTileX = left;
                endTileX = MapRenderer.cachedLeft - 1;
            }
            this.drawTileBlock(this.bufferGraphics, startTileX, top, endTileX, bottom);
            MapRenderer.cachedLeft = left;
            MapRenderer.cachedRight = right;
        }
        // Vertical scroll is handled the same way, over the current columns.
        if (MapRenderer.cachedTop != top) {
            int startTileY;
            int endTileY;
            if (MapRenderer.cachedTop < top) {
                startTileY = MapRenderer.cachedBottom + 1;
                endTileY = bottom;
            }
            else {
                startTileY = top;
                endTileY = MapRenderer.cachedTop - 1;
            }
            this.drawTileBlock(this.bufferGraphics, left, startTileY, right, endTileY);
            MapRenderer.cachedTop = top;
            MapRenderer.cachedBottom = bottom;
        }
        // srcX/srcY is where the view starts inside the buffer and wrapX/wrapY is where it ends.
        // If the end lies past the start, that axis does not wrap. Example: bufferWidth 208,
        // scrollX 100, view 176 gives srcX 100 and wrapX 68, so the view is split into 108 pixels
        // from x 100 and 68 pixels from x 0, drawn at screen x 108.
        final int srcX = scrollX % this.bufferWidth;
        final int srcY = scrollY % this.bufferHeight;
        final int wrapX = (scrollX + this.viewWidth) % this.bufferWidth;
        final int wrapY = (scrollY + this.viewHeight) % this.bufferHeight;
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                this.drawBufferRegion(graphics, srcX, srcY, this.viewWidth, this.viewHeight, 0, MapRenderer.tileOffset);
            }
            else {
                this.drawBufferRegion(graphics, srcX, srcY, this.viewWidth, this.viewHeight - wrapY, 0, MapRenderer.tileOffset);
                this.drawBufferRegion(graphics, srcX, 0, this.viewWidth, wrapY, 0, MapRenderer.tileOffset + (this.viewHeight - wrapY));
            }
        }
        else if (wrapY > srcY) {
            this.drawBufferRegion(graphics, srcX, srcY, this.viewWidth - wrapX, this.viewHeight, 0, MapRenderer.tileOffset);
            this.drawBufferRegion(graphics, 0, srcY, wrapX, this.viewHeight, this.viewWidth - wrapX, MapRenderer.tileOffset);
        }
        else {
            // Wraps on both axes: four pieces, one for each corner region of the buffer.
            this.drawBufferRegion(graphics, srcX, srcY, this.viewWidth - wrapX, this.viewHeight - wrapY, 0, MapRenderer.tileOffset);
            this.drawBufferRegion(graphics, srcX, 0, this.viewWidth - wrapX, wrapY, 0, MapRenderer.tileOffset + (this.viewHeight - wrapY));
            this.drawBufferRegion(graphics, 0, srcY, wrapX, this.viewHeight - wrapY, this.viewWidth - wrapX, MapRenderer.tileOffset);
            this.drawBufferRegion(graphics, 0, 0, wrapX, wrapY, this.viewWidth - wrapX, MapRenderer.tileOffset + (this.viewHeight - wrapY));
        }
    }
    
    /**
     * Paints an inclusive tile range into the buffer after clamping it to the grid. Each cell
     * lands at its row and column times 16, modulo the buffer size. Example: row 20 with
     * bufferHeight 240 goes to y 80.
     */
    private void drawTileBlock(final Graphics graphics, int firstCol, int firstRow, int lastCol, int lastRow) {
        if (this.world.tileGrid == null) {
            return;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow > this.world.tileGrid.length - 1) {
            lastRow = this.world.tileGrid.length - 1;
        }
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol > this.world.tileGrid[0].length - 1) {
            lastCol = this.world.tileGrid[0].length - 1;
        }
        int bufferY = firstRow * 16 % this.bufferHeight;
        for (int i = firstRow; i <= lastRow; ++i) {
            int bufferX = firstCol * 16 % this.bufferWidth;
            for (int j = firstCol; j <= lastCol; ++j) {
                final int cellX = bufferX;
                final int cellY = bufferY;
                // The tile layer value is doubled, so the value 3 selects tileFlags[4]. Zero, or a
                // value past the end of tileFlags, becomes a black cell.
                final int tileIndex = (this.world.tileGrid[i][j] >> this.world.tileShifts[1] & this.world.layerMasks[0]) * 2;
                if (tileIndex > 0) {
                    if (tileIndex <= this.world.tileFlags.length) {
                        if (tileIndex == 34) {
                        }
                        // Drawn with its centre at the middle of the 16x16 cell and clipped to the
                        // buffer size.
                        this.world.canvas.menu.drawSprite(graphics, this.world.tileFlags[tileIndex - 2], bufferX + 8, bufferY + 8, null, 0, this.bufferWidth, this.bufferHeight);
                    }
                    else {
                        graphics.setClip(cellX, cellY, 16, 16);
                        graphics.setColor(0);
                        graphics.fillRect(cellX, cellY, 16, 16);
                    }
                }
                else {
                    graphics.setClip(cellX, cellY, 16, 16);
                    graphics.setColor(0);
                    graphics.fillRect(cellX, cellY, 16, 16);
                }
                // Steps to the next cell and wraps at the buffer edge, so a range that crosses the
                // edge continues at 0.
                bufferX += 16;
                if (bufferX >= this.bufferWidth) {
                    bufferX -= this.bufferWidth;
                }
            }
            bufferY += 16;
            if (bufferY >= this.bufferHeight) {
                bufferY -= this.bufferHeight;
            }
        }
    }
    
    /**
     * Map 0 draws effects, ready units and the player. Any other map draws the object layer cell
     * by cell in depth order, mixing in ready actors.
     */
    public void drawScene(final Graphics graphics) {
        if (this.world.currentMapId == 0) {
            this.world.drawEffects(graphics, null, 1);
            for (int i = 0; i < this.world.readyUnits.size(); ++i) {
                ((Actor) this.world.readyUnits.elementAt(i)).draw(graphics, this.world.screenBounds);
            }
            if (this.world.playerActor.visible) {
                // A player that does not follow a target is drawn once at each party member's
                // position (or each enemy board unit when tiles are visible), skipping entries
                // whose flags[7] is -1 or 11. Its own position is restored afterwards.
                if (this.world.playerActor.followsTarget) {
                    this.world.playerActor.draw(graphics, this.world.screenBounds);
                }
                else {
                    final short px = this.world.playerActor.position[0];
                    final short py = this.world.playerActor.position[1];
                    Vector vector;
                    if (!this.world.tilesVisible) {
                        vector = this.world.partyUnits;
                    }
                    else {
                        vector = this.world.enemyBoard.units;
                    }
                    for (int j = 0; j < vector.size(); ++j) {
                        final PlayerData data = (PlayerData) vector.elementAt(j);
                        if (data.flags[7] != -1 && data.flags[7] != 11) {
                            this.world.playerActor.position[0] = data.values[0];
                            this.world.playerActor.position[1] = data.values[1];
                            this.world.playerActor.draw(graphics, null);
                        }
                    }
                    this.world.playerActor.position[0] = px;
                    this.world.playerActor.position[1] = py;
                }
            }
        }
        else {
            if (this.world.tileGrid == null) {
                return;
            }
            if (this.world.isStoryMap(this.world.currentMapId) && this.world.canvas.menuId != -1) {
                return;
            }
            // Visible cell range from the camera params, widened by two columns on each side and
            // five rows downward, then clamped to the grid.
            int firstColumn = this.world.cameraParams[4] + 2;
            if (firstColumn > this.world.tileGrid[0].length - 1) {
                firstColumn = this.world.tileGrid[0].length - 1;
            }
            // Converts the first cell to screen coordinates in cameraParams[0..1]; params 6 and 7
            // then shift it by the scroll.
            this.world.toScreenPos(firstColumn, this.world.cameraParams[3], this.world.cameraParams);
            int rowX = this.world.cameraParams[0] + this.world.cameraParams[6];
            int rowY = this.world.cameraParams[1] + this.world.cameraParams[7];
            int actorIndex = 0;
            final int halfTileWidth = this.world.tileShifts[10] >> 1;
            final int halfTileHeight = this.world.tileShifts[11] >> 1;
            short firstRow = this.world.cameraParams[3];
            int lastRow = this.world.cameraParams[5] + 5;
            int lastColumn = this.world.cameraParams[2] - 2;
            if (lastColumn < 0) {
                lastColumn = 0;
            }
            if (firstRow < 0) {
                firstRow = 0;
            }
            if (lastRow > this.world.tileGrid.length) {
                lastRow = this.world.tileGrid.length;
            }
            if (this.world.viewMode < 2) {
                this.drawSprites(graphics, this.world.mapObjects);
                // Rows advance by tileShifts[9]/[8] and columns, walked from high to low, by
                // -tileShifts[6]/+tileShifts[7]. Screen position therefore follows grid depth
                // rather than a plain raster.
                for (int row = firstRow; row < lastRow; ++row) {
                    int x = rowX;
                    int y = rowY;
                    for (int column = firstColumn; column >= lastColumn; --column) {
                        boolean onScreen = false;
                        // A cell counts as on screen within a margin of screenBounds: 48 pixels on
                        // each side, 16 above and 90 below.
                        if (x + halfTileWidth > this.world.screenBounds[0] - 48 && y + halfTileHeight > this.world.screenBounds[1] - 16 && x - halfTileWidth < this.world.screenBounds[2] + 48 && y - halfTileHeight < this.world.screenBounds[3] + 90) {
                            onScreen = true;
                            final int objectIndex = this.world.tileGrid[row][column] >> this.world.tileShifts[2] & this.world.layerMasks[1];
                            // The object is drawn only when the screen is not blacked out, the
                            // white-flash count is zero or odd, and bits 16 to 23 of its item
                            // value exceed 2.
                            if (objectIndex > 0 && !this.blackScreen && (this.whiteFlashCount == 0 || this.whiteFlashCount % 2 == 1) && (this.world.canvas.itemValues[this.world.slotIds[0][objectIndex - 1]] >> 16 & 0xFF) > 2) {
                                this.world.canvas.drawSprite(graphics, this.world.canvas.iconImages[this.world.slotIds[0][objectIndex - 1]][0], x + this.shakeX, y + this.shakeY, this.world.packedStats[0] / 2, -1, null);
                            }
                        }
                        // Draws actors up to the current cell: an actor waits while its row
                        // (flags[1]) is later, or its column (flags[0]) is lower in the same row.
                        // readyUnits must therefore be ordered by row ascending, then column
                        // descending. Actors on off-screen cells are consumed without drawing, and
                        // type 51 actors are skipped here.
                        while (actorIndex < this.world.readyUnits.size()) {
                            final Actor actor = (Actor) this.world.readyUnits.elementAt(actorIndex);
                            if ((actor.spriteInfo >> 4 & 0x3F) == 51) {
                                ++actorIndex;
                            }
                            else {
                                if (actor.flags[1] > row || (actor.flags[1] == row && actor.flags[0] < column)) {
                                    break;
                                }
                                if (onScreen) {
                                    actor.draw(graphics, this.world.screenBounds);
                                }
                                ++actorIndex;
                            }
                        }
                        x -= this.world.tileShifts[6];
                        y += this.world.tileShifts[7];
                    }
                    rowX += this.world.tileShifts[9];
                    rowY += this.world.tileShifts[8];
                }
                this.drawSprites(graphics, this.world.mapDecorations);
                // Type 51 actors are drawn last, over everything else, from the end of readyUnits
                // backwards; the first other type stops the loop.
                int index = this.world.readyUnits.size() - 1;
                while (index >= 0) {
                    final Actor actor2 = (Actor) this.world.readyUnits.elementAt(index);
                    if ((actor2.spriteInfo >> 4 & 0x3F) != 51) {
                        return;
                    }
                    actor2.draw(graphics, this.world.screenBounds);
                    --index;
                }
            }
        }
    }

	/**
	 * Draws each actor whose bounds meet the visible map rectangle at its camera-shifted and
	 * shake-shifted position. The frame index flags[6] is capped at the last frame of animation
	 * flags[7].
	 */
	void drawSprites(final Graphics graphics, final Vector vector) {
        if (vector.size() == 0) {
            return;
        }
        for (int i = 0; i < vector.size(); ++i) {
            final Actor actor = (Actor) vector.elementAt(i);
            if (GameCanvas.intersects(actor.bounds, new short[] { (short)(-this.world.cameraParams[6]), (short)(-this.world.cameraParams[7]), (short)(-this.world.cameraParams[6] + GameCanvas.screenWidth), (short)(-this.world.cameraParams[7] + GameCanvas.screenHeight) })) {
                final int screenX = actor.position[0] + this.world.cameraParams[6];
                final int screenY = actor.position[1] + this.world.cameraParams[7];
                this.world.canvas.drawSprite(graphics, actor.spriteFrames[actor.flags[7]], screenX + this.shakeX, screenY + this.shakeY, Math.min(actor.flags[6], actor.spriteFrames[actor.flags[7]].length - 1), -1, null);
            }
        }
    }
    
    /**
     * Counts one shake frame and picks new random offsets. Java's remainder keeps the sign, so x
     * falls in -4..4 and y in -2..2. The call that reaches zero zeroes the offsets, and the next
     * call clears the flags. Sustained shake never counts down.
     */
    protected void updateShake(final Graphics graphics) {
        if (!this.shakeSustained) {
            if (this.shakeTimer <= 0) {
                this.shakeFlags = 0;
                return;
            }
            if (this.shakeTimer > 0) {
                --this.shakeTimer;
            }
        }
        if ((this.shakeFlags & 0x1) != 0x0) {
            this.shakeX = (byte)(this.world.random.nextInt() % 5);
        }
        if ((this.shakeFlags & 0x2) != 0x0) {
            this.shakeY = (byte)(this.world.random.nextInt() % 3);
        }
        if (!this.shakeSustained && this.shakeTimer <= 0) {
            this.shakeX = (this.shakeY = 0);
        }
    }
    
    /**
     * A period of zero or less turns the flash off.
     */
    void startColorFlash(final byte colorFlashPeriod, final byte colorFlashType) {
        if (colorFlashPeriod > 0) {
            this.colorFlashActive = true;
            this.colorFlashCounter = 0;
            this.colorFlashPeriod = colorFlashPeriod;
            this.colorFlashType = colorFlashType;
        }
        else {
            this.colorFlashActive = false;
        }
    }
    
    /**
     * Fills the view every colorFlashPeriod-th call (period 3 gives calls 3, 6, 9...) in red,
     * white or black by type; any other type keeps the current colour. It returns whether it
     * filled.
     */
    boolean drawColorFlash(final Graphics graphics) {
        if (!this.colorFlashActive) {
            return false;
        }
        ++this.colorFlashCounter;
        if (this.colorFlashCounter % this.colorFlashPeriod == 0) {
            switch (this.colorFlashType) {
                case 0: {
                    graphics.setColor(16711680);
                    break;
                }
                case 1: {
                    graphics.setColor(16777215);
                    break;
                }
                case 2: {
                    graphics.setColor(0);
                    break;
                }
            }
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        }
        return false;
    }
    
    /**
     * Paints white on positive even counts and returns whether it did; the count is not changed
     * here.
     */
    boolean drawWhiteFlash(final Graphics graphics) {
        if (this.whiteFlashCount <= 0) {
            return false;
        }
        if (this.whiteFlashCount % 2 == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        }
        return false;
    }
    
    boolean drawBlackScreen(final Graphics graphics) {
        if (this.blackScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        }
        return false;
    }
    
    /**
     * While scrolling, the top and bottom bars grow by 4 per call until they reach screenHeight/6
     * (or /15 when viewMode is 2 or more), then shrink by 4 once scrolling stops. The check comes
     * before the add, so on a 208-pixel screen the limit of 34 ends at 36. In views of mode 2 or
     * more, the bars also cover the top and bottom margins.
     */
    void drawCurtain(final Graphics graphics) {
        if (this.scrolling) {
            short maxHeight;
            if (this.world.viewMode < 2) {
                maxHeight = (short)(GameCanvas.screenHeight / 6);
            }
            else {
                maxHeight = (short)(GameCanvas.screenHeight / 15);
            }
            if (this.curtainHeight < maxHeight) {
                this.curtainHeight += 4;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.curtainHeight + ((this.world.viewMode < 2) ? 0 : this.world.topMargin));
            graphics.fillRect(0, GameCanvas.screenHeight - this.curtainHeight - ((this.world.viewMode < 2) ? 0 : this.world.bottomMargin), this.viewWidth, this.curtainHeight);
        }
        else if (this.curtainHeight > 0) {
            this.curtainHeight -= 4;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.curtainHeight + ((this.world.viewMode < 2) ? 0 : this.world.topMargin));
            graphics.fillRect(0, GameCanvas.screenHeight - this.curtainHeight - ((this.world.viewMode < 2) ? 0 : this.world.bottomMargin), this.viewWidth, this.curtainHeight);
        }
    }
    
    /**
     * Bars close toward the middle by screenHeight/30 per call while dialogDone is set, and reopen
     * otherwise. On a 208-pixel screen, steps of 6 reach 108, covering the whole screen.
     */
    void drawFade(final Graphics graphics) {
        if (this.dialogDone) {
            if (this.fadeHeight < GameCanvas.screenHeight / 2) {
                this.fadeHeight += GameCanvas.screenHeight / 30;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.fadeHeight);
            graphics.fillRect(0, GameCanvas.screenHeight - this.fadeHeight, this.viewWidth, this.fadeHeight);
        }
        else if (this.fadeHeight > 0) {
            this.fadeHeight -= GameCanvas.screenHeight / 30;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, this.fadeHeight);
            graphics.fillRect(0, GameCanvas.screenHeight - this.fadeHeight, this.viewWidth, this.fadeHeight);
        }
    }
    
    /**
     * Mode 0 hides the map and effects, resets the text renderer to state 0 and drops the streaks;
     * any other mode shows them. Both paths then copy the result into the saved flags.
     */
    void setMode(final int mode) {
        if (mode == 0) {
            this.world.mapVisible = false;
            this.world.effectsOn = false;
            this.world.savedMapShown = false;
            this.world.canvas.textRenderer.resetState(0);
            this.clearStars();
        }
        else {
            this.world.mapVisible = true;
            this.world.effectsOn = true;
            this.world.canvas.textRenderer.resetState(1);
        }
        this.world.savedLightOn = this.world.effectsOn;
        this.world.savedMapShown = this.world.mapVisible;
    }
    
    public void clearStars() {
        MapRenderer.starPositions = null;
        MapRenderer.starSpeeds = null;
        MapRenderer.starColors = null;
    }
    
    /**
     * Uses 50 streaks, or width/5 on screens at least 320 wide (360 gives 72). Each starts at a
     * random x in randomInt(10, 2*width) and up to 80 pixels above the top. Its speed,
     * randomInt(0, 3), also indexes the four-entry colour table.
     */
    public void initStars() {
        MapRenderer.starCount = 50;
        if (GameCanvas.screenWidth >= 320) {
            MapRenderer.starCount = GameCanvas.screenWidth / 5;
        }
        MapRenderer.starColors = new int[] { 16777215, 15263999, 13093119, 9221043 };
        MapRenderer.starPositions = new short[MapRenderer.starCount][2];
        MapRenderer.starSpeeds = new byte[MapRenderer.starCount];
        for (int i = 0; i < MapRenderer.starCount; ++i) {
            MapRenderer.starPositions[i][0] = (short)this.world.randomInt(10, GameCanvas.screenWidth * 2);
            MapRenderer.starPositions[i][1] = (short)(-this.world.randomInt(0, 80));
            MapRenderer.starSpeeds[i] = (byte)this.world.randomInt(0, 3);
        }
    }
    
    public void updateStars() {
        for (int i = 0; i < MapRenderer.starCount; ++i) {
            // Works out to gravity minus speed, so with speed 2 a streak moves 16 pixels left and
            // 16 down per frame.
            final int starSpeed = MapRenderer.starSpeeds[i] + MapRenderer.gravity - 2 * MapRenderer.starSpeeds[i];
            MapRenderer.starPositions[i][0] -= starSpeed;
            MapRenderer.starPositions[i][1] += starSpeed;
            // Streaks that pass the bottom edge are respawned above the top at a new random x.
            if (MapRenderer.starPositions[i][1] > GameCanvas.screenHeight) {
                MapRenderer.starPositions[i][0] = (short)this.world.randomInt(10, GameCanvas.screenWidth * 2);
                MapRenderer.starPositions[i][1] = (short)(-this.world.randomInt(0, 80));
            }
        }
    }
    
    /**
     * Skipped while the map is hidden or viewMode is 2. It creates the streaks on first use and
     * advances them once per draw.
     */
    public void drawStars(final Graphics graphics) {
        if (!this.world.mapVisible || this.world.viewMode == 2) {
            return;
        }
        if (MapRenderer.starPositions == null) {
            this.initStars();
        }
        this.updateStars();
        for (int i = 0; i < MapRenderer.starCount; ++i) {
            final byte starSpeed = MapRenderer.starSpeeds[i];
            final short x = MapRenderer.starPositions[i][0];
            final short y = MapRenderer.starPositions[i][1];
            graphics.setColor(MapRenderer.starColors[starSpeed]);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Tail reaches up and to the right, to (x+speed+gravity, y-3*speed-gravity); speed 1
            // gives (x+19, y-21).
            graphics.drawLine(x, y, x + MapRenderer.starSpeeds[i] + MapRenderer.gravity, y - MapRenderer.starSpeeds[i] * 2 - MapRenderer.gravity - MapRenderer.starSpeeds[i]);
        }
    }
}
