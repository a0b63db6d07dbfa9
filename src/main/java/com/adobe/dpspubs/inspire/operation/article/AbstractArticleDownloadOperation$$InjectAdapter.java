/*
 * Dagger members-injection adapter for the abstract download operation. Its provide key is null,
 * so it can only fill fields on an existing instance and never create one. attach resolves the
 * logging service binding and the members binding of FileListDownloadOperation, and
 * getDependencies reports both.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractArticleDownloadOperation$$InjectAdapter extends Binding<AbstractArticleDownloadOperation> implements MembersInjector<AbstractArticleDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<FileListDownloadOperation> supertype;

  public AbstractArticleDownloadOperation$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.operation.article.AbstractArticleDownloadOperation", false, AbstractArticleDownloadOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", AbstractArticleDownloadOperation.class, getClass().getClassLoader());
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.FileListDownloadOperation", AbstractArticleDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(AbstractArticleDownloadOperation object) {
    object._loggingService = _loggingService.get();
    // The inherited fields declared in FileListDownloadOperation are filled by delegating to that
    // class's members binding. attach must have run first, or both bindings are null.
    supertype.injectMembers(object);
  }
}
