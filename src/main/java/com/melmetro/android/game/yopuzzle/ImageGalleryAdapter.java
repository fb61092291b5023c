/*
 * Supplies a Gallery with one ImageView per drawable resource ID, sized in scaled pixels, with an
 * optional header view placed first. The constructor copies the IDs and reads the scaled density,
 * which setItemSize also uses to turn dips into pixels. getCount and getView both shift by one
 * when headerView is set, keeping positions in step.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzlePenguins.R;

public class ImageGalleryAdapter extends BaseAdapter {
	private Context context;
	private int[] images;
	private ImageView.ScaleType scaleType;
	private int itemWidth, itemHeight;
	private float density;
	private TextView headerView;

	public ImageGalleryAdapter(Context ctx, int[] artwork) {
		context = ctx;

		WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
	    windowMgr.getDefaultDisplay().getMetrics(dm);
	    density = dm.scaledDensity;

		// Copied so later changes to the caller's array do not affect the adapter.
		images = new int[artwork.length];
		int i = 0;
		for (int pic : artwork) {
			images[i++] = pic;
		}

		// Defaults to 64 x 96 dips; at density 1.5 this gives 96 x 144 pixels.
		itemWidth = (int) (64 * density);
		itemHeight = (int) (96 * density);
		scaleType = ImageView.ScaleType.FIT_XY;
	}

	// resize each item view to use specified dips
	public void setItemSize(int width, int height) {
		// Only views created after this call get the new size; the cast truncates fractional
		// pixels.
		itemWidth = (int) (width * density);
		itemHeight = (int) (height * density);
	}

	public int getCount() {
		int count = images.length;
		if (headerView != null)
			count++;
		return count;
	} // getCount()

	public Object getItem(int position) {
		// The position itself serves as both item and ID.
		return position;
	} // getItem(int)

	public long getItemId(int position) {
		return position;
	} // getItemId(int)

	public View getView(int position, View convertView, ViewGroup parent) {
		if (headerView != null) {
			if (position == 0)
				return headerView;
			position--;
		}

		// convertView is not reused, so each call creates a new ImageView.
		ImageView i = new ImageView(context);
		i.setImageResource(images[position]);
		i.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
		i.setScaleType(scaleType);
		i.setBackgroundResource(R.drawable.gallery_background);
		return i;
	} // getView
} // ImageGalleryAdapter
