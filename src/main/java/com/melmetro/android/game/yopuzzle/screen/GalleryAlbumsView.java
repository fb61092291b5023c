/*
 * Shows the device's image gallery in a grid, first as a list of albums and then as the photos of
 * one chosen album, and hands a chosen photo to the JsBridge listener. Listing runs in an
 * AsyncTask that publishes one AlbumItem per step, and each progress update appends it to the
 * adapter on the UI thread and refreshes the grid. Only one listing task is held in the task
 * field: moving between the two levels cancels it, clears the adapter and starts a new one. Grid
 * cells get thumbnails from the shared BitmapCache, or from per-cell ThumbnailLoadTasks that a
 * placeholder drawable ties to their ImageView.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.Album;
import com.melmetro.android.game.yopuzzle.JsBridge;
import com.melmetro.android.game.yopuzzle.license.BitmapCache;
import com.melmetro.android.game.yopuzzle.license.BitmapUtils;
import com.melmetro.android.game.yopuzzle.license.GalleryQuery;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalleryAlbumsView {

    private TextView    titleView;
    private GridView    gridView;
    private Context     context;
    private Resources   resources;
    private AlbumsAdapter adapter;
    /**
     * The listing task now running or last run. It is replaced on each change of level and stopped
     * through cancelTask.
     */
    private AsyncTask task = null;
    private ContentResolver contentResolver;
    private JsBridge listener;
    /**
     * Thumbnail cache shared with the caller. Besides lookups, it supplies the placeholder bitmap
     * shown while a thumbnail decodes.
     */
    private BitmapCache store;
    private View view;

    public GalleryAlbumsView(Context ctx, BitmapCache bitmapCache, View contentView, JsBridge l){
        context = ctx;
        listener = l;
        view = contentView;
        contentResolver = context.getContentResolver();

        titleView = (TextView)view.findViewById(R.id.tv_album_name);
        // Tapping the title, which shows the open album's name, scrolls the grid back to its first
        // cell.
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gridView.smoothScrollToPosition(0);
            }
        });
        gridView = (GridView)view.findViewById(R.id.user_gallery_grid);
        adapter = new AlbumsAdapter(context);
        gridView.setAdapter(adapter);
        // Dispatches on the tapped item's kind. The Back cell returns to the album list and an
        // album cell opens that album. A photo cell passes its Album and its type, which for
        // photos is the 1-based position in the album, so the first photo reports 1.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AlbumItem item = (AlbumItem)parent.getAdapter().getItem(position);
                switch(item.kind){
                case AlbumItem.ALBUM_BACK:
                    showRootAlbums();
                    break;
                case AlbumItem.ALBUM_GOTO:
                    showAlbum(item.title, (Album)item.data);
                    break;
                case AlbumItem.ALBUM_PHOTO:
                    Album album = (Album)item.data;
                    listener.selected_external_gallery(album, item.type);
                    break;
                }
            }
        });
        resources = context.getResources();
        store = bitmapCache;

        // The album list starts loading as soon as the view is built; no later call is needed to
        // fill it.
        task = new GalleryListTask();
        task.execute();
    }

    /**
     * cancel(true) may interrupt the worker thread. Items it has already published are still
     * dropped, because onProgressUpdate checks isCancelled before adding.
     */
    private void cancelTask(){
        if(task != null){
            task.cancel(true);
        }
    }

    private void showRootAlbums(){
        cancelTask();
        adapter.clear();
        titleView.setText(null);

        task = new GalleryListTask();
        task.execute();
    }

    private void showAlbum(String path, Album album){
        // The old task is cancelled before the adapter is cleared, so it cannot append stale
        // entries after the clear. The new task gets the album as its only parameter.
        cancelTask();
        adapter.clear();
        titleView.setText("\u21E7 " + path + " \u21E7");

        task = new AlbumPhotosTask();
        task.execute(album);
    }

    public void onShow() {
    }

    /**
     * Stops any running listing before clearing, so the cancelled task does not refill the emptied
     * adapter.
     */
    public void clearItems(){
        cancelTask();
        adapter.clear();
    }

    /**
     * Called from background tasks, which publish the item: their progress update adds it to the
     * adapter on the UI thread, unless the task was cancelled by then.
     */
    private AlbumItem newItem(int type, String title, int kind, String path, Object data){
        AlbumItem item = new AlbumItem();
        item.type = type;
        item.title = title;
        item.kind = kind;
        item.path = path;
        item.data = data;
        return item;
    }

    /**
     * A cache hit is shown at once. On a miss, the cell gets a placeholder drawable that remembers
     * the new task, so a later bind of the same recycled cell can find, keep or cancel it.
     * Thumbnails run on THREAD_POOL_EXECUTOR, so several decode in parallel instead of queuing
     * behind the listing task started with execute().
     */
    private void loadThumbnail(String path, ImageView imageView){
        Bitmap bitmap = store.get(path);
        if(bitmap == null){
            if(isLoadNeeded(path, imageView)) {
                ThumbnailLoadTask task = new ThumbnailLoadTask(path, imageView);
                imageView.setImageDrawable(new ThumbnailDrawable(resources, store.placeholder, task));
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns false when the cell already has a live task for the same path, so rebinding during a
     * scroll starts no duplicate. A task for another path belongs to the cell's previous item and
     * is cancelled. Example: a cell recycled from photo A to photo B cancels A's task and returns
     * true.
     */
    private static boolean isLoadNeeded(String path, ImageView imageView) {
        ThumbnailLoadTask task = getLoadTask(imageView);
        if(task != null) {
            if(task.path != null && task.path.equals(path))
                return false;

            task.cancel(true);
        }
        return true;
    }

    /**
     * A cell shows a ThumbnailDrawable only while its load is pending. Once a real bitmap is set,
     * or once the task has been collected, this returns null.
     */
    private static ThumbnailLoadTask getLoadTask(ImageView imageView) {
        if(imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if(drawable instanceof ThumbnailDrawable) {
                ThumbnailDrawable thumb = (ThumbnailDrawable)drawable;
                return thumb.getTask();
            }
        }
        return null;
    }

    /**
     * Placeholder bitmap that also carries a weak link to the task loading the real thumbnail, so
     * the drawable does not keep that task alive.
     */
    static class ThumbnailDrawable extends BitmapDrawable {
        private final WeakReference<ThumbnailLoadTask> taskRef;

        public ThumbnailDrawable(Resources resources, Bitmap bitmap, ThumbnailLoadTask task){
            super(resources, bitmap);
            taskRef = new WeakReference<>(task);
        }

        public ThumbnailLoadTask getTask(){
            return taskRef.get();
        }
    }

    class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
        private String path = null;
        /**
         * Weak, so a running task does not keep alive a cell that has left the screen.
         */
        private final WeakReference<ImageView>  imageViewRef;

        public ThumbnailLoadTask(String path, ImageView imageView){
            this.path = path;
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... p) {
            // Decodes with sampling toward a 210 by 210 target. The result is cached on this
            // worker thread, so the cache is filled even if the cell has moved on to another item.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, true, 210, 210);
            if(bitmap != null)
                store.put(path, bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task has still cached its bitmap in doInBackground, but it must not draw
            // it.
            if(isCancelled()){
                bitmap = null;
            }

            if(imageViewRef != null && bitmap != null){
                final ImageView imageView = imageViewRef.get();
                final ThumbnailLoadTask task = getLoadTask(imageView);
                // The bitmap is set only while the cell's drawable still points at this task. A
                // recycled cell that now shows another item has another task or none, and is left
                // alone.
                if(this == task && imageView != null){
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Task to list the gallery albums
     */
    class GalleryListTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] p) {
            return loadGalleries(p);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Integer)result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            if(!isCancelled())
                adapter.addItem((AlbumItem)values[0]);
            updateList();
        }

        /**
         * Returns 0 when the query yields no albums, and otherwise one more than the number of
         * albums published. So 3 albums, one of them without an image, give 2 items and a result
         * of 3. A result of 1 means albums exist but none had an image.
         */
        protected Integer loadGalleries(Object... params){
            int countItem = 1;
            ArrayList<Album> albums = GalleryQuery.listBuckets(contentResolver);
            if(albums == null || albums.size() == 0)
                return 0;

            // Sort by title name
            Collections.sort(albums, new Comparator<Object>(){

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByTitle((Album)o1, (Album)o2);
                }

                public int compareByTitle(Album a1, Album a2){
                    // String.compareTo orders by character code, so upper-case names sort before
                    // lower-case ones.
                    return a1.name.compareTo(a2.name);
                }
            });
            for(Album album : albums){
                // The path fetched here is the album cell's thumbnail source. Albums for which it
                // is null are left out of the grid.
                String thumb = GalleryQuery.getImagePath(contentResolver, album.id, 1);
                if(thumb == null)
                    continue;

                // Checked once per album, after the thumbnail query, so a cancellation takes
                // effect at the next album.
                if(isCancelled())
                    break;

                publishProgress(newItem(0, album.name, AlbumItem.ALBUM_GOTO, thumb, album));

                countItem++;
            }
            return countItem;
        }

        protected void showResult(Integer result){
            // Only a result of 0 shows the no-gallery toast.
            if(result > 0){
                if(!isCancelled()){
                    // All items are already loaded into GridView
                    // Actual loading of thumbnails will be done in GridView
                    adapter.notifyDataSetChanged();
                }
            }else{
                Toast.makeText(context, R.string.no_gallery_found, Toast.LENGTH_SHORT).show();
            }
        }

        protected void updateList(Integer... position){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Task to fetch photo thumbnails of certain album
     */
    class AlbumPhotosTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] p) {
            return loadPhotos(p);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Integer)result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            if(!isCancelled())
                adapter.addItem((AlbumItem)values[0]);
            updateList();
        }

        protected Integer loadPhotos(Object... params) {
            int countItem;

            // -- "Back" item --
            String back = resources.getString(R.string.text_back);
            // The Back cell is published first, before the query, so it appears even when the
            // album turns out to be empty.
            publishProgress(newItem(0, back, AlbumItem.ALBUM_BACK, null, null));
            countItem = 1;

            Album album = (Album)params[0];
            ArrayList<String> paths = GalleryQuery.queryImagePaths(contentResolver, album.id, 0, 0);
            // Returns null here rather than a count; this task's showResult never unboxes it.
            if(paths == null || paths.size() == 0)
                return null;
            // Writes the photo count back into the shared Album, which the photo items later hand
            // to the listener.
            album.files = paths.size();
            for(String path : paths){
                if(isCancelled())
                    break;
                // type is the photo's 1-based index, because countItem is already 1 after the Back
                // cell.
                publishProgress(newItem(countItem, null, AlbumItem.ALBUM_PHOTO, path, album));
                countItem++;
            }
            return countItem;
        }

        protected void showResult(Integer result){
            if(!isCancelled()){
                adapter.notifyDataSetChanged();
            }
        }

        protected void updateList(Integer... position){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Items are added on the UI thread from the background tasks' progress updates and shown after
     * notifyDataSetChanged; clear() redraws at once.
     */
    private class AlbumsAdapter extends BaseAdapter {
        private LayoutInflater  inflater;
        private Context         context;
        private ArrayList<AlbumItem>    items;

        public AlbumsAdapter(Context ctx){
            context = ctx;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<AlbumItem>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }
        public void addItem(AlbumItem item){
            items.add(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder viewHolder;
            View v;
            if(convertView == null){
                viewHolder = new AlbumViewHolder();
                v = inflater.inflate(R.layout.user_albums_item, null, false);
                viewHolder.icon = (ImageView)v.findViewById(R.id.album_icon);
                viewHolder.title = (TextView)v.findViewById(R.id.album_title);
                v.setTag(viewHolder);
            }else{
                v = convertView;
                viewHolder = (AlbumViewHolder)v.getTag();
            }

            AlbumItem item = items.get(position);
            // The Back cell uses a fixed icon and has no path. Every other item's path is its
            // thumbnail source.
            if(item.kind == AlbumItem.ALBUM_BACK){
                viewHolder.icon.setImageResource(R.drawable.ico_back);
            }else{
                loadThumbnail(item.path, viewHolder.icon);
            }
            // Photo items have a null title, so their label is empty.
            viewHolder.title.setText(item.title);
            return v;
        }

        private class AlbumViewHolder {
            ImageView icon;
            TextView title;
        }

    }

    private class AlbumItem {
        public String   title;
        /**
         * For photos, the 1-based position within the album. It is 0 for albums and for the Back
         * cell.
         */
        public int      type;
        /**
         * One of the three constants below; the click handler dispatches on it.
         */
        public int      kind;
        public String   path;
        /**
         * The Album the cell belongs to; null for the Back cell.
         */
        public Object   data;

        public static final int ALBUM_BACK = 0;
        public static final int ALBUM_GOTO = 1;
        public static final int ALBUM_PHOTO = 2;
    }
}
