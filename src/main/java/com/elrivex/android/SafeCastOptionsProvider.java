/*
 * Builds the Google Cast configuration the framework asks for: receiver application ID, expanded
 * controller activity, image picker and media notification options. getCastOptions is the entry
 * point: it assembles the media options, tries to add notification options, then resolves the
 * receiver ID from manifest meta-data, using the default media receiver when none is found. The
 * notification provider chooses its action list each time the framework asks, based on the media
 * status of the current session, which it fetches through the shared CastContext. The compact
 * indices refer to positions in that list under the same condition, so the two methods must change
 * together.
 */
package com.elrivex.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationAction;
import com.google.android.gms.cast.framework.media.NotificationActionsProvider;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.reactnative.googlecast.RNGCExpandedControllerActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Registered with the Cast framework as its options provider; holds no state besides the log tag.
 */
public class SafeCastOptionsProvider implements OptionsProvider {

    private static final String TAG = "SafeCastOptionsProvider";

    /**
     * Gets receiver application ID from AndroidManifest.xml meta-data,
     * falling back to a default receiver app ID.
     *
     * @param context The context
     * @return The app ID, either from manifest or the default receiver
     */
    protected String getReceiverApplicationId(Context context) {
        String appId = null;
        try {
            // GET_META_DATA is needed for applicationInfo.metaData to be filled in; without the
            // flag metaData is null and the default ID would always be used.
            ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                // getString yields null when the key is missing, so a manifest without this entry
                // falls through to the default receiver below.
                appId = metaData.getString("com.reactnative.googlecast.RECEIVER_APPLICATION_ID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only logs; appId stays null, so the default receiver is still returned and the
            // caller never sees the exception.
            Log.w(TAG, "Could not get receiver application ID: " + e.getMessage());
        }

        // Fallback to default App ID
        if (appId == null) {
            appId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
        }

        return appId;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        // The image picker and expanded controller are always set; only the notification options
        // are optional.
        CastMediaOptions.Builder builder = new CastMediaOptions.Builder()
                        .setImagePicker(new ImagePickerImpl())
                .setExpandedControllerActivityClassName(RNGCExpandedControllerActivity.class.getName());

        // Try to set notification options, but don't fail if they can't be created
        try {
            // Any exception from building the notification options is caught below, leaving the
            // builder without them rather than failing getCastOptions.
            NotificationOptions notificationOptions = createNotificationOptions(context);
            builder.setNotificationOptions(notificationOptions);
        } catch (Exception e) {
            Log.w(TAG, "Failed to create notification options, notifications will be disabled: " + e.getMessage());
            // Continue without notification options - cast will still work
        }

        CastMediaOptions castMediaOptions = builder.build();
        // Resolved from the manifest again on every call, with no caching.
        String receiverId = getReceiverApplicationId(context);

        return new CastOptions.Builder().setReceiverApplicationId(receiverId)
                .setCastMediaOptions(castMediaOptions)
                .build();
    }

    private NotificationOptions createNotificationOptions(Context context) {
        return new NotificationOptions.Builder()
                .setNotificationActionsProvider(new NotificationActionsProvider(context) {
                    @Override
                    public List<NotificationAction> getNotificationActions() {
                        // Queue is checked before photo type, so a queue of three photos gets the
                        // skip previous/next set, not the photo set.
                        if (hasQueue()) {
                            return Arrays.asList(
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_SKIP_PREV)
                                            .build(),
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
                                            .build(),
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_SKIP_NEXT)
                                            .build(),
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_STOP_CASTING)
                                            .build()
                            );
                        } else if (isPhoto()) {
                            // For images/photos: show only play/pause and stop (no rewind/forward)
                            return Arrays.asList(
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
                                            .build(),
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_STOP_CASTING)
                                            .build()
                            );
                        } else {
                            // For audio/video: show rewind, play/pause, forward, and stop
                            return Arrays.asList(
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_REWIND)
                                            .build(),
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
                                            .build(),
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_FORWARD)
                                            .build(),
                                    new NotificationAction.Builder()
                                            .setAction(MediaIntentReceiver.ACTION_STOP_CASTING)
                                            .build()
                            );
                        }
                    }

                    // Indices point into the list getNotificationActions returns for the same
                    // case, so reordering either list without the other shows the wrong compact
                    // buttons.
                    @Override
                    public int[] getCompactViewActionIndices() {
                        if (hasQueue()) {
                            // Queue list is [prev, toggle, next, stop], so 1 and 2 select toggle
                            // and next.
                            return new int[]{1, 2}; // PLAY_PAUSE, NEXT
                        } else if (isPhoto()) {
                            return new int[]{0, 1}; // PLAY_PAUSE, STOP_CASTING
                        } else {
                            // Audio/video list is [rewind, toggle, forward, stop], so 1 and 3
                            // select toggle and stop.
                            return new int[]{1, 3}; // PLAY_PAUSE, STOP_CASTING
                        }
                    }

                    private boolean hasQueue() {
                        MediaStatus mediaStatus = getMediaStatus();
                        // Needs more than one item; a single-item queue or a missing status gives
                        // false and falls to the photo or audio/video set.
                        return mediaStatus != null && mediaStatus.getQueueItemCount() > 1;
                    }

                    // Every missing link in status, media info or metadata returns false, so
                    // unknown media gets the audio/video actions.
                    private boolean isPhoto() {
                        MediaStatus mediaStatus = getMediaStatus();
                        if (mediaStatus == null) {
                            return false;
                        }
                        MediaInfo mediaInfo = mediaStatus.getMediaInfo();
                        if (mediaInfo == null) {
                            return false;
                        }
                        MediaMetadata metadata = mediaInfo.getMetadata();
                        if (metadata == null) {
                            return false;
                        }
                        // Check if media type is PHOTO
                        return metadata.getMediaType() == MediaMetadata.MEDIA_TYPE_PHOTO;
                    }

                    // Fetched fresh on each call from the shared CastContext, so the actions
                    // follow whatever the current session is playing.
                    private MediaStatus getMediaStatus() {
                        try {
                            CastSession session = CastContext.getSharedInstance(getApplicationContext())
                                    .getSessionManager()
                                    .getCurrentCastSession();
                            if (session == null) {
                                return null;
                            }
                            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
                            if (remoteMediaClient == null) {
                                return null;
                            }
                            return remoteMediaClient.getMediaStatus();
                        } catch (Exception e) {
                            // Any failure, such as the CastContext not being available, is logged
                            // and reported as no status, which the callers treat as no queue and
                            // not a photo.
                            Log.w(TAG, "Error getting media status: " + e.getMessage());
                            return null;
                        }
                    }
                })
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
        // Returning null adds no session providers beyond the Cast one.
        return null;
    }

    /**
     * With two or more images, the media route dialog background gets the first and every other
     * type gets the second. With exactly one image, that image is used for every type.
     */
    private static class ImagePickerImpl extends ImagePicker {

        /**
         * Returns null when there is no metadata or it has no images, so no image is shown for
         * that type.
         */
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();

            // The one-image case is handled first so that images.get(1) is only reached when at
            // least two images exist. Example: with images [a, b, c], the route dialog background
            // gets a, every other type gets b, and c is never chosen.
            if (images.size() == 1) {
                return images.get(0);
            } else {
                if (type == ImagePicker.IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }

        }
    }

}
