package com.adobe.dpspubs.inspire.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import com.adobe.dpspubs.inspire.articlemodel.HtmlAsset;
import com.adobe.dpspubs.inspire.articlemodel.LayoutType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.ArticleScrollPosition;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.Tile;
import com.adobe.dpspubs.inspire.model.enums.AccessState;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.vo.DynamicContentManifestDescriptor;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility to grab useful stuff dealing with an article.
 */
@Singleton
public class ArticleViewUtils
{
	@Inject BackgroundExecutor _executor;

	@Inject
	public ArticleViewUtils() { /* pass */ }

	public boolean isHtmlArticle(ContentElement<?> element)
	{
		// An article counts as HTML if it is either PhoneGap or manifest-based, or has the legacy
		// single-HTML-tile layout.
		return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
	}

	public boolean isJupiterHtmlArticle(ContentElement<?> element)
	{
		boolean isJupiter = false;
		if (element instanceof Article)
		{
			final Article article = (Article) element;
			//Is PhoneGap published
			if(article.isServedFromPhoneGap())
			{
				isJupiter = true;
			}
			//Is Jupiter published
			else
			{
				final DynamicContentManifestDescriptor manifest = article.getManifest();
				if (manifest != null && manifest.isHtmlIndexType())
					isJupiter = true;
			}
		}
		return isJupiter;
	}

	public boolean isLegacyHtmlArticle(ContentElement<?> element)
	{
		boolean isLegacy = false;
		if(element instanceof Article)
		{
			Article article = (Article) element;
			List<Tile> tiles = article.getTiles();
			// Only exactly one tile whose content is an HtmlAsset qualifies; zero or several tiles
			// do not. Assumes getTiles never returns null.
			isLegacy = (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset);
		}
		return isLegacy;
	}

	/**
	 * Returns null when the content is neither PhoneGap-served, manifest HTML, nor a
	 * single-HTML-tile article.
	 */
	public Uri getDynamicContentHtmlUri(DynamicContent dynamicContent)
	{
		Uri uri = null;

		// PhoneGap-served articles are loaded from their content href.
		if((dynamicContent instanceof Article) && ((Article) dynamicContent).isServedFromPhoneGap())
		{
			uri = Uri.parse(dynamicContent.getContentHref());
		}
		else
		{
			final DynamicContentManifestDescriptor manifest = dynamicContent.getManifest();

			// Resolve the manifest's HTML index file against the content root
			if(manifest != null && "text/html".equals(manifest.indexType))
			{
				File root = dynamicContent.getRoot();
				File file = new File(root, manifest.indexHRef);
				uri = Uri.fromFile(file);
			}
			// Only one HTML tile exists, where the tile's path is the file path.
			else if (dynamicContent instanceof Article)
			{
				Article article = (Article) dynamicContent;
				List<Tile> tiles = article.getTiles();
				if (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset)
				{
					File root = dynamicContent.getRoot();
					File file = new File(root, tiles.get(0).content.source);
					return Uri.fromFile(file);
				}
			}
		}
		return uri;
	}

	public DirectoryType getSideloadedDirectoryType(File topFile)
	{
		boolean foundJupiterManifest = false, foundSubJupiterManifest = false;
		boolean foundFolioManifest = false, foundSubFolioManifest = false;
		final File[] topLevelFiles = topFile.listFiles();
		if (topLevelFiles != null)
		{
			for (final File level1 : topLevelFiles)
			{
				if (level1 != null)
				{
					// Names match case-insensitively, so "MANIFEST.XML" and "folio.xml" are
					// recognised too.
					if ("manifest.xml".compareToIgnoreCase(level1.getName()) == 0)
					{
						foundJupiterManifest = true;
					}
					else if ("Folio.xml".compareToIgnoreCase(level1.getName()) == 0)
					{
						foundFolioManifest = true;
					}
					// One of the top-level elements is a folder. Check inside the folder for potential manifests.
					else if (level1.isDirectory())
					{
						final File[] subLevelFiles = level1.listFiles();
						if (subLevelFiles != null)
						{
							for (final File level2 : subLevelFiles)
							{
								if (level2 != null)
								{
									// Already found a Folio/Jupiter manifest, no need to keep checking
									if (foundSubFolioManifest == false && "Folio.xml".compareToIgnoreCase(level2.getName()) == 0)
									{
										foundSubFolioManifest = true;
									}
									else if (foundSubJupiterManifest == false && "manifest.xml".compareToIgnoreCase(level2.getName()) == 0)
										foundSubJupiterManifest = true;
								}
							}
						}
					}
				}
			}
		}
		// A top-level manifest.xml wins over everything else, including Folio.xml at any level. A
		// top-level Folio.xml alone is one folio article, while folio manifests one level down, or
		// any sub-level manifest.xml, make it a collection.
		if (foundJupiterManifest)
			return DirectoryType.JUPITER_ARTICLE;
		else if (foundFolioManifest && foundSubFolioManifest == false)
			return DirectoryType.FOLIO_ARTICLE;
		else if (foundSubJupiterManifest == true || (foundFolioManifest && foundSubFolioManifest))
			return DirectoryType.ARTICLE_COLLECTION;
		return DirectoryType.NONE;
	}

	/**
	 * Checks if this article needs to be refreshed, or if its entitlements need to be updated before presenting.
	 *
	 * @return True if an update operation needs to be enqueued.
	 */
	public boolean needsUpdateOperation(Article article, Collection collection)
	{
		// Entitlements only force an update when the collection needs a blocking refresh and the
		// article itself also lacks entitlement.
		return needsRefresh(article) ||
				(needsSynchronousEntitlementRefresh(collection, article) && needsEntitlementRefresh(article));
	}

