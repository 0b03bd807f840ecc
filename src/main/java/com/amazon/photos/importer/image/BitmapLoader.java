/*
 * Loads thumbnails and full-size previews of device assets off the UI thread, downsampling them to
 * a maximum edge and keeping the results in a BitmapCache. loadThumb and loadLarge check the cache
 * first, then start a LoadThumbTask or LoadLargeTask on one of two bounded pools. thumbTasks and
 * largeTasks hold tasks already running, so a second task is not started for the same handle. Each
 * task decodes with a power-of-two sample size, then scaleRotateBitmap fits the bitmap to the edge
 * and, for full images, applies the EXIF rotation. Results are cached and shown on the UI thread,
 * and thumbnails also preload the next positions.
 */
package com.amazon.photos.importer.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.mtp.MtpConstants;
import android.mtp.MtpObjectInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.amazon.photos.importer.AppContext;
import com.amazon.photos.importer.model.MtpHandle;
import com.amazon.photos.importer.util.Common;
import com.amazon.photos.importer.util.L;
import com.amazon.photos.importer.view.ImageHolder;
import com.amazon.photos.importer.view.SelectableThumb;
import com.amazon.photos.importer.view.ThumbnailGrid;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
* Asynchronously loads images into bitmaps, downsampling to the requested size.
*/
public final class BitmapLoader {

	// magic tuning parameters
	private static final int
		maxThreads = 3,
		maxThumbTasks = 100,
		maxFullTasks = 3,
		minThreads = 0,
		keepalive = 10;


	/**
	 * With zero core threads and a bounded queue, each pool runs one worker while its queue has
	 * room and adds threads, up to three, only once the queue is full. Idle threads end after ten
	 * seconds. When threads and queue are all busy, the oldest queued task is discarded and never
	 * runs. The thumb queue holds 100 tasks and the full queue holds 3.
	 */
	private static final Executor
									thumbExecutor = new ThreadPoolExecutor(minThreads, maxThreads, keepalive, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(maxThumbTasks), getThreadFactory("AsyncThumb"), new ThreadPoolExecutor.DiscardOldestPolicy()),
									fullExecutor = new ThreadPoolExecutor(minThreads, maxThreads, keepalive, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(maxFullTasks), getThreadFactory("AsyncFull"), new ThreadPoolExecutor.DiscardOldestPolicy());


	// ==============================================================================================
	// Private vars
	// ==============================================================================================


	private final BitmapCache cache;
	/**
	 * Tasks that have started running, keyed by handle. A task adds itself when its doInBackground
	 * begins and removes itself when it finishes; a thumb task rejected for a tiny size never adds
	 * itself.
	 */
	private final ConcurrentHashMap<MtpHandle, LoadImageTask>
									thumbTasks,
									largeTasks;
	private final L.Tag tag;
	private final ThumbnailGrid grid;
	private final AppContext app;


	// ==============================================================================================
	// Init and boot
	// ==============================================================================================

	public BitmapLoader(ThumbnailGrid grid) {
		cache = new BitmapCache();
		thumbTasks = new ConcurrentHashMap<MtpHandle, LoadImageTask>();
		largeTasks = new ConcurrentHashMap<MtpHandle, LoadImageTask>();
		tag = L.tag(getClass());
		app = AppContext.busRegister(this);
		this.grid = grid;
	}

	// dispatch load task - separating out for easier reading
	public synchronized void loadThumb(final ImageHolder iv, final MtpHandle handle, final int px) {

		// Position 0 always gets a new task, even when one is pending for the same handle.
		boolean firstpos = iv instanceof SelectableThumb && ((SelectableThumb) iv).pos == 0;

		// check cache
		Bitmap bm = cache.get(handle, BitmapCache.Type.Thumb);
		// A cache hit is shown at once and the holder is made visible.
		if (bm != null) {
            iv.setImageBitmap(bm);
			iv.setImageVisibility(View.VISIBLE);
		} else if (!thumbTasks.containsKey(handle) || firstpos) {
            // if due, create and launch the new task
			LoadThumbTask task = new LoadThumbTask(iv, handle, px);
			// Only running tasks are in thumbTasks, so a handle whose task is still queued can be
			// dispatched again here.
			task.executeOnExecutor(thumbExecutor);
		} else {
            // if it is already running, just update the imageview value! don't cancel the existing one
			LoadImageTask task = thumbTasks.get(handle);
			// Sends the pending task's result to this holder instead, for example when a recycled
			// cell now shows the same handle.
			task.imageView = iv;
		}
	}


