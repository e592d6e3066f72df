/*
 * Plays an intro sequence: a loading phase, then three texts that the player pages through with
 * keys, drawn over a sky-and-ground scene that scrolls up, with speaker portraits and a one-line
 * closing text at the end. step advances loadProgress and the animation counters. handleKey
 * replaces the DrawTools text layout as the player moves from one text to the next. draw reads the
 * same state to choose what to paint. Leaving is two-phase: a key sets screenChangePending on the
 * canvas, and checkScreenChange later consumes it to swap to screen 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a map-and-dialogue sequence as states 0 to 3. step advances it once per tick, draw
 * draws it and handleKey handles the last key press.
 */
public class FaceDialogScreen implements Screen {
   private MainCanvas game = null;
   private final int screenWidth = MainCanvas.SCREEN_WIDTH;
   private final int screenHeight = MainCanvas.SCREEN_HEIGHT;
   /**
    * Height of one text line plus a pixel of spacing; it sizes the single-line layout of the
    * closing text and helps centre it.
    */
   private final int fontLineHeight = MainCanvas.menuFont.getHeight() + 1;
   private byte state;
   private final byte stateIdle;
   private final byte stateShowMap;
   private final byte stateDialog;
   private final byte stateFinish;
   private byte mode;
   private boolean faceChosen;
   private int startX;
   private int scrollY;
   /**
    * Starts at 500 and is lowered only once scrollY has reached its -200 limit. It is read only by
    * drawBackground's condition beside the sun.
    */
   private int countdown;
   /**
    * Shared animation clock for arrow blinking, cloud drift and frame flipping. It is reset to 0
    * on entering state 2, so the 30-tick scroll delay and the cloud positions start fresh there.
    */
   private int frameCounter;
   /**
    * Height of the black band at the top; the map picture and the scene window start just below
    * it.
    */
   private final int headerHeight;
   private final int marginLeft;
   private final int marginTop;
   /**
    * Twelve (character, frame) pairs; drawSpeaker moves one pair forward each time the speaker
    * changes.
    */
   private int[] sequence;
   /**
    * Starts at -1, so the first speaker change selects pair 0.
    */
   private int sequenceIndex;
   private int portraitX;
   private int portraitY;
   /**
    * Index of the last speaker seen; getCharacterIndex falls back to it when there is no heading,
    * which makes that case look like no change.
    */
   private int lastCharIndex;
   Image arrowImage;
   Image mapImage;
   Image sunImage;
   Image msgFrameImage;
   Image hillImage;
   Image awardBgImage;
   Image guanHeadImage;
   Image maZhaoHeadImage;
   Image huangHeadImage;
   Image zhangHeadImage;
   Image liuBeiHeadImage;
   Image cloud0Image;
   Image cloud1Image;
   Image huangZhong3Image;
   Image huangZhong4Image;
   Image cover5Image;
   Image huangZhong2Image;

   public FaceDialogScreen(MainCanvas canvas) {
      this.state = this.stateIdle = 0;
      this.stateShowMap = 1;
      this.stateDialog = 2;
      this.stateFinish = 3;
      this.mode = 0;
      this.faceChosen = false;
      this.startX = 0;
      this.scrollY = 0;
      this.countdown = 500;
      this.frameCounter = 0;
      this.headerHeight = 0 + 32;
      this.marginLeft = 0 + 14;
      this.marginTop = 14;
      this.sequence = new int[]{0, 0, 1, 0, 2, 1, 3, 0, 0, 1, 3, 1, 0, 1, 4, 0, 0, 1, 4, 1, 0, 2, 5, 0};
      this.sequenceIndex = -1;
      this.portraitX = 0;
      this.portraitY = 0;
      this.lastCharIndex = -1;
      this.arrowImage = null;
      this.mapImage = null;
      this.sunImage = null;
      this.msgFrameImage = null;
      this.hillImage = null;
      this.awardBgImage = null;
      this.guanHeadImage = null;
      this.maZhaoHeadImage = null;
      this.huangHeadImage = null;
      this.zhangHeadImage = null;
      this.liuBeiHeadImage = null;
      this.cloud0Image = null;
      this.cloud1Image = null;
      this.huangZhong3Image = null;
      this.huangZhong4Image = null;
      this.cover5Image = null;
      this.huangZhong2Image = null;
      this.game = canvas;
      // This value is overwritten by drawSpeaker before any portrait is drawn.
      this.portraitY = this.screenWidth;
   }

