import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Guan Yu (screen 3), played through the real game with an auto-player that reads the rows. */
public class GameSceneTest {

    /** Reads a field of o, or a static one of DrawTools when o is null. */
    static int mode(GameScene g) throws Exception {
        return ((Byte) GameHarness.field(g, "mode")).intValue();
    }

    static int menuState(GameHarness h) throws Exception {
        return ((Byte) GameHarness.field(GameHarness.field(h.canvas, "menuScreen"), "state")).intValue();
    }

    /** Waits for the screen and for its loading bar to end (its state or mode leaves 0). */
    static void loaded(final GameHarness h, final int screen) throws Exception {
        h.waitScreen(screen);
        final String[] names = {"storyScreen", "state", "menuScreen", "state", "guanYuGame", "mode"};
        GameHarness.waitFor("loading", 20000, new Callable() {
            public Object call() throws Exception {
                Object o = GameHarness.field(h.canvas, names[screen * 2 - 2]);
                return Boolean.valueOf(o != null && ((Byte) GameHarness.field(o, names[screen * 2 - 1])).byteValue() != 0);
            }
        });
    }

    static void waitMode(final GameScene g, final int m, long ms) throws Exception {
        GameHarness.waitFor("mode " + m, ms, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(mode(g) == m);
            }
        });
    }

    /** Intro (left soft key) -> title -> main menu -> free play sign -> first hero -> screen 3. */
    static GameScene enter(GameHarness h) throws Exception {
        loaded(h, 1);
        h.press(GameHarness.SOFT_LEFT);
        loaded(h, 2);
        h.press('1');
        h.press(GameHarness.RIGHT);
        for (int n = 0; menuState(h) != 3; n++) {
            assertTrue(n < 50);
            h.press(GameHarness.FIRE); // acts once the sign has scrolled in
        }
        h.press(GameHarness.FIRE);
        loaded(h, 3);
        GameScene g = (GameScene) GameHarness.field(h.canvas, "guanYuGame");
        assertEquals(6, mode(g));
        return g;
    }

    /** Title -> main menu -> story sign (the first) -> level 0's dialog, Guan Yu's -> screen 3. */
    static GameScene enterStory(GameHarness h) throws Exception {
        loaded(h, 1);
        h.press(GameHarness.SOFT_LEFT);
        loaded(h, 2);
        h.press('1');
        for (int n = 0; h.canvas.screenId == 2; n++) {
            assertTrue(n < 100);
            h.press(GameHarness.FIRE); // through the dialog pages
        }
        loaded(h, 3);
        return (GameScene) GameHarness.field(h.canvas, "guanYuGame");
    }

    /**
     * Runs while the hero runs, swinging up/down at what comes into reach: good enemies (types
     * 0..2) while the stage score is below stopAt, or the marked ones (3..5) when marked is set.
     */
    static void play(GameHarness h, GameScene g, boolean marked, int stopAt) throws Exception {
        long end = System.currentTimeMillis() + 150000;
        while (mode(g) == 1) {
            assertTrue("stage too long", System.currentTimeMillis() < end);
            int key = 0;
            int px = g.player[0] >> 8;
            for (int i = 0; i < 4 && key == 0 && g.score_num < stopAt; i++) {
                if (wanted(g.upperRow[i], px + 48, marked)) {
                    key = GameHarness.UP;
                } else if (wanted(g.lowerRow[i], px + 42, marked)) {
                    key = '8';
                }
            }
            if (key != 0 && g.canAttack) {
                h.press(key);
            } else {
                Thread.sleep(10);
            }
        }
    }

    static boolean wanted(int[] e, int reach, boolean marked) {
        int d = e[0] - reach;
        return e[3] == 0 && e[2] >= 0 && e[2] <= 5 && (e[2] >= 3) == marked && d > 0 && d < 30;
    }

    /** Fire on a result panel once it is fully shown. */
    static void confirmPanel(GameHarness h, final GameScene g) throws Exception {
        GameHarness.waitFor("panel", 20000, new Callable() {
            public Object call() {
                return Boolean.valueOf(g.delayCount > 14);
            }
        });
        h.press(GameHarness.FIRE);
    }

    @Test
    public void playsToGameOverRecordsTheBestAndLeavesToCharacterSelect() throws Exception {
        GameHarness h = GameHarness.startSilent();
        // Stands for a stored best this short game can beat (the default 2000 takes all stages).
        h.canvas.highScores[0] = 100;
        GameScene g = enter(h);
        int x = g.player[0];
        Thread.sleep(300);
        assertEquals("waits for fire", x, g.player[0]);
        h.press('5');
        waitMode(g, 1, 2000);
        play(h, g, false, 250); // some hits, then idles below the 300 target till the clock ends
        assertEquals(5, mode(g));
        assertEquals(0, g.stageState[1]);
        int score = g.score_score;
        assertTrue(score >= 250 && score < 300);

        confirmPanel(h, g);
        waitMode(g, 7, 2000);
        int[] s = h.canvas.scores;
        assertTrue(s[0] >= s[1] && s[1] >= s[2]);
        for (int i = 0; i < 3; i++) {
            if (h.canvas.playerSlots[i] == 1) {
                assertEquals(score, s[i]);
            } else {
                assertTrue("rival " + s[i], s[i] >= 60 && s[i] <= 100);
            }
        }
        assertEquals(1, h.canvas.playerSlots[0]);
        assertTrue(h.canvas.newHighScore);
        assertEquals(score, h.canvas.highScores[0]);
        RecordStore rs = RecordStore.openRecordStore("rmsName", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
        rs.closeRecordStore();
        assertEquals(score, in.readInt());

        h.press(GameHarness.SOFT_RIGHT); // taken once the table rows are in
        loaded(h, 2);
        assertEquals(3, h.canvas.nextScreenCode);
        assertEquals(3, menuState(h));
        h.quit();
    }

    @Test
    public void inGameMenu() throws Exception {
        GameHarness h = GameHarness.startSilent();
        GameScene g = enter(h);
        h.press(GameHarness.FIRE);
        waitMode(g, 1, 2000);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, mode(g));
        int x = g.player[0];
        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE); // help
        assertEquals(3, mode(g));
        String[][] pages = (String[][]) GameHarness.field(DrawTools.class, "pages");
        assertTrue(StringTable.lookup("GUAN_HELP").startsWith(pages[0][0]));
        h.press('8');
        assertEquals("paused in the menu and help", x, g.player[0]);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, mode(g));

        h.press(GameHarness.SOFT_RIGHT);
        h.press(GameHarness.UP);
        h.press(GameHarness.FIRE); // continue
        assertEquals(1, mode(g));
        h.press(GameHarness.SOFT_RIGHT);
        h.press(GameHarness.DOWN);
        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE); // sound on
        assertTrue(h.canvas.soundOn);
        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE); // quit
        loaded(h, 2);
        assertEquals(3, menuState(h));

        h.press(GameHarness.FIRE);
        loaded(h, 3);
        g = (GameScene) GameHarness.field(h.canvas, "guanYuGame");
        h.press(GameHarness.SOFT_RIGHT); // also while waiting
        assertEquals(2, mode(g));
        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE); // main menu
        loaded(h, 2);
        assertEquals(1, menuState(h));
        h.quit();
    }

    @Test
    public void storyStagePassedAtTheTargetFailedBelowIt() throws Exception {
        GameHarness h = GameHarness.startSilent();
        GameScene g = enterStory(h);
        assertTrue(h.canvas.playing);
        h.press(GameHarness.FIRE);
        waitMode(g, 1, 2000);
        play(h, g, false, 1000);
        assertEquals(4, mode(g));
        assertEquals(0, g.stageState[1]);
        assertTrue(g.score_num >= 300);
        int total = g.score_score;
        h.press(GameHarness.SOFT_RIGHT); // the menu opens on the stage-passed panel too
        assertEquals(2, mode(g));
        h.press(GameHarness.FIRE); // continue
        assertEquals(4, mode(g));
        confirmPanel(h, g);
        waitMode(g, 6, 2000);
        assertEquals(1, g.level);
        assertEquals(0, g.score_num);
        assertEquals(total, g.score_score);
        assertEquals(60, g.stageState[1]);
        assertEquals(10, g.life);

        h.press(GameHarness.FIRE);
        waitMode(g, 1, 2000);
        play(h, g, true, 1000); // the marked ones take all life, with the stage score below 400
        assertEquals(5, mode(g));
        assertEquals(0, g.life);
        assertTrue(g.stageState[1] > 0 && g.score_num < 400);
        confirmPanel(h, g);
        waitMode(g, 7, 2000);
        assertFalse(h.canvas.newHighScore);
        assertEquals(2000, h.canvas.highScores[0]);
        h.press(GameHarness.FIRE);
        loaded(h, 2);
        assertEquals(11, menuState(h)); // the team score
        h.quit();
    }
}
