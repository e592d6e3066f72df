import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Ma Chao's minigame (screen 5), reached and played as a player does: intro skipped, title, free
 * play sign, character select, Ma Chao. The screen's private state is read by reflection.
 */
public class MachaoSceneTest {

    static final int GROUND = (320 - 30) << 8;
    static final int[] ARROWS = { GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT };
    static final int[] DIGITS = { '2', '8', '4', '6' };

    GameHarness h;
    Object menu;
    Object mc;

    @After
    public void quit() {
        if (h != null) {
            h.quit();
        }
    }

    int i(String name) throws Exception {
        return GameHarness.num(mc, name);
    }

    boolean b(String name) throws Exception {
        return ((Boolean) GameHarness.field(mc, name)).booleanValue();
    }

    int seq() throws Exception {
        return ((AnimationPlayer) GameHarness.field(mc, "player")).sequence;
    }

    static void until(String what, long ms, Callable cond) throws Exception {
        GameHarness.waitFor(what, ms, cond);
    }

    void menuLoaded(final int state) throws Exception {
        h.waitScreen(2);
        menu = GameHarness.field(h.canvas, "menuScreen");
        until("menu state " + state, 20000, () -> GameHarness.num(menu, "state") == state);
    }

    /** From the character select: left/right to Ma Chao, fire, then through his loading bar. */
    void pickMaChao() throws Exception {
        while (GameHarness.num(menu, "currentChar") != 5) {
            h.press(GameHarness.LEFT);
        }
        h.press(GameHarness.FIRE);
        h.waitScreen(5);
        mc = GameHarness.field(h.canvas, "maChaoGame");
        until("loading bar done", 20000, () -> i("mode") == 1);
    }

    void enterFromIntro() throws Exception {
        h = GameHarness.startSilent();
        final Object intro = GameHarness.field(h.canvas, "storyScreen");
        until("intro story", 20000, () -> GameHarness.num(intro, "state") != 0);
        h.press(GameHarness.SOFT_LEFT);
        menuLoaded(10);
        h.press(GameHarness.FIRE);
        h.press(GameHarness.RIGHT);
        until("free play sign", 20000, () -> GameHarness.num(menu, "option") == 1 && ((int[]) GameHarness.field(menu, "scrollState"))[0] == 0);
        h.press(GameHarness.FIRE);
        assertEquals(3, GameHarness.num(menu, "state"));
        pickMaChao();
    }

    /** Waits for the swinging meter to show value seen while moving by step, then presses key. */
    void stopMeter(int key, final int seen, final int step) throws Exception {
        until("meter at " + seen, 20000, () -> seq() == 0 && i("frameTimer") < 0 && !b("meterStopped")
                && i("meterFill") == seen && i("meterStep") == step);
        h.press(key);
        assertTrue(b("meterStopped"));
    }

    /**
     * Runs the stage, jumping each obstacle with up, until a quiz pad is in place or the stage
     * ends. Returns true for a quiz.
     */
    boolean runToQuiz() throws Exception {
        while (!b("stageEnding")) {
            int[][] obs = (int[][]) GameHarness.field(mc, "obstacles");
            if (GameHarness.field(mc, "keyItems") != null) {
                if (i("aimSpeed") == 0 && i("keyTimer") >= 0) {
                    return true;
                }
            } else if (obs != null && seq() == 1) {
                int reach = i("obstacleType") == 1 ? 80 : 56; // cars come towards him
                for (int k = 0; k < obs.length; k++) {
                    int dx = (obs[k][1] - i("playerX")) >> 8;
                    if (dx > 0 && dx <= reach) {
                        h.press(GameHarness.UP);
                        break;
                    }
                }
            }
            Thread.sleep(2);
        }
        return false;
    }

    void stageEnds(final int count) throws Exception {
        until("stage " + count + " ended", 20000, () -> i("stageCount") == count);
        assertTrue(b("stageEnding"));
    }

