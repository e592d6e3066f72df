/*
 * Plays a three-stage running mini-game on the shared MainCanvas. step drives loading, the world
 * tick in updateRunning (spawning, obstacles, jump object, particles and camera) and the final
 * ranking, while handleKey passes the last key first to the quiz and then to updatePlayer, which
 * is where the player moves. Within a stage, stopping the meter at 21 or more starts the run;
 * obstacle waves and quizzes then take turns through timers that count only while neither is
 * active, a hit or a failed quiz sets stageEnding, and a failed meter sets failing and replays the
 * stage. resetRound restores per-round state between stages, but score, the stage counters and
 * flags such as meterPassed and quizCleared carry over. draw reads the same fields and turns world
 * x into screen x by subtracting cameraX.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mini-game screen. step advances one tick, handleKey reads the last key, and draw draws; all
 * three switch on mode. Each stage times a power meter, then runs past obstacles and answers
 * direction-key quizzes until a hit or a failed quiz ends it. After three stages the scores are
 * ranked.
 */
public class MachaoScene implements Screen {

    /**
     * Shared canvas that supplies key codes, random numbers, sound, high scores and screen
     * switching; almost every update and draw path reads it.
     */
    private MainCanvas game = null;
    private final int screenW = MainCanvas.SCREEN_WIDTH;
    private final int screenH = MainCanvas.SCREEN_HEIGHT;
    /**
     * Created once in createPlayer after playerImage loads. resetRound calls setSequence on it, so
     * it must exist before the first resetRound. Sequences used here: 0 meter, 1 run, 2 quiz jump,
     * 3 meter kick, 4 stand, 5 hit, 7 jump.
     */
    private AnimationPlayer player = null;
    private byte[] buffer = null;
    private final int horizonY = 87;
    private final int startY = ((screenH) - 80);
    private final int baseLane = 0;
    /** 低軌道Y座標 */
    private final int lowLane = 61;
    /**
     * Player's screen x in pixels, because updateScroll sets cameraX to playerX minus this value.
     * It starts at 50 each round and widens by 2 per tick, up to 122, after a hit.
     */
    private int lookAhead = 50;
    /**
     * Ground line in screen pixels, 30 px above the bottom; it is shifted left by 8 wherever it is
     * compared with fixed-point y values.
     */
    private final int groundLevel = (screenH - 30);
    private int cameraX = 0;
    // positions and velocities are 8.8 fixed point
    private int playerX = 0;
    /**
     * Feet y; equals groundLevel << 8 while standing.
     */
    private int playerY = 0;
    /**
     * Per-tick x step: 0 during the meter and while standing, runSpeeds[stageIndex] while running,
     * and 10 px right after a hit, decaying from there.
     */
    private int playerVx = 0;
    private int playerVy = 0;
    /** 重力加速度 */
    private int gravity = -256;
    /**
     * Run speed per stage index: 6, 7 and 8 px per tick in 8.8. It is used for the player and for
     * the jump object launched after a cleared quiz.
     */
    private final int[] runSpeeds = { 1536, 1792, 2048 };
    /**
     * Thrown object in world 8.8 coordinates, set in sequence 5. A gunX of 0 marks it as not yet
     * thrown.
     */
    private int gunX = 0;
    private int gunY = 0;
    private int gunVy = 0;
    /**
     * jumpX and jumpY are screen space. drawJumpObject and calcJumpVelX use them without cameraX.
     */
    private int jumpX = 0;
    private int jumpY = 0;
    private int jumpVx = 0;
    private int jumpVy = 0;
    private int jumpDrag = 0;
    /**
     * Added to jumpVy each tick. Each launch sets it, from 0.5 px (128) to 5 px (1280) per tick
     * squared.
     */
    private int jumpAccel = 0;
    /**
     * Waves spawned this round. It sets wave size, the obstacle mix and quiz length, and
     * resetRound sets it to 0, so difficulty starts over each round.
     */
    private int waveCount = 0;
    /**
     * Stages finished, raised once per stageEnding; reaching 3 sends the scene to ranking. It also
     * indexes stageOffsets for the round banner.
     */
    private int stageCount = 0;
    /**
     * Copy of stageCount taken when the next round starts. It picks runSpeeds, so the speed stays
     * fixed within a round.
     */
    private int stageIndex = 0;
    private final int gridCols = 3;
    private final int gridRows = 3;
    private boolean bossMode = false;
    private boolean flagWin = false;
    /**
     * Type shared by every obstacle in the current wave: 0 block, 1 car, 2 ball. It selects the
     * motion in updateObstacles and the draw call; -1 before the first wave.
     */
    private int obstacleType = (-1);
    /**
     * Particle pool of 20 rows: x, y, vx, vy (8.8 screen coordinates), age, gravity and sprite
     * frame. A row whose x and y are both -1 is free.
     */
    private int[][] stars = new int[20][7];
    /**
     * Current wave, one row per obstacle: [0] 0, [1] world x, [2] base y, [3] hit size in px, [4]
     * the second spec value, [5] ball vy, [6] ball acceleration. null means no wave, and only then
     * can spawnObstacles and spawnQuiz run.
     */
    private int[][] obstacles = null;
    /**
     * Per obstacle type, {hit size in px, second value}; the size feeds hitTest.
     */
    private final int[][] obstacleSpecs = { { 28, 10 }, { 40, 20 }, { 33, 30 } };
    /**
     * Seven x,y slots relative to the pad's top-left. A quiz of length n uses the middle n slots,
     * starting at slot (7 - n) / 2; for n = 3 that is slots 2..4.
     */
    private final int[] targetPositions = { 7, 41, 23, 35, 40, 32, 58, 31, 76, 32, 93, 35, 110, 41 };
    /**
     * The four big direction arrows on the pad, indexed by direction 0..3 in the order of
     * updateKeyChallenge's key map: up, down, left, right.
     */
    private final byte[] aimOffsets = { 53, 51, 53, 79, 31, 64, 75, 64 };// x,y
    /**
     * Active quiz, null when none. Each item holds a direction 0..3, an answered flag and the
     * ticks since it was answered, which drive its hit animation.
     */
    private int[][] keyItems = null;
    private int[][] bonusTable = null;
    private int[][] rewardTable = null;
    /**
     * Per-ball hold counter: 0 while swinging, 1..4 while held at the bottom. drawBall shows frame
     * 1 for any nonzero value.
     */
    private int[] obstacleFrames = null;
    /**
     * Stays -1 until the jump object first launches, then cycles 0..7 each tick, which picks
     * bingHit frames 0..3.
     */
    private int jumpFrame = (-1);
    /**
     * Ticks spent on the ground after a hit, counted from -1. drawSmoke shows values 0..5 as three
     * two-tick frames.
     */
    private int smokeFrame = -1;
    /**
     * Counts 0..8 while in mode 2 and is -1 otherwise.
     */
    private int fadeFrame = (-1);
    /**
     * Even entries (0, 29, 77, 97) are slice bounds in the smoke sheet; odd entries are each
     * frame's x offset from the player.
     */
    private int[] smokeOffsets = { 0, 2, 29, -20, 77, -24, 97 };
    /**
     * Slice bounds in hitEffect for drawQuizFlash's three frames, 44, 62 and 70 px wide.
     */
    private int[] bannerOffsets = { 0, 44, 106, 176 };
    /**
     * Meter level 0..32, moved by meterStep on each call in sequence 0.
     */
    private int meterFill = 0;
    /**
     * Plus or minus 5. resetRound leaves it alone, so its direction carries over into the next
     * round.
     */
    private int meterStep = 5;
    private int keyIndex = 0;
    private int aimX = 0;
    private int aimY = 0;
    /**
     * Pad slide per tick: +20 sliding in, -20 or -30 sliding out, 0 at rest. Keys are not read
     * while it is nonzero.
     */
    private int aimSpeed = 0;
    /**
     * The meterFill a press must reach to pass, 21 out of 32.
     */
    private final int meterThreshold = 21;
    /** メーター停止フラグ */
    private boolean meterStopped = false;
    /**
     * Result of the last meter press; true before the first press. It also lets updateJump stop
     * the jump object.
     */
    private boolean meterPassed = true;
    private boolean pending = false;
    /**
     * Result of the last quiz. It chooses between run and stand after the quiz jump, and between
     * the flash and the slow launch.
     */
    private boolean quizCleared = false;
    /**
     * Jump object in flight; updateJump moves it only while this is true.
     */
    private boolean jumping = false;
    /**
     * Lets only the first obstacle contact in a round count.
     */
    private boolean hitTaken = false;
    /**
     * True from each reset until a hit; while set, updateScroll keeps lookAhead fixed.
     */
    private boolean scrollLocked = false;
    /**
     * Set by a hit, a wrong key or a quiz timeout. It blocks spawning and makes updateRunning
     * count endTimer toward the next stage.
     */
    private boolean stageEnding = false;
    /**
     * Set by a failed meter press; after 50 ticks updateRunning replays the same stage.
     */
    private boolean failing = false;
    private boolean rankingDone = false;
    /**
     * Running total shown in the HUD and used for ranking; updatePlayer recomputes it from
     * scoreBase and playerX.
     */
    private int score = 0;
    /**
     * Score carried in from finished stages; the next stage's distance is added to it.
     */
    private int scoreBase = 0;
    /**
     * Row of rankTable that receives the player's score before sorting.
     */
    private int selfRank = 1;
    /**
     * Row selfRank (1) holds the player. computeRanking gives the other rows rival scores and sorts
     * all rows by score.
     */
    private int[][] rankTable = { { 0, 80000 }, { 1, 0 }, { 2, 40000 } };// id,score
    /**
     * Intro countdown: 36 at the start of each stage and 18 after a retry. updateRunning and
     * updatePlayer do nothing until it drops below 0, and drawRoundBanner picks its banners from
     * its value.
     */
    private int frameTimer = 36;
    /**
     * Ticks since stageEnding was set; it raises stageCount on its first tick, and 36 starts the
     * next stage.
     */
    private int endTimer = 0;
    /**
     * Ticks since failing was set; 50 replays the stage.
     */
    private int failTimer = 0;
    private int tick = 0;
    /**
     * Ticks left before the next wave, counted only while spawning is allowed. It starts at 40 per
     * round, is 10 after each wave and is 20 after a quiz.
     */
    private int obstacleTimer = 0;
    /**
     * Ticks left before the next quiz, counted under the same conditions as obstacleTimer; it
     * restarts at 45.
     */
    private int quizTimer = 0;
    /**
     * Ticks spent answering the current quiz. It stays at -1 until the pad comes to rest, and the
     * limit is keyTimeLimit (75).
     */
    private int keyTimer = 0;
    private int meterTimer = 0;
    /**
     * Extra ticks of zero vertical speed at the top of a jump.
     */
    private int peakHold = 0;
    private final int keyTimeLimit = 75;
    /**
     * Ball speed limit, 12 px per tick.
     */
    private final int obstacleLimit = 3072;
    /**
     * Ball acceleration, -2 px per tick squared; updateObstacles flips its sign at each speed
     * limit.
     */
    private final int obstacleAccel = (-2 << 8);
    /**
     * Screen state read by step, draw and handleKey: 0 loading, 1 running, 2 quiz flash, 3 menu, 4
     * ranking, 5 results, 6 dialog.
     */
    private byte mode = (-1);
    private final byte phaseIdle = 0;
    private final byte phaseReady = 1;
    private final byte phaseRun = 2;
    private final byte phaseJump = 3;
    private final byte phaseWin = 4;
    private final byte phaseLose = 5;
    private final byte phaseExit = 6;
    private byte lastMode = (-1);
    Image bgFar = null;
    Image bgNear = null;
    Image houseLeft = null;
    Image houseRight = null;
    Image treeLeft = null;
    Image treeRight = null;
    Image charStand = null;
    Image charWalk = null;
    Image numberSheet = null;
    Image flagLeft = null;
    Image flagRight = null;
    Image flagLine = null;
    Image hill = null;
    Image bushLeft = null;
    Image bushRight = null;
    Image wall = null;
    Image cloudLeft = null;
    Image cloudRight = null;
    Image ball = null;
    Image timeBg = null;
    Image timeDigits = null;
    Image bingIdle = null;
    Image bingHit = null;
    Image bigArrow = null;
    Image smallArrow = null;
    Image arrowEffect = null;
    Image smoke = null;
    Image arrowBg = null;
    Image flash = null;
    Image lineImage = null;
    Image carLeft = null;
    Image carRight = null;
    Image block = null;
    Image arrowIcon = null;
    Image hitEffect = null;
    Image starSmall = null;
    Image gun = null;
    Image gridBg = null;
    Image roundBanner = null;
    Image startBanner = null;
    Image failBanner = null;
    Image bossLoseBanner = null;
    Image bossWinFrame = null;
    Image bossWinBanner = null;
    Image hisNumber = null;
    Image playerImage = null;
    /**
     * Slice bounds in hisNumber for stage numbers: stage k uses rows stageOffsets[k] to
     * stageOffsets[k+1], so stage 0 is 24 px tall.
     */
    private final short[] stageOffsets = { 0, 24, 45, 62, 75 };

