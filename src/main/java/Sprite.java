import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames of palette indices with an anchor offset each, several palettes and
 * animations (lists of frames). A sheet whose frames are glyphs is a bitmap font: glyphMap maps
 * a character to its frame and glyphParams holds the spacing.
 *
 * Data layout read by load (big-endian):
 *   u16 frame count, per frame: u8 width, u8 height, s8 x offset, s8 y offset, width * height
 *   palette indices (row by row; index 0 is transparent)
 *   u8 palette count, per palette: u16 colour count, that many RGB triples
 *   u8 animation count, per animation: u8 length, that many u8 frame numbers
 *
 * Images are made per palette: prepareFrame(palette, ...) asks for one, prepare builds every
 * image asked for and drops the pixel data (source). Until then a frame drawn in a palette with
 * no image yet gets one built on the spot.
 */
final class Sprite {
    /** Scratch buffer at least as large as the largest frame loaded (GameCanvas scales into it). */
    static byte[] pixelBuffer;
    /** Shared sample buffer; GameCanvas allocates it. */
    static short[] sampleBuffer;
    /** Length of the image bytes the last encodeFrame returned. */
    static int encodedLength;
    /** Text draw state, reset to -1 by GameCanvas around text. */
    static int drawState = -1;
    /** Width in pixels of the text last measured or drawn. */
    static int textWidth;
    /**
     * Transform index -> Nokia DirectGraphics manipulation: 0 none, 1 flip horizontally,
     * 2 flip vertically, 3 rotate 180, 4 rotate 90 and 5 rotate 270 (counter-clockwise).
     */
    static int[] transforms = {0, 0x2000, 0x4000, 180, 90, 270};
    // the same transforms as javax.microedition.lcdui.game.Sprite TRANS_* values
    private static final int[] REGION_TRANSFORMS = {0, 2, 1, 3, 6, 5};
    private static int[] crcTable;

    /** Number of palettes. */
    int paletteCount;
    /** RGB colours of each palette. */
    int[][] palettes;
    /** Palette used for drawing and by encodeFrame's callers. */
    int currentPalette;
    /** Pixel indices of each frame; null once prepare has built the images. */
    byte[][] source;
    /** Character code -> glyph frame (positions above 127 are stored wrapped to negative). */
    short[] glyphMap;
    /** Font spacing: [0] gap between glyphs, [1] width of a space, [2] line height, [3] line gap. */
    short[] glyphParams;

    private int frameTotal;
    private int[] widths;
    private int[] heights;
    private int[] offsetsX;
    private int[] offsetsY;
    private byte[][] animations;
    // images[palette][frame]; a palette's array exists once it has been asked for
    private Image[][] images;

