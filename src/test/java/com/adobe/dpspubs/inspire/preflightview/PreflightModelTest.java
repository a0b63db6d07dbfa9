/*
 * Builds a server folder holding the config file and a written permissions answer. That answer
 * gives a non-admin master three projects and an admin master one, and the test checks the lists
 * PreflightModel reports through its refreshed signal. The signal's handler puts each dispatched
 * list into a blocking queue, so the test thread can wait for it with a timeout. After the server
 * goes down, refreshAccounts is called repeatedly until a report arrives, and that report must be
 * the same list object as before.
 */
package com.adobe.dpspubs.inspire.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.PreviewAppRunner;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.model.preflight.PreflightPublication;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.standin.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** PreflightModel's project list: who keeps which projects of the permissions answer, in which order, and a failed refresh. */
@RunWith(PreviewAppRunner.class)
public class PreflightModelTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * poll with a timeout returns null when no refresh has reported in time.
     */
    private final LinkedBlockingQueue<List<MasterAccount>> _refreshed = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void nonAdminsKeepProducerProjectsAdminsAllAndAFailedRefreshKeepsTheList() throws Exception {
        File root = _folder.newFolder();
        new File(root, "config").mkdirs();
        new File(root, "amas").mkdirs();
        Files.copy(new File(ContentServer.DEFAULT_FOLDER, "config/1.xml").toPath(), new File(root, "config/1.xml").toPath());
        // Single quotes keep the JSON readable inside Java strings and are all turned into double
        // quotes before the file is written.
        Files.write(new File(root, "amas/permissions.json").toPath(), ("{'masters':["
                + "{'id':'m1','title':'Publisher','permissions':['producer_preview'],'publications':["
                + " {'id':'b','title':'beta','permissions':['producer_layout_view']},"
                + " {'id':'c','title':'Gamma','permissions':['reader','admin_users']},"
                + " {'id':'a','title':'Alpha','permissions':['reader','producer_content_add']}]},"
                + "{'id':'m2','title':'Admin Org','permissions':['master_admin'],'publications':["
                + " {'id':'x','title':'Xray','permissions':['reader']}]}]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        AppRun.startServer(root);

        PreflightModel model = MainApplication.getApplication().getApplicationGraph().get(PreflightModel.class);
        model.getAccountListRefreshedSignal().add(new Signal.Handler<List<MasterAccount>>() {
            @Override
            public void onDispatch(List<MasterAccount> accounts) {
                // A null list is queued as an empty one, because LinkedBlockingQueue rejects null
                // elements.
                _refreshed.add(accounts == null ? new ArrayList<MasterAccount>() : accounts);
            }
        });
        model.refreshAccounts();
        List<MasterAccount> accounts = _refreshed.poll(10, TimeUnit.SECONDS);

        // a non-admin keeps the projects with a producer permission, by title; an admin keeps all
        assertEquals("[Alpha, beta]", titles(accounts.get(0).getPublications()));
        // m2 holds master_admin, so Xray is kept even though its only permission is reader.
        assertEquals("[Xray]", titles(accounts.get(1).getPublications()));
        assertTrue(model.isPublicationViewPermitted("a"));
        assertTrue(model.isPublicationViewPermitted("x"));
        assertFalse(model.isPublicationViewPermitted("c"));
        // A null id is never permitted.
        assertFalse(model.isPublicationViewPermitted(null));

        // with the server down the refresh still reports, with the list it had; a request made before
        // the first refresh has cleared its guard is ignored, so it is asked again until one reports
        AppRun.takeServerDown();
        List<MasterAccount> again = null;
        // Up to 50 tries of 200 ms each, about 10 s in all, ending at the first report.
        for (int i = 0; i < 50 && again == null; i++) {
            model.refreshAccounts();
            again = _refreshed.poll(200, TimeUnit.MILLISECONDS);
        }
        // assertSame: the failed refresh reports the very list object it had, and the model still
        // holds that same object.
        assertSame(accounts, again);
        assertSame(accounts, model.getAccounts());
    }

    private static String titles(List<PreflightPublication> publications) {
        List<String> titles = new ArrayList<>();
        for (PreflightPublication publication : publications) {
            titles.add(publication.getTitle());
        }
        return titles.toString();
    }
}
