/*
 * Runs GCM messages end to end under Robolectric. Each push sends an ordered broadcast, which
 * GcmBroadcastReceiver turns into a started service, and the test then hands that intent to
 * GcmIntentService directly. A local HTTP server serves an 8x8 PNG as kim's profile image, with
 * MainActivity.ServerUrl pointed at it. The tests check the posted notification, its tap intent,
 * vibration and wake locks, and which message types or titles post nothing or open WebDialog
 * instead.
 */
package com.renviren.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void serveProfileImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system pick a free port, and that port is read back when ServerUrl is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/UpImg/Profile/kim.png", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// ServerUrl is a shared static, so it is set again before every test, which also removes
		// the /gone suffix that one test appends.
		MainActivity.ServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// A GCM message as the device hands it over: a broadcast to the receiver, which starts the service
	private void push(String messageType, String contentTitle, String conLink) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.renviren.tm")
				.putExtra("contentTitle", contentTitle).putExtra("tickerText", "new message")
				.putExtra("message", "hello").putExtra("conLink", conLink).putExtra("pic", "kim.png");
		// Without the extra, GoogleCloudMessaging reports the intent as an ordinary message.
		if (messageType != null) {
			gcm.putExtra("message_type", messageType);
		}
		app.sendOrderedBroadcast(gcm, null);
		// Idling delivers the broadcast, so the receiver's service start is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
		// onHandleIntent runs on the test thread, so the notification, vibration and wake lock can
		// be checked as soon as push returns.
		Robolectric.buildIntentService(GcmIntentService.class, work).create().get().onHandleIntent(work);
	}

	private Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	@Test
	public void messageBecomesNotificationThatOpensMainActivity() {
		push(null, "kim", "Talk.asp?a||b||c");
		Notification n = posted();
		assertEquals("kim", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("new message", n.tickerText.toString());
		assertNotNull(n.getLargeIcon());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Talk.asp?a||b||c", tap.getStringExtra("ConLink"));
		// Each push's tap intent takes the next request code: 0 here, then 1, then 2 in this test.
		assertEquals(0, shadowOf(n.contentIntent).getRequestCode());
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The first push's wake lock is still held after its handling, and it is released once the
		// next push is handled, while the newer lock stays held.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());

		push(null, "kim", "Profile.asp?vUID=3");
		assertEquals(1, shadowOf(posted().contentIntent).getRequestCode());
		assertFalse(first.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// No profile image on the server: the message is still posted, without the large icon
		MainActivity.ServerUrl += "/gone";
		push(null, "lee", "Notice.asp");
		assertEquals("lee", posted().extras.getString(Notification.EXTRA_TITLE));
		assertNull(posted().getLargeIcon());
		assertEquals(2, shadowOf(posted().contentIntent).getRequestCode());
	}

	@Test
	public void sendErrorAndDeletedMessagesPostNothing() {
		push("send_error", "kim", "Notice.asp");
		push("deleted_messages", "kim", "Notice.asp");
		assertNull(posted());
	}

	@Test
	public void popTitleOpensEventPopupInstead() {
		// The POP title starts WebDialog with NEW_TASK, which is needed to start an activity from
		// a service context, and posts no notification.
		push(null, "POP", "Notice.asp");
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(WebDialog.class.getName(), popup.getComponent().getClassName());
		assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(posted());
	}
}
