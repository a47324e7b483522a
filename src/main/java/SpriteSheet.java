import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames cut from one image per palette, with per-frame hit boxes and animations (lists
 * of frames). The font is a sheet too: glyph code c is frame c. The blob layout is written down
 * in tools/MakeResources.java.
 */
public class SpriteSheet {
    /**
     * Results of the last measure or draw call on any sheet, since these fields are static and
     * shared by all sheets.
     */
    public static int textWidth;
    public static int textHeight;
    public static int wrappedTextHeight;
    // toDigits turns '-' into -3; the font keeps the minus glyph at this frame.
    private static final int MINUS_GLYPH = 10;
    public int palette;
    public int charSpacing;
    private int currentFrame;
    private Image[] images;
    private int frameCount;
    // x, y, w, h, ox, oy per frame
    private short[] frames;
    private int boxTypes;
    // left, top, right, bottom per frame and box type
    private short[] boxes;
    private short[][] anims;
    private int tallestFrame;
    private byte[] data;
    private int position;
    private int lineWidth;

    /**
     * Reads, from offset on, the images, the frames, the boxes and then the animations; this order
     * must match the blob.
     */
    public void load(byte[] data, int offset, int palette, int cellSize) {
        this.data = data;
        position = offset;
        images = new Image[readByte()];
        for (int index = 0; index < images.length; index++) {
            int length = readInt();
            images[index] = Image.createImage(data, position, length);
            position += length;
        }
        frameCount = readShort() & 0xFFFF;
        // With no frame table and a cell size, the first image is cut into a grid, row by row,
        // with ox and oy left at 0. For example, a 64x32 image with 16-pixel cells gives 8 frames,
        // and frame 5 sits at (16, 16).
        if (frameCount == 0 && cellSize > 0) {
            int columns = images[0].getWidth() / cellSize;
            frameCount = columns * (images[0].getHeight() / cellSize);
            frames = new short[frameCount * 6];
            for (int frame = 0; frame < frameCount; frame++) {
                frames[frame * 6] = (short) (frame % columns * cellSize);
                frames[frame * 6 + 1] = (short) (frame / columns * cellSize);
                frames[frame * 6 + 2] = (short) cellSize;
                frames[frame * 6 + 3] = (short) cellSize;
            }
        } else {
            frames = readShorts(frameCount * 6);
        }
        tallestFrame = 0;
        for (int frame = 0; frame < frameCount; frame++) {
            if (frames[frame * 6 + 3] > tallestFrame) {
                tallestFrame = frames[frame * 6 + 3];
            }
        }
        // Boxes are read for the frame count in use, so a grid sheet's blob must hold boxes for
        // every grid cell.
        boxTypes = readByte();
        boxes = readShorts(frameCount * boxTypes * 4);
        anims = new short[readShort() & 0xFFFF][];
        for (int anim = 0; anim < anims.length; anim++) {
            anims[anim] = readShorts(readByte());
        }
        // The blob is no longer read once parsing is done.
        this.data = null;
        setPalette(palette);
    }

    private int readByte() {
        return data[position++] & 0xFF;
    }

    private short readShort() {
        // Big-endian and signed: the bytes 0xFF 0xFE give -2.
        position += 2;
        return (short) (data[position - 2] << 8 | data[position - 1] & 0xFF);
    }

    private int readInt() {
        // The high half is read first, since Java evaluates the left operand first. The low half
        // is masked so that its sign does not fill the top 16 bits.
        return readShort() << 16 | readShort() & 0xFFFF;
    }

    private short[] readShorts(int count) {
        short[] result = new short[count];
        for (int index = 0; index < count; index++) {
            result[index] = readShort();
        }
        return result;
    }

    public void setPalette(int palette) {
        // A palette out of range falls back to 0.
        this.palette = palette >= 0 && palette < images.length ? palette : 0;
    }

    public void setFrame(int frame) {
        currentFrame = frame;
    }

    public void release() {
        images = null;
        frames = null;
        boxes = null;
        anims = null;
        frameCount = 0;
    }

