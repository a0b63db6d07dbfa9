/*
 * Turns overlay action model objects into Runnable tasks and defines the task types that carry
 * them out. The factory dispatches on the action's class: groups become parallel or sequence tasks
 * whose children are built recursively, sleeps become timed waits, link actions resolve a URI and
 * open it on the UI thread, and other overlay actions are handed to a target view through a
 * delegate. Cancellation travels upward as CancellationException, thrown when a wait is
 * interrupted or a target cancels, and group tasks catch it to stop looping. Children of groups
 * block until their target reports completion, while a top-level simple action returns at once.
 */
package com.adobe.dpspubs.inspire.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.articlemodel.BaseOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.OpenLinkAction;
import com.adobe.dpspubs.inspire.articlemodel.OverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.OverlayActionGroup;
import com.adobe.dpspubs.inspire.articlemodel.SleepOverlayAction;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.DynamicContentContext;
import com.adobe.dpspubs.inspire.collectionview.controller.NavigationController;
import com.adobe.dpspubs.inspire.content.overlays.ButtonOverlayView;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayView;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.UriUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Helper methods for executing overlay actions.
 */
public class OverlayActionTasks
{
   /**
    * Creates a task that can be executed off of an {@link BackgroundExecutor} or a UI thread and represents the
    * given overlay action.
    * 
    * @param context
    *           the collection context that provides the navigation controller and the overlay binding service.
    * @param action
    *           the overlay action for which to create an execution task.
    * @param sender
    *           the view that triggered the given action.
    * @param overlayId
    *           the unique id of the sender overlay object.
    * @param event
    *           the type of event on the sender overlay object that triggers this action.
    * @return the task that can be executed to resolve the action.
    */
   public static Runnable createTaskForAction(final CollectionContext context, final BaseOverlayAction action, final IOverlayView sender,
         final String overlayId, final OnEventOverlayBinding.Type event)
   {
      // Top-level actions pass forGroup as false, so a simple action started from here does not
      // wait for its target to finish.
      return internalCreateTaskForAction(context, action, sender, overlayId, event, false);
   }

   /**
    * Returns null for a null action, for a group whose type is neither PARALLEL nor SEQUENCE, and
    * for any other class not matched below. The group constructors skip null children.
    */
   private static Runnable internalCreateTaskForAction(final CollectionContext context, final BaseOverlayAction action,
         final IOverlayView sender, final String overlayId, final OnEventOverlayBinding.Type event, final boolean forGroup)
   {
      Runnable rv = null;

      // The instanceof tests run in this order and the first match wins, so a class matching more
      // than one branch gets the earlier task type.
      if (action instanceof OverlayActionGroup)
      {
         final OverlayActionGroup group = (OverlayActionGroup) action;

         if (group.type == OverlayActionGroup.Type.PARALLEL)
         {
            // A parallel group with exactly one child is replaced by that child's own task, built
            // with the caller's forGroup flag, so a lone action is not dispatched through the
            // background executor.
            if (group.actions != null && group.actions.size() == 1)
            {
               final BaseOverlayAction singleAction = group.actions.get(0);
               rv = internalCreateTaskForAction(context, singleAction, sender, overlayId, event, forGroup);
            }
            else
            {
               rv = new ParallelActionTask(context, group, sender, overlayId, event);
            }
         }
         else if (group.type == OverlayActionGroup.Type.SEQUENCE)
         {
            rv = new SequenceActionTask(context, group, sender, overlayId, event);
         }
      }
      else if (action instanceof SleepOverlayAction)
      {
         final SleepOverlayAction sleepAction = (SleepOverlayAction) action;
         // A loopCount of zero or below counts as one pass. For example, 500 ms with loopCount 3
         // becomes a single 1500 ms wait, and 500 ms with loopCount 0 stays 500 ms.
         final int loopCount = (sleepAction.loopCount > 0) ? sleepAction.loopCount : 1;

         rv = new SleepActionTask(sleepAction.timeInMs * loopCount);
      }
      else if (action instanceof OpenLinkAction)
      {
         rv = new OpenLinkActionTask((OpenLinkAction) action, sender, overlayId, context.getNavigationController());
      }
      else if (action instanceof OverlayAction)
      {
         // forGroup decides whether the task waits for the target's done or cancel callback before
         // returning; see invokeActionOnTarget.
         rv = new SimpleActionTask((OverlayAction) action, sender, event, context.getOverlayBindingActionService(), forGroup);
      }

      if (rv == null)
         DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");

      return rv;
   }

