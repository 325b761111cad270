/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: draws an image
 * flipped and rotated as the manipulation bits ask, through the MIDP 2.0 Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws img at x, y; the anchor 0 means top left. Rotations are counter-clockwise. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = (manipulation & 0x1FFF) % 360;
        if (flipH && flipV) {
            rotation = (rotation + 180) % 360;
            flipH = false;
        }
        int transform;
        if (flipV) {
            rotation = (rotation + 180) % 360;
            flipH = true;
        }
        if (flipH) {
            transform = rotation == 90 ? Sprite.TRANS_MIRROR_ROT90 : rotation == 180 ? Sprite.TRANS_MIRROR_ROT180
                    : rotation == 270 ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_MIRROR;
        } else {
            transform = rotation == 90 ? Sprite.TRANS_ROT270 : rotation == 180 ? Sprite.TRANS_ROT180
                    : rotation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
