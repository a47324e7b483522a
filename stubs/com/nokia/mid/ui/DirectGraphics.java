// Stand-in for the Nokia UI API (no registry serves it), used only for setARGBColor.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** MIDP's Graphics has no alpha: sets the colour's RGB part. */
    public void setARGBColor(int argb) {
        // Alpha is dropped here; Nokia's DirectGraphics draws with it.
        g.setColor(argb & 0xFFFFFF);
    }
}