   /**
    * Clears the flag before swapping, so the screen is destroyed and replaced once per request
    * even if this is called again before the swap finishes.
    */
   public void checkScreenChange() {
      if (this.game.screenChangePending) {
         this.game.screenChangePending = false;
         this.game.destroyScreen(1);
         this.game.createScreen(2);
         this.game.screenId = 2;
      }

   }

   /**
    * loadImages skips images that are already loaded, so running state 0 again loads only those
    * still missing.
    */
   public void restartLoading() {
      this.state = this.stateIdle;
   }

   public void step(int x, int y) {
      switch(this.state) {
      case 0:
         MainCanvas.loadProgress++;
         // Images are loaded on the tick that loadProgress equals 10, before this branch needs
         // mapImage; layout and sound start only after the counter passes 17.
         if (MainCanvas.loadProgress > 6 + 11) {
            // The text area sits inside the message frame, 14 pixels in from each side. For
            // example, a 240x320 screen and a 120-pixel map give a frame top of 32+120+2=154 and a
            // frame height of 320-32-32-120-2=134, so the text starts at (14,168) and is 212 wide
            // and 134-28+3=109 high.
            DrawTools.startLayout(14, this.headerHeight + this.mapImage.getHeight() + 2 + 14, this.screenWidth - 28, this.screenHeight - this.headerHeight - 32 - this.mapImage.getHeight() - 2 - (14 + 14) + 3, 255, 0, 0);
            DrawTools.setWrappedText(StringTable.lookup("index0"), false);
            this.game.soundId = 0;
            this.game.soundRepeat = -1;
            this.game.playSound();
            this.state = this.stateShowMap;
         } else if (MainCanvas.loadProgress == 10) {
            this.loadImages();
         }
         break;
      case 1:
         ++this.frameCounter;
         break;
      case 2:
         ++this.frameCounter;
         // After a 30-tick pause the scene rises 5 pixels per tick, so it reaches -200 after 40
         // more ticks, at frameCounter 70.
         if (this.frameCounter > 30) {
            this.scrollY -= 5;
         }

         // At the clamp the countdown falls by 51 per tick (1, then 50 more while it is still at
         // least -200): 500, 449, 398 and so on. The drop of 50 stops once the value falls below
         // -200, and from then on it falls by 1 per tick.
         if (this.scrollY <= -200) {
            this.scrollY = -200;
            --this.countdown;
            if (this.countdown >= -200) {
               this.countdown -= 50;
            }
         }
         break;
      case 3:
         ++this.frameCounter;
         // Pins the scene at its final height even if the player reached state 3 before the scroll
         // finished.
         this.scrollY = -200;
      }

   }

   public void draw(Graphics graphics, boolean force) {
      switch(this.state) {
      case 0:
         MainCanvas.drawLoadingBar(graphics);
         return;
      case 1:
         // In state 1 the map picture is shown on black, without the scrolling scene.
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // Anchor 17 is TOP|HCENTER, which centres the map horizontally just below the header
         // band.
         graphics.drawImage(this.mapImage, this.screenWidth >> 1, this.headerHeight, 17);
         DrawTools.drawNineSlice(graphics, this.msgFrameImage, 0, this.headerHeight + this.mapImage.getHeight() + 2, this.screenWidth, this.screenHeight - this.headerHeight - 32 - this.mapImage.getHeight() - 2);
         DrawTools.drawTypewriter(graphics, false, null);
         // frameCounter % 6 / 4 is 0 for remainders 0 to 3 and 1 for 4 and 5, so the continue
         // arrow shows 4 ticks out of every 6. Anchor 36 is BOTTOM|LEFT.
         if (DrawTools.isFinished() && this.frameCounter % 6 / 4 == 0) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.arrowImage, this.screenWidth - 14, this.screenHeight - this.headerHeight - 22, 36);
         }