    public MachaoScene(MainCanvas mainCanvas) {
        this.game = mainCanvas;
        this.buffer = new byte[2];
    }

    /**
     * Acts only once handleKey in mode 5 has raised screenChangePending. The flag is cleared
     * first, so one request causes one switch: screen 5 is destroyed and screen 2 is created and
     * made current.
     */
    public void checkScreenChange() {
        if (this.game.screenChangePending) {
            this.game.screenChangePending = false;
            this.game.destroyScreen(5);
            this.game.createScreen(2);
            this.game.screenId = 2;
        }
    }

    /**
     * Sends step back through the loading ramp. loadImages and createPlayer skip whatever already
     * exists, but resetRound runs again when progress reaches 10.
     */
    public void restartLoading() {
        MainCanvas.loadProgress = 0;
        this.mode = 0;
    }

    /**
     * Restores per-round state. The player starts at 50 px (100 << 7 in 8.8) and the jump object
     * at 95 px, both on the ground, so with lookAhead 50 cameraX becomes 0. Score, scoreBase,
     * stageCount, stageIndex, frameTimer, meterStep, meterPassed, quizCleared and jumping are left
     * unchanged, so callers set frameTimer and scoreBase themselves.
     */
    private void resetRound() {
        this.lookAhead = 50;
        this.playerX = 100<<7;
        this.playerY = (this.groundLevel << 8);
        this.playerVx = 0;
        this.playerVy = 0;
        this.gravity = 0;
        this.gunX = 0;
        this.gunY = 0;
        this.gunVy = 0;
        this.jumpX = (190<<7);
        this.jumpY = (this.groundLevel << 8);
        this.jumpVx = 0;
        this.jumpVy = 0;
        this.jumpDrag = 0;
        this.jumpAccel = 0;
        this.jumpFrame = (-1);
        this.smokeFrame = -1;
        this.aimX = screenW>>1;
        this.aimY = 0;
        this.aimSpeed = 0;
        this.keyIndex = 0;
        this.meterFill = 0;
        this.cameraX = 0;
        this.waveCount = 0;
        this.endTimer = 0;
        this.failTimer = 0;
        this.tick = 0;
        // The first wave comes after 40 counted ticks and the first quiz after 45, so in each
        // round the first quiz follows one wave (traced at spawnQuiz).
        this.obstacleTimer = 40;
        this.quizTimer = 45;
        this.meterTimer = 10;
        this.keyTimer = 0;
        this.peakHold = 0;
        this.game.animTick = 0;
        this.hitTaken = false;
        this.meterStopped = false;
        this.stageEnding = false;
        this.failing = false;
        // Keeps the camera's look-ahead fixed until the next hit unlocks it.
        this.scrollLocked = true;
        this.obstacles = null;
        this.obstacleFrames = null;
        this.keyItems = null;
        // Sequence 0 runs the meter. This call needs player, which is why createPlayer comes
        // before the first reset.
        player.setSequence(0, 0);
    }

    public void step(int dragged, int released) {
        switch (this.mode) {
            case 0: {
                // Loading ramp: progress 10 loads everything, and the call that takes progress to
                // 18 starts sound 0 with repeat -1 and switches to running, so eight calls pass
                // between loading and play.
                if (++MainCanvas.loadProgress > 17) {
                    this.game.soundId = 0;
                    this.game.soundRepeat = (-1);
                    this.game.playSound();
                    this.mode = 1;
                    break;
                }
                if (MainCanvas.loadProgress == 10) {
                    // The order matters: createPlayer needs playerImage from loadImages, and
                    // resetRound calls player.setSequence.
                    this.loadImages();
                    this.game.loadHiscoreImages();
                    this.createPlayer();
                    resetRound();
                }
                break;
            }
            case 1: {
                // tick drives the blinking, the car and pad animations and the cloud drift.
                ++this.tick;
                this.updateRunning();
                break;
            }
            case 2: {
                // Mode 2 skips updateRunning, so the world stays frozen while the flash draws
                // frames 0..8; then running resumes.
                if (++this.fadeFrame > 8) {
                    this.fadeFrame = (-1);
                    this.mode = 1;
                    break;
                }
                break;
            }
            case 4: {
                this.computeRanking();
                // computeRanking sets rankingDone on its first call, so the jingle and mode 5 follow
                // straight after ranking.
                if (!this.rankingDone) {
                    break;
                }
                this.game.soundId = 2;
                this.game.soundRepeat = 1;
                this.game.playSound();
                this.game.ready = false;
                this.mode = 5;
                break;
            }
            case 5: {
                // Only animTick advances on the results screen; handleKey waits for fire or -7
                // there.
                ++this.game.animTick;
                break;
            }
        }
    }

    private void updateRunning() {
        // Stage intro: nothing spawns or moves until frameTimer counts below 0.
        if (--this.frameTimer >= 0) {
            return;
        }
        // meterTimer counts only once the meter is stopped, so the meter stays visible for 10 ticks
        // after the press.
        if (this.meterStopped) {
            --this.meterTimer;
        }
        // spawnQuiz runs before spawnObstacles, so a quiz that starts on this tick sets keyItems
        // and keeps a wave from spawning on the same tick.
        this.spawnQuiz();
        this.spawnObstacles();
        this.updateJump();
        this.updateObstacles();
        this.updateStars();
        this.updateScroll();
        if (this.stageEnding) {
            // endTimer++ == 0 counts the stage once, on the first ending tick; any draw after this
            // tick already sees the new stageCount.
            if (this.endTimer++ == 0) {
                ++this.stageCount;
            }
            // After 36 ending ticks, the third stage goes to ranking (mode 4); any other stage
            // stores its score as scoreBase and starts the next stage with the full 36-tick intro.
            // For example, ending stage 1 at 800 makes scoreBase 800, and the score restarts from
            // 800 at the reset position.
            if (this.endTimer >= 36) {
                if (this.stageCount >= 3) {
                    this.mode = 4;
                } else {
                    this.scoreBase = this.score;
                    this.stageIndex = this.stageCount;
                    this.frameTimer = 36;
                    this.resetRound();
                }
            }
        }
        // A failed meter replays the same stage after 50 ticks. stageCount and scoreBase stay as
        // they are, and the 18-tick intro skips the round banner and shows only the start banner.
        if (this.failing && ++this.failTimer >= 50) {
            this.frameTimer = 18;
            this.resetRound();
        }
    }

