/*
 * Describes how a collection view should be loaded, as a Serializable value object. A Type picks
 * the loading mode, and each constructor fills only the fields that mode uses, leaving the rest
 * null. The collection element id is the only field that can change later. The context constructor
 * copies the publication id and drawer top-level ids out of a CollectionContext when it is built,
 * so later changes to the context are not reflected. The nested Target classes name a destination
 * as a view or an article.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

public class LoadAt implements Serializable {

    private final Type _type;
    /**
     * Not final because setCollectionElementId can replace it. The sideloading, PhoneGap and
     * search constructors set it to -1 rather than null.
     */
    private Integer _collectionElementId;
    private final Target _parentTarget;
    private final Target _childTarget;
    private final String _publicationId;
    private final Integer _topLevelCollectionElementId;
    private final String _topLevelCollectionId;
    private final ArrayList<String> _sideloadDirs;
    private final String _searchString;
    private final ArrayList<ArticleDescriptor> _articleDescriptors;
    private final String _phonegapServer;

    
    /**
     * Construct with just a collectionElementId
     * 
     * @param collectionElementId
     */
    public LoadAt(Type type, Integer collectionElementId) {

        // Every field except type and element id stays null, so the other getters return null for
        // an object built this way.
        _type = type;
        _collectionElementId = collectionElementId;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;

    }

    /**
     * Construct for sideloading
     * 
     * @param sideloadDirs
     */
    public LoadAt(Type type, ArrayList<String> sideloadDirs) {

        _type = type;
        // Set to -1 so getCollectionElementId returns -1 rather than null when no element is being
        // targeted.
        _collectionElementId = -1;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = sideloadDirs;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;

    }

    /**
     * This constructor and the search constructor both take (Type, String, x). Passing a bare null
     * as the third argument is ambiguous and will not compile without a cast.
     */
    public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors) {

        _type = type;
        _collectionElementId = -1;
        _parentTarget = null;
        _childTarget = null;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = null;
        _phonegapServer = phonegapServer;
        _articleDescriptors = articleDescriptors;

    }


    /**
     * Construct for search
     * @param searchString
     */
    public LoadAt(Type type, String searchString, Target childTarget) {

        _type = type;
        _collectionElementId = -1;
        _parentTarget = null;
        // Only this constructor and the context constructor set a child target. The others leave
        // it null.
        _childTarget = childTarget;
        _publicationId = null;
        _topLevelCollectionElementId = null;
        _topLevelCollectionId = null;
        _sideloadDirs = null;
        _searchString = searchString;
        _articleDescriptors = null;
        _phonegapServer = null;

    }

    /**
     * Construct from context via Controller
     * 
     * @param collectionElementId
     * @param parentTarget
     * @param childTarget
     * @param context
     */
    public LoadAt(Type type, Integer collectionElementId, Target parentTarget, Target childTarget, CollectionContext context, ArrayList<String> sideloadDirs) {

        _type = type;
        _collectionElementId = collectionElementId;
        _parentTarget = parentTarget;
        _childTarget = childTarget;
        // A null context leaves all three ids null. A non-null context must return a current
        // publication, a drawer collection element and a drawer collection, or these chained calls
        // throw NullPointerException.
        _publicationId = (context != null) ? context.getPublication().getCurrent().getId() : null;

        /** Remember the drawer top level's collection id and cel id */
        _topLevelCollectionElementId = (context != null) ? context.getDrawerCollectionElement().getId() : null;
        _topLevelCollectionId = (context != null) ? context.getDrawerCollection().getId() : null;

        // The caller's list is stored by reference, not copied, so later changes the caller makes
        // to it show through getSideloadDirs.
        _sideloadDirs = sideloadDirs;
        _searchString = null;
        _articleDescriptors = null;
        _phonegapServer = null;

    }

    
    // Getters -------------------------------------------------------------------------------------------------------------------------------    
    
    public Type getType() {
        return _type;
    }

    public Integer getCollectionElementId() {
        return _collectionElementId;
    }

    public Target getParentTarget() {
        return _parentTarget;
    }

    public Target getChildTarget() {
        return _childTarget;
    }

    public String getPublicationId() {
        return _publicationId;
    }

    public Integer getTopLevelCollectionElementId() {
        return _topLevelCollectionElementId;
    }

    public ArrayList<String> getSideloadDirs() {
        return _sideloadDirs;
    }
    
    public String getPhonegapServer(){
        return _phonegapServer;
    }

    public ArrayList<ArticleDescriptor> getArticleDescriptors() {
        return _articleDescriptors;
    }

    public String getSearchString() {
        return _searchString;
    }

    // Setters -------------------------------------------------------------------------------------------------------------------------------
    
    public void setCollectionElementId(Integer _collectionElementId) {
        this._collectionElementId = _collectionElementId;
    }

    // Debugging -----------------------------------------------------------------------------------------------------------------------------
    
    @Override
    public String toString() {

        // Omits sideloadDirs, searchString, articleDescriptors and phonegapServer. hashCode is
        // Object's identity hash because LoadAt does not override it, so equal-looking instances
        // print different numbers.
        return "[ " + getClass().getSimpleName() + ":" + hashCode() + ", " +
               "type=" + _type + ", " +
               "collectionElementId=" + _collectionElementId + ", " +
               "parentTarget=" + _parentTarget + ", " +
               "childTarget=" + _childTarget + ", " +
               "publicationId=" + _publicationId + ", " +
               "topLevelCollectionId=" + _topLevelCollectionId + ", " +
               "topLevelCollectionElementId=" + _topLevelCollectionElementId + 
               " ]";
    }

    // Types ---------------------------------------------------------------------------------------------------------------------------------
    
    public static class Target implements Serializable
    {

        /**
         * Both fields are public and mutable, so holders of a Target can change its type after
         * construction.
         */
        public TargetType type;
        public String name;

        public Target(TargetType type, String name)
        {
            this.type = type;
            this.name = name;
        }

        @Override
        public String toString()
        {
            return "[ " + getClass().getSimpleName() + ":" + hashCode() + " " +
                   "type=" + type + ", " +
                   "name=" + name +
                   " ]";
        }

    }

    /**
     * Always sets type VIEW and adds the collection's OpenTo value.
     */
    public static class CollectionTarget extends Target
    {

        public CollectionTarget(String name, Collection.OpenTo openTo)
        {
            super(TargetType.VIEW, name);
            this.openTo = openTo;
        }

        public Collection.OpenTo openTo;

    }

    /**
     * Always sets type ARTICLE and adds a fragment string.
     */
    public static class ArticleTarget extends Target
    {

        public ArticleTarget(String name, String fragment)
        {
            super(TargetType.ARTICLE, name);
            this.fragment = fragment;
        }

        public String fragment;
    }

    public enum TargetType
    {
        VIEW("view"),
        ARTICLE("article");

        /**
         * Holds the lowercase label ("view" or "article"). This is separate from the enum's
         * built-in name(), which returns "VIEW" or "ARTICLE".
         */
        public final String name;

        private TargetType(String arg) {
            name = arg;
        }

    };

    /**
     * No constructor checks that the Type it is given matches the fields it fills. The caller must
     * choose the right pairing, for example LOAD_VIA_SIDELOADING with the sideloadDirs
     * constructor.
     */
    public enum Type
    {
        LOAD_VIA_TOP_LEVEL_CONTENT,
        LOAD_VIA_ELEMENT_ID_INDIRECT,
        LOAD_VIA_ELEMENT_ID_DIRECT,
        LOAD_VIA_FIND_ELEMENT,
        LOAD_VIA_GET_ENTITY,
        LOAD_VIA_LOCAL_CACHE,
        LOAD_VIA_SIDELOADING,
        LOAD_VIA_PHONEGAP_SERVER,
        LOAD_VIA_SEARCH,
        LOAD_VIA_SEARCH_RESULT,
    };
   
}
