/*
 * Runs a side-scrolling stage game as a Screen, where step() advances the logic, draw() paints it
 * and handleKey() reacts to game.lastKeyCode, all three switching on mode. Mode 0 loads images one
 * group per step, driven by MainCanvas.loadProgress, and then hands over to mode 6, which shows
 * the scene until a start key. Mode 1 is play, modes 4 and 5 show the stage result, modes 2 and 3
 * are a menu and a dialog, and mode 7 shows the high-score screen. During play the hero runs right
 * in 8.8 fixed point and the camera follows it, while two rows of four enemy slots are recycled
 * ahead of it. An attack box is tested against one row, and a hit changes score, life, speed and
 * the stage timer. All state lives in fields, so init_data() has to run before play and again
 * after each level change.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene implements Screen {

    /**
     * Created by create_model() during load step 7. It stays null until then, and
     * update_actor_player() and actor_player() skip their work while it is null.
     */
    AnimationPlayer heroSprite = null;
    MainCanvas game = null;
    /**
     * Chooses enemy types and spawn gaps. ranking_record() draws its random numbers from
     * game.random instead.
     */
    Random rand = new Random();
    private int width;
    private int height;
    /**
     * Goes up by one on every step in every mode. It paces the stage timer (frames % 17), the
     * blinking back button, the explosion frames and the result-panel reveal. run_action_info_a/b
     * set it back to 0 while the title slides in, so the reveal starts counting from the moment
     * the title arrives.
     */
    private int frames = 0;
    /**
     * status stays 0 in this class, so step, draw and handleKey only ever act inside their case 0.
     */
    private byte status = 0;
    /**
     * Only modes 0 and 1 have names. The switches below use the bare numbers 2 to 7 for the menu,
     * dialog, stage passed, stage failed, ready and high-score modes.
     */
    private final byte MODE_TITLE = 0, MODE_RUN = 1;
    private byte mode = MODE_TITLE;
    /**
     * The mode to go back to when the menu's first item is chosen or the dialog is closed with -7.
     */
    private byte preMode = mode;
    /**
     * Type codes index enemyScores, enemyDamages and the columns of weights. Types 3 to 5 use the
     * same sprites as 0 to 2 and add a marker on top, and they take score and life instead of
     * giving score.
     */
    private final byte TYPE_CAT = 0;
    private final byte TYPE_GHOST = 1;
    private final byte TYPE_WOLF = 2;
    private final byte TYPE_MARKED_CAT = 3;
    private final byte TYPE_MARKED_GHOST = 4;
    private final byte TYPE_MARKED_WOLF = 5;
    private final byte TYPE_SILVER = 6;
    private final byte TYPE_INGOT = 7;

    /**
     * player[1] also uses 8.8, and init_data() sets it to 260 px. player[0] is the hero's world x,
     * and the camera and the hit boxes shift it right by 8 to get whole pixels.
     */
    int[] player = new int[4];// 0=x 1=y 2=x speed, 8.8 fixed point
    /**
     * powerUp[0] counts down the frames of the speed boost, set to 170 by a silver pickup.
     * powerUp[1] is 1 while the speed eases back down after the boost ends.
     */
    int[] powerUp = new int[2];
    /**
     * attackActive[0] marks the lower attack's hit window and attackActive[1] the upper one's.
     * update_actor_player() sets them from the animation frame, and find_attack_hit() reads them,
     * testing the lower one first.
     */
    int[] attackActive = new int[2];
    /**
     * Set to false by the attack key and back to true only when the attack sequence finishes, so
     * pressing again mid-swing does nothing.
     */
    boolean canAttack = true;
    /**
     * Per enemy slot: [0] world x, [1] row y, [2] type (-2 = waiting for a type), [3] state (0
     * alive, 1 hit animation, 2 spent), [4] hit countdown. lowerRow runs along y 240 and
     * upperRow along y 192.
     */
    int[][] lowerRow = new int[4][5];
    int[][] upperRow = new int[4][5];
    /**
     * Popup per slot: [0] world x, [1] y, [2] value, [3] active flag. Only rows 0..3 are written,
     * by find_attack_hit.
     */
    int[][] score = new int[8][4];
    /**
     * The world x last handed out for lowerRow ([0]) and for upperRow ([1]). It only grows, so
     * each recycled slot lands beyond every earlier one in its row.
     */
    int[] nextSpawnX = new int[2];
    /**
     * Added to score_num and score_score on a hit. The negative values of the marked types can
     * take the totals below zero, which shape_impact() clamps back to 0.
     */
    final int[] enemyScores = {
        10, 20, 30, -20, -40, -60, 0, 0}; // 分数
    /**
     * Subtracted from life on a hit, and only the marked types do damage. With life starting at
     * 10, three marked-wolf hits (4 each) bring it to 0, which ends the stage at the next
     * update_stage().
     */
    final int[] enemyDamages = {
        0, 0, 0, 2, 3, 4, 0, 0}; // 伤害值
    /**
     * Spawn odds per level, as percentages indexed by enemy type. random_enemy_type() expects each row to
     * sum to at most 100. Every row here sums to exactly 100.
     */
    final int[][] weights = {
        {
            50, 30, 0, 10, 0, 0, 5, 5}, // 阶段1概率
        {
            30, 20, 10, 10, 10, 0, 10, 10}, // 阶段2概率
        {
            10, 20, 20, 10, 10, 10, 10, 10} // 阶段3概率
    };
    int ingotTmpX = 0;
    int oneTime = 0;
    /**
     * One row per level. [0] is the cruise speed in whole pixels per step, compared against
     * player[2] shifted left by 8. [1] is the stage time in units of 17 frames. [2] is the score
     * target. For level 0 that means 6 px per step, 50 × 17 = 850 frames, and 300 points to pass.
     */
    final int[][] ARR_CFG = {
        {
            6, 50, 300}, {
            6, 60, 400}, {
            6, 70, 500}
    };
    /**
     * A working copy of the level's ARR_CFG row. [0] is the current cruise speed, raised by
     * silver. [1] is the time left, lowered by update_stage() and raised by ingot. The pass check
     * reads the target from ARR_CFG itself.
     */
    int[] stageState = new int[3];
    /**
     * fever[0] is 1 while the ingot burst is shown. fever[1] counts its frames from 0, and
     * update_stage() clears fever[0] once the count reaches 21.
     */
    int[] fever = new int[2];
    /**
     * Indexes the rows of weights and ARR_CFG. next_stage() raises it by one and stops at 2.
     */
    byte level = 0;
    int life = 10;
    int score_num = 0;
    int score_score = 0;
    /**
     * Guards ranking_record() so the ranking is built and saved only once.
     */
    private boolean isGameOver = false;
    /**
     * The index of the score_bands row that receives the player's own score.
     */
    private int final_rank = 1;
    /**
     * Each row is [slot id, score]. The player's row gets score_score, and the other rows get a
     * random share of the stored high score before all rows are sorted.
     */
    private int[][] score_bands = {{0, 5500}, {1, 0}, {2, 3000}};
    /**
     * The world x of the screen's left edge. Every world-space draw subtracts it, and
     * follow_camera() keeps it at 0 or above.
     */
    int scene_screen_left = 0;
    /**
     * Used by follow_camera() so the camera aims to show the hero 40 px left of the screen centre.
     */
    final int SIDE_LEFT = 40;
    /**
     * Pairs of x and y for the result panel. [0,1] is the sliding title, [2,3] the sliding
     * verdict, [4..7] the target label and its number, and [8..11] the score label and its number.
     * init_data() sets them.
     */
    int[] drawPerm = new int[12];
    /**
     * Counts reveal steps of the result panel. run_action() adds one every 3 frames, and
     * handleKey() waits until it passes 14.
     */
    int delayCount = 0;
    /**
     * Each layer_x array holds the world x of one-off background props. When a prop moves more
     * than its own width off the left edge, its value moves one and a half screens right (two
     * screens for layer_x5), so the prop comes back in from the right.
     */
    int[] layer_x1 = new int[3];
    int[] layer_x3 = new int[2];
    int[] layer_x6 = new int[2];
    int[] layer_x4 = new int[2];
    int[] layer_x2 = new int[2];
    int[] layer_x5 = new int[3];
    Image bgImg = null;
    Image hero = null;
    Image bg = null;
    Image[] txtImg = new Image[3];
    /**
     * Background layers, loaded from numbered images 1 to 18. go_backshootball() uses indices 0 to
     * 17.
     */
    Image[] bgImgs = new Image[18];
    /**
     * HUD pieces: score label, high-score label, a 10-cell digit strip, the timer icon and a
     * 12-cell strip.
     */
    Image[] hud = new Image[5];
    Image[] firedmissile = new Image[2];
    Image[] popwindow = new Image[6];
    Image[] scene = new Image[6];
    /**
     * explosion[0] is a strip of text rows, each 17 px tall. explosion[1] holds the effect frames
     * side by side.
     */
    Image[] explosion = new Image[2];

    /**
     * Only stores the canvas and the screen size. Images load later, one group per step, while in
     * mode 0.
     */
    public GameScene(MainCanvas game) {
        this.game = game;
        width = MainCanvas.SCREEN_WIDTH;
        height = MainCanvas.SCREEN_HEIGHT;
    }

    /**
     * Runs once per pending request: it drops this screen's images and clears the flag, then
     * replaces screen 3 with screen 2 and sets screenId to match.
     */
    public void checkScreenChange() {
        if (game.screenChangePending) {
            unload_img();
            game.screenChangePending = false;
            game.destroyScreen(3);
            game.createScreen(2);
            game.screenId = 2;
        }

    }

    /**
     * Puts the scene back into the loading mode with the progress counter at 0. load_img() fills
     * only null slots, so images still held are not loaded again.
     */
    public void restartLoading() {
        frames = 0;

        status = 0;
        mode = 0;

        MainCanvas.loadProgress = 0;
    }

    /**
     * Advances one logic tick. Nothing happens in modes 2 to 5 apart from frames counting up,
     * which is what drives the result-panel reveal in modes 4 and 5.
     */
    public void step(int x, int y) {
        switch (status) {

            case 0:
                frames++;
                switch (mode) {

                    case 0:

                        // load_img() reads loadProgress before the increment below. The first call
                        // sees 0 and loads nothing, and image groups 1 to 7 arrive over the next
                        // seven steps.
                        load_img();

                        MainCanvas.loadProgress++;
                        // Once the counter passes 17, the looping music starts (soundRepeat -1)
                        // and the ready screen takes over. init_data() runs when the counter
                        // reaches 10, after every image group and the hero sprite exist.
                        if (MainCanvas.loadProgress > 17) {
                            game.soundId = 0;
                            game.soundRepeat = -1;
                            game.playSound();
                            mode = 6;
                            break;
                        } else if (MainCanvas.loadProgress == 10) {
                            level = 0;
                            score_score = 0;
                            score_num = 0;
                            init_data();

                            game.loadHiscoreImages();
                            game.animTick = 0;

                        }
                        break;
                    case 1:
                        // The order matters. Attack flags come from the current animation frame
                        // first, then the hero moves, the timers tick and the rows recycle, and
                        // the hit test runs last against this step's flags and slot positions.
                        update_actor_player();
                        run_actor_player();
                        update_stage();
                        run_shot();
                        run_fly();
                        shape_impact();
                        break;
                    case 6:
                        // On the ready screen only the hero animation advances. Nothing moves or
                        // spawns.
                        update_actor_player();
                        break;
                    case 7:
                        // The high-score screen only advances the canvas animation counter used by
                        // drawHiscore.
                        game.animTick++;
                        break;
                }
                break;
        }

    }

    /**
     * Paints the current mode.
     */
    public void draw(Graphics g, boolean demo) {
        switch (status) {

            case 0:
                switch (mode) {

                    case 0:
                        // While loading, only the canvas's progress bar is drawn.
                        MainCanvas.drawLoadingBar(g);
                        break;
                    case 1:

                        // The camera moves here, once per paint, not in step(). Layers are painted
                        // back to front: background, HUD, upper row, hero, lower row, score
                        // popups, effects, then the health bar, so the lower row covers the hero.
                        follow_camera(false);
                        go_backshootball(g);
                        go_record_time(g);
                        go_record_player(g);
                        go_sky(g);

                        shape_run_shot(g);
                        actor_player(g);
                        shape_fly_down(g);
                        go_screen_ingot(g);

                        eff(g);

                        energy(g);
                        // The back button shows for 6 frames and hides for the next 6.
                        if (frames / 6 % 2 == 0) {
                            game.drawBackButton(g);
                        }
                        break;
                    case 2:
                        // The pause menu is drawn over bgImg. Choices come back through
                        // onMenuItem().
                        game.drawMenu(g, bgImg, 0, 12085336);
                        break;
                    case 3:

                        game.drawDialog(g, bgImg);
                        break;
                    case 4:
                        // The stage-passed screen repaints the scene without calling
                        // follow_camera(), so the view stays still behind the result panel.
                        go_backshootball(g);
                        go_record_time(g);
                        go_record_player(g);
                        go_sky(g);
                        shape_run_shot(g);
                        actor_player(g);
                        shape_fly_down(g);
                        energy(g);

                        run_action_info(g);
                        break;
                    case 5:

                        // The stage-failed screen has the same frozen scene and panel.
                        // run_action() picks the verdict image from mode.
                        go_backshootball(g);
                        go_record_time(g);
                        go_record_player(g);
                        go_sky(g);

                        shape_run_shot(g);
                        actor_player(g);
                        shape_fly_down(g);
                        energy(g);

                        run_action_over(g);
                        break;
                    case 6:

                        // On the ready screen the camera jumps straight to its target instead of
                        // easing, so play starts with the hero already framed.
                        follow_camera(true);
                        go_backshootball(g);
                        go_record_time(g);
                        go_record_player(g);
                        go_sky(g);
                        actor_player(g);
                        energy(g);
                        break;
                    case 7:

                        game.drawHiscore(g);

                        break;

                }

                break;

        }

    }

    public void handleKey() {

        // Reads game.lastKeyCode. Only the menu, dialog and play branches clear it afterwards.
        switch (status) {

            case 0:

                // -7 opens mode 2 from modes 1, 4 and 6 only. The mode is kept in preMode so
                // onMenuItem(0) can return to it.
                if (game.lastKeyCode == -7 && mode != 7 && mode != 5 && mode != 0 && mode != 2 && mode != 3) {
                    preMode = mode;
                    mode = 2;
                    game.lastKeyCode = 0;
                }
                switch (mode) {

                    case 1:

                        // An attack starts only while canAttack is true, that is, no attack sequence
                        // running. 50, 56 and 53 are Canvas.KEY_NUM2, KEY_NUM8 and KEY_NUM5.
                        if (canAttack && (game.lastKeyCode == -1 || game.lastKeyCode == 50)) {
                            canAttack = false;
                            attackActive[0] = 0;
                            attackActive[1] = 0;
                            heroSprite.setSequence(2, 0);
                        }
                        // lastKeyCode holds a single code, so at most one of the two attack checks
                        // can pass in a frame. -1 or 50 starts the upper attack (sequence 2), and
                        // -2 or 56 starts the lower one (sequence 3).
                        if (canAttack && (game.lastKeyCode == -2 || game.lastKeyCode == 56)) {
                            canAttack = false;
                            attackActive[0] = 0;
                            attackActive[1] = 0;
                            heroSprite.setSequence(3, 0);
                        }
                        break;
                    case 2:

                        game.processMenuInput();

                        game.lastKeyCode = 0;
                        break;

                    case 3:

                        // In the dialog, -7 returns to the saved mode, and up or down scrolls the
                        // text by one step through DrawTools.
                        if (game.lastKeyCode == -7) {
                            mode = preMode;
                        } else if (game.lastKeyCode == -1 || game.lastKeyCode == 50) {

                            DrawTools.scrollBy(-1);

                        } else if (game.lastKeyCode == -2 || game.lastKeyCode == 56) {

                            DrawTools.scrollBy(1);

                        }
                        // Clearing the code means one press acts once, instead of repeating on
                        // every frame until a new key arrives.
                        game.lastKeyCode = 0;
                        break;

                    case 4:
                        // delayCount above 14 means the result panel has been fully revealed
                        // (run_action), so a held key can't skip it. Here next_stage()
                        // returns false at the last level and the mode does not change.
                        if (delayCount > 14 && (game.lastKeyCode == -5 || game.lastKeyCode == 53)) {
                            if (next_stage()) {
                                mode = 6;
                            }
                        }
                        break;
                    case 5:
                        if (delayCount > 14 && (game.lastKeyCode == -5 || game.lastKeyCode == 53)) {
                            // Plays sound 2 once. ranking_record() then stores the result before
                            // the high-score screen comes up, so that screen shows this run.
                            game.soundId = 2;
                            game.soundRepeat = 1;
                            game.playSound();
                            ranking_record();
                            game.ready = false;
                            mode = 7;
                            break;
                        }
                        break;
                    case 6:
                        // The start key switches the hero from sequence 0 to the run sequence 1
                        // and begins play.
                        if (game.lastKeyCode == -5 || game.lastKeyCode == 53) {
                            mode = 1;
                            heroSprite.setSequence(1, 0);
                        }
                        break;
                    case 7:
                        // Which screen comes next depends on game.playing. The switch itself is
                        // done in checkScreenChange().
                        if (game.lastKeyCode == -5 || game.lastKeyCode == 53 || game.lastKeyCode == -7) {
                            game.screenChangePending = true;
                            if (game.playing) {
                                game.nextScreenCode = 11;
                            } else {
                                game.nextScreenCode = 3;
                            }
                        }
                        break;
                }

                break;

        }

    }

    /**
     * Called with the menu's choice. 0 resumes the saved mode, 1 opens the dialog, and any other
     * value leaves the mode as it is.
     */
    public void onMenuItem(int item) {

        if (item == 0) {
            mode = preMode;
        } else if (item == 1) {
            mode = 3;
        }

    }

    /**
     * Works out the gap between the current left edge and the target left edge, which is hero x -
     * width/2 + 40. For width 240, hero at 300 and left at 100, the gap is 300 - 120 + 40 - 100 =
     * 120. With isShow the left edge jumps to 220. Otherwise it moves by camera_step(120, 6) = 15.
     */
    void follow_camera(boolean isShow) {
        int speed = -1;
        if (speed == -1) {
            speed = (player[0] >> 8) - (width >> 1) + (SIDE_LEFT - scene_screen_left);
        }
        // In mode 6 the camera jumps straight to the target. While running it moves by the eased
        // step from the static camera_step(int, int).
        if (isShow) {

            scene_screen_left += speed;
        } else {

            scene_screen_left += camera_step(speed, player[2] >> 8);
        }
        // The camera never scrolls past the world's left edge, even when the hero starts near x 0.
        if (scene_screen_left < 0) {
            scene_screen_left = 0;
        }

    }

    /**
     * Returns how far to move the camera this frame, given the gap (screen) and the hero speed
     * (actor). A gap no wider than the speed is returned as it is, so the camera closes it at
     * once. A larger gap loses the speed if both point the same way, is rounded down to a step of
     * 1, 2, 4 or 9 by its size, and then gets the speed added back. For example, gap 120 with
     * speed 6 gives 114, then 9, then 15, and gap 10 with speed 3 gives 7, then 2, then 5.
     */
    static int camera_step(int screen, int actor) {
        if (Math.abs(screen) > Math.abs(actor)) {
            if (actor != 0) {
                if (screen / actor > 0) {
                    screen -= actor;
                }
            }
            if (screen > 0) {
                if (screen < 4) {
                    screen = 1;
                } else if (screen < 16) {
                    screen = 2;
                } else if (screen < 32) {
                    screen = 4;
                } else {
                    screen = 9;
                }
                if (actor > 0) {
                    screen += actor;
                }
            } else {
                if (screen > -4) {
                    screen = -1;
                } else if (screen > -16) {
                    screen = -2;
                } else if (screen > -32) {
                    screen = -4;
                } else {
                    screen = -9;
                }
                if (actor < 0) {
                    screen += actor;
                }
            }
        }
        return screen;

    }

    /**
     * Moves the hero one step. The speed eases toward stageState[0] px per step, adding 80/256 px
     * per step when below it and subtracting 40/256 px per step while slowing down after a boost.
     */
    void run_actor_player() {
        // speed boost countdown; when it runs out the speed is slowed back down
        if (powerUp[0] > 0) {
            powerUp[0]--;
            // When the boost runs out, the cruise speed goes back to the level's base and the
            // slow-down phase begins. Say the speed was 9 px (2304) and the base is 6 (1536). It
            // drops 40 per step while it is at or above 1536, ending at 1504, and the next step
            // adds 80 back to 1584.
            if (powerUp[0] <= 0) {
                powerUp[0] = 0;

                powerUp[1] = 1;
                stageState[0] = ARR_CFG[level][0];
            }
        }
        if (powerUp[1] == 1) {
            if (player[2] >= stageState[0] << 8) {

                player[2] -= 40;
            } else {
                powerUp[1] = 0;

            }
        } else {

            // A single step can overshoot the cruise speed by up to 79/256 px. From the start
            // speed of 3 px, about ten steps reach the base of 6.
            if (player[2] < stageState[0] << 8) {

                player[2] += 80;
            }
        }
        player[0] += player[2];
    }

    /**
     * Left-pads with zeros to digitCount characters and never cuts digits off. For example (42, 4)
     * gives "0042" and (12345, 4) gives "12345".
     */
    String getZeroPaddedString(int num, int digitCount) {
        String result = "";
        String numS = num + "";
        for (int i = digitCount - numS.length() - 1; i >= 0; i--) {
            result += "0";
        }
        result += num;
        return result;
    }

    /**
     * Draws a number from an image strip of count equal cells, where cell d shows digit d. Each
     * character is clipped to its own cell, and the strip is shifted left by d cells. With a 100
     * px strip and count 10, each cell is 10 px, and digit 3 in position 1 is clipped at x+10 and
     * drawn at x+10-30. A missing image draws nothing.
     */
    void go_record_num(Graphics g, Image img, int count, int number, int x, int y, int bitNumber) {
        if (img == null) {
            return;
        }
        String str = getZeroPaddedString(number, bitNumber);

        int len = str.length();
        int w = img.getWidth() / count;
        int h = img.getHeight();
        for (int i = len - 1; i >= 0; i--) {
            int textCharInts = str.charAt(i) - 48;
            g.setClip(x + i * w, y, w, h);
            g.drawImage(img, x + i * w - textCharInts * w, y, Graphics.LEFT | Graphics.TOP);

        }

    }

    /**
     * Draws the score popups in world space and moves them up 5 px per paint. A popup switches off
     * once its y reaches 0 or less, which takes 48 paints from row 240 and 39 from row 192. Value
     * 0, from silver and ingot, is never drawn. The font is MIDP proportional, bold, medium.
     */
    void go_screen_ingot(Graphics g) {
        g.setClip(0, 0, width, height);
        for (int i = 7; i >= 0; i--) {

            if (score[i][3] == 1 && score[i][2] != 0) {
                if (score[i][1] > 0) {
                    score[i][1] -= 5;
                    if (score[i][1] <= 0) {
                        score[i][3] = 0;
                    }
                }
                String text = Integer.toString(score[i][2]);
                // Gains are drawn in colour -1. Losses are drawn in red and 30 px higher.
                if (score[i][2] > 0) {
                    DrawTools.drawOutlinedString(g, Font.getFont(32, 1, 0), text, -1, 0, score[i][0] - scene_screen_left, score[i][1], (Graphics.LEFT | Graphics.TOP));
                } else if (score[i][2] < 0) {
                    DrawTools.drawOutlinedString(g, Font.getFont(32, 1, 0), text, 0xff0000, 0, score[i][0] - scene_screen_left, score[i][1] - 30, (Graphics.LEFT | Graphics.TOP));
                }
            }

        }
    }

    /**
     * Draws the score label, then score_score as at least four digits 37 px to its right, using
     * the 10-cell digit strip.
     */
    void go_record_player(Graphics g) {
        int x1 = 10;
        int y2 = 2;
        g.setClip(x1, y2, 33, 15);
        g.drawImage(hud[0], x1, y2, (Graphics.LEFT | Graphics.TOP));
        go_record_num(g, hud[2], 10, score_score, x1 + 37, y2 + 3, 4);
    }

    void go_sky(Graphics g) {
        int x1 = 145, y2 = 2;
        g.setClip(x1, y2, 33, 15);
        g.drawImage(hud[1], x1, y2, (Graphics.LEFT | Graphics.TOP));
        // The high score shown is the entry for this screen, found at game.highScores[screenId -
        // 3].
        go_record_num(g, hud[2], 10, game.highScores[game.screenId - 3], x1 + 37, y2 + 3, 4);
    }

    void update_stage() {
        // stageState[1] loses one unit every 17 frames. When it reaches 0 the stage ends.
        if (stageState[1] > 0) {

            // Counts down the stage time. One unit lasts 17 frames, so level 0's 50 units make 850
            // frames.
            if (frames % 17 == 0) {
                stageState[1]--;
            }
            if (stageState[1] <= 0) {

                // A stage is passed only below the last level with score_num at or above the
                // target. The last level always ends in mode 5. Losing all life goes through the
                // same check below.
                if (level < 2) {
                    if (score_num >= ARR_CFG[level][2]) {
                        mode = 4;
                    } else {
                        mode = 5;
                    }
                } else {
                    mode = 5;
                }

            }
        }
        // The ingot burst lasts 21 updates. eff() reads the same counter to choose its frames.
        if (fever[0] == 1) {
            fever[1]++;
            if (fever[1] >= 21) {
                fever[0] = 0;
            }
        }

        // Runs on every update, so once life is 0 the mode is set again on each step until play is
        // left. Mode 4 then requires the stage score to have reached the target as well.
        if (life <= 0) {
            if (level < 2) {
                if (score_num >= ARR_CFG[level][2]) {
                    mode = 4;
                } else {
                    mode = 5;
                }
            } else {
                mode = 5;
            }
        }
    }

    /**
     * Builds the three-row ranking once per run and saves it through the canvas.
     */
    void ranking_record() {
        if (isGameOver) {
            return;
        }
        isGameOver = true;
        int i, j;

        for (i = 0; i < score_bands.length; i++) {

            if (i != final_rank) {

                // nextInt() % 41 lies between -40 and 40, so the other entries get 60% to 100% of
                // the stored high score. A high score of 5000 with a draw of 17 gives 5000 × 77 /
                // 100 = 3850.
                score_bands[i][1] = game.highScores[game.screenId - 3] * (Math.abs(game.random.nextInt() % 41) + 60) / 100;
            }
        }
        score_bands[final_rank][1] = score_score;

        // Sorts by score, highest first, swapping both columns so each slot id stays with its
        // score. Equal scores are not swapped.
        for (i = 0; i < score_bands.length - 1; i++) {
            for (j = i + 1; j < score_bands.length; j++) {
                if (score_bands[j][1] > score_bands[i][1]) {
                    int tmp = score_bands[i][1];
                    score_bands[i][1] = score_bands[j][1];
                    score_bands[j][1] = tmp;

                    tmp = score_bands[i][0];
                    score_bands[i][0] = score_bands[j][0];
                    score_bands[j][0] = tmp;
                }
            }
        }

        // Copies as many rows as game.scores holds, records each row, and then lets the canvas
        // check for a new high score.
        for (i = 0; i < game.scores.length; i++) {
            game.scores[i] = score_bands[i][1];

            game.playerSlots[i] = score_bands[i][0];

            game.recordScore(i);
        }
        game.checkHighScore();
    }

    /**
     * Draws the timer icon and the remaining units as three digits from the 12-cell strip. It then
     * clips an 8 × 11 window 46 px further right and draws another part of the same strip there.
     */
    void go_record_time(Graphics g) {
        int x1 = 186;
        int y2 = 302;
        g.setClip(x1, y2, 10, 10);
        g.drawImage(hud[3], x1, y2, (Graphics.LEFT | Graphics.TOP));
        go_record_num(g, hud[4], 12, stageState[1], x1 + 20, y2 - 2, 3);
        x1 += 46;
        y2 -= 2;
        g.setClip(x1, y2, 8, 11);
        g.drawImage(hud[4], x1 - 88, y2, (Graphics.LEFT | Graphics.TOP));
    }

    /**
     * Slides the title in from the right edge by 18 px per paint. With width 240 the target is 82:
     * x goes 240, 222 and so on to 96, and stops at 78. frames is reset after each move that lands
     * at or right of 82, so the run_action() reveal starts counting once the title arrives.
     */
    void run_action_info_a(Graphics g) {

        if (drawPerm[0] > (width >> 1) - 38) {
            drawPerm[0] -= 18;
            if (drawPerm[0] >= (width >> 1) - 38) {
                frames = 0;
            }
        }

        g.setClip(drawPerm[0], drawPerm[1], 82, 25);
        g.drawImage(popwindow[2], drawPerm[0], drawPerm[1], (Graphics.LEFT | Graphics.TOP));
    }

    /**
     * The title used when life is 0, aimed 56 px left of centre. It resets frames in the same way.
     */
    void run_action_info_b(Graphics g) {
        if (drawPerm[0] > (width >> 1) - 56) {
            drawPerm[0] -= 18;

            if (drawPerm[0] >= (width >> 1) - 56) {
                frames = 0;
            }
        }

        g.setClip(drawPerm[0], drawPerm[1], 105, 25);
        g.drawImage(txtImg[2], drawPerm[0], drawPerm[1], (Graphics.LEFT | Graphics.TOP));

    }

    /**
     * The verdict panel for a passed stage. It slides in 18 px per paint to 56 px left of centre
     * and does not touch frames.
     */
    void run_action_wallb(Graphics g) {
        if (drawPerm[2] > (width >> 1) - 56) {
            drawPerm[2] -= 18;
        }
        g.setClip(drawPerm[2], drawPerm[3], 121, 26);
        g.drawImage(popwindow[0], drawPerm[2], drawPerm[3], (Graphics.LEFT | Graphics.TOP));

    }

    /**
     * The verdict panel for a failed stage, sliding the same way.
     */
    void run_action_walla(Graphics g) {
        if (drawPerm[2] > (width >> 1) - 56) {
            drawPerm[2] -= 18;

        }
        g.setClip(drawPerm[2], drawPerm[3], 106, 26);
        g.drawImage(popwindow[1], drawPerm[2], drawPerm[3], (Graphics.LEFT | Graphics.TOP));

    }

    /**
     * Covers the whole screen with 46 × 17 tiles. The +1 in each count fills the leftover strip
     * when the screen size is not a multiple of the tile size.
     */
    void run_action_bg(Graphics g) {
        int groundw = width / 46 + 1;
        int groundh = height / 17 + 1;
        for (int j = groundw - 1; j >= 0; j--) {
            for (int i = groundh - 1; i >= 0; i--) {
                g.setClip(j * 46, i * 17, 46, 17);
                g.drawImage(bg, j * 46, i * 17, (Graphics.LEFT | Graphics.TOP));
            }
        }
    }

    // stage result panel, revealed step by step as delayCount grows
    void run_action(Graphics g) {
        // w2 stays 0, so the second label sits exactly at drawPerm[8].
        int w2 = 0;
        if (frames != 0 && frames % 3 == 0) {
            delayCount++;
        }
        // The first label is revealed 17 px per reveal step, up to its full 68 px at step 4. Its
        // number appears at step 5 and the mark at step 6. The second label grows from step 7 and
        // is full at step 11, its number appears at 12 and its mark at 13, and the verdict slides
        // in from 14. That is why keys wait until delayCount passes 14.
        int w1 = Math.min(68, delayCount * 17);
        g.setClip(drawPerm[4], drawPerm[5], w1, 19);
        g.drawImage(popwindow[3], drawPerm[4], drawPerm[5], (Graphics.LEFT | Graphics.TOP));
        if (delayCount > 4) {
            // The number shown first is this level's score target.
            go_record_num(g, hud[2], 10, ARR_CFG[level][2], drawPerm[6], drawPerm[7], 4);
        }
        if (delayCount > 5) {

            g.setClip(drawPerm[6] + 40, drawPerm[7] - 3, 19, 18);
            g.drawImage(popwindow[5], drawPerm[6] + 40, drawPerm[7] - 3, (Graphics.LEFT | Graphics.TOP));
        }
        if (delayCount > 6) {
            w1 = Math.min(68, (delayCount - 7) * 17);
            g.setClip(drawPerm[8] + w2, drawPerm[9], w1, 19);
            g.drawImage(popwindow[4], drawPerm[8] + w2, drawPerm[9], (Graphics.LEFT | Graphics.TOP));
        }

        if (delayCount > 11) {
            // The number shown second is score_num, the stage score.
            go_record_num(g, hud[2], 10, score_num, drawPerm[10], drawPerm[11], 4);

        }
        if (delayCount > 12) {

            g.setClip(drawPerm[10] + 40, drawPerm[11] - 3, 19, 18);
            g.drawImage(popwindow[5], drawPerm[10] + 40, drawPerm[11] - 3, (Graphics.LEFT | Graphics.TOP));
        }
        if (delayCount > 13) {

            // Which verdict appears depends only on mode.
            if (mode == 4) {
                run_action_wallb(g);
            } else if (mode == 5) {
                run_action_walla(g);

            }
        }

    }

    /**
     * Used in mode 4. The title depends on whether any life is left, and run_action() draws the
     * rest.
     */
    void run_action_info(Graphics g) {
        run_action_bg(g);
        if (life > 0) {
            run_action_info_a(g);
        } else {
            run_action_info_b(g);
        }

        run_action(g);
    }

    /**
     * Used in mode 5, drawing the same title choice and panel as the stage-passed view.
     */
    void run_action_over(Graphics g) {
        run_action_bg(g);
        if (life > 0) {
            run_action_info_a(g);
        } else {
            run_action_info_b(g);
        }

        run_action(g);
    }

    /**
     * Shows one of two cells of explosion[1], switching every 4 frames. frames % 8 from 0 to 3
     * gives the 69 px cell at offset 49, and 4 to 7 gives the 65 px cell at offset 116.
     */
    void shape_impact(Graphics g, int p_x, int p_y) {
        int x = frames % 8;

        if (x < 0 || x > 3) {

            g.setClip(p_x, p_y, 65, 48);
            g.drawImage(explosion[1], p_x - 116, p_y, (Graphics.LEFT | Graphics.TOP));
        } else {

            g.setClip(p_x, p_y, 69, 48);
            g.drawImage(explosion[1], p_x - 49, p_y, (Graphics.LEFT | Graphics.TOP));
        }
    }

    /**
     * Shows the first cell of explosion[1], moved 10 px right.
     */
    void skull_die_hit(Graphics g, int p_x, int p_y) {
        g.setClip(p_x + 10, p_y, 49, 48);
        g.drawImage(explosion[1], p_x + 10, p_y, (Graphics.LEFT | Graphics.TOP));
    }

    /**
     * Picks a row of the explosion[0] text strip, each row 17 px tall, by numbers 0, 1 or 2. Any
     * other value draws nothing.
     */
    void go_hit_word(Graphics g, int x, int y, int numbers) {
        if (numbers == 0) {
            g.setClip(x, y, 34, 17);
            g.drawImage(explosion[0], x, y, (Graphics.LEFT | Graphics.TOP));

        } else if (numbers == 1) {

            g.setClip(x, y, 34, 17);

            g.drawImage(explosion[0], x, y - 17, (Graphics.LEFT | Graphics.TOP));
        } else if (numbers == 2) {

            g.setClip(x, y, 34, 16);

            g.drawImage(explosion[0], x, y - 17 - 17, (Graphics.LEFT | Graphics.TOP));
        }
    }

    /**
     * Effect overlays for the boost and the ingot, driven by counters that step() changes while
     * this runs during paint.
     */
    void eff(Graphics g) {

        int leftx = 0;
        int lefty = 0;

        // powerUp[0] is 170 after a pickup and 169 at the next step. At 169 and 151 the small
        // frame is shown, and from 168 down to 152 the flashing burst with text row 0. Later in
        // the boost nothing is drawn.
        if (powerUp[0] > 0) {
            leftx = 30;
            lefty = 70;
            if (powerUp[0] == 181 - 12 || powerUp[0] == 169 - 18) {
                skull_die_hit(g, leftx, lefty);

            } else if (powerUp[0] < 181 - 12 && powerUp[0] > 169 - 18) {
                shape_impact(g, leftx, lefty);
                go_hit_word(g, leftx + 21, lefty + 15, 0);

            }
        }

        if (fever[0] == 1) {
            int x = 130;
            int y = 70;
            // fever[1] at 0 or 18 shows the small frame, 1 to 17 shows the burst with text row 2,
            // and 19 or 20 shows nothing.
            if (fever[1] == 0 || fever[1] == 18) {
                skull_die_hit(g, x, y);

            } else if (fever[1] > 0 && fever[1] < 18) {
                shape_impact(g, x, y);
                go_hit_word(g, x + 21, y + 15, 2);
            }
        }

    }

    /**
     * Draws the life label and bar frame, then a red fill 10 px per life point. Full life of 10
     * fills 100 px inside the 106 px frame, and life 0 draws an empty bar.
     */
    void energy(Graphics g) {
        int x1 = 45;
        int y = 35;
        g.setClip(x1, y, 30, 16);
        g.drawImage(txtImg[0], x1, y, (Graphics.LEFT | Graphics.TOP));
        int a = 45 + 40;
        y = 37;
        int allW = 106;
        g.setClip(a, y, allW, 11);
        g.drawImage(txtImg[1], a, y, (Graphics.LEFT | Graphics.TOP));

        g.setColor(0xff0000);

        g.fillRect(a + 3, y + 3, 10 * life, 5);

    }

    // parallax background: each layer scrolls at its own fraction of scene_screen_left
    void go_backshootball(Graphics g) {
        int i = 0;
        int j = 0;
        int x1 = 0;

        g.setColor(3262970);
        g.setClip(0, 0, width, height);
        // The top 120 px are filled with a flat colour before any layer is drawn.
        g.fillRect(0, 0, width, 120);
        i = 72;
        j = 111;
        x1 = 0;

        int y = height - i - j;
        // Tiled layers repeat every tile width. The first tile starts at -(camera share % tile
        // width), so the row always begins at or left of x 0. With left 500 and a 72 px tile at
        // half speed, 250 % 72 = 34, and tiles start at -34.
        for (int route = x1 - (scene_screen_left >> 1) % i; route < width; route += i) {
            g.setClip(route, y, i, j);
            g.drawImage(bgImgs[0], route, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 72;
        j = 99;
        x1 = 0;
        y = height - j;
        for (int route = x1 - scene_screen_left % i; route < width; route += i) {
            g.setClip(route, y, i, j);
            g.drawImage(bgImgs[1], route, y, (Graphics.LEFT | Graphics.TOP));
        }

        i = 52;
        j = 26;
        y = 25;
        // Clouds move at 3/20 of the camera plus one pixel per 4 frames, so they drift while the
        // camera is still.
        int u1 = scene_screen_left * 3 / 20 + (frames >> 2);
        int ft = layer_x1[0] - u1;
        // A prop that has moved past its width off the left gets its stored x pushed 1.5 screens
        // right. The stale ft keeps it hidden this frame. For example, with width 240, layer_x1[0]
        // = -20 and u1 = 33 give ft = -53, which is below -52, so the stored x becomes 340.
        layer_x1[0] = ft < -i ? layer_x1[0] + (width + (width >> 1)) : layer_x1[0];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[2], ft, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 39;
        j = 20;
        y = 45;
        ft = layer_x1[1] - u1;
        layer_x1[1] = ft < -i ? layer_x1[1] + (width + (width >> 1)) : layer_x1[1];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[3], ft, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 52;
        j = 26;
        y = 25;
        ft = layer_x1[2] - u1;
        layer_x1[2] = ft < -i ? layer_x1[2] + (width + (width >> 1)) : layer_x1[2];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[2], ft, y, (Graphics.LEFT | Graphics.TOP));
        }

        i = 176;
        j = 72;
        y = 62;
        x1 = 0;
        // This layer scrolls at a quarter of the camera speed.
        int ft4 = scene_screen_left >> 2;
        for (int route = x1 - ft4 % i; route >= -i && route <= width; route += i) {
            g.setClip(route, y, i, j);
            g.drawImage(bgImgs[4], route, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 30;
        j = 45;
        y = 88;
        // These props and the strip after them scroll at a third of the camera speed.
        int u = scene_screen_left / 3;
        ft = layer_x6[0] - u;
        layer_x6[0] = ft < -i ? layer_x6[0] + (width + (width >> 1)) : layer_x6[0];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[5], ft, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 31;
        j = 60;
        y = 76;
        ft = layer_x6[1] - u;
        layer_x6[1] = ft < -i ? layer_x6[1] + (width + (width >> 1)) : layer_x6[1];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[6], ft, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 48;
        j = 19;
        x1 = 0;
        y = 118;
        int u3 = u % i;
        for (int route = x1 - u3; route >= -i && route <= width; route += i) {
            g.setClip(route, y, i, j);
            g.drawImage(bgImgs[7], route, y, (Graphics.LEFT | Graphics.TOP));
        }
        // These props scroll at 2/5 of the camera speed.
        int u2 = (scene_screen_left << 1) / 5;
        i = 21;
        j = 25;
        y = 80;
        ft = layer_x2[0] - u2;
        layer_x2[0] = ft < -i ? layer_x2[0] + width + (width >> 1) : layer_x2[0];
        if (ft >= -i && ft <= width) {

            // The 7 × 35 trunk is drawn before the crown, so the crown covers its top.
            g.setClip(ft + 6, y + 20, 7, 35);
            g.drawImage(bgImgs[13], ft + 6, y + 20, (Graphics.LEFT | Graphics.TOP));
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[12], ft, y, (Graphics.LEFT | Graphics.TOP));
        }
        ft = layer_x2[1] - u2;
        layer_x2[1] = ft < -i ? layer_x2[1] + width + (width >> 1) : layer_x2[1];
        if (ft >= -i && ft <= width) {

            g.setClip(ft + 6, y + 20, 7, 35);
            g.drawImage(bgImgs[13], ft + 6, y + 20, (Graphics.LEFT | Graphics.TOP));
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[11], ft, y, (Graphics.LEFT | Graphics.TOP));
        }

        i = 27;
        j = 23;
        y = 118;
        ft = layer_x3[1] - u2;
        layer_x3[1] = ft < -i ? layer_x3[1] + (width + (width >> 1)) : layer_x3[1];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[8], ft, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 57;
        j = 48;
        y = 96;
        ft = layer_x4[0] - u2;
        layer_x4[0] = ft < -i ? layer_x4[0] + (width + (width >> 1)) : layer_x4[0];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[9], ft, y, (Graphics.LEFT | Graphics.TOP));
        }
        ft = layer_x4[1] - u2;
        layer_x4[1] = ft < -i ? layer_x4[1] + (width + (width >> 1)) : layer_x4[1];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[10], ft, y, (Graphics.LEFT | Graphics.TOP));
        }

        i = 27;
        j = 23;
        y = 124;
        ft = layer_x3[0] - u2;
        layer_x3[0] = ft < -i ? layer_x3[0] + (width + (width >> 1)) : layer_x3[0];
        if (ft >= -i && ft <= width) {
            g.setClip(ft, y, i, j);
            g.drawImage(bgImgs[8], ft, y, (Graphics.LEFT | Graphics.TOP));
        }

        i = 56;
        j = 17;
        x1 = 0;
        y = 143;
        // This strip moves at half the camera speed. The bands that follow move with the camera
        // itself, matching the enemy rows.
        int ft9 = scene_screen_left >> 1;
        for (int route = x1 - ft9 % i; route >= -i && route <= width; route += i) {
            g.setClip(route, y, i, j);
            g.drawImage(bgImgs[14], route, y, (Graphics.LEFT | Graphics.TOP));
        }
        int dis = scene_screen_left;
        i = 76;
        j = 14;
        x1 = 0;
        y = 230;

        int u5 = dis % i;

        for (int route = x1 - u5; route >= -i && route <= width; route += i) {
            g.setClip(route, y, i, j);

            g.drawImage(bgImgs[17], route, y, (Graphics.LEFT | Graphics.TOP));

        }

        i = 118;
        j = 33;
        x1 = 0;
        y = 211;
        dis = scene_screen_left;
        u5 = dis % i;
        for (int route = x1 - u5; route >= -i && route <= width; route += i) {
            g.setClip(route, y, i, j);
            g.drawImage(bgImgs[16], route, y, (Graphics.LEFT | Graphics.TOP));
        }

        dis = scene_screen_left;
        i = 76;
        j = 14;
        x1 = 0;
        y = 279;
        u5 = dis % i;

        for (int route = x1 - u5; route >= -i && route <= width; route += i) {
            g.setClip(route, y, i, j);

            g.drawImage(bgImgs[17], route, y, (Graphics.LEFT | Graphics.TOP));
        }

        i = 118;
        j = 33;
        x1 = 0;
        y = 260;
        dis = scene_screen_left;
        u5 = dis % i;
        for (int route = x1 - u5; route >= -i && route <= width; route += i) {
            g.setClip(route, y, i, j);
            g.drawImage(bgImgs[16], route, y, (Graphics.LEFT | Graphics.TOP));
        }

        dis = scene_screen_left;
        i = 92;
        j = 29;
        y = height - 20;
        u5 = layer_x5[0] - dis;
        // Ground props in layer_x5 wrap by two screens instead of one and a half.
        layer_x5[0] = u5 < -i ? layer_x5[0] + (width << 1) : layer_x5[0];
        if (u5 >= -i && u5 <= width) {
            g.setClip(u5, y, i, j);
            g.drawImage(bgImgs[15], u5, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 46;
        j = 29;
        y = height - 20;
        u5 = layer_x5[1] - dis;
        layer_x5[1] = u5 < -i ? layer_x5[1] + (width << 1) : layer_x5[1];
        if (u5 >= -i && u5 <= width) {
            g.setClip(u5, y, i, j);
            // The 46 px prop shows the right-hand part of the same image, starting 92 px in.
            g.drawImage(bgImgs[15], u5 - 92, y, (Graphics.LEFT | Graphics.TOP));
        }
        i = 92;
        j = 29;
        y = height - 20;
        u5 = layer_x5[2] - dis;
        layer_x5[2] = u5 < -i ? layer_x5[2] + (width << 1) : layer_x5[2];
        if (u5 >= -i && u5 <= width) {
            g.setClip(u5, y, i, j);
            g.drawImage(bgImgs[15], u5, y, (Graphics.LEFT | Graphics.TOP));
        }

    }

    // picks a random enemy type using the current level's weight table
    int random_enemy_type() {
        // rt is uniform over 0 to 99 and is matched against the running totals of the level's
        // weights. For level 0 that gives 0–49 cat, 50–79 ghost, no wolf (weight 0), 80–89 marked
        // cat, 90–94 silver and 95–99 ingot. -1 comes back only when a row sums to less than 100.
        int rt = Math.abs(rand.nextInt() % 100);
        if (rt >= 0 && rt < weights[level][0]) {

            return 0;
        } else if (rt >= weights[level][0] && rt < weights[level][0] + weights[level][1]) {

            return 1;
        } else if (rt >= weights[level][0] + weights[level][1] && rt < weights[level][0] + weights[level][1] + weights[level][2]) {

            return 2;
        } else if (rt >= weights[level][0] + weights[level][1] + weights[level][2] && rt < weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3]) {

            return 3;
        } else if (rt >= weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3] && rt < weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3] + weights[level][4]) {

            return 4;
        } else if (rt >= weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3] + weights[level][4] && rt < weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3] + weights[level][4] + weights[level][5]) {

            return 5;
        } else if (rt >= weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3] + weights[level][4] + weights[level][5] && rt < weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3] + weights[level][4] + weights[level][5] + weights[level][6]) {

            return 6;
        } else if (rt >= weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3] + weights[level][4] + weights[level][5] + weights[level][6] && rt < weights[level][0] + weights[level][1] + weights[level][2] + weights[level][3] + weights[level][4] + weights[level][5] + weights[level][6] + weights[level][7]) {

            return 7;
        }

        return -1;
    }

    /**
     * Places the four lowerRow slots ahead of the screen, each after the last. A gap is width/2
     * plus a random 0 to width/4 - 1, so with width 240 each gap is 120 to 179 px. Slot 3 is
     * closest. Types stay -2 until the first run_fly().
     */
    void init_run_fly() {
        nextSpawnX[0] = width;

        for (int i = 3; i >= 0; i--) {
            nextSpawnX[0] += (width >> 1) + Math.abs(rand.nextInt() % (width >> 2));
            lowerRow[i][0] = nextSpawnX[0];
            lowerRow[i][1] = 240;
            lowerRow[i][2] = -2;
            lowerRow[i][3] = 0;
            lowerRow[i][4] = 0;
        }
    }

    /**
     * Places the four upperRow slots at row 192 in the same way, using nextSpawnX[1].
     */
    void init_run_shot() {
        nextSpawnX[1] = width;

        for (int i = 3; i >= 0; i--) {
            nextSpawnX[1] += (width >> 1) + Math.abs(rand.nextInt() % (width >> 2));
            upperRow[i][0] = nextSpawnX[1];
            upperRow[i][1] = 192;
            upperRow[i][2] = -2;
            upperRow[i][3] = 0;
            upperRow[i][4] = 0;
        }
    }

    /**
     * Updates lowerRow slots once per step. It assigns pending types, recycles slots that have
     * scrolled off, and counts down hit animations.
     */
    void run_fly() {
        for (int i = 3; i >= 0; i--) {
            // Type -2 means the slot is waiting for a type. If random_enemy_type() returns -1, the slot
            // stays -2 and tries again next frame. Setting state 0 brings a slot back from state
            // 2.
            if (lowerRow[i][2] == -2) {
                int type = random_enemy_type();
                if (type != -1) {
                    lowerRow[i][2] = type;
                }
                lowerRow[i][3] = 0;
            } else {
                // respawn further right once it has scrolled off the left edge
                if (lowerRow[i][0] - scene_screen_left < -40) {
                    // The next gap is width/3 with chance 1 in 5, a full width with chance 1 in 5,
                    // and width/2 otherwise. The slot goes back to type -2, so it gets a fresh
                    // type next step.
                    switch (Math.abs(rand.nextInt() % 5)) {
                        case 0:
                            nextSpawnX[0] += width / 3;
                            break;
                        case 1:
                            nextSpawnX[0] += width;
                            break;
                        default:
                            nextSpawnX[0] += width >> 1;
                            break;
                    }
                    lowerRow[i][0] = nextSpawnX[0];
                    lowerRow[i][2] = -2;
                }
                // The countdown drops only from 0 upward. Going from 12 below 0 takes 13 steps,
                // and the slot then becomes spent, which is neither drawn nor hit-tested, until it
                // scrolls off and is recycled.
                if (lowerRow[i][3] == 1 && lowerRow[i][4] >= 0 && --lowerRow[i][4] < 0) {
                    lowerRow[i][4] = 0;
                    lowerRow[i][3] = 2;
                }
            }
        }
    }

    /**
     * Updates upperRow slots with the same rules as run_fly(), using nextSpawnX[1].
     */
    void run_shot() {
        for (int i = 3; i >= 0; i--) {
            if (upperRow[i][2] == -2) {
                int type = random_enemy_type();
                if (type != -1) {
                    upperRow[i][2] = type;
                }
                upperRow[i][3] = 0;
            } else {
                if (upperRow[i][0] - scene_screen_left < -40) {
                    switch (Math.abs(rand.nextInt() % 5)) {
                        case 0:
                            nextSpawnX[1] += width / 3;
                            break;
                        case 1:
                            nextSpawnX[1] += width;
                            break;
                        default:
                            nextSpawnX[1] += width >> 1;
                            break;
                    }
                    upperRow[i][0] = nextSpawnX[1];
                    upperRow[i][2] = -2;
                }
                if (upperRow[i][3] == 1 && upperRow[i][4] >= 0 && --upperRow[i][4] < 0) {
                    upperRow[i][4] = 0;
                    upperRow[i][3] = 2;
                }
            }
        }
    }

    /**
     * Draws lowerRow slots in screen space. Living slots are drawn only between -35 and width. Hit
     * slots are drawn wherever they are, and spent slots are not drawn.
     */
    void shape_fly_down(Graphics g) {
        int p1_x = 0;
        int p1_y = 0;
        int speed = 35;
        int pv = -1;
        for (int i = 3; i >= 0; i--) {
            p1_x = lowerRow[i][0] - scene_screen_left;
            p1_y = lowerRow[i][1];
            pv = lowerRow[i][2];
            if (lowerRow[i][3] == 0) {
                if (p1_x > -speed && p1_x < width) {
                    switch (pv) {
                        case TYPE_CAT:
                        case TYPE_MARKED_CAT:
                            shape_walk_cat(g, p1_x, p1_y, 6, 3);
                            break;
                        case TYPE_GHOST:
                        case TYPE_MARKED_GHOST:
                            shape_walk_ghost(g, p1_x, p1_y, 4, 3);
                            break;
                        case TYPE_WOLF:
                        case TYPE_MARKED_WOLF:
                            shape_walk_wolf(g, p1_x, p1_y, 1, 2);
                            break;
                        case TYPE_SILVER:
                            silver(g, p1_x, p1_y);
                            break;
                        case TYPE_INGOT:
                            ingot(g, p1_x, p1_y);
                            break;
                    }
                    // Marked types add the scene[3] marker at their own offset. The cat shows the
                    // strip from 0 px, the ghost from 15 px and the wolf from 30 px.
                    if (pv == TYPE_MARKED_CAT) {
                        g.setClip(p1_x + 4, p1_y + 9, 15, 12);
                        g.drawImage(scene[3], p1_x + 4, p1_y + 9, (Graphics.LEFT | Graphics.TOP));
                    } else if (pv == TYPE_MARKED_GHOST) {
                        g.setClip(p1_x + 3, p1_y + 13, 15, 12);
                        g.drawImage(scene[3], p1_x + 3 - 12 - 3, p1_y + 13, (Graphics.LEFT | Graphics.TOP));
                    } else if (pv == TYPE_MARKED_WOLF) {
                        g.setClip(p1_x + 3, p1_y + 16, 9, 12);
                        g.drawImage(scene[3], p1_x + 3 - 30, p1_y + 16, (Graphics.LEFT | Graphics.TOP));
                    }
                }
            } else if (lowerRow[i][3] == 1) {
                // Hit countdown in lowerRow[i][4] starts at 12 and drops by one per update. At 12
                // and 11 the burst (scene[4]) is drawn over the standing pose. At 10 the recoil
                // pose is drawn. At 9 to 4, 2 and 0 the retreat pose is drawn. At 3 and 1 nothing
                // is drawn.
                if (lowerRow[i][4] != 8 + 4 && lowerRow[i][4] != 8 + 3) {
                    // At 10, the recoil pose: each walk sprite's second layer is shifted by the
                    // given offsets, silver and ingot show their second cell, and marked types get
                    // the scene[5] badge above.
                    if (lowerRow[i][4] == 8 + 2) {

                        switch (pv) {
                            case TYPE_CAT:
                            case TYPE_MARKED_CAT:
                                shape_walk_cat(g, p1_x + 3, p1_y, 9, 2);
                                break;
                            case TYPE_GHOST:
                            case TYPE_MARKED_GHOST:
                                shape_walk_ghost(g, p1_x + 3, p1_y, 5, 1);
                                break;
                            case TYPE_WOLF:
                            case TYPE_MARKED_WOLF:
                                shape_walk_wolf(g, p1_x + 3, p1_y, 4, 1);
                                break;
                            case TYPE_SILVER:
                                g.setClip(p1_x, p1_y - 5, 34, 36);
                                g.drawImage(firedmissile[0], p1_x - 30, p1_y - 5, (Graphics.LEFT | Graphics.TOP));
                                break;
                            case TYPE_INGOT:
                                g.setClip(p1_x, p1_y + 2, 29, 29);
                                g.drawImage(firedmissile[1], p1_x - 29, p1_y + 2, (Graphics.LEFT | Graphics.TOP));
                                break;
                        }
                        switch (pv) {

                            case TYPE_MARKED_CAT:
                                g.setClip(p1_x - 6, p1_y - 30, 28, 37);
                                g.drawImage(scene[5], p1_x - 6, p1_y - 30, (Graphics.LEFT | Graphics.TOP));
                                break;
                            case TYPE_MARKED_GHOST:
                                g.setClip(p1_x - 5, p1_y - 20, 28, 37);
                                g.drawImage(scene[5], p1_x - 5, p1_y - 20, (Graphics.LEFT | Graphics.TOP));
                                break;
                            case TYPE_MARKED_WOLF:
                                g.setClip(p1_x - 4, p1_y - 15, 28, 37);
                                g.drawImage(scene[5], p1_x - 4, p1_y - 15, (Graphics.LEFT | Graphics.TOP));
                                break;
                        }

                    } else if (lowerRow[i][4] == 8 + 2 - 1 || lowerRow[i][4] == 8 + 2 - 2 || lowerRow[i][4] == 8
                            + 2 - 3 || lowerRow[i][4] == 8 + 2 - 4 || lowerRow[i][4] == 8 + 2 - 5 || lowerRow[i][4] == 8
                            + 2 - 6 || lowerRow[i][4] == 8 + 2 - 8 || lowerRow[i][4] == 8 + 2 - 10) {
                        switch (pv) {
                            case TYPE_CAT:
                            case TYPE_MARKED_CAT:
                                shape_walk_cat(g, p1_x + 6, p1_y, 8 * 3 / 2, -1);
                                break;
                            case TYPE_GHOST:
                            case TYPE_MARKED_GHOST:
                                shape_walk_ghost(g, p1_x + 6, p1_y, 10, -1);
                                break;
                            case TYPE_WOLF:
                            case TYPE_MARKED_WOLF:
                                shape_walk_wolf(g, p1_x + 6, p1_y, 8, -1);
                                break;
                            case TYPE_SILVER:
                                if (lowerRow[i][4] == 8 + 2 - 1 || lowerRow[i][4] == 8 + 2 - 2) {
                                    g.setClip(p1_x, p1_y, 9 * 7, 36);
                                    g.drawImage(firedmissile[0], p1_x - 26 * 3, p1_y, (Graphics.LEFT | Graphics.TOP));

                                }

                                // Painting also shortens the pickup animations. Type 6 drops its
                                // countdown to 0 at 8, and type 7 (below) at 5, so the next
                                // run_fly ends the animation.
                                if (lowerRow[i][4] == 8 + 2 - 2) {
                                    lowerRow[i][4] = 0;
                                }
                                break;
                            case TYPE_INGOT:
                                if (lowerRow[i][4] == 8 + 2 - 1 || lowerRow[i][4] == 8 + 2 - 2) {
                                    g.setClip(p1_x, p1_y + 2, 29, 29);
                                    g.drawImage(firedmissile[1], p1_x - 29 * 2, p1_y + 2, (Graphics.LEFT | Graphics.TOP));

                                } else if (lowerRow[i][4] == 8 + 2 - 3 || lowerRow[i][4] == 8 + 2
                                        - 4 || lowerRow[i][4] == 8 + 2 - 5) {
                                    g.setClip(p1_x, p1_y + 2, 9 * 5, 29);
                                    g.drawImage(firedmissile[1], p1_x - 95, p1_y + 2, (Graphics.LEFT | Graphics.TOP));

                                }

                                if (lowerRow[i][4] == 8 + 2 - 5) {
                                    lowerRow[i][4] = 0;
                                }

                                break;
                        }

                        // From 9 down to 4 the badge rises 4 px per step. tt = 5 - (count - 4), so
                        // count 9 gives 0 px and count 4 gives 20 px, starting 5 px above its
                        // recoil position. At count 6 the cat badge sits at y - 47.
                        if (lowerRow[i][4] <= 8 + 2 - 1 && lowerRow[i][4] >= 8 + 2 - 6) {
                            int tt = 5 - (lowerRow[i][4] - 4);
                            int offsetY = tt * 4;

                            switch (pv) {

                                case TYPE_MARKED_CAT:
                                    g.setClip(p1_x - 6, p1_y - 35 - offsetY, 28, 37);
                                    g.drawImage(scene[5], p1_x - 6, p1_y - 35 - offsetY, (Graphics.LEFT | Graphics.TOP));
                                    break;
                                case TYPE_MARKED_GHOST:
                                    g.setClip(p1_x - 5, p1_y - 25 - offsetY, 28, 37);
                                    g.drawImage(scene[5], p1_x - 5, p1_y - 25 - offsetY, (Graphics.LEFT | Graphics.TOP));
                                    break;
                                case TYPE_MARKED_WOLF:
                                    g.setClip(p1_x - 4, p1_y - 20 - offsetY, 28, 37);
                                    g.drawImage(scene[5], p1_x - 4, p1_y - 20 - offsetY, (Graphics.LEFT | Graphics.TOP));
                                    break;

                            }
                        }

                    }

                } else {

                    // The burst clip is 60 × 63 (84 / 4 × 3), moved up and left of the sprite by a
                    // per-type amount.
                    switch (pv) {
                        case TYPE_CAT:
                        case TYPE_MARKED_CAT:

                            shape_walk_cat(g, p1_x, p1_y, 6, 3);

                            p1_x -= 20;
                            p1_y -= 24;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;
                        case TYPE_GHOST:
                        case TYPE_MARKED_GHOST:

                            shape_walk_ghost(g, p1_x, p1_y, 4, 3);

                            p1_x -= 20;
                            p1_y -= 22;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;
                        case TYPE_WOLF:
                        case TYPE_MARKED_WOLF:

                            shape_walk_wolf(g, p1_x, p1_y, 1, 2);

                            p1_x -= 10 + 0;
                            p1_y -= 13 + 3;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;
                        case TYPE_SILVER:
                            g.setClip(p1_x, p1_y - 5, 34, 36);
                            g.drawImage(firedmissile[0], p1_x - 30, p1_y - 5, (Graphics.LEFT | Graphics.TOP));

                            p1_x -= 15;
                            p1_y -= 13 + 3;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;
                        case TYPE_INGOT:
                            g.setClip(p1_x, p1_y + 2, 29, 29);
                            g.drawImage(firedmissile[1], p1_x - 29, p1_y + 2, (Graphics.LEFT | Graphics.TOP));

                            p1_x -= 15;
                            p1_y -= 13 + 3;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;

                    }

                    // p1_x and p1_y were shifted for the burst, so each marked case adds the same
                    // amount back to put the badge where the recoil frame draws it.
                    switch (pv) {

                        case TYPE_MARKED_CAT:
                            p1_x += 20;
                            p1_y += 24;
                            g.setClip(p1_x - 6, p1_y - 30, 28, 37);
                            g.drawImage(scene[5], p1_x - 6, p1_y - 30, (Graphics.LEFT | Graphics.TOP));
                            break;
                        case TYPE_MARKED_GHOST:
                            p1_x += 20;
                            p1_y += 22;
                            g.setClip(p1_x - 5, p1_y - 20, 28, 37);
                            g.drawImage(scene[5], p1_x - 5, p1_y - 20, (Graphics.LEFT | Graphics.TOP));
                            break;
                        case TYPE_MARKED_WOLF:
                            p1_x += 10 + 0;
                            p1_y += 13 + 3;
                            g.setClip(p1_x - 4, p1_y - 15, 28, 37);
                            g.drawImage(scene[5], p1_x - 4, p1_y - 15, (Graphics.LEFT | Graphics.TOP));
                            break;

                    }

                }

            }

        }

    }

    /**
     * Draws upperRow slots with the same rules as shape_fly_down(). draw() paints this row before
     * the hero, so the hero covers the upper row.
     */
    void shape_run_shot(Graphics g) {
        int p1_x = 0;
        int p1_y = 0;
        int speed = 35;
        int pv = -1;

        for (int i = 3; i >= 0; i--) {
            p1_x = upperRow[i][0] - scene_screen_left;
            p1_y = upperRow[i][1];
            pv = upperRow[i][2];
            if (upperRow[i][3] == 0) {

                if (p1_x > -speed && p1_x < width) {
                    switch (pv) {
                        case TYPE_CAT:
                        case TYPE_MARKED_CAT:
                            shape_walk_cat(g, p1_x, p1_y, 6, 3);
                            break;
                        case TYPE_GHOST:
                        case TYPE_MARKED_GHOST:
                            shape_walk_ghost(g, p1_x, p1_y, 4, 3);
                            break;
                        case TYPE_WOLF:
                        case TYPE_MARKED_WOLF:
                            shape_walk_wolf(g, p1_x, p1_y, 1, 2);
                            break;
                        case TYPE_SILVER:
                            silver(g, p1_x, p1_y);
                            break;
                        case TYPE_INGOT:
                            ingot(g, p1_x, p1_y);
                            break;
                    }
                    if (pv == TYPE_MARKED_CAT) {
                        g.setClip(p1_x + 4, p1_y + 9, 15, 12);
                        g.drawImage(scene[3], p1_x + 4, p1_y + 9, (Graphics.LEFT | Graphics.TOP));
                    } else if (pv == TYPE_MARKED_GHOST) {
                        g.setClip(p1_x + 3, p1_y + 13, 15, 12);
                        g.drawImage(scene[3], p1_x + 3 - 12 - 3, p1_y + 13, (Graphics.LEFT | Graphics.TOP));
                    } else if (pv == TYPE_MARKED_WOLF) {
                        g.setClip(p1_x + 3, p1_y + 16, 9, 12);
                        g.drawImage(scene[3], p1_x + 3 - 30, p1_y + 16, (Graphics.LEFT | Graphics.TOP));
                    }
                }
            } else if (upperRow[i][3] == 1) {

                if (upperRow[i][4] != 8 + 4 && upperRow[i][4] != 8 + 3) {
                    if (upperRow[i][4] == 8 + 2) {

                        switch (pv) {
                            case TYPE_CAT:
                            case TYPE_MARKED_CAT:
                                shape_walk_cat(g, p1_x + 3, p1_y, 9, 2);
                                break;
                            case TYPE_GHOST:
                            case TYPE_MARKED_GHOST:
                                shape_walk_ghost(g, p1_x + 3, p1_y, 5, 1);
                                break;
                            case TYPE_WOLF:
                            case TYPE_MARKED_WOLF:
                                shape_walk_wolf(g, p1_x + 3, p1_y, 4, 1);
                                break;
                            case TYPE_SILVER:
                                g.setClip(p1_x, p1_y - 5, 34, 36);
                                g.drawImage(firedmissile[0], p1_x - 30, p1_y - 5, (Graphics.LEFT | Graphics.TOP));
                                break;
                            case TYPE_INGOT:
                                g.setClip(p1_x, p1_y + 2, 29, 29);
                                g.drawImage(firedmissile[1], p1_x - 29, p1_y + 2, (Graphics.LEFT | Graphics.TOP));
                                break;
                        }
                        switch (pv) {

                            case TYPE_MARKED_CAT:
                                g.setClip(p1_x - 6, p1_y - 30, 28, 37);
                                g.drawImage(scene[5], p1_x - 6, p1_y - 30, (Graphics.LEFT | Graphics.TOP));
                                break;
                            case TYPE_MARKED_GHOST:
                                g.setClip(p1_x - 5, p1_y - 20, 28, 37);
                                g.drawImage(scene[5], p1_x - 5, p1_y - 20, (Graphics.LEFT | Graphics.TOP));
                                break;
                            case TYPE_MARKED_WOLF:
                                g.setClip(p1_x - 4, p1_y - 15, 28, 37);
                                g.drawImage(scene[5], p1_x - 4, p1_y - 15, (Graphics.LEFT | Graphics.TOP));
                                break;
                        }

                    } else if (upperRow[i][4] == 8 + 2 - 1 || upperRow[i][4] == 8 + 2 - 2 || upperRow[i][4] == 8
                            + 2 - 3 || upperRow[i][4] == 8 + 2 - 4 || upperRow[i][4] == 8 + 2 - 5 || upperRow[i][4] == 8
                            + 2 - 6 || upperRow[i][4] == 8 + 2 - 8 || upperRow[i][4] == 8 + 2 - 10) {
                        switch (pv) {
                            case TYPE_CAT:
                            case TYPE_MARKED_CAT:
                                shape_walk_cat(g, p1_x + 6, p1_y, 8 * 3 / 2, -1);
                                break;
                            case TYPE_GHOST:
                            case TYPE_MARKED_GHOST:
                                shape_walk_ghost(g, p1_x + 6, p1_y, 10, -1);
                                break;
                            case TYPE_WOLF:
                            case TYPE_MARKED_WOLF:
                                shape_walk_wolf(g, p1_x + 6, p1_y, 8, -1);
                                break;
                            case TYPE_SILVER:
                                if (upperRow[i][4] == 8 + 2 - 1 || upperRow[i][4] == 8 + 2 - 2) {
                                    g.setClip(p1_x, p1_y, 9 * 7, 36);
                                    g.drawImage(firedmissile[0], p1_x - 26 * 3, p1_y, (Graphics.LEFT | Graphics.TOP));

                                }

                                if (upperRow[i][4] == 8 + 2 - 2) {
                                    upperRow[i][4] = 0;
                                }
                                break;
                            case TYPE_INGOT:
                                if (upperRow[i][4] == 8 + 2 - 1 || upperRow[i][4] == 8 + 2 - 2) {
                                    g.setClip(p1_x, p1_y + 2, 29, 29);
                                    g.drawImage(firedmissile[1], p1_x - 29 * 2, p1_y + 2, (Graphics.LEFT | Graphics.TOP));

                                } else if (upperRow[i][4] == 8 + 2 - 3 || upperRow[i][4] == 8 + 2
                                        - 4 || upperRow[i][4] == 8 + 2 - 5) {
                                    g.setClip(p1_x, p1_y + 2, 9 * 5, 29);
                                    g.drawImage(firedmissile[1], p1_x - 95, p1_y + 2, (Graphics.LEFT | Graphics.TOP));

                                }

                                if (upperRow[i][4] == 8 + 2 - 5) {
                                    upperRow[i][4] = 0;
                                }

                                break;
                        }

                        if (upperRow[i][4] <= 8 + 2 - 1 && upperRow[i][4] >= 8 + 2 - 6) {
                            int tt = 5 - (upperRow[i][4] - 4);
                            int offsetY = tt * 4;

                            switch (pv) {

                                case TYPE_MARKED_CAT:
                                    g.setClip(p1_x - 6, p1_y - 35 - offsetY, 28, 37);
                                    g.drawImage(scene[5], p1_x - 6, p1_y - 35 - offsetY, (Graphics.LEFT | Graphics.TOP));
                                    break;
                                case TYPE_MARKED_GHOST:
                                    g.setClip(p1_x - 5, p1_y - 25 - offsetY, 28, 37);
                                    g.drawImage(scene[5], p1_x - 5, p1_y - 25 - offsetY, (Graphics.LEFT | Graphics.TOP));
                                    break;
                                case TYPE_MARKED_WOLF:
                                    g.setClip(p1_x - 4, p1_y - 20 - offsetY, 28, 37);
                                    g.drawImage(scene[5], p1_x - 4, p1_y - 20 - offsetY, (Graphics.LEFT | Graphics.TOP));
                                    break;

                            }
                        }

                    }

                } else {

                    switch (pv) {
                        case TYPE_CAT:
                        case TYPE_MARKED_CAT:

                            shape_walk_cat(g, p1_x, p1_y, 6, 3);

                            p1_x -= 20;
                            p1_y -= 24;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;
                        case TYPE_GHOST:
                        case TYPE_MARKED_GHOST:

                            shape_walk_ghost(g, p1_x, p1_y, 4, 3);

                            p1_x -= 20;
                            p1_y -= 22;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;
                        case TYPE_WOLF:
                        case TYPE_MARKED_WOLF:

                            shape_walk_wolf(g, p1_x, p1_y, 1, 2);

                            p1_x -= 10 + 0;
                            p1_y -= 13 + 3;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;
                        case TYPE_SILVER:
                            g.setClip(p1_x, p1_y - 5, 34, 36);
                            g.drawImage(firedmissile[0], p1_x - 30, p1_y - 5, (Graphics.LEFT | Graphics.TOP));

                            p1_x -= 15;
                            p1_y -= 13 + 3;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;
                        case TYPE_INGOT:
                            g.setClip(p1_x, p1_y + 2, 29, 29);
                            g.drawImage(firedmissile[1], p1_x - 29, p1_y + 2, (Graphics.LEFT | Graphics.TOP));

                            p1_x -= 15;
                            p1_y -= 13 + 3;

                            g.setClip(p1_x, p1_y, 60, 84 / 4 * 3);
                            g.drawImage(scene[4], p1_x, p1_y, (Graphics.LEFT | Graphics.TOP));

                            break;

                    }

                    switch (pv) {

                        case TYPE_MARKED_CAT:
                            p1_x += 20;
                            p1_y += 24;
                            g.setClip(p1_x - 6, p1_y - 30, 28, 37);
                            g.drawImage(scene[5], p1_x - 6, p1_y - 30, (Graphics.LEFT | Graphics.TOP));
                            break;
                        case TYPE_MARKED_GHOST:
                            p1_x += 20;
                            p1_y += 22;
                            g.setClip(p1_x - 5, p1_y - 20, 28, 37);
                            g.drawImage(scene[5], p1_x - 5, p1_y - 20, (Graphics.LEFT | Graphics.TOP));
                            break;
                        case TYPE_MARKED_WOLF:
                            p1_x += 10 + 0;
                            p1_y += 13 + 3;
                            g.setClip(p1_x - 4, p1_y - 15, 28, 37);
                            g.drawImage(scene[5], p1_x - 4, p1_y - 15, (Graphics.LEFT | Graphics.TOP));
                            break;

                    }

                }

            }

        }

    }

    /**
     * Draws a cat as two 28 × 30 cells of scene[0]. The second cell goes at (x, y), and the first
     * is offset by (-o_x, -o_y), so the offsets set the pose. A negative o_y moves it down.
     */
    void shape_walk_cat(Graphics g, int x, int y, int o_x, int o_y) {
        int w = 28;
        int h = 30;
        g.setClip(x, y, w, h);
        g.drawImage(scene[0], x - w, y, (Graphics.LEFT | Graphics.TOP));

        x = x - o_x;
        y = y - o_y;
        g.setClip(x, y, w, h);
        g.drawImage(scene[0], x, y, (Graphics.LEFT | Graphics.TOP));

    }

    /**
     * Ghost version, 23 × 24 cells of scene[1], lowered 6 px to sit on the row.
     */
    void shape_walk_ghost(Graphics g, int x, int y, int o_x, int o_y) {
        int w = 23, h = 24;
        y += 6;
        g.setClip(x, y, w, h);
        g.drawImage(scene[1], x - w, y, (Graphics.LEFT | Graphics.TOP));

        x = x - o_x;
        y = y - o_y;
        g.setClip(x, y, w, h);
        g.drawImage(scene[1], x, y, (Graphics.LEFT | Graphics.TOP));

    }

    /**
     * Wolf version, 16 × 17 cells of scene[2], lowered 13 px to sit on the row.
     */
    void shape_walk_wolf(Graphics g, int x, int y, int o_x, int o_y) {
        int w = 16, h = 17;
        y += 13;
        g.setClip(x, y, w, h);
        g.drawImage(scene[2], x - w, y, (Graphics.LEFT | Graphics.TOP));

        x = x - o_x;
        y = y - o_y;
        g.setClip(x, y, w, h);
        g.drawImage(scene[2], x, y, (Graphics.LEFT | Graphics.TOP));

    }

    /**
     * Standing frame of silver: the first 26 px cell of firedmissile[0], 5 px above row y.
     */
    void silver(Graphics g, int x, int y) {
        g.setClip(x, y - 5, 26, 36);
        g.drawImage(firedmissile[0], x, y - 5, (Graphics.LEFT | Graphics.TOP));
    }

    /**
     * Standing frame of ingot: the first 29 px cell of firedmissile[1], 2 px below row y.
     */
    void ingot(Graphics g, int x, int y) {
        g.setClip(x, y + 2, 29, 29);
        g.drawImage(firedmissile[1], x, y + 2, (Graphics.LEFT | Graphics.TOP));
    }

    // checks the active attack box against the enemies of its row; returns the hit type or -1
    int find_attack_hit() {
        int w = 0;
        int h = 0;
        int py = 0;
        // attackActive[0] is the lower attack (sequence 3). It tests only lowerRow.
        // attackActive[1] is the upper attack (sequence 2) and tests only upperRow. At most
        // one enemy is hit per frame.
        if (attackActive[0] == 1) {
            int hitW = 12;
            int hitH = 13;
            for (int i = 3; i >= 0; i--) {
                if (lowerRow[i][3] == 0) {
                    int type = lowerRow[i][2];
                    // Hurt boxes have per-type sizes and vertical offsets from the row y, while x
                    // is used as it is. Take the start y of 260 and a cat in the lower row: 237 to
                    // 267 overlaps the attack's 260 to 273. In the upper row, 189 to 219 overlaps
                    // 199 to 221.
                    if (type == 0 || type == 3) {
                        w = 30;
                        h = 30;
                        py = lowerRow[i][1] - 3;
                    } else if (type == 1 || type == 4) {
                        w = 24;
                        h = 24;
                        py = lowerRow[i][1] + 3;
                    } else if (type == 2 || type == 5) {
                        w = 14;
                        h = 14;
                        py = lowerRow[i][1] + 11;
                    } else if (type == 6) {
                        w = 26;
                        h = 36;
                        py = lowerRow[i][1] - 5;
                    } else if (type == 7) {
                        w = 29;
                        h = 29;
                        py = lowerRow[i][1] + 2;
                    }
                    // Enemy x is in world space and is compared with the player's world x (the 8.8
                    // value shifted down). The attack box is 12x13 at 42 px right of the player.
                    // The upper box below is 10x22, 48 px right and 61 px up.
                    if (boxes_overlap(lowerRow[i][0], py, w, h, (player[0] >> 8) + 42, player[1] >> 8, hitW, hitH)) {

                        // A hit starts the 12-step hit animation and fills popup row i. Slot i of
                        // either row writes the same popup row, so lower slot 2 and upper slot 2
                        // share score[2].
                        lowerRow[i][3] = 1;
                        lowerRow[i][4] = 8 + 4;
                        try {
                            score[i][0] = lowerRow[i][0];
                            score[i][1] = lowerRow[i][1];
                            score[i][2] = enemyScores[lowerRow[i][2]];
                            score[i][3] = 1;
                        } catch (Exception e) {
                            System.out.println("engine num fly error " + e);

                        }
                        return lowerRow[i][2];
                    }
                }
            }
        } else if (attackActive[1] == 1) {
            int hitW = 10;
            int hitH = 22;
            for (int i = 3; i >= 0; i--) {
                if (upperRow[i][3] == 0) {
                    int type = upperRow[i][2];
                    if (type == 0 || type == 3) {
                        w = 30;
                        h = 30;
                        py = upperRow[i][1] - 3;
                    } else if (type == 1 || type == 4) {
                        w = 24;
                        h = 24;
                        py = upperRow[i][1] + 3;
                    } else if (type == 2 || type == 5) {
                        w = 14;
                        h = 14;
                        py = upperRow[i][1] + 11;
                    } else if (type == 6) {
                        w = 26;
                        h = 36;
                        py = upperRow[i][1] - 5;
                    } else if (type == 7) {
                        w = 29;
                        h = 29;
                        py = upperRow[i][1] + 2;
                    }
                    if (boxes_overlap(upperRow[i][0], py, w, h, (player[0] >> 8) + 48, (player[1] >> 8) - 61, hitW, hitH)) {

                        upperRow[i][3] = 1;
                        upperRow[i][4] = 8 + 4;
                        try {
                            score[i][0] = upperRow[i][0];
                            score[i][1] = upperRow[i][1];
                            score[i][2] = enemyScores[upperRow[i][2]];
                            score[i][3] = 1;
                        } catch (Exception e) {
                            System.out.println("engine num fly error " + e);

                        }
                        return upperRow[i][2];
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Axis-aligned overlap test with strict bounds, so boxes that only touch do not count. A box
     * at x 100, 30 wide, misses one starting at 130.
     */
    boolean boxes_overlap(int x1, int y1, int w1, int h1, int x3, int y3, int w3, int h3) {
        if ((x1 + w1 > x3) && (x1 < x3 + w3)) {
            if ((y1 + h1 > y3) && (y1 < y3 + h3)) {
                return true;
            }
        }
        return false;
    }

    void shape_impact() {
        // find_attack_hit() returns the type hit, or -1. score_num is the stage score checked
        // against the level target. score_score is the running total shown in the HUD. Both are
        // clamped at 0, and life at 0.
        int i = find_attack_hit();
        if (i != -1) {

            score_num += enemyScores[i];
            score_score += enemyScores[i];
            if (enemyDamages[i] > 0) {
                life -= enemyDamages[i];
            }
            if (life <= 0) {
                life = 0;

            }
            if (score_num < 0) {
                score_num = 0;
            }
            if (score_score < 0) {
                score_score = 0;
            }
            switch (i) {

                // Silver raises cruise speed by half (6 becomes 9) only when no boost is running,
                // so a second pickup restarts the 170-frame timer without raising speed again. It
                // also cancels any slow-down in progress.
                case TYPE_SILVER:
                    if (powerUp[0] <= 0) {
                        stageState[0] = stageState[0] + (stageState[0] >> 1);
                    }
                    powerUp[0] = 170;
                    powerUp[1] = 0;

                    break;
                case TYPE_INGOT:
                    // Each unit of stageState[1] lasts 17 frames, so +5 adds 85 frames. fever starts
                    // the 21-frame burst drawn in eff().
                    stageState[1] += 5;

                    fever[0] = 1;
                    fever[1] = 0;
                    break;
            }
        }
    }

    /**
     * Needs hero from load step 1. Sequence 0 is the pose held until the start key switches to
     * sequence 1.
     */
    void create_model() {

        heroSprite = new AnimationPlayer(hero, "guanyu/guan", (byte) -1);
        heroSprite.setSequence(0, 0);
    }

    /**
     * Attack sequences 2 and 3 open their hit flag at frame 1 or 2. The flag stays set until the
     * sequence finishes, then canAttack is set again, the run sequence resumes. The checks read the
     * frame shown before heroSprite.update() moves on.
     */
    void update_actor_player() {

        if (heroSprite == null) {
            return;
        }
        switch (heroSprite.sequence) {

            case 2:

                if (heroSprite.frameIndex == 1 || heroSprite.frameIndex == 2) {
                    attackActive[1] = 1;
                }
                if (heroSprite.finished) {
                    canAttack = true;
                    attackActive[1] = 0;
                    heroSprite.setSequence(1, 0);

                }

                break;
            case 3:

                if (heroSprite.frameIndex == 1 || heroSprite.frameIndex == 2) {
                    attackActive[0] = 1;
                }
                if (heroSprite.finished) {

                    canAttack = true;
                    attackActive[0] = 0;
                    heroSprite.setSequence(1, 0);

                }

                break;
        }
        // The frame advances after the checks, in both play and the ready screen.
        heroSprite.update();
    }

    void actor_player(Graphics g) {

        if (heroSprite != null) {
            // Drawn at its world x minus the camera, and its y taken from player[1] in whole
            // pixels.
            heroSprite.paint(g, (player[0] >> 8) - scene_screen_left, player[1] >> 8, false, false);
        }
    }

    // loads one group of images per loading step
    void load_img() {
        // A failing createImage drops into the outer catch and skips the rest of that group,
        // leaving those slots null. A later load pass fills only null slots. Images are numbered
        // in order: bgImgs 1–18, hud 19–23, scene 24–29, firedmissile 30–31, popwindow 32–37,
        // explosion 38–39 and txtImg 40–42.
        try {
            switch (MainCanvas.loadProgress) {

                case 1:
                    if (bgImg == null) {
                        bgImg = Image.createImage("/grid.png");
                    }

                    if (hero == null) {
                        hero = Image.createImage("/guanyu/0.png");
                    }

                    if (bg == null) {

                        bg = Image.createImage("/hiscorebg.png");
                    }

                    break;
                case 2:
                    for (int i = bgImgs.length - 1; i >= 0; i--) {
                        if (bgImgs[i] == null) {

                            bgImgs[i] = Image.createImage("/guanyu/" + (i + 1) + ".png");
                        }
                    }

                    break;
                case 3:
                    for (int i = hud.length - 1; i >= 0; i--) {
                        if (hud[i] == null) {

                            hud[i] = Image.createImage("/guanyu/" + (i + 19) + ".png");
                        }
                    }
                    break;
                case 4:
                    for (int i = scene.length - 1; i >= 0; i--) {
                        if (scene[i] == null) {

                            scene[i] = Image.createImage("/guanyu/" + (i + 24) + ".png");
                        }
                    }
                    break;
                case 5:
                    for (int i = firedmissile.length - 1; i >= 0; i--) {
                        if (firedmissile[i] == null) {

                            firedmissile[i] = Image.createImage("/guanyu/" + (i + 30) + ".png");
                        }
                        if (explosion[i] == null) {

                            explosion[i] = Image.createImage("/guanyu/" + (38 + i) + ".png");
                        }
                    }
                    break;
                case 6:
                    for (int i = 5; i >= 0; i--) {
                        if (popwindow[i] == null) {

                            popwindow[i] = Image.createImage("/guanyu/" + (32 + i) + ".png");
                        }
                    }
                    break;
                case 7:
                    for (int i = 2; i >= 0; i--) {
                        if (txtImg[i] == null) {

                            txtImg[i] = Image.createImage("/guanyu/" + (40 + i) + ".png");
                        }
                    }
                    // The sprite is built last in step 7, after its image from step 1. Its own
                    // catch keeps a sprite error from showing up as an image error.
                    try {
                        create_model();
                    } catch (Exception e) {
                        System.out.println("create_player error() " + e);
                    }
                    break;

            }
        } catch (Exception e) {
            System.out.println("load_img() " + e);
        }
    }

    /**
     * Releases every image reference so the screen change in checkScreenChange() can free them.
     * scene and popwindow share one loop because both hold six, and firedmissile and explosion
     * share one because both hold two.
     */
    void unload_img() {
        if (bgImg != null) {
            bgImg = null;
        }
        if (hero != null) {
            hero = null;

        }

        if (bg != null) {
            bg = null;

        }

        for (int i = bgImgs.length - 1; i >= 0; i--) {
            if (bgImgs[i] != null) {

                bgImgs[i] = null;
            }
        }
        for (int i = hud.length - 1; i >= 0; i--) {
            if (hud[i] != null) {

                hud[i] = null;
            }
        }
        for (int i = scene.length - 1; i >= 0; i--) {
            if (scene[i] != null) {

                scene[i] = null;
            }
            if (popwindow[i] != null) {

                popwindow[i] = null;
            }
        }

        for (int i = firedmissile.length - 1; i >= 0; i--) {
            if (firedmissile[i] != null) {

                firedmissile[i] = null;
            }
            if (explosion[i] != null) {

                explosion[i] = null;
            }
        }

        for (int i = txtImg.length - 1; i >= 0; i--) {
            if (txtImg[i] != null) {

                txtImg[i] = null;
            }
        }
    }

    /**
     * Resets everything for the start of a stage: prop positions, panel slide positions, hero
     * position and speed, the level's config, timers, popups, camera, life and both enemy rows. It
     * leaves level, score_score and score_num alone, and step() or next_stage() sets those.
     */
    void init_data() {

        layer_x1[0] = -20;
        layer_x1[1] = 100;
        layer_x1[2] = 200;

        layer_x6[0] = 50;
        layer_x6[1] = 130;

        layer_x2[0] = 38;
        layer_x2[1] = 118;

        layer_x3[0] = -24;
        layer_x3[1] = 60;

        layer_x4[0] = 6;
        layer_x4[1] = 72;

        layer_x5[0] = -40;
        layer_x5[1] = 76;
        layer_x5[2] = 140;

        drawPerm[0] = width;
        drawPerm[1] = 60;

        drawPerm[2] = width;
        drawPerm[3] = 220;

        drawPerm[4] = 18 + 22;
        drawPerm[5] = 90 + 25;

        drawPerm[6] = drawPerm[4] + 100;
        drawPerm[7] = drawPerm[5] + 5;

        drawPerm[8] = 18 + 22;
        drawPerm[9] = 115 + 45;

        drawPerm[10] = drawPerm[8] + 100;
        drawPerm[11] = drawPerm[9] + 5;

        // The hero starts at (20, 260) px at 3 px per step. That is below every level's cruise
        // speed, so it speeds up over the first steps.
        player[0] = 20 << 8;

        player[1] = 260 << 8;

        player[2] = 3 << 8;
        player[3] = 0 << 8;
        for (int i = 2; i >= 0; i--) {
            stageState[i] = ARR_CFG[level][i];
        }

        for (int i = 1; i >= 0; i--) {
            powerUp[i] = 0;
            attackActive[i] = 0;
            fever[i] = 0;
        }

        // Clears popup rows 0 to 5. find_attack_hit() writes only rows 0 to 3, so every popup is
        // cleared.
        for (int i = 5; i >= 0; i--) {
            for (int j = 3; j >= 0; j--) {
                score[i][j] = 0;
            }
        }
        canAttack = true;
        delayCount = 0;
        scene_screen_left = 0;

        life = 10;

        // Re-lays both rows from the right edge of the screen, since the camera goes back to 0
        // above.
        init_run_shot();
        init_run_fly();

    }

    /**
     * Moves to the next level if there is one and rebuilds the stage for it. The hero returns to
     * its ready pose and the stage score starts again at 0, while score_score keeps adding up
     * across levels. At level 2 it returns false and changes nothing.
     */
    boolean next_stage() {

        if (level < 2) {
            level++;

            for (int i = 2; i >= 0; i--) {
                stageState[i] = ARR_CFG[level][i];
            }

            init_data();
            heroSprite.setSequence(0, 0);
            score_num = 0;
            return true;
        }
        return false;
    }
}
