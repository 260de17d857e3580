/*
 * Starts one of four player activities under Robolectric as a launcher would, waits for its track
 * list to fill, then saves a PNG of the window and prints the visible track titles. Host stands in
 * for the system around the activity: it is given the service before the activity is built, then
 * polled until rows appear.
 */
package com.ixrofen.myapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The app's start under Robolectric, not a test: builds the page named by -Dpage as Android starts
 * a launcher activity, does the host's part until the page shows its playlist, saves a screenshot
 * to target/PAGE.png and prints the track titles the page shows.
 * Run: mvn test -Dtest=Start -Dpage=e85dcc1661
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws IOException {
		String page = System.getProperty("page", "dfa8d8957a");
		Class<? extends Activity> type = null;
		for (Class<? extends Activity> candidate : Arrays.asList(Audioplayer_1596679080_dfa8d8957a.class, Audioplayer_1596679080_e85dcc1661.class,
				Audioplayer_1596679081_b5aa144a10.class, Audioplayer_1596679082_b62c4cb949.class)) {
			// Matching is by suffix of the simple name, so -Dpage needs only the trailing hash; if
			// several matched, the last would win.
			if (candidate.getSimpleName().endsWith(page)) {
				type = candidate;
			}
		}

		Host host = new Host();
		// Registered before setup(), so the service is already bindable when the activity's
		// lifecycle runs.
		host.bindable(AudioCacheService.class);
		// setup() drives create, start, resume and makes the window visible, which gives the decor
		// view a measured size for the bitmap below.
		Activity activity = Robolectric.buildActivity(type).setup().get();
		RecyclerView tracks = activity.findViewById(R.id.tracks);
		// The title loop reads attached children, so printing before any row exists would print
		// nothing.
		host.until(() -> tracks.getChildCount() > 0);

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + page + ".png")) {
			// PNG is lossless, so the quality argument has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getTitle() + ": screenshot target/" + page + ".png");
		// Only rows currently attached to the RecyclerView are printed, not every adapter item.
		for (int i = 0; i < tracks.getChildCount(); i++) {
			System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText());
		}
	}
}
