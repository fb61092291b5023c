package com.melmetro.android.game.yopuzzle;

// GameLimits
//
// This class provides game sizing limits.
//
public class GameLimits {
	/**
	 * Minimum and maximum width and height used by the custom puzzle panel.
	 */
	public static int minSize = 3;
	public static int largeMaxSize = 30;
	public static int maxSize = 30;

	// isSupported
	//
	// This method determines if this game can run.
	//
	public static boolean isSupported() {
		// Always true as written.
		boolean supported = true;

		return supported;
	}
}
