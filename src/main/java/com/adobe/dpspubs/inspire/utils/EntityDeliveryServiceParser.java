/*
 * Turns JSON responses from an entity delivery service into descriptor objects (publications,
 * collections, element lists, layouts, card templates, articles, banners and dynamic banners)
 * using a streaming Jackson parser. Each public parse method creates a parser over the stream,
 * steps onto the root token and hands off to a private loop, which walks field-name/value pairs
 * and wraps Jackson and I/O failures in EntityDeliveryServiceParserException. Most loops first
 * offer each field to _parseEntityField for the keys common to every entity, then try
 * type-specific keys, and log and skip anything else. Items nested under "_embedded" are either
 * parsed fully (layouts, card templates) or flattened by convertToHashMap into string values and
 * routed through the addFieldAndValueTo... setters by hashMapToDescriptor. Flattened entities come
 * back with isShell = true, while the root entity of every public call ends with isShell = false;
 * the injected JsonFactory must be set before any call.
 */
package com.adobe.dpspubs.inspire.utils;

import android.graphics.Color;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.CardTemplate.CardBlueprint;
import com.adobe.dpspubs.inspire.model.CardTemplate.GroupAlignment;
import com.adobe.dpspubs.inspire.model.CardTemplate.Layout;
import com.adobe.dpspubs.inspire.model.CardTemplate.TextAlignment;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.BannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor.MetadataGroup;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor.TemplateImage;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor.TextField;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ContentDescriptor;
import com.adobe.dpspubs.inspire.model.vo.DownSamplesLinkDescriptor;
import com.adobe.dpspubs.inspire.model.vo.DynamicBannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ElementsDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.IslandDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LayoutDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds no per-request state: every public call builds its own JsonParser, so the injected factory
 * is the only field that calls share.
 */
@Singleton
public class EntityDeliveryServiceParser
{
    /**
     * Filled by field injection after the empty constructor runs; until then it is null, and
     * createParser would throw NullPointerException, which none of the catch blocks handle.
     */
    @Inject
    JsonFactory _jsonFactory;


    /**
     * Gives the injector a constructor to call; the class needs nothing else to start.
     */
    @Inject
    public EntityDeliveryServiceParser()
    {
    }

    /**
     * Expects a stream whose root value is a JSON object; returns a fully parsed
     * PublicationDescriptor, or throws EntityDeliveryServiceParserException for malformed JSON,
     * I/O failure or an entityType other than "publication".
     */
    public PublicationDescriptor parsePublication(InputStream response) throws EntityDeliveryServiceParserException
    {
        PublicationDescriptor publication;
        JsonParser jp = null;

        try {
            jp = _jsonFactory.createParser(response);
            // Moves onto the root START_OBJECT, so the first nextToken inside _parsePublication
            // lands on the first FIELD_NAME.
            jp.nextToken();// starting token

            publication = _parsePublication(jp);
        }
        catch (JsonParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            // jp stays null when createParser itself threw, and there is then nothing to close.
            if (null != jp) {
                // A failure while closing is swallowed so that it neither replaces the parsed
                // result nor masks an exception already on its way out of the try block.
                try {
                    jp.close();
                }
                catch (IOException e) {
                    // TODO: log error
                }
            }
        }

        return publication;
    }

    /**
     * Entered with the current token on the object's START_OBJECT and left on its matching
     * END_OBJECT. Every branch must consume its whole value (helpers read up to the end of their
     * value, skipChildren covers the rest), or the END_OBJECT test would stop on a nested object's
     * end.
     */
    private PublicationDescriptor _parsePublication(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        PublicationDescriptor p = new PublicationDescriptor();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            // On a FIELD_NAME token getCurrentName returns the key; after the nextToken below
            // Jackson still reports that key for the value token.
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            // Common entity keys are handled first; an "entityType" value other than "publication"
            // throws here and ends the parse.
            if (!_parseEntityField(fieldname, jp, p, "publication")) {
                if ("title".equals(fieldname)) {
                    p.title = jp.getText();
                }
                else if ("productIds".equals(fieldname)) {
                    // productIds is a JSON array; _parseStringArray reads it up to its END_ARRAY.
                    p.productIds = _parseStringArray(jp);
                }
                else if ("socialSharingEnabled".equals(fieldname)) {
                    // getBooleanValue needs a real JSON boolean; a quoted "true" raises a
                    // JsonParseException, which the public method turns into
                    // EntityDeliveryServiceParserException.
                    p.socialSharingEnabled = jp.getBooleanValue();
                }
                else if ("searchSettings".equals(fieldname)) {
                    // searchSettings is a nested object whose three flags are copied onto the
                    // publication itself.
                    _parseSearchSettings(jp, p);
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                    // On an object or array value skipChildren jumps to the matching end token; on
                    // a scalar it does nothing. Either way the loop stays lined up on the next
                    // key.
                    jp.skipChildren();
                }
            }
        }

        // Marks the result as fully parsed, unlike the shells built from embedded items.
        p.isShell = false;

        warnForEmptyFieldsOnDebug(p);

