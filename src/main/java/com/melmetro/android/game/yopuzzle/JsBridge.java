/*
 * Bridges a WebView page to the game: methods marked @JavascriptInterface can be called from
 * JavaScript. The selection methods check their arguments, wrap them in an Album and a GameConfig,
 * and post that to the UI handler under a fixed message code. Event calls such as sign-in or
 * sharing send empty messages. The rest answer directly with device data, an asset's bytes as
 * Base64, or values stored through PuzzleSettings. Every message-sending method does nothing until
 * setUIHandler has supplied a handler.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import android.util.Base64;
import com.melmetro.android.game.yopuzzle.license.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;

public class JsBridge
{
	private Context context;
	private Handler uiHandler;
	private PuzzleSettings config;
	
	public JsBridge(Context ctx)
	{
		context = ctx;
		uiHandler = null;
		config = PuzzleSettings.getInstance();
	}
	
	public void setUIHandler(Handler h)
	{
		uiHandler = h;
	}
	
	@JavascriptInterface
	public void selected_album(String albumId, String albumName, int albumPicNum)
	{
		if(uiHandler == null)
			return;
		
		if(albumId == null || albumId.length() == 0)
			return;
		if(albumName == null || albumName.length() == 0)
			return;
		
		// A non-numeric id throws NumberFormatException here rather than returning quietly.
		int albumDefId = Integer.parseInt(albumId);
		
		if(albumDefId < -4)
			return;

		// Ids -4 to -1 pass without a picture count, while album ids 0 and up need at least one
		// picture.
		if(albumDefId >= 0 && albumPicNum <= 0)
			return;
		
		// The defaults are source type 2 and message 4, and the switch overrides them for built-in
		// ids. For example, -3 gives type 3 and message 16, while -2 changes only the type, to 1.
		int albumType = 2;
		int gameAction = 4;
		
		// negative ids select the built-in album sources
		switch(albumDefId)
		{
		case -4:
			albumType = 4;
			gameAction = 15;
			break;
		case -3:
			albumType = 3;
			gameAction = 16;
			break;
		case -2:
			albumType = 1;
			break;
		case -1:
			albumType = 0;
			break;
		}
		
		Album album = new Album(albumId, albumName, albumPicNum, albumType, null);
		
		GameConfig gameCfg = new GameConfig();
		gameCfg.albumInfo = album;
		gameCfg.gameType = 0;
		
		Message msg = new Message();
		msg.what = gameAction;
		msg.obj = gameCfg;
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * This entry point is for Java callers and is not exposed to JavaScript. It forces the album's
	 * source type to 3 and carries the caller's type in gameMode.
	 */
	public void selected_external_gallery(Album album, int type)
	{
		if(uiHandler == null)
			return;
		
		album.sourceType = 3;
		
		GameConfig gameCfg = new GameConfig();
		gameCfg.albumInfo = album;
		gameCfg.gameType = 0;
		gameCfg.gameMode = type;
		
		Message msg = new Message();
		msg.what = 4;
		msg.obj = gameCfg;
		uiHandler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void challenge_master(String albumId, String albumName, int albumPicNum,
			int rowNum, int rotation, int colNum, int exchange, int timeEnabled, int timeSeconds, int extraOption, int paused)
	{
		if(uiHandler == null)
			return;
		
		// Challenge limits are at least one picture, 1 to 8 rows and rotation 0 to 2; rotation 2
		// also needs colNum and exchange of at least 1. For example, rowNum 9 or rotation 3 is
		// ignored.
		if(albumPicNum < 1)
			return;
		
		if(rowNum <= 0 || rowNum >= 9)
			return;
		if(rotation <= -1 || rotation >= 3)
			return;
		if(rotation == 2
				&& (colNum < 1 || exchange < 1))
			return;
		
		CustomSettings customSettings = new CustomSettings(rowNum, rotation, colNum, exchange, timeEnabled, timeSeconds, extraOption, paused);
		
		Album album = new Album(albumId, albumName, albumPicNum, 2, null);
		
		GameConfig gameCfg = new GameConfig();
		gameCfg.customSettings = customSettings;
		gameCfg.albumInfo = album;
		gameCfg.gameType = 1;
		
		Message msg = new Message();
		msg.what = 9;
		msg.obj = gameCfg;
		uiHandler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void selected_bottle(String bottleId, String bottleName,
			int rowNum, int colNum, int exchange, int timeEnabled, int timeSeconds, int extraOption, int paused)
	{
		if(uiHandler == null)
			return;
		
		if(rowNum <= 0 || rowNum >= 9)
			return;
		if(colNum < 1 || exchange < 1)
			return;
		
		// Bottles always use rotation 2, which is why colNum and exchange were checked above. The
		// album gets source type 5 and the game type 2, and both are sent as message 10.
		CustomSettings customSettings = new CustomSettings(rowNum, 2, colNum, exchange, timeEnabled, timeSeconds, extraOption, paused);
		
		Album album = new Album();
		album.id = bottleId;
		album.name = bottleName;
		album.sourceType = 5;
		
		GameConfig gameCfg = new GameConfig();
		gameCfg.customSettings = customSettings;
		gameCfg.albumInfo = album;
		gameCfg.gameType = 2;
		
		Message msg = new Message();
		msg.what = 10;
		msg.obj = gameCfg;
		uiHandler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void on_signin()
	{
		if(uiHandler == null)
			return;
		
		uiHandler.sendEmptyMessage(11);
	}
	
	@JavascriptInterface
	public void on_signout()
	{
		if(uiHandler == null)
			return;
		
		uiHandler.sendEmptyMessage(12);
	}
	
	@JavascriptInterface
	public void share_game()
	{
		if(uiHandler == null)
			return;
		uiHandler.sendEmptyMessage(19);
	}
	
	@JavascriptInterface
	public void review_game()
	{
		if(uiHandler == null)
			return;
		uiHandler.sendEmptyMessage(7);
	}
	
	@JavascriptInterface
	public void show_toast(String text)
	{
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	@JavascriptInterface
	public int get_platform()
	{
		return 0;
	}
	
	@JavascriptInterface
	public int get_price()
	{
		return 0;
	}
	
	@JavascriptInterface
	public String get_file_base64(String assetName)
	{
		AssetManager asset = context.getAssets();
		InputStream is = null;
		try {
			is = asset.open(assetName);
			int size = is.available();
			  // Read the entire asset into a local byte buffer.
		    byte[] buffer = new byte[size];
		    is.read(buffer);
		    is.close();

		    // NO_WRAP yields a single line with no line breaks. A missing or unreadable asset
		    // returns null instead.
		    String base64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
		    return base64;
		} catch (IOException e) {
			return null;
		}
	}
	
	@JavascriptInterface
	public void show_rad(int type)
	{
		if(uiHandler == null)
			return;
		uiHandler.sendEmptyMessage(81);
	}
	
	@JavascriptInterface
	public void show_iad(int type)
	{
		if(uiHandler == null)
			return;
		uiHandler.sendEmptyMessage(82);
	}
	
	@JavascriptInterface
	public int get_ver_code()
	{
		return DeviceInfo.versionCode;
	}
	
	@JavascriptInterface
	public String get_pkg_name()
	{
		return DeviceInfo.packageName;
	}
	
	@JavascriptInterface
	public String get_device_id()
	{
		return DeviceInfo.installationIdValue;
	}
	
	/**
	 * The cfg_ setters and getters forward unchanged to the PuzzleSettings instance fetched in the
	 * constructor, so values written from JavaScript are shared with Java code using that settings
	 * object. Each getter passes def through as its fallback.
	 */
	@JavascriptInterface
	public void cfg_set_str(String key, String value)
	{
		config.saveString(key, value);
	}
	
	@JavascriptInterface
	public void cfg_set_int(String key, int value)
	{
		config.saveInt(key, value);
	}
	
	@JavascriptInterface
	public void cfg_set_bool(String key, boolean value)
	{
		config.saveBoolean(key, value);
	}
	
	@JavascriptInterface
	public void cfg_set_long(String key, long value)
	{
		config.saveLong(key, value);
	}
	
	@JavascriptInterface
	public String cfg_get_str(String key, String def)
	{
		return config.getString(key, def);
	}
	
	@JavascriptInterface
	public int cfg_get_int(String key, int def)
	{
		return config.getInt(key, def);
	}
	
	@JavascriptInterface
	public long cfg_get_long(String key, long def)
	{
		return config.getLong(key, def);
	}
	
	@JavascriptInterface
	public boolean cfg_get_bool(String key, boolean def)
	{
		return config.getBoolean(key, def);
	}
}
