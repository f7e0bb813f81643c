/*
 * Checks which image a friendship request with avatar id 42 gets as its large icon: a cached JPEG
 * in the internal cache, then one in the external cache, then a download from a local HTTP server,
 * and otherwise the empty avatar. The source is identified by the colour of the icon's centre
 * pixel. Each test gets a fresh service from DeliverMessages.service(), sends a payload with
 * deliver(), and reads the result through shown().
 */
package com.soldevo.bolt.android.notifications;

import static com.soldevo.bolt.android.notifications.DeliverMessages.deliver;
import static com.soldevo.bolt.android.notifications.DeliverMessages.service;
import static com.soldevo.bolt.android.notifications.DeliverMessages.shown;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 6: the large icon of jobs 1-3, told apart by the centre pixel's colour. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
    /**
     * EMPTY_AVATAR is the centre colour expected when no cache or server supplies the image.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, EMPTY_AVATAR = 0x969696;
    /**
     * The avatar id 42 must match both the cache file name 42.jpg and the server path; replacing
     * it with 43 makes both lookups miss.
     */
    private static final String REQUEST = "{boltType: '1', boltFriendId: 'f1', boltFriendName: 'Ann', boltAvatarId: '42'}";

    private final Context context = RuntimeEnvironment.getApplication();
    private FirebaseMessagingService service;

    @Before
    public void createService() throws Exception {
        service = service();
    }

    /**
     * Every payload here uses friend f1, so each post replaces the same notification id and
     * shown()[0] is always the latest.
     */
    private void assertAvatar(int rgb, String payload) throws Exception {
        deliver(service, new JSONObject(payload));
        Bitmap icon = shown()[0].getNotification().getLargeIcon().getBitmap();
        int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        // Shifts 0, 8 and 16 compare blue, green and red separately, with a tolerance of 8 because
        // JPEG compression can shift colours slightly. For RED, blue and green must be 0±8 and red
        // 255±8; alpha is never checked.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(rgb >> shift & 255, pixel >> shift & 255, 8);
        }
    }

    private static byte[] jpg(int rgb) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The opaque alpha byte is ORed in so the bitmap keeps the full colour rather than being
        // transparent.
        bitmap.eraseColor(0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static File cached(File cacheDir, int rgb) throws Exception {
        File dir = new File(cacheDir, "bolt_avatars");
        // The bolt_avatars directory may not exist yet in a fresh cache dir.
        dir.mkdirs();
        return Files.write(new File(dir, "42.jpg").toPath(), jpg(rgb)).toFile();
    }

    @Test
    public void internalCacheFirstThenExternalWhenMounted() throws Exception {
        // The external cache is consulted only while storage reports mounted, so the state must be
        // set before delivering.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File internal = cached(context.getCacheDir(), RED);
        cached(context.getExternalCacheDir(), GREEN);
        // Both files exist, so the internal copy must win.
        assertAvatar(RED, REQUEST);
        internal.delete();
        assertAvatar(GREEN, REQUEST);
        // The green file still exists, but once storage is removed it is ignored. No server runs
        // in this test, so the fallback colour is expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertAvatar(EMPTY_AVATAR, REQUEST);
    }

    @Test
    public void serverImageWhenNoCacheHoldsItElseEmptyAvatar() throws Exception {
        URL avatarUrl = new URL(context.getString(R.string.avatarUrl));
        byte[] body = jpg(BLUE);
        // Binding to the port of the avatarUrl resource makes the service's download reach this
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", avatarUrl.getPort()), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(avatarUrl.getPath() + "42");
            // The -1 length sends a 404 with no body. Any path other than the avatar path plus 42
            // gets this response.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        try {
            assertAvatar(BLUE, REQUEST);
            assertAvatar(EMPTY_AVATAR, REQUEST.replace("42", "43"));
            // A type-5 message has no boltAvatarId, so it gets the empty avatar even while the
            // server is up.
            assertAvatar(EMPTY_AVATAR, "{boltType: '5', boltFriendId: 'f1', boltFriendName: 'Ann', boltMessage: 'hi'}");
        } finally {
            server.stop(0);
        }
        // Once the server stops, the earlier blue download must not be reused, so id 42 falls back
        // to the empty avatar.
        assertAvatar(EMPTY_AVATAR, REQUEST);
    }
}
