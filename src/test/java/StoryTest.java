/*
 * Drives story mode through the real game using reflection on private fields. mainMenu walks from
 * the logo to the main menu, and talk pages through a dialog, listing each speaker heading with
 * its portrait pair. playOut runs a minigame until its end and returns to the menu, and record
 * reads a record store entry back as ints. The tests chain these helpers to check level progress,
 * team scores after each round, the ending after level four, pause and resume, and records read by
 * a new start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Story mode (MenuScreen option 0), the team score, pause and the records kept across starts. */
public class StoryTest {

    static final int FIRE = GameHarness.FIRE;

    /** Skips the logo, answers the sound question and the intro, and opens the main menu. */
    static Object mainMenu(GameHarness h, int soundKey) throws Exception {
        // The first fire skips the logo; the given soft key answers the sound question, where
        // StartTest shows that left turns sound on and right turns it off.
        h.press(FIRE);
        h.press(soundKey);
        h.waitScreen(1);
        // The left soft key is only pressed once the intro story screen has reached state 1, and
        // it leads to screen 2.
        GameHarness.waitNum(GameHarness.field(h.canvas, "storyScreen"), "state", 1, 20000);
        h.press(GameHarness.SOFT_LEFT);
        h.waitScreen(2);
        Object menu = GameHarness.field(h.canvas, "menuScreen");
        // State 10 is the title waiting for any key; fire moves it to state 1, the main menu,
        // where callers start pressing.
        GameHarness.waitNum(menu, "state", 10, 20000);
        h.press(FIRE);
        GameHarness.waitNum(menu, "state", 1, 2000);
        return menu;
    }

    /** Waits two ticks, so the screen has painted what the last key did. */
    static void painted(Object menu) throws Exception {
        // Reads the current tick and waits up to 2 s for it to grow by 2, so at least two frames
        // have run since the last key.
        GameHarness.waitNum(menu, "tick", GameHarness.num(menu, "tick") + 2, 2000);
    }