    @Test
    public void threeStagesThenRankingHiscoreAndExitToCharacterSelect() throws Exception {
        enterFromIntro();
        // Set-up: the stored best of 25000 px would take minutes of flawless running; a low best
        // lets this run show the new-record path.
        h.canvas.highScores[2] = 300;
        assertEquals(0, h.canvas.soundId); // /0.mid, looping
        assertEquals(-1, h.canvas.soundRepeat);

        // Stage 1: run, clear a quiz (flash, run on), then key a wrong arrow.
        stopMeter(GameHarness.FIRE, 20, 5);
        assertTrue("a quiz after the first wave", runToQuiz());
        final int[][] keys = (int[][]) GameHarness.field(mc, "keyItems");
        for (int k = 0; k < keys.length; k++) {
            final int done = k;
            h.press(k % 2 == 0 ? ARROWS[keys[k][0]] : DIGITS[keys[k][0]]);
            until("arrow " + k + " taken", 2000, () -> keys[done][1] == 1);
        }
        until("flash", 5000, () -> i("mode") == 2);
        until("running again", 5000, () -> i("mode") == 1 && seq() == 1 && i("playerY") == GROUND);
        assertFalse(b("stageEnding"));
        assertTrue("another quiz", runToQuiz());
        h.press(ARROWS[(((int[][]) GameHarness.field(mc, "keyItems"))[0][0] + 1) % 4]);
        stageEnds(1);
        until("standing", 5000, () -> seq() == 4);
        until("stage 2 banners", 20000, () -> i("frameTimer") > 0);
        final int carried = i("score");
        assertTrue(carried > 0);

        // Stage 2: a faster run; reach a quiz and let its time run out.
        stopMeter('5', 20, 5);
        until("running", 5000, () -> seq() == 1);
        assertEquals(7 << 8, i("playerVx"));
        assertTrue("a quiz after the first wave", runToQuiz());
        stageEnds(2);
        assertEquals(75, i("keyTimer"));
        assertTrue(i("score") > carried);

        // Stage 3: run without jumping; a block or car hits him (a ball may pass over, then the
        // quiz times out).
        stopMeter(GameHarness.FIRE, 20, 5);
        stageEnds(3);
        if (i("obstacleType") != 2) {
            assertEquals(5, seq());
        }

        until("hiscore table", 20000, () -> i("mode") == 5);
        final int score = i("score");
        int[] scores = h.canvas.scores;
        assertEquals(2, h.canvas.soundId);
        assertEquals(1, h.canvas.soundRepeat);
        assertEquals(score, scores[0]);
        assertEquals(1, h.canvas.playerSlots[0]);
        for (int k = 1; k < 3; k++) {
            assertTrue("rival " + scores[k], scores[k] >= 180 && scores[k] <= 300 && scores[k] <= scores[k - 1]);
        }
        assertTrue(h.canvas.newHighScore);
        assertEquals(score, h.canvas.highScores[2]);
        RecordStore store = RecordStore.openRecordStore("rmsName", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        in.readInt();
        in.readInt();
        assertEquals(score, in.readInt());
        store.closeRecordStore();

        h.press(GameHarness.FIRE);
        assertEquals(3, h.canvas.nextScreenCode);
        menuLoaded(3);
    }

    void openMenuItem(int item) throws Exception {
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(3, i("mode"));
        while (h.canvas.selectedMenuItem != item) {
            h.press(GameHarness.DOWN);
        }
        h.press(GameHarness.FIRE);
    }

    @Test
    public void inGameMenuPausesHelpsTogglesSoundQuitsAndGoesToMainMenu() throws Exception {
        enterFromIntro();
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(3, i("mode"));
        final int held = i("frameTimer");
        h.press(GameHarness.DOWN);
        h.press(GameHarness.DOWN);
        assertEquals(held, i("frameTimer"));
        h.press(GameHarness.SOFT_RIGHT); // acts as Continue
        until("play resumes", 2000, () -> i("mode") == 1 && i("frameTimer") < held);

        openMenuItem(MainCanvas.ITEM_HELP);
        assertEquals(6, i("mode"));
        assertEquals("\u9a6c\u8d85", DrawTools.getHeading()); // MA_HELP opens with 马超：
        h.press(GameHarness.DOWN);
        assertEquals(6, i("mode"));
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, i("mode"));

        boolean sound = h.canvas.soundOn;
        openMenuItem(MainCanvas.ITEM_SOUND);
        assertEquals(!sound, h.canvas.soundOn);
        assertEquals(3, i("mode"));
        h.press(GameHarness.UP);
        h.press(GameHarness.UP);
        h.press(GameHarness.FIRE); // Continue
        assertEquals(1, i("mode"));

        openMenuItem(MainCanvas.ITEM_QUIT);
        menuLoaded(3); // free play: back to the character select
        pickMaChao();
        openMenuItem(MainCanvas.ITEM_MAIN_MENU);
        menuLoaded(1);
    }

