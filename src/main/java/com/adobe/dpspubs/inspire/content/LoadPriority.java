/*
 * Ranks content for loading by content type, lifecycle state and a numeric sub-priority. compareTo
 * returns a positive value when this instance should load before the other. All three fields are
 * final, so a priority never changes once built and keeps its place in a sorted structure.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;

@SuppressWarnings("SameReturnValue")
public class LoadPriority implements Comparable<LoadPriority>
{
    /**
     * Declaration order matters: compareTo uses these ordinals as its last tie-breaker, with
     * earlier constants ranking higher.
     */
    public enum ContentType
    {
        OVERLAY_VIEWPORT,   // Content overlays in the visible viewport
        TILE_VIEWPORT,      // Tiles in the visible viewport

        OVERLAY,            // offscreen overlay content
        TILE_FOREGROUND,    // offscreen tile foreground content

        OVERLAY_BACKGROUND, // background content for overlays
        TILE_BACKGROUND     // tile background content is last
    }

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    // Higher returns priority over lower.
    @Override
    public int compareTo(LoadPriority another)
    {
        // A null argument makes this instance rank lower.
        if(null == another)
            return -1;

        // TILE_BACKGROUND ranks below every other type whatever the lifecycle state; two
        // TILE_BACKGROUND entries fall through to the tests below.
        if(_contentType == ContentType.TILE_BACKGROUND)
        {
            if(another._contentType != ContentType.TILE_BACKGROUND)
            {
                return -1;
            }
        }
        else if(another._contentType == ContentType.TILE_BACKGROUND)
        {
            return 1;
        }

        // A later lifecycle state, by ordinal, ranks lower.
        if(_lifecycleState.ordinal() > another._lifecycleState.ordinal())
        {
            return -1;
        }
        else if(another._lifecycleState.ordinal() > _lifecycleState.ordinal())
        {
            return 1;
        }

        // A larger sub-priority ranks higher; the sign of the difference is returned, not the
        // difference itself.
        int ordinalDistance = _subPriority - another._subPriority;
        if(ordinalDistance > 0)
        {
            return 1;
        }
        else if(ordinalDistance < 0)
        {
            return -1;
        }
        // Last tie-breaker: OVERLAY_VIEWPORT (0) against TILE_VIEWPORT (1) gives 1 - 0 = 1, so the
        // overlay ranks higher.
        return another._contentType.ordinal() - _contentType.ordinal();
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;
}
