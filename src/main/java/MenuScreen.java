/*
 * Runs the game's screens outside play: a loading pass, a scrolling stage whose sign shows the
 * current menu option, story dialog with speaker portraits, a character picker, paged text
 * screens, a title card and a round score table. One byte field, state, selects which draw method
 * draw() calls and which branch step() and handleKey() run. step() advances the tick and loading
 * counters, handleKey() acts on game.lastKeyCode, and draw() renders the current state. Text
 * layout, typing and paging are held in DrawTools: handlers call startLayout and set the text
 * before they switch state, and the draw methods render it. Entering play is only flagged here
 * through game.screenChangePending and is carried out by checkScreenChange().
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements Screen {
    /**
     * Canvas given to the constructor. The handlers read and write its key code, sound flags,
     * round, score tables and screen-change flag.
     */
    private MainCanvas game = null;
    private final int screenWidth = MainCanvas.SCREEN_WIDTH;
    private final int screenHeight = MainCanvas.SCREEN_HEIGHT;
    // 菜单在屏幕上的宽
    private int viewWidth;
    // 菜单在屏幕上的高
    private int viewHeight;
    /**
     * Frame counter. step() raises it by one each call and load step 10 sets it back to 0.
     * Animations divide it, for example tick >> 2 changes once every four ticks, to pace blinking
     * and frame strips.
     */
    private int tick = 0;

    /** 滚动时的基础步长 */
    private static final int baseScrollStep= 24;

    /** 载入状态 */
    private final byte stateLoading = 0;

    /** 主菜单状态 */
    private final byte stateMainMenu = 1;
    
    /** 剧情对话状态 */
    private final byte stateDialog = 2;
    
    /** 角色选择状态 */
    private final byte stateCharSelect = 3;
    
    private final byte fourByte = 4;

    /** 排行榜画面 */
    private final byte stateRanking= 5;

    /** 游戏介绍画面 */
    private final byte stateIntro= 6;

    /** 关于画面 */
    private final byte stateAbout= 7;

    private final byte eightByte= 8;

    /**
     * Handled only in handleKey(): back returns to the dialog state with the cursor at 0.
     */
    private final byte nineByte= 9;

    /** 标题画面 */
    private final byte stateTitle= 10;

    /** 队伍成绩画面 */
    private final byte stateTeamScore= 11;

    /** 菜单状态！！ */
	private byte state= 0;
    /** 主页菜单里面的一个选项！！ */
	private byte option= 0;
    
    /** 为真时使用三项的选项表 */
    private boolean altMenu= false;
    /**
     * Set when the last page of a level 0..4 dialog is confirmed. The dialog then shows the chosen
     * character's help page, and the next confirm or down key sets game.screenChangePending.
     */
    private boolean charPicked= false;
    /**
     * Set after the final dialog. It switches drawMenu to the team-over display and handleKey() to
     * the countdown wait.
     */
    private boolean teamConfirmed= false;
    /**
     * Is -1 when idle and is set to 18 when the team result appears. step() lowers it while it is
     * 0 or more, so it reaches -1 after 19 steps, and only then does a key leave the dialog.
     * drawMenu also uses 18 - countdown to slide the result image down.
     */
    private int countdown= -1;
    
    // 主菜单选项
    
    private final byte optStory= 0;
    private final byte optFreePlay= 1;
    private final byte optSound= 2;
    private final byte optRanking= 4;
    private final byte optIntro= 5;
    private final byte optAbout= 6;
    private final byte optQuit= 7;

    /**
     * Option ids in the order the sign cycles through them. optionIndex indexes this array, and a
     * finished right or left scroll moves to the next or previous entry with wraparound. Entry 2
     * is optSound, which drawStage draws according to game.soundOn.
     */
    private final byte[] optionOrder;
    {
    	optionOrder= new byte[] {optStory,optFreePlay,optSound,optIntro,optAbout,optQuit};
    }
    private byte optionIndex= 0; 
    
    
	private final byte opt7= 7;
	private final byte opt8= 8;
	private final byte opt9= 9;
    /**
     * Only one of altOptions and defaultOptions is used at a time. Load step 10 copies it into
     * activeOptions, chosen by altMenu, and starting the story or free play takes option from its
     * entry 0, which is 8 for defaultOptions and 7 for altOptions.
     */
    private final byte[] altOptions;
    {
    	altOptions= new byte[] {opt7,opt8,opt9};
    }
    private final byte[] defaultOptions;
    {
    	defaultOptions= new byte[] {opt8,opt9};
    }
    private byte[] activeOptions= null;

    /**
     * Index into activeOptions. It is set to 0 before each read.
     */
    private byte optionCursor= 0;
    private byte pendingIndex= -1;
    /**
     * Story round. It is copied from game.round when loading ends and written back after the score
     * screen. Levels 0..4 choose a character through charOrder. Levels 5 and 6 follow level 4,
     * chosen by game.bestColumn. All seven values index speakerPortraits and complete the
     * MENU_DIALOG_ text key.
     */
    private byte menuLevel= 0;
    /**
     * Last value from findSpeaker(). speakerTurn counts how often it changed. Both start at -1 and
     * go back to -1 when a story starts, so the first recognised heading makes speakerTurn 0.
     */
    private int lastSpeaker= -1;
    private int speakerTurn= -1;
    private int speakerX= 0;
    private int speakerY= 0;

    /**
     * One row per menuLevel 0..6, made of (portrait, pose) pairs for drawPortrait. The n-th
     * speaker change in a dialog uses pair n. Row 2 is an example: the first speaker draws
     * portrait 0 with pose 2, the second draws portrait 3 with pose 0 (its 49-pixel part), and the
     * third draws portrait 0 with pose 1.
     */
    private int[][] speakerPortraits= {
    		{0, 2, 1, 0},
    		{0, 2, 2, 1},
    		{0, 2, 3, 0, 0, 1},
    		{0, 2, 3, 1, 0, 1},
    		{0, 2, 4, 0},
    		{0, 2, 1, 0, 2, 1, 3, 0, 3, 1, 4, 0, 0, 2},
    		{0, 1, 1, 2, 2, 0, 3, 0, 3, 1, 4, 1, 0, 0}
    };

    private int originX= 0;

    /**
     * Gap above the header image and below the message frame on the dialog screen. labelInsetX and
     * labelInsetY pad the text inside that frame.
     */
    private int menuPadding= 32;
    private final int labelInsetX= 14;
    private final int labelInsetY= 14;
    
    /**
     * Position of the header image on the character-select screen. The dialog screen uses originX
     * and menuPadding for this instead.
     */
    private int dialogX= 0;
    private int dialogY= 16;
    /**
     * Read from MainCanvas.menuFont at construction, so that font has to exist before a MenuScreen
     * is created.
     */
    private int lineHeight= MainCanvas.menuFont.getHeight();

    private byte currentChar= 0;
	private byte charIndex= 0;
    /**
     * Character ids. They must stay the values 3..7 with the smallest at index 0, because
     * currentChar - charIds[0] indexes portraitPositions, gameTitles and game.helpKeys.
     */
    private byte[] charIds={3, 4, 7, 5, 6};
    /**
     * Title strings indexed by currentChar - charIds[0]. drawCharSelect draws one centred above
     * the help text.
     */
    private String[] gameTitles= {
    		"\u5feb\u5200\u65a9\u4e71\u9ebb",
    		"\u98de\u9a91\u5c04\u7389\u76cf",
    		"\u5355\u81c2\u6311\u98de\u5175",
    		"\u8d64\u818a\u629b\u91d1\u9f0e",
    		"\u767e\u9e1f\u671d\u51e4\u67aa",
    };

	/**
	 * Character id chosen for each story level 0..4. For example, level 1 gives id 6, which is
	 * index 3 in portraitPositions and gameTitles.
	 */
	private final byte[] charOrder= {3, 6, 7, 5, 4};

    /**
     * Offset of the 53x56 animated portrait frame inside the header image, indexed by character id
     * minus 3. drawMenu adds originX and menuPadding to it, while drawCharSelect uses it as it
     * stands.
     */
    final int[][] portraitPositions= {
    		{20,85},
    		{17,0},
    		{183,75},
    		{110,32},
    		{163,3}
    };
    
    /**
     * scrollOffset is the stage's horizontal scroll. scrollTarget is the value that scrollStep
     * moves it toward.
     */
    int scrollOffset= 0;
    int scrollTarget= 0;
    int stepSize= 8;
    /**
     * Base x of each stage element before the parallax shift. drawStage moves an entry by a fixed
     * span when the element leaves the screen, and initTables restores the starting values.
     */
    int[] cloudX= new int[3];
    int[] treeX= new int[2];
    int[] houseX= new int[2];
    int[] flagX= new int[2];
    int[] poleX= new int[2];
    int[] bushX= new int[3];
    int[] signX= new int[2];

    /**
     * scrollOffset at the point where the current scroll began. scrollStep measures progress as
     * scrollOffset - scrollAnchor and moves the anchor forward when a scroll ends.
     */
    int scrollAnchor= 0;

    // [0]: 0=静止, 1=滚动中; [1]: 1=向右, 2=向左
    int[] scrollState= new int[2];

    /**
     * Puts every stage element back at its starting x and marks the stage idle. Load step 10 calls
     * it, so each loading pass restarts the stage layout.
     */
    void initTables() {
        cloudX[0]= -20;
        cloudX[1]= 76;
        cloudX[2]= 150;
        treeX[0]= 50;
        treeX[1]= 130;
        houseX[0]= 6;
        houseX[1]= 72;
        flagX[0]= 38;
        flagX[1]= 118;
        bushX[0]= -40;
        bushX[1]= 76;
        bushX[2]= 140;
        poleX[0]= 0;
        poleX[1]= 60;
        signX[0]= 51;
        signX[1]= 291;
        scrollAnchor= 0;
        // Clears both scrollState entries. With entry 0 at 0, handleKey() accepts menu keys again.
        for (int i= 1;i >= 0;i--) {
            scrollState[i]= 0;
        }
    }
    /**
     * Holds /cover0.png to /cover5.png. 0 is the title background and 1 the sign board. 2 has two
     * 21-pixel arrow frames and 3 a strip of 18-pixel option labels. 4 is the header above the
     * message frame and 5 a strip of 53-pixel portrait frames.
     */
    Image[] coverImages= new Image[6];

    Image hillImage= null;
    Image groundImage= null;
    Image bushImageA= null;
    Image bushImageB= null;
    Image flagImage= null;
    Image flagImageAlt= null;
    Image flagLineImage= null;
    Image chillImage= null;
    Image houseImage= null;
    Image houseImageAlt= null;
    Image treeImage= null;
    Image treeImageAlt= null;
    Image wallImage= null;
    Image cloudImage= null;
    Image cloudImageAlt= null;
    /**
     * These two are static, so every MenuScreen shares them, and releaseImages() clears them for
     * all instances.
     */
    static Image msgFrameImage= null;
    static Image backImage= null;
    Image arrowImage= null;
    Image guanPortrait= null;
    Image maPortrait= null;
    Image huangPortrait= null;
    Image zhangPortrait= null;
    Image liuPortrait= null;
    Image teamScoreImage= null;
    Image teamScoreFullImage= null;
    Image numberImage= null;
    Image teamOverImage= null;
    
    Font labelFont= null;
    int textColor= 6826064;

    /**
     * Stores the canvas, sizes the view to the full screen, picks the small plain system font for
     * labels, and starts the selection on charIds[0], which is id 3.
     */
    public MenuScreen(MainCanvas canvas) {
        game = canvas;
        viewWidth = MainCanvas.SCREEN_WIDTH;
        viewHeight = MainCanvas.SCREEN_HEIGHT;
        labelFont= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        currentChar= charIds[charIndex];
    }

    /**
     * Runs the pending screen switch that handleKey() flags. It clears the flag first so the
     * switch happens only once, then destroys screen 2 and creates the screen whose id is the
     * chosen character.
     */
    public void checkScreenChange() {
        if (game.screenChangePending) {
            game.screenChangePending= false;
            game.destroyScreen(2);
            game.createScreen(currentChar);
            game.screenId= currentChar;
        }
    }

    /**
     * Restarts the loading sequence. After this, the 10th step() loads images and the 18th leaves
     * loading for game.nextScreenCode.
     */
    public void restartLoading() {
        MainCanvas.loadProgress= 0;
        state= stateLoading;
    }

    /**
     * Runs once per tick (it advances tick) and drives the loading sequence and the dialog
     * countdown. Key handling is in handleKey().
     */
    public void step(int cmd, int key) {
        tick++;
        switch (state) {
            case stateLoading:
                // The pre-increment means the else branch sees the new value. Counting up from 0,
                // images load when the value becomes 10, and loading ends when it becomes 18.
                if (++MainCanvas.loadProgress > 17) {
                    // 到了loading消失的时候，才打开背景音乐
                    game.soundId= 1;
                    game.soundRepeat= -1;
                    game.playSound();
                    
                    // menuLevel has to be taken from game.round before the dialog text key below
                    // is built from it.
                    menuLevel= (byte) game.round;
                    // The next state comes from the canvas. Only the dialog and character-select
                    // states need a text layout made here, and the other states draw without one.
                    state= game.nextScreenCode;
                    if (game.nextScreenCode == stateDialog) {
                        // Text box of the dialog screen. x = 60 keeps the left side clear for the
                        // speaker portrait drawn at x = 2. The top sits labelInsetY below the
                        // header image and its 2-pixel gap.
                        DrawTools.startLayout(60, menuPadding+coverImages[4].getHeight()+2+labelInsetY
                        		, screenWidth-labelInsetY-60, screenHeight-2*menuPadding-coverImages[4].getHeight()-2-2*labelInsetY, 255, 0, 0);
            			DrawTools.setWrappedText(StringTable.lookup("MENU_DIALOG_"+menuLevel), false);
                    } else if (game.nextScreenCode == stateCharSelect) {
                        DrawTools.startLayout(labelInsetX, dialogY+coverImages[4].getHeight()+8+lineHeight
                        		, screenWidth-2*labelInsetX, screenHeight-2*dialogY-coverImages[4].getHeight()-5-lineHeight-labelInsetY, 255, 0, textColor);
                        // Help text for the selected character. currentChar - 3 gives an index
                        // from 0 to 4 into game.helpKeys.
                        DrawTools.setText(StringTable.lookup(game.helpKeys[currentChar-charIds[0]]));
                    }
                } else if (MainCanvas.loadProgress == 10) {
                	// 载入图片资源
                	scrollOffset= 0;
                	stepSize= 8;
                    scrollTarget= 0;
                	tick= 0;
                	initTables();
                	loadImages();
                	// activeOptions is set only here. The confirm handlers in handleKey() index it, so
                	// they rely on a loading pass having run.
                	if (altMenu) {
                		activeOptions= altOptions;
                	} else {
                		activeOptions= defaultOptions;
                	}
                }
                break;
            case stateDialog:
            	// Counts down only after the team result is shown. Holding at -1 keeps it from
            	// going further negative.
            	if (countdown >= 0) {
            		countdown--;
            	}
            	break;
            default:
                break;
        }
    }
    
    /**
     * The stage scroll advances here, once per paint of the main menu, not in step.
     */
    public void draw(Graphics g, boolean reset) {
    	// Rendering only reads state. The main-menu branch also advances the stage scroll, so
    	// scroll speed follows the paint rate.
    	switch (state) {
			case stateLoading:
				MainCanvas.drawLoadingBar(g);
				break;
			case stateMainMenu:
				scrollStep(false);
	            drawStage(g);
				break;
			case stateDialog:
            	drawMenu(g);
				break;
			case stateCharSelect:
            	drawCharSelect(g);
				break;
			case stateRanking:
            	drawRanking(g);
				break;
			case stateIntro:
            	drawIntro(g);
				break;
			case stateAbout:
            	drawAbout(g);
            	break;
            case stateTitle:
            	drawTitle(g);
            	break;
            case stateTeamScore:
            	drawTeamScore(g);
            	break;
            default:
				break;
		}
    }

    // 键值: 52/-3 左, 54/-4 右, 53/-5 确认, 50/-1 上, 56/-2 下, -7 返回
    public void handleKey() {
    	switch (state) {
			case stateMainMenu:
	    		// Keys are ignored while a scroll runs, that is while scrollState[0] is 1, and
	    		// scrollStep clears it after one screen width. Left starts direction 2 and right
	    		// starts direction 1. Confirm acts on the option the sign now shows.
	    		if (scrollState[0] == 0 && (game.lastKeyCode == 52 || game.lastKeyCode == -3)) {
	    			scrollState[0]= 1;
	    			scrollState[1]= 2;
	    		} else if (scrollState[0] == 0 && (game.lastKeyCode == 54 || game.lastKeyCode == -4)) {
	    			scrollState[0]= 1;
	    			scrollState[1]= 1;
	    		} else if (scrollState[0] == 0 && (game.lastKeyCode == 53 || game.lastKeyCode == -5)) {
            		switch (option) {
    					case optStory:
    						charPicked= false;
    						teamConfirmed= false;
    						game.playing= true;
    		    			// After level 4 the story stands at 5 or 6, so a new story restarts at
    		    			// level 0, saves that round and clears the scores.
    		    			if (menuLevel >= 5) {
	    	    				menuLevel= 0;
	    	    				game.round= menuLevel;
	    	    				game.saveRoundRecord();
	    	    				game.resetScores();
    		    			}
	    					optionCursor= 0;
	    	    			lastSpeaker= -1;
	    	    			speakerTurn= -1;
	    	    			// option is reset here from activeOptions. It is set back from
	    	    			// optionOrder whenever a screen returns to the main menu.
	    	    			option= activeOptions[optionCursor];
		                    // The same box as the loading path but 3 pixels taller, filled with
		                    // the dialog text for the current level.
		                    DrawTools.startLayout(60, menuPadding+coverImages[4].getHeight()+2+labelInsetY
		                    		, screenWidth-labelInsetY-60, 3+screenHeight-2*menuPadding-coverImages[4].getHeight()-2-2*labelInsetY, 255, 0, 0);
		        			DrawTools.setWrappedText(StringTable.lookup("MENU_DIALOG_"+menuLevel), false);
		        			state= stateDialog;
    			    		break;
    					// Free play starts the picker on charIds[0] with game.playing false.
    					// Confirming in the picker flags a screen change just as the story does.
    					case optFreePlay:
    	    			    game.playing= false;
    		    			charIndex= 0;
					        currentChar= charIds[charIndex];
					        option= activeOptions[charIndex];
	                        state= stateCharSelect;
		                    DrawTools.startLayout(labelInsetX, dialogY+coverImages[4].getHeight()+8+lineHeight
		                    		, screenWidth-2*labelInsetX, screenHeight-2*dialogY-coverImages[4].getHeight()-5-lineHeight-labelInsetY, 255, 0, textColor);
	                        DrawTools.setText(StringTable.lookup(game.helpKeys[currentChar-charIds[0]]));
    				    	break;
    					case optSound:
    						// 切换声音开关
    						if (game.soundOn) {
    							game.soundOn= false;
    							game.stopSound();
    						} else {
    							game.soundOn= true;
    							game.playSound();
    						}
				    		break;
    					case optRanking:
    	    		    	state= stateRanking;
    						break;
    					case optIntro:
    		                DrawTools.startLayout(10, 5, viewWidth-20, viewHeight-10, 255, 1, textColor);
    		                DrawTools.setWrappedText(StringTable.lookup("GAME_INTRO"), true);
	    		    		state= stateIntro;
				    		break;
    					case optAbout:
    		                DrawTools.startLayout(10, 5, viewWidth-20, viewHeight-10, 255, 1, textColor);
    		                DrawTools.setWrappedText(StringTable.lookup("GAME_ABOUT"), true);
	    		    		state= stateAbout;
				    		break;
    					case optQuit:
    						// 退出
    	    				game.quit();
				    		break;
    					default:
    						break;
					}
	    		}
				break;
			case stateDialog:
            	// Once the team result is shown, any key is taken up here and the return skips the
            	// paging logic below. The key leaves for the menu only after countdown has run
            	// out. Earlier keys do nothing.
            	if (game.lastKeyCode != 0 && teamConfirmed) {
            		if (countdown < 0) {
            			option = optionOrder[optionIndex];
            			state= stateMainMenu;
            		}
            		return;
            	}
            	// Only confirm (53, -5) and down (56, -2) advance the dialog. Back (-7) returns to
            	// the menu and any other key is ignored.
            	if (game.lastKeyCode != 53 && game.lastKeyCode != -5
            			&& game.lastKeyCode != -2 && game.lastKeyCode != 56) {
            		if (game.lastKeyCode == -7) {
            			option = optionOrder[optionIndex];
            			state= stateMainMenu;
            		}
            		break;
            	}
        		// Advancing follows a fixed order. If the help page is already shown, the screen
        		// change is flagged. On a finished last page, the level's choice is made. On a
        		// finished earlier page, the next page opens. If typing is still running, it
        		// completes first.
        		if (charPicked) {
        			game.screenChangePending= true;
        		} else if (DrawTools.isAtLastPage() && DrawTools.isFinished()) {
        			if (menuLevel < 5) {
        				charPicked= true;
        	            // The level fixes the character. For example, menuLevel 2 gives
        	            // charOrder[2] = 7, so the help text is game.helpKeys[4].
        	            currentChar= charOrder[menuLevel];
        	            DrawTools.startLayout(labelInsetX, menuPadding+coverImages[4].getHeight()+2+labelInsetY
        	            		, screenWidth-2*labelInsetX, screenHeight-2*menuPadding-coverImages[4].getHeight()-2-2*labelInsetY+3, 255, 0, 0);
        			    DrawTools.setText(StringTable.lookup(game.helpKeys[currentChar-charIds[0]]));
        			} else {
        				// Levels 5 and 6 have no character to pick, so the result animation
        				// starts. A countdown of 18 drives both its slide and the wait before
        				// leaving.
        				teamConfirmed= true;
        				countdown= 18;
        			}
        		} else if (DrawTools.isFinished()) {
    				DrawTools.scrollBy(1);
				} else {
	    			DrawTools.jumpToEnd();
				}
	    		break;
			case stateCharSelect:
	    		// Left and right step through charIds with wraparound. For example, left from
	    		// index 0 goes to index 4, id 6, and right from 4 goes back to 0. Each move
	    		// rebuilds the help-text layout for the new character.
	    		if (game.lastKeyCode == 52 || game.lastKeyCode == -3) {
	    			charIndex--;
	    			if (charIndex < 0) {
	    				charIndex= (byte) (charIds.length - 1);
	    			}
	                currentChar= charIds[charIndex];
	                DrawTools.startLayout(labelInsetX, dialogY+coverImages[4].getHeight()+8+lineHeight
	                		, screenWidth-2*labelInsetX, screenHeight-2*dialogY-coverImages[4].getHeight()-5-lineHeight-labelInsetY, 255, 0, textColor);
	                DrawTools.setText(StringTable.lookup(game.helpKeys[currentChar-charIds[0]]));
	    		} else if (game.lastKeyCode == 54 || game.lastKeyCode == -4) {
	    			charIndex++;
	    			if (charIndex >= charIds.length) {
	    				charIndex= 0;
	    			}
	                currentChar= charIds[charIndex];
	                DrawTools.startLayout(labelInsetX, dialogY+coverImages[4].getHeight()+8+lineHeight
	                		, screenWidth-2*labelInsetX, screenHeight-2*dialogY-coverImages[4].getHeight()-5-lineHeight-labelInsetY, 255, 0, textColor);
	                DrawTools.setText(StringTable.lookup(game.helpKeys[currentChar-charIds[0]]));
	    		} else if (game.lastKeyCode == 53 || game.lastKeyCode == -5) {
	    			// Confirm only flags the switch. checkScreenChange() creates the screen for
	    			// currentChar.
	    			game.screenChangePending= true;
	    		} else if (game.lastKeyCode == -7) {
	    			option = optionOrder[optionIndex];
	    			state= stateMainMenu;
	    		}
	    		break;
			case stateRanking:
				if (game.lastKeyCode == -7) {
	    			option = optionOrder[optionIndex];
	    			state= stateMainMenu;
	    		}
				break;
			case stateIntro:
	    		// Up always scrolls back. Down stops at the last page, so the text cannot scroll
	    		// past its end.
	    		if (game.lastKeyCode == -1 || game.lastKeyCode == 50) {
	    			DrawTools.scrollBy(-1);
	    		} else if (game.lastKeyCode == -2 || game.lastKeyCode == 56) {
		    		if (!DrawTools.isAtLastPage()) {
		    			DrawTools.scrollBy(1);
		    		}
	    		} else if (game.lastKeyCode == -7) {
	    			option = optionOrder[optionIndex];
	    			state= stateMainMenu;
	    		}
	            break;
			case stateAbout:
	    		if (game.lastKeyCode == -1 || game.lastKeyCode == 50) {
	    			DrawTools.scrollBy(-1);
	    		} else if (game.lastKeyCode == -2 || game.lastKeyCode == 56) {
		    		if (!DrawTools.isAtLastPage()) {
		    			DrawTools.scrollBy(1);
		    		}
	    		} else if (game.lastKeyCode == -7) {
	    			option = optionOrder[optionIndex];
	    			state= stateMainMenu;
	    		}
	    		break;
			case nineByte:
        		if (game.lastKeyCode == -7) {
        			optionCursor= 0;
	    			option = optionOrder[optionCursor];
        			state= stateDialog;
        		}
				break;
			case stateTitle:
				// Any key, meaning any nonzero code, leaves the title card.
				if (game.lastKeyCode != 0) {
					state= stateMainMenu;
				}
            	break;
			case stateTeamScore:
	    		// Confirm moves to the next level and shows its dialog. From level 4, the next
	    		// level is 5 when game.bestColumn is 1 and 6 otherwise. Levels 0 to 3 go up by
	    		// one, so 3 becomes 4. The new round is saved before the text is set up.
	    		if (game.lastKeyCode == 53 || game.lastKeyCode == -5) {
    				if (menuLevel == 4) {
    					if (game.bestColumn == 1) {
    						menuLevel= 5;
    					} else {
    						menuLevel= 6;
    					}
    				} else {
	    				menuLevel= (byte) (menuLevel + 1);
    				}
    				game.round= menuLevel;
    				game.saveRoundRecord();

                    DrawTools.startLayout(60, menuPadding+coverImages[4].getHeight()+2+labelInsetY
                    		, screenWidth-labelInsetY-60, 3+screenHeight-2*menuPadding-coverImages[4].getHeight()-2-2*labelInsetY, 255, 0, 0);
        			DrawTools.setWrappedText(StringTable.lookup("MENU_DIALOG_"+menuLevel), false);
	    			state= stateDialog;
	    		}
				break;
			default:
				break;
		}
    }

    /**
     * Draws the story dialog: the header image, the animated portrait for levels 0..4, and the
     * message frame. Inside the frame it then shows one of three things: the help page, the
     * team-result animation, or typed dialog with the speaker portrait. The back icon goes on top.
     */
    private void drawMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(coverImages[4], originX, menuPadding, Graphics.LEFT|Graphics.TOP);
        
        if (menuLevel <= 4 && menuLevel >= 0) {
            // Converts the level's character id to an index from 0 to 4. For example, level 3
            // gives id 5 and index 2, so the frame sits at (110, 32) inside the header.
            int displayedChar = charOrder[menuLevel] - charIds[0];
            g.setClip(originX+portraitPositions[displayedChar][0], menuPadding+portraitPositions[displayedChar][1], 53, 56);
            // Clipping to 53x56 and shifting the strip left shows one frame at a time. The frame
            // is (tick >> 2) % 4, so tick 13 shows frame 3 with a shift of 159 pixels.
            g.drawImage(coverImages[5], originX+portraitPositions[displayedChar][0]-((tick >> 2) % 4)*53, menuPadding+portraitPositions[displayedChar][1], Graphics.LEFT|Graphics.TOP);
        }

        // The frame starts 2 pixels below the header and stops menuPadding above the bottom,
        // matching the box the text layouts use.
        DrawTools.drawNineSlice(g, msgFrameImage, originX, menuPadding+coverImages[4].getHeight()+2, screenWidth-2*originX, screenHeight-2*menuPadding-coverImages[4].getHeight()-2);

        if (charPicked) {
        	DrawTools.drawPage(g, false, null);
        } else if (teamConfirmed) {
        	int x= screenWidth>>1;
        	// The result image is anchored at its bottom edge and moves down 20 pixels per step.
        	// At countdown 18, 17 and 16 it sits at y 0, 20 and 40, until it is held at
        	// menuPadding plus half the combined height of the header and the image.
        	int y= (18-countdown)*20;
            if (y >= menuPadding+((coverImages[4].getHeight()+teamOverImage.getHeight())>>1)) {
            	y= menuPadding+((coverImages[4].getHeight()+teamOverImage.getHeight())>>1);
            }
        	g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(teamOverImage, x, y, Graphics.HCENTER|Graphics.BOTTOM);
            
            // Blinks the prompt: shown while tick % 6 is 0..2 and hidden for 3..5.
            if ((tick % 6)/3 == 0){
    			int dialogWidth= screenWidth;
    			int dialogHeight= MainCanvas.menuFont.getHeight() + 1;
    			x= dialogWidth>>1;
    			y= (coverImages[4].getHeight()+2+screenHeight-dialogHeight)>>1;
            	g.drawString(StringTable.lookup("anykey"), x, y, Graphics.HCENTER|Graphics.TOP);
        	}
        } else {
            DrawTools.drawTypewriter(g, false, null);
            // The next-page arrow shows only once typing has finished. It is on while tick % 6 is
            // 0..3 and off for 4..5.
            if (DrawTools.isFinished() && (tick % 6)/4 == 0) {
            	g.setClip(0, 0, screenWidth, screenHeight);
            	g.drawImage(arrowImage, screenWidth-labelInsetY, screenHeight-menuPadding-22, Graphics.LEFT|Graphics.BOTTOM);
            }
            
            // 说话人变化时，头像切换到下一行
            int speaker= findSpeaker();
            if (lastSpeaker != speaker) {
            	lastSpeaker= speaker;
            	speakerTurn++;
            	// length >> 1 is the number of pairs. Level 5's row of 14 values gives 7 pairs, so
            	// speakerTurn stops at 6.
            	if (speakerTurn >= speakerPortraits[menuLevel].length>>1) {
            		speakerTurn= (speakerPortraits[menuLevel].length>>1) - 1;
            	}
            }
            speakerX= 2;
            // The portrait is anchored at its bottom edge, 45 pixels below the top of the message
            // frame, but never lower than labelInsetY above the screen bottom.
            speakerY= menuPadding+coverImages[4].getHeight()+2+45;
            if (speakerY >= screenHeight - labelInsetY ) {
            	speakerY= screenHeight - labelInsetY ;
            }
        	// The number from findSpeaker() only marks a change of speaker. Which portrait and
        	// pose appear comes from the level's row at pair speakerTurn.
        	drawPortrait(g, speakerPortraits[menuLevel][2*speakerTurn], speakerPortraits[menuLevel][2*speakerTurn+1], speakerX, speakerY);
        }
        drawCorner(g);
    }
    
    /**
     * Draws the score table for rounds 0 to menuLevel. Each count shows as one glyph cut from the
     * 10-glyph number strip, with a multi-digit total under each column. From level 4 on, a marker
     * is added under the best column.
     */
    private void drawTeamScore(Graphics g) {
    	g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(teamScoreImage, 0, 0, Graphics.LEFT|Graphics.TOP);
        int drawX= 0;
        int drawY= 0;
        // numberImage is taken as ten equal glyphs side by side, so each glyph is one tenth of its
        // width.
        int unitWidth= numberImage.getWidth()/10;
        int unitHeight= numberImage.getHeight();
        for (int round= 0; round <= menuLevel; round++) {
	        for (int team = 0; team < game.hitCounts[round].length; team++) {
	        	// Glyphs are centred on a grid with columns 68 pixels apart from x 75 and rows 36
	        	// pixels apart from y 120. For example, team 1 in round 2 is centred at (143,
	        	// 192).
	        	drawX= 75+68*team-(unitWidth>>1);
	        	drawY= 120+round*36-(unitHeight>>1);
	        	g.setClip(drawX, drawY, unitWidth, unitHeight);
	        	// Shifting the strip left by count times the glyph width places the glyph for that
	        	// count in the clip.
	        	g.drawImage(numberImage, drawX-game.hitCounts[round][team]*unitWidth, drawY, Graphics.LEFT|Graphics.TOP);
	        }
        }
        for (int column = 0; column < game.columnTotals.length; column++) {
			// The column totals sit on one row at y 300, centred like the glyphs above them.
			DrawTools.drawImageNumber(g, numberImage, game.columnTotals[column], 10, -1, null, 0, 75+68*column, 300, 3);
		}
        if (menuLevel >= 4) {
        	g.drawImage(teamScoreFullImage, 75+68*game.bestColumn, screenHeight-2, Graphics.HCENTER|Graphics.BOTTOM);
    	}
    }
    
    /**
     * Draws portrait 0..4 with its bottom edge at y and its left edge at x. pose picks the
     * frame in the image's strip: 3 frames for portraits 0 and 1, 2 frames for 2 and 4. Any other
     * portrait value draws nothing.
     */
    private void drawPortrait(Graphics g, int portrait, int pose, int x, int y) {
        int drawWidth= 0;
        int drawHeight= 0;
        int drawX= 0;
        int drawY= 0;
    	if (portrait == 0) {
            drawWidth= liuPortrait.getWidth()/3;
            drawHeight= liuPortrait.getHeight();
            drawX= x;
            drawY= y-drawHeight;
            g.setClip(drawX, drawY, drawWidth, drawHeight);
            g.drawImage(liuPortrait, drawX-pose*drawWidth, drawY, Graphics.LEFT|Graphics.TOP);
    	} else if (portrait == 1) {
            drawWidth= guanPortrait.getWidth()/3;
            drawHeight= guanPortrait.getHeight();
            drawX= x;
            drawY= y-drawHeight;
            g.setClip(drawX, drawY, drawWidth, drawHeight);
            g.drawImage(guanPortrait, drawX-pose*drawWidth, drawY, Graphics.LEFT|Graphics.TOP);
    	} else if (portrait == 2) {
    		drawWidth= zhangPortrait.getWidth()/2;
            drawHeight= zhangPortrait.getHeight();
    		drawX= x;
            drawY= y-drawHeight;
            g.setClip(drawX, drawY, drawWidth, drawHeight);
            g.drawImage(zhangPortrait, drawX-pose*drawWidth, drawY, Graphics.LEFT|Graphics.TOP);
    	} else if (portrait == 3) {
    		// Portrait 3 is not split into equal frames. Pose 0 shows its first 49 pixels, and any
    		// other pose shows the 59 pixels that follow.
    		drawHeight= maPortrait.getHeight();
    		drawY= y-drawHeight;
    		if (pose == 0) {
    			drawX= x;
    			drawWidth= 49;
    			g.setClip(drawX, drawY, drawWidth, drawHeight);
                g.drawImage(maPortrait, drawX, drawY, Graphics.LEFT|Graphics.TOP);
    		} else {
    			drawX= x;
    			drawWidth= 59;
    			g.setClip(drawX, drawY, drawWidth, drawHeight);
                g.drawImage(maPortrait, drawX-49, drawY, Graphics.LEFT|Graphics.TOP);
    		}
    	} else if (portrait == 4) {
            drawWidth= huangPortrait.getWidth()/2;
            drawHeight= huangPortrait.getHeight();
            drawX= x;
            drawY= y-drawHeight;
            g.setClip(drawX, drawY, drawWidth, drawHeight);
            g.drawImage(huangPortrait, drawX-pose*drawWidth, drawY, Graphics.LEFT|Graphics.TOP);
    	}
    }

    /**
     * Title card: a full-screen image with an outlined caption at the bottom centre. The caption
     * is drawn only when (tick >> 2) % 3 is 0, which is 4 ticks out of every 12.
     */
    void drawTitle(Graphics g) {
    	g.setClip(0, 0, viewWidth, viewHeight);
    	g.drawImage(coverImages[0], 0, 0, Graphics.LEFT|Graphics.TOP);
        if ((tick >> 2) % 3 == 0) {
            DrawTools.drawOutlinedString(g, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), "[hi666\u6fc0\u6d3b\u5206\u4eab]", -1, 0, viewWidth >> 1, viewHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the main-menu stage back to front with parallax. Clouds move at 1/4 of scrollOffset,
     * the far hills at 1/3, the mid bushes and one tree at 3/4, and the flags, houses and poles at
     * 2/3. The ground, the second tree, the signs and the front bushes move at full speed. The
     * method also writes new base positions when elements leave the screen.
     */
    void drawStage(Graphics g) {
    	int x= 0;
    	int y= 0;
    	int w= 0;
    	int h= 0;
    	int index= 0;
    	// bg
    	g.setColor(0x0030C8F9);
        g.setClip(0, 0, viewWidth, viewHeight);
    	g.fillRect(0, 0, viewWidth, 150);

    	// cloud
    	w= 52;
    	h= 26;
    	y= 25;
        // Shows the wrap rule every single element uses. Unless the scroll runs left, an element
        // past the left edge moves its base 1.5 view widths to the right. With cloudX[0] = -20 and
        // width 52, that happens once scrollOffset reaches 132, since x = -20 - 33 = -53 < -52.
        x= (cloudX[0]-(scrollOffset>>2));
    	// scrollState[1] is 0 when the stage is idle. That counts as "not 2", so the right-moving
    	// rule applies between scrolls too.
    	if (scrollState[1] != 2) {
    		cloudX[0]= (x < -w ? cloudX[0]+(viewWidth+(viewWidth>>1)) : cloudX[0]);
    	} else {
    		cloudX[0]= (x > viewWidth+w ? cloudX[0]-(viewWidth+(viewWidth>>1)) : cloudX[0]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(cloudImage, x, y, Graphics.LEFT|Graphics.TOP);
        }
    	w= 39;
    	h= 20;
    	y= 55;
        x= (cloudX[1]-(scrollOffset>>2));
    	if (scrollState[1] != 2) {
    		cloudX[1]= (x < -w ? cloudX[1]+(viewWidth+(viewWidth>>1)) : cloudX[1]);
    	} else {
    		cloudX[1]= (x > viewWidth+w ? cloudX[1]-(viewWidth+(viewWidth>>1)) : cloudX[1]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(cloudImageAlt, x, y, Graphics.LEFT|Graphics.TOP);
        }
    	w= 52;
    	h= 26;
    	y= 25;
        x= (cloudX[2]-(scrollOffset>>2));
    	if (scrollState[1] != 2) {
    		cloudX[2]= (x < -w ? cloudX[2]+(viewWidth+(viewWidth>>1)) : cloudX[2]);
    	} else {
    		cloudX[2]= (x > viewWidth+w ? cloudX[2]-(viewWidth+(viewWidth>>1)) : cloudX[2]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(cloudImage, x, y, Graphics.LEFT|Graphics.TOP);
        }

    	// ground
    	w= 72;
    	h= 202;
    	index= 0;
    	y= viewHeight-h;
        // Tiled layer. The start x is minus the offset modulo the tile width. When the offset is
        // negative the remainder is negative and x starts at 0 or more, and the extra copy at x -
        // w fills the gap on the left.
        for (x= (index-(scrollOffset % w)); x >= -w && x <= viewWidth; x= x+w) {
            g.setClip(x, y, w, h);
        	g.drawImage(groundImage, x, y, Graphics.LEFT|Graphics.TOP);
            g.setClip(x-w, y, w, h);
        	g.drawImage(groundImage, x-w, y, Graphics.LEFT|Graphics.TOP);
        }

        // chill
    	w= 176;
    	h= 72;
    	index= 0;
    	y= 78;
        // Far hills tile every 176 pixels and move at a third of the scroll speed.
        for (x= (index-((scrollOffset / 3) % w)); x >= -w && x <= viewWidth; x= x+w) {
            g.setClip(x, y, w, h);
        	g.drawImage(chillImage, x, y, Graphics.LEFT|Graphics.TOP);
            g.setClip(x-w, y, w, h);
        	g.drawImage(chillImage, x-w, y, Graphics.LEFT|Graphics.TOP);
        }

    	w= 30;
    	h= 45;
    	y= 104;
        x= (treeX[0]-((scrollOffset * 3) >> 2));
    	if (scrollState[1] != 2) {
    		treeX[0]= (x < -w ? treeX[0]+(viewWidth+(viewWidth>>1)) : treeX[0]);
    	} else {
    		treeX[0]= (x > viewWidth+w ? treeX[0]-(viewWidth+(viewWidth>>1)) : treeX[0]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(treeImage, x, y, Graphics.LEFT|Graphics.TOP);
        }
    	w= 31;
    	h= 60;
    	y= 92;
        x= (treeX[1]-scrollOffset);
    	if (scrollState[1] != 2) {
    		treeX[1]= (x < -w ? treeX[1]+(viewWidth+(viewWidth>>1)) : treeX[1]);
    	} else {
    		treeX[1]= (x > viewWidth+w ? treeX[1]-(viewWidth+(viewWidth>>1)) : treeX[1]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(treeImageAlt, x, y, Graphics.LEFT|Graphics.TOP);
        }

    	// bushes
    	w= 48;
    	h= 19;
    	index= 0;
    	y= 134;
        // Mid bushes tile every 48 pixels at 3/4 speed. Each pass draws three copies going
        // leftwards so the left edge stays covered.
        for (x= (index-(((scrollOffset * 3) >> 2) % w)); x >= -w && x <= viewWidth; x= x+w) {
            g.setClip(x, y, w, h);
        	g.drawImage(bushImageB, x, y, Graphics.LEFT|Graphics.TOP);
            g.setClip(x-w, y, w, h);
        	g.drawImage(bushImageB, x-w, y, Graphics.LEFT|Graphics.TOP);
            g.setClip(x-2*w, y, w, h);
        	g.drawImage(bushImageB, x-2*w, y, Graphics.LEFT|Graphics.TOP);
        }
    	w= 21;
    	h= 25;
    	y= 100;
        x= (flagX[0]-((scrollOffset << 1) / 3));
    	if (scrollState[1] != 2) {
    		flagX[0]= (x < -w ? flagX[0]+viewWidth+(viewWidth>>1) : flagX[0]);
    	} else {
    		flagX[0]= (x > viewWidth+w ? flagX[0]-(viewWidth+(viewWidth>>1)) : flagX[0]);
    	}
        if (x >= -w && x <= viewWidth) {
            // The flag's line image sits 6 pixels right and 20 pixels below the flag and is drawn
            // first, so the flag covers its top.
            g.setClip(x+6, y+20, 7, 35);
        	g.drawImage(flagLineImage, x+6, y+20, Graphics.LEFT|Graphics.TOP);
            g.setClip(x, y, w, h);
        	g.drawImage(flagImage, x, y, Graphics.LEFT|Graphics.TOP);
        }
        x= (flagX[1]-((scrollOffset << 1) / 3));
    	if (scrollState[1] != 2) {
    		flagX[1]= (x < -w ? flagX[1]+viewWidth+(viewWidth>>1) : flagX[1]);
    	} else {
    		flagX[1]= (x > viewWidth+w ? flagX[1]-(viewWidth+(viewWidth>>1)) : flagX[1]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x+6, y+20, 7, 35);
        	g.drawImage(flagLineImage, x+6, y+20, Graphics.LEFT|Graphics.TOP);
            g.setClip(x, y, w, h);
        	g.drawImage(flagImage, x, y, Graphics.LEFT|Graphics.TOP);
        }
        
    	w= 27;
    	h= 23;
    	y= 138;
        x= (poleX[1]-((scrollOffset << 1) / 3));
    	if (scrollState[1] != 2) {
    		poleX[1]= (x < -w ? poleX[1]+(viewWidth+(viewWidth>>1)) : poleX[1]);
    	} else {
    		poleX[1]= (x > viewWidth+w ? poleX[1]-(viewWidth+(viewWidth>>1)) : poleX[1]);
    	}
        if (x >= -w && x <= viewWidth) {
	        g.setClip(x, y, w, h);
	    	g.drawImage(hillImage, x, y, Graphics.LEFT|Graphics.TOP);
        }
    	w= 57;
    	h= 48;
    	y= 116;
        x= (houseX[0]-((scrollOffset << 1) / 3));
    	if (scrollState[1] != 2) {
    		houseX[0]= (x < -w ? houseX[0]+(viewWidth+(viewWidth>>1)) : houseX[0]);
    	} else {
    		houseX[0]= (x > viewWidth+w ? houseX[0]-(viewWidth+(viewWidth>>1)) : houseX[0]);
    	}
        if (x >= -w && x <= viewWidth) {
	        g.setClip(x, y, w, h);
	    	g.drawImage(houseImage, x, y, Graphics.LEFT|Graphics.TOP);
        }
        x= (houseX[1]-((scrollOffset << 1) / 3));
    	if (scrollState[1] != 2) {
    		houseX[1]= (x < -w ? houseX[1]+(viewWidth+(viewWidth>>1)) : houseX[1]);
    	} else {
    		houseX[1]= (x > viewWidth+w ? houseX[1]-(viewWidth+(viewWidth>>1)) : houseX[1]);
    	}
        if (x >= -w && x <= viewWidth) {
	        g.setClip(x, y, w, h);
	    	g.drawImage(houseImageAlt, x, y, Graphics.LEFT|Graphics.TOP);
        }
    	w= 27;
    	h= 23;
    	y= 144;
        x= (poleX[0]-((scrollOffset << 1) / 3));
    	if (scrollState[1] != 2) {
    		poleX[0]= (x < -w ? poleX[0]+(viewWidth+(viewWidth>>1)) : poleX[0]);
    	} else {
    		poleX[0]= (x > viewWidth+w ? poleX[0]-(viewWidth+(viewWidth>>1)) : poleX[0]);
    	}
        if (x >= -w && x <= viewWidth) {
	        g.setClip(x, y, w, h);
	    	g.drawImage(hillImage, x, y, Graphics.LEFT|Graphics.TOP);
        }
        // 菜单牌
    	w= 138;
    	h= 84;
    	y= 190;
        // The two signs stand 240 pixels apart and wrap by two view widths. Their wrap on the
        // right edge does not add the sign width, unlike the other elements.
        x= (signX[0]-scrollOffset);
    	if (scrollState[1] != 2) {
    		signX[0]= (x < -w ? signX[0]+(viewWidth<<1) : signX[0]);
    	} else {
    		signX[0]= (x > viewWidth ? signX[0]-(viewWidth<<1) : signX[0]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(coverImages[1], x, y, Graphics.LEFT|Graphics.TOP);
        	// While the stage is idle, two arrows bob on either side of the sign, shifting 0..3
        	// pixels in step with (tick >> 2) % 4.
        	if (scrollState[0] == 0) {
	        	g.setClip(x - 17 + (tick >> 2) % 4, y + 37, 21, 11);
	        	g.drawImage(coverImages[2], x - 17 + (tick >> 2) % 4, y + 37, Graphics.LEFT|Graphics.TOP);
	        	g.setClip(x + 134 - (tick >> 2) % 4, y + 37, 21, 11);
	        	// The image is drawn 21 pixels left of its clip, so the right arrow shows the
	        	// second 21-pixel frame of the strip.
	        	g.drawImage(coverImages[2], x + 134 - (tick >> 2) % 4 - 21, y + 37, Graphics.LEFT|Graphics.TOP);
        	}
        	// 声音选项按开关状态显示
        	if (optionIndex == 2) {
        		if (game.soundOn) {
                    g.setClip(x + 39, y + 33, 62, 18);
                	// Labels are 18-pixel rows selected by option id. With sound on, optSound (2)
                	// shifts the strip up 36 pixels.
                	g.drawImage(coverImages[3], x + 39, y + 33 - optionOrder[optionIndex]*18, Graphics.LEFT|Graphics.TOP);
            	} else {
                    g.setClip(x + 39, y + 33, 62, 18);
                	// With sound off, the strip shifts up 54 pixels, which is the offset of row 3.
                	g.drawImage(coverImages[3], x + 39, y + 33 - 9*6, Graphics.LEFT|Graphics.TOP);
            	}
        	} else {
                g.setClip(x + 39, y + 33, 62, 18);
            	g.drawImage(coverImages[3], x + 39, y + 33 - optionOrder[optionIndex]*18, Graphics.LEFT|Graphics.TOP);
        	}
        }
    	w= 138;
    	h= 84;
    	y= 190;
        // The second sign repeats the first one's drawing, so the option label looks the same
        // whichever sign is in view.
        x= (signX[1]-scrollOffset);
    	if (scrollState[1] != 2) {
    		signX[1]= (x < -w ? signX[1]+(viewWidth<<1) : signX[1]);
    	} else {
    		signX[1]= (x > viewWidth ? signX[1]-(viewWidth<<1) : signX[1]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(coverImages[1], x, y, Graphics.LEFT|Graphics.TOP);
        	if (scrollState[0] == 0) {
	        	g.setClip(x - 17 + (tick >> 2) % 4, y + 37, 21, 11);
	        	g.drawImage(coverImages[2], x - 17 + (tick >> 2) % 4, y + 37, Graphics.LEFT|Graphics.TOP);
	        	g.setClip(x + 134 - (tick >> 2) % 4, y + 37, 21, 11);
	        	g.drawImage(coverImages[2], x + 134 - (tick >> 2) % 4 - 21, y + 37, Graphics.LEFT|Graphics.TOP);
        	}
        	if (optionIndex == 2) {
        		if (game.soundOn) {
                    g.setClip(x + 39, y + 33, 62, 18);
                	g.drawImage(coverImages[3], x + 39, y + 33 - optionOrder[optionIndex]*18, Graphics.LEFT|Graphics.TOP);
            	} else {
                    g.setClip(x + 39, y + 33, 62, 18);
                	g.drawImage(coverImages[3], x + 39, y + 33 - 9*6, Graphics.LEFT|Graphics.TOP);
            	}
        	} else {
                g.setClip(x + 39, y + 33, 62, 18);
            	g.drawImage(coverImages[3], x + 39, y + 33 - optionOrder[optionIndex]*18, Graphics.LEFT|Graphics.TOP);
        	}
        }
        
        // foreground
    	w= 92;
    	h= 29;
    	y= viewHeight-28;
        // The front bushes move at full speed and wrap by two view widths. They are drawn last,
        // over the signs.
        x= (bushX[0]-scrollOffset);
    	if (scrollState[1] != 2) {
    		bushX[0]= (x < -w ? bushX[0]+(viewWidth<<1) : bushX[0]);
    	} else {
    		bushX[0]= (x > viewWidth+w ? bushX[0]-(viewWidth<<1) : bushX[0]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(bushImageA, x, y, Graphics.LEFT|Graphics.TOP);
        }
    	w= 46;
    	h= 29;
    	y= viewHeight-28;
        x= (bushX[1]-scrollOffset);
    	if (scrollState[1] != 2) {
    		bushX[1]= (x < -w ? bushX[1]+(viewWidth<<1) : bushX[1]);
    	} else {
    		bushX[1]= (x > viewWidth+w ? bushX[1]-(viewWidth<<1) : bushX[1]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	// Only 46 pixels wide and drawn 92 pixels left of its clip, so it shows bushImageA's
        	// pixels from x 92 to 137.
        	g.drawImage(bushImageA, x-(48+44), y, Graphics.LEFT|Graphics.TOP);
        }
    	w= 92;
    	h= 29;
    	y= viewHeight-28;
        x= (bushX[2]-scrollOffset);
    	if (scrollState[1] != 2) {
    		bushX[2]= (x < -w ? bushX[2]+(viewWidth<<1) : bushX[2]);
    	} else {
    		bushX[2]= (x > viewWidth+w ? bushX[2]-(viewWidth<<1) : bushX[2]);
    	}
        if (x >= -w && x <= viewWidth) {
            g.setClip(x, y, w, h);
        	g.drawImage(bushImageA, x, y, Graphics.LEFT|Graphics.TOP);
        }
    }
    
    /**
     * Character picker: the header with the selected character's animated portrait, the message
     * frame, that character's title, the help page from DrawTools, and the back icon.
     */
    void drawCharSelect(Graphics g) {
        int headerHeight= coverImages[4].getHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(coverImages[4], dialogX, dialogY, Graphics.LEFT|Graphics.TOP);

        // The selected character's index, currentChar - 3, picks the frame position. The clip and
        // shift work as in drawMenu, with no originX or padding added.
        g.setClip(portraitPositions[currentChar-charIds[0]][0], portraitPositions[currentChar-charIds[0]][1], 53, 56);
        g.drawImage(coverImages[5], portraitPositions[currentChar-charIds[0]][0]-((tick >> 2) % 4)*53, portraitPositions[currentChar-charIds[0]][1], Graphics.LEFT|Graphics.TOP);

        DrawTools.drawNineSlice(g, msgFrameImage, 0, dialogY+headerHeight+2, screenWidth, screenHeight-2*dialogY-2-headerHeight);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(textColor);
        g.setFont(labelFont);
        // The title is centred 6 pixels below the top of the message frame, in the space the text
        // layout leaves above the help text, which starts one lineHeight lower.
        g.drawString(gameTitles[currentChar-charIds[0]], screenWidth>>1, dialogY+headerHeight+2+4, Graphics.HCENTER|Graphics.TOP);

        DrawTools.drawPage(g, false, null);
        drawCorner(g);
    }

    /**
     * Full-screen frame with the paged text set up when the screen opened. DrawTools draws the
     * page together with its scroll arrows.
     */
    void drawIntro(Graphics g) {
        DrawTools.drawNineSlice(g, msgFrameImage, 0, 0, viewWidth, viewHeight);

        g.setColor(textColor);
        g.setFont(labelFont);
        g.setClip(0, 0, viewWidth, viewHeight);

        DrawTools.drawTextWithArrow(g, true, true);
        drawCorner(g);
    }
    
    /**
     * Full-screen frame showing only a fixed heading centred 20 pixels down, then the back icon.
     */
    void drawRanking(Graphics g) {
        DrawTools.drawNineSlice(g, msgFrameImage, 0, 0, viewWidth, viewHeight);

        g.setColor(textColor);
        g.setFont(labelFont);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawString("\u6392\u884c\u699c", viewWidth>>1, 20, Graphics.HCENTER|Graphics.TOP);
        drawCorner(g);
    }
    
    /**
     * Full-screen frame with a fixed heading centred 15 pixels down, then the back icon.
     */
    void drawStart(Graphics g) {
        DrawTools.drawNineSlice(g, msgFrameImage, 0, 0, viewWidth, viewHeight);

        g.setColor(textColor);
        g.setFont(labelFont);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawString("\u5f00\u59cb\u6e38\u620f", viewWidth>>1, 15, Graphics.HCENTER|Graphics.TOP);
        drawCorner(g);
    }

    void drawAbout(Graphics g) {
        DrawTools.drawNineSlice(g, msgFrameImage, 0, 0, viewWidth, viewHeight);

        g.setColor(textColor);
        g.setFont(labelFont);
        g.setClip(0, 0, viewWidth, viewHeight);

        DrawTools.drawTextWithArrow(g, true, true);
        drawCorner(g);
    }
    
    /**
     * Resets the clip first, since earlier drawing may leave a small clip. The back icon is placed
     * 15 pixels from the right edge and 12 from the bottom.
     */
    void drawCorner(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawImage(backImage, viewWidth - 15, viewHeight - 12, Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Moves scrollOffset toward scrollTarget, which grows by 24 each frame. Starting with offset,
     * target and anchor all 0, frame 1 moves 0 and sets target to 24. After that the offset goes
     * 24, 48, 72, 96, so the option changes on frame 5. With immediate true the offset jumps
     * straight to scrollTarget.
     */
    void scrollStep(boolean immediate) {
		// When idle, the stage stays where it is and scrollTarget keeps any lead it had.
		if (scrollState[0] == 0) return;
		int diff= scrollTarget-scrollOffset;
		if (immediate) {
			scrollOffset += diff;
		} else {
			// clampStep receives scrollTarget itself as the speed, not the distance. While the gap
			// is no larger than the target, the whole gap is covered in one frame.
			scrollOffset += clampStep(diff, scrollTarget);
		}
		if (scrollState[1] == 1) {
			// scrollTarget grows only while the offset is under two view widths past the anchor.
			// It grows before the end check below, so a finished scroll leaves the target 24 ahead
			// of the offset.
			if ((scrollOffset-scrollAnchor) <= (viewWidth<<1)) {
				if ((scrollOffset-scrollAnchor) < (viewWidth<<1)) {
					scrollTarget+= 24;
				}
				// The option changes only if the offset lands exactly on 96 past the anchor. Steps
				// of 24 from the anchor do land there.
				if ((scrollOffset-scrollAnchor) == 96) {
					optionIndex++;
					if (optionIndex >= optionOrder.length) {
						optionIndex= 0;
					}
					option= optionOrder[optionIndex];
				}
				// After a full screen width the anchor moves to the current offset and both
				// scrollState entries clear. This makes handleKey() accept menu keys again.
				if ((scrollOffset-scrollAnchor) >= viewWidth) {
					scrollAnchor= scrollOffset;
					scrollState[0]= 0;
					scrollState[1]= 0;
				}
			}
		} else if (scrollState[1] == 2 && (scrollOffset-scrollAnchor) >= -(viewWidth<<1)) {
			if ((scrollOffset-scrollAnchor) > -(viewWidth<<1)) {
				scrollTarget-= 24;
			}
			if ((scrollOffset-scrollAnchor) == -96) {
				optionIndex--;
				if (optionIndex < 0) {
					optionIndex= (byte)(optionOrder.length-1);
				}
				option= optionOrder[optionIndex];
			}
			if ((scrollOffset-scrollAnchor) <= -viewWidth) {
				scrollAnchor= scrollOffset;
				scrollState[0]= 0;
				scrollState[1]= 0;
			}
		}
    }

    /**
     * Returns diff unchanged when it is no larger in size than speed. Otherwise it returns 24 in
     * the direction of diff, plus speed when speed points the same way. For example, (100, 24)
     * gives 48, (-100, 24) gives -24, and (10, 24) gives 10.
     */
    static int clampStep(int diff, int speed) {
        if (Math.abs(diff) > Math.abs(speed)) {
            if (speed != 0 && diff/speed > 0) {
            	diff-= speed;
            }
            if (diff > 0) {
            	diff= baseScrollStep;
            	if (speed > 0) {
            		diff+= speed;
            	}
            } else {
            	diff= -baseScrollStep;
            	if (speed < 0) {
            		diff+= speed;
            	}
            }
        }
        return diff;
    }

    /**
     * Loads each image only if its field is null, so repeated loading passes reuse what is already
     * held. One try wraps every load, so the first failure is printed and skips all the loads
     * after it, which stay null.
     */
    void loadImages() {
        try {
        	for (int i = 5; i >= 0; i--) {
        		if (coverImages[i] == null) {
        			coverImages[i] = Image.createImage("/cover" + i + ".png");
        		}
			}
        	if (hillImage == null) {
        		hillImage = Image.createImage("/bg1.png");
        	}
        	if (groundImage == null) {
        		groundImage = Image.createImage("/bg0.png");
        	}
        	if (bushImageA == null) {
        		bushImageA = Image.createImage("/bush0.png");
        	}
        	if (bushImageB == null) {
        		bushImageB = Image.createImage("/bush1.png");
        	}
        	if (flagImage == null) {
        		flagImage = Image.createImage("/flag0.png");
        	}
        	if (flagImageAlt == null) {
        		flagImageAlt = Image.createImage("/flag1.png");
        	}
        	if (flagLineImage == null) {
        		flagLineImage = Image.createImage("/flagline.png");
        	}
        	if (chillImage == null) {
        		chillImage = Image.createImage("/mchill.png");
        	}
        	if (houseImage == null) {
        		houseImage = Image.createImage("/mchouse0.png");
        	}
        	if (houseImageAlt == null) {
        		houseImageAlt = Image.createImage("/mchouse1.png");
        	}
        	if (treeImage == null) {
        		treeImage = Image.createImage("/tree0.png");
        	}
        	if (treeImageAlt == null) {
        		treeImageAlt = Image.createImage("/tree1.png");
        	}
        	if (wallImage == null) {
        		wallImage = Image.createImage("/wall.png");
        	}
        	if (cloudImage == null) {
        		cloudImage = Image.createImage("/cloud0.png");
        	}
        	if (cloudImageAlt == null) {
        		cloudImageAlt = Image.createImage("/cloud1.png");
        	}
        	if (msgFrameImage == null) {
            	msgFrameImage = Image.createImage("/msgframe.png");
        	}
        	if (backImage == null) {
            	backImage = Image.createImage("/back.png");
        	}
        	if (arrowImage == null) {
                arrowImage= Image.createImage("/arrow.png");
            }
        	if (liuPortrait == null) {
                liuPortrait= Image.createImage("/liuhead.png");
            }
        	if (guanPortrait == null) {
                guanPortrait= Image.createImage("/guanhead.png");
            }
        	if (zhangPortrait == null) {
                zhangPortrait= Image.createImage("/zhanghead.png");
            }
        	if (maPortrait == null) {
                maPortrait= Image.createImage("/mazhaohead.png");
            }
        	if (huangPortrait == null) {
                huangPortrait= Image.createImage("/huanghead.png");
            }
        	if (teamScoreImage == null) {
                teamScoreImage= Image.createImage("/teamscore0.png");
            }
        	if (teamScoreFullImage == null) {
                teamScoreFullImage= Image.createImage("/teamscore4.png");
            }
        	if (numberImage == null) {
                numberImage= Image.createImage("/teamnum.png");
            }
        	if (teamOverImage == null) {
                teamOverImage= Image.createImage("/teamover.png");
            }
        } catch (Exception e) {
            System.out.println("load_res error " + e);
        }
    }
    
    /**
     * Drops the references to the cover images, the stage images and the two shared frame images.
     * The arrow, portrait and score images keep theirs, so the next loadImages() reloads only the
     * ones cleared here.
     */
    void releaseImages() {
        try {
        	for (int i = 5; i >= 0; i--) {
        		if (coverImages[i] != null) {
        			coverImages[i] = null;
        		}
			}
        	if (hillImage != null) {
        		hillImage = null;
        	}
        	if (groundImage != null) {
        		groundImage = null;
        	}
        	if (bushImageA != null) {
        		bushImageA = null;
        	}
        	if (bushImageB != null) {
        		bushImageB = null;
        	}
        	if (flagImage != null) {
        		flagImage = null;
        	}
        	if (flagImageAlt != null) {
        		flagImageAlt = null;
        	}
        	if (flagLineImage != null) {
        		flagLineImage = null;
        	}
        	if (chillImage != null) {
        		chillImage = null;
        	}
        	if (houseImage != null) {
        		houseImage = null;
        	}
        	if (houseImageAlt != null) {
        		houseImageAlt = null;
        	}
        	if (treeImage != null) {
        		treeImage = null;
        	}
        	if (treeImageAlt != null) {
        		treeImageAlt = null;
        	}
        	if (wallImage != null) {
        		wallImage = null;
        	}
        	if (cloudImage != null) {
        		cloudImage = null;
        	}
        	if (cloudImageAlt != null) {
        		cloudImageAlt = null;
        	}
        	if (msgFrameImage != null) {
        		msgFrameImage = null;
        	}
        	if (backImage != null) {
        		backImage = null;
        	}
        } catch (Exception e) {
            System.out.println("load_res error " + e);
        }
    }

    /**
     * Does nothing. The item value is ignored.
     */
    public void onMenuItem(int item) {

    }
    
    // 按当前对白的说话人返回头像编号，无法识别时沿用上一个
    private int findSpeaker() {
    	String line= DrawTools.getHeading();
    	int index=-1;
    	// A null heading keeps the previous value, so speakerTurn does not advance.
    	if (line == null)
    		return lastSpeaker;
    	
    	// Compares the heading with seven fixed strings and returns 0 to 6. Any other heading
    	// keeps lastSpeaker, so the portrait does not change.
    	if (line.equals("\u5218\u5907")) {
    		index= 0;
    	} else if (line.equals("\u5173\u7fbd")) {
    		index= 1;
    	} else if (line.equals("\u5f20\u98de")) {
    		index= 2;
    	} else if (line.equals("\u8d75\u4e91")) {
    		index= 3;
    	} else if (line.equals("\u9a6c\u8d85")) {
    		index= 4;
    	} else if (line.equals("\u9ec4\u5fe0")) {
    		index= 5;
    	} else if (line.equals("(\u4f17\u4eba)")) {
    		index= 6;
    	} else {
    		index= lastSpeaker;
    	}
    	
        return index;
    }
}