    private void updateObstacles() {
        if (this.obstacles == null) {
            return;
        }
        boolean clear = true;
        for (int i = 0; i < this.obstacles.length; ++i) {
            switch (this.obstacleType) {
                // Cars drive left 3 px per tick.
                case 1: {
                    this.obstacles[i][1] -= (3 << 8);
                    break;
                }
                // Balls move y by vy on every tick; x and vy change only while the hold counter is
                // 0, so a held ball with vy 0 stays put.
                case 2: {
                    this.obstacles[i][2] += this.obstacles[i][5];
                    if (this.obstacleFrames[i] == 0) {
                        this.obstacles[i][1] -= (1 << 8);
                        this.obstacles[i][5] += this.obstacles[i][6];
                        // vy swings between -12 and +12 px per tick because the 2 px acceleration
                        // flips sign at each limit. Ball 0 starts at vy 12 with acceleration -2,
                        // so vy reaches exactly 0 after six ticks and the ball is held.
                        if (this.obstacles[i][5] <= (-this.obstacleLimit)) {
                            this.obstacles[i][6] = -this.obstacleAccel;
                            break;
                        }
                        if (this.obstacles[i][5] >= this.obstacleLimit) {
                            this.obstacles[i][6] = this.obstacleAccel;
                            break;
                        }
                        // The hold starts only at a zero reached under negative acceleration,
                        // which is the lowest point of each swing, since positive vy moves down
                        // the screen.
                        if (this.obstacles[i][5] == 0 && this.obstacles[i][6] < 0) {
                            ++this.obstacleFrames[i];
                            break;
                        }
                        break;
                    } else {
                        // The counter runs 1..4 and then resets to 0, so the ball rests for five
                        // ticks before vy picks up again.
                        if (++this.obstacleFrames[i] > 4) {
                            this.obstacleFrames[i] = 0;
                            break;
                        }
                        break;
                    }
                }
            }
            // hitTaken lets only the first contact count. The stage ends, the player is knocked
            // back 10 px per tick right and up, and scrolling is unlocked.
            if (this.hitTest(this.obstacles[i][1], this.obstacles[i][2], this.obstacles[i][3]) && !this.hitTaken) {
                this.stageEnding = true;
                this.hitTaken = true;
                this.playerVx = (10 << 8);
                this.playerVy = (-10 << 8);
                this.scrollLocked = false;
                this.player.setSequence(5, 0);
                this.player.looping = true;
            }
            // A wave clears only when every obstacle is more than half a screen left of the
            // camera. It then becomes null, which lets spawnObstacles and spawnQuiz run again.
            if ((this.obstacles[i][1]>>8) - this.cameraX >= (-screenW >> 1)) {
                clear = false;
            }
        }
        if (clear) {
            this.obstacles = null;
        }
    }

    private boolean hitTest(final int x, final int y, final int size) {
        // Box test in 8.8. The player box is 32 px wide (±16) and spans 10 to 60 px above playerY.
        // The obstacle box is size px wide and reaches size/2 px above its base y. For example, a
        // block (size 28) overlaps when the centres are less than 30 px apart.
        return this.playerX + (16 << 8) > x - (size << 7) && this.playerX - (16 << 8) < x + (size << 7) && this.playerY - (10 << 8) > y - (size << 7) && this.playerY - (60 << 8) < y;
    }

    private void updateKeyChallenge() {
        if (this.keyItems == null) {
            return;
        }
        // Answered items age by one each tick; drawAimPad plays their hit effect at frame age / 2.
        for (int i = 0; i < this.keyItems.length; ++i) {
            if (this.keyItems[i][1] == 1) {
                ++this.keyItems[i][2];
            }
        }
        // While the pad slides, no key is read. Sliding in stops at arrowBg height + 60. Sliding
        // out to 0 ends the quiz whatever its result: the player jumps at -10 px per tick with 1
        // px gravity, the jump object is aimed at the player, and keyItems goes null.
        if (this.aimSpeed != 0) {
            this.aimY += this.aimSpeed;
            if (this.aimY >= this.arrowBg.getHeight() + 60) {
                this.aimY = this.arrowBg.getHeight() + 60;
                this.aimSpeed = 0;
            }
            else if (this.aimY <= 0) {
                this.aimY = 0;
                this.aimSpeed = 0;
                this.playerVy = (-10 << 8);
                this.gravity = (1 << 8);
                this.jumping = true;
                // spawnQuiz moved the object to 0,0, so these velocities bring it in from the
                // top-left toward the player.
                this.jumpVx = this.calcJumpVelX();
                this.jumpVy = this.calcJumpVelY();
                this.player.setSequence(2, 0);
                this.player.looping = true;
                this.keyItems = null;
            }
            return;
        }
        // keyTimer starts at -1 and counts only once the pad has stopped, because the sliding
        // branch returns first. 75 ticks without finishing ends the stage and starts a faster
        // slide-out.
        if (++this.keyTimer >= this.keyTimeLimit) {
            this.aimSpeed = -30;
            this.quizCleared = false;
            this.stageEnding = true;
        }
        // A lastKeyCode of 0 means no key to read.
        if (this.game.lastKeyCode == 0) {
            return;
        }
        // Keypad 2, 8, 4 and 6 (the Canvas KEY_NUM codes) or the negative code paired with each
        // map to directions 0..3. Any other key leaves direction at -1, which matches no stored
        // direction and counts as a miss.
        int direction = -1;
        if (this.game.lastKeyCode == (-1) || this.game.lastKeyCode == 50) {
            direction = 0;
        }
        else if (this.game.lastKeyCode == (-2) || this.game.lastKeyCode == 56) {
            direction = 1;
        }
        else if (this.game.lastKeyCode == (-3) || this.game.lastKeyCode == 52) {
            direction = 2;
        }
        else if (this.game.lastKeyCode == (-4) || this.game.lastKeyCode == 54) {
            direction = 3;
        }

        // A correct key marks the item and moves on; a wrong or unmapped key ends the stage at
        // once.
        if (this.keyItems[this.keyIndex][0] == direction) {
            this.keyItems[this.keyIndex][1] = 1;
            // Whole sequence correct: keyIndex wraps to 0, the pad slides out, and quizCleared lets
            // the run continue.
            if (++this.keyIndex >= this.keyItems.length) {
                this.keyIndex = 0;
                this.aimSpeed = -20;
                this.quizCleared = true;
            }
            final int padX = (screenW >> 1) - 65;
            final int padY = 20;
            // slot is the item just answered. keyIndex has already moved on, or wrapped to 0 after
            // the last item, so (keyIndex + n - 1) % n steps back one. For n = 3, answering item 2
            // gives slot 2 + 2 = 4.
            final int slot = (7 - this.keyItems.length >> 1) + (this.keyIndex + this.keyItems.length - 1) % this.keyItems.length;
            // Ten stars burst from that slot in screen coordinates, measured from a fixed pad top
            // of 20 px.
            this.spawnStars(padX + this.targetPositions[2 * slot] << 8, padY + this.targetPositions[2 * slot + 1] << 8, 10);
        }
        else {
            this.aimSpeed = -20;
            this.quizCleared = false;
            this.stageEnding = true;
        }
    }

