/*
 * Drives a full-screen game from one canvas. The constructor loads saved records and logo images,
 * then starts a thread whose loop, about every 60 ms, steps and repaints the Screen chosen by
 * screenId. The canvas itself is screen 0: it shows a logo, then a sound on/off prompt, then hands
 * over to the story screen. Key events arrive on the platform thread and are folded into
 * lastKeyCode and held-direction flags; the active screen's handleKey consumes them once per frame
 * before resetKeys clears them. Shared drawing helpers cover the pause screen, in-game menu,
 * dialog, high-score table and loading bar, and three RecordStore records hold the round, the high
 * scores and the hit counts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Screen so that resolveScreen can return the canvas itself for screenId 0, which lets
 * the same frame loop run the logo and options phases and the game screens alike.
 */
public class MainCanvas extends Canvas implements Screen, Runnable
{

    /**
     * Zero until the constructor sets it to 240. It is static so that the static drawLoadingBar
     * and every screen can read it without a canvas reference.
     */
    static int SCREEN_WIDTH;

    /**
     * Zero until the constructor sets it to 320. All layout in this class is derived from it and
     * SCREEN_WIDTH.
     */
    static int SCREEN_HEIGHT;

    static final int ROUND_LIMIT = 3;



    /**
     * Runs on the thread started by the constructor until quit clears running. Each pass handles
     * input, steps the screen, repaints, then sleeps for whatever is left of frameInterval.
     */
    public void run()
    {
        // The constructor sets running to true before it starts this thread. After quit the loop
        // ends once the current frame has finished.
        while (this.running)
        {
            this.frameStartTime = System.currentTimeMillis();
            // Screens only step while paintState is PHASE_LOGO. After hideNotify sets PHASE_PAUSED,
            // the loop keeps repainting the pause screen until the star key restores it.
            if ((this.currentScreen != null) && (this.paintState == PHASE_LOGO))
            {
                // Each frame runs in a fixed order. handleKey() handles the key taken during the
                // last interval. resetKeys clears it so keyPressed accepts the next one. Then step
                // advances the screen by one tick.
                this.currentScreen.handleKey();
                this.resetKeys();
                this.currentScreen.step(this.inputX, this.inputY);
                // A screenId change made inside step takes effect here, so checkScreenChange below
                // runs on the newly selected screen. restartLoading is called only for a change
                // that checkScreenChange itself makes.
                this.currentScreen = this.resolveScreen();
                // checkScreenChange() may change screenId, so resolveScreen is asked again below
                // and a new screen gets restartLoading() in the same frame.
                this.currentScreen.checkScreenChange();
                // the screen may have requested a switch while showing
                Screen next = this.resolveScreen();
                // This is a reference comparison: restartLoading runs only when a different screen
                // object has been selected, not when the same one is re-resolved.
                if (this.currentScreen != next)
                {
                    this.currentScreen = next;
                    this.currentScreen.restartLoading();
                }
            }

            // The repaint sits outside the stepping branch, so the pause screen keeps being
            // redrawn while the game is frozen.
            this.repaint();

            this.lastFrameTime = System.currentTimeMillis() - this.frameStartTime;
            // The sleep is the frame budget minus the time already spent, floored at zero. For
            // example, a 25 ms frame sleeps 35 ms, while an 80 ms frame sleeps 0 and the next
            // frame starts at once.
            this.sleepTime = Math.max(0L, this.frameInterval - this.lastFrameTime);
            try
            {
                // An interrupted sleep is ignored, and the loop simply begins the next frame
                // early.
                Thread.sleep(this.sleepTime);
            } catch (Exception _ex)
            {
            }
        }
    }

    /**
     * Dispatches on paintState. In this class paintState only ever holds PHASE_LOGO, meaning
     * running, or PHASE_PAUSED, so the PHASE_OPTIONS value never reaches this switch.
     */
    protected void paint(Graphics g)
    {

        switch (this.paintState)
        {
            case PHASE_LOGO: {
                // Delegates all normal drawing to the active screen, passing showCursor, which the
                // constructor sets to true.
                this.currentScreen.draw(g, this.showCursor);
                break;
            }
            case PHASE_PAUSED: {
                this.drawPauseScreen(g);
                break;
            }
        }
    }

    public void checkScreenChange()
    {
        // handleKey() sets screenChangePending once the sound choice is made. Clearing it here
        // makes the switch happen only once.
        if (this.screenChangePending)
        {
            this.screenChangePending = false;
            // run() resolves screenId right after checkScreenChange() returns, so the story screen
            // must exist by then or restartLoading() would be called on null.
            createScreen(MainCanvas.SCREEN_STORY);
            this.screenId = MainCanvas.SCREEN_STORY;
            this.nextScreenCode = 10;
            // logoImage is drawn only by drawIntro during this canvas's logo phase, so it can be
            // dropped once the story screen takes over. dialogImage, okImage and backImage stay
            // loaded.
            this.releaseLogoImages();
        }
    }

    /**
     * Nothing to reload here, because the canvas loads its own images in the constructor.
     */
    public void restartLoading()
    {
    }

    /**
     * Advances only the logo phase. The options phase does nothing per tick and waits for
     * handleKey, and the coordinates are ignored.
     */
    public void step(int x, int y)
    {
        switch (this.phase)
        {
            case PHASE_LOGO: {
                // the logo stays for 30 frames, keys are accepted from frame 15 on
                if (this.frameCount++ >= 30)
                {
                    // The counter is post-incremented, so the switch comes on the tick that finds
                    // 30, about 31 ticks or close to 1.9 s. handleKey() sets 30 to jump here on the
                    // next tick.
                    this.frameCount = 0;
                    this.phase = PHASE_OPTIONS;
                    break;
                }
                if (this.frameCount == 15)
                {
                    // Once set, ready stays true for the rest of this canvas's phases. drawHiscore
                    // later rewrites it on every draw.
                    this.ready = true;
                }
                break;
            }
        }
    }

    /**
     * The canvas reacts to no menu item itself; game screens receive these calls from
     * processMenuInput.
     */
    public void onMenuItem(int item)
    {
    }

    /**
     * Maps screenId to the cached screen field and returns it as is. That value is null until
     * createScreen has built the screen, and null again after destroyScreen. Id 0 and any unlisted
     * value fall through to the canvas.
     */
    private Screen resolveScreen()
    {
        switch (this.screenId)
        {
            case SCREEN_STORY:
                return this.storyScreen;
            case SCREEN_MENU:
                return this.menuScreen;
            case SCREEN_GUAN_YU:
                return this.guanYuGame;
            case SCREEN_HUANG_ZHONG:
                return this.huangZhongGame;
            case SCREEN_MA_CHAO:
                return this.maChaoGame;
            case SCREEN_ZHANG_FEI:
                return this.zhangFeiGame;
            case SCREEN_ZHAO_YUN:
                return this.zhaoYunGame;
            default:
                return this;
        }
    }

