import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SpriteSheet's blob parsing (frames, boxes, animations, palettes, the tileset grid) and its text
 * measuring and wrapping, called directly. SpriteSheet.load makes its images with
 * Image.createImage(byte[], int, int), which needs MicroEmulator's device: the emulator's own
 * headless context gives it (see initDevice). Drawing goes into a mutable image whose pixels are read.
 */
public class SpriteSheetTest {
    /**
     * These are 24-bit values, compared with pixel(), which masks off alpha.
     */
    private static final int BLACK = 0x000000, RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, WHITE = 0xFFFFFF;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private Image canvas;
    private Graphics g;

    @BeforeClass
    public static void initDevice() throws Exception {
        // The property is set before the Headless and AWT classes below initialise.
        System.setProperty("java.awt.headless", "true");
        // Only Headless's private context is used. DeviceFactory then holds the large device built
        // on it, which Image.createImage needs.
        java.lang.reflect.Field context = org.microemu.app.Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        org.microemu.device.DeviceFactory.setDevice(org.microemu.device.impl.DeviceImpl.create(
                (org.microemu.EmulatorContext) context.get(new org.microemu.app.Headless()),
                SpriteSheetTest.class.getClassLoader(), "org/microemu/device/large/device.xml",
                org.microemu.device.j2se.J2SEDevice.class));
    }

    /** A sheet: palette 0 is 4 red then 4 blue columns, palette 1 all green; three frames, two box types. */
    private static SpriteSheet sheet() throws Exception {
        SpriteSheet sheet = new SpriteSheet();
        // Each frame is six shorts: x, y, width, height and the anchor. Boxes are 4 shorts per
        // frame per box type (3 frames x 2 types = 24). Animation 1 is empty.
        byte[] blob = blob(new BufferedImage[] {image(8, 4, RED, BLUE), image(8, 4, GREEN, GREEN)},
                new short[] {0, 0, 8, 4, 2, 4, /**/ 0, 0, 4, 4, 0, 0, /**/ 4, 0, 4, 2, 0, 0},
                2, new short[] {-2, -4, 6, 0, 1, -3, 5, -1, /**/ 0, 0, 0, 0, 0, 0, 0, 0, /**/ 0, 0, 4, 2, 0, 0, 0, 0},
                new short[][] {{0, 1, 2}, {}, {2}});
        // behind three bytes of something else: load reads from the offset
        byte[] data = new byte[blob.length + 3];
        // The blob starts 3 bytes in, so load must use its offset argument.
        System.arraycopy(blob, 0, data, 3, blob.length);
        sheet.load(data, 3, 0, 8);
        return sheet;
    }

    @Test
    public void animationsAndHitBoxesComeFromTheBlob() throws Exception {
        SpriteSheet sheet = sheet();
        assertEquals(3, sheet.getFrameCount(0));
        // an empty or unknown animation counts as one frame
        assertEquals(1, sheet.getFrameCount(1));
        assertEquals(1, sheet.getFrameCount(3));
        // -1, like 3, names no animation.
        assertEquals(1, sheet.getFrameCount(-1));

        short[] box = new short[4];
        sheet.fillHitBox(box, 0, 0, false, 1);
        // This is frame 0's box of type 1 as written in the blob.
        assertArrayEquals(new short[] {1, -3, 5, -1}, box);
        // mirrored about the draw point; frame 3 of a three-frame animation is its frame 0
        sheet.fillHitBox(box, 0, 3, true, 1);
        // Mirroring maps x1..x2 to -x2..-x1, so 1..5 becomes -5..-1.
        assertArrayEquals(new short[] {-5, -3, -1, -1}, box);
        sheet.fillHitBox(box, 0, 2, false, 0);
        // Frame index 2 of animation 0 is sheet frame 2, and its type 0 box is {0, 0, 4, 2}.
        assertArrayEquals(new short[] {0, 0, 4, 2}, box);
        // no such box type or animation: all zero
        sheet.fillHitBox(box, 0, 0, false, 2);
        assertArrayEquals(new short[4], box);
        sheet.fillHitBox(box, 1, 0, false, 0);
        assertArrayEquals(new short[4], box);
    }

