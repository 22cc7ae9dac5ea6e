import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the applet as its host does: parameters through an AppletStub, init(), start(), its event
 * methods, stop(). Each pan image pixel holds its own column (bits 12-21) and row (bits 0-10, with
 * bit 11 set), so a shown pixel tells where in the panorama it comes from.
 */
public class BeHerePanViewerTest
{
	static final int W = 1024, H = 300, CX = 160, CY = 128;	// pan image size, centre of a 320x256 view

	@ClassRule public static TemporaryFolder dir = new TemporaryFolder();
	private BeHerePanViewer applet;
	private Frame frame;
	private volatile String status;
	static Robot robot;

	@BeforeClass public static void writeImages() throws Exception
	{
		robot = new Robot();
		BufferedImage pan = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < W; x++)
			for (int y = 0; y < H; y++)
				pan.setRGB(x, y, x << 12 | 0x800 | y);
		ImageIO.write(pan, "png", dir.newFile("pan.png"));
		ImageIO.write(plain(400, 320, 0xC00000), "png", dir.newFile("bg.png"));
		ImageIO.write(plain(64, 32, 0x00FF00), "png", dir.newFile("logo.png"));
	}

	static BufferedImage plain(int w, int h, int rgb)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, rgb);
		return img;
	}

	/** Starts the applet at 400x320 on a shown Frame; params are name, value pairs over the defaults. */
	BeHerePanViewer start(String... params) throws Exception
	{
		init(params).start();
		return applet;
	}

	BeHerePanViewer init(String... params) throws Exception
	{
		stop();
		Map<String, String> map = new HashMap<>(Map.of("panImage", "pan.png", "PanImageWidth", "" + W,
			"PanImageHeight", "" + H, "viewWidth", "320", "viewHeight", "256"));
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		URL base = dir.getRoot().toURI().toURL();
		applet = new BeHerePanViewer();
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> switch (m.getName())
			{
				case "getParameter" -> map.get(a[0]);
				case "getDocumentBase", "getCodeBase" -> base;
				case "getAppletContext" -> proxy;
				case "getImage" -> Toolkit.getDefaultToolkit().createImage((URL) a[0]);
				case "showStatus" -> status = (String) a[0];
				case "isActive" -> true;
				default -> null;
			}));
		frame = new Frame();
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, 400, 320);
		frame.setSize(400, 320);
		frame.setVisible(true);
		// the window's first paint passes before start(): a paint from the event thread while the
		// applet renders can leave a torn frame on the screen
		robot.waitForIdle();
		applet.init();
		return applet;
	}

	@After public void stop() throws Exception
	{
		if (applet != null)
		{
			// the pointer leaves first, as it does before a host stops an applet
			applet.mouseUp(null, 0, 0);
			applet.mouseExit(null, 0, 0);
			waitIdle();
			applet.stop();
			frame.dispose();
		}
		waitFor("the applet's thread ends", () -> runs().count() == 0);
	}

	/** What the applet shows on the screen (painting it from here could deadlock with its renderer). */
	static BufferedImage shot(BeHerePanViewer a)
	{
		return robot.createScreenCapture(new Rectangle(a.getLocationOnScreen(), a.getSize()));
	}

	static int at(BeHerePanViewer a, int x, int y) { return shot(a).getRGB(x, y) & 0xFFFFFF; }
	static int col(int rgb) { return rgb >> 12 & 0x3FF; }
	static int row(int rgb) { return rgb & 0x7FF; }
	static boolean isPan(int rgb) { return (rgb & 0xC00800) == 0x800 && row(rgb) < H; }
	static boolean atEdge(int rgb) { return isPan(rgb) && (row(rgb) <= 3 || row(rgb) >= H - 5); }

	/** The pan image shows in the corners and centre of a view at vx, vy, w wide and h high. */
	static boolean shows(BeHerePanViewer a, int vx, int vy, int w, int h)
	{
		BufferedImage s = shot(a);
		return Arrays.stream(new int[][] {{1, 1}, {w - 2, 1}, {1, h - 2}, {w - 2, h - 2}, {w / 2, h / 2}})
			.allMatch(p -> isPan(s.getRGB(vx + p[0], vy + p[1])));
	}

	static BeHerePanViewer loaded(BeHerePanViewer a) throws Exception
	{
		waitFor("the view shows the loaded pan image", () -> shows(a, 0, 0, 320, 256));
		return a;
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	/** Columns the view turned from before to after, the short way round. */
	static int turn(int before, int after) { return Math.floorMod(col(after) - col(before) + W / 2, W) - W / 2; }

	/** Half the view's width in pan image columns. */
	static int halfSpan(BeHerePanViewer a) { return turn(at(a, 0, CY), at(a, CX, CY)); }

	/** Waits for the view's centre pixel to change and returns the first change seen. */
	static int[] change(BeHerePanViewer a, int x, int y) throws Exception
	{
		int before = at(a, x, y);
		int[] after = new int[1];
		waitFor("the view moves", () -> (after[0] = at(a, x, y)) != before);
		return new int[] {turn(before, after[0]), row(after[0]) - row(before)};
	}

	static void assertStill(BeHerePanViewer a) throws Exception
	{
		Thread.sleep(200);
		int before = at(a, CX, CY);
		Thread.sleep(400);
		assertEquals("the view stays still", before, at(a, CX, CY));
	}

	/**
	 * Waits until the applet's loop sleeps: stop() kills its thread wherever it is, and killed while
	 * drawing it would keep AWT's lock for good.
	 */
	static void waitIdle() throws Exception
	{
		waitFor("the applet idles", () -> runs().allMatch(stack -> stack[0].getMethodName().equals("sleep")));
	}

	/** The stacks of the threads running the applet's loop. */
	static Stream<StackTraceElement[]> runs()
	{
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
			.anyMatch(f -> f.getClassName().equals("BeHerePanViewer") && f.getMethodName().equals("run")));
	}

	static Event key(int key) { return new Event(null, 0, Event.KEY_PRESS, 0, 0, key, 0); }

	@Test public void showsThePanoramaAtYaw180OnceLoadedWithoutMotion() throws Exception
	{
		BeHerePanViewer a = loaded(start());
		assertEquals(W / 2, col(at(a, CX, CY)));
		assertFalse("nothing is drawn right of the view", isPan(at(a, 330, CY)));
	}

	@Test public void missingOrMalformedViewSizeFallsBackToTheAppletSize() throws Exception
	{
		for (String width : new String[] {null, "wide"})
		{
			BeHerePanViewer a = start("viewWidth", width);
			waitFor("a 400x320 view", () -> shows(a, 0, 0, 400, 320));
			assertEquals(W / 2, col(at(a, 200, 160)), 2);
		}
	}

	@Test public void startsAtTheInitialViewRaisingZoomToKeepItInTheElevationRange() throws Exception
	{
		// rows per degree and the horizon row of the default range, -47.5 to 50 degrees
		float perDegree = H / 97.5f, horizon = 153;
		BeHerePanViewer a = loaded(start("initialView", "10,90,1"));
		assertEquals(W / 4, col(at(a, CX, CY)));
		assertEquals(horizon - 10 * perDegree, row(at(a, CX, CY)), 1);

		a = loaded(start("initialView", "40,180,1"));
		assertEquals(horizon - 40 * perDegree, row(at(a, CX, CY)), 1);

		a = loaded(start("initialView", "10,90"));
		assertEquals(W / 2, col(at(a, CX, CY)));
		assertEquals(horizon - 5 * perDegree, row(at(a, CX, CY)), 1);
	}

	@Test public void elevationRangeIsReadInRadiansOrInDegrees() throws Exception
	{
		// 30 up and 45 down put the horizon at row 120 of 300
		for (String[] range : new String[][] {{"0.5235988", "-0.7853982"}, {"30", "-45"}})
		{
			BeHerePanViewer a = loaded(start("elevUp", range[0], "elevDn", range[1], "initialView", "0,180,1"));
			assertEquals(120, row(at(a, CX, CY)), 1);
		}
	}

	@Test public void hoverSpinsWithThePointerUntilItLeaves() throws Exception
	{
		BeHerePanViewer a = loaded(start());
		a.mouseEnter(null, CX, CY);
		a.mouseMove(null, CX + 1, CY);
		assertEquals("Click for view control.", status);
		assertTrue("right turns the yaw up", change(a, CX, CY)[0] > 0);
		a.mouseMove(null, CX, CY - 1);
		assertTrue("up looks up", change(a, CX, CY)[1] < 0);
		a.mouseExit(null, CX, CY - 1);
		assertStill(a);
	}

	@Test public void pitchStopsAtTheEdgesOfTheElevationRange() throws Exception
	{
		BeHerePanViewer a = loaded(start());
		for (int y : new int[] {0, 255})
		{
			// the pointer at the top, then the bottom, keeps pushing the pitch
			a.mouseMove(null, CX, y);
			waitFor("the view's edge reaches the range's edge", () -> atEdge(at(a, CX, y)));
			Thread.sleep(300);
			assertEquals("the view keeps rendering", 1, runs().count());
			assertTrue(atEdge(at(a, CX, y)));
		}
	}

	@Test public void dragSpinsFromThePressPointAndEndsHoverSpin() throws Exception
	{
		BeHerePanViewer a = loaded(start());
		a.mouseDown(null, CX + 40, CY);
		a.mouseDrag(null, CX + 39, CY);
		assertTrue("left of the press point turns the yaw down", change(a, CX, CY)[0] < 0);
		a.mouseUp(null, CX + 39, CY);
		assertStill(a);
		a.mouseMove(null, CX + 60, CY);
		assertStill(a);
	}

	@Test public void keysZoomOneStepAndZoomOutStopsAtTheElevationRange() throws Exception
	{
		BeHerePanViewer a = loaded(start());
		a.mouseEnter(null, CX, CY);
		for (char k : "+aA-zZ".toCharArray())
		{
			int span = halfSpan(a);
			a.keyDown(key(k), k);
			waitFor("key " + k + " zooms", () -> halfSpan(a) != span);
			assertEquals("zoom in with " + k, "+aA".indexOf(k) >= 0, halfSpan(a) < span);
			assertStill(a);
		}
		waitFor("the view fits the elevation range", () -> {
			a.keyDown(key('-'), '-');
			return atEdge(at(a, CX, 0)) && atEdge(at(a, CX, 255));
		});
		a.keyDown(key('-'), '-');
		assertStill(a);
		assertTrue(shows(a, 0, 0, 320, 256));
	}

	@Test public void autoSpinTurnsTheViewUntilThePointerLeaves() throws Exception
	{
		BeHerePanViewer a = loaded(start("autoSpin", "1"));
		assertTrue(change(a, CX, CY)[0] > 0);
		a.mouseExit(null, 500, 500);
		assertStill(a);
	}

	@Test public void backgroundFillsTheAppletAndTheViewIsDrawnAtItsOffset() throws Exception
	{
		BeHerePanViewer a = init("backgroundImage", "bg.png", "viewX", "40", "viewY", "32");
		// a paint can come while start() waits for the background
		a.paint(new BufferedImage(400, 320, BufferedImage.TYPE_INT_RGB).getGraphics());
		a.start();
		waitFor("the view at 40,32", () -> shows(a, 40, 32, 320, 256));
		assertEquals(0xC00000, at(a, 39, 100));
		assertEquals(0xC00000, at(a, 395, 315));
		assertEquals(W / 2, col(at(a, 200, 160)));
		// the pointer resting at the view's centre does not spin it
		a.mouseEnter(null, 200, 160);
		a.mouseMove(null, 200, 160);
		assertStill(a);
		// a background that fails to load is left out
		loaded(start("backgroundImage", "missing.png"));
	}

	@Test public void logoWithoutAValidKeyIsDroppedAtOnce() throws Exception
	{
		for (String key : new String[] {null, "not-a-key", "0123456789ABCDEF"})
		{
			BeHerePanViewer a = start("logoImage", "logo.png", "logoKey", key);
			long started = System.currentTimeMillis();
			loaded(a);
			assertTrue("the panorama shows within 2 s", System.currentTimeMillis() - started < 2000);
		}
	}

	@Test public void cornerGraphicIsIdleOnlyUnderThePointer() throws Exception
	{
		// the graphic's top left pixel is opaque white when idle and transparent when hovering
		BeHerePanViewer a = loaded(start());
		a.mouseEnter(null, CX, CY);
		a.mouseMove(null, CX, CY);
		waitFor("the hover graphic", () -> isPan(at(a, 301, 233)));
		a.mouseMove(null, 305, 240);
		assertEquals("Visit www.northwind-optics.example for product information.", status);
		waitFor("the idle graphic", () -> at(a, 301, 233) == 0xFFFFFF);
		a.mouseMove(null, 330, 270);
		assertEquals("Click for view control.", status);
		waitFor("the hover graphic beside it", () -> isPan(at(a, 301, 233)));
	}

	@Test public void stopEndsTheThreadAndStartShowsThePanoramaAgain() throws Exception
	{
		BeHerePanViewer a = loaded(start());
		assertEquals(1, runs().count());
		waitIdle();
		a.stop();
		waitFor("the thread ends", () -> runs().count() == 0);
		Graphics g = a.getGraphics();
		g.fillRect(0, 0, 400, 320);
		g.dispose();
		a.start();
		loaded(a);
		assertEquals(1, runs().count());
	}

	@Test public void malformedImageSizeIsReported() throws Exception
	{
		for (String size : new String[] {"PanImageWidth", "PanImageHeight"})
		{
			status = null;
			start(size, "big");
			assertEquals("Malformed image size parameter.", status);
		}
	}
}
