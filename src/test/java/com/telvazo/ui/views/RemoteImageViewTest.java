/*
 * Tests RemoteImageView's downloading and file caching against a local HttpServer. setUp serves
 * three paths: me.png, an 8 by 6 PNG that counts requests; slow.png, a 3 by 3 PNG held back until
 * mGate opens; and cut.png, whose first reply breaks off halfway. Tests add query strings so that
 * each URL, and so each cache entry, belongs to one test while the same handler answers. A picture
 * counts as shown once bitmap(view) is non-null, and the widths tell which picture it is.
 */
package com.telvazo.ui.views;

import static com.telvazo.TestSupport.app;
import static com.telvazo.TestSupport.idle;
import static com.telvazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteImageViewTest {
	private HttpServer mServer;
	/**
	 * Shared by the me.png and cut.png handlers, so a test counts requests to both paths together.
	 */
	private final AtomicInteger mRequests = new AtomicInteger();
	private final AtomicInteger mSlowRequests = new AtomicInteger();
	/**
	 * A one-shot latch: once opened, every later slow request is answered at once.
	 */
	private final CountDownLatch mGate = new CountDownLatch(1);

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank RGB image is enough, since only its size is checked.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	@Before
	public void setUp() throws Exception {
		byte[] me = png(8, 6);
		byte[] slow = png(3, 3);
		// Port 0 lets the system pick a free port, which url() reads back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so a slow handler blocked on the gate
		// does not hold up other requests.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/me.png", exchange -> {
			mRequests.incrementAndGet();
			exchange.sendResponseHeaders(200, me.length);
			exchange.getResponseBody().write(me);
			exchange.close();
		});
		// Answers once the gate opens.
		mServer.createContext("/slow.png", exchange -> {
			mSlowRequests.incrementAndGet();
			try {
				// An interrupt is ignored and the handler still answers.
				mGate.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, slow.length);
			exchange.getResponseBody().write(slow);
			exchange.close();
		});
		// The first answer breaks off halfway through the picture.
		mServer.createContext("/cut.png", exchange -> {
			// The first request counted on mRequests gets the broken reply, and a later one gets
			// the full picture.
			boolean first = mRequests.incrementAndGet() == 1;
			// A length of 0 makes the reply chunked, so the client cannot tell from the headers
			// that the body will be short.
			exchange.sendResponseHeaders(200, first ? 0 : me.length);
			exchange.getResponseBody().write(me, 0, first ? me.length / 2 : me.length);
			// The flush pushes the half picture to the client before the exception ends the
			// exchange without a close.
			exchange.getResponseBody().flush();
			if (first) {
				throw new RuntimeException("connection lost");
			}
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void tearDown() {
		// Opening the gate lets any handler still waiting finish before the server stops without
		// delay.
		mGate.countDown();
		mServer.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
	}

	static RemoteImageView view(String url) {
		RemoteImageView retVal = new RemoteImageView(app(), null);
		// Setting the URL is what starts the load.
		retVal.setImageUrl(url);
		return retVal;
	}

	/** The picture shown, or null when there is none. */
	static Bitmap bitmap(RemoteImageView view) {
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static int width(RemoteImageView view) {
		return bitmap(view).getWidth();
	}

	@Test
	public void pictureIsDownloadedOnceThenShownFromTheFileCache() throws Exception {
		RemoteImageView first = view(url("me.png?once"));
		waitFor(() -> bitmap(first) != null);
		assertEquals(8, width(first));

		RemoteImageView second = view(url("me.png?once"));
		// This is checked without waiting, so a picture already in the file cache must be shown by
		// setImageUrl itself.
		assertNotNull(bitmap(second));
		assertEquals(6, bitmap(second).getHeight());
		// Both views together made only one request.
		assertEquals(1, mRequests.get());
	}

	@Test
	public void twoViewsAskingForAPictureThatWaitsInTheQueueBothGetIt() throws Exception {
		// Both workers are held by slow pictures, so the third request waits in the queue.
		view(url("slow.png?1"));
		view(url("slow.png?2"));
		// Waiting until both slow requests reach the server ensures both workers are blocked
		// before the next requests queue up.
		waitFor(() -> mSlowRequests.get() == 2);
		RemoteImageView first = view(url("me.png?queued"));
		// The same URL is asked for twice while queued, and both views must still receive the
		// 8-pixel-wide picture.
		RemoteImageView second = view(url("me.png?queued"));
		mGate.countDown();
		waitFor(() -> bitmap(first) != null && bitmap(second) != null);
		assertEquals(8, width(first));
		assertEquals(8, width(second));
	}

	/** Lets the worker deliver the slow picture, whose message then waits 100 ms on the looper. */
	void deliverSlow(int requests) throws Exception {
		mGate.countDown();
		waitFor(() -> mSlowRequests.get() == requests);
		// Sleeping after the request arrives gives the worker time to download the picture and
		// post its message.
		Thread.sleep(500);
	}

	@Test
	public void aReplacedRequestNeverShowsItsPicture() throws Exception {
		RemoteImageView cached = view(url("me.png?cached"));
		waitFor(() -> bitmap(cached) != null);

		// Downloaded, then replaced within the delay by a picture from the file cache.
		RemoteImageView view = view(url("slow.png?a"));
		deliverSlow(1);
		// The new URL is set while the slow picture's message is still waiting, so the view must
		// end up with the 8-wide cached picture and not the 3-wide slow one.
		view.setImageUrl(url("me.png?cached"));
		idle(500);
		assertEquals(8, width(view));

		// Still downloading, then replaced by an empty url.
		view.setImageUrl(url("slow.png?b"));
		// The empty URL replaces the pending slow request, so the 3-wide picture delivered
		// afterwards must not appear.
		view.setImageUrl("");
		// The gate is already open, so the second slow request is answered at once.
		deliverSlow(2);
		idle(500);
		assertNull(bitmap(view));
	}

	@Test
	public void aPictureCutShortIsNotCachedAndIsDownloadedAgain() throws Exception {
		RemoteImageView first = view(url("cut.png"));
		waitFor(() -> mRequests.get() == 1);
		// Sleeping lets the broken download end on the worker, and idling runs whatever it posted.
		Thread.sleep(500);
		idle(500);
		assertNull(bitmap(first));
		// Nothing of it is kept as the picture's cache file.
		Field loader = RemoteImageView.class.getDeclaredField("sImageLoader");
		Field context = ImageLoader.class.getDeclaredField("mAppContext");
		loader.setAccessible(true);
		context.setAccessible(true);
		Context files = (Context) context.get(loader.get(null));
		// The cache file is named from the URL's String.hashCode and is looked up in the loader's
		// own context.
		assertFalse(files.getFileStreamPath("img_" + url("cut.png").hashCode() + ".png").exists());

		RemoteImageView second = view(url("cut.png"));
		waitFor(() -> bitmap(second) != null);
		assertEquals(8, width(second));
		// A second request shows that the broken download was fetched again rather than read from
		// the file cache.
		assertEquals(2, mRequests.get());
	}
}
