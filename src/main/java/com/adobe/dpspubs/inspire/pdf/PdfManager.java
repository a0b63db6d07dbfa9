package com.adobe.dpspubs.inspire.pdf;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.utils.PdfUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {
    /**
     * A scheduler that runs one task at a time. It is built by createTaskScheduler, which the
     * InjectAdapter calls after field injection, so _backgroundExecutor is already set.
     */
    PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>> _taskScheduler;

    @Inject
    /**
     * backgroundExecutor a threadpool manager for scheduling background tasks.
     */
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public PdfManager() {
    }

    void createTaskScheduler() {
        _taskScheduler = new PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>>(_backgroundExecutor, 1);
    }

    public PdfLibrary getPdfLibrary() {
        // Holder classes create only the chosen library, lazily and once, on first access.
        return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance;
    }

    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

    private static class TetraPdfLibraryHolder {
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }
}
