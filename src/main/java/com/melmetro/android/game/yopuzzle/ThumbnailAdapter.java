/*
 * Supplies the thumbnail grid: each Thumbnail pairs a bitmap with an id. When showLoading is set,
 * one extra trailing position shows a shared indeterminate ProgressBar. For that position getItem
 * returns null and getView returns the spinner. clear() recycles the bitmaps, so bitmaps handed to
 * addItem belong to the adapter.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melmetro.android.game.yopuzzlePenguins.R;

import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ArrayList<Thumbnail> items;
	private Context context;
	private ProgressBar loadingView;
	private boolean showLoading;
	
	public ThumbnailAdapter(Context c)
	{
		inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<Thumbnail>();
		
		context = c;
		loadingView = new ProgressBar(context);
		loadingView.setIndeterminate(true);
		
		showLoading = false;
	}
	
	@Override
	public int getCount()
	{
		int addend = showLoading ? 1 : 0;
		return items.size() + addend;
	}

	@Override
	public Object getItem(int position)
	{
		if(position >= items.size())
			return null;
		else
			return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// For the loading cell this is the last real index, for example 4 with five items or -1
		// when the list is empty. Otherwise it is the item's own id, not its position.
		if(position >= items.size())
			return (items.size() - 1);
		else
			return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(showLoading && position >= items.size())
		{
			return loadingView;
		}
		
		View view = null;
		
		// Only ImageViews are reused, since a recycled view may be the spinner. The cast below
		// needs the item layout's root to be an ImageView.
		if(convertView != null && convertView instanceof ImageView)
		{
			view = convertView;
		}
		else
		{
			view = inflater.inflate(R.layout.image_searcher_item, null, false);
		}
		
		if(view == null)
			return view;
		
		ImageView imgView = (ImageView)view;
		imgView.setImageBitmap(items.get(position).bitmap);
		
		return view;
	}

	public final class Thumbnail
	{
		public Bitmap bitmap;
		public int id;
		
		Thumbnail(Bitmap b, int i)
		{
			bitmap = b;
			id = i;
		}
	}
	
	public void addItem(Bitmap bitmap, int id)
	{
		Thumbnail t = new Thumbnail(bitmap, id);
		items.add(t);
	}
	
	public void clear()
	{
		for(Thumbnail t: items)
		{
			if(t.bitmap != null)
				t.bitmap.recycle();
			t.bitmap = null;
		}
		items.clear();
		
		notifyDataSetChanged();
	}
	
	public void setShowLoading(boolean b)
	{
		// Toggling the extra position changes getCount, so the grid is told at once.
		showLoading = b;
		notifyDataSetChanged();
	}
}
