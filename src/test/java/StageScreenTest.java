import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Zhang Fei's trampoline (screen 6), played through the real game. */
public class StageScreenTest {

    static final int RUN = 1, MENU = 2, HELP = 3, HISCORE = 7, COUNTDOWN = 8, RESULT = 9, WAITING = 6;

    GameHarness h;
    StageScreen s;

    @After
    public void quit() {
        if (h != null) {
            h.quit();
        }
    }

    void until(String what, Callable cond) throws Exception {
        GameHarness.waitFor(what, 30000, cond);
    }

    int state() throws Exception {
        return ((Byte) GameHarness.field(s, "state")).intValue();
    }

    void waitState(final int st) throws Exception {
        until("state " + st, () -> Boolean.valueOf(state() == st));
    }

    int menuState() throws Exception {
        return ((Byte) GameHarness.field(GameHarness.field(h.canvas, "menuScreen"), "state")).intValue();
    }

    /** MenuScreen (screen 2) has loaded and shows the given state. */
    void menuShows(final int st) throws Exception {
        h.waitScreen(2);
        until("menu state " + st, () -> Boolean.valueOf(MainCanvas.loadProgress > 17 && menuState() == st));
    }

    /** As a player: skip the intro, any key on the title, then free play and Zhang Fei. */
    void enter() throws Exception {
        MainCanvas.loadProgress = 0; // static, left over by an earlier MIDlet in this JVM
        h = GameHarness.startSilent();
        until("intro loaded", () -> Boolean.valueOf(MainCanvas.loadProgress > 17));
        h.press(GameHarness.SOFT_LEFT);
        menuShows(10);
        h.press(GameHarness.FIRE);
        pickZhangFei();
    }

    /** From the main menu: right to the free play sign, fire, left to Zhang Fei, fire. */
    void pickZhangFei() throws Exception {
        final Object menu = GameHarness.field(h.canvas, "menuScreen");
        h.press(GameHarness.RIGHT);
        until("free play sign", () -> Boolean.valueOf(((int[]) GameHarness.field(menu, "scrollState"))[0] == 0));
        h.press(GameHarness.FIRE);
        h.press(GameHarness.LEFT);
        assertEquals((byte) 6, GameHarness.field(menu, "currentChar"));
        h.press(GameHarness.FIRE);
        h.waitScreen(6);
        s = (StageScreen) GameHarness.field(h.canvas, "zhangFeiGame");
    }

    void menuItem(int item) throws Exception {
        while (h.canvas.selectedMenuItem != item) {
            h.press(GameHarness.DOWN);
        }
        h.press(GameHarness.FIRE);
    }

