/*
 * Tests the entitlement checks of ArticleViewUtils against entities made by the application's
 * EntityFactory, with no server or UI involved. Each test takes the factory, the entitlement
 * service and the utils from the application's object graph, builds articles and collections from
 * descriptors, and seeds the service's entitlement map directly. A product id with any entry in
 * that map, an entitlement or a refusal, counts as known; the assertions check which access states
 * and shells still need a refresh, and whether an article must wait for its collection's
 * entitlements.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.entitlement.EntitlementDescriptor;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.vo.ArticleDescriptor;
import com.adobe.dpspubs.inspire.model.vo.BannerDescriptor;
import com.adobe.dpspubs.inspire.model.vo.CollectionDescriptor;

import java.util.Arrays;
import java.util.Collections;

import dagger.ObjectGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** When ArticleViewUtils asks for an article's or a collection's entitlements before showing it. */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewUtilsTest {
    private EntityFactory _factory;
    private EntitlementService _entitlementService;
    private ArticleViewUtils _utils;

    @Before
    public void getServices() {
        // Robolectric gives each test a new application, so every test starts with a fresh graph
        // and an empty entitlement map.
        ObjectGraph graph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
        _factory = graph.get(EntityFactory.class);
        _entitlementService = graph.get(EntitlementService.class);
        _utils = graph.get(ArticleViewUtils.class);
    }

    /**
     * Builds an article from a descriptor, so the access state, shell and sideloaded flags under
     * test are set exactly.
     */
    private Article article(String name, String accessState, boolean shell, boolean sideloaded) {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.selfHref = "/publication/p1/article/" + name;
        descriptor.name = name;
        descriptor.accessState = accessState;
        descriptor.isShell = shell;
        descriptor.isSideloaded = sideloaded;
        // The product id is "p." plus the name, so article "a4" is tied to "p.a4", the id that
        // entitle("p.a4") seeds.
        descriptor.productIds = Collections.singletonList("p." + name);
        return _factory.getOrCreateArticle(descriptor);
    }

    private Collection collection(String name, String productId) {
        CollectionDescriptor descriptor = new CollectionDescriptor();
        descriptor.selfHref = "/publication/p1/view/" + name;
        descriptor.name = name;
        descriptor.isShell = false;
        descriptor.productIds = Collections.singletonList(productId);
        return _factory.getOrCreateCollection(descriptor);
    }

    /**
     * Puts a real entitlement into the service's own map, keyed by product id and time-stamped
     * now.
     */
    private void entitle(String productId) {
        EntitlementDescriptor descriptor = new EntitlementDescriptor();
        descriptor.productId = productId;
        descriptor.sources = Arrays.asList("receipt");
        descriptor.duration = 3600000;
        descriptor.timeStamp = System.currentTimeMillis();
        _entitlementService.getEntitlements().put(productId, _factory.createEntitlement(descriptor));
    }

    /**
     * A non-entitlement is still an entry in the map, so the product counts as known, only
     * refused.
     */
    private void refuse(String productId) {
        _entitlementService.getEntitlements().put(productId, _factory.createNonEntitlement());
    }

    @Test
    public void articlesThatAreNotFreeNeedTheirEntitlementsKnown() {
        // Free and sideloaded articles need no refresh even with nothing known, whatever their
        // access state.
        assertFalse("free", _utils.needsEntitlementRefresh(article("a1", "free", false, false)));
        assertFalse("sideloaded", _utils.needsEntitlementRefresh(article("a2", "protected", false, true)));
        Article metered = article("a3", "metered", false, false);
        Article bought = article("a4", "protected", false, false);
        Article refused = article("a5", "protected", false, false);
        // Metered and protected articles need a refresh while their product id has no entry in the
        // map.
        assertTrue("metered, nothing known", _utils.needsEntitlementRefresh(metered));
        assertTrue("protected, nothing known", _utils.needsEntitlementRefresh(bought));
        entitle("p.a4");
        refuse("p.a5");
        assertFalse("an entitlement is known", _utils.needsEntitlementRefresh(bought));
        // A refusal stops the refresh as much as an entitlement does; only an absent entry asks
        // for one.
        assertFalse("a refusal is known too", _utils.needsEntitlementRefresh(refused));

        Collection collection = collection("c1", "p.c1");
        // A collection follows the same rule, keyed by its own product id.
        assertTrue(_utils.needsEntitlementRefresh(collection));
        refuse("p.c1");
        assertFalse(_utils.needsEntitlementRefresh(collection));

        BannerDescriptor banner = new BannerDescriptor();
        banner.selfHref = "/publication/p1/banner/b1";
        try {
            _utils.needsEntitlementRefresh(_factory.getOrCreateBanner(banner));
            // Reached only if a banner is accepted; the expected IllegalArgumentException skips
            // it.
            fail("only articles and collections have entitlements to refresh");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anArticleWaitsForItsCollectionsEntitlementsUnlessItIsFree() {
        // c2's product id stays without an entry, while c3's is refused and so known.
        Collection unknown = collection("c2", "p.c2");
        Collection known = collection("c3", "p.c3");
        refuse("p.c3");
        Article free = article("b1", "free", false, false);
        Article protectedArticle = article("b2", "protected", false, false);
        Article shell = article("b3", "free", true, false);

        // A protected article in a collection whose entitlements are unknown must wait for them,
        // and so needs the update operation.
        assertTrue(_utils.needsSynchronousEntitlementRefresh(unknown, protectedArticle));
        assertTrue(_utils.needsUpdateOperation(protectedArticle, unknown));
        // a free article is shown at once; the collection's entitlements come in the background
        assertFalse(_utils.needsSynchronousEntitlementRefresh(unknown, free));
        assertFalse(_utils.needsUpdateOperation(free, unknown));
        // Once the collection's entitlements are known, the protected article need not wait for
        // them.
        assertFalse(_utils.needsSynchronousEntitlementRefresh(known, protectedArticle));
        assertFalse("the article's own entitlement is asked only with the collection's",
                _utils.needsUpdateOperation(protectedArticle, known));
        // a shell is refreshed before it is shown, whatever its access
        assertTrue(_utils.needsRefresh(shell));
        assertTrue(_utils.needsUpdateOperation(shell, known));
        entitle("p.b2");
        // With the article's own entitlement known, no update is needed, even though its
        // collection's entitlements are still unknown.
        assertFalse(_utils.needsUpdateOperation(protectedArticle, unknown));
    }
}