    /** Returns the sheet frame at position {@code frame} of the animation, or -1 if there is none. */
    private int animFrame(int anim, int frame) {
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim].length == 0) {
            return -1;
        }
        // Positions wrap: position 7 of a 3-frame animation is its entry 1.
        return anims[anim][frame % anims[anim].length];
    }

    public int getFrameCount(int anim) {
        // A missing or empty animation counts as one frame.
        return animFrame(anim, 0) < 0 ? 1 : anims[anim].length;
    }

    /**
     * Draws the frame with its (ox, oy) pixel on (x, y); flags bit 0 mirrors it about x. hx and hy are
     * 0 in every call and unused.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (frame < 0 || frame >= frameCount) {
            return;
        }
        int base = frame * 6;
        if ((flags & 1) == 0) {
            drawRegion(g, base, Sprite.TRANS_NONE, x - frames[base + 4], y - frames[base + 5]);
        } else {
            drawRegion(g, base, Sprite.TRANS_MIRROR, x + frames[base + 4] - frames[base + 2], y - frames[base + 5]);
        }
    }

    private void drawRegion(Graphics g, int base, int transform, int left, int top) {
        g.drawRegion(images[palette], frames[base], frames[base + 1], frames[base + 2], frames[base + 3], transform,
                left, top, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, animFrame(anim, frame), x, y, flags, hx, hy);
    }

    /** Draws a tile with its top-left corner at (x, y); flip 1 mirrors it inside its cell. */
    public void drawTile(Graphics g, int tile, int x, int y, int flip) {
        if (tile < frameCount) {
            drawRegion(g, tile * 6, flip == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y);
        }
    }

    /**
     * Fills out with box {@code type} of the animation frame as [left, top, right, bottom] relative to
     * the draw point, or with zeros if there is no such box.
     */
    public void fillHitBox(short[] out, int anim, int frame, boolean mirrored, int type) {
        int index = animFrame(anim, frame);
        if (index < 0 || index >= frameCount || type < 0 || type >= boxTypes) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        int base = (index * boxTypes + type) * 4;
        // Mirroring swaps and negates left and right, so left stays the smaller: [-4, 10] becomes
        // [-10, 4].
        out[0] = mirrored ? (short) -boxes[base + 2] : boxes[base];
        out[1] = boxes[base + 1];
        out[2] = mirrored ? (short) -boxes[base] : boxes[base + 2];
        out[3] = boxes[base + 3];
    }

    private int glyph(short code) {
        if (code == -3) {
            return MINUS_GLYPH;
        }
        // Codes at or past frameCount have no glyph. Negative codes other than -3 pass through,
        // and advance() gives them 0.
        return code < frameCount ? code : -1;
    }

    private int advance(short code) {
        int frame = glyph(code);
        if (frame < 0) {
            return 0;
        }
        // Glyphs advance by at least charSpacing: with a spacing of 6, a 4-wide glyph takes 6.
        return frames[frame * 6 + 2] > charSpacing ? frames[frame * 6 + 2] : charSpacing;
    }

    /**
     * Returns where the line starting at {@code start} ends: at a line break (-1), at the end of the
     * text, or before the glyph that would make it wider than width. Sets lineWidth.
     */
    private int lineEnd(short[] text, int start, int width) {
        lineWidth = 0;
        int index = start;
        while (index < text.length && text[index] != -1) {
            int advance = advance(text[index]);
            // The index > start test keeps at least one glyph per line, so a glyph wider than
            // width still makes progress instead of looping forever.
            if (lineWidth + advance > width && index > start) {
                break;
            }
            lineWidth += advance;
            index++;
        }
        // A -1 line break is not consumed here; nextLine skips it.
        return index;
    }

    private static int nextLine(short[] text, int end) {
        return end < text.length && text[end] == -1 ? end + 1 : end;
    }

    /**
     * Sets textWidth and textHeight for the text broken into lines no wider than width, then, if g is
     * not null, draws it: the block placed vertically by the anchor, each line horizontally.
     */
    private void layoutText(Graphics g, short[] text, int x, int y, int width, int anchor) {
        int step = tallestFrame + 2;
        int lines = 0;
        textWidth = 0;
        for (int start = 0; start < text.length; lines++) {
            start = nextLine(text, lineEnd(text, start, width));
            if (lineWidth > textWidth) {
                textWidth = lineWidth;
            }
        }
        // There is no gap after the last line: a tallest frame of 10 and 3 lines give a step of 12
        // and a height of 34. Empty text gives 0 lines and a height of -2. A trailing break adds
        // no empty line.
        textHeight = lines * step - 2;
        if (g == null) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }
        for (int start = 0; start < text.length; y += step) {
            int end = lineEnd(text, start, width);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= lineWidth / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= lineWidth;
            }
            for (int index = start; index < end; index++) {
                drawFrame(g, glyph(text[index]), left, y, 0, 0, 0);
                left += advance(text[index]);
            }
            start = nextLine(text, end);
        }
    }

    public void measureText(short[] text) {
        layoutText(null, text, 0, 0, Integer.MAX_VALUE, 0);
    }

    public void drawText(Graphics g, short[] text, int x, int y, int anchor) {
        layoutText(g, text, x, y, Integer.MAX_VALUE, anchor);
    }

    public void drawWrappedText(Graphics g, short[] text, int x, int y, int width, int anchor) {
        layoutText(g, text, x, y, width, anchor);
        // This includes the gap after the last line, so blocks can be stacked: 3 lines with a step
        // of 12 give 36.
        wrappedTextHeight = textHeight + 2;
    }
}
