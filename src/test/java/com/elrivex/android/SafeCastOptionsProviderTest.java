/*
 * Builds the Cast options as the Cast framework would and checks what it reads from them. It
 * covers the receiver application ID with and without a manifest override, the expanded controller
 * activity, the notification buttons, and an image picker that chooses among the metadata's images
 * by type.
 */
package com.elrivex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationAction;
import com.google.android.gms.common.images.WebImage;
import com.reactnative.googlecast.RNGCExpandedControllerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeCastOptionsProviderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void castOptionsAsTheFrameworkReadsThem() throws Exception {
        CastOptions options = new SafeCastOptionsProvider().getCastOptions(app);
        // With no manifest meta-data, this is the default ID the provider falls back to.
        assertEquals("CC1AD845", options.getReceiverApplicationId());
        CastMediaOptions media = options.getCastMediaOptions();
        assertEquals(RNGCExpandedControllerActivity.class.getName(), media.getExpandedControllerActivityClassName());
        // No Cast session can be had here, so the audio/video buttons are chosen.
        List<String> actions = new ArrayList<>();
        // Collects each action's string in order, so the list can be compared with
        // MediaIntentReceiver's constants.
        for (NotificationAction action : media.getNotificationOptions().zzm().zzf()) {
            actions.add(action.getAction());
        }
        assertEquals(List.of(MediaIntentReceiver.ACTION_REWIND, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_FORWARD, MediaIntentReceiver.ACTION_STOP_CASTING), actions);
        assertArrayEquals(new int[]{1, 3}, media.getNotificationOptions().zzm().zzg());
        // The result must be null, not an empty list.
        assertNull(new SafeCastOptionsProvider().getAdditionalSessionProviders(app));
    }

    @Test
    public void receiverIdComesFromTheManifestWhenSet() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.reactnative.googlecast.RECEIVER_APPLICATION_ID", "4F8B3483");
        // Writes the meta-data into the shadowed package info so the provider's manifest lookup
        // finds it. The test passes only if this value wins over the default "CC1AD845".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("4F8B3483", new SafeCastOptionsProvider().getCastOptions(app).getReceiverApplicationId());
    }

    @Test
    public void imagePickerTakesTheImageForTheType() {
        ImagePicker picker = new SafeCastOptionsProvider().getCastOptions(app).getCastMediaOptions().getImagePicker();
        MediaMetadata metadata = new MediaMetadata();
        // Worked cases: with no images, type 0 gives null. With one image, type 2 still returns
        // that image. With two, type 0 gives the first and type 2 the second.
        assertNull(picker.onPickImage(metadata, 0));
        WebImage first = new WebImage(Uri.parse("https://example.com/1.png"));
        WebImage second = new WebImage(Uri.parse("https://example.com/2.png"));
        metadata.addImage(first);
        assertSame(first, picker.onPickImage(metadata, 2));
        metadata.addImage(second);
        assertSame(first, picker.onPickImage(metadata, 0));
        assertSame(second, picker.onPickImage(metadata, 2));
    }
}
