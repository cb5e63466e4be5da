/*
 * Game canvas that paints each frame, turns device key events into bit masks, and holds the shared
 * images and bitmap fonts. setup must run before the first paint, because paint calls the game and
 * engine objects that setup stores. When the platform does not double-buffer, setup also creates a
 * screen-sized off-screen image, which paint copies to the screen. keyPressed and keyReleased only
 * OR bits into static masks; GameLoop turns these once per frame into held, pressed and
 * just-released sets, read through the isKey methods. Text goes to a system Font, or, when font
 * flag 0x1000 is set, to a bitmap font whose low flag byte picks an image slot from 13 to 20 and
 * whose FontData sits at that slot minus 13.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameView
extends Canvas
{
	
	private GameMIDlet midlet;
	private GameMIDlet game;
	private GameEngine engine;
	
	public static int screenWidth;
	public static int screenHeight;
	public static boolean doubleBuffered;
	/**
	 * Target of every draw helper; setup points it at the buffer, and each paint sets it again.
	 */
	public Graphics graphics;
	public static Image buffer;

	
	/**
	 * The key masks are static and shared with GameLoop: the key callbacks write keysDown and
	 * keysReleased, and the loop derives keysHeld, keysPressed, keysJustReleased and keysPrev once
	 * per frame.
	 */
	public static int keysDown = 0;
	public static int keysSeen = 0;
	public static int keysHeld = 0;
	public static int keysPressed = 0;
	public static int keysReleased = 0;
	public static int keysPrev = 0;
	public static int keysJustReleased = 0;
	
	/**
	 * Key input is taken only while this is 1; AssetLoader sets it to 0 while loading.
	 */
	public static int state = 1;
	
	public static long frameStart = 0L;
	public static long memoryTotal = 0L;
	public static long memoryUsed = 0L;
	public static long memoryPercent = 0L;
	
	public byte fontCount = 0;
	public FontData[] fonts;
	public static final Image[] images;
	Font font;
	/**
	 * Current text flags: bit 0x1000 selects a bitmap font, and the low byte gives its slot.
	 */
	int fontFlags;
	int lastFontFlags;

	
	public GameView(GameMIDlet midlet)
	{
		fonts = null;
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		doubleBuffered = isDoubleBuffered();
		
		// setup creates the buffer, and only when the platform does not double-buffer.
		buffer = null;
		graphics = null;
		state = 1;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	public void paint(Graphics g)
	{
		// Draws into the off-screen buffer when one exists, otherwise straight onto the screen's
		// Graphics. A new Graphics takes the system font last chosen, which setFontFlags sets
		// only when it changes.
		graphics = buffer != null ? buffer.getGraphics() : g;
		graphics.setFont(font);
		// Phase 1 draws the intro while introStep is 0, then the menu. Other phases render through
		// the engine only when it asks for a redraw; otherwise an existing buffer is shown again
		// unchanged.
		if (game.phase == 1)
		{
			if (game.introStep ==  0) { game.stepIntro(game); }
			else { game.stepMenu(game); }
		}
		else if (engine.engineRedraw)
		{
			engine.renderFrame();
		}
		// Pending save and exit requests are handled here, after drawing and before the buffer is
		// copied to the screen.
		if (game.pendingSave)
		{
			game.saveState(game);
		}
		
		if (game.pendingExit)
		{
			game.handleExit(game);
		}
		
		if (buffer != null)
		{
			// The buffer covers the screen from the origin.
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	
	// Maps a device key code to the game's key bit; bit 30 is always set.
	int keyCodeToMask(int keyCode)
	{
		int result = 0;
		// Codes not listed yield only bit 30, so even an unknown key makes keysDown nonzero.
		// Example: KEY_NUM5 gives 1024 | 1073741824.
		switch (keyCode)
		{
	      case -1: 
	    		  result = 1;
	    		  break;
	      case -5: 
	    		  result = 4;
	    		  break;
	      case -2: 
	    		  result = 8;
	    		  break;
	      case -6: 
	    		  result = 2;
	    		  break;
	      case KEY_STAR: 
	    		  result = 32768;
	    		  break;
	      case KEY_NUM0: 
	    		  result = 32;
	    		  break;
	      case KEY_NUM1: 
	    		  result = 64;
	    		  break;
	      case KEY_NUM2: 
	    		  result = 128;
	    		  break;
	      case KEY_NUM3: 
	    		  result = 256;
	    		  break;
	      case KEY_NUM4: 
	    		  result = 512;
	    		  break;
	      case KEY_NUM5: 
	    		  result = 1024;
	    		  break;
	      case KEY_NUM6: 
	    		  result = 2048;
	    		  break;
	      case KEY_NUM7: 
	    		  result = 4096;
	    		  break;
	      case KEY_NUM8: 
	    		  result = 8192;
	    		  break;
	      case KEY_NUM9: 
	    		  result = 16384;
	    		  break;
	      case KEY_POUND: 
	    		  result = 65536;
	    		  break;
	      // -7 and -21 set the same bit, as do -8 and -22.
	      case -7: 
	      case -21: 
	    		  result = 262144;
	    		  break;
	      case -8: 
	      case -22: 
	    		  result = 131072;
	    		  break;
	      case -20: 
	    		  result = 524304;
	    		  break;
	      case -14: 
	    		  result = 2097152;
	    		  break;
	      case -52: 
	    		  result = 8388608;
	    		  break;
	      case -53: 
	    		  result = 16777216;
	    		  break;
	      case -51: 
	    		  result = 4194304;
		}
		return result | 1073741824;
	}
	
	
	protected void keyPressed(int keyCode)
	{
		// While state is not 1, for example during asset loading, key events are dropped rather
		// than queued.
		if (state != 1) { return; }
		keysDown |= keyCodeToMask(keyCode);
	}
	
	protected void keyReleased(int keyCode)
	{
		if (state != 1) { return; }
		keysReleased |= keyCodeToMask(keyCode);
	}
	
	
	public boolean isKeyPressed(int keyMask)
	{
		return (keysPressed & keyMask) != 0;
	}
	
	public boolean isKeyHeld(int keyMask)
	{
		return (keysHeld & keyMask) != 0;
	}
	
	public boolean isKeyJustReleased(int keyMask)
	{
		return (keysJustReleased & keyMask) != 0;
	}
	
	
	public void addKeys(int keyMask)
	{
		// Lets code inject key bits as though the keys were pressed; like real keys, they are
		// dropped while state is not 1.
		if (state != 1) { return; }
		keysDown |= keyMask;
	}
	
	public void clearKeys()
	{
		// Every mask is reset, including keysPrev, so no release from before the call is reported
		// as just released.
		keysDown = 0;
    	keysSeen = 0;
    	keysHeld = 0;
    	keysPressed = 0;
    	keysReleased = 0;
    	keysPrev = 0;
    	keysJustReleased = 0;
	}
	
	
	protected void setup(GameMIDlet game, GameEngine engine)
	{
		this.game = game;
		this.engine = engine;
		if (!doubleBuffered)
		{
			// The buffer matches the screen size, so paint can copy it to the origin without
			// scaling.
			buffer = Image.createImage(screenWidth, screenHeight);
			graphics = buffer.getGraphics();
		}
	}

	
	
	boolean clipToRegion(int left, int top, int width, int height, int bottomInset)
	{
		// Clips like clipToRect, but the bottom bottomInset pixels count as off screen. Example:
		// with screen height 320 and inset 20, top 290 and height 30 give a clip height of 10, and
		// top 310 returns false.
		if (left > screenWidth) {return false; }
		if (top > screenHeight - bottomInset) {return false; }
		
		int w = width;
		int h = height;
		
		if (w == 0)
	    {
			w = screenWidth;
	    }
	    if (h == 0)
	    {
	      h = screenHeight - bottomInset;
	    }
	    
	    if (left < 0)
	    {
	      w += left;
	      if (w <= 0) {return false; }
	      left = 0;
	    }
	    if (top < 0)
	    {
	      h += top;
	      if (h <= 0) {return false; }
	      top = 0;
	    }
	    if (left + w > screenWidth)
	    {
	      w = screenWidth - left;
	    }
	    if (top + h > screenHeight - bottomInset)
	    {
	      h = screenHeight - bottomInset - top;
	    }
	    graphics.setClip(left, top, w, h);
	    return true;
	}
	
	
	boolean clipToRect(int left, int top, int width, int height)
	{
		// A width or height of 0 stretches to the screen edge. Returns
		// false, leaving the clip unchanged, when nothing is on screen. Example: left -5 with
		// width 20 gives clip x 0, width 15.
		if (left > screenWidth) {return false; }
		if (top > screenHeight) {return false; }
		
		int w = width;
		int h = height;
		
		if (w == 0)
	    {
			w = screenWidth;
	    }
	    if (h == 0)
	    {
	      h = screenHeight;
	    }
	    
	    if (left < 0)
	    {
	      w += left;
	      if (w <= 0) {return false; }
	      left = 0;
	    }
	    if (top < 0)
	    {
	      h += top;
	      if (h <= 0) {return false; }
	      top = 0;
	    }
	    // The right and bottom overhang is trimmed. For example, on a 240-wide screen, left 230
	    // with width 20 gives width 10.
	    if (left + w > screenWidth)
	    {
	      w = screenWidth - left;
	    }
	    if (top + h > screenHeight)
	    {
	      h = screenHeight - top;
	    }
	    graphics.setClip(left, top, w, h);
	    return true;
	}
	
	public void drawImage(Image image, int left, int top, int maxWidth, int maxHeight, int single)
	{
		try
		{
			// A single value of 1 resets the clip to the full screen first; otherwise the image is
			// cut by whatever clip the previous call left. Exceptions from drawing are printed and
			// swallowed.
			if (single == 1)
			{
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void drawImageRegion(Image image, int sx, int sy, int sh, int sw, int dx, int dy)
	{
		try
		  {
		    // The region is drawn mirrored left to right.
		    graphics.drawRegion(image, sx, sy, sw, sh, Sprite.TRANS_MIRROR, dx, dy, Graphics.TOP | Graphics.LEFT);
		  }
		  catch (Exception e)
		  {
		    e.printStackTrace();
		  }
	}
	
	
	void drawImageAnchored(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}
	
	
	void drawImageClipped(Image image, int x, int y, int clipX, int clipY, int height, int width)
	{
		// Only the width by height window at (x, y) is shown. The image is shifted so that its
		// pixel (clipX, clipY) lands on (x, y), and the clip stays set afterward.
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
	}
	
	
	Image getImage(int index)
	{
		return images[index];
	}
	
	public void fillScreen(int color)
	{
		// Any earlier clip is cleared so the whole screen is filled; the full-screen clip stays in
		// effect for later draws.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	
	public void fillRect(int x, int y, int width, int height, int color)
	{
		// The fill is clipped to the on-screen part of the rectangle, and that clip remains set
		// afterward.
		clipToRect(x, y, width, height);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		
	}
	
	// Converts the game's alignment flags into Graphics anchor constants.
	int toAnchor(int align)
	{
		int anchor = 0;
		// Vertical picks 0x1 for top, else 0x2 for vertical center, else bottom. Horizontal picks
		// 0x8 for left, else 0x10 for center, else right. Example: 0x11 gives TOP | HCENTER, and 0
		// gives BOTTOM | RIGHT.
		if ((align & 0x1) == 1) { anchor |= Graphics.TOP; }
		else if ((align & 0x2) == 2) { anchor |= Graphics.VCENTER; }
		else { anchor |= Graphics.BOTTOM; }
		if ((align & 0x8) == 8) { anchor |= Graphics.LEFT; }
		else if ((align & 0x10) == 16) { anchor |= Graphics.HCENTER;}
		else { anchor |= Graphics.RIGHT; }
		return anchor;
	}
	  
	void drawText(String text, int x, int y, int flags, int color)
	{
		// Bit 0x1000 of the current font flags selects the bitmap font, which draws in its own
		// image colors with its top-left at (x, y). The flags and color arguments apply only to
		// the system-font path.
		if ((fontFlags & 0x1000) == 4096)
		{
			drawFontText(fontFlags, x, y, text);
		}
		else
		{
			graphics.setColor(color);
			graphics.drawString(text, x, y, toAnchor(flags));
		}
	}
	
	void drawFontText(int fontFlags, int x, int y, String text)
	{
		int ty = 0;
		int advance = 0;

		
		
		int length = text.length();
		// The low byte is the image slot, from 13 to 20; minus 13, it is the index into fonts.
		int fontIndex = fontFlags & 0xFF;
		FontData font = fonts[fontIndex - 13];
		int spacingAdjust = fontIndex == 19 ? 0 : 1;
		int i = 0;
		while (i < length)
		{
			char c = text.charAt(i++);
			// Control characters are skipped. Glyphs are indexed from the space character, so 'A'
			// (65) uses glyphs[33].
			if (c < ' ') { continue; }
			FontGlyph glyph = font.glyphs[c - ' '];
			advance = glyph.advance;
			if (c == ' ')
			{
				x += advance;
			}
			else
			{
				// Glyphs are aligned by their top relative to the font's smallest top, so the
				// highest glyph sits at y.
				ty = y + (glyph.top - font.minTop);
				// The clip isolates this glyph's cell. The whole atlas is then drawn, shifted by
				// the glyph's offsets, so only that cell shows.
				if (clipToRect(x, ty, advance, glyph.height))
				{
					graphics.drawImage(images[fontIndex], x - glyph.offsetX, ty - glyph.offsetY, Graphics.TOP | Graphics.LEFT);
				}
				// Font 19 has no gap between glyphs; every other font adds one pixel, matching
				// measureText.
				x += advance + spacingAdjust;
			}
		}
		// A full-screen clip is restored after the last glyph.
		clipToRect(0, 0, 0, 0);
	}
	
	
	void setFontFlags(int flags)
	{
		// Bit 0x400 is masked off, so flags that differ only in that bit leave the font unchanged.
		int fontFlags = flags & 0xFFFFFBFF;
		if (fontFlags == this.fontFlags) { return; }
		this.fontFlags = fontFlags;
		// Bitmap fonts need no Font object. lastFontFlags holds the flags of the current system
		// font, so switching to a bitmap font and back to the same flags reuses that font without
		// calling getFont.
		if (((this.fontFlags & 0x1000) == 4096) || (this.fontFlags == lastFontFlags))
		{
			return;
		}
		lastFontFlags = this.fontFlags;
		
		int face = Font.FACE_SYSTEM;
		// Face 0x2 wins over 0x4; with neither bit set, the system face is used. The style bits
		// below combine freely.
		if ((fontFlags & 0x2) == 2)
		{
			face = Font.FACE_PROPORTIONAL;
		}
		else if ((fontFlags & 0x4) == 4)
		{
			face = Font.FACE_MONOSPACE;
		}
		int style = Font.STYLE_PLAIN;
		if ((fontFlags & 0x10) == 16)
		{
			style |= Font.STYLE_ITALIC;
		}
		if ((fontFlags & 0x40) == 64)
		{
			style |= Font.STYLE_UNDERLINED;
		}
		if ((fontFlags & 0x20) == 32)
		{
			style |= Font.STYLE_BOLD;
		}
		// Small unless 0x100 picks medium or 0x200 large.
		int size = Font.SIZE_SMALL;
		if ((fontFlags & 0x100) == 256)
		{
			size = Font.SIZE_MEDIUM;
		}
		else if ((fontFlags & 0x200) == 512)
		{
			size = Font.SIZE_LARGE;
		}
		font = Font.getFont(face, style, size);
		// graphics is null before setup or a first paint; paint applies the chosen font to each
		// new Graphics anyway.
		if (graphics != null)
		{
			graphics.setFont(font);
		}
	}
	
	public byte getFontHeight()
	{
		// For a bitmap font this is the height set by loadFonts; the system font's height is cast
		// to a byte.
		if ((fontFlags & 0x1000) == 4096) { return this.fonts[((fontFlags & 0xFF) - 13)].height; }
		return (byte)font.getHeight();
	}
	
	public void drawRectOutline(int tlX, int tlY, int brX, int brY, int color) {
		graphics.setColor(color);
		// Corners are inclusive. When the corners share an x or a y, a single line is drawn
		// instead of four overlapping ones.
		if ((tlX == brX) || (tlY == brY)) {
			graphics.drawLine(tlX, tlY, brX, brY);
		} else {
			graphics.drawLine(tlX, tlY, brX, tlY);
			graphics.drawLine(brX, tlY, brX, brY);
			graphics.drawLine(tlX, brY, brX, brY);
			graphics.drawLine(tlX, tlY, tlX, brY);
		}
	}
	
	
	
	short getImageWidth(int index)
	{
		// The slot must already hold a loaded image.
		return (short)images[index].getWidth();
	}
	  
	  short getImageHeight(int index)
	  {
	    return (short)images[index].getHeight();
	  }
	  
	  short getTextWidth(String text)
	  {
	    // Bitmap fonts are measured, gaps included, by measureText; system fonts by
	    // Font.stringWidth.
	    if ((fontFlags & 0x1000) == 4096) {
	      return measureText(text, fontFlags);
	    }
	    return (short)font.stringWidth(text);
	  }
	  
	  short measureText(String text, int flags)
	  {
	    int x = 0;
	    int i = 0;
	    int length = text.length();
	    FontData font = fonts[((flags & 0xFF) - 13)];
	    while (i < length) {
	      char c = text.charAt(i++);
	      if (c >= ' ')
	      {
	        x += font.glyphs[(c - ' ')].advance;
	        // One pixel is added after each non-space glyph except the last, but not for font 19,
	        // which drawFontText draws with no gap. Example: "AB" with advances 5 and 6 measures
	        // 5+1+6 = 12.
	        if ((c != ' ') && (i != length) && ((flags & 0xFF) != 19)) {
	          x++;
	        }
	      }
	    }
	    return (short)x;
	  }
	  
	  short measureTextAdvance(String text, int flags) {
	    // Sums advances only, without the one-pixel gaps that measureText adds: "AB" with advances
	    // 5 and 6 gives 11.
	    int x = 0;
	    int i = 0;
	    int length = text.length();
	    FontData font = fonts[((flags & 0xFF) - 13)];
	    while (i < length) {
	      char c = text.charAt(i++);
	      if (c >= ' ') {
	        x += font.glyphs[(c - ' ')].advance;
	      }
	    }
	    return (short)x;
	  }
	  
	  void loadImage(int index, int filenameIndex)
	  {
	    // An already loaded slot is kept; unloadImage must clear it before a new file can go
	    // there.
	    if (images[index] != null) {
	      return;
	    }
	    int retries = 0;
	    boolean done = false;
		// At most six attempts are made. Each failure counts a retry and runs the garbage
		// collector; after the sixth failure the loop gives up and leaves the slot null.
		do
	    {
	      try
	      {
	        String filename = "/" + engine.getString(filenameIndex);
	        images[index] = Image.createImage(filename);
	        done = true;
	      }
	      catch (OutOfMemoryError e)
	      {
	        System.err.println("OOM in LoadImage: " + 
	          engine.getString(filenameIndex));
	        // On running out of memory, the game is asked to free memory before the next try.
	        game.freeMemory();
	        System.err.println("inside LoadImage: " + memoryUsed + " of " + 
	          memoryTotal + " (" + memoryPercent + "%)");
	        retries++;
	        System.gc();
	        if (retries > 5)
	        {
	          done = true;
	        }
	      }
	      catch (Exception e)
	      {
	    	  
	        retries++;
	        System.gc();
	        if (retries > 5)
	        {
	          done = true;
	        }
	      }
	    } while (!done);
	  }
	  
	  void unloadImage(int index)
	  {
	    // Dropping the reference lets the image be collected and lets a later loadImage fill the
	    // slot again.
	    images[index] = null;
	  }
	  
	  public void drawLoadingBar(int current, int max)
	  {
	    System.gc();
	    int bars = 6;
	    int w = 10;
	    int h = 20;
	    int gap = 4;
	    
	    // Six 10-pixel bars with 4-pixel gaps span 80 pixels, so x is half the screen width minus
	    // 40. The bar tops sit 36 pixels above the bottom of the screen.
	    int x = (screenWidth >> 1) - (w * 3 + gap * 2 + (gap >> 1));
	    int y = screenHeight - 14 - 1 * h - 2;
	    
	    // h*bars*current is divided by max. Example: max 10 and current 5 give 120*5/10 = 60,
	    // three full bars. max must not be 0.
	    int amount = h * bars * current / max;
	    int i = 0;
	    while (i < bars)
	    {
	      // A shadow offset by (3, 5) is drawn before the bar itself.
	      graphics.setColor(0);
	      graphics.fillRect(x + 3, y + 5, w, h);
	      graphics.setColor(0);
	      graphics.fillRect(x, y, w, h);
	      // Each bar fills min(amount, h) pixels from its bottom, then takes h from amount. So an
	      // amount of 50 fills 20, 20 and 10.
	      if (amount > 0)
	      {
	        int tempHeight = amount;
	        if (tempHeight > h)
	        {
	          tempHeight = h;
	        }
	        graphics.setColor(65280);
	        graphics.fillRect(x, y + (h - tempHeight), w, tempHeight);
	      }
	      amount -= h;
	      graphics.setColor(16777215);
	      graphics.drawRect(x, y, w, h);
	      
	      x += w + gap;
	      i++;
	    }
	  }
	  
	  public void createTintedImage(int index, int filenameIndex)
	  {
	    // The image is built only when the game reports the named asset as present; otherwise the
	    // slot is left as it is.
	    if (!this.game.hasAsset(0, engine.getString(filenameIndex))) {
	      return;
	    }
	    // Slots 14 to 18 and 20 get their own colors; the other slots keep this default.
	    int color = 16711680;
	    
	    if (index == 20) {
	      color = 16776960;
	    }
	    if ((index == 14) || (index == 17) || (index == 16)) {
	      color = 16777215;
	    }
	    if (index == 15) {
	      color = 0;
	    }
	    if (index == 18) {
	      color = 8421504;
	    }
	    // The color's red, green and blue bytes go into the shared imageData template at offsets
	    // 44 to 46. The checksum stored at 89 is then recomputed over the template before the
	    // Image is decoded from its first imageLength bytes. Each call overwrites the previous
	    // tint in the template.
	    this.game.imageData[(44 + 0)] = ((byte)(color >> 16 & 0xFF)); 
	    this.game.imageData[(44 + 1)] = ((byte)(color >> 8 & 0xFF)); 
	    this.game.imageData[(44 + 2)] = ((byte)(color & 0xFF));
	    
	    int checksum = this.game.computeChecksum(this.game.imageData, 37, 52);
	    this.game.storeChecksum(this.game.imageData, 89, checksum);
	    
	    images[index] = Image.createImage(this.game.imageData, 0, this.game.imageLength);
	  }
	  
	  public void loadFonts()
	  {
	    // Eight fonts fill image slots 13 to 20, with fonts[i] describing slot i + 13.
	    this.fontCount = 8;
	    this.fonts = new FontData[this.fontCount];
	    int i = 0;
	    while (i < this.fontCount)
	    {
	      int filenameIndex = i + 13;
	      
	      createTintedImage(i + 13, filenameIndex);
	      
	      FontData font = new FontData();
	      this.fonts[i] = font;
	      
	      int dataIndex = filenameIndex;
	      // Slots in a group share one glyph data file and differ in tint: 13 to 15 use string 23,
	      // 16 to 18 use string 24, 19 uses string 25 and 20 uses string 26.
	      if ((filenameIndex == 13) || (filenameIndex == 14) || (filenameIndex == 15))
	      {
	        dataIndex = 23;
	      }
	      if ((filenameIndex == 16) || (filenameIndex == 17) || (filenameIndex == 18))
	      {
	        dataIndex = 24;
	      }
	      if (filenameIndex == 19)
	      {
	        dataIndex = 25;
	      }
	      if (filenameIndex == 20)
	      {
	        dataIndex = 26;
	      }
	      font.glyphCount = loadFontData(this.engine.getString(dataIndex), font);
	      // minTop starts at 99 and drops to the smallest glyph top. The height is glyph 0's top
	      // minus that value, which needs at least one glyph.
	      font.minTop = 99;
	      font.height = 0;
	      
	      int j = 0;
	      while (j < font.glyphCount)
	      {
	        if (font.minTop > font.glyphs[j].top) {
	          font.minTop = font.glyphs[j].top;
	        }
	        j++;
	      }
	      font.height = ((byte)(font.glyphs[0].top - font.minTop));
	      
	      i++;
	    }
	  }
	  
	  public byte loadFontData(String filename, FontData font)
	  {
	    byte count = 0;
	    
	    // The file holds a glyph-count byte followed by that many 10-byte records in FontGlyph's
	    // layout; for example, a count of 95 reads 950 bytes.
	    InputStream in = this.midlet.getClass().getResourceAsStream("/" + filename);
	    
	    try
	    {
	      count = (byte)in.read();
	      
	      font.glyphs = new FontGlyph[count];
	      
	      byte[] data = new byte[count * 10];
	      // readFully keeps reading until every record byte has arrived, since a single read may
	      // return fewer.
	      new DataInputStream(in).readFully(data, 0, count * 10);
	      
	      int offset = 0;
	      int i = 0;
	      while (i < count)
	      {
	        font.glyphs[i] = new FontGlyph(data, offset);
	        offset += 10;i++;
	      }
	      in.close();
	      in = null;
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	    }
	    return count;
	  }
	  
	  public void drawImageById(int index, int left, int top, int align)
	  {
	    // An unloaded slot is skipped without drawing; align uses the toAnchor flags.
	    if (images[index] != null) {
	      drawImageAligned(images[index], left, top, toAnchor(align));
	    }
	  }
	  
	  public void drawImageAligned(Image image, int left, int top, int anchor)
	  {
	    graphics.drawImage(image, left, top, anchor);
	  }
	  
	  static
	  {
	    // The array has 23 slots shared by every GameView; the bitmap fonts use slots 13 to 20.
	    images = new Image[23];
	  }
}
