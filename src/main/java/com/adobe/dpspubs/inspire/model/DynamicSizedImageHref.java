/*
 * Holds an image's default URL, its nominal width and height, and optional down-sampled URLs keyed
 * by size, and chooses the smallest variant that covers a requested area. The constructor reads
 * all of these from a LinkDescriptor. getHrefForSize walks the variants in ascending key order and
 * falls back to the default URL. Custom writeObject and readObject store the fields in a fixed
 * order behind a leading version number. The aspect ratio is derived lazily from width and height.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.DownSamplesLinkDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Image link with a default href and optional down-sampled variants, used to pick an image that fits a requested
 * size.
 */
public class DynamicSizedImageHref implements Serializable
{

    private static final long serialVersionUID = 1L;
    public static String                    WIDTH                           = "width";
    public static String                    HEIGHT                          = "height";
    private String                          _defaultHref                    = null;
    /**
     * -1 means the descriptor gave no size; getImageRatio then uses 1.0.
     */
    private int                             _width                          = -1;
    private int                             _height                         = -1;
    /**
     * A TreeMap, so iteration goes from the smallest size key up; each key is the variant's size
     * along the image's longer side.
     */
    private Map<Integer, String>            _downSampledList                = new TreeMap<Integer, String>();
    /**
     * Cached aspect ratio; it is not serialized, so after readObject it is null and is computed
     * again on first use.
     */
    private Float                           _ratio                          = null;

    public DynamicSizedImageHref( LinkDescriptor linkDescriptor )
    {

        this._defaultHref = linkDescriptor.href;
        Map<String, ?> other = linkDescriptor.otherData;

        // Both keys must be present, or the size stays unknown. The values are expected to be
        // strings of digits: a non-string value fails the cast, and non-numeric text makes
        // parseInt throw.
        if ( other != null && other.containsKey( DynamicSizedImageHref.WIDTH ) && other.containsKey( DynamicSizedImageHref.HEIGHT ) )
        {
            this._width = Integer.parseInt( (String) other.get( DynamicSizedImageHref.WIDTH ) );
            this._height = Integer.parseInt( (String) other.get( DynamicSizedImageHref.HEIGHT ) );
        }

        DownSamplesLinkDescriptor downSamplesDescriptor = linkDescriptor.downSamplesDescriptor;
        if ( downSamplesDescriptor != null && !downSamplesDescriptor.downSamples.isEmpty() )
        {
            for ( Map.Entry<Integer, String> entry : downSamplesDescriptor.downSamples.entrySet() )
            {
                this._downSampledList.put( entry.getKey(), entry.getValue() );
            }
        }
    }

    /**
     * Writes a version number and then the fields in a fixed order, which readObject must read
     * back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException 
    {
        long serialVersion = 1;
        out.writeLong( serialVersion );
        out.writeObject( _defaultHref );
        out.writeInt( _width );
        out.writeInt( _height );

        out.writeObject( _downSampledList );
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.readLong(); // Serial version, currently unused.
        _defaultHref = (String) in.readObject();
        _width = in.readInt();
        _height = in.readInt();
        // The cast holds because _downSampledList is only ever assigned a TreeMap.
        _downSampledList = (TreeMap<Integer, String>) in.readObject();
    }

    /**
     * @return the _defaultHref
     */
    public String getDefaultHref()
    {
        return _defaultHref;
    }

    /**
     * 
     * @param widthOfTargetArea
     *            is desired width in px.
     * @param heightOfTargetArea
     *            is desired height in px.
     * @param optimizedPercent
     *            as a valid float no., keeps actual size percent, but you can optimize the size by using this. i.e if
     *            you want an image 10% smaller than expected then just provide 0.9f.
     * @return Optimized Link for requested size.
     */
    public String getHrefForSize( final int widthOfTargetArea, final int heightOfTargetArea, final float optimizedPercent )
    {
        // Scales the target box by the factor, e.g. 400x300 at 0.9 gives 360x270.
        final int optimizedWidth = Math.round( widthOfTargetArea * optimizedPercent );
        final int optimizedHeight = Math.round( heightOfTargetArea * optimizedPercent );

        DpsLog.d( DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Requesting URL value to get image with width: %d height: %d optimizedPercent: %.2f", widthOfTargetArea, heightOfTargetArea, optimizedPercent );
        DpsLog.d( DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Looking for image with optimizedWidth: %d optimizedHeight %d", optimizedWidth, optimizedHeight );

        for ( Map.Entry<Integer, String> entry : this._downSampledList.entrySet() )
        {

            final int slidingWidth;
            final int slidingHeight;

            // The key gives the longer edge, and the ratio gives the other edge. For a 2000x1000
            // image (ratio 2.0), key 256 gives 256x128, which is rejected for 360x270, and key 768
            // gives 768x384, which is accepted. Square or unsized images take the portrait branch,
            // so the key is the height.
            if ( isImageLandscape() )
            {
                slidingWidth = entry.getKey();
                slidingHeight = (int) (entry.getKey() / getImageRatio());
            }
            else
            {
                slidingWidth = (int) (entry.getKey() * getImageRatio());
                slidingHeight = entry.getKey();
            }

            // If the image is large enough that we can display it in the requested area
            if ( ( slidingWidth >= optimizedWidth ) && ( slidingHeight >= optimizedHeight ) )
            {
                DpsLog.d( DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Found image size that fits our criteria: %dx%d", slidingWidth, slidingHeight );
                return entry.getValue();
            }
            else
            {
                DpsLog.d( DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Rejecting image size: %dx%d", slidingWidth, slidingHeight );
            }
        }

        // We couldn't find one that was good enough so we'll just use the default
        DpsLog.d( DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Could not find an optimal image so just going with the default." );
        // Also reached when there are no down-sampled variants or none covers both dimensions.
        return this._defaultHref;
    }

    /**
     * 
     * @return the default href followed by all down-sampled hrefs
     */
    public List<String> getHrefsForAllSizes()
    {
        // The default URL comes first, then the variant URLs in ascending size order.
        List<String> hrefs = new ArrayList<String>( this._downSampledList.size() + 1 );
        hrefs.add( this._defaultHref );
        hrefs.addAll( this._downSampledList.values() );
        return hrefs;
    }

    @Override
    public String toString()
    {
        String returnString = "Size : " + this._width + "x" + this._height + "\n" + "Default : " + this._defaultHref;

        for ( Map.Entry<Integer, String> entry : this._downSampledList.entrySet() )
            returnString += "\n" + entry.getKey() + " : " + entry.getValue();

        return returnString;
    }

    /**
     * Width divided by height, computed once, e.g. 2000x1000 gives 2.0. It stays 1.0 when either
     * dimension is not positive, which avoids a division by zero.
     */
    private float getImageRatio()
    {
        if ( this._ratio == null )
        {
            this._ratio = 1.0f;
            if ( this._width > 0 && this._height > 0 )
                this._ratio = ( (float) this._width / (float) this._height );
        }
        return this._ratio;

    }

    private boolean isImageLandscape()
    {
        // Equal dimensions, including the unknown -1 by -1, count as not landscape.
        return this._width > this._height;
    }
}
