/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread. Only regular
 * messages with extras are used: their fields feed sendNotification, which opens the popup
 * activity for the title POP or otherwise posts a notification that opens MainActivity with the
 * link. The device then vibrates and the screen is woken; the wakeful intent is completed whatever
 * the message type.
 */
package com.renviren.tm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

public class GcmIntentService extends IntentService {
	/**
	 * One fixed id, so each new notification replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static String ToastMsg="";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private Toast toast;
	private Handler handler = new Handler();
	
	private LayoutInflater mInflater;
	
    public GcmIntentService() {
        super("GcmIntentService");
    }

    public static final String TAG = "GCM Demo";

    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.i("test", "메시지_받음2");
    	Bundle extras  = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Log.i("test", "메시지_정보2="+messageType);
	
		// Send-error messages and empty extras are ignored; the inner check further limits
		// handling to regular messages.
		if (!extras.isEmpty()&& !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			// has effect of unparcelling Bundle
			if (!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
            && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

            String strContentTitle=extras.getString("contentTitle");
            String strTickerText=extras.getString("tickerText");
            String strMessage=extras.getString("message");
            String strConLink=extras.getString("conLink");
            String strPic=extras.getString("pic");
            
            // Runs before the vibration and screen wake, so the profile image download finishes
            // first.
            sendNotification(strContentTitle,strTickerText,strMessage,strConLink,strPic);
           
			
			//진동
			Vibrator mVibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for one second, then WakeUpScreen holds a full wake lock that turns the
			// screen on for ten seconds.
			mVibe.vibrate(1000);
			
			//화면깨우기
			WakeUpScreen.acquire(getApplicationContext(), 10000);	
            
            Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

	
    private void sendNotification(String contentTitle, String ticker, String msg, String conLink, String pic ){
    	
    	// A POP title skips the notification and starts WebDialog in a new task, since a service
    	// has no task of its own.
    	if (contentTitle.equals("POP")) {    		
    		Intent popupIntent = new Intent(this, WebDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(popupIntent);
    		
    	}else{
    	
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		Log.d("푸시",conLink);
		
		//클릭했을때 화면 전환
		Intent popintent=new Intent(getApplicationContext(), MainActivity.class);
		popintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popintent.putExtra("ConLink",conLink);
		int request_code=0;
		
		// Links of different kinds get different request codes: one containing || uses 0, one
		// containing vUID uses 1, anything else 2. With FLAG_UPDATE_CURRENT, a later notification
		// of the same kind replaces the earlier PendingIntent's link extra.
		if(conLink.contains("||"))
			request_code=0;
		else if(conLink.contains("vUID"))
			request_code=1;
		else
			request_code=2;
		
		PendingIntent contentIntent= PendingIntent.getActivity(this, request_code,	popintent,	 PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap imgBitmap=null;
		try{
		//프로필 이미지를 받아 큰 아이콘으로 사용 (받지 못하면 큰 아이콘 없이 알림)
		URL url = new URL(MainActivity.ServerUrl+"/UpImg/Profile/"+pic);

		// The image URL is the server base plus /UpImg/Profile/ plus pic; on any failure the
		// bitmap stays null.
		URLConnection conn = url.openConnection();
		conn.connect();
		BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		imgBitmap= BitmapFactory.decodeStream(bis);
		bis.close();
		}catch(Exception e){}
		
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ico);
		mBuilder.setLargeIcon(imgBitmap);
		// Zero max and progress with determinate mode shows no progress bar.
		mBuilder.setProgress(0, 0, false);
		mBuilder.setAutoCancel(true);
		// Sound and vibration come from the system defaults.
		mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		mBuilder.setContentTitle(contentTitle); //푸시의 기본상단 타이틀
		mBuilder.setTicker(ticker); // 한줄의 메세지
		mBuilder.setContentText(msg);
		mBuilder.setContentIntent(contentIntent); //클릭시의 intent 이벤트 

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
    	}
    }
    
}
