package com.melmetro.android.game.yopuzzle;

/**
 * Data holder. The picture count and source type are stored as given, without any range check.
 */
public class Album {
    public int files;
    public SearchProvider searchProvider;
    public String id;
    public String name;
    public int sourceType;

    public Album() {
    }

    public Album(String id, String name, int files, int sourceType, SearchProvider searchProvider) {
        this.id = id;
        this.name = name;
        this.files = files;
        this.sourceType = sourceType;
        this.searchProvider = searchProvider;
    }
}
