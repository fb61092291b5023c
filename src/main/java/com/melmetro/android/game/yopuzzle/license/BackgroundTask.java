package com.melmetro.android.game.yopuzzle.license;

import android.os.AsyncTask;

/**
 * Work off the main thread whose result is handed back to it: the platform's AsyncTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