    private void updatePlayer() {
        // Called from handleKey, not step, it waits for the same intro countdown as updateRunning.
        if (this.frameTimer >= 0) {
            return;
        }
        if (this.player == null) {
            return;
        }
        // player.update advances the animation first, so frameIndex and finished below reflect
        // this call.
        this.player.update();
        switch (this.player.sequence) {
            case 0: {
                // The meter bounces between 0 and 32 in steps of 5: 0, 5, ..., 30, then 35 clamps
                // to 32 and the step turns negative; 32, 27, ..., 2, then -3 clamps to 0.
                this.meterFill += this.meterStep;
                if (this.meterFill >= 32 || this.meterFill <= 0) {
                    this.meterFill = ((this.meterFill > 32) ? 32 : this.meterFill);
                    this.meterFill = ((this.meterFill < 0) ? 0 : this.meterFill);
                    this.meterStep = -this.meterStep;
                }
                // Fire ('5' or its paired code) stops the meter once. meterStopped blocks later
                // presses and starts obstacle and quiz spawning.
                if ((this.game.lastKeyCode == (-5) || this.game.lastKeyCode == 53) && !this.meterStopped) {
                    this.meterStopped = true;
                    this.player.setSequence(3, 0);
                    // Passing needs 21 or more at the press. A fail sets failing, which makes
                    // updateRunning replay the stage.
                    if (this.meterFill >= this.meterThreshold) {
                        this.meterPassed = true;
                        break;
                    }
                    this.meterPassed = false;
                    this.failing = true;
                    break;
                }
                break;
            }
            case 1: {
                this.playerX += this.playerVx;
                // Fire or up jumps only when no quiz is out, so answering a quiz with the up key
                // does not also jump.
                if ((this.game.lastKeyCode == (-5) || this.game.lastKeyCode == 53 || this.game.lastKeyCode == 50 || this.game.lastKeyCode == (-1)) && this.keyItems == null) {
                    this.player.setSequence(7, 0);
                    this.playerVy = (-18 << 8);
                    this.gravity = (3 << 8);
                }
                break;
            }
            // Entered after a quiz. Frame 2 launches the jump object. On landing, the run resumes
            // only if the quiz was cleared (quizCleared).
            case 2: {
                this.playerX += this.playerVx;
                this.playerY += this.playerVy;
                this.playerVy += this.gravity;
                if (this.player.finished) {
                    if (this.playerY >= this.groundLevel << 8) {
                        this.playerY = (this.groundLevel << 8);
                        if (this.quizCleared) {
                            this.player.setSequence(1, 0);
                            // A cleared quiz resumes the run at this stage's speed; otherwise the
                            // player stands (sequence 4).
                            this.playerVx = this.runSpeeds[this.stageIndex];
                            break;
                        }
                        this.player.setSequence(4, 0);
                        this.player.looping = true;
                        this.playerVx = 0;
                        break;
                    }
                    break;
                }
                // Frame 2 launches the jump object. A cleared quiz also switches to mode 2, the
                // flash, which pauses both updateRunning and this method, since handleKey calls it
                // only in mode 1.
                if (this.player.frameIndex == 2) {
                    if (this.quizCleared) {
                        this.jumpVx = this.runSpeeds[this.stageIndex];
                        this.jumpVy = -(15 << 8);
                        this.jumpAccel = 128;
                        this.jumpFrame = 0;
                        this.jumping = true;
                        this.mode = 2;
                        break;
                    }
                    // A failed quiz gets the slow launch: 2 px right, 15 px up, and a 5 px per
                    // tick squared pull down.
                    this.jumpVx = (2 << 8);
                    this.jumpVy = -(15 << 8);
                    this.jumpAccel = 1280;
                    this.jumpFrame = 0;
                    this.jumping = true;
                }
                break;
            }
            case 3: {
                // Sequence 3 follows the meter press. When its animation finishes, a pass starts
                // the run at this stage's speed and a fail stands still.
                if (this.player.finished) {
                    if (this.meterPassed) {
                        this.player.setSequence(1, 0);
                        this.playerVx = this.runSpeeds[this.stageIndex];
                        break;
                    }
                    this.player.setSequence(4, 0);
                    this.player.looping = true;
                    this.playerVx = 0;
                    break;
                }
                // Frame 2 launches the jump object: far and high on a pass (8 px right, 20 px up,
                // 1 px pull), short on a fail.
                if (this.player.frameIndex == 2) {
                    if (this.meterPassed) {
                        this.jumpVx = (8 << 8);
                        this.jumpVy = -(20 << 8);
                        this.jumpAccel = 256;
                        this.jumpFrame = 0;
                        this.jumping = true;
                        break;
                    }
                    this.jumpVx = (2 << 8);
                    this.jumpVy = -(15 << 8);
                    this.jumpAccel = 1280;
                    this.jumpFrame = 0;
                    this.jumping = true;
                }
                break;
            }
            // Knockback after a hit: horizontal speed falls by 0.5 px per tick to 0, while 5
            // px/tick² pulls down. Every tick on the ground advances smokeFrame, which drawSmoke
            // shows for values 0..5.
            case 5: {
                this.playerX += this.playerVx;
                this.playerVx -= 128;
                this.playerVx = this.playerVx <= 0 ? 0 : this.playerVx;
                this.playerY += this.playerVy;
                this.playerVy += 5 << 8;
                this.playerY = (this.playerY >= this.groundLevel << 8) ? (this.groundLevel << 8) : this.playerY;
                if (this.playerY >= this.groundLevel << 8) {
                    ++this.smokeFrame;
                    this.playerY = (this.groundLevel << 8);
                }

                // gunX 0 means the thrown object is not out yet, and drawGun skips x 0 the same
                // way. It leaves on animation frame 1, 44 px ahead and 90 px up, then flies 20 px
                // per tick while falling.
                if (this.gunX == 0) {
                    if (this.player.frameIndex == 1) {
                        this.gunX = (this.playerX + (44 << 8));
                        this.gunY = (this.playerY - (90 << 8));
                        this.gunVy = -(3 << 8);
                    }
                    break;
                }
                this.gunX += (20 << 8);
                this.gunY += this.gunVy;
                this.gunVy += 3 << 8;
                if (this.gunY >= this.groundLevel << 8) {
                    this.gunY = (this.groundLevel << 8);
                    this.gunVy = 0;
                }
                break;
            }
            case 7: {
                this.playerX += this.playerVx;
                this.playerY += this.playerVy;
                // peakHold keeps vy at 0 for two ticks after it reaches 0, so the player rests
                // three ticks at the top. With -18 px and gravity 3, the rise is 18 + 15 + ... + 3
                // = 63 px, and the fall mirrors it exactly onto groundLevel.
                if (this.peakHold == 0) {
                    this.playerVy += this.gravity;
                    if (this.playerVy == 0) {
                        this.peakHold = 2;
                    }
                }
                else {
                    --this.peakHold;
                }
                // Landing restores the run speed and clears gravity so the next jump starts from
                // rest.
                if (this.playerY >= this.groundLevel << 8) {
                    this.playerY = (this.groundLevel << 8);
                    this.playerVx = this.runSpeeds[this.stageIndex];
                    this.player.setSequence(1, 0);
                    this.playerVy = 0;
                    this.gravity = 0;
                }
                break;
            }
        }
        // The score is distance: scoreBase plus the pixels moved past the reset position of 50 px.
        // Reaching x = 1050 px adds 1000.
        this.score = this.scoreBase + (this.playerX>>8) - 50;
    }

    private void updateJump() {
        if (this.jumping) {
            this.jumpX += this.jumpVx;
            this.jumpY += this.jumpVy;
            this.jumpVy += this.jumpAccel;
            // The object stops only once it is off the top or right edge and a meter was passed or
            // a quiz cleared; otherwise it keeps moving and ends up clamped to the ground line.
            if (((this.jumpY >> 8) < 0 || (this.jumpX >> 8) > screenW) && (this.quizCleared || this.meterPassed)) {
                this.jumping = false;
            }
        }
        // The ground clamp applies every tick, moving or not.
        this.jumpY = ((this.jumpY >= this.groundLevel << 8) ? (this.groundLevel << 8) : this.jumpY);
        // Once launched, the frame cycles 0..7 for the rest of the round; only resetRound sets it
        // back to -1.
        if (this.jumpFrame >= 0 && ++this.jumpFrame > 7) {
            this.jumpFrame = 0;
        }
    }

    private void updateStars() {
        for (int i = 0; i < this.stars.length; ++i) {
            if (this.stars[i][0] != -1 || this.stars[i][1] != -1) {
                // vy gains the row's gravity (1 px per tick squared) before the positions move;
                // the row is freed once the star falls below the bottom of the screen.
                this.stars[i][3] += this.stars[i][5];
                this.stars[i][0] += this.stars[i][2];
                this.stars[i][1] += this.stars[i][3];
                ++this.stars[i][4];
                if (this.stars[i][1]>>8 > screenH) {
                    this.stars[i][0] = (-1);
                    this.stars[i][1] = (-1);
                }
            }
        }
    }

    /**
     * Converts the player to screen space by subtracting cameraX, aims 40 px to its right, and
     * returns a fifth of the gap per tick. With the player at screen x 50 and jumpX 0, it returns
     * (90 << 8) / 5, which is 18 px per tick.
     */
    private int calcJumpVelX() {
        return (((this.playerX>>8) - this.cameraX + 40 << 8) - this.jumpX) / 5;
    }

    /**
     * Aims 10 px above the player's feet, covering a fifth of the vertical gap per tick before
     * jumpAccel bends the path.
     */
    private int calcJumpVelY() {
        return (this.playerY - (10 << 8) - this.jumpY) / 5;
    }

    public void draw(final Graphics graphics, final boolean clearBackground) {
        switch (this.mode) {
            case 0: {
                MainCanvas.drawLoadingBar(graphics);
                break;
            }
            case 1: {
                // The painting order sets the layers: sky and scenery, ground, obstacles, jump
                // object, meter, player with gun and smoke, then the pad, stars, HUD and banners
                // on top.
                this.drawBackground(graphics, false);
                this.drawScenery(graphics, false);
                this.drawGround(graphics, false);
                if (this.obstacles != null) {
                    for (int i = 0; i < this.obstacles.length; ++i) {
                        if (this.obstacleType == 0) {
                            // Obstacle x is world 8.8, so >> 8 and minus cameraX gives screen x; y
                            // needs no camera shift.
                            this.drawBlock(graphics, (this.obstacles[i][1]>>8) - this.cameraX, this.obstacles[i][2]>>8);
                        }
                        else if (this.obstacleType == 1) {
                            this.drawCar(graphics, (this.obstacles[i][1]>>8) - this.cameraX, this.obstacles[i][2]>>8);
                        }
                        else if (this.obstacleType == 2) {
                            this.drawBall(graphics, (this.obstacles[i][1]>>8) - this.cameraX, this.obstacles[i][2]>>8, i);
                        }
                    }
                }
                this.drawJumpObject(graphics, this.jumpX>>8, this.jumpY>>8);
                this.drawMeter(graphics);
                if (this.player != null) {
                    this.player.paint(graphics, (this.playerX>>8) - this.cameraX, this.playerY>>8, false, false);
                    this.drawGun(graphics, this.gunX>>8, this.gunY>>8);
                    this.drawSmoke(graphics);
                }
                this.drawAimPad(graphics, this.aimX, this.aimY);
                this.drawStars(graphics);
                this.drawHud(graphics);
                this.drawRoundBanner(graphics);
                this.drawResultBanner(graphics);
                // The back button blinks: six ticks shown, six hidden.
                if (this.tick / 6 % 2 == 0) {
                    this.game.drawBackButton(graphics);
                }
                break;
            }
            case 2: {
                // Mode 2 paints only the flash, HUD and ground strip; the flash covers the whole
                // screen first.
                this.drawQuizFlash(graphics, screenH  - 125);
                this.drawHud(graphics);
                this.drawGround(graphics, false);
                break;
            }
            case 3: {
                this.game.drawMenu(graphics, this.gridBg, 0, 12085336);
                break;
            }
            case 5: {
                this.drawBackground(graphics, false);
                this.drawScenery(graphics, false);
                // The results screen keeps the last world frame behind the high-score panel.
                this.player.paint(graphics, (this.playerX>>8) - this.cameraX, this.playerY>>8, false, false);
                this.drawGun(graphics, this.gunX>>8, this.gunY>>8);
                this.drawGround(graphics, false);
                this.game.drawHiscore(graphics);
                break;
            }
            case 6: {
                this.game.drawDialog(graphics, this.gridBg);
                break;
            }
        }
    }

