import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Number drawing and the typewriter text, on the MIDlet's own images and fonts. */
public class DrawToolsTest {

    GameHarness h;

    @Before
    public void start() throws Exception {
        h = GameHarness.start();
    }

    @After
    public void quit() {
        h.quit();
    }

    static Image filled(int w, int h, int color) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** First and last column of row y holding red, the colour of the test glyphs. */
    static int[] redSpan(Image img, int y) {
        int[] row = new int[img.getWidth()];
        img.getRGB(row, 0, row.length, 0, y, row.length, 1);
        int first = -1, last = -1;
        for (int x = 0; x < row.length; x++) {
            if ((row[x] & 0xFFFFFF) == 0xFF0000) {
                last = x;
                first = first < 0 ? x : first;
            }
        }
        return new int[] { first, last };
    }

    @Test
    public void numbersTakeOneSlotPerDigitAndFixedGlyphAndAnchorOnTheirFullWidth() {
        Image screen = filled(240, 40, 0);
        // Zhao Yun's clock: five digits and two fixed glyphs (10 px each), anchored right-bottom.
        DrawTools.drawImageNumber(screen.getGraphics(), filled(120, 10, 0xFF0000), 10150, 12, 5,
                new byte[] { 2, 11, 0, 5, 10, 0 }, 0, 230, 20, Graphics.RIGHT | Graphics.BOTTOM);
        assertArrayEquals(new int[] { 160, 229 }, redSpan(screen, 15));

        // Eight 16 px digits, 128 px in all, centred on x 120.
        screen = filled(240, 40, 0);
        DrawTools.drawImageNumber(screen.getGraphics(), filled(160, 10, 0xFF0000), 12345678, 10, -1, null, 0,
                120, 20, Graphics.HCENTER | Graphics.TOP);
        assertArrayEquals(new int[] { 56, 183 }, redSpan(screen, 25));
    }

    @Test
    public void rewindStartsThePageUnrevealed() {
        DrawTools.startLayout(0, 0, 200, 100, 0, 0, 0xFFFFFF);
        DrawTools.setWrappedText("abc", false);
        DrawTools.jumpToEnd();
        assertTrue(DrawTools.isFinished());
        DrawTools.rewind(1);
        assertFalse(DrawTools.isFinished());
    }
}
