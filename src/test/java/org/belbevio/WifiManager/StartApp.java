package org.belbevio.WifiManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, with the Wi-Fi state in stubs/networks.txt,
 * prints each list row and saves target/start.png. Not part of the test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		WifiControlActivity activity = WifiHost.launch(
				WifiHost.readLines("stubs/networks.txt").toArray(new String[0])).get();
		for (String row : WifiHost.rows(activity)) {
			System.out.println(row);
		}
		File png = new File("target/start.png");
		WifiHost.screenshot(activity, png);
		System.out.println("Window saved to " + png.getPath());
	}
}
