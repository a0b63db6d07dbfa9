package com.adobe.dpspubs.inspire.content;

import android.graphics.Rect;

import com.adobe.dpspubs.inspire.articlemodel.Dimension;
import com.adobe.dpspubs.inspire.articlemodel.HorizontalJustification;
import com.adobe.dpspubs.inspire.articlemodel.ScalingBehavior;
import com.adobe.dpspubs.inspire.articlemodel.VerticalJustification;
import com.adobe.dpspubs.inspire.image.RefCountedBitmap;
import com.adobe.dpspubs.inspire.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Base class for renderers that produce a bitmap. Rendering runs as a task on the
 * prioritized task scheduler handed to the renderer.
 */
public abstract class AbstractRenderer {

    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;
    private LoadPriority _loadPriority = null;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    /**
     * Create a new renderer, wired to use the task scheduler to submit requests.
     *
     * @param taskScheduler - The task scheduler to use when running tasks.
     */
    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    /**
     * Render this element asynchronously.
     *
     * @return A ListenableFuture that will be resolved to a reference counted bitmap that contains
     * the rendered content.
     */
    @SuppressWarnings("unchecked")
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> complete) {

        // setLoadPriority must be called before the first render, because scheduling needs a
        // priority.
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> renderTask;
        // Calls made while a render is pending share the same task. Their complete callback is
        // ignored, so only the first caller's callback is attached.
        if (_renderTask != null) {
            // We already have an active render in progress
            renderTask = _renderTask;
        } else {
            // Create a new render task
            renderTask = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });
            // Clears the task reference on both success and failure, so the next call starts a
            // fresh render. Cancelling the task counts as a failure here.
            Futures.addCallback(renderTask, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable throwable) {
                    AbstractRenderer.this.clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap refCountedBitmap) {
                    AbstractRenderer.this.clearRenderTask();
                }
            }, MoreExecutors.directExecutor());
            // Add the user's callback
            if (complete != null) {
              Futures.addCallback(renderTask, complete, MoreExecutors.directExecutor());
            }
            // Schedule the render task
            _taskScheduler.schedule(renderTask, _loadPriority);
            // The task is stored only after scheduling. Both happen under this object's lock, so a
            // concurrent call cannot schedule a second task.
            _renderTask = renderTask;
        }

        return renderTask;
    }

    /**
     * Set the load priority of this renderer.
     *
     * @param loadPriority - The new load priority to use.
     */
    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        if (loadPriority != _loadPriority) {
            //If there is an active render task then we need to reschedule it with the new priority
            if (_renderTask != null) {
                // Hands the same task to the scheduler again with the new priority. How a task
                // scheduled twice is handled is left to the scheduler.
                _taskScheduler.schedule(_renderTask, loadPriority);
            }
            _loadPriority = loadPriority;
        }
    }

    /**
     * Cancel any pending operation; see also unload.
     */
    public synchronized void cancel() {
        // Cancelling with interruption triggers onFailure, which clears the reference again, and
        // that is harmless.
        if (_renderTask != null) {
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    /**
     * Clear the active render task reference.
     */
    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    public boolean isViewportScalable() {
        return false;
    }

    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
    }

    public void setViewport(Rect currentVisRect) {
    }

    public Rect getViewport() {
        return null;
    }

    public void setContentDeclaredSize(Dimension size) {
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
    }

    public void unload() {
    }

    public void setWindowSize(Dimension windowSize) {
    }

    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
    }

    public void setVerticalJustification(VerticalJustification verticalJustification) {
    }

    /**
     * Runs on a scheduler thread, not the caller's. Out of memory is declared explicitly because
     * bitmap allocation may fail.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
}