   /**
    * Each pass starts every child on the background executor and returns only when all of them
    * have ended, repeating for the group's loop count.
    */
   public static class ParallelActionTask implements Runnable
   {
      private final OverlayActionGroup _group;
      private final List<Runnable> _tasks = new ArrayList<Runnable>();
      @Inject
      BackgroundExecutor _backgroundExecutor;      

      ParallelActionTask(final CollectionContext context, final OverlayActionGroup group, final IOverlayView sender, final String overlayId,
            final OnEventOverlayBinding.Type event)
      {
         // Injection fills _backgroundExecutor, which runActions needs; it must happen before run
         // is called.
         MainApplication.getApplication().getApplicationGraph().inject(this);
         _group = group;

         // Children are built with forGroup true, so a simple action holds its executor thread
         // until its target reports done, and the latch in runActions counts real completions.
         for(final BaseOverlayAction action : _group.actions)
         {
            final Runnable task = internalCreateTaskForAction(context, action, sender, overlayId, event, true);
            if (task != null)
               _tasks.add(task);
         }
      }

      @Override
      public void run()
      {
         if (!_tasks.isEmpty())
         {
            // A CancellationException from any pass ends all looping; it is swallowed here, and
            // only the log line follows.
            try
            {
               // A negative loopCount repeats passes until one is cancelled. Zero runs no pass,
               // and a positive count such as 2 runs exactly two passes.
               if (_group.loopCount < 0)
               {
                  while (true)
                     runActions();
               }
               else
               {
                  for (int i = _group.loopCount; i > 0; --i)
                     runActions();
               }
            }
            catch (final CancellationException e)
            {

            }
         }
         DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
      }

      /**
       * Waits for every child of the pass to finish before returning, so looped passes do not
       * overlap. A CancellationException thrown inside a child on the executor thread is
       * rethrown here once the pass has finished.
       */
      private void runActions() throws CancellationException      {
         // The latch starts at the number of children, and each wrapper counts down in a finally
         // block, so a child that throws still releases the wait.
         final CountDownLatch finished = new CountDownLatch(_tasks.size());
         final AtomicBoolean canceled = new AtomicBoolean(false);
         for (final Runnable task : _tasks) {
            _backgroundExecutor.execute(new Runnable() {
               
               @Override
               public void run() {
                  try {
                     task.run();
                  } catch (final CancellationException e) {
                     // An exception thrown on an executor thread cannot reach this thread, so the
                     // shared flag carries the cancellation back for the check after the wait.
                     canceled.set(true);
                  } finally {
                     finished.countDown();
                  }
               }
            });
         }
         try {
            finished.await();
         } catch (final InterruptedException e) {
            // If the waiting thread is interrupted, this is reported as a cancellation, which
            // stops the caller's loop.
            throw new CancellationException();
         }
         if (canceled.get())
            throw new CancellationException();
      }
   }

   /**
    * Runs the children one after another on the calling thread. Since they are built with forGroup
    * true, each simple action finishes before the next starts. A CancellationException from any
    * child skips the remaining children and all later passes.
    */
   private static class SequenceActionTask implements Runnable
   {
      private final OverlayActionGroup _group;
      private final List<Runnable> _tasks = new ArrayList<Runnable>();

      SequenceActionTask(final CollectionContext context, final OverlayActionGroup group, final IOverlayView sender, final String overlayId,
            final OnEventOverlayBinding.Type event)
      {
         _group = group;

         for(final BaseOverlayAction action : _group.actions)
         {
            final Runnable task = internalCreateTaskForAction(context, action, sender, overlayId, event, true);
            if (task != null)
               _tasks.add(task);
         }
      }

      @Override
      public void run()
      {
         if (!_tasks.isEmpty())
         {
            try
            {
               // The loop rules match the parallel task: a negative count loops until cancelled,
               // and zero runs nothing.
               if (_group.loopCount < 0)
               {
                  while (true)
                     runActions();
               }
               else
               {
                  for (int i = _group.loopCount; i > 0; --i)
                     runActions();
               }
            }
            catch (final CancellationException e)
            {

            }
         }
         DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
      }

      private void runActions() throws CancellationException
      {
         for (final Runnable r : _tasks)
         {
            r.run();
         }
      }
   }

