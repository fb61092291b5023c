/*
 * Checked exception carrying an optional message; it adds nothing to Exception.
 */
package com.melmetro.android.game.yopuzzle.license;

public class ImageException extends Exception {

    public ImageException() {
    }

    public ImageException(String message) {
        super(message);
    }
}
