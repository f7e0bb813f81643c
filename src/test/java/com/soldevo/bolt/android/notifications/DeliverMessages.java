/*
 * Stands in for Firebase under Robolectric. service() finds the class the manifest registers for
 * MESSAGING_EVENT and creates it; deliver() flattens a JSON payload into a RemoteMessage data map
 * and calls onMessageReceived(); shown() reads the active notifications. The other tests build on
 * these three helpers. run() feeds the -Dmessages array, in order, to one service instance, so
 * notifications posted by earlier messages stay active for later ones.
 */
package com.soldevo.bolt.android.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. Firebase's servers can't be had here, so this does Firebase's part under Robolectric:
 * it creates the service that the manifest registers for MESSAGING_EVENT, hands it each payload of
 * the JSON array in -Dmessages, and prints the notifications shown after each. The test run skips
 * it; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliverMessages {
    /**
     * create() runs the service's onCreate before it is returned. If no service answers the
     * intent, resolveService returns null and the lookup throws.
     */
    static FirebaseMessagingService service() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage restricts resolution to this app's own services.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        return (FirebaseMessagingService) Robolectric.buildService(type, intent).create().get();
    }

    /**
     * RemoteMessage data holds only strings, so optString turns numbers, booleans and nested JSON
     * into their text form. For example, itemId 12 arrives as "12".
     */
    static void deliver(FirebaseMessagingService service, JSONObject payload) {
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, payload.optString(key));
        }
        // The builder's address is fixed; only the data map varies between messages.
        service.onMessageReceived(new RemoteMessage.Builder("bolt@fcm.googleapis.com").setData(data).build());
    }

    /**
     * The shadow NotificationManager reflects every post and cancel made so far in this
     * Robolectric run.
     */
    static StatusBarNotification[] shown() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void run() throws Exception {
        FirebaseMessagingService service = service();
        // Without -Dmessages the array defaults to empty, and the method prints nothing.
        JSONArray messages = new JSONArray(System.getProperty("messages", "[]"));
        for (int i = 0; i < messages.length(); i++) {
            System.out.println("message " + messages.get(i));
            deliver(service, messages.getJSONObject(i));
            // Every active notification is listed after each message, not just the newest one.
            // Replaced ids therefore show up once, and cancelled ones disappear.
            for (StatusBarNotification shown : shown()) {
                Notification n = shown.getNotification();
                // A missing large icon prints as "none". Otherwise the output gives the icon's
                // size and its centre colour with the alpha byte masked off.
                Bitmap icon = n.getLargeIcon() == null ? null : n.getLargeIcon().getBitmap();
                Intent tap = shadowOf(n.contentIntent).getSavedIntent();
                System.out.printf("  shown id=%d title=\"%s\" text=\"%s\" largeIcon=%s tap=%s bolt=%s%n",
                        shown.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE),
                        n.extras.getCharSequence(Notification.EXTRA_TEXT),
                        icon == null ? "none" : String.format("%dx%d #%06X", icon.getWidth(), icon.getHeight(),
                                icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) & 0xFFFFFF),
                        tap.getComponent().getClassName(), tap.getStringExtra("bolt"));
            }
        }
    }
}