   /**
    * Resolves the link target when the task is built, then on run picks navigation, tracking and
    * an optional confirmation dialog according to the URI scheme and the action's flags.
    */
   public static class OpenLinkActionTask implements Runnable
   {
	   @Inject FileUtils _fileUtils;
	   @Inject SharedResourceUtils _sharedResourceUtils;
	   @Inject ThreadUtils _threadUtils;
	   
      private final String _overlayId;
      private final Uri _uri;
      private final boolean _openInApp;
      private final boolean _requestConfirmation;
      private final IOverlayView _sender;
      private final NavigationController _navController;

      OpenLinkActionTask(final OpenLinkAction action, final IOverlayView sender, final String overlayId, NavigationController navController)
      {
    	  MainApplication.getApplication().getApplicationGraph().inject(this);
    	  
    	  if(action.uri != null && action.uri.getScheme() == null)
    	   {
    		   // Uri contains relative path, such as "HTMLResources/my/file.html"
    		   DynamicContentContext contentContext = sender.getContentContext();
    		  
    		   File contentRootDir = contentContext.getDynamicContent().getRoot().getParentFile();
    		   File htmlResRoot = _fileUtils.appendPathToFile(contentRootDir, "HTMLResources");
    		   // replaceFirst rewrites only the first occurrence of HTMLResources in the path, the
    		   // leading folder name in the example above.
    		   String origHtmlResourcePath = action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResRoot.getAbsolutePath());
    	   
    		   // The file URI is then passed through the shared resource conversion with the
    		   // content and its shared resources, and the returned URI is what run opens.
    		   _uri = _sharedResourceUtils.convertSharedResourceUri(contentContext.getDynamicContent(), contentContext.getSharedResources(), Uri.parse(origHtmlResourcePath));
    	   }
    	   else
    	   {
    		   // Uri contains absolute uri, such as "http://www.example.com/"
    		   _uri = action.uri;
    	   }
         _sender = sender;
         _navController = navController;
         _openInApp = action.openInApp;
         _requestConfirmation = action.requestConfirmation;
         _overlayId = overlayId;        
      }

      @Override
      public void run()
      {
         // The work is posted to the UI thread because AlertDialog must be built there. run itself
         // returns right away, so a group does not wait for the link to open.
         _threadUtils.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               // A URI with no scheme is only logged, and nothing is opened.
               String scheme = _uri.getScheme();
               if(scheme == null)
               {
                  DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
               }
               else if(scheme.equalsIgnoreCase("navto"))
               {
                  ((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                  // navto and goto are matched case-insensitively and recorded as in-app viewer
                  // clicks before going to the navigation controller. The tracking cast requires
                  // the sender to be a ButtonOverlayView.
                  _navController.handleNavToUri(_uri);
               }
               else if(scheme.equalsIgnoreCase("goto"))
               {
                  ((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                  _navController.handleGoToUri(_uri);
               }
               else
               {
                  // Only URIs that UriUtils reports as http are tracked here, labelled as device
                  // browser clicks.
                  if(UriUtils.isHttpUri(_uri))
                  {
                     ((ButtonOverlayView) _sender).getTracker().trackUrlClick(
                           _uri.toString(),
                           AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                  }
                  

                  // Confirmation is asked only when both openInApp is false and
                  // requestConfirmation is true. Every other combination opens the link
                  // immediately.
                  if (_openInApp || !_requestConfirmation)
                  {
                     openUri();
                  }
                  else
                  {
                     // The dialog needs a current Activity. Without one, the link is not opened
                     // and an error is logged.
                     final Activity currentActivity = MainApplication.getCurrentActivity();

                     if (currentActivity != null)
                     {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setTitle(R.string.openExternalLinkDialogTitle);
                        builder.setMessage(R.string.openExternalLinkDialogBody);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(final DialogInterface dialog, final int id)
                           {
                              openUri();
                           }
                        });
                        // A null listener on the negative button simply dismisses the dialog,
                        // leaving the link unopened.
                        builder.setNegativeButton(R.string.no, null);

                        final AlertDialog dialog = builder.create();
                        dialog.show();
                     }
                     else
                     {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                     }
                  }
               }
            }
         });
      }

