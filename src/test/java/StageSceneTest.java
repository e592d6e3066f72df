import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Huang Zhong's minigame, screen 4, reached and played through the real game. */
public class StageSceneTest {

    static Object menu(GameHarness h) throws Exception {
        return GameHarness.field(h.canvas, "menuScreen");
    }

    /** From the character select (menu state 3, Guan Yu shown): right to Huang Zhong, fire. */
    static StageScene pickHuang(GameHarness h) throws Exception {
        Object m = menu(h);
        GameHarness.waitNum(m, "state", 3, 20000);
        h.press(GameHarness.RIGHT);
        assertEquals(4, GameHarness.num(m, "currentChar"));
        h.press(GameHarness.FIRE);
        h.waitScreen(4);
        StageScene s = (StageScene) GameHarness.field(h.canvas, "huangZhongGame");
        GameHarness.waitNum(s, "subState", 6, 20000); // loading bar done, the archer waits
        return s;
    }

    /** Intro (left soft key skips), title (any key), main menu right to free play, fire. */
    static StageScene enter(GameHarness h) throws Exception {
        final Object face = GameHarness.field(h.canvas, "storyScreen");
        GameHarness.waitFor("intro loaded", 20000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(GameHarness.num(face, "state") != 0);
            }
        });
        h.press(GameHarness.SOFT_LEFT);
        h.waitScreen(2);
        final Object m = menu(h);
        GameHarness.waitNum(m, "state", 10, 20000);
        h.press(GameHarness.FIRE);
        GameHarness.waitNum(m, "state", 1, 20000);
        h.press(GameHarness.RIGHT);
        GameHarness.waitNum(m, "option", 1, 20000);
        GameHarness.waitFor("sign still", 20000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(((MenuScreen) m).scrollState[0] == 0);
            }
        });
        h.press(GameHarness.FIRE);
        return pickHuang(h);
    }

    /**
     * Fires at live enemies coming into reach, leaving the extra-time pickups alone, until the
     * round ends; returns the last tick count seen in play. Counts extra-time pickups hit by
     * chance in timeBonuses.
     */
    static int timeBonuses;

    static int play(GameHarness h, StageScene s) throws Exception {
        int tick = 0;
        int flash = 0;
        timeBonuses = 0;
        while (GameHarness.num(s, "subState") == 1) {
            tick = GameHarness.num(s, "frameCount");
            if (s.flashTimers[0] > flash) {
                timeBonuses++;
            }
            flash = s.flashTimers[0];
            boolean fire = false;
            if (s.canFire && s.player.sequence == 1) {
                int px = s.playerPos[0] >> 8;
                for (int j = 0; j < 6; j++) {
                    int rel = s.enemies[j][0] - px;
                    int t = s.enemies[j][2];
                    fire |= s.enemies[j][3] == 0 && t >= 0 && t != 5 && t != 11
                            && (t < 6 ? rel >= 30 && rel <= 50 : rel >= 20 && rel <= 40);
                }
            }
            if (fire) {
                h.press(GameHarness.FIRE);
            } else {
                Thread.sleep(5);
            }
        }
        return tick;
    }

    /** Waits for the end panel to finish showing, then presses key on it. */
    static void onPanel(GameHarness h, final StageScene s, int key) throws Exception {
        GameHarness.waitFor("panel shown", 20000, new Callable() {
            public Object call() {
                return Boolean.valueOf(s.animStep > 14);
            }
        });
        h.press(key);
    }

    /** Leaves the round clock at its last unit (the write is retried if a tick overwrote it). */
    static void cutClock(StageScene s) throws Exception {
        while (s.levelTimers[1] > 1) {
            s.levelTimers[1] = 1;
            Thread.sleep(100);
        }
    }

    static int storedBest() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rmsName", false);
        byte[] b = rs.getRecord(2);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        in.readInt();
        return in.readInt();
    }

    @Test
    public void playsAStageToTheHiscoreTableAndLeaves() throws Exception {
        GameHarness h = GameHarness.startSilent();
        StageScene s = enter(h);
        assertEquals(0, s.level);
        assertEquals(50, s.levelTimers[1]);
        int x = s.playerPos[0];
        Thread.sleep(300);
        assertEquals("waits for fire", x, s.playerPos[0]);

        h.press('5');
        assertEquals(1, GameHarness.num(s, "subState"));
        int t0 = GameHarness.num(s, "frameCount");
        int ticks = play(h, s) - t0;
        assertTrue("rode right", s.playerPos[0] > x + 256 * 3000);
        assertTrue("hit something", s.score > 0);
        // 50 clock units of 17 ticks (60 ms each), about 51 s, and 5 more per extra-time pickup
        int units = 50 + 5 * timeBonuses;
        assertTrue("ticks " + ticks, ticks > 17 * units - 30 && ticks < 17 * units + 20);
        assertEquals(s.roundScore >= 300 ? 4 : 5, GameHarness.num(s, "subState"));

        if (GameHarness.num(s, "subState") == 4) {
            int score = s.score;
            onPanel(h, s, GameHarness.FIRE);
            assertEquals(6, GameHarness.num(s, "subState"));
            assertEquals(1, s.level);
            assertEquals(50, s.levelTimers[1]);
            assertEquals(0, s.roundScore);
            assertEquals(score, s.score);
            h.press(GameHarness.FIRE);
            // The first stage's clock was watched in full; this one is cut to its last unit.
            cutClock(s);
            GameHarness.waitNum(s, "subState", 5, 20000);
        }
        onPanel(h, s, GameHarness.FIRE);
        assertEquals(7, GameHarness.num(s, "subState"));
        assertEquals(2, h.canvas.soundId);
        // The ranking: the player (slot 1) and two rivals at 60-100% of the best 2500, highest first.
        boolean seen = false;
        for (int i = 0; i < 3; i++) {
            if (h.canvas.playerSlots[i] == 1) {
                seen = true;
                assertEquals(s.score, h.canvas.scores[i]);
            } else {
                assertTrue(h.canvas.scores[i] >= 1500 && h.canvas.scores[i] <= 2500);
            }
            assertTrue(i == 0 || h.canvas.scores[i] <= h.canvas.scores[i - 1]);
        }
        assertTrue(seen);
        assertFalse(h.canvas.newHighScore);
        assertEquals(2500, h.canvas.highScores[1]);

        h.press(GameHarness.FIRE); // taken once the rows have slid in
        h.waitScreen(2);
        GameHarness.waitNum(menu(h), "state", 3, 20000);
        h.quit();
    }

    @Test
    public void inGameMenu() throws Exception {
        GameHarness h = GameHarness.startSilent();
        StageScene s = enter(h);
        h.press(GameHarness.SOFT_RIGHT); // while waiting
        assertEquals(2, GameHarness.num(s, "subState"));
        assertEquals(0, h.canvas.selectedMenuItem);
        h.press(GameHarness.FIRE); // Continue
        assertEquals(6, GameHarness.num(s, "subState"));

        h.press(GameHarness.FIRE);
        h.press(GameHarness.SOFT_RIGHT); // while playing
        assertEquals(2, GameHarness.num(s, "subState"));
        int x = s.playerPos[0];
        int clock = s.levelTimers[1];
        Thread.sleep(1200);
        assertEquals("paused", x, s.playerPos[0]);
        assertEquals(clock, s.levelTimers[1]);

        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE); // Help
        assertEquals(3, GameHarness.num(s, "subState"));
        h.press(GameHarness.DOWN);
        h.press(GameHarness.UP);
        assertEquals(3, GameHarness.num(s, "subState"));
        h.press(GameHarness.SOFT_RIGHT); // back to the game
        assertEquals(1, GameHarness.num(s, "subState"));

        h.press(GameHarness.SOFT_RIGHT);
        h.press(GameHarness.DOWN);
        assertEquals(2, h.canvas.selectedMenuItem);
        assertFalse(h.canvas.soundOn);
        h.press(GameHarness.FIRE); // Sound on
        assertTrue(h.canvas.soundOn);
        h.press(GameHarness.FIRE); // and off again
        assertFalse(h.canvas.soundOn);

        h.press(GameHarness.DOWN);
        h.press(GameHarness.FIRE); // Quit: back to the character select in free play
        h.waitScreen(2);
        s = pickHuang(h);
        h.press(GameHarness.SOFT_RIGHT);
        h.press(GameHarness.DOWN);
        assertEquals(4, h.canvas.selectedMenuItem);
        h.press(GameHarness.FIRE); // Main menu
        h.waitScreen(2);
        GameHarness.waitNum(menu(h), "state", 1, 20000);
        h.quit();
    }

    @Test
    public void stagePassedAtTheTargetFailedBelowItAndTheBestScore() throws Exception {
        GameHarness h = GameHarness.startSilent();
        StageScene s = enter(h);
        // Set-ups below: the round's points and the clock's last unit stand for a round played
        // out (the full clock is watched in the first test); score stands for a run's total.
        h.press(GameHarness.FIRE);
        s.roundScore = 299;
        cutClock(s);
        GameHarness.waitNum(s, "subState", 5, 20000); // one point short: the game ends
        s.score = 2500; // equal to the stored best: no new best
        onPanel(h, s, '5');
        assertEquals(7, GameHarness.num(s, "subState"));
        assertFalse(h.canvas.newHighScore);
        assertEquals(2500, h.canvas.highScores[1]);
        h.press(GameHarness.SOFT_RIGHT);
        h.waitScreen(2);

        s = pickHuang(h);
        int[] targets = {300, 400, 500};
        for (int level = 0; level < 3; level++) {
            assertEquals(level, s.level);
            h.press(GameHarness.FIRE);
            s.roundScore = targets[level];
            cutClock(s);
            if (level < 2) {
                GameHarness.waitNum(s, "subState", 4, 20000); // passed at the target
                h.press(GameHarness.SOFT_RIGHT); // the menu opens on the passed panel too
                assertEquals(2, GameHarness.num(s, "subState"));
                h.press(GameHarness.SOFT_RIGHT);
                assertEquals(4, GameHarness.num(s, "subState"));
                onPanel(h, s, GameHarness.FIRE);
                GameHarness.waitNum(s, "subState", 6, 20000);
            }
        }
        GameHarness.waitNum(s, "subState", 5, 20000); // the third stage always ends the game
        s.score = 2501;
        onPanel(h, s, GameHarness.FIRE);
        assertTrue(h.canvas.newHighScore);
        assertEquals(2501, h.canvas.highScores[1]);
        assertEquals(1, h.canvas.playerSlots[0]);
        assertEquals(2501, storedBest());
        h.quit();
    }
}
