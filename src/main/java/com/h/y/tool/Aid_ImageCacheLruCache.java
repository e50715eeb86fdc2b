/*
 * Loads images from URLs or local files on background threads, keeps decoded drawables in a map of
 * soft references keyed by a caller-supplied id, and delivers results on the main thread. A load
 * call queues an Item under the object's lock and starts the dispatcher in run(), which hands
 * items to Worker threads, at most three at once. Each Worker decodes its image and posts a
 * Handler message. In mode 1 that message refreshes the attached adapter, which reads the cache;
 * in modes 2 and 3 it sets the drawable on the item's view and on views parked for the same id.
 */
package com.h.y.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Aid_ImageCacheLruCache {
	public Context c = null;
	private Handler handler;
	/**
	 * Soft references let the garbage collector drop drawables under memory pressure, so a present
	 * key can still yield null and callers must reload.
	 */
	public Map<String, SoftReference<Drawable>> mImageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	/**
	 * Pending loads; items and items_name are parallel lists, kept index-aligned so run() can
	 * remove the same index from both.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	private ArrayList<String> items_name = new ArrayList<String>();
	/**
	 * Requests for an id already loading, parallel to items_name_waiting and drained by
	 * postWaiting.
	 */
	private ArrayList<Item> items_waiting = new ArrayList<Item>();
	private ArrayList<String> items_name_waiting = new ArrayList<String>();
	private BaseAdapter baseAdapter = null;
	private RecyclerView.Adapter recyclerAdapter = null;
	private FragmentStatePagerAdapter pagerAdapter = null;
	/**
	 * Selects behaviour: 1 caches and refreshes the adapter, 2 and 3 set views directly and serve
	 * parked requests, 1000 makes the dispatcher take the newest queued item instead of the
	 * oldest.
	 */
	private int mode = 0;
	/**
	 * Static, so it is resolved once from the first instance's context and shared by all
	 * instances.
	 */
	private static String filesDir = null;
	/**
	 * Counts running workers; the dispatcher starts a new one only while fewer than 3 are
	 * active.
	 */
	private AtomicInteger activeWorkers = new AtomicInteger(0);
	/**
	 * True while a dispatcher thread exists; read and written only under the object's lock.
	 */
	private boolean dispatching = false;

	public Aid_ImageCacheLruCache(Context context, int mode) {
		this.c = context;
		this.mode = mode;
		init();
	}

	public Aid_ImageCacheLruCache(Context context, BaseAdapter baseAdapter, int mode) {
		this.c = context;
		this.baseAdapter = baseAdapter;
		this.mode = mode;
		init();
	}

	public Aid_ImageCacheLruCache(Context context, FragmentStatePagerAdapter pagerAdapter, int mode) {
		this.c = context;
		this.pagerAdapter = pagerAdapter;
		this.mode = mode;
		init();
	}

	public Aid_ImageCacheLruCache(Context context, RecyclerView.Adapter recyclerAdapter, int mode) {
		this.c = context;
		this.recyclerAdapter = recyclerAdapter;
		this.mode = mode;
		init();
	}

	/**
	 * Shared instance created lazily by RemotelyImage in mode 2 and reset to null by close().
	 */
	public static Aid_ImageCacheLruCache acl = null;

	/**
	 * 远程加载图片{原理是单例模式}
	 *
	 * @param context
	 * @param view
	 * @param url
	 * @param id       缓存标识
	 * @param isBG     true设置控件的背景 false ImageView的为图片
	 */
	public static void RemotelyImage(Context context, View view, String url, String id, boolean isBG) {
		// The first caller's context is kept for the singleton's handler and resources.
		if (acl == null) {
			acl = new Aid_ImageCacheLruCache(context, 2);
		}

		// A hit needs both a map entry and a referent not yet collected; either missing falls
		// through to loadUrl, which resolves to the View overload because view is typed View.
		SoftReference<Drawable> softReference = acl.mImageCache.get(id);

		Drawable drawable = null;
		if (softReference != null) {
			drawable = softReference.get();
		}
		/* 内存中存在图片 */
		if (drawable != null) {
			if (isBG) {
				view.setBackgroundDrawable(drawable);
			} else {
				if (view instanceof ImageView) {
					((ImageView) view).setImageDrawable(drawable);
				}
			}
			return;
		}
		/* 去文件中加载 */
		acl.loadUrl(view, url, id, isBG);

	}

	/**
	 * One request. url null marks a file load in Worker; only the View constructor sets
	 * isBackground, so ImageView requests always get setImageDrawable.
	 */
	public class Item {
		public String url = null;
		public String file = null;
		public String urlId = null;
		public String fileId = null;
		public ImageView view = null;
		public View v = null;
		public Drawable drawable = null;
		public boolean isBackground = false;

		public Item(ImageView view, String file, String id) {
			this.view = view;
			this.file = file;
			this.fileId = id;
		}

		public Item(String url, String id, View view, boolean isBG) {
			this.url = url;
			this.urlId = id;
			this.v = view;
			this.isBackground = isBG;
		}

		public Item(String url, String id, ImageView view) {
			this.url = url;
			this.urlId = id;
			this.view = view;
		}
	}

	public synchronized void loadUrl(View view, String url, String id, boolean isBackground) {
		// An id already queued is not fetched again. In modes 2 and 3 the view is parked in
		// items_waiting and gets the drawable once the first load for that id finishes; in other
		// modes the duplicate request is dropped.
		if (this.items_name.contains(id)) {
			if (this.mode == 2 || this.mode == 3) {
				this.items_waiting.add(new Item(url, id, view, isBackground));
				this.items_name_waiting.add(id);
			}
			return;
		}
		this.items.add(new Item(url, id, view, isBackground));
		this.items_name.add(id);
		run();
	}

	/**
	 * A null url blanks the view and queues nothing.
	 */
	public synchronized void loadUrl(ImageView view, String url, String id, boolean clear) {
		if (url == null) {
			view.setImageDrawable(null);
			return;
		}
		// clear blanks the view now, so it stays empty until the load posts.
		if (clear) {
			view.setImageDrawable(null);
		}
		if (this.items_name.contains(id)) {
			if (this.mode == 2 || this.mode == 3) {
				this.items_waiting.add(new Item(url, id, view));
				this.items_name_waiting.add(id);
			}
			return;
		}
		this.items.add(new Item(url, id, view));
		this.items_name.add(id);
		run();
	}

	public synchronized void loadFile(ImageView view, String file, String id, boolean clear) {
		if (file == null) {
			view.setImageDrawable(null);
			return;
		}
		if (clear) {
			view.setImageDrawable(null);
		}

		if (this.items_name.contains(id)) {
			if (this.mode == 2 || this.mode == 3) {
				this.items_waiting.add(new Item(view, file, id));
				this.items_name_waiting.add(id);
			}
			return;
		}
		this.items.add(new Item(view, file, id));
		this.items_name.add(id);
		run();
	}

	/**
	 * Called on a Worker thread; modes other than 1, 2 and 3 do nothing here.
	 */
	private void loadFile(Item item) {
		if (this.mode == 1) {
			Bitmap bitmap = decodeHalfSize(item.file);
			Drawable drawable = new BitmapDrawable(this.c.getResources(), bitmap);
			this.mImageCache.put(item.fileId, new SoftReference<Drawable>(drawable));
			// In mode 1 the entry is stored even when decoding failed, but the adapter refresh is
			// sent only for a real bitmap.
			if (bitmap != null) {
				this.handler.sendEmptyMessage(1);
			}
		} else if (this.mode == 2 || this.mode == 3) {
			Bitmap bitmap = decodeHalfSize(item.file);
			Drawable drawable = new BitmapDrawable(this.c.getResources(), bitmap);
			// Modes 2 and 3 cache only real bitmaps, yet still post the drawable so the view is
			// updated either way.
			if (bitmap != null) {
				this.mImageCache.put(item.fileId, new SoftReference<Drawable>(drawable));
			}
			item.drawable = drawable;
			this.sendMessage(2, item);
			// The waiting lists are shared with load calls on other threads, so the check runs
			// under the same lock.
			synchronized (this) {
				if (this.items_name_waiting.contains(item.fileId)) {
					this.postWaiting(item.fileId, drawable);
				}
			}
		}
	}

	/**
	 * Pops every parked request for this id, one per pass, until indexOf finds none. It is
	 * synchronized, like the calls that park and queue requests, so two workers finishing the same
	 * id cannot take the same waiting entry and the parallel lists stay in step.
	 */
	private synchronized void postWaiting(String id, Drawable drawable) {
		for (; ; ) {
			int index = items_name_waiting.indexOf(id);
			if (index == -1) {
				return;
			} else {
				Item waiting = items_waiting.get(index);
				items_waiting.remove(waiting);
				items_name_waiting.remove(id);
				waiting.drawable = drawable;
				this.sendMessage(2, waiting);
			}
		}
	}

	private void loadUrl(Item item) {
		if (this.mode == 1) {
			// The disk cache file name is the MD5 of the URL under filesDir/temp, so equal URLs
			// share one file regardless of id.
			item.file = String.format("%s/temp/%s.img", filesDir, Aid_String.MD5(item.url));
			File file = new File(item.file);
			/* 存在并30分钟内不更新 */
			if (file.exists() && (new Date().getTime() - file.lastModified()) < 30 * 60 * 1000) {

			} else if (Aid_Http.HttpDownFile(item.url, item.file, false) < 0) {
				// On download failure the method returns before caching or posting, so nothing is
				// sent for this item.
				return;
			}
			// Mode 1 scales by file size; modes 2 and 3 always halve.
			Bitmap bitmap = decodeSampledBySize(item.file);
			Drawable drawable = new BitmapDrawable(this.c.getResources(), bitmap);
			this.mImageCache.put(item.urlId, new SoftReference<Drawable>(drawable));
			if (bitmap != null) {
				this.handler.sendEmptyMessage(1);
			}
		} else if (this.mode == 2 || this.mode == 3) {
			item.file = String.format("%s/temp/%s.img", filesDir, Aid_String.MD5(item.url));
			File file = new File(item.file);
			/* 存在并30分钟内不更新 */
			if (file.exists() && (new Date().getTime() - file.lastModified()) < 30 * 60 * 1000) {

			} else if (Aid_Http.HttpDownFile(item.url, item.file, false) < 0) {
				return;
			}
			Bitmap bitmap = decodeHalfSize(item.file);
			Drawable drawable = new BitmapDrawable(this.c.getResources(), bitmap);
			if (bitmap != null) {
				this.mImageCache.put(item.urlId, new SoftReference<Drawable>(drawable));
			}
			item.drawable = drawable;
			this.sendMessage(2, item);
			synchronized (this) {
				if (this.items_name_waiting.contains(item.urlId)) {
					this.postWaiting(item.urlId, drawable);
				}
			}
		}
	}

	/**
	 * Only one dispatcher thread runs at a time, guarded by the dispatching flag. It hands queued
	 * items to workers until the queue is empty, clears the flag under the same lock that queues a
	 * load, so no load is left waiting, and then sends a final adapter refresh.
	 */
	private synchronized void run() {
		if (this.dispatching) {
			return;
		}
		this.dispatching = true;
		new Thread() {
			public void run() {
				for (; ; ) {
					int size;
					synchronized (Aid_ImageCacheLruCache.this) {
						size = items.size();
						if (size <= 0) {
							dispatching = false;
						}
					}
					if (size <= 0) {
						break;
					} else {
						// Reserves a worker slot before taking an item; with three running it
						// sleeps 300 ms and checks again.
						if (activeWorkers.get() < 3) {
							activeWorkers.addAndGet(1);
						} else {
							pause(300L);
							continue;
						}
						// Index 0 takes the oldest request; mode 1000 takes size - 1, the newest.
						int index = 0;
						if (mode == 1000) {
							index = size - 1;
						}
						try {
							Item item;
							synchronized (Aid_ImageCacheLruCache.this) {
								item = items.get(index);
								items.remove(index);
								items_name.remove(index);
							}
							new Worker(item).start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Sent once after the queue empties, so mode 1 adapters refresh after the last
				// dispatch.
				handler.sendEmptyMessage(1);
			}
		}.start();

	}

	private void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class Worker extends Thread {
		private Item item;

		public Worker(Item item) {
			this.item = item;
		}

		public void run() {
			// File items are built with url left null, which selects the file path.
			if (item.url == null) {
				loadFile(item);
			} else {
				loadUrl(item);
			}
			// Frees the slot reserved in run() once loading and posting are done.
			activeWorkers.addAndGet(-1);
		}
	}

	/**
	 * Only one adapter is set by any constructor; the order just picks the first non-null.
	 */
	private void notifyDataSetChanged() {
		if (this.baseAdapter != null) {
			this.baseAdapter.notifyDataSetChanged();
		} else if (this.recyclerAdapter != null) {
			this.recyclerAdapter.notifyDataSetChanged();
		} else if (this.pagerAdapter != null) {
			this.pagerAdapter.notifyDataSetChanged();
		}
	}

	private void sendMessage(int type, Object object) {
		Message message = new Message();
		message.what = type;
		message.obj = object;
		this.handler.sendMessage(message);
	}

	private void init() {
		if (filesDir == null) {
			filesDir = c.getFilesDir().getAbsolutePath();
		}
		// Bound to the main looper so view and adapter updates from worker threads run on the UI
		// thread.
		this.handler = new Handler(this.c.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					notifyDataSetChanged();
					break;
				case 2:
					Item item = (Item) msg.obj;
					// Background requests prefer the ImageView field and fall back to the plain
					// View.
					if (item.isBackground) {
						if (item.view != null) {
							item.view.setBackgroundDrawable(item.drawable);
						} else if (item.v != null) {
							item.v.setBackgroundDrawable(item.drawable);
						}
					} else {
						if (item.view != null) {
							item.view.setImageDrawable(item.drawable);
						} else if (item.v instanceof ImageView) {
							((ImageView) item.v).setImageDrawable(item.drawable);
						}
					}
					break;
				}
			}
		};
	}

	/**
	 * Clears this instance and the shared singleton, then nulls acl so the next RemotelyImage
	 * builds a fresh one.
	 */
	public synchronized void close() {
		this.mImageCache.clear();
		this.items.clear();
		this.items_name.clear();
		this.items_waiting.clear();
		this.items_name_waiting.clear();
		if (acl != null) {
			acl.mImageCache.clear();
			acl.items.clear();
			acl.items_name.clear();
			acl.items_waiting.clear();
			acl.items_name_waiting.clear();
			acl = null;
		}
	}

	/**
	 * Returns null for a null path, a missing file, or a decode that throws or runs out of memory.
	 */
	private Bitmap decodeHalfSize(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (file.exists()) {
			Bitmap bmp = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inSampleSize = 2;
			options.inDensity = 120;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// inJustDecodeBounds ends false, so decodeFile returns pixels at half width and height
			// in RGB_565.
			options.inJustDecodeBounds = false;
			try {
				bmp = BitmapFactory.decodeFile(path, options);
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
			return bmp;
		}
		return null;
	}

	/**
	 * Picks inSampleSize from the file's byte length rather than its pixel size.
	 */
	private Bitmap decodeSampledBySize(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (file.exists()) {
			Bitmap bmp = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			long size = file.length();
			// Thresholds: under 66 KB full size, under 200 KB 2, under 500 KB 3, under 1 MB 5,
			// else 10; a 300 KB file (307200 bytes) fails the first two tests and gets 3.
			if (size < 1024 * 66) {
				options.inSampleSize = 1;
			} else if (size < 1024 * 200) {
				options.inSampleSize = 2;
			} else if (size < 1024 * 500) {
				options.inSampleSize = 3;
			} else if (size < 1024 * 1024) {
				options.inSampleSize = 5;
			} else {
				options.inSampleSize = 10;
			}
			options.inDensity = 120;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			try {
				bmp = BitmapFactory.decodeFile(path, options);
			} catch (Throwable e) {
			}
			return bmp;
		}
		return null;
	}
}