    public void handleKey() {
        switch (this.mode) {
            case 1: {
                // -7 opens the menu. Otherwise the quiz reads the key before updatePlayer, so both
                // act on the same lastKeyCode.
                if (game.lastKeyCode == -7) {
                    mode = 3;
                }
                else
                {
                	this.updateKeyChallenge();
                	this.updatePlayer();
                }
                break;
            }
            case 3: {
                this.game.processMenuInput();
                // Clearing the key after menu input keeps the same press from being handled again.
                this.game.lastKeyCode = 0;
                break;
            }
            case 5: {
                // Only fire (-5 or '5') or -7 leaves the results screen. The next screen code
                // depends on game.playing, and checkScreenChange acts on the pending flag.
                if (this.game.lastKeyCode != -5 && this.game.lastKeyCode != 53 && this.game.lastKeyCode != -7) {
                    return;
                }
                this.game.screenChangePending = true;
                if (this.game.playing) {
                    this.game.nextScreenCode = 11;
                    return;
                }
                this.game.nextScreenCode = 3;
                return;
            }
            case 6: {
                // In the dialog, -7 returns to the run, and up or down scroll it by one step
                // through DrawTools.
                if (this.game.lastKeyCode == -7) {
                    this.mode = 1;
                }
                else if (this.game.lastKeyCode == -1 || this.game.lastKeyCode == 50) {
                    DrawTools.scrollBy(-1);
                }
                else if (this.game.lastKeyCode == -2 || this.game.lastKeyCode == 56) {
                    DrawTools.scrollBy(1);
                }
                this.game.lastKeyCode = 0;
                break;
            }
        }
    }

    /**
     * Item 0 resumes the run and item 1 opens the dialog (mode 6); any other item leaves the mode
     * as it is.
     */
    public void onMenuItem(final int item) {
        if (item == 0) {
            this.mode = 1;
        }
        else if (item == 1) {
            this.mode = 6;
        }
    }

    private void createPlayer() {
        // Builds the player once, and only after playerImage has loaded; updatePlayer skips a null
        // player.
        if (this.player == null && this.playerImage != null) {
            this.player = new AnimationPlayer(this.playerImage, "mcplayer", (byte) (-1));
        }
    }

    /**
     * Spawns the next wave only while the meter run is on and no wave, quiz or stage end is
     * active. waveCount++ compares the old value, but the later tests see the new one. So waves 1-6
     * have one obstacle, waves 7-12 have two, and later waves have three.
     */
    private void spawnObstacles() {
        if (this.meterStopped && this.obstacles == null && this.keyItems == null && !this.stageEnding) {
            // Counts down only while spawning is allowed; after a wave, the next one waits 10 more
            // such ticks.
            if (--this.obstacleTimer > 0) {
                return;
            }
            this.obstacleTimer = 10;
            int count = 0;
            if (waveCount++<=5) {
                count = 1;
            }
            else if (this.waveCount <= 12) {
                count = 2;
            }
            else {
                count = 3;
            }
            this.obstacles = new int[count][7];
            this.obstacleFrames = new int[count];
            // roll is 0..99. With the new waveCount h, balls take 100 - 2h .. 99 and cars take 50 -
            // h up to that. For example, h = 10 gives 20% balls, 40% cars and 40% blocks. From h =
            // 50 on, every obstacle is a ball.
            final int roll = Math.abs(this.game.random.nextInt() % 100);
            int lift = 0;
            if (roll >= 100 - this.waveCount * 2) {
                this.obstacleType = 2;
                lift = 36;
            }
            else if (roll >= 50 - this.waveCount) {
                this.obstacleType = 1;
                lift = 0;
            }
            else {
                this.obstacleType = 0;
                lift = 0;
            }
            for (int i = 0; i < this.obstacles.length; ++i) {
                this.obstacles[i][0] = 0;
                // Obstacles start 245 px (62720) ahead of the player and 112 px apart. Cars get
                // another half screen per index, because obstacleType % 2 is 1 only for cars.
                this.obstacles[i][1] = this.playerX + 62720 + i * 16 * 1792 + i * (this.obstacleType % 2) * (this.screenW << 7);
                // Balls sit 36 px above the ground; the shift applies to the whole difference.
                this.obstacles[i][2] = this.groundLevel - lift << 8;
                this.obstacles[i][3] = this.obstacleSpecs[this.obstacleType][0];
                this.obstacles[i][4] = this.obstacleSpecs[this.obstacleType][1];
                // Even balls start moving down at 12 px per tick with -2 acceleration and odd ones
                // up at 12 with +2, so neighbouring balls swing out of step.
                this.obstacles[i][5] = 3072 * (1 - i % 2 * 2);
                this.obstacles[i][6] = -512 * (1 - i % 2 * 2);
                this.obstacleFrames[i] = 0;
            }
        }
    }

    /**
     * Starts a direction quiz every 45 ticks under the same conditions as spawnObstacles, and
     * pushes the next wave 20 ticks back. Length grows with waveCount from 3 to 7, the number of
     * pad slots.
     */
    private void spawnQuiz() {
        if (this.meterStopped && this.obstacles == null && this.keyItems == null && !this.stageEnding) {
            // Shares spawnObstacles' conditions, so both timers pause during a wave or a quiz.
            // Counting only such ticks, a round starts with a wave at 40 and the quiz 5 later;
            // after a quiz, obstacleTimer 20 and quizTimer 45 give waves at 20, 30 and 40 and the
            // next quiz at 45.
            if (--this.quizTimer > 0) {
                return;
            }
            this.quizTimer = 45;
            this.obstacleTimer = 20;
            int count = 0;
            if (this.waveCount <= 5) {
                count = 3;
            }
            else if (this.waveCount <= 12) {
                count = 4;
            }
            else if (this.waveCount <= 20) {
                count = 5;
            }
            else if (this.waveCount <= 29) {
                count = 6;
            }
            else {
                count = 7;
            }
            this.keyItems = new int[count][3];
            for (int i = 0; i < this.keyItems.length; ++i) {
                // Direction 0..3: the absolute value of a remainder 0..99, divided by 25.
                this.keyItems[i][0] = Math.abs(this.game.random.nextInt() % 100) / 25;
                this.keyItems[i][1] = 0;
                this.keyItems[i][2] = 0;
            }
            this.keyIndex = 0;
            // The pad slides in, and keyTimer at -1 keeps the countdown hidden until the pad
            // stops. The jump object moves to 0,0 so it can be relaunched when the quiz ends.
            this.aimSpeed = 20;
            this.keyTimer = -1;
            this.jumpX = 0;
            this.jumpY = 0;
            // The star pool is emptied so this quiz's bursts find free rows.
            this.clearStars();
        }
    }

    /**
     * Sets every field, not only x and y, to -1, which marks all rows free.
     */
    private void clearStars() {
        for (int i = 0; i < this.stars.length; ++i) {
            for (int j = 0; j < this.stars[0].length; ++j) {
                this.stars[i][j] = -1;
            }
        }
    }

    /**
     * Fills up to count free slots, capped at the pool size. Java % keeps the sign, so vx and vy
     * range over -3073..3073 (about ±12 px per tick). Age and frame use abs.
     */
    private void spawnStars(final int x, final int y, int count) {
        count = Math.min(count, this.stars.length);
        for (int i = 0; i < this.stars.length; ++i) {
            if (this.stars[i][0] == -1 && this.stars[i][1] == -1) {
                // Fills the first count free rows it meets and leaves the later free rows alone.
                if (--count < 0) {
                    break;
                }
                this.stars[i][0] = x;
                this.stars[i][1] = y;
                this.stars[i][2] = this.game.random.nextInt() % 3074;
                this.stars[i][3] = this.game.random.nextInt() % 3074;
                this.stars[i][4] = Math.abs(this.game.random.nextInt() % 5);
                this.stars[i][5] = 256;
                this.stars[i][6] = Math.abs(this.game.random.nextInt() % 6);
            }
        }
    }

    private void computeRanking() {
        // rankingDone stays true afterwards, so later calls return at once and the table keeps its
        // first result.
        if (this.rankingDone) {
            return;
        }
        this.rankingDone = true;
        for (int i = 0; i < this.rankTable.length; ++i) {
            if (i != this.selfRank) {
                // Each rival scores 60..100 % of the stored high score for this screen
                // (highScores[screenId - 3]); a high score of 5000 gives 3000 to 5000.
                this.rankTable[i][1] = this.game.highScores[this.game.screenId - 3] * (Math.abs(this.game.random.nextInt() % 41) + 60) / 100;
            }
        }
        this.rankTable[this.selfRank][1] = this.score;
        // Exchange sort, highest first. Ids swap together with scores so each row keeps its owner,
        // and ties keep the earlier row ahead.
        for (int k = 0; k < this.rankTable.length - 1; ++k) {
            for (int l = k + 1; l < this.rankTable.length; ++l) {
                if (this.rankTable[l][1] > this.rankTable[k][1]) {
                    final int swapScore = this.rankTable[k][1];
                    this.rankTable[k][1] = this.rankTable[l][1];
                    this.rankTable[l][1] = swapScore;
                    final int swapId = this.rankTable[k][0];
                    this.rankTable[k][0] = this.rankTable[l][0];
                    this.rankTable[l][0] = swapId;
                }
            }
        }
        // Copies the sorted rows into game.scores and playerSlots by position, so game.scores must
        // not be longer than rankTable's three rows.
        for (int m = 0; m < this.game.scores.length; ++m) {
            this.game.scores[m] = this.rankTable[m][1];
            this.game.playerSlots[m] = this.rankTable[m][0];
            this.game.recordScore(m);
        }
        this.game.checkHighScore();
    }

    private void updateScroll() {
        // After a hit unlocks scrolling, lookAhead grows by 2 per tick, to at most 122, while the
        // camera lags its target, so the knocked-back player slides right on screen.
        if (!this.scrollLocked) {
            if (this.lookAhead <= 120) {
                if ((this.playerX>>8) - this.lookAhead != this.cameraX) {
                    this.lookAhead += 2;
                }
            }
        }
        // cameraX is rebuilt from playerX - lookAhead on each call and clamped at 0, so the player
        // is drawn lookAhead px from the left edge once far enough right.
        final int targetX = (this.playerX>>8) - this.lookAhead;
        this.cameraX = ((targetX >= 0) ? targetX : 0);
    }
    
