/*
 * Supplies album page bitmaps by page number, reading them from a local cache and otherwise
 * downloading and caching them. decode looks for a cached file, falls back to downloading into a
 * temp file, decodes that, and copies it into the cache. isLoaded and isFullyCached use the same
 * lookup to report what is already stored. Files sit in a folder named by the album id, on
 * external storage when usable and in the app cache directory otherwise.
 */
package com.melmetro.android.game.yopuzzle.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.melmetro.android.game.yopuzzle.Album;
import com.melmetro.android.game.yopuzzle.PageKeys;
import com.melmetro.android.game.yopuzzle.license.FileUtils;
import com.melmetro.android.game.yopuzzle.license.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WebSource extends ImageSource {
    private Context context;
    private Album album;

    public WebSource(Context context, Album page){
        this.context = context;
        this.album = page;
    }

    @Override
    public boolean isPreloadEnabled(){
        return true;
    }

    @Override
    public Bitmap decode(int pageNumber, BitmapFactory.Options options) {
        String bookName = album.id;
        String pageName = String.valueOf(pageNumber);
        File bitmapFile;

        bitmapFile = findCachedFile(bookName, pageNumber);
        if(bitmapFile != null){
            Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
            if(bitmap != null) {
                Log.d("WebSource", "Load " + bitmapFile.getAbsolutePath());
                return bitmap;
            }else if (options.inJustDecodeBounds && options.outWidth > 0 && options.outHeight > 0) {
                // Header decode concern: cached file is valid, don't delete.
                return null;
            } else {
                // Seek bitmap fail, unknown bitmap content, delete the error file
                bitmapFile.delete();
            }
        }

        // download the file
        String key = PageKeys.keyFor(bookName, pageName);
        // The download lands in a temp file named from the album id and page number. A null result
        // means the fetch failed, and no cache file is written.
        File tmpFile = NetworkUtils.downloadToTempFile(key, bookName + "-" + pageNumber, ".webp");
        if(tmpFile == null)
            return null;

            // decode a bitmap from web file
        Bitmap bitmap = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), options);
        // A bounds-only decode yields null, so it is let through to caching. A failed full decode
        // discards the download.
        if(bitmap == null && !options.inJustDecodeBounds) {
            tmpFile.delete();
            return null;
        }

        // prepare a cache file for write
        bitmapFile = prepareWriteFile(bookName, pageNumber);
        if(bitmapFile != null) {
            // Both streams are closed either way, and a partial cache file is removed.
            try (InputStream input = new FileInputStream(tmpFile);
                    FileOutputStream output = new FileOutputStream(bitmapFile)) {
                FileUtils.copy(input, output);
                Log.d("WebSource", "Write " + bitmapFile.getAbsolutePath());
            } catch (Exception e){
                e.printStackTrace();
                bitmapFile.delete();
            }
        }
        // The temp file is removed whether or not the cache copy succeeded.
        tmpFile.delete();
        return bitmap;
    }

    @Override
    public int getLevelCount(){
        return album.files;
    }

    @Override
    public boolean isLoaded(int pageNumber){
        String albumName = album.id;
        File f = findCachedFile(albumName, pageNumber);
        return f != null;
    }

    /**
     * Pages are numbered from 1 to getLevelCount inclusive. An album with zero files counts as
     * fully cached.
     */
    public boolean isFullyCached(){
        int pageCount = getLevelCount();
        for(int i = 1; i <= pageCount; i++)
            if(!isLoaded(i))
                return false;
        return true;
    }

    @Override
    public String getKey() {
        return album.id;
    }

    /**
     * Returns the first readable file in this order: external .webp, external .jpg, then internal
     * .webp and internal .jpg. The external checks are skipped when FileUtils.isExternalReadable
     * is false. Null means no copy was found.
     */
    private File findCachedFile(String albumName, int pageNum){
        File result = null;
        if(FileUtils.isExternalReadable()){
            String rootPath = getCacheDir(true);
            String fileName = buildFilePath(rootPath, albumName, pageNum, ".webp");
            File f = new File(fileName);
            if(f.exists() && f.canRead())
                result = f;
            else
                result = null;
            if(result == null){
                String fileName2 = buildFilePath(rootPath, albumName, pageNum, ".jpg");
                f = new File(fileName2);
                if(f.exists() && f.canRead())
                    result = f;
                else
                    result = null;
            }
        }
        if(result == null){
            String rootPath = getCacheDir(false);
            String fileName = buildFilePath(rootPath, albumName, pageNum, ".webp");
            File f = new File(fileName);
            if(f.exists() && f.canRead())
                result = f;
            else
                result = null;
            if(result == null){
                String fileName2 = buildFilePath(rootPath, albumName, pageNum, ".jpg");
                f = new File(fileName2);
                if(f.exists() && f.canRead())
                    result = f;
                else
                    result = null;
            }
        }
        return result;
    }

    // Prepares the album's cache folder and returns the file to write, or null
    private File prepareWriteFile(String bookName, int pageNumber){
        File result = null;
        String rootDir = null;
        // External storage is used only if it is writable and the album folder there can be
        // written; FileUtils.ensureNoMedia is then called on the cache root. Otherwise the
        // internal folder is tried, and null is returned if it too is unwritable.
        if(FileUtils.isExternalWritable()){
            // build file path
            rootDir = getCacheDir(true);
            String dirName = joinPath(rootDir, bookName);
            File dir = new File(dirName);
            if(!dir.exists())
                dir.mkdirs();
            if(!dir.canWrite()){
                result = null;
            }else{
                FileUtils.ensureNoMedia(rootDir);
                result = dir;
            }
        }

        if(result == null){
            rootDir = getCacheDir(false);
            String fullDir = joinPath(rootDir, bookName);
            File dir = new File(fullDir);
            if(!dir.exists())
                dir.mkdirs();
            result = dir;
            if(!dir.canWrite())
                result = null;
        }

        File bitmapFile = null;
        // New cache files always get the .webp extension.
        if(result != null){
            // build file path
            bitmapFile = new File(buildFilePath(rootDir, bookName, pageNumber, ".webp"));
        }

        return bitmapFile;
    }

    private String getCacheDir(boolean externalAvailable){
        String result = null;
        if(externalAvailable) {
            result = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "YoPuzzle2/albums/cache/";
        } else {
            result = context.getCacheDir().getAbsolutePath();
        }
        return result;
    }

    private String joinPath(String a, String b){
        return a + "/" + b;
    }

    /**
     * Builds rootPath/name/pageNum+ext; for example, album abc, page 3 gives root followed by
     * /abc/3.webp.
     */
    private String buildFilePath(String rootPath, String name, int pageNum, String ext){
        return joinPath(joinPath(rootPath, name), pageNum + ext);
    }
}
