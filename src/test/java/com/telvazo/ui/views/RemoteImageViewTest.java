package com.telvazo.ui.views;

import static com.telvazo.TestSupport.app;
import static com.telvazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteImageViewTest {

	@Test
	public void pictureIsDownloadedOnceThenShownFromTheFileCache() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/me.png", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/me.png";
			RemoteImageView first = new RemoteImageView(app(), null);
			first.setImageUrl(url);
			waitFor(() -> first.getDrawable() != null);
			assertEquals(8, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

			RemoteImageView second = new RemoteImageView(app(), null);
			second.setImageUrl(url);
			assertNotNull(second.getDrawable());
			assertEquals(6, ((BitmapDrawable) second.getDrawable()).getBitmap().getHeight());
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
