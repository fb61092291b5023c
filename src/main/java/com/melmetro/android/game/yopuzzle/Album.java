package com.melmetro.android.game.yopuzzle;

/**
 * Data holder. Columns and rows are stored as given, without any range check.
 */
public class Album {
    public int columns;
    public SearchProvider details;
    public String name;
    public String picture;
    public int rows;

    public Album() {
    }

    public Album(String name, String picture, int columns, int rows, SearchProvider details) {
        this.name = name;
        this.picture = picture;
        this.columns = columns;
        this.rows = rows;
        this.details = details;
    }
}
