/*
 * Runs one side-scrolling shooting stage: step advances the phase held in subState by one tick,
 * draw paints it, handleKey reacts to game.lastKeyCode and onMenuItem to pause-menu choices.
 * Loading spans 18 steps, with images loaded in groups by loadImages and the round reset at
 * progress 10. A ready phase then waits for fire, and play moves the player, camera, enemies,
 * bullets and timers until the clock runs out, which leads to a passed or end result and then a
 * ranking list. Player and bullet positions use 1/256-pixel units while enemies and labels use
 * whole world pixels, and everything is drawn at its world x minus cameraX. Key, sound, score and
 * screen-switch state live on MainCanvas, and this class both reads and writes it.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageScene implements Screen {
    /**
     * Player sprite, created at load progress 6 and null before then, which updatePlayer and
     * drawPlayer check. Sequence 1 is the only one from which handleKey fires, sequences 2 and 3
     * shoot one or three bullets, and sequence 0 is set at creation and by nextLevel.
     */
    AnimationPlayer player = null;
    MainCanvas game = null;
    /**
     * Source for pickEnemyType and enemy spacing; sortRankings uses game.random instead.
     */
    Random random = new Random();
    private int screenWidth;
    private int screenHeight;
    /**
     * Ticks counted by step in every phase. It paces the clock (every 17th tick), hill drift,
     * blinking, bobbing and the result animation, and drawBannerSlideIn zeroes it.
     */
    private int frameCount = 0;
    /**
     * Only 0 is ever assigned, so step, draw and handleKey always take their case 0.
     */
    private byte mode = 0;
    private final byte kindIdle = 0;
    private final byte kindRun = 1;
    /**
     * Current phase; the values 0 to 7 match the constants below: loading, playing, menu, help,
     * passed, end, ready and ranking list.
     */
    private byte subState = 0;
    /**
     * Phase to return to when the pause menu or help closes; it is set only by the -7 key in
     * handleKey.
     */
    private byte savedSubState = 0;
    private final byte loadingState = 0;
    private final byte playingState = 1;
    private final byte menuState = 2;
    private final byte helpState = 3;
    private final byte passedState = 4;
    private final byte endState = 5;
    private final byte readyState = 6;
    private final byte hiscoreState = 7;
    /**
     * Player x, y and horizontal speed, all in 1/256 pixels, so 30 * 256 is pixel 30; index 3 is
     * only ever zeroed.
     */
    int[] playerPos = new int[4];
    /**
     * Index 0 counts down the 170 ticks of a speed boost; index 1 is 1 while the speed is brought
     * back down after the boost ends.
     */
    int[] boostTimers = new int[2];
    /**
     * Gate for the next shot. It is cleared when a shot starts and set again when the volley's
     * last bullet expires or hits, when the triple-shot bonus ends, and by resetRound.
     */
    boolean canFire = false;
    /**
     * Six enemy slots of world x, y in pixels, type (-2 means a type still has to be rolled),
     * state (0 alive, 1 exploding, 2 destroyed) and explosion countdown.
     */
    int[][] enemies = new int[6][5];
    /**
     * Rising score labels: world x, screen y, value and active flag. Each scoring type owns one
     * slot, so a new hit of the same type restarts that label.
     */
    int[][] scorePopups = new int[6][4];
    /**
     * Enemy slot of the latest hit, read by handleHit for the label position.
     */
    int hitIndex = 0;
    /**
     * World x of the farthest enemy placed so far; recycled enemies are placed beyond it.
     */
    int spawnX = 0;
    /**
     * Points per enemy type; types 3 to 5 and 9 to 11 give pickups instead of points.
     */
    final int[] scoreValues = new int[]
            {10, 12, 15, 0, 0, 0, 20, 25, 30, 0, 0, 0};
    /**
     * Percent chance of each of the 12 types, one row per level. Each row sums to 100, so the roll
     * of 0 to 99 in pickEnemyType always lands on a type, and types with weight 0 never appear on
     * that level.
     */
    final int[][] dropWeights = new int[][]
            {{20, 20, 15, 5, 5, 5, 15, 0, 0, 5, 5, 5},
                    {10, 20, 15, 5, 5, 5, 15, 10, 0, 5, 5, 5},
                    {10, 10, 15, 5, 5, 5, 10, 10, 15, 5, 5, 5}};
    /**
     * Three bullet rows: x and y in 1/256 pixels, x and y speed per tick, remaining life in ticks
     * and a hit flag.
     */
    int[][] bullets = new int[3][6];
    /**
     * Rows of bullets in use: 1 normally, 3 while the triple-shot bonus runs.
     */
    int bulletCount = 1;
    /**
     * Ticks left of the triple-shot bonus.
     */
    int bonusTimer = 0;
    final int maxBullets = 9;
    /**
     * Per level, the bullet x speed without and with an active boost: 1500 is about 5.9 pixels per
     * tick and 2304 exactly 9.
     */
    final int[][] bulletSpeeds = new int[][]
            {{1500, 2304},
                    {1500, 2304},
                    {1500, 2304}};
    /**
     * World offsets of the four layers that scroll at a quarter of the camera speed;
     * drawBackground moves each one two screen widths on when it leaves the left edge.
     */
    int[] cloudX = new int[4];
    /**
     * World offsets of the three layers that scroll at a fifth of the camera speed plus a slow
     * drift; each moves 1.5 screen widths on when it leaves the left edge.
     */
    int[] hillX = new int[3];
    /**
     * Per level: base top speed in pixels per tick, clock start value, and the round score needed
     * to pass.
     */
    final int[][] levelParams = new int[][]
            {{6, 50, 300},
                    {6, 50, 400},
                    {6, 50, 500}};
    /**
     * Working copy of levelParams for the current level: index 0 is the current top speed (raised
     * by boosts), index 1 the clock counting down, index 2 the target.
     */
    int[] levelTimers = new int[3];
    /**
     * Index 0 flags the time-bonus alert and index 1 counts its ticks up to 21.
     */
    int[] flashTimers = new int[2];

    /**
     * Runs from 0 to 2 and indexes every per-level table, so it must stay below 3; nextLevel only
     * raises it while it is below 2.
     */
    byte level = 0;
    /**
     * Points scored this round. They are compared with the target when the clock ends and reset by
     * nextLevel, while score carries across levels.
     */
    int roundScore = 0;
    int score = 0;
    /**
     * Lets sortRankings run only once; no method of this class clears it.
     */
    private boolean rankingsReady = false;
    /**
     * Row of rankingTable that receives the player's score.
     */
    private int highlightRow = 1;
    /**
     * Rows of slot id and score; sortRankings replaces the scores of the other rows with random
     * fractions of the high score before sorting.
     */
    private int[][] rankingTable = new int[][]
            {{0, 5500},
                    {1, 0},
                    {2, 3000}};
    /**
     * World x of the screen's left edge; scrollCamera never lets it go below 0.
     */
    int cameraX = 0;
    final int cameraAnchor = 40;
    /**
     * Pairs of x, y for the slide-in banner, the passed or end banner, the first result bar, the
     * target number, the second bar and the round-score number. Entries 0 and 2 start at the
     * screen width and slide left.
     */
    int[] hudPositions = new int[12];
    /**
     * Step of the result animation, counted up by drawRoundResult and read by handleKey.
     */
    int animStep = 0;

    Image playerImage = null;
    Image bulletImage = null;
    Image groundImage = null;
    Image gridImage = null;
    Image hiscoreBackground = null;
    Image[] pilotImages = new Image[2];
    Image[] enemyBodyImages = new Image[2];
    Image[] bigExplosionImages = new Image[2];
    Image[] explosionImages = new Image[2];
    Image[] skyImages = new Image[3];
    Image[] cloudImages = new Image[5];
    Image[] hillImages = new Image[2];
    Image[] hudImages = new Image[5];
    Image[] labelImages = new Image[6];
    Image[] alertImages = new Image[2];

    public StageScene(MainCanvas game) {
        this.game = game;
        screenWidth = MainCanvas.SCREEN_WIDTH;
        screenHeight = MainCanvas.SCREEN_HEIGHT;
    }

    /**
     * Once game.screenChangePending is set, as handleKey does in the ranking phase, this drops the
     * scene's images, clears the flag and has the canvas replace screen 4 with screen 2.
     */
    public void checkScreenChange() {
        if (game.screenChangePending) {
            unloadImages();
            game.screenChangePending = false;
            game.destroyScreen(4);
            game.createScreen(2);
            game.screenId = 2;
        }
    }

    /**
     * Returns to the loading phase. loadImages only fills entries that are null, so images still
     * held are not loaded again.
     */
    public void restartLoading() {
        frameCount = 0;
        MainCanvas.loadProgress = 0;
        mode = 0;
        subState = 0;
    }

    /**
     * Advances the current phase by one tick; x and y are not read.
     */
    public void step(int x, int y) {
        switch (mode) {
            case 0:
                frameCount++;
                switch (subState) {
                    case 0:
                        // The group for the current progress is loaded before the count rises, so
                        // progress 0 loads nothing and groups 1 to 6 arrive on the 2nd to 7th
                        // calls.
                        loadImages();
                        MainCanvas.loadProgress++;
                        // Progress reaches 18 on the 18th call, and only then does the music start
                        // and the ready phase begin.
                        if (MainCanvas.loadProgress > 17) {
                            game.soundId = 0;
                            game.soundRepeat = -1;
                            game.playSound();
                            subState = 6;
                        } else if (MainCanvas.loadProgress == 10) {
                            resetRound();
                            level = 0;
                            roundScore = 0;
                            score = 0;
                            game.loadHiscoreImages();
                            game.animTick = 0;
                        }
                        break;
                    case 1:
                        // The hit test runs last, after updateBullets has moved the bullets, so it
                        // checks their positions for this tick.
                        updatePlayer();
                        updatePlayerMotion();
                        updateTimers();
                        updateEnemies();
                        updateBullets();
                        handleHit();
                        break;
                    // The ready phase only animates the player; nothing else moves until fire is
                    // pressed.
                    case 6:
                        updatePlayer();
                        break;
                    case 7:
                        // While the ranking list shows, only the canvas's animTick advances.
                        game.animTick++;
                        break;
                }
                break;
        }
    }

    /**
     * Paints the current phase. The camera is scrolled here rather than in step, and it snaps to
     * its target in every phase except play.
     */
    public void draw(Graphics g, boolean flag) {
        switch (mode) {
            case 0:
                switch (subState) {
                    case 0:
                        MainCanvas.drawLoadingBar(g);
                        // Snapping while loading puts the camera on its target before the ready
                        // phase is first drawn.
                        scrollCamera(true);
                        break;
                    case 1:
                        scrollCamera(false);
                        drawBackground(g);
                        drawEnemies(g);
                        drawBullets(g);
                        drawPlayer(g);
                        drawScoreHud(g);
                        drawClockHud(g);
                        drawAlerts(g);
                        drawBestScoreHud(g);
                        drawScorePopups(g);
                        // The back button shows for 6 ticks and hides for 6, following frameCount.
                        if (frameCount / 6 % 2 == 0) {
                            game.drawBackButton(g);
                        }
                        break;
                    case 2:
                        game.drawMenu(g, gridImage, 0, 12085336);
                        break;
                    case 3:
                        game.drawDialog(g, gridImage);
                        break;
                    case 4:
                        scrollCamera(true);
                        drawBackground(g);
                        drawEnemies(g);
                        drawBullets(g);
                        drawPlayer(g);
                        drawScoreHud(g);
                        drawClockHud(g);
                        drawBestScoreHud(g);
                        drawLevelPassed(g);
                        break;
                    case 5:
                        scrollCamera(true);
                        drawBackground(g);
                        drawEnemies(g);
                        drawBullets(g);
                        drawPlayer(g);
                        drawScoreHud(g);
                        drawClockHud(g);
                        drawBestScoreHud(g);
                        drawGameEnd(g);
                        break;
                    // The ready phase draws no enemies or bullets.
                    case 6:
                        scrollCamera(true);
                        drawBackground(g);
                        drawPlayer(g);
                        drawScoreHud(g);
                        drawClockHud(g);
                        drawBestScoreHud(g);
                        break;
                    case 7:
                    // An error while drawing the ranking list is printed, and the rest of that
                    // frame is skipped.
                    try {
                        game.drawHiscore(g);
                    } catch (Exception ex) {
                        System.out.println("draw hiscore error  " + ex);
                    }
                    break;
                }
                break;
        }
    }

    /**
     * Reacts to game.lastKeyCode. 53, 50 and 56 are the MIDP codes of the 5, 2 and 8 keys, and -5
     * or 53 act as fire or confirm.
     */
    public void handleKey() {
        switch (mode) {
            case 0:
                // -7 pauses only from states 1, 4 and 6. The state is kept in savedSubState so
                // that onMenuItem(0), or -7 in state 3, can return to it. The key is cleared so the
                // menu does not see it again.
                if ((game.lastKeyCode == -7) && subState != 7 && subState != 5 && subState != 0 && subState != 2 && subState != 3) {
                    savedSubState = subState;
                    subState = 2;
                    game.lastKeyCode = 0;
                }
                switch (subState) {
                    case 1:
                        // Firing needs running sequence 1 and canFire. The sequence chosen here
                        // spawns the bullets later from updatePlayer: one for sequence 2, three
                        // for sequence 3.
                        if (player.sequence == 1 && canFire && (game.lastKeyCode == -5 || game.lastKeyCode == 53)) {
                            if (bulletCount == 1) {
                                player.setSequence(2, 0);

                            } else if (bulletCount == 3) {
                                player.setSequence(3, 0);
                            }
                            canFire = false;
                        }
                        break;
                    case 2:
                        game.processMenuInput();
                        game.lastKeyCode = 0;
                        break;
                    case 3:
                        if (game.lastKeyCode == -7) {
                            // -7 closes help and returns to the phase saved when the menu opened.
                            subState = savedSubState;
                        } else {
                            // The other keys scroll the help text by one step.
                            if (game.lastKeyCode == -1 || game.lastKeyCode == 50) {
                                DrawTools.scrollBy(-1);
                            } else if (game.lastKeyCode == -2 || game.lastKeyCode == 56) {
                                DrawTools.scrollBy(1);
                            }
                        }
                        game.lastKeyCode = 0;
                        break;
                    case 4:
                        // Input is ignored until the result animation has shown its banner, which
                        // happens once animStep passes 14.
                        if (animStep > 14) {
                            // nextLevel returns false at the last level, and the passed screen
                            // then stays open.
                            if ((game.lastKeyCode == -5 || game.lastKeyCode == 53) && nextLevel()) {
                                subState = 6;
                            }
                        }
                        break;
                    case 5:
                        if (animStep > 14) {
                            if ((game.lastKeyCode == -5 || game.lastKeyCode == 53)) {
                                // Sound 2 plays once, the rankings are built, and the ranking
                                // phase follows.
                                game.soundId = 2;
                                game.soundRepeat = 1;
                                game.playSound();
                                sortRankings();
                                game.ready = false;
                                subState = 7;
                            }
                        }
                        break;
                    case 6:
                        // Fire starts the round: the play phase begins, together with the running
                        // sequence that allows shooting.
                        if (game.lastKeyCode == -5 || game.lastKeyCode == 53) {
                            subState = 1;
                            player.setSequence(1, 0);
                        }
                        break;
                    case 7:
                        if (game.lastKeyCode == -5 || game.lastKeyCode == 53 || game.lastKeyCode == -7) {
                            // The switch itself happens in checkScreenChange. nextScreenCode
                            // records 11 when game.playing is set and 3 otherwise.
                            game.screenChangePending = (true);
                            if (game.playing) {
                                game.nextScreenCode = (11);
                            } else {
                                game.nextScreenCode = (3);
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Applies a pause-menu choice: 0 resumes the saved phase and 1 opens help; any other item
     * leaves subState unchanged.
     */
    public void onMenuItem(int item) {
        if (item == 0) {
            subState = savedSubState;
        }
        if (item == 1) {
            subState = 3;
        }
    }

    /**
     * Moves cameraX toward the value that shows the player at screen x screenWidth/2 -
     * cameraAnchor. With a 240-pixel screen and the player at pixel 30 the target is 30 - 120 + 40
     * = -50, clamped to 0, so the camera holds still until the player passes pixel 80.
     */
    void scrollCamera(boolean immediate) {
        // delta is the distance from cameraX to that target.
        int delta = (playerPos[0] >> 8) - (screenWidth >> 1) + (cameraAnchor - cameraX);
        if (immediate) {
            cameraX += delta;
        } else {
            // During play the move is eased by easeStep, using the player's speed in whole pixels.
            cameraX += easeStep(delta, playerPos[2] >> 8);
        }

        // A negative cameraX would make the tiling loops in drawBackground start right of 0 and
        // leave a gap at the left edge.
        if (cameraX < 0) {
            cameraX = 0;
        }
    }

    /**
     * Returns this frame's camera move for a remaining gap delta and a player speed, both in
     * pixels. A gap no larger than the speed is closed at once. Otherwise the move is the speed,
     * when it points the same way as the gap, plus a catch-up of 1, 2, 4 or 9 chosen by gap size.
     * Example: delta 20 and speed 6 leave 14, a catch-up of 2 and a move of 8; delta -20 with
     * speed 6 gives -4 and no speed is added.
     */
    static int easeStep(int delta, int speed) {
        if (Math.abs(delta) > Math.abs(speed)) {
            // speed != 0 guards the division, and delta / speed > 0 means both have the same sign.
            if (speed != 0 && delta / speed > 0) {
                delta -= speed;
            }

            // The thresholds pick the catch-up from what is left of the gap after the speed is
            // taken off.
            if (delta > 0) {
                if (delta < 4) {
                    delta = 1;
                } else if (delta < 16) {
                    delta = 2;
                } else if (delta < 32) {
                    delta = 4;
                } else {
                    delta = 9;
                }

                if (speed > 0) {
                    delta += speed;
                }
            } else {
                if (delta > -4) {
                    delta = -1;
                } else if (delta > -16) {
                    delta = -2;
                } else if (delta > -32) {
                    delta = -4;
                } else {
                    delta = -9;
                }

                if (speed < 0) {
                    delta += speed;
                }
            }
        }

        return delta;
    }

    /**
     * Accelerates the x speed by 80 per tick up to the top speed levelTimers[0], which is in whole
     * pixels and is therefore shifted by 8, then adds the speed to x. From the start speed 768
     * toward a top of 6 the steps stop at 1568, just over 1536, after 10 ticks.
     */
    void updatePlayerMotion() {
        // When the boost countdown reaches 0, the slow-down phase starts and the base top speed is
        // restored.
        if (boostTimers[0] > 0 && --boostTimers[0] <= 0) {
            boostTimers[0] = 0;
            boostTimers[1] = 1;
            levelTimers[0] = levelParams[level][0];
        }

        if (boostTimers[1] == 1) {
            // While slowing down the speed drops 40 per tick and acceleration is skipped. The flag
            // clears on the first tick the speed is under the top speed, and acceleration resumes
            // on the next tick.
            if (playerPos[2] >= levelTimers[0] << 8) {
                playerPos[2] -= 40;
            } else {
                boostTimers[1] = 0;
            }
        } else if (playerPos[2] < levelTimers[0] << 8) {
            playerPos[2] += 80;
        }

        playerPos[0] += playerPos[2];
    }

    /**
     * Draws the background layers from back to front, each scrolled by a fraction of cameraX:
     * skyImages[0] at full speed, a plain fill, three hills at a fifth plus one pixel of drift
     * every 4 ticks, four clouds at a quarter, a band at a third, the ground at three quarters and
     * two rows of skyImages[1] at full speed. Each tiled layer starts at -(offset % tileW),
     * between -tileW + 1 and 0, and repeats up to the right edge.
     */
    void drawBackground(Graphics g) {
        int tileW = 72;
        int tileH = 99;
        int drawX = 0;
        int drawY = screenHeight - tileH;
        for (int i = drawX - (cameraX) % tileW; i < screenWidth; i += tileW) {
            g.setClip(i, drawY, tileW, tileH);
            g.drawImage(skyImages[0], i, drawY, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x31C9FA);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Plain fill for the top 110 pixels, behind the hills and clouds.
        g.fillRect(0, 0, screenWidth, 110);
        int w = 52;
        int h = 26;
        drawY = 20;
        // Screen x of a hill: its base offset, minus a fifth of the camera, minus one pixel every
        // 4 ticks.
        drawX = hillX[0] - (cameraX / 5) - (frameCount >> 2);
        // Once a hill is fully past the left edge, its base moves 1.5 screen widths to the right.
        // The new position shows from the next frame, since this frame's drawX is already off
        // screen.
        hillX[0] = drawX < -w ? hillX[0] + (screenWidth + (screenWidth >> 1)) : hillX[0];
        if (drawX >= -w && drawX <= screenWidth) {
            g.setClip(drawX, drawY, w, h);
            g.drawImage(hillImages[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        w = 39;
        h = 20;
        drawY = 40;
        drawX = hillX[1] - (cameraX / 5) - (frameCount >> 2);
        hillX[1] = drawX < -w ? hillX[1] + (screenWidth + (screenWidth >> 1)) : hillX[1];
        if (drawX >= -w && drawX <= screenWidth) {
            g.setClip(drawX, drawY, w, h);
            g.drawImage(hillImages[1], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        w = 39;
        h = 20;
        drawY = 55;
        drawX = hillX[2] - (cameraX / 5) - (frameCount >> 2);
        hillX[2] = drawX < -w ? hillX[2] + (screenWidth + (screenWidth >> 1)) : hillX[2];
        if (drawX >= -w && drawX <= screenWidth) {
            g.setClip(drawX, drawY, w, h);
            g.drawImage(hillImages[1], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        w = 38;
        h = 22;
        drawY = 70;
        drawX = cloudX[0] - (cameraX >> 2);
        // Clouds wrap by two screen widths instead.
        cloudX[0] = drawX < -w ? cloudX[0] + (screenWidth << 1) : cloudX[0];
        if (drawX >= -w && drawX <= screenWidth) {
            g.setClip(drawX, drawY, w, h);
            g.drawImage(cloudImages[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        drawX = cloudX[2] - (cameraX >> 2);
        cloudX[2] = drawX < -w ? cloudX[2] + (screenWidth << 1) : cloudX[2];
        if (drawX >= -w && drawX <= screenWidth) {
            g.setClip(drawX, drawY, w, h);
            g.drawImage(cloudImages[1], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        w = 21;
        h = 25;
        drawY = 60;
        drawX = cloudX[1] - (cameraX >> 2);
        cloudX[1] = drawX < -w ? cloudX[1] + (screenWidth << 1) : cloudX[1];
        if (drawX >= -w && drawX <= screenWidth) {
            // Clouds 1 and 3 also draw a 7 by 35 strip of cloudImages[4], 6 pixels right and 20
            // down. The strip is drawn first, so the cloud covers its top.
            g.setClip(drawX + 6, drawY + 20, 7, 35);
            g.drawImage(cloudImages[4], drawX + 6, drawY + 20, Graphics.TOP | Graphics.LEFT);
            g.setClip(drawX, drawY, w, h);
            g.drawImage(cloudImages[2], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        drawX = cloudX[3] - (cameraX >> 2);
        cloudX[3] = drawX < -w ? cloudX[3] + (screenWidth << 1) : cloudX[3];
        if (drawX >= -w && drawX <= screenWidth) {
            g.setClip(drawX + 6, drawY + 20, 7, 35);
            g.drawImage(cloudImages[4], drawX + 6, drawY + 20, Graphics.TOP | Graphics.LEFT);
            g.setClip(drawX, drawY, w, h);
            g.drawImage(cloudImages[3], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        tileW = 140;
        tileH = 29;
        drawX = 0;
        drawY = 90;
        for (int i = drawX - (cameraX / 3) % tileW; i < screenWidth; i += tileW) {
            g.setClip(i, drawY, tileW, tileH);
            g.drawImage(skyImages[2], i, drawY, Graphics.TOP | Graphics.LEFT);
        }
        tileW = 72;
        tileH = 111;
        drawX = 0;
        // The ground sits above a strip whose height is read from skyImages[0].
        drawY = screenHeight - tileH - skyImages[0].getHeight();
        // The ground scrolls at three quarters of the camera speed: cameraX 100 gives an offset of
        // 75, so the tiles start at -3.
        for (int i = drawX - ((cameraX * 3) >> 2) % tileW; i < screenWidth; i += tileW) {
            g.setClip(i, drawY, tileW, tileH);
            g.drawImage(groundImage, i, drawY, Graphics.TOP | Graphics.LEFT);
        }
        tileW = 140;
        tileH = 28;
        drawX = 0;
        drawY = 200;
        // The two rows of skyImages[1] sit at y 200 and at the tile height above the bottom edge
        // plus 3.
        for (int i = drawX - (cameraX) % tileW; i < screenWidth; i += tileW) {
            g.setClip(i, drawY, tileW, tileH);
            g.drawImage(skyImages[1], i, drawY, Graphics.TOP | Graphics.LEFT);
        }
        drawX = 0;
        drawY = screenHeight + 3 - tileH;
        for (int i = drawX - (cameraX) % tileW; i < screenWidth; i += tileW) {
            g.setClip(i, drawY, tileW, tileH);
            g.drawImage(skyImages[1], i, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Left-pads value with zeros to width characters: 42 with width 4 gives "0042". A value with
     * more digits than width is returned whole, and a negative value keeps its minus sign after
     * the zeros.
     */
    String zeroPad(int value, int width) {
        int padCount = width - new StringBuffer().append(value).append("").toString().length();
        String s = "";
        for (int i = padCount - 1; i >= 0; i--) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        return new StringBuffer().append(s).append(value).toString();
    }

    /**
     * Draws value as zero-padded digits taken from img, a strip of frames equal cells. Each
     * character c picks cell c - '0': the clip shows one cell at x + i * cellWidth, and the image
     * is shifted left by digit * cellWidth. For 42 at width 4 with 6-pixel cells, the 4 comes from
     * image x 24 and lands at x + 12. A null image draws nothing.
     */
    void drawNumber(Graphics g, Image img, int frames, int value, int x, int y, int width) {
        if (img == null) {
            return;
        }
        String s = zeroPad(value, width);
        int len = s.length();
        int partW = img.getWidth() / frames;
        int partH = img.getHeight();
        for (int i = len - 1; i >= 0; i--) {
            int num = s.charAt(i) - 48;
            g.setClip(x + i * partW, y, partW, partH);
            g.drawImage(img, x + i * partW - num * partW, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each active label rises 5 pixels per draw and turns off once y reaches 0 or less; starting
     * from the enemy line at 130, that takes 26 draws. The motion happens here during drawing, not
     * in step.
     */
    void drawScorePopups(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 5; i >= 0; i--) {
            if (scorePopups[i][3] == 1) {
                if (scorePopups[i][1] > 0) {
                    scorePopups[i][1] -= 5;
                    if (scorePopups[i][1] <= 0) {
                        scorePopups[i][3] = 0;
                    }
                }
                String txt = Integer.toString(scorePopups[i][2]);
                DrawTools.drawOutlinedString(g, Font.getFont(32, 1, 0), txt, -1, 0, scorePopups[i][0] - cameraX, scorePopups[i][1], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Alternates between two regions of alertImages[1] every 4 ticks: a 69-wide region from image
     * x 49 while frameCount % 8 is 0 to 3, and a 65-wide region from image x 116 otherwise.
     */
    void drawAlert(Graphics g, int x, int y) {
        int t = frameCount % 8;
        if (t >= 0 && t <= 3) {
            g.setClip(x, y, 69, 48);
            g.drawImage(alertImages[1], x - 49, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, 65, 48);
            g.drawImage(alertImages[1], x - 116, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the 49-pixel region at the left of alertImages[1], 10 pixels in from x; drawAlerts
     * uses it on the first and last tick of each alert.
     */
    void drawStatusBox(Graphics g, int x, int y) {
        g.setClip(x + 10, y, 49, 48);
        g.drawImage(alertImages[1], x + 10, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * dir 0, 1 or 2 selects the row of alertImages[0] at image y 0, 17 or 34. The last row shows
     * only 16 pixels, and any other dir draws nothing.
     */
    void drawArrow(Graphics g, int x, int y, int dir) {
        if (dir == 0) {
            g.setClip(x, y, 34, 17);
            g.drawImage(alertImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        } else if (dir == 1) {
            g.setClip(x, y, 34, 17);
            g.drawImage(alertImages[0], x, y - 17, Graphics.TOP | Graphics.LEFT);
        } else if (dir == 2) {
            g.setClip(x, y, 34, 16);
            g.drawImage(alertImages[0], x, y - 34, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows up to three alerts at x 160, one for each kind of pickup. Each alert is a box, then
     * about 17 ticks of blinking with its arrow, then a box again. boostTimers[0] starts at 170
     * and counts down each tick, so the box shows at 169 and 151, blinking runs from 168 to 152,
     * and nothing shows after that.
     */
    void drawAlerts(Graphics g) {
        int x = 0;
        int y = 0;
        if (boostTimers[0] > 0) {
            x = 160;
            y = 138;
            if (boostTimers[0] == 169 || boostTimers[0] == 151) {
                drawStatusBox(g, x, y);
            } else if (boostTimers[0] < 169 && boostTimers[0] > 151) {
                drawAlert(g, x, y);
                drawArrow(g, x + 21, y + 15, 0);
            }
        }
        // Triple-shot alert: the box shows at 135 and 117 of the 136-tick bonus, with blinking in
        // between.
        if (bonusTimer > 0) {
            x = 160;
            y = 190;
            if (bonusTimer == 135 || bonusTimer == 117) {
                drawStatusBox(g, x, y);
            } else if (bonusTimer < 135 && bonusTimer > 117) {
                drawAlert(g, x, y);
                drawArrow(g, x + 21, y + 15, 1);
            }
        }
        // The time-bonus alert counts up instead: the box shows at 0 and 18, blinking runs from 1
        // to 17, nothing shows at 19 and 20, and updateTimers ends the alert at 21.
        if (flashTimers[0] == 1) {
            x = 160;
            y = 245;
            if (flashTimers[1] == 0 || flashTimers[1] == 18) {
                drawStatusBox(g, x, y);
            } else if (flashTimers[1] > 0 && flashTimers[1] < 18) {
                drawAlert(g, x, y);
                drawArrow(g, x + 21, y + 15, 2);
            }
        }
    }

    /**
     * Draws the label, then the running score as four digits; a score past 9999 adds a fifth digit
     * to the right.
     */
    void drawScoreHud(Graphics g) {
        int x = 10;
        int y = 2;
        g.setClip(x, y, 33, 15);
        g.drawImage(hudImages[1], x, y, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, hudImages[2], 10, score, x + 37, y + 3, 4);
    }

    /**
     * The best score shown is game.highScores at index screenId - 3, the same entry that
     * sortRankings scales for the rivals.
     */
    void drawBestScoreHud(Graphics g) {
        int x = 145;
        int y = 2;
        g.setClip(x, y, 33, 15);
        g.drawImage(hudImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, hudImages[2], 10, game.highScores[game.screenId - 3], x + 37, y + 3, 4);
    }

    /**
     * Counts the clock down by one on every 17th tick, so a start value of 50 lasts about 850
     * ticks. When it reaches 0, levels 0 and 1 pass if roundScore meets the target and end
     * otherwise, and level 2 always ends. Also ends the triple-shot bonus and the time-bonus alert
     * when their time is up.
     */
    void updateTimers() {
        if (levelTimers[1] > 0) {
            if (frameCount % 17 == 0) {
                levelTimers[1]--;
            }
            if (levelTimers[1] <= 0) {
                if (level < 2) {
                    if (roundScore >= levelParams[level][2]) {
                        subState = 4;
                    } else {
                        subState = 5;
                    }
                } else {
                    subState = 5;
                }
            }
        }
        // When the bonus expires, single shots return and firing is re-armed.
        if (bonusTimer > 0 && --bonusTimer <= 0) {
            bulletCount = 1;
            canFire = true;
            bonusTimer = 0;
        }
        if (flashTimers[0] == 1 && ++flashTimers[1] >= 21) {
            flashTimers[0] = 0;
        }
    }

    /**
     * Draws an icon, then the clock as three digits from the 12-cell strip hudImages[3], then the
     * 8-pixel region at image x 88 of that strip at x 232.
     */
    void drawClockHud(Graphics g) {
        int x = 186;
        int y = 302;
        int x2 = 232;
        int y2 = 300;
        g.setClip(x, y, 10, 10);
        g.drawImage(hudImages[4], x, y, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, hudImages[3], 12, levelTimers[1], x + 20, y - 2, 3);
        g.setClip(x2, y2, 8, 11);
        g.drawImage(hudImages[3], x2 - 88, y2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Slides the first banner left 18 pixels per draw, from the screen width until it is at or
     * left of screenWidth/2 - 38. Each move that stays at or right of that stop zeroes frameCount,
     * which restarts the every-third-tick count in drawRoundResult while the banner moves.
     */
    void drawBannerSlideIn(Graphics g) {
        if (hudPositions[0] > (screenWidth >> 1) - 38) {
            hudPositions[0] -= 18;
            if (hudPositions[0] >= (screenWidth >> 1) - 38) {
                frameCount = 0;
            }
        }
        g.setClip(hudPositions[0], hudPositions[1], 82, 25);
        g.drawImage(labelImages[2], hudPositions[0], hudPositions[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The second banner slides on hudPositions[2] toward screenWidth/2 - 56. It stops on the first
     * move that reaches or passes that point, so it can end up to 17 pixels left of it.
     */
    void drawPassedBanner(Graphics g) {
        if (hudPositions[2] > (screenWidth >> 1) - 56) {
            hudPositions[2] -= 18;
        }
        g.setClip(hudPositions[2], hudPositions[3], 121, 26);
        g.drawImage(labelImages[0], hudPositions[2], hudPositions[3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same slide as drawPassedBanner, on the shared hudPositions[2], but with the end label.
     */
    void drawEndBanner(Graphics g) {
        if (hudPositions[2] > (screenWidth >> 1) - 56) {
            hudPositions[2] -= 18;
        }
        g.setClip(hudPositions[2], hudPositions[3], 106, 26);
        g.drawImage(labelImages[1], hudPositions[2], hudPositions[3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * animStep rises once every 3 ticks. The first bar grows 17 pixels per step, reaching 68 at
     * step 4. The target score shows from step 5, the second bar fills over steps 8 to 11, the
     * round score shows from step 12 and the banner from step 14. handleKey takes no input until
     * animStep is above 14.
     */
    void drawRoundResult(Graphics g) {
        int barW;

        // frameCount 0 is skipped, so a count just zeroed by drawBannerSlideIn does not advance
        // animStep.
        if (frameCount != 0 && frameCount % 3 == 0) {
            animStep++;
        }
        barW = Math.min(68, animStep * 17);
        g.setClip(hudPositions[4], hudPositions[5], barW, 19);
        g.drawImage(labelImages[3], hudPositions[4], hudPositions[5], Graphics.TOP | Graphics.LEFT);

        if (animStep > 4) {
            drawNumber(g, hudImages[2], 10, levelParams[level][2], hudPositions[6], hudPositions[7], 4);
        }

        if (animStep > 5) {
            g.setClip(hudPositions[6] + 40, hudPositions[7] - 3, 19, 18);
            g.drawImage(labelImages[5], hudPositions[6] + 40, hudPositions[7] - 3, Graphics.TOP | Graphics.LEFT);
        }

        if (animStep > 6) {
            barW = Math.min(68, (animStep - 7) * 17);
            g.setClip(hudPositions[8], hudPositions[9], barW, 19);
            g.drawImage(labelImages[4], hudPositions[8], hudPositions[9], Graphics.TOP | Graphics.LEFT);
        }

        if (animStep > 11) {
            drawNumber(g, hudImages[2], 10, roundScore, hudPositions[10], hudPositions[11], 4);
        }

        if (animStep > 12) {
            g.setClip(hudPositions[10] + 40, hudPositions[11] - 3, 19, 18);
            g.drawImage(labelImages[5], hudPositions[10] + 40, hudPositions[11] - 3, Graphics.TOP | Graphics.LEFT);
        }

        if (animStep > 13) {
            // The passed and end phases share this animation and differ only in the banner.
            if (subState == 4) {
                drawPassedBanner(g);
            } else if (subState == 5) {
                drawEndBanner(g);
            }
        }
    }

    /**
     * Covers the screen with 46 by 17 tiles, adding one column and one row to fill the remainder:
     * a 240-wide screen gets 240 / 46 + 1 = 6 columns, 276 pixels.
     */
    void drawBackdropTiles(Graphics g) {
        int cols = screenWidth / 46 + 1;
        int rows = screenHeight / 17 + 1;
        for (int col = cols - 1; col >= 0; col--) {
            for (int row = rows - 1; row >= 0; row--) {
                g.setClip(col * 46, row * 17, 46, 17);
                g.drawImage(hiscoreBackground, col * 46, row * 17, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Drawn over the frozen stage. It does the same as drawGameEnd, because drawRoundResult picks
     * the banner from subState.
     */
    void drawLevelPassed(Graphics g) {
        drawBackdropTiles(g);
        drawBannerSlideIn(g);
        drawRoundResult(g);
    }

    void drawGameEnd(Graphics g) {
        drawBackdropTiles(g);
        drawBannerSlideIn(g);
        drawRoundResult(g);
    }

    /**
     * Builds the ranking list once for this object. Each rival row gets 60 to 100 percent of the
     * stored high score, the player's row gets score, and an exchange sort orders the rows by
     * score, highest first, moving the ids with their scores. With a high score of 5000 and a roll
     * of 20, a rival gets 5000 * 80 / 100 = 4000. The first game.scores.length rows are then
     * copied into the canvas and recorded, so that length must not exceed 3.
     */
    void sortRankings() {
        if (rankingsReady) {
            return;
        }
        rankingsReady = true;
        for (int i = 0; i < rankingTable.length; i++) {
            if (i != highlightRow) {
                // nextInt() % 41 lies in -40..40, so its absolute value adds 0 to 40 to the base
                // of 60.
                rankingTable[i][1] = (game.highScores[game.screenId - 3] * (60 + Math.abs(game.random.nextInt() % 41)) / 100);
            }
        }
        rankingTable[highlightRow][1] = score;
        for (int i = 0; i < rankingTable.length - 1; i++) {
            for (int j = i + 1; j < rankingTable.length; j++) {
                if (rankingTable[j][1] > rankingTable[i][1]) {
                    int tmp = rankingTable[i][1];
                    rankingTable[i][1] = rankingTable[j][1];
                    rankingTable[j][1] = tmp;
                    tmp = rankingTable[i][0];
                    rankingTable[i][0] = rankingTable[j][0];
                    rankingTable[j][0] = tmp;
                }
            }
        }
        for (int i = 0; i < game.scores.length; i++) {
            game.scores[i] = rankingTable[i][1];
            game.playerSlots[i] = rankingTable[i][0];
            game.recordScore(i);
        }
        game.checkHighScore();
    }

    /**
     * Rolls 0 to 99 and walks the cumulative weights of the current level. On level 0, rolls 0 to
     * 19 give type 0, 20 to 39 type 1, 40 to 54 type 2, 55 to 69 types 3 to 5 in fives, 70 to 84
     * type 6 and 85 to 99 types 9 to 11 in fives; types 7 and 8 have empty ranges. -1 comes back
     * only if a row sums to less than 100.
     */
    int pickEnemyType() {
        int idx = Math.abs(random.nextInt() % 100);
        if (idx >= 0 && idx < dropWeights[level][0]) {
            return 0;
        }
        if (idx >= dropWeights[level][0] && idx < dropWeights[level][0] + dropWeights[level][1]) {
            return 1;
        }
        if (idx >= dropWeights[level][0] + dropWeights[level][1] && idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2]) {
            return 2;
        }
        if (idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] && idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3]) {
            return 3;
        }
        if (idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] && idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4]) {
            return 4;
        }
        if (idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] && idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5]) {
            return 5;
        }
        if (idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] && idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6]) {
            return 6;
        }
        if (idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] && idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7]) {
            return 7;
        }
        if (idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7] && idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7] + dropWeights[level][8]) {
            return 8;
        }
        if (idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7] + dropWeights[level][8] && idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7] + dropWeights[level][8] + dropWeights[level][9]) {
            return 9;
        }
        if ((idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7] + dropWeights[level][8] + dropWeights[level][9]) && (idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7] + dropWeights[level][8] + dropWeights[level][9] + dropWeights[level][10])) {
            return 10;
        }
        if ((idx >= dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7] + dropWeights[level][8] + dropWeights[level][9] + dropWeights[level][10]) && (idx < dropWeights[level][0] + dropWeights[level][1] + dropWeights[level][2] + dropWeights[level][3] + dropWeights[level][4] + dropWeights[level][5] + dropWeights[level][6] + dropWeights[level][7] + dropWeights[level][8] + dropWeights[level][9] + dropWeights[level][10] + dropWeights[level][11])) {
            return 11;
        }
        return -1;
    }

    /**
     * Places all six enemies to the right of the screen, starting with slot 5, each screenWidth/2
     * plus up to screenWidth/4 - 1 beyond the previous one; on a 240-pixel screen the gaps are 120
     * to 179. Every enemy starts alive at y 130 with type -2, so updateEnemies rolls its type on
     * the next tick. Also clears every label.
     */
    void spawnEnemies() {
        spawnX = screenWidth;
        hitIndex = 0;
        for (int i = 5; i >= 0; i--) {
            spawnX += (screenWidth >> 1) + Math.abs(random.nextInt() % (screenWidth >> 2));
            enemies[i][0] = spawnX;
            enemies[i][1] = 130;
            enemies[i][2] = -2;
            enemies[i][3] = 0;
            enemies[i][4] = 0;
        }
        for (int i = 5; i >= 0; i--) {
            for (int j = 3; j >= 0; j--) {
                scorePopups[i][j] = 0;
            }
        }
    }

    /**
     * For each slot: rolls a type when one is pending, moves types 6 to 11 right while they are
     * alive and near the screen, recycles slots that are more than 30 pixels past the left edge,
     * and runs the explosion countdowns.
     */
    void updateEnemies() {
        for (int i = 5; i >= 0; i--) {
            // A pending slot also returns to alive, which revives a destroyed or exploding slot
            // once it has been recycled. If the first roll returns -1 the slot stays pending and
            // tries again next tick; the type stored comes from a second, separate roll.
            if (enemies[i][2] == -2) {
                if (pickEnemyType() != -1) {
                    enemies[i][2] = pickEnemyType();
                }
                enemies[i][3] = 0;
            } else {
                if (enemies[i][3] == 0) {
                    // Types 6 to 11 move 2 pixels right per tick while within 30 pixels left and
                    // 10 pixels right of the screen, and spawnX gains 2 on even ticks for each
                    // such enemy.
                    if (enemies[i][2] >= 6 && enemies[i][2] <= 11 && enemies[i][0] - cameraX < screenWidth + 10 && enemies[i][0] - cameraX > -30) {
                        enemies[i][0] += 2;
                        if (frameCount % 2 == 0) {
                            spawnX += 2;
                        }
                    }
                }
                // On recycling, spawnX moves on by a quarter (1 roll in 5), two thirds (1 in 5) or
                // a third (3 in 5) of the screen width, that is 60, 160 or 80 on a 240-pixel
                // screen, and the slot is placed there with its type pending.
                if (enemies[i][0] - cameraX < -30) {
                    switch (Math.abs(random.nextInt() % 5)) {
                        case 0:
                            spawnX += screenWidth >> 2;
                            break;
                        case 1:
                            spawnX += (screenWidth * 2) / 3;
                            break;
                        default:
                            spawnX += screenWidth / 3;
                            break;
                    }
                    enemies[i][0] = spawnX;
                    enemies[i][2] = -2;
                }
                // The explosion countdown starts at 3, and the slot becomes destroyed on the
                // fourth tick, when the count would drop below 0.
                if (enemies[i][3] == 1 && enemies[i][4] >= 0 && --enemies[i][4] < 0) {
                    enemies[i][4] = 0;
                    enemies[i][3] = 2;
                }
            }
        }
    }

    /**
     * Draws in two passes, so types 0 to 5 appear over types 6 to 11. Each sheet holds six frames
     * side by side, and the frame is the type, minus 6 in the first pass. Alive enemies draw an
     * extra part below their frame. Exploding ones draw the first explosion image at counts 3 and
     * 2 and the second at 1 and 0, and destroyed ones draw nothing.
     */
    void drawEnemies(Graphics g) {
        int w = pilotImages[0].getWidth() / 6;
        int h = pilotImages[0].getHeight();
        int w2 = enemyBodyImages[0].getWidth() / 6;
        int h2 = enemyBodyImages[0].getHeight();
        for (int i = 5; i >= 0; i--) {
            int drawX = enemies[i][0] - cameraX;
            int type = enemies[i][2];

            if (type < 0 || type > 5) {
                if (enemies[i][3] == 0) {
                    if (drawX > -w2 && drawX < screenWidth) {
                        // Types 6 to 11 are drawn 4 pixels higher, and findHitEnemy uses the same
                        // offset.
                        int drawY = enemies[i][1] - 4;

                        g.setClip(drawX + 2, drawY + 15, 11, 17);
                        g.drawImage(enemyBodyImages[1], drawX + 2, drawY + 15, Graphics.TOP | Graphics.LEFT);

                        g.setClip(drawX, drawY, w2, h2);
                        g.drawImage(enemyBodyImages[0], drawX - ((type - 6) * w2), drawY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (enemies[i][3] == 1) {
                    int drawY = enemies[i][1];

                    if (enemies[i][4] / 2 == 1) {
                        g.setClip(drawX - 2, drawY - 6, 21, 34);
                        g.drawImage(explosionImages[0], drawX - 6, drawY, Graphics.TOP | Graphics.LEFT);// 爆炸
                    } else {
                        g.setClip(drawX, drawY, 23, 28);
                        g.drawImage(explosionImages[1], drawX, drawY, Graphics.TOP | Graphics.LEFT);// 爆炸
                    }
                }
            }
        }
        for (int i = 5; i >= 0; i--) {
            int drawX = enemies[i][0] - cameraX;
            int type = enemies[i][2];

            if (type < 6 || type > 11) {
                if (enemies[i][3] == 0) {
                    if (drawX > -w && drawX < screenWidth) {
                        int drawY = enemies[i][1];

                        g.setClip(drawX + 2, drawY + 23, 21, 29);
                        g.drawImage(pilotImages[1], drawX + 2, drawY + 23, Graphics.TOP | Graphics.LEFT);

                        g.setClip(drawX, drawY, w, h);
                        g.drawImage(pilotImages[0], drawX - (type * w), drawY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (enemies[i][3] == 1) {
                    int drawY = enemies[i][1];

                    if (enemies[i][4] / 2 == 1) {
                        g.setClip(drawX, drawY - 2, 32, 55);
                        g.drawImage(bigExplosionImages[0], drawX, drawY - 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(drawX, drawY + 10, 33, 43);
                        g.drawImage(bigExplosionImages[1], drawX, drawY + 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Starts a bullet 10 pixels right of and 60 pixels above the player's position, with a life of
     * 9. Over those 9 ticks it travels 9 * 1500 / 256, about 53 pixels right (81 with a boost),
     * and 9 * 2700 / 256, about 95 pixels up.
     */
    void spawnBullet(int pos) {
        bullets[pos][0] = playerPos[0] + (10 * 256);
        bullets[pos][1] = playerPos[1] - (60 * 256);

        if (boostTimers[0] <= 0) {
            bullets[pos][2] = bulletSpeeds[level][0];
        } else {
            bullets[pos][2] = bulletSpeeds[level][1];
        }

        bullets[pos][3] = 2700;
        bullets[pos][4] = 9;
        bullets[pos][5] = 0;
    }

    /**
     * Each bullet lives 9 ticks. 1500 per tick is about 5.9 pixels right and 2700 about 10.5
     * pixels up. canFire is set only when the last bullet of the volley expires, and that
     * gates the next shot in handleKey.
     */
    void updateBullets() {
        // Rows at or beyond bulletCount are neither moved nor drawn.
        for (int i = 0; i < bulletCount; i++) {
            if (bullets[i][4] > 0 && bullets[i][5] != 1) {
                if (bullets[i][5] != 1 && bullets[i][4] > 0) {
                    bullets[i][0] += bullets[i][2];
                    bullets[i][1] -= bullets[i][3];

                }
                if (--bullets[i][4] <= 0) {
                    bullets[i][4] = 0;
                    if (i == bulletCount - 1) {
                        canFire = true;
                    }
                }
            }
        }
    }

    /**
     * Picks one of four frames of bulletImage by remaining life: 8 and 7 give frame 0, 6 and 5
     * frame 1, 4 and 3 frame 2, and 2 and 1 frame 3. A life of 9 matches no range and keeps the
     * frame chosen for the previous row, or 0 for the first. Only x is offset by the camera; y is
     * already in screen pixels.
     */
    void drawBullets(Graphics g) {
        int type = 0;
        int w, h;

        if (bulletImage == null) {
            return;
        }

        // 写子弹
        type = 0;
        w = bulletImage.getWidth() >> 2;
        h = bulletImage.getHeight();
        for (int i = 0; i < bulletCount; i++) {
            if (bullets[i][4] > 0 && bullets[i][5] != 1) {
                int drawX = (bullets[i][0] >> 8) - cameraX;
                int drawY = (bullets[i][1] >> 8);

                if (bullets[i][4] >= 7 && bullets[i][4] <= 8) {
                    type = 0;
                } else if (bullets[i][4] >= 5 && bullets[i][4] <= 6) {
                    type = 1;
                } else if (bullets[i][4] >= 3 && bullets[i][4] <= 4) {
                    type = 2;
                } else if (bullets[i][4] >= 1 && bullets[i][4] <= 2) {
                    type = 3;
                }

                g.setClip(drawX, drawY, w, h);
                g.drawImage(bulletImage, drawX - (type * w), drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Compares x1 + w1/2 with x2 + w2/2. findHitEnemy passes left edges plus half sizes, so these
     * become left edges plus full sizes, and the test reduces to left1 < left2 + w2 and left2 <
     * left1 + w1, with the same for y, off by a pixel for odd sizes. Example: an enemy at left 100
     * and width 20 and a bullet at left 116 and width 8 give 120 against 124, and 120 > 116 and
     * 120 < 144, so they hit; a bullet at left 120 gives 128, and 120 > 120 fails.
     */
    boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 + (w1 >> 1)) > (x2 + (w2 >> 1)) - w2 && (x1 + (w1 >> 1)) < (x2 + (w2 >> 1)) + w1 && (y1 + (h1 >> 1)) > (y2 + (h2 >> 1)) - h2 && (y1 + (h1 >> 1)) < (y2 + (h2 >> 1)) + h1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds at most one hit per call. For each bullet row in use that is still in flight, it scans
     * enemy slots 5 down to 0 for alive ones and tests a 7 by 12 bullet box against the enemy's
     * frame box. The first overlap starts that enemy's explosion countdown at 3, marks the bullet
     * spent, re-arms firing if it was the volley's last row, stores the slot in hitIndex and
     * returns the type; -1 means no hit.
     */
    int findHitEnemy() {
        int w = 0;
        int h = 0;
        int type = -1;
        int y = 0;
        int bulletW = 7;
        int bulletH = 12;

        for (int i = 0; i < bulletCount; i++) {
            if (bullets[i][5] != 1) {
                if (bullets[i][4] > 0) {
                    for (int j = 5; j >= 0; j--) {
                        if (enemies[j][3] == 0) {
                            type = enemies[j][2];
                            // Box size and y match drawEnemies for each sheet.
                            if (type >= 0 && type <= 5) {
                                w = pilotImages[0].getWidth() / 6;
                                h = pilotImages[0].getHeight();
                                y = enemies[j][1];
                            } else if (type >= 6 && type <= 11) {
                                w = enemyBodyImages[0].getWidth() / 6;
                                h = enemyBodyImages[0].getHeight();
                                y = enemies[j][1] - 4;
                            }

                            if (intersects(enemies[j][0] + (w >> 1), y + (h >> 1), w, h, (bullets[i][0] >> 8) + (bulletW >> 1), (bullets[i][1] >> 8) + (bulletH >> 1), bulletW, bulletH)) {
                                enemies[j][3] = 1;
                                enemies[j][4] = 3;
                                bullets[i][5] = 1;
                                if (i == bulletCount - 1) {
                                    canFire = true;
                                }
                                hitIndex = j;
                                return enemies[j][2];
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Scores the enemy hit this tick and applies its pickup: 3 and 9 give three bullets for 136
     * ticks, 4 and 10 raise the top speed by half (6 to 9 on every level) for 170 ticks, and 5 and
     * 11 add 5 to the clock and start its alert. Point types also start a rising label.
     */
    void handleHit() {
        int hitType = findHitEnemy();
        if (hitType != -1) {
            roundScore += scoreValues[hitType];
            score += scoreValues[hitType];
            switch (hitType) {
                case 3:
                case 9:
                    // maxBullets - 6 is 3, the number of rows in bullets. bulletCount indexes
                    // those rows, so it may not exceed 3, and handleKey only fires when it is 1 or
                    // 3.
                    bulletCount = maxBullets - 6;
                    bonusTimer = 136;
                    break;
                case 4:
                case 10:
                    // The top speed is raised only when no boost is running, so a second boost
                    // restarts the 170 ticks instead of stacking to 13.
                    if (boostTimers[0] <= 0) {
                        levelTimers[0] = levelTimers[0] + (levelTimers[0] >> 1);
                    }
                    boostTimers[0] = 85 * 2;
                    // Clearing the slow-down flag lets the speed climb again when a boost is
                    // picked up while the previous one is winding down.
                    boostTimers[1] = 0;
                    break;
                case 5:
                case 11:
                    levelTimers[1] += 5;
                    flashTimers[0] = 1;
                    flashTimers[1] = 0;
                    break;
            }
            try {
                // Types 0 to 2 use label slots 0 to 2 and types 6 to 8 use slots 3 to 5; pickup
                // types score 0 and get no label.
                if (hitType >= 0 && hitType <= 2) {
                    scorePopups[hitType][0] = enemies[hitIndex][0];
                    scorePopups[hitType][1] = enemies[hitIndex][1];
                    scorePopups[hitType][2] = scoreValues[hitType];
                    scorePopups[hitType][3] = 1;
                } else if (hitType >= 6 && hitType <= 8) {
                    scorePopups[hitType - 3][0] = enemies[hitIndex][0];
                    scorePopups[hitType - 3][1] = enemies[hitIndex][1];
                    scorePopups[hitType - 3][2] = scoreValues[hitType];
                    scorePopups[hitType - 3][3] = 1;
                }
            } catch (Exception ex) {
                System.out.println("engine num fly error " + ex);
            }
        }
    }

    /**
     * Builds the player animation from playerImage; sequence 0 shows until fire is pressed in the
     * ready phase.
     */
    void createPlayer() {
        player = new AnimationPlayer(playerImage, "huangzhong/huang", (byte) -1);
        player.setSequence(0, 0);
    }

    /**
     * Spawns bullets on chosen frames of the shooting sequences, then advances the animation.
     * Sequence 2 spawns row 0 while on frame 0, and sequence 3 spawns rows 0, 1 and 2 on frames 2,
     * 6 and 10. A finished shooting sequence returns to running sequence 1, from which handleKey
     * fires again once canFire is set.
     */
    void updatePlayer() {
        if (player == null) {
            return;
        }
        switch (player.sequence) {
            case 2:
                if (player.finished) {
                    player.setSequence(1, 0);
                } else if (player.frameIndex == 0) {
                    spawnBullet(0);
                }
                break;
            case 3:
                if (player.finished) {
                    player.setSequence(1, 0);
                } else {
                    if (player.frameIndex == 2) {
                        spawnBullet(0);
                    }
                    if (player.frameIndex == 6) {
                        spawnBullet(1);
                    }
                    if (player.frameIndex == 10) {
                        spawnBullet(2);
                    }
                }
                break;
        }
        player.update();
    }

    /**
     * Bobs the sprite 1 pixel down in every other 4-tick period; the bob stops on the passed and
     * end screens.
     */
    void drawPlayer(Graphics g) {
        int b = (frameCount >> 2) % 2;// 0,1
        if (subState == 4 || subState == 5) {
            b = 0;
        }
        if (player != null) {
            player.paint(g, (playerPos[0] >> 8) - cameraX, (playerPos[1] >> 8) + b, false, false);
        }
    }

    /**
     * Loads one group of images per loading step, chosen by loadProgress 1 to 6, and loads nothing
     * for any other value. The null checks skip images already held. A failure is printed, the
     * rest of that group is skipped, and those entries stay null.
     */
    void loadImages() {
        try {
            switch (MainCanvas.loadProgress) {
                case 1:
                    if (playerImage == null) {
                        playerImage = Image.createImage("/huangzhong/huang.png");
                    }
                    if (bulletImage == null) {
                        bulletImage = Image.createImage("/huangzhong/18.png");
                    }
                    if (groundImage == null) {
                        groundImage = Image.createImage("/huangzhong/19.png");
                    }
                    break;
                case 2:
                    for (int i = 2; i >= 0; i--) {
                        if (skyImages[i] == null) {
                            skyImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(0 + i).append(".png").toString());
                        }
                    }
                    for (int i = 5; i >= 0; i--) {
                        if (labelImages[i] == null) {
                            labelImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(25 + i).append(".png").toString());
                        }
                    }
                    break;
                case 3:
                    for (int i = 4; i >= 0; i--) {
                        if (cloudImages[i] == null) {
                            cloudImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(3 + i).append(".png").toString());
                        }
                        if (hudImages[i] == null) {
                            hudImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(20 + i).append(".png").toString());
                        }
                    }
                    break;
                case 4:
                    for (int i = 1; i >= 0; i--) {
                        if (pilotImages[i] == null) {
                            pilotImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(10 + i).append(".png").toString());
                        }
                        if (enemyBodyImages[i] == null) {
                            enemyBodyImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(14 + i).append(".png").toString());
                        }
                        if (bigExplosionImages[i] == null) {
                            bigExplosionImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(12 + i).append(".png").toString());
                        }
                        if (explosionImages[i] == null) {
                            explosionImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(16 + i).append(".png").toString());
                        }
                        if (hillImages[i] == null) {
                            hillImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(8 + i).append(".png").toString());
                        }
                        if (alertImages[i] == null) {
                            alertImages[i] = Image.createImage(new StringBuffer().append("/huangzhong/").append(31 + i).append(".png").toString());
                        }
                    }
                    break;
                case 5:
                    if (gridImage == null) {
                        gridImage = Image.createImage("/grid.png");
                    }
                    if (hiscoreBackground == null) {
                        hiscoreBackground = Image.createImage("/hiscorebg.png");
                    }
                    break;
                case 6:
                    try {
                        // The player is created only after playerImage was loaded at progress 1,
                        // and a failure here is printed separately.
                        createPlayer();
                    } catch (Exception ex) {
                        System.out.println("create_player error() " + ex);
                    }
                    break;
            }
        } catch (Exception ex) {
            System.out.println("load_img() " + ex);
        }
    }

    /**
     * Drops every image reference this scene holds when the screen changes; the player animation
     * object is kept.
     */
    void unloadImages() {
        if (groundImage != null) {
            groundImage = null;
        }
        if (playerImage != null) {
            playerImage = null;
        }
        if (bulletImage != null) {
            bulletImage = null;
        }
        if (hiscoreBackground != null) {
            hiscoreBackground = null;
        }

        for (int i = 4; i >= 0; i--) {
            if (cloudImages[i] != null) {
                cloudImages[i] = null;
            }
            if (hudImages[i] != null) {
                hudImages[i] = null;
            }
        }
        for (int i = 2; i >= 0; i--) {
            if (skyImages[i] != null) {
                skyImages[i] = null;
            }
        }
        for (int i = 5; i >= 0; i--) {
            if (labelImages[i] != null) {
                labelImages[i] = null;
            }
        }
        for (int i = 1; i >= 0; i--) {
            if (hillImages[i] != null) {
                hillImages[i] = null;
            }
            if (alertImages[i] != null) {
                alertImages[i] = null;
            }
            if (pilotImages[i] != null) {
                pilotImages[i] = null;
            }
            if (enemyBodyImages[i] != null) {
                enemyBodyImages[i] = null;
            }
            if (bigExplosionImages[i] != null) {
                bigExplosionImages[i] = null;
            }
            if (explosionImages[i] != null) {
                explosionImages[i] = null;
            }
        }

        gridImage = null;
    }

    /**
     * Puts a round back to its start: banners off screen to the right, background offsets, the
     * player at pixel 30, 280 moving 3 pixels per tick, single shots, the level's speed, clock and
     * target, no boost or alerts, the camera at 0, the result animation at 0, and fresh enemies.
     * roundScore, score and level are left to the caller.
     */
    void resetRound() {
        hudPositions[0] = screenWidth;
        hudPositions[1] = 60;
        hudPositions[2] = screenWidth;
        hudPositions[3] = 220;
        hudPositions[4] = 40;
        hudPositions[5] = 115;
        hudPositions[6] = 140;
        hudPositions[7] = 120;
        hudPositions[8] = 40;
        hudPositions[9] = 160;
        hudPositions[10] = 140;
        hudPositions[11] = 165;
        hillX[0] = 100;
        hillX[1] = 0;
        hillX[2] = 240;
        cloudX[0] = 0;
        cloudX[1] = 100;
        cloudX[2] = 170;
        cloudX[3] = 250;
        playerPos[0] = 30 * 256;
        playerPos[1] = 280 * 256;
        playerPos[2] = 3 * 256;
        playerPos[3] = 0;
        // maxBullets - 8 is 1.
        bulletCount = maxBullets - 8;
        bonusTimer = 0;

        for (int i = 2; i >= 0; i--) {
            levelTimers[i] = levelParams[level][i];
        }
        for (int i = 1; i >= 0; i--) {
            boostTimers[i] = 0;
            flashTimers[i] = 0;
        }
        canFire = true;
        cameraX = 0;
        animStep = 0;
        spawnEnemies();
    }

    /**
     * Moves to the next level and restarts the round while keeping score; at level 2 it returns
     * false and changes nothing.
     */
    boolean nextLevel() {
        if (level < 2) {
            level++;

            for (int i = 2; i >= 0; i--) {
                levelTimers[i] = levelParams[level][i];
            }
            resetRound();
            // Back to sequence 0, which the ready phase shows until fire is pressed.
            player.setSequence(0, 0);
            roundScore = 0;
            return true;
        } else {
            return false;
        }
    }
}
