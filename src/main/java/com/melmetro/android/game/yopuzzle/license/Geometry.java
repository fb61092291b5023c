package com.melmetro.android.game.yopuzzle.license;

public class Geometry {
	
	/**
	 * getLength where length is distance
	 */
	public static long distance(float startX, float startY, float endX, float endY) {
		// Euclidean distance rounded to the nearest whole unit.
		float dx = startX - endX;
		float dy = startY - endY;
		double length = Math.sqrt(dx*dx + dy*dy);
		return Math.round(length);
	}

	/*
	 * Return the angle in degrees
	 */
	public static float angle(float startX, float startY, float endX, float endY) {
		// atan2 result converted to degrees, in the range -180 to 180; 0 means pointing along +x.
		return (float) (Math.atan2(endY - startY, endX - startX) * 180.0 / Math.PI);
	}

}
