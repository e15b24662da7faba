package com.syriren.philips.airstudiopluslite;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.syriren.philips.airstack.ALog;

/**
 * Loads images off the UI thread into ImageViews and keeps them in a memory cache. The string
 * given to DisplayImage is a plain http URL or a prefixed MediaStore reference: "?content=" + a
 * content uri, "?loadfile=" + a file path, "?querryartistdb=" + an artist key or
 * "?querryalbumdb=" + an album key. Whatever can't be loaded shows the default art.
 */
public class ImageLoader {

	private static final String CONTENT = "?content=";
	private static final String LOAD_FILE = "?loadfile=";
	private static final String ARTIST_DB = "?querryartistdb=";
	private static final String ALBUM_DB = "?querryalbumdb=";

	private final Context mContext;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(50);
	private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		mImageViews.put(imageView, url);
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.image_music_art_default);
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded == null) {
					return;
				}
				mCache.put(url, loaded);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been recycled for another row meanwhile.
						if (url.equals(mImageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		try {
			if (url.startsWith(CONTENT)) {
				String uri = url.substring(CONTENT.length());
				if (uri.equals("null")) {
					return null;
				}
				InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(uri));
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} else if (url.startsWith(LOAD_FILE)) {
				return BitmapFactory.decodeFile(url.substring(LOAD_FILE.length()));
			} else if (url.startsWith(ARTIST_DB)) {
				return BitmapFactory.decodeFile(queryAlbumArt(MediaStore.Audio.Albums.ARTIST_KEY, url.substring(ARTIST_DB.length())));
			} else if (url.startsWith(ALBUM_DB)) {
				return BitmapFactory.decodeFile(queryAlbumArt(MediaStore.Audio.Albums.ALBUM_KEY, url.substring(ALBUM_DB.length())));
			}
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ALog.e(ALog.TAG_BROWSEFRAGMENT, "ImageLoader: " + url + " " + e);
			return null;
		}
	}

	/** The album art file of the first album whose column equals key, or null. */
	private String queryAlbumArt(String column, String key) {
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums.ALBUM_ART }, column + " = ? AND "
						+ MediaStore.Audio.Albums.ALBUM_ART + " IS NOT NULL", new String[] { key }, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
