/*
 * Runs two paywall scenarios against the content server and IInAppBillingService.Stub, which
 * records each request by name and can be seeded with purchases. In the first, the store holds
 * nothing. The HUD's offers dialog and the protected article's paywall list the same offer, and
 * choosing it asks the store for a buy intent. No purchase follows, so the article is never
 * fetched and no entitlement is granted. In the second, a purchase seeded before launch is
 * restored and its receipt entitles the product, after which the protected article downloads with
 * no paywall.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewParent;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.Screen;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementScreens;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.Article;
import com.android.vending.billing.IInAppBillingService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the protected article's paywall and the HUD's offers dialog, whose purchase the store does
 * not make; restore finds none. A purchase that the store holds is restored and opens the article.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    @Before
    public void freshStart() throws Exception {
        // Resets the billing stub before each test, because the second test seeds a purchase and
        // the first expects the store to hold none.
        IInAppBillingService.Stub.reset();
        Screen.freshProcess();
    }

    @After
    public void stopServer() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void theProtectedArticleStaysLockedWhenThePurchaseIsNotMade() throws Exception {
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        // the first launch asks about usage tracking; the user answers before tapping on
        AppRun.answerOptIn(false);
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        // purchases are restored at the first collection load: the store holds none
        for (int i = 0; i < 50 && !IInAppBillingService.Stub.requests().contains("getPurchases"); i++) {
            EntitlementScreens.pass(100);
        }
        assertTrue(IInAppBillingService.Stub.requests().contains("getPurchases"));

        EntitlementScreens.drawerItem(activity, "Premium Stories").performClick();
        EntitlementScreens.settle(activity, 10000);

        // the HUD's offers item opens the paywall dialog with the collection's offers
        EntitlementScreens.waitForText(activity, activity.getString(R.string.menu_buy), 30000).performClick();
        EntitlementScreens.settle(activity, 3000);
        // The dialog is found by its fragment tag, so this string must match the tag it is shown
        // under.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PaywallDialog");
        assertNotNull(dialog);
        View dialogView = dialog.getDialog().getWindow().getDecorView();
        chooseOffer(activity, dialogView);
        // The dialog must still be showing after the offer is chosen, since no purchase came back;
        // the test then cancels it by hand.
        assertTrue("the dialog stays", dialog.getDialog().isShowing());
        dialog.getDialog().cancel();
        EntitlementScreens.settle(activity, 2000);

        // the protected article opens to the paywall, with the same offers
        EntitlementScreens.card(activity, "A Protected Article").performClick();
        EntitlementScreens.settle(activity, 10000);
        View decor = activity.getWindow().getDecorView();
        EntitlementScreens.waitForText(activity, activity.getString(R.string.paywall_purchase_options), 10000).performClick();
        EntitlementScreens.settle(activity, 3000);
        assertNotNull(AppRun.findText(decor, activity.getString(R.string.paywall_article_unavailable_with_offers_subtext)));
        chooseOffer(activity, decor);

        Article article = Article.getDao().queryForId("Article::::/publication/p1/article/prot1;version=1");
        assertFalse("the protected content is not fetched", article.isInstalled());
        assertNotNull("the paywall stays", AppRun.findText(decor, "All premium stories"));
        // Every entitlement the service holds must be false, not only p1.premium.
        for (Entitlement entitlement : entitlementService.getEntitlements().values()) {
            assertFalse(entitlement.isEntitlement());
        }
    }

    @Test
    public void aPurchaseTheStoreHoldsIsRestoredAndOpensTheProtectedArticle() throws Exception {
        // bought before this process started: its first collection load restores it
        IInAppBillingService.Stub.addPurchase("p1.premium", "{\"productId\":\"p1.premium\",\"orderId\":\"o1\",\"packageName\":"
                + "\"com.adobe.dpspubs.inspire\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "s1");
        // The purchase is seeded before the server and the app start, so it is already in the
        // store when the first collection load restores purchases.
        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        AppRun.answerOptIn(false);
        EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        // the receipt is posted and accepted; a refresh sent before that may first record p1.premium as not entitled
        Entitlement premium = entitlementService.getEntitlements().get("p1.premium");
        // Polls up to 100 times at 100 ms. An entitlement first recorded as false does not end the
        // loop, which waits for it to turn true.
        for (int i = 0; i < 100 && (premium == null || !premium.isEntitlement()); i++) {
            EntitlementScreens.pass(100);
            premium = entitlementService.getEntitlements().get("p1.premium");
        }
        assertNotNull(premium);
        assertTrue("the receipt entitles the product", premium.isEntitlement());
        // The sources list must be receipt alone, so the entitlement comes from the posted receipt
        // and nothing else.
        assertEquals("[receipt]", premium.getSources().toString());

        EntitlementScreens.drawerItem(activity, "Premium Stories").performClick();
        EntitlementScreens.settle(activity, 10000);
        EntitlementScreens.card(activity, "A Protected Article").performClick();
        String id = "Article::::/publication/p1/article/prot1;version=1";
        // Allows up to 10 s, in 100 ms steps, for the protected article's content to be installed
        // after its card is tapped.
        for (int i = 0; i < 100 && !Article.getDao().queryForId(id).isInstalled(); i++) {
            EntitlementScreens.pass(100);
        }
        assertTrue("the protected content is fetched", Article.getDao().queryForId(id).isInstalled());
        EntitlementScreens.settle(activity, 5000);
        // The paywall's purchase-options text must be absent once the article is open.
        assertNull("no paywall", AppRun.findText(activity.getWindow().getDecorView(), activity.getString(R.string.paywall_purchase_options)));
    }

    /** Taps the stand-in's offer, which asks the store to buy; the store does not sell. */
    private static void chooseOffer(CollectionActivity activity, View screen) {
        View offer = AppRun.findText(screen, "All premium stories");
        assertNotNull("the paywall lists the offer", offer);
        assertNotNull("with the store's price", AppRun.findText(screen, "$0.99"));
        ViewParent parent = offer.getParent();
        // Climbs the parents of the offer's text view until it reaches the OfferItemView that
        // takes the click, so the offer text must lie inside an OfferItemView.
        while (!(parent instanceof OfferItemView)) {
            parent = parent.getParent();
        }
        // Counting the requests before the click lets the check below look only at the requests
        // this click made.
        int asked = IInAppBillingService.Stub.requests().size();
        ((View) parent).performClick();
        EntitlementScreens.settle(activity, 3000);
        List<String> requests = IInAppBillingService.Stub.requests();
        assertTrue("a purchase is asked of the store: " + requests, requests.subList(asked, requests.size()).contains("getBuyIntent p1.premium"));
    }
}
