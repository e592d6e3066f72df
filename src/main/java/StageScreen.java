/*
 * Runs a three-stage bouncing game screen. The hero launches from a trampoline at a power level
 * set by when the select key is held during the launch animation, flies up and falls back, and the
 * world scrolls with the height reached. step advances a state machine once per tick, handleKey
 * reacts to canvas.lastKeyCode, and draw renders the current state. draw also changes state:
 * drawBackground moves obstacles and tests collisions, drawComboBar ends the combo flash, and
 * drawSlide can end a stage. Height is fixed point with 8 fractional bits: handleHeroEvent sets
 * jumpSpeed, updateJump integrates jumpOffset, and syncHeight turns it into the pixel scroll
 * scrollY that every drawing routine adds to its base y.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//游戏中界面
public class StageScreen implements Screen {
    /**
     * Created by createHero at image step 6. Its current sequence number selects the branch in
     * handleHeroEvent, and launch sequences switch it to 10 or 11 once they finish.
     */
    AnimationPlayer heroSprite = null;//人物动画对象
    MainCanvas canvas = null;
    Random random = new Random();
    /**
     * Copied once from MainCanvas in the constructor; every layout and off-screen test below is in
     * these pixels.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Advanced by step on every tick except in stateDone. Drawing uses it for the drifting layers,
     * the 8-frame player cycle and the blinking back button; only restartLoading clears it.
     */
    private int frameCount = 0;//定时器
    /**
     * Only phase 0 has behaviour in step, draw and handleKey, and restartLoading writes 0.
     */
    private byte phase = 0;
    private final byte stateIdle = 0;
    /**
     * Has the same value 1 as stateReady; the switches in step, draw and handleKey use this name
     * for state 1, the playing state entered from stateResume.
     */
    private final byte stateRun = 1;
    /**
     * step, draw and handleKey each switch on this value. A state missing from a switch does
     * nothing there; for example stateMenu and stateHelp get no step update, so play is frozen
     * while they are shown.
     */
    private byte state = 0;
    private byte previousState = 0;
    final private byte stateOpen = 0;
    final private byte stateReady = 1;
    final private byte stateMenu = 2;
    final private byte stateHelp = 3;
    final private byte stateWait = 4;
    final private byte stateFinish = 5;
    final private byte stateResume = 6;
    final private byte stateCleanup = 7;
    final private byte stateCountdown = 8;
    final private byte stateDone = 9;
    /**
     * Set by a confirm press in handleKey and cleared at every launch. When the landing cooldown
     * runs out, updateJump keeps pendingAction only while this is still set.
     */
    boolean pendingJump = false;   //跳跃
    /**
     * True from resetStage until sequence 0 launches. While true, sequence 0 ignores the select
     * key, launches at the level startRun set, and does not update the streak.
     */
    boolean firstRun = true;		// 第一次
    /**
     * Marks that the select key was seen in the current launch window. Releasing the key then
     * keeps the level from the last held frame instead of the no-press default. It is cleared at
     * launch and on landing.
     */
    boolean inputActive = false;
    /**
     * After a launch exactly one lane flag is true, and each launch flips it. resetStage clears
     * both; collision then uses RIGHT_LANE_X, and drawBackground draws no player.
     */
    boolean inLeftLane = false;    //左
    boolean inRightLane = false;   //右
    /**
     * flags[0] marks that the bounce window has opened during this jump, and flags[1] that a
     * confirm press is accepted. resetStage starts flags[0] at 1, so no window opens before the
     * first launch clears it.
     */
    int[] flags = new int[2];      //标志位
    /**
     * When set, the next landing or cooldown end relaunches through pickLaunchSequence instead of
     * starting the slide-off.
     */
    boolean pendingAction = false;
    /**
     * targetPos is the level being chosen in the current launch window; currentPos is the level of
     * the last launch. After a launch both lie in MAX_SLOTS..MAX_SPEED (4 to 20), and jumpSpeed is
     * targetPos << 8.
     */
    int targetPos = 0;			// 目标行
    int currentPos = 0;//当前行
    /**
     * Landing grace period. It is set to 4 on a landing with no earlier press and counted down
     * once per updateJump, and a confirm press during it still relaunches. Meanwhile
     * drawBackground sinks the player 7 px per spent tick.
     */
    int cooldown = 0;  //延迟
    /**
     * Raised when cooldown reaches 0. The next updateJump call then relaunches or starts the
     * slide, and clears it.
     */
    boolean resetPending = false;   // 重置
    /**
     * Set by a confirm press made in the air. It freezes the cooldown countdown and lets landing
     * relaunch at once if pendingAction is set.
     */
    boolean stopped = false;     //停止
    /**
     * Lowest power level. It is also the base of the frame numbers in handleHeroEvent's tables,
     * where MAX_SLOTS - 4 is frame 0.
     */
    static final int MAX_SLOTS = 4;
    /**
     * Screen y of the hero's 40 x 40 box for collision and drawing. drawPlayer adds back the
     * scrollY that callers subtract, so the hero stays at this height while the world scrolls.
     */
    static final int GROUND_Y = 190;
    static final int LEFT_LANE_X = 75;
    static final int RIGHT_LANE_X = 122;
    /**
     * Rows 0-2 are the walkers and rows 3-6 the rollers drawn by drawBackground. Column 0 is 1
     * while the object is hit, and column 1 counts the draws since the hit.
     */
    int obstacleState[][] = new int[7][2]; //障碍物
    /**
     * Distance each un-hit walker or roller has travelled since its last reset. Each draw adds it
     * to, or subtracts it from, the object's base x.
     */
    int[] obstacleTimer = new int[7];
    //跳跃
    int jumpOffset = 0;
    /**
     * [0] is 1 while airborne, [1] counts ticks since launch and [2] counts ticks since the apex.
     * All three return to 0 on landing.
     */
    int jumpState[] = new int[3];  //跳跃状态
    /**
     * Launch speed in 1/256 px per tick. Gravity in updateJump is 40 in the same units, per tick
     * squared.
     */
    int jumpSpeed = 0;            //跳跃速度
    /**
     * Falling term: 40 times the ticks since the apex, updated only while below MAX_JUMP_PEAK. It
     * stops at 2080 after 52 ticks, and the fall then becomes linear.
     */
    int peakOffset = 0;            //下落偏移

    /**
     * Also the clip and frame size drawPlayer uses for each player frame.
     */
    static final int HITBOX_SIZE = 40; //人物大小的碰撞边界
    static final int MAX_JUMP_PEAK = 2048;//下落偏移上限

    /**
     * 0 at launch, 1 while rising, 2 after the apex. A hit walker is thrown up while this is 1 and
     * down otherwise.
     */
    int jumpPhase = 0;//跳跃阶段
    /**
     * Pixels the world is shifted down: jumpOffset >> 8, clamped at 0. World objects are drawn at
     * their base y plus this value, so higher jumps reveal objects with more negative base y.
     */
    int scrollY = 0;			// 滚动y
    /**
     * Highest power level. MAX_SPEED / 4 = 5 is the comboLevel at which updateJump ends the stage
     * early.
     */
    static final int MAX_SPEED = 20;//最大力度

    /**
     * Base x of the eight drifting bush layers. drawBackground subtracts a frameCount-based offset
     * and adds 1.5 screen widths whenever a layer leaves on the left.
     */
    int[] bgLayerX = new int[8]; //背景x图层
    /**
     * [0] is the cloud and [1] the flying figure; both wrap the same way as bgLayerX.
     */
    int[] cloudX = new int[2];   //云x
    /**
     * Base x of walkers 0-2 while they walk. While a walker is hit, this holds its current x and
     * is pushed sideways on each draw.
     */
    int[] obstacleY = new int[3]; //障碍物x
    /**
     * Base x of rollers 0-3, each wrapped by 2 screen widths plus its width.
     */
    int[] rollerX = new int[4];  //滚轮x
    /**
     * Counts launches in a row whose new level is not above the previous one; a higher level
     * resets it to 0. updateJump copies it into comboLevel at each apex.
     */
    int sameLevelStreak = 0;   // 连续次数
    /**
     * Number of lit cells in drawComboBar; reaching 5 ends the stage.
     */
    int comboLevel = 0;
    /**
     * Highest apex of the current stage in pixels (altitude >> 8). It is added to score when the
     * stage ends and shown by drawScore.
     */
    int maxHeight = 0;    //最高高度
    //得分和排行
    int score = 0;
    private boolean rankingsSaved = false;//已保存排行
    /**
     * Row of rankings that receives the player's score; the other rows get generated rival scores.
     */
    private int playerIndex = 1;
    /**
     * {id, score} rows. submitRanking overwrites every score and sorts the rows, so the starting
     * scores are replaced before use.
     */
    private int[][] rankings = {{0, 5000}, {1, 0}, {2, 3000}};
    /**
     * [0] is 0 before the apex and 1 after it; [1] counts bubble animation draws after the apex.
     * Both are cleared at launch.
     */
    int[] bounce = new int[2];     //数字泡泡状态
    /**
     * Vertical offset and upward speed of the number bubble once it leaves the player after the
     * apex.
     */
    int bounceOffset = 0;
    int bounceSpeed = 0;
    /**
     * y and number used by the bubble after the apex. drawPlayer writes them on every draw before
     * the apex, and updateJump sets them to 1 and 0 at the apex.
     */
    int[] bubbleOrigin = new int[2];
    //滑投
    int slideDistance = 0;
    int slideSpeed = 0;
    /**
     * Counts handleHeroEvent calls made in sequence 4 or 8. drawHero shows the small burst in
     * sequence 4 only while this is 0 to 3.
     */
    int effectFrames = 0;
    boolean sliding = false;
    //连击条闪烁
    int[] shakeState = new int[2];
    /**
     * 0, 1 or 2 during play; step and drawSlide end the game when it reaches 3.
     */
    int stageIndex = 0;
    final short[] stageOffsets = {0, 24, 45, 62, 75};
    /**
     * Ticks left in the round banner. From 36 to 19 the stage number shows, from 18 to 1 the start
     * image, and at 0 step moves on to stateResume.
     */
    int countdownTicks = 36;
    /**
     * Ticks left in stateDone, starting at 20. drawPlayer shows hitImages[0] for 20-17 and
     * hitImages[1] for 16-13.
     */
    int messageTicks = 0;
    //游戏所需图片----------------------
    Image gridImage = null;  //网格背景图------------------------------------
    Image heroImage = null;  //人物--------------------------
    /**
     * Index i is loaded from file i + 1. Index 5 is skipped by loadPhaseImages and never drawn.
     */
    Image[] spriteImages = new Image[23];  //精灵图集合-----------------------
    Image playerImage = null;         //玩家图----------------------------
    /**
     * [0] is the large burst drawn in a 72 x 51 clip, [1] the small burst in a 42 x 30 clip.
     */
    Image[] hitImages = new Image[2];   //碰撞图片----------------------------------------
    /**
     * [0] is the label before the stage height, [1] the label before the high score, [2] a strip
     * of ten digit glyphs used by both.
     */
    Image[] hudImages = new Image[3];   //HUD
    Image digitImage = null;        //图片数字---------------number----
    Image hudBarImage = null;        //连击条--------------------
    /**
     * [0] is the round banner, [1] the stacked stage numbers cut out by stageOffsets, [2] the
     * start banner.
     */
    Image[] countdownImages = new Image[3];  //回合及开始提示----------------------

    /**
     * Only stores the canvas and screen size. Images, the hero animation and stage data are
     * created later, by step during stateOpen.
     */
    public StageScreen(MainCanvas canvas) {
        this.canvas = canvas;
        screenWidth = MainCanvas.SCREEN_WIDTH;
        screenHeight = MainCanvas.SCREEN_HEIGHT;
    }

    public void checkScreenChange() {
        // Set by handleKey() in stateCleanup. The images are released before the canvas destroys
        // and creates screens.
        if (canvas.screenChangePending) {
            releaseImages();
            canvas.screenChangePending = false;
            canvas.destroyScreen(6);
            canvas.createScreen(2);
            canvas.screenId = 2;
        }
    }

    public void restartLoading() {
        // Returns to loading from the start. With loadProgress at 0, the next step loads nothing;
        // steps 2-7 load image groups 1-6, step 10 prepares stage data and step 18 starts the
        // countdown. Stage data and score are cleared there, not here.
        frameCount = 0;
        MainCanvas.loadProgress = 0;
        phase = 0;
        state = 0;
    }

    /**
     * Advances phase 0 by one tick. Flow: stateOpen loads, stateCountdown counts down, stateResume waits
     * for confirm, stateRun plays, and stateDone shows the stage result. After that comes the next
     * stage's countdown, or stateCleanup after the third stage.
     */
    public void step(int x, int y) {

        switch (phase) {
            case 0:

                //游戏初始化
                if (state != stateDone) {
                    // frameCount stops in stateDone, so background drift and the player frame
                    // cycle hold still during the result.
                    frameCount++;
                }
                switch (state) {
                    case stateOpen: {

                        // Called before the increment, so the call that sees loadProgress k loads
                        // image group k. Only groups 1 to 6 exist, and later values load nothing.
                        this.loadPhaseImages();
                        MainCanvas.loadProgress++;
                        // The 18th call starts sound 0 and the countdown; the stage data was set
                        // up at the 10th call, after all six image groups.
                        if (MainCanvas.loadProgress > 17) {

                            canvas.soundId = 0;
                            canvas.soundRepeat = -1;
                            canvas.playSound();
                            state = stateCountdown;
                        } else if (MainCanvas.loadProgress == 10) {
                            //初始化数据

                            prepareStage();
                            resetStage();
                            canvas.loadHiscoreImages();
                            canvas.animTick = 0;
                        }
                    }
                    break;

                    case stateRun: {
                        // syncHeight runs before updateJump, so the scroll drawn this tick follows
                        // the height from the previous tick.
                        syncHeight(false);
                        handleHeroEvent();
                        updateJump();

                    }
                    break;

                    case stateResume: {
                        // Same update order as stateRun, using the relative form of syncHeight.
                        // Before the first launch jumpState[0] is 0, so updateJump only handles
                        // its cooldown part.
                        syncHeight(true);
                        handleHeroEvent();
                        updateJump();
                    }
                    break;
                    case stateCleanup:
                        // Only the canvas's animTick advances; the game itself is frozen while the
                        // high-score view is shown.
                        canvas.animTick++;
                        break;
                    case stateCountdown:
                        // Starts at 36, set by prepareStage, or by the previous stage's end;
                        // drawCountdown reads it on every draw.
                        countdownTicks--;
                        if (countdownTicks <= 0) {
                            state = stateResume;
                        }
                        break;
                    case stateDone:
                        // updateJump set 20 when comboLevel reached 5. When it runs out, the stage
                        // closes with the same steps drawSlide uses when the slide leaves the
                        // screen.
                        messageTicks--;
                        if (messageTicks <= 0) {
                            // Each stage adds its best apex in pixels; apexes of 51, 460 and 156
                            // px total 667.
                            score += maxHeight;
                            stageIndex++;
                            if (stageIndex < 3) {
                                //初始化数据
                                resetStage();
                                // createHero also starts with sequence 9, which handleHeroEvent's
                                // default branch ignores. Nothing launches until startRun runs in
                                // stateResume.
                                heroSprite.setSequence(9, 0);
                                countdownTicks = 36;
                                state = stateCountdown;
                            } else {
                                canvas.soundId = 2;
                                canvas.soundRepeat = 1;
                                canvas.playSound();
                                // canvas.ready is cleared and the ranking saved before entering
                                // stateCleanup, where handleKey waits for a key to leave the
                                // screen.
                                canvas.ready = false;
                                submitRanking();
                                state = stateCleanup;
                            }
                        }
                        break;
                }
                break;
        }
    }

    public void draw(Graphics g, boolean replace) {

        // Later calls paint over earlier ones. Several drawing calls also change state
        // (drawBackground moves obstacles, drawComboBar ends the flash, drawSlide can end the
        // stage), so rendering must run for play to progress.
        switch (phase) {
            case 0:

                switch (state) {
                    case stateOpen:
                        MainCanvas.drawLoadingBar(g);
                        break;

                    case stateRun:
                        drawBackground(g);
                        drawHero(g);

                        drawScore(g);
                        drawHighScore(g);

                        drawSlide(g);
                        // Combo bar, then the back button on a 12-tick blink: it shows while
                        // frameCount / 6 is even, for example ticks 0-5 and 12-17, and hides for
                        // ticks 6-11.
                        drawComboBar(g);
                        //画提示信息
                        if ((frameCount / 6) % 2 == 0)
                            canvas.drawBackButton(g);
                        break;

                    case stateMenu:
                        //画出菜单界面
                        canvas.drawMenu(g, gridImage, 0, 0xB86858);
                        break;

                    case stateHelp: {
                        canvas.drawDialog(g, gridImage);
                    }
                    break;

                    case stateResume:
                        drawBackground(g);
                        drawHero(g);
                        drawScore(g);

                        drawHighScore(g);
                        drawComboBar(g);

                        break;
                    case stateCleanup:
                        // The scene is not redrawn in this state; only the HUD and the canvas's
                        // high-score view are painted.
                        drawScore(g);
                        drawHighScore(g);
                        drawComboBar(g);
                        canvas.drawHiscore(g);
                        break;
                    // The scene plus the countdown banners.
                    case stateCountdown:
                        drawBackground(g);
                        drawHero(g);
                        drawScore(g);
                        drawHighScore(g);
                        drawComboBar(g);
                        drawCountdown(g);
                        break;
                    case stateDone:
                        // Same as stateRun without the back button; drawPlayer adds the burst
                        // images driven by messageTicks.
                        drawBackground(g);
                        drawHero(g);
                        drawScore(g);
                        drawHighScore(g);
                        drawSlide(g);
                        drawComboBar(g);
                        break;
                }
                break;
        }
    }

    //作出游戏中对应的操作
    public void handleKey() {
        // lastKeyCode is cleared here only after opening the menu and in the menu and help states.
        // The other states leave it for the canvas.
        switch (phase) {
            case 0:
                // Back key -7 opens the in-game menu from play states only. previousState is saved
                // here and nowhere else; onMenuItem(0) and the dialog's back key both return to it.
                // The key is cleared so the menu branch below does not act on it too.
                if (canvas.lastKeyCode == -7
                        && state != stateCleanup && state != stateFinish &&
                        state != stateOpen && state != stateMenu && state != stateHelp) {
                    //全局功能按键
                    previousState = state;
                    state = stateMenu;
                    canvas.lastKeyCode = 0;
                }

                switch (state) {
                    case stateRun:
                        // A press counts only while the air window is open (flags[1]) or during
                        // the landing cooldown. Either way flags[1] is cleared below, so one jump
                        // takes one press.
                        if (((flags[1] == 1) || (cooldown > 0))
                                && (canvas.lastKeyCode == -5 || canvas.lastKeyCode == 53)) {
                            // 跳跃和缓冲
                            if (cooldown <= 0) {
                                // 当前不在冷却中
                                if (isInBonusRange())
                                    pendingAction = true;
                                // stopped is set even when the range check above failed. It
                                // freezes the cooldown, and landing then relaunches only if
                                // pendingAction was set, so a late press gives no relaunch.
                                stopped = true;
                            } else {
                                // During the cooldown: relaunch when it runs out, because
                                // pendingJump, set below, keeps pendingAction alive in updateJump.
                                pendingAction = true;
                            }
                            pendingJump = true;
                            flags[1] = 0;
                            break;
                        }
                        break;

                    case stateMenu: {
                        //菜单输入
                        canvas.processMenuInput();
                        canvas.lastKeyCode = 0;
                    }

                    break;

                    case stateHelp: {
                        //统一菜单的返回键
                        if (canvas.lastKeyCode == -7) {
                            state = previousState;
                        }
                        else if (canvas.lastKeyCode == 50 || canvas.lastKeyCode == -1) {
                            //向上按键
                            DrawTools.scrollBy(-1);
                        } else if (canvas.lastKeyCode == 56 || canvas.lastKeyCode == -2) {
                            //向下按键
                            DrawTools.scrollBy(1);
                        }

                        canvas.lastKeyCode = 0;
                    }
                    break;

                    case stateFinish:
                        // restartLoading() returns to loading; images already loaded are kept by
                        // the null checks in loadPhaseImages.
                        if (canvas.lastKeyCode == 53 || canvas.lastKeyCode == -5) {
                            //按中间键或确定键返回后，调用结束函数，恢复至加载界面
                            restartLoading();
                        }
                        break;

                    case stateResume:
                        // startRun sets level 4 and sequence 0. With firstRun set by resetStage,
                        // this first launch ignores the select key and goes up at level 4, an apex
                        // of 51 px.
                        if (canvas.lastKeyCode == 53 || canvas.lastKeyCode == -5) {
                            //中间键或确定键板材开始游戏，状态进入运行状态
                            startRun();
                            state = stateRun;
                        }
                        break;

                    case stateCleanup:
                        // checkScreenChange() performs the screen change on its next call once
                        // screenChangePending is set.
                        if (canvas.lastKeyCode == 53 || canvas.lastKeyCode == -5
                                || canvas.lastKeyCode == -7) {
                            //返回按键
                            canvas.screenChangePending = true;
                            if (canvas.playing) {
                                canvas.nextScreenCode = 11;
                            } else {
                                canvas.nextScreenCode = 3;
                            }
                        }
                        break;
                }
                break;
        }
    }

    //暂停及恢复
    public void onMenuItem(int item) {

        // Pausing does not save previousState. Resuming returns to whatever the back key in
        // handleKey() last recorded.
        switch (item) {
            // Items other than 0 and 1 are ignored.
            case 0:
                //恢复为之前的状态
                state = previousState;
                break;
            case 1://暂停
                //设置为属性界面
                state = stateHelp;
                break;
        }
    }

    /**
     * Called once per tick in stateRun and stateResume, after handleHeroEvent. The first part
     * resolves the landing cooldown. The rest integrates the flight in 1/256 px with gravity 40:
     * rising, jumpOffset = jumpSpeed * t - 20 * t * t; from the apex at t = jumpSpeed / 40, it
     * falls from the apex value by peakOffset times the ticks since the apex. Level 4 (jumpSpeed
     * 1024) peaks after 25 ticks at 13100, or 51 px, and lands 19 ticks later, when 40 * 19 * 19 =
     * 14440 exceeds 13100.
     */
    void updateJump() {
        // A stopped hero keeps its cooldown frozen. Otherwise the 4-tick count ends by raising
        // resetPending.
        if (!stopped && cooldown > 0) {
            cooldown--;
            if (cooldown <= 0)
                resetPending = true;
        }
        // pendingAction survives only while a confirm press is still pending. The hero then either
        // relaunches, or resets the window flags and starts the looping slide-off (sequence 4),
        // which drawSlide carries off screen to end the stage.
        if (resetPending) {
            if (!pendingJump)
                pendingAction = false;
            if (pendingAction) {
                pickLaunchSequence();
                pendingAction = false;
                sliding = false;
            } else {
                slideDistance = 0;
                slideSpeed = 0;
                bounceOffset = 0;
                flags[0] = 0;
                flags[1] = 0;
                heroSprite.setSequence(4, 0);
                heroSprite.looping = true;
                sliding = true;
            }
            resetPending = false;
        }

        // Physics: rise or fall depending on the air time.
        if (jumpState[0] == 0)
            return;
        // Keeps counting after the apex; after that it only matters for the four-tick apex check
        // below.
        jumpState[1]++;
        int airTime = jumpSpeed / 40;
        // Fires once per jump, on the tick jumpState[1] reaches airTime. The bubble starts its
        // post-apex animation, the streak becomes comboLevel and the combo bar flashes. Level 12
        // gives airTime 3072 / 40 = 76, so it fires at tick 76.
        if (bounce[0] == 0 && jumpState[1] >= airTime && jumpState[1] <= airTime + 3) {
            bounce[0] = 1;
            bubbleOrigin[0] = 1;
            bubbleOrigin[1] = 0;
            comboLevel = sameLevelStreak;
            shakeState[0] = 1;
        }
        // From the apex on the hero is falling. The bounce window below can open only in this
        // phase.
        if (jumpState[1] >= airTime) {
            jumpPhase = 2;
            // The bounce window opens at most once per jump and only on the way down, with scrollY
            // strictly between 0 and 50. flags[0] records that it has opened; flags[1] lets
            // handleKey() accept the confirm key.
            if (flags[0] == 0 && (scrollY < 50 && scrollY > 0)) {
                flags[0] = 1;
                flags[1] = 1;
            }
            jumpState[2]++;
            if (peakOffset < MAX_JUMP_PEAK)
                peakOffset = 40 * jumpState[2];
            // Apex height, the rising formula at t = airTime. Level 20: 5120 * 128 - (40 * 128 *
            // 128 >> 1) = 655360 - 327680 = 327680, which is 1280 px.
            int altitude = jumpSpeed * airTime - (((40 * airTime) * airTime) >> 1);
            // Keeps the highest apex of the whole stage, not just of this jump.
            if ((altitude >> 8) > maxHeight)
                maxHeight = altitude >> 8;
            // Level 12, 10 ticks after the apex: 117952 - 400 * 10 = 113952.
            jumpOffset = altitude - peakOffset * jumpState[2];
        } else {
            jumpPhase = 1;
            // Level 4, 10 ticks after launch: 10240 - 2000 = 8240, or 32 px.
            jumpOffset = jumpSpeed * jumpState[1] - (((40 * jumpState[1]) * jumpState[1]) >> 1);
        }
        // Landing clears the flight counters. With a press already made (stopped), a pending
        // relaunch happens at once. Without one, the 4-tick cooldown starts, during which the
        // player is drawn sinking and a press can still relaunch.
        if (jumpOffset <= 0) {
            jumpOffset = 0;
            jumpState[0] = 0;
            jumpState[1] = 0;
            jumpState[2] = 0;
            peakOffset = 0;
            if (stopped) {
                if (pendingAction) {
                    pickLaunchSequence();
                    pendingAction = false;
                    sliding = false;
                }
            } else {
                cooldown = 4 - 0;
                resetPending = false;
                inputActive = false;
            }
        }
        // Checked on every airborne tick. The fifth launch in a row that does not climb makes
        // comboLevel 5 at its apex, and the stage ends through stateDone's 20 ticks.
        if (comboLevel == MAX_SPEED / 4) {
            messageTicks = 20;
            state = stateDone;
        }
    }

    // 是否滑桥范围
    boolean isInBonusRange() {
        // Strictly 1 to 49 px of scroll. handleKey() checks it again at press time, because scrollY
        // may have moved since the window opened.
        if (scrollY > 0 && scrollY < 50)
            return true;
        return false;
    }

    // this is to keep background sync with user in scrolling
    // positive -> scroll down

    void syncHeight(boolean diff) {
        // Either branch leaves scrollY equal to jumpOffset >> 8, clamped at 0, since scrollY + (h
        // - scrollY) is h; jumpOffset 117952 gives 460.
        int d = -1;
        if (d == -1)
            d = (jumpOffset >> 8) - scrollY;
        if (diff)
            scrollY += d;
        else
            scrollY = (jumpOffset >> 8);
        if (scrollY < 0)
            scrollY = 0;
    }

    // whether 2 boxes overlap

    boolean rectsOverlap(int ox, int oy, int ow, int oh, int hx, int hy, int hw, int hh) {
        // Boxes that only touch at an edge do not overlap. A 48-wide box at x 27 ends at 75 and
        // misses the left-lane hero at 75, while the same box at x 28 hits.
        if ((ox + ow <= hx) || (ox >= hx + hw) || (oy + oh <= hy) || (oy >= hy + hh))
            return false;
        return true;
    }

    //背景
    void drawBackground(Graphics g) {
        // Paints back to front: trampoline, sky, mountains, grass, drifting bushes, cloud, fixed
        // landmarks near the ground, flying figure, walls and hedges, walkers, lanterns, rollers,
        // and last the player. Each world object has a fixed base y plus scrollY, so it is on
        // screen only for a band of scroll values. Drift offsets, walker and roller travel and
        // collision tests all advance per call.
        int i, j;
        int width;
        int height;
        int srcX;
        int srcY;

        // 弹跳床
        width = 72;
        height = 202;
        srcX = 0;
        // Tiles 72 px wide across the screen, bottom-aligned at scrollY 0. Once scrollY exceeds
        // 202 the row is below the screen and the loop exits at once.
        srcY = screenHeight - height + scrollY;   // 底0
        while (true) {
            if ((srcY < -height) || (srcY > screenHeight))
                break;
            if (srcX >= screenWidth)
                break;
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[0], srcX, srcY, Graphics.TOP | Graphics.LEFT);
            srcX += width;
        }

        // 画天空
        if (scrollY > 700)
            height = 705 + 140;
        else
            height = 140 + 5 + scrollY;
        // The sky's height grows with scroll: 145 + scrollY, fixed at 845 when scrollY is above
        // 700. At scrollY 100 it fills the top 245 px.
        g.setColor(0x30C8F8);
        g.setClip(0, 0, screenWidth, height);
        g.fillRect(0, 0, screenWidth, height);

        //山峦
        width = 95;
        height = 96;
        srcX = 0;
        // y = scrollY - 700, so the mountains enter from the top once scrollY is 604 or more and
        // reach y 0 at 700.
        srcY = -700 + scrollY;
        while (true) {
            if ((srcY < -height))     //隐藏
                break;
            if (srcY > screenHeight)    //具体位置
                break;
            if (srcX >= screenWidth)
                break;
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[18], srcX, srcY, Graphics.TOP | Graphics.LEFT);
            srcX += width;
        }

        //草地重复填充
        width = 106;
        height = 90;
        srcX = 0;
        srcY = -700 - 90 + scrollY;
        // Only from scrollY 700: rows of 106 x 90 tiles stacked upward from y = scrollY - 790,
        // with (scrollY - 700) / 90 + 1 rows of screenWidth / 106 + 1 tiles each. At scrollY 900
        // that is 3 rows, at y 110, 20 and -70.
        if (scrollY >= 700) {
            for (i = ((scrollY - 700) / height); i >= 0; i--) {
                for (j = (screenWidth / width); j >= 0; j--) {
                    g.setClip(srcX, srcY, width, height);
                    g.drawImage(spriteImages[19], srcX, srcY, Graphics.TOP | Graphics.LEFT);
                    srcX += width;
                }
                srcX = 0;
                srcY -= height;
            }
        }

        //灌木等背景移动
        width = 52;
        // In the moving layers srcX holds the screen y and srcY the screen x, so setClip and
        // drawImage take (srcY, srcX). This bush sits at y 25 + scrollY and drifts left by
        // frameCount / 2 from bgLayerX[0]. Once it is more than its width past the left edge, 1.5
        // screen widths are added (360 on a 240-px screen), so it reenters from the right.
        height = 26;
        srcX = 25 + scrollY;    //灌木的Y位置和移动方式
        srcY = frameCount >> 1;
        srcY = bgLayerX[0] - srcY;
        bgLayerX[0] = (srcY < -width) ? bgLayerX[0] + (screenWidth + (screenWidth >> 1)) : bgLayerX[0];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[11], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        // step 2
        width = 39;
        // The other bush layers follow the same scheme. Layers 0-3 move at frameCount / 2, 4-5 at
        // frameCount and 6-7 at 1.5 times frameCount; their base y goes from 30 down to -530, so
        // the higher layers appear only on higher jumps.
        height = 20;
        srcX = 30 + scrollY;
        srcY = bgLayerX[1] - (frameCount >> 1);
        bgLayerX[1] = (srcY < -width) ? bgLayerX[1] + (screenWidth + (screenWidth >> 1)) : bgLayerX[1];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[12], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        width = 52;
        height = 26;
        srcX = -77 + scrollY;
        srcY = bgLayerX[2] - (frameCount >> 1);
        bgLayerX[2] = (srcY < -width) ? bgLayerX[2] + (screenWidth + (screenWidth >> 1)) : bgLayerX[2];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[11], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        width = 39;
        height = 20;
        srcX = -83 + scrollY;
        srcY = bgLayerX[3] - (frameCount >> 1);
        bgLayerX[3] = (srcY < -width) ? bgLayerX[3] + (screenWidth + (screenWidth >> 1)) : bgLayerX[3];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[12], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        width = 52;
        height = 26;
        srcX = -320 + scrollY;
        srcY = bgLayerX[4] - frameCount;
        bgLayerX[4] = (srcY < -width) ? bgLayerX[4] + (screenWidth + (screenWidth >> 1)) : bgLayerX[4];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[11], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        width = 39;
        height = 20;
        srcX = -260 + scrollY;
        srcY = bgLayerX[5] - frameCount;
        bgLayerX[5] = (srcY < -width) ? bgLayerX[5] + (screenWidth + (screenWidth >> 1)) : bgLayerX[5];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[12], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        // step 3
        width = 52;
        height = 26;
        srcX = -410 + scrollY;
        srcY = bgLayerX[6] - (frameCount + (frameCount >> 1));
        bgLayerX[6] = (srcY < -width) ? bgLayerX[6] + (screenWidth + (screenWidth >> 1)) : bgLayerX[6];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[11], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        width = 39;
        height = 20;
        srcX = -530 + scrollY;
        srcY = bgLayerX[7] - (frameCount + (frameCount >> 1));
        bgLayerX[7] = (srcY < -width) ? bgLayerX[7] + (screenWidth + (screenWidth >> 1)) : bgLayerX[7];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[12], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        //云
        width = 37;
        height = 85;
        // Bobs by 1 px every 8 frames through (frameCount >> 3) % 2, and drifts left 3/4 px per
        // frame from cloudX[0].
        srcX = -70 + scrollY + ((frameCount >> 3) % 2);
        srcY = ((frameCount * 3) >> 2);
        srcY = cloudX[0] - srcY;
        cloudX[0] = (srcY < -width) ? cloudX[0] + (screenWidth + (screenWidth >> 1)) : cloudX[0];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[13], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        //标告示牌
        width = 31;
        height = 60;
        srcX = 0;
        // Fixed landmarks use their listed base y minus 220 and do not drift. This sign is at y 80
        // at scrollY 0, and like the others it moves down out of view as scrollY grows.
        srcY = 300 - 220 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[9], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        //旗
        width = 30;
        height = 45;
        srcX = 200;
        srcY = 316 - 220 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[10], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        //杆
        width = 7;
        height = 35;
        srcX = 46 - 20;
        srcY = 322 - 220 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[8], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        //石
        width = 21;
        height = 25;
        srcX = 40 - 20;
        srcY = 320 - 220 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[7], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        //拱门
        width = 120;
        height = 95;
        srcX = 0;
        // Drawn as its 120-px left half plus a mirrored copy to its right, 240 px in total.
        srcY = 303 - 220 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[6], srcX, srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(srcX + width, srcY, width, height);
            g.drawRegion(spriteImages[6], 0, 0, width, height,
                    Sprite.TRANS_MIRROR, srcX + width, srcY, Graphics.TOP | Graphics.LEFT);
        }

        //龙标志
        width = 67;
        height = 17;
        srcX = -30;
        srcY = 380 - 220 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[3], srcX, srcY, Graphics.TOP | Graphics.LEFT);
            srcX = 208 - 30;
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[3], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        width = 27;
        height = 23;
        srcX = 5;
        srcY = 383 - 220 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[4], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        //桥面
        width = 56;
        height = 17;
        srcX = 187;
        srcY = 393 - 220 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[2], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        //绳子
        width = 92;
        height = 29;
        srcX = -40;
        srcY = screenHeight - 28 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[1], srcX, srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(82, srcY, 46, 29);
            g.drawImage(spriteImages[1], 82 - 92, srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(139, srcY, 92, 29);
            g.drawImage(spriteImages[1], 139, srcY, Graphics.TOP | Graphics.LEFT);
        }


        // flying minions
        width = 34;
        height = 54;
        // Like the cloud, but drifting one px per frame from cloudX[1] and bobbing every 4 frames,
        // at base y -160.
        srcX = -160 + scrollY + ((frameCount >> 2) % 2);
        srcY = frameCount;
        srcY = cloudX[1] - srcY;
        cloudX[1] = (srcY < -width) ? cloudX[1] + (screenWidth + (screenWidth >> 1)) : cloudX[1];
        if ((srcX >= -height) && (srcX <= screenHeight)
                && (srcY >= -width) && (srcY <= screenWidth)) {
            g.setClip(srcY, srcX, width, height);
            g.drawImage(spriteImages[15], srcY, srcX, Graphics.TOP | Graphics.LEFT);
        }

        // wall 1
        width = 95;
        height = 56;
        srcX = 72;
        // Walls and hedges have base y -254, -215, -514 and -470, so they appear only once the
        // hero climbs; wall 1 reaches y 0 at scrollY 254.
        srcY = -254 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[17], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        // hedge 1
        width = 152;
        height = 47;
        srcX = 23;
        srcY = -215 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[16], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        // wall 2
        width = 95;
        height = 56;
        srcX = 10;
        srcY = -514 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[17], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        // hedge 2
        width = 152;
        height = 47;
        srcX = -20;
        srcY = -470 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[16], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        // obstacles
        // 障碍0
        width = 48;
        height = 48;
        // Walker 0 has base y -80. While not hit it walks left 3 px per draw from obstacleY[0],
        // jumping ahead by 2 screen widths + 48 once past -screenWidth. Its box can meet the
        // hero's (y 190-229) only for scrollY 223 to 309.
        srcX = -80 + scrollY;
        if (obstacleState[0][0] == 1) {

            // A hit walker is thrown. Its y sits 20 px per draw since the hit from its base, up
            // while rising (jumpPhase 1) and down otherwise. obstacleY gains counter * 10 on each
            // draw, so sideways it moves 0, 10, 20, 30 px per draw: rightward with the hero in the
            // left lane, leftward in the right lane.
            if (inLeftLane) {
                if (jumpPhase == 1)
                    srcX = srcX - obstacleState[0][1] * 20;
                else
                    srcX = srcX + obstacleState[0][1] * 20;
                obstacleY[0] = obstacleY[0] + obstacleState[0][1] * 10;
            } else if (inRightLane) {
                if (jumpPhase == 1)
                    srcX = srcX - obstacleState[0][1] * 20;
                else
                    srcX = srcX + obstacleState[0][1] * 20;
                obstacleY[0] = obstacleY[0] - obstacleState[0][1] * 10;
            }
            srcY = obstacleY[0];
            // Once out of view, the walker returns to un-hit at x -48 with its travel cleared.
            if ((srcX > screenHeight) || (srcX < -height) || (srcY < -width) || (srcY > screenHeight)) {
                obstacleState[0][0] = 0;
                obstacleState[0][1] = 0;
                obstacleY[0] = -width;
                obstacleTimer[0] = 0;
            }
        } else {
            obstacleTimer[0] += 3;
            srcY = obstacleY[0] - obstacleTimer[0];
            obstacleY[0] = (srcY < -screenWidth) ? obstacleY[0] + (screenWidth << 1) + width : obstacleY[0];
        }
        // Only an un-hit walker in view is tested, against the hero's box at the lane x
        // (RIGHT_LANE_X with no lane set) and GROUND_Y. On contact it switches to hit and its
        // current x is stored in obstacleY.
        if ((srcX >= -height) && (srcX <= screenHeight) && (srcY >= -width) && (srcY <= screenWidth)) {
            if (obstacleState[0][0] == 0 && rectsOverlap(srcY, srcX, width, height,
                    (inLeftLane ? LEFT_LANE_X : RIGHT_LANE_X), GROUND_Y,
                    HITBOX_SIZE, HITBOX_SIZE)) { // collision detected

                obstacleState[0][0] = 1;
                obstacleState[0][1] = 0;
                obstacleY[0] = srcY;
            }
            // Hit frame: the third 48-px cell of spriteImages[14], clipped to 31 px, with the
            // small burst for the first three draws (counter 0 to 2). The counter grows once per
            // draw.
            if (obstacleState[0][0] == 1) {

                width = 31;
                height = 48;
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[14], srcY - 96, srcX, Graphics.TOP | Graphics.LEFT);
                if (obstacleState[0][1] <= 2) {
                    g.setClip(srcY - 5, srcX + 15, 42, 30);
                    g.drawImage(hitImages[1], srcY - 5, srcX + 15, Graphics.TOP | Graphics.LEFT);
                }
                obstacleState[0][1]++;
            } else {
                // Un-hit walkers alternate the first two 48-px cells every 2 frames.
                width = 48;
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[14], srcY - width * ((frameCount >> 1) % 2), srcX, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 障碍1 (沿用上一个障碍的宽高)
        srcX = -180 + scrollY;
        // Walker 1 has base y -180. It walks right 6 px per draw, wraps back by 2 screen widths +
        // width once past 2 screen widths, is drawn mirrored, and restarts at x screenWidth after
        // a hit. Its box uses the width walker 0 left: 48, or 31 if walker 0 drew its hit frame.
        if (obstacleState[1][0] == 1) {

            if (inLeftLane) {
                if (jumpPhase == 1)
                    srcX = srcX - obstacleState[1][1] * 20;
                else
                    srcX = srcX + obstacleState[1][1] * 20;
                obstacleY[1] = obstacleY[1] + obstacleState[1][1] * 10;
            } else if (inRightLane) {
                if (jumpPhase == 1)
                    srcX = srcX - obstacleState[1][1] * 20;
                else
                    srcX = srcX + obstacleState[1][1] * 20;
                obstacleY[1] = obstacleY[1] - obstacleState[1][1] * 10;
            }
            srcY = obstacleY[1];
            if ((srcX >= screenHeight) || (srcX <= -height) || (srcY <= -width) || (srcY >= screenHeight)) {
                obstacleState[1][0] = 0;
                obstacleState[1][1] = 0;
                obstacleY[1] = screenWidth;
                obstacleTimer[1] = 0;
            }
        } else {
            obstacleTimer[1] += 6;
            srcY = obstacleY[1] + obstacleTimer[1];
            obstacleY[1] = (srcY > (screenWidth << 1)) ? obstacleY[1] - (screenWidth << 1) - width : obstacleY[1];
        }
        if ((srcX >= -height) && (srcX <= screenHeight) && (srcY >= -width) && (srcY <= screenWidth)) {
            if (obstacleState[1][0] == 0 && rectsOverlap(srcY, srcX, width, height,
                    (inLeftLane ? LEFT_LANE_X : RIGHT_LANE_X), GROUND_Y,
                    HITBOX_SIZE, HITBOX_SIZE)) { // collision detected

                obstacleState[1][0] = 1;
                obstacleState[1][1] = 0;
                obstacleY[1] = srcY;
            }
            if (obstacleState[1][0] == 1) {

                width = 31;
                height = 48;
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[14], srcY - 96, srcX, Graphics.TOP | Graphics.LEFT);
                if (obstacleState[1][1] <= 2) {
                    g.setClip(srcY - 5, srcX + 15, 42, 30);
                    g.drawImage(hitImages[1], srcY - 5, srcX + 15, Graphics.TOP | Graphics.LEFT);
                }
                obstacleState[1][1]++;
            } else {
                width = 48;
                g.setClip(srcY, srcX, width, height);
                g.drawRegion(spriteImages[14], width * ((frameCount >> 1) % 2), 0,
                        width, height, Sprite.TRANS_MIRROR, srcY, srcX,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // 障碍2 (沿用上一个障碍的宽高)
        srcX = -280 + scrollY;
        // Walker 2 has base y -280 and walks left 9 px per draw. Otherwise it follows walker 0's
        // rules, using the width walker 1 left.
        if (obstacleState[2][0] == 1) {

            if (inLeftLane) {
                if (jumpPhase == 1)
                    srcX = srcX - obstacleState[2][1] * 20;
                else
                    srcX = srcX + obstacleState[2][1] * 20;
                obstacleY[2] = obstacleY[2] + obstacleState[2][1] * 10;
            } else if (inRightLane) {
                if (jumpPhase == 1)
                    srcX = srcX - obstacleState[2][1] * 20;
                else
                    srcX = srcX + obstacleState[2][1] * 20;
                obstacleY[2] = obstacleY[2] - obstacleState[2][1] * 10;
            }
            srcY = obstacleY[2];
            if ((srcX >= screenHeight) || (srcX <= -height) || (srcY <= -width) || (srcY >= screenHeight)) {
                obstacleState[2][0] = 0;
                obstacleState[2][1] = 0;
                obstacleY[2] = -width;
                obstacleTimer[2] = 0;
            }
        } else {
            obstacleTimer[2] += 9;
            srcY = obstacleY[2] - obstacleTimer[2];
            obstacleY[2] = (srcY < -screenWidth) ? obstacleY[2] + (screenWidth << 1) + width : obstacleY[2];
        }
        if ((srcX >= -height) && (srcX <= screenHeight) && (srcY >= -width) && (srcY <= screenWidth)) {
            if (obstacleState[2][0] == 0 && rectsOverlap(srcY, srcX, width, height,
                    (inLeftLane ? LEFT_LANE_X : RIGHT_LANE_X), GROUND_Y,
                    HITBOX_SIZE, HITBOX_SIZE)) { // collision detected

                obstacleState[2][0] = 1;
                obstacleState[2][1] = 0;
                obstacleY[2] = srcY;
            }
            if (obstacleState[2][0] == 1) {

                width = 31;
                height = 48;
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[14], srcY - 96, srcX, Graphics.TOP | Graphics.LEFT);
                if (obstacleState[2][1] <= 2) {
                    g.setClip(srcY - 5, srcX + 15, 42, 30);
                    g.drawImage(hitImages[1], srcY - 5, srcX + 15, Graphics.TOP | Graphics.LEFT);
                }
                obstacleState[2][1]++;
            } else {
                width = 48;
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[14], srcY - width * ((frameCount >> 1) % 2), srcX, Graphics.TOP | Graphics.LEFT);
            }
        }

        // lanterns
        width = 35;
        // Four lanterns with base y -800 to -980, all from spriteImages[20]. The 27-px ones are
        // drawn 35 px left of their clip, so they show image columns 35 to 61.
        height = 35;
        srcX = 40 - 26;
        srcY = -800 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[20], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        // lanterns
        width = 27;
        height = 35;
        srcX = 160 - 35;
        srcY = -880 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[20], srcX - 35, srcY, Graphics.TOP | Graphics.LEFT);
        }

        // lanterns
        width = 27;
        height = 35;
        srcX = 70 - 35;
        srcY = -900 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[20], srcX - 35, srcY, Graphics.TOP | Graphics.LEFT);
        }

        // lanterns
        width = 35;
        height = 35;
        srcX = 150 - 70;
        srcY = -980 + scrollY;
        if ((srcY >= -height) && (srcY <= screenHeight)) {
            g.setClip(srcX, srcY, width, height);
            g.drawImage(spriteImages[20], srcX, srcY, Graphics.TOP | Graphics.LEFT);
        }

        // 滚轮0
        width = 46;
        height = 31;
        srcY = srcX; // 被击中时沿用上一个物体的x
        // Roller 0 has base y -750 and rolls left 2 px per draw from rollerX[0]. It can meet the
        // hero box for scrollY 910 to 979; while hit it neither moves nor recomputes its x.
        srcX = -750 + scrollY;
        if (obstacleState[3][0] != 1) {
            obstacleTimer[3] += 2;
            srcY = rollerX[0] - obstacleTimer[3];
            rollerX[0] = (srcY < -screenWidth) ? rollerX[0] + (screenWidth << 1) + width : rollerX[0];
        }
        if ((srcX >= -height) && (srcX <= screenHeight) && (srcY >= -width) && (srcY <= screenWidth)) {
            if (obstacleState[3][0] == 0 && rectsOverlap(srcY, srcX, width, height,
                    (inLeftLane ? LEFT_LANE_X : RIGHT_LANE_X), GROUND_Y,
                    HITBOX_SIZE, HITBOX_SIZE)) { // collision detected

                obstacleState[3][0] = 1;
                obstacleState[3][1] = 0;
            }
            // After a hit, the large burst shows for counts 0-1 and the small one for 2-3, nothing
            // shows for 4-10, and at count 11 the roller resets to un-hit at x -46.
            if (obstacleState[3][0] == 1) {

                if (obstacleState[3][1] >= 0 && obstacleState[3][1] <= 1) {
                    g.setClip(srcY - 13, srcX - 10, 72, 51);
                    g.drawImage(hitImages[0], srcY - 13, srcX - 10, Graphics.TOP | Graphics.LEFT);
                } else if (obstacleState[3][1] >= 2 && obstacleState[3][1] <= 3) {
                    g.setClip(srcY + 2, srcX, 42, 30);
                    g.drawImage(hitImages[1], srcY + 2, srcX, Graphics.TOP | Graphics.LEFT);
                }
                obstacleState[3][1]++;
                if (obstacleState[3][1] >= 11) {
                    obstacleState[3][0] = 0;
                    obstacleState[3][1] = 0;
                    obstacleTimer[3] = 0;
                    rollerX[0] = -width;
                }
            } else {
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[21], srcY, srcX, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 滚轮1
        width = 52;
        // Roller 1: base y -840, 52 x 50. It rolls right 5 px per draw and restarts at x
        // screenWidth + 52 after its hit sequence.
        height = 50;
        srcX = -840 + scrollY;
        if (obstacleState[4][0] != 1) {
            obstacleTimer[4] += 5;
            srcY = rollerX[1] + obstacleTimer[4];
            rollerX[1] = (srcY > (screenWidth << 1)) ? rollerX[1] - (screenWidth << 1) - width : rollerX[1];
        }
        if ((srcX >= -height) && (srcX <= screenHeight) && (srcY >= -width) && (srcY <= screenWidth)) {
            if (obstacleState[4][0] == 0 && rectsOverlap(srcY, srcX, width, height,
                    (inLeftLane ? LEFT_LANE_X : RIGHT_LANE_X), GROUND_Y,
                    HITBOX_SIZE, HITBOX_SIZE)) { // collision detected

                obstacleState[4][0] = 1;
                obstacleState[4][1] = 0;
            }
            if (obstacleState[4][0] == 1) {

                if (obstacleState[4][1] >= 0 && obstacleState[4][1] <= 1) {
                    g.setClip(srcY - 13, srcX - 10, 72, 51);
                    g.drawImage(hitImages[0], srcY - 13, srcX - 10, Graphics.TOP | Graphics.LEFT);
                } else if (obstacleState[4][1] >= 2 && obstacleState[4][1] <= 3) {
                    g.setClip(srcY + 2, srcX, 42, 30);
                    g.drawImage(hitImages[1], srcY + 2, srcX, Graphics.TOP | Graphics.LEFT);
                }
                obstacleState[4][1]++;
                if (obstacleState[4][1] >= 11) {
                    obstacleState[4][0] = 0;
                    obstacleState[4][1] = 0;
                    obstacleTimer[4] = 0;
                    rollerX[1] = screenWidth + width;
                }
            } else {
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[22], srcY, srcX, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 滚轮2
        width = 46;
        // Roller 2: base y -900, 46 x 31. It rolls right 9 px per draw and restarts at x
        // screenWidth + 46 after a hit.
        height = 31;
        srcX = -900 + scrollY;
        if (obstacleState[5][0] != 1) {
            obstacleTimer[5] += 9;
            srcY = rollerX[2] + obstacleTimer[5];
            rollerX[2] = (srcY > (screenWidth << 1)) ? rollerX[2] - (screenWidth << 1) - width : rollerX[2];
        }
        if ((srcX >= -height) && (srcX <= screenHeight) && (srcY >= -width) && (srcY <= screenWidth)) {
            if (obstacleState[5][0] == 0 && rectsOverlap(srcY, srcX, width, height,
                    (inLeftLane ? LEFT_LANE_X : RIGHT_LANE_X), GROUND_Y,
                    HITBOX_SIZE, HITBOX_SIZE)) { // collision detected

                obstacleState[5][0] = 1;
                obstacleState[5][1] = 0;
            }
            if (obstacleState[5][0] == 1) {

                if (obstacleState[5][1] >= 0 && obstacleState[5][1] <= 1) {
                    g.setClip(srcY - 13, srcX - 10, 72, 51);
                    g.drawImage(hitImages[0], srcY - 13, srcX - 10, Graphics.TOP | Graphics.LEFT);
                } else if (obstacleState[5][1] >= 2 && obstacleState[5][1] <= 3) {
                    g.setClip(srcY + 2, srcX, 42, 30);
                    g.drawImage(hitImages[1], srcY + 2, srcX, Graphics.TOP | Graphics.LEFT);
                }
                obstacleState[5][1]++;
                if (obstacleState[5][1] >= 11) {
                    obstacleState[5][0] = 0;
                    obstacleState[5][1] = 0;
                    obstacleTimer[5] = 0;
                    rollerX[2] = screenWidth + width;
                }
            } else {
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[21], srcY, srcX, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 滚轮3
        width = 52;
        // Roller 3: base y -980, 52 x 50. It rolls left 4 px per draw and restarts at x -52 after
        // a hit.
        height = 50;
        srcX = -980 + scrollY;
        if (obstacleState[6][0] != 1) {
            obstacleTimer[6] += 4;
            srcY = rollerX[3] - obstacleTimer[6];
            rollerX[3] = (srcY < -screenWidth) ? rollerX[3] + (screenWidth << 1) + width : rollerX[3];
        }
        if ((srcX >= -height) && (srcX <= screenHeight) && (srcY >= -width) && (srcY <= screenWidth)) {
            if (obstacleState[6][0] == 0 && rectsOverlap(srcY, srcX, width, height,
                    (inLeftLane ? LEFT_LANE_X : RIGHT_LANE_X), GROUND_Y,
                    HITBOX_SIZE, HITBOX_SIZE)) { // collision detected

                obstacleState[6][0] = 1;
                obstacleState[6][1] = 0;
            }
            if (obstacleState[6][0] == 1) {

                if (obstacleState[6][1] >= 0 && obstacleState[6][1] <= 1) {
                    g.setClip(srcY - 13, srcX - 10, 72, 51);
                    g.drawImage(hitImages[0], srcY - 13, srcX - 10, Graphics.TOP | Graphics.LEFT);
                } else if (obstacleState[6][1] >= 2 && obstacleState[6][1] <= 3) {
                    g.setClip(srcY + 2, srcX, 42, 30);
                    g.drawImage(hitImages[1], srcY + 2, srcX, Graphics.TOP | Graphics.LEFT);
                }
                obstacleState[6][1]++;
                if (obstacleState[6][1] >= 11) {
                    obstacleState[6][0] = 0;
                    obstacleState[6][1] = 0;
                    obstacleTimer[6] = 0;
                    rollerX[3] = -width;
                }
            } else {
                g.setClip(srcY, srcX, width, height);
                g.drawImage(spriteImages[22], srcY, srcX, Graphics.TOP | Graphics.LEFT);
            }
        }

        //玩家
        if (inLeftLane) {
            // During the landing cooldown the player sinks 7 px per spent tick (y 190, 197, 204
            // and 211 for cooldown 4 to 1), and is not drawn at all once stopped. Otherwise it is
            // drawn in flight, which drawPlayer skips while jumpOffset is 0.
            if (cooldown > 0) {
                if (!stopped)
                    drawPlayer(g, LEFT_LANE_X, GROUND_Y + (MAX_SLOTS - cooldown) * 7 - scrollY, false);
            } else {
                drawPlayer(g, LEFT_LANE_X, GROUND_Y - scrollY, true);
            }
        } else if (inRightLane) {
            if (cooldown > 0) {
                if (!stopped)
                    drawPlayer(g, RIGHT_LANE_X, GROUND_Y + (MAX_SLOTS - cooldown) * 7 - scrollY, false);
            } else {
                drawPlayer(g, RIGHT_LANE_X, GROUND_Y - scrollY, true);
            }
        }
    }

    /**
     * Five 21 x 14 cells along the bottom-left, at y = screenHeight - 16. Cell i sits at x (4 - i)
     * * 21, so cell 0 is rightmost, at 84. hudBarImage holds two cell images side by side: offset
     * 0 shows the first, and shifting left by one cell shows the second. Cells below comboLevel
     * use the second image, so comboLevel 2 fills the cells at x 84 and 63.
     */
    void drawComboBar(Graphics g) {
        int width;
        int height;
        int srcX;
        int srcY;
        int i;

        width = 21;
        height = 14;
        srcX = 0;
        srcY = screenHeight - height - 2;

        if (shakeState[0] == 0) {
            // non-combo display
            for (i = 4; i >= 0; i--) {

                if (i >= comboLevel) {
                    g.setClip(srcX + (4 - i) * width, srcY, width, height);
                    g.drawImage(hudBarImage, srcX + (4 - i) * width, srcY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(srcX + (4 - i) * width, srcY, width, height);
                    g.drawImage(hudBarImage, srcX + (4 - i) * width - width, srcY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Flash after each apex, lasting six draws with counts 1 to 5 and then 0. With
            // comboLevel 0 every cell shows the second image on odd counts; otherwise only the
            // newest lit cell toggles, while the cells above stay plain and those below stay
            // filled.
            shakeState[1]++;
            if (shakeState[1] > 5) {
                shakeState[0] = 0;
                shakeState[1] = 0;
            }
            if (comboLevel == 0) {
                for (i = 4; i >= 0; i--) {

                    g.setClip(srcX + (4 - i) * width, srcY, width, height);
                    g.drawImage(hudBarImage, srcX + (4 - i) * width - (shakeState[1] % 2) * width, srcY, Graphics.TOP | Graphics.LEFT);
                }
            } else {

                for (i = 4; i >= 0; i--) {

                    if (i >= comboLevel) {
                        g.setClip(srcX + (4 - i) * width, srcY, width, height);
                        g.drawImage(hudBarImage, srcX + (4 - i) * width, srcY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (comboLevel > 0 && i == comboLevel - 1) {
                        g.setClip(srcX + (4 - i) * width, srcY, width, height);
                        g.drawImage(hudBarImage, srcX + (4 - i) * width - (shakeState[1] % 2) * width, srcY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (comboLevel > 0 && i < comboLevel - 1) {
                        g.setClip(srcX + (4 - i) * width, srcY, width, height);
                        g.drawImage(hudBarImage, srcX + (4 - i) * width - width, srcY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    // fly

    void drawSlide(Graphics g) {
        // Moves the sliding hero 9 px per draw, down and outward: from y 190 and x 75 leftward in
        // the left lane, or from x 122 rightward in the right lane. When it leaves the screen the
        // stage ends right here in draw. In the left lane the tenth draw has slideDistance 81 and
        // x -6, unless y 271 was already below a shorter screen.
        int srcX;
        int srcY;

        if (!sliding)
            return;

        srcY = 0;
        srcX = GROUND_Y + slideDistance;
        if (inLeftLane) {

            srcY = 75 - slideDistance;
        } else if (inRightLane) {
            srcY = 122 + slideDistance;
        }
        slideDistance += 9;
        slideSpeed += 3;

        // decide whether out of range
        if ((srcY >= 0 && srcY <= screenWidth) && (srcX >= 0 && srcX <= screenHeight))
            drawPlayer(g, srcY, srcX, false);
        else {
            // Leaving the screen ends the stage with the same steps as stateDone in step.
            score += maxHeight;

            stageIndex++;
            if (stageIndex < 3) {
                //初始化数据
                resetStage();
                heroSprite.setSequence(9, 0);
                countdownTicks = 36;
                state = stateCountdown;
            } else {
                canvas.soundId = 2;
                canvas.soundRepeat = 1;
                canvas.playSound();
                canvas.ready = false;
                submitRanking();
                state = stateCleanup;
            }
        }
    }

    // 画玩家
    void drawPlayer(Graphics g, int x0, int y0, boolean inFlight) {
        // Callers pass y with scrollY already subtracted, and this adds it back, so the frame
        // lands at that screen y. With inFlight set, it returns while on the ground and draws the
        // height bubble after the frame. Without it, only the frame and the stateDone bursts are
        // drawn.
        if (inFlight && jumpOffset <= 0) {
            return;
        }
        int srcX = x0;
        int srcY = y0;
        srcY = srcY + scrollY;
        g.setClip(srcX, srcY, HITBOX_SIZE, HITBOX_SIZE);
        // playerImage is a strip of 40 x 40 frames at x 0, 40, 80 and 120. The 8-tick cycle
        // alternates plain and mirrored frames, so drawRegion needs the image to be at least 160
        // px wide.
        switch (frameCount % 8) {
            case 0:
                g.drawImage(playerImage, srcX - 120, srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawRegion(playerImage, 0, 0, HITBOX_SIZE, HITBOX_SIZE,
                        Sprite.TRANS_MIRROR, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(playerImage, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawRegion(playerImage, 40, 0, HITBOX_SIZE, HITBOX_SIZE,
                        Sprite.TRANS_MIRROR, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.drawImage(playerImage, srcX - 40, srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                g.drawRegion(playerImage, 80, 0, HITBOX_SIZE, HITBOX_SIZE,
                        Sprite.TRANS_MIRROR, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                g.drawImage(playerImage, srcX - 80, srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                g.drawRegion(playerImage, 120, 0, HITBOX_SIZE, HITBOX_SIZE,
                        Sprite.TRANS_MIRROR, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                break;
        }

        if (state == stateDone) {
            // 结束
            if (messageTicks >= 17 && messageTicks <= 20) {
                g.setClip(srcX - 16, srcY - 5, hitImages[0].getWidth(), hitImages[0].getHeight());
                g.drawImage(hitImages[0], srcX - 16, srcY - 5, Graphics.TOP | Graphics.LEFT);
            } else if (messageTicks >= 13 && messageTicks <= 16) {
                g.setClip(srcX - 1, srcY + 5, hitImages[1].getWidth(), hitImages[1].getHeight());
                g.drawImage(hitImages[1], srcX - 1, srcY + 5, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 泡泡
        if (!inFlight)
            return;

        // Before the apex, the bubble shows the current scrollY 20 px above the player and 7 px
        // right, and records that y and number.
        if (bounce[0] == 0) {
            drawNumber(g, digitImage, 12, scrollY, srcX + (MAX_SLOTS + 3), srcY - 20 , -1);
            bubbleOrigin[0] = srcY - 20;
            bubbleOrigin[1] = scrollY;
        } else if (bounce[0] == 1) {
            // After the apex the bubble bobs over draws 1-10, with offset +6 at draw 2, -6 at draw
            // 6 and +6 at draw 10. From draw 11 it climbs faster each draw, by 4 more px on top of
            // 5: 9, then 13, then 17 px. It is drawn only while on screen.
            srcY = bubbleOrigin[0];
            bounce[1]++;
            if (bounce[1] >= 1 && bounce[1] <= 2)
                bounceOffset += 3;
            else if (bounce[1] >= 3 && bounce[1] <= 6)
                bounceOffset -= 3;
            else if (bounce[1] >= 7 && bounce[1] <= 10)
                bounceOffset += 3;
            else if (bounce[1] >= 11) {
                bounceSpeed += (0xff / 60);
                bounceOffset -= bounceSpeed + MAX_JUMP_PEAK / 400;
            }
            if (((srcX + 7 >= -10) && (srcX + 7 <= screenWidth)) && ((srcY + bounceOffset >= -20) && (srcY + bounceOffset <= screenHeight))) {
                drawNumber(g, digitImage, 12, bubbleOrigin[1], srcX + 7, srcY + bounceOffset, -1);
            }
        }
    }

    /**
     * Picks the next launch animation from the current level and lane: levels 4-8 use sequence 0
     * (left lane) or 2 (right), 9-12 use 1 or 3, 13-16 use 6 or 7, and 17 and above use 5 or 8.
     * The sequences differ in launch frame: 8 for 0 and 2, 11 for 1 and 3, 9 for 6 and 7, 15 for 5
     * and 8. With no lane set, nothing changes.
     */
    void pickLaunchSequence() {
        if ((currentPos >= 4 && currentPos <= 8)) {
            if (inLeftLane)
                heroSprite.setSequence(0, 0);
            else if (inRightLane)
                heroSprite.setSequence(2, 0);
        } else if ((currentPos >= 9 && currentPos <= 12)) {
            if (inLeftLane)
                heroSprite.setSequence(1, 0);
            else if (inRightLane)
                heroSprite.setSequence(3, 0);
        } else if ((currentPos >= 13 && currentPos <= 16)) {
            if (inLeftLane)
                heroSprite.setSequence(6, 0);
            else if (inRightLane)
                heroSprite.setSequence(7, 0);
        } else if ((currentPos >= 17)) {
            if (inLeftLane)
                heroSprite.setSequence(5, 0);
            else if (inRightLane)
                heroSprite.setSequence(8, 0);
        }
    }

    // 创建人物动画对象
    void createHero() {
        // Needs heroImage from image group 1. It runs every time group 6 is loaded, replacing any
        // earlier animation object.
        heroSprite = new AnimationPlayer(heroImage, "zhangfei/zhangfei", (byte) -1);
        heroSprite.setSequence(9, 0);
    }

    //资源播放事件处理
    void handleHeroEvent() {
        // Advances the hero animation and, for launch sequences, turns the select key into a
        // level. On each tick the key is held inside the sequence's window, targetPos is
        // recomputed from currentPos by that frame's table entry, so the last held frame wins;
        // with no press at all the level falls back to a default. At the launch frame the jump
        // starts with jumpSpeed = targetPos << 8, the lane flips and the streak updates. Sequences
        // 4 and 8 fall through to the effect counter.
        int frame;

        if (heroSprite == null) {
            return;
        }
        heroSprite.update();

        frame = heroSprite.elapsed;
        switch (heroSprite.sequence) {
            case 0:
                // 第一次起跳不按键计算力度
                if (!firstRun) {
                    // Window frames 0-8: a press at frames 4-6 adds 2 levels, at 2-3 or 7 adds 1,
                    // and at 0-1 or 8 keeps the level. From level 8, a press last held at frame 5
                    // launches at 10, jumpSpeed 2560.
                    if (frame >= 0 && frame <= MAX_SLOTS + 4) {

                        if (canvas.selectPressed) {
                            inputActive = true;
                            // 按键时的帧决定力度
                            switch (frame) {
                                case MAX_SLOTS - 4:
                                    targetPos = currentPos;
                                    break;
                                case MAX_SLOTS - 3:
                                    targetPos = currentPos;
                                    break;
                                case MAX_SLOTS - 2:
                                    targetPos = currentPos + 1;
                                    break;
                                case MAX_SLOTS - 1:
                                    targetPos = currentPos + 1;
                                    break;
                                case MAX_SLOTS:
                                    targetPos = currentPos + 2;
                                    break;
                                case MAX_SLOTS + 1:
                                    targetPos = currentPos + 2;
                                    break;
                                case MAX_SLOTS + 2:
                                    targetPos = currentPos + 2;
                                    break;
                                case MAX_SLOTS + 3:
                                    targetPos = currentPos + 1;
                                    break;
                                case MAX_SLOTS + 4:
                                    targetPos = currentPos;
                                    break;
                                case MAX_SLOTS + 5:
                                    targetPos = currentPos;
                                    break;
                            }
                        } else {
                            // No press in this window: back to the lowest level, 4.
                            if (!inputActive) {
                                targetPos = MAX_SLOTS;
                            }
                        }
                    }
                    // 范围
                    if (targetPos < MAX_SLOTS) {
                        // Out-of-range levels are pulled back: below 4 to 4, above 20 to 20. For
                        // sequence 0 this happens only after the first launch.
                        targetPos = MAX_SLOTS;
                    } else if (targetPos > MAX_SPEED) {
                        targetPos = MAX_SPEED;
                    }
                }
                // 起跳
                if (frame == MAX_SLOTS + 4) {
                    // Launch on frame 8. jumpSpeed = targetPos << 8; level 12 gives 3072, an apex
                    // after 76 ticks at 117952 >> 8 = 460 px. Sequences 0, 1, 5 and 6 set the
                    // right lane, and 2, 3, 7 and 8 set the left lane. Since pickLaunchSequence picks
                    // them by the current lane, each bounce switches sides.
                    jumpState[0] = 1;
                    jumpState[1] = 0;
                    jumpState[2] = 0;
                    jumpPhase = 0;
                    jumpSpeed = targetPos << 8;

                    inLeftLane = false;
                    inRightLane = true;
                    pendingJump = false;

                    inputActive = false;
                    stopped = false;
                    flags[0] = 0;
                    flags[1] = 0;
                    peakOffset = 0;
                    bounce[0] = 0;
                    bounce[1] = 0;
                    bounceOffset = 0;
                    bounceSpeed = 0;
                    cooldown = 0;
                    if (!firstRun) {
                        // Compares the previous level with the new one: equal or lower adds to the
                        // streak, higher resets it. For example 8 then 8 adds one, and 8 then 10
                        // resets it.
                        if (currentPos >= targetPos)
                            ++sameLevelStreak;
                        else
                            sameLevelStreak = 0;
                        currentPos = targetPos;
                    }
                    // Only sequence 0 clears firstRun, so after every resetStage the first launch
                    // is the untimed level-4 one.
                    firstRun = false;

                } else {
                    // The sequence keeps playing past the launch frame. When it finishes, the hero
                    // switches to sequence 11 after right-lane launches and to 10 after left-lane
                    // ones.
                    if (heroSprite.finished) {
                        heroSprite.setSequence(11, 0);
                    }
                }
                return;

            case 1:
                // Window frames 0-11, launch at 11. Early presses lower the level (frame 0 takes 3
                // off, up to frame 3, which keeps it); frames 4-6 add 1, 7-8 add 2, 9-10 add 1 and
                // 11 keeps the level; no press takes 3 off. From level 10, a press ending at frame
                // 8 gives 12 (apex 460 px), while no press gives 7 (apex 156 px).
                if (frame >= 0 && frame <= MAX_SLOTS + 7) {

                    if (canvas.selectPressed) {
                        inputActive = true;
                        switch (frame) {
                            case MAX_SLOTS - 4:
                                targetPos = currentPos - 3;
                                break;
                            case MAX_SLOTS - 3:
                                targetPos = currentPos - 2;
                                break;
                            case MAX_SLOTS - 2:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS - 1:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 0:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 1:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 2:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 3:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 4:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 5:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 6:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 7:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 8:
                                targetPos = currentPos - 1;
                                break;
                        }
                    } else {
                        if (!inputActive) {
                            targetPos = currentPos - 3;
                        }
                    }
                }

                // 范围
                if (targetPos < MAX_SLOTS) {
                    targetPos = MAX_SLOTS;
                } else if (targetPos > MAX_SPEED) {
                    targetPos = MAX_SPEED;
                }

                // 起跳
                if (frame == MAX_SLOTS + 7) {
                    // Same launch as sequence 0 but at frame 11, into the right lane; firstRun is
                    // left as it is.
                    jumpState[0] = 1;
                    jumpState[1] = 0;
                    jumpState[2] = 0;
                    jumpPhase = 0;
                    jumpSpeed = targetPos << 8;

                    inLeftLane = false;
                    inRightLane = true;
                    pendingJump = false;

                    inputActive = false;
                    stopped = false;
                    flags[0] = 0;
                    flags[1] = 0;
                    peakOffset = 0;
                    bounce[0] = 0;
                    bounce[1] = 0;
                    bounceOffset = 0;
                    bounceSpeed = 0;
                    cooldown = 0;
                    if (!firstRun) {
                        if (currentPos >= targetPos)
                            ++sameLevelStreak;
                        else
                            sameLevelStreak = 0;
                        currentPos = targetPos;
                    }

                } else {
                    if (heroSprite.finished) {
                        heroSprite.setSequence(11, 0);
                    }
                }
                return;

            case 2:
                // Right-lane counterpart of sequence 0, with the same window and table, launching
                // into the left lane at frame 8 without a firstRun guard.
                if (frame >= 0 && frame <= MAX_SLOTS + 4) {

                    if (canvas.selectPressed) {
                        inputActive = true;
                        switch (frame) {
                            case MAX_SLOTS - 4:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS - 3:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS - 2:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS - 1:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 1:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 2:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 3:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 4:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 5:
                                targetPos = currentPos;
                                break;
                        }
                    } else {
                        if (!inputActive) {
                            targetPos = MAX_SLOTS;
                        }
                    }
                }

                // 范围
                if (targetPos < MAX_SLOTS) {
                    targetPos = MAX_SLOTS;
                } else if (targetPos > MAX_SPEED) {
                    targetPos = MAX_SPEED;
                }

                // 起跳
                if (frame == MAX_SLOTS + 4) {
                    jumpState[0] = 1;
                    jumpState[1] = 0;
                    jumpState[2] = 0;
                    jumpPhase = 0;
                    jumpSpeed = targetPos << 8;

                    inLeftLane = true;
                    inRightLane = false;
                    pendingJump = false;

                    inputActive = false;
                    stopped = false;
                    flags[0] = 0;
                    flags[1] = 0;
                    peakOffset = 0;
                    bounce[0] = 0;
                    bounce[1] = 0;
                    bounceOffset = 0;
                    bounceSpeed = 0;
                    cooldown = 0;
                    if (!firstRun) {
                        if (currentPos >= targetPos)
                            ++sameLevelStreak;
                        else
                            sameLevelStreak = 0;
                        currentPos = targetPos;
                    }
                } else {
                    if (heroSprite.finished) {
                        heroSprite.setSequence(10, 0);
                    }
                }
                return;

            case 3:
                // Counterpart of sequence 1 with the same window, table and launch frame,
                // launching into the left lane.
                if (frame >= 0 && frame <= MAX_SLOTS + 7) {

                    if (canvas.selectPressed) {
                        inputActive = true;
                        switch (frame) {
                            case MAX_SLOTS - 4:
                                targetPos = currentPos - 3;
                                break;
                            case MAX_SLOTS - 3:
                                targetPos = currentPos - 2;
                                break;
                            case MAX_SLOTS - 2:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS - 1:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 0:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 1:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 2:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 3:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 4:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 5:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 6:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 7:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 8:
                                targetPos = currentPos - 1;
                                break;
                        }
                    } else {
                        if (!inputActive) {
                            targetPos = currentPos - 3;
                        }
                    }
                }

                // 范围
                if (targetPos < MAX_SLOTS) {
                    targetPos = MAX_SLOTS;
                } else if (targetPos > MAX_SPEED) {
                    targetPos = MAX_SPEED;
                }

                // 起跳
                if (frame == MAX_SLOTS + 7) {
                    jumpState[0] = 1;
                    jumpState[1] = 0;
                    jumpState[2] = 0;
                    jumpPhase = 0;
                    jumpSpeed = targetPos << 8;

                    inLeftLane = true;
                    inRightLane = false;
                    pendingJump = false;

                    inputActive = false;
                    stopped = false;
                    flags[0] = 0;
                    flags[1] = 0;
                    peakOffset = 0;
                    bounce[0] = 0;
                    bounce[1] = 0;
                    bounceOffset = 0;
                    bounceSpeed = 0;
                    cooldown = 0;
                    if (!firstRun) {
                        if (currentPos >= targetPos)
                            ++sameLevelStreak;
                        else
                            sameLevelStreak = 0;
                        currentPos = targetPos;
                    }
                } else {
                    if (heroSprite.finished) {
                        heroSprite.setSequence(10, 0);
                    }
                }
                return;

            // Sequence 4 is the slide-off started by updateJump. It takes no input and only counts
            // effectFrames.
            case 4:
                break;

            case 5:
                // Window frames 0-15, launch at 15. Frame 0 takes 6 off, and each later frame one
                // fewer; frames 6-7 keep the level, 8-9 add 1, 10-11 add 2, 12 adds 1, 13 keeps,
                // and 14-15 take 1 and 2 off. No press takes 3 off. From level 18, a press ending
                // at frame 10 or 11 gives the cap, 20, an apex of 1280 px.
                if (frame >= 0 && frame <= MAX_SLOTS + 11) {

                    if (canvas.selectPressed) {
                        inputActive = true;
                        switch (frame) {
                            case MAX_SLOTS - 4:
                                targetPos = currentPos - 6;
                                break;
                            case MAX_SLOTS - 3:
                                targetPos = currentPos - 5;
                                break;
                            case MAX_SLOTS - 2:
                                targetPos = currentPos - 4;
                                break;
                            case MAX_SLOTS - 1:
                                targetPos = currentPos - 3;
                                break;
                            case MAX_SLOTS + 0:
                                targetPos = currentPos - 2;
                                break;
                            case MAX_SLOTS + 1:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS + 2:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 3:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 4:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 5:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 6:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 7:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 8:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 9:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 10:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS + 11:
                                targetPos = currentPos - 2;
                                break;
                            case MAX_SLOTS + 12:
                                targetPos = currentPos - 3;
                                break;
                        }
                    } else {
                        if (!inputActive) {
                            targetPos = currentPos - 3;
                        }
                    }
                }
                // range limitation
                if (targetPos < MAX_SLOTS) {
                    targetPos = MAX_SLOTS;
                } else if (targetPos > MAX_SPEED) {
                    targetPos = MAX_SPEED;
                }

                // 起跳
                if (frame == MAX_SLOTS + 11) {
                    jumpState[0] = 1;
                    jumpState[1] = 0;
                    jumpState[2] = 0;
                    jumpPhase = 0;
                    jumpSpeed = targetPos << 8;
                    inLeftLane = false;
                    inRightLane = true;
                    pendingJump = false;
                    inputActive = false;
                    stopped = false;
                    flags[0] = 0;
                    flags[1] = 0;
                    peakOffset = 0;
                    bounce[0] = 0;
                    bounce[1] = 0;
                    bounceOffset = 0;
                    bounceSpeed = 0;
                    cooldown = 0;
                    if (!firstRun) {
                        if (currentPos >= targetPos)
                            ++sameLevelStreak;
                        else
                            sameLevelStreak = 0;

                        currentPos = targetPos;
                    }

                } else {
                    if (heroSprite.finished) {
                        heroSprite.setSequence(11, 0);
                    }
                }
                return;

            case 6:
                // Window frames 0-9, launch at 9. Frames 0-3 take 3, 2, 1 and 0 off; frames 4-5
                // add 1, 6 adds 2, 7 adds 1, 8 keeps, and 9 takes 1 off. No press takes 3 off.
                if ((frame >= 0 && frame <= MAX_SLOTS + 5)) {

                    if (canvas.selectPressed) {
                        inputActive = true;
                        switch (frame) {
                            case MAX_SLOTS - 4:
                                targetPos = currentPos - 3;
                                break;
                            case MAX_SLOTS - 3:
                                targetPos = currentPos - 2;
                                break;
                            case MAX_SLOTS - 2:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS - 1:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 0:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 1:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 2:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 3:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 4:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 5:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS + 6:
                                targetPos = currentPos - 2;
                                break;
                        }
                    } else {
                        if (!inputActive) {
                            targetPos = currentPos - 3;
                        }
                    }
                }
                // limit check
                if (targetPos < MAX_SLOTS) {
                    targetPos = MAX_SLOTS;
                } else if (targetPos > MAX_SPEED) {
                    targetPos = MAX_SPEED;
                }

                if (frame == MAX_SLOTS + 5) {
                    jumpState[0] = 1;
                    jumpState[1] = 0;
                    jumpState[2] = 0;
                    jumpPhase = 0;
                    jumpSpeed = targetPos << 8;

                    inLeftLane = false;
                    inRightLane = true;
                    pendingJump = false;
                    inputActive = false;
                    stopped = false;
                    flags[0] = 0;
                    flags[1] = 0;
                    peakOffset = 0;
                    bounce[0] = 0;
                    bounce[1] = 0;
                    bounceOffset = 0;
                    bounceSpeed = 0;
                    cooldown = 0;
                    if (!firstRun) {
                        if (currentPos >= targetPos)
                            ++sameLevelStreak;
                        else
                            sameLevelStreak = 0;

                        currentPos = targetPos;
                    }
                } else {
                    if (heroSprite.finished) {
                        heroSprite.setSequence(11, 0);
                    }
                }
                return;

            case 7:
                // Counterpart of sequence 6 with the same window and table, launching into the
                // left lane at frame 9.
                if ((frame >= 0 && frame <= MAX_SLOTS + 5)) {

                    if (canvas.selectPressed) {
                        inputActive = true;
                        switch (frame) {
                            case MAX_SLOTS - 4:
                                targetPos = currentPos - 3;
                                break;
                            case MAX_SLOTS - 3:
                                targetPos = currentPos - 2;
                                break;
                            case MAX_SLOTS - 2:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS - 1:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 0:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 1:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 2:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 3:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 4:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 5:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS + 6:
                                targetPos = currentPos - 2;
                                break;
                        }
                    } else {
                        if (!inputActive) {
                            targetPos = currentPos - 3;
                        }
                    }
                }
                // 范围
                if (targetPos < MAX_SLOTS) {
                    targetPos = MAX_SLOTS;
                } else if (targetPos > MAX_SPEED) {
                    targetPos = MAX_SPEED;
                }

                // 起跳
                if (frame == MAX_SLOTS + 5) {
                    jumpState[0] = 1;
                    jumpState[1] = 0;
                    jumpState[2] = 0;
                    jumpPhase = 0;
                    jumpSpeed = targetPos << 8;
                    inLeftLane = true;
                    inRightLane = false;
                    pendingJump = false;
                    inputActive = false;
                    stopped = false;
                    flags[0] = 0;
                    flags[1] = 0;
                    peakOffset = 0;
                    bounce[0] = 0;
                    bounce[1] = 0;
                    bounceOffset = 0;
                    bounceSpeed = 0;
                    cooldown = 0;
                    if (!firstRun) {
                        if (currentPos >= targetPos)
                            ++sameLevelStreak;
                        else
                            sameLevelStreak = 0;
                        currentPos = targetPos;
                    }
                } else {
                    if (heroSprite.finished) {
                        heroSprite.setSequence(10, 0);
                    }
                }
                return;

            case 8:
                // Counterpart of sequence 5 with the same window and table, launching into the
                // left lane at frame 15.
                if (frame >= 0 && frame <= MAX_SLOTS + 11) {

                    if (canvas.selectPressed) {
                        inputActive = true;
                        switch (frame) {
                            case MAX_SLOTS - 4:
                                targetPos = currentPos - 6;
                                break;
                            case MAX_SLOTS - 3:
                                targetPos = currentPos - 5;
                                break;
                            case MAX_SLOTS - 2:
                                targetPos = currentPos - 4;
                                break;
                            case MAX_SLOTS - 1:
                                targetPos = currentPos - 3;
                                break;
                            case MAX_SLOTS + 0:
                                targetPos = currentPos - 2;
                                break;
                            case MAX_SLOTS + 1:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS + 2:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 3:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 4:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 5:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 6:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 7:
                                targetPos = currentPos + 2;
                                break;
                            case MAX_SLOTS + 8:
                                targetPos = currentPos + 1;
                                break;
                            case MAX_SLOTS + 9:
                                targetPos = currentPos;
                                break;
                            case MAX_SLOTS + 10:
                                targetPos = currentPos - 1;
                                break;
                            case MAX_SLOTS + 11:
                                targetPos = currentPos - 2;
                                break;
                            case MAX_SLOTS + 12:
                                targetPos = currentPos - 3;
                                break;
                        }
                    } else {
                        if (!inputActive) {
                            targetPos = currentPos - 3;
                        }
                    }
                }
                // limit check
                if (targetPos < MAX_SLOTS) {
                    targetPos = MAX_SLOTS;
                } else if (targetPos > MAX_SPEED) {
                    targetPos = MAX_SPEED;
                }

                // 起跳
                if (frame == MAX_SLOTS + 11) {
                    jumpState[0] = 1;
                    jumpState[1] = 0;
                    jumpState[2] = 0;
                    jumpPhase = 0;
                    jumpSpeed = targetPos << 8;
                    inLeftLane = true;
                    inRightLane = false;
                    pendingJump = false;
                    inputActive = false;
                    stopped = false;
                    flags[0] = 0;
                    flags[1] = 0;
                    peakOffset = 0;
                    bounce[0] = 0;
                    bounce[1] = 0;
                    bounceOffset = 0;
                    bounceSpeed = 0;
                    cooldown = 0;
                    if (!firstRun) {
                        if (currentPos >= targetPos)
                            ++sameLevelStreak;
                        else
                            sameLevelStreak = 0;

                        currentPos = targetPos;
                    }
                } else {
                    if (heroSprite.finished) {
                        heroSprite.setSequence(10, 0);
                    }
                }
                break;

            default:
                return;
        }

        // 只有动画4和8计数
        effectFrames++;
    }

    // 左侧补零
    String padNumber(int value, int length) {

        // Prefixes zeros up to length characters: 37 with length 4 gives 0037. A value that
        // already has length characters or more is returned unpadded, so 12345 stays 12345.
        int k = length - ((new StringBuffer().append(value).append("")).toString()).length();
        String s = "";
        for (int i = k - 1; i >= 0; i--) {

            s += "0";
        }

        return s + value;
    }

    // number sketcher
    void drawNumber(Graphics g, Image digits, int glyphCount, int num, int startx, int starty, int length) {

        // Draws num from a strip of glyphCount equal glyph columns, where glyph k is the character '0' + k.
        // Each character gets its own clip at startx + i * glyph width.
        if (digits == null)
            return;

        // length == -1 -> 不补零
        String sValue;
        if (length != -1)
            sValue = padNumber(num, length);
        else
            sValue = Integer.toString(num);
        int digit;
        int i;
        int stringLength = sValue.length();
        // Glyph width is the strip width divided by glyphCount. With a 100-px strip and 10 glyphs
        // that is 10 px; num 37 at startx 40 then puts the 7 in the clip at x 50, with the strip
        // drawn at x -20.
        int characterWidth = digits.getWidth() / glyphCount;
        int glyphHeight = digits.getHeight();

        for (i = stringLength - 1; i >= 0; i--) {
            // 48 is '0'. The strip is shifted left by digit glyph widths so only that glyph shows
            // in the clip.
            digit = sValue.charAt(i) - 48;
            g.setClip(startx + i * characterWidth, starty, characterWidth, glyphHeight);
            g.drawImage(digits, startx + i * characterWidth - digit * characterWidth, starty, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the current stage's maxHeight as four zero-padded digits from the ten-glyph strip, to
     * the right of the 31 x 15 label at (10, 2); 460 shows as 0460.
     */
    void drawScore(Graphics g) {
        int x0;//图片显示基点x
        int y0;
        //图片1
        x0 = 10;
        y0 = 2;
        g.setClip(x0, y0, 31, 15);
        g.drawImage(hudImages[0], x0, y0, Graphics.TOP | Graphics.LEFT);
        // 本图得分
        drawNumber(g, hudImages[2], 10, maxHeight, x0 + 29 + 8, y0 + 3, 4);
    }

    /**
     * Same layout at x 145 for the canvas's stored high score, indexed by screenId - 3.
     * canvas.screenId must therefore be at least 3 while this screen is drawn.
     */
    void drawHighScore(Graphics g) {
        int x0;
        int y0;

        x0 = 145;
        y0 = 2;
        g.setClip(x0, y0, 33, 15);
        g.drawImage(hudImages[1], x0, y0, Graphics.TOP | Graphics.LEFT);
        //最高分
        drawNumber(g, hudImages[2], 10, canvas.highScores[canvas.screenId - 3], x0 + 29 + 8, y0 + 3, 4);

    }

    /**
     * Paints the hero animation at (120, 280 + scrollY) while scrollY lies between -170 and
     * screenHeight - 80. It then draws the small burst beside the lane at y 200 while sequence 4
     * is playing and effectFrames is 0 to 3.
     */
    void drawHero(Graphics g) {

        // 人物显示
        if (heroSprite != null && scrollY >= -170 && scrollY <= screenHeight - 170 + 90)
            heroSprite.paint(g, 120, 280 + scrollY, false, false);

        if (heroSprite.sequence == 4 && effectFrames >= 0 && effectFrames <= 3) {

            int effectX = inLeftLane ? 84 : 125;
            g.setClip(effectX, 200, 42, 30);
            g.drawImage(hitImages[1], effectX, 200, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * From 36 to 19 the round banner is centred at y = (35 - countdownTicks) * 20 (-20, 0, 20 and
     * so on), capped at mid-screen, with the stage number 32 px left of centre under it. From 18
     * to 1 the start banner moves the same way from y -120, reaching 0 at 12 and 120 at 6.
     */
    void drawCountdown(Graphics g) {
        //start animation
        int x0 = 0;
        int y0 = 0;

        if (countdownTicks > 18) {
            x0 = screenWidth >> 1;//中间
            y0 = (35 - countdownTicks) * 20;//动态元素
            if (y0 >= screenHeight >> 1)
                y0 = screenHeight >> 1;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(countdownImages[0], x0, y0, Graphics.HCENTER | Graphics.VCENTER);

            x0 = x0 - 32;
            y0 = y0 + countdownImages[0].getHeight() / 2;
            // stageOffsets gives the y bounds of each number in countdownImages[1]: stage 0 uses rows
            // 0-24, stage 1 rows 24-45, stage 2 rows 45-62. stageIndex + 1 must stay within its 5
            // entries.
            int digitHeight = stageOffsets[stageIndex + 1] - stageOffsets[stageIndex];
            // Stage 1: digitHeight is 21, the clip spans y0 - 21 to y0, and the strip is drawn at
            // y0 - 45, so its row 24 is at the clip top.
            g.setClip(x0, y0 - digitHeight, countdownImages[1].getWidth(), digitHeight);
            g.drawImage(countdownImages[1], x0, y0 - digitHeight - stageOffsets[stageIndex], Graphics.TOP | Graphics.LEFT);
        } else if (countdownTicks > 0) {
            x0 = screenWidth >> 1;
            y0 = (12 - countdownTicks) * 20;
            if (y0 >= screenHeight >> 1)
                y0 = screenHeight >> 1;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(countdownImages[2], x0, y0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Runs at most once per object, since rankingsSaved is set here and never cleared in this
     * class. Every row except playerIndex gets a rival score of 60 to 100 percent of the stored
     * high score: Math.abs(nextInt() % 41) lies in 0..40, so a high score of 5000 with a draw of
     * 17 gives 5000 * 77 / 100 = 3850. The first canvas.scores.length sorted rows are copied out,
     * so that array may hold at most three entries.
     */
    void submitRanking() {
        //保存记录处理函数
        if (rankingsSaved)
            return;
        rankingsSaved = true;

        int i;

        for (i = 0; i < rankings.length; i++) {
            if (i != playerIndex)
                rankings[i][1] = canvas.highScores[canvas.screenId - 3] * (Math.abs(canvas.random.nextInt() % 41) + 60) / 100;
        }

        rankings[playerIndex][1] = score;

        // Sorts descending, moving ids with scores: any later row with a strictly higher score
        // swaps into position i. Scores {0: 3850, 1: 4200, 2: 3000} end up in id order 1, 0, 2.
        for (i = 0; i < rankings.length - 1; i++) {
            for (int j = i + 1; j < rankings.length; j++) {
                if (rankings[j][1] > rankings[i][1]) {
                    int tmp = rankings[i][1];
                    rankings[i][1] = rankings[j][1];
                    rankings[j][1] = tmp;
                    tmp = rankings[i][0];
                    rankings[i][0] = rankings[j][0];
                    rankings[j][0] = tmp;
                }
            }
        }

        for (i = 0; i < canvas.scores.length; i++) {
            canvas.scores[i] = rankings[i][1];
            canvas.playerSlots[i] = rankings[i][0];
            canvas.recordScore(i);
        }

        canvas.checkHighScore();
    }

    /**
     * Loads the image group for the current loadProgress, one group per value from 1 to 6,
     * skipping images already loaded, so a restart through restartLoading reuses what is still
     * held. An exception is printed and ends that group early, leaving the rest of its images
     * null, and loading still moves on.
     */
    void loadPhaseImages() {
        try {
            //分步加载图片
            switch (MainCanvas.loadProgress) {
                case 1:
                    if (heroImage == null)
                        heroImage = Image.createImage("/zhangfei/0.png");
                    if (hudBarImage == null)
                        hudBarImage = Image.createImage("/zhangfei/30.png");
                    break;
                case 2:
                    // Index 5 is left unloaded; drawBackground reads every other index from 0 to
                    // 22.
                    for (int i = spriteImages.length - 1; i >= 0; i--) {
                        if (i == 5)
                            continue;
                        if (spriteImages[i] == null)
                            spriteImages[i] = Image.createImage("/zhangfei/" + (i + 1) + ".png");
                    }
                    break;

                case 3:
                    if (playerImage == null)
                        playerImage = Image.createImage("/zhangfei/24.png");
                    if (digitImage == null)
                        digitImage = Image.createImage("/zhangfei/31.png");
                    break;

                case 4:
                    for (int i = hitImages.length - 1; i >= 0; i--) {
                        if (hitImages[i] == null)
                            hitImages[i] = Image.createImage("/zhangfei/" + (i + 25) + ".png");
                    }
                    break;

                case 5:
                    if (gridImage == null)
                        gridImage = Image.createImage("/grid.png");
                    for (int i = hudImages.length - 1; i >= 0; i--) {
                        if (hudImages[i] == null)
                            hudImages[i] = Image.createImage("/zhangfei/" + (i + 27) + ".png");
                    }
                    break;

                case 6:
                    if (countdownImages[0] == null)
                        countdownImages[0] = Image.createImage("/zyround.png");
                    if (countdownImages[1] == null)
                        countdownImages[1] = Image.createImage("/hisnumber.png");
                    if (countdownImages[2] == null)
                        countdownImages[2] = Image.createImage("/zystart.png");
                    // Runs on each pass through group 6 and relies on heroImage from group 1.
                    createHero();
                    break;

            }
        } catch (Exception ex) {
            System.out.println("load_img() " + ex);
        }
    }

    /**
     * Drops this screen's image references before checkScreenChange swaps screens. heroSprite is
     * left as it is. Because every image field ends up null, a later pass through loadPhaseImages
     * loads them all again.
     */
    void releaseImages() {

        if (gridImage != null) {
            gridImage = null;
        }
        if (digitImage != null) {
            digitImage = null;
        }
        if (hudBarImage != null) {
            hudBarImage = null;
        }
        if (heroImage != null) {
            heroImage = null;
        }
        for (int i = spriteImages.length - 1; i >= 0; i--) {
            if (spriteImages[i] != null) {
                spriteImages[i] = null;
            }
        }
        if (playerImage != null) {
            playerImage = null;
        }
        for (int i = hitImages.length - 1; i >= 0; i--) {
            hitImages[i] = null;
        }

        for (int i = hudImages.length - 1; i >= 0; i--) {
            hudImages[i] = null;
        }
        for (int i = countdownImages.length - 1; i >= 0; i--) {
            countdownImages[i] = null;
        }
    }

    /**
     * Together with firstRun from resetStage, this makes the first launch of each stage untimed,
     * at jumpSpeed 1024.
     */
    void startRun() {
        targetPos = MAX_SLOTS;
        currentPos = targetPos;
        heroSprite.setSequence(0, 0);//进入按键事件中
    }

    /**
     * Game-level setup, done once per load at the tenth loading step. resetStage, called right
     * after it and again between stages, resets everything per stage.
     */
    void prepareStage() {
        firstRun = true;
        stageIndex = 0;
        countdownTicks = 36;
        score = 0;
    }

    //this is to initialize the environment for each stage
    void resetStage() {

        // Drift layers, walkers and rollers return to fixed start positions, so every stage begins
        // with the same layout and no object in its hit state.
        bgLayerX[0] = 142;
        bgLayerX[1] = 32;
        bgLayerX[2] = 77;
        bgLayerX[3] = -10;
        bgLayerX[4] = -10;
        bgLayerX[5] = 76;
        bgLayerX[6] = 30;
        bgLayerX[7] = 34 + 86;
        cloudX[0] = (130 - 4);
        cloudX[1] = 6 + 12;
        obstacleY[0] = 26 + (130 - 90);
        obstacleY[1] = 0;
        obstacleY[2] = 130 + (130 - 80);
        // rollers
        rollerX[0] = 20;
        rollerX[1] = 60;
        rollerX[2] = (260 - 130);
        rollerX[3] = (-30 + 10);
        // reset obstacles
        for (int i = 6; i >= 0; --i) {
            obstacleTimer[i] = 0;

            for (int j = 1; j >= 0; --j) {
                obstacleState[i][j] = 0;
            }
        }

        scrollY = 0;
        jumpOffset = 0;
        jumpSpeed = 0;
        jumpState[0] = 0;
        jumpState[1] = 0;
        jumpState[2] = 0;
        // maxHeight restarts per stage, which is why step and drawSlide add it to score before
        // calling this.
        maxHeight = (0);
        jumpPhase = 0;
        sameLevelStreak = 0;
        comboLevel = 0;
        bounceOffset = 0;
        bounceSpeed = 0;
        bounce[0] = 0;
        bounce[1] = 0;
        messageTicks = (0);
        targetPos = 0;
        flags[0] = 1;
        flags[1] = 0;
        shakeState[0] = 0;
        shakeState[1] = 0;
        cooldown = 0;
        resetPending = false;
        stopped = false;
        effectFrames = 0;

        // 复位属性
        slideDistance = 0;
        slideSpeed = 0;
        sliding = false;

        // With firstRun set and both lanes cleared, the next stage starts with the untimed launch
        // and without the lane-based player image until that launch.
        firstRun = true;
        pendingAction = false;
        inLeftLane = false;
        inRightLane = false;
        pendingJump = false;
        inputActive = false;
    }
}
