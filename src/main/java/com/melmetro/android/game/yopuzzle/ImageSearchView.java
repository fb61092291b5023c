/*
 * Drives a keyword image search screen: a grid of thumbnails filled from a SearchProvider, where
 * the search button and the Enter key both start a fresh search. Each result reaches onImageFound,
 * which downloads the thumbnail to a temporary file, decodes it and appends it to the
 * ThumbnailAdapter with its page number, then posts a refresh to the view. onSearchDone hides the
 * loading cell. Scrolling to the bottom asks the provider for the page held in currentPage.
 * Tapping a thumbnail sends an Album built around the provider to the handler as message 4.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.license.NetworkUtils;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.io.File;

public class ImageSearchView
{
	private View rootView;
	private Context context;
	private Handler handler;
	private GridView gridView;
	/**
	 * Page number of the latest result found. Load-more requests start from it, and a new search
	 * sets it back to 0.
	 */
	public int currentPage = 0;
	private EditText keywordInput;
	private ThumbnailAdapter adapter;
	/**
	 * Placeholder for thumbnails that fail to download; each such item gets its own copy, since the
	 * adapter recycles its items' bitmaps when it is cleared.
	 */
	private final Bitmap brokenBitmap;
	private SearchProvider engine;
	
	ImageSearchView(Context c, View view, Handler h)
	{
		context = c;
		handler = h;
		rootView = view;
		
		brokenBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_img);
		
		gridView = (GridView)rootView.findViewById(R.id.grid_thumb);
		adapter = new ThumbnailAdapter(context);
		gridView.setAdapter(adapter);
		
		engine = new FlickrPhotoSource();
		engine.setListener(engineListener);
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Item count at which load-more last fired, so one bottom edge triggers only one
			// request. Any change of scroll state clears it.
			public int lastTotal = 0;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lastTotal = 0;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is on screen. For example, 12 as the first visible item
				// plus 8 visible equals a total of 20 items, with the loading cell counted.
				if(firstVisibleItem + visibleItemCount == totalItemCount)
				{
					if(lastTotal < totalItemCount && !engine.isBusy())
					{
						lastTotal = totalItemCount;
						requestMore(currentPage);
					}
				}
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// getItem returns null for the loading cell, so tapping the spinner does nothing.
				ThumbnailAdapter.Thumbnail item = (ThumbnailAdapter.Thumbnail)adapter.getItem(position);
				if(item == null)
					return;
				
				// The thumbnail's id is the page number it was added with in onImageFound.
				int sid = item.id;
				requestDetail(sid);
			}
		});
		
		Button btnSearch = (Button)rootView.findViewById(R.id.btn_search_image);
		btnSearch.setOnClickListener(searchClickListener);
		
		keywordInput = (EditText)rootView.findViewById(R.id.ed_keyword);
		
		keywordInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter runs a search. Returning true keeps the EditText from
				// handling Enter itself.
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))   
				{
					submitSearch();
					return true;
				}
				return false;
			}
		});
	}
	
	private void submitSearch()
	{
		String keyword = keywordInput.getText().toString();
		performSearch(keyword);
		
		InputMethodManager imm = (InputMethodManager)context.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
	}

	private View.OnClickListener searchClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int viewId = v.getId();
			if(viewId == R.id.btn_search_image)
			{
				submitSearch();
			}
		}
	};
	
	private SearchProvider.SearchListener engineListener = new SearchProvider.SearchListener() {
		
		@Override
		public void onSearchDone(final int id) {
			final boolean retry = id == 0;
			rootView.post(new Runnable() {
				@Override
				public void run() {
					// A toast appears when the provider holds no results or when it reported id 0.
					boolean validSearch = engine.getResultCount() == 0;
					
					adapter.setShowLoading(false);
					
					if(validSearch || retry)
					{
						// show message: no more data
						Toast t = Toast.makeText(context, R.string.no_more_search_result, Toast.LENGTH_SHORT);
						t.show();
					}
					
					adapter.notifyDataSetChanged();
				}
			});
		}
		
		@Override
		public void onProgress(int curCount, int totalCount) {
			
		}
		
		@Override
		public void onImageFound(String thumbUrl, String imgUrl, int pageNum) {
			currentPage = pageNum;
			// The download runs inside the callback. A null file means it failed, and a copy of
			// the placeholder is shown instead.
			File file = NetworkUtils.downloadToTempFile(thumbUrl, "net-thumb", ".jpg");
			
			if(file != null)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				adapter.addItem(bitmap, pageNum);
				rootView.post(refreshRunnable);
				// The temporary file is removed once decoded, since the bitmap now lives in
				// memory.
				file.delete();
			}
			else
			{
				adapter.addItem(brokenBitmap.copy(brokenBitmap.getConfig(), false), pageNum);
				rootView.post(refreshRunnable);
			}
		}
	};
	
	private Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			adapter.notifyDataSetChanged();
		}
	};
	
	private void performSearch(String keyword)
	{
		// Old provider state, old bitmaps and the page counter are all discarded before the new
		// search starts.
		engine.reset();
		adapter.clear();
		currentPage = 0;
		
		adapter.setShowLoading(true);
		
		engine.search(keyword);
	}
	
	private void requestMore(int fromPage)
	{
		if(!engine.isBusy())
		{
			// The loading cell is shown only when loadPage reports that a load started.
			if(engine.loadPage(fromPage))
			{
				adapter.setShowLoading(true);
			}
		}
	}
	
	private void requestDetail(int sid)
	{
		String keyword = keywordInput.getText().toString();
		
		// The tapped page number and this adapter are stored on the provider. The provider then
		// travels inside the Album, so the receiver of message 4 works with the same provider
		// state and result count.
		engine.searchType = sid;
		engine.adapter = adapter;
		Album album = new Album("google", keyword, engine.getResultCount(), 4, engine);
		
		GameConfig gameCfg = new GameConfig();
		gameCfg.albumInfo = album;
		gameCfg.gameType = 0;
		
		Message msg = new Message();
		msg.what = 4;
		msg.obj = gameCfg;
		handler.sendMessage(msg);
	}
	
	public void release()
	{
		engine.reset();
		adapter.clear();
		
		// The isRecycled check lets release run a second time without recycling twice.
		if(brokenBitmap != null && !brokenBitmap.isRecycled())
			brokenBitmap.recycle();
	}
	
}
