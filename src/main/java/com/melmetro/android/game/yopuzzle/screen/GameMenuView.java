/*
 * Builds the in-game menu panel: createView inflates the layout once and binds each button to one
 * listener, which posts a fixed message code to the shared Handler and then plays click sound 2.
 * The visibility and highlight setters look buttons up in rootView, so createView must have run
 * first. Each lookup is null-checked, so a layout without a given button skips it instead of
 * failing.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzlePenguins.R;

// 游戏菜单
public class GameMenuView {
	private View rootView;
	private Context context;
	private Handler handler;

	public GameMenuView(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space, so the other menu buttons do not move
	 * when it is hidden.
	 */
	public void setArrangeVisible(boolean visible) {
		Button button = (Button) rootView.findViewById(R.id.BtnArrange);
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setShowEdgeVisible(boolean visible) {
		Button button = (Button) rootView.findViewById(R.id.BtnShowEdge);
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setJigsawSettingsVisible(boolean visible) {
		Button button = (Button) rootView.findViewById(R.id.BtnJigsawSettings);
		if (button != null) {
			button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * The highlight is an opaque white background (alpha ff). The off state uses alpha 00, which
	 * makes the background fully transparent. A null button is ignored.
	 */
	public void setButtonHighlight(Button button, boolean highlight) {
		if (button == null) {
			return;
		} else {
			if (highlight) {
				button.setBackgroundColor(Color.parseColor("#ffffffff"));
			} else {
				button.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
		}
	}

	public void setShowEdgeHighlight(boolean highlight) {
		Button button = (Button) rootView.findViewById(R.id.BtnShowEdge);
		setButtonHighlight(button, highlight);
	}

	// 菜单按钮点击监听
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Unknown ids fall to default and post nothing, but the click sound below still plays.
			switch (v.getId()) {
			case R.id.BtnMoreGame:
				handler.sendEmptyMessage(20);
				break;

			// -1 is also the code that DriftBottleView and LevelDoneView post for their main-menu
			// buttons.
			case R.id.BtnMainMenu:
				handler.sendEmptyMessage(-1);
				break;
			case R.id.BtnRestart:
				handler.sendEmptyMessage(14); // 重新开始
				break;
			case R.id.BtnPreview:
				handler.sendEmptyMessage(21); // 游戏预览
				break;
			case R.id.BtnArrange:
				handler.sendEmptyMessage(22); // 整理拼图块
				break;
			case R.id.BtnShowEdge:
				handler.sendEmptyMessage(28); // 显示游戏边界
				break;
			case R.id.BtnJigsawSettings:
				handler.sendEmptyMessage(29); // 拼图设置
				break;
			case R.id.BtnBackground:
				handler.sendEmptyMessage(26); // 切换拼图背景
				break;

			default:
				break;
			}
			SoundManager.playSound(2); // 点击按钮音效
		}
	};

	// 创建view
	public void createView() {

		// The view is inflated only on the first call; later calls reuse it and attach the
		// listener again, which replaces the earlier one.
		if (rootView == null) {
			LayoutInflater lay = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = lay.inflate(R.layout.game_menu, null, false);
		}
		rootView.setClickable(true);
		
		Button button = (Button) rootView.findViewById(R.id.BtnRestart);  //重新开始
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnMoreGame); // 更多游戏
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnMainMenu); // 返回主界面
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnPreview); // 显示目标
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnArrange);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnBackground);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnShowEdge);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnJigsawSettings);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
	}
}
