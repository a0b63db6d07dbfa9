/*
 * Holds the idle bitmaps of one size and config as a stack. Returns push to the front and
 * getBitmap pops from the front, so the most recently returned bitmap is reused first. Each get
 * that yields a bitmap and each return stamp the access time that BitmapPool uses to choose which
 * list to trim.
 */
package com.adobe.dpspubs.inspire.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPoolList {
    private Time _lastAccessTime = new Time();

    private List<Bitmap> _bitmaps = null;

    public BitmapPoolList() {
        _bitmaps = new ArrayList<Bitmap>();

        // Set at construction too, so a list that has never been used still has a time to compare.
        _lastAccessTime.setToNow();
    }

    public synchronized Bitmap getBitmap() {
        Bitmap bitmap = (_bitmaps.size() > 0) ? _bitmaps.remove(0) : null;

        if (bitmap != null) {
            _lastAccessTime.setToNow();
        }

        return bitmap;
    }

    public synchronized boolean returnBitmap(Bitmap bitmap) {
        boolean result = false;

        if (bitmap != null) {
            if (!bitmap.isMutable()) {
                throw new IllegalArgumentException("Bitmap must be mutable!");
            }

            // Clears pixels to fully transparent so a reused bitmap starts blank.
            bitmap.eraseColor(0x00000000);
            _bitmaps.add(0, bitmap);
            _lastAccessTime.setToNow();

            result = true;
        }

        return result;
    }

    public Time getLastAccessTime() {
        // Returns the live Time object, which later setToNow calls change in place.
        return _lastAccessTime;
    }

    public synchronized int drain() {
        int bytesDrained = 0;

        Iterator<Bitmap> iterator = _bitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();

            bytesDrained += bitmap.getByteCount();
            bitmap.recycle();
            iterator.remove();
        }
        _bitmaps.clear();
        return bytesDrained;
    }

    public synchronized int trim(int bytes) {
        int bytesTrimmed = 0;

        Iterator<Bitmap> iterator = _bitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();
            bytesTrimmed += bitmap.getByteCount();
            bitmap.recycle();
            iterator.remove();

            // The check follows the removal, so at least one bitmap goes whenever the list is not
            // empty, and the freed total can exceed the request. For example, 3 MB bitmaps against
            // a 4 MB request free 6 MB.
            if (bytesTrimmed >= bytes) {
                break;
            }
        }

        return bytesTrimmed;
    }

    public synchronized int getByteCount() {
        int bytesAvailable = 0;

        Iterator<Bitmap> iterator = _bitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();
            bytesAvailable += bitmap.getByteCount();
        }

        return bytesAvailable;
    }

    public synchronized boolean isEmpty() {
        return _bitmaps.isEmpty();
    }
}