	public synchronized void loadLarge(final ImageHolder iv, final MtpHandle handle, final int px) {
		// When the full image is not cached, a thumbnail load at the grid's size also runs, so the
		// holder has something to show while the large decode is in progress.
		Bitmap bm = cache.get(handle, BitmapCache.Type.Full);
		if (bm == null) {

			if (!largeTasks.containsKey(handle)) {
				LoadLargeTask task = new LoadLargeTask(iv, handle, px);
				task.executeOnExecutor(fullExecutor);
			}

			// since we're late to the party, we trigger a thumb load
			L.debug(tag, "Should be loading a thumb now for handle %s", handle);
			loadThumb(iv, handle, grid.thumbSize);
		}
		else {
			// A cached full image is set directly, with no transition.
			iv.setImageBitmap(bm);
		}
	}

	public void clearCache() {
		cache.clear();
	}


	/**
	 * Fits the longer edge to at most px and applies the EXIF rotation in one createBitmap call.
	 * It never upscales: a 1000x750 source with px 500 gets ratio 0.5, and with px 2000 it gets 1.
	 * It returns the input unchanged when there is nothing to do, and null when every attempt runs
	 * out of memory.
	 */
	private Bitmap scaleRotateBitmap(final Bitmap bit, final int px, final ExifInterface exif) {

		// A failed decode has nothing to scale: the view keeps its placeholder or thumbnail.
		if (bit == null)
			return null;

		final int h = bit.getHeight();
		final int w = bit.getWidth();

		// A zero dimension or edge would leave no meaningful ratio, since size could be 0 in the
		// division.
		if (w <= 0 || h <= 0 || px <= 0) {
			L.warn(tag, "Dimensionless source (%sx%s) or maxEdge (%s), won't scale", w, h, px);
			return bit;
		}

		final int size = Math.max(w, h);
		final int val = Math.min(size, px);
		final float scaleRatio = (float) val / size;
		int rotation = 0;

		if (exif != null) {

            // Orientations other than these three rotations, such as the mirrored ones, leave
            // rotation at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // -90 is the same turn as 270 degrees.
                    rotation = -90;
                    break;
            }
        }

		// return early if neither scaling nor rotation required
		if (scaleRatio >= 1f && rotation == 0) {
            return bit;
		}

        Bitmap scale = null;
        int attempt = 0;
        float ratio = scaleRatio;

        // Up to four tries; each OutOfMemoryError halves the ratio, for example 0.5, then 0.25,
        // 0.125 and 0.0625.
        while (attempt <= 3) {

            try {
                // translate and scale
                Matrix matrix = new Matrix();
                matrix.setScale(ratio, ratio);
                matrix.postRotate(rotation);
                // Passing true for the filter argument smooths the scaled pixels.
                scale = Bitmap.createBitmap(bit, 0, 0, w, h, matrix, true);

                // File sizes are formatted only when debug logging is enabled.
                if (L.isLoggable(Log.DEBUG)) {
                    L.debug(tag, "Created scaled %sx%s bitmap, size=%s, from size=%s, saving=%s",
                        scale.getWidth(), scale.getHeight(),
                        Common.formattedFileSize(scale.getAllocationByteCount()),
                        Common.formattedFileSize(bit.getAllocationByteCount()),
                        Common.formattedFileSize(bit.getAllocationByteCount() - scale.getAllocationByteCount()));
                }

                if (attempt > 0) {
                    L.debug(tag, "Scale decoded OK at scale ratio %s on try %s", ratio, attempt + 1);
                }
                break;

            } catch (OutOfMemoryError e) {
                // fallback to iteratively smaller image sizes until it works
                L.warn(tag, "Caught OOM resizing %sx%s at scale ratio %s", w, h, ratio);
                ratio = ratio / 2f;
                attempt++;
            }
        }