         this.drawSkipHint(graphics);
         return;
      case 2:
         // drawBackground paints the scene and the black bands around the map window; the message
         // frame is drawn over them afterwards.
         this.drawBackground(graphics);
         DrawTools.drawNineSlice(graphics, this.msgFrameImage, 0, this.headerHeight + this.mapImage.getHeight() + 2, this.screenWidth, this.screenHeight - this.headerHeight - 32 - this.mapImage.getHeight() - 2);
         DrawTools.drawTypewriter(graphics, false, null);
         if (DrawTools.isFinished() && this.frameCounter % 6 / 4 == 0) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.arrowImage, this.screenWidth - 14, this.screenHeight - this.headerHeight - 22, 36);
         }

         this.drawSkipHint(graphics);
         return;
      case 3:
         this.drawBackground(graphics);
         DrawTools.drawNineSlice(graphics, this.msgFrameImage, 0, this.headerHeight + this.mapImage.getHeight() + 2, this.screenWidth, this.screenHeight - this.headerHeight - 32 - this.mapImage.getHeight() - 2);
         if (this.faceChosen) {
            DrawTools.drawCurrentLine(graphics, this.screenWidth >> 1, this.mapImage.getHeight() + 2 + this.screenHeight - this.fontLineHeight >> 1, 17);
         } else {
            DrawTools.drawTypewriter(graphics, false, null);
            if (DrawTools.isFinished() && this.frameCounter % 6 / 4 == 0) {
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               graphics.drawImage(this.arrowImage, this.screenWidth - 14, this.screenHeight - this.headerHeight - 22, 36);
            }

            // The portrait is drawn after the text and over it.
            this.drawSpeaker(graphics);
         }

         this.drawSkipHint(graphics);
      }

   }

   public void handleKey() {
      switch(this.state) {
      case 1:
         // An advance key works in three steps. It first completes the typing, then moves to the
         // next page, and only when the last page is fully shown does it start the next text. Key
         // -6 asks checkScreenChange() to leave the screen.
         if (this.game.lastKeyCode == 53 || this.game.lastKeyCode == -5 || this.game.lastKeyCode == -2 || this.game.lastKeyCode == 56) {
            if (DrawTools.isAtLastPage() && DrawTools.isFinished()) {
               DrawTools.startLayout(14, this.headerHeight + this.mapImage.getHeight() + 2 + 14, this.screenWidth - 28, this.screenHeight - this.headerHeight - 32 - this.mapImage.getHeight() - 2 - (14 + 14) + 3, 255, 0, 0);
               DrawTools.setWrappedText(StringTable.lookup("index1"), false);
               this.frameCounter = 0;
               this.state = this.stateDialog;
            } else if (DrawTools.isFinished()) {
               DrawTools.scrollBy(1);
            } else {
               DrawTools.jumpToEnd();
            }
         } else if (this.game.lastKeyCode == -6) {
            this.game.screenChangePending = true;
         }
         break;
      case 2:
         // The same advance keys as state 1 (53 and 56 are the codes of the '5' and '8'
         // characters). Here the finished last page starts the portrait dialogue.
         if (this.game.lastKeyCode == 53 || this.game.lastKeyCode == -5 || this.game.lastKeyCode == -2 || this.game.lastKeyCode == 56) {
            if (DrawTools.isAtLastPage() && DrawTools.isFinished()) {
               // This layout starts 60 pixels from the left, which leaves room for the portrait
               // that drawSpeaker places at x 2.
               DrawTools.startLayout(60, this.headerHeight + this.mapImage.getHeight() + 2 + 14, this.screenWidth - 60 - 14, this.screenHeight - this.headerHeight - 32 - this.mapImage.getHeight() - 2 - (14 + 14) + 3, 255, 0, 0);
               DrawTools.setWrappedText(StringTable.lookup("face_dialog"), false);
               this.state = this.stateFinish;
            } else if (DrawTools.isFinished()) {
               DrawTools.scrollBy(1);
            } else {
               DrawTools.jumpToEnd();
            }
         } else if (this.game.lastKeyCode == -6) {
            this.game.screenChangePending = true;
         }
         break;
      case 3:
         if (this.game.lastKeyCode == 53 || this.game.lastKeyCode == -5 || this.game.lastKeyCode == -2 || this.game.lastKeyCode == 56) {
            // Once the closing line is showing, the advance keys only page forward; a press on its
            // last page requests the screen change without waiting for typing to finish.
            if (this.faceChosen) {
               if (DrawTools.isAtLastPage()) {
                  this.game.screenChangePending = true;
               } else {
                  DrawTools.scrollBy(1);
               }
            } else if (DrawTools.isAtLastPage() && DrawTools.isFinished()) {
               String text = StringTable.lookup("face_dialog_0");
               // The shorter alternative text is used when the first one would not fit within 3
               // pixels of each screen edge.
               if (MainCanvas.menuFont.stringWidth(text) > this.screenWidth - 6) {
                  text = StringTable.lookup("face_dialog_1");
               }

               this.faceChosen = true;
               // A one-line-high box whose top is (mapHeight + 2 + screenHeight + fontLineHeight)
               // >> 1. Flag 1 in this call differs from the 0 used by the earlier layouts.
               DrawTools.startLayout(this.marginLeft, this.mapImage.getHeight() + 2 + this.screenHeight + this.fontLineHeight >> 1, this.screenWidth - 28, this.fontLineHeight, 255, 1, 0);
               DrawTools.setWrappedText(text, false);
            } else if (DrawTools.isFinished()) {
               DrawTools.scrollBy(1);
            } else {
               DrawTools.jumpToEnd();
            }
         } else if (this.game.lastKeyCode == -6) {
            this.game.screenChangePending = true;
         }
      }

   }

   /**
    * Maps the current DrawTools heading to a speaker index from 0 to 6, or -1 when the heading
    * matches none. drawSpeaker compares the result only for change; portrait choice comes from
    * sequence.
    */
   private int getCharacterIndex() {
      String heading = DrawTools.getHeading();
      int index = -1;
      if (heading != null) {
         byte character;
         if (heading.equals("刘备")) {
            character = 0;
         } else if (heading.equals("关羽")) {
            character = 1;
         } else if (heading.equals("张飞")) {
            character = 2;
         } else if (heading.equals("赵云")) {
            character = 3;
         } else if (heading.equals("马超")) {
            character = 4;
         } else if (heading.equals("黄忠")) {
            character = 5;
         } else if (heading.equals("(众人)")) {
            character = 6;
         } else {
            character = -1;
         }

         index = character;
         return index;
      } else {
         // A missing heading returns the previous index, so drawSpeaker does not advance the
         // sequence.
         return this.lastCharIndex;
      }
   }

   /**
    * Draws one cell of a head sheet with its bottom-left corner at (x, y). The clip is set to one
    * cell and the sheet is shifted left by frame cells. For example, with a 150-pixel sheet of 3
    * cells, frame 2 draws at left-100, so sheet columns 100 to 149 appear. Character values
    * outside 0 to 4 draw nothing.
    */
   private void drawPortrait(Graphics graphics, int character, int frame, int x, int y) {
      int offsetX = 0;
      int offsetY = 0;
      int extraOffset = 0;
      int clipWidth = 0;
      if (character == 0) {
         // Integer division; the sheet width is expected to be an exact multiple of the cell
         // count.
         int cellWidth = this.liuBeiHeadImage.getWidth() / 3;
         int cellHeight = this.liuBeiHeadImage.getHeight();
         int left = x - offsetX;
         int top = y - offsetY - cellHeight;
         graphics.setClip(left, top, cellWidth, cellHeight);
         graphics.drawImage(this.liuBeiHeadImage, left - frame * cellWidth, top, 20);
      } else if (character == 1) {
         int cellWidth = this.guanHeadImage.getWidth() / 3;
         int cellHeight = this.guanHeadImage.getHeight();
         int left = x - offsetX;
         int top = y - offsetY - cellHeight;
         graphics.setClip(left, top, cellWidth, cellHeight);
         graphics.drawImage(this.guanHeadImage, left - frame * cellWidth, top, 20);
      } else if (character == 2) {
         int cellWidth = this.zhangHeadImage.getWidth() / 2;
         int cellHeight = this.zhangHeadImage.getHeight();
         int left = x - offsetX;
         int top = y - offsetY - cellHeight;
         graphics.setClip(left, top, cellWidth, cellHeight);
         graphics.drawImage(this.zhangHeadImage, left - frame * cellWidth, top, 20);
      } else if (character == 3) {
         // this sheet has two frames of different widths (49 and 59)
         int cellHeight = this.maZhaoHeadImage.getHeight();
         int top = y - offsetY - cellHeight;
         if (frame == 0) {
            clipWidth = 49;
            int left = x - offsetX;
            graphics.setClip(left, top, clipWidth, cellHeight);
            graphics.drawImage(this.maZhaoHeadImage, left, top, 20);
         } else {
            clipWidth = 59;
            int left = x - offsetX;
            graphics.setClip(left, top, clipWidth, cellHeight);
            graphics.drawImage(this.maZhaoHeadImage, left - 49, top, 20);
         }
      } else if (character == 4) {
         int cellWidth = this.huangHeadImage.getWidth() / 2;
         int cellHeight = this.huangHeadImage.getHeight();
         int left = x - offsetX;
         int top = y - offsetY - cellHeight;
         graphics.setClip(left, top, cellWidth, cellHeight);
         graphics.drawImage(this.huangHeadImage, left - frame * cellWidth, top, 20);
      }

   }

   private void drawSkipHint(Graphics graphics) {
      // frameCounter / 9 % 3 is 0 for 9 ticks out of every 27, so the skip hint blinks on for a
      // third of the time.
      if (this.frameCounter / 9 % 3 == 0) {
         DrawTools.drawOutlinedString(graphics, MainCanvas.menuFont, StringTable.lookup("skip"), 0, -1, 0 + 2, this.screenHeight - 2, 36);
      }

   }

   /**
    * Paints the scene from back to front: fill, clouds, hill, animated figures, ground tiles and
    * sun. Black bands then cover everything outside the map-sized window under the header, so
    * those bands must be painted last.
    */
   private void drawBackground(Graphics graphics) {
      int originX = 0;
      int originY = 0;
      int marginX = 0;
      int marginRight = 0;
      graphics.setClip(originX, originY, this.screenWidth, this.screenHeight);
      graphics.setColor(10283247);
      graphics.fillRect(originX, originY, this.screenWidth, this.screenHeight);
      int innerWidth = this.screenWidth - marginRight;
      int mapHeight = this.mapImage.getHeight();
      // Every scene element is placed relative to baseY, so lowering scrollY toward -200 raises
      // the whole scene by up to 200 pixels.
      int baseY = originY + 32 + this.scrollY;
      int cloudX = 25 - this.frameCounter;

      // The cloud drifts left one pixel per tick and wraps by a full screen plus its own width.
      // For example, screen 240, cloud 40 and tick 30 give 25-30 = -5, which becomes 275. With the
      // TOP|RIGHT anchor it then re-enters from the right edge.
      while(cloudX < 0) {
         cloudX += this.screenWidth + this.cloud0Image.getWidth();
      }

      graphics.drawImage(this.cloud0Image, cloudX, baseY + 45, 24);
      // This cloud drifts right; TOP|LEFT anchor 20 and wrapping by subtraction bring it back in
      // from the left.
      cloudX = this.screenWidth - 25 + this.frameCounter;

      while(cloudX > this.screenWidth) {
         cloudX -= this.screenWidth + this.cloud1Image.getWidth();
      }

      graphics.drawImage(this.cloud1Image, cloudX, baseY + 96, 20);
      cloudX = (this.screenWidth >> 1) - this.frameCounter;

      while(cloudX < 0) {
         cloudX += this.screenWidth + this.cloud0Image.getWidth();
      }

      graphics.drawImage(this.cloud0Image, cloudX, baseY + 148, 24);
      cloudX = (this.screenWidth >> 1) + this.frameCounter;

      while(cloudX > this.screenWidth) {
         cloudX -= this.screenWidth + this.cloud1Image.getWidth();
      }

      graphics.drawImage(this.cloud1Image, cloudX, baseY + 205, 20);
      cloudX = (this.screenWidth >> 1) - this.frameCounter;

      while(cloudX < 0) {
         cloudX += this.screenWidth + this.cloud0Image.getWidth();
      }

      graphics.drawImage(this.cloud0Image, cloudX, baseY + 220, 24);
      // Ground line: bottom of the map-height strip at baseY+200, less the ground tile height,
      // plus 4. The hill is anchored BOTTOM|RIGHT at the screen's right edge.
      graphics.drawImage(this.hillImage, this.screenWidth, baseY + 200 + mapHeight - this.huangZhong2Image.getHeight() + 4, 40);
      int column = 0;

      // Draws three figure columns 60 pixels apart, then leaves through the column >= 3 branch to
      // finish the scene.
      while(true) {
         if (column >= 3) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.huangZhong3Image, 0 + 10, baseY + 200 + mapHeight - this.huangZhong2Image.getHeight() + 4, 36);
            graphics.drawImage(this.huangZhong4Image, (this.screenWidth >> 1) + 10, baseY + 200 + mapHeight - this.huangZhong2Image.getHeight() + 4, 36);
            // Ceiling division so the tiles cover the full width. For example, width 240 with
            // 50-pixel tiles gives (240+49)/50 = 5 tiles.
            int tileCount = (this.screenWidth + this.huangZhong2Image.getWidth() - 1) / this.huangZhong2Image.getWidth();

            for(int tile = 0; tile < tileCount; ++tile) {
               graphics.drawImage(this.huangZhong2Image, tile * this.huangZhong2Image.getWidth(), baseY + 201 + mapHeight - this.huangZhong2Image.getHeight(), 20);
            }

            if (this.scrollY <= -200 && this.countdown > -200) {
               graphics.setColor(2013265919);
            }

            graphics.drawImage(this.sunImage, this.screenWidth - 20, baseY + 10, 24);
            // The black bands cover the header and everything below the map window. The colour
            // must be reset here because fillRect uses the current colour.
            graphics.setColor(0);
            graphics.fillRect(originX, originY, this.screenWidth, this.headerHeight);
            graphics.fillRect(originX, originY + this.headerHeight + mapHeight, this.screenWidth, this.screenHeight - this.headerHeight - mapHeight);
            return;
         }

         // Each column's clip is one 53x56 cell. The strip is shifted by (frameCounter + column) %
         // 4 cells, so the columns cycle through four frames out of step with each other.
         graphics.setClip(0 + 10 + column * 60, baseY + 200 + mapHeight - this.huangZhong2Image.getHeight() + 4 - 56, 53, 56);
         cloudX = 0 + 10 + column * 60 - (this.frameCounter + column) % 4 * 53;
         graphics.drawImage(this.cover5Image, cloudX, baseY + 200 + mapHeight - this.huangZhong2Image.getHeight() + 6, 36);
         ++column;
      }
   }

   /**
    * Advances through sequence when the speaker changes, draws the animated backdrop while on the
    * first pair, then draws the current pair's portrait.
    */
   private void drawSpeaker(Graphics graphics) {
      int character = this.getCharacterIndex();
      if (this.lastCharIndex != character) {
         this.lastCharIndex = character;
         ++this.sequenceIndex;
         // sequence.length >> 1 is 12 pairs, so the index stays at 11 (the last pair) once all
         // speaker changes are used up.
         if (this.sequenceIndex >= this.sequence.length >> 1) {
            this.sequenceIndex = (this.sequence.length >> 1) - 1;
         }
      }

      // The left half is drawn as is, and the right half is drawn mirrored (transform 2) and
      // anchored TOP|RIGHT at the screen's right edge. frameCounter % 2 switches the source
      // between the image's two halves each tick.
      if (this.sequenceIndex == 0) {
         int halfWidth = this.awardBgImage.getWidth() >> 1;
         graphics.setClip(0, 0, halfWidth, this.screenHeight);
         int drawX = 0 - this.frameCounter % 2 * halfWidth;
         graphics.drawImage(this.awardBgImage, drawX, this.headerHeight, 20);
         graphics.setClip(halfWidth, 0, halfWidth, this.screenHeight);
         graphics.drawRegion(this.awardBgImage, this.frameCounter % 2 * halfWidth, 0, halfWidth, this.awardBgImage.getHeight(), 2, this.screenWidth - 0, this.headerHeight, 24);
      }

      this.portraitX = 0 + 2;
      // y is the portrait's bottom edge: 45 pixels below the top of the message frame, kept at
      // least 14 pixels above the screen bottom.
      this.portraitY = this.headerHeight + this.mapImage.getHeight() + 2 + 45;
      if (this.portraitY >= this.screenHeight - 14) {
         this.portraitY = this.screenHeight - 14;
      }

      // Even entries of sequence hold the character and odd entries hold the frame; for example,
      // pair 2 is (2, 1).
      this.drawPortrait(graphics, this.sequence[2 * this.sequenceIndex], this.sequence[2 * this.sequenceIndex + 1], this.portraitX, this.portraitY);
   }

   /**
    * Loads only the fields that are still null. A single try covers all of them, so the first
    * failing load stops the rest, which stay null.
    */
   private void loadImages() {
      try {
         if (this.mapImage == null) {
            this.mapImage = Image.createImage("/map.png");
         }

         if (this.sunImage == null) {
            this.sunImage = Image.createImage("/sun.png");
         }

         if (this.hillImage == null) {
            this.hillImage = Image.createImage("/hill.png");
         }

         if (this.awardBgImage == null) {
            this.awardBgImage = Image.createImage("/awardbg.png");
         }

         if (this.msgFrameImage == null) {
            this.msgFrameImage = Image.createImage("/msgframe.png");
         }

         if (this.guanHeadImage == null) {
            this.guanHeadImage = Image.createImage("/guanhead.png");
         }

         if (this.maZhaoHeadImage == null) {
            this.maZhaoHeadImage = Image.createImage("/mazhaohead.png");
         }

         if (this.huangHeadImage == null) {
            this.huangHeadImage = Image.createImage("/huanghead.png");
         }

         if (this.zhangHeadImage == null) {
            this.zhangHeadImage = Image.createImage("/zhanghead.png");
         }

         if (this.liuBeiHeadImage == null) {
            this.liuBeiHeadImage = Image.createImage("/liuhead.png");
         }

         if (this.arrowImage == null) {
            this.arrowImage = Image.createImage("/arrow.png");
         }

         if (this.cloud0Image == null) {
            this.cloud0Image = Image.createImage("/cloud0.png");
         }

         if (this.cloud1Image == null) {
            this.cloud1Image = Image.createImage("/cloud1.png");
         }

         if (this.huangZhong3Image == null) {
            this.huangZhong3Image = Image.createImage("/huangzhong/3.png");
         }

         if (this.huangZhong4Image == null) {
            this.huangZhong4Image = Image.createImage("/huangzhong/4.png");
         }

         if (this.cover5Image == null) {
            this.cover5Image = Image.createImage("/cover5.png");
         }

         if (this.huangZhong2Image == null) {
            this.huangZhong2Image = Image.createImage("/huangzhong/2.png");
         }
      } catch (Exception ex) {
         System.out.println("loadFaceRes():" + ex);
      }

   }

   private void releaseResources() {
   }

   public void onMenuItem(int item) {
   }
}
