/*
 * Plain holder for album, custom settings, type and mode; mode defaults to 1.
 */
package com.melmetro.android.game.yopuzzle;

public class GameConfig {
	public Album albumInfo = null;
	
	public CustomSettings customSettings = null;
	
	public int gameType = 0;
	
	public int gameMode = 1;
}
