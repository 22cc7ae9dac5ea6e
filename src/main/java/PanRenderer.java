import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

//---------------------------------------------------------------------------------------------
// PanRenderer projects the panoramic image into the view buffer of the viewer.
// It does not draw anything itself.
// Parameters read: PanImageWidth, PanImageHeight, elevUp, elevDn, initialView.
//
class PanRenderer implements Runnable
{
// Minimum/maximum elevations of the pan image, in radians.
	// elevUp = maximum, elevDn = minimum
	private float elevUp = 0.87266463f, elevDn = -0.8290314f;
	
	private float	elevRange = elevUp - elevDn;			// elevation span
	private float	pixelsPerRadian, pixelsPerRadY,	rowStep;// 3D viewing parameters
	private float	halfW, halfH;
	private int		horizonOffset;
	private int		wrapX, wrapY;							// for when grid points exceed the dimensions of the panner
	private int		rowOffsets[];							// speed-up pixel lookup
	private int		imageWidth, imageHeight;				// size of the pan image
	private int     tilesX, tilesY;							// number of 16x32 tiles per axis
	private int		gridX[],gridY[];						// grid point array

// Graphics stuff
	private	int []		pixels;
	private	Image		sourceImage;
    public  boolean		ready  = false; // True -> done loading the pan sourcefile!

	private int			viewWidth, viewHeight;
	private	float		yaw, pitch, zoom;				// Viewprefs: Yaw,Pitch & Zoom
	private int			 outPixels[];					// render directly into a buffer
	private MemoryImageSource pixelSource;
	private Image 		frame;
	private boolean		reuseFrame = true;				// flush and reuse the frame unless on the Microsoft VM
	private BeHerePanViewer viewer;

	//-----------------------------------------------------------------------------------------------
	PanRenderer(BeHerePanViewer v, Image img, int w, int h)
	{
		viewer = v;
		yaw = 180.0f;
		pitch = 0.08726646f;
		sourceImage = img;
		viewWidth = w;						// The actual viewport sizes
		viewHeight = h;
	
        String sWidth = v.getParameter("PanImageWidth");
		String sHeight = v.getParameter("PanImageHeight");
		if(sWidth == null || sHeight == null)
			return;
		try
		{
       		imageWidth = Integer.parseInt(sWidth);
       		imageHeight = Integer.parseInt(sHeight);
		}
		catch (NumberFormatException e)
		{
			viewer.showStatus("Malformed image size parameter.");
		}
        // Create buffers for the pan image pixels and the rendered view
        pixels = new int[imageWidth*imageHeight];
		outPixels = new int[viewWidth*viewHeight];
		
		// Create a MemoryImageSource to draw our data into...
        pixelSource = new MemoryImageSource(viewWidth,viewHeight,outPixels,0,viewWidth);
		frame = viewer.createImage(pixelSource);
			
		try
		{
			Class.forName("com.ms.awt.ImageX");		// a class of the Microsoft VM.
			reuseFrame = false;						// If we can't find this class, then we're not on a Microsoft Java.
		}
		catch(ClassNotFoundException e)
		{
			reuseFrame = true;
		}
			
        tilesX = viewWidth/16;
        tilesY = viewHeight/32;
        // There is one grid point per tile corner. A 320x240 view has 20x7 tiles and 21x8 points,
        // matching the rows and columns updateGrid fills.
        int n = (tilesX+1)*(tilesY+1);
        gridX = new int[n];
        gridY = new int[n];

	// get elevation range
		try
		{
		// Values above 1 (elevUp) or below -1 (elevDn) are taken as degrees
		// Default range is -47.5 thru 50
            String sElevUp = v.getParameter("elevUp");
            if (sElevUp != null)
			{
                elevUp = Float.valueOf(sElevUp).floatValue();
                // 0.017453292 converts degrees to radians, so 50 becomes about 0.873.
                if ( elevUp > 1.0f)
                    elevUp *= 0.017453292f;
                elevRange = elevUp - elevDn;
            }
            String sElevDn = v.getParameter("elevDn");
            if ( sElevDn != null )
			{
                elevDn = Float.valueOf(sElevDn).floatValue();
                if (elevDn < -1.0f)
                    elevDn *= 0.017453292f;
                elevRange = elevUp - elevDn;
            }
        }
        catch (Exception e) {};

		pixelsPerRadian = (float)( imageWidth / 2. / Math.PI );
		pixelsPerRadY = imageHeight / elevRange;
		rowStep  = 1.0f/pixelsPerRadY;

		halfW = viewWidth/2;
		halfH = viewHeight/2;
		// Image coordinates are fixed point with 8 fraction bits, so wrapX is the image width in
		// 1/256 pixels.
		wrapX = imageWidth<<8;
		wrapY = imageHeight<<8;
		float percentageY = elevUp/elevRange;
		// The horizon row is in the same fixed point. For example, 300 rows with the default range
		// give row 153, stored as 39168.
		horizonOffset = (int)(imageHeight * percentageY)<<8;
		rowOffsets = new int[imageHeight];
		int rowStart = 0;
		for( int i = 0; i < imageHeight; i++ )
		{
			// Holds the start index of each row, so a lookup needs no multiply.
			rowOffsets[i] = rowStart;
			rowStart += imageWidth;
		}
		// For example, an image 256 rows high starts at zoom 2, before initialView scales it.
		zoom = 512.0f / imageHeight;

		try
		{
			// initialView is "pitch,yaw,zoom"
			String sInitialView = v.getParameter("initialView");
			int i = sInitialView.indexOf(',',0);
			float p = Float.valueOf( sInitialView.substring(0,i) ).floatValue();
			int j = sInitialView.indexOf(',',i+1);
			float y = Float.valueOf( sInitialView.substring(i+1,j) ).floatValue();
			float z = Float.valueOf( sInitialView.substring(j+1) ).floatValue();

			// Pitch is converted from degrees to radians. Yaw stays in degrees, as move() uses it.
			// A missing or malformed initialView leaves the defaults set above.
			pitch = p * 0.017453292f;
			yaw = y;
			zoom *=  z;
		}
		catch (Exception e) {};

	// Constrain zoom to the minimum allowed at the initial pitch
		float lambda = pixelsPerRadY / pixelsPerRadian;
		float squareStartLimit = ( Math.min(elevUp-pitch, pitch-elevDn) - rowStep ) / lambda;
		float minZoom = (float)( lambda * halfH * Math.cos(squareStartLimit) / (pixelsPerRadian * Math.sin(squareStartLimit)));

		// Keeps the top and bottom of the view inside the elevation range at the starting pitch.
		if (zoom < minZoom)
			zoom = minZoom;
        
// Extract the raster data to a pixel buffer on a separate thread
		new Thread(this).start();
	}
	