      private void openUri()
      {
    	  // The sender's content context is read when the link opens, not when the task was built.
    	  _navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
      }
   }

   /**
    * Blocks the running thread for a fixed time, making a sequence pause between steps.
    */
   private static class SleepActionTask implements Runnable
   {
      private int _timeInMs;

      SleepActionTask(final int timeInMs)
      {
         _timeInMs = timeInMs;
      }

      @Override
      public void run()
      {
         try
         {
            Thread.sleep(_timeInMs);
         }
         catch (final InterruptedException e)
         {
            // An interrupt during the sleep becomes a CancellationException, which stops the
            // enclosing group's loops.
            throw new CancellationException();
         }
      }
   }

   /**
    * Finds the overlay that should perform the action and calls it through a delegate whose
    * blocking depends on whether the task belongs to a group.
    */
   private static class SimpleActionTask implements Runnable
   {
      private final OverlayAction _action;
      private final IOverlayView _sender;
      private final OnEventOverlayBinding.Type _event;
      private final boolean _forGroup;
      private final OverlayBindingActionService _bindingService;

      SimpleActionTask(final OverlayAction action, final IOverlayView sender, final OnEventOverlayBinding.Type event,
            final OverlayBindingActionService bindingService, final boolean forGroup)
      {
         _bindingService = bindingService;
         _action = action;
         _sender = sender;
         _forGroup = forGroup;
         _event = event;
      }

      @Override
      public void run()
      {
         // When no target resolves, the task does nothing and throws nothing.
         final IOverlayActionTarget target = resolveTarget();
         if (target != null)
         {
            invokeActionOnTarget(target);
         }
      }

      private void invokeActionOnTarget(final IOverlayActionTarget target)
      {
         final ActionTaskDelegate delegate;
         // Inside a group, the blocking delegate keeps this thread until the target calls done or
         // cancel. At top level, the no-op delegate lets run return right after executeAction.
         if (_forGroup)
         {
            delegate = new BlockingDelegate();
         }
         else
         {
            delegate = new NonBlockingDelegate();
         }

         target.executeAction(_action, delegate, _event);

         // With the non-blocking delegate, await returns at once and isCanceled is always false,
         // so only grouped actions can throw here.
         delegate.await();

         if (delegate.isCanceled())
         {
            throw new CancellationException();
         }
      }

      private IOverlayActionTarget resolveTarget()
      {
         // When the sender has a content context and the action names a target, the target is
         // looked up by id in the sender's content, which is cast to Article. If that lookup
         // yields no IOverlayActionTarget, the result is null, with no fallback to the sender.
         // Otherwise the sender itself is used if it can take actions.
         if (_sender.getContentContext() != null && _action.target != null)
         {
            final View targetView = _bindingService.getOverlayById(
                  (Article) _sender.getContentContext().getDynamicContent(), _action.target);

            if (targetView instanceof IOverlayActionTarget)
            {
               return (IOverlayActionTarget) targetView;
            }
         }
         else if (_sender instanceof IOverlayActionTarget)
         {
            return (IOverlayActionTarget) _sender;
         }

         return null;
      }
   }

   /**
    * Adds await and isCanceled to the target's callbacks so SimpleActionTask can treat both
    * waiting modes the same way.
    */
   private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate
   {
      void await();

      boolean isCanceled();
   }

   /**
    * Ignores done and cancel, so its callers never wait and never see a cancellation.
    */
   private static final class NonBlockingDelegate implements ActionTaskDelegate
   {
      @Override
      public void done()
      {

      }

      @Override
      public void cancel()
      {

      }

      @Override
      public boolean isCanceled()
      {
         return false;
      }

      @Override
      public void await()
      {

      }
   }

   /**
    * A one-count latch is released by whichever of done or cancel comes first. Later calls have no
    * further effect on the wait.
    */
   private static final class BlockingDelegate implements ActionTaskDelegate
   {
      private volatile boolean _canceled = false;
      private final CountDownLatch _flag = new CountDownLatch(1);

      @Override
      public void done()
      {
         _flag.countDown();
      }

      @Override
      public void await()
      {
         try
         {
            _flag.await();
         }
         catch (final InterruptedException e)
         {
            // Interrupting a thread blocked on the target is reported as a cancellation.
            throw new CancellationException();
         }
      }

      @Override
      public void cancel()
      {
         synchronized (this)
         {
            // The flag is set before the latch is released, so a thread woken by cancel already
            // sees isCanceled as true.
            _canceled = true;
            _flag.countDown();
         }
      }

      @Override
      public synchronized boolean isCanceled()
      {
         return _canceled;
      }
   }
}
