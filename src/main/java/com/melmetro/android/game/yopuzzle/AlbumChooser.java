/*
 * Builds a chooser panel that pairs a WebView with a grid of built-in album entries. The WebView
 * loads one of several pages picked by an integer album type. Choices reach the JsBridge callback
 * both from grid taps and from page script, which sees the bridge under the name "yopuzzle".
 * loadAlbum drives a small state machine held in loadState and pendingLoad. The posted
 * pageShowTask and timeoutTask and the web view client's callbacks move that state on. On a
 * failure or timeout the panel flips to a reload page, whose button a countdown keeps disabled.
 * cancelLoad runs before each new load so that tasks and callbacks from the old load can't act on
 * it.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzlePenguins.R;
import com.melmetro.android.game.yopuzzle.license.NetworkUtils;

import java.util.ArrayList;

public class AlbumChooser {
    private Context context;
    private JsBridge callback;
    private View rootView;
    private ViewFlipper flipper;
    private WebView webView;
    private Button reloadButton;
    private View loadingView;
    private GridView albumGrid;
    private AlbumAdapter albumAdapter;

    private String currentUrl;
    /**
     * -1 means no page has been requested; reload() sets it back to -1 so that loadAlbum does not
     * skip the page as already shown.
     */
    private int albumType;
    /**
     * -1 is idle or cancelled, 0 is loading, 1 is failed (reload page shown) and 2 is the page
     * shown.
     */
    private int loadState = -1;
    /**
     * True from loadAlbum until cancelLoad runs; onPageFinished ignores finishes while it is
     * false, so pages that were stopped or cleared cannot switch the view.
     */
    private boolean pendingLoad = false;

    public AlbumChooser(Context context, JsBridge callback) {
        this.context = context;
        this.callback = callback;
        albumType = -1;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the owner places it through getRootView.
        rootView = inflater.inflate(R.layout.choice_album, null, false);

        // setup web view
        this.webView = (WebView)rootView.findViewById(R.id.web_albums);
        this.webView.setWebViewClient(new AlbumWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // Page script can call the bridge's exposed methods under the name "yopuzzle", the same
        // callback the grid uses for its taps.
        this.webView.addJavascriptInterface(this.callback, "yopuzzle");
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setBackgroundColor(this.context.getResources().getColor(
                android.R.color.transparent));
        // Remote debugging is enabled only for debuggable builds, and only on KitKat or later,
        // where the static method is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (this.context.getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // setup album grid
        loadingView = rootView.findViewById(R.id.loading_scrl_view);
        albumGrid = (GridView) rootView.findViewById(R.id.gridview_default_albums);
        loadingView.setVisibility(View.GONE);
        this.albumAdapter = new AlbumAdapter(this.context);
        albumGrid.setAdapter(this.albumAdapter);
        // A tap passes the entry's id string (for example "-1" for the first built-in entry), its
        // title and its level count to the bridge.
        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlbumItem item = (AlbumItem)parent.getAdapter().getItem(position);
                callback.selected_album(item.albumId, item.title, item.levelCount);
            }
        });

        // setup reload panel
        this.flipper = (ViewFlipper)rootView.findViewById(R.id.LoadWebFlipper);
        // Hidden until a load shows one of its children: 0 for loading, 1 for the reload page, 2
        // for type 21.
        this.flipper.setVisibility(View.GONE);
        this.flipper.setClickable(true);
        // Both buttons share buttonListener, which dispatches on the view id.
        Button btn = (Button)rootView.findViewById(R.id.BtnReload);
        btn.setOnClickListener(this.buttonListener);
        this.reloadButton = btn;
        btn = (Button)rootView.findViewById(R.id.BtnSetNet);
        btn.setOnClickListener(this.buttonListener);
    }

    public View getRootView() {
        return this.rootView;
    }

    /**
     * Only types 0, 2, 4 and 21 map to a page; any other value returns before any state changes.
     */
    public void loadAlbum(int albumType) {
        String url = null;
        switch (albumType) {
        case 0:
            url = "https://www.puzzle-albums.example/m1/albums/hot";
            break;
        case 2:
            url = "https://www.puzzle-albums.example/m1/account/info";
            break;
        case 4:
            url = "https://www.puzzle-albums.example/m1/zone/home";
            break;
        case 21:
            url = "https://www.puzzle-albums.example/m1/albums/hot";
            break;
        default:
            break;
        }

        if (url == null)
            return;

        // The resolved URL is used both for the already-shown check and for loading.
        url = PageKeys.resolve(url);
        // check if the page is shown already.
        if (this.albumType == albumType) {
            String current = this.webView.getUrl();
            int point = url.lastIndexOf('/');
            int trim = 0;
            if (point > 4 && point < (url.length() -1)) {
                trim = 2; // compare without the last two characters.
            }
            String prefix = url.substring(0, url.length() - trim);
            if (current != null && current.startsWith(prefix))
                return;

            // loaded: just skip
            if (this.loadState == 2)
                return;
        }

        // reset load flag
        cancelLoad();
        // cancelLoad just above has removed the old tasks and reset the flags, so the old timeout
        // or finish can't act on this load. The new type and URL are recorded only after that.
        this.albumType = albumType;
        this.currentUrl = url;
        // Clears the back history so that the new album page starts a fresh history.
        this.webView.clearHistory();
        this.flipper.clearAnimation();
        this.flipper.setVisibility(View.GONE);
        this.webView.setVisibility(View.GONE);
        this.pendingLoad = true;

        // Type 21 loads no page: it removes the search entry and shows flipper child 2. loadState
        // stays -1, so onPageFinished does nothing for it.
        if (this.albumType != 21) {
            this.webView.clearView();
            this.webView.loadUrl(url);
            this.loadState = 0;
            // Posted rather than run, so the loading page appears on a later pass and only if
            // loadState is still 0 by then.
            this.webView.post(this.pageShowTask);
            // After 30 seconds timeoutTask gives up on the page unless it has reached 60%
            // progress.
            this.webView.postDelayed(this.timeoutTask,
                    30000L);
            // The grid's search entry is present only for the web-page types.
            this.albumAdapter.setSearchVisible(true);
        } else {
            // hide web
            this.albumAdapter.setSearchVisible(false);
            this.flipper.setDisplayedChild(2);
            this.flipper.setVisibility(View.VISIBLE);
        }
        this.loadingView.clearAnimation();
        // The loading view is shown for every type; the grid is shown only for types 0 and 21.
        this.loadingView.setVisibility(View.VISIBLE);
        if (this.albumType == 0 ||
                this.albumType == 21) {
            this.albumGrid.setVisibility(View.VISIBLE);
        } else {
            this.albumGrid.setVisibility(View.GONE);
        }
    }
    public int getAlbumType() {
        return this.albumType;
    }
    /**
     * Removes both pending tasks so that neither fires for a cancelled load, and resets to idle
     * (-1). countdownTask is not removed. onPageFinished also calls this to drop the timeout
     * before it marks the page shown.
     */
    public void cancelLoad() {
        this.webView.removeCallbacks(this.pageShowTask);
        this.webView.removeCallbacks(this.timeoutTask);
        this.pendingLoad = false;
        this.loadState = -1;
        this.webView.stopLoading();
    }

    /**
     * Setting the type to -1 first defeats the same-type check, so the page always loads again.
     * When nothing was loaded yet (type -1), loadAlbum returns without doing anything.
     */
    public void reload() {
        int type = this.albumType;
        this.albumType = -1;
        loadAlbum(type);
    }

    /**
     * Returns early when the reload page is already visible, so repeated errors do not start a
     * second countdown.
     */
    private void showReloadPage() {
        if (this.flipper.getDisplayedChild() == 1
                && this.flipper.getVisibility() == View.VISIBLE)
            return;
        // show button, disable it.
        this.flipper.setDisplayedChild(1);
        // Showing child 1 also posts countdownTask, which keeps the reload button disabled for
        // about ten seconds.
        this.flipper.setVisibility(View.VISIBLE);

        // update button
        this.webView.post(this.countdownTask);

        // stop loading animation
        this.loadingView.clearAnimation();
        if (this.albumType == 0 ||
                this.albumType == 21) {
            this.albumGrid.setVisibility(View.VISIBLE);
        } else {
            this.albumGrid.setVisibility(View.GONE);
        }
    }

    /**
     * One counter shared by every countdown. The first run lowers 11 to 10 and shows "(10)", and
     * each later run, one second apart, counts down to "(1)". The eleventh run resets the counter
     * to 11 for the next countdown and enables the button.
     */
    private Runnable countdownTask = new Runnable() {
        public int remaining = 11;
        @Override
        public void run() {
            remaining--;
            if (remaining > 0) {
                webView.postDelayed(this, 1000);
                // update the button then.
                String text = context.getString(R.string.btn_reload)
                        + " (" + remaining + ")";
                reloadButton.setText(text);
                reloadButton.setEnabled(false);
            } else {
                remaining = 11;
                reloadButton.setText(R.string.btn_reload);
                reloadButton.setEnabled(true);
            }
        }
    };

    /**
     * true shows the flipper's loading child over the hidden web view. false fades the flipper
     * out, slides the loading view out and slides the web view in.
     */
    private void toggleWebView(boolean show) {
        if (show) {
            // show loading page, hide web
            Animation fadein = AnimationUtils.loadAnimation(this.context,
                    android.R.anim.fade_in);
            this.flipper.setAnimation(fadein);
            this.flipper.setDisplayedChild(0);
            this.flipper.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.GONE);
        } else {
            // hide loading, show web
            Animation fadeout = AnimationUtils.loadAnimation(this.context,
                    android.R.anim.fade_out);
            this.flipper.setAnimation(fadeout);
            this.flipper.setDisplayedChild(0);
            this.flipper.setVisibility(View.GONE);

            fadeout = AnimationUtils.loadAnimation(this.context,
                    R.anim.push_up_out);
            this.loadingView.setAnimation(fadeout);
            this.loadingView.setVisibility(View.GONE);
            Animation fadein = AnimationUtils.loadAnimation(this.context,
                    R.anim.push_up_in);
            this.webView.setAnimation(fadein);
            this.webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A load that finishes or fails before this task runs has left state 0, so the loading page is
     * not shown over it.
     */
    private Runnable pageShowTask = new Runnable()
    {
        @Override
        public void run() {
            if (loadState != 0) // not loading
            return;

            // show loading page
            toggleWebView(true);
        }
    };

    /**
     * A page at 60% progress or more is left to finish. Otherwise the load is cancelled and marked
     * as failed.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webView.getProgress() >= 60)
                return;
            // cancelLoad resets loadState to -1, so the failed state 1 must be set after it.
            currentUrl = null;
            cancelLoad();
            loadState = 1;
            showReloadPage();
        }
    };

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.BtnReload:
                reload();
                break;
            case R.id.BtnSetNet:
                NetworkUtils.openSettings(context);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Routes page completion, errors and link clicks back into the chooser's load state.
     */
    public class AlbumWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Both checks are needed: pendingLoad is false after a cancel, and state 0 holds only
            // while this load is still running.
            if (!pendingLoad)
                return;
            if (loadState != 0) // not loading
                return;

            // show web view, if loading tag is false (not timeout).
            cancelLoad();
            // cancelLoad has already removed the timeout, so it cannot later cover the page with
            // the reload screen. State 2 makes a repeat request for the same type skip the load.
            loadState = 2;
            toggleWebView(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Error code -10 is ignored: the load keeps going, and the timeout still applies to
            // it.
            if (errorCode == -10)
                return; // ignore

            currentUrl = null;
            cancelLoad();
            loadState = 1;
            showReloadPage();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                // Store links and pages off the album server are handed to another activity, so
                // only the album server's pages reach the bridge; false lets the web view load
                // those itself.
                if (url.startsWith("market://") || url.startsWith("amzn://")
                        || !url.startsWith(PageKeys.resolve("https://www.puzzle-albums.example/"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // If no activity handles the link, nothing happens, yet true is still
                    // returned, so the web view does not load it either.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * albumId holds a numeric string, because setSearchVisible parses every id with
     * Integer.parseInt. The built-in entries use -1 to -4.
     */
    private class AlbumItem {
        public String title;
        public String albumId;
        public Bitmap bitmap;
        public String description;
        public int levelCount;
    }

    /**
     * Starts with three fixed entries; setSearchVisible appends the search entry (-4) or removes
     * it.
     */
    private class AlbumAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<AlbumItem> items;
        /**
         * Two semi-transparent whites, used in turn by position.
         */
        private int[] rowColors = {
                0xa0ffffff,
                0x80ffffff,
        };

        public AlbumAdapter(Context context) {
            this.context = context;

            this.items = new ArrayList<AlbumItem>();
            AlbumItem imageItem = null;

            imageItem = new AlbumItem();
            Resources res = this.context.getResources();
            imageItem.bitmap = BitmapFactory.decodeResource(res, R.drawable.int_icon);
            imageItem.title = context.getString(R.string.text_album_int);
            imageItem.description = context.getString(R.string.discr_album_int);
            imageItem.albumId = "-1";
            // The first two entries report 100 levels and the third reports 1.
            imageItem.levelCount = 100;
            this.items.add(imageItem);

            // favorite
            imageItem = new AlbumItem();
            imageItem.bitmap = BitmapFactory.decodeResource(
                    res, R.drawable.favorites);
            imageItem.title = context.getString(R.string.text_album_favorites);
            imageItem.description = context.getString(R.string.desc_album_favorites);
            imageItem.albumId = "-2";
            imageItem.levelCount = 100;
            this.items.add(imageItem);

            // external album
            imageItem = new AlbumItem();
            imageItem.bitmap = BitmapFactory.decodeResource(
                    res, R.drawable.ext_icon);
            imageItem.title = context.getString(R.string.text_album_ext);
            imageItem.description = context.getString(R.string.desc_album_ext);
            imageItem.albumId = "-3";
            imageItem.levelCount = 1;
            this.items.add(imageItem);
        }
        /**
         * Recycles every bitmap and empties the list, so getCount is 0 afterwards.
         */
        public void recycleAll() {
            for(AlbumItem item : this.items) {
                if (item.bitmap != null) {
                    item.bitmap.recycle();
                    item.bitmap = null;
                }
            }
            this.items.clear();
        }

        /**
         * Accepts null, so hiding search when no search entry exists changes nothing.
         */
        private void removeItem(AlbumItem item) {
            if (item == null)
                return;
            if (item.bitmap != null) {
                item.bitmap.recycle();
                item.bitmap = null;
            }
            this.items.remove(item);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        /**
         * Looks the search entry up before adding one, so repeated loads of web types never create
         * a duplicate. The grid is notified in both branches.
         */
        public void setSearchVisible(boolean visible) {
            final int searchId = -4;
            Resources res = this.context.getResources();
            AlbumItem target = null;
            if (visible) {
                for (AlbumItem album : this.items) {
                    if (Integer.parseInt(album.albumId) == searchId) {
                        target = album;
                        break;
                    }
                }
                if (target == null) {
                    target = new AlbumItem();
                    target.bitmap = BitmapFactory.decodeResource(res, R.drawable.search_gallery);
                    target.title = this.context.getString(R.string.text_album_search);
                    target.description = this.context.getString(R.string.desc_album_search);
                    target.albumId = ""+searchId;
                    target.levelCount = 1;
                    this.items.add(target);
                }
            } else {
                for (AlbumItem album : this.items) {
                    if (Integer.parseInt(album.albumId) == searchId) {
                        target = album;
                        break;
                    }
                }
                this.removeItem(target);
            }
            notifyDataSetChanged();
        }

        /**
         * Reuses convertView together with its ViewHolder tag, so recycled rows skip inflating and
         * findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The background colour is picked by position modulo the colour count; with two
            // colours, position 3 takes colour 1.
            final int rowColorCount = this.rowColors.length;
            AlbumItem imageItem = this.items.get(position);
            View ret;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ret = inflater.inflate(R.layout.grid_local_album, null, false);
                holder.icon = (ImageView)ret.findViewById(R.id.album_icon);
                holder.title = (TextView)ret.findViewById(R.id.album_title);
                holder.description = (TextView)ret.findViewById(R.id.album_discr);

                ret.setTag(holder);
            } else {
                ret = convertView;
                holder = (ViewHolder)convertView.getTag();
            }
            holder.icon.setImageBitmap(imageItem.bitmap);
            holder.title.setText(imageItem.title);
            holder.description.setText(imageItem.description);

            // alternate the item background to make a gingham style grid.
            ret.setBackgroundColor(this.rowColors[position % rowColorCount]);

            return ret;
        }

        @Override
            public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public ImageView icon;
            public TextView title;
            public TextView description;
        }
    }

    /**
     * Recycles every entry bitmap and empties the grid's list.
     */
    public void releaseBitmaps() {
        this.albumAdapter.recycleAll();
    }
}
