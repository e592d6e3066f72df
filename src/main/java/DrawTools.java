/*
 * Static helpers for a MIDP canvas that lay out, page and animate one shared text box, and draw
 * frames, outlined strings and image-based numbers. startLayout clears the shared state and sets
 * the box. setText or setWrappedText then splits text into pages through wrapLines. Per-frame draw
 * methods (drawTypewriter, drawPage, drawTextWithArrow) read pages[pageIndex] and advance
 * lineIndex, charIndex or scrollY. scrollBy, rewind and jumpToEnd move between pages or finish the
 * reveal. initResources must run first, since wrapping and drawing use plainFont. All state is
 * static, so only one text box is active at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawTools
{
	private static Image backgroundImage = null;

	private static String[] labels = null;
	private static int[] colorPalette = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x888888, 0xFF8844, 0x4488FF, 0x444444};
	private static Image arrowImage = null;

	private static int pageOffset = 0;
	private static int spacing = 0;
	private static long charOffset = 0;

	private static Image[] images = null;
	private static String[][] pageBuffer = null;

	private static int[] widths = null;
	private static int defaultSize = 16;
	private static int byteCounter = 0;
	private static String[][] pages = null;
	/**
	 * Max line width for wrapping; setLayout sets it to areaWidth after clamping to the screen
	 * edge.
	 */
	private static int wrapWidth = -1;
	private static int areaHeight = -1;
	private static int areaX = -1;
	private static int areaY = -1;
	private static int areaWidth = -1;
	private static int alignment = 0; // 0 = left. 1 = center.
	/**
	 * -1 makes the draw methods use white (0xFFFFFF) instead.
	 */
	private static int textColor = -1;
	public static Font boldFont = null;
	public static Font plainFont = null;

	/**
	 * Set only when wrapping gave more than one page; scrollBy does nothing while it is false.
	 */
	private static boolean multiPage = false;
	private static int pageIndex = 0;
	private static boolean atLastPage = false;
	private static int innerMargin = -1;
	/**
	 * Top-of-text y used by the scrolling draws; setLayout starts it at the area's bottom edge, so
	 * text rises from below.
	 */
	private static int scrollY = 0;
	private static boolean pending = false;
	/**
	 * Typewriter position: the line of the current page being revealed and how many of its
	 * characters show.
	 */
	private static int lineIndex = 0;
	private static int charIndex = 0;
	/**
	 * Incremented by every drawTypewriter call; its parity sets whether that frame reveals a
	 * character.
	 */
	private static int frameCounter = 0;
	private static boolean finished = false;
	
	public DrawTools()
	{
		System.out.println("DrawTools()");
	}
	
	/**
	 * Must run before any text is set or drawn, since wrapLines and the draw methods measure with
	 * plainFont. A failed image load is only printed and leaves arrowImage null.
	 */
	public static void initResources()
	{
		boldFont = Font.getFont(Font.FACE_MONOSPACE, (Font.STYLE_BOLD), Font.SIZE_MEDIUM);
		plainFont = Font.getFont(Font.FACE_MONOSPACE, (Font.STYLE_PLAIN), Font.SIZE_SMALL);

		try {
			arrowImage = Image.createImage("/arrow1.png");
		} catch (Exception exception) {
			System.out.println("initTools()" + exception);
		}
	}

	/**
	 * reset must come before setLayout and the color, because it sets the area fields and
	 * textColor back to -1.
	 */
	public static void startLayout(int x, int y, int width, int height, int inset, int align, int color) { 
		reset();
		setLayout(x, y, width, height, inset, align);
		textColor = color;
	}

	public static void setWrappedText(String text, boolean withArrows) {
		int height = areaHeight;
		if(withArrows) {
			// Reserves 24 pixels, the same as the two 12-pixel arrow rows that drawTextWithArrow
			// uses at the top and bottom when withArrows is set.
			height -= 24;
		}
		// Lines per page is the usable height divided by the line pitch (font height + 1). For
		// example, with areaHeight 120, withArrows set and a 15-pixel font: (120 - 24) / 16 = 6 lines.
		pages = DrawTools.wrapLines(text, height / (plainFont.getHeight()+1), wrapWidth, plainFont);
		// A single page is the last page at once; with several pages atLastPage stays false from
		// reset until scrollBy reaches the end.
		if(pages.length > 1) {
			multiPage = true;
			pageIndex = 0;
		} else {
			atLastPage = true;
		}
	}
	/**
	 * With maxLines -1 a page never fills up, so pages split only at "\\p" markers and multiPage
	 * depends on their presence.
	 */
	public static void setText(String text)
	{
		pages = DrawTools.wrapLines(text, -1, wrapWidth, plainFont);

		if(pages.length > 1) {
			multiPage = true;
			pageIndex = 0;
		} else {
			atLastPage = true;
		}
	}
	/**
	 * Goes back to the first page and restarts the typewriter reveal; atLastPage ends up true only
	 * when there is a single page.
	 */
	public static void rewind(int direction) {
		pageIndex = 0;
		lineIndex = 0;
		charIndex = 0;
		atLastPage = (pageIndex==pages.length-1);
		finished = false;
	}
	/**
	 * Moves by direction pages, clamped to the valid range: with 3 pages at index 2, a step of +1
	 * gives 3, which is clamped back to 2. The reveal restarts, so finished is true only when the
	 * new page is one empty line.
	 */
	public static void scrollBy(int direction) {
		if(multiPage) {
			pageIndex += direction;
			pageIndex = Math.max(0, pageIndex);
			pageIndex = Math.min(pages.length -1, pageIndex);

			atLastPage = (pageIndex==pages.length-1);

			lineIndex = 0;
			charIndex = 0;
			finished = (lineIndex == pages[pageIndex].length-1 && charIndex == pages[pageIndex][lineIndex].length());

		}
	}

	/**
	 * Reveals the whole current page at once, by pointing at the end of its last line, unless that
	 * is already the position.
	 */
	public static void jumpToEnd() {
			if(lineIndex < pages[pageIndex].length-1 || charIndex < pages[pageIndex][lineIndex].length()) {
				lineIndex = pages[pageIndex].length - 1;
				charIndex = pages[pageIndex][lineIndex].length();
				finished = true;
			}
	}
	public static boolean isAtLastPage() {
		return atLastPage;
	}

	public static boolean isFinished() {
		return finished;
	}

	/**
	 * Returns the text before the first fullwidth colon (U+FF1A) in the first line of the current
	 * page, or null when there is no colon or it is the first character.
	 */
	public static String getHeading() {
		String heading = null;
		int i=0;
		i = pages[pageIndex][0].indexOf("\uff1a");
		if( i > 0) {
			heading = pages[pageIndex][0].substring(0, i);
		}
		return heading;
	}
	
	private static void setLayout(int x, int y, int width, int height, int inset, int align) {

		areaX = x;
		areaY = y;
		areaWidth = width;
		areaHeight = height; 
		innerMargin = inset;
		alignment = align;

		// Keeps the box inside the screen: x 20 with width 300 on a 240-pixel screen gives width
		// 220.
		areaWidth = Math.min(areaWidth, MainCanvas.SCREEN_WIDTH-areaX);
		wrapWidth = areaWidth;
		scrollY = areaY + areaHeight;
	}
	/**
	 * scrollY and frameCounter are not cleared here; setLayout sets scrollY again.
	 */
	private static void reset() {
		backgroundImage = null;
		labels = null;
		atLastPage = false;
		pageIndex = 0;
		pageOffset = 0;
		spacing = 0;
		images = null;
		pageBuffer = null;
		widths = null;
		defaultSize = 16;
		byteCounter = 0;
		atLastPage = false;
		finished = false;
		pageIndex = 0;
		pages = null;
		wrapWidth = -1;
		areaX = -1;
		areaY = -1;
		areaWidth = -1;
		areaHeight = -1;
		innerMargin = -1;
		textColor = -1;
		multiPage = false;
		lineIndex = 0;
		charIndex = 0;
	}
	public static void setSpacing(int spacing)
	{
		DrawTools.spacing = spacing;
	}

	/**
	 * Draws one frame of a typewriter reveal and advances it. Lines start at scrollY - areaHeight,
	 * which is areaY right after setLayout. Finished lines are drawn, then the first charIndex
	 * characters of the current line. While a full line still fits below the current one, the
	 * reveal moves on. Otherwise the text scrolls up 2 pixels this frame and the reveal waits.
	 */
	public static void drawTypewriter(Graphics graphics, boolean vertical, Image img) {
		int x = areaX;
		int x2 = areaX + areaWidth;
		int centerX = areaX + (areaWidth>>1);
		int y = areaY;
		int y2 = areaY + areaHeight;
		int dy = y;
		final int lineHeight = plainFont.getHeight()+1;
		int startLineY = scrollY - areaHeight;
		int dx = x;
		int i = 0;
		++frameCounter;
		// Odd frames add 1 to charIndex and even frames add 0, so one character appears every two
		// frames.
		int speed = frameCounter%2; //0, 1

		if(textColor == -1) {
			graphics.setColor(0x00FFFFFF);
		} else {
			graphics.setColor(textColor);
		}
		graphics.setFont(plainFont);
		graphics.setClip(x, y, areaWidth, areaHeight);

		for(i = 0; i < lineIndex; i++, startLineY+=lineHeight) {
			// Lines scrolled wholly above the area are skipped.
			if( startLineY > y-lineHeight ) {
				graphics.drawString(pages[pageIndex][i], dx, startLineY, (Graphics.TOP | Graphics.LEFT));
			}
		}

		graphics.drawSubstring(pages[pageIndex][lineIndex], 0, charIndex, dx, startLineY, (Graphics.TOP | Graphics.LEFT));
		// After the loop startLineY is the current line's top; this tests for room for one more
		// line below it.
		if( y2 - startLineY >= lineHeight ) {
			if(charIndex >= pages[pageIndex][lineIndex].length()) {
				if(lineIndex >= pages[pageIndex].length-1) {
					finished = true;
				} else {
					lineIndex++;
					charIndex = 0;
				}
			} else {
				charIndex += speed;
			}
		} else {
			scrollY -= 2;
		}
	}

	/**
	 * Draws every line of the current page scrolling upward, drawing only rows that overlap the
	 * area. Lines start one line height above scrollY, so the first line starts just above the
	 * bottom edge.
	 */
	public static void drawPage(Graphics graphics, boolean vertical, Image img)

	{
		int x = areaX;
		int x2 = areaX + areaWidth;
		int centerX = areaX + (areaWidth>>1);
		int y = areaY;
		int y2 = areaY + areaHeight;
		int dy = y;
		final int lineHeight = plainFont.getHeight()+1;
		int startLineY = scrollY - lineHeight;
		int dx = x;
		int i = 0;

		if(textColor == -1) {
			graphics.setColor(0x00FFFFFF);
		} else {
			graphics.setColor(textColor);
		}
		graphics.setFont(plainFont);
		graphics.setClip(x, y, areaWidth, areaHeight);

		for(i = 0; i < pages[pageIndex].length; i++, startLineY+=lineHeight) {
			if( startLineY > y-lineHeight && startLineY < y+areaHeight) {
				if(alignment == 1) {
					graphics.drawString(pages[pageIndex][i], centerX, startLineY+0, (Graphics.TOP | Graphics.HCENTER));
				} else {
					graphics.drawString(pages[pageIndex][i], dx, startLineY+0, (Graphics.TOP | Graphics.LEFT));
				}
			}
		}
		if(!vertical) {
			// Scrolls 1 pixel a frame until the page's last line sits fully inside the area's
			// bottom row, then stops.
			if(scrollY + (pages[pageIndex].length-1)*lineHeight > y2) {
				scrollY--;
			}
		} else {
			// In vertical mode the sum of scrollY and (lines + 1) line heights is compared with
			// dx: it moves 2 pixels a frame while larger, and img is drawn centered in the area
			// once the sum is at most dx + 30.
			if(scrollY + (pages[pageIndex].length+1)*lineHeight > dx) {
				scrollY -= 2;
			}
			if(scrollY + (pages[pageIndex].length+1)*lineHeight <= dx+30) {
				if(img != null) {
					int imgX = centerX;
					int imgY = y+(areaHeight/2);
					int imgW = img.getWidth();
					int imgH = img.getHeight();
					int imgDX = imgX - (imgW>>1);
					int imgDY = imgY - (imgH>>1);
					graphics.setClip(imgDX, imgDY, imgW, imgH);
					graphics.drawImage(img, imgDX, imgDY, (Graphics.TOP | Graphics.LEFT));
				}
			}

		}
		// Restores the full-screen clip so later drawing is not cut to the text area.
		graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Draws a frame of any size from img taken as a 3x3 grid of cells, each a third of its width
	 * and height (a 24x24 image gives 8x8 cells). Each cell is chosen by clipping to the target
	 * spot and drawing the whole image shifted so the wanted cell lands there. Corners stay fixed,
	 * and the middle row and column repeat to fill. A null img draws a filled rectangle with a
	 * white outline instead.
	 */
	public static void drawNineSlice(Graphics graphics, Image img, int x, int y, int width, int height) {
	

		Image image = img;

		if(image == null) {
			//Use plain graphics.
			graphics.setColor(0x000044FF);
			graphics.setClip(0,  0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(0x00FFFFFF);
			graphics.drawRect(x, y, width, height);
			return;
		}

		int w = width;
		int h = height;
		int tempx, tempy;
		int sx = x;
		int sy = y;

		tempx = sx;
		tempy = sy;
		int smallWidth = image.getWidth()/3,
			smallHeight = image.getHeight()/3;

		int remainingWidth = 0;
		int remainingHeight = 0;



		// Too small for any middle cell: each quarter of the area shows the matching corner of the
		// image, using right or bottom anchors for the far corners.
		if( w < (smallWidth*2) && h < (smallHeight*2) ) {
	
			/** If the requested area cannot fit any of the image's middle partitions,
			   just draw yourwhole image in freest chunks possible as
			   four quarters of your image
			   **/
			graphics.setClip(tempx, tempy, w>>1, h>>1);
			graphics.drawImage(image, tempx, tempy, (Graphics.TOP | Graphics.LEFT));

			graphics.setClip(tempx+(w>>1), tempy, w>>1, h>>1);
			graphics.drawImage(image, tempx+w, tempy, (Graphics.TOP | Graphics.RIGHT));

			graphics.setClip(tempx, tempy+(h>>1), w>>1, h>>1);
			graphics.drawImage(image, tempx, tempy+h, (Graphics.BOTTOM | Graphics.LEFT));

			graphics.setClip(tempx+(w>>1), tempy+(h>>1), w>>1, h>>1);
			graphics.drawImage(image, tempx+w, tempy+h, (Graphics.BOTTOM | Graphics.RIGHT));
		}

		else if( w < (smallWidth*2) ) {
	
			//draw the left and right sides, clipping vertically, and only as far as the lower border.


			while( tempy < (sy + h - smallHeight) ) {

				// The first row shows the image's top cells; later rows shift the image up one
				// cell to repeat its middle row.
				int topCorrection = (tempy == sy) ? 0 : 1;
				// Trims the last middle tile so it stops where the bottom border starts: sy 0, h
				// 30, cell 8 puts the border at 22, so the tile at 16 is cut by 2 to 6 pixels.
				int bottomCorrection = (tempy + smallHeight > (sy+h)-smallHeight ) ?
											(tempy + smallHeight) - ((sy+h)-smallHeight ) :
											0;

				graphics.setClip(tempx, tempy, w>>1, smallHeight-bottomCorrection);
				graphics.drawImage(image, tempx, tempy-(topCorrection*smallHeight), (Graphics.TOP | Graphics.LEFT));
				graphics.setClip(tempx+(w>>1), tempy, w>>1, smallHeight-bottomCorrection);
				graphics.drawImage(image, tempx+w, tempy-(topCorrection*smallHeight), (Graphics.TOP | Graphics.RIGHT));
	
				tempy += smallHeight;
				
			}
			//draw the lower border
			graphics.setClip(sx, sy+h-smallHeight, w>>1, smallHeight);
			// The image is placed two cells above the border's top, so its bottom row falls inside
			// the clip.
			graphics.drawImage(image, sx, sy+h-smallHeight-2*smallHeight, (Graphics.TOP | Graphics.LEFT));
			graphics.setClip(sx+(w>>1), sy+h-smallHeight, w>>1, smallHeight);
			graphics.drawImage(image, sx+w, sy+h, (Graphics.BOTTOM | Graphics.RIGHT));

		}

		else if( h < (smallHeight*2) ) {
	
			//draw the top and bottom sides, clipping horizontally, and only as far as the right border.
	
			while( tempx < (sx + w - smallWidth) ) {

				int leftCorrection = (tempx == sx) ? 0 : 1;
				int rightCorrection = (tempx + smallWidth > (sx+w)-smallWidth ) ?
											(tempx + smallWidth) - ((sx+w)-smallWidth ) :
											0;
	
				// The top half shows the image's top row and the bottom half, anchored to the
				// bottom, its bottom row; after the first column the image moves left one cell so
				// its middle column repeats.
				graphics.setClip(tempx, tempy, smallWidth, h>>1);
				graphics.drawImage(image, tempx-(leftCorrection*smallWidth), tempy, (Graphics.TOP | Graphics.LEFT));

				graphics.setClip(tempx, tempy+(h>>1), smallWidth, h>>1);
				graphics.drawImage(image, tempx-(leftCorrection*smallWidth), tempy+h, (Graphics.BOTTOM | Graphics.LEFT));
	
				tempx += smallWidth;
			}
			//draw the right borders
			graphics.setClip(sx+w-smallWidth, sy, smallWidth, h>>1);
			graphics.drawImage(image, sx+w, sy, (Graphics.TOP | Graphics.RIGHT));

			graphics.setClip(sx+w-smallWidth, sy+(h>>1), smallWidth, h>>1);
			graphics.drawImage(image, sx+w, sy+h, (Graphics.BOTTOM | Graphics.RIGHT));
		}

		else {	
			// Full grid: each row tiles the middle columns up to the right border, then adds the
			// right-column cell. The bottom row and bottom-right corner follow after the loop.
			while( tempy < (sy + h - smallHeight) ) {

				int topCorrection = (tempy == sy) ? 0 : 1;

				while( tempx < (sx + w - smallWidth) ) {

					//Left correction
					int leftCorrection = (tempx == sx) ? 0 : 1;


					//Right correction
					int rightCorrection = (tempx + smallWidth > (sx+w)-smallWidth ) ?
										(tempx + smallWidth) - ((sx+w)-smallWidth ) :
										0;

					// The clip width is trimmed by rightCorrection so the last middle tile does
					// not cover the right border.
					graphics.setClip(tempx, tempy, smallWidth-rightCorrection, smallHeight);
					graphics.drawImage(image,
								tempx-(leftCorrection*smallWidth),
								tempy-(topCorrection*smallHeight),
								(Graphics.TOP | Graphics.LEFT));
					tempx += smallWidth;
					
				}

				//Bottom correction
				int bottomCorrection = (tempy + smallHeight > (sy+h)-smallHeight ) ?
										(tempy + smallHeight) - ((sy+h)-smallHeight ) :
										0;

				graphics.setClip(sx+w-smallWidth, tempy, smallWidth, smallHeight-bottomCorrection);
				// Shifting the image left by two cells from the border's x puts its right column
				// inside the clip.
				graphics.drawImage(image, sx+w-smallWidth-(2*smallWidth), tempy-(topCorrection*smallHeight), (Graphics.TOP | Graphics.LEFT));
				tempy += smallHeight;
				// Each row's column loop starts again from the left edge.
				tempx = sx;
			}

			while( tempx < (sx + w - smallWidth) ) {
				int leftCorrection = (tempx == sx) ? 0 : 1;
				int rightCorrection = (tempx + smallWidth > (sx+w)-smallWidth ) ?
									(tempx + smallWidth) - ((sx+w)-smallWidth ) :
									0;
				graphics.setClip(tempx, (sy+h)-smallHeight, smallWidth-rightCorrection, smallHeight);
				graphics.drawImage(image, tempx-(leftCorrection*smallWidth), sy+h-smallHeight-(2*smallHeight), (Graphics.TOP | Graphics.LEFT));
				tempx += smallWidth;
			}

			// Bottom-right corner: the image is shifted two cells left and two up so its last cell
			// fills the clip.
			graphics.setClip(sx+w-smallWidth, sy+h-smallHeight, smallWidth, smallHeight);
			graphics.drawImage(image, sx+w-smallWidth-(2*smallWidth), sy+h-smallHeight-(2*smallHeight), (Graphics.TOP | Graphics.LEFT));
		}
	}

	/**
	 * Draws the current page with no animation, starting at areaY, or 12 pixels lower when
	 * withArrows reserves the top arrow row. An up arrow appears when a multi-page text is past
	 * its first page.
	 */
	public static void drawTextWithArrow(Graphics graphics, boolean arrowOnLastPage, boolean withArrows) {
		int x = areaX;
		int x2 = areaX + areaWidth;
		int centerX = areaX + (areaWidth>>1);
		int y = areaY;
		int y2 = areaY + areaHeight;
		int dy = y;
		if(withArrows) {
			dy += 12;
		}
		final int lineHeight = plainFont.getHeight()+1;
		int dx = x;
		int offset = y2 - lineHeight;

		if(textColor == -1) {
			graphics.setColor(0x00FFFFFF);
		} else {
			graphics.setColor(textColor);
		}
		graphics.setFont(plainFont);
		//Draw small up arrow at top of screen
		if(withArrows && multiPage && pageIndex > 0) {
			drawArrow(graphics, centerX-6, y, false);
		}
		offset -= 16;
		graphics.setClip(x, y, x2-x, y2-y);
		int i = 0;
		for(i = 0; i < pages[pageIndex].length; i++, dy+=lineHeight) {
			if(alignment == 1) {
				graphics.drawString(pages[pageIndex][i], centerX, dy+0, (Graphics.TOP | Graphics.HCENTER));
			} else {
				graphics.drawString(pages[pageIndex][i], dx, dy+0, (Graphics.TOP | Graphics.LEFT));
			}
		}
		if(withArrows) {
			// On the last page an arrow is drawn only if arrowOnLastPage is set. Other pages of a multi-page
			// text get the other arrow frame.
			if(atLastPage) {
				if(arrowOnLastPage) {
					drawScrollArrow(graphics, centerX-6, y2-12, true);
				}
			}
			else if(multiPage){
				drawScrollArrow(graphics, centerX-6, y2-12, false);
			}
		}
		graphics.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);

	}
	/**
	 * Shows the top-left 15x12 corner of arrowImage at (x, y); reset chooses whether the
	 * full-screen clip is restored afterwards.
	 */
	public static void drawArrow(Graphics g, int x, int y, boolean reset) {
		g.setClip(x, y, 15, 12);
		g.drawImage(arrowImage, x, y, (Graphics.TOP | Graphics.LEFT));
		if(reset) {
			g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
		}
	}
	/**
	 * Clips a 12x12 square at (x, y) and shifts arrowImage up so a different 12-pixel band fills
	 * it: 24 pixels down into the image when isUp is set, 12 pixels down otherwise.
	 */
	public static void drawScrollArrow(Graphics g, int x, int y, boolean isUp) {
		int dy = 0;
		if(isUp) {
			dy = y - (2*12);
			g.setClip(x, y, 12, 12);
			g.drawImage(arrowImage, x, dy, (Graphics.TOP | Graphics.LEFT));
		} else {
			g.setClip(x, y, 12, 12);
			g.drawImage(arrowImage, x, y-12, (Graphics.TOP | Graphics.LEFT));
		}
		g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Returns only the first page; with no line limit, text after a "\\p" marker is dropped.
	 */
	public static String[] wrapText( String str, int maxWidth, Font font ) {
		return wrapLines(str, -1, maxWidth, font)[0];
	}

	/**
	String wrapping into pages of lines. "\\n" forces a line break,
	"\\p" forces a page break; maxLines (-1 for no limit) caps the lines per page.
	**/
	public static String[][] wrapLines( String str, int maxLines, int maxWidth, Font font ) {
		// In Java source "\\n" and "\\p" are two-character sequences, a backslash and a letter,
		// not newline characters. Each pass of the loop makes one line from textIndexStart and
		// sets nextStart to where the next line begins.
		int length = str.length();

		Vector pages = new Vector();
		Vector lines = null;
		int textIndexStart = 0;
		int lineCount = 0;
		int lineWidth = 0;

		int newlineIndex = 0;
		int pageBreakIndex = 0;
		String line;
		do {
			boolean allDone = false;
			boolean addLine = false;
			int textIndexLimit = length;
			boolean skipNext = false;
			boolean breakMidWord = false;

			if(lines == null) {
				if(maxLines != -1) {
					lines = new Vector(maxLines);
				} else {
					lines = new Vector();
				}
				lineCount = 0;
			}

			//Calculate next newline position if necessary.
			if(newlineIndex <= textIndexStart) {
				newlineIndex = str.indexOf("\\n", textIndexStart);
				if(newlineIndex == -1) {
					//Value equal to str length, out of range.
					newlineIndex = length;
				}
			}

			//Calculate next page break position if necessary.
			if(pageBreakIndex <= textIndexStart) {
				pageBreakIndex = str.indexOf("\\p", textIndexStart);
				if(pageBreakIndex == -1) {
					//Value equal to str length, out of range.
					pageBreakIndex = length;
				}
			}

			int searchStart;
			int textIndexEnd;
			int nextStart;
			// The nearer marker ends this line; a page break also closes the page. If neither
			// marker exists, both equal length and the line runs to the end of the text.
			if(pageBreakIndex < newlineIndex) {
				searchStart = textIndexStart;
				textIndexEnd = pageBreakIndex;
				nextStart = pageBreakIndex + "\\p".length();
				allDone = true;
				addLine = true;
			} else if (newlineIndex < pageBreakIndex) {
				searchStart = textIndexStart;
				textIndexEnd = newlineIndex;
				nextStart = newlineIndex + "\\n".length();
				addLine = true;
			} else {
				//Reached end of string. No page break or hard linebreaks detected.
				searchStart = textIndexStart;
				textIndexEnd = length;
				nextStart = length;
			}

			int nextspace = str.indexOf(' ', searchStart);

			if ( nextspace == -1 ) {
				nextspace = length;
			}

			int rightboundary = Math.min(nextspace, textIndexEnd);
			int testWidth = lineWidth + font.substringWidth(str, textIndexStart, rightboundary-textIndexStart);
			int previousspace = -1;
			//Extend the line word by word while it still fits.
			while (testWidth < maxWidth && rightboundary != -1)
			{
				previousspace = rightboundary;
				if (previousspace == textIndexEnd) {
					break;
				}
				rightboundary = str.indexOf(' ', rightboundary+1);

				if ( rightboundary > textIndexEnd ||
					 rightboundary == -1)
				{
					rightboundary = textIndexEnd;
				}
				testWidth = lineWidth + font.substringWidth(str, textIndexStart, rightboundary-textIndexStart);
			}

			// previousspace is still -1 only when the very first word is already too wide.
			if (previousspace == -1)
			{
				//Not even the first word fits: break mid-word.
				breakMidWord = true;
			}
			else if (previousspace < textIndexEnd)
			{
				//Wrap at the last space that fits.
				textIndexEnd = previousspace;
				nextStart = previousspace + 1;
				addLine = true;
				allDone = false;
			}

			int newLineWidth = lineWidth + font.substringWidth(str, textIndexStart, textIndexEnd-textIndexStart);
			line = str.substring(textIndexStart, textIndexEnd);

			if (breakMidWord)
			{
				//Take as many characters as fit in the width.
				nextStart = textIndexStart;
				// Adds one character at a time, keeping the last candidate narrower than maxWidth.
				// On the first candidate that is too wide, nextStart steps back so that character
				// begins the next line.
				while (true) {
					nextStart++;
					String candidate = str.substring(textIndexStart, nextStart);
					if (font.stringWidth(candidate) < maxWidth) {
						line = candidate;
						if (nextStart < length) {
							continue;
						}
					} else {
						allDone = false;
						nextStart--;
					}
					addLine = true;
					break;
				}
			}

			lineWidth = newLineWidth;
			if(addLine) {
				lines.addElement( line);
				line = null;
				lineCount++;
				lineWidth = 0;

				// A full page closes here, so the next pass starts a new Vector.
				if( maxLines != -1 && lineCount >= maxLines ) {
					allDone = true;
				}
			}

			if(allDone) {
				pages.addElement(lines);
				lines = null;
			}

			if(skipNext) {
				nextStart++;
			}
			textIndexStart = nextStart;
		} while (textIndexStart < length);
		// Whatever is left after the loop becomes the final page, including a line not yet added.
		if(lines != null) {
			if(line != null) {
				lines.addElement(line);
				line = null;
			}
			pages.addElement(lines);
		}

		// Copies the Vectors of lines into a plain String[][] for the callers.
		String[][] strTextPages = new String[pages.size()][];
		for(int i = 0; i < pages.size(); i++) {
			Vector pageLines = (Vector)pages.elementAt(i);
			int size = pageLines.size();

			strTextPages[i] = new String[size];
			for(int j = 0; j < size; j++) {
				String text = (String)pageLines.elementAt(j);

				strTextPages[i][j] = text;
			}
		}
		return strTextPages;
	}

	//Static method for draw string w/ outline
	public static void drawOutlinedString(Graphics g, Font f, String str, int fillColor, int outlineColor, int x, int y, int alignment) {
		if(f == null) {
			f = plainFont;
		}
		g.setFont(f);
		g.setClip(0,  0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);

		g.setColor(outlineColor);
		g.drawString(str, x-1, y, alignment);
		g.drawString(str, x+1, y, alignment);
		g.drawString(str, x, y-1, alignment);
		g.drawString(str, x, y+1, alignment);
		g.setColor(fillColor);
		g.drawString(str, x, y, alignment);
	}
	public static void drawCurrentLine(Graphics g, int x, int y, int alignment) {
		// Outline color -1 becomes white, since setColor uses only the low 24 bits.
		drawOutlinedString(g, null, pages[pageIndex][0], DrawTools.textColor, -1, x, y, alignment);
	}
	/**
	 * font is a horizontal strip of glyphCount equal-width glyphs, and glyph d shows digit d.
	 * Digits are drawn right to left from the least significant one, each by clipping one cell and
	 * shifting the strip. positions holds triplets (slot, glyph index, y offset) that put extra
	 * glyphs at those slots. Anchor bits use the Graphics values HCENTER 1, VCENTER 2, LEFT 4,
	 * RIGHT 8, TOP 16 and BOTTOM 32.
	 */
	public static void drawImageNumber(Graphics g, Image font, int number, int glyphCount, int width, byte[] positions, int spacing, int x, int y, int anchor) {
		byte charCount = 0;
		int i = 0;
		int count = number;
		byte j = 0;
		int holdOffset = 0;

		int fontWidth = font.getWidth()/glyphCount;
		int fontHeight = font.getHeight();
		//width to draw
	
		if(width == -1) { //count the digits
			width = 0;
			// Counts decimal digits: 305 gives 3, and 0 gives 1 because the loop body runs once
			// first.
			do {
				width++;
			} while((count/=10) > 0);
		}

		if(positions != null) {
			width += (positions.length/3);
		}

		int drawWidth = (fontWidth+spacing)*width;

		int startX, startY;
		startX = startY = 0;

		if((anchor&0x01) == 1) //HCenter
		{
			// Drawing moves left from startX, so with 8-pixel glyphs, no spacing and 3 cells, x
			// 100 gives startX 112 and cells at 104, 96 and 88, centered on 100.
			startX = x + (drawWidth>>1);
		}
		else if(((anchor&0x04)>>2) == 1) {//Left
			//digits are drawn leftwards from here, ending at x
			startX = x + drawWidth;
		}
		else if(((anchor&0x08)>>3) == 1) { //Right
			startX = x;
		}
		if(((anchor&0x02)>>1) == 1) //VCenter
		{
			startY = y - (fontHeight>>1);
		}
		else if(((anchor&0x10)>>4) == 1) //Top
		{
			//draw down
			startY = y;
		}
		else if(((anchor&0x20)>>5) == 1) //bottom
		{
			startY =y-fontHeight;
		}
		count = number;

		while(width > charCount) {
			startX -= (fontWidth+spacing);

			// An inserted glyph takes this slot and no digit is used. j stops at the last triplet
			// so it stays in range.
			if((positions != null) && (charCount == positions[3*j])) {
				g.setClip(startX, startY+positions[3*j+2], fontWidth, fontHeight);
				g.drawImage(font, startX-(positions[3*j+1]*fontWidth), startY+positions[3*j+2], ( Graphics.TOP | Graphics.LEFT) );
				j++;
				if(j >= (positions.length/3)) {
					j--;
				}
				charCount++;
				continue;
			}
			// Takes the lowest remaining digit and shifts the strip so that digit's glyph lands in
			// the clip.
			byte portion = (byte)(count%10);
			g.setClip(startX, startY, fontWidth, fontHeight);
			g.drawImage(font, startX-portion*fontWidth, startY, (Graphics.TOP | Graphics.LEFT));
			count /= 10;
			charCount++;
		}
		g.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
	}
}