    /**
     * Draws by phase rather than paintState: the logo phase shows the intro image, and the options
     * phase shows the sound prompt.
     */
    public void draw(Graphics g, boolean cursorVisible)
    {
        switch (this.phase)
        {
            case PHASE_LOGO: {
                this.drawIntro(g, cursorVisible);
                break;
            }
            case PHASE_OPTIONS: {
                this.drawOptions(g, cursorVisible);
                break;
            }
        }
    }

    /**
     * Consumes lastKeyCode, which keyPressed set since the last frame. The run loop clears it
     * right after this call.
     */
    public void handleKey()
    {
        switch (this.phase)
        {
            case PHASE_LOGO: {
                // 5 or fire skips the rest of the logo. step runs right after in the same
                // frame, so the options phase starts at once. Earlier than frame 15 the key never
                // arrives.
                if ((this.lastKeyCode == KEY_NUM5) || (this.lastKeyCode == KEY_FIRE))
                {
                    this.frameCount = 30;
                }
                break;
            }
            case PHASE_OPTIONS: {
                // Either soft key ends the options phase. The left soft key or fire keeps sound
                // on, the right soft key turns it off, and checkScreenChange() picks up
                // screenChangePending in the same frame.
                if ((this.lastKeyCode == KEY_SOFT_LEFT) || (this.lastKeyCode == KEY_FIRE))
                {
                    this.soundOn = true;
                    this.screenChangePending = true;
                }
                else if (this.lastKeyCode == KEY_SOFT_RIGHT)
                {
                    this.soundOn = false;
                    this.screenChangePending = true;
                }
                break;
            }
        }
    }

    /**
     * Acts on the key from this frame. 2 or up moves the selection up, 8 or down moves it down,
     * and 5 or fire activates the highlighted item. Both moves wrap over the five items: up from
     * item 0 lands on 4, and down from 4 lands on 0.
     */
    public void processMenuInput()
    {
        if ((!(lastKeyCode == KEY_NUM2 || lastKeyCode == KEY_UP)))
        {
            if ((!(this.lastKeyCode == KEY_NUM8 || this.lastKeyCode == KEY_DOWN)))
            {
                if ((this.lastKeyCode == KEY_NUM5) || (this.lastKeyCode == KEY_FIRE))
                {
                    // MENU_ITEMS lists the items in index order, so this value equals
                    // selectedMenuItem. drawMenu relies on the same equality for the highlight.
                    switch (MENU_ITEMS[this.selectedMenuItem])
                    {
                        case ITEM_CONTINUE: {
                            // What index 0 means is decided by the screen that receives
                            // onMenuItem; the canvas only forwards it.
                            this.currentScreen.onMenuItem(0);
                            break;
                        }
                        case ITEM_HELP: {
                            DrawTools
                                    .startLayout(10, 20, SCREEN_WIDTH - 20, SCREEN_HEIGHT - 30, 255,
                                                 1, 0);
                            // helpKeys is indexed by screenId minus SCREEN_GUAN_YU, so this
                            // needs screenId from 3 to 7: 3 picks entry 0 and 7 picks entry 4.
                            DrawTools.setWrappedText(StringTable
                                    .lookup(this.helpKeys[screenId
                                            - MainCanvas.SCREEN_GUAN_YU]), true);
                            // The help text is laid out before the screen is told, so that
                            // whatever the screen draws next can already use it.
                            this.currentScreen.onMenuItem(1);
                            break;
                        }
                        case ITEM_SOUND: {
                            // soundOn is flipped before the call because playSound checks it.
                            // Turning sound back on therefore plays at once, while stopSound
                            // ignores the flag.
                            this.soundOn = !this.soundOn;
                            if (this.soundOn)
                            {
                                this.playSound();
                            }
                            else
                            {
                                this.stopSound();
                            }
                            break;
                        }
                        case ITEM_QUIT: {
                            // The menu state to return to depends on playing: the story dialog
                            // (2) when it is set, character select (3) otherwise.
                            if (this.playing)
                            {
                                this.nextScreenCode = 2;
                            }
                            else
                            {
                                this.nextScreenCode = 3;
                            }
                            // Only the flag and the target code are set here; the switch itself
                            // happens wherever screenChangePending is read next.
                            this.screenChangePending = true;
                            break;
                        }
                        case ITEM_MAIN_MENU: {
                            // menu state 1 is the main menu
                            this.nextScreenCode = 1;
                            this.screenChangePending = true;
                            break;
                        }
                    }
                }
                else if (this.lastKeyCode == KEY_SOFT_RIGHT)
                {
                    // The right soft key gives the same onMenuItem(0) as the first item, so it
                    // works as a shortcut back out of the menu.
                    this.currentScreen.onMenuItem(0);
                }
            }
            else
            {
                // Down moves to the next index, wrapping to 0 past the last item.
                this.selectedMenuItem += 1;
                if (this.selectedMenuItem >= MENU_ITEMS.length)
                {
                    this.selectedMenuItem = 0;
                }
            }
        }
        else
        {
            // Up moves to the previous index, wrapping to the last item below 0.
            this.selectedMenuItem -= 1;
            if (this.selectedMenuItem < 0)
            {
                this.selectedMenuItem = MENU_ITEMS.length - 1;
            }
        }
    }

    /**
     * The player in playerSlots[place], place 0 to 2, gets 3 - place points for the current round.
     * That column's total is then rebuilt over rounds 0..round, so 3 points in round 0 and 2 in
     * round 1 give 5. round must stay below 5, the number of hitCounts rows.
     */
    public void recordScore(int place)
    {

        if (this.playing)
        {
            this.hitCounts[this.round][this.playerSlots[place]] = 3
                    - place;
            this.columnTotals[this.playerSlots[place]] = 0;
            for (int index = 0; index <= this.round; index++)
            {
                this.columnTotals[this.playerSlots[place]] += this.hitCounts[index][this.playerSlots[place]];
            }
        }
        // Picks the column with the highest total using a strict comparison, so ties keep the
        // earliest column. For totals {5, 5, 2}, bestColumn becomes 0. If every total is 0,
        // bestColumn is not written and keeps its earlier value, which starts at -1.
        int bestScore = 0;
        for (int slot = 0; slot < this.columnTotals.length; slot++)
        {
            if (this.columnTotals[slot] > bestScore)
            {
                bestScore = this.columnTotals[slot];
                this.bestColumn = slot;
            }
        }
        // Record 3 is rewritten on every call, even when playing is false and nothing changed.
        saveHitCounts();
    }

    public void checkHighScore()
    {
        this.newHighScore = false;
        // Only scores[0] is compared, and only a strictly higher value replaces the record. The
        // entry is screenId - SCREEN_GUAN_YU, so screenId must be 3 to 7.
        if (this.scores[0] > this.highScores[this.screenId - MainCanvas.SCREEN_GUAN_YU])
        {
            this.highScores[this.screenId - MainCanvas.SCREEN_GUAN_YU] = this.scores[0];
            this.newHighScore = true;
            // The store is written only when a new record is set.
            saveHighScores();
        }
    }

    /**
     * Replaces both score arrays with zeroed ones of the same shape as record 3, five rounds by
     * three columns, and saves them. highScores and round are left untouched.
     */
    public void resetScores()
    {
        this.hitCounts = new int[5][3];
        this.columnTotals = new int[3];
        saveHitCounts();
    }