    void load(byte[] data, int offset) {
        int p = offset;
        frameTotal = (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
        p += 2;
        widths = new int[frameTotal];
        heights = new int[frameTotal];
        offsetsX = new int[frameTotal];
        offsetsY = new int[frameTotal];
        source = new byte[frameTotal][];
        int largest = 0;
        for (int f = 0; f < frameTotal; f++) {
            int w = data[p++] & 0xff;
            int h = data[p++] & 0xff;
            widths[f] = w;
            heights[f] = h;
            offsetsX[f] = data[p++];
            offsetsY[f] = data[p++];
            source[f] = new byte[w * h];
            System.arraycopy(data, p, source[f], 0, w * h);
            p += w * h;
            if (w * h > largest) {
                largest = w * h;
            }
        }
        if (pixelBuffer == null || pixelBuffer.length < largest) {
            pixelBuffer = new byte[largest];
        }
        paletteCount = data[p++] & 0xff;
        palettes = new int[paletteCount][];
        for (int i = 0; i < paletteCount; i++) {
            int n = (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
            p += 2;
            palettes[i] = new int[n];
            for (int k = 0; k < n; k++) {
                palettes[i][k] = (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | data[p + 2] & 0xff;
                p += 3;
            }
        }
        int count = data[p++] & 0xff;
        animations = new byte[count][];
        for (int i = 0; i < count; i++) {
            int n = data[p++] & 0xff;
            animations[i] = new byte[n];
            System.arraycopy(data, p, animations[i], 0, n);
            p += n;
        }
        images = new Image[paletteCount][];
    }

    /**
     * Asks for the images of every frame in palette pal; prepare builds them. The callers always
     * pass 0, -1, -1 for the rest (the whole sheet).
     */
    void prepareFrame(int pal, int unused, int first, int last) {
        if (images[pal] == null) {
            images[pal] = new Image[frameTotal];
        }
    }

    /** Builds the image of one frame in the current palette now. */
    void prepareFrame(int frame) {
        image(frame);
    }

    /** Builds every image asked for, then drops the pixel data. */
    void prepare() {
        if (source == null) {
            return;
        }
        for (int pal = 0; pal < paletteCount; pal++) {
            if (images[pal] != null) {
                for (int f = 0; f < frameTotal; f++) {
                    if (images[pal][f] == null) {
                        images[pal][f] = buildImage(f, pal);
                    }
                }
            }
        }
        source = null;
    }

    void release() {
        images = null;
        source = null;
    }

    void setPalette(int pal) {
        currentPalette = pal;
    }

    // the image of frame in the current palette, built if the pixels are still there
    private Image image(int frame) {
        Image[] set = images[currentPalette];
        if (set == null) {
            set = images[currentPalette] = new Image[frameTotal];
        }
        if (set[frame] == null && source != null) {
            set[frame] = buildImage(frame, currentPalette);
        }
        return set[frame];
    }

    private Image buildImage(int frame, int pal) {
        int w = widths[frame];
        int h = heights[frame];
        if (w == 0 || h == 0) {
            return null;
        }
        int[] colours = palettes[pal];
        byte[] pixels = source[frame];
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = pixels[i] & 0xff;
            argb[i] = c == 0 ? 0 : 0xff000000 | colours[c];
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        Image img = image(frame);
        if (img == null) {
            return;
        }
        if (transform == 0) {
            g.drawImage(img, x + offsetsX[frame], y + offsetsY[frame], Graphics.TOP | Graphics.LEFT);
        } else {
            int[] r = new int[4];
            getFrameBounds(r, frame, x, y, transform);
            g.drawRegion(img, 0, 0, widths[frame], heights[frame], REGION_TRANSFORMS[transform],
                    r[0], r[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, 0);
    }

    /** Draws frame frameInAnim of animation anim. */
    void drawAnimationFrame(Graphics g, int anim, int frameInAnim, int x, int y) {
        drawFrame(g, animations[anim][frameInAnim] & 0xff, x, y, 0);
    }

    int animationFrameCount(int anim) {
        return animations[anim].length;
    }

    int frameWidth(int frame) {
        return widths[frame];
    }

    int frameHeight(int frame) {
        return heights[frame];
    }

    /** Fills bounds with {left, top, right, bottom} of frame drawn at (x, y) with transform. */
    void getFrameBounds(int[] bounds, int frame, int x, int y, int transform) {
        int left = offsetsX[frame];
        int top = offsetsY[frame];
        int right = left + widths[frame];
        int bottom = top + heights[frame];
        int t;
        switch (transform) {
            case 1: // mirror around x
                t = left; left = -right; right = -t;
                break;
            case 2: // mirror around y
                t = top; top = -bottom; bottom = -t;
                break;
            case 3:
                t = left; left = -right; right = -t;
                t = top; top = -bottom; bottom = -t;
                break;
            case 4: // 90 counter-clockwise: (px, py) -> (py, -px)
                t = left;
                left = top; top = -right;
                right = bottom; bottom = -t;
                break;
            case 5: // 270 counter-clockwise: (px, py) -> (-py, px)
                t = left;
                left = -bottom; right = -top;
                top = t; bottom = t + widths[frame];
                break;
            default:
                break;
        }
        bounds[0] = x + left;
        bounds[1] = y + top;
        bounds[2] = x + right;
        bounds[3] = y + bottom;
    }

    /** Copies the opaque pixel indices of frame into buf (w x h) with its anchor at (dx, dy). */
    void renderToBuffer(byte[] buf, int w, int h, int frame, int dx, int dy) {
        int fw = widths[frame];
        int fh = heights[frame];
        int x0 = dx + offsetsX[frame];
        int y0 = dy + offsetsY[frame];
        byte[] pixels = source[frame];
        for (int j = 0; j < fh; j++) {
            int y = y0 + j;
            if (y < 0 || y >= h) {
                continue;
            }
            for (int i = 0; i < fw; i++) {
                int x = x0 + i;
                byte c = pixels[j * fw + i];
                if (c != 0 && x >= 0 && x < w) {
                    buf[y * w + x] = c;
                }
            }
        }
    }

    /** Pixel indices of frame 0. */
    byte[] getPixels() {
        return source[0];
    }

    int getWidth() {
        return widths[0];
    }

    int getHeight() {
        return heights[0];
    }

    /**
     * Encodes w x h palette indices from pixels (starting at offset) as an indexed PNG with the
     * given colours; with transparent set, index 0 is transparent. The second and third
     * arguments are not used. Sets encodedLength to the length of the result.
     */
    byte[] encodeFrame(int[] colours, boolean unused, int unusedPalette, byte[] pixels, int w, int h,
            boolean transparent, int offset) {
        int raw = (w + 1) * h;
        int blocks = raw / 65535 + 1;
        int n = colours.length;
        int size = 8 + 25 + 12 + n * 3 + (transparent ? 13 : 0) + 12 + 2 + blocks * 5 + raw + 4 + 12;
        byte[] out = new byte[size];
        int p = 0;
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        System.arraycopy(sig, 0, out, 0, 8);
        p = 8;
        // IHDR: 8-bit indexed colour
        int start = chunkStart(out, p, 13, 0x49484452);
        p = putInt(out, start, w);
        p = putInt(out, p, h);
        out[p++] = 8;
        out[p++] = 3;
        out[p++] = 0;
        out[p++] = 0;
        out[p++] = 0;
        p = chunkEnd(out, start, p);
        start = chunkStart(out, p, n * 3, 0x504c5445);
        p = start;
        for (int i = 0; i < n; i++) {
            out[p++] = (byte) (colours[i] >> 16);
            out[p++] = (byte) (colours[i] >> 8);
            out[p++] = (byte) colours[i];
        }
        p = chunkEnd(out, start, p);
        if (transparent) {
            start = chunkStart(out, p, 1, 0x74524e53);
            p = start;
            out[p++] = 0;
            p = chunkEnd(out, start, p);
        }
        // IDAT: zlib stream of stored blocks, each row led by filter byte 0
        start = chunkStart(out, p, 2 + blocks * 5 + raw + 4, 0x49444154);
        p = start;
        out[p++] = 0x78;
        out[p++] = 1;
        int a = 1;
        int b = 0;
        int done = 0;
        for (int k = 0; k < blocks; k++) {
            int len = raw - done < 65535 ? raw - done : 65535;
            out[p++] = (byte) (k == blocks - 1 ? 1 : 0);
            out[p++] = (byte) len;
            out[p++] = (byte) (len >> 8);
            out[p++] = (byte) ~len;
            out[p++] = (byte) (~len >> 8);
            for (int i = 0; i < len; i++) {
                int pos = done + i;
                int col = pos % (w + 1);
                byte v = col == 0 ? 0 : pixels[offset + pos / (w + 1) * w + col - 1];
                out[p++] = v;
                a = (a + (v & 0xff)) % 65521;
                b = (b + a) % 65521;
            }
            done += len;
        }
        p = putInt(out, p, b << 16 | a);
        p = chunkEnd(out, start, p);
        start = chunkStart(out, p, 0, 0x49454e44);
        p = chunkEnd(out, start, start);
        encodedLength = p;
        return out;
    }

    // writes a chunk's length and type; returns where its data starts
    private static int chunkStart(byte[] out, int p, int length, int type) {
        p = putInt(out, p, length);
        return putInt(out, p, type);
    }

    // writes the CRC of the chunk whose data runs from start to end; returns the next position
    private static int chunkEnd(byte[] out, int start, int end) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        for (int i = start - 4; i < end; i++) {
            crc = crcTable[(crc ^ out[i]) & 0xff] ^ crc >>> 8;
        }
        return putInt(out, end, ~crc);
    }

    private static int putInt(byte[] out, int p, int v) {
        out[p++] = (byte) (v >> 24);
        out[p++] = (byte) (v >> 16);
        out[p++] = (byte) (v >> 8);
        out[p++] = (byte) v;
        return p;
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // ---- font ----

    private int glyph(char c) {
        return glyphMap[c] & 0xff;
    }

    /** Sets textWidth to the width of the widest line in s from start to end. */
    void measureLine(String s, int start, int end) {
        int width = 0;
        int line = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                line = 0;
            } else if (c == ' ') {
                line += glyphParams[1];
            } else {
                line += widths[glyph(c)] + glyphParams[0];
            }
            if (line > width) {
                width = line;
            }
        }
        textWidth = width;
    }

    void measureLine(String s) {
        measureLine(s, 0, s.length());
    }

    /**
     * Draws s with the MIDP anchor (LEFT / HCENTER / RIGHT, TOP / VCENTER / BOTTOM); '\n' starts
     * a new line, each line aligned on its own. Leaves the widest line's width in textWidth.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int len = s.length();
        int lineHeight = glyphParams[2] + glyphParams[3];
        int lines = 1;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        int height = lines * lineHeight - glyphParams[3];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        int widest = 0;
        int start = 0;
        while (start <= len) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            measureLine(s, start, end);
            int w = textWidth;
            if (w > widest) {
                widest = w;
            }
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= w >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= w;
            }
            for (int i = start; i < end; i++) {
                char c = s.charAt(i);
                if (c == ' ') {
                    cx += glyphParams[1];
                } else {
                    int f = glyph(c);
                    drawFrame(g, f, cx, y, 0);
                    cx += widths[f] + glyphParams[0];
                }
            }
            y += lineHeight;
            start = end + 1;
        }
        textWidth = widest;
    }

    void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        drawString(g, String.valueOf(n), x, y, anchor);
    }

    /** Returns s with the space before each word that would pass width replaced by '\n'. */
    String wrapText(String s, int width) {
        char[] chars = s.toCharArray();
        int len = chars.length;
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i <= len; i++) {
            if (i == len || chars[i] == ' ' || chars[i] == '\n') {
                // the line so far, up to the end of this word
                measureLine(s, lineStart, i);
                if (textWidth > width && lastSpace > lineStart) {
                    chars[lastSpace] = '\n';
                    lineStart = lastSpace + 1;
                    lastSpace = -1;
                    i = lineStart - 1;
                    continue;
                }
                if (i < len && chars[i] == '\n') {
                    lineStart = i + 1;
                    lastSpace = -1;
                } else {
                    lastSpace = i;
                }
            }
        }
        return new String(chars);
    }

    /** wrapText(s, width); the callers pass -1, -1 (the whole string) for the middle two. */
    String wrapText(String s, int first, int last, int width) {
        return wrapText(s, width);
    }
}
