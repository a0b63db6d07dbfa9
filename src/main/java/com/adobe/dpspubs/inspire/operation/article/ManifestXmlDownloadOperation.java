/*
 * Downloads an article's manifest.xml into the article root by overriding the hooks of
 * AbstractArticleDownloadOperation. doWork records and persists that the download has begun, then
 * runs the base flow. startDownloads builds the delivery URL, backs up an existing manifest when
 * an upgrade is pending, adds entitlement headers for protected articles and queues the single
 * file. On success the article's manifest value is cleared and MANIFEST_XML is recorded; on
 * failure the error is logged and the backup, if any, is put back. Progress reporting is switched
 * off.
 */
package com.adobe.dpspubs.inspire.operation.article;

import android.util.Base64;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.entitlement.Entitlement;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * An "operation" to download the manifest.xml file associated with an Article.
 * 
 * @see AbstractArticleDownloadOperation
 */
public class ManifestXmlDownloadOperation extends AbstractArticleDownloadOperation {
    /**
     * Used only to look up the entitlement that signs requests for protected articles.
     */
    @Inject EntitlementService _entitlementService;

	protected final Article _article;
	protected final Collection _collection;

	public ManifestXmlDownloadOperation(Article article, Collection collection,
										DpsDownloadManager downloadManager, ThreadUtils threadUtils,
										SettingsService settingsService)
	throws IOException {

		// _key, _settingsService and _loggingService, used below, are inherited from the base
		// class.
		super(article, null, downloadManager, threadUtils, null, settingsService);

        _article = article;
		_collection = collection;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_article));

        checkForInterruption();

		// persist that download has started
		_article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
		// Persisted before super.doWork, so the initiated state is stored even if the download
		// then fails.
		_article.persist();

		super.doWork();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_article));
	}

	@Override
	protected OperationProgress getOperationProgress(
			HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		//no-op, we do not have any progress to return
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress progress) {
		//no-op - not supposed to do any progress updates from here
	}

	@Override
	protected void prepareDownloads() throws Exception {
		//no-op
	}

	/**
	 * Creates a download task for the manifest link.
	 */
	@Override
	protected void startDownloads() throws Exception {
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Beginning manifest xml download for article: %s",
				DpsLog.getName(_article));

		String manifestXmlUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
		// A null URL aborts with IllegalStateException before any backup is made or any download
		// is queued.
		if (manifestXmlUrl == null) {
			throw new IllegalStateException(
					"Missing manifest xml url. Was an article refresh operation performed?");
		}

		// backup a pre-existing copy of the manifest.xml (if existing); it is restored if the download fails
		backupManifestXML();

		List<NameValuePair> headers = new ArrayList<>();
		// Headers are added only for PROTECTED articles. Otherwise, or when no granting
		// entitlement is found, the list stays empty and the request carries no entitlement
		// headers.
		if(_article.getAccessState() == AccessState.PROTECTED) {
            // The lookup key is the collection's product ids followed by the article's, joined
            // without removing duplicates.
            Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(
                    _collection.getProductIds(), _article.getProductIds())));
			if(entitlement != null && entitlement.isEntitlement()) {
				headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
				headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				// The ticket is sent as Base64 of its UTF-8 bytes with NO_WRAP, so the header
				// value has no line breaks; e.g. a ticket "ab" becomes "YWI=".
				headers.add(new BasicNameValuePair(
						"x-es-ticket",
						Base64.encodeToString(
								entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8),
								Base64.NO_WRAP)));
			}
		}

		// Downloads into the article's temp root with the article root as destination, saving the
		// file as manifest.xml.
		prepareAndStartDownload(manifestXmlUrl, _article.getTempRoot(),
				_article.getRoot(), "manifest.xml", null, headers, true);
	}

	@Override
	protected void onOperationSuccess() {
        // The article's manifest value is cleared with null once the new manifest.xml is in place.
        _article.setManifest(_key, this, null);
		_article.setDownloaded(_key, this, Article.DownloadPart.MANIFEST_XML);
		// A failed persist is logged locally and sent to the logging service but not rethrown, so
		// success handling still finishes.
		try {
			_article.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e,
					"Failed to persist Article changes");

            _loggingService.createLogBuilder()
                    .setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
                    .setMessage("Failed to persist Article changes")
                    .send();
		}

		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Successful manifest xml download for article: %s",
				DpsLog.getName(_article));
	}

	@Override
	protected void onOperationFailure() {
		String errorMessage = "Failed manifest xml download for article: " + _article.getId();
		DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);

        _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();

		// Runs after the error is logged, putting the backed-up copy back in place of whatever
		// manifest.xml is now present.
		restoreManifestXML();
	}

	/**
	 * Only a manifest present while an upgrade is pending is moved to manifest.bk. A failed rename
	 * is only logged, and the download still goes ahead.
	 */
	private void backupManifestXML() {
		File destinationFile = new File (_article.getRoot(), "manifest.xml");
		if (destinationFile.exists()) {
			if (_article.isUpgradePending()) {

				// destination file exists, rename locally before downloading
				File backupFile = new File (_article.getRoot(), "manifest.bk");

				// Removes any earlier backup so the rename targets a free path.
				backupFile.delete();
				boolean result = destinationFile.renameTo(backupFile);
				if (!result) {
					DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to backup manifest.xml for article:%s", _article.getId());
				}
			} else {
				// found a manifest.xml file where we didnt expect one.
				DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Unexpected re-download of manifest.xml: %s", _article.getId());
			}
		}
	}

	/**
	 * Acts only when manifest.bk exists. The current manifest.xml is deleted first so the rename
	 * has a free target, and a failed rename is only logged.
	 */
	private void restoreManifestXML() {
		File backupFile = new File (_article.getRoot(), "manifest.bk");
		if (backupFile.exists()) {
			// we have a backup file, lets restore that
			File destinationFile = new File(_article.getRoot(), "manifest.xml");

			destinationFile.delete();
			boolean result = backupFile.renameTo(destinationFile);
			if (!result) {
				DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to restore manifest.xml for article:%s", _article.getId());
			}
		}
	}
}