    /**
     * Pages through the open dialog with fire until it ends (the hero's help or the team-over
     * picture) and lists each speaker with the speakerPortraits pair of the portrait shown for him.
     */
    static List<String> talk(GameHarness h, Object menu) throws Exception {
        List<String> seen = new ArrayList<String>();
        int[][] layout = (int[][]) GameHarness.field(menu, "speakerPortraits");
        // The loop stops once charPicked or teamConfirmed is set, which marks the end of the
        // dialog, or after 60 pages as a bound.
        for (int i = 0; i < 60 && !(Boolean) GameHarness.field(menu, "charPicked")
                && !(Boolean) GameHarness.field(menu, "teamConfirmed"); i++) {
            painted(menu);
            // speakerTurn picks a pair in the menuLevel row of speakerPortraits: turn 1 reads
            // entries 2 and 3, giving an entry such as the heading followed by " 1,0".
            int row = GameHarness.num(menu, "speakerTurn");
            String s = DrawTools.getHeading() + " " + layout[GameHarness.num(menu, "menuLevel")][2 * row] + ","
                    + layout[GameHarness.num(menu, "menuLevel")][2 * row + 1];
            // Repeated pages with the same heading and portrait are merged, so a speaker with
            // several pages is listed once. A later return of that speaker is listed again.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) {
                seen.add(s);
            }
            h.press(FIRE);
        }
        return seen;
    }

    /** Starts the minigame on screen, lets its clock run out, and leaves its hiscore table. */
    static void playOut(GameHarness h, Object game, String mode, int over) throws Exception {
        // Fire is pressed only once the given field reaches 6. The same field is then watched for
        // the over value, with 90 s allowed for the game clock.
        GameHarness.waitNum(game, mode, 6, 20000);
        h.press(FIRE);
        GameHarness.waitNum(game, mode, over, 90000);
        // Fire is pressed up to 100 times to page through the hiscore table until screen 2 is
        // back; waitScreen then fails the test if it never came.
        for (int i = 0; i < 100 && h.canvas.screenId != 2; i++) {
            h.press(FIRE);
        }
        h.waitScreen(2);
    }

    static int[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("rmsName", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        // The record size divided by 4 gives the number of ints, so a 12-byte record yields three
        // values. The store must already exist because create is false.
        int[] v = new int[store.getRecordSize(id) / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readInt();
        }
        store.closeRecordStore();
        return v;
    }

    @Test
    public void storyPlaysALevelThenTheTeamScoreOpensTheNextLevel() throws Exception {
        GameHarness h = GameHarness.start();
        Object menu = mainMenu(h, GameHarness.SOFT_RIGHT);
        h.press(FIRE); // the story sign
        // State 2 is the dialog; playing is already set when the story sign is chosen.
        assertEquals(2, GameHarness.num(menu, "state"));
        assertTrue(h.canvas.playing);
        assertEquals(Arrays.asList("\u5218\u5907 0,2", "\u5173\u7fbd 1,0"), talk(h, menu));
        assertEquals(3, GameHarness.num(menu, "currentChar")); // Guan Yu with his help text
        assertEquals("\u5173\u7fbd", DrawTools.getHeading());

        // Quit in the in-game menu goes back to the level's dialog.
        h.press(FIRE);
        h.waitScreen(3);
        Object game = GameHarness.field(h.canvas, "guanYuGame");
        GameHarness.waitNum(game, "mode", 6, 20000);
        // Soft right opens the in-game menu once the game is in mode 6; three downs reach quit.
        h.press(GameHarness.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            h.press(GameHarness.DOWN);
        }
        h.press(FIRE);
        h.waitScreen(2);
        menu = GameHarness.field(h.canvas, "menuScreen");
        // Quitting returns to the same level's dialog, not to the main menu.
        GameHarness.waitNum(menu, "state", 2, 20000);
        assertEquals(0, GameHarness.num(menu, "menuLevel"));

        // The dialog is paged through again only to reach its end; the last fire starts the
        // minigame again.
        talk(h, menu);
        h.press(FIRE);
        h.waitScreen(3);
        playOut(h, GameHarness.field(h.canvas, "guanYuGame"), "mode", 5);
        menu = GameHarness.field(h.canvas, "menuScreen");
        GameHarness.waitNum(menu, "state", 11, 20000);
        // Round 0 gave 3, 2 and 1 by place; the player (team 1) scored nothing and came last.
        int[] row = h.canvas.hitCounts[0].clone();
        assertEquals(1, row[1]);
        assertArrayEquals(row, h.canvas.columnTotals);
        Arrays.sort(row);
        assertArrayEquals(new int[] {1, 2, 3}, row);
        // Record 3 stores the hit counts as a flat list of ints, so its first three values are
        // round 0's row.
        assertArrayEquals(h.canvas.hitCounts[0], Arrays.copyOfRange(record(3), 0, 3));

        h.press(FIRE);
        // Fire after the team score opens the next level's dialog, and record 1 now holds round 1.
        assertEquals(2, GameHarness.num(menu, "state"));
        assertEquals(1, GameHarness.num(menu, "menuLevel"));
        assertEquals(1, h.canvas.round);
        assertArrayEquals(new int[] {1}, record(1));
        assertEquals(Arrays.asList("\u5218\u5907 0,2", "\u5f20\u98de 2,1"), talk(h, menu));
        assertEquals(6, GameHarness.num(menu, "currentChar")); // Zhang Fei
        // Soft right in the dialog leaves it for the main menu, state 1.
        h.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameHarness.num(menu, "state"));
        h.quit();
    }

    @Test
    public void afterLevelFourTheLeadingTeamPicksTheEndingAndTheStoryStartsOver() throws Exception {
        GameHarness h = GameHarness.start();
        // Stands for levels 0 to 3 played with team 1 first each time (read before the menu loads).
        h.canvas.round = 4;
        for (int r = 0; r < 4; r++) {
            h.canvas.hitCounts[r] = new int[] {2, 3, 1};
        }
        Object menu = mainMenu(h, GameHarness.SOFT_RIGHT);
        h.press(FIRE);
        assertEquals(Arrays.asList("\u5218\u5907 0,2", "\u9ec4\u5fe0 4,0"), talk(h, menu));
        assertEquals(4, GameHarness.num(menu, "currentChar")); // Huang Zhong
        h.press(FIRE);
        h.waitScreen(4);
        playOut(h, GameHarness.field(h.canvas, "huangZhongGame"), "subState", 5);
        menu = GameHarness.field(h.canvas, "menuScreen");
        GameHarness.waitNum(menu, "state", 11, 20000);
        // Four preset rounds give team 1 a total of 12; this round adds 1, giving 13, the highest
        // column.
        assertEquals(13, h.canvas.columnTotals[1]);
        assertEquals(1, h.canvas.bestColumn);

        h.press(FIRE);
        // Level 5 is the ending, and its dialog lists every speaker in turn.
        assertEquals(5, GameHarness.num(menu, "menuLevel"));
        assertArrayEquals(new int[] {5}, record(1));
        assertEquals(Arrays.asList("\u5218\u5907 0,2", "\u5173\u7fbd 1,0", "\u5f20\u98de 2,1",
                "\u8d75\u4e91 3,0", "\u9a6c\u8d85 3,1", "\u9ec4\u5fe0 4,0", "\u5218\u5907 0,2"),
                talk(h, menu));
        // The team-over picture slides in; keys wait for it, then any key returns to the menu.
        h.press(GameHarness.DOWN);
        assertEquals(2, GameHarness.num(menu, "state"));
        GameHarness.waitNum(menu, "countdown", -1, 3000);
        h.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.num(menu, "state"));
        // Story again from an ending: level 0, saved, scores cleared.
        h.press(FIRE);
        assertEquals(2, GameHarness.num(menu, "state"));
        assertEquals(0, GameHarness.num(menu, "menuLevel"));
        assertArrayEquals(new int[] {0}, record(1));
        assertArrayEquals(new int[15], record(3));
        assertArrayEquals(new int[3], h.canvas.columnTotals);
        h.quit();
    }

    @Test
    public void pauseStopsMusicAndGameUntilStar() throws Exception {
        GameHarness h = GameHarness.start();
        Object menu = mainMenu(h, GameHarness.SOFT_LEFT);
        SoundPlayer sound = h.canvas.sound;
        assertEquals(1, GameHarness.num(sound, "soundId"));
        // pauseApp is called through the emulator bridge, as the platform would call it; it sets
        // PHASE_PAUSED and stops the sound.
        MIDletBridge.getMIDletAccess(h.midlet).pauseApp();
        assertEquals(MainCanvas.PHASE_PAUSED, h.canvas.paintState);
        assertEquals(-1, GameHarness.num(sound, "soundId"));
        int tick = GameHarness.num(menu, "tick");
        // While paused, keys move neither tick nor state; the 300 ms sleep gives frames time to
        // run if they were going to.
        h.canvas.keyPressed(FIRE);
        h.canvas.keyReleased(FIRE);
        Thread.sleep(300);
        assertEquals(tick, GameHarness.num(menu, "tick"));
        assertEquals(1, GameHarness.num(menu, "state"));
        assertEquals(MainCanvas.PHASE_PAUSED, h.canvas.paintState);

        // The star key resumes: paintState returns to PHASE_LOGO and sound 1 plays again.
        h.canvas.keyPressed('*');
        h.canvas.keyReleased('*');
        assertEquals(MainCanvas.PHASE_LOGO, h.canvas.paintState);
        assertEquals(1, GameHarness.num(sound, "soundId"));
        painted(menu);
        h.press(FIRE);
        assertEquals(2, GameHarness.num(menu, "state"));
        h.quit();
    }

    @Test
    public void recordsAreReadBackByANewStart() throws Exception {
        // Removing the emulator's storage folder under the user home makes the first start write
        // default records.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        GameHarness h = GameHarness.start(true);
        assertEquals(0, h.canvas.round);
        assertArrayEquals(new int[] {2000, 2500, 25000, 1500, 1800}, record(2));
        // What two played levels and a new Ma Chao record leave behind.
        h.canvas.round = 2;
        h.canvas.saveRoundRecord();
        h.canvas.highScores[2] = 26000;
        h.canvas.saveHighScores();
        h.canvas.hitCounts[0] = new int[] {3, 1, 2};
        h.canvas.hitCounts[1] = new int[] {2, 1, 3};
        h.canvas.saveHitCounts();
        h.quit();

        h = GameHarness.start(true);
        assertEquals(2, h.canvas.round);
        assertArrayEquals(new int[] {2000, 2500, 26000, 1500, 1800}, h.canvas.highScores);
        assertArrayEquals(new int[] {2, 1, 3}, h.canvas.hitCounts[1]);
        Object menu = mainMenu(h, GameHarness.SOFT_RIGHT);
        h.press(FIRE);
        // Saved round 2 starts the story at level 2, which sets its dialog and character.
        assertEquals(2, GameHarness.num(menu, "menuLevel"));
        assertEquals(Arrays.asList("\u5218\u5907 0,2", "\u8d75\u4e91 3,0", "\u5218\u5907 0,1"),
                talk(h, menu));
        assertEquals(7, GameHarness.num(menu, "currentChar")); // Zhao Yun
        h.quit();
    }

    /**
     * Children are deleted first because a non-empty directory is not removed; listFiles returns
     * null for a plain file, which ends the recursion.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }
}
