/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a full-screen MIDP
 * Canvas that also hands the soft keys (-6 left, -7 right) on to keyPressed and keyReleased.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
