package com.adobe.reader;

import java.util.HashMap;

class SynchronizedTileCache {
    private HashMap<PARTileKey, PARTile> mMap = null;

    public SynchronizedTileCache(int initialCapacity, float loadFactor)
    {
        mMap = new HashMap<PARTileKey, PARTile>(initialCapacity, loadFactor);
    }

    /* Map of PARTileKey lookup objects to PARTile objects holding pixel data, so that the same tile
        is not created multiple times when requested from multiple places.  When addIfAbsent is set and
        no tile exists for the key, a new PARTile is created; it is cached and addRef'd only if it
        reached the ready state.*/
    public PARTile getTile(PARTileKey key, boolean addIfAbsent) {
        PARTile tile;
        synchronized(mMap) {
            tile = mMap.get(key);

            if (tile==null && addIfAbsent) {
                    tile = new PARTile(key.mWidth, key.mHeight, key);

                    if (tile.getState()==2) {
                        mMap.put(key, tile);
                        tile.addRef();
                    }
                }
        }
        return tile;
    }

    public void clear() {
        synchronized(mMap) {
            mMap.clear();
        }
    }

    public PARTile remove(PARTileKey key) {
        synchronized(mMap) {
            return mMap.remove(key);
        }
    }
}