	//------------------------------------------------------------------------------------------------
	public void run()
	{
		// Fill the pixel buffer with the background color, in case
		// the image does not cover all of it

        int np = imageWidth * imageHeight;

		// leader of exponentially doubling filled area
        int first = 64;
        int last;
        for (int i=0; i<first; i++)
		{
			pixels[i] = 0xFF00526B;
		}
		// Each copy doubles the filled prefix. For 1000 pixels the prefix grows 64, 128, 256, 512,
		// and the last 488 pixels are copied after the loop.
		for (; first+first<=np; )
		{
			System.arraycopy(pixels,0,pixels,first,first);
			first += first;
		}
		last = np - first;
		if (last > 0)
		{
			System.arraycopy(pixels,0,pixels,first,last);
		}

       	// convert from the image to Pixels
        PixelGrabber grabber =
            new PixelGrabber(sourceImage,0,0,imageWidth,imageHeight,pixels,0,imageWidth);

        try
		{
            grabber.grabPixels();
        }
		catch (InterruptedException e){};

        // Set even if grabbing was interrupted, so rendering stops waiting either way.
        ready = true;

		// Set the image source to null so we can flush and gc sourceImage 
        sourceImage = null;
        // Runs on this loader thread, so the viewer's 250 ms sleep does not hold up drawing.
        viewer.releaseImage();
	}
    
	//------------------------------------------------------------------------------------------------
	private void updateGrid()
	{
		float scale = pixelsPerRadian * zoom;
		float cosY = (float) Math.cos(-pitch);
		float sinY = (float) Math.sin(-pitch);
		
		float dx = scale * cosY;
		float dy = scale * sinY;
		// Gives yaw as a fraction of the image width in 1/256 pixels. Yaw 180 on a 2048-wide image
		// gives 262144.
		float yawTrans = imageWidth * (yaw/360.0f) * 256;
		float viewY;
		float viewX;
		int index = 0;
		
		// Grid rows are 32 pixels apart and columns 16, matching the tile size used by
		// renderFrame.
		for (viewY = -halfH; viewY <= halfH; viewY += 32)
		{
			float x = dx - (viewY * sinY);
			float z = dy + (viewY * cosY);
			float xzSquared = x*x + z*z;
		
			for (viewX = -halfW; viewX <= halfW; viewX += 16)
			{
				gridX [index] = (int)(yawTrans + pixelsPerRadian * (float)Math.atan2(viewX,x) * 256);
				gridY [index] = horizonOffset + (int)( pixelsPerRadY * (float)Math.asin (z/Math.sqrt(xzSquared + viewX*viewX)) * 256);
				index++;
			}
		}   
    }// end updateGrid       


