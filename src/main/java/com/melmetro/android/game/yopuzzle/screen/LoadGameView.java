/*
 * Lists the saved games found in the app's files directory in a grid and sends the user's choices
 * to a Handler as numbered messages. reload scans the directory for .yo files, loads each one into
 * a GameState, and builds its label and preview path. Each cell's preview comes from the shared
 * BitmapCache or a background BitmapLoadTask. Tapping a cell posts its GameState with code 17, and
 * the main-menu button posts code 5. The info button opens a statistics dialog whose delete path
 * ends in a confirmation that removes the entry and posts its file path with code 18.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.ConfirmDialog;
import com.melmetro.android.game.yopuzzle.GameState;
import com.melmetro.android.game.yopuzzle.license.BitmapCache;
import com.melmetro.android.game.yopuzzle.source.ImageSource;
import com.melmetro.android.game.yopuzzlePenguins.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadGameView {

    private Context context;
    private Resources resources;
    private SavedGamesAdapter adapter;
    private Handler handler;
    private View view;
    /**
     * The dialog now open, or null. showInfo and confirmDelete return early while it is set, so
     * only one dialog shows at a time, and each dialog's listeners reset it.
     */
    private ConfirmDialog dialog;
    private BitmapCache store;

    public LoadGameView(Context ctx, BitmapCache bitmapCache, View contentView, Handler msgHandler) {
        context = ctx;
        resources = context.getResources();
        handler = msgHandler;
        view = contentView;
        store = bitmapCache;

        GridView grid = (GridView)contentView.findViewById(R.id.gridview_saved_games);
        adapter = new SavedGamesAdapter(context);
        grid.setAdapter(adapter);
        // Sends the tapped item's loaded GameState, not its path, with code 17.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SavedGameItem item = (SavedGameItem)parent.getAdapter().getItem(position);
                sendMessage(item.game, 17);
            }
        });
        Button btnMainMenu = (Button)contentView.findViewById(R.id.BtnMainMenu);
        btnMainMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage(null, 5);
            }
        });
    }

    /**
     * This dialog is not cancelable, so it closes only through a button, and the click listener is
     * where the field is reset.
     */
    private void confirmDelete(final SavedGameItem item){
        if(dialog != null){
            return;
        }

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name))
               .setMessage(context.getString(R.string.dlg_delete_msg))
               .setCancelable(false);
        builder.setPositiveButton(android.R.string.yes);
        builder.setNegativeButton(android.R.string.no);
        builder.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoadGameView.this.dialog = null;
                // Only a click reported as 2 deletes. The entry leaves the list, the grid is
                // refreshed, and the handler receives the saved file's path with code 18.
                if(which == 2){
                    adapter.removeItem(item);
                    adapter.notifyDataSetChanged();
                    sendMessage(item.game.filePath, 18);
                }
            }
        });
        dialog = builder.create(2, false);
        dialog.show();
    }

    /**
     * Builds a four-line summary of score, time, level and cached images. Example: a game at level
     * 3 of a source with 10 levels, 7 of them cached, shows 3 / 10 on the level line and 7 / 10 on
     * the cache line.
     */
    private void showInfo(final SavedGameItem item) {
        if(dialog != null){
            return;
        }

        ImageSource source = ImageSource.create(context, item.game.albumInfo);
        int     totalCached = source.getCachedCount();
        int     totalLevels = source.getLevelCount();
        String  name_total = context.getString(R.string.text_total);
        int     total_score = item.game.totalScore;
        String  name_time = context.getString(R.string.text_time);
        int     total_time = item.game.totalTime;
        String  name_level = context.getString(R.string.text_level);
        int     saved_level = item.game.currentLevel;
        String  name_cache = context.getString(R.string.text_cache);

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name))
               .setMessage(name_total + total_score + "\n"
                 + name_time + total_time + "\n"
                 + name_level + saved_level + " / " + totalLevels + "\n"
                 + name_cache + totalCached + " / " + totalLevels)
               .setCancelable(true);
        builder.setPositiveButton(R.string.btn_delete);
        builder.setNegativeButton(R.string.btn_close);
        builder.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared before confirmDelete is called; otherwise confirmDelete would see this
                // dialog as still open and return without showing anything.
                LoadGameView.this.dialog = null;
                if(which == 2){
                    confirmDelete(item);
                }
            }
        });
        this.dialog = builder.create(1, false);
        // A tap beside this cancelable dialog closes it with no button, so the field is cleared
        // there too.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LoadGameView.this.dialog = null;
            }
        });
        this.dialog.show();
    }

    /**
     * A new Message is built for each send. The codes used here are 5, 17 and 18, and what each
     * one does is up to the Handler.
     */
    private void sendMessage(Object obj, int what){
        Message msg = new Message();
        msg.obj = obj;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Rescans the files directory from scratch, then tells the grid to rebind.
     */
    public void reload(){
        adapter.reload();
        adapter.notifyDataSetChanged();
    }

    public void clearItems(){
        if(adapter != null){
            adapter.clear();
        }
    }

    private class SavedGameItem {
        public String   label;
        public String   imagePath;
        public GameState game;
    }

    private class SavedGamesAdapter extends BaseAdapter {
        private Context     context;
        /**
         * Two semi-transparent whites, with alpha 0xA0 and 0x80, alternated by position: cell 0
         * gets the first, cell 1 the second, and cell 2 the first again.
         */
        private int[]       rowColors = {
                0xA0FFFFFF, 0x80FFFFFF
        };
        private ArrayList<SavedGameItem> items;
        private LayoutInflater  inflater;

        public SavedGamesAdapter(Context ctx){
            context = ctx;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<SavedGameItem>();
        }

        public void clear() {
            items.clear();
        }

        /**
         * Scan all the saved games from app's data directory
         */
        private void scanSavedGames(ArrayList<SavedGameItem> saves, File savePath){
            if(savePath == null)
                return;

            String[]    files;
            FilenameFilter  filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // Only names ending exactly in .yo, matched case-sensitively, count as saves.
                    if(filename.endsWith(".yo"))
                        return true;
                    return false;
                }
            };

            // File.list returns null when the path is not a readable directory, which leaves the
            // list empty. Its order is not guaranteed, so saves appear in whatever order the
            // directory returns.
            files = savePath.list(filter);
            if(files == null)
                return;

            String path = savePath.getAbsolutePath();
            for(String file : files){
                file = path + File.separator + file;
                GameState game = new GameState(context);
                // Files that GameState cannot load are skipped without notice.
                if(game.load(file) == false){
                    continue;
                }
                SavedGameItem item = new SavedGameItem();
                item.game = game;
                saves.add(item);
            }
        }

        /**
         * Runs on the calling thread and loads one GameState per file, so its cost grows with the
         * number of saves.
         */
        public void reload() {
            // Clear current items
            this.clear();

            File prefDir = context.getFilesDir();
            scanSavedGames(items, prefDir);

            Resources res = context.getResources();
            String[] game_type = res.getStringArray(R.array.game_type);
            String[] source_type = res.getStringArray(R.array.game_mode);
            String name_game = res.getString(R.string.text_game);
            String name_theme = res.getString(R.string.text_theme);
            String name_level = res.getString(R.string.text_level);
            String name_mode = res.getString(R.string.text_mode);
            Time saved_time = new Time();

            for(SavedGameItem item : items){
                GameState game = item.game;
                // gameType is 1-based and gameMode is 0-based against their string arrays, so
                // gameType 1 with gameMode 0 picks the first entry of each. Values outside the
                // arrays throw.
                String  gametype = game_type[game.gameType-1];
                String  gamemode = source_type[game.gameMode];
                // Time.set reads timeStamp as milliseconds, and format3339(true) prints only the
                // date part.
                saved_time.set(game.timeStamp);
                item.label = String.format("%s%s\n%s%s\n%s%s\n%s%d  %s",
                                             name_game, gametype,
                                             name_mode, gamemode,
                                             name_theme, game.albumInfo.name,
                                             name_level, game.currentLevel,
                                             saved_time.format3339(true));
                // The preview path is handed to loadThumbnail and is also its cache key.
                item.imagePath = game.getPreviewPattern();
            }
        }

        @Override
        public int getCount() {
            // Besides counting, this toggles the empty-list message and the main-menu button. Both
            // are visible only when there are no saves, so with one save or more the button is
            // hidden. The grid calls getCount whenever it refreshes, which keeps both in step.
            int items_count = items.size();

            TextView text_view = (TextView)view.findViewById(R.id.text_view);
            text_view.setVisibility(items_count > 0 ? View.GONE : View.VISIBLE);
            Button btnMainMenu = (Button)view.findViewById(R.id.BtnMainMenu);
            btnMainMenu.setVisibility(items_count > 0 ? View.GONE : View.VISIBLE);

            return items_count;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;
            View v;
            if (convertView == null) {
                viewHolder = new ItemViewHolder();
                v = inflater.inflate(R.layout.load_game_item, null, false);
                viewHolder.icon = (ImageView)v.findViewById(R.id.album_icon);
                viewHolder.title = (TextView)v.findViewById(R.id.album_title);
                viewHolder.infoButton = (ImageButton)v.findViewById(R.id.btn_info);
                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ItemViewHolder)v.getTag();
            }
            SavedGameItem item = items.get(i);
            viewHolder.title.setText(item.label);
            // The item rides on the button's tag, so a recycled cell's button always opens the
            // item the cell now shows.
            viewHolder.infoButton.setTag(item);
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SavedGameItem item = (SavedGameItem)v.getTag();
                    showInfo(item);
                }
            });

            v.setBackgroundColor(rowColors[i % rowColors.length]);
            loadThumbnail(item.imagePath, viewHolder.icon);

            return v;
        }

        private void removeItem(SavedGameItem item) {
            items.remove(item);
        }

        class ItemViewHolder {
            public ImageView icon;
            public TextView title;
            public ImageButton infoButton;
        }
    }


    /**
     * Show thumbnail image
     */
    private void loadThumbnail(String path, ImageView imageView){
        // A cache hit is shown at once. On a miss, the cell gets the placeholder plus a link to a
        // new task, unless a task for the same path is already pending there. Tasks run on
        // THREAD_POOL_EXECUTOR, so several previews decode in parallel.
        Bitmap bitmap = store.get(path);
        if(bitmap == null){
            if(isLoadNeeded(path, imageView)) {
                final BitmapLoadTask task = new BitmapLoadTask(path, imageView);
                imageView.setImageDrawable(new ThumbnailDrawable(resources, store.placeholder, task));
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{
            imageView.setImageBitmap(bitmap);
       }
    }

    /**
     * Placeholder that also points weakly at its load task, so a rebinding cell can find and
     * cancel a stale load.
     */
    static class ThumbnailDrawable extends BitmapDrawable {
        private final WeakReference<BitmapLoadTask> taskRef;

        public ThumbnailDrawable(Resources resources, Bitmap bitmap, BitmapLoadTask task){
            super(resources, bitmap);
            taskRef = new WeakReference<>(task);
        }

        public BitmapLoadTask getTask(){
            return taskRef.get();
        }
    }

    /**
     * Example: a recycled cell still loading save A's preview and now bound to save B cancels A's
     * task and returns true. Rebinding the same cell to A while A is still loading returns false.
     */
    private static boolean isLoadNeeded(String path, ImageView imageView) {
        BitmapLoadTask task = getLoadTask(imageView);
        if(task != null) {
            if(task.path != null && task.path.equals(path))
                return false;

            task.cancel(true);
        }
        return true;
    }

    /**
     * Returns null once the cell shows a real bitmap, or when its task has been collected.
     */
    private static BitmapLoadTask getLoadTask(ImageView imageView) {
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
     * Thread to load thumbnail
     */
    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        private String path = null;
        private final WeakReference<ImageView> imageViewRef;

        public BitmapLoadTask(String path, ImageView imageView){
            this.path = path;
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        /**
         * Decodes the whole file at full size, with no sampling, then turns landscape images
         * upright.
         */
        @Override
        protected Bitmap doInBackground(String... p) {
            FileInputStream is;
            Bitmap  bitmap = null;
            try {
                is = new FileInputStream(path);
                bitmap = BitmapFactory.decodeStream(is);
                if(bitmap != null){
                    int bw = bitmap.getWidth();
                    int bh = bitmap.getHeight();
                    // Rotates 90 degrees when the image is wider than tall, so an 800 by 600
                    // preview becomes 600 by 800. Square and portrait images pass unchanged.
                    if(bw > bh){    // Needs rotation
                        Matrix mat = new Matrix();
                        mat.postRotate(90.0f);
                        Bitmap rotated = Bitmap.createBitmap(
                                bitmap,
                                0, 0, bw, bh, mat, true
                        );
                        // The original is recycled only after createBitmap has produced the
                        // rotated copy from it.
                        bitmap.recycle();
                        bitmap = rotated;
                    }
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Caching happens here on the worker thread, before cancellation is checked, so even a
            // cancelled load fills the cache.
            if(bitmap != null)
                store.put(path, bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(isCancelled()){
                bitmap = null;
            }

            if(imageViewRef != null && bitmap != null){
                final ImageView imageView = imageViewRef.get();
                final BitmapLoadTask task = getLoadTask(imageView);
                // The bitmap is set only if the cell's drawable still names this task, so a cell
                // rebound to another save keeps that save's image.
                if(this == task && imageView != null){
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
