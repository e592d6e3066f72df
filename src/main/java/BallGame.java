/*
 * Runs one mini-game screen as a state machine. step advances loading, play and the results screen
 * once per frame, handleKey reacts to the last key code, and draw paints what the current state
 * needs. In play, the keys slide a cannon along the ground and raise a gun, or fire two shells, to
 * pop bouncing balloons; each hit splits a balloon into two of the next smaller type. A flying
 * ball drops missiles and splits into small balloons when hit, and falling targets give points or
 * a timed gun type. startRound must run before play because it resets the per-level fields that
 * update and draw code share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BallGame
        implements Screen {
    private MainCanvas game = null;
    private final int screenWidth = MainCanvas.SCREEN_WIDTH;
    private final int screenHeight = MainCanvas.SCREEN_HEIGHT;
    /**
     * Selects the branch in step, draw and handleKey: 0 loading, 1 play, 2 menu, 3 results with
     * high scores, 4 dialog. It stays -1 until restartLoading sets 0.
     */
    private byte state = -1;
    private final byte stepIdle = 0;
    private final byte stepStart = 1;
    private final byte stepRun = 2;
    private final byte stepEnd = 3;
    private final byte stepDone = 4;
    private int frameCount = 0;
    private int score = 0;
    /**
     * Holds the score at the start of the current level. A won level stores the score here, and a
     * lost level with fewer than three fails rolls the score back to it.
     */
    private int savedScore = 0;
    /**
     * Rows are {slot id, score}. computeRanking writes the player's score into row 1 and generates
     * rival scores for the other rows before sorting.
     */
    private int[][] rankTable = {
            {0, 3000},
            {1, 0},
            {2, 1000}};
    /**
     * Set on the first computeRanking call, so any later call returns at once and the table is
     * ranked a single time.
     */
    private boolean rankingDone = false;
    private final int startLevel = 1;
    private int introTimer = 0;
    private int outroTimer = 0;
    private int gameOverDelay = 0;
    /**
     * Frames left in the level, set by startRound. Level 0 gives (0 * 30 + 60) * 1000 / 60 = 1000
     * frames, and level 2 gives 2000.
     */
    private int timeLeft = 1;
    private boolean timeUp = false;
    private boolean playing = false;
    /**
     * Set when time runs out, health reaches zero or the level is won. While it is true step runs
     * the outro countdown instead of spawning.
     */
    private boolean ending = false;
    /**
     * Recomputed each frame by updateBalloons as "no live balloon". launchRound and the win check
     * in step read it on the following frame.
     */
    private boolean ballsCleared = false;
    private boolean noRoundsLeft = false;
    private boolean won = false;
    /**
     * Counts won levels from 0. startRound reads levelCounts[level], which has three rows, so step
     * only calls it while level < 3.
     */
    private byte level = 0;
    /**
     * 0 by default, 2 after collecting a kind-2 target and 1 after a kind-3 target. gunTimer
     * counts back to 0 from 166 frames.
     */
    private byte gunType = 0;
    private int gunTimer = 0;
    /**
     * Copy of gunType taken when firing starts. fireGun and drawGunHead keep using the same gun
     * shape even if gunTimer resets gunType mid-shot.
     */
    private byte gunIndex = 0;
    private final byte maxLevel = 3;
    private byte failCount = 0;
    /**
     * Starts at 100 and loses 20 per hit, so five hits end the level. drawHud also uses it as the
     * health bar width in pixels.
     */
    private byte health = 100;
    /**
     * Set to 2 on each hit. Missiles cannot hurt the cannon while it is above 0, and it only
     * counts down while the player is in hurt sequence 15.
     */
    private byte reloadTimer = 2;
    private final byte maxLives = 3;
    /**
     * Fixed point with 8 fraction bits, so pixel x is cannonX >> 8. startRound sets it to
     * screenWidth << 7, the screen centre, and moveCannon keeps it in 0..screenWidth << 8.
     */
    private int cannonX = 0;
    private int cannonY = 0;
    /**
     * Changes by 512 per held-key frame. The clamp runs before the add, so a held key settles at
     * 2048 + 512 = 2560, which is 10 px per frame.
     */
    private int cannonSpeed = 0;
    private int aimOffset = 0;
    private int facing = 0;
    private final int maxCannonX = 2048;
    private final int halfScale = 512;
    /**
     * Pixel row where balloons bounce and where targets and missiles come to rest.
     */
    private final int groundY = screenHeight - 40;
    private int ballX = 0;
    private int ballY = 0;
    private int ballVelX = 0;
    private int ballSpin = 0;
    /**
     * Keeps the ball's x velocity while the ball hovers over the cannon to drop a missile.
     * updateMissileSpawn restores it afterwards.
     */
    private int savedBallVelX = 0;
    /**
     * Hits the ball can still take this launch, starting at 3. Each hit starts a ballTimer
     * reaction. At ballsLeft > 0 that reaction spawns two type-1 balloons, and at 0 it explodes
     * the ball.
     */
    private int ballsLeft = 0;
    /**
     * Ball launches left in the level, 1 + level. updateBall raises noRoundsLeft once this is 0
     * and no ball is flying.
     */
    private int roundsLeft = 0;
    /**
     * While negative the ball moves and can be hit. A hit sets a positive count during which the
     * ball is frozen, and reaching exactly 0 triggers the split or explosion in updateBall.
     */
    private int ballTimer = 0;
    private int shotCooldown = 0;
    private int missileCooldown = 0;
    private int hitX = 0;
    private int hitY = 0;
    private int hitTimer = 0;
    /**
     * Counts down while the ball hovers before a drop and climbs back to 3 afterwards.
     * drawBallBurst draws an extra strip while it is above 2.
     */
    private int spawnCounter = 0;
    private int roundStartDelay = 0;
    private boolean hitFlash = false;
    private boolean ballInFlight = false;
    /**
     * Five rows of {active flag, x px, y px, 0, fall speed px per frame}, with pixel coordinates
     * for the missile tip.
     */
    private int[][] missiles = new int[5][5];
    private int missileHitX = 0;
    private int missileHitY = 0;
    private int missileFlashTimer = 0;
    private boolean missileHit = false;
    private int tick = 0;
    /**
     * Rows of {active flag, x px, y px, 0, fall speed, kind 0..3, frames left after landing}.
     */
    private int[][] targets = new int[4][7];
    private int[] nextSpawnTick = new int[4];
    /**
     * Kind i first appears at tick spawnTimes[i] and then every spawnIntervals[i] ticks. For
     * example, kind 0 appears at ticks 83, 233 and 383.
     */
    private final int[] spawnTimes = {83, 116, 166, 250};
    private final int[] spawnIntervals = {150, 166,
            333, 333};
    /**
     * Horizontal frame bounds in awardImage. Kind k spans [k] to [k + 1], so kind 0 is 32 px wide
     * and kind 3 is 15 px. The span from [4] to [5] is the blink frame drawn over landed targets.
     */
    private final int[] targetOffsets = {0, 32, 53, 70, 85, 104};
    /**
     * Ten rows of {type 1..3 or 0 when free, x fixed point, y fixed point, x velocity, y velocity,
     * can-hurt flag, frames before it can be hit}.
     */
    private int[][] balloons = new int[10][7];
    /**
     * Balloons of each type, indexed by type, still waiting to be placed this level. startRound
     * copies them from levelCounts.
     */
    private int[] remainingPerType = new int[4];
    /**
     * One row per level, indexed by balloon type. For example, level 1 gives three type-2 and two
     * type-3 balloons.
     */
    private final int[][] levelCounts = {
            {0, 0, 2, 1},
            {0, 0, 3, 2},
            {0, 0, 4, 3}};
    private int balloonTypeSum = 0;
    private int hurtX = 0;
    private int hurtY = 0;
    private int hurtTimer = 0;
    private boolean hurtShown = false;
    /**
     * Cap on downward y velocity per balloon type, in fixed point. Type 3 falls at most 4608 / 256
     * = 18 px per frame.
     */
    private final int[] balloonMaxVel = {0, 4096, 4352, 4608};
    /**
     * Entries 1..3 are balloon radii in pixels. Entry type + 4 is a length whose half, read with
     * << 7, lifts the hit box centre above the balloon's y.
     */
    private final int[] balloonRadius = {0, 5, 7, 10, 0, 15, 24, 30};
    /**
     * Horizontal frame bounds in ballImage: type 3 spans 0..30, type 2 30..54 and type 1 54..69.
     */
    private final int[] balloonOffsets = {0, 30, 54, 69};
    private final int[] splitOffsets = {0, 10, 20};
    private final int maxBallVelocity = 384;
    private final int maxVelocityScale = 256;
    private int hitEffectTimer = 0;
    private int hitEffectType = 0;
    private int hitEffectX = 0;
    private int hitEffectY = 0;
    /**
     * -1 hides the gun. Otherwise it is the gun's extension in pixels, from 0 up to maxGunLift.
     */
    private int gunLift = -1;
    private int gunLiftStep = 0;
    /**
     * null when no shells exist. Otherwise two rows of {0 while active, x px, y px, previous x,
     * previous y, x velocity, y velocity}.
     */
    private int[][] shells = null;
    /**
     * Per gunType, the gun's lift per frame and the shells' launch speed.
     */
    private final int[] gunLiftLimits = {25, 30, 35};
    /**
     * Indexed with gunIndex gi: [2 * gi + 1] is the head's x offset, and [2 * gi] to [2 * gi + 2]
     * are its frame bounds. gunIndex 1 therefore uses offset -8 and a frame from 12 to 36.
     */
    private final int[] gunHeadOffsets = {0, -3, 12, -8, 36, -9, 63};
    /**
     * Frame bounds of each shaft strip in gunHeadImage, giving widths of 6, 7 and 9 px.
     */
    private final int[] gunHeadWidths = {63, 69, 76, 85};

    /**
     * Shaft x offset from the cannon centre, indexed by 2 * gunIndex + facing.
     */
    private final int[] gunXOffsets = {-9, 3, -9, 2, -10, 1};
    /**
     * Hit box {x, y, w, h} per gunIndex relative to the shaft. fireGun adds gunLift to the height
     * only for gunIndex 2, through the factor gunIndex / 2.
     */
    private final int[][] gunBoxes = {
            {-3, -35, 12, 17},
            {-2, -35, 11, 25},
            {-2, -35, 13, 35}};
    private final int cannonBaseOffset = -56;
    private final int maxGunLift = 140;
    private final byte[] digitFrames =
            {2, 11, 0, 5,
                    10, 0};
    /**
     * Row bounds in numberImage. Row n spans [n] to [n + 1], so row 0 is 24 px tall.
     */
    private final short[] numberRowOffsets = {0, 24, 45, 62, 75};
    Image awardImage = null;
    Image ballImage = null;
    Image gunHeadImage = null;
    Image shellImage = null;
    Image hitEffectImage = null;
    Image balloonImage = null;
    Image lightImage = null;
    Image flyImage = null;
    Image missileImage = null;
    Image gunEffectImage = null;
    Image scorePanelLeft = null;
    Image scorePanelRight = null;
    Image digitsImage = null;
    Image timeIconImage = null;
    Image explosionBig = null;
    Image explosionSmall = null;
    Image roundImage = null;
    Image startImage = null;
    Image failImage = null;
    Image winImage = null;
    Image loseImage = null;
    Image passImage = null;
    Image numberImage = null;
    Image badBallImage = null;
    Image nameImage = null;
    Image nameBannerImage = null;
    Image treeImage0 = null;
    Image treeImage1 = null;
    Image bushImage0 = null;
    Image bushImage1 = null;
    Image groundImage = null;
    Image bgImage0 = null;
    Image bgImage1 = null;
    Image cloudImage0 = null;
    Image cloudImage1 = null;
    Image flagLineImage = null;
    Image flagImage = null;
    Image wallImage = null;
    Image gridImage = null;
    Image playerImage = null;
    /**
     * From the code, sequences 1..8 are 3 * gunType + facing + 1 for movement, 9..14 are 2 *
     * gunType + facing + 9 for firing, and 15 is the hurt pose.
     */
    private AnimationPlayer player = null;

    public BallGame(MainCanvas game) {
        this.game = game;
    }

    /**
     * Acts on the flag that handleKey sets in state 3 by destroying screen 7 and creating screen
     * 2.
     */
    public void checkScreenChange() {
        if (game.screenChangePending) {
            game.screenChangePending = false;
            game.destroyScreen(7);
            game.createScreen(2);
            game.screenId = 2;
        }
    }


    public void restartLoading() {
        MainCanvas.loadProgress = 0;
        this.state = 0;
    }

    /**
     * Resets everything a level needs: cannon, health, timers, flags, spawn schedule and the first
     * batch of balloons. step calls it after loading and after each outro while level < 3 and
     * failCount < 3.
     */
    private void startRound() {
        this.player.setSequence(1, 0);
        this.cannonX = this.screenWidth << 7;
        this.cannonY = this.groundY << 8;
        this.cannonSpeed = 0;
        this.aimOffset = 0;
        this.health = 100;
        this.reloadTimer = 0;
        this.hurtTimer = 2;
        this.hurtShown = false;
        this.gunLift = -1;


        // balloonTypeSum sums the types of live balloons. placeBalloons adds to it, hits take
        // from it, and the refill budget is checked against it.
        this.balloonTypeSum = 0;
        // Level 0 allows one ball launch, and level 2 allows three.
        this.roundsLeft = 1 + this.level;
        this.gunType = 0;


        this.tick = 0;
        this.roundStartDelay = 0;
        // Integer arithmetic: level 1 gives 90 * 1000 / 60 = 1500 frames.
        this.timeLeft = (this.level * 30 + 60) * 1000 / 60;
        this.ballsCleared = false;
        this.noRoundsLeft = false;
        this.ballInFlight = false;
        this.playing = false;
        this.ending = false;
        this.timeUp = false;
        this.won = false;
        // Copies the counts so that placing balloons never changes levelCounts.
        for (int i = 0; i < this.remainingPerType.length; i++) {
            this.remainingPerType[i] = this.levelCounts[this.level][i];
        }


        // Restarts the target schedule. tick was set back to 0 above, so each kind's first spawn
        // comes at spawnTimes[i] again.
        for (int i = 0; i < this.nextSpawnTick.length; i++) {
            this.nextSpawnTick[i] = this.spawnTimes[i];
        }


        // Places balloons up to a type budget of 4 + level. i-- repeats the same type until its
        // count runs out, and a type that would go over the budget ends placement. At level 0 the
        // two type-2 balloons bring the total to 4, and the type-3 one waits for the refill in
        // step.
        if (this.balloonTypeSum < 4 + this.level) {
            for (int i = 0; i < this.remainingPerType.length; i++) {
                if (this.remainingPerType[i] > 0) {
                    if (this.balloonTypeSum + i > 4 + this.level) {
                        return;
                    }
                    // Math.abs of nextInt() % (screenWidth - 6) gives 0..screenWidth - 7, and
                    // adding 3 gives 3..screenWidth - 4 px. The << 8 applies after the addition.
                    // The y value 20480 is 80 px.
                    placeBalloons(i, Math.abs(this.game.random.nextInt() % (this.screenWidth - 6)) + 3 << 8, 20480, 1);
                    this.remainingPerType[i] -= 1;
                    i--;
                }
            }
        }
    }


    /**
     * Produces the final table once per game. It fills the rival rows, puts the player's score in
     * row 1, sorts descending while keeping ids with their scores, then copies the rows into the
     * game's score arrays and records each one.
     */
    private void computeRanking() {
        if (this.rankingDone) {
            return;
        }
        this.rankingDone = true;
        for (int i = 0; i < this.rankTable.length; i++) {
            if (i != 1) {


                // abs(nextInt() % 41) is 0..40, so each rival gets 60..100% of the stored high
                // score. With a high score of 5000 and a draw of 20, the rival gets 5000 * 80 /
                // 100 = 4000.
                this.rankTable[i][1] = this.game.highScores[this.game.screenId - 3] * (Math.abs(this.game.random.nextInt() % 41) + 60) / 100;
            }
        }
        this.rankTable[1][1] = this.score;
        // Selection sort. Ties keep their order because only strictly greater scores swap.
        for (int i = 0; i < this.rankTable.length - 1; i++) {
            for (int j = i + 1; j < this.rankTable.length; j++) {
                if (this.rankTable[j][1] > this.rankTable[i][1]) {
                    int tmpScore = this.rankTable[i][1];
                    this.rankTable[i][1] = this.rankTable[j][1];
                    this.rankTable[j][1] = tmpScore;

                    int tmpId = this.rankTable[i][0];
                    this.rankTable[i][0] = this.rankTable[j][0];
                    this.rankTable[j][0] = tmpId;
                }
            }
        }
        // Copies game.scores.length rows, so that array must not be longer than rankTable.
        for (int i = 0; i < this.game.scores.length; i++) {
            this.game.scores[i] = this.rankTable[i][1];
            this.game.playerSlots[i] = this.rankTable[i][0];
            this.game.recordScore(i);
        }
        this.game.checkHighScore();
    }

    private void ensurePlayer() {
        if (this.player == null) {
            this.player = new AnimationPlayer(this.playerImage, "zyplayer", (byte) -1);
        }
    }


    /**
     * Runs every frame. missileCooldown is decremented on each call while the ball flies, even
     * when the position test fails.
     */
    private void updateMissileSpawn() {
        if (!this.ballInFlight) {
            return;
        }
        // Drops a missile once the cooldown has run out and the ball is above the cannon.
        if (--this.missileCooldown <= 0 && this.ballX <= this.cannonX + 3072 && this.ballX >= this.cannonX - 3072) {
            // After launchRound sets spawnCounter to 3, the ball halts on the first two frames
            // over the cannon (3 to 2, 2 to 1) and the missile drops on the third frame (1 to 0).
            if (--this.spawnCounter > 0) {
                if (this.ballVelX != 0) {
                    this.savedBallVelX = this.ballVelX;
                    this.ballVelX = 0;
                }
                return;
            }
            // With all five slots busy, no missile is placed and the cooldown stays expired. The
            // next frame takes spawnCounter below 0 and tries again.
            for (int i = 0; i < this.missiles.length; i++) {
                if (this.missiles[i][0] != 0) {
                    continue;
                }
                this.missileCooldown = 50;
                this.missiles[i][0] = 1;
                this.missiles[i][1] = (this.ballX >> 8);
                this.missiles[i][2] = (this.ballY >> 8);
                this.missiles[i][3] = 0;
                this.missiles[i][4] = 5;
                this.missileFlashTimer = 2;
                this.missileHit = false;
                break;
            }
            return;
        }
        // Once the cooldown restarts, the counter climbs 0, 1, 2, 3 over three frames and the
        // saved velocity returns on the fourth. For example, the ball stays still for about six
        // frames around a drop.
        if (this.spawnCounter < 3) {
            this.spawnCounter++;
        } else if (this.savedBallVelX != 0) {
            this.ballVelX = this.savedBallVelX;
            this.savedBallVelX = 0;
        }
    }


    /**
     * Counts frames since startRound. When the count equals a kind's next tick, it puts that kind
     * in the first free slot at a random x at the top of the screen, falling 5 px per frame.
     */
    private void updateTargetSpawn() {
        this.tick++;
        for (int i = 0; i < this.nextSpawnTick.length; i++) {
            if (this.tick == this.nextSpawnTick[i]) {
                // A kind is rescheduled only when a free slot is found.
                for (int j = 0; j < this.targets.length; j++) {
                    if (this.targets[j][0] != 0) {
                        continue;
                    }
                    this.targets[j][0] = 1;
                    this.targets[j][1] = Math.abs(this.game.random.nextInt() % this.screenWidth);
                    this.targets[j][2] = 0;
                    this.targets[j][3] = 0;
                    this.targets[j][4] = 5;
                    this.targets[j][5] = i;
                    this.targets[j][6] = 50;
                    this.nextSpawnTick[i] += this.spawnIntervals[i];
                    break;
                }
            }
        }
    }

    private void clearTargets() {
        if (this.targets == null) {
            return;
        }
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i][0] = 0;
        }
    }


    /**
     * Launches the next ball only once every balloon is gone and launches remain. roundStartDelay
     * counts down only while no ball is flying, so after the first launch the next ball comes 20
     * frames after the previous one ends.
     */
    private void launchRound() {
        if (!this.ballsCleared) {
            return;
        }
        if (this.roundsLeft <= 0) {
            return;
        }
        if (!this.ballInFlight) {
            this.roundStartDelay--;
        }
        // startRound sets the delay to 0, so the first ball of a level launches on the first frame
        // the balloons are cleared.
        if (this.roundStartDelay <= 0) {
            this.roundStartDelay = 20;
            this.roundsLeft -= 1;
            // The ball starts at the screen centre, 80 px down, moving right at 1280 / 256 = 5 px
            // per frame.
            this.ballX = this.screenWidth << 7;
            this.ballY = 20480;
            this.ballVelX = 1280;
            this.ballSpin = 0;
            this.ballsLeft = 3;
            this.ballTimer = 0;
            this.missileCooldown = 50;
            this.hitTimer = 2;
            this.spawnCounter = 3;
            this.ballInFlight = true;
        }
    }

    /**
     * Places count balloons of a type into free slots. With count 2, the first child goes left and
     * the second right, each splitOffsets[type] px from x. A child within its radius of a side is
     * pushed back in and sent the other way. Only types 1 and 2 can be passed with count 2, since
     * splitOffsets has three entries. Any other count places balloons at x, moving away from the
     * centre.
     */
    private void placeBalloons(int type, int x, int y, int count) {
        try {
            int left = count;
            int yVel = 0;
            int dir = 1;
            // balloonTypeSum grows by type * count before any slot is looked for.
            this.balloonTypeSum += type * count;
            for (int idx = 0; idx < this.balloons.length; idx++) {
                if (this.balloons[idx][0] > 0) {
                    continue;
                }
                // Stops after count free slots are filled.
                if (--left < 0) {
                    return;
                }
                int bx;
                int by;
                int xVel;
                if (count == 2) {
                    dir = -dir;
                    bx = x + dir * (this.splitOffsets[type] << 8);
                    by = y;
                    // Smaller balloons move faster: type 1 gets 384 + 2 * 64 = 512 (2 px per
                    // frame), type 2 gets 448 and type 3 gets 384.
                    xVel = dir * (384 + (3 - type) * 64);
                    if ((bx >> 8 <= 0 + this.balloonRadius[type]) || (bx >> 8 >= this.screenWidth - this.balloonRadius[type])) {
                        if (bx >> 8 < this.screenWidth >> 1) {
                            bx = this.balloonRadius[type] << 8;
                        } else {
                            bx = this.screenWidth - this.balloonRadius[type] << 8;
                        }
                        xVel = -xVel;
                    }
                } else {
                    bx = x;
                    by = y;
                    if (bx >> 8 >= this.screenWidth >> 1) {
                        xVel = 384 + (3 - type) * 64;
                    } else {
                        xVel = -384 - (3 - type) * 64;
                    }
                    yVel = 0;
                }
                this.balloons[idx][0] = type;
                this.balloons[idx][1] = bx;
                this.balloons[idx][2] = by;
                this.balloons[idx][3] = xVel;
                this.balloons[idx][4] = yVel;
                // A new balloon can hurt the cannon at once, but collidesBalloon ignores it for
                // its first 3 frames, while updateBalloons counts column 6 down.
                this.balloons[idx][5] = 1;
                this.balloons[idx][6] = 3;
            }
        } catch (Exception ex) {
            System.out.println("createBall()" + ex);
        }
    }

    private void clearBalls() {
        if (this.balloons == null) {
            return;
        }
        for (int i = 0; i < this.balloons.length; i++) {
            this.balloons[i][0] = 0;
        }
    }


    /**
     * Advances one frame for the current state. In play it handles timers, then spawning while not
     * ending, then movement and collisions after the intro, then the outro countdown.
     */
    public void step(int x, int y) {
        switch (this.state) {
            case 0:
                // Loading spreads over frames: at progress 10 it loads images and sets up the
                // first level, and after 17 it starts sound 0 with repeat -1 and enters play.
                if (++MainCanvas.loadProgress > 17) {
                    this.game.soundId = 0;
                    this.game.soundRepeat = -1;
                    this.game.playSound();
                    this.state = 1;
                    break;
                }
                if (MainCanvas.loadProgress == 10) {
                    loadImages();
                    this.game.loadHiscoreImages();
                    ensurePlayer();
                    // 36 frames of intro feed drawRoundBanner. Values above 18 show the round
                    // banner, and lower values show the start banner.
                    this.introTimer = 36;
                    this.game.animTick = 0;
                    startRound();
                    break;
                }
                break;

            case 1:
                if (!this.playing) {
                    if (--this.introTimer <= 0) {
                        this.playing = true;
                    }
                }


                // A level is won when no launches remain and every balloon is gone. gameOverDelay
                // counts below 0, so with its initial 0 this fires on the first such frame.
                if (this.noRoundsLeft && this.ballsCleared) {
                    if (--this.gameOverDelay <= 0) {
                        this.ending = true;
                        this.won = true;
                        this.player.setSequence(3 * this.gunType, 0);
                    }
                }
                this.frameCount++;
                updatePlayer();

                // Each effect timer is decremented each frame, and its flag clears once the timer
                // goes below 0. A timer of 2 therefore shows its effect for three frames.
                if (this.missileHit) {
                    if (--this.missileFlashTimer < 0) {
                        this.missileHit = false;
                    }
                }
                if (this.hitFlash) {
                    if (--this.hitTimer < 0) {
                        this.hitFlash = false;
                    }
                }
                if (this.hurtShown) {
                    if (--this.hurtTimer < 0) {
                        this.hurtShown = false;
                    }
                }

                if (!this.ending) {
                    updateTargetSpawn();

                    launchRound();

                    updateMissileSpawn();


                    // This is the same refill as in startRound, run each frame, so waiting types
                    // enter as hits lower balloonTypeSum.
                    if (this.balloonTypeSum <= 4 + this.level) {
                        for (int slot = 0; slot < this.remainingPerType.length; slot++) {
                            if (this.remainingPerType[slot] > 0) {
                                if (this.balloonTypeSum + slot > 4 + this.level) {
                                    break;
                                }
                                placeBalloons(slot, Math.abs(this.game.random.nextInt() % (this.screenWidth - 6)) + 3 << 8, 20480, 1);
                                this.remainingPerType[slot] -= 1;
                                slot--;
                            }
                        }
                    }
                }


                // Collisions and movement only start after the intro. updateBalloons runs last so
                // that ballsCleared reflects this frame's hits for the checks on the next frame.
                if (this.playing) {
                    updateTargetHits();

                    updateMissiles();

                    updateBall();

                    updateBalloons();

                    if (!this.ending) {

                        // The return skips the outro block on this frame, so the outro starts on
                        // the next frame with outroTimer still 0.
                        if (--this.timeLeft <= 0) {
                            this.timeUp = true;
                            this.ending = true;
                            this.player.setSequence(15, 0);
                            return;
                        }
                    }
                }
                if (this.ending) {
                    // Runs only on the first outro frame. A win sets introTimer to 18, which skips
                    // the round banner and shows only the start banner. A loss counts a fail and
                    // rolls the score back unless this is the third fail.
                    if (this.outroTimer++ == 0) {
                        if (this.won) {
                            this.introTimer = 18;
                            this.level++;
                            this.savedScore = this.score;
                        } else {
                            this.introTimer = 36;
                            this.failCount++;
                            if (this.failCount < 3) {
                                this.score = this.savedScore;
                            }
                        }
                        this.shells = null;
                    }
                    // After 36 outro frames, all objects are cleared. The game then either starts
                    // the next level or, after level 3 or a third fail, plays sound 2, ranks the
                    // scores and moves to the results state.
                    if (this.outroTimer >= 36) {
                        clearBalls();
                        clearTargets();
                        for (int i = 0; i < this.missiles.length; i++) {
                            this.missiles[i][0] = 0;
                        }
                        this.outroTimer = 0;
                        if ((this.level < 3) && (this.failCount < 3)) {
                            startRound();
                            break;
                        }
                        this.game.soundId = 2;
                        this.game.soundRepeat = 1;
                        this.game.playSound();


                        computeRanking();

                        this.game.ready = false;
                        this.state = 3;
                    }
                }
                break;

            case 3:
                this.game.animTick++;

                break;
        }
    }


    /**
     * Advances the player animation, then, during active play, expires the timed gun and drives
     * the firing or hurt sequence. Shells keep moving in every case past the animation update.
     */
    private void updatePlayer() {
        if (this.player == null) {
            return;
        }
        this.player.update();
        if ((!this.playing) || (this.ending)) {
            return;
        }
        if (this.gunTimer > 0 && --this.gunTimer <= 0) {
            this.gunType = 0;
        }
        // Firing sequences extend the gun each frame. Hurt sequence 15 waits out reloadTimer and
        // then returns to this gun's movement sequence.
        switch (this.player.sequence) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                fireGun();
                break;

            case 15:
                if (--this.reloadTimer <= 0) {
                    this.player.setSequence(3 * this.gunType + 1 + this.facing, 0);
                }
                break;
        }
        updateShells();
    }


    /**
     * handleKey calls this only while the player is in sequences 0..8. A direction key reverses at
     * once by zeroing opposite speed, releasing the keys decelerates 512 per frame to 0, and key
     * code -5 or 53 starts a shot.
     */
    private void moveCannon() {
        try {
            if (this.game.LEFT) {
                if (this.cannonSpeed > 0) {
                    this.cannonSpeed = 0;
                }
                if (this.cannonSpeed < -2048) {
                    this.cannonSpeed = -2048;
                }
                this.cannonSpeed -= 512;
                this.facing = 0;
            } else if (this.game.RIGHT) {
                if (this.cannonSpeed < 0) {
                    this.cannonSpeed = 0;
                }
                if (this.cannonSpeed > 2048) {
                    this.cannonSpeed = 2048;
                }
                this.cannonSpeed += 512;
                this.facing = 1;
            } else if ((this.game.lastKeyCode == -5) || (this.game.lastKeyCode == 53)) {
                this.cannonSpeed = 0;
                // The shot starts from lift 0 with the step for the current gun, and gunIndex
                // freezes the gun shape for the whole shot.
                this.gunLift = 0;
                this.gunLiftStep = this.gunLiftLimits[this.gunType];
                this.gunIndex = this.gunType;

                int anim = 2 * this.gunType + this.facing + 9;
                this.player.setSequence(anim, 0);


                if (this.gunType == 1) {
                    this.shells = new int[2][7];
                    // dir flips before use, so shell 0 goes left and shell 1 goes right, 10 px
                    // either side of the muzzle. With limit 30, x velocities are -30 >> 2 = -8 and
                    // 30 >> 2 = 7, and both rise 30 px per frame.
                    int dir = 1;
                    for (int i = 0; i < this.shells.length; i++) {
                        dir = -dir;
                        this.shells[i][0] = 0;
                        this.shells[i][1] = ((this.cannonX >> 8) + this.gunXOffsets[2 * this.gunType + this.facing] + 3 + dir * 10);
                        this.shells[i][2] = ((this.cannonY >> 8) - 56 + 10);

                        this.shells[i][5] = (dir * this.gunLiftLimits[this.gunType] >> 2);

                        this.shells[i][6] = (-this.gunLiftLimits[this.gunType]);
                    }
                }
            } else if (this.cannonSpeed > 0) {
                this.cannonSpeed -= 512;
                if (this.cannonSpeed < 0) {
                    this.cannonSpeed = 0;
                }
            } else if (this.cannonSpeed < 0) {
                this.cannonSpeed += 512;
                if (this.cannonSpeed > 0) {
                    this.cannonSpeed = 0;
                }
            }
            int seq = this.player.sequence;
            // Switches to the movement sequence for this gun and facing only when moving and not
            // already playing it, so the animation is not restarted every frame.
            if ((seq <= 8) &&
                    (this.cannonSpeed != 0) && (seq != 3 * this.gunType + this.facing + 1)) {
                int anim = 3 * this.gunType + this.facing + 1;
                this.player.setSequence(anim, 0);
            }
            this.cannonX += this.cannonSpeed;

            if (this.cannonX > this.screenWidth << 8) {
                this.cannonX = (this.screenWidth << 8);
            } else if (this.cannonX < 0) {
                this.cannonX = 0;
            }
        } catch (Exception ex) {
            System.out.println("moveEngine():" + ex);
        }
    }

    /**
     * Called once per frame during a firing sequence. It extends the gun, tests its box against
     * the first balloon hit and then the ball, and ends the shot when lift goes negative. For gun
     * 0 with step 25, lift runs 25, 50, 75, 100, 125, then 140 after clamping, and on the next
     * frame the step turns -25 and the shot ends.
     */
    private void fireGun() {
        if (this.gunLift >= this.maxGunLift) {
            this.gunLiftStep = (-this.gunLiftStep);
            this.gunLift = 0;
        }
        this.gunLift += this.gunLiftStep;
        if (this.gunLift > this.maxGunLift) {
            this.gunLift = this.maxGunLift;
        } else if (this.gunLift < 0) {
            int anim = 3 * this.gunType + this.facing + 1;
            this.player.setSequence(anim, 0);
            return;
        }
        int cx = this.cannonX >> 8;
        int cy = this.cannonY >> 8;
        // The box rises with the gun: its top is 56 px above the cannon base plus the gun's box y
        // offset, minus the current lift.
        int boxX = cx + (this.gunBoxes[this.gunIndex][0] + this.gunXOffsets[2 * this.gunIndex + this.facing]);

        int boxY = cy + (this.gunBoxes[this.gunIndex][1] - 56 - this.gunLift);
        int boxW = this.gunBoxes[this.gunIndex][2];
        int boxH = this.gunBoxes[this.gunIndex][3] + this.gunLift * (this.gunIndex / 2);
        // At most one balloon is hit per frame, because the loop breaks on the first contact.
        int idx = 0;
        while (idx < this.balloons.length) {
            if ((this.balloons[idx][0] != 0) && (collidesBalloon(boxX, boxY, boxW, boxH, idx))) {
                this.hitEffectTimer = 2;
                this.hitEffectX = (this.balloons[idx][1] >> 8);
                this.hitEffectY = (this.balloons[idx][2] >> 8);
                // The type before the split picks the effect in drawHitEffect. Types 2 and 3 show
                // the gun effect, and type 1 shows badBallImage.
                this.hitEffectType = this.balloons[idx][0];
                this.balloonTypeSum -= this.balloons[idx][0];
                this.score += 10;
                // The decrement both shrinks the balloon and, at type 1, frees its slot. The two
                // children are placed while the parent still holds its slot, so they cannot land
                // in it. For example, a type-3 hit takes 3 off balloonTypeSum and the two type-2
                // children add 4.
                if (--this.balloons[idx][0] > 0) {
                    placeBalloons(this.balloons[idx][0], this.balloons[idx][1], this.balloons[idx][2], 2);
                    this.balloons[idx][0] = 0;
                }
                break;
            }
            idx++;
        }
        // The ball can only be hit while it is moving (ballTimer < 0). A hit freezes it for 10
        // frames and costs one of its lives.
        if ((this.ballTimer < 0) && (hitsBallAt(boxX, boxY, boxW, boxH))) {
            this.hitEffectTimer = 2;
            this.hitEffectX = (this.ballX >> 8);
            this.hitEffectY = (this.ballY >> 8);
            this.hitEffectType = 2;
            this.ballTimer = 10;
            this.ballsLeft -= 1;
        }
    }

    /**
     * Moves each shell in a straight line at constant velocity and saves the previous position.
     * Each in-bounds shell can pop one balloon per frame and hit a moving ball. The array is
     * dropped once no shell is inside the left, right and top edges.
     */
    private void updateShells() {
        try {
            if (this.shells == null) {
                return;
            }
            int alive = 0;
            int width = this.shellImage.getWidth();
            int height = this.shellImage.getHeight();
            for (int i = 0; i < this.shells.length; i++) {
                if (this.shells[i][0] == 0) {
                    this.shells[i][3] = this.shells[i][1];
                    this.shells[i][4] = this.shells[i][2];
                    this.shells[i][1] += this.shells[i][5];
                    this.shells[i][2] += this.shells[i][6];
                    if ((this.shells[i][1] > 0) && (this.shells[i][1] < this.screenWidth) && (this.shells[i][2] > 0)) {
                        alive = 1;
                        int hx;
                        int hy;
                        // The hit box sits at the shell's lower corner on the side it is drawn
                        // from, matching the BOTTOM|RIGHT (40) and BOTTOM|LEFT (36) anchors in
                        // drawShells.
                        if (this.shells[i][5] < 0) {
                            hx = this.shells[i][1] - width;
                            hy = this.shells[i][2] - height;
                        } else {
                            hx = this.shells[i][1];
                            hy = this.shells[i][2] - height;
                        }
                        int j = 0;
                        while (j < this.balloons.length) {
                            if ((this.balloons[j][0] != 0) &&
                                    (collidesBalloon(hx, hy, width, height, j))) {
                                this.balloonTypeSum -= this.balloons[j][0];
                                this.score += 10;
                                if (--this.balloons[j][0] > 0) {
                                    placeBalloons(this.balloons[j][0], this.balloons[j][1], this.balloons[j][2], 2);
                                    this.balloons[j][0] = 0;
                                }
                                break;
                            }
                            j++;
                        }
                        // A ball hit freezes the ball for 6 frames and breaks the loop, so the
                        // remaining shell is not moved on that frame.
                        if ((this.ballTimer < 0) && (hitsBallAt(hx, hy, width, height))) {
                            this.ballTimer = 6;
                            this.ballsLeft -= 1;
                            break;
                        }
                    }
                }
            }
            if (alive == 0) {
                this.shells = null;
            }
            return;
        } catch (Exception ex) {
            System.out.println("gunEngine()" + ex);
        }
    }

    /**
     * Moves every live balloon with edge bounces, gravity of 256 per frame and a ground bounce
     * that reverses y velocity without loss. It also hurts the cannon on contact and records in
     * ballsCleared whether any balloon is left.
     */
    private void updateBalloons() {
        try {
            if (this.balloons == null) {
                return;
            }
            this.ballsCleared = true;
            for (int i = 0; i < this.balloons.length; i++) {
                int type = this.balloons[i][0];
                if (type <= 0) {
                    continue;
                }
                this.ballsCleared = false;
                this.balloons[i][6] -= 1;
                this.balloons[i][1] += this.balloons[i][3];
                if ((this.balloons[i][1] >> 8 <= 0 + this.balloonRadius[type]) ||
                        (this.balloons[i][1] >> 8 >= this.screenWidth - this.balloonRadius[type])) {
                    if (this.balloons[i][1] >> 8 <= this.screenWidth >> 1) {
                        this.balloons[i][1] = (0 + this.balloonRadius[type] << 8);
                    } else {
                        this.balloons[i][1] = (this.screenWidth - this.balloonRadius[type] << 8);
                    }
                    this.balloons[i][3] = (-this.balloons[i][3]);
                }
                int prevYVel = this.balloons[i][4];
                this.balloons[i][4] += 256;
                // The can-hurt flag is re-armed when y velocity changes sign or is zero after
                // gravity. That happens at the top of each arc and for a new balloon starting at
                // 0, so each balloon can hurt the cannon at most once per arc.
                if (this.balloons[i][4] * prevYVel <= 0) {
                    this.balloons[i][5] = 1;
                }
                if (this.balloons[i][4] > this.balloonMaxVel[type]) {
                    this.balloons[i][4] = this.balloonMaxVel[type];
                }
                // The bounce check runs before moving, so a balloon resting on groundY reverses
                // its downward speed and rises again.
                if (this.balloons[i][2] >> 8 >= this.groundY) {
                    this.balloons[i][4] = (-this.balloons[i][4]);
                }
                this.balloons[i][2] += this.balloons[i][4];
                if (this.balloons[i][2] >> 8 >= this.groundY) {
                    this.balloons[i][2] = (this.groundY << 8);
                }

                if ((!this.ending) && (this.balloons[i][5] == 1)) {
                    int tailLen = this.balloonRadius[this.balloons[i][0] + 4] << 7;
                    int radius = this.balloonRadius[this.balloons[i][0]] << 8;
                    // The tested box is 2 * radius px square, from the balloon's left edge and its
                    // raised top. A type-3 balloon (radius 10) tests a 20 x 20 box.
                    if (hitsCannon(this.balloons[i][1] - radius >> 8, this.balloons[i][2] - tailLen - radius >> 8, radius >> 7, radius >> 7)) {
                        this.gunLift = -1;
                        this.hurtShown = true;
                        // Shift by 9 takes the average of the two fixed-point positions in pixels,
                        // so the hurt mark appears midway between balloon and cannon, 12288 / 512
                        // = 24 px higher.
                        this.hurtX = ((this.cannonX + this.balloons[i][1]) >> 9);
                        this.hurtY = ((this.cannonY + this.balloons[i][2] - 12288) >> 9);
                        this.health -= 20;
                        this.balloons[i][5] = 0;
                        if (this.health <= 0) {
                            this.ending = true;
                        }
                        this.reloadTimer = 2;
                        this.player.setSequence(15, 0);
                    }
                }
            }
        } catch (Exception ex) {

            System.out.println("ballEngine():" + ex);
        }
    }


    /**
     * Without a ball, it flags that the level has no launches left. With a ball, ballTimer below 0
     * moves it horizontally between the screen edges, and exactly 0 ends a hit reaction by
     * splitting it into two type-1 balloons or, with no lives left, showing the final explosion.
     */
    private void updateBall() {
        if (!this.ballInFlight) {
            if (this.roundsLeft <= 0) {
                this.noRoundsLeft = true;
            }
            return;
        }


        this.ballTimer -= 1;
        if (this.ballTimer <= 0) {
            if (this.ballTimer == 0) {
                if (this.ballsLeft > 0) {
                    placeBalloons(1, this.ballX, this.ballY, 2);
                } else if (this.ballsLeft == 0) {
                    this.hitX = (this.ballX >> 8);
                    this.hitY = (this.ballY >> 8);
                    this.hitFlash = true;
                }
            } else {
                this.ballX += this.ballVelX;
                if (this.ballX >> 8 > this.screenWidth) {
                    this.ballX = (this.screenWidth << 8);
                    this.ballVelX = (-this.ballVelX);
                } else if (this.ballX >> 8 < 0) {
                    this.ballX = 0;
                    this.ballVelX = (-this.ballVelX);
                }


            }

        }
    }


    /**
     * Drops each live target 5 px per frame until groundY, keeps it there for 50 frames, and
     * collects it when the cannon box touches it. Kinds 0 and 1 add 50 and 30 points, and kinds 2
     * and 3 give gun types 2 and 1 for 166 frames.
     */
    private void updateTargetHits() {
        int w = 0;
        int h = 0;
        int kind = 0;
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i][0] != 0) {

                this.targets[i][2] += this.targets[i][4];
                if (this.targets[i][2] >= this.groundY) {

                    this.targets[i][4] = 0;
                    this.targets[i][2] = this.groundY;
                    if (--this.targets[i][6] <= 0) {
                        this.targets[i][0] = 0;

                        continue;
                    }
                }
                kind = this.targets[i][5];
                // The hit box is as wide as the kind's frame and 48 px tall above the target's y.
                w = (this.targetOffsets[(kind + 1)] - this.targetOffsets[kind]);
                h = 48;

                if (hitsCannon(this.targets[i][1] - (w >> 1), this.targets[i][2] - h, w, h)) {
                    this.targets[i][0] = 0;

                    if (kind == 0) {
                        this.score += 50;
                    } else if (kind == 1) {
                        this.score += 30;
                    } else if (kind == 2) {
                        this.gunType = 2;
                        this.gunTimer = 166;
                    } else if (kind == 3) {
                        this.gunType = 1;
                        this.gunTimer = 166;
                    }
                }
            }
        }
    }

    // Keeps the lowest two digits and rolls every further 60 hundreds into the next digit pair.
    private int formatTime(int value) {
        // For example, 6000 gives seconds 0, minutes 60 and hours 1, so it returns 10000. 5994
        // gives 94 + 59 * 100 = 5994.
        int seconds = 0 + value % 100;
        int minutes = value / 100;
        int hours = minutes / 60;
        minutes %= 60;
        return seconds + minutes * 100 + hours * 10000;
    }

    /**
     * Drops each active missile 5 px per frame and tests a 6 x 48 box above its tip against the
     * cannon. On landing it shows a blast, tests a 40 px wide box, frees the slot and returns, so
     * later missiles do not move on that frame. Both tests wait until reloadTimer reaches 0.
     */
    private void updateMissiles() {
        int left = 0;
        int top = 0;
        int w = 0;
        int h = 0;
        for (int i = 0; i < this.missiles.length; i++) {
            if (this.missiles[i][0] != 0) {
                this.missiles[i][2] += this.missiles[i][4];
                w = 6;
                h = 48;
                left = this.missiles[i][1] - (w >> 1);
                top = this.missiles[i][2] - h;
                if (this.missiles[i][2] >= this.groundY) {
                    this.missiles[i][0] = 0;
                    this.missiles[i][4] = 0;
                    this.missiles[i][2] = this.groundY;
                    int cw = 40;
                    left = this.missiles[i][1] - (cw >> 1);

                    this.missileHit = true;
                    this.missileHitX = this.missiles[i][1];
                    this.missileHitY = this.missiles[i][2];

                    if ((!this.ending) && (this.reloadTimer <= 0) && (hitsCannon(left, top, cw, h))) {
                        this.gunLift = -1;
                        this.health -= 20;
                        if (this.health <= 0) {
                            this.ending = true;
                        }
                        this.reloadTimer = 2;
                        this.player.setSequence(15, 0);
                    }
                    return;
                }
                if ((!this.ending) && (this.reloadTimer <= 0) && (hitsCannon(left, top, w, h))) {
                    this.gunLift = -1;
                    this.missiles[i][0] = 0;
                    this.missileHit = true;
                    this.missileHitX = this.missiles[i][1];
                    this.missileHitY = this.missiles[i][2];
                    this.health = ((byte) (this.health - 20));
                    if (this.health <= 0) {
                        this.ending = true;
                    }
                    this.reloadTimer = 2;
                    this.player.setSequence(15, 0);
                }
            }
        }
    }

    /**
     * Builds the balloon's box from its radius, lifted by half its type + 4 length, and tests it
     * against the given box. A type-2 balloon at (100, 150) px has radius 7 and lift 12, giving
     * the box x 93..107, y 131..145.
     */
    private boolean collidesBalloon(int x, int y, int w, int h, int index) {
        if (this.balloons[index][6] > 0) {
            return false;
        }
        int tailLen = this.balloonRadius[(this.balloons[index][0] + 4)] << 7;
        int radius = this.balloonRadius[this.balloons[index][0]] << 8;
        int left = this.balloons[index][1] - radius >> 8;
        int top = this.balloons[index][2] - tailLen - radius >> 8;
        int right = this.balloons[index][1] + radius >> 8;
        int bottom = this.balloons[index][2] - tailLen + radius >> 8;
        if ((x + w <= left) || (x >= right) || (y + h <= top) || (y >= bottom)) {
            return false;
        }
        return true;
    }

    /**
     * The ball's box is 16 x 26 px, centred on its x, with its bottom 5 px above its y.
     */
    private boolean hitsBallAt(int x, int y, int w, int h) {
        if (!this.ballInFlight) {
            return false;
        }
        int bx = (this.ballX >> 8) - 8;
        int by = (this.ballY >> 8) - 31;
        int bw = 16;
        int bh = 26;
        if ((x + w <= bx) || (x >= bx + bw) || (y + h <= by) || (y >= by + bh)) {
            return false;
        }
        return true;
    }

    /**
     * The cannon's box is 24 x 24 px, centred on cannonX and spanning 48 to 24 px above cannonY.
     */
    private boolean hitsCannon(int x, int y, int w, int h) {
        int cx = (this.cannonX >> 8) - 12;
        int cy = (this.cannonY >> 8) - 48;
        int cw = 24;
        int ch = 24;
        if ((x + w <= cx) || (x >= cx + cw) || (y + h <= cy) || (y >= cy + ch)) {
            return false;
        }
        return true;
    }


    /**
     * Draws the current state, with later calls on top. drawBallBurst, drawHitEffect and
     * drawTimer also change game state, so painting has to run every frame.
     */
    public void draw(Graphics graphics, boolean paused) {
        switch (this.state) {
            case 0:
                MainCanvas.drawLoadingBar(graphics);
                break;
            case 1:
                drawBackground(graphics);


                // Painted at the cannon's pixel position, before the gun and effects so they
                // appear on top.
                this.player.paint(graphics, this.cannonX >> 8, this.cannonY >> 8, false, false);

                drawGunHead(graphics);

                drawShells(graphics);

                drawMissiles(graphics);

                drawBallBurst(graphics);
                drawTargets(graphics);

                drawBalloons(graphics);

                drawExplosions(graphics);

                drawHitEffect(graphics);

                drawScorePanel(graphics);
                drawRoundBanner(graphics);
                drawEndBanner(graphics);
                drawTimer(graphics);
                drawHud(graphics, 15, 35);
                // The back button is shown for 6 frames and hidden for 6.
                if (this.frameCount / 6 % 2 == 0) {
                    this.game.drawBackButton(graphics);
                }
                break;
            case 2:
                this.game.drawMenu(graphics, this.gridImage, 0, 12085336);
                break;

            case 3:
                drawBackground(graphics);


                this.player.paint(graphics, this.cannonX >> 8, this.cannonY >> 8, false, false);
                drawScorePanel(graphics);
                this.game.drawHiscore(graphics);
                break;
            case 4:
                this.game.drawDialog(graphics, this.gridImage);
        }
    }


    /**
     * Reacts to game.lastKeyCode for the current state. In play, -7 opens the menu and the cannon
     * only accepts input during movement sequences. On the results screen, -7, -5 or 53 flags a
     * screen change for checkScreenChange. In the dialog, -7 returns to play and the up and down
     * keys scroll.
     */
    public void handleKey() {
        switch (this.state) {
            case 1:
                if (this.game.lastKeyCode == -7) {
                    this.state = 2;
                    return;
                }
                if ((!this.playing) || (this.ending)) {
                    return;
                }
                if (this.player.sequence <= 8) {
                    moveCannon();
                }
                break;


            case 2:

                this.game.processMenuInput();

                // The key is cleared after the menu handles it, so the same press is not seen
                // again on the next frame.
                this.game.lastKeyCode = 0;
                break;

            case 3:
                if ((this.game.lastKeyCode == -7) || (this.game.lastKeyCode == -5) ||
                        (this.game.lastKeyCode == 53)) {
                    this.game.screenChangePending = true;
                    if (this.game.playing) {
                        this.game.nextScreenCode = 11;
                    } else {
                        this.game.nextScreenCode = 3;
                    }
                }
                break;
            case 4:

                if (this.game.lastKeyCode == -7) {
                    this.state = 1;
                } else if ((this.game.lastKeyCode == -1) || (this.game.lastKeyCode == 50)) {
                    DrawTools.scrollBy(-1);
                } else if ((this.game.lastKeyCode == -2) || (this.game.lastKeyCode == 56)) {
                    DrawTools.scrollBy(1);
                }
                this.game.lastKeyCode = 0;
        }
    }

    /**
     * Menu item 0 resumes play (state 1), and item 1 opens the dialog (state 4).
     */
    public void onMenuItem(int item) {
        if (item == 0) {


            this.state = 1;
        } else if (item == 1) {

            this.state = 4;
        }
    }


    /**
     * Draws balloon types from 3 down to 1 so smaller balloons paint over larger ones. Each is
     * clipped to its frame: type 3 uses 30 px starting at 0, and type 1 uses 15 px starting at 54,
     * bottom-aligned to its y.
     */
    private void drawBalloons(Graphics g) {
        if (this.balloons == null) {
            return;
        }
        int type = this.balloonRadius.length >> 1;
        while (--type > 0) {
            int column = 4 - type;
            int w = this.balloonOffsets[column] - this.balloonOffsets[(column - 1)];
            int height = this.ballImage.getHeight();
            for (int i = 0; i < this.balloons.length; i++) {
                if (this.balloons[i][0] == type) {
                    int x = (this.balloons[i][1] >> 8) - (w >> 1);
                    int y = (this.balloons[i][2] >> 8) - height;
                    g.setClip(x, y, w, height);
                    g.drawImage(this.ballImage, x - this.balloonOffsets[(3 - type)], y, 20);
                }
            }
        }
    }

    /**
     * Paints the flying ball. While hit with lives left it shakes 4 px sideways on alternate
     * frames, and when out of lives it shakes 2 px vertically. When ballTimer reaches 0 with no
     * lives, it ends the flight here.
     */
    private void drawBallBurst(Graphics g) {
        if (!this.ballInFlight) {
            return;
        }
        int x = (this.ballX >> 8) - 23;
        int y = (this.ballY >> 8) - 31;

        int w = 46;
        int h = 31;
        int dx = 0;
        int dy = 0;
        if (this.ballTimer > 0) {
            if (this.ballsLeft > 0) {
                dx = this.frameCount % 2 * 4;
            } else if (this.ballsLeft == 0) {
                dy = this.frameCount % 2 * 2;
            }
        } else if (this.ballTimer == 0) {
            if (this.ballsLeft == 0) {
                this.ballInFlight = false;
                return;
            }
        }
        g.setClip(x + dx, y + dy, w, h);
        g.drawImage(this.flyImage, x + dx, y + dy, 20);
        // While the ball is moving or about to hover, it repaints the bottom 5 rows of the 31-row
        // frame from the image rows just below.
        if (this.spawnCounter > 2) {
            g.setClip(x + dx, y + dy + 26, w, 5);
            g.drawImage(this.flyImage, x + dx, y + dy - 5, 20);
        }
    }


    /**
     * Draws each target's frame with a BOTTOM|LEFT anchor (36) at its y. A landed target also
     * shows the blink frame 24 px above it on two frames out of every four.
     */
    private void drawTargets(Graphics g) {
        if (this.ending) {
            return;
        }
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i][0] != 0) {
                int kind = this.targets[i][5];
                int w = this.targetOffsets[(kind + 1)] - this.targetOffsets[kind];
                int x = this.targets[i][1] - (w >> 1);
                int y = this.targets[i][2];
                int h = 24;
                g.setClip(x, y - h, w, h);
                g.drawImage(this.awardImage, x - this.targetOffsets[kind], y, 36);
                if ((y >= this.groundY) && (this.frameCount % 4 / 2 == 0)) {
                    w = this.targetOffsets[5] - this.targetOffsets[4];
                    x = this.targets[i][1] - (w >> 1);
                    g.setClip(x, y - 2 * h, w, h);
                    g.drawImage(this.awardImage, x - this.targetOffsets[4], y - h, 36);
                }
            }
        }
    }

    /**
     * The clip starts 5 px above the ball, so any part of a missile above that line is hidden.
     * Anchor 33 is BOTTOM|HCENTER at the tip.
     */
    private void drawMissiles(Graphics g) {
        for (int i = 0; i < this.missiles.length; i++) {
            if (this.missiles[i][0] != 0) {
                g.setClip(0, (this.ballY >> 8) - 5, this.screenWidth, this.screenHeight);

                g.drawImage(this.missileImage, this.missiles[i][1], this.missiles[i][2], 33);
            }
        }
    }

    /**
     * Each explosion uses the big image while its timer is still 1 or more and the small image on
     * its last frame, centred (anchor 3) on the stored point.
     */
    private void drawExplosions(Graphics g) {
        if (this.missileHit) {
            if (this.missileFlashTimer >= 1) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.explosionBig, this.missileHitX, this.missileHitY, 3);
            } else {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.explosionSmall, this.missileHitX, this.missileHitY, 3);
            }
        }
        if (this.hitFlash) {
            if (this.hitTimer >= 1) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);

                g.drawImage(this.explosionBig, this.hitX, this.hitY - 15, 3);
            } else {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);

                g.drawImage(this.explosionSmall, this.hitX, this.hitY - 15, 3);
            }
        }
        if (this.hurtShown) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);

            g.drawImage(this.hitEffectImage, this.hurtX, this.hurtY, 3);
        }
    }

    /**
     * Stacks shaft strips upwards from 56 px above the cannon base until the strip column reaches
     * gunLift, clipping each strip to the remaining height, and then draws the head on top. Facing
     * 1 draws mirrored regions (transform 2).
     */
    private void drawGunHead(Graphics g) {
        if (this.ending) {
            return;
        }
        if (this.gunLift < 0) {
            return;
        }
        int height = this.gunHeadImage.getHeight();
        int xOff = this.gunXOffsets[2 * this.gunIndex + this.facing];
        int yOffset = -56;
        int x = (this.cannonX >> 8) + xOff;
        int y = (this.cannonY >> 8) + yOffset;
        int w = this.gunHeadWidths[(this.gunIndex + 1)] - this.gunHeadWidths[this.gunIndex];
        int remaining = this.gunLift;
        // The loop runs ceil(gunLift / height) times, so a lift of 0 draws no shaft.
        for (int k = 0; k < (this.gunLift + height - 1) / height; k++) {
            g.setClip(x, y - remaining, w, remaining);
            if (this.facing == 0) {
                g.drawImage(this.gunHeadImage, x - this.gunHeadWidths[this.gunIndex], y, 36);
            } else {
                g.drawRegion(this.gunHeadImage, this.gunHeadWidths[this.gunIndex], 0, w, height, 2, x, y, 36);
            }
            y -= height;
            remaining -= height;
        }
        int hx = (this.cannonX >> 8) + xOff + this.gunHeadOffsets[(2 * this.gunIndex + 1)];
        int hy = (this.cannonY >> 8) + yOffset - this.gunLift - height;
        int hw = this.gunHeadOffsets[(2 * (this.gunIndex + 1))] - this.gunHeadOffsets[(2 * this.gunIndex)];
        g.setClip(hx, hy, hw, height);
        if (this.facing == 0) {
            g.drawImage(this.gunHeadImage, hx - this.gunHeadOffsets[(2 * this.gunIndex)], hy, 20);
        } else if ((this.gunIndex == 1) && (this.facing == 1)) {
            hx--;
            g.setClip(hx, hy, hw, height);
            g.drawRegion(this.gunHeadImage, this.gunHeadOffsets[(2 * this.gunIndex)], 0, hw, height, 2, hx, hy, 20);
        } else {
            g.drawRegion(this.gunHeadImage, this.gunHeadOffsets[(2 * this.gunIndex)], 0, hw, height, 2, hx, hy, 20);
        }
    }

    /**
     * Counts its own timer down while painting. A timer of 2 gives phase 0 and then phase 1, and
     * in phase 1 both halves of the gun effect sit 10 px further out and use source frames 12 px
     * further in.
     */
    private void drawHitEffect(Graphics g) {
        int effX = this.hitEffectX;
        int effY = this.hitEffectY;
        if (this.hitEffectTimer > 0) {
            this.hitEffectTimer -= 1;
            int phase = 1 - this.hitEffectTimer;
            if (this.hitEffectType > 1) {
                g.setClip(effX - 19 - 10 * phase, effY - 31, 12, 63);
                g.drawImage(this.gunEffectImage, effX - 19 - 10 * phase - 12 * phase, effY - 31, 20);
                g.setClip(effX + 19 + 10 * phase, effY - 31, 12, 63);
                g.drawRegion(this.gunEffectImage, 0 + 12 * phase, 0, this.gunEffectImage.getWidth() >> 1, this.gunEffectImage.getHeight(), 2, effX + 19 + 10 * phase, effY - 31, 20);
            } else {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.badBallImage, effX, effY, 33);
            }
        }
    }


    private void drawShells(Graphics g) {
        if ((this.ending) || (!this.playing)) {
            return;
        }
        if (this.shells == null) {
            return;
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < this.shells.length; i++) {
            if (this.shells[i][0] == 0) {
                if (this.shells[i][5] < 0) {
                    // Leftward shells anchor at BOTTOM|RIGHT (40), and rightward ones are mirrored
                    // and anchored at BOTTOM|LEFT (36).
                    g.drawImage(this.shellImage, this.shells[i][1], this.shells[i][2], 40);
                } else {
                    g.drawRegion(this.shellImage, 0, 0, this.shellImage.getWidth(), this.shellImage.getHeight(), 2, this.shells[i][1], this.shells[i][2], 36);
                }
            }
        }
    }

    /**
     * For introTimer 35..19, the round banner slides down 20 px per frame, starting at y 0, until
     * it stops at mid-screen, with row failCount of numberImage beside it. For 18..1 the start
     * banner does the same from y -120.
     */
    private void drawRoundBanner(Graphics g) {
        if (this.introTimer > 18) {
            int x = this.screenWidth >> 1;
            int y = (35 - this.introTimer) * 20;
            if (y >= this.screenHeight >> 1) {
                y = this.screenHeight >> 1;
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);


            g.drawImage(this.roundImage, x, y, 3);
            x -= 32;
            int bottom = y + (this.roundImage.getHeight() >> 1);
            byte failIdx = this.failCount;
            // Row failIdx of numberImage spans numberRowOffsets[failIdx] to [failIdx + 1]. A
            // failCount of 3 during the last outro still indexes within the five entries.
            int h = this.numberRowOffsets[(failIdx + 1)] - this.numberRowOffsets[failIdx];
            g.setClip(x, bottom - h, this.numberImage.getWidth(), h);
            g.drawImage(this.numberImage, x, bottom - h - this.numberRowOffsets[failIdx], 20);
        } else if (this.introTimer > 0) {
            int x = this.screenWidth >> 1;
            int y = (12 - this.introTimer) * 20;
            if (y >= this.screenHeight >> 1) {
                y = this.screenHeight >> 1;
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);


            g.drawImage(this.startImage, x, y, 3);
        }
    }

    /**
     * Shows the outro banner sliding down 20 px per frame from y -100. A win shows passImage once
     * level has reached 3 (it was incremented on the first outro frame), otherwise winImage. A
     * loss shows loseImage on time-up or failImage otherwise, and passImage after a third fail.
     */
    private void drawEndBanner(Graphics g) {
        if ((this.ending) && (this.outroTimer < 35)) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.won) {
                if (this.level >= 3) {
                    int x = this.screenWidth >> 1;
                    int y = (this.outroTimer - 5) * 20;
                    if (y >= this.screenHeight >> 1) {
                        y = this.screenHeight >> 1;
                    }
                    g.drawImage(this.passImage, x, y, 3);
                } else {
                    int x = this.screenWidth >> 1;
                    int y = (this.outroTimer - 5) * 20;
                    if (y >= this.screenHeight >> 1) {
                        y = this.screenHeight >> 1;
                    }
                    g.drawImage(this.winImage, x, y, 3);
                }
            } else if (this.failCount < 3) {
                if (this.timeUp) {
                    int x = this.screenWidth >> 1;
                    int y = (this.outroTimer - 5) * 20;
                    if (y >= this.screenHeight >> 1) {
                        y = this.screenHeight >> 1;
                    }
                    g.drawImage(this.loseImage, x, y, 3);
                } else {
                    int x = this.screenWidth >> 1;
                    int y = (this.outroTimer - 5) * 20;
                    if (y >= this.screenHeight >> 1) {
                        y = this.screenHeight >> 1;
                    }
                    g.drawImage(this.failImage, x, y, 3);
                }
            } else {
                int x = this.screenWidth >> 1;
                int y = (this.outroTimer - 5) * 20;
                if (y >= this.screenHeight >> 1) {
                    y = this.screenHeight >> 1;
                }
                g.drawImage(this.passImage, x, y, 3);
            }
        }
    }

    /**
     * Displays timeLeft * 60 / 10 through formatTime. At the start of level 0 that is 1000 * 6 =
     * 6000, shown as 10000.
     */
    private void drawTimer(Graphics g) {
        if (this.timeLeft < 0) {
            this.timeLeft = 0;
        }
        DrawTools.drawImageNumber(g, this.timeIconImage, formatTime(this.timeLeft * 60 / 10), 12, 5, this.digitFrames, 0, this.screenWidth - 2, this.screenHeight - 2, 40);
    }

    /**
     * Draws the name art and a red bar whose width in pixels equals health, so full health is 100
     * px.
     */
    private void drawHud(Graphics g, int x, int y) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.nameImage, x, y, 20);
        g.drawImage(this.nameBannerImage, x + 35, y + 6, 20);
        g.setColor(16711680);
        g.fillRect(x + 35 + 3, y + 3 + 6, this.health, 5);
    }


    /**
     * Tiles bgImage0 along the bottom, fills the sky above a horizon derived from that image's
     * height, and drifts four clouds at frameCount / 4, / 2, / 6 and / 3 px, each wrapping over
     * screenWidth plus its own width. Scenery and mirrored ground follow.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int width = this.bgImage0.getWidth();
        int height = this.bgImage0.getHeight();


        for (int i = 0; i < (this.screenWidth + width - 1) / width; i++) {
            g.drawImage(this.bgImage0, i * width, this.screenHeight, 36);
        }
        int horizon = this.screenHeight - height + 54;
        g.setColor(3197176);
        g.fillRect(0, 0, this.screenWidth, horizon - 10);

        g.drawImage(this.cloudImage0, this.frameCount / 4 % (this.screenWidth + this.cloudImage0.getWidth()), 20, 24);
        g.drawImage(this.cloudImage1, this.screenWidth - this.frameCount / 2 % (this.screenWidth + this.cloudImage1.getWidth()), 12, 20);
        g.drawImage(this.cloudImage0, this.frameCount / 6 % (this.screenWidth + this.cloudImage0.getWidth()), 62, 24);
        g.drawImage(this.cloudImage1, this.screenWidth - this.frameCount / 3 % (this.screenWidth + this.cloudImage1.getWidth()), 45, 20);
        g.drawImage(this.treeImage1, 0, horizon - 31, 36);
        drawFlag(g, 30, horizon - 15);
        g.drawImage(this.treeImage0, this.screenWidth - 4, horizon - 28, 40);
        g.drawImage(this.balloonImage, this.screenWidth - 6, horizon - 34, 40);
        g.drawImage(this.groundImage, 0, horizon, 36);
        g.drawRegion(this.groundImage, 0, 0, this.groundImage.getWidth(), this.groundImage.getHeight(), 2, this.screenWidth, horizon, 40);
        g.drawImage(this.bushImage1, -(this.bushImage1.getWidth() >> 1), horizon, 36);
        g.drawImage(this.bgImage1, 12, horizon + 12, 36);
        g.drawImage(this.bushImage1, this.screenWidth + 4, horizon, 40);
        g.drawImage(this.wallImage, this.screenWidth + 4, horizon + 14, 40);
    }

    /**
     * Draws the current score and the stored high score for screenId - 3, then three bush strips
     * clipped out of bushImage0 along the bottom edge.
     */
    private void drawScorePanel(Graphics g) {
        int x = -37;
        int bottom = this.screenHeight;
        int w1 = 92;
        int w2 = 46;
        int h = 29;

        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        g.drawImage(this.scorePanelLeft, 2, 2, 20);

        g.drawImage(this.scorePanelRight, (this.screenWidth >> 1) + 2, 2, 20);

        DrawTools.drawImageNumber(g, this.digitsImage, this.score, 10, 5, null, 0, this.scorePanelLeft.getWidth() + 3, this.scorePanelLeft.getHeight(), 36);

        DrawTools.drawImageNumber(g, this.digitsImage, this.game.highScores[(this.game.screenId - 3)], 10, 5, null, 0, (this.screenWidth >> 1) + this.scorePanelLeft.getWidth() + 3, this.scorePanelRight.getHeight(), 36);

        g.setClip(x, bottom - h, w1, h);
        g.drawImage(this.bushImage0, x, bottom, 36);
        int x2 = x + (w1 + 20);
        g.setClip(x2, bottom - h, w2, h);
        g.drawImage(this.bushImage0, x2 - w1, bottom, 36);
        int x3 = x2 + (w2 + 10);
        g.setClip(x3, bottom - h, w1, h);
        g.drawImage(this.bushImage0, x3, bottom, 36);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    private void drawFlag(Graphics g, int x, int y) {
        int fx = x - 8;
        int fy = y - 60;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        g.drawImage(this.flagImage, fx, fy, 20);

        g.drawImage(this.flagLineImage, fx + 7, fy + 25, 20);
    }

    /**
     * Loads each image only while its field is null, so repeated calls reuse what is loaded. An
     * exception stops the remaining loads and is printed.
     */
    private void loadImages() {
        try {
            if (this.treeImage0 == null) {
                this.treeImage0 = Image.createImage("/tree0.png");
            }
            if (this.treeImage1 == null) {
                this.treeImage1 = Image.createImage("/tree1.png");
            }
            if (this.bushImage0 == null) {
                this.bushImage0 = Image.createImage("/bush0.png");
            }
            if (this.bushImage1 == null) {
                this.bushImage1 = Image.createImage("/bush1.png");
            }
            if (this.cloudImage0 == null) {
                this.cloudImage0 = Image.createImage("/cloud0.png");
            }
            if (this.cloudImage1 == null) {
                this.cloudImage1 = Image.createImage("/cloud1.png");
            }
            if (this.flagLineImage == null) {
                this.flagLineImage = Image.createImage("/flagline.png");
            }
            if (this.flagImage == null) {
                this.flagImage = Image.createImage("/flag0.png");
            }
            if (this.bgImage0 == null) {
                this.bgImage0 = Image.createImage("/bg0.png");
            }
            if (this.bgImage1 == null) {
                this.bgImage1 = Image.createImage("/bg1.png");
            }
            if (this.wallImage == null) {
                this.wallImage = Image.createImage("/wall.png");
            }
            if (this.gridImage == null) {
                this.gridImage = Image.createImage("/grid.png");
            }


            if (this.nameBannerImage == null) {
                this.nameBannerImage = Image.createImage("/guanyu/41.png");
            }
            if (this.nameImage == null) {
                this.nameImage = Image.createImage("/zyblname.png");
            }
            if (this.ballImage == null) {
                this.ballImage = Image.createImage("/zyball.png");
            }
            if (this.explosionBig == null) {
                this.explosionBig = Image.createImage("/zyexplored0.png");
            }
            if (this.explosionSmall == null) {
                this.explosionSmall = Image.createImage("/zyexplored1.png");
            }
            if (this.gunHeadImage == null) {
                this.gunHeadImage = Image.createImage("/zygunhead.png");
            }
            if (this.shellImage == null) {
                this.shellImage = Image.createImage("/zygunhead0.png");
            }
            if (this.hitEffectImage == null) {
                this.hitEffectImage = Image.createImage("/zyhiteffect.png");
            }
            if (this.gunEffectImage == null) {
                this.gunEffectImage = Image.createImage("/zyguneffect.png");
            }
            if (this.balloonImage == null) {
                this.balloonImage = Image.createImage("/zyballoon.png");
            }
            if (this.lightImage == null) {
                this.lightImage = Image.createImage("/zylight.png");
            }
            if (this.groundImage == null) {
                this.groundImage = Image.createImage("/zybg.png");
            }
            if (this.flyImage == null) {
                this.flyImage = Image.createImage("/zyfly.png");
            }
            if (this.missileImage == null) {
                this.missileImage = Image.createImage("/zymissile.png");
            }
            if (this.awardImage == null) {
                this.awardImage = Image.createImage("/zyaward.png");
            }
            if (this.hitEffectImage == null) {
                this.hitEffectImage = Image.createImage("/zyhiteffect.png");
            }
            if (this.scorePanelLeft == null) {
                this.scorePanelLeft = Image.createImage("/huangzhong/21.png");
            }
            if (this.scorePanelRight == null) {
                this.scorePanelRight = Image.createImage("/huangzhong/20.png");
            }
            if (this.digitsImage == null) {
                this.digitsImage = Image.createImage("/mcnum.png");
            }
            if (this.timeIconImage == null) {
                this.timeIconImage = Image.createImage("/huangzhong/23.png");
            }
            if (this.roundImage == null) {
                this.roundImage = Image.createImage("/zyround.png");
            }
            if (this.startImage == null) {
                this.startImage = Image.createImage("/zystart.png");
            }
            if (this.passImage == null) {
                this.passImage = Image.createImage("/huangzhong/26.png");
            }
            if (this.failImage == null) {
                this.failImage = Image.createImage("/zyfail.png");
            }
            if (this.loseImage == null) {
                this.loseImage = Image.createImage("/huangzhong/27.png");
            }
            if (this.winImage == null) {
                this.winImage = Image.createImage("/huangzhong/25.png");
            }
            if (this.badBallImage == null) {
                this.badBallImage = Image.createImage("/zybadball.png");
            }
            if (this.numberImage == null) {
                this.numberImage = Image.createImage("/hisnumber.png");
            }
            if (this.playerImage == null) {
                this.playerImage = Image.createImage("/zyplayer.png");
            }
            return;
        } catch (Exception ex) {
            System.out.println("loadZhaoRes():" + ex);
        }
    }
}