    /**
     * Limits a camera step a by the speed b. If |a| <= |b|, a comes back unchanged. Otherwise b is
     * taken off when it has a's sign, the rest becomes 1, 2, 4 or 9 by size (under 4, 16 or 32,
     * else 9), and b is added back when it shares that sign. Example: a = 20 and b = 3 give 17,
     * then 4, then 7.
     */
    private static int damp(int a, int b) {
		if (Math.abs(a) > Math.abs(b) ) 
		{
			if (b != 0 && a/b > 0 ) 
			{ 
				a -= b; 				
			}
			if ( a > 0 ) 
			{
				if ( a < 4 ) 
					a = 1;
				else if ( a < 16 ) 
					a = 2;
				else if ( a < 32 ) 
					a = 4;
				else 
					a = 9;
				if ( b > 0 ) a += b;			
			} 
			else 
			{
				if ( a > -4 ) 
					a = -1;
				else if ( a > -16 ) 
					a = -2;
				else if ( a > -32 ) 
					a = -4;
				else 
					a = -9;
				if ( b<0 ) a += b;
			}
		}
		return a;
	}

    /**
     * Moves cameraX by the whole of midX when snap is set, and otherwise by damp(midX, player
     * speed in px); the result is kept at 0 or more.
     */
    public void updateCamera(final boolean snap) {
        final int midX = (this.playerX>>8) - screenW / 2 + (lookAhead-cameraX);
        if (snap) {
            this.cameraX += midX;
        }
        else {
            this.cameraX += damp(midX, this.playerVx>>8);
        }
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
    }

    /**
     * True when the span x .. x + width touches the screen horizontally.
     */
    private boolean isOnScreen(final int x, final int width) {
        return x + width >= 0 && x <= screenW;
    }

    private void drawBackground(final Graphics g, final boolean b) {
        g.setClip(0, 0, screenW, screenH);
        g.setColor(3197176);
        // Sky colour fills everything above bgFar, which is drawn bottom-anchored (36 is BOTTOM |
        // LEFT).
        g.fillRect(0, 0, screenW, screenH - this.bgFar.getHeight());
        final int width = this.bgFar.getWidth();
        // Draws enough tiles to cover the screen plus one, because the first tile is shifted left
        // by cameraX % width; a 100 px tile on a 240 px screen needs 4.
        for (int i = 0; i < (screenW + width - 1) / width + 1; ++i) {
            final int x = i * width - this.cameraX % width;
            if (this.isOnScreen(x, width)) {
                g.drawImage(this.bgFar, x, screenH, 36);
            }
        }
    }

    private void drawScenery(final Graphics g, final boolean b) {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int i = 0;
        n2 = 77;
        g.setClip(0, 0, screenW, screenH);
        this.drawClouds(g);
        int n5 = this.hill.getWidth();
        for (i = 0; i < (this.screenW + n5 - 1) / n5 + 1; ++i) {
            // Hill tiles wrap with cameraX the same way as the sky; anchor 20 is TOP | LEFT.
            g.drawImage(this.hill, n5 * i - this.cameraX % n5, n2, 20);
        }
        // Single props wrap on a period: x = base - cameraX % period, plus one period once the
        // prop is fully off the left edge, and they are drawn only when isOnScreen passes. Trees
        // use a period of screenW + 20.
        n5 = (screenW + 20);
        n4 = 56 - this.cameraX % n5;
        if (n4 + this.treeLeft.getWidth() <= 0) {
            n4 += n5;
        }
        if (this.isOnScreen(n4, this.treeLeft.getWidth())) {
            g.drawImage(this.treeLeft, n4, n2 + 74, 36);
        }
        n4 = 124 - this.cameraX % n5;
        if (n4 + this.treeRight.getWidth() <= 0) {
            n4 += n5;
        }
        if (this.isOnScreen(n4, this.treeRight.getWidth())) {
            g.drawImage(this.treeRight, n4, n2 + 74, 36);
        }
        n5 = this.bushRight.getWidth();
        for (i = 0; i < (this.screenW + n5 - 1) / n5 + 1; ++i) {
            g.drawImage(this.bushRight, n5 * i - this.cameraX % n5, n2 + 78, 36);
        }
        n2 += 20;
        // Flags, the bgNear copies and the houses use a period of two screens, so each appears
        // once per 2 * screenW of travel.
        n5 = (2 * screenW);
        n4 = 37 - this.cameraX % n5;
        if (n4 + this.flagLeft.getWidth() <= 0) {
            n4 += n5;
        }
        if (this.isOnScreen(n4, this.flagLeft.getWidth())) {
            this.drawFlag(g, n4, n2 + 24, 1);
        }
        n4 = 58 - this.cameraX % n5;
        if (n4 + this.bgNear.getWidth() <= 0) {
            n4 += n5;
        }
        if (this.isOnScreen(n4, this.bgNear.getWidth())) {
            g.drawImage(this.bgNear, n4, n2 + 60, 20);
        }
		n4 = 5 - this.cameraX % n5;
		if (n4 + this.houseLeft.getWidth() <= 0) {
			n4 += n5;
		}
		if (this.isOnScreen(n4, this.houseLeft.getWidth())) {
			g.drawImage(this.houseLeft, n4, n2 + 40, 20);
		}
		n4 = 70 - this.cameraX % n5;
		if (n4 + this.houseRight.getWidth() <= 0) {
			n4 += n5;
		}
		if (this.isOnScreen(n4, this.houseRight.getWidth())) {
			g.drawImage(this.houseRight, n4, n2 + 40, 20);
		}
        n4 = 117 - this.cameraX % n5;
        if (n4 + this.flagRight.getWidth() <= 0) {
            n4 += n5;
        }
        if (this.isOnScreen(n4, this.flagRight.getWidth())) {
            this.drawFlag(g, n4, n2 + 30, 0);
        }
        n4 = 0 - this.cameraX % n5;
        if (n4 + this.bgNear.getWidth() <= 0) {
            n4 += n5;
        }
        if (this.isOnScreen(n4, this.bgNear.getWidth())) {
            g.drawImage(this.bgNear, n4, n2 + 68, 20);
        }
        // Four walls sit at 0, screenW / 2, screenW and 1.5 * screenW within a two-screen period;
        // the j = 1 pair sits 10 px higher.
        n3 = this.screenW;
        for (int j = 0; j < 2; ++j) {
            for (int k = 0; k < 2; ++k) {
                n4 = j * (screenW >> 1) + n3 * k - this.cameraX % (n3 * 2);
                if (n4 + this.wall.getWidth() <= 0) {
                    n4 += n3 * 2;
                }
                if (this.isOnScreen(n4, this.wall.getWidth())) {
					g.drawImage(this.wall, n4, n2 + 90 - j * 10, 20);
				}
            }
        }
    }

    /**
     * Two slices of bushLeft repeat every two screens. Slice 0 is its first 92 px, drawn at 0;
     * slice 1 is the next 46 px (92..137), drawn at 142. Each slice appears at two offsets a
     * screen apart, clipped to its width from 29 px above the bottom.
     */
    private void drawGround(final Graphics g, final boolean b) {
        int x = 0;
        int firstWidth = 92;
        for (int strip = 0; strip < 2; ++strip) {
            for (int copy = 0; copy < 2; ++copy) {
                x = strip * (firstWidth + 50) + screenW * copy - this.cameraX % (screenW * 2);
                if (x + firstWidth - strip * 46 <= 0) {
                    x += screenW * 2;
                }
                if (this.isOnScreen(x, firstWidth - strip * 46)) {
                    g.setClip(x, screenH - 29, firstWidth - strip * 46, screenH);
                    g.drawImage(this.bushLeft, x - strip * firstWidth, screenH, 36);
                }
            }
        }
    }

    /**
     * Variant 0 draws flagLeft and any other value draws flagRight; flagLine always hangs 8 px
     * right and 25 px below.
     */
    private void drawFlag(final Graphics g, final int x, final int y, final int variant) {
        g.setClip(0, 0, screenW, screenH);
        if (variant == 0) {
            g.drawImage(this.flagLeft, x, y, 20);
        }
        else {
            g.drawImage(this.flagRight, x, y, 20);
        }
		g.drawImage(this.flagLine, x + 8, y + 25, 20);
    }

    /**
     * Four clouds drift with tick, not cameraX. The two cloudRight copies move right at 1/5 and
     * 1/3 px per tick, and the two cloudLeft copies move left at 1/6 and 1/4 px per tick, each
     * wrapping over screenW plus the cloud's width. The first cloud starts at x 77 and is at 87
     * after 50 ticks.
     */
    private void drawClouds(final Graphics g) {
        int t = this.tick;
        int xPos = 0;
        int yPos = 0;
        int width = 0;
		xPos = 77;
		yPos = 30;
		width = screenW + this.cloudRight.getWidth();
		xPos += t / 5 % width;
		if (xPos >= screenW) {
			xPos -= width;
		}
		g.drawImage(this.cloudRight, xPos, yPos, 20);
		xPos = 208;
		yPos = 85;
		width = screenW + this.cloudRight.getWidth();
		xPos += t / 3 % width;
		if (xPos >= screenW) {
			xPos -= width;
		}
		g.drawImage(this.cloudRight, xPos, yPos, 20);
		xPos = 34;
		yPos = 5;
		width = screenW + this.cloudLeft.getWidth();
		xPos -= t / 6 % width;
		if (xPos + this.cloudLeft.getWidth() < 0)
		{
			xPos += width;
		}
		g.drawImage(this.cloudLeft, xPos, yPos, 20);
		xPos = 134;
		yPos = 50;
		width = screenW + this.cloudLeft.getWidth();
		xPos -= t / 4 % width;
		if (xPos + this.cloudLeft.getWidth() < 0)
		{
			xPos += width;
		}
		g.drawImage(this.cloudLeft, xPos, yPos, 20);
    }

