/*
 * Builds the end-of-game panel that takes a player name and passes it, with the handler, to
 * GameActions.uploadScore. Its other buttons post message codes to the shared Handler. createView
 * must run first, because it inflates rootView once and every other method looks up views inside
 * it. The MasterFlipper child shows progress: 0 is name entry, 1 is shown while uploadScore is
 * called, and the outside calls showNameAccepted and showRetry switch to 2 and 3.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.GameActions;
import com.melmetro.android.game.yopuzzle.PageKeys;
import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzlePenguins.R;

public class AllDoneView {
	private View rootView;		
	private Context context;
	private Handler handler;	
	private GameActions game;
	
	/**
	 * Child indexes of MasterFlipper; they must match the order of the flipper's children in the
	 * layout.
	 */
	private final int codeZero = 0;
	private final int codeOne = 1;
	private final int codeTwo = 2;
	private final int codeThree = 3;
	
	public AllDoneView(Context context, Handler handler, GameActions game) {
		this.context = context;
		this.game = game;
		this.handler = handler;		
	}

	public View getRootView() {
		return rootView;
	}
	
	public void showNameAccepted() {
		ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.MasterFlipper);
		flipper.setDisplayedChild(codeTwo);		
	}
	
	/**
	 * Brings the submit button back, because an accepted submit hides it with GONE, so the player
	 * can send again.
	 */
	public void showRetry() {
		ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.MasterFlipper);
		flipper.setDisplayedChild(codeThree);
		
		Button btn_submit = (Button) rootView.findViewById(R.id.BtnSubmit);
		btn_submit.setVisibility(View.VISIBLE);
		
	}
	
	// 点击按钮监听器
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch only posts a message or starts an upload; the click sound at the end
			// plays for any id, including ids not listed here.
			switch (v.getId()) {
			case R.id.BtnClose:
				handler.sendEmptyMessage(27);
				break;
			case R.id.BtnSubmit:
				EditText edt_name = (EditText) rootView.findViewById(R.id.EnterMasterName);
				String name = edt_name.getText().toString();
				// Spaces at both ends are removed before the length checks, so "  Al  " counts as
				// 2 characters and is rejected, while "Ann" passes.
				if (name != null) name = name.trim();
				if (name == null || name.length() == 0) {
					// name is empty
					Toast.makeText(context, R.string.text_no_name,
							Toast.LENGTH_SHORT).show();
				} else if (name.length() < 3 || name.length() > 30) {
					// name is invalid (too short or too long)
					Toast.makeText(context, R.string.text_invalid_name,
							Toast.LENGTH_SHORT).show();
				} else {
					// Names of 3 to 30 characters after trimming are accepted; the button is
					// hidden so it can't be tapped again until showRetry restores it.
					ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.MasterFlipper);					
					flipper.setDisplayedChild(codeOne);
					v.setVisibility(View.GONE);
	
					// upload score
					game.uploadScore(name, handler);
				}				
				break;
				
			case R.id.BtnRateGame:
				// order user to rate this game
				handler.sendEmptyMessage(25);
				break;
				
			// Posts 20 and then 25, so the handler receives both in that order.
			case R.id.BtnMoreGame:
				// open more game page
				handler.sendEmptyMessage(20);
				// order user to rate
				handler.sendEmptyMessage(25);
				break;
			}
			SoundManager.playSound(2); // 点击按钮音效
		}
	};

	/**
	 * Later calls reuse the inflated view but re-apply the flags and listeners. With showSubmit
	 * false, the submit button is left unbound and the flipper is not touched.
	 */
	public void createView(boolean showSubmit) {
		if (rootView == null) {
			LayoutInflater lay = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = lay.inflate(R.layout.level_all_done, null, false);
		}
		rootView.setFocusable(false);
		rootView.setFocusableInTouchMode(false);
		rootView.setClickable(true);
		
		// add listener
		Button button = (Button) rootView.findViewById(R.id.BtnClose);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnRateGame);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		button = (Button) rootView.findViewById(R.id.BtnMoreGame);
		if (button != null) {
			button.setOnClickListener(clickListener);
		}
		// show my ID related stuff
		if (showSubmit) {
			button = (Button) rootView.findViewById(R.id.BtnSubmit);
			if (button != null) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(clickListener);
			}
			ViewFlipper flipper = (ViewFlipper) rootView.findViewById(R.id.MasterFlipper);
			flipper.setVisibility(View.VISIBLE);
			flipper.setDisplayedChild(codeZero);
			EditText edt_name = (EditText) rootView.findViewById(R.id.EnterMasterName);
			String name = PageKeys.getMasterName();
			// A saved master name skips entry: the flipper jumps to child 1 and the score uploads
			// at once. Otherwise the field is prefilled with the uploader's user name.
			if (name != null) {
				flipper.setDisplayedChild(codeOne);
				game.uploadScore(name, handler);
			} else {
				edt_name.setText(game.uploader.getUserName()); // 设置默认用户名
			}
		}
	}
}
