/*
 * Carries out player actions on a running puzzle, reading the GameState and ImageSource given to
 * the constructor and reporting each outcome to a caller-supplied Handler as an integer what code.
 * Saving a bitmap writes a JPEG into a fixed folder on external storage, posts the path, then asks
 * the media scanner to index the file. Setting the wallpaper runs directly on the calling thread.
 * Server work runs on new threads through two inner Runnables. One fetches a keyed message through
 * PageKeys with up to four attempts, and the other submits the current score and grid settings
 * with up to three attempts.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melmetro.android.game.yopuzzle.license.FileUtils;
import com.melmetro.android.game.yopuzzle.source.ImageSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActions {
	public GameState game;
	
	public ImageSource storage;
	
	/**
	 * Settings object that the constructor creates and loads; uploadScore stores the player name
	 * on it before each upload.
	 */
	public PuzzleSettings uploader;
	
	private Context context;
	
	/**
	 * Loads the stored settings immediately, so uploader is ready before any upload call.
	 */
	GameActions(Context context, GameState game, ImageSource storage) {
		this.game = game;
		this.storage = storage;
		
		this.context = context;
		uploader = new PuzzleSettings(this.context);
		uploader.loadSettings();
	}
	
	/**
	 * True once currentLevel has reached the source's level count, e.g. level 10 of 10; a count of
	 * zero or less means there is no known end, so it returns false.
	 */
	public boolean isLastLevel() {
		int total;
		
		total = storage.getLevelCount();
		
		if (total <= 0) {
			return false;
		}
		
		return (game.currentLevel >= total);
	}
	
	public boolean isCustomMode() {
		return (game.startLevel == 2);
	}
	
	/**
	 * Returns at once; the task runs on a new thread and answers later through handler with what
	 * 12 or 13.
	 */
	public void fetchServerMessage(String msgKey, Handler handler) {
		(new Thread(new MessageFetchTask(msgKey, handler))).start();
	}
	
	/**
	 * The name is stored in the settings on the caller's thread before the upload thread starts,
	 * and the task keeps its own reference for the submission.
	 */
	public void uploadScore(String userName, Handler handler) {
		uploader.setMasterName(userName);
		
		(new Thread(new ScoreUploadTask(userName, handler))).start();
	}
	
	/**
	 * A null bitmap returns with no message; otherwise the handler gets 6 on success or 7 if
	 * WallpaperManager throws.
	 */
	public void setWallpaper(Bitmap bmp, Handler handler) {
		if (bmp == null) {
			return;
		}
		
		WallpaperManager wmgr = WallpaperManager.getInstance(context);
		
		try {
			wmgr.setBitmap(bmp);
		} catch (Exception e) {
			handler.sendEmptyMessage(7);
			return;
		}
		
		handler.sendEmptyMessage(6);	
	}
	
	/**
	 * Unwritable external storage and any failure while writing both report 5; success posts 4
	 * with the full path.
	 */
	public void saveToFavorites(Bitmap bmp, Handler handler) {
		if (!FileUtils.isExternalWritable()) {
			handler.sendEmptyMessage(5);
			return;
		}
		
		String fullPath = Environment.getExternalStorageDirectory().
				getAbsolutePath();
		
		String filePath = fullPath + File.separator +
				"YoPuzzle2/favorites/";
		
		File f = new File(filePath);
		
		if (!f.exists()) {
			f.mkdirs();
		}
		
		// The name uses only the album name and level, so saving the same level again replaces the
		// earlier file.
		String fileName = game.albumInfo.name + "_" + game.currentLevel +
				".jpg";
		
		filePath += File.separator + fileName;
		
		FileOutputStream fos;
		
		try {
			fos = new FileOutputStream(filePath);
			// A false return from compress becomes an exception so it takes the same failure path,
			// and finally closes the stream whether or not writing worked.
			try {
				if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos))
					throw new IOException("JPEG not written");
			} finally {
				fos.close();
			}
		} catch(Exception e) {
			handler.sendEmptyMessage(5);
			return;
		}
		
		// The path is posted before the media scan is requested.
		Message msg = new Message();
		msg.what = 4;
		msg.obj = filePath;
		handler.sendMessage(msg);
		
		// Asks the system media scanner to index the new file so galleries can list it; no
		// completion callback is used.
		MediaScannerConnection.scanFile(context,
			    new String[] { filePath },
			    null,
			    null);
	}
	
	/**
	 * Works like saveToFavorites but with its own folder and codes: 31 on failure, 30 with the
	 * path on success; a null bitmap returns with no message.
	 */
	public void saveToCollections(Bitmap bmp, Handler handler) {
		if (bmp == null) {
			return;
		}
		
		if (!FileUtils.isExternalWritable()) {
			handler.sendEmptyMessage(31);
			return;
		}
		
		String fullPath = Environment.getExternalStorageDirectory().
				getAbsolutePath();
		
		String filePath = fullPath + File.separator +
				"YoPuzzle2/collections/";
		
		File f = new File(filePath);
		
		if (!f.exists()) {
			f.mkdirs();
		}
		
		// The second-resolution timestamp gives each save of the same level its own file, e.g.
		// name_3_ followed by fourteen digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = sdf.format(new Date());
		
		String fileName = game.albumInfo.name + "_" + game.currentLevel +
				"_" + timestamp + ".jpg";
		
		filePath += File.separator + fileName;
		
		FileOutputStream fos;
		
		try {
			fos = new FileOutputStream(filePath);
			try {
				if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos))
					throw new IOException("JPEG not written");
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(31);
			return;
		}	
		
		Message msg = new Message();
		msg.what = 30;
		msg.obj = filePath;
		handler.sendMessage(msg);
		
		MediaScannerConnection.scanFile(context,
			    new String[] { filePath },
			    null,
			    null);
	}
	
	/**
	 * Retries the fetch until it gets a JSON reply with a non-negative err and a msg. It then
	 * posts what 12 with err in arg1 and the text in obj; after four failed attempts it posts 13.
	 */
	final class MessageFetchTask implements Runnable {	
		MessageFetchTask(String key, Handler handler) {
			this.msgKey = key;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			String content;
			int err;
			
			JSONObject json;
			
			Handler h = handler;
			
			PageKeys keys = PageKeys.getInstance();
			
			Message msg = null;
			
			for (int i = 0; i < 4; ++i) {
				content = keys.fetchMessage(msgKey);
				// Null replies and replies of four characters or fewer go straight to the next
				// attempt without parsing.
				if (content != null && content.length() > 4) {
					try {
						json = new JSONObject(content);
						err = json.getInt("err");
						
						String message = null;
						
						try {
							message = new String(json.getString("msg").
									getBytes(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}						
						
						// A negative err or a null message counts as a failed attempt, as does a
						// JSONException.
						if (err < 0 || message == null) {
							continue;
						}
						
						msg = new Message();
						msg.what = 12;
						msg.arg1 = err;
						msg.obj = message;
						
						break;
					} catch (JSONException e) {
						continue;
					}					
				}
			}
			
			if (msg != null) {
				h.sendMessage(msg);
			} else {
				h.sendEmptyMessage(13);
			}
		}
		
		private Handler handler;
		private String msgKey;
	}
	
	/**
	 * Submits the album id, type, mode, total score, total time and any custom grid settings,
	 * trying up to three times. It posts 10 on success or 11 otherwise.
	 */
	final class ScoreUploadTask implements Runnable {
		ScoreUploadTask(String name, Handler handler) {
			this.userName = name;
			this.handler = handler;
			
			this.cancelled = false;
		}
		
		@Override
		public void run() {
			String imgId, uname;	
			int gameType, gameMode, totalScore, totalTime;
			int row, col, shape, rotation, style, distortion;
			
			PageKeys keys = PageKeys.getInstance();
			
			boolean success = false;
			
			// Game fields are read when the thread runs, not when the task is built, so they
			// reflect the state at that moment.
			Album album = game.albumInfo;
			
			imgId = album.id;
			uname = userName;
			gameType = game.gameType;
			gameMode = game.gameMode;
			totalScore = game.totalScore;
			totalTime = game.totalTime;
			
			row = col = shape = style = rotation = distortion = 0;
			
			// Without custom settings, all six grid values are sent as 0.
			CustomSettings settings = game.customSettings;
			if (settings != null) {
				row = settings.rows;
				col = settings.cols;
				
				shape = settings.shape;
				style = settings.style;
				rotation = settings.rotation;
				
				distortion = settings.distortion;
			}
			
			for (int i = 0; i < 3; ++i) {
				success = keys.submitScore(imgId, gameType, gameMode, 
						totalScore, totalTime, uname, row, col, shape,
						rotation, style, distortion);
				
				if (success) {
					break;
				}
			}
			
			if (cancelled) {
				return;
			}
			
			if (success) {
				handler.sendEmptyMessage(10);
			} else {
				handler.sendEmptyMessage(11);
			}			
		}
		
		private Handler handler;
		
		private String userName;
		private boolean cancelled;			
	}
}
