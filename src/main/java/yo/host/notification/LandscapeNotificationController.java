/*
 * Watches the home location's server record and posts a notification when that record has
 * landscapes that still need announcing. start() subscribes to location manager changes and to
 * onUpdated of the home ServerLocationInfo; when the home changes, the onUpdated subscription
 * moves to the new record. Each update asks the location manager which landscapes require
 * notification and loads the first one's thumbnail through Picasso. When the bitmap arrives, it
 * posts a big-picture notification that opens the app, sends an analytics event and marks the
 * home's landscapes as notified.
 */
package yo.host.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.provider.NotificationSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LandscapeNotificationController {

    /**
     * This is the record that currently carries serverInfoListener. handleLocationChange swaps it
     * so that only one record is subscribed at a time.
     */
    private ServerLocationInfo homeServerInfo;
    /**
     * This context is used for Picasso and the launcher drawable. showNotification takes the
     * AndroidHost context for the system service and intents.
     */
    private final Context context;

    public LandscapeNotificationController(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Precondition: the resolved home id must be present in LocationInfoCollection, otherwise this
     * throws.
     */
    public void start() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        locationManager.onChange.add(homeChangeListener);
        String homeId = locationManager.resolveHomeId();
        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        LocationInfo locationInfo = locationInfoCollection.get(homeId);
        if (locationInfo == null) {
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeId);
        }
        homeServerInfo = locationInfo.getServerInfo();
        homeServerInfo.onUpdated.add(serverInfoListener);
    }

    /**
     * The channel is created lazily on API 26 and later, at most once per controller instance.
     */
    private NotificationChannel channel;

    private EventListener homeChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            handleLocationChange();
        }
    };

    private EventListener serverInfoListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            handleServerLocationInfoUpdate();
        }
    };

    /**
     * The target is kept in a field so the controller holds a strong reference to it while Picasso
     * loads. Failure and placeholder callbacks do nothing, so a failed thumbnail load posts no
     * notification and marks nothing as notified.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    private void handleLocationChange() {
        LocationManager locationModel = Host.getInstance().getModel().getLocationManager();
        String homeLocationId = locationModel.resolveHomeId();
        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        ServerLocationInfo serverLocationInfo = locationInfoCollection.get(homeLocationId).getServerInfo();
        // The check is by object identity: if the same record object comes back, the subscription
        // is left as it is.
        boolean locationRequirements = serverLocationInfo != homeServerInfo;
        log("handleLocationChange: changed=%b", locationRequirements);
        if (locationRequirements) {
            // The old record loses its listener before the field is replaced, so updates from the
            // previous home stop triggering notifications.
            homeServerInfo.onUpdated.remove(serverInfoListener);
            homeServerInfo = serverLocationInfo;
            homeServerInfo.onUpdated.add(serverInfoListener);
            // the new home's record may already list landscapes the user was not told of
            handleServerLocationInfoUpdate();
        }
    }

    private void handleServerLocationInfoUpdate() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String[] landscapeIds = locationManager.findLandscapesThatRequireNotification(homeServerInfo.getId());
        // If the landscape list is empty or the setting is off, the method returns before any
        // image request.
        boolean notify = landscapeIds.length != 0 && NotificationSettings.isLandscapeNotificationsEnabled();
        log("handleServerLocationInfoUpdate: notify=%b", notify);
        if (!notify) return;

        // Only the first id's thumbnail is shown, even when several landscapes are listed.
        String thumbnailUrl = PhotoLandscape.composeThumbnailUrl(landscapeIds[0]);
        Picasso.with(context).load(thumbnailUrl).into(thumbnailTarget);
    }

    private void log(String message, Object... params) {
        Log2.log("LandscapeNotificationController", message, params);
    }

    private final static String CHANNEL_ID = "landscapes";

    private void showNotification(Bitmap thumbnail) {
        Context context = AndroidHost.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String homeId = locationManager.resolveHomeId();
        // The home is resolved again at display time because it may have changed while the image
        // was loading. If it is no longer found, nothing is posted and nothing is marked notified.
        LocationInfo locationInfo = LocationInfoCollection.geti().get(homeId);
        if (locationInfo == null) {
            return;
        }
        String message = locationInfo.getName() + ". " + RsLocale.translate("New landscapes added");
        bigPictureStyle.setBigContentTitle(message);
        Drawable drawable = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
        // draw the launcher icon into a bitmap for the large icon
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        drawable.draw(canvas);
        bigPictureStyle.bigLargeIcon(bitmap);
        bigPictureStyle.bigPicture(thumbnail);
        bigPictureStyle.setBigContentTitle(message);

        builder.setStyle(bigPictureStyle);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(message);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        // On API 26 and later a notification without a channel is not shown, so the channel is
        // registered before the id is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                String channelName = RsLocale.translate("New landscape");
                String channelDescription = RsLocale.translate("New landscapes added");
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
                channel.setDescription(channelDescription);
                notificationManager.createNotificationChannel(channel);
            }
            builder.setChannelId(CHANNEL_ID);
        }
        Intent launchIntent = OngoingNotificationController.createLaunchIntent(context);
        // The custom action lets the launched activity tell this tap apart from a plain launch
        // that uses the same intent.
        launchIntent.setAction("yo.app.activity.ACTION_NEW_LANDSCAPES");
        // Request code 33 with FLAG_UPDATE_CURRENT makes a repeated post reuse one pending intent
        // and refresh its extras.
        PendingIntent pi = PendingIntent.getActivity(context, 33, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        Host.getInstance().getFirebaseTracker().send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("newPhotoLandscapes").setLabel(locationInfo.getName()).build());
        // Id 31 differs from the ongoing weather notification's id 30, so neither replaces the
        // other.
        notificationManager.notify(31, builder.build());
        // the user is told of these landscapes once
        locationManager.markAllLandscapesNotified(homeId);
    }
}
