/*
 * Downloads an article's manifest.json from a delivery URL built from the article's content href.
 * For protected articles, the request carries entitlement signature headers. doWork computes the
 * URL and headers, stores them in fields and then hands over to the parent's doWork.
 * startDownloads reads those fields, so it depends on doWork having run first. prepareDownloads
 * does nothing and no progress object is produced. On success a debug line is logged. On failure a
 * warning is logged and an ArticleDownloadError event carrying the article id is sent through the
 * logging service.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ManifestJsonDownloadOperation extends AbstractArticleDownloadOperation {

	/**
	 * This is filled by member injection and used only in doWork to look up an existing
	 * entitlement.
	 */
	@Inject	EntitlementService _entitlementService;

	private String _manifestJsonUrl = null;
	
	private List<NameValuePair> _headers = null;
	protected final Article _article;
	protected final Collection _collection;
	
	public ManifestJsonDownloadOperation(Article article, Collection collection, DpsDownloadManager downloadManager, ThreadUtils threadUtils, SettingsService settingsService)
	throws IOException {
		super(article, null, downloadManager, threadUtils, null, settingsService, false);
		_article = article;
		_collection = collection;
	}

	@Override
	protected OperationProgress getOperationProgress(
			HashMap<File, DpsDownloadTask> pendingDownloads) {
		// No progress object is built: null is returned whatever the pending-downloads map holds.
		return null;
	}

	@Override
	public void doWork() throws Throwable {
		// Interruption is checked before the URL is built or any entitlement lookup is made.
		checkForInterruption();
		_manifestJsonUrl = _settingsService.createDeliveryUrl(_article.getContentHref());
		// A null delivery URL stops the operation here, before any download is started.
		if(this._manifestJsonUrl == null) {
			    throw new IllegalStateException("Missing manifest json url. Was an article refresh operation performed?");
		}
		// A fresh list is built on each doWork call. Unprotected articles, and protected articles
		// without a usable entitlement, send an empty header list.
		_headers = new ArrayList<NameValuePair>();
		if(_article.getAccessState() == AccessState.PROTECTED) {
			// Collection product ids come first and article product ids follow. The combined list
			// is passed in one lookup.
			final Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _article.getProductIds())));
			// Headers are added only when an entitlement exists and isEntitlement() is true.
			// Otherwise the download proceeds without them.
			if(entitlement != null && entitlement.isEntitlement()) {
				_headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
				_headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				// The access ticket's UTF-8 bytes are Base64-encoded with NO_WRAP, so the header
				// value contains no line breaks.
				_headers.add(new BasicNameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
			}
		}
		// The parent's doWork runs only after _manifestJsonUrl and _headers are set, because
		// startDownloads reads both.
		super.doWork();
	}
	
	@Override
	protected void prepareDownloads() throws Exception {
		//nothing to prepare
	}

	@Override
	protected void startDownloads() throws Exception {	
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for article:%s", this._article.getId());
		// The file is fetched as "manifest.json" with the stored headers. The article's temporary
		// root and final root are passed as the two locations.
		this.prepareAndStartDownload(_manifestJsonUrl, _article.getTempRoot(), _article.getRoot(), "manifest.json",null, _headers, true);
	}

	@Override
	protected void onOperationSuccess() {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for article:%s", this._article.getId());
	}

	@Override
	protected void onOperationFailure() {
		String errorMessage = "Failed manifest json download for article: "+_article.getId();
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);
		// Besides the warning, the failure is reported as an ArticleDownloadError client event,
		// with the article id as entity id and the same message.
		_loggingService.createLogBuilder()
			.setEntityId(_article.getId())
			.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
			.setMessage(errorMessage)
			.send();
	}
}
