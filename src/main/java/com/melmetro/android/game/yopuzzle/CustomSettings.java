package com.melmetro.android.game.yopuzzle;

/**
 * The game a player asks for: type and mode from game select, and in the custom mode the size,
 * shape, rotation, style and distortion of the pieces.
 */
public class CustomSettings {
	public int gameType;
	public int mode;
	public int shape;
	public int rotation;
	public int rows;
	public int cols;
	public int style;
	public int distortion;

	public CustomSettings() {
	}

	/**
	 * A game the album page asks for; the page's time and pause options are not kept.
	 */
	public CustomSettings(int rowNum, int rotation, int colNum, int exchange, int timeEnabled, int timeSeconds,
			int extraOption, int paused) {
		// gameType, mode and distortion stay 0 with this constructor.
		this.rows = rowNum;
		this.rotation = rotation;
		this.cols = colNum;
		// The exchange argument is stored as the shape.
		this.shape = exchange;
		this.style = extraOption;
	}
}
