/*
 * Pools mutable Android bitmaps by size and config so images can reuse pixel memory instead of
 * allocating new bitmaps. Callers take a RefCountedBitmap from getBitmap, which reuses a pooled
 * bitmap, allocates one if memory allows, or drains the pool and retries. When the wrapper's count
 * drops to zero it hands the bitmap back through returnBitmap, which files it under a
 * BitmapPoolKey in a BitmapPoolList and trims the least recently used lists once retained bytes
 * reach half the device maximum. Bitmaps out on loan are tracked in a weak set, and every public
 * method synchronizes on the pool.
 */
package com.adobe.dpspubs.inspire.image;

import android.graphics.Bitmap;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapPool {

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    BitmapUtils _bitmapUtils;

    /**
     * Maps each dimension and config pair to its idle bitmaps. Only bitmaps returned with
     * inSampleSize 1 land here, and drain empties the whole map.
     */
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();

    /**
     * Holds bitmaps handed out in wrappers. The weak keys let an unreachable bitmap drop out
     * without a release, so the set serves only to report in-use bytes and to flag returns of
     * bitmaps the pool did not hand out.
     */
    private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

    /**
     * Cap on retained bytes, set to half the device maximum. A single bitmap larger than this is
     * recycled instead of pooled.
     */
    private int _maxMemoryUsage = 0;

    /**
     * Running byte total of pooled bitmaps. It is lowered on reuse, raised on return, recomputed
     * exactly after trim and zeroed by drain.
     */
    private int _curMemoryRetained = 0;

    /**
     * Threshold for new allocations. canCreateBitmap refuses when current memory use plus the
     * estimated bitmap size would exceed 80 percent of the maximum.
     */
    private final int _maxMemoryBeforeBitmapPoolDrain;

    @Inject
    public BitmapPool() {
        // Injection must run before the next two lines, which read _deviceUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // getMaxMemory is scaled by 1024*1024, so it is taken as megabytes. For 64 this gives
        // 53687091 here and 33554432 on the next line. The int product wraps for values of 2048 or
        // more.
        _maxMemoryBeforeBitmapPoolDrain = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);
        _maxMemoryUsage = _deviceUtils.getMaxMemory() * 1024 * 1024 / 2;
    }

    /**
     * @param dimension                   - requested bitmap dimension.
     * @param config                      - Bitmap.Config.
     * @param enforceMaxMemoryBeforeDrain - boolean. If true, after draining the
     *                                    pool a new bitmap is only created if it
     *                                    fits within the memory limit. If false,
     *                                    a new bitmap is created regardless.
     * @return RefCountedBitmap of matching dimension and Bitmap.Config.
     */
    public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config,
                                                   boolean enforceMaxMemoryBeforeDrain) {
        RefCountedBitmap refCountedBitmap = null;

        // A key matches a pooled one only with the same config and an equal Dimension, so only
        // exact-size bitmaps are reused.
        BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        BitmapPoolList list = _retainedBitmapMap.get(key);

        Bitmap bmp = (list != null) ? list.getBitmap() : null;

        if (bmp != null) {
            // The reused bitmap leaves the pool, so its bytes no longer count as retained.
            _curMemoryRetained -= bmp.getByteCount();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap",
                    dimension.width,
                    dimension.height,
                    enforceMaxMemoryBeforeDrain,
                    config);
            // Null options make createRefCountedBitmap build default options, and the bitmap joins
            // the weak in-use set.
            refCountedBitmap = createRefCountedBitmap(bmp, null, false);
        } else if (canCreateBitmap(dimension, config)) {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                    dimension.width,
                    dimension.height,
                    enforceMaxMemoryBeforeDrain,
                    config);
            refCountedBitmap = createBitmap(dimension, config);
        } else {
            // Try to drain the pool and re-determine if we can alloc a new
            // bitmap.
            drain();

            // If enforceMaxMemoryBeforeDrain is false, perform the allocation
            // even though it may exceed the max memory.
            if (enforceMaxMemoryBeforeDrain) {
                // With the flag set, the result stays null when even an empty pool leaves too
                // little headroom, so callers must handle null.
                if (canCreateBitmap(dimension, config)) {
                    DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                            dimension.width,
                            dimension.height,
                            enforceMaxMemoryBeforeDrain,
                            config);
                    refCountedBitmap = createBitmap(dimension, config);
                }
            } else {
                // Allocates past the threshold. An invalid dimension still yields null here.
                refCountedBitmap = createBitmap(dimension, config);
            }
        }

        // Null when the dimension is invalid, when creation returns null, or when the enforced
        // check still fails after draining.
        return refCountedBitmap;
    }

    public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config config) {

        BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        BitmapPoolList list = _retainedBitmapMap.get(key);

        // A key can map to an empty list. returnBitmap creates the list before it may discard an
        // oversized bitmap, and getBitmap leaves emptied lists in place, hence the isEmpty check.
        return list != null && !list.isEmpty();
    }

    /**
     * @param dimension - input variable.
     * @param config    - Bitmap.Config.
     * @return boolean determining whether we can create a Bitmap of the
     * specified dimension and Bitmap.Config.
     */
    public synchronized boolean canCreateBitmap(Dimension dimension, Bitmap.Config config) {
        boolean retval = false;
        int currentMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
        // Example with the 64 MB threshold of 53687091: usage of 50000000 plus an estimate of
        // 4000000 gives 54000000, so the answer is false. Only reported usage and the estimate
        // count here; pooled and in-use totals appear only in the log.
        if (currentMemoryUsage + _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config) <= _maxMemoryBeforeBitmapPoolDrain) {
            retval = true;
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d",
                retval,
                currentMemoryUsage,
                _maxMemoryBeforeBitmapPoolDrain,
                getInUseBitmapByteCount(),
                getRetainedBitmapByteCount());
        return retval;
    }

    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        return canCreateBitmap(new Dimension(width, height), config);
    }

    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        // Returns null for a null bitmap or an inSampleSize of 1, and wraps any other sample size.
        // The wrapper keeps these options, which returnBitmap later reads.
        RefCountedBitmap refCountedBitmap = (bitmap == null || options.inSampleSize == 1) ? null : createRefCountedBitmap(
                bitmap,
                options,
                false);
        return refCountedBitmap;
    }

    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap,
                                                              android.graphics.BitmapFactory.Options options) {
        // The PDF variant takes the opposite test, so only inSampleSize 1 is wrapped. The cast
        // holds because passing true makes createRefCountedBitmap build a RefCountedPdfBitmap.
        RefCountedPdfBitmap refCountedPdfBitmap = (bitmap == null || options.inSampleSize != 1) ? null : (RefCountedPdfBitmap) createRefCountedBitmap(
                bitmap,
                options,
                true);
        return refCountedPdfBitmap;
    }

    /**
     * @param bitmap  - Bitmap to be returned to the BitmapPool cache. Note that no
     *                other references should be kept to this Bitmap.
     * @param options - BitmapFactory options created for the specified Bitmap.
     * @return boolean indicating whether return was a success.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
        boolean result = false;

        // Immutable bitmaps cannot be erased and reused, and BitmapPoolList.returnBitmap rejects
        // them as well.
        if (bitmap == null || !bitmap.isMutable()) {
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }

        Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());

        // A miss means the bitmap was not handed out by this pool or was already returned. The
        // return still proceeds after the warning.
        if (!removeWeakReferencedBitmap(bitmap)) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool",
                    dimension.width,
                    dimension.height,
                    bitmap.getConfig());

        }

        // Only full-resolution bitmaps with inSampleSize 1 are pooled. Null options or any other
        // sample size recycle the bitmap and return false.
        if ((options != null) && (options.inSampleSize == 1)) {
            BitmapPoolKey key = new BitmapPoolKey(dimension, bitmap.getConfig());
            BitmapPoolList list = _retainedBitmapMap.get(key);
            if (list == null) {
                list = new BitmapPoolList();
                _retainedBitmapMap.put(key, list);
            }

            int byteCount = bitmap.getByteCount();

            // Example: with a 33554432-byte cap, a 4096x4096 ARGB_8888 bitmap of 67108864 bytes is
            // recycled. Its key keeps the possibly empty list created above.
            if (byteCount > _maxMemoryUsage) {
                DpsLog.d(DpsLogCategory.BITMAP_POOLING, "Discarding bitmap that is larger than the maximum pool size.");
                bitmap.recycle();
            } else {
                list.returnBitmap(bitmap);
                _curMemoryRetained += byteCount;
                // Adding may push retained bytes to the cap, and trim then recycles bitmaps from
                // the least recently used lists.
                trim();

                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dimension.width,
                        dimension.height,
                        bitmap.getConfig());

                result = true;
            }
        } else {
            bitmap.recycle();
        }

        // True only when the bitmap was pooled; a recycled bitmap must not be used afterwards.
        return result;
    }

    /**
     * @return int of number of bytes that were recycled.
     */
    public synchronized int drain() {
        int bytesDrained = 0;

        // Recycles every pooled bitmap list by list. Bitmaps out on loan are not in the map and
        // stay untouched.
        Iterator<Entry<BitmapPoolKey, BitmapPoolList>> iterator = _retainedBitmapMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<BitmapPoolKey, BitmapPoolList> entry = iterator.next();
            BitmapPoolKey key = entry.getKey();
            BitmapPoolList list = entry.getValue();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)",
                    key.getDimension().width,
                    key.getDimension().height,
                    key.getConfig());

            bytesDrained += list.drain();
        }

        if (bytesDrained > 0) {
            System.gc();
        }

        // The map is cleared after the loop instead of removing entries during it, which drops the
        // emptied lists and their keys together. The counter then resets to match.
        _retainedBitmapMap.clear();
        _curMemoryRetained = 0;

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", bytesDrained);

        return bytesDrained;
    }

    /**
     * @return int of number of bytes currently retained in the BitmapPool
     * cache.
     */
    public synchronized int getRetainedBitmapByteCount() {
        int bytesRetained = 0;

        // Sums the lists directly, which lets trim correct any drift in _curMemoryRetained.
        for (BitmapPoolList list : _retainedBitmapMap.values()) {
            bytesRetained += list.getByteCount();
        }

        return bytesRetained;
    }

    public synchronized void releaseResources() {
        // drain already runs System.gc when it freed bytes, so a collection is requested in both
        // cases.
        int drained = drain();
        // If nothing could be drained, request that the GC run so that
        // native memory can be freed up.
        if (drained == 0) {
            System.gc();
        }

        int weakReferencedBytes = 0;
        // Sum of bitmaps still on loan, computed only for the log line.
        for (Bitmap weakRefBmp : _weakReferencedBitmapSet) {

            weakReferencedBytes += weakRefBmp.getByteCount();
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d",
                drained,
                weakReferencedBytes);

    }

    private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap,
                                                                 android.graphics.BitmapFactory.Options options, boolean isPdfBitmap) {
        RefCountedBitmap refBitmap = null;
        if (isPdfBitmap) {
            // Null options are replaced by ones from createOptionsToRecycle with 1, so
            // pool-created bitmaps carry options that returnBitmap can read.
            refBitmap = new RefCountedPdfBitmap(bitmap, options == null ? _bitmapUtils.createOptionsToRecycle(bitmap, 1)
                    : options, this);
        } else {
            refBitmap = new RefCountedBitmap(bitmap, options == null ? _bitmapUtils.createOptionsToRecycle(bitmap, 1)
                    : options, this);
        }
        // Recording the bitmap lets returnBitmap recognise pool-issued bitmaps and lets
        // canCreateBitmap log in-use bytes.
        _weakReferencedBitmapSet.add(bitmap);
        return refBitmap;
    }

    private synchronized boolean removeWeakReferencedBitmap(Bitmap bmp) {
        return _weakReferencedBitmapSet.remove(bmp);
    }

    private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config config) {
        RefCountedBitmap bitmap = null;

        // An invalid Dimension is logged and gives null instead of reaching Bitmap.createBitmap.
        if (!dimension.isValid()) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width,
                    dimension.height,
                    config);
        } else {
            Bitmap bmp = Bitmap.createBitmap(dimension.width, dimension.height, config);

            if (bmp != null) {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap",
                        dimension.width,
                        dimension.height,
                        config);
                bitmap = createRefCountedBitmap(bmp, null, false);
            } else {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null",
                        dimension.width,
                        dimension.height,
                        config);
            }
        }

        return bitmap;
    }

    private synchronized void trim() {
        // The >= test means a total exactly at the cap also trims. The excess is then 0, and
        // BitmapPoolList.trim still recycles one bitmap because it checks after each removal.
        if (_curMemoryRetained >= _maxMemoryUsage) {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)",
                    _curMemoryRetained,
                    _maxMemoryUsage);

            while (true) {
                // Each round picks the least recently accessed non-empty list. The loop ends when
                // no such list is left or the total falls to the cap.
                BitmapPoolList list = getBitmapListToBeTrimmed();
                if (list == null) {
                    break;
                }

                // Example: a cap of 33554432 and 36000000 retained asks for 2445568 bytes. The
                // list recycles whole bitmaps until at least that much is freed, possibly more.
                int bytesToBeTrimmed = _curMemoryRetained - _maxMemoryUsage;
                int bytesTrimmed = list.trim(bytesToBeTrimmed);
                _curMemoryRetained -= bytesTrimmed;
                if (_curMemoryRetained <= _maxMemoryUsage) {
                    break;
                }
            }

            // Recomputes from the lists so the counter matches the pooled bitmaps exactly after
            // trimming.
            _curMemoryRetained = getRetainedBitmapByteCount();
        }
    }

    private synchronized BitmapPoolList getBitmapListToBeTrimmed() {
        BitmapPoolList res = null;

        for (BitmapPoolList list : _retainedBitmapMap.values()) {
            if (res == null) {
                if (!list.isEmpty()) {
                    res = list;
                }
            } else {
                if (!list.isEmpty()) {
                    // Time.before keeps the older access time. On a tie the list met first in
                    // HashMap order wins, and null means every list is empty.
                    if (list.getLastAccessTime().before(res.getLastAccessTime())) {
                        res = list;
                    }
                }
            }
        }

        return res;
    }

    private synchronized int getInUseBitmapByteCount() {
        int bytesInUse = 0;
        // Weak entries vanish once a bitmap becomes unreachable. The sum therefore counts bitmaps
        // still referenced, plus dropped ones not yet collected.
        for (Bitmap weakRefBmp : _weakReferencedBitmapSet) {
            bytesInUse += weakRefBmp.getByteCount();
        }
        return bytesInUse;
    }
}
