/*
 * Drives the real game in the emulator to the balloon screen and plays it with a small bot that
 * reads BallGame's private fields through reflection. enter walks the menus by key presses,
 * waiting on field values between steps. play is called in a loop: each call looks at the field
 * once, keeps one movement key held in the held field across calls, and presses fire when under a
 * target. The tests loop on play until a condition on the game's fields holds, then check scoring
 * and saving, the in-game menu, balloon splitting and winning a level.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Zhao Yun's balloon game (screen 7), reached and played through the real game. */
public class BallGameTest {

    static final int LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE,
            SOFT_RIGHT = GameHarness.SOFT_RIGHT, UP = GameHarness.UP, DOWN = GameHarness.DOWN;

    /**
     * Unboxes a boolean field read by reflection; the named field must hold a Boolean or the cast
     * fails.
     */
    static boolean b(Object o, String name) throws Exception {
        return ((Boolean) GameHarness.field(o, name)).booleanValue();
    }

    /** Intro (left soft key skips), title (any key), free play sign, Zhao Yun, fire; waits for play. */
    static BallGame enter(GameHarness h) throws Exception {
        // The intro's state leaves 0 once its loading ends; only then is the left soft key taken
        // as a skip.
        final Object intro = GameHarness.field(h.canvas, "storyScreen");
        GameHarness.waitFor("intro shown", 20000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(GameHarness.num(intro, "state") > 0);
            }
        });
        h.press(GameHarness.SOFT_LEFT);
        h.waitScreen(2);
        Object menu = GameHarness.field(h.canvas, "menuScreen");
        // The title is state 10; '1' takes it to the main menu, state 1, and RIGHT moves the
        // option to 1.
        GameHarness.waitNum(menu, "state", 10, 20000);
        h.press('1');
        GameHarness.waitNum(menu, "state", 1, 5000);
        h.press(RIGHT);
        GameHarness.waitNum(menu, "option", 1, 5000);
        // Fire is only acted on once the sign has stopped scrolling, so it is held back until
        // scrollState[0] is 0.
        GameHarness.waitFor("sign still", 5000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(((int[]) GameHarness.field(GameHarness.field(h.canvas, "menuScreen"), "scrollState"))[0] == 0);
            }
        });
        h.press(FIRE);
        GameHarness.waitNum(menu, "state", 3, 5000);
        h.press(RIGHT);
        h.press(RIGHT);
        // From the character select, state 3, two steps right must land on character 7, the same
        // number as the screen waited for next.
        assertEquals(7, GameHarness.num(menu, "currentChar"));
        h.press(FIRE);
        h.waitScreen(7);
        BallGame g = (BallGame) GameHarness.field(h.canvas, "zhaoYunGame");
        // Loading can take a while, so playing is polled for up to 20 s.
        GameHarness.waitFor("play", 20000, new Callable() {
            public Object call() throws Exception {
                return GameHarness.field(g, "playing");
            }
        });
        return g;
    }

    /** Key held by the bot, 0 for none. */
    int held;

    /**
     * One look at the field as a player: walk under the flying ball or the nearest balloon and fire;
     * with dodge, step away from a balloon coming down or a missile close by.
     */
    void play(GameHarness h, BallGame g, boolean dodge) throws Exception {
        int want = 0;
        boolean shoot = false;
        if (b(g, "playing") && !b(g, "ending")) {
            // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels: cannonX 30720
            // is x 120.
            int cx = GameHarness.num(g, "cannonX") >> 8;
            // tx and danger use -1 for none, and 999 is larger than any pixel distance, so the
            // first live balloon always becomes the target.
            int tx = -1, danger = -1, best = 999;
            int[][] balloons = (int[][]) GameHarness.field(g, "balloons");
            for (int k = 0; k < balloons.length; k++) {
                int bx = balloons[k][1] >> 8;
                if (balloons[k][0] > 0 && Math.abs(bx - cx) < best) {
                    best = Math.abs(bx - cx);
                    tx = bx;
                }
                // A later balloon or missile overwrites danger, so the last close one in array
                // order decides the dodge.
                if (balloons[k][0] > 0 && Math.abs(bx - cx) < 34 && balloons[k][2] >> 8 > 180) {
                    danger = bx; // low balloons hurt going up as well as coming down
                }
            }
            int[][] missiles = (int[][]) GameHarness.field(g, "missiles");
            for (int k = 0; k < missiles.length; k++) {
                // Missile x is compared without a shift, as a pixel value, unlike the balloon and
                // cannon positions.
                if (missiles[k][0] != 0 && Math.abs(missiles[k][1] - cx) < 34) {
                    danger = missiles[k][1];
                }
            }
            // While ballTimer is negative, the flying ball replaces the nearest balloon as the
            // target.
            if (b(g, "ballInFlight") && GameHarness.num(g, "ballTimer") < 0) {
                tx = GameHarness.num(g, "ballX") >> 8;
            }
            if (dodge && danger >= 0) {
                // Dodge left when the danger is to the right and there is room (cx > 30), or when
                // near the right edge; otherwise right. Example: cx 100, danger 120 gives LEFT; cx
                // 20, danger 40 gives RIGHT; cx 220, danger 200 gives LEFT.
                want = (danger > cx && cx > 30) || cx > 210 ? LEFT : RIGHT;
            } else if (tx >= 0 && Math.abs(tx - cx) > 4) {
                want = tx < cx ? LEFT : RIGHT;
            } else {
                shoot = tx >= 0;
            }
        }
        // The movement key is only changed when the wanted direction changes, so it stays held
        // between calls and the cannon moves on without a new press each look.
        if (want != held) {
            if (held != 0) {
                h.canvas.keyReleased(held);
            }
            held = want;
            if (want != 0) {
                h.hold(want);
            }
        }
        if (shoot && ((AnimationPlayer) GameHarness.field(g, "player")).sequence <= 8) {
            h.press(FIRE);
        }
        // Frames come every 60 ms, so the bot looks several times per frame without spinning.
        Thread.sleep(15);
    }

    /**
     * Each row is cloned so the snapshot keeps its values while the game goes on updating its own
     * arrays.
     */
    static int[][] copy(int[][] a) {
        int[][] c = new int[a.length][];
        for (int k = 0; k < a.length; k++) {
            c[k] = (int[]) a[k].clone();
        }
        return c;
    }

    @Test
    public void playedToTheEndRankedSavedAndLeftForCharacterSelect() throws Exception {
        GameHarness h = GameHarness.startSilent();
        // Set-up: the record store's best for this game is 10, so that this run sets a new best.
        h.canvas.highScores[4] = 10;
        BallGame g = enter(h);
        assertEquals(0, h.canvas.soundId); // /0.mid loops in play
        assertEquals(-1, h.canvas.soundRepeat);
        int[][] balloons = (int[][]) GameHarness.field(g, "balloons");
        assertEquals(2, balloons[0][0]); // level 0: two type-2 balloons now,
        assertEquals(2, balloons[1][0]);
        assertEquals(0, balloons[2][0]);
        assertEquals(1, ((int[]) GameHarness.field(g, "remainingPerType"))[3]); // the type-3 one waits
        long end = System.currentTimeMillis() + 150000;
        int fails = 0;
        // The loop ends at state 3, the result, or after 150 s; the failCount assertion after it
        // catches a timeout.
        while (GameHarness.num(g, "state") != 3 && System.currentTimeMillis() < end) {
            play(h, g, false);
            // Each new fail is checked as it happens: it must come from health at or below 0 or
            // from time running out, never from a win.
            if (GameHarness.num(g, "failCount") > fails) {
                fails = GameHarness.num(g, "failCount");
                assertFalse(b(g, "won"));
                assertTrue(GameHarness.num(g, "health") <= 0 || b(g, "timeUp"));
            }
        }
        assertEquals("three fails end the game", 3, GameHarness.num(g, "failCount"));
        assertEquals(2, h.canvas.soundId); // /2.mid once at the result
        assertEquals(1, h.canvas.soundRepeat);
        int score = GameHarness.num(g, "score");
        // The score must beat the preset best of 10 for the new-best checks below to hold.
        assertTrue(score > 10);
        int[] scores = h.canvas.scores;
        assertEquals(score, scores[0]);
        assertEquals(1, h.canvas.playerSlots[0]);
        for (int k = 1; k < 3; k++) {
            // With the old best at 10, 60% is 6, so the two rival rows must lie in 6..10.
            assertTrue(scores[k] >= 6 && scores[k] <= 10); // rivals at 60-100% of the old best
        }
        assertTrue(h.canvas.newHighScore);
        assertEquals(score, h.canvas.highScores[4]);
        // Opened with create false, so the store must already exist from the game's own save.
        RecordStore store = RecordStore.openRecordStore("rmsName", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        store.closeRecordStore();
        for (int k = 0; k < 4; k++) {
            in.readInt();
        }
        assertEquals("new best in the record store", score, in.readInt());

        GameHarness.waitFor("hiscore rows in", 10000, new Callable() {
            public Object call() {
                return Boolean.valueOf(h.canvas.ready);
            }
        });
        h.press(FIRE);
        h.waitScreen(2);
        // nextScreenCode 3 sends the menu to character select, and the finished game is dropped
        // from the canvas.
        assertEquals(3, h.canvas.nextScreenCode);
        assertNull(GameHarness.field(h.canvas, "zhaoYunGame"));
        GameHarness.waitNum(GameHarness.field(h.canvas, "menuScreen"), "state", 3, 10000); // character select
        h.quit();
    }

    @Test
    public void inGameMenuPausesShowsHelpTogglesSoundAndLeaves() throws Exception {
        GameHarness h = GameHarness.startSilent();
        BallGame g = enter(h);
        // The right soft key opens the in-game menu, state 2, and the clock is read to show that
        // it stops.
        h.press(SOFT_RIGHT);
        assertEquals(2, GameHarness.num(g, "state"));
        int t = GameHarness.num(g, "timeLeft");
        h.press(DOWN);
        assertEquals(1, h.canvas.selectedMenuItem);
        h.press(FIRE);
        assertEquals(4, GameHarness.num(g, "state"));
        StringBuffer shown = new StringBuffer();
        String[][] pages = (String[][]) GameHarness.field(DrawTools.class, "pages");
        for (int p = 0; p < pages.length; p++) {
            for (int l = 0; l < pages[p].length; l++) {
                shown.append(pages[p][l]);
            }
        }
        // The help text marks lines and pages with the two-character sequences backslash-n and
        // backslash-p; joining every laid-out line must give the text with only those markers
        // removed.
        assertEquals(StringTable.lookup("ZHAO_HELP").replace("\\n", "").replace("\\p", ""), shown.toString());
        h.press(DOWN);
        assertEquals("the game waits behind menu and help", t, GameHarness.num(g, "timeLeft"));
        h.press(SOFT_RIGHT);
        // The right soft key leaves help straight back to play, state 1.
        assertEquals(1, GameHarness.num(g, "state"));
        GameHarness.waitFor("clock runs again", 2000, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(GameHarness.num(g, "timeLeft") < t);
            }
        });

        h.press(SOFT_RIGHT);
        h.press(DOWN);
        assertEquals(2, h.canvas.selectedMenuItem);
        h.press(FIRE);
        // startSilent answered no to sound, so the first toggle turns it on and the second turns
        // it off, with the menu still open in state 2.
        assertTrue(h.canvas.soundOn);
        h.press(FIRE);
        assertFalse(h.canvas.soundOn);
        assertEquals(2, GameHarness.num(g, "state"));
        h.press(UP);
        // Two steps up return from item 2 to item 0, continue.
        h.press(UP);
        h.press(FIRE); // continue
        assertEquals(1, GameHarness.num(g, "state"));

        h.press(SOFT_RIGHT);
        h.press(DOWN);
        h.press(DOWN);
        h.press(DOWN);
        assertEquals(3, h.canvas.selectedMenuItem);
        h.press(FIRE); // quit: back to the character select in free play
        h.waitScreen(2);
        // Quit, item 3, sends the menu to character select rather than the main menu.
        assertEquals(3, h.canvas.nextScreenCode);
        Object menu = GameHarness.field(h.canvas, "menuScreen");
        GameHarness.waitNum(menu, "state", 3, 10000);

        h.press(RIGHT);
        h.press(RIGHT);
        h.press(FIRE);
        h.waitScreen(7);
        GameHarness.waitNum(GameHarness.field(h.canvas, "zhaoYunGame"), "state", 1, 20000);
        h.press(SOFT_RIGHT);
        h.press(DOWN);
        // One step down reaches item 4, the main menu, which sets nextScreenCode 1 and the menu's
        // state 1.
        assertEquals(4, h.canvas.selectedMenuItem);
        h.press(FIRE); // main menu
        h.waitScreen(2);
        assertEquals(1, h.canvas.nextScreenCode);
        GameHarness.waitNum(GameHarness.field(h.canvas, "menuScreen"), "state", 1, 10000);
        h.quit();
    }

    /**
     * Type 0 sums the type values; any other type counts rows of that type. Rows {2,1,1,0} give 4
     * for type 0 and 2 for type 1.
     */
    static int sum(int[][] balloons, int type) {
        int n = 0;
        for (int k = 0; k < balloons.length; k++) {
            n += type == 0 ? balloons[k][0] : balloons[k][0] == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void hitBalloonSplitsInTwoSmallerOnesAndTheSmallestPops() throws Exception {
        GameHarness h = GameHarness.startSilent();
        BallGame g = enter(h);
        long end = System.currentTimeMillis() + 60000;
        int[][] b = (int[][]) GameHarness.field(g, "balloons");
        // The loop stops at the first look with a type-1 row, and copying each look keeps that
        // moment frozen.
        while (sum(b, 1) == 0 && System.currentTimeMillis() < end) {
            play(h, g, true);
            b = copy((int[][]) GameHarness.field(g, "balloons"));
        }
        assertEquals("one type-2 balloon left", 1, sum(b, 2));
        assertEquals("two type-1 balloons from the hit one", 2, sum(b, 1));
        int first = -1;
        for (int k = 0; k < b.length; k++) {
            if (b[k][0] == 1) {
                if (first < 0) {
                    first = k;
                } else {
                    assertEquals("both leave the hit one's place together", b[first][2], b[k][2]);
                    assertEquals(b[first][4], b[k][4]);
                    // 512 in fixed point is 512 / 256 = 2 px.
                    assertEquals(512, Math.abs(b[first][3])); // type 1 runs 2 px a frame
                    assertEquals(512, Math.abs(b[k][3]));
                }
            }
        }
        // 2 + 1 + 1 = 4 agrees with sum(b, 0) for the same moment.
        assertEquals(4, GameHarness.num(g, "balloonTypeSum"));

        // A popped type-1 lowers the sum by 1 and adds no rows, so the total goes from 4 to 3.
        while (GameHarness.num(g, "balloonTypeSum") != 3 && System.currentTimeMillis() < end) {
            play(h, g, true);
        }
        b = (int[][]) GameHarness.field(g, "balloons");
        assertEquals("a hit type-1 balloon is gone, nothing new", 3, sum(b, 0));
        h.quit();
    }

    @Test
    public void levelIsWonOnlyWhenNoBalloonNorFlyingBallIsLeft() throws Exception {
        GameHarness h = GameHarness.startSilent();
        BallGame g = enter(h);
        long end = System.currentTimeMillis() + 150000;
        boolean clearWhileFlying = false;
        // minBalls tracks the lowest ballsLeft seen with a ball in flight; starting at 3, it must
        // reach 0.
        int minBalls = 3;
        // The loop ends when the level turns to 1, when play leaves state 1, or after 150 s.
        while (GameHarness.num(g, "level") == 0 && GameHarness.num(g, "state") == 1 && System.currentTimeMillis() < end) {
            play(h, g, true);
            if (b(g, "ballInFlight")) {
                // This records a look where ballsCleared is set but the level is not yet ending,
                // so the flying ball alone holds back the win.
                clearWhileFlying |= b(g, "ballsCleared") && !b(g, "ending");
                minBalls = Math.min(minBalls, GameHarness.num(g, "ballsLeft"));
            }
        }
        assertEquals(1, GameHarness.num(g, "level"));
        assertTrue("an empty field with the ball flying is no win", clearWhileFlying);
        assertEquals("the flying ball took three hits", 0, minBalls);
        assertTrue(b(g, "won"));
        assertEquals(0, sum((int[][]) GameHarness.field(g, "balloons"), 0));
        assertEquals(0, GameHarness.num(g, "roundsLeft"));
        assertEquals("score banked", GameHarness.num(g, "score"), GameHarness.num(g, "savedScore"));
        assertEquals(18, GameHarness.num(g, "introTimer")); // only the start banner before level 2
        GameHarness.waitNum(g, "timeLeft", 1500, 10000); // level 1: 1500 frames, two flying balls
        // The new level starts with roundsLeft back at 2 and health at 100.
        assertEquals(2, GameHarness.num(g, "roundsLeft"));
        assertEquals(100, GameHarness.num(g, "health"));
        h.quit();
    }
}
