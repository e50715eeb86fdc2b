/*
 * Robolectric tests that run the image cache against a local HTTP server started fresh for each
 * test. They cover downloads, reuse from memory and disk, failed downloads, duplicate ids, local
 * file decoding and adapter refreshes. Each test starts its loads, then calls waitFor, which
 * sleeps and idles the main looper so posted results reach the views. The server counts requests
 * per path in hits, so an assertion can tell whether a load went to the network. The hold latch
 * keeps /held requests open until released, and stop() closes any shared instance left in the
 * static acl field.
 */
package com.h.y.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Aid_ImageCacheLruCacheTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by path without the query, so the run suffix doesn't split counts; concurrent because
	 * the server handles requests on pool threads.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * One-shot latch that /held handlers block on; stop() always counts it down so no handler
	 * thread stays waiting after a test.
	 */
	private final CountDownLatch hold = new CountDownLatch(1);
	private final long run = System.nanoTime();
	private HttpServer server;

	/** Serves a 40x30 PNG; paths under /missing answer 404 and paths under /held wait for hold. */
	@Before
	public void startServer() throws Exception {
		byte[] png = png();
		// Port 0 lets the system choose a free port, which url() reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without an executor the server runs exchanges on its own thread, so one blocked /held
		// request would stall every other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Counted before any wait, so a held request already shows up in hits.
			hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			try {
				if (path.startsWith("/held")) {
					hold.await();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and still sends a response.
				Thread.currentThread().interrupt();
			}
			if (path.startsWith("/missing")) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		hold.countDown();
		server.stop(0);
		// RemotelyImage keeps a shared instance in acl; closing it stops one test's memory cache
		// from leaking into the next.
		if (Aid_ImageCacheLruCache.acl != null) {
			Aid_ImageCacheLruCache.acl.close();
		}
	}

	@Test
	public void remotelyImageDownloadsThenServesFromMemoryUntilClose() {
		ImageView first = new ImageView(context);
		Aid_ImageCacheLruCache.RemotelyImage(context, first, url("/a"), "a", false);
		waitFor(() -> hasBitmap(first.getDrawable()));
		Aid_ImageCacheLruCache shared = Aid_ImageCacheLruCache.acl;

		ImageView second = new ImageView(context);
		View background = new View(context);
		Aid_ImageCacheLruCache.RemotelyImage(context, second, url("/a"), "a", false);
		Aid_ImageCacheLruCache.RemotelyImage(context, background, url("/a"), "a", true);
		assertSame(first.getDrawable(), second.getDrawable());
		assertSame(first.getDrawable(), background.getBackground());
		// One request only: the second view and the background got the same drawable instance
		// without a new download.
		assertEquals(1, hits.get("/a").get());

		// After close, acl is null and the memory map is empty, so the next RemotelyImage has to
		// build a new instance.
		shared.close();
		assertNull(Aid_ImageCacheLruCache.acl);
		assertTrue(shared.mImageCache.isEmpty());
		ImageView third = new ImageView(context);
		Aid_ImageCacheLruCache.RemotelyImage(context, third, url("/a"), "a", false);
		assertNotSame(shared, Aid_ImageCacheLruCache.acl);
		waitFor(() -> hasBitmap(third.getDrawable()));
	}

	@Test
	public void loadUrlSetsBackgroundAndRedownloadsOnlyStaleFiles() throws Exception {
		Aid_ImageCacheLruCache cache = new Aid_ImageCacheLruCache(context, 3);
		View view = new View(context);
		cache.loadUrl(view, url("/b"), "b", true);
		waitFor(() -> hasBitmap(view.getBackground()));

		ImageView fresh = new ImageView(context);
		// A new id with the same URL still makes no request, so the file on disk is reused while
		// memory entries are keyed by id.
		cache.loadUrl(fresh, url("/b"), "b2", false);
		waitFor(() -> hasBitmap(fresh.getDrawable()));
		assertEquals(1, hits.get("/b").get());

		// filesDir is a private static field read by reflection; the file path temp/MD5(url).img
		// is rebuilt here.
		Field dir = Aid_ImageCacheLruCache.class.getDeclaredField("filesDir");
		dir.setAccessible(true);
		File file = new File(dir.get(null) + "/temp/" + Aid_String.MD5(url("/b")) + ".img");
		// Backdating the file by 31 minutes makes the next load download it again, raising hits to
		// 2.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000));
		ImageView stale = new ImageView(context);
		cache.loadUrl(stale, url("/b"), "b3", false);
		waitFor(() -> hasBitmap(stale.getDrawable()));
		assertEquals(2, hits.get("/b").get());
	}

	@Test
	public void failedDownloadsSetNothingAndFreeTheirSlots() {
		Aid_ImageCacheLruCache cache = new Aid_ImageCacheLruCache(context, 2);
		ImageView cleared = new ImageView(context);
		cleared.setImageDrawable(new ColorDrawable(0));
		// A null URL clears the drawable at once, with no wait.
		cache.loadUrl(cleared, null, "none", false);
		assertNull(cleared.getDrawable());

		// Three 404 loads go to a cache built with 2; /c still loading after them is the check
		// behind the test name's freed slots.
		ImageView[] failed = new ImageView[3];
		for (int i = 0; i < failed.length; i++) {
			failed[i] = new ImageView(context);
			cache.loadUrl(failed[i], url("/missing" + i), "m" + i, false);
		}
		ImageView after = new ImageView(context);
		cache.loadUrl(after, url("/c"), "c", false);
		waitFor(() -> hasBitmap(after.getDrawable()));
		for (ImageView view : failed) {
			assertNull(view.getDrawable());
		}
		// A failed id leaves no entry in the memory cache.
		assertNull(cache.mImageCache.get("m0"));
	}

	@Test
	public void duplicateIdWaitsForTheFirstLoadAndGetsItsDrawable() {
		Aid_ImageCacheLruCache cache = new Aid_ImageCacheLruCache(context, 2);
		for (int i = 0; i < 3; i++) {
			cache.loadUrl(new ImageView(context), url("/held" + i), "h" + i, false);
		}
		ImageView first = new ImageView(context);
		ImageView parked = new ImageView(context);
		cache.loadUrl(first, url("/d"), "d", false);
		cache.loadUrl(parked, url("/d"), "d", false);
		hold.countDown();
		// The parked view may receive its drawable after the first one, so the wait covers both.
		waitFor(() -> hasBitmap(first.getDrawable()) && parked.getDrawable() != null);
		assertSame(first.getDrawable(), parked.getDrawable());
		// One request for /d shows the parked duplicate did not download on its own.
		assertEquals(1, hits.get("/d").get());
	}

	@Test
	public void loadFileDecodesAtHalfSizeAndNullPathClears() throws Exception {
		Aid_ImageCacheLruCache cache = new Aid_ImageCacheLruCache(context, 3);
		ImageView view = new ImageView(context);
		cache.loadFile(view, writePng(), "f", true);
		waitFor(() -> hasBitmap(view.getDrawable()));
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Passing true halves each side: 40x30 decodes as 20x15.
		assertEquals(20, bitmap.getWidth());
		assertEquals(15, bitmap.getHeight());

		cache.loadFile(view, null, "f", false);
		assertNull(view.getDrawable());

		// A file queued while the dispatcher, having found the queue empty, waits to post its last
		// refresh still loads.
		ImageView late = new ImageView(context);
		// Holding the main queue's monitor makes any thread that posts to it block, so the
		// dispatcher gets stuck posting its refresh.
		synchronized (Looper.getMainLooper().getQueue()) {
			cache.loadFile(new ImageView(context), writePng(), "g", false);
			// Polls for up to ten seconds (1000 × 10 ms).
			for (int i = 0; i < 1000 && !dispatcherBlocked(); i++) {
				Thread.sleep(10);
			}
			assertTrue(dispatcherBlocked());
			// Queued while the dispatcher is blocked; once the lock is released this load must
			// still complete.
			cache.loadFile(late, writePng(), "h", false);
		}
		waitFor(() -> hasBitmap(late.getDrawable()));
	}

	private static boolean dispatcherBlocked() {
		// The dispatcher is taken to be any BLOCKED thread whose class is nested in the cache
		// class and isn't a Worker.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.BLOCKED
				&& t.getClass().getEnclosingClass() == Aid_ImageCacheLruCache.class && !(t instanceof Aid_ImageCacheLruCache.Worker));
	}

	@Test
	public void listModeCachesByIdAndRefreshesEachKindOfAdapter() throws Exception {
		AtomicInteger changes = new AtomicInteger();
		BaseAdapter list = new ArrayAdapter<String>(context, 0);
		DataSetObserver observer = new DataSetObserver() {
			public void onChanged() { changes.incrementAndGet(); }
		};
		list.registerDataSetObserver(observer);
		// List-mode constructor; the test waits for both the id's entry in the memory map and an
		// observer callback on the adapter.
		Aid_ImageCacheLruCache listCache = new Aid_ImageCacheLruCache(context, list, 1);
		listCache.loadFile(new ImageView(context), writePng(), "f", false);
		waitFor(() -> listCache.mImageCache.get("f") != null && changes.get() > 0);
		assertTrue(hasBitmap(listCache.mImageCache.get("f").get()));

		RecyclerView.Adapter<RecyclerView.ViewHolder> recycler = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
			public int getItemCount() { return 0; }
		};
		AtomicInteger recyclerChanges = new AtomicInteger();
		recycler.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			public void onChanged() { recyclerChanges.incrementAndGet(); }
		});
		Aid_ImageCacheLruCache recyclerCache = new Aid_ImageCacheLruCache(context, recycler, 1);
		recyclerCache.loadUrl(new ImageView(context), url("/e"), "e", false);
		waitFor(() -> recyclerCache.mImageCache.get("e") != null && recyclerChanges.get() > 0);
		Bitmap bitmap = ((BitmapDrawable) recyclerCache.mImageCache.get("e").get()).getBitmap();
		assertEquals(40, bitmap.getWidth());

		// FragmentStatePagerAdapter needs a FragmentManager from an activity that has been set up.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentStatePagerAdapter pager = new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
			public Fragment getItem(int position) { return new Fragment(); }
			public int getCount() { return 0; }
		};
		// Reset because the same observer already counted the list adapter's changes.
		changes.set(0);
		pager.registerDataSetObserver(observer);
		Aid_ImageCacheLruCache pagerCache = new Aid_ImageCacheLruCache(context, pager, 1);
		pagerCache.loadFile(new ImageView(context), writePng(), "p", false);
		waitFor(() -> pagerCache.mImageCache.get("p") != null && changes.get() > 0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path + "?run=" + run;
	}

	private static boolean hasBitmap(Drawable drawable) {
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40x30 bitmap is enough; only its size is checked.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private String writePng() throws Exception {
		// The nanoTime name gives each call its own file.
		File file = new File(context.getFilesDir(), "local-" + System.nanoTime() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png());
		}
		return file.getAbsolutePath();
	}

	/** Delivers the handler's posts until done holds, for at most ten seconds. */
	private static void waitFor(BooleanSupplier done) {
		// Checks before each sleep, so a condition that already holds returns at once; idling
		// after each sleep runs posts queued by worker threads meanwhile.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still doesn't hold once time runs out.
		assertTrue(done.getAsBoolean());
	}
}
