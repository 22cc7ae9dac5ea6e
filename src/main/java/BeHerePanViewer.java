import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Random;

public class BeHerePanViewer extends Applet implements Runnable
{
	private PanRenderer	panner;		// projected view gen.
	private Thread		thread;		// our thread
	private Image		panImage;	// Loaded PanImage
	private boolean 	repaintPending = true;
	private boolean 	pressed = false;
	private Image		displayImage, hoverImage, idleImage;
	private int			viewWidth, viewHeight, spinX, spinY, zoomStep;
	private int			viewX, viewY, centerX, centerY;
	private Rectangle 	hotspot;
	private MediaTracker tracker;
	private Image       backgroundImage, logoImage;
	private Image		offscreenImage;
    private Graphics	offscreenGraphics;
	/**
	 * -1 means there is no logo, 0 means the logo failed verifyLogo, and 1 means it passed. Only 1
	 * makes paint show the logo.
	 */
	private int			logoState  = -1;	// no logo for startup
	/**
	 * Stays zero until paint first shows the logo. drawFrame times the logo from this moment.
	 */
	private long		logoStartTime;

	public String getAppletInfo()
	{
		return "Applet Copyright\u00a9 1998 Northwind Optics v2.2a";
	}

//------------------------------------------------------------------------------------------
	public void init()
	{
		String panImagePath = getParameter("panImage");
		if(panImagePath == null) return;
		panImage = getImage(getDocumentBase(),panImagePath);
		if (panImage == null) return;

		// fall back to the applet size if the view size is missing or malformed
		String sViewWidth = getParameter("viewWidth");
		String sViewHeight = getParameter("viewHeight");
		try
		{
			viewWidth = Integer.parseInt(sViewWidth);
			viewHeight = Integer.parseInt(sViewHeight);
		}
		catch (Exception e)
		{
			viewWidth = size().width;
			viewHeight = size().height;
		}

		// check for background image
		String backgroundImagePath = getParameter("backgroundImage");
		if(backgroundImagePath != null)
		{
			backgroundImage = getImage(getDocumentBase(),backgroundImagePath);
			if(backgroundImage != null)
			{
				tracker = new MediaTracker(this);
				tracker.addImage(backgroundImage,0);
			}
		}

		// check for logo image
		String logoImagePath = getParameter("logoImage");
		if(logoImagePath != null)
		{
			logoImage = getImage(getDocumentBase(),logoImagePath);
			if(logoImage != null)
			{
				if(tracker == null)
					tracker = new MediaTracker(this);
				tracker.addImage(logoImage,1);
			}
		}

		// Initialize parameters for auto-spinning
		String spinStr = getParameter("autoSpin");
		if(spinStr != null) try{spinX = Integer.parseInt(spinStr);}
			catch (NumberFormatException e){}

		String sViewX = getParameter("viewX");
		String sViewY = getParameter("viewY");
		if(sViewX != null && sViewY != null) try
		{
			viewX = Integer.parseInt(sViewX);
			viewY = Integer.parseInt(sViewY);
		}
		catch (NumberFormatException e){}

		byte cornerBitmap[] = // "hand-built" 15x19 corner graphic
		{
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,2,2,2,2,2,2,2,0,0,0,0,
			0,0,0,0,2,2,2,2,2,2,2,0,0,0,0,
			0,1,1,1,0,0,0,0,0,0,0,1,1,1,0,
			0,1,1,1,0,0,0,0,0,0,0,1,1,1,0,
			0,1,1,1,1,1,1,1,1,1,1,1,1,1,0,
			0,1,1,1,0,0,0,0,0,0,0,1,1,1,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,2,0,0,0,0,0,0,0,0,0,0,0,2,0,
			0,2,2,0,0,0,0,0,0,0,0,0,2,2,0,
			0,2,2,2,0,0,0,0,0,0,0,2,2,2,0,
			0,2,2,2,2,0,0,0,0,0,2,2,2,2,0,
			0,2,2,2,2,2,0,0,0,2,2,2,2,2,0,
			0,2,2,2,2,2,2,0,2,2,2,2,2,2,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,
			0,0,0,0,0,0,1,1,1,0,0,0,0,0,0,
			0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
		};

		byte colorTable[][] = {{(byte)255,(byte)206,0},{(byte)255,57,82},{(byte)255,57,107}};
		// Index 0 is transparent in the hover version and opaque in the idle one. Both use the
		// same bitmap.
		IndexColorModel hoverModel = new IndexColorModel(2,3,colorTable[0],colorTable[1],colorTable[2],0);
		hoverImage = createImage(new MemoryImageSource(15,19,hoverModel,cornerBitmap,0,15));
		IndexColorModel idleModel = new IndexColorModel(2,3,colorTable[0],colorTable[1],colorTable[2]);
		idleImage = createImage(new MemoryImageSource(15,19,idleModel,cornerBitmap,0,15));

		hotspot = new Rectangle(viewX+viewWidth-15-4,viewY+viewHeight-19-4,15,19);
		displayImage = idleImage;
		// Spin is measured from this point. For example, viewX 40 and viewWidth 400 give 240.
		centerX = viewX+(viewWidth>>1);
		centerY = viewY+(viewHeight>>1);
	}

//------------------------------------------------------------------------------------------
	public void start()
	{
		if(tracker != null)
		{
			// Blocks until the background and logo have loaded or failed, so their sizes and pixels
			// are usable below. A background that failed to load is left out.
			try{tracker.waitForAll();} catch(InterruptedException e){}
			
			if(logoImage != null) logoState = verifyLogo(logoImage);
			
			if(backgroundImage != null && !tracker.isErrorID(0))
			{
				// The background is copied once into an offscreen buffer. Each frame is then drawn
				// onto it at viewX, viewY, and the whole buffer is shown.
				offscreenImage = createImage(backgroundImage.getWidth(null),backgroundImage.getHeight(null));
				offscreenGraphics = offscreenImage.getGraphics();
				offscreenGraphics.drawImage(backgroundImage,0,0,null);
				backgroundImage.flush();
				backgroundImage = null;
			}
			
			// Clearing the tracker keeps a later start() from repeating this work.
			tracker = null;

			if(logoImage != null)
			{
				repaint();
				// Gives the logo a moment on screen before the renderer starts loading the pan
				// image.
				try{Thread.sleep(250);} catch(InterruptedException e){}
			}
		}

		// only construct the panner if we haven't already
		if(panner == null) panner = new PanRenderer(this, panImage, viewWidth, viewHeight);
		
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}
	
//------------------------------------------------------------------------------------------
	public void stop()
	{
		if (thread != null)
		{
			// Clearing thread ends the loop in run(), which compares it with the current thread.
			// The next start() builds a new panner.
			thread.stop();
			thread = null;
			panner = null;
			if (offscreenImage != null)
				offscreenImage.flush();
			hoverImage.flush();
			idleImage.flush();
			
// Call the GC to dump alloc'd memory, especially the panImage bitmap
			System.gc();

// Give the GC time to run
			try{Thread.sleep(250);} catch(InterruptedException e){}
		}
	}

//------------------------------------------------------------------------------------------
	public boolean keyDown(Event evt, int key)
	{
		switch (evt.key)
		{
			case '+': case 'a': case 'A':
				// run() applies the step once and resets it, so each key press zooms one step.
				zoomStep = 1;
				return true;
			case '-': case 'z': case 'Z':
				zoomStep = -1;
				return true;
		}
		// Every key is reported as handled, including keys that do nothing.
		return true;
	}

//------------------------------------------------------------------------------------------
	public boolean mouseEnter(Event evt, int x, int y)
	{
		if (!pressed)
		{
			displayImage = hoverImage;
			repaintPending = true;
		}
		requestFocus();
		return true;
	}	

//------------------------------------------------------------------------------------------
	public boolean mouseExit(Event evt, int x, int y)
	{
		if (!pressed)
		{
			spinX = spinY = 0;
			displayImage = idleImage;
			repaintPending = true;
		}
		showStatus("Applet Copyright\u00a9 1998 Northwind Optics v2.2a");
		return true;
	}

//------------------------------------------------------------------------------------------
	public boolean mouseMove(Event evt, int x, int y)
	{
		if (!pressed)
		{
			// Spin grows with the distance from the centre. Positive spinX increases yaw.
			spinX = x-centerX;
			spinY = centerY-y;			// positive spinY means look up
			displayImage = hoverImage;
			repaintPending = true;
			showStatus("Click for view control.");
		}
		else showStatus("Applet Copyright\u00a9 1998 Northwind Optics v2.2a");
		
		// Over the hotspot the idle graphic is shown, even while the pointer is otherwise
		// hovering.
		if(hotspot.inside(x,y))
		{
			displayImage = idleImage;
			repaintPending = true;
			showStatus("Visit www.northwind-optics.example for product information.");
		}
		return true;
	}

//------------------------------------------------------------------------------------------
	public boolean mouseDrag(Event evt, int x, int y)
	{
		// While dragging, the offset from the press point is doubled. For example, 50 pixels right
		// gives spinX 100, which run() turns into 2.5 degrees of yaw per frame.
		spinX = (x-centerX)<<1;
		spinY = (centerY-y)<<1;
		return true;
	}

//------------------------------------------------------------------------------------------
	public boolean mouseDown(Event evt, int x, int y)
	{
		pressed = true;
		// Dragging spins relative to where the button went down, not the view centre.
		centerX = x;
		centerY = y;
		spinX = spinY = 0;
		
		displayImage = hoverImage;
		repaintPending = true;
		return true;
	}	

//------------------------------------------------------------------------------------------
	public boolean mouseUp(Event evt, int x, int y)
	{
		if (pressed)
		{
			spinX = spinY = 0;
			displayImage = idleImage;
			repaintPending = true;
		}
		return true;
	}

//---------------------------------------------------------------------------------------------
	// verifyLogo computes a checksum
	// based on sparse samples of pixels in the image rectangle and on a 64-bit key.
	// Returns 1 if the checksum matches the key, 0 otherwise.
	int verifyLogo(Image img)
	{
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		int[] pixels = new int[w*h];

		PixelGrabber pg = new PixelGrabber(img,0,0,w,h,pixels,0,w );
		try
		{
			if (pg.grabPixels() == false)	// wait until image loaded
				return 0;
		}
		catch (InterruptedException e)
		{
			return 0;
		}

		String keyString = getParameter("logoKey");
		if (keyString == null)
			return 0;
			
		int checkKey, checkSum;
		long key,keyValue;

		try
		{
			// Long.valueOf with radix 16 rejects anything above 7FFFFFFFFFFFFFFF, so such keys
			// fall into the catch below and return 0.
			keyValue = Long.valueOf(keyString,16);

			// swap the nibbles of the low seven bytes.
			key = keyValue&0xF0F0F0F0F0F0F0L;
			// Each of the low seven bytes gets its nibbles swapped, e.g. 0x3C becomes 0xC3. The
			// top byte is kept unchanged.
			key >>= 4;
			key |= (keyValue&0xF0F0F0F0F0F0FL)<<4;
			key |= (keyValue&0xFF00000000000000L);

			// complement bits other than sign bit.
			key ^= 0x7FFFFFFFFFFFFFFFL;

			// The high 32 bits seed the sampler and set the sample count. The low 32 bits are the
			// expected sum.
			checkKey = (int)((key&0xFFFFFFFF00000000L)>>32);
			checkSum = (int)(key&0xFFFFFFFFL);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}

		// Takes between 128 and 255 samples, depending on the low byte of checkKey.
		int sampleCount = checkKey&0xFF;
		if (sampleCount < 128)
			sampleCount = 128;

		// Seeding with checkKey picks the same pixel positions on every run for a given key.
		Random rand = new Random(checkKey);
		int sum = 0;

		for (int i=sampleCount;i!=0;i--)
		{
			// The remainder lies strictly between -length and length, so its absolute value is
			// always a valid index.
			int offset = rand.nextInt() % pixels.length;
			if (offset < 0)
				offset = -offset;
			sum += pixels[offset] & 0xFFFFFF;
		}

		// Only the low 31 bits of the sum are compared, so overflow while summing does not change
		// the result.
		if ((sum & 0x7FFFFFFF) != checkSum)
			return 0;
		return 1;
	}

//---------------------------------------------------------------------------------------------
	public void releaseImage()
	{
		panImage.flush();
		
// Call the GC to dump alloc'd memory, especially the panImage bitmap
		System.gc();

// Give the GC time to run
		try{Thread.sleep(250);} catch (InterruptedException e){}
	}

//------------------------------------------------------------------------------------------
	public void run()
	{
		Graphics g = getGraphics();

		// build the initial gridPoints
		panner.move(0.0f,0.0f,0.0f);

		// With a logo present, paint shows the logo instead of a first rendered frame.
		if(logoImage == null)
		{
			panner.renderFrame();	// draw initial frame
			drawFrame(g);
		}
		else paint(g);
		
		boolean loaded = false;	// a frame has been rendered from the loaded pan image
		// stop() sets thread to null, which ends this loop.
		while (Thread.currentThread() == thread)
		{
			if(logoImage == null)
			{
				// Spin keeps turning every pass while it is set. Zoom is a one-shot step that is
				// reset after use.
				if (spinX != 0 || spinY != 0 || zoomStep != 0)
				{
					// if motion controls active, move the view, and draw a new frame
					panner.move(spinX*0.025f,spinY*0.01f,zoomStep*0.05f);
					zoomStep = 0;
					panner.renderFrame();	// draw a new frame
					repaintPending = true;
				}
				else
				{
					// no motion controls, keep drawing frames until one shows the loaded pan image
					if (!loaded)
					{
						// ready is read before rendering, so the last frame has all the pixels.
						loaded = panner.ready;
						panner.renderFrame();
						repaintPending = true;
					}
				}
			}

			if (repaintPending)
			{
				repaintPending = false;
				drawFrame(g);
				// Once the image is loaded and the logo is gone, frames are drawn back to back.
				// Otherwise each redraw waits 100 ms.
				if (panner.ready && logoImage == null)
					Thread.yield();
				else
				try{Thread.sleep(100);} catch (InterruptedException e){}
			}
			else
			{
				try{Thread.sleep(150);}
				catch (InterruptedException e){}
			}
		}
	}

//----------------------------------------------------------------------------------------------------------
	public void drawFrame(Graphics g)
	{
		if(logoImage != null)
		{
			// time the logo once it has been painted, or drop it at once if it failed verification
			if(logoStartTime != 0 || logoState == 0)
			{
				long deltaTime = System.currentTimeMillis()-logoStartTime;
				// The logo leaves 2 s after it was first shown once the pan image is ready, or
				// after 5 s regardless. A failed logo has logoStartTime 0, so the difference is
				// the current time and it leaves at once.
				if(panner.ready && deltaTime > 2000 || deltaTime > 5000)
				{
					logoImage.flush();
					logoImage = null;
					
// Call the GC to dump alloc'd memory
					System.gc();

// Give the GC time to run
					try{Thread.sleep(100);} catch (InterruptedException e){}
				}
			}
			// Keeps run() calling drawFrame so the timing above is checked again.
			repaintPending = true;
			return;
		}

		Image outImage = panner.getFrame();
		if(offscreenImage != null)
		{
			offscreenGraphics.drawImage(outImage,viewX,viewY,null);
			g.drawImage(offscreenImage,0,0,null);
		}
		else g.drawImage(outImage,viewX,viewY,null);
		g.drawImage(displayImage,hotspot.x,hotspot.y,null);
	}

//-------------------------------------------------------------------
	public void update(Graphics g)
	{
		// Skips the default clearing of the background before painting.
		paint(g);
	}
	
//-------------------------------------------------------------------
	public void paint(Graphics g)
	{
		if(logoImage != null && logoState == 1)
		{
			// Uses the offscreen buffer when there is one, so the background stays around the
			// logo.
			Graphics tg = offscreenGraphics != null ? offscreenGraphics : g;

			tg.setColor(Color.white);
			tg.fillRect(viewX,viewY,viewWidth,viewHeight);
			tg.drawImage(logoImage,viewX+((viewWidth-logoImage.getWidth(null))>>1),viewY+((viewHeight-logoImage.getHeight(null))>>1),null);

			Font font = new Font("Helvetica",Font.ITALIC,12);
			FontMetrics fontMet = tg.getFontMetrics(font);
			tg.setColor(Color.black);
			tg.setFont(font);
			tg.drawString("Loading PanImage\u2122...",viewX+((viewWidth-fontMet.stringWidth("Loading PanImage\u2122..."))>>1),viewY+viewHeight-(fontMet.getHeight()<<1));

			if (logoStartTime == 0)
				logoStartTime = System.currentTimeMillis();

			if (tg != g)
				g.drawImage(offscreenImage,0,0,null);
		}
		else if(panner != null) drawFrame(g);
	}
}
