/*
 * Checks that the application Robolectric created is the instance MainApplication exposes
 * statically, that its object graph hands out one instance per class and has filled static fields,
 * that settings load from the bundled resource, and that the publication reference starts as a
 * shell and is cached.
 */
package com.adobe.dpspubs.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.PdfUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startsThroughTheManifestWithGraphSettingsAndShellPublication() throws Exception {
        // Robolectric builds the application class the manifest names before the test runs, so
        // this cast fails if the manifest names another class.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getApplication());

        // the graph injects singletons, and the static injections are done
        SettingsService settings = app.getApplicationGraph().get(SettingsService.class);
        assertSame(settings, app.getApplicationGraph().get(SettingsService.class));
        assertNotNull(app.getApplicationGraph().get(HttpUtils.class).getHttpClient());
        // The static field is read by reflection, and get(null) works because it is static; a
        // non-null value shows the graph's static injection has run.
        Field staticField = PdfUtils.class.getDeclaredField("_preferencesService");
        staticField.setAccessible(true);
        assertNotNull(staticField.get(null));

        // the settings come from res/raw/application_settings.xml
        assertEquals("p1", settings.getProjectId());
        assertEquals("http://127.0.0.1:8380/config", settings.getString("Endpoints/ConfigurationService"));

        // a fresh start has a shell of the configured publication, kept across calls
        UnversionedReference<Publication> publication = MainApplication.getPublication();
        assertTrue(publication.getCurrent().isShell());
        assertEquals("urn:p1", publication.getCurrent().getEntityId());
        // assertSame rather than assertEquals: a second call must return the very same reference
        // object, not a new shell.
        assertSame(publication, MainApplication.getPublication());
    }
}