    /**
     * Builds each screen lazily, once. Repeated calls keep the existing instance and its state,
     * and an unknown id does nothing.
     */
    public void createScreen(int screenId)
    {
        switch (screenId)
        {
            case SCREEN_STORY: {
                if (this.storyScreen == null)
                {
                    this.storyScreen = new FaceDialogScreen(this);
                }
                break;
            }
            case SCREEN_MENU: {
                if (this.menuScreen == null)
                {
                    this.menuScreen = new MenuScreen(this);
                }
                break;
            }
            case SCREEN_GUAN_YU: {
                if (this.guanYuGame == null)
                {
                    this.guanYuGame = new GameScene(this);
                }
                break;
            }
            case SCREEN_HUANG_ZHONG: {
                if (this.huangZhongGame == null)
                {
                    this.huangZhongGame = new StageScene(this);
                }
                break;
            }
            case SCREEN_MA_CHAO: {
                if (this.maChaoGame == null)
                {
                    this.maChaoGame = new MachaoScene(this);
                }
                break;
            }
            case SCREEN_ZHANG_FEI: {
                if (this.zhangFeiGame == null)
                {
                    this.zhangFeiGame = new StageScreen(this);
                }
                break;
            }
            case SCREEN_ZHAO_YUN: {
                if (this.zhaoYunGame == null)
                {
                    this.zhaoYunGame = new BallGame(this);
                }
                break;
            }
        }
    }

    /**
     * Drops the reference so the next createScreen builds a fresh instance. Until then
     * resolveScreen returns null for that id.
     */
    public void destroyScreen(int screenId)
    {
        switch (screenId)
        {
            case SCREEN_STORY: {
                this.storyScreen = null;
                break;
            }
            case SCREEN_MENU: {
                this.menuScreen = null;
                break;
            }
            case SCREEN_GUAN_YU: {
                this.guanYuGame = null;
                break;
            }
            case SCREEN_HUANG_ZHONG: {
                this.huangZhongGame = null;
                break;
            }
            case SCREEN_MA_CHAO: {
                this.maChaoGame = null;
                break;
            }
            case SCREEN_ZHANG_FEI: {
                this.zhangFeiGame = null;
                break;
            }
            case SCREEN_ZHAO_YUN: {
                this.zhaoYunGame = null;
                break;
            }
        }
    }

    /**
     * Does nothing while sound is off or before the constructor has created the player. soundId
     * and soundRepeat are passed as they stand, and both start at -1.
     */
    public void playSound()
    {
        if ((this.soundOn) && (sound != null))
        {
            sound.play(soundId, soundRepeat);
        }
    }

    /**
     * Does not check soundOn, so it still stops playback after the menu has just turned soundOn
     * off.
     */
    public void stopSound()
    {
        if (sound != null)
        {
            sound.stop();
        }
    }

