package com.adobe.dpspubs.inspire.purchasing;

import android.content.res.Resources;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app as a publisher that sells through Google Play would build it, for a test's
 * {@code @Config(application = GooglePlayApplication.class)}: MainApplication reading the shipped
 * res/raw/application_settings.xml with Marketplace GooglePlay and a metering dwell of 2 seconds.
 * The shipped file stays as it is.
 */
public class GooglePlayApplication extends MainApplication {
    private Resources _resources;

    @Override
    public Resources getResources() {
        if (_resources == null) {
            Resources shipped = super.getResources();
            _resources = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) throws NotFoundException {
                    InputStream in = super.openRawResource(id);
                    if (id != R.raw.application_settings) {
                        return in;
                    }
                    String settings = read(in)
                            .replace("<Marketplace>None</Marketplace>", "<Marketplace>GooglePlay</Marketplace>")
                            .replace("</Android>", "<MeteringDwell><Phone>2</Phone><Tablet>2</Tablet></MeteringDwell></Android>");
                    return new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8));
                }
            };
        }
        return _resources;
    }

    private static String read(InputStream in) {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Resources.NotFoundException("application_settings: " + e);
        }
    }
}
