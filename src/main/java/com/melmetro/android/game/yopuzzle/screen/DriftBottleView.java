/*
 * Shows a message in a panel whose flipper starts on child 0 in createView and switches to child 1
 * when showMessage runs. Its only button posts -1 to the shared Handler. createView must be called
 * before showMessage, because it inflates rootView.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriftBottleView {
	private View rootView;
	private Context context;
	private Handler handler;
	// check message if contains html tags
	private final Pattern linkPattern = Pattern.compile("<([a-z][a-z0-9]*)\\b[^>]*>.*?</\\1>");

	public DriftBottleView(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public View getRootView() {
		return rootView;
	}

	// 显示瓶子消息
	public void showMessage(String msg) {
		TextView textMsg = (TextView) rootView.findViewById(R.id.TextBottleMsg);
		Matcher linkMatcher = linkPattern.matcher(msg);
		// Only text with detected markup is parsed as HTML, with LinkMovementMethod so its links
		// respond to taps; other text is shown as typed.
		if (linkMatcher.find()) {
			textMsg.setText(Html.fromHtml(msg)); // 设置瓶子信息
			textMsg.setMovementMethod(LinkMovementMethod.getInstance()); // 设置链接移动方式
		} else {
			textMsg.setText(msg);
		}
		ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.MasterFlipper);
		flipper.setDisplayedChild(1);
	}

	private View.OnClickListener mainMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.BtnMainMenu) {
				handler.sendEmptyMessage(-1);
			}
			SoundManager.playSound(2); // 点击按钮音效
		}
	};

	public void createView() {
		if (rootView == null) {
			LayoutInflater lay = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = lay.inflate(R.layout.drift_bottle, null, false);
		}
		rootView.setFocusable(false);
		rootView.setFocusableInTouchMode(false);
		rootView.setClickable(true);
		ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.MasterFlipper);
		flipper.setDisplayedChild(0);
		Button btn = (Button) rootView.findViewById(R.id.BtnMainMenu); // 返回主菜单按钮
		// add button listener
		btn.setOnClickListener(mainMenuClickListener);
	}

}