    @Test
    public void framesDrawAtTheirAnchorMirroredAndInThePalette() throws Exception {
        SpriteSheet sheet = sheet();
        // frame 0: 8 x 4 with its pixel (2, 4) on the draw point (10, 6)
        clear(20, 10);
        sheet.drawFrame(g, 0, 10, 6, 0, 0, 0);
        // The top-left is (10 - 2, 6 - 4) = (8, 2). Red covers x 8..11 and blue x 12..15 on rows
        // 2..5.
        assertRow(2, BLACK, 7, RED, 8, RED, 11, BLUE, 12, BLUE, 15, BLACK, 16);
        assertEquals(BLACK, pixel(8, 1));
        assertEquals(BLUE, pixel(15, 5));
        assertEquals(BLACK, pixel(15, 6));

        // mirrored: the anchor counts from the right edge, colours swap sides
        clear(20, 10);
        sheet.drawFrame(g, 0, 10, 6, 1, 0, 0);
        // The left edge is 10 - (8 - 2) = 4, so blue covers x 4..7 and red x 8..11.
        assertRow(2, BLACK, 3, BLUE, 4, BLUE, 7, RED, 8, RED, 11, BLACK, 12);

        // palette 1 is the second image; an unknown palette falls back to 0
        clear(20, 10);
        sheet.setPalette(1);
        // Frame 4 of a three-frame animation is its frame 1 (4 x 4, anchor 0, 0), drawn from the
        // green image.
        sheet.drawAnimFrame(g, 0, 4, 0, 0, 0, 0, 0);
        assertRow(0, GREEN, 0, GREEN, 3, BLACK, 4);
        sheet.setPalette(5);
        // The sheet has only two images, so palette 5 is rejected and 0 is kept.
        assertEquals(0, sheet.palette);
        // no frame for an unknown animation: nothing drawn
        clear(20, 10);
        sheet.drawAnimFrame(g, 7, 0, 0, 0, 0, 0, 0);
        assertEquals(BLACK, pixel(0, 0));
    }