    /**
     * Clears to white, centers the logo, and, for half of each six-frame cycle, covers part of it.
     * The white colour set here is still current for that cover.
     */
    private void drawIntro(Graphics g, boolean showCursor)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xffffff);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(this.logoImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        // blinking cover over the lower part of the logo
        if (this.frameCount % 6 / 3 == 0)
        {
            // The rectangle starts 14 px left of center, and its width of half the screen plus 14
            // reaches the right edge. At 240 by 320 it spans x 106 to 240 and y 160 to 320.
            g.fillRect((SCREEN_WIDTH >> 1) - 14, SCREEN_HEIGHT >> 1, (SCREEN_WIDTH >> 1) + 14,
                       SCREEN_HEIGHT >> 1);
        }
    }

    /**
     * Lays out the sound prompt at mid-screen with the ok label bottom-left and the back label
     * bottom-right. These sit above the left and right soft keys that handleKey reads as sound on
     * and sound off.
     */
    private void drawOptions(Graphics g, boolean showCursor)
    {
        int bgColor = 0x000000;
        int textColor = -1;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(bgColor);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        DrawTools.drawOutlinedString(g, menuFont,
                                     StringTable.lookup(this.soundKey), bgColor, textColor,
                                     SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER
                | Graphics.TOP);
        DrawTools.drawOutlinedString(g, menuFont, StringTable.lookup(this.okKey),
                                     bgColor, textColor, 2, SCREEN_HEIGHT - 2,
                                     Graphics.LEFT | Graphics.BOTTOM);
        DrawTools.drawOutlinedString(g, menuFont, StringTable.lookup(this.backKey),
                                     bgColor, textColor, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 2,
                                     Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Static so it can be called during loading without a canvas reference. loadProgress counts
     * toward 17, which fills the bar.
     */
    public static void drawLoadingBar(Graphics g)
    {
        int barWidth = SCREEN_WIDTH * 2 / 3;
        int barHeight = SCREEN_HEIGHT / 42;
        int barY = SCREEN_HEIGHT - (SCREEN_HEIGHT / 21);
        // Subtraction binds tighter than the shift, so this is (SCREEN_WIDTH - barWidth) / 2. At
        // width 240, barWidth is 160 and barX is 40.
        int barX = SCREEN_WIDTH - barWidth >> 1;

        // For example, loadProgress 8 gives 160 * 8 / 17 = 75 px of red. At height 320 the bar
        // sits at y 305 and is 320 / 42 - 3 = 4 px high.
        int loadedWidth = barWidth * loadProgress / 17;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        barHeight -= 3;
        if (barHeight < 1)
        {
            barHeight = 1;
        }
        g.setColor(0xffffff);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(0xff3030);
        g.fillRect(barX, barY, loadedWidth, barHeight);
    }

    /**
     * Draws the five-item in-game menu as a centered box. Its width comes from the width of the
     * first label plus 24 px of padding, and its height is five rows plus 12 px.
     */
    public void drawMenu(Graphics g, Image image, int x, int y)
    {
        int menuItemHeight = menuFont.getHeight() + 1;

        byte maxItemWidth = (byte)menuFont.stringWidth(StringTable
                                                              .lookup(this.menuLabels[0]));
        // Centers the box horizontally. With a label width of 48 at screen width 240, menuX is
        // (240 - 72) >> 1 = 84.
        int menuX = SCREEN_WIDTH - maxItemWidth - 24 >> 1;
        // Centers the box vertically. A font height of 12 gives rows of 13 px and a box 77 px
        // high, so menuY is (320 - 77) >> 1 = 121.
        int menuY = SCREEN_HEIGHT - 5 * menuItemHeight - 12 >> 1;
        int selectedItemTextColor = 0xffffff;
        int unselectedItemTextColor = 0xE7A9BB;
        int textOffsetX = maxItemWidth >> 1;
        int textOffsetY = 7;
        // menuX + 12 + width / 2 is the box's center line, so the HCENTER text is centered inside
        // the frame.
        int itemTextX = menuX + 12 + textOffsetX;
        int selectedItemY = 6;
        g.setFont(menuFont);
        // The image argument only decides whether the frame is drawn; the frame itself is drawn
        // from dialogImage.
        if (image != null)
        {
            DrawTools.drawNineSlice(g, this.dialogImage, menuX, menuY, maxItemWidth + 24,
                                    5 * menuItemHeight + 12);
        }
        // Clips to the box so the highlight and the labels are cut at its frame.
        g.setClip(menuX, menuY, maxItemWidth + 24, 5 * menuItemHeight + 12);
        for (int index = 0; index < MENU_ITEMS.length; index++)
        {

            // The highlight bar is inset 3 px on each side, starts 6 px below the box top, and is
            // one pixel taller than a row.
            if (index == MENU_ITEMS[this.selectedMenuItem])
            {
                g.setColor(0xF8C0D0);
                g.fillRect(menuX + 3, menuY + selectedItemY + index * menuItemHeight,
                           maxItemWidth + 24 - 6, menuItemHeight + 1);
                g.setColor(selectedItemTextColor);
            }
            else
            {
                g.setColor(unselectedItemTextColor);
            }
            // the sound item shows the "off" label while sound is disabled
            if ((index == MainCanvas.ITEM_SOUND) && !(this.soundOn))
            {
                // menuLabels[5] is the sound-off label, used in place of the item's usual label
                // while sound is disabled.
                g.drawString(StringTable.lookup(this.menuLabels[5]),
                             itemTextX,
                             menuY + textOffsetY + index * menuItemHeight,
                             Graphics.HCENTER | Graphics.TOP);
            }
            else
            {
                g.drawString(StringTable.lookup(this.menuLabels[index]),
                             itemTextX,
                             menuY + textOffsetY + index * menuItemHeight,
                             Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Fills the whole screen with the nine-slice dialog frame, sets the text colour and font for
     * the text drawn through DrawTools, and adds the back button in the bottom-right corner.
     */
    public void drawDialog(Graphics g, Image image)
    {

        int dialogWidth = SCREEN_WIDTH;
        int dialogHeight = SCREEN_HEIGHT;
        int dialogX = 0;
        int dialogY = 0;
        DrawTools
                .drawNineSlice(g, this.dialogImage, dialogX, dialogY, dialogWidth, dialogHeight);
        g.setColor(0x682850);
        g.setFont(menuFont);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        DrawTools.drawTextWithArrow(g, false, true);



        this.drawBackButton(g);
    }

    /**
     * Draws the high-score table for the game given by screenId: a tiled background, a top panel
     * with that game's record, and three rows that slide in from the right.
     */
    public void drawHiscore(Graphics g)
    {
        int bgW = this.hiscoreBackground.getWidth();
        int bgH = this.hiscoreBackground.getHeight();

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Ceiling division tiles enough copies to cover the screen. A 50 px wide tile at width 240
        // gives (240 + 49) / 50 = 5 columns, covering 250 px.
        for (int i = 0; i < ((SCREEN_WIDTH + bgW - 1) / bgW); i++)
        {
            for (int j = 0; j < ((SCREEN_HEIGHT + bgH - 1) / bgH); j++)
            {
                g.drawImage(this.hiscoreBackground, i * bgW, j * bgH, 20);
            }
        }

        int panelX = 32;
        int panelY = 30 + 26;

        g.drawImage(this.topHiscoreImage, panelX, panelY, 20);
        // Anchor 3 is HCENTER | VCENTER in MIDP's Graphics constants, while 20 elsewhere in this
        // method is TOP | LEFT.
        g.drawImage(this.titleMarkImage, panelX + 10 + 16, panelY + 8 + 21, 3);

        int titleHeight = this.titleNameImage.getHeight() / 6;
        // A 21 px band starting at panelY + 14 limits the title name image to that strip.
        g.setClip(0, panelY + 14, SCREEN_WIDTH, 21);

        g.drawImage(this.titleNameImage, panelX + 52, panelY + 14, 20);
        if (this.newHighScore)
        {
            // a new record blinks
            if (this.animTick % 6 / 4 == 0)
            {
                // animTick % 6 / 4 is 0 for ticks 0 to 3 and 1 for ticks 4 and 5, so the new
                // record shows for four ticks out of every six. Anchor 33 is BOTTOM | HCENTER.
                DrawTools.drawImageNumber(g, this.numberImages,
                                          this.highScores[this.screenId - MainCanvas.SCREEN_GUAN_YU],
                                          10, -1, 		null, 0, panelX + 114, panelY + 48, 33);
            }
        }
        else
        {
            DrawTools.drawImageNumber(g, this.numberImages,
                                      this.highScores[this.screenId - MainCanvas.SCREEN_GUAN_YU], 10,
                                      -1, 		null, 0, panelX + 114, panelY + 48, 33);
        }

        // Since every draw rewrites ready, while this table is on screen it is the paint thread
        // that decides whether keyPressed accepts keys.
        this.ready = true;
        for (int i = 0; i < 3; i++)
        {
            // rows slide in from the right, keys stay locked until all have arrived
            panelX = Math.max(33, SCREEN_WIDTH + this.slideOffset * i - this.animTick * this.slideSpeed);
            // Each row is 39 px below the last, so the rows sit at y 144, 183 and 222.
            panelY = 88 + 39 * i + 56;

            // A row counts as arrived only at the clamp value 33. With width 240, slideOffset 20
            // and slideSpeed 30, row 0 is at 240 - 30n at animTick n and arrives at n = 7. Row 2 is
            // at 280 - 30n and first reaches 33 at n = 9, so keys unlock from that tick.
            if (panelX > 33)
            {
                this.ready = false;
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(this.bottomHiscoreImage, panelX, panelY, 20);

            int numOffsetX = 10;
            int numOffsetY = 20;
            int numX = panelX + numOffsetX;
            int numY = panelY + numOffsetY;
            // rowOffsets splits hiscoreNumberImage into horizontal bands of 24, 21 and 17 px. The
            // image is shifted up by the band's start so that only band i shows in the clip. For
            // row 1, image rows 24 to 45 appear.
            int numHeight = this.rowOffsets[i + 1] - this.rowOffsets[i];
            g.setClip(numX, numY - numHeight, this.hiscoreNumberImage.getWidth(), numHeight);
            g.drawImage(this.hiscoreNumberImage, numX, numY - numHeight - this.rowOffsets[i], 20);

            int characterOffsetX = 45;
            int characterOffsetY = 1;
            int characterHeight = 25;
            int characterRectWidth = 26;
            int characterRectHeight = characterHeight;

            int heightAdjustment = 0;
            if (this.playerSlots[i] == 1)
            {
                // animTick % 4 / 2 runs 0, 0, 1, 1, so the figure in slot 1 bobs by one pixel
                // every two ticks.
                heightAdjustment = this.animTick % 4 / 2;
            }

            g.setClip(panelX + characterOffsetX, (panelY - characterOffsetY) - heightAdjustment,
                      characterRectWidth, characterRectHeight);
            // hiscoreCharImage holds 26 px wide frames side by side. Shifting it left by
            // playerSlots[i] * 26 puts that frame inside the clip; slot 2, for example, shifts it
            // 52 px.
            g.drawImage(this.hiscoreCharImage, (panelX + characterOffsetX)
                    - this.playerSlots[i] * characterRectWidth, (panelY - characterOffsetY)
                    - heightAdjustment, 20);

            int scoreOffsetX = 90;
            int scoreOffsetY = 6;
            int scoreX = panelX + scoreOffsetX;
            int scoreY = panelY + scoreOffsetY;

            // The score is drawn only for the five game screen ids. Each try sits inside the loop,
            // so an exception in one row is printed and the remaining rows are still drawn.
            if (this.screenId == MainCanvas.SCREEN_GUAN_YU)
            {
                try
                {
                    DrawTools.drawImageNumber(g, this.numberImages, this.scores[i], 10, 4,
                                              null, 0, scoreX, scoreY, 20);

                } catch (Exception ex)
                {
                    System.out.println("draw num() error " + ex);
                }
            }
            else if (this.screenId == MainCanvas.SCREEN_HUANG_ZHONG)
            {

                try
                {
                    DrawTools.drawImageNumber(g, this.numberImages, this.scores[i], 10, 4,
                                              null, 0, scoreX, scoreY, 20);
                } catch (Exception ex)
                {
                    System.out.println("draw num() error " + ex);
                }
            }
            else if (this.screenId == MainCanvas.SCREEN_MA_CHAO)
            {
                DrawTools.drawImageNumber(g, this.numberImages, this.scores[i], 10, 5, null,
                                          0, scoreX, scoreY, 20);
            }
            else if (this.screenId == MainCanvas.SCREEN_ZHANG_FEI)
            {

                try
                {
                    DrawTools.drawImageNumber(g, this.numberImages, this.scores[i], 10, 4,
                                              null, 0, scoreX, scoreY, 20);
                } catch (Exception ex)
                {
                    System.out.println("draw num() error " + ex);
                }
            }
            else if (this.screenId == MainCanvas.SCREEN_ZHAO_YUN)
            {
                DrawTools.drawImageNumber(g, this.numberImages, this.scores[i], 10, 5, null,
                                          0, scoreX, scoreY, 20);
            }
        }
    }

    /**
     * This is drawn while paintState is PHASE_PAUSED; keyPressed resumes on the star key.
     */
    private void drawPauseScreen(Graphics g)
    {
        int bgColor = 0x000000;
        int textColor = -1;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(bgColor);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The interrupt text goes a quarter of the way down and the star-key prompt at mid-height,
        // above and below each other on the black background.
        DrawTools.drawOutlinedString(g, menuFont,
                                     StringTable.lookup(this.interruptKey), bgColor, textColor,
                                     SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 2, Graphics.HCENTER
                | Graphics.TOP);
        DrawTools.drawOutlinedString(g, menuFont, StringTable.lookup(this.starKey),
                                     bgColor, textColor, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1,
                                     Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Anchored bottom-left with a 2 px margin, the side the left soft key is read on.
     */
    public void drawOkButton(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(this.okImage, 2, SCREEN_HEIGHT - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Anchored bottom-right with a 2 px margin, matching the right soft key.
     */
    public void drawBackButton(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(this.backImage, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 2, Graphics.RIGHT
                | Graphics.BOTTOM);
    }

    /**
     * Record ID 1 holds round as one int, ID 2 the five highScores ints, and ID 3 the fifteen
     * hitCounts ints row by row. An existing store is read back into those fields; an empty one
     * gets the current defaults written as three new records. Any exception ends the method and
     * leaves the fields as far as they had been read.
     */
    private void loadOrCreateRecords()
    {

        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(this.recordStoreName, true);
            if (store.getNumRecords() > 0)
            {
                ByteArrayInputStream byteInputStream = null;
                DataInputStream dataInputStream = null;
                byte[] retrievedData;
                // Walks every record ID handed out so far and ignores any beyond 3. A deleted ID
                // makes getRecord throw, and the outer catch then ends the load.
                for (int i = 1; i < store.getNextRecordID(); i++)
                {

                    retrievedData = store.getRecord(i);
                    byteInputStream = new ByteArrayInputStream(retrievedData, 0,
                            retrievedData.length);
                    dataInputStream = new DataInputStream(byteInputStream);

                    if (i == 1)
                    {
                        this.round = dataInputStream.readInt();
                    }
                    if (i == 2)
                    {
                        for (int ii = 0; ii < this.highScores.length; ii++)
                        {
                            this.highScores[ii] = dataInputStream.readInt();
                        }
                    }
                    if (i == 3)
                    {
                        for (int row = 0; row < this.hitCounts.length; row++)
                        {
                            for (int column = 0; column < this.hitCounts[row].length; column++)
                            {
                                this.hitCounts[row][column] = dataInputStream.readInt();
                            }
                        }
                    }
                }
            }
            else
            {
                // first start: create the three records with the defaults
                ByteArrayOutputStream byteOutputStream = null;
                DataOutputStream dataOutputStream = null;
                byte[] dataBuffer;
                // On an empty store addRecord hands out IDs 1, 2 and 3 in call order, so the write
                // order here must match the IDs the loader and the save methods use.
                for (int i = 1; i <= 3; i++)
                {
                    byteOutputStream = new ByteArrayOutputStream();
                    dataOutputStream = new DataOutputStream(byteOutputStream);
                    if (i == 1)
                    {
                        dataOutputStream.writeInt(this.round);
                    }
                    if (i == 2)
                    {
                        for (int ii = 0; ii < this.highScores.length; ii++)
                        {
                            dataOutputStream.writeInt(this.highScores[ii]);
                        }
                    }
                    if (i == 3)
                    {
                        for (int row = 0; row < this.hitCounts.length; row++)
                        {
                            for (int column = 0; column < this.hitCounts[row].length; column++)
                            {
                                dataOutputStream.writeInt(this.hitCounts[row][column]);
                            }
                        }
                    }
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    dataBuffer = byteOutputStream.toByteArray();
                    store.addRecord(dataBuffer, 0, dataBuffer.length);
                }
            }
        } catch (Exception ex)
        {
        } finally
        {
            // The store is closed on every path, including after an exception.
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                } catch (Exception ex)
                {
                }
            }
        }
    }


    /**
     * Overwrites record 1 with round as a single 4-byte int. setRecord needs that record to exist,
     * which loadOrCreateRecords ensures; any exception is dropped and the stored value stays as it
     * was.
     */
    public void saveRoundRecord()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(this.recordStoreName, true);
            ByteArrayOutputStream byteOutputStream = null;
            DataOutputStream dataOutputStream = null;
            byte[] dataBuffer;
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);

            dataOutputStream.writeInt(this.round);

            dataOutputStream.flush();
            dataOutputStream.close();
            dataBuffer = byteOutputStream.toByteArray();
            store.setRecord(1, dataBuffer, 0, dataBuffer.length);
        } catch (Exception ex)
        {
        } finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                } catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Overwrites record 2 with the five high scores, 20 bytes in index order, matching the order
     * loadOrCreateRecords reads them.
     */
    public void saveHighScores()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(this.recordStoreName, true);
            ByteArrayOutputStream byteOutputStream = null;
            DataOutputStream dataOutputStream = null;
            byte[] dataBuffer;
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);

            for (int i = 0; i < this.highScores.length; i++)
            {
                dataOutputStream.writeInt(this.highScores[i]);
            }

            dataOutputStream.flush();
            dataOutputStream.close();
            dataBuffer = byteOutputStream.toByteArray();
            store.setRecord(2, dataBuffer, 0, dataBuffer.length);
        } catch (Exception ex)
        {
        } finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                } catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Overwrites record 3 with the 5 by 3 hitCounts, 60 bytes row by row, in the same order
     * loadOrCreateRecords reads them.
     */
    public void saveHitCounts()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(this.recordStoreName, true);
            ByteArrayOutputStream byteOutputStream = null;
            DataOutputStream dataOutputStream = null;
            byte[] dataBuffer;
            byteOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteOutputStream);

            for (int row = 0; row < this.hitCounts.length; row++)
            {
                for (int column = 0; column < this.hitCounts[row].length; column++)
                {
                    dataOutputStream.writeInt(this.hitCounts[row][column]);
                }
            }

            dataOutputStream.flush();
            dataOutputStream.close();
            dataBuffer = byteOutputStream.toByteArray();
            store.setRecord(3, dataBuffer, 0, dataBuffer.length);
        } catch (Exception ex)
        {
        } finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                } catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Loads only images that are still null, so calling it again reloads just the ones that were
     * released. An exception skips every image after the failing one, and those stay null.
     */
    public void loadLogoImages()
    {
        try
        {
            if (this.logoImage == null)
            {
                this.logoImage = Image.createImage("/logo.png");
            }
            if (this.dialogImage == null)
            {
                this.dialogImage = Image.createImage("/dialog.png");
            }
            if (this.okImage == null)
            {
                this.okImage = Image.createImage("/ok.png");
            }
            if (this.backImage == null)
            {
                this.backImage = Image.createImage("/back.png");
            }
        } catch (Exception ex)
        {
            System.out.println("loadLogoRes():" + ex);
        }
    }

    /**
     * Releases only the logo, because the dialog, ok and back images are still used by the menu,
     * dialog and button helpers.
     */
    public void releaseLogoImages()
    {
        this.logoImage = null;
    }

    /**
     * The title mark and name depend on screenId, so they are always cleared and reloaded for the
     * current game, while the shared table images are kept once loaded. ZHAO_YUN reuses the
     * MA_CHAO mark image, and any other screenId leaves both title images null.
     */
    public void loadHiscoreImages()
    {
        if (this.titleMarkImage != null)
        {
            this.titleMarkImage = null;
        }
        if (this.titleNameImage != null)
        {
            this.titleNameImage = null;
        }
        try
        {
            if (this.hiscoreBackground == null)
            {
                this.hiscoreBackground = Image.createImage("/hiscorebg.png");
            }
            if (this.hiscoreCharImage == null)
            {
                this.hiscoreCharImage = Image.createImage("/hiscorechar.png");
            }
            if (this.topHiscoreImage == null)
            {
                this.topHiscoreImage = Image.createImage("/tophiscore.png");
            }
            if (this.bottomHiscoreImage == null)
            {
                this.bottomHiscoreImage = Image.createImage("/bottomhiscore.png");
            }
            if (this.hiscoreNumberImage == null)
            {
                this.hiscoreNumberImage = Image.createImage("/hisnumber.png");
            }
            if (this.numberImages == null)
            {
                this.numberImages = Image.createImage("/mcnum.png");
            }

            if (this.screenId == MainCanvas.SCREEN_GUAN_YU)
            {
                if (this.titleMarkImage == null)
                {
                    this.titleMarkImage = Image.createImage("/gypic.png");
                }
                if (this.titleNameImage == null)
                {

                    this.titleNameImage = Image.createImage("/gyname.png");

                }
            }
            else if (this.screenId == MainCanvas.SCREEN_HUANG_ZHONG)
            {
                if (this.titleMarkImage == null)
                {

                    this.titleMarkImage = Image.createImage("/programmark.png");
                }
                if (this.titleNameImage == null)
                {

                    this.titleNameImage = Image.createImage("/programname.png");
                }
            }
            else if (this.screenId == MainCanvas.SCREEN_MA_CHAO)
            {
                if (this.titleMarkImage == null)
                {

                    this.titleMarkImage = Image.createImage("/mcprogrammark.png");
                }
                if (this.titleNameImage == null)
                {

                    this.titleNameImage = Image.createImage("/mcprogramname.png");
                }
            }
            else if (this.screenId == MainCanvas.SCREEN_ZHANG_FEI)
            {
                if (this.titleMarkImage == null)
                {

                    this.titleMarkImage = Image.createImage("/zfpic.png");
                }
                if (this.titleNameImage == null)
                {

                    this.titleNameImage = Image.createImage("/zfname.png");
                }
            }
            else if (this.screenId == MainCanvas.SCREEN_ZHAO_YUN)
            {
                if (this.titleMarkImage == null)
                {

                    this.titleMarkImage = Image.createImage("/mcprogrammark.png");
                }
                if (this.titleNameImage == null)
                {

                    this.titleNameImage = Image.createImage("/zyname.png");
                }
            }
        } catch (Exception ex)
        {
            System.out.println("loadHiscoreRes():" + ex);
        }
    }

    public void releaseHiscoreImages()
    {
        this.hiscoreBackground = null;
        this.topHiscoreImage = null;
        this.titleMarkImage = null;
        this.titleNameImage = null;
        this.bottomHiscoreImage = null;
        this.hiscoreNumberImage = null;
        this.numberImages = null;
    }

    /**
     * Clearing running lets the frame loop finish its current pass and exit.
     */
    public void quit()
    {

        running = false;
        this.midlet.quit();
    }

    /**
     * Called by the platform when the canvas is hidden. It stops the music and switches to the
     * pause screen, and soundOn is left as it was so the star key's playSound can resume.
     */
    protected void hideNotify()
    {
        if (this.soundOn)
        {
            this.stopSound();
        }
        this.paintState = MainCanvas.PHASE_PAUSED;
    }

    /**
     * Runs on the platform's event thread, not the frame thread. In the running state it records
     * at most one key per frame; in the paused state only the star key does anything.
     */
    protected void keyPressed(int keyCode)
    {
        switch (this.paintState)
        {
            case MainCanvas.PHASE_LOGO: {
                // Keys are ignored until ready is set, either by the logo phase at frame 15 or by
                // drawHiscore once all rows have arrived.
                if (!this.ready)
                {
                    return;
                }
                // only the first key of a frame is taken
                if (this.keyPressCount++ > 0)
                {
                    return;
                }
                // Folds the alternate soft-key codes -21 and -22 into -6 and -7, so every handler
                // compares only KEY_SOFT_LEFT and KEY_SOFT_RIGHT.
                int softLeftFolded = keyCode == KEY_SOFT_LEFT_RAW ? KEY_SOFT_LEFT
                        : keyCode;
                keyCode = softLeftFolded == KEY_SOFT_RIGHT_RAW ? KEY_SOFT_RIGHT
                        : softLeftFolded;
                // Every code used in this class fits in a byte, whether the character codes of
                // digits, star and pound or the small negative codes.
                this.lastKeyCode = (byte) keyCode;
                if ((keyCode == KEY_UP) || (keyCode == KEY_NUM2))
                {
                    this.UP = true;
                }
                else if ((keyCode == KEY_DOWN) || (keyCode == KEY_NUM8))
                {
                    this.DOWN = true;
                }
                else if ((keyCode == KEY_LEFT) || (keyCode == KEY_NUM4))
                {
                    this.LEFT = true;
                }
                else if ((keyCode == KEY_RIGHT) || (keyCode == KEY_NUM6))
                {
                    this.RIGHT = true;
                }
                else if ((keyCode == KEY_FIRE) || (keyCode == KEY_NUM5))
                {
                    this.selectPressed = true;
                }
                break;
            }
            case PHASE_PAUSED: {
                // Resuming plays the sound first; playSound itself checks soundOn, so a muted game
                // stays silent.
                if (keyCode == KEY_STAR)
                {
                    playSound();
                    this.paintState = PHASE_LOGO;

                }
                break;
            }
        }
    }

    /**
     * Clears every held-direction flag on any release, whatever key it was; lastKeyCode is left
     * alone.
     */
    protected void keyReleased(int keyCode)
    {
        this.UP = false;
        this.DOWN = false;
        this.LEFT = false;
        this.RIGHT = false;
        this.selectPressed = false;
    }

    /**
     * Called once per frame after handleKey. It clears the one-shot key and reopens keyPressed for
     * the next key, but leaves the held flags to keyReleased.
     */
    private void resetKeys()
    {
        this.lastKeyCode = 0;
        this.keyPressCount = 0;
    }

    protected void pointerPressed(int pressX, int pressY)
    {
    }

    protected void pointerReleased(int releaseX, int releaseY)
    {
    }


    /**
     * These byte constants have the same values as Canvas's own KEY_ constants and hide them
     * inside this class, so comparisons against the byte lastKeyCode need no cast.
     */
    static final byte KEY_POUND = '#';

    static final byte KEY_STAR = '*';

    static final byte KEY_NUM0 = '0';

    static final byte KEY_NUM1 = '1';

    static final byte KEY_NUM2 = '2';

    static final byte KEY_NUM3 = '3';

    static final byte KEY_NUM4 = '4';

    static final byte KEY_NUM5 = '5';

    static final byte KEY_NUM6 = '6';

    static final byte KEY_NUM7 = '7';

    static final byte KEY_NUM8 = '8';

    static final byte KEY_NUM9 = '9';

    /**
     * These are compared with the raw keyCode; keyPressed does not map keys through getGameAction.
     */
    static final byte KEY_UP = -1;

    static final byte KEY_DOWN = -2;

    static final byte KEY_LEFT = -3;

    static final byte KEY_RIGHT = -4;

    static final byte KEY_FIRE = -5;

    static final byte KEY_SOFT_LEFT = -6;

    static final byte KEY_SOFT_RIGHT = -7;

    /**
     * These alternate soft-key codes are folded into KEY_SOFT_LEFT and KEY_SOFT_RIGHT by
     * keyPressed.
     */
    static final byte KEY_SOFT_LEFT_RAW = -21;

    static final byte KEY_SOFT_RIGHT_RAW = -22;

    static final byte MODE_0 = 0;

    static final byte MODE_1 = 1;

    static final byte MODE_2 = 2;

    static final byte MODE_3 = 3;

    static final byte MODE_4 = 4;

    static final byte MODE_5 = 5;

    static final byte MODE_6 = 6;

    static final byte MODE_7 = 7;


    /**
     * These serve both phase (logo, then sound options) and paintState, where PHASE_LOGO means
     * running and PHASE_PAUSED the pause screen.
     */
    static final byte PHASE_LOGO = 0;

    static final byte PHASE_OPTIONS = 1;

    static final byte PHASE_PAUSED = 2;

    /**
     * Screen id 0 is this canvas. Ids 3 to 7 minus SCREEN_GUAN_YU index highScores and
     * helpKeys.
     */
    static final byte SCREEN_STORY = 1;

    static final byte SCREEN_MENU = 2;

    static final byte SCREEN_GUAN_YU = 3;

    static final byte SCREEN_HUANG_ZHONG = 4;

    static final byte SCREEN_MA_CHAO = 5;

    static final byte SCREEN_ZHANG_FEI = 6;

    static final byte SCREEN_ZHAO_YUN = 7;

    GameMIDlet midlet;
    /**
     * Assigned once in the static initializer and shared by every text helper in this class.
     */
    static final Font menuFont;

    /**
     * 60 ms per frame is a target of about 16.7 frames per second.
     */
    final long frameInterval ;
    private long lastFrameTime ;
    private long frameStartTime ;
    private long sleepTime ;
    SoundPlayer sound;
    /**
     * Both start at -1 and are passed unchanged to the player by playSound.
     */
    byte soundId;
    byte soundRepeat;
    /**
     * Written by the constructor and the frame thread, and read by paint on the event thread.
     */
    private Screen currentScreen = null;
    /**
     * Selects the active screen through resolveScreen. Values 3 to 7 also index highScores and
     * helpKeys and choose the high-score title images.
     */
    byte screenId ;
    /**
     * Set by key handling and cleared by whichever checkScreenChange acts on it, so that one
     * request causes one switch.
     */
    boolean screenChangePending ;
    private FaceDialogScreen storyScreen ;


    private MenuScreen menuScreen;

    private GameScene guanYuGame;

    private StageScene huangZhongGame ;

    private MachaoScene maChaoGame ;

    private StageScreen zhangFeiGame ;

    private BallGame zhaoYunGame ;

    /**
     * PHASE_LOGO means running and PHASE_PAUSED shows the pause screen. hideNotify and the star
     * key switch between the two.
     */
    byte paintState;

    /**
     * The canvas's own progress as screen 0: the logo first, then the sound options.
     */
    private byte phase  ;




    final private byte startPhase ;
    final private byte bootStep ;
    byte nextScreenCode ;
    /**
     * A value of 0 means no key this frame, and resetKeys restores it after each handleKey.
     */
    byte lastKeyCode ;
    /**
     * UP, DOWN, LEFT, RIGHT and selectPressed stay true from press to the next release of any key.
     */
    boolean UP ;
    boolean DOWN ;
    boolean LEFT ;
    boolean RIGHT ;
    boolean selectPressed ;
    boolean ready;
    boolean soundOn;

    private boolean running ;
    /**
     * Counts presses since the last resetKeys, and only the first one is recorded.
     */
    private byte keyPressCount;
    private Image logoImage;
    private Image hiscoreBackground;
    private Image hiscoreCharImage;
    private Image topHiscoreImage;
    private Image titleMarkImage;
    private Image titleNameImage ;
    private Image bottomHiscoreImage;
    private Image hiscoreNumberImage;
    private Image numberImages;
    private Image dialogImage;
    private Image okImage;
    private Image backImage;

    /**
     * Counts logo frames; it also drives the blink in drawIntro, and handleKey jumps it to 30 to
     * skip ahead.
     */
    private int frameCount ;
    /**
     * drawHiscore reads it for blinking, bobbing and sliding; nothing in this class advances it.
     */
    public int animTick ;

    /**
     * This and the following string keys are passed to StringTable.lookup rather than drawn
     * directly.
     */
    private final String soundKey  = "sound";

    private final String okKey  = "ok";

    private final String backKey  = "back";

    private final String interruptKey  = "interrupt";

    private final String starKey = "star";
    /**
     * Indexed by screenId minus SCREEN_GUAN_YU, one entry per game screen.
     */
    final String[] helpKeys = { "GUAN_HELP", "HUANG_HELP", "MA_HELP",
            "ZHANG_HELP", "ZHAO_HELP" };

    final String introKey = "GAME_INTRO";


    /**
     * The same store name is used by the loader and all three save methods.
     */
    private String recordStoreName  = "rmsName";
    /**
     * Persisted as record 1, and used by recordScore as the hitCounts row, so it must stay between
     * 0 and 4.
     */
    int round	   = 0;
    /**
     * Controls whether recordScore writes a result and whether the quit item returns to the story
     * dialog or to character select.
     */
    boolean playing	   = false;

    boolean showCursor	   =  true;



    int inputX, inputY;
    Random random = null;

    byte pendingCode  = 0;
    /**
     * Static so loading code can update it without a canvas reference; drawLoadingBar treats 17 as
     * complete.
     */
    public static int loadProgress = 0;

    /**
     * An index into MENU_ITEMS, kept between 0 and 4 by the wraparound in processMenuInput.
     */
    int selectedMenuItem ;
    static final byte ITEM_CONTINUE = 0;

    static final byte ITEM_HELP = 1;

    static final byte ITEM_SOUND = 2;

    static final byte ITEM_QUIT = 3;

    static final byte ITEM_MAIN_MENU = 4;

    /**
     * Lists the item ids in index order, so an item's id equals its position.
     */
    static final byte[] MENU_ITEMS =

            new byte[] { ITEM_CONTINUE, ITEM_HELP, ITEM_SOUND, ITEM_QUIT,
                    ITEM_MAIN_MENU };
    /**
     * Entries 0 to 4 label the menu items, and entry 5 replaces the sound item's label while sound
     * is off.
     */
    private final String[] menuLabels;
    /**
     * The extra distance each later row starts beyond the right edge. Row i begins at SCREEN_WIDTH
     * + slideOffset * i.
     */
    private final int slideOffset;
    /**
     * Pixels each high-score row moves left per animTick until it stops at x 33.
     */
    private final int slideSpeed;
    /**
     * Band boundaries inside hiscoreNumberImage. Row i uses the band from rowOffsets[i] to
     * rowOffsets[i + 1].
     */
    private final short[] rowOffsets;
    public boolean newHighScore;
    /**
     * One record per game screen, indexed by screenId minus SCREEN_GUAN_YU. Persisted as record 2
     * and seeded from these defaults on first start.
     */
    public int[] highScores;
    /**
     * Three results, one per high-score row, but only scores[0] is checked against the record.
     */
    public int[] scores;


    /**
     * Maps a place or table row to a player column from 0 to 2. The same value also picks the
     * character frame in drawHiscore.
     */
    public int[] playerSlots ;
    /**
     * Points indexed by round, then player column, with five rounds of three columns. Persisted as
     * record 3.
     */
    public int[][] hitCounts;
    /**
     * Per-column sums over rounds 0 to round, rebuilt by recordScore for the column it updates.
     */
    public int[] columnTotals ;
    /**
     * Starts at -1 and is set by recordScore to the first column with the highest positive total.
     */
    public int bestColumn;

    static {
        menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    /**
     * The order matters. Fields and screen size are set first, then records and images are loaded,
     * and the frame thread is started last so that run sees a fully prepared canvas with
     * currentScreen already set.
     */
    public MainCanvas(GameMIDlet midlet)
    {


        this.frameInterval = 60L;
        this.lastFrameTime = 0L;
        this.frameStartTime = 0L;
        this.sleepTime = 0L;
        this.sound = null;
        this.soundId = -1;
        this.soundRepeat = -1;
        this.currentScreen = null;
        this.screenId = 0;
        this.screenChangePending = false;
        this.storyScreen = null;
        this.menuScreen = null;
        this.guanYuGame = null;
        this.huangZhongGame = null;
        this.maChaoGame = null;
        this.zhangFeiGame = null;
        this.zhaoYunGame = null;
        this.paintState = 0;
        this.phase = 0;
        this.startPhase = 0;
        this.bootStep = 1;
        this.nextScreenCode = 1;
        this.lastKeyCode = 0;
        this.UP = false;
        this.DOWN = false;
        this.LEFT = false;
        this.RIGHT = false;
        this.selectPressed = false;
        this.ready = false;
        this.soundOn = true;
        this.running = false;
        this.keyPressCount = 0;
        this.logoImage = null;
        this.hiscoreBackground = null;
        this.hiscoreCharImage = null;
        this.topHiscoreImage = null;
        this.titleMarkImage = null;
        this.titleNameImage = null;
        this.bottomHiscoreImage = null;
        this.hiscoreNumberImage = null;
        this.numberImages = null;
        this.dialogImage = null;
        this.okImage = null;
        this.backImage = null;
        this.frameCount = 0;
        this.animTick = 0;

        this.recordStoreName = "rmsName";
        this.round = 0;
        this.playing = false;
        this.showCursor = true;
        this.random = null;
        this.pendingCode = 0;
        this.selectedMenuItem = 0;
        this.menuLabels = new String[] {"continue", "gamehelp", "soundon", "quitgame","mainmenu", "soundoff" };
        // taken before the screen size is set below
        this.slideOffset = MainCanvas.SCREEN_WIDTH + 20;
        this.slideSpeed = 30;
        this.rowOffsets = new short[] { 0, 24, 45, 62, 75 };
        this.newHighScore = false;
        this.highScores = new int[] { 2000, 2500, 25000, 1500, 1800 };
        this.scores = new int[3];
        this.playerSlots = new int[3];
        this.hitCounts = new int[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
                { 0, 0, 0 }, { 0, 0, 0 } };
        this.columnTotals = new int[] { 0, 0, 0 };
        this.bestColumn = -1;


        // The layout size is fixed at 240 by 320 instead of being read from the canvas.
        MainCanvas.SCREEN_WIDTH = 240;
        MainCanvas.SCREEN_HEIGHT = 320;

        this.midlet = midlet;
        this.setFullScreenMode(true);

        // This must run after the field defaults above, because on first start those defaults are
        // what gets written to the store.
        loadOrCreateRecords();

        loadLogoImages();

        DrawTools.initResources();
        // Starting with the canvas itself means the first frames show the logo phase.
        this.currentScreen = this;
        this.running = true;
        this.random = new Random();
        this.sound = new SoundPlayer();

        // The frame thread starts only after running has been set to true; otherwise run would
        // exit at once.
        new Thread(this).start();


    }
}
