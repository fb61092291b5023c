/*
 * Plays a tap-through tutorial for one game type in an ImageSwitcher inside the given root view.
 * showTour loads a run of frame ids and shows the first one. Each tap on the switcher advances
 * frameIndex, and the tap just past the last frame posts message 5 to the Handler. showTour must
 * run before the first tap, because frameIds starts out null.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.melmetro.android.game.yopuzzlePenguins.R;

public class TourHelpView {
	private View rootView;
	private int[] frameIds;
	private int frameIndex;
	private ImageSwitcher imageSwitcher;
	private Context context;
	private Handler handler;

	public TourHelpView(Context context, View rootView, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.rootView = rootView;
		imageSwitcher = (ImageSwitcher) this.rootView.findViewById(R.id.game_help_imgswitcher);
		imageSwitcher.setFactory(imageFactory); // 图片转换工厂
		imageSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageSwitcher sw = (ImageSwitcher) v;
				// Taps after message 5 was posted push frameIndex past the length and do nothing
				// more.
				frameIndex++;

				if (frameIndex < frameIds.length)

					sw.setImageResource(frameIds[frameIndex]);

				else if (frameIndex == frameIds.length)
					handler.sendEmptyMessage(5);
			}
		});
	}

	// 显示教程图片
	public void showTour(int gameType) {
		frameIds = null;

		int firstFrameId = 0; // 起始帧
		int frameCount = 0; // 帧数
		switch (gameType) {
		case 4: // adjacent swap
			firstFrameId = R.drawable.tour_adjswap01;
			frameCount = 4;
			break;
		case 3: // free swap
			firstFrameId = R.drawable.tour_freeswap01;
			frameCount = 3;
			break;
		case 5: // turn
			firstFrameId = R.drawable.tour_turn01;
			frameCount = 3;
			break;
		case 7: // scale
			firstFrameId = R.drawable.tour_scale01;
			frameCount = 3;
			break;
		case 2: // shuffle
			firstFrameId = R.drawable.tour_shuffle01;
			frameCount = 4;
			break;
		case 1: // fill
			firstFrameId = R.drawable.tour_fill01;
			frameCount = 4;
			break;
		case 8: // rubik
			firstFrameId = R.drawable.tour_rubik01;
			frameCount = 3;
			break;
		case 6: // jigsaw
			firstFrameId = R.drawable.tour_jigsaw01;
			frameCount = 4;
			break;
		}
		// Frame ids are taken as consecutive from the first drawable; for example, jigsaw uses
		// tour_jigsaw01 and the three ids after it. A type not listed leaves frameCount at 0, so
		// the array is empty and the switcher keeps its previous image and index.
		frameIds = new int[frameCount];
		for (int i = 0; i < frameCount; i++)
			frameIds[i] = firstFrameId + i;

		if (frameIds.length > 0) {
			imageSwitcher.setImageResource(frameIds[0]);
			frameIndex = 0;
		}
	}

	private ViewSwitcher.ViewFactory imageFactory = new ViewSwitcher.ViewFactory() {
		@Override
		public View makeView() {
			ImageView imageView = new ImageView(context);
			// The transparent background and FIT_CENTER show the whole frame, scaled to fit inside
			// the switcher.
			imageView.setBackgroundColor(0x00000000);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			return imageView;
		}
	};
}