    @Test
    public void aBlobWithoutFramesIsCutIntoTheTileGrid() throws Exception {
        // 2 x 3 cells of 16 pixels, cell t in colour t + 1
        BufferedImage tiles = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        for (int t = 0; t < 6; t++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    // The colours are 0x203040 times 1 to 6. All stay below 0x1000000, so the six
                    // differ after the 24-bit mask.
                    tiles.setRGB(t % 2 * 16 + x, t / 2 * 16 + y, 0x203040 * (t + 1));
                }
            }
        }
        SpriteSheet sheet = new SpriteSheet();
        // With no frames, boxes or animations, load cuts the image into a 2 x 3 grid of 16-pixel
        // tiles.
        sheet.load(blob(new BufferedImage[] {tiles}, new short[0], 0, new short[0], new short[0][]), 0, 0, 16);
        clear(32, 16);
        sheet.drawTile(g, 5, 0, 0, 0);
        sheet.drawTile(g, 6, 16, 0, 0);
        // Tile 5 is at column 1, row 2, in colour 6.
        assertEquals(0x203040 * 6, pixel(0, 0));
        assertEquals(0x203040 * 6, pixel(15, 15));
        assertEquals("no tile 6", BLACK, pixel(16, 0));
    }

    /**
     * The font: glyph code c is frame c (white), charSpacing is the least advance, -3 draws frame
     * 10 (minus), codes past the frames take no room; lines are 2 pixels apart.
     */
    @Test
    public void textIsMeasuredBrokenIntoLinesAndAnchored() throws Exception {
        short[] frames = new short[11 * 6];
        for (int c = 0; c < 11; c++) {
            // The widths are 4, 9, 3 and 6 for glyphs 0, 1, 2 and 10, and 5 for the rest. All
            // frames start at the image's top-left corner.
            frames[c * 6 + 2] = (short) (c == 0 ? 4 : c == 1 ? 9 : c == 2 ? 3 : c == 10 ? 6 : 5);
            // Glyph 1 is 5 high and the others are 6.
            frames[c * 6 + 3] = (short) (c == 1 ? 5 : 6);
        }
        SpriteSheet font = new SpriteSheet();
        font.load(blob(new BufferedImage[] {image(10, 6, WHITE, WHITE)}, frames, 0, new short[0], new short[0][]), 0, 0, 8);
        font.charSpacing = 5;

        font.measureText(new short[] {0, 1, 2, 50});
        // The advance is max(width, charSpacing): 5 + 9 + 5. Code 50 has no frame and takes no
        // room.
        assertEquals(5 + 9 + 5, SpriteSheet.textWidth);
        assertEquals(6, SpriteSheet.textHeight);
        font.measureText(new short[] {0, -1, 1, 1, -1, -3});
        // -1 breaks the line. The lines measure 5, 9 + 9 = 18 and 6 (glyph -3 is frame 10), and
        // three lines at an 8-pixel pitch less the last gap give 22.
        assertEquals(18, SpriteSheet.textWidth);
        assertEquals(3 * 8 - 2, SpriteSheet.textHeight);

        // wrapped at the width (two glyphs fill 18 exactly, three do not); a glyph wider than the
        // width gets a line of its own
        clear(100, 60);
        font.drawWrappedText(g, new short[] {1, 1, 1, 1, 1}, 0, 0, 18, TOP_LEFT);
        assertEquals(18, SpriteSheet.textWidth);
        // Five 9-wide glyphs in width 18 wrap as 2, 2, 1. The wrapped height counts one more
        // 2-pixel gap than textHeight.
        assertEquals(3 * 8 - 2 + 2, SpriteSheet.wrappedTextHeight);
        // The second line's two glyphs cover x 0..17.
        assertRow(8, WHITE, 17, BLACK, 18);
        assertRow(16, WHITE, 8, BLACK, 9);
        // Each 9-wide glyph exceeds width 4, so it sits alone: 1, 1, break, 1 gives three lines.
        font.drawWrappedText(g, new short[] {1, 1, -1, 1}, 0, 0, 4, TOP_LEFT);
        assertEquals(3 * 8 - 2 + 2, SpriteSheet.wrappedTextHeight);

        // centred above the point: the block's bottom on y, each line centred on x
        clear(100, 60);
        font.drawText(g, new short[] {1, -1, 0}, 50, 30, Graphics.HCENTER | Graphics.BOTTOM);
        // The block is 2 * 8 - 2 = 14 high, so its top is 30 - 14 = 16. The 9-wide glyph spans x
        // 46..54.
        assertRow(16, BLACK, 45, WHITE, 46, WHITE, 54, BLACK, 55);
        assertEquals(BLACK, pixel(46, 15));
        assertRow(24, BLACK, 47, WHITE, 48, WHITE, 51, BLACK, 52);
        assertEquals(WHITE, pixel(48, 29));
        assertEquals(BLACK, pixel(48, 30));
        // right-aligned, centred vertically: 14 pixels high from y - 7
        clear(100, 60);
        font.drawText(g, new short[] {1, -1, 0}, 50, 30, Graphics.RIGHT | Graphics.VCENTER);
        assertRow(23, BLACK, 40, WHITE, 41, WHITE, 49, BLACK, 50);
        assertEquals(BLACK, pixel(41, 22));
        assertRow(31, BLACK, 44, WHITE, 45, WHITE, 48, BLACK, 49);
    }

    private void clear(int width, int height) {
        // A new mutable MIDP image is white, so it is filled black for the white glyphs to show.
        canvas = Image.createImage(width, height);
        g = canvas.getGraphics();
        g.setColor(BLACK);
        g.fillRect(0, 0, width, height);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so values compare with the 24-bit constants.
        return rgb[0] & 0xFFFFFF;
    }

    /** Pairs of (colour, x) along row y. */
    private void assertRow(int y, int... colourAndX) {
        for (int i = 0; i < colourAndX.length; i += 2) {
            assertEquals("pixel (" + colourAndX[i + 1] + ", " + y + ")", colourAndX[i], pixel(colourAndX[i + 1], y));
        }
    }

    /** Left half one colour, right half another. */
    private static BufferedImage image(int width, int height, int left, int right) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With width 8, columns 0..3 take left and columns 4..7 take right.
                image.setRGB(x, y, x < width / 2 ? left : right);
            }
        }
        return image;
    }

    /** A blob in the layout written down in tools/MakeResources.java. */
    private static byte[] blob(BufferedImage[] images, short[] frames, int boxTypes, short[] boxes, short[][] anims)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeByte keeps only the low 8 bits, so counts above 255 do not fit.
        out.writeByte(images.length);
        for (BufferedImage image : images) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // Each PNG is preceded by its length as an int.
            out.writeInt(png.size());
            png.writeTo(out);
        }
        // The frame count is the number of six-short groups.
        out.writeShort(frames.length / 6);
        for (short value : frames) {
            out.writeShort(value);
        }
        // The box count is not written, so the reader must derive it from frames and box types.
        out.writeByte(boxTypes);
        for (short value : boxes) {
            out.writeShort(value);
        }
        out.writeShort(anims.length);
        for (short[] anim : anims) {
            // Each animation is a byte count followed by that many frame indices.
            out.writeByte(anim.length);
            for (short frame : anim) {
                out.writeShort(frame);
            }
        }
        return bytes.toByteArray();
    }
}