        return p;
    }

    /**
     * Same wrapper as parsePublication, but the root must be a collection ("view" or "search"
     * entityType).
     */
    public CollectionDescriptor parseCollection(InputStream response) throws EntityDeliveryServiceParserException
    {
        CollectionDescriptor collection;
        JsonParser jp = null;

        try {
            jp = _jsonFactory.createParser(response);
            jp.nextToken();// starting token

            collection = _parseCollection(jp);
        }
        catch (JsonParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            if (null != jp) {
                try {
                    jp.close();
                }
                catch (IOException e) {
                    // TODO: log error
                }
            }
        }

        return collection;
    }

    /**
     * Array-valued keys are handled before the generic setters, because those receive
     * jp.getText(), which for an array is only the opening bracket.
     */
    private CollectionDescriptor _parseCollection(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        CollectionDescriptor c = new CollectionDescriptor();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("keywords".equals(fieldname)) {
                c.keywords = _parseStringArray(jp);
            }
            else if ("productIds".equals(fieldname)) {
                c.productIds = _parseStringArray(jp);
            }
            else if ("totalNumberOfItems".equals(fieldname)) {
                // The ElementsDescriptor is created here only if "_embedded" has not already put
                // one in place. When "_embedded" comes first, the count lands on the object built
                // there. When the count comes first, parseElements reuses this object for the
                // array. Either order gives one ElementsDescriptor that holds both the count and
                // the list.
                if (null == c.elements) {
                    c.elements = new ElementsDescriptor();
                }
                c.elements.totalNumberOfItems = jp.getIntValue();
            }
            else if (!_parseEntityField(fieldname, jp, c, "view") &&
                    !addFieldAndValueToCollectionDescriptor(fieldname, jp.getText(), c)) {
                // When neither helper claims the key, the value is skipped so that object or array
                // values do not shift the loop.
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                jp.skipChildren();
            }
        }

        c.isShell = false;

        warnForEmptyFieldsOnDebug(c);

        return c;
    }

    /**
     * Shared by the streaming collection parser (value is jp.getText()) and by hashMapToDescriptor
     * (value is from the flattened map). Most values arrive as Strings, so booleans and numbers
     * are converted from text. Returns true when some branch, including the common entity keys,
     * took the field.
     */
    private boolean addFieldAndValueToCollectionDescriptor(String fieldname, Object value, CollectionDescriptor c) throws EntityDeliveryServiceParserException
    {
        boolean added = true;

        // Common keys are tried first, with the expected type fixed to exactly "view". A
        // mismatched entityType therefore throws here; the "search" leniency exists only in
        // _parseEntityField.
        if (!addFieldAndValueToEntityDescriptor(fieldname, value, "view", c)) {
            if ("title".equals(fieldname)) {
                c.title = (String)value;
            }
            else if ("shortTitle".equals(fieldname)) {
                c.shortTitle = (String)value;
            }
            else if ("category".equals(fieldname)) {
                c.category = (String)value;
            }
            else if ("abstract".equals(fieldname)) {
                c.longAbstract = (String)value;
            }
            else if ("shortAbstract".equals(fieldname)) {
                c.shortAbstract = (String)value;
            }
            else if ("department".equals(fieldname)) {
                c.department = (String)value;
            }
            else if ("author".equals(fieldname)) {
                c.author = (String)value;
            }
            else if ("authorUrl".equals(fieldname)) {
                c.authorUrl = (String)value;
            }
            else if ("isAd".equals(fieldname)) {
                // Boolean.valueOf is true only for "true" in any letter case. For example, "TRUE"
                // gives true, while "yes", "1" or the text "null" give false.
                c.isAd = Boolean.valueOf((String)value);
            }
            else if ("adType".equals(fieldname)) {
                c.adType = (String)value;
            }
            else if ("adCategory".equals(fieldname)) {
                c.adCategory = (String)value;
            }
            else if ("advertiser".equals(fieldname)) {
                c.advertiser = (String)value;
            }
            else if ("importance".equals(fieldname)) {
                c.importance = (String)value;
            }
            else if ("socialShareUrl".equals(fieldname)) {
                c.socialShareUrl = (String)value;
            }
            else if ("isIssue".equals(fieldname)) {
                c.isIssue = Boolean.valueOf((String)value);
            }
            else if ("openTo".equals(fieldname)) {
                c.openTo = (String)value;
            }
            else if ("maxSize".equals(fieldname)) {
                // Integer.valueOf throws NumberFormatException for non-numeric text such as
                // "10px". That exception is not an IOException, so it leaves the public methods
                // unwrapped.
                c.maxSize = Integer.valueOf((String)value);
            }
            else if ("lateralNavigation".equals(fieldname)) {
                // The JSON key lateralNavigation is stored in horizontalNavigation.
                c.horizontalNavigation = Boolean.valueOf((String)value);
            }
            else if ("readingPosition".equals(fieldname)) {
                c.readingPosition = (String)value;
            }
            else if ("sortValue".equals(fieldname)) {
                c.sortValue = (String)value;
            }
            else if ("allowDownload".equals(fieldname)) {
                c.allowDownload = Boolean.valueOf((String)value);
            }
            else if ("productIds".equals(fieldname)) {
                // Unlike the other branches, this one casts to a List, so the value must already
                // be a List rather than text.
                c.productIds = (List<String>)value;
            }
            else if ("availabilityDate".equals(fieldname)) {
                // _parseDate returns null for text it cannot parse, so availabilityDate is left
                // null rather than the parse failing.
                c.availabilityDate = _parseDate((String)value);
            }
            else {
                added = false;
            }
        }

        return added;
    }

    /**
     * Banner counterpart of the collection setter. It has no issue, download, reading or
     * availability keys, but it adds tapAction, and it requires entityType to be exactly "banner".
     */
    private boolean addFieldAndValueToBannerDescriptor(String fieldname, Object value, BannerDescriptor bd) throws EntityDeliveryServiceParserException
    {
        boolean added = true;

        if (!addFieldAndValueToEntityDescriptor(fieldname, value, "banner", bd)) {
            if ("title".equals(fieldname)) {
                bd.title = (String)value;
            }
            else if ("shortTitle".equals(fieldname)) {
                bd.shortTitle = (String)value;
            }
            else if ("category".equals(fieldname)) {
                bd.category = (String)value;
            }
            else if ("abstract".equals(fieldname)) {
                bd.longAbstract = (String)value;
            }
            else if ("shortAbstract".equals(fieldname)) {
                bd.shortAbstract = (String)value;
            }
            else if ("department".equals(fieldname)) {
                bd.department = (String)value;
            }
            else if ("author".equals(fieldname)) {
                bd.author = (String)value;
            }
            else if ("authorUrl".equals(fieldname)) {
                bd.authorUrl = (String)value;
            }
            else if ("isAd".equals(fieldname)) {
                bd.isAd = Boolean.valueOf((String)value);
            }
            else if ("adType".equals(fieldname)) {
                bd.adType = (String)value;
            }
            else if ("adCategory".equals(fieldname)) {
                bd.adCategory = (String)value;
            }
            else if ("advertiser".equals(fieldname)) {
                bd.advertiser = (String)value;
            }
            else if ("importance".equals(fieldname)) {
                bd.importance = (String)value;
            }
            else if ("socialShareUrl".equals(fieldname)) {
                bd.socialShareUrl = (String)value;
            }
            else if ("tapAction".equals(fieldname)) {
                bd.tapAction = (String)value;
            }
            else if ("sortValue".equals(fieldname)) {
                bd.sortValue = (String)value;
            }
            else {
                added = false;
            }
        }

        return added;
    }

    /**
     * Parses a standalone element listing, whose root object has version, _links, _embedded and
     * totalNumberOfItems rather than the common entity keys.
     */
    public ElementsDescriptor parseElements(InputStream response) throws EntityDeliveryServiceParserException
    {
        ElementsDescriptor elements;
        JsonParser jp = null;

        try {
            jp = _jsonFactory.createParser(response);
            jp.nextToken();// starting token

            elements = _parseElements(jp);
        }
        catch (JsonParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            if (null != jp) {
                try {
                    jp.close();
                }
                catch (IOException e) {
                    // TODO: log error
                }
            }
        }

        return elements;
    }

    /**
     * Reads version and _links directly instead of through _parseEntityField, so selfHref is not
     * derived here and entityType is not checked.
     */
    private ElementsDescriptor _parseElements(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        ElementsDescriptor e = new ElementsDescriptor();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("version".equals(fieldname)) {
                e.version = jp.getText();
            }
            else if ("_links".equals(fieldname)) {
                // Only the link map is stored; unlike _parseEntityField, no selfHref is computed
                // from it.
                e.links = _parseLinks(jp);
            }
            else if ("_embedded".equals(fieldname)) {
                // Passes this ElementsDescriptor as the owner. An "elements" array inside is then
                // written into this same object by parseElements rather than into a new one.
                _parseEmbeddedItems(jp, e);
            }
            else if ("totalNumberOfItems".equals(fieldname)) {
                // getIntValue needs a numeric token; a quoted number raises a parse error.
                e.totalNumberOfItems = jp.getIntValue();
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                jp.skipChildren();
            }
        }

        // isShell is cleared even when this method runs for a nested "elements" object, so that
        // nested listing also ends up marked fully parsed.
        e.isShell = false;

        warnForEmptyFieldsOnDebug(e);

        return e;
    }

    /**
     * Wrapper for a layout document; its root entityType must be exactly "layout".
     */
    public LayoutDescriptor parseLayout(InputStream response) throws EntityDeliveryServiceParserException
    {
        LayoutDescriptor layout;
        JsonParser jp = null;

        try {
            jp = _jsonFactory.createParser(response);
            jp.nextToken();// starting token

            layout = _parseLayout(jp);
        }
        catch (JsonParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            if (null != jp) {
                try {
                    jp.close();
                }
                catch (IOException e) {
                    // TODO: log error
                }
            }
        }

        return layout;
    }

    /**
     * Also called from _parseEmbeddedItems for a collection's embedded layout, in which case it
     * starts on that nested object's START_OBJECT.
     */
    private LayoutDescriptor _parseLayout(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        LayoutDescriptor l = new LayoutDescriptor();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if (!_parseEntityField(fieldname, jp, l, "layout")) {
                if ("lateralMargin".equals(fieldname)) {
                    // Margins and gutter are kept as raw text, so any unit suffix is left for
                    // later code to interpret.
                    l.lateralMargin = jp.getText();
                }
                else if ("layoutType".equals(fieldname)) {
                    l.layoutType = jp.getText();
                }
                else if ("cellsPerLine".equals(fieldname)) {
                    // cellsPerLine and cellAspectRatio must be JSON numbers; getIntValue and
                    // getFloatValue reject string tokens with a parse error.
                    l.cellsPerLine = jp.getIntValue();
                }
                else if ("cellAspectRatio".equals(fieldname)) {
                    l.cellAspectRatio = jp.getFloatValue();
                }
                else if ("gutter".equals(fieldname)) {
                    l.gutter = jp.getText();
                }
                else if ("islands".equals(fieldname)) {
                    // islands is an array of placement objects turned into IslandDescriptors in
                    // array order.
                    l.islands = _parseIslands(jp);
                }
                else if ("topMargin".equals(fieldname)) {
                    l.topMargin = jp.getText();
                }
                else if ("backgroundColor".equals(fieldname)) {
                    // The color text goes to ColorUtils with 1.0 as the second argument.
                    l.backgroundColor = ColorUtils.parseColor(jp.getText(), 1.0);
                }
                else if ("useBackgroundImage".equals(fieldname)) {
                    l.useBackgroundImage = jp.getBooleanValue();
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                    jp.skipChildren();
                }
            }
        }

        l.isShell = false;

        warnForEmptyFieldsOnDebug(l);

        return l;
    }

    /**
     * Wrapper for a single card template; its root entityType must be exactly "cardTemplate".
     */
    public CardTemplateDescriptor parseCardTemplate(InputStream response) throws EntityDeliveryServiceParserException
    {
        CardTemplateDescriptor cardTemplate;
        JsonParser jp = null;

        try {
            jp = _jsonFactory.createParser(response);
            jp.nextToken();// starting token

            cardTemplate = _parseCardTemplate(jp);
        }
        catch (JsonParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            if (null != jp) {
                try {
                    jp.close();
                }
                catch (IOException e) {
                    // TODO: log error
                }
            }
        }

        return cardTemplate;
    }

    /**
     * Wrapper for an article; its root entityType must be exactly "article".
     */
    public ArticleDescriptor parseArticle(InputStream response) throws EntityDeliveryServiceParserException
    {
        ArticleDescriptor article;
        JsonParser jp = null;

        try {
            jp = _jsonFactory.createParser(response);
            jp.nextToken();// starting token

            article = _parseArticle(jp);
        }
        catch (JsonParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            if (null != jp) {
                try {
                    jp.close();
                }
                catch (IOException e) {
                    // TODO: log error
                }
            }
        }

        return article;
    }

    /**
     * String values go through the article setter chain (entity keys, then dynamic-content keys,
     * then article keys). Keywords are read as an array before that chain is reached.
     */
    private ArticleDescriptor _parseArticle(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        ArticleDescriptor a = new ArticleDescriptor();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("keywords".equals(fieldname)) {
                // keywords must be handled here because the string setters would only see the
                // array's opening bracket.
                a.keywords = _parseStringArray(jp);
            }
            else if ("productIds".equals(fieldname)) {
                // TODO: ArrayList is not currently handled in addFieldAndValueToArticleDescriptor
                jp.skipChildren();
            }
            else if (!_parseEntityField(fieldname, jp, a, "article") &&
                    !addFieldAndValueToArticleDescriptor(fieldname, jp.getText(), a)) {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                jp.skipChildren();
            }
        }

        a.isShell = false;

        return a;
    }


    /**
     * Wrapper for a banner; its root entityType must be exactly "banner".
     */
    public BannerDescriptor parseBanner(InputStream response) throws EntityDeliveryServiceParserException
    {
        BannerDescriptor banner;
        JsonParser jp = null;

        try {
            jp = _jsonFactory.createParser(response);
            jp.nextToken();// starting token

            banner = _parseBanner(jp);
        }
        catch (JsonParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            if (null != jp) {
                try {
                    jp.close();
                }
                catch (IOException e) {
                    // TODO: log error
                }
            }
        }

        return banner;
    }

    /**
     * Same pattern as _parseArticle, with banner-specific setters and no productIds branch.
     */
    private BannerDescriptor _parseBanner(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        BannerDescriptor b = new BannerDescriptor();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("keywords".equals(fieldname)) {
                b.keywords = _parseStringArray(jp);
            }
            else if (!_parseEntityField(fieldname, jp, b, "banner") &&
                    !addFieldAndValueToBannerDescriptor(fieldname, jp.getText(), b)) {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                jp.skipChildren();
            }
        }

        b.isShell = false;

        return b;
    }

    /**
     * Wrapper for a dynamic banner; its root entityType must be exactly "dynamicBanner".
     */
    public DynamicBannerDescriptor parseDynamicBanner(InputStream response) throws EntityDeliveryServiceParserException
    {
        DynamicBannerDescriptor banner;
        JsonParser jp = null;

        try {
            jp = _jsonFactory.createParser(response);
            jp.nextToken();// starting token

            banner = _parseDynamicBanner(jp);
        }
        catch (JsonParseException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        finally {
            if (null != jp) {
                try {
                    jp.close();
                }
                catch (IOException e) {
                    // TODO: log error
                }
            }
        }

        return banner;
    }

    /**
     * Uses only the shared dynamic-content setters. Apart from keywords, a dynamic banner accepts
     * the same string keys as the common set of an article.
     */
    private DynamicBannerDescriptor _parseDynamicBanner(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        DynamicBannerDescriptor b = new DynamicBannerDescriptor();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("keywords".equals(fieldname)) {
                b.keywords = _parseStringArray(jp);
            }
            else if (!_parseEntityField(fieldname, jp, b, "dynamicBanner") &&
                    !addFieldAndValueToDynamicBannerDescriptor(fieldname, jp.getText(), b)) {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                jp.skipChildren();
            }
        }

        b.isShell = false;

        return b;
    }


    /**
     * Used both for a standalone card template and for each entry of an embedded "cardTemplates"
     * array. In both cases it reads one object to its END_OBJECT and returns a non-shell
     * descriptor.
     */
    private CardTemplateDescriptor _parseCardTemplate(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        CardTemplateDescriptor ctd = new CardTemplateDescriptor();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if (!_parseEntityField(fieldName, jp, ctd, "cardTemplate")) {
                if ("cardWidth".equals(fieldName)) {
                    // cardWidth and cardHeight come in as text so that the keyword "max-width" can
                    // sit beside plain numbers.
                    ctd.width = parseCardDimension(jp.getText());
                }
                else if ("cardHeight".equals(fieldName)) {
                    ctd.height = parseCardDimension(jp.getText());
                }
                else if ("template".equals(fieldName)) {
                    // The "template" object holds the drawing rules; parseTemplate fills them into
                    // ctd in place.
                    parseTemplate(jp, ctd);
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate field '%s'!", fieldName);
                    jp.skipChildren();
                }
            }
        }

        ctd.isShell = false;

        return ctd;
    }

    /**
     * Maps "max-width" to -1 and any other text through Integer.parseInt: "320" gives 320. Text
     * such as "320px" throws NumberFormatException, which is not wrapped by the public methods.
     */
    private int parseCardDimension(String value)
    {
        return (value.equals("max-width")) ? -1 : Integer.parseInt(value);
    }

    /**
     * Starts on the "template" value's START_OBJECT and reads to its END_OBJECT. Keys mirror CSS
     * property names and are copied onto the card template descriptor.
     */
    private void parseTemplate(JsonParser jp, CardTemplateDescriptor ctd) throws IOException, EntityDeliveryServiceParserException
    {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("layout".equals(fieldName)) {
                // CardBlueprint.parse turns the layout keyword into the blueprint value.
                ctd.blueprint = CardBlueprint.parse(jp.getText());
            }
            else if ("image".equals(fieldName)) {
                // A fresh TemplateImage replaces any earlier one, so only the last "image" object
                // in a template survives.
                ctd.image = new  TemplateImage();
                parseTemplateImage(jp, ctd.image);
            }
            else if ("metadata".equals(fieldName)) {
                // Unlike the image, the metadata group is not recreated but filled in place, so
                // ctd.metadataGroup must already be non-null.
                parseTemplateMetadata(jp, ctd.metadataGroup);
            }
            // CSS properties
            // background-color, background-opacity
            // border-left-color, border-left-width
            // border-right-color, border-right-width
            // border-top-color, border-top-width
            // border-bottom-color, border-bottom-width
            // margin-left, margin-right, margin-top, margin-bottom
            // padding-left, padding-right, padding-top, padding-bottom
            else if ("background-color".equals(fieldName)) {
                // background-color and background-opacity both update the same backgroundColor
                // value, each call getting the current value as input.
                ctd.backgroundColor = ColorUtils.setColor(ctd.backgroundColor, jp.getText());
            }
            else if ("background-opacity".equals(fieldName)) {
                ctd.backgroundColor = ColorUtils.setAlpha(ctd.backgroundColor, jp.getDoubleValue());
            }
            else if ("border-left-color".equals(fieldName)) {
                // The border entry is fetched and changed, not put, so borders must already hold
                // an entry for this side or this throws NullPointerException. Color.parseColor
                // accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for other text.
                ctd.borders.get(Layout.LEFT).color = Color.parseColor(jp.getText());
            }
            else if ("border-left-width".equals(fieldName)) {
                ctd.borders.get(Layout.LEFT).stroke = jp.getText();
            }
            else if ("border-right-color".equals(fieldName)) {
                ctd.borders.get(Layout.RIGHT).color = Color.parseColor(jp.getText());
            }
            else if ("border-right-width".equals(fieldName)) {
                ctd.borders.get(Layout.RIGHT).stroke = jp.getText();
            }
            else if ("border-top-color".equals(fieldName)) {
                ctd.borders.get(Layout.TOP).color = Color.parseColor(jp.getText());
            }
            else if ("border-top-width".equals(fieldName)) {
                ctd.borders.get(Layout.TOP).stroke = jp.getText();
            }
            else if ("border-bottom-color".equals(fieldName)) {
                ctd.borders.get(Layout.BOTTOM).color = Color.parseColor(jp.getText());
            }
            else if ("border-bottom-width".equals(fieldName)) {
                ctd.borders.get(Layout.BOTTOM).stroke = jp.getText();
            }
            else if ("margin-left".equals(fieldName)) {
                // Margins and padding are stored per side as raw text, so a later key for the same
                // side overwrites an earlier one.
                ctd.margins.put(Layout.LEFT, jp.getText());
            }
            else if ("margin-right".equals(fieldName)) {
                ctd.margins.put(Layout.RIGHT, jp.getText());
            }
            else if ("margin-top".equals(fieldName)) {
                ctd.margins.put(Layout.TOP, jp.getText());
            }
            else if ("margin-bottom".equals(fieldName)) {
                ctd.margins.put(Layout.BOTTOM, jp.getText());
            }
            else if ("padding-left".equals(fieldName)) {
                ctd.padding.put(Layout.LEFT, jp.getText());
            }
            else if ("padding-right".equals(fieldName)) {
                ctd.padding.put(Layout.RIGHT, jp.getText());
            }
            else if ("padding-top".equals(fieldName)) {
                ctd.padding.put(Layout.TOP, jp.getText());
            }
            else if ("padding-bottom".equals(fieldName)) {
                ctd.padding.put(Layout.BOTTOM, jp.getText());
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template field '%s'!", fieldName);
                jp.skipChildren();
            }
        }
    }

    /**
     * Reads the "image" object of a template, from its START_OBJECT to its END_OBJECT, into the
     * given TemplateImage.
     */
    private void parseTemplateImage(JsonParser jp, TemplateImage image) throws IOException, EntityDeliveryServiceParserException
    {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("href".equals(fieldName)) {
                image.source = jp.getText();
            }
            else if ("aspect-ratio".equals(fieldName)) {
                // aspect-ratio must be a JSON number; getDoubleValue rejects a quoted value.
                image.aspectRatio = jp.getDoubleValue();
            }
            // CSS properties
            // background-color, background-opacity
            // margin-left, margin-right, margin-top, margin-bottom
            // tint-color, tint-opacity
            else if ("background-color".equals(fieldName)) {
                image.backgroundColor = ColorUtils.setColor(image.backgroundColor, jp.getText());
            }
            else if ("background-opacity".equals(fieldName)) {
                image.backgroundColor = ColorUtils.setAlpha(image.backgroundColor, jp.getDoubleValue());
            }
            else if ("margin-left".equals(fieldName)) {
                image.margins.put(Layout.LEFT, jp.getText());
            }
            else if ("margin-right".equals(fieldName)) {
                image.margins.put(Layout.RIGHT, jp.getText());
            }
            else if ("margin-top".equals(fieldName)) {
                image.margins.put(Layout.TOP, jp.getText());
            }
            else if ("margin-bottom".equals(fieldName)) {
                image.margins.put(Layout.BOTTOM, jp.getText());
            }
            else if ("tint-color".equals(fieldName)) {
                // tint-color and tint-opacity both update overlayColor, just as the background
                // keys update backgroundColor.
                image.overlayColor = ColorUtils.setColor(image.overlayColor, jp.getText());
            }
            else if ("tint-opacity".equals(fieldName)) {
                image.overlayColor = ColorUtils.setAlpha(image.overlayColor, jp.getDoubleValue());
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/image field '%s'!", fieldName);
                jp.skipChildren();
            }
        }
    }

    /**
     * Reads the "metadata" object into the existing MetadataGroup; its "content" array holds the
     * text fields.
     */
    private void parseTemplateMetadata(JsonParser jp, MetadataGroup metadata) throws IOException, EntityDeliveryServiceParserException
    {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("content".equals(fieldName)) {
                parseTemplateMetadataContent(jp, metadata);
            }
            // CSS properties
            // background-color, background-opacity
            // vertical-align
            // margin-left, margin-right, margin-top, margin-bottom
            // padding-left, padding-right, padding-top, padding-bottom
            else if ("background-color".equals(fieldName)) {
                metadata.backgroundColor = ColorUtils.setColor(metadata.backgroundColor, jp.getText());
            }
            else if ("background-opacity".equals(fieldName)) {
                metadata.backgroundColor = ColorUtils.setAlpha(metadata.backgroundColor, jp.getDoubleValue());
            }
            else if ("vertical-align".equals(fieldName)) {
                // GroupAlignment.parse turns the vertical-align keyword into the group's
                // alignment.
                metadata.align = GroupAlignment.parse(jp.getText());
            }
            else if ("margin-left".equals(fieldName)) {
                metadata.margins.put(Layout.LEFT, jp.getText());
            }
            else if ("margin-right".equals(fieldName)) {
                metadata.margins.put(Layout.RIGHT, jp.getText());
            }
            else if ("margin-top".equals(fieldName)) {
                metadata.margins.put(Layout.TOP, jp.getText());
            }
            else if ("margin-bottom".equals(fieldName)) {
                metadata.margins.put(Layout.BOTTOM, jp.getText());
            }
            else if ("padding-left".equals(fieldName)) {
                metadata.padding.put(Layout.LEFT, jp.getText());
            }
            else if ("padding-right".equals(fieldName)) {
                metadata.padding.put(Layout.RIGHT, jp.getText());
            }
            else if ("padding-top".equals(fieldName)) {
                metadata.padding.put(Layout.TOP, jp.getText());
            }
            else if ("padding-bottom".equals(fieldName)) {
                metadata.padding.put(Layout.BOTTOM, jp.getText());
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/metadata field '%s'!", fieldName);
                jp.skipChildren();
            }
        }
    }

    /**
     * Starts on the "content" array's START_ARRAY and treats each element as a text-field object.
     * For example, with four objects, the first three fill field1, field2 and field3, and the
     * fourth is skipped whole.
     */
    private void parseTemplateMetadataContent(JsonParser jp, MetadataGroup metadata) throws IOException, EntityDeliveryServiceParserException
    {
        int fieldNum = 1;

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            // The TextField is created before the slot is chosen, so it is simply dropped for
            // entries past the third.
            TextField field = new TextField();
            switch (fieldNum) {
            case 1: metadata.field1 = field; break;
            case 2: metadata.field2 = field; break;
            case 3: metadata.field3 = field; break;
            // continue bypasses fieldNum++, but fieldNum is already 4 or more, so every later
            // entry also takes this branch.
            default: jp.skipChildren(); continue;  // Skip any metadata fields after the third
            }

            // Reads one text-field object to its END_OBJECT; as in the other loops, every branch
            // must consume its full value.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // Current token is now the field's VALUE
                if ("text".equals(fieldName)) {
                    field.text = jp.getText();
                }
                else if ("font-color".equals(fieldName)) {
                    // font-color goes straight to Color.parseColor with no opacity pairing, so an
                    // alpha can only come from an "#AARRGGBB" string.
                    field.fontColor = Color.parseColor(jp.getText());
                }
                else if ("font-size".equals(fieldName)) {
                    field.fontSize = jp.getText();
                }
                else if ("horizontal-align".equals(fieldName)) {
                    field.align = TextAlignment.parse(jp.getText());
                }
                else if ("font-leading".equals(fieldName)) {
                    field.leading = jp.getText();
                }
                else if ("letter-spacing".equals(fieldName)) {
                    field.letterSpacing = jp.getText();
                }
                // CSS properties
                // background-color, background-opacity
                // margin-left, margin-right, margin-top, margin-bottom
                // padding-left, padding-right, padding-top, padding-bottom
                else if ("background-color".equals(fieldName)) {
                    field.backgroundColor = ColorUtils.setColor(field.backgroundColor, jp.getText());
                }
                else if ("background-opacity".equals(fieldName)) {
                    field.backgroundColor = ColorUtils.setAlpha(field.backgroundColor, jp.getDoubleValue());
                }
                else if ("margin-left".equals(fieldName)) {
                    field.margins.put(Layout.LEFT, jp.getText());
                }
                else if ("margin-right".equals(fieldName)) {
                    field.margins.put(Layout.RIGHT, jp.getText());
                }
                else if ("margin-top".equals(fieldName)) {
                    field.margins.put(Layout.TOP, jp.getText());
                }
                else if ("margin-bottom".equals(fieldName)) {
                    field.margins.put(Layout.BOTTOM, jp.getText());
                }
                else if ("padding-left".equals(fieldName)) {
                    field.padding.put(Layout.LEFT, jp.getText());
                }
                else if ("padding-right".equals(fieldName)) {
                    field.padding.put(Layout.RIGHT, jp.getText());
                }
                else if ("padding-top".equals(fieldName)) {
                    field.padding.put(Layout.TOP, jp.getText());
                }
                else if ("padding-bottom".equals(fieldName)) {
                    field.padding.put(Layout.BOTTOM, jp.getText());
                }
                else if ("font-face".equals(fieldName)) {
                    field.fontFace = jp.getText();
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized CardTemplate/template/metadata/content field '%s'!", fieldName);
                    jp.skipChildren();
                }
            }

            fieldNum++;
        }
    }

    /**
     * Shared by the article and dynamic-banner setters; type is the entityType the caller expects.
     * Common entity keys are tried first, then the dynamic-content keys. Returns false only when
     * no branch matched.
     */
    private static boolean addFieldAndValueToDynamicContentDescriptor(String fieldname, Object value, String type, DynamicContentDescriptor ad) throws EntityDeliveryServiceParserException
    {
        boolean added = true;

        if (!addFieldAndValueToEntityDescriptor(fieldname, value, type, ad)) {
            if ("title".equals(fieldname)) {
                ad.title = (String)value;
            }
            else if ("shortTitle".equals(fieldname)) {
                ad.shortTitle = (String)value;
            }
            else if ("category".equals(fieldname)) {
                ad.category = (String)value;
            }
            else if ("abstract".equals(fieldname)) {
                ad.longAbstract = (String)value;
            }
            else if ("shortAbstract".equals(fieldname)) {
                ad.shortAbstract = (String)value;
            }
            else if ("department".equals(fieldname)) {
                ad.department = (String)value;
            }
            else if ("author".equals(fieldname)) {
                ad.author = (String)value;
            }
            else if ("authorUrl".equals(fieldname)) {
                ad.authorUrl = (String)value;
            }
            else if ("isAd".equals(fieldname)) {
                ad.isAd = Boolean.valueOf((String)value);
            }
            else if ("adType".equals(fieldname)) {
                ad.adType = (String)value;
            }
            else if ("adCategory".equals(fieldname)) {
                ad.adCategory = (String)value;
            }
            else if ("advertiser".equals(fieldname)) {
                ad.advertiser = (String)value;
            }
            else if ("importance".equals(fieldname)) {
                ad.importance = (String)value;
            }
            else if ("socialShareUrl".equals(fieldname)) {
                ad.socialShareUrl = (String)value;
            }
            else if ("sortValue".equals(fieldname)) {
                ad.sortValue = (String)value;
            }
            else if ("availabilityDate".equals(fieldname)) {
                ad.availabilityDate = _parseDate((String)value);
            }
            else if ("isTrustedContent".equals(fieldname)) {
                // Like the other flags, isTrustedContent comes from text, so only "true" in any
                // letter case sets it.
                ad.isTrustedContent = Boolean.valueOf((String)value);
            }
            else {
                added = false;
            }
        }

        return added;
    }

    /**
     * Falls through to the article-only keys only when neither the entity keys nor the
     * dynamic-content keys took the field.
     */
    private static boolean addFieldAndValueToArticleDescriptor(String fieldname, Object value, ArticleDescriptor ad) throws EntityDeliveryServiceParserException
    {
        boolean added = true;

        // From DynamicContent model
        if (!addFieldAndValueToDynamicContentDescriptor(fieldname, value, "article", ad)) {
            if ("accessState".equals(fieldname)) {
                ad.accessState = (String)value;
            }
            else if ("includeInHome".equals(fieldname)) {
                ad.includeInHome = Boolean.valueOf((String)value);
            }
            else if ("hideFromBrowsePage".equals(fieldname)) {
                ad.hideFromBrowsePage = Boolean.valueOf((String)value);
            }
            else if ("isMigrated".equals(fieldname)) {
                ad.isMigrated = Boolean.valueOf((String)value);
            }
            else if ("articleText".equals(fieldname)) {
                ad.articleText = (String)value;
            }
            else if ("fitToScreen".equals(fieldname)) {
                // The JSON key fitToScreen is stored in isFitToScreen.
                ad.isFitToScreen = Boolean.valueOf((String)value);
            }
            else {
                added = false;
            }
        }

        return added;
    }

    /**
     * A dynamic banner has no keys of its own beyond the shared dynamic-content set, and it
     * expects the type "dynamicBanner".
     */
    private static boolean addFieldAndValueToDynamicBannerDescriptor(String fieldname, Object value, DynamicBannerDescriptor ad) throws EntityDeliveryServiceParserException
    {
        return addFieldAndValueToDynamicContentDescriptor(fieldname, value, "dynamicBanner", ad);
    }

    /**
     * Starts on the "islands" array's START_ARRAY. Each object becomes one IslandDescriptor, and
     * an object with no recognised keys still adds an island with default values. An empty array
     * gives an empty list.
     */
    private static ArrayList<IslandDescriptor> _parseIslands(JsonParser jp) throws IOException
    {
        ArrayList<IslandDescriptor> islandList = new ArrayList<IslandDescriptor>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            IslandDescriptor island = new IslandDescriptor();

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                jp.nextToken(); // Current token is now the field's VALUE

                if ("top".equals(fieldname)) {
                    // top and left must be JSON numbers; getIntValue rejects quoted values.
                    island.top = jp.getIntValue();
                }
                else if ("left".equals(fieldname)) {
                    island.left = jp.getIntValue();
                }
                else if ("cardType".equals(fieldname)) {
                    island.cardType = jp.getText();
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                    jp.skipChildren();
                }
            }

            islandList.add(island);
        }

        return islandList;
    }

    /**
     * Starts on the "_links" object's START_OBJECT. Unlike the other loops, the value token is not
     * advanced at the top, so each branch moves onto its own value. Results are keyed by link
     * name, and a repeated name overwrites the earlier entry.
     */
    private HashMap<String, LinkDescriptor> _parseLinks(JsonParser jp) throws IOException
    {
        HashMap<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String name = jp.getCurrentName();

            // A "cardTemplates" link is an array of template references, not a single link. Each
            // reference becomes a shell CardTemplateDescriptor holding only entityId, name and a
            // "self" link. The list is stored in otherData of a LinkDescriptor that has no href.
            if (name.equals("cardTemplates")) {
                LinkDescriptor ld = new LinkDescriptor();
                ld.name = name;
                List<CardTemplateDescriptor> cardTemplates = new ArrayList<CardTemplateDescriptor>();
                if (jp.nextToken() == JsonToken.START_ARRAY) {
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        CardTemplateDescriptor ctd = new CardTemplateDescriptor();

                        while (jp.nextToken() != JsonToken.END_OBJECT)
                        {
                            JsonToken token = jp.getCurrentToken();

                            if (token == JsonToken.FIELD_NAME) {
                                String fieldName = jp.getCurrentName();
                                jp.nextToken();
                                if (fieldName.equals("entityId")) {
                                    ctd.entityId = jp.getText();
                                }
                                else if (fieldName.equals("href")) {
                                    // selfHref is set from this href directly, since getSelfHref
                                    // is not used on these shells.
                                    ctd.links = new HashMap<String, LinkDescriptor>();

                                    LinkDescriptor link = new LinkDescriptor();
                                    link.name = "self";
                                    link.href = jp.getText();
                                    ctd.links.put("self", link);

                                    ctd.selfHref = link.href;
                                }
                                else if (fieldName.equals("name")) {
                                    ctd.name = jp.getText();
                                }
                            }
                            else if (token == JsonToken.START_ARRAY) {
                                // Nested arrays and objects inside a template reference are
                                // skipped so that the loop stays on this reference's own
                                // END_OBJECT.
                                jp.skipChildren();
                            }
                            else if (token == JsonToken.START_OBJECT) {
                                jp.skipChildren();
                            }
                        }

                        // Shell status marks these as references whose full template must be
                        // fetched separately.
                        ctd.isShell = true;
                        cardTemplates.add(ctd);
                    }
                }
                ld.otherData = new HashMap<String, Object>();
                ld.otherData.put("cardTemplates", cardTemplates);

                links.put(ld.name, ld);
            }
            else {
                // The link's value decides the shape: an array of variants, a bare string that is
                // logged and dropped, or an ordinary link object.
                JsonToken nextToken = jp.nextToken();

                // For "browsePage" and maybe other link types, the href is 
                // repeated in an embedded array.  If we hit an array here, 
                // pull out just the "default" item and use that.
                if (nextToken == JsonToken.START_ARRAY) {
                    boolean foundDefaultLink = false;

                    // Items are read with _parseLink until one whose otherData "name" is "default"
                    // is found, and that one is stored under the outer key. For example,
                    // "browsePage": [{"name":"thumb","href":"/t"},{"name":"default","href":"/d"}]
                    // gives links["browsePage"].href = "/d". After the match the loop only steps
                    // tokens until END_ARRAY.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        if (!foundDefaultLink) {
                            LinkDescriptor ld = _parseLink(jp, name);
                            if ("default".equals(ld.otherData.get("name"))) {
                                links.put(ld.name, ld);
                                foundDefaultLink = true;
                            }
                        }
                    }

                    // Without a "default" item, nothing is stored for this name, so getSelfHref
                    // then falls back to "self".
                    if (!foundDefaultLink) {
                        DpsLog.w(DpsLogCategory.PARSING, "Malformated links object. Unhandled array found for: %s", name);
                    }
                }
                else if (nextToken == JsonToken.VALUE_STRING) {
                    // A string value is a scalar, so there is nothing to skip; the link is just
                    // left out.
                    DpsLog.w(DpsLogCategory.PARSING, "Malformated links object. No links object found for: %s", name);
                }
                else {
                    LinkDescriptor ld = _parseLink(jp, name);
                    links.put(ld.name, ld);
                }
            }
        }

        return links;
    }

    /**
     * Starts on a link object's START_OBJECT and reads to its END_OBJECT. href and downSamples are
     * parsed specially, and any other key is kept as text in otherData. otherData is created on
     * first use, so it stays null when the link has only href or downSamples.
     */
    private LinkDescriptor _parseLink(JsonParser jp, String name) throws IOException
    {
        LinkDescriptor ld = new LinkDescriptor();

        ld.name = name;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            JsonToken token = jp.getCurrentToken();

            if (token == JsonToken.FIELD_NAME) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                if ("href".equals(fieldName)) {
                    ld.href = jp.getText();
                }
                else if ("downSamples".equals(fieldName)) {
                    // The current token is now the downSamples value, which _parseDownSamples
                    // expects to be an array.
                    ld.downSamplesDescriptor = _parseDownSamples(jp);
                }
                else {
                    if (null == ld.otherData) {
                        ld.otherData = new HashMap<String, Object>();
                    }
                    ld.otherData.put(fieldName, jp.getText());
                }
            }
            else if (token == JsonToken.START_ARRAY) {
                jp.skipChildren();
            }
            else if (token == JsonToken.START_OBJECT) {
                jp.skipChildren();
            }
        }

        return ld;
    }

    /**
     * Builds a size-to-href map from an array such as
     * [{"size":200,"href":"/a"},{"size":400,"href":"/b"}], giving {200:"/a", 400:"/b"}. Returns
     * null when the value is not an array or no entry has both keys. A repeated size keeps the
     * last href.
     */
    private DownSamplesLinkDescriptor _parseDownSamples(JsonParser jp) throws IOException
    {
        DownSamplesLinkDescriptor dd = null;
        
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
            // The outer loop ends on the first token that is not START_OBJECT, normally the
            // array's END_ARRAY.
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                Integer size = null;
                String href = null;
                // The loop advances one token at a time, and Jackson reports the same current name
                // on a FIELD_NAME token and on its scalar value token. So each matching branch
                // runs twice per field, and the pass on the value token sets the final size or
                // href. For unknown keys, skipChildren does nothing on the name and skips a nested
                // value on the second pass.
                while(jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    if ("size".equals(fieldName)) {
                        size = jp.getValueAsInt();
                    }
                    else if ("href".equals(fieldName)) {
                        href = jp.getValueAsString();
                    }
                    else {
                        jp.skipChildren();
                    }
                }
                
                // Entries missing either part are dropped, and the descriptor and its map are
                // created only when the first complete pair appears.
                if (size != null && href != null) {
                    if (dd == null) {
                        dd = new DownSamplesLinkDescriptor();
                    }
                    if (dd.downSamples == null) {
                        dd.downSamples = new HashMap<Integer, String>();
                    }
                    dd.downSamples.put(size, href);
                }
            }
        }
        return dd;
    }

    /**
     * Wraps BaseXmlParser.parseDateString; a ParseException is logged, and null is returned
     * instead of failing the whole parse.
     */
    private static Date _parseDate(String dateString)
    {
        Date date = null;

        try {
            date = BaseXmlParser.parseDateString(dateString);
        }
        catch (ParseException e) {
            DpsLog.w(DpsLogCategory.PARSING, e, "Error parsing date: %s", dateString);
        }

        return date;
    }

    /**
     * Reads the "searchSettings" object to its END_OBJECT; all three flags must be JSON booleans.
     */
    private void _parseSearchSettings(JsonParser jp, PublicationDescriptor p) throws IOException, EntityDeliveryServiceParserException
    {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("enabled".equals(fieldname)) {
                p.searchEnabled = jp.getBooleanValue();
            }
            else if ("preflightAppEnabled".equals(fieldname)) {
                p.searchPreflightEnabled = jp.getBooleanValue();
            }
            else if ("productionAppEnabled".equals(fieldname)) {
                p.searchProductionEnabled = jp.getBooleanValue();
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                jp.skipChildren();
            }
        }
    }

    /**
     * Starts on the "_embedded" object's START_OBJECT, with ed as the entity that owns it. Which
     * keys are allowed depends on ed's type: elements for collections or element lists, layout for
     * collections, cardTemplates for layouts or collections, topLevel... for publications, and
     * restrictedCollectionsIndex for collections.
     */
    private void _parseEmbeddedItems(JsonParser jp, EntityDescriptor ed) throws IOException, EntityDeliveryServiceParserException
    {
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();

            jp.nextToken();

            if ("elements".equals(fieldname)) {
                // The value may be an array of shell items or a full elements object;
                // parseElements handles both. For an ElementsDescriptor owner the array is written
                // into ed itself. For a collection the result is attached below.
                ElementsDescriptor elements = parseElements(jp, ed);

                if (ed instanceof CollectionDescriptor) {
                    ((CollectionDescriptor)ed).elements = elements;
                }
            }
            else if ("layout".equals(fieldname)) {
                // A collection's embedded layout is parsed in full, so it comes back with isShell
                // = false.
                if (ed instanceof CollectionDescriptor)
                    ((CollectionDescriptor)ed).layout = _parseLayout(jp);
            }
            else if ("cardTemplates".equals(fieldname)) {
                ArrayList<CardTemplateDescriptor> cardTemplates = new ArrayList<CardTemplateDescriptor>();
                // Each array element is parsed as a complete card template. The loop stops on the
                // first token that is not START_OBJECT, normally END_ARRAY.
                while (jp.nextToken() == JsonToken.START_OBJECT) {
                    CardTemplateDescriptor template = _parseCardTemplate(jp);

                    if (template != null) {
                        cardTemplates.add(template);
                    }
                    else {
                        DpsLog.w(DpsLogCategory.PARSING, "Skipping unknown/problematic cardTemplate");
                    }
                }

                if (ed instanceof LayoutDescriptor) {
                    ((LayoutDescriptor) ed).cardTemplates = cardTemplates;
                }
                else if (ed instanceof CollectionDescriptor) {
                    ((CollectionDescriptor) ed).cardTemplates = cardTemplates;
                }
                else {
                    // Thrown only after the whole array has been read, when the owner can hold no
                    // card templates.
                    throw new EntityDeliveryServiceParserException("Parser found '" + fieldname + "' field that is not available in the EntityDescriptor");
                }
            }
            else if ("topLevelContent".equals(fieldname)) {
                if (ed instanceof PublicationDescriptor) {
                    // The item is flattened into a shell through convertToHashMap and
                    // hashMapToDescriptor, so only scalar fields and _links are kept.
                    EntityDescriptor newEntity = _parseElement(jp);
                    newEntity.isShell = true;

                    // The three top-level keys share one map on the publication, keyed by the JSON
                    // field name, so for example a phone entry is stored under
                    // "topLevelPhoneContent".
                    if (newEntity instanceof ContentDescriptor) {
                        ((PublicationDescriptor) ed).topLevelContent.put("topLevelContent", (CollectionDescriptor)newEntity);
                    }
                }
                else {
                    throw new EntityDeliveryServiceParserException("Parser found '" + fieldname + "' field that is not available in the EntityDescriptor");
                }
            }
            else if ("topLevelTabletContent".equals(fieldname)) {
                if (ed instanceof PublicationDescriptor) {
                    EntityDescriptor newEntity = _parseElement(jp);
                    newEntity.isShell = true;
                    
                    if (newEntity instanceof ContentDescriptor) {
                        ((PublicationDescriptor) ed).topLevelContent.put("topLevelTabletContent", (CollectionDescriptor)newEntity);
                    }
                }
                else {
                    throw new EntityDeliveryServiceParserException("Parser found '" + fieldname + "' field that is not available in the EntityDescriptor");
                }
            }
            else if ("topLevelPhoneContent".equals(fieldname)) {
                if (ed instanceof PublicationDescriptor) {
                    EntityDescriptor newEntity = _parseElement(jp);
                    newEntity.isShell = true;

                    if (newEntity instanceof ContentDescriptor) {
                        ((PublicationDescriptor) ed).topLevelContent.put("topLevelPhoneContent", (CollectionDescriptor)newEntity);
                    }
                }
                else {
                    throw new EntityDeliveryServiceParserException("Parser found '" + fieldname + "' field that is not available in the EntityDescriptor");
                }
            }
            else if ("restrictedCollectionsIndex".equals(fieldname)) {
                // Only collections keep this index; for other owners it is logged and skipped
                // whole.
                if (ed instanceof CollectionDescriptor) {
                    ((CollectionDescriptor)ed).restrictedCollectionMap = parseRestrictedCollectionMap(jp);
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Skipping restrictedCollectionIndex that shouldn't be in here.");
                    jp.skipChildren();
                }
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldname);
                // Unknown embedded keys are skipped whole, so one new key does not break the rest
                // of the object.
                jp.skipChildren();
            }
        }
    }

    /**
     * Starts on the "restrictedCollectionsIndex" object. For example,
     * {"index":[{"entityId":"a","metadata":"m"}]} gives {"a":"m"}. Entries missing either key are
     * dropped, and a repeated entityId keeps the last metadata.
     */
    private HashMap<String, String> parseRestrictedCollectionMap(JsonParser jp) throws IOException
    {
        HashMap<String, String> restrictedCollectionMap = new HashMap<String, String>();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if ("index".equals(fieldName)) {
                // The current token is the "index" array's START_ARRAY, and each loop pass reads
                // one entry object to its END_OBJECT.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    String entityId = null;
                    String metadata = null;

                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String mapEntryFieldName = jp.getCurrentName();
                        jp.nextToken(); // Current token is now the field's VALUE

                        if ("entityId".equals(mapEntryFieldName)) {
                            entityId = jp.getText();
                        }
                        else if ("metadata".equals(mapEntryFieldName)) {
                            metadata = jp.getText();
                        }
                        else {
                            DpsLog.w(DpsLogCategory.PARSING, "Unrecognized restrictedCollectionsIndex/index field '%s'!", mapEntryFieldName);
                            jp.skipChildren();
                        }
                    }

                    if (entityId != null && metadata != null) {
                        restrictedCollectionMap.put(entityId, metadata);
                    }
                }
            }
            else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized restrictedCollectionsIndex field '%s'!", fieldName);
                jp.skipChildren();
            }
        }

        return restrictedCollectionMap;
    }

    /**
     * The current token decides the path. An array yields shell ContentDescriptors, and an object
     * is parsed in full by _parseElements. In the array case the list goes into ed when ed is an
     * ElementsDescriptor, else into the collection's existing ElementsDescriptor, so an earlier
     * totalNumberOfItems is kept, else into a new one.
     */
    private ElementsDescriptor parseElements(JsonParser jp, EntityDescriptor ed) throws IOException, EntityDeliveryServiceParserException
    {
        ElementsDescriptor descriptor = null;
        JsonToken token = jp.getCurrentToken();

        if (token == JsonToken.START_ARRAY) {
            ArrayList<ContentDescriptor> elements = new ArrayList<ContentDescriptor>();
            // Stops on the first token that is not START_OBJECT, normally the array's END_ARRAY.
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                EntityDescriptor newEntity = _parseElement(jp);

                if (newEntity != null) {
                    // Array items carry only summary fields, so each is marked as a shell whose
                    // full data must be fetched through its own link.
                    newEntity.isShell = true;

                    if (newEntity instanceof ContentDescriptor) {
                        elements.add((ContentDescriptor)newEntity);
                    }
                    else {
                        // TODO: Throw exception? It is true is an array is being parsed, that it contains
                        // a list of ContentDescriptors
                        DpsLog.e(DpsLogCategory.PARSING, "Entity in Elements list that is not a Content Entity: %s", newEntity);
                    }
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Skipping unknown/problematic element");
                }
            }

            if (ed instanceof ElementsDescriptor) {
                descriptor = (ElementsDescriptor)ed;
            }
            else if ((ed instanceof CollectionDescriptor) && (((CollectionDescriptor)ed).elements != null)) {
                descriptor = ((CollectionDescriptor)ed).elements;
            }
            else {
                descriptor = new ElementsDescriptor();
            }

            // The whole list is replaced, so an earlier elements array for the same owner is
            // discarded rather than merged.
            descriptor.elements = elements;
        }
        else {
            descriptor = _parseElements(jp);
        }

        return descriptor;
    }

    /**
     * Flattens one object into a map and builds the matching descriptor from its entityType.
     * Returns null with a logged warning for an unknown type.
     */
    private EntityDescriptor _parseElement(JsonParser jp) throws IOException, EntityDeliveryServiceParserException
    {
        HashMap<String, Object> data = convertToHashMap(jp);
        EntityDescriptor desc = hashMapToDescriptor(data);

        if (desc != null) {
            desc.isShell = true;
        }

        return desc;
    }

    /**
     * Handles the keys every entity shares and returns true when it consumed the field. The
     * current token must be the field's value. entityType is checked against the caller's expected
     * type and throws on a mismatch, except that an expected "view" also accepts "search".
     */
    private boolean _parseEntityField(String fieldName, JsonParser jp, EntityDescriptor desc, String entityType) throws IOException, EntityDeliveryServiceParserException
    {
        /*
         * "entityType": "view",
                "entityName": "Dummy | Internal Name",
                "entityId": "Dummy FullURL:ID",
                "version": "2",
                "publicationId": "Dummy FullURL:ID",
         */

        if ("entityType".equals(fieldName)) {
            // Check for proper values ... 
            // Since the same view class can be used for both view/collection and search, accept either one

            // The stream type of entity passed into this method describes what is expected to be consumed from the stream
            if (entityType.equals("view")) {
                if ("view".equals(jp.getText()) || "search".equals(jp.getText())) {
                    // this is expected through the method parameters
                }
                else
                    if (entityType.equals(jp.getText())) {
                        // this is expected as well
                    }
                    else {
                        throw new EntityDeliveryServiceParserException(
                                "Attempting to parse a JSON response for entity type of "
                                        + entityType + " but entity type " + jp.getText() + " was obtained instead");
                    }
            }
            else if (entityType.equals(jp.getText())) {
                // this is expected as well
            }
            else {
                throw new EntityDeliveryServiceParserException(
                        "Attempting to parse a JSON response for entity type of " + entityType + " but entity type "
                                + jp.getText() + " was obtained instead");
            }
        }
        else if ("entityName".equals(fieldName)) {
            desc.name = jp.getText();
        }
        else if ("entityId".equals(fieldName)) {
            desc.entityId = jp.getText();
        }
        else if ("version".equals(fieldName)) {
            desc.version = jp.getText();
        }
        else if ("publicationId".equals(fieldName)) {
            desc.publicationId = jp.getText();
        }
        else if ("url".equals(fieldName)) {
            desc.url = jp.getText();
        }
        else if ("published".equals(fieldName)) {
            // Dates are text parsed by _parseDate; a value it cannot read leaves the field null
            // rather than stopping the parse.
            desc.published = _parseDate(jp.getText());
        }
        else if ("created".equals(fieldName)) {
            desc.created = _parseDate(jp.getText());
        }
        else if ("modified".equals(fieldName)) {
            desc.modified = _parseDate(jp.getText());
        }
        else if ("_links".equals(fieldName)) {
            // selfHref must be derived right after the links are read, since it depends on which
            // link names are present.
            desc.links = _parseLinks(jp);
            desc.selfHref = getSelfHref(desc.links);
        }
        else if ("_embedded".equals(fieldName)) {
            // Recurses into the embedded block with this entity as owner, so nested content
            // attaches to it.
            _parseEmbeddedItems(jp, desc);
        }
        else {
            // Nothing was parsed return false
            return false;
        }

        // Something was parsed so return true
        return true;
    }

    /**
     * Prefers the "browsePage" link over "self". For example, with both present and hrefs "/b/1"
     * and "/c/1", the result is "/b/1". With neither key, links.get("self") is null and this
     * throws NullPointerException.
     */
    private static String getSelfHref(Map<String, LinkDescriptor> links)
    {
        return (links.containsKey("browsePage")) ? links.get("browsePage").href : links.get("self").href;
    }

    /**
     * Map-based counterpart of _parseEntityField for flattened items. entityType must equal the
     * expected type exactly, and _links must already be a Map of LinkDescriptors, as
     * convertToHashMap stores it. There is no "_embedded" branch, since the flattening never keeps
     * that object.
     */
    private static boolean addFieldAndValueToEntityDescriptor(String fieldName, Object value, String entityType, EntityDescriptor desc) throws EntityDeliveryServiceParserException
    {
        if ("entityType".equals(fieldName)) {
            if (entityType.equals(value)) {
                // this is expected as well
            }
            else {
                throw new EntityDeliveryServiceParserException(
                        "Attempting to parse a JSON response for entity type of " + entityType + " but entity type "
                                + value + " was obtained instead");
            }
        }
        else if ("entityName".equals(fieldName)) {
            desc.name = (String)value;
        }
        else if ("entityId".equals(fieldName)) {
            desc.entityId = (String)value;
        }
        else if ("version".equals(fieldName)) {
            desc.version = (String)value;
        }
        else if ("publicationId".equals(fieldName)) {
            desc.publicationId = (String)value;
        }
        else if ("url".equals(fieldName)) {
            desc.url = (String)value;
        }
        else if ("published".equals(fieldName)) {
            desc.published = _parseDate((String)value);
        }
        else if ("created".equals(fieldName)) {
            desc.created = _parseDate((String)value);
        }
        else if ("modified".equals(fieldName)) {
            desc.modified = _parseDate((String)value);
        }
        else if ("_links".equals(fieldName)) {
            desc.links = (Map<String, LinkDescriptor>)value;
            desc.selfHref = getSelfHref(desc.links);
        }
        else {
            // Nothing was parsed return false
            return false;
        }

        // Something was parsed so return true
        return true;
    }

    /**
     * Flattens one object into key to value. Scalars are stored as their text, so numbers and
     * booleans become strings such as "3" or "true", and a JSON null becomes "null". "_links" is
     * parsed into a link map, and other objects and all arrays are logged and skipped. A repeated
     * key keeps the last value.
     */
    private HashMap<String, Object> convertToHashMap(JsonParser jp) throws IOException
    {
        HashMap<String, Object> data = new HashMap<String, Object>();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Current token is now the field's VALUE

            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                if ("_links".equals(fieldname)) {
                    data.put("_links", _parseLinks(jp));
                }
                else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized object '%s'!", fieldname);

                    jp.skipChildren();
                }
            }
            else if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized array '%s'!", fieldname);

                jp.skipChildren();
            }
            else {
                data.put(fieldname, jp.getText());
            }
        }

        return data;
    }

    /**
     * Chooses the descriptor class from the "entityType" entry and feeds it every map entry.
     * Because the type was matched first, the entityType check inside the setters cannot fail
     * here. The setters' return values are ignored, so unknown keys are dropped without a warning.
     * HashMap iteration order is unspecified, but each setter writes its own field, so the order
     * does not affect the result.
     */
    private EntityDescriptor hashMapToDescriptor(HashMap<String, Object> map) throws EntityDeliveryServiceParserException
    {
        ContentDescriptor descriptor;

        if ("article".equals(map.get("entityType"))) {
            ArticleDescriptor ad = new ArticleDescriptor();
            descriptor = ad;
            for (Map.Entry<String, Object> entry : map.entrySet())
                addFieldAndValueToArticleDescriptor(entry.getKey(), entry.getValue(), ad);
        }
        else if ("view".equals(map.get("entityType"))) {
            CollectionDescriptor cd = new CollectionDescriptor();
            for (Map.Entry<String, Object> entry : map.entrySet())
                addFieldAndValueToCollectionDescriptor(entry.getKey(), entry.getValue(), cd);
            descriptor = cd;
        }
        else if ("banner".equals(map.get("entityType"))) {
            BannerDescriptor bd = new BannerDescriptor();
            for (Map.Entry<String, Object> entry : map.entrySet())
                addFieldAndValueToBannerDescriptor(entry.getKey(), entry.getValue(), bd);
            descriptor = bd;
        }
        else if ("dynamicBanner".equals(map.get("entityType"))) {
            DynamicBannerDescriptor db = new DynamicBannerDescriptor();
            for (Map.Entry<String, Object> entry : map.entrySet())
                addFieldAndValueToDynamicBannerDescriptor(entry.getKey(), entry.getValue(), db);
            descriptor = db;
        }
        else {
            DpsLog.w(
                    DpsLogCategory.PARSING,
                    "Attempting to parse a JSON response for unrecognized entity type %s",
                    map.get("entityType"));

            descriptor = null;
        }

        return descriptor;
    }

    /**
     * Starts on an array's START_ARRAY and collects each element's text until END_ARRAY. Numbers
     * are kept as their text, and an empty array gives an empty list.
     */
    private static ArrayList<String> _parseStringArray(JsonParser jp) throws IOException
    {
        ArrayList<String> stringList = new ArrayList<String>();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            stringList.add(jp.getText());
        }

        return stringList;
    }

    private void warnForEmptyFieldsOnDebug(EntityDescriptor entityDescriptor)
    {
    }

    /**
     * Builds a shell LayoutDescriptor from a layout link. entityId and version are read from the
     * link's otherData, so otherData must be non-null and hold String values. href must be
     * non-null.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link)
    {
        LayoutDescriptor layoutDescriptor = new LayoutDescriptor();

        layoutDescriptor.entityId = (String)link.otherData.get("entityId");
        layoutDescriptor.version = (String)link.otherData.get("version");

        Map<String, LinkDescriptor> layoutLinks = new HashMap<String, LinkDescriptor>();

        LinkDescriptor linkDesc = new LinkDescriptor();
        linkDesc.name = "self";
        linkDesc.href = link.href;
        layoutLinks.put("self", linkDesc);
        layoutDescriptor.selfHref = link.href;

        linkDesc = new LinkDescriptor();
        linkDesc.name = "latestVersion";
        // latestVersion is the href cut at its first ';'. For example, "/layouts/x;v=2" gives
        // "/layouts/x", and an href without ';' is used whole.
        linkDesc.href = link.href.split(";")[0];
        layoutLinks.put("latestVersion", linkDesc);

        layoutDescriptor.links = layoutLinks;
        // The layout is only a reference, so it is marked as a shell to be fetched in full through
        // its self link.
        layoutDescriptor.isShell = true;

        return layoutDescriptor;
    }

}
