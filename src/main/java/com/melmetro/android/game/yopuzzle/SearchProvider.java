/*
 * Base for image search engines: subclasses run searches and page loads, report each result and
 * completion through the SearchListener, and expose their busy state and result count. Callers set
 * searchType and adapter directly before handing the provider on.
 */
package com.melmetro.android.game.yopuzzle;

import android.widget.BaseAdapter;

public abstract class SearchProvider
{
	public int searchType = 1;
	public BaseAdapter adapter = null;
	
	public static interface SearchListener
	{
		public void onSearchDone(int id);
		public void onImageFound(String thumbUrl, String imgUrl, int pageNum);
		public void onProgress(int curCount, int totalCount);
	}
	
	protected SearchListener listener;
	
	protected int pageIndex;
	protected int searchOffset;
	protected int maxResults;
	protected int resultCount;
	protected int retryCount;
	
	public void setListener(SearchListener l)
	{
		this.listener = l;
	}
	
	public abstract void search(String keyword);
	public abstract boolean loadPage(int pageNum);
	public abstract void reset();
	public abstract boolean isBusy();
	public abstract int getResultCount();
	public abstract String getPageUrl(int pageNum);
}
