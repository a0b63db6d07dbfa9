package com.adobe.dpspubs.inspire.operation.download;

import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.logging.LoggingService;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for the following type:
 * <ul>
 * <li> {@link com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperation}
 * </ul>
 * Provides members injection for the {@code @Inject} annotated fields
 * and delegates to the binding of its super class.
 */
public final class DynamicContentDownloadAndParseOperation$$InjectAdapter
    extends Binding<DynamicContentDownloadAndParseOperation>
    implements MembersInjector<DynamicContentDownloadAndParseOperation> {
  private Binding<BackgroundExecutor> _executor;

  private Binding<LoggingService> _loggingService;

  private Binding<ChromeCustomization> _chromeCustomization;

  private Binding<FontUtils> _fontUtils;

  /**
   * The binding for the superclass members is requested as a library binding that needs no
   * injections of its own. Its injectMembers call completes the injection of inherited fields.
   */
  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  public DynamicContentDownloadAndParseOperation$$InjectAdapter() {
    super(null, "members/com.adobe.dpspubs.inspire.operation.download.DynamicContentDownloadAndParseOperation", false, DynamicContentDownloadAndParseOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are looked up by the fully qualified type name as the key, and a "members/" prefix
    // marks a members-injection binding.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.dpspubs.inspire.logging.LoggingService", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dpspubs.inspire.chrome.ChromeCustomization", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FontUtils", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.download.AbstractDynamicContentDownloadOperation", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All of these are members-injection dependencies, because the operation is built with its
    // constructor and not by this binding. That is also why getBindings is left empty.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * and any inject of its super class
   */
  @Override
  public void injectMembers(DynamicContentDownloadAndParseOperation object) {
    // The field order here has no effect on the result. The superclass members are injected last.
    object._executor = _executor.get();
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
    supertype.injectMembers(object);
  }

}
