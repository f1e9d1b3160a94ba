package devTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.caverock.androidsvg.SVG;

/**
 * Loads the app's images: downloaded once into a folder under the app's files directory, decoded
 * at the size asked for and set on the view. Downloads run on a small pool of threads; views are
 * changed on the main thread, and only while they still wait for that image.
 */
public class ImageLoader {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static final String DEFAULT_FOLDER = "images";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The address each view waits for, so a reused view never gets an older image. */
	private final Map<View, String> pending = Collections.synchronizedMap(new WeakHashMap<View, String>());

	public ImageLoader(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public File createFolder(String folder) {
		File dir = new File(context.getFilesDir(), folder);
		dir.mkdirs();
		return dir;
	}

	/** The image at url into view at width by height, kept in folder; useCache false fetches it anew. */
	public void loadImage(String url, Context ctx, ImageView view, String folder, int width, int height, boolean useCache) {
		load(url, view, folder, width, height, 0, useCache, null);
	}

	/** As above, with placeholderRes shown until the image arrives and when it cannot be had. */
	public void loadImage(String url, Context ctx, ImageView view, String folder, int width, int height, int placeholderRes) {
		load(url, view, folder, width, height, placeholderRes, true, null);
	}

	public void loadImage(String url, Context ctx, ImageView view, int width, int height) {
		load(url, view, DEFAULT_FOLDER, width, height, 0, true, null);
	}

	public void loadImage(String url, Context ctx, ImageView view) {
		load(url, view, DEFAULT_FOLDER, 0, 0, 0, true, null);
	}

	/** A picked picture (content Uri), set before this returns; crop makes it fill width by height. */
	public void loadImage(Uri uri, Context ctx, ImageView view, boolean crop, int width, int height) {
		try {
			InputStream in = ctx.getContentResolver().openInputStream(uri);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					view.setImageDrawable(new BitmapDrawable(context.getResources(), fit(bitmap, width, height, crop)));
				}
			} finally {
				if (in != null) in.close();
			}
		} catch (IOException e) {
			Log.e("ImageLoader", "cannot read " + uri, e);
		}
	}

	/** An image file on the device; now sets it before returning, else it is decoded in the background. */
	public void loadImageFile(final String path, final ImageView view, boolean now, final boolean crop,
			final int width, final int height, int placeholderRes) {
		if (placeholderRes != 0) {
			view.setImageResource(placeholderRes);
		}
		if (now) {
			try {
				Bitmap bitmap = decode(new File(path), width, height);
				if (bitmap != null) {
					view.setImageDrawable(new BitmapDrawable(context.getResources(), fit(bitmap, width, height, crop)));
				}
			} catch (IOException e) {
				Log.e("ImageLoader", path + ": " + e);
			}
			return;
		}
		pending.put(view, path);
		POOL.execute(new Runnable() {
			public void run() {
				try {
					Bitmap bitmap = decode(new File(path), width, height);
					if (bitmap != null) {
						show(view, path, fit(bitmap, width, height, crop));
					}
				} catch (IOException e) {
					Log.e("ImageLoader", path + ": " + e);
				}
			}
		});
	}

	/** The image at url into view; the slider's zoom (target) is refitted once the image is in place. */
	public void displayImageWithTarget(String url, Context ctx, ImageView view, PhotoViewAttacher target) {
		load(url, view, DEFAULT_FOLDER, 0, 0, 0, true, target);
	}

	/** A theme SVG icon (kept in folder as name) drawn at width by height dp in colour. */
	public void loadSvg(final String url, final String name, final ImageView view, final String folder,
			final String color, final int width, final int height) {
		final String key = url + "#" + color;
		pending.put(view, key);
		POOL.execute(new Runnable() {
			public void run() {
				try {
					File file = fetch(url, folder, name, true);
					final Bitmap bitmap = renderSvg(file, color, dp(width), dp(height));
					show(view, key, bitmap);
				} catch (Exception e) {
					Log.e("ImageLoader", "svg " + url + ": " + e);
				}
			}
		});
	}

	/** Fetches a theme SVG into folder now, on the caller's thread, so later loads find it there. */
	public void downloadSvg(String url, String folder) throws IOException {
		fetch(url, folder, null, true);
	}

	/** The image at url as view's background, stretched over it. */
	public void loadBackground(final String url, Context ctx, final View view, final String folder,
			final int width, final int height) {
		pending.put(view, url);
		POOL.execute(new Runnable() {
			public void run() {
				try {
					final Bitmap bitmap = decode(fetch(url, folder, null, true), dp(width), dp(height));
					if (bitmap == null) return;
					mainHandler.post(new Runnable() {
						public void run() {
							if (url.equals(pending.get(view))) {
								pending.remove(view);
								view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
							}
						}
					});
				} catch (Exception e) {
					Log.e("ImageLoader", "background " + url + ": " + e);
				}
			}
		});
	}

	private void load(final String url, final ImageView view, final String folder, final int width,
			final int height, int placeholderRes, final boolean useCache, final PhotoViewAttacher target) {
		if (placeholderRes != 0) {
			view.setImageResource(placeholderRes);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		pending.put(view, url);
		POOL.execute(new Runnable() {
			public void run() {
				try {
					Bitmap bitmap = decode(fetch(url, folder, null, useCache), dp(width), dp(height));
					if (bitmap != null) {
						show(view, url, bitmap);
						if (target != null) {
							mainHandler.post(new Runnable() {
								public void run() {
									target.update();
								}
							});
						}
					}
				} catch (Exception e) {
					Log.e("ImageLoader", url + ": " + e);
				}
			}
		});
	}

	private void show(final ImageView view, final String key, final Bitmap bitmap) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (key.equals(pending.get(view))) {
					pending.remove(view);
					view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
				}
			}
		});
	}

	/**
	 * The file for url in folder (named name, else the address's last part; in the shared default folder its whole
	 * path, so .../big/a.png and .../a.png stay apart), downloaded when absent or not cached.
	 */
	private File fetch(String url, String folder, String name, boolean useCache) throws IOException {
		if (name == null) {
			String path = Uri.parse(url).getPath();
			boolean shared = folder == null || folder.equals(DEFAULT_FOLDER);
			name = path == null ? "" : shared ? path.replaceFirst("^/", "").replace('/', '_') : path.substring(path.lastIndexOf('/') + 1);
			if (name.length() == 0) name = Integer.toHexString(url.hashCode());
		}
		File file = new File(createFolder(folder == null ? DEFAULT_FOLDER : folder), name);
		if (useCache && file.length() > 0) {
			return file;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(file)) throw new IOException("cannot store " + file);
			return file;
		} finally {
			conn.disconnect();
		}
	}

	/** Decoded no larger than needed for width by height px (0 for the image's own size). */
	private static Bitmap decode(File file, int width, int height) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			opts.inJustDecodeBounds = true;
			decodeStream(file, opts);
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) sample *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
		}
		return decodeStream(file, opts);
	}

	private static Bitmap decodeStream(File file, BitmapFactory.Options opts) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	private static Bitmap fit(Bitmap bitmap, int width, int height, boolean crop) {
		if (width <= 0 || height <= 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return bitmap;
		float scale = crop ? Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight())
				: Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		if (!crop) return scaled;
		return Bitmap.createBitmap(scaled, Math.max(0, (w - width) / 2), Math.max(0, (h - height) / 2),
				Math.min(width, w), Math.min(height, h));
	}

	private Bitmap renderSvg(File file, String color, int width, int height) throws Exception {
		InputStream in = new FileInputStream(file);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		try {
			SVG svg = SVG.getFromInputStream(in);
			svg.setDocumentWidth(bitmap.getWidth());
			svg.setDocumentHeight(bitmap.getHeight());
			Canvas canvas = new Canvas(bitmap);
			svg.renderToCanvas(canvas);
		} finally {
			in.close();
		}
		if (color != null && color.length() > 0) {
			Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			android.graphics.Paint paint = new android.graphics.Paint();
			paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));
			new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
			return tinted;
		}
		return bitmap;
	}

	private int dp(int value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}
}
