/*
 * Asserts nothing: it reports to standard output and to a screenshot, so it passes whenever Main
 * starts and draws.
 */
package com.telvazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvazo.ui.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under its host (README: mvn test -Dtest=Start): launches Main as the launcher
 * does, lets the opening animation run, prints the menu and writes target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		// Two seconds of looper time let the opening animation and delayed posts run before the
		// screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		for (int id : new int[] { R.id.start, R.id.highscore, R.id.challenges }) {
			System.out.println("button: " + ((TextView) main.findViewById(id)).getText());
		}
		// Only VISIBLE counts as shown; INVISIBLE and GONE both print false.
		boolean counterShown = main.findViewById(R.id.challenges_counter).getVisibility() == View.VISIBLE;
		System.out.println("challenge counter shown: " + counterShown);

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and drawing onto its Canvas renders the
		// window as shown, which needs the NATIVE graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens/main.png");
		// mkdirs creates target/screens before the stream opens.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file.getPath());
	}
}
