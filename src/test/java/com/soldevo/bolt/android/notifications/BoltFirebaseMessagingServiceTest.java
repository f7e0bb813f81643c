/*
 * Checks how the messaging service turns each boltType into a posted notification: its id, texts,
 * channel, small icon and tap intent, and which messages cancel earlier notifications or post
 * nothing. Every test starts from a fresh service and sends payloads through deliver(). It then
 * inspects the active notifications that shown() reads, and only() additionally requires exactly
 * one of them.
 */
package com.soldevo.bolt.android.notifications;

import static com.soldevo.bolt.android.notifications.DeliverMessages.deliver;
import static com.soldevo.bolt.android.notifications.DeliverMessages.service;
import static com.soldevo.bolt.android.notifications.DeliverMessages.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoltFirebaseMessagingServiceTest {
    private FirebaseMessagingService service;

    @Before
    public void createService() throws Exception {
        service = service();
    }

    private void send(String payload) throws Exception {
        deliver(service, new JSONObject(payload));
    }

    /**
     * only() fails unless exactly one notification is active and it carries the given id. It
     * returns that notification for further checks.
     */
    private Notification only(int id) {
        StatusBarNotification[] shown = shown();
        assertEquals(1, shown.length);
        assertEquals(id, shown[0].getId());
        return shown[0].getNotification();
    }

    private static void assertTexts(String title, String text, Notification n) {
        // Title and text are stored in the extras as CharSequence, so they are converted to String
        // before comparing.
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void friendshipRequest() throws Exception {
        send("{boltType: '1', boltFriendId: 'f1', boltFriendName: 'Ann'}");
        // A friendship request is keyed by the hash of its friend id.
        Notification n = only("f1".hashCode());
        assertTexts("Ann wants to be your friend", "wants to be your friend", n);
        assertEquals("channel-01", n.getChannelId());
        assertEquals(R.drawable.bolt_logo, n.getSmallIcon().getResId());
    }

    @Test
    public void lobbyInviteTakesTheLobbyId() throws Exception {
        send("{boltType: '3', boltFriendId: 'f1', boltLobbyId: 'L9', boltFriendName: 'Bob'}");
        // A lobby invite is keyed by the lobby id's hash, not the friend id's.
        assertTexts("Bob invites you to a lobby", "invites you to a lobby", only("L9".hashCode()));
    }

    @Test
    public void friendMessage() throws Exception {
        send("{boltType: '5', boltFriendId: 'f1', boltFriendName: 'Ann', boltMessage: 'hi there'}");
        // The title is the friend name followed by the message, and the text is the message alone.
        assertTexts("Ann hi there", "hi there", only("f1".hashCode()));
    }

    @Test
    public void revokesRemoveWhatWasPostedForTheSameId() throws Exception {
        send("{boltType: '1', boltFriendId: 'f1', boltFriendName: 'Ann'}");
        send("{boltType: '3', boltFriendId: 'f2', boltLobbyId: 'L9', boltFriendName: 'Bob'}");
        // Type 4 with lobby L9 removes Bob's invite, which was posted under the hash of L9, and
        // leaves Ann's request in place.
        send("{boltType: '4', boltLobbyId: 'L9'}");
        only("f1".hashCode());
        // Type 2 with friend f1 removes the friendship request posted under the same hash.
        send("{boltType: '2', boltFriendId: 'f1'}");
        assertEquals(0, shown().length);
    }

    @Test
    public void marketplaceRequestClosed() throws Exception {
        send("{boltType: '7', name: 'Sword', isPurchase: 'true', itemId: '12', price: '150'}");
        // The marketplace notification uses the numeric itemId 12 as its id. isPurchase picks
        // between purchase and sale wording, and the price is followed by " G".
        assertTexts("Sword", "Your purchase request closed at 150 G", only(12));
        // The same itemId reuses id 12, so this sale replaces the purchase and only() still finds
        // a single notification.
        send("{boltType: '7', name: 'Shield', isPurchase: 'false', itemId: '12', price: '80'}");
        assertTexts("Shield", "Your sale request closed at 80 G", only(12));
    }

    @Test
    public void tapOpensTheGameActivityWithEachNotificationsPayload() throws Exception {
        send("{boltType: '1', boltFriendId: 'f1', boltFriendName: 'Ann'}");
        send("{boltType: '7', name: 'Sword', isPurchase: 'true', itemId: '12', price: '150'}");
        // With two notifications active, Ann's is picked out by its id.
        StatusBarNotification ann = Arrays.stream(shown()).filter(s -> s.getId() == "f1".hashCode()).findFirst().get();
        // The shadow exposes the intent wrapped inside the PendingIntent that a tap would fire.
        Intent tap = shadowOf(ann.getNotification().contentIntent).getSavedIntent();
        assertEquals("com.google.firebase.MessagingUnityPlayerActivity", tap.getComponent().getClassName());
        JSONObject bolt = new JSONObject(tap.getStringExtra("bolt"));
        // The bolt extra holds exactly the three fields that were sent, with nothing added.
        assertEquals(3, bolt.length());
        assertEquals("Ann", bolt.getString("boltFriendName"));
        assertEquals("f1", bolt.getString("boltFriendId"));
    }

    @Test
    public void messagesThatPostNothing() throws Exception {
        // No boltType at all.
        send("{boltFriendId: 'f1', boltFriendName: 'Ann'}");
        // Type 6 is not handled.
        send("{boltType: '6', boltFriendId: 'f1', boltFriendName: 'Ann', boltMessage: 'hi'}");
        // A type that is not a number.
        send("{boltType: 'one', boltFriendId: 'f1', boltFriendName: 'Ann'}");
        // A friendship request without a friend name.
        send("{boltType: '1', boltFriendId: 'f1'}");
        // A marketplace message without a price.
        send("{boltType: '7', name: 'Sword', isPurchase: 'true', itemId: '12'}");
        assertEquals(0, shown().length);
    }
}
