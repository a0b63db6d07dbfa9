package com.adobe.dpspubs.inspire.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.ArticleEvents;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocialShareService {

    @Inject
    public SocialShareService() {

    }

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ArticleEvents _articleEvents;

    /**
     * Builds the article's share URL. A null URL becomes "", so callers always receive a non-null
     * string.
     */
    public String getCompleteSocialShareUrl(ContentElement article, CollectionElement collectionElement, String shareMethod) {
        String url = article.getSocialSharingUrl();
        if (url == null) url = "";
        // Only URLs containing this host get the viewRef and channel query parameters. The code
        // appends with "&", so it expects the URL to already carry a query string. Any other URL,
        // and the empty string used for a null URL, is returned unchanged.
        if (url.contains("adobe.com/ssp")) {
            // see if we have the latest version for this article, if so append
            String viewRef = collectionElement.getCollection().getLatestVersionHref();
            // sideloaded collections get no viewRef
            if(collectionElement.getCollection().isSideloaded())
            {
                // A sideloaded collection never gets a viewRef, even when a latest version href
                // exists.
                viewRef = null;
            }
            if (viewRef != null) {
                url = url + "&viewRef=" + viewRef;
            }
            if (shareMethod != null && !shareMethod.isEmpty()) {
                url = url + "&channel=" + shareMethod;
            }
        }

        return url;
    }

    public String getGenericText(ContentElement article, CollectionElement collectionElement, String shareMethod) {
        return article.getTitle() + " " + getCompleteSocialShareUrl(article, collectionElement, shareMethod);
    }

    public String getFacebookText(ContentElement article, CollectionElement collectionElement) {
        return getCompleteSocialShareUrl(article, collectionElement, "Facebook");
    }

    public String getTwitterText(ContentElement article, CollectionElement collectionElement) {
        String shareText;
        String title = article.getTitle();
        String shortTitle = article.getShortTitle();
        final int MAX_TWEET_LENGTH = 116;
        // Dropping one character leaves room for the ellipsis, so a truncated title is always
        // exactly MAX_TWEET_LENGTH long: 115 characters plus the ellipsis is 116.
        final int MAX_TWEET_SUBSTRING = MAX_TWEET_LENGTH - 1; // make room for the ellipsis character
        String appendString = "\u2026"; // ellipsis character

        // A title of 116 characters or fewer is used as is and the short title is ignored. Only a
        // longer title falls back to the short title, which is itself cut when it is also over the
        // limit. This expects getShortTitle() to be non-null whenever the title is too long.
        if ( title.length() > MAX_TWEET_LENGTH ) {
            if ( shortTitle.isEmpty() ) {
                shareText = title.substring(0, MAX_TWEET_SUBSTRING) + appendString;
            } else if ( shortTitle.length() > MAX_TWEET_LENGTH ) {
                shareText = shortTitle.substring(0, MAX_TWEET_SUBSTRING) + appendString;
            } else {
                shareText = shortTitle;
            }
        } else {
            shareText = title;
        }

        return shareText + " " + getCompleteSocialShareUrl(article, collectionElement, "Twitter");
    }

    public String getEmailSubject(ContentElement article) {
        return article.getTitle();
    }

    /**
     * Prefers the full article text when the element is an Article, then the abstract, then the
     * short abstract, and otherwise "". The result is never null.
     */
    public String getArticleText(ContentElement article) {
        String articleText = null;
        if (article instanceof Article) {
            Article viewrAsset = (Article) article;
            articleText = viewrAsset.getArticleText();
        }
        if (articleText == null) {
            if (article.getAbstract() != null) {
                articleText = article.getAbstract();
            } else if (article.getShortAbstract() != null) {
                articleText = article.getShortAbstract();
            } else {
                articleText = "";
            }
        }

        return articleText;
    }

    /**
     * Maps the chosen share target to an analytics channel name and records it. Nothing is tracked
     * when the component, its package or class name, or the collection element is null; "unknown"
     * is returned then. An unrecognised package is reported under its own package name.
     */
    public String sendAnalytics(ComponentName component, CollectionElement collectionElement) {
        String channelName = "unknown";
        if (component != null && collectionElement != null) {
            String packageName = component.getPackageName();
            String className = component.getClassName();
            if (packageName != null && className != null) {
                if (packageName.equals("com.facebook.katana")) {
                    channelName = "Facebook";
                } else if (packageName.equals("com.twitter.android")) {
                    channelName = "Twitter";
                } else if (packageName.equals("com.pinterest")) {
                    channelName = "Pinterest";
                } else if (packageName.equals("com.google.android.apps.plus")) {
                    channelName = "GooglePlus";
                } else if (packageName.equals("com.google.android.gm")) {
                    channelName = "Mail";
                } else if (packageName.equals("com.google.android.apps.docs")) {
                    // A Docs activity that matches neither class still reports "unknown", but the
                    // share is tracked.
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        channelName = "CopyToPasteboard";
                    } else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {
                        channelName = "GoogleDrive";
                    }
                } else if (packageName.equals("com.tencent.mm")) {
                    channelName = "WeChat";
                } else if (packageName.equals("com.sina.weibo")) {
                    channelName = "Weibo";
                } else if (packageName.equals("com.tencent.WBlog")) {
                    channelName = "TencentWeibo";
                } else {
                    channelName = packageName;
                }

                _articleEvents.trackSocialShare(collectionElement, channelName);
            }
        }

        return channelName;
    }

    /**
     * Article text and title are inserted into the HTML without escaping, so markup in them is
     * rendered by Html.fromHtml.
     */
    public Spanned getEmailText(ContentElement article, CollectionElement collectionElement, Resources r) {
        String title = "<p><b>" + article.getTitle() + "</b></p>";
        String text = "<p>" + getArticleText(article) + "</p>";
        String readMore = "<p><a href=" + getCompleteSocialShareUrl(article, collectionElement, "Mail") + ">" + r.getString(R.string.read_more) + "</a></p>";
        String sharedVia = "<p>" + String.format(r.getString(R.string.shared_via), _deviceUtils.getApplicationLabel()) + "</p>";
        String emailMessage = "<br>" + title + text + readMore + "<p>--</p>" + sharedVia;

        return Html.fromHtml(emailMessage);
    }

    /**
     * Builds a chooser that lists recognised social networks before the generic targets. When no
     * activity can handle text/plain, the plain send intent is returned instead of a chooser.
     */
    public Intent getShareIntent(Context context, CollectionElement collectionElement, String socialShareReceiverId) {
        /* get the packageManager to talk to the system */
        PackageManager pm = context.getPackageManager();
        Resources r = context.getResources();

        ContentElement article = collectionElement.getContentElement();

        // Create a PendingIntent to be triggered when a social network is chosen
        Intent updateIntent = new Intent("social.analytics." + socialShareReceiverId);
        updateIntent.setPackage(MainApplication.getAppContext().getPackageName());
        // The broadcast is limited to this app's package and its action is keyed by the receiver
        // id, so only the matching receiver gets the chosen target.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
        IntentSender sender = pendingIntent.getIntentSender();

        /* Create the sharing intent */
        Intent intent = new Intent(Intent.ACTION_SEND);

        /* set the type to text */
        intent.setType("text/plain");

        // returned as is when no activity can handle it
        Intent chooser = intent;

        /* create the intent resolver which will query the system for all options which can handle the above intent */
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();


        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {

                boolean foundSocialNetwork = false;

                /* create a new intent with action sharing */
                Intent thisIntent = new Intent(Intent.ACTION_SEND);
                thisIntent.setType("text/plain");

                /* put a generic title and link in it */
                thisIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(article, collectionElement, resolveInfo.activityInfo.name));

                /* set the intents package from the resolve info */
                thisIntent.setPackage(resolveInfo.activityInfo.packageName);
                thisIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                // Now let's customize some different sharing options depending on which app we are sharing with
                if (thisIntent.getPackage().equals("com.facebook.katana")) {
                    thisIntent.putExtra(Intent.EXTRA_TEXT, getFacebookText(article, collectionElement));
                    foundSocialNetwork = true;
                } else if (thisIntent.getPackage().equals("com.twitter.android")) {
                    thisIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText(article, collectionElement));
                    /* intents for DM and normal posting are the same, so give the DM activity its own label */
                    if (resolveInfo.activityInfo.name.contains("DMActivity")) {
                        // The Twitter direct message and post activities accept the same intent,
                        // so the DM target gets its own label to tell them apart in the chooser.
                        thisIntent = new LabeledIntent(thisIntent, resolveInfo.activityInfo.packageName, "Direct Message", resolveInfo.icon);
                    }
                    foundSocialNetwork = true;
                } else if (thisIntent.getPackage().equals("com.pinterest")) {
                    thisIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(article, collectionElement, "Pinterest"));
                    foundSocialNetwork = true;
                } else if (thisIntent.getPackage().equals("com.google.android.apps.plus")) {
                    thisIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(article, collectionElement, "GooglePlus"));
                    foundSocialNetwork = true;
                } else if (thisIntent.getPackage().equals("com.google.android.gm")) {
                    // This changes the type of the template intent used for the activity query,
                    // not thisIntent, which stays text/plain. The email body is passed as a
                    // Spanned rather than a String.
                    intent.setType("text/html");
                    thisIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(article));
                    thisIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(article, collectionElement, r));
                    foundSocialNetwork = true;
                } else if (thisIntent.getPackage().equals("com.google.android.apps.docs") && resolveInfo.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                    thisIntent.putExtra(Intent.EXTRA_TEXT, getCompleteSocialShareUrl(article, collectionElement, "CopyToPasteboard"));
                    foundSocialNetwork = true;
                }

                // Now let's make sure our specific social network intents get listed before the general system ones
                if (foundSocialNetwork) {
                    // Recognised networks go to the front of the list in reverse discovery order,
                    // and all other targets are appended. This order decides which intent is
                    // removed below.
                    targetedShareIntents.add(0, thisIntent);
                } else {
                    targetedShareIntents.add(thisIntent);
                }
            }

            /* then create a new chooser and make a parcelable list of intents above - this is how its done to allow custom sorting.
               create the chooser by invoking the system with our list of intents */
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // From API level 22 on, the chooser reports the chosen target through the IntentSender, which tracks the social share analytics
                chooser = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), r.getString(R.string.chooser_title), sender);
            } else {
                // Below API level 22, track social share as unknown since we don't know what kind of share is performed
                chooser = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), r.getString(R.string.chooser_title));
                // Without the IntentSender callback, the share is counted when the chooser is
                // built, even if the user cancels.
                _articleEvents.trackSocialShare(collectionElement, "unknown");
            }

            /* add all our custom intents to the chooser */
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        }

        return chooser;
    }
}
