import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Screen 1, the intro story: loading, map, landscape, the heroes' talk, closing line, screen 2. */
public class FaceDialogScreenTest {

    /** drawPortrait's character numbers, by the speaker heading of a page; (众人) has none. */
    static final String[] PORTRAITS = {"刘备", "关羽", "张飞", "马超", "黄忠", "(众人)"};

    static int state(FaceDialogScreen s) throws Exception {
        return ((Byte) GameHarness.field(s, "state")).intValue();
    }

    static void waitState(final FaceDialogScreen s, final int state) throws Exception {
        GameHarness.waitFor("state " + state, 20000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(state(s) == state);
            }
        });
    }

    static void waitTyped() throws Exception {
        GameHarness.waitFor("page typed", 20000, new Callable() {
            public Object call() {
                return Boolean.valueOf(DrawTools.isFinished());
            }
        });
    }

    /** The portrait pair drawSpeaker picked for the page on screen. */
    static int portrait(FaceDialogScreen s) throws Exception {
        int[] sequence = (int[]) GameHarness.field(s, "sequence");
        int index = ((Integer) GameHarness.field(s, "sequenceIndex")).intValue();
        return index < 0 ? -1 : sequence[2 * index];
    }

    @Test
    public void keysPlayEveryPartThroughToTheMenu() throws Exception {
        GameHarness h = GameHarness.start();
        h.press(GameHarness.FIRE);
        h.press(GameHarness.SOFT_LEFT); // sound on
        h.waitScreen(1);
        final FaceDialogScreen s = (FaceDialogScreen) GameHarness.field(h.canvas, "storyScreen");
        waitState(s, 1);
        // loading stops at the first missing image; the last one loaded means all are there
        assertNotNull(s.huangZhong2Image);
        assertEquals(0, h.canvas.soundId);
        assertEquals(-1, h.canvas.soundRepeat);
        assertEquals(Integer.valueOf(0), GameHarness.field(h.canvas.sound, "soundId"));

        // map page 1 is still being typed: 5 completes it, fire turns the page
        assertFalse(DrawTools.isFinished());
        h.press('5');
        assertTrue(DrawTools.isFinished());
        assertFalse(DrawTools.isAtLastPage());
        h.press(GameHarness.FIRE);
        assertFalse(DrawTools.isFinished());
        assertTrue(DrawTools.isAtLastPage());
        h.press(GameHarness.DOWN);
        assertTrue(DrawTools.isFinished());
        assertEquals(1, state(s));
        h.press('8');
        assertEquals(2, state(s));

        // the landscape holds, then scrolls up to its end
        GameHarness.waitFor("landscape scrolled", 20000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(((Integer) GameHarness.field(s, "scrollY")).intValue() == -200);
            }
        });
        waitTyped();
        h.press(GameHarness.FIRE);
        assertEquals(3, state(s));

        // the heroes' talk: every page opens with a speaker, whose portrait is shown
        int pages = 0;
        while (!((Boolean) GameHarness.field(s, "faceChosen")).booleanValue()) {
            final String speaker = DrawTools.getHeading();
            final int expected = java.util.Arrays.asList(PORTRAITS).indexOf(speaker);
            assertTrue("speaker " + speaker, expected >= 0);
            GameHarness.waitFor("portrait of " + speaker, 5000, new Callable() {
                public Object call() throws Exception {
                    return Boolean.valueOf(portrait(s) == expected);
                }
            });
            waitTyped();
            h.press(GameHarness.FIRE);
            pages++;
        }
        assertEquals("one page per portrait of the sequence", 12, pages);

        // the closing line, in full as it fits the screen; the next key leaves for screen 2
        String[][] closing = (String[][]) GameHarness.field(DrawTools.class, "pages");
        assertEquals(StringTable.lookup("face_dialog_0"), closing[0][0]);
        h.press('5');
        h.waitScreen(2);
        h.quit();
    }

    @Test
    public void leftSoftKeySkipsFromTheFirstPage() throws Exception {
        GameHarness h = GameHarness.startSilent();
        FaceDialogScreen s = (FaceDialogScreen) GameHarness.field(h.canvas, "storyScreen");
        waitState(s, 1);
        h.press(GameHarness.SOFT_LEFT);
        h.waitScreen(2);
        h.quit();
    }
}
