/*
 * Holds one puzzle game's state: the current level's grid and piece settings, running score and
 * time, album, mode and save file. init starts a fresh game at level 1. setupLevel derives rows,
 * cols, shape, style, rotation, distortion, snap distance and time limit from type, mode and
 * progress, and nextLevel advances the level and repeats that. recordMove adds each level's score,
 * computed from the same grid formulas that set the time limit. save writes the state as JSON
 * through PageKeys.encrypt, and load reads it back and flags it so the next setupLevel keeps the
 * restored grid.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;

import com.melmetro.android.game.yopuzzle.license.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameState {
	public int shape;
	public int rows;	
	public int cols;
	public int style;	
	public int rotation;
	public int cut;
	public int distortion;
	
	public int background;
		
	public int gameType = 0;
	
	public int gameMode = 0;
	
	/**
	 * Null until the first save generates a name or load adopts the given path; later saves
	 * overwrite that same file.
	 */
	public String filePath;
	
	public long timeStamp;
	
	public CustomSettings customSettings;
	
	public Album albumInfo;
	
	public JSONArray pieces;
	
	/**
	 * For restored games setupLevel sets 32 in mode 1 and 24 otherwise, and configureAdvancedGrid
	 * sets 24, or 32 in mode 1; the other builders leave it unchanged.
	 */
	public int snapDistance;
	
	public int totalScore;
	
	public int totalTime;
	
	/**
	 * 本关加分
	 */
	public int lastScore;
	
	/**
	 * 当前关卡, 从存档恢复时使用
	 */
	public int currentLevel;
	
	/**
	 * Divisor for level progress in the grid builders; no method of this class assigns it, so the
	 * caller sets it before setupLevel.
	 */
	public int levelTotal;
	
	public int levelTime;

	/**
	 * 是否从存档恢复状态
	 */
	public boolean fromSave;
	
	/**
	 * 起始关卡
	 */
	public int startLevel;
	
	private Context context;
	
	private Random random;	
	
	public GameState(Context context) {
		this.context = context;
		random = new Random();
	}
	
	/**
	 * 保存游戏状态到存档文件
	 * @return 0 成功, -1 失败
	 */
	public int save(JSONObject puzzleData) {
		// A name is generated only once per game. Type, mode, source, album id and a random
		// fraction are combined, passed through HashUtils.md5, given a .yo ending and placed in
		// the app's files directory.
		if (filePath == null) {
			// 给出一个新的文件名
			filePath = String.format("game_%d_%d_%d_%s_%f.yo",
					gameType, gameMode, albumInfo.sourceType, albumInfo.id,
					Math.random());

			filePath = HashUtils.md5(filePath) + ".yo";
			filePath = context.getFilesDir().getAbsolutePath() + File.separator
					+ filePath;
		}
		JSONObject json = new JSONObject();
		
		try {
			JSONObject albumInfoJson = new JSONObject();
			albumInfoJson.put("source", albumInfo.sourceType);
			albumInfoJson.put("id", albumInfo.id);
			albumInfoJson.put("title", albumInfo.name);
			albumInfoJson.put("files", albumInfo.files);

			json.put("AlbumInfo", albumInfoJson);

			json.put("Background", background);

			json.put("TotalScore", totalScore);
			json.put("TotalTime", totalTime);

			json.put("Game", gameType);
			json.put("GameMode", gameMode);
			json.put("CurrentLevel", currentLevel);
			json.put("LevelTime", levelTime);

			// Custom settings are stored only for mode 2, matching load, which reads them only in
			// that mode; customSettings is dereferenced here, so it must be set.
			if (gameMode == 2) {
				JSONObject customSettingsJson = new JSONObject();

				customSettingsJson.put("shape", customSettings.shape);
				customSettingsJson.put("rows", customSettings.rows);
				customSettingsJson.put("cols", customSettings.cols);
				customSettingsJson.put("rotation", customSettings.rotation);
				customSettingsJson.put("style", customSettings.style);
				customSettingsJson.put("distortion", customSettings.distortion);

				json.put("CustomSettings", customSettingsJson);
			}

			// The save time is also kept on the object, and load restores it from this key.
			timeStamp = System.currentTimeMillis();
			json.put("TimeStamp", timeStamp);

			if (puzzleData != null) {
				json.put("PuzzleData", puzzleData);
			}

			// Any failure in building, transforming or writing the data is logged and reported as
			// -1.
			String data = PageKeys.encrypt(json.toString());

			try (FileOutputStream output = new FileOutputStream(filePath)) {
				if (output != null) {
					output.write(data.getBytes());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Appends *.png to the save path, e.g. abc.yo becomes abc.yo*.png.
	 */
	public String getPreviewPattern() {
		String pattern = filePath + "*.png";
		
		return pattern;
	}
	
	public boolean delete() {
		return deleteFile(filePath);
	}
	
	/**
	 * Returns false for a null path. Otherwise it removes the preview path built from this
	 * object's own filePath, whatever filepath is, and reports only whether filepath itself was
	 * deleted.
	 */
	public boolean deleteFile(String filepath) {
		if (filepath == null) {
			return false;
		}
	
		String preview = getPreviewPattern();
		
		(new File(preview)).delete();
		return (new File(filepath)).delete();
	}
	
	/**
	 * Returns false when the file is missing or empty, when PageKeys.decrypt yields null, or when
	 * the data is not JSON with a TimeStamp. Past that point it returns true, with unreadable
	 * fields left at their defaults or earlier values.
	 */
	public boolean load(String filePath) {		
		File f = new File(filePath);
		if (!f.exists()) {
			return false;
		}
		JSONObject json = null;
		// The path is adopted before reading, so even a failed load leaves filePath pointing at
		// this file, and a later save writes there.
		this.filePath = filePath;
		try {
			RandomAccessFile file = new RandomAccessFile(f, "r");
			byte[] buffer = new byte[(int) file.length()];
			file.readFully(buffer);
			
			file.close();
			
			String data = new String(buffer);
			if (data.length() == 0) {
				return false;
			}
			
			data = PageKeys.decrypt(data);
			
			if (data == null) {
				return false;
			}
			
			json = new JSONObject(data);			
			timeStamp = json.getLong("TimeStamp");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (json == null) {
			return false;
		}
		
		// A missing or malformed album or puzzle block is only logged; the top-level fields below
		// are still read.
		try {
			JSONObject albumInfoJson = json.getJSONObject("AlbumInfo");

			albumInfo = new Album();
			albumInfo.sourceType = optInt(albumInfoJson, "source", 0);
			albumInfo.id = albumInfoJson.getString("id");
			albumInfo.name = albumInfoJson.getString("title");
			albumInfo.files = optInt(albumInfoJson, "files", 0);
			
			// fromSave is set only after every puzzle field has been read, so with a partial block
			// setupLevel rebuilds the level normally.
			JSONObject puzzleData = json.getJSONObject("PuzzleData");
			if (puzzleData != null) {
				shape = puzzleData.getInt("Shape");
				style = puzzleData.getInt("Style");
				
				rows = puzzleData.getInt("Rows");
				cols = puzzleData.getInt("Cols");
				
				distortion = puzzleData.getInt("Distortion");
				
				rotation = puzzleData.getInt("Rotation");
				
				cut = puzzleData.getInt("Cut");
				
				pieces = puzzleData.getJSONArray("Pieces");
				
				fromSave = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		totalScore = optInt(json, "TotalScore", 0);
		totalTime = optInt(json, "TotalTime", 0);
		gameType = optInt(json, "Game", 0);
		gameMode = optInt(json, "GameMode", 0);
		
		// Missing numbers fall back to 0, except CurrentLevel, which falls back to 1.
		currentLevel = optInt(json, "CurrentLevel", 1);
		levelTime = optInt(json, "LevelTime", 0);
		
		background = optInt(json, "Background", 0);
		
		if (gameMode == 2) {
			try {
				JSONObject customSettingsJson = json.getJSONObject("CustomSettings");

				customSettings = new CustomSettings();

				customSettings.shape = optInt(customSettingsJson, "shape", 0);
				customSettings.rows = optInt(customSettingsJson, "rows", 0);
				customSettings.cols = optInt(customSettingsJson, "cols", 0);
				customSettings.rotation = optInt(customSettingsJson, "rotation", 0);
				customSettings.style = optInt(customSettingsJson, "style", 0);
				customSettings.distortion = optInt(customSettingsJson, "distortion", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
		
	/**
	 * Resets score, time and level to 1 but leaves filePath, fromSave and the grid fields as they
	 * were; the grid is built later by setupLevel.
	 */
	public void init(int gameType, int gameMode, int level, Album album,
			CustomSettings customSettings) {
		this.albumInfo = album;
		this.customSettings = customSettings;
		
		this.gameMode = gameMode;
		this.gameType = gameType;
		this.startLevel = level;
		
		totalScore = 0;
		totalTime = 0;
		currentLevel = 1;
	}
	
	/**
	 * The score depends on the current grid, type and levelTime, so this has to be called before
	 * nextLevel changes them.
	 */
	public void recordMove(int time, int moves) {
		lastScore = calcMoveScore(time, moves);
				
		totalScore += lastScore;
		totalTime += time;
	}
	
	public void nextLevel() {
		++currentLevel;
		setupLevel();		
	}
	
	public void setupLevel() {
		// A restored game already has its grid and pieces from load(), so only snapDistance is set
		// and the flag is cleared; the next level is configured normally.
		if (fromSave) {
			/*
			 * 从存档恢复游戏状态, 只需要配置片块数量, 即得到关卡信息
			 */
			snapDistance = (gameMode == 1) ? 32 : 24;
			
			fromSave = false;
		} else {
			// If levelTotal is 0 the progress becomes infinite (or NaN at level 0) and the last
			// branches apply.
			applyLevelType(gameType, gameMode, currentLevel, levelTotal);
		}
	}
	
	/**
	 * Returns def for a null object or for a missing or non-integer key, logging the exception in
	 * that case.
	 */
	private int optInt(JSONObject json, String key, int def) {
		if (json == null) {
			return def;
		}
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return def;
	}
		
	/**
	 * Grid builder for types 1 and 6. It uses the same size bands as configureGrid, but shape and
	 * distortion follow the level number, and the top band of mode 0 turns rotation on.
	 */
	private void configureAdvancedGrid(int gameMode, int level, int levelTotal) {
		// Percentage through the game, e.g. level 3 of 20 gives 15, which falls in the 4 by 4 band
		// in mode 0.
		float progress = ((float) level / (float) levelTotal) * 100;
		rotation = 0;
		style = 2;
		snapDistance = 24;		
		
		switch(gameMode) {
		
		case 0:
			if(progress<=5) {
				rows = 3;
				cols = 3;
			} else if(progress <= 10) {
				rows = 3;
				cols = 4;
			} else if(progress <= 20) {
				rows = 4;
				cols = 4;
			} else if (progress <= 30) {
				rows = 4;
				cols = 5;
			} else if (progress <= 40) {
				rows = 5;
				cols = 5;
			} else if (progress <= 50) {
				rows = 5;
				cols = 6;
			} else if (progress <= 60) {
				rows = 6;
				cols = 6;
			} else if (progress <= 70) {
				rows = 6;
				cols = 7;
			} else if (progress <= 80) {
				rows = 7;
				cols = 7;
			} else if (progress <= 90) {
				rows = 7;
				cols = 8;
			} else {
				rows = 8;
				cols = 8;
				
				rotation = 1;
			}	
			
			// Shape follows the level up to 40, then wraps to level % 40 while distortion, carried
			// over in the field, grows by one per call, e.g. level 45 gives shape 5. Once
			// distortion reaches 8, rotation is forced on and shape and distortion are randomized.
			shape = level;
			if (shape > 40) {
				shape = level % 40;
				distortion += 1;
				
				if (distortion >= 8) {
					rotation = 1;
					distortion = random.nextInt(8);
					shape = random.nextInt(40);
				}
			} else {
				distortion = 1;
			}
			
			// The time limit is the third computed value for the grid just chosen.
			int[] scores = new int[3];		
			computeScores(scores);
			
			levelTime = scores[2];
			break;		
				
		case 1:
			if (progress <= 30) {
				rows = 3;
				cols = 3;
			} else if (progress <= 50) {
				rows = 3;
				cols = 4;
			} else if (progress <= 70) {
				rows = 4;
				cols = 4;
			} else if (progress <= 90) {
				rows = 4;
				cols = 5;
			} else {
				rows = 5;
				cols = 5;
			}
			
			// The first levels override the bands: levels 1 and 2 get 2 by 2 and levels 3 and 4
			// get 2 by 3, as in the other builders' mode 1.
			if (level < 3) {
				rows = 2;
				cols = 2;
			} else if (level < 5) {
				rows = 2;
				cols = 3;
			}
						
			levelTime = 0;
			rotation = 0;
			snapDistance = 32;
			
			// Same shape progression as mode 0, except distortion is 0 up to level 40, is
			// randomized only after it exceeds 8, and rotation is never forced.
			shape = level;
			if (shape > 40) {
				shape = level % 40;
				distortion++;
				
				if (distortion > 8) {
					distortion = random.nextInt(8);
					shape = random.nextInt(40);
				}
			} else {
				distortion = 0;
			}
			
			break;
			
		// Custom mode copies the player's settings, and a negative shape picks one of 40 at
		// random; snapDistance keeps the 24 set above.
		case 2:
			levelTime = 0;
			
			shape = customSettings.shape;
			if (customSettings.shape < 0) {
				shape = random.nextInt(40);
			}
			
			rotation = customSettings.rotation;
			style = customSettings.style;
			
			rows = customSettings.rows;
			cols = customSettings.cols;
			distortion = customSettings.distortion;
			
			break;			
		}
	}	
	
	/**
	 * Grid builder for types 2, 3, 4, 7 and 8. It clears shape, distortion and rotation, picks the
	 * size from progress bands and sets a time limit only in mode 0.
	 */
	private void configureGrid(int gameMode, int level, int levelTotal) {		
		float progress = ((float) level / (float) levelTotal) * 100;
		style = 2;
		rotation = 0;
		shape = 0;
		distortion = 0;	
		
		switch(gameMode) {
		
		case 0:
			if(progress <= 5) {
				rows = 3;
				cols = 3;
			} else if(progress <= 10) {
				rows = 3;
				cols = 4;
			} else if (progress <= 20) {
				rows = 4;
				cols = 4;
			} else if (progress <= 30) {
				rows = 4;
				cols = 5;
			} else if (progress <= 40) {
				rows = 5;
				cols = 5;
			} else if (progress <= 50) {
				rows = 5;
				cols = 6;
			} else if (progress <= 60) {
				rows = 6;
				cols = 6;
			} else if (progress <= 70) {
				rows = 6;
				cols = 7;
			} else if (progress <= 80) {
				rows = 7;
				cols = 7;
			} else if (progress <= 90) {
				rows = 7;
				cols = 8;
			} else {
				rows = 8;
				cols = 8;				
			}	
			
			int[] scores = new int[3];
			computeScores(scores);
			
			levelTime = scores[2];
			
			break;		
				
		case 1:			
			if (progress <= 30) {
				rows = 3;
				cols = 3;
			} else if (progress <= 50) {
				rows = 3;
				cols = 4;
			} else if (progress <= 70) {
				rows = 4;
				cols = 4;
			} else if (progress <= 90) {
				rows = 4;
				cols = 5;
			} else {
				rows = 5;
				cols = 5;
			}
			
			if (level < 3) {
				rows = 2;
				cols = 2;
			} else if (level < 5) {
				rows = 2;
				cols = 3;
			}
			
			levelTime = 0;	
			
			break;			
			
		// Custom mode takes only style and size from the settings; shape, rotation and distortion
		// stay cleared.
		case 2:
			levelTime = 0;
			
			style = customSettings.style;			
			rows = customSettings.rows;
			cols = customSettings.cols;
			break;			
		}
	}
	
	/**
	 * Grid builder for type 5, with smaller size bands than configureGrid and a shape that steps
	 * through STEP_VALUES on each call.
	 */
	private void configureCutGrid(int gameMode, int level, int levelTotal) {	
		float progress = ((float) level / (float) levelTotal) * 100;
		// Steps from the previous level's shape, e.g. 5 becomes 7 and 30 wraps to 0.
		shape = nextStepValue(shape);		
		distortion = 0;		
		style = 2;
		rotation = 0;		
		
		switch(gameMode) {
		
		case 0:
			if (progress <= 5) {
				rows = 3;
				cols = 3;
				// Level 1 restarts the sequence at 0, so level 2 gets 1.
				if (level == 1) {
					shape = 0;
				}
			} else if(progress <= 10) {
				rows = 3;
				cols = 4;
			} else if (progress <= 20) {
				rows = 4;
				cols = 4;
			} else if (progress <= 40) {
				rows = 4;
				cols = 5;
			} else if (progress <= 65) {
				rows = 5;
				cols = 5;
			} else if (progress <= 90) {
				rows = 5;
				cols = 6;
			} else {
				rows = 6;
				cols = 6;				
			}	
			
			int[] scores = new int[3];
			computeScores(scores);
			
			levelTime = scores[2];
			
			break;			
				
		case 1:					
			if (progress <= 70) {
				rows = 3;
				cols = 3;
			} else if (progress <= 90) {
				rows = 3;
				cols = 4;
			} else {
				rows = 4;
				cols = 4;
			}
			
			if (level < 3) {
				rows = 2;
				cols = 2;
			} else if (level < 5) {
				rows = 2;
				cols = 3;
			}
			
			levelTime = 0;	
			
			break;			
			
		case 2:
			levelTime = 0;
			
			style = customSettings.style;
			rows = customSettings.rows;
			cols = customSettings.cols;
			break;			
		}
	}
	
	/**
	 * 计算一个关卡三项加权得分因子
	 * @param scores
	 * @return 类型权重, 参数无效时返回 1.0 且不计算得分
	 */
	private float computeScores(int[] scores) {
		// Index 0 is the base score that calcMoveScore uses as a floor, index 1 is reduced by
		// moves there, and index 2 is the time limit used by the grid builders.
		if (scores == null || scores.length < 3) {
			return 1.0f;
		}
		
		float typeWeight = 1.0f;
		
		switch (gameType) {
		case 1:
		case 7:
			typeWeight = 1.2f;
			break;
			
		case 2:
			typeWeight = 2.0f;
			break;
			
		case 4:
			typeWeight = 1.15f;
			break;
			
		case 5:
			typeWeight = 1.5f;
			break;
			
		case 6:
			typeWeight = 1.3f;
			break;
			
		case 8:
			typeWeight = 1.7f;
			break;
		}
		
		// Distortion above 2 and rotation each raise the weight, e.g. type 2 with rotation gives
		// 2.315.
		if (distortion > 2) {
			typeWeight += 0.15f;
		}
		
		if (rotation == 1) {
			typeWeight += 0.315f;
		}
		
		// For 3 by 3 at weight 1.0, pieces is 9, scores[0] = 3 * 9 - 6 = 21, scores[1] = 9π ≈ 28
		// and scores[2] = 9π·π ≈ 88 plus 6 = 94. Both divisions here are integer ones, so 3 by 4
		// halves to 3, and grids under 9 pieces get 0 for scores[1].
		int pieces = rows * cols;
		
		scores[0] = (int) (((rows + cols)/2) * pieces * typeWeight -
				(rows + cols));
		
		double area = pieces * Math.PI;
		double weight = typeWeight;
		
		scores[1] = (int) (area * weight * (pieces/9));
		
		scores[2] = (int) (area * Math.PI * weight) + (rows + cols);
		
		return typeWeight;
	}
	
	private int calcMoveScore(int time, int moves) {
		int[] levelScores = new int[3];
		
		float typeWeight = computeScores(levelScores);
		
		int totalScore = levelScores[0];
		int timeScore = levelScores[1];
		
		// With the 3 by 3 values (21, 28, 94), 30 seconds and 10 moves: (28 - 10) * 0.5 = 9, the
		// time bonus is (94 - 30) * 0.1575 ≈ 10, and the sum is 9 + 21 + 10 = 40.
		int score = (int)((timeScore - moves/typeWeight) * 0.5f);		
		
		int timeLeft = (int) ((levelScores[2] - time) * typeWeight * 0.315f * 0.5f);
		
		score += totalScore + timeLeft;
		
		// The base score is a floor here, so many moves or a long time cannot push the score below
		// it at this step.
		if (score < totalScore) {
			score = totalScore;
		}
		
		// When the level has a time limit, the remaining seconds are added again, e.g. 94 - 30 =
		// 64 turns 40 into 104; over the limit this subtracts.
		if (levelTime > 0) {
			score += levelTime - time;
		}
		
		return score;
	}
	
	/**
	 * Cycle order that nextStepValue uses for the cut-grid shape.
	 */
	private static final int[] STEP_VALUES =
		{0, 1, 2, 3, 5, 7, 10, 15, 17, 20, 21, 30};

	/**
	 * Returns the entry after steps, wrapping to the first entry after the last; a value not in
	 * the table also yields 0.
	 */
	private int nextStepValue(int steps) {
		int idx = -1;
		for (int i = 0; i < STEP_VALUES.length; ++i) {
			if (STEP_VALUES[i] == steps) {
				idx = i;
				break;
			}
		}
		if (++idx >= STEP_VALUES.length) {
			idx = 0;
		}
		return STEP_VALUES[idx];
	}
	
	/**
	 * Type 0 and any unlisted type leave the grid fields unchanged.
	 */
	private void applyLevelType(int gameType, int gameMode, int level,
			int levelTotal) {
		switch (gameType) {

		case 0:			
			break;

		case 1:
		case 6:
			configureAdvancedGrid(gameMode, level, levelTotal);
			break;

		case 2:
		case 3:
		case 4:
		case 7:
		case 8:
			configureGrid(gameMode, level, levelTotal);
			break;

		case 5:
			configureCutGrid(gameMode, level, levelTotal);
			break;
	
		}
	}
}
