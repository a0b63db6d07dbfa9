/*
 * Parses an article's manifest.xml into a descriptor and stores it on the article, doing nothing
 * when the article already holds a manifest. For an article that is not yet installed, it first
 * reads the manifests of the entity's other article versions into a map keyed by href and then
 * md5, and copies each matching file into this article's folder. Those other versions are
 * registered as purge blockers for the whole copy and released afterwards, and the purgeable size
 * is recomputed only if a file was copied. Every copy source and destination must resolve inside
 * its own article root.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.articlemodel.parser.ArticleManifestXmlReader;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.vo.ArticleManifestDescriptor;
import com.adobe.dpspubs.inspire.model.vo.Resource;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationProgress;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress>
{
    private final Article _article;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final StreamFactory _streamFactory;
    private final ArticleManifestXmlReader _articleManifestXmlReader;

    /**
     * Set through members injection rather than the constructor, and used only when copying from
     * other versions, so injection must happen before doWork runs on an article that is not
     * installed.
     */
    @Inject
    PurgeManager _purgeManager;

    public ManifestXmlParseOperation(Article article, FileUtils fileUtils, DatabaseUtils databaseUtils, StreamFactory streamFactory, ArticleManifestXmlReader articleManifestXmlReader)
    {
        super(true);
        _isCancelable = true;
        _article = article;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _articleManifestXmlReader = articleManifestXmlReader;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_article));

        // Avoid re-parsing an available manifest descriptor if it exists.
        if (_article.getManifest() == null)
        {
            // The manifest is always read from manifest.xml directly under the article's root
            // folder.
            String basePath = _article.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning manifest parse for article %s at path %s", _article.getId(), basePath);
            File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
            // The descriptor is used below without a null check, so the reader is expected to
            // return a descriptor or throw.
            ArticleManifestDescriptor manifest = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);

            // Copy from prior versions if any to avoid downloading resources
            if (!_article.isInstalled(false)) {
                // Copying runs before the manifest is set on the article, so files taken from
                // other versions are already on disk when the descriptor is stored.
                handleResourceFromOtherVersionIfAny(manifest, _article);
            }

            // HTML index articles expose all their resources as shared resources
            if (manifest.isHtmlIndexType())
            {
                // Every resource value of the manifest becomes a shared resource, replacing any
                // sharedResources the reader produced; the array order follows the map's iteration
                // order.
                Collection<Resource> resources = manifest.resources.values();
                manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
            }

            // Once stored, getManifest returns non-null, so a later run of this operation skips
            // the parse.
            _article.setManifest(_key, this, manifest);

            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed manifest parse for article %s at path %s", _article.getId(), basePath);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_article));
        }


    }

    @Override
    public String getThreadDescription()
    {
        return _article.getId();
    }

    private void handleResourceFromOtherVersionIfAny(ArticleManifestDescriptor manifest, Article article) {
        // A manifest with no resources has nothing to match, so the database is not queried and no
        // purge blockers are registered.
        if (manifest.resources == null || manifest.resources.isEmpty())
            return;

        // Two-level map: href to (md5 to the first resource seen with that pair plus the root
        // folder it lives under).
        HashMap<String, HashMap<String, ResourceWithBasePath>> priorResourceMap = new HashMap<String, HashMap<String, ResourceWithBasePath>>();
        List<Article> priorArticles = _databaseUtils.getOtherVersionArticles(article.getEntityId(), article.getId());
        if (priorArticles == null || priorArticles.isEmpty())
            return;

        // Each other version is blocked from purging before its manifest is read, so its files
        // stay on disk until all copies below are done.
        for(Article priorArticle : priorArticles) {
            // Prevent other version's cache from being deleted while executing this operation
            _purgeManager.registerPurgeBlocker(priorArticle, this, false);
            updateOtherResourceMap(priorResourceMap, priorArticle);
        }

        boolean copied = false;

        for(Resource resource : manifest.resources.values()) {
            // The non-short-circuit |= still calls the copy for every resource after an earlier
            // one has succeeded.
            copied |= copyOtherResourceIfMatch(priorResourceMap, resource, article);
        }

        // Blockers are released only after every resource has been tried, matching the
        // registration loop one for one.
        for(Article priorArticle : priorArticles) {
            _purgeManager.unregisterPurgeBlocker(priorArticle, this, false, false);
        }

        if (copied) {
            _purgeManager.updatePurgeableSize(_article);
        }
    }

    /**
     * Adds one article's resources to the map, keeping the first entry for a repeated href and md5
     * pair. Example: if version A lists img/a.png with md5 X and version B lists img/a.png with
     * md5 X and md5 Y, the map ends as img/a.png to {X: A, Y: B}. Any exception is logged and
     * swallowed, so one unreadable version keeps the entries added before it and does not stop the
     * rest.
     */
    private void updateOtherResourceMap(HashMap<String, HashMap<String, ResourceWithBasePath>> map, Article article) {
        try {
            String basePath = article.getRoot().getAbsolutePath();
            File otherManifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(otherManifestXmlFile);
            ArticleManifestDescriptor otherManifestDesc = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);
            if (otherManifestDesc != null && otherManifestDesc.resources != null) {
                for(Resource resource : otherManifestDesc.resources.values()) {
                    ResourceWithBasePath resourceWithBasePath = new ResourceWithBasePath(resource, basePath);
                    HashMap<String, ResourceWithBasePath> hRefEntry = map.get(resource.href);
                    if (hRefEntry != null) {
                        ResourceWithBasePath md5Entry = hRefEntry.get(resource.md5);
                        if (md5Entry != null) {
                            // Add the resource to list only if the href + md5 doesn't already exist
                            continue;
                        }
                        hRefEntry.put(resource.md5, resourceWithBasePath);
                    } else {
                        map.put(resource.href, new HashMap<String, ResourceWithBasePath>());
                        map.get(resource.href).put(resource.md5, resourceWithBasePath);
                    }
                }
            }
        } catch(Exception e) {
            DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "updateOtherResourceMap failed on %s", article.getId());
        }
    }

 
    /**
     * Returns true only when a file was actually copied. The destination must lie inside this
     * article's root and not exist yet, so existing files are never overwritten. The source must
     * match on both href and md5, lie inside its own root, exist, and have the byte length its
     * manifest lists.
     */
    private boolean copyOtherResourceIfMatch(HashMap<String, HashMap<String, ResourceWithBasePath>> map, Resource currentResource, Article currentArticle) {
        String currentArticleBasePath = currentArticle.getRoot().getAbsolutePath();
        File toFile = _fileUtils.createFile(currentArticleBasePath + File.separatorChar + currentResource.href);
        if (!isWithinBasePath(toFile, currentArticleBasePath) || toFile.exists()) {
            return false;
        }

        HashMap<String, ResourceWithBasePath> hRefEntry = map.get(currentResource.href);
        if (hRefEntry == null) {
            return false;
        }

        // A file at the same href but with a different md5 is treated as different content and is
        // not copied.
        ResourceWithBasePath md5Entry = hRefEntry.get(currentResource.md5);
        if (md5Entry == null) {
            return false;
        }

        String otherArticleBasePath = md5Entry.basePath;

        File fromFile = _fileUtils.createFile(otherArticleBasePath + File.separatorChar + md5Entry.resource.href);
        try {
            // A size mismatch with the prior manifest, such as a partly written file, rejects the
            // copy.
            if (!isWithinBasePath(fromFile, otherArticleBasePath) || !fromFile.exists() || fromFile.length() != md5Entry.resource.length) {
                return false;
            }

            // The resource's href may name subfolders that do not exist yet in this article's
            // root.
            toFile.getParentFile().mkdirs();

            _fileUtils.copy(fromFile, toFile);

            return true;
        } catch(IOException e) {
            // A failed copy is logged and reported as not copied, so the remaining resources are
            // still tried.
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to copy %s to %s", fromFile.toString(), toFile.toString());
        }

        return false;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
     * appended to the base before the prefix test so that a root of /data/art1 does not accept
     * /data/art10/x. Any IOException counts as outside the base.
     */
    private static boolean isWithinBasePath(File file, String basePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pairs a resource from another version's manifest with that version's root folder, which is
     * needed to build the path to copy from.
     */
    private static class ResourceWithBasePath
    {
        public final String basePath;
        public final Resource resource;
        public ResourceWithBasePath(Resource resource, String basePath)
        {
            this.basePath = basePath;
            this.resource = resource;
        }
    }
}