    static int storedBest() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("rmsName", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
            in.readInt();
            in.readInt();
            in.readInt();
            return in.readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void threeStagesEndInTheHiscoreTableAndLeaveForTheCharacterSelect() throws Exception {
        enter();
        waitState(COUNTDOWN);
        assertEquals(0, h.canvas.soundId);
        assertEquals(-1, h.canvas.soundRepeat);
        // Set-up: a low stored best, so this short game (three jumps of 51 px) beats it.
        h.canvas.highScores[3] = 100;
        for (int stage = 0; stage < 3; stage++) {
            waitState(WAITING);
            h.press(GameHarness.FIRE);
            assertEquals(RUN, state());
            // no press as he comes down: after the landing cooldown he slides off
            until("slide", () -> Boolean.valueOf(s.sliding));
            assertEquals(4, s.heroSprite.sequence);
            final int next = stage + 1;
            until("stage end", () -> Boolean.valueOf(s.stageIndex == next));
            assertEquals(51 * next, s.score);
        }
        waitState(HISCORE);
        assertEquals(2, h.canvas.soundId);
        assertEquals(1, h.canvas.soundRepeat);
        assertEquals(153, h.canvas.scores[0]);
        assertEquals(1, h.canvas.playerSlots[0]);
        for (int i = 1; i < 3; i++) {
            assertTrue(h.canvas.scores[i] >= 60 && h.canvas.scores[i] <= 100);
        }
        assertTrue(h.canvas.newHighScore);
        assertEquals(153, h.canvas.highScores[3]);
        assertEquals(153, storedBest());
        until("rows in", () -> Boolean.valueOf(h.canvas.ready));
        h.press(GameHarness.FIRE);
        menuShows(3);
        assertEquals(3, h.canvas.nextScreenCode);
    }

    @Test
    public void inGameMenuContinuesHelpsTogglesSoundAndLeaves() throws Exception {
        enter();
        waitState(COUNTDOWN);
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(MENU, state());
        menuItem(0); // continue
        assertEquals(COUNTDOWN, state());
        h.press(GameHarness.SOFT_RIGHT);
        menuItem(1);
        assertEquals(HELP, state());
        assertEquals("\u5f20\u98de", DrawTools.getHeading()); // ZHANG_HELP
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(COUNTDOWN, state());
        h.press(GameHarness.SOFT_RIGHT);
        menuItem(2);
        assertTrue(h.canvas.soundOn);
        h.press(GameHarness.FIRE);
        assertFalse(h.canvas.soundOn);
        h.press(GameHarness.SOFT_RIGHT); // back to the game like continue
        assertEquals(COUNTDOWN, state());

        // while playing the menu holds the jump
        waitState(WAITING);
        h.press(GameHarness.FIRE);
        until("airborne", () -> Boolean.valueOf(s.jumpState[0] == 1));
        h.press(GameHarness.SOFT_RIGHT);
        final int air = s.jumpState[1];
        final int tick = ((Integer) GameHarness.field(s, "frameCount")).intValue();
        until("frames", () -> Boolean.valueOf(((Integer) GameHarness.field(s, "frameCount")).intValue() > tick + 5));
        assertEquals(air, s.jumpState[1]);
        menuItem(4); // main menu
        menuShows(1);
        assertEquals(1, h.canvas.nextScreenCode);

        pickZhangFei();
        waitState(COUNTDOWN);
        h.press(GameHarness.SOFT_RIGHT);
        menuItem(3); // quit
        menuShows(3);
    }

    @Test
    public void bounceInTheWindowRaisedTakeOffLateBounceAndFiveFlatJumps() throws Exception {
        enter();
        waitState(WAITING);
        h.press(GameHarness.FIRE);
        until("rising", () -> Boolean.valueOf(s.jumpState[0] == 1 && s.jumpState[1] > 3));
        h.press(GameHarness.FIRE); // too early: not a bounce
        assertFalse(s.pendingJump);
        until("window", () -> Boolean.valueOf(s.flags[1] == 1));
        h.press(GameHarness.FIRE);
        assertTrue(s.stopped && s.pendingAction);
        // take-off from the right lane; fire held on frames 4 to 6 raises the level by 2
        until("take-off", () -> Boolean.valueOf(s.heroSprite.sequence == 2 && s.heroSprite.elapsed == 3));
        h.hold(GameHarness.FIRE);
        h.canvas.keyReleased(GameHarness.FIRE);
        until("launch", () -> Boolean.valueOf(s.jumpState[0] == 1));
        assertEquals(6, s.currentPos);
        assertEquals(6 << 8, s.jumpSpeed);
        assertTrue(s.inLeftLane);
        assertEquals(0, s.sameLevelStreak);

        // a press in the landing cooldown still bounces
        until("landing", () -> Boolean.valueOf(s.cooldown > 0));
        h.press(GameHarness.FIRE);
        until("late take-off", () -> Boolean.valueOf(s.heroSprite.sequence == 0));
        assertFalse(s.sliding);

        // jumps that do not climb: the fifth in a row ends the stage, scored by its highest jump;
        // the combo bar blinks at each apex
        boolean blinked = false;
        while (state() == RUN) {
            blinked |= s.shakeState[0] == 1;
            if (s.flags[1] == 1) {
                h.press(GameHarness.FIRE);
            }
            Thread.sleep(10);
        }
        assertTrue(blinked);
        assertEquals(RESULT, state());
        assertEquals(5, s.comboLevel);
        assertEquals(115, s.maxHeight);
        waitState(COUNTDOWN);
        assertEquals(1, s.stageIndex);
        assertEquals(115, s.score);
    }
}