	//---------------------------------------------------------------------------------------------
	void move(float deltaYaw, float deltaPitch, float zoomStep )
	{
	// Note: deltaYaw and deltaPitch are in degrees
		yaw += deltaYaw;
		zoom += zoomStep;
		pitch += deltaPitch*0.017453292f;
  
    	// Keeps yaw from 0 up to, but not including, 360.
    	if (yaw >= 360)
			yaw -= 360;
		else if (yaw < 0)
			yaw += 360;
	
        // Half the vertical field of view at the current zoom.
        float limitPitch = (float) Math.atan2( halfH, pixelsPerRadian * zoom);
  	
		float maxPitch = elevUp - limitPitch-rowStep; 	// keep the top of the view inside the image
		float minPitch = elevDn + limitPitch+rowStep; // same reasoning for lowest pitch
		
		// When the view is taller than the whole elevation range, zoom is reset so the view just
		// fits and pitch is centred in the range.
		if(limitPitch >= elevRange/2.0f)	//latch to largest view
		{
			limitPitch = elevRange/2.0f-rowStep;
			zoom = halfH*(float)Math.cos(limitPitch)/(pixelsPerRadian * 
(float)Math.sin(limitPitch));
			pitch = (elevUp+elevDn)/2.0f;
		}
		else if (pitch >= maxPitch)		// maxPitch limiting
			pitch = maxPitch;
		else if (pitch <= minPitch)		// minPitch limiting
			pitch = minPitch;
				
		updateGrid();		// recompute the grid points
	}

	//------------------------------------------------------------------------------------------------
	void renderFrame()                       
	{  
		int gridIndex = 0;
		int gridIndexBelow = tilesX+1;
		int outTileRowOffset = 0;

		for( int tileY=tilesY; tileY != 0; tileY-- )
		{
			int outOffset = outTileRowOffset;
			for( int tileX=tilesX; tileX != 0 ; tileX-- )
			{
				int outRowOffset = outOffset;
				int TL_X = gridX[gridIndex];
				int TR_X = gridX[gridIndex+1];
				int BL_X = gridX[gridIndexBelow];
				int BR_X = gridX[gridIndexBelow+1];
				int TL_Y = gridY[gridIndex];
				int TR_Y = gridY[gridIndex+1];
				int BL_Y = gridY[gridIndexBelow];
				int BR_Y = gridY[gridIndexBelow+1];
				
				// Per-row steps down the left and right tile edges, over the 32 rows of a tile.
				int dyV1 = (BL_Y - TL_Y) >> 5;
				int dxV1 = (BL_X - TL_X) >> 5;
				int dyV2 = (BR_Y - TR_Y) >> 5;
				int dxV2 = (BR_X - TR_X) >> 5;
	
				// With all four corners inside the width, no per-pixel wrap is needed. Rows are
				// not checked because move() keeps pitch inside the elevation range.
				if (BR_X < wrapX && TL_X >= 0 && BL_X < wrapX && TR_X >= 0 && TR_X < wrapX && BL_X >= 0 && TL_X < wrapX && BR_X >= 0)
				{
					for( int rowsLeft=32; rowsLeft!=0; rowsLeft--)
					{
						// Per-pixel step across the 16 columns of one tile row.
						int dyH = (TR_Y - TL_Y) >> 4;
						int dxH = (TR_X - TL_X) >> 4;
						int u = TL_X;
						int v = TL_Y;
						int outIndex = outRowOffset;
				
						for ( int columnsLeft=16; columnsLeft!=0; columnsLeft--)
						{
							int source = rowOffsets[v >> 8] + (u >> 8);
							outPixels[outIndex++] = pixels[source];
							u +=dxH;
							v +=dyH;
						}
						outRowOffset += viewWidth;
						TL_X += dxV1;
						TL_Y += dyV1;
						TR_X += dxV2;
						TR_Y += dyV2;
					}
				}
				else
				{
					for( int rowsLeft=32; rowsLeft!=0; rowsLeft--)
					{
						int dyH = (TR_Y - TL_Y) >> 4;
						int dxH = (TR_X - TL_X) >> 4;
						int u = TL_X;
						int v = TL_Y;
						int outIndex = outRowOffset;
		
						for ( int columnsLeft=16; columnsLeft!=0; columnsLeft--)
						{
							int source;
							// wrap horizontally around the panorama
							if(u >= wrapX)
								u -= wrapX;
							else if (u < 0)
								u += wrapX;
							source = rowOffsets[v >> 8] + (u >> 8);
							outPixels[outIndex++] = pixels[source];
							u +=dxH;
							v +=dyH;
						}
						outRowOffset += viewWidth;
						TL_X += dxV1;
						TL_Y += dyV1;
						TR_X += dxV2;
						TR_Y += dyV2;
					}
				}
				gridIndex++;
				gridIndexBelow++;
				outOffset += 16;
			}
			// Skips the extra grid point at the end of each row, since a row has tilesX+1 points.
			gridIndex++;
			gridIndexBelow++;
			// Moves down 32 output rows to the next row of tiles.
			outTileRowOffset += viewWidth << 5;
		}	

        // Flushing once outPixels is written makes the image rebuild from the whole frame on its
        // next draw, even if it was drawn while the loop above wrote it.
        if (reuseFrame)
            frame.flush();
		else
		{
			frame = null; 				// Ditch the garbage
            System.gc();				// Clean up now
			frame = viewer.createImage(pixelSource); // get new frame
		}
	}

//------------------------------------------------------------------------------------------------
	Image getFrame()
	{
    	return frame;
    }
}// end class PanRenderer
