// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only the call the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only drawImage, unlike Nokia's interface, which also has pixel and polygon methods.
 */
public interface DirectGraphics {
    /** Draws the whole image turned by manipulation (90/180/270 counter-clockwise, 8192 flip
     *  horizontal, 16384 flip vertical), its transformed top-left corner at x, y. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
