/*
 * Launches the real game twice to check that the soft key answering the sound question sets the
 * sound flag before screen 1 opens. It also checks that string lookup falls back to returning the
 * key itself when no entry exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundChoiceLeadsToTheIntroStory() throws Exception {
        GameHarness h = GameHarness.start();
        assertEquals(0, h.canvas.screenId);
        h.press(GameHarness.FIRE); // skips the logo
        h.press(GameHarness.SOFT_RIGHT);
        h.waitScreen(1);
        assertFalse(h.canvas.soundOn);
        h.quit();

        // A second launch lets the sound question be answered again, this time with the other soft
        // key.
        h = GameHarness.start();
        h.press(GameHarness.FIRE);
        h.press(GameHarness.SOFT_LEFT);
        h.waitScreen(1);
        assertTrue(h.canvas.soundOn);
        h.quit();
    }

    @Test
    public void stringTableGivesTextOrTheKeyItself() {
        assertEquals("\u8df3\u8fc7", StringTable.lookup("skip"));
        assertEquals("no_such_key", StringTable.lookup("no_such_key"));
    }
}