    /**
     * Shows the score after the charStand icon at the top-left, and the stored high score for this
     * screen after charWalk from mid-screen; both numbers use numberSheet, bottom-anchored at the
     * icon height.
     */
    private void drawHud(final Graphics g) {
        int x = 0;
        int y = 0;
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(this.charStand, x, y + this.charStand.getHeight(), 36);
        DrawTools.drawImageNumber(g, this.numberSheet, this.score,10,5, null, 0, x + this.charStand.getWidth() + 2, y + this.charStand.getHeight(), 36);
        g.drawImage(this.charWalk, x + (screenW >> 1), y + this.charStand.getHeight(), 36);
        DrawTools.drawImageNumber(g, this.numberSheet, this.game.highScores[this.game.screenId - 3],10,5, null, 0, x + (screenW >> 1) + this.charWalk.getWidth() + 2, y + this.charWalk.getHeight(), 36);
    }

    /**
     * Visible until meterTimer runs out. The white fill shrinks as meterFill grows, and the arrow
     * rides at 32 - meterFill.
     */
    private void drawMeter(final Graphics g) {
        if (this.meterTimer <= 0) {
            return;
        }
        final int left = screenW - 56;
        final int top = screenH - 100;
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(this.lineImage, left, top, 20);
        g.setColor(16777215);
        // The fill ends at top + 36 - meterFill; the threshold mark sits where the fill ends when
        // meterFill equals meterThreshold.
        g.fillRect(left + 4, top + 4, 4, 32 - this.meterFill);
        g.setColor(9492496);
        g.fillRect(left + 4, top + 36 - this.meterThreshold, 4, 2);
        g.drawImage(this.arrowIcon, left + 13, top + 32 - this.meterFill, 20);
    }

    /**
     * y is aimY; a negative value hides the pad. The pad's top-left is 65 px left of x and 102 px
     * above y, so it slides down as aimY grows.
     */
    private void drawAimPad(final Graphics g, final int x, final int y) {
        if (y < 0) {
            return;
        }
        final int left = x - 65;
        final int top = y - 102;
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(this.arrowBg, left, top, 20);
        // Four idle arrows, one per direction, from frames 0..3 of the bigArrow strip, whose
        // frames are 18 px wide.
        for (int i = 0; i < this.aimOffsets.length >> 1; ++i) {
            final int arrowX = left + this.aimOffsets[2 * i];
            final int arrowY = top + this.aimOffsets[2 * i + 1];
            g.setClip(arrowX, arrowY, 18, 18);
            g.drawImage(this.bigArrow, arrowX - i * 18, arrowY, 20);
        }
        if (this.keyItems != null) {
            if (this.keyIndex >= this.keyItems.length) {
                return;
            }
            for (int j = 0; j < this.keyItems.length; ++j) {
                final int slot = (7 - this.keyItems.length >> 1) + j;
                final int slotX = left + this.targetPositions[2 * slot];
                final int slotY = top + this.targetPositions[2 * slot + 1];
                // Answered items play arrowEffect frames (16 px wide) at age / 2; waiting items
                // show the smallArrow frame matching their direction (10 px wide).
                if (this.keyItems[j][1] == 1) {
                    final int frame = this.keyItems[j][2] / 2;
                    g.setClip(slotX - 3, slotY - 4, 16, 17);
                    g.drawImage(this.arrowEffect, slotX - 3 - frame * 16, slotY - 4, 20);
                }
                else {
                    g.setClip(slotX, slotY, 10, 10);
                    g.drawImage(this.smallArrow, slotX - this.keyItems[j][0] * 10, slotY, 20);
                }
            }
            // While the pad rests, the expected direction's big arrow flashes in frames 4..7, two
            // ticks on and two off.
            if (this.tick % 4 / 2 == 0 && this.aimSpeed == 0) {
                final int promptX = left + this.aimOffsets[2 * this.keyItems[this.keyIndex][0]];
                final int promptY = top + this.aimOffsets[2 * this.keyItems[this.keyIndex][0] + 1];
                g.setClip(promptX, promptY, 18, 18);
                g.drawImage(this.bigArrow, promptX - (this.keyItems[this.keyIndex][0] + 4) * 18, promptY, 20);
            }
        }
        this.drawTimer(g, x + 45, y - 90);
    }

    /**
     * Hidden outside 0..74. digit steps every 15 ticks (0..4 over the 75-tick limit) and frame
     * every 3 ticks within each step; timeBg frames are 37 px wide.
     */
    private void drawTimer(final Graphics g, final int x, final int y) {
        if (this.keyTimer < 0 || this.keyTimer >= this.keyTimeLimit) {
            return;
        }
        final int bgX = x - 18;
        final int bgY = y - 18;
        final int digit = this.keyTimer / 15;
        final int frame = this.keyTimer % 15 / 3;
        g.setClip(bgX, bgY, 37, 36);
        g.drawImage(this.timeBg, bgX - frame * 37, bgY, 20);
        final int digitX = x - 9;
        final int digitY = y - 10;
        g.setClip(digitX, digitY, 18, 21);
        g.drawImage(this.timeDigits, digitX - digit * 54 - frame * 18, digitY, 20);
    }

    private void drawBlock(final Graphics g, final int x, final int y) {
		g.setClip(0, 0, screenW, screenH);
		g.drawImage(this.block, x - 18, y - 34, 20);
    }

    /**
     * The body bobs 1 px and the 21 px wheel frame swaps every two ticks.
     */
    private void drawCar(final Graphics g, final int x, final int y) {
		final int frame = this.tick % 4 / 2;
		g.setClip(0, 0, screenW, screenH);
		g.drawImage(this.carLeft, x - 25, y - 34 + frame, 20);
		final int wheelX = x - 13;
		final int wheelY = y - 21;
		g.setClip(wheelX, wheelY, 21, 21);
		g.drawImage(this.carRight, wheelX - frame * 21, wheelY, 20);
    }

    /**
     * Frames are 33 px wide; any hold count above 1 shows frame 1.
     */
    private void drawBall(final Graphics g, final int x, final int y, final int index) {
        int frame = 0;
        if (this.obstacleFrames[index] > 1) {
            frame = 1;
        }
        else {
            frame = this.obstacleFrames[index];
        }
        final int left = x - 17;
        final int top = y - 33;
        g.setClip(left, top, 33, 33);
        g.drawImage(this.ball, left - frame * 33, top, 20);
    }

    /**
     * Hidden for negative y. While jumpFrame is 0..7 it shows bingHit frame jumpFrame / 2 (38 px
     * frames); before the first launch it shows bingIdle, 42 px above y.
     */
    private void drawJumpObject(final Graphics g, final int x, final int y) {
        if (y < 0) {
            return;
        }
        int frame = 0;
        if (this.jumpFrame >= 0 && this.jumpFrame <= 7) {
            frame = this.jumpFrame / 2;
            final int top = y - 38;
            g.setClip(x, top, 38, 38);
            g.drawImage(this.bingHit, x - frame * 38, top, 20);
        }
        else {
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(this.bingIdle, x, y - 42, 20);
        }
    }

    /**
     * frame = smokeFrame / 2 picks a slice of the smoke sheet from smokeOffsets' even entries and
     * an x shift from the odd ones. smokeFrame 3 gives frame 1: slice 29..77, 48 px wide, drawn 20
     * px left of the player.
     */
    private void drawSmoke(final Graphics g) {
        if (this.smokeFrame < 0 || this.smokeFrame > 5) {
            return;
        }
        final int frame = this.smokeFrame / 2;
        final int x = (this.playerX>>8) - this.cameraX + this.smokeOffsets[2 * frame + 1];
        final int y = this.playerY>>8;
        g.setClip(x, y - 18, this.smokeOffsets[2 * (frame + 1)] - this.smokeOffsets[2 * frame], 18);
        g.drawImage(this.smoke, x - this.smokeOffsets[2 * frame], y, 36);
    }

    /**
     * Each live star is centred on its screen position, with no cameraX applied, and clipped to
     * one third of the sheet's width.
     */
    private void drawStars(final Graphics g) {
        try {
            final int width = this.starSmall.getWidth() / 3;
            final int height = this.starSmall.getHeight();
            for (int i = 0; i < this.stars.length; ++i) {
                if (this.stars[i][0] != -1 || this.stars[i][1] != -1) {
                    final int left = (this.stars[i][0]>>8) - (width >> 1);
                    final int top = (this.stars[i][1]>>8) - (height >> 1);
                    g.setClip(left, top, width, height);
                    g.drawImage(this.starSmall, left - this.stars[i][6] * width, top, 20);
                }
            }
        }
        catch (RuntimeException ex) {
            System.out.println("draw Star ERROR");
            ex.printStackTrace();
        }
    }

    private void drawQuizFlash(final Graphics g, final int y) {
        if (this.fadeFrame < 0 || this.fadeFrame > 8) {
            return;
        }
        // Three phases of three ticks. setColor keeps the low 24 bits, so phase % 2 - 1 gives -1
        // (white) in phases 0 and 2, and 0 (black) in phase 1.
        final int phase = this.fadeFrame / 3;
        g.setClip(0, 0, screenW, screenH);
        g.setColor(phase % 2 - 1);
        g.fillRect(0, 0, screenW, screenH);
        // Even ticks draw flash right of centre and a mirrored copy (transform 2, TRANS_MIRROR)
        // anchored TOP | RIGHT to its left. Odd ticks use transforms 1 and 3 (TRANS_MIRROR_ROT180
        // and TRANS_ROT180), placed lower at y - 45.
        if (this.fadeFrame % 2 == 0) {
			final int centerX = screenW >> 1;
			final int flashY = y - 85;
			g.drawImage(this.flash, centerX + 7, flashY, 20);
			g.drawRegion(this.flash, 0, 0, this.flash.getWidth(), this.flash.getHeight(), 2, centerX - 7, flashY, 24);
        }
        else {
			final int centerX = screenW >> 1;
			final int flashY = y - 45;
			g.drawRegion(this.flash, 0, 0, this.flash.getWidth(), this.flash.getHeight(), 1, centerX + 7, flashY, 20);
			g.drawRegion(this.flash, 0, 0, this.flash.getWidth(), this.flash.getHeight(), 3, centerX - 7, flashY, 24);
        }
        // Picks the phase's slice of hitEffect from bannerOffsets and centres it on screen around
        // y.
        final int width = this.bannerOffsets[phase + 1] - this.bannerOffsets[phase];
        final int height = this.hitEffect.getHeight();
        final int left = (screenW >> 1) - (width >> 1);
        final int top = y - (height >> 1);
        g.setClip(left, top, width, height);
        g.drawImage(this.hitEffect, left - this.bannerOffsets[phase], top, 20);
    }