        return scale;
    }


	private static ThreadFactory getThreadFactory(final String name) {
		return new ThreadFactory() {
			
			final AtomicInteger mCount = new AtomicInteger(1);
			
			@Override
			public Thread newThread(final Runnable r) {
				// Threads are named after the pool with a per-factory counter, for example
				// "AsyncThumb #1", "AsyncThumb #2".
				return new Thread(r, name + " #" + mCount.getAndIncrement());
			}
		};
	}


	// ==============================================================================================
	// Everything below here is async
	// ==============================================================================================

	/**
	 * An async task to load a thumb or preview image for a tiled
	 * image view. Requires explicit call to execute.
	 */
	private abstract class LoadImageTask
		extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * Not final because loadThumb reassigns it while the task is pending; it is null for
		 * preload tasks.
		 */
		ImageHolder imageView;
		final MtpHandle mtpHandle;
		final int maxEdge;

		private LoadImageTask(final ImageHolder imageView, final MtpHandle mtpHandle, final int maxEdge) {
			this.imageView = imageView;
			this.mtpHandle = mtpHandle;
			this.maxEdge = maxEdge;
		}

		/**
		 * inJustDecodeBounds fills outWidth and outHeight without allocating pixels; the bitmap
		 * returned by the decode is null and ignored.
		 */
		BitmapFactory.Options decodeBounds(final byte[] data) {
			final BitmapFactory.Options options = decodeBoundsOptions();
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			return options;
		}

		BitmapFactory.Options decodeBounds(final File file) {
			final BitmapFactory.Options options = decodeBoundsOptions();
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			return options;
		}

		private BitmapFactory.Options decodeBoundsOptions() {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			return options;
		}

		/**
		 * Largest power of two that keeps the decoded longer edge at or above px. For 4000x3000
		 * and px 500, half is 2000; 2000 > 500 gives 2, 1000 > 500 gives 4, and 500 is not above
		 * 500, so the result is 4 and the decode is 1000x750.
		 */
		int getScaleFactor(final int w, final int h, final int px) {
			int scale = 1;
			final int size = Math.max(w, h);
			if (size > px) {
				final int half = size / 2;
				while ((half / scale) > px) {
					scale *= 2;
				}
			}
			L.verbose(tag, "Scale size for %sx%s to max %s: %s", w, h, px, scale);
			return scale;
		}
	}


	private final class LoadThumbTask
		extends LoadImageTask {

		private LoadThumbTask(final ImageHolder imageView, final MtpHandle mtpHandle, final int maxEdge) {
			super(imageView, mtpHandle, maxEdge);
		}

		@Override
		protected Bitmap doInBackground(final Void... p) {

			Bitmap ret = null;

			// Edges of 0 or 1 are rejected before the task adds itself to thumbTasks.
			if (maxEdge <= 1) {
				L.warn(tag, "Load thumb with tiny size (%s), will skip", maxEdge);
                return ret;
			}

			// add to mapping of tasks for duplicate check purposes
			thumbTasks.put(mtpHandle, this);


			// return cached value
            ret = cache.get(mtpHandle, BitmapCache.Type.Thumb);
            if (ret != null) {
                L.debug(tag, "At task runtime, found cache for handle %s", mtpHandle);
                return ret;
            }

            // this can occur inside scrolling grids when recycled cells cause stale
            // views to sneak into the task queue and get loaded up
            if (imageView != null &&  mtpHandle.value != imageView.handle().value) {
                L.debug(tag, "Load thumb task for pos %s cancelled in lieu of %s, skipping",
                    mtpHandle, imageView.handle());
                return ret;
            }

            MtpObjectInfo info = app.assets.info(mtpHandle);
            if (info == null) {
                L.debug(tag, "No asset info found for %s, disconnected?", mtpHandle);
                return ret;
            }

            L.debug(tag, "View - load thumb for %s", mtpHandle);


            byte[] data = app.assets.getThumbnail(mtpHandle);
            if (data != null) {
                // Uses the thumbnail dimensions reported by the device; when either is 0, the
                // bounds are read from the bytes instead.
                int w = info.getThumbPixWidth(),
                    h = info.getThumbPixHeight();

                if (w == 0 || h == 0) {
                    BitmapFactory.Options size = decodeBounds(data);
                    w = size.outWidth;
                    h = size.outHeight;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = getScaleFactor(w, h, maxEdge);
                ret = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Exif is null here, so thumbnails are scaled but never rotated.
                ret = scaleRotateBitmap(ret, maxEdge, null);
            }
            return ret;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			// Removed first, and even when the result is null, so the handle can be requested again
			// and this task does not count as pending below.
			thumbTasks.remove(mtpHandle);

			if (result != null) {
				cache.add(mtpHandle, result, BitmapCache.Type.Thumb);

				if (imageView != null) {
					// If the holder now shows another handle, the result is only cached, not
					// displayed.
					if (mtpHandle != imageView.handle()) {
						L.debug(tag, "Display Thumb task for pos %s cancelled in lieu of %s, skipping", mtpHandle,
								imageView.handle());
					} else
						imageView.setImageBitmap(result);

					// simple preload of the following positions once no thumb tasks are pending
					if (thumbTasks.size() == 0 && imageView instanceof SelectableThumb) {
						SelectableThumb thumb = (SelectableThumb) imageView;
						int pos = thumb.pos;
						// Only a task whose view is a SelectableThumb triggers this; preload tasks
						// have null views and never chain further. From position 5 with 12 assets
						// it queues positions 6 to 11, and with 100 assets positions 6 to 15.
						int incPos = pos + 1;
						// queue future positions until thumbTasks grows again
						while (incPos <= pos + 10 && incPos < app.assets.size()){

							// A null view means the result only goes into the cache, as logged in
							// the else branch below.
							LoadThumbTask task = new LoadThumbTask(null, app.assets.handleAtPos(incPos), maxEdge);
							task.executeOnExecutor(thumbExecutor);
							L.debug(tag, "Queueing preload of pos %s", incPos);

                            incPos++;
						}
					}
				} else {
					L.debug(tag, "Preloaded image for %s", mtpHandle);
				}

			}
		}
	}


	private final class LoadLargeTask
		extends LoadImageTask {

		private LoadLargeTask(final ImageHolder imageView, final MtpHandle mtpHandle, final int maxEdge) {
			super(imageView, mtpHandle, maxEdge);
		}

		@Override
		protected Bitmap doInBackground(final Void... p) {

			// Added at the start and removed in onPostExecute or onCancelled; the early null
			// returns below still pass through onPostExecute.
			largeTasks.put(mtpHandle, this);

			Bitmap ret = null;
			MtpObjectInfo info = app.assets.info(mtpHandle);
			if (info == null) {
				L.warn(tag, "No asset info found for %s, disconnected?", mtpHandle);
				return ret;
			}

			// Only JPEG and PNG get a full preview; other formats return null and the holder keeps
			// what it shows.
			if (info.getFormat() != MtpConstants.FORMAT_EXIF_JPEG
					&& info.getFormat() != MtpConstants.FORMAT_PNG) {
				L.debug(tag, "Image for %s not JPEG or PNG, not attempting preview (format=%s)", mtpHandle, info.getFormat());
				return ret;
			}

			L.debug(tag, "View - load full for %s", mtpHandle);

			File file = app.assets.getFile(mtpHandle);
			if (file != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				BitmapFactory.Options size = decodeBounds(file);
				// The sample size comes from the file's bounds, decoded without allocating pixels.
				int scale = getScaleFactor(size.outWidth, size.outHeight, maxEdge);
				options.inSampleSize = scale;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				int attempt = 0;
				// Up to four decode attempts; each OutOfMemoryError doubles the sample size (for
				// example 4, 8, 16, 32), so each retry decodes a quarter as many pixels.
				while (attempt <= 3) {
					try {
                        ret = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						if (attempt > 0) {
							L.debug(tag, "Decoded OK at scale %s", scale);
						}
						break;
					} catch (OutOfMemoryError e){
						L.warn(tag, "Caught OOM decoding %sx%s at scale %s", size.outWidth, size.outHeight, scale);
						scale *= 2;
                        options.inSampleSize = scale;
                        attempt++;
					}
				}
				// If reading EXIF fails, exif stays null, so no rotation is applied but the image
				// is still scaled.
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(file.getAbsolutePath());
				} catch (IOException e) {
					L.wtf(tag, "Error loading exif from file for handle %s", mtpHandle, e);
				}
				// If every decode ran out of memory, ret is null and scaleRotateBitmap returns
				// null.
				ret = scaleRotateBitmap(ret, maxEdge, exif);
			}
			return ret;
		}

		@Override
		protected void onCancelled(final Bitmap result) {
			// A cancelled task skips onPostExecute, so its entry is removed here instead.
			largeTasks.remove(mtpHandle);
		}

		@Override
		protected void onPostExecute(final Bitmap result) {

			if (result != null) {
				cache.add(mtpHandle, result, BitmapCache.Type.Full);

				if (imageView != null) {

					// Now we transition
					Drawable drawable = imageView.getImageDrawable();

					if (drawable != null) {
						// Crossfades over 200 ms from the drawable currently shown to the full
						// image.
						final TransitionDrawable trans = new TransitionDrawable(
								new Drawable[] {
                                    imageView.getImageDrawable(),
                                    new BitmapDrawable(app.activity.getResources(), result)
								}
						);
						imageView.setImageDrawable(trans);
						trans.startTransition(200);
					} else {
						// if no original/thumb drawable exists, we just set the bitmap directly
						imageView.setImageBitmap(result);
					}
				}
			}

			// Removed whether or not decoding succeeded, so a later loadLarge for an uncached
			// handle starts a new task.
			largeTasks.remove(mtpHandle);
		}
	}

}
