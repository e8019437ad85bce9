package com.fenremex.sitinurhaliza;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would (see README) and prints what the player
 * screen shows. Not part of the test run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host host = new Host();
		Audioplayer_1598451143_53245b4766 screen = Robolectric.buildActivity(Audioplayer_1598451143_53245b4766.class).setup().get();
		host.run();
		RecyclerView tracks = screen.findViewById(R.id.tracks);
		System.out.println(screen.getTitle());
		for (int i = 0; i < tracks.getChildCount(); i++) {
			System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
		}
	}
}
