/*
 * Starts the preflight screens from the current activity, turning a set of navigation options into
 * intent flags and deciding afterwards whether the caller finishes. launchActivity is the shared
 * path. It always adds no-animation, maps CLEAR_TOP, NEW_TASK and ADJACENT to flags, starts the
 * target, and then finishes the caller if asked. Each goTo method picks the options for its
 * destination, except the collection screen, which gets its own intent because it carries a
 * project id and orientation as extras.
 */
package com.adobe.dpspubs.inspire.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

public class PreflightNavigator {

    /**
     * Options for launchActivity; order and duplicates don't matter because each one is tested
     * with contains. FINISH and FINISH_AND_REMOVE_TASK act on the calling activity after the
     * start, and the rest become intent flags.
     */
    public enum NavigationDetails
    {
        FINISH,
        FINISH_AND_REMOVE_TASK,
        CLEAR_TOP,
        NEW_TASK,
        ADJACENT
    }

    private static void launchActivity(Activity currentActivity, Class<?> activityClass, NavigationDetails... details)
    {
        Context context = currentActivity.getApplicationContext();
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        List<NavigationDetails> detailsList = Arrays.asList(details);

        if (detailsList.contains(NavigationDetails.CLEAR_TOP)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (detailsList.contains(NavigationDetails.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Launch-adjacent exists only from API 24 (N); on older devices ADJACENT is dropped
        // without notice.
        if (detailsList.contains(NavigationDetails.ADJACENT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }

        // The caller is finished only after startActivity, so the next screen has already been
        // requested when the current one goes away.
        currentActivity.startActivity(intent);

        if (detailsList.contains(NavigationDetails.FINISH) ||
                detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK))
        {
            // FINISH_AND_REMOVE_TASK wins when both are given; below API 21 finishAndRemoveTask
            // isn't available, so the caller falls back to a plain finish.
            if (detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentActivity.finishAndRemoveTask();
            } else {
                currentActivity.finish();
            }
        }
    }

    public static void goToLoginActivity(Activity activity)
    {
        launchActivity(activity, PreflightLoginActivity.class,
                NavigationDetails.CLEAR_TOP,
                NavigationDetails.FINISH);
    }

    public static void goToDrawerActivity(Activity activity)
    {
        // Coming from the collection page, finish and remove its task; in multi-window mode
        // the projects page is also launched adjacent.
        if (activity instanceof CollectionActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
                launchActivity(activity, PreflightDrawerActivity.class,
                        NavigationDetails.CLEAR_TOP,
                        NavigationDetails.FINISH_AND_REMOVE_TASK,
                        NavigationDetails.NEW_TASK,
                        NavigationDetails.ADJACENT);
            } else {
                launchActivity(activity, PreflightDrawerActivity.class,
                        NavigationDetails.CLEAR_TOP,
                        NavigationDetails.FINISH_AND_REMOVE_TASK);
            }
        } else {
            // From any other screen, the drawer replaces the caller within the same task.
            launchActivity(activity, PreflightDrawerActivity.class,
                    NavigationDetails.CLEAR_TOP,
                    NavigationDetails.FINISH);
        }
    }

    public static void goToProfileActivity(Activity activity)
    {
        // No options are passed, so the profile screen stacks on top of the caller, which stays
        // alive for back navigation.
        launchActivity(activity, PreflightProfileActivity.class);
    }

    /**
     * Unlike launchActivity, this always opens a new task, asks for it adjacent from API 24, and
     * never finishes the caller. The extra keys are the same ones the projects adapter writes to
     * preferences just before calling here.
     */
    public static void goToCollectionActivity(Activity activity, String projectId, String orientation) {
        Intent collectionIntent = new Intent(activity, CollectionActivity.class);
        collectionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        collectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            collectionIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        collectionIntent.putExtra("PreflightPublication", projectId);
        collectionIntent.putExtra("PreflightOrientation", orientation);
        activity.startActivity(collectionIntent);
    }
}
