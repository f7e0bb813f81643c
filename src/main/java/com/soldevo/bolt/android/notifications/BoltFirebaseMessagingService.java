/*
 * Turns Firebase data messages carrying a "boltType" key into system notifications for friendship
 * requests, lobby invites, friend messages and marketplace results, and removes them when a revoke
 * arrives. onMessageReceived parses the data map into a JSONObject and dispatches on the type to a
 * handler, which builds a notification through createNotification or its own builder and posts it
 * under an id. For lobby and friend events getId derives that id from the lobby or friend id, so
 * the revoke path cancels exactly the notification it posted. Avatars come from the internal
 * cache, then the external cache, then the avatar server, then a bundled default image.
 */
package com.soldevo.bolt.android.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BoltFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BoltFirebase";
    /**
     * Keys read from the message data map; every value arrives as a string and JSONObject converts
     * it on getInt or getBoolean.
     */
    private static final String BOLT_TYPE = "boltType";
    private static final String FRIEND_ID = "boltFriendId";
    private static final String GROUP_ID = "boltGroupId";
    private static final String FRIEND_NAME = "boltFriendName";
    private static final String AVATAR_ID = "boltAvatarId";
    private static final String LOBBY_ID = "boltLobbyId";
    private static final String MESSAGE = "boltMessage";
    private static final String MARKETPLACE_PRICE = "price";
    private static final String MARKETPLACE_ITEM_ID = "itemId";
    private static final String MARKETPLACE_ITEM_NAME = "name";
    private static final String MARKETPLACE_IS_PURCHASE = "isPurchase";

    /**
     * Cached avatars are read from "<cache dir>/bolt_avatars/<avatarId>.jpg"; nothing in this
     * class writes these files.
     */
    private static final String AVATARS_DIR = "bolt_avatars";
    private static final String JPG_EXTENSION = "jpg";

    /**
     * Values of the "boltType" field; a type without a switch case produces no notification.
     */
    private static final int EVENT_FRIENDSHIP_REQUEST = 1;
    private static final int EVENT_REVOKE_FRIENDSHIP_REQUEST = 2;
    private static final int EVENT_LOBBY_INVITE = 3;
    private static final int EVENT_REVOKE_LOBBY_INVITE = 4;
    private static final int EVENT_FRIEND_MESSAGE = 5;
    private static final int EVENT_GROUP_MESSAGE = 6;
    private static final int MARKETPLACE_CLOSED_REQUEST_EVENT = 7;
    /**
     * Messages without "boltType" are ignored entirely, and a JSONException from any handler, such
     * as a missing key, is logged and no notification is shown.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if(remoteMessage.getData().containsKey(BOLT_TYPE)) {
            Log.d(TAG, "beforeOnMessageReceived");
            try {
                JSONObject message = new JSONObject(remoteMessage.getData());
                // getInt accepts the numeric string from the data map, e.g. "3" becomes 3 and
                // routes to lobbyInvite.
                int type = message.getInt(BOLT_TYPE);
                switch (type) {
                    case EVENT_FRIENDSHIP_REQUEST:
                        friendshipRequest(message);
                        break;
                    // Both revoke types share one handler because cancel recomputes the same id
                    // that the matching request used.
                    case EVENT_REVOKE_FRIENDSHIP_REQUEST:
                    case EVENT_REVOKE_LOBBY_INVITE:
                        cancel(message);
                        break;
                    case EVENT_LOBBY_INVITE:
                        lobbyInvite(message);
                        break;
                    case EVENT_FRIEND_MESSAGE:
                        friendMessage(message);
                        break;
                    case MARKETPLACE_CLOSED_REQUEST_EVENT:
                        marketplaceRequestClosed(message);
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Can't process message", ex);
            }
            Log.d(TAG, "afterOnMessageReceived");
        }
    }

    /**
     * Posts the fixed lobby-invite text under the lobby-derived id, so a later revoke with the
     * same lobby id removes it.
     */
    private void lobbyInvite(JSONObject data) throws JSONException {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        final CharSequence message = this.getResources().getText(R.string.lobbyInvite);
        // Create the notification
        Notification notification = createNotification(data, message).build();

        // Send the notification.
        mNotificationManager.notify(getId(data), notification);
    }

    private void friendshipRequest(JSONObject data) throws JSONException {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        final CharSequence message = this.getResources().getText(R.string.friendshipRequest);

        // Create the notification
        Notification notification = createNotification(data, message).build();

        // Send the notification.
        mNotificationManager.notify(getId(data), notification);
    }

    private void friendMessage(JSONObject data) throws JSONException {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike the other handlers, the body text comes from the message itself rather than from
        // a string resource.
        final CharSequence message = data.getString(MESSAGE);

        // Create the notification
        Notification notification = createNotification(data, message).build();

        // Send the notification.
        mNotificationManager.notify(getId(data), notification);
    }

    /**
     * Uses the item id directly as the notification id and request code, and titles the
     * notification with the item name instead of a friend name.
     */
    private void marketplaceRequestClosed(JSONObject data) throws JSONException {
        final String itemName = data.getString(MARKETPLACE_ITEM_NAME);
        final boolean isPurchase = data.getBoolean(MARKETPLACE_IS_PURCHASE);
        final int id = data.getInt(MARKETPLACE_ITEM_ID);

        CharSequence message;
        if(isPurchase) {
            message = this.getResources()
                    .getText(R.string.marketplacePurchaseRequest);
        } else {
            message = this.getResources()
                    .getText(R.string.marketplaceSaleRequest);
        }
        // The concatenation yields a String, e.g. price "150" gives "<resource text> 150 G".
        message += " " + data.getString(MARKETPLACE_PRICE) + " G";
        String CHANNEL_ID = "channel-01";
        CharSequence name = "Channel Name";
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; registering "channel-01" again on
        // each notification just reuses the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            assert mNotificationManager != null;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The same builder settings as createNotification, except there is no large avatar icon
        // and the title is only the item name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(),CHANNEL_ID)
                .setTicker(itemName + " " + message)
                .setContentTitle(itemName)
                .setSmallIcon(R.drawable.bolt_logo)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(Color.argb(255, 4, 116, 187))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, createIntent(data), PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = builder.build();
        mNotificationManager.notify(id, notification);
    }
    /**
     * Dismisses whatever notification was posted under the id that getId derives from this
     * message.
     */
    private void cancel(JSONObject data) throws JSONException {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Remove the notification.
        mNotificationManager.cancel(getId(data));
    }

    /**
     * A lobby id wins over a friend id when both are present, e.g. boltLobbyId "ab" gives
     * "ab".hashCode() = 97*31+98 = 3105. Without either key getString throws and the caller's
     * handler aborts.
     */
    private int getId(JSONObject data) throws JSONException {
        if (data.has(LOBBY_ID)){
            return data.getString(LOBBY_ID).hashCode();
        } else {
            return data.getString(FRIEND_ID).hashCode();
        }
    }

    /**
     * The avatar is fetched first, which can involve network I/O, before the builder is created.
     */
    private NotificationCompat.Builder createNotification(JSONObject data, CharSequence message) throws JSONException {
        final Bitmap avatar = this.getAvatar(data);
        final String friendName = data.getString(FRIEND_NAME);
        String CHANNEL_ID = "channel-01";
        CharSequence name = "Channel Name";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The notification id doubles as the PendingIntent request code, so with
        // FLAG_UPDATE_CURRENT a newer message with the same id replaces the extras of the earlier
        // intent.
        return new NotificationCompat.Builder(getBaseContext(),CHANNEL_ID)
                .setTicker(friendName + " " + message)
                .setContentTitle(friendName + " " + message)
                .setSmallIcon(R.drawable.bolt_logo)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(Color.argb(255, 4, 116, 187))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, getId(data), createIntent(data), PendingIntent.FLAG_UPDATE_CURRENT))
                .setLargeIcon(avatar);
    }

    /**
     * Passes the whole message data as JSON in the "bolt" extra so the opened activity gets all
     * fields.
     */
    private Intent createIntent(JSONObject data) {
        Intent intent = new Intent();
        // The target activity is resolved by class name within this app's package.
        intent.setClassName(this, "com.google.firebase.MessagingUnityPlayerActivity");
        intent.putExtra("bolt", data.toString());
        return intent;
    }

    /**
     * isNull is true both for a missing key and for a JSON null, and either case goes straight to
     * the default avatar.
     */
    private Bitmap getAvatar(JSONObject data) {
        Bitmap avatar;
        try {
            if (!data.isNull(AVATAR_ID)) {
                final String avatarId = data.getString(AVATAR_ID);
                avatar = getFromCache(avatarId);
                if(avatar != null) {
                    Log.d(TAG, "Loaded avatar from cache");
                    return avatar;
                }
                avatar = loadFromServer(avatarId);
                if(avatar != null){
                    Log.d(TAG, "Loaded avatar from server");
                    return avatar;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Can't get avatar", ex);
        }
        // Reached when there is no avatar id, every source returned null, or any exception
        // occurred.
        return getDefaultAvatar();
    }

    private Bitmap getDefaultAvatar() {
        return BitmapFactory.decodeResource(this.getResources(),
                R.drawable.empty_avatar);
    }

    /**
     * A null bitmap from the internal cache means the file is missing or not decodable, and only
     * then is the external cache tried, if external storage can be read.
     */
    private Bitmap getFromCache(String avatarId) {
        try {
            Bitmap avatar = getFromInternalCache(avatarId);
           if(avatar == null && isExternalStorageReadable()) {
                return getFromExternalCache(avatarId);
            }
            return avatar;
        } catch (Exception ex) {
            Log.e(TAG, "Can't get avatar from cache", ex);
        }
        return null;
    }

    /**
     * decodeFile returns null rather than throwing when the file does not exist, which
     * getFromCache relies on to fall through.
     */
    private Bitmap getFromInternalCache(String avatarId) {
        File avatar = new File(new File(getCacheDir(), AVATARS_DIR), avatarId + "." + JPG_EXTENSION);
        Log.d(TAG, "Avatar cache path " + avatar.getAbsolutePath());
        Log.d(TAG, "Files cache path " + this.getFilesDir().getAbsolutePath());
        return BitmapFactory.decodeFile(avatar.getAbsolutePath());
    }

    private Bitmap getFromExternalCache(String avatarId) {
        File avatar = new File(new File(getExternalCacheDir(), AVATARS_DIR), avatarId + "." + JPG_EXTENSION);
        Log.d(TAG, "Avatar cache path " + avatar.getAbsolutePath());
        Log.d(TAG, "Files cache path " + this.getFilesDir().getAbsolutePath());
        return BitmapFactory.decodeFile(avatar.getAbsolutePath());
    }

    /* Checks if external storage is available for read */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Returns null on I/O failure, and also when the response cannot be decoded as a bitmap, so
     * getAvatar falls back to the default.
     */
    private Bitmap loadFromServer(String avatarId) {
        InputStream inputStream = null;
        try {
            // The avatar URL is the "avatarUrl" string resource with the avatar id appended
            // directly, with no separator added.
            URL url = new URL(this.getBaseContext().getText(R.string.avatarUrl) + avatarId);
            inputStream = url.openConnection().getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException ex) {
            Log.e(TAG, "Can't load avatar with id " + avatarId, ex);
            return null;
        } finally {
            // The stream is closed in every case, including after a failed decode, and an error
            // while closing is ignored.
            if(inputStream != null){
                try{
                    inputStream.close();
                } catch (IOException ex){
                    // Nothing to do
                }
            }
        }
    }
}
