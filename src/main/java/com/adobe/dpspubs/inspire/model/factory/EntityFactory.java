/*
 * Builds and reuses the app's model objects (publications, articles, banners, dynamic banners,
 * collections, layouts, card templates, shared resources) from descriptors or bare entity names. A
 * get-or-create call first looks up a stored row whose id is a type prefix, "::::" and the
 * descriptor's selfHref, and only builds a new object when none is found. Every new object is
 * constructed, then passed to the injected Dagger ObjectGraph, and most then get postConstruct, so
 * that step runs after the injected fields are filled. The get-or-create paths hold a
 * factory-level lock for their type and, inside it, that entity class's DATABASE_LOCK around the
 * query. Name-based overloads build a "shell" descriptor from an href from HttpUtils and an id
 * from generateEntityId. The class also builds join rows, collection chunks, entitlements and
 * references, lists preflight accounts, and formats entity ids and versioned hrefs.
 */
package com.adobe.dpspubs.inspire.model.factory;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementDescriptor;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Banner;
import com.adobe.dpspubs.inspire.model.CardTemplate;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.CollectionChunks;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicBanner;
import com.adobe.dpspubs.inspire.model.Entity;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.FilteredCollectionChunks;
import com.adobe.dpspubs.inspire.model.FilteredCollectionData;
import com.adobe.dpspubs.inspire.model.Layout;
import com.adobe.dpspubs.inspire.model.PagedChunk;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.SharedResource;
import com.adobe.dpspubs.inspire.model.enums.EntityType;
import com.adobe.dpspubs.inspire.model.joins.ArticleSharedResource;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.DynamicBannerSharedResource;
import com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.model.preflight.PreflightPublication;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.BannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CardTemplateDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;
import com.adobe.dpspubs.inspire.model.vo.DynamicBannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.ElementsDescriptor;
import com.adobe.dpspubs.inspire.model.vo.EntityDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LayoutDescriptor;
import com.adobe.dpspubs.inspire.model.vo.LinkDescriptor;
import com.adobe.dpspubs.inspire.model.vo.PublicationDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.model.vo.SharedResourceDescriptor;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.HttpUtils;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntityFactory
{
    /**
     * Graph used to inject dependencies into every object this factory builds, before
     * postConstruct runs on it.
     */
    @Inject
    ObjectGraph _applicationGraph;
    
    @Inject
    HttpUtils _httpUtils;
    
    /**
     * Supplies the project id, segment name and publication href that go into the ids and hrefs
     * built here.
     */
    @Inject
    SettingsService _settingsService;

    /**
     * Each lock below is taken by one get-or-create path so that its lookup and any creation form
     * one step among callers of this factory; Java monitors are reentrant, so a method holding one
     * may call another that takes the same lock.
     */
    private final Object _articleLock = new Object();
    private final Object _bannerLock = new Object();
    private final Object _dynamicBannerLock = new Object();
    private final Object _cardLock = new Object();
    private final Object _layoutCardTemplateLock = new Object();
    private final Object _collectionLock = new Object();
    private final Object _filteredCollectionDataLock = new Object();
    private final Object _filteredCollectionLock = new Object();
    private final Object _collectionElementLock = new Object();
    private final Object _layoutLock = new Object();
    private final Object _publicationLock = new Object();
    private final Object _preflightMasterAccountsLock = new Object();
    private final Object _sharedResourceLock = new Object();
    private final Object _articleSharedResourceLock = new Object();

    @Inject
    public EntityFactory()
    {
    }

    /**
     * Create new or look up existing entity from database. 
     * 
     * @param desc EntityDescriptor object with data.
     * @return the entity, or null if the descriptor type is not supported.
     */
    public Entity<?> getOrCreateEntity(EntityDescriptor desc)
    {
        // Dispatches on the descriptor's runtime type; a CollectionDescriptor yields a
        // FilteredCollection rather than the bare Collection, and any other type, such as a
        // SharedResourceDescriptor, yields null.
        return desc instanceof PublicationDescriptor ? getOrCreatePublication((PublicationDescriptor)desc) :
               desc instanceof ArticleDescriptor ? getOrCreateArticle((ArticleDescriptor)desc) :
               desc instanceof BannerDescriptor ? getOrCreateBanner((BannerDescriptor)desc) :
               desc instanceof DynamicBannerDescriptor ? getOrCreateDynamicBanner((DynamicBannerDescriptor)desc) :
               desc instanceof CollectionDescriptor ? getOrCreateFilteredCollection((CollectionDescriptor)desc) :
               desc instanceof LayoutDescriptor ? getOrCreateLayout((LayoutDescriptor)desc) :
               desc instanceof CardTemplateDescriptor ? getOrCreateCardTemplate((CardTemplateDescriptor)desc) : null;
    }

    /**
     * Only checks whether a row with the prefixed id is stored, creating nothing; unsupported
     * descriptor types and database errors both give false, the latter after logging.
     */
    public boolean hasEntity(EntityDescriptor desc) 
    {
        boolean idExists = false;
        try {
            if (desc instanceof PublicationDescriptor) {
                synchronized (Publication.DATABASE_LOCK) {
                    idExists = Publication.getDao().idExists("Publication::::" + desc.selfHref);
                }
            } else if (desc instanceof ArticleDescriptor) {
                synchronized (Article.DATABASE_LOCK) {
                    idExists = Article.getDao().idExists("Article::::" + desc.selfHref);
                }
            } else if (desc instanceof CollectionDescriptor) {
                synchronized (Collection.DATABASE_LOCK) {
                    idExists = Collection.getDao().idExists("Collection::::" + desc.selfHref);
                }
            } else if (desc instanceof LayoutDescriptor) {
                synchronized (Layout.DATABASE_LOCK) {
                    idExists = Layout.getDao().idExists("Layout::::" + desc.selfHref);
                }
            } else if (desc instanceof CardTemplateDescriptor) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    idExists = CardTemplate.getDao().idExists("CardTemplate::::" + desc.selfHref);
                }
            } else if (desc instanceof BannerDescriptor) {
            	synchronized (Banner.DATABASE_LOCK) {
            		idExists = Banner.getDao().idExists("Banner::::" + desc.selfHref);
            	}
            } else if (desc instanceof DynamicBannerDescriptor) {
            	synchronized (DynamicBanner.DATABASE_LOCK) {
            		idExists = DynamicBanner.getDao().idExists("DynamicBanner::::" + desc.selfHref);
            	}
            }
        } catch (SQLException ex) {
            // The error is logged and the method still returns false, so callers cannot tell a
            // failed query from a missing row.
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to request Entity for the database");
        }
        return idExists;
    }

    /**
     * True only when the unfiltered collection is stored and reports a filtered variant for this
     * descriptor's visibility state.
     */
    public boolean hasFilteredCollection(CollectionDescriptor desc) 
    {
        boolean hasFilteredCollection = false;
        try {
            synchronized (Collection.DATABASE_LOCK) {
                Collection unfilteredCollection = Collection.getDao().queryForId("Collection::::" + desc.selfHref);
                if (unfilteredCollection != null) {
                    // Non-filterable descriptors pass a null hash, so they match the variant
                    // stored without a visibility hash.
                    hasFilteredCollection = unfilteredCollection.hasFilteredCollection(desc.isFilterable() ? desc.contentVisibilityResponse.hash : null);
                }
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to request Collection for the database");
        }
        return hasFilteredCollection;
    }

    
    /**
     * Builds a shell publication for a project that has not been downloaded yet and creates it
     * without any database lookup.
     */
    public Publication createPublication(String projectId, String selfHref)
    {
        PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
        shellPublicationDescriptor.links = new HashMap<String,LinkDescriptor>();
        LinkDescriptor ld = new LinkDescriptor();
        ld.name = "self";
        // The "self" link comes from settings while the selfHref field is the caller's value, so
        // the two can differ.
        ld.href = _settingsService.getPublicationHref();
        
        shellPublicationDescriptor.links.put(ld.name,ld);
        shellPublicationDescriptor.isShell = true;
        shellPublicationDescriptor.name = projectId;
        // For projectId "p1" the entity id becomes "urn:p1", and name and publicationId are both
        // "p1".
        shellPublicationDescriptor.entityId = "urn:" + projectId;
        shellPublicationDescriptor.publicationId = projectId;
        shellPublicationDescriptor.selfHref = selfHref;

        return createPublication(shellPublicationDescriptor);
    }
    
    /**
     * The lookup holds only Publication.DATABASE_LOCK; creation then takes _publicationLock.
     */
    public Publication getOrCreatePublication(PublicationDescriptor desc)
    {
        Publication publication = null;
        synchronized (Publication.DATABASE_LOCK) {
            try {
                // A query failure is ignored and leaves publication null, so the method falls
                // through to creating a new one.
                publication = Publication.getDao().queryForId("Publication::::" + desc.selfHref);
            } catch (SQLException ex) {
            }
        }
        if (publication == null) {
            publication = createPublication(desc);
        }
        return publication;
    }

    /**
     * Construct, inject, then postConstruct, all under _publicationLock.
     */
    private Publication createPublication(PublicationDescriptor publicationDescriptor)
    {
        synchronized(_publicationLock) {
            Publication newPublication = new Publication(publicationDescriptor);
            this._applicationGraph.inject(newPublication);
            newPublication.postConstruct();
            return newPublication;
        }
    }
    
    /**
     * Builds a shell article descriptor from just the name: its href comes from HttpUtils for the
     * current segment, and its entity id from generateEntityId.
     */
    private Article createArticle(String entityName)
    {
        synchronized(_articleLock) {
            ArticleDescriptor descriptor = new ArticleDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.ARTICLE, entityName);
            descriptor.name = entityName;

            return createArticle(descriptor);
        }
    }
    
    /**
     * Looks up the article whose id is "Article::::" plus the href built from the name and current
     * segment, and builds a shell if none is stored.
     */
    public Article getOrCreateArticle(String entityName)
    {
        synchronized(_articleLock) {
            Article article = null;
            // A null name skips the lookup and goes straight to a shell, whose entity id is then
            // null because generateEntityId returns null for a null name.
            if (null != entityName) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        // The href must be built here exactly as createArticle(String) builds it,
                        // or a stored shell would never be found again.
                        article = Article.getDao().queryForId("Article::::" + _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException ex) {
                        // Don't expect issues looking up, if no record exists.
                    }
                }
            }
            if (null == article) {
                // Takes _articleLock a second time through createArticle(String), which is allowed
                // because the monitor is reentrant.
                article = createArticle(entityName);
            }
            return article;
        }
    }
            
    /**
     * Does no locking of its own; callers hold _articleLock.
     */
    private Article createArticle(ArticleDescriptor articleDescriptor)
    {
        Article newArticle = new Article(articleDescriptor);
        this._applicationGraph.inject(newArticle);
        newArticle.postConstruct();
        return newArticle;
    }

    /**
     * Returns the stored article for the descriptor's selfHref, or a new one built from the
     * descriptor.
     */
    public Article getOrCreateArticle(ArticleDescriptor articleDescriptor)
    {
        synchronized(_articleLock) {
            Article article = null;
            // Sideloaded descriptors skip the lookup, so every call with one builds a new Article
            // even when a row with the same id exists.
            if (!articleDescriptor.isSideloaded) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        article = Article.getDao().queryForId("Article::::" + articleDescriptor.selfHref);
                    } catch (SQLException ex) {
                        // Don't expect issues looking up, if no record exists.
                    }
                }
            }
            if (null == article) {
                article = createArticle(articleDescriptor);
            }
            return article;
        }
    }
    
    /**
     * Builds the unfiltered collection; callers decide whether a stored one is reused first.
     */
    private Collection createCollection(CollectionDescriptor collectionDescriptor)
    {
        Collection newCollection = new Collection(collectionDescriptor);
        this._applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * Pairs an unfiltered collection with its filter-specific data; no lookup is done, so each
     * call gives a new object.
     */
    public FilteredCollection createFilteredCollection(Collection unfilteredCollection, FilteredCollectionData data)
    {
        FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, data);
        this._applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * Same pattern as articles: lookup by "Collection::::" plus selfHref unless sideloaded, else a
     * new Collection.
     */
    public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor)
    {
        synchronized(_collectionLock) {
            Collection collection = null;
            if (!collectionDescriptor.isSideloaded) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        collection = Collection.getDao().queryForId("Collection::::" + collectionDescriptor.selfHref);
                    } catch (SQLException ex) {
                        // Don't expect issues looking up, if no record exists.
                    }
                }
            }
            if (null == collection) {
                collection = createCollection(collectionDescriptor);
            }
            return collection;
        }
    }

    /**
     * Holds _filteredCollectionLock across both steps, so the unfiltered collection is resolved
     * and its filtered variant chosen as one step.
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor)
    {
        synchronized (_filteredCollectionLock) {
            Collection unfilteredCollection = getOrCreateCollection(collectionDescriptor);
            return unfilteredCollection.getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    /**
     * Collections are addressed as VIEW entities, so the shell's href and id are built with
     * EntityType.VIEW.
     */
    public FilteredCollection getOrCreateFilteredCollection(String entityName)
    {
        CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.isShell = true;
        collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, entityName, _settingsService.getSegmentName());
        collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, entityName);
        collectionDescriptor.name = entityName;

        return getOrCreateFilteredCollection(collectionDescriptor);
    }

    /**
     * Always builds a fresh unfiltered collection without querying the database, so a search never
     * reuses a stored collection with the same href.
     */
    public FilteredCollection createSearch(CollectionDescriptor collectionDescriptor)
    {
        synchronized (_filteredCollectionLock) {
            Collection unfilteredCollection = createCollection(collectionDescriptor);
            return unfilteredCollection.getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    private FilteredCollectionData createFilteredCollectionData(CollectionDescriptor collectionDescriptor)
    {
        FilteredCollectionData filteredCollectionData = new FilteredCollectionData(collectionDescriptor);
        this._applicationGraph.inject(filteredCollectionData);
        filteredCollectionData.postConstruct();
        return filteredCollectionData;
    }

    /**
     * Finds the filter-specific data by the id from FilteredCollection.generateId rather than by a
     * "::::" prefixed href; sideloaded descriptors skip the lookup.
     */
    public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor collectionDescriptor)
    {
        synchronized (_filteredCollectionDataLock) {
            FilteredCollectionData filteredCollectionData = null;
            if (!collectionDescriptor.isSideloaded) {
                synchronized (FilteredCollectionData.DATABASE_LOCK) {
                    try {
                        filteredCollectionData = FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(collectionDescriptor));
                    } catch (SQLException ex) {
                        // Don't expect issues looking up, if no record exists.
                    }
                }
            }
            if (null == filteredCollectionData) {
                filteredCollectionData = createFilteredCollectionData(collectionDescriptor);
            }
            return filteredCollectionData;
        }
    }
    
    private Banner createBanner(BannerDescriptor bannerDescriptor)
    {
    	Banner newBanner = new Banner(bannerDescriptor);
        this._applicationGraph.inject(newBanner);
        newBanner.postConstruct();
        return newBanner;
    }

    /**
     * Unlike the article and collection paths there is no sideloaded check, so the lookup always
     * runs.
     */
    public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor)
    { 
        synchronized(_bannerLock) {
        	Banner banner = null;
            synchronized (Banner.DATABASE_LOCK) {
            	try {
            		// The row id is "Banner::::" plus the descriptor's selfHref.
            		banner = Banner.getDao().queryForId("Banner::::" + bannerDescriptor.selfHref);
            	} catch (SQLException ex) {
                    // Don't expect issues looking up, if no record exists.
                }
            }
            if (null == banner) {
            	banner = createBanner(bannerDescriptor);
            }
            return banner;
    	}
    }
    
    /**
     * Builds a shell banner from a name, with an href and id of type BANNER for the current
     * segment.
     */
    private Banner createBanner(String entityName)
    {
    	synchronized(_bannerLock) {
    		BannerDescriptor descriptor = new BannerDescriptor();
    		descriptor.isShell = true;
    		descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
    		descriptor.entityId = generateEntityId(EntityType.BANNER, entityName);
    		descriptor.name = entityName;

    		return createBanner(descriptor);
    	}
    }
    /**
     * Same pattern as getOrCreateArticle(String): a null name skips the lookup and creates a shell
     * directly.
     */
    public Banner getOrCreateBanner(String entityName)
    {
        synchronized(_bannerLock) {
        	Banner banner = null;
            if (null != entityName) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        // The href must match the one built by createBanner(String) for a stored
                        // shell to be found.
                        banner = Banner.getDao().queryForId("Banner::::" + _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException ex) {
                        // Don't expect issues looking up, if no record exists.
                    }
                }
            }
            if (null == banner) {
            	banner = createBanner(entityName);
            }
            return banner;
        }
    }
    
    /**
     * Builds a shell dynamic banner whose href and id use EntityType.DYNAMIC_BANNER.
     */
    private DynamicBanner createDynamicBanner(String entityName)
    {
    	synchronized(_dynamicBannerLock) {
    		DynamicBannerDescriptor descriptor = new DynamicBannerDescriptor();
    		descriptor.isShell = true;
    		descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName());
    		descriptor.entityId = generateEntityId(EntityType.DYNAMIC_BANNER, entityName);
    		descriptor.name = entityName;

    		return createDynamicBanner(descriptor);
    	}
    }
    /**
     * Looks up by "DynamicBanner::::" plus the name-derived href; a null name skips the lookup.
     */
    public DynamicBanner getOrCreateDynamicBanner(String entityName)
    {
        synchronized(_dynamicBannerLock) {
        	DynamicBanner dynamicBanner = null;
            if (null != entityName) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                    	dynamicBanner = DynamicBanner.getDao().queryForId("DynamicBanner::::" + _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException ex) {
                        // Don't expect issues looking up, if no record exists.
                    }
                }
            }
            if (null == dynamicBanner) {
            	dynamicBanner = createDynamicBanner(entityName);
            }
            return dynamicBanner;
        }
    }
    
    private DynamicBanner createDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor)
    {
        DynamicBanner newDynamicBanner = new DynamicBanner(dynamicBannerDescriptor);
        this._applicationGraph.inject(newDynamicBanner);
        newDynamicBanner.postConstruct();
        return newDynamicBanner;
    }

    /**
     * Descriptor-based lookup, skipped for sideloaded descriptors, so those always get a new
     * DynamicBanner.
     */
    public DynamicBanner getOrCreateDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor)
    {
        synchronized(_dynamicBannerLock) {
        	DynamicBanner dynamicBanner = null;
            if (!dynamicBannerDescriptor.isSideloaded) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                    	dynamicBanner = DynamicBanner.getDao().queryForId("DynamicBanner::::" + dynamicBannerDescriptor.selfHref);
                    } catch (SQLException ex) {
                        // Don't expect issues looking up, if no record exists.
                    }
                }
            }
            if (null == dynamicBanner) {
            	dynamicBanner = createDynamicBanner(dynamicBannerDescriptor);
            }
            return dynamicBanner;
        }
    }

    private Layout createLayout(LayoutDescriptor layoutDescriptor)
    {
        Layout newLayout = new Layout(layoutDescriptor);
        this._applicationGraph.inject(newLayout);
        newLayout.postConstruct();
        return newLayout;
    }

    /**
     * Layouts have no sideloaded check; the lookup always runs against "Layout::::" plus selfHref.
     */
    public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor)
    {
        synchronized(_layoutLock) {
            Layout layout = null;
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    layout = Layout.getDao().queryForId("Layout::::" + layoutDescriptor.selfHref);
                } catch (SQLException ex) {
                    // Don't expect issues looking up, if no record exists.
                }
            }
            if (null == layout) {
                layout = createLayout(layoutDescriptor);
            }
            return layout;
        }
    }

    /**
     * Shared resources are found by "SharedResource::::" plus selfHref and built from the
     * descriptor when missing.
     */
    public SharedResource getOrCreateSharedResource(SharedResourceDescriptor sharedResourceDescriptor)
    {
        synchronized(_sharedResourceLock) {
            SharedResource sharedResource = null;
            synchronized (SharedResource.DATABASE_LOCK) {
                try {
                    sharedResource = SharedResource.getDao().queryForId("SharedResource::::" + sharedResourceDescriptor.selfHref);
                } catch (SQLException ex) {
                    // Don't expect issues looking up, if no record exists.
                }
            }
            if (null == sharedResource) {
                sharedResource = createSharedResource(sharedResourceDescriptor);
            }
            return sharedResource;
        }
    }

    private SharedResource createSharedResource(SharedResourceDescriptor descriptor)
    {
        SharedResource newResource = new SharedResource(descriptor);
        this._applicationGraph.inject(newResource);
        newResource.postConstruct();
        return newResource;
    }

    /**
     * Join between an article and a shared resource; no lookup is done, so each call builds a new
     * row object.
     */
    public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> ref)
    {
        ArticleSharedResource articleSharedResource = new ArticleSharedResource(article, resource, ref);
        this._applicationGraph.inject(articleSharedResource);
        articleSharedResource.postConstruct();
        return articleSharedResource;
    }

    /**
     * Same as the article join, but for a dynamic banner and its shared resource.
     */
    public DynamicBannerSharedResource createDynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource resource, UnversionedReference<SharedResource> ref) 
    {
        DynamicBannerSharedResource dynamicBannerSharedResource = new DynamicBannerSharedResource(dynamicBanner, resource, ref);
        this._applicationGraph.inject(dynamicBannerSharedResource);
        dynamicBannerSharedResource.postConstruct();
        return dynamicBannerSharedResource;
    }

    /**
     * Builds a collection element at a given chunk and position with a sort value and card
     * template, passing true as the last constructor flag.
     */
    public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex, String sortValue, CardTemplate cardTemplate)
    {
        CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, sortValue, cardTemplate, true);
        this._applicationGraph.inject(collectionElement);
        collectionElement.postConstruct();
        return collectionElement;
    }

    /**
     * Sideloaded elements carry no sort value or card template and pass false as the last flag;
     * only this variant is serialized on _collectionElementLock.
     */
    public CollectionElement createCollectionElementForSideloading(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex)
    {
        synchronized (_collectionElementLock) {
            CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null, null, false);
            this._applicationGraph.inject(collectionElement);
            collectionElement.postConstruct();
            return collectionElement;
        }
    }

    private CardTemplate createCardTemplate(CardTemplateDescriptor desc)
    {
        CardTemplate cardTemplate = new CardTemplate(desc);
        this._applicationGraph.inject(cardTemplate);
        cardTemplate.postConstruct();
        return cardTemplate;
    }

    /**
     * Card templates are found by "CardTemplate::::" plus selfHref, with no sideloaded check.
     */
    public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc)
    { 
        synchronized(_cardLock) {
            CardTemplate cardTemplate = null;
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    cardTemplate = CardTemplate.getDao().queryForId("CardTemplate::::" + desc.selfHref);
                } catch (SQLException ex) {
                    // Don't expect issues looking up, if no record exists.
                }
            }
            if (null == cardTemplate) {
                cardTemplate = createCardTemplate(desc);
            }
            return cardTemplate;
        }
    }
    
    private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate template)
    {
        LayoutCardTemplate newLayoutCardTemplate = new LayoutCardTemplate(layout, template);
        this._applicationGraph.inject(newLayoutCardTemplate);
        newLayoutCardTemplate.postConstruct();
        return newLayoutCardTemplate;
    }

    /**
     * A layout-template join has no href, so it is looked up by matching both foreign-key columns
     * instead of by id.
     */
    public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate template)
    {
        synchronized(_layoutCardTemplateLock) {
            LayoutCardTemplate layoutCardTemplate = null;
            synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                try {
                    // queryForFirst returns the first row with this layout and template, or null
                    // when there is none, which leads to creation.
                    layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder().where().
                            eq("layoutId", layout).and().
                            eq("cardTemplateId", template).queryForFirst();
                } catch (SQLException ex) {
                    // Don't expect issues looking up, if no record exists.
                }
            }
            if (null == layoutCardTemplate) {
                layoutCardTemplate = createLayoutCardTemplate(layout, template);
            }
            return layoutCardTemplate;
        }
    }

    /**
     * Only constructs the filtered view; it is neither injected nor given postConstruct.
     */
    public FilteredCollectionChunks createFilteredCollectionChunks(CollectionChunks unfilteredCollectionChunks,
        Map<String,Boolean> visibilityMap, SignalFactory signalFactory)
    {
        FilteredCollectionChunks filteredCollectionChunks = new FilteredCollectionChunks(unfilteredCollectionChunks, visibilityMap, signalFactory);
        return filteredCollectionChunks;
    }

    /**
     * Injected but not given postConstruct, unlike most objects built here.
     */
    public CollectionChunks createCollectionChunks(Collection collection)
    {
        CollectionChunks chunks = new CollectionChunks(collection);
        this._applicationGraph.inject(chunks);
        return chunks;
    }

    /**
     * Builds a PagedChunk with the true flag and stores it once at once, before it has been
     * filled.
     */
    private PagedChunk createSignalingChunk(CollectionChunks chunks)
    {
        PagedChunk chunk = new PagedChunk(chunks, true);
        this._applicationGraph.inject(chunk);
        chunk.postConstruct();

        try {
            // A failed persist is only logged; the chunk is still returned.
            chunk.persist();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Persist PagedChunk failed."); 
        }

        return chunk;
    }

    /**
     * Fills the chunk from an elements descriptor and stores it again, so a chunk is written
     * twice: once empty, once filled.
     */
    public PagedChunk createSignalingChunk(CollectionChunks chunks, ElementsDescriptor desc) 
    {
        PagedChunk chunk = createSignalingChunk(chunks);
        chunk.init(desc);

        try {
            chunk.persist();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Persist PagedChunk failed."); 
        }

        return chunk;
    }

    /**
     * Same two-step write as the descriptor overload, but filled from existing collection
     * elements.
     */
    public PagedChunk createSignalingChunk(CollectionChunks chunks, List<CollectionElement> elements) 
    {
        PagedChunk chunk = createSignalingChunk(chunks);
        chunk.init(elements);

        try {
            chunk.persist();
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Persist PagedChunk failed."); 
        }

        return chunk;
    }
    
    /**
     * Entitlements are built fresh each time; none are looked up.
     */
    public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor)
    {
        Entitlement entitlement = new Entitlement(entitlementDescriptor);
        this._applicationGraph.inject(entitlement);
        entitlement.postConstruct();
        return entitlement;
    }
    
    /**
     * A null descriptor marks the absence of an entitlement; this object is injected but never
     * given postConstruct.
     */
    public Entitlement createNonEntitlement()
    {
        Entitlement entitlement = new Entitlement(null);
        this._applicationGraph.inject(entitlement);
        return entitlement;
    }

    /**
     * The raw-typed constructor call is what lets one method build references to any entity type.
     */
    public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T currentVersion) {
        UnversionedReference<T> ref = new UnversionedReference(entityId, currentVersion);
        this._applicationGraph.inject(ref);
        ref.postConstruct();
        return ref;
    }

    /**
     * Unlike the other lookups, the reference is found by the plain entity id with no type prefix,
     * and creation happens inside the DATABASE_LOCK.
     */
    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T currentVersion) {
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                UnversionedReference<T> reference = UnversionedReference.getDao().queryForId(entityId);
                if (reference != null) {
                    return reference;
                } else {
                    // With nothing stored and no current version to point at, no reference is made
                    // and null is returned.
                    if (currentVersion == null) {
                        return null;
                    } else {
                        return createUnversionedReference(entityId, currentVersion);
                    }
                }
            } catch(SQLException e) {
                // A database error also gives null, so callers must handle null on both paths.
                return null;
            }
           
        }
    }
    
    
    public MasterAccount createMasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications)
    {
        MasterAccount masterAccount =  new MasterAccount(id, title, permissions, publications);
        this._applicationGraph.inject(masterAccount);
        masterAccount.postConstruct();
        return masterAccount;
    }
    
    public PreflightPublication createPreflightPublication(String id, String title, String name, String publicationLink, ArrayList<String> permissions)
    {
        return new PreflightPublication(id, title, name, publicationLink, permissions);
    }
    
    
    /**
     * Returns all stored master accounts in their natural order; the result is null if the query
     * fails.
     */
    public List<MasterAccount> getPreflightMasterAccounts() {
        synchronized (_preflightMasterAccountsLock) {
            List<MasterAccount> accounts = null;
            synchronized (MasterAccount.DATABASE_LOCK) {
                try {
                    accounts = MasterAccount.getDao().queryForAll();
                } catch (SQLException ex) {
                    // Don't expect issues looking up, if no record exists.
                }
            }
            if ((null != accounts) && ! accounts.isEmpty()) {
                // Collections.sort needs MasterAccount to be Comparable; an empty list is returned
                // as is.
                Collections.sort(accounts);
            }
            return accounts;
        }
    }
    
    /**
     * Turns an entity id and a version into a request path; for "urn:p1:article:a1" and version
     * "3" it yields "/publication/p1/" plus the type's lowercased EDS id, then
     * "/a1;version=3?deviceSegment=" plus the current segment.
     */
    public String generateVersionedHref(String entityId, String version) {
        // A null entityId throws a NullPointerException here.
        String[] stringTokens = entityId.split(":");
        // "urn:{projectId}:{entityType}:{entityName}"
        String result = null;
        // Exactly four colon-separated parts are required, so a name that contains a colon, or an
        // id without the "urn" head, gives null.
        if ((stringTokens != null) && (stringTokens.length == 4)) {
            String projectId = stringTokens[1];
            EntityType type = EntityType.parse(stringTokens[2]);
            String entityName = stringTokens[3];
            Map<String, String> vars = new HashMap<String, String>();
            vars.put("publicationId", projectId);
            vars.put("entityType", type.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            vars.put("deviceSegment", _settingsService.getSegmentName());
            vars.put("version", version);
            result = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}", vars);
            if (type == EntityType.VIEW) {
                // View entities also get the embed-all query parameter added by HttpUtils.
                result = _httpUtils.includeEmbedAllParam(result);
            }
        }
        return result;
    }
    
    /**
     * Builds "urn:{projectId}:{type}:{name}" from the configured project id, for example "urn:p1:"
     * plus the type's lowercased EDS id plus ":a1" for the name "a1"; this is the form that
     * generateVersionedHref splits apart.
     */
    public String generateEntityId(EntityType type, String entityName) {
        String result = null;
        // A null type or name gives a null id, which shell descriptors then carry as their
        // entityId.
        if ((null != type) && (null != entityName)) {
            Map<String,String> vars = new HashMap<String,String>();
            vars.put("publicationId", _settingsService.getProjectId());
            vars.put("entityType", type.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            result = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", vars);
        }
        return result;
    }
    
}
