/*
 * Checks that SpriteSheet.paintFrame draws a whole part when its frame entry carries code 4: a red
 * 10 by 4 image drawn at (50, 50) on a black 100 by 100 screen must show red from x 46 to 49 on
 * row 59.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteSheetTest {

    @Test
    public void aPartRotatedByCode4IsDrawnWhole() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            SpriteSheet sprite = new SpriteSheet();
            sprite.sheet = DrawToolsTest.filled(10, 4, 0xFF0000);
            sprite.regionData = new short[] { 0, 0, 10, 4 };
            sprite.frameParts = new short[][] { { 0, 4, 0, 0 } };
            Image screen = DrawToolsTest.filled(100, 100, 0);
            sprite.paintFrame(screen.getGraphics(), 50, 50, 0, false, false);
            // 10 x 4 turned by 90 degrees: 4 wide, 10 tall, left of x.
            assertArrayEquals(new int[] { 46, 49 }, DrawToolsTest.redSpan(screen, 59));
        } finally {
            h.quit();
        }
    }
}
