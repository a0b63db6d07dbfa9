/*
 * Defines the fixed set of notification identifiers, grouped by area such as authentication,
 * storage uploads, photo data sources, CC files, libraries, cloud management and service
 * disconnects. Because the enum implements IAdobeNotificationID, each constant can serve as the ID
 * carried by an AdobeNotification.
 */
package com.adobe.creativesdk.foundation.internal.notification;

/**
 * The constants carry no fields or behavior, so a constant's identity is its whole value. Adding a
 * constant anywhere but the end changes the ordinal() of every constant after it.
 */
public enum AdobeInternalNotificationID implements IAdobeNotificationID {
    AdobeAuthLoginNotification,
    AdobeAuthLoginExternalNotification,
    AdobeAuthLogoutNotification,
    AdobeAuthContiuableEventNotification,
    AdobeStorageSelectedAssetAssetCountChangeNotification,
    AdobeStorageSelectedAssetMultiselectModeDidChangeNotification,
    CCContainerViewControllerEndRefreshNotification,
    AdobeStorageDataSourceDidLoadNewPageNotification,
    AdobeNetworkStatusChangeNotification,
    AdobeStorageLocalAssetUploadSessionStarted,
    AdobeStorageLocalAssetUploadStatusChange,
    AdobeStorageLocalAssetUploadSessionHandleUICancelAction,
    AdobeStorageLocalAssetUploadSessionCancelled,
    AdobeStorageLocalAssetUploadSessionCompleted,
    AdobeStorageUxAssetBrowserGlobalSearchBarOpened,
    AdobeStorageUxAssetBrowserGlobalSearchBarClosed,
    AdobeStorageServiceDisconnectedNotification,

    AdobePhotoCollectionsDataSourceDidLoadNewPageNotification,
    AdobePhotoAssetsDataSourceDidLoadNewPageNotification,
    AdobeAssetViewNavigateToCollectionNotification,
    AdobeCCFilesForceRefreshAssetsList,

    /**
     * This set of CC files session events has started, cancelled and complete states but no
     * status-change constant.
     */
    AdobeCCFilesUploadSessionStarted,
    AdobeCCFilesUploadSessionCancelled,
    AdobeCCFilesUploadSessionComplete,

    // Libraries
    AdobeLibraryOneUpControllerInitialized,
    AdobeMobilePackageOneUpControllerInitialized,

    // Assets One up element
    AdobeAppOrientationConfigurationChanged,
    AdobeAssetEditProgressChanged,
    AdobeAssetHideMenu,

    AdobeAssetShowMenu,
    AdobeDataSourceReady,

    // Tab Content Datasource Change
    AdobeUxTabDataSourceChanged,
    // Refresh Notification Counts
    AdobeCCFilesRefreshNotificationCount,

    // Notification related
    AdobeCCFilesNotificationRefreshInvitation,
    AdobeCCFilesNotificationRefreshActivity,
    AdobeCCFilesNotificationRefreshCommentCount,
    AdobeCCFilesNotificationRefreshComment,
    AdobeCCFilesCollaborationChangeTitleToCollaborator,
    AdobeCCFilesCollaborationChangeTitleToTargetAsset,

    // CM manager
    AdobeCloudManagerCloudsUpdatedNotification,
    AdobeCloudManagerDefaultCloudUpdatedNotification,

    // disconnect
    AdobeEntitlementServiceDisconnectedNotification,
    AdobeEntilementUserProfileDataFetchNotification,
    AdobeImageServiceDisconnectedNotification,
    AdobePhotoServiceDisconnectedNotification,
    AdobeNotificationServiceDisconnectedNotification,

    // Notification Switching
    AdobeNotificationManagerSwitchedToPublicCloudNotification,
    AdobeNotificationManagerSwitchedToPrivateCloudNotification,
    AdobeNotificationManagerNotificationSwitchChange,

    AdobeNotificationLibraryRoleChange,

    /**
     * This is the last constant and has no trailing comma, so appending a new constant after it
     * needs a comma added here.
     */
    AdobeNotificationLibraryDeleted
}
