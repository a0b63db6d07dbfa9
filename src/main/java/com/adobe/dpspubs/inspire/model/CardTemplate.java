package com.adobe.dpspubs.inspire.model;

import android.util.DisplayMetrics;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.browseview.utils.CardTemplateDistiller;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.persistence.ModelObjectCache;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.persistence.Persistent;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParserException;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The CardTemplate model object, describing the layout and visual appearance of a card.
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent
{
    /**
     * Static Properties
     */
    static Dao<CardTemplate, String> _dao = null;
    /**
     * -1 means the row count has not been read yet; getNextIndex seeds the counter from the
     * database on its first call.
     */
    private static int _count = -1;
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Static Services
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Injected services
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Private Properties
     */
    private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
    /**
     * Keyed by the matrix hashCode, an underscore, then the dimension's string form. For a matrix
     * hashCode of 42 the key is "42_" followed by that string. hasDistilled, getDistilled and
     * distill must all build the key the same way.
     */
    private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();

    /**
     * Database Fields
     */
    @DatabaseField(columnName = "index", unique = true)
    private int _index;

    @DatabaseField(columnName = "width")
    private int _width;

    @DatabaseField(columnName = "height")
    private int _height;

    @DatabaseField(columnName = "cardBlueprint")
    private CardBlueprint _blueprint;

    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;

    @DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, CardTemplateDescriptor.Border> _borders;

    @DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _margins;

    @DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _padding;

    @DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.TemplateImage _image;

    @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.MetadataGroup _metadataGroup;

    /**
     * Created on the first call and then reused by every instance. It depends on the statically
     * injected _persistenceManager being set first.
     */
    public static Dao<CardTemplate, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
        }
        return _dao;
    }

    /**
     * Synchronized on the class so two templates never get the same value. The index column is
     * unique. With 5 stored rows, the first call returns 5 and the next returns 6.
     */
    public static synchronized int getNextIndex() throws SQLException
    {
        if (_count == -1)
        {
            // DATABASE_LOCK is also what getDatabaseLock returns, so the row count is taken under
            // the same lock as other work on this table.
            synchronized (DATABASE_LOCK)
            {
                _count = (int) getDao().countOf();
            }
        }
        // Post-increment returns the current value, then advances the counter for the next caller.
        return _count++;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------------------------------- 

    /**
     * Dagger Constructor
     */
    public CardTemplate()
    {
        // Used for rows loaded from the database and by the injector's get(). Marking the object
        // persisted keeps it from being written back until updateWith changes something.
        _persisted.set(true);
    }

    /**
     * Construct a CardTemplate from the provided descriptor
     * @param desc The descriptor to read the template values from
     */
    public CardTemplate(CardTemplateDescriptor desc)
    {
        super(desc);

        // If the count fails, the error is only logged, _index keeps its default of 0, and
        // construction goes on.
        try
        {
            _index = getNextIndex();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to generate new unique CardTemplate index");
        }

        // The descriptor's numeric fields are boxed and may be null, as the null checks in
        // updateWith show, so they go through safeAssign rather than auto-unboxing.
        _width = PrimitiveUtils.safeAssign(desc.width);
        _height = PrimitiveUtils.safeAssign(desc.height);
        _blueprint = desc.blueprint;
        _backgroundColor = PrimitiveUtils.safeAssign(desc.backgroundColor);
        _borders = desc.borders;
        _margins = desc.margins;
        _padding = desc.padding;
        _image = desc.image;
        _metadataGroup = desc.metadataGroup;
        // A template built from a descriptor already holds its full data, so it counts as loaded.
        _hasLoadedPublication.set(true);
    }

    /**
     * Lifecycle callback
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        try
        {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(CardTemplate.class, getId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
        }
    }

    // ----------------------------------------------------------------------------------------------------------------- 
    // Public Content Element Methods
    // ----------------------------------------------------------------------------------------------------------------- 

    /**
     * @return <code>String</code> The Content Element type.
     */
    @Override
    public String getType()
    {
        return "CardTemplate";
    }

    /**
     * Method used to convert a json stream into an EntityDescriptor object.
     * @param json The json stream to parse
     * @return The parsed CardTemplate descriptor
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
    {
        return _entityParser.parseCardTemplate(json);
    }

    /**
     * Update this object with the provided entity
     *
     * @param key The modification context key
     * @param caller The caller that provided the modification context key
     * @param desc The descriptor
     * @param suppressChangeSignal Whether to skip dispatching the changed signal
     *
     * @return List<PropertyChange<CardTemplate>> The changes generated during the update
     */
    @Override
    public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
    {
        // The type is checked before the write lock is taken, so this throw leaves no lock held.
        if(!(desc instanceof CardTemplateDescriptor))
        {
            throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
        }
        CardTemplateDescriptor ctd = (CardTemplateDescriptor) desc;
        _writeLock.lock();
        List<PropertyChange<CardTemplate>> changeList = new ArrayList<>();

        try
        {
            // The base class is told to suppress its own signal, so the base and template changes
            // go out together in a single dispatch below.
            changeList = super.updateWith(key, caller, desc, true);
            // A null field in the descriptor means keep the current value. A change is recorded
            // only when the new value differs; _width is boxed for the equals call.
            if(ctd.width != null && !ctd.width.equals(_width))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "width", _width, ctd.width, caller));
                _width = ctd.width;
            }
            if(ctd.height != null && !ctd.height.equals(_height))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "height", _height, ctd.height, caller));
                _height = ctd.height;
            }
            if(ctd.blueprint != null &&!ctd.blueprint.equals(_blueprint))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "cardBlueprint", _blueprint, ctd.blueprint, caller));
                _blueprint = ctd.blueprint;
            }
            if(ctd.backgroundColor != null &&!ctd.backgroundColor.equals(_backgroundColor))
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "backgroundColor", _backgroundColor, ctd.backgroundColor, caller));
                _backgroundColor = ctd.backgroundColor;
            }
            // Unlike the scalar fields above, these are replaced and reported whenever present,
            // even if equal. Any descriptor that carries them yields a change and clears the
            // persisted flag.
            if(ctd.borders != null)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "borders", _borders, ctd.borders, caller));
                _borders = ctd.borders;
            }
            if(ctd.margins != null)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "margins", _margins, ctd.margins, caller));
                _margins = ctd.margins;
            }
            if(ctd.padding != null)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "padding", _padding, ctd.padding, caller));
                _padding = ctd.padding;
            }
            if(ctd.image != null)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "image", _image, ctd.image, caller));
                _image = ctd.image;
            }
            if(ctd.metadataGroup != null)
            {
                changeList.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, ctd.metadataGroup, caller));
                _metadataGroup = ctd.metadataGroup;
            }

            //update the persistence flag
            if (!changeList.isEmpty())
            {
                // Clearing the flag marks the template as needing to be saved again.
                _persisted.set(false);
            }
        }
        finally
        {
            // The lock is released before dispatch, so listeners run without holding the write
            // lock.
            _writeLock.unlock();
            if(!changeList.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(changeList);
            }
        }
        return changeList;
    }

    // ----------------------------------------------------------------------------------------------------------------- 
    // Public Methods
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * @return The index of the card template, assigned in the order the templates were created
     */
    public int getIndex()
    {
        return _index;
    }

    /**
     * @return The width of the card template
     */
    public int getWidth()
    {
        return _width;
    }

    /**
     * @return The height of the card template
     */
    public int getHeight()
    {
        return _height;
    }

    /**
     * Provide the provided margin for this CardTemplate
     *
     * @param margin The margin to retrieve
     * @return String denoting the margin
     */
    public String getMargin(Layout margin)
    {
        // Returns null for a side that has no entry in the map.
        return _margins.get(margin);
    }

    /**
     * Provide the provided padding for this CardTemplate
     *
     * @param padding The padding to retrieve
     * @return String denoting the padding
     */
    public String getPadding(Layout padding)
    {
        return _padding.get(padding);
    }

    /**
     * @return The CardBlueprint, which describes the layout of a card
     */
    public CardBlueprint getBlueprint()
    {
        return _blueprint;
    }

    /**
     * @return The background color associated with the card template
     */
    public int getBackgroundColor()
    {
        return _backgroundColor;
    }

    /**
     * Retrieve the border for the provided border
     *
     * @param boarder The boarder to capture
     * @return The border to apply
     */
    public CardTemplateDescriptor.Border getBorder(Layout boarder)
    {
        return _borders.get(boarder);
    }

    /**
     * @return The TemplateImage
     */
    public CardTemplateDescriptor.TemplateImage getImage()
    {
        return _image;
    }

    /**
     * @return The MetadataGroup
     */
    public CardTemplateDescriptor.MetadataGroup getMetadataGroup()
    {
        return _metadataGroup;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Persistence Methods
    // ----------------------------------------------------------------------------------------------------------------- 

    @Override
    protected Dao<CardTemplate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    /**
     * Returns the same static lock that getNextIndex uses, shared by every CardTemplate.
     */
    @Override
    protected Object getDatabaseLock()
    {
        return DATABASE_LOCK;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Utility
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Check if it has already distilled the provided matrix for the provided dimension
     *
     * @param matrix The matrix to check
     * @param dimension The dimension to check
     * @return boolean Has the provided matrix been distilled for the provided dimension
     */
    public boolean hasDistilled(CardMatrix matrix, Dimension dimension)
    {
        // Must build the same key string as distill, or cached results are never found.
        return _distilledCache.containsKey(matrix.hashCode() + "_"+ dimension);
    }

    /**
     * Get the Distilled CardTemplate for the provided matrix and dimension
     *
     * @param matrix The matrix to check
     * @param dimension The dimension to check
     * @return DistilledCardTemplate or null if it has not been distilled for the provided matrix and dimension
     */
    public DistilledCardTemplate getDistilled(CardMatrix matrix, Dimension dimension)
    {
        return _distilledCache.get(matrix.hashCode() + "_"+ dimension);
    }

    /**
     * Distill the CardTemplate into a form used to render
     *
     * @param distilled The {@code DistilledCardTemplate} object to fill and cache
     * @param cellWidth The pixel-width of a card
     * @param cellHeight The pixel-height of a card
     * @param margin The margin between cards in the matrix
     * @param gutter The size between the card matrix and its clip-view
     * @param numColumns The number of columns in the matrix
     * @param displayMetrics The metrics for the device
     * @param matrix The matrix to distill against
     * @param dimension The dimension to distill against
     */
    public void distill(DistilledCardTemplate distilled, int cellWidth, int cellHeight, int margin, int gutter,
                        int numColumns, DisplayMetrics displayMetrics, CardMatrix matrix, Dimension dimension)
    {
        // Shell templates are not distilled. The cache is left untouched, so hasDistilled stays
        // false for them.
        if(isShell())
        {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, getName() + " [" + getId() + "] Attempting to distill shell template!");
        }
        else
        {
            CardTemplateDistiller.distill(distilled, this, cellWidth, cellHeight, margin, gutter, numColumns, displayMetrics);
            // Stores the filled object under the matrix/dimension key, replacing any earlier entry
            // for that pair.
            _distilledCache.put(matrix.hashCode() + "_"+ dimension,distilled);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Enums
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * The possible values for padding and margins
     */
    public static enum Layout
    {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * Potential Card Blueprints
     */
    public static enum CardBlueprint
    {
        IMAGE_ON_TOP,
        IMAGE_ON_LEFT,
        IMAGE_ON_RIGHT,
        FULL_IMAGE,
        METADATA_ONLY;

        /**
         * Parse a Card Template layout value to {@code CardBlueprint} object.
         * @return {@code CardBlueprint} object.
         */
        public static CardBlueprint parse(String layout)
        {
            // Unknown values are logged and return null. A null layout throws NullPointerException
            // at the first equals call.
            CardBlueprint blueprint = null;

            if (layout.equals("no-image"))
            {
                blueprint = CardBlueprint.METADATA_ONLY;
            }
            else if (layout.equals("full-image"))
            {
                blueprint = CardBlueprint.FULL_IMAGE;
            }
            else if (layout.equals("image-top"))
            {
                blueprint = CardBlueprint.IMAGE_ON_TOP;
            }
            else if (layout.equals("image-left"))
            {
                blueprint = CardBlueprint.IMAGE_ON_LEFT;
            }
            else if (layout.equals("image-right"))
            {
                blueprint = CardBlueprint.IMAGE_ON_RIGHT;
            }
            else
            {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layout);
            }

            return blueprint;
        }
    }

    /**
     * Vertical alignment of the metadata group
     */
    public enum GroupAlignment
    {
        TOP,
        CENTER,
        BOTTOM;

        /**
         * Parse a Card Template GroupAlignment value to {@code GroupAlignment} object.
         * @return {@code GroupAlignment} object.
         */
        public static GroupAlignment parse(String align)
        {
            // The source value "middle" maps to CENTER. Unknown values are logged and return null.
            GroupAlignment alignment = null;

            if (align.equals("top"))
            {
                alignment = GroupAlignment.TOP;
            }
            else if (align.equals("middle"))
            {
                alignment = GroupAlignment.CENTER;
            }
            else if (align.equals("bottom"))
            {
                alignment = GroupAlignment.BOTTOM;
            }
            else
            {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + align);
            }

            return alignment;
        }
    }

    /**
     * Horizontal alignment of text
     */
    public enum TextAlignment
    {
        LEFT,
        CENTER,
        RIGHT;

        /**
         * Parse a Card Template TextAlignment value to {@code TextAlignment} object.
         * @return {@code TextAlignment} object.
         */
        public static TextAlignment parse(String align)
        {
            // Unknown values are logged and return null. A null argument throws
            // NullPointerException.
            TextAlignment alignment = null;

            if (align.equals("left"))
            {
                alignment = TextAlignment.LEFT;
            }
            else if (align.equals("center"))
            {
                alignment = TextAlignment.CENTER;
            }
            else if (align.equals("right"))
            {
                alignment = TextAlignment.RIGHT;
            }
            else
            {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + align);
            }

            return alignment;
        }
    }
}