    private void drawGun(final Graphics g, int x, final int y) {
        if (x == 0) {
            return;
        }
        // Gun x is world space, so cameraX comes off before the image is drawn centred (anchor 3
        // is HCENTER | VCENTER).
        x -= this.cameraX;
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(this.gun, x, y, 3);
    }

    private void drawRoundBanner(final Graphics g) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n6 = 0;
        // While frameTimer is above 18, roundBanner drops 20 px per tick from (35 - frameTimer) *
        // 20, capped at mid-screen. The stage number is the stageOffsets slice of hisNumber for
        // stageCount, bottom-aligned to the banner's lower edge, 32 px left of centre.
        if (this.frameTimer > 18) {
            n = screenW >> 1;
            n2 = (35 - this.frameTimer) * 20;
            if (n2 >= screenH >> 1) {
                n2 = screenH >> 1;
            }
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(this.roundBanner, n, n2, 3);
            n -= 32;
            n3 = n2 + (this.roundBanner.getHeight() >> 1);
            n6 = this.stageOffsets[this.stageCount + 1] - this.stageOffsets[this.stageCount];
            g.setClip(n, n3 - n6, this.hisNumber.getWidth(), n6);
            g.drawImage(this.hisNumber, n, n3 - n6 - this.stageOffsets[this.stageCount], 20);
        }
        else if (this.frameTimer > 0) {
            n = screenW >> 1;
            n2 = (12 - this.frameTimer) * 20;
            if (n2 >= screenH >> 1) {
                n2 = screenH >> 1;
            }
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(this.startBanner, n, n2, 3);
        }
    }

    private void drawResultBanner(final Graphics g) {
        int n = 0;
        int n2 = 0;
        // Shown for the first 35 ending ticks; the banner drops 20 px per tick from (endTimer - 5)
        // * 20 and stops at mid-screen.
        if (!this.stageEnding || this.endTimer >= 35) {
            return;
        }
        g.setClip(0, 0, screenW, screenH);
        if (this.bossMode) {
            if (this.stageIndex >= 3) {
                n = screenW >> 1;
                n2 = (this.endTimer - 5) * 20;
                if (n2 >= screenH >> 1) {
                    n2 = screenH >> 1;
                }
                g.drawImage(this.bossWinBanner, n, n2, 3);
            }
            else {
                n = screenW >> 1;
                n2 = (this.endTimer - 5) * 20;
                if (n2 >= screenH >> 1) {
                    n2 = screenH >> 1;
                }
                g.drawImage(this.bossLoseBanner, n, n2, 3);
            }
        }
        else if (this.stageCount < 3) {
            if (this.flagWin) {
                n = screenW >> 1;
                n2 = (this.endTimer - 5) * 20;
                if (n2 >= screenH >> 1) {
                    n2 = screenH >> 1;
                }
                g.drawImage(this.bossWinFrame, n, n2, 3);
            }
            else {
                n = screenW >> 1;
                n2 = (this.endTimer - 5) * 20;
                if (n2 >= screenH >> 1) {
                    n2 = screenH >> 1;
                }
                g.drawImage(this.failBanner, n, n2, 3);
            }
        }
        else {
            n = screenW >> 1;
            n2 = (this.endTimer - 5) * 20;
            if (n2 >= screenH >> 1) {
                n2 = screenH >> 1;
            }
            g.drawImage(this.bossWinBanner, n, n2, 3);
        }
    }

    private void loadImages() {
        // Loads each image only while its field is null, so a second call fetches only the missing
        // ones. The whole list shares one try, so an IOException skips every image after the one
        // that failed; it is printed, not rethrown.
        try {
            if (this.bgFar == null) {
                this.bgFar = Image.createImage("/bg0.png");
            }
            if (this.bgNear == null) {
                this.bgNear = Image.createImage("/bg1.png");
            }
            if (this.houseLeft == null) {
                this.houseLeft = Image.createImage("/mchouse0.png");
            }
            if (this.houseRight == null) {
                this.houseRight = Image.createImage("/mchouse1.png");
            }
            if (this.treeLeft == null) {
                this.treeLeft = Image.createImage("/tree0.png");
            }
            if (this.treeRight == null) {
                this.treeRight = Image.createImage("/tree1.png");
            }
            if (this.flagLeft == null) {
                this.flagLeft = Image.createImage("/flag0.png");
            }
            if (this.flagRight == null) {
                this.flagRight = Image.createImage("/flag1.png");
            }
            if (this.flagLine == null) {
                this.flagLine = Image.createImage("/flagline.png");
            }
            if (this.charStand == null) {
                this.charStand = Image.createImage("/mcchar0.png");
            }
            if (this.charWalk == null) {
                this.charWalk = Image.createImage("/mcchar1.png");
            }
            if (this.numberSheet == null) {
                this.numberSheet = Image.createImage("/mcnum.png");
            }
            if (this.bushLeft == null) {
                this.bushLeft = Image.createImage("/bush0.png");
            }
            if (this.bushRight == null) {
                this.bushRight = Image.createImage("/bush1.png");
            }
            if (this.hill == null) {
                this.hill = Image.createImage("/mchill.png");
            }
            if (this.wall == null) {
                this.wall = Image.createImage("/wall.png");
            }
            if (this.cloudLeft == null) {
                this.cloudLeft = Image.createImage("/cloud0.png");
            }
            if (this.cloudRight == null) {
                this.cloudRight = Image.createImage("/cloud1.png");
            }
            if (this.ball == null) {
                this.ball = Image.createImage("/mcball.png");
            }
            if (this.bingIdle == null) {
                this.bingIdle = Image.createImage("/mcbing0.png");
            }
            if (this.bingHit == null) {
                this.bingHit = Image.createImage("/mcbing1.png");
            }
            if (this.timeBg == null) {
                this.timeBg = Image.createImage("/mctimebg.png");
            }
            if (this.timeDigits == null) {
                this.timeDigits = Image.createImage("/mctime.png");
            }
            if (this.bigArrow == null) {
                this.bigArrow = Image.createImage("/mcbigdir.png");
            }
            if (this.smallArrow == null) {
                this.smallArrow = Image.createImage("/mcsmalldir.png");
            }
            if (this.arrowEffect == null) {
                this.arrowEffect = Image.createImage("/mcdireffect.png");
            }
            if (this.flash == null) {
                this.flash = Image.createImage("/mcflash.png");
            }
            if (this.arrowBg == null) {
                this.arrowBg = Image.createImage("/mcdirbg.png");
            }
            if (this.smoke == null) {
                this.smoke = Image.createImage("/mcsmoke.png");
            }
            if (this.arrowIcon == null) {
                this.arrowIcon = Image.createImage("/mcarrow.png");
            }
            if (this.block == null) {
                this.block = Image.createImage("/mcblock.png");
            }
            if (this.carLeft == null) {
                this.carLeft = Image.createImage("/mccar0.png");
            }
            if (this.carRight == null) {
                this.carRight = Image.createImage("/mccar1.png");
            }
            if (this.lineImage == null) {
                this.lineImage = Image.createImage("/mcline.png");
            }
            if (this.hitEffect == null) {
                this.hitEffect = Image.createImage("/mchiteffect.png");
            }
            if (this.starSmall == null) {
                this.starSmall = Image.createImage("/mcsmallstar.png");
            }
            if (this.gun == null) {
				this.gun = Image.createImage("/mcgun.png");
            }
            if (this.gridBg == null) {
				this.gridBg = Image.createImage("/grid.png");
            }
            if (this.roundBanner == null) {
				this.roundBanner = Image.createImage("/zyround.png");
            }
            if (this.startBanner == null) {
				this.startBanner = Image.createImage("/zystart.png");
            }
            if (this.bossWinBanner == null) {
				this.bossWinBanner = Image.createImage("/huangzhong/26.png");
            }
            if (this.failBanner == null) {
				this.failBanner = Image.createImage("/zyfail.png");
            }
            if (this.bossWinFrame == null) {
				this.bossWinFrame = Image.createImage("/huangzhong/27.png");
            }
            if (this.bossLoseBanner == null) {
				this.bossLoseBanner = Image.createImage("/huangzhong/25.png");
            }
            if (this.hisNumber == null) {
				this.hisNumber = Image.createImage("/hisnumber.png");
            }
            if (this.playerImage == null) {
				this.playerImage = Image.createImage("/mcplayer.png");
            }
        }
        catch (IOException ex) {
            System.out.println("loadMachaoRes():" + ex);
        }		
    }

    private void releaseImages() {
        this.bgFar = null;
        this.bgNear = null;
        this.houseLeft = null;
        this.houseRight = null;
        this.treeLeft = null;
        this.treeRight = null;
        this.flagLeft = null;
        this.flagRight = null;
        this.flagLine = null;
        this.charStand = null;
        this.charWalk = null;
        this.numberSheet = null;
        this.bushLeft = null;
        this.bushRight = null;
        this.hill = null;
        this.wall = null;
        this.cloudLeft = null;
        this.cloudRight = null;
        this.ball = null;
        this.timeBg = null;
        this.timeDigits = null;
        this.bingIdle = null;
        this.bingHit = null;
        this.arrowBg = null;
        this.bigArrow = null;
        this.smallArrow = null;
        this.arrowEffect = null;
        this.smoke = null;
        this.flash = null;
        this.arrowIcon = null;
        this.block = null;
        this.carLeft = null;
        this.carRight = null;
        this.lineImage = null;
        this.starSmall = null;
        this.hitEffect = null;
        this.gun = null;
        this.gridBg = null;
        this.playerImage = null;
    }
}