    @Test
    public void meterLowPartRestartsTheStageHighPartRuns() throws Exception {
        enterFromIntro();
        stopMeter('5', 5, 5); // stops at 10
        assertTrue(i("meterFill") < 21);
        assertTrue(b("failing"));
        until("standing", 5000, () -> seq() == 4);
        assertEquals(0, i("playerVx"));
        until("stage restarts", 5000, () -> !b("failing"));
        // only the start banner this time, same stage, no points
        assertTrue(i("frameTimer") > 0 && i("frameTimer") <= 18);
        assertEquals(0, i("stageCount"));
        assertEquals(0, i("score"));
        assertEquals(0, seq());

        stopMeter(GameHarness.FIRE, 20, 5); // stops at 25
        assertTrue(i("meterFill") >= 21);
        assertFalse(b("failing"));
        until("running", 5000, () -> seq() == 1);
        assertEquals(6 << 8, i("playerVx"));
        h.press('2');
        assertEquals(7, seq());
        until("in the air", 2000, () -> i("playerY") < GROUND);
    }

    @Test
    public void storyLevelThreeEndsInTheTeamScore() throws Exception {
        h = GameHarness.startSilent();
        // Set-up: stands for story levels 0 to 2 played; records are read at start, and the menu
        // takes its story level from round when it loads.
        h.canvas.round = 3;
        final Object intro = GameHarness.field(h.canvas, "storyScreen");
        until("intro story", 20000, () -> GameHarness.num(intro, "state") != 0);
        h.press(GameHarness.SOFT_LEFT);
        menuLoaded(10);
        h.press(GameHarness.FIRE);
        until("story sign", 20000, () -> GameHarness.num(menu, "state") == 1 && GameHarness.num(menu, "option") == 0
                && ((int[]) GameHarness.field(menu, "scrollState"))[0] == 0);
        h.press(GameHarness.FIRE);
        assertEquals(2, GameHarness.num(menu, "state"));
        final int[] pageKeys = { '5', GameHarness.FIRE, GameHarness.DOWN };
        for (int k = 0; !(Boolean) GameHarness.field(menu, "charPicked"); k++) {
            assertTrue("dialog ends", k < 60);
            h.press(pageKeys[k % 3]);
        }
        assertEquals(5, GameHarness.num(menu, "currentChar")); // Ma Chao with his help text
        h.press(GameHarness.FIRE);
        h.waitScreen(5);
        mc = GameHarness.field(h.canvas, "maChaoGame");
        until("loading bar done", 20000, () -> i("mode") == 1);
        for (int s = 1; s <= 3; s++) {
            stopMeter(GameHarness.FIRE, 20, 5);
            stageEnds(s); // no jumps: a block or car hits him, or a quiz times out
        }
        until("hiscore table", 20000, () -> i("mode") == 5);
        h.press(GameHarness.FIRE);
        assertEquals(11, h.canvas.nextScreenCode);
        menuLoaded(11);
        int[] places = h.canvas.hitCounts[3].clone();
        Arrays.sort(places);
        assertArrayEquals(new int[] { 1, 2, 3 }, places);
    }
}
