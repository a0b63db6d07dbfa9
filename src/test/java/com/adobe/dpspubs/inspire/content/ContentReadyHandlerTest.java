/*
 * Drives a ContentReadyHandler over two contents, a page and an overlay, and records what its
 * listener is told. The handler reports show for its key only when every content has reached the
 * threshold ready state, and hide when one drops below it. Each change is made through a content's
 * lifecycle delegate, and the handler reacts at once. While disabled it stays silent. When enabled
 * again it reports the state that now holds.
 */
package com.adobe.dpspubs.inspire.content;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.content.delegates.ContentLifecycleDelegate;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle;
import com.adobe.dpspubs.inspire.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A page and its overlays show together, once all are fully ready, and hide again when one falls back. */
@RunWith(RobolectricTestRunner.class)
public class ContentReadyHandlerTest {

    /**
     * Builds the smallest IContent the handler needs: a real ContentLifecycleDelegate whose ready
     * state the test sets directly, and a plain View on the Robolectric application.
     */
    private static IContent content() {
        final View view = new View(RuntimeEnvironment.getApplication());
        return new IContent() {
            private final ContentLifecycleDelegate _delegate =
                    new ContentLifecycleDelegate(this, LoadPriority.ContentType.TILE_FOREGROUND, new SignalFactory());

            @Override
            public View getView() {
                return view;
            }

            @Override
            public IContentLifecycle getLifecycleDelegate() {
                return _delegate;
            }

            @Override
            public boolean setLayerType(int layerType) {
                // No layer type is applied, and no memory is estimated; the handler's behaviour
                // here does not depend on either.
                return false;
            }

            @Override
            public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
                return 0;
            }
        };
    }

    @Test
    public void showsWhenAllAreReadyAndHidesWhenOneFallsBack() {
        final List<String> calls = new ArrayList<String>();
        final IContent page = content();
        final IContent overlay = content();
        // Only the page starts at FULL, so creating the handler must not report show while the
        // overlay has not reached FULL.
        page.getLifecycleDelegate().setReadyState(ReadyState.FULL);
        final ContentReadyHandler handler = new ContentReadyHandler("tile", Arrays.asList(page, overlay),
                new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object key) {
                        calls.add("show " + key);
                    }

                    @Override
                    public void onHideContent(Object key) {
                        calls.add("hide " + key);
                    }
                }, ReadyState.FULL, MainApplication.getApplication().getApplicationGraph().get(ThreadUtils.class));
        assertEquals(0, calls.size());

        // PARTIAL is below the FULL threshold, so the set as a whole is still not ready.
        overlay.getLifecycleDelegate().setReadyState(ReadyState.PARTIAL);
        assertEquals(0, calls.size());
        // Now both contents are FULL, which gives exactly one show for the key tile.
        overlay.getLifecycleDelegate().setReadyState(ReadyState.FULL);
        assertEquals(Arrays.asList("show tile"), calls);
        // One content falling below the threshold is enough to hide the whole set.
        page.getLifecycleDelegate().setReadyState(ReadyState.PARTIAL);
        assertEquals(Arrays.asList("show tile", "hide tile"), calls);

        // Disabled, it reports nothing; enabled again, it reports what changed meanwhile.
        handler.setEnabled(false);
        // Both contents are FULL again while the handler is disabled, so nothing is recorded and
        // the count stays at 2.
        page.getLifecycleDelegate().setReadyState(ReadyState.FULL);
        assertEquals(2, calls.size());
        // Enabling finds the set ready, and show is reported once.
        handler.setEnabled(true);
        assertEquals(Arrays.asList("show tile", "hide tile", "show tile"), calls);
    }
}