	public boolean needsRefresh(ContentElement contentElement)
	{
		// We refresh all shells before viewing them (unless they're sideloaded).
		return (contentElement.isShell() && !contentElement.isSideloaded());
	}

	public boolean needsEntitlementRefresh(ContentElement contentElement)
	{
		// We return true when:
		// - The ContentElement is a Collection and we don't have entitlements for it, or...
		// - The ContentElement is an Article and:
		//    - It isn't a sideloaded Article, and...
		//    - It is not free, and...
		//    - We don't have it's entitlement.
		if (contentElement instanceof Collection)
		{
			return !contentElement.hasEntitlement();
		}
		else if (contentElement instanceof Article)
		{
			return !(contentElement.isSideloaded() ||
					((Article) contentElement).getAccessState() == AccessState.FREE ||
					contentElement.hasEntitlement());
		}
		else
		{ // Only Collections or Articles are expected.
			// Any ContentElement other than Collection or Article throws rather than returning
			// false.
			throw new IllegalArgumentException("Unexpected ContentElement " + contentElement);
		}
	}

	/**
	 * Has a side effect: for a free article in an unentitled collection it starts a background
	 * refresh and returns false, so calling it twice queues two refreshes.
	 */
	public boolean needsSynchronousEntitlementRefresh(final Collection collection, Article article)
	{
		if (needsEntitlementRefresh(collection))
		{
			// If the article is free, but we don't have the collection's entitlements, the user should still be able
			// to view the article. Therefore, we refresh the collection's entitlements in the background instead of
			// blocking on them.
			if (article.getAccessState() == AccessState.FREE)
			{
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
				_executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						collection.refreshEntitlements();
					}
				});
			}
			else
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Calculates the pixel offset into the article from the element's saved scroll position.
	 * For vertical articles the page gap is added per page.
	 */
	public int calculateArticleOffset(final CollectionElement collectionElement, final Article article, final int unscaledPageGap)
	{
		int offset = 0;
		if (collectionElement != null && article != null)
		{
			final ArticleScrollPosition position = (ArticleScrollPosition) collectionElement.getScrollPosition();
			List<Tile> tiles = article.getTiles();
			if (position != null && !tiles.isEmpty())
			{
				boolean isHorizontal = article.getLayoutPolicy() == LayoutType.HORIZONTAL;

				if (position.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET)
				{ // If the options flag is set, recalculate the offset from the saved position information instead of using the stored pixel offset.
					int focusIndex = 0;
					double offsetAmount = position.getFractionOffset();
					// Calculate a focusIndex for percentage values (since they're relative to the  article's dimensions).
					if (position.isPercentage())
					{
						int totalSize = 0;
						// We don't need to use getScaledBounds here, because percentages are relative to the 'meaning' of the content represented by the tiles. (Which scale-adjusting the tile bounds would transform improperly.)
						for(Tile tile : tiles) totalSize += isHorizontal ? tile.bounds.width() : tile.bounds.height();
						// Percentage offsets span the summed tile sizes along the layout axis.
						// Example: tiles 1000 and 500 high with 80 gives 1200, which passes the
						// first tile and becomes 200/500 = 0.4 into tile index 1.
						double offsetScalar = offsetAmount / 100f * totalSize;
						for(Tile tile : tiles)
						{
							int tileSize = isHorizontal ? tile.bounds.width() : tile.bounds.height();
							double newOffsetScalar = offsetScalar - tileSize;
							// If the offset runs past every tile, the loop ends with focusIndex
							// equal to tiles.size(), which the clamp below moves to the start of
							// the last tile.
							if(newOffsetScalar <= 0)
							{
								// The offset falls within this tile; express it as a fraction of the tile.
								offsetAmount = offsetScalar / tileSize;
								break;
							}
							else offsetScalar = newOffsetScalar;
							focusIndex++;
						}
					}
					else
					{
						focusIndex = position.getFocusIndex();
					}
					// If focus index is -1 or larger than the last index, set to the start of the last tile
					if(focusIndex == -1 || focusIndex >= tiles.size())
					{
						focusIndex = tiles.size() - 1;
						offsetAmount = 0;
					}
					// If focus index is less than 0, set to the first tile's first pixel.
					else if(focusIndex < 0)
					{
						focusIndex = 0;
						offsetAmount = 0f;
					}
					// Offset as a fraction of the tile's width/height, starting at the tile's edge.
					Rect tileBounds = tiles.get(focusIndex).bounds;
					if (isHorizontal)
						offset = tileBounds.left + (int) Math.round(tileBounds.width() * offsetAmount);
					else
					{
						// Vertical offsets add one page gap per tile before the focus tile minus
						// one, so focus index 0 subtracts a gap. Horizontal offsets get no gap.
						offset = tileBounds.top + (int) Math.round(tileBounds.height() * offsetAmount) + ((focusIndex - 1) * unscaledPageGap);
					}
				}
				else
				{
					// Without the recalculation flag the stored pixel offset is used as is,
					// ignoring tiles and gap.
					offset = position.getPixelOffset();
				}
			}
		}
		return offset;
	}

	public static enum DirectoryType
	{
		ARTICLE_COLLECTION, FOLIO_ARTICLE, JUPITER_ARTICLE, NONE
	}
}
