/*
 * Drives the menu screen inside a started game, as a player does: each test calls openMenu to skip
 * the intro, pass the title and land on the main menu signs. It then presses keys through the
 * harness and checks the screen's private fields by reflection, the canvas and sound state, and
 * pixels painted offscreen by paint. labelRow and arrows read those pixels to tell which sign
 * label or page arrows are drawn. Each test quits the harness at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Screen 2: title, main menu signs and their options, character select. */
public class MenuScreenTest {

    /**
     * Set by openMenu; every test depends on that call coming first.
     */
    GameHarness h;
    /**
     * The menu screen object taken from the canvas once screen 2 is up.
     */
    MenuScreen m;

    /**
     * The field is a Byte, so it is unboxed to int for the int assertions.
     */
    int state() throws Exception {
        return ((Byte) GameHarness.field(m, "state")).intValue();
    }

    int option() throws Exception {
        return ((Byte) GameHarness.field(m, "option")).intValue();
    }

    void waitState(final int s) throws Exception {
        GameHarness.waitFor("menu state " + s, 20000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(state() == s);
            }
        });
    }

    /** Skips the intro story with the left soft key, as a player does, and opens the main menu. */
    void openMenu() throws Exception {
        // static, left over by an earlier MIDlet in this JVM; screen 1 loads only from below 10
        MainCanvas.loadProgress = 0;
        h = GameHarness.startSilent();
        final Object story = GameHarness.field(h.canvas, "storyScreen");
        GameHarness.waitFor("story loaded", 20000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(((Byte) GameHarness.field(story, "state")).byteValue() != 0);
            }
        });
        h.press(GameHarness.SOFT_LEFT);
        h.waitScreen(2);
        m = (MenuScreen) GameHarness.field(h.canvas, "menuScreen");
        waitState(10);
        // State 10 is the title; the assertion follows at once, so the key press must already have
        // moved it to state 1, the signs.
        h.press('1');
        assertEquals(1, state());
    }

    /** Presses a scroll key and waits until the stage has come to rest on the next sign. */
    void scroll(int key) throws Exception {
        h.press(key);
        // The first slot of scrollState returns to 0 only when the stage is at rest, so option and
        // label are read after the slide ends.
        GameHarness.waitFor("scroll end", 5000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(((int[]) GameHarness.field(m, "scrollState"))[0] == 0);
            }
        });
    }

    int[] paint() throws Exception {
        Image img = Image.createImage(240, 320);
        m.draw(img.getGraphics(), true);
        // Filled row by row, so pixel (x, y) sits at px[y * 240 + x].
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    /** Row of cover3 shown on the resting sign (x 51, y 190): row r carries r+1 white stripes. */
    int labelRow() throws Exception {
        int[] px = paint();
        int white = 0;
        // Samples the 62 pixels of row 232 (190 + 33 + 9) from x 90, counting pure white with
        // alpha masked off; each stripe gives 4 white pixels, so 8 white gives 8 / 4 - 1 = row 1.
        for (int x = 51 + 39; x < 51 + 39 + 62; x++) {
            white += (px[(190 + 33 + 9) * 240 + x] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return white / 4 - 1;
    }

    @Test
    public void titleOpensTheMenuWhoseSignsScrollBothWaysAndWrap() throws Exception {
        openMenu();
        assertEquals(0, labelRow());
        // Pairs of key and expected option; from 0: '6' 1, right 2, left 1, '4' 0, left wraps to
        // 7, left 6, right 7, '6' wraps to 0.
        int[][] steps = {{'6', 1}, {GameHarness.RIGHT, 2}, {GameHarness.LEFT, 1}, {'4', 0},
                {GameHarness.LEFT, 7}, {GameHarness.LEFT, 6}, {GameHarness.RIGHT, 7}, {'6', 0}};
        for (int i = 0; i < steps.length; i++) {
            scroll(steps[i][0]);
            assertEquals("step " + i, steps[i][1], option());
            // The sound sign's label follows the sound state (row 3 when off), so it cannot be
            // compared with its option number.
            if (steps[i][1] != 2) {
                assertEquals("label at step " + i, steps[i][1], labelRow());
            }
        }
        h.quit();
    }

    @Test
    public void soundSignTurnsTheMusicOffAndOn() throws Exception {
        openMenu();
        scroll(GameHarness.RIGHT);
        scroll(GameHarness.RIGHT);
        assertEquals(2, option());
        // Off because startSilent declined sound at start.
        assertFalse(h.canvas.soundOn);
        assertEquals(3, labelRow()); // the sound-off label, since sound was declined at start
        h.press(GameHarness.FIRE);
        assertTrue(h.canvas.soundOn);
        assertEquals(1, ((Integer) GameHarness.field(h.canvas.sound, "soundId")).intValue()); // /1.mid plays
        assertEquals(-1, ((Integer) GameHarness.field(h.canvas.sound, "loopCount")).intValue()); // looped
        assertEquals(2, labelRow());
        // '5' toggles like fire; a soundId of -1 is checked as nothing playing.
        h.press('5');
        assertFalse(h.canvas.soundOn);
        assertEquals(-1, ((Integer) GameHarness.field(h.canvas.sound, "soundId")).intValue());
        assertEquals(3, labelRow());
        assertEquals(1, state());
        h.quit();
    }

    /** Pixel of arrow1.png's top arrow at (120, 11) and of its lower row at (120, 309). */
    boolean[] arrows() throws Exception {
        int[] px = paint();
        int[] arrow = new int[1];
        // Reference colour taken from pixel (6, 6) of the arrow image, compared against screen
        // points (120, 11) and (120, 309).
        Image.createImage("/arrow1.png").getRGB(arrow, 0, 1, 6, 6, 1, 1);
        return new boolean[] {px[11 * 240 + 120] == arrow[0], px[309 * 240 + 120] == arrow[0]};
    }

    @Test
    public void introAndAboutPageWithArrowsAndGoBack() throws Exception {
        openMenu();
        String[] keys = {"GAME_INTRO", "GAME_ABOUT"};
        for (int t = 0; t < 2; t++) {
            // For the intro, left three times goes 0, 7, 6, 5; the about page is then one step
            // right from 5, since going back keeps option 5.
            scroll(t == 0 ? GameHarness.LEFT : GameHarness.RIGHT);
            if (t == 0) {
                scroll(GameHarness.LEFT);
                scroll(GameHarness.LEFT);
            }
            h.press(GameHarness.FIRE);
            assertEquals(6 + t, state());
            // The first line of the first page must be the start of that page's string from the
            // table.
            assertTrue(StringTable.lookup(keys[t]).startsWith(((String[][]) GameHarness.field(DrawTools.class, "pages"))[0][0]));
            assertFalse(DrawTools.isAtLastPage());
            boolean[] a = arrows();
            assertFalse("no up arrow on page 1", a[0]);
            assertTrue("down arrow on page 1", a[1]);
            int pages = 1;
            while (!DrawTools.isAtLastPage()) {
                // Alternates '8' and down to check both keys page forward; pages ends as the count
                // of pages.
                h.press(pages % 2 == 0 ? GameHarness.DOWN : '8');
                pages++;
            }
            assertTrue(arrows()[0]);
            // '2' steps back one page and the loop adds pages - 2 up presses, pages - 1 in all,
            // which lands on page 1.
            h.press('2');
            assertFalse(DrawTools.isAtLastPage());
            for (int i = 2; i < pages; i++) {
                h.press(GameHarness.UP);
            }
            assertFalse("back on page 1", arrows()[0]);
            h.press(GameHarness.SOFT_RIGHT);
            assertEquals(1, state());
            assertEquals(5 + t, option());
        }
        h.quit();
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        openMenu();
        scroll(GameHarness.LEFT);
        assertEquals(7, option());
        // Kept before fire, since quitting sets the MIDlet's canvas to null.
        final GameMIDlet midlet = h.midlet;
        h.press(GameHarness.FIRE);
        assertNull(midlet.canvas);
        assertFalse(((Boolean) GameHarness.field(h.canvas, "running")).booleanValue());
        GameHarness.waitFor("MIDlet destroyed", 5000, new Callable() {
            public Object call() {
                // Polls the emulator until another MIDlet, or none, is current.
                return Boolean.valueOf(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
            }
        });
        h.quit();
    }

    @Test
    public void freePlayCyclesTheHeroesAndStartsTheChosenGame() throws Exception {
        openMenu();
        // Option 1 is free play; fire opens the character select, state 3.
        scroll(GameHarness.RIGHT);
        h.press(GameHarness.FIRE);
        assertEquals(3, state());
        // right cycles 3 (Guan Yu), 4 (Huang Zhong), 7 (Zhao Yun), 5 (Ma Chao), 6 (Zhang Fei)
        int[] ids = {3, 4, 7, 5, 6, 3};
        String[] heads = {"\u5173\u7fbd", "\u9ec4\u5fe0", "\u8d75\u4e91", "\u9a6c\u8d85", "\u5f20\u98de", "\u5173\u7fbd"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], ((Byte) GameHarness.field(m, "currentChar")).intValue());
            assertEquals(heads[i], DrawTools.getHeading()); // that hero's help text
            assertTrue("whole help on one page", DrawTools.isAtLastPage());
            // The page's line count times font height plus one must fit within areaHeight.
            assertTrue("and inside the frame", ((String[][]) GameHarness.field(DrawTools.class, "pages"))[0].length
                    * (DrawTools.plainFont.getHeight() + 1) <= ((Integer) GameHarness.field(DrawTools.class, "areaHeight")).intValue());
            // Alternates right and '6', so both keys step forward.
            h.press(i % 2 == 0 ? GameHarness.RIGHT : '6');
        }
        // The last loop press went on to Huang Zhong, so '4' brings back Guan Yu before left
        // wraps.
        h.press('4');
        h.press(GameHarness.LEFT); // wraps from Guan Yu back to Zhang Fei
        assertEquals(6, ((Byte) GameHarness.field(m, "currentChar")).intValue());
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, state());
        assertEquals(1, option());
        h.press('5'); // the select opens again on Guan Yu
        assertEquals(3, ((Byte) GameHarness.field(m, "currentChar")).intValue());
        h.press(GameHarness.RIGHT);
        h.press(GameHarness.FIRE);
        h.waitScreen(4); // Huang Zhong's minigame
        h.quit();
    }
}
