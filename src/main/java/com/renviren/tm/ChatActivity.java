/*
 * Hosts a chat room page in a WebView and lets the page's scripts store, read, mark and trim chat
 * history in a local SQLite table through a JavaScript bridge. The page address arrives as the
 * ConUrl intent extra, and links on that host stay in the view while others go to an external
 * viewer. Bridge methods are called off the main thread, so each posts its work to a main-thread
 * Handler, which also keeps all database work on one thread. Lifecycle callbacks tell the page to
 * reconnect or disconnect and keep a foreground flag the page can ask for.
 */
package com.renviren.tm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

public class ChatActivity extends Activity {
	/**
	 * Anonymous listeners below use this to reach the activity, since this inside them refers to
	 * the listener object.
	 */
	final Activity activity = this;
	WebView mWebView;
	private ProgressDialog mProgress;
	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run there
	 * and may touch the WebView.
	 */
	private final Handler handler = new Handler();
	DBHelper helper;
	SQLiteDatabase db;
	/**
	 * Key of the most recently inserted message; only that one key is remembered, so a key
	 * repeated right after itself is skipped but one seen earlier, before a different key, is
	 * inserted again.
	 */
	private String DBINSERT_MsgKey;
	
	/**
	 * "1" after onCreate, onStart or onRestart and "0" after onPause or onStop; sent back to the
	 * page by getActivityState.
	 */
	private String ActivityState="1";
    /**
     * Back finishes the activity with a slide transition and returns true so the key is consumed;
     * every other key keeps the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
          boolean result = true ;
      if ((keyCode == KeyEvent.KEYCODE_BACK)){
    	  //핸드폰 back_key 를 눌렀을때 동작 ACTION
    	  finish();
		  // Must come after finish() so the transition applies to this exit.
		  overridePendingTransition(R.layout.slide_in_left, R.layout.slide_in_right);
      }else{
          result = super.onKeyDown(keyCode, event);
      }
      return result;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        
        Intent i = getIntent();
        // Used both as the first page to load and as the host that decides which links stay inside
        // the WebView.
        final String ConUrl = i.getStringExtra("ConUrl");
        ActivityState="1";
        
        //DB
		helper=new DBHelper(this);
		// If the database cannot be opened for writing, a read-only handle is used instead.
		try{
		db = helper.getWritableDatabase();}
		catch(SQLiteException e){
		db = helper.getReadableDatabase();}
		

        mWebView = findViewById(R.id.webview2);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        
        mWebView.getSettings().setJavaScriptEnabled(true); 

		// Every load goes to the network rather than the WebView cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // Registered before the first loadUrl so the interface is present when the page's scripts
        // first run.
        mWebView.addJavascriptInterface(new AndroidBridge(), "mRenviRenChat");
        mWebView.loadUrl(ConUrl);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        
        // Returning false leaves long presses to the WebView's default handling.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                return false;
            }
        });
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Shows script alerts as a dialog that cannot be dismissed without OK; confirm() lets
            // the waiting script continue, and returning true tells the WebView the alert was
            // handled here.
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                new AlertDialog.Builder(activity)
                        .setTitle("RenviRen")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create().show();
                return true;
            }

			// OK resolves the script's confirm() to true and CANCEL to false; the dialog is not
			// cancelable, so one of the two always runs and the script is never left waiting.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				new AlertDialog.Builder(view.getContext())
				.setTitle("RenviRen")
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					result.confirm();
					}
				})
				.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					result.cancel();
					}
				})
				.setCancelable(false)
				.create()
				.show();
				return true;
			}
            
            
        });
 
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the chat room's own server gets the bridge: other pages open outside the app
                if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(ConUrl).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
 
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The dialog is built once and the field is never reset to null, so only the first
                // page start shows the spinner.
                if (mProgress == null) {
                    mProgress = new ProgressDialog(activity); // activity는 최상위 부모 Activity. getParent or TabActivity 하면 됨
                    mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER); //원
                    mProgress.setTitle("Loading"); // 입력하지 않으면 공백으로 표시된다.
                    mProgress.setMessage("Please wait for few second...");
                    mProgress.setCancelable(true);
                    mProgress.show();
                }
            }
 
        @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                super.onPageFinished(view, url);
            }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// The dialog's only button finishes the activity, so a failed load ends the chat
        	// screen instead of retrying.
        	view.loadData("", "text/html", "euc-kr");

    		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

    		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finish();
                }
            });
    		builder.setMessage("Network status is unstable.\nPlease try again later.");
    		builder.show();
        }
        
        });
        
       }
       
    /**
     * Called from onDestroy: the WebView is destroyed and nulled first, so nothing may use
     * mWebView afterwards. Files directly in the cache directory are deleted and subdirectories
     * are handed to clearWebViewCache; if listFiles returns null or a step throws, the exception
     * is swallowed and the remaining files are left.
     */
    public void clearApplicationCache(java.io.File dir){
        mWebView.clearHistory();
        mWebView.clearCache(true);

        mWebView.destroy();
        mWebView = null; 

        if(dir==null){
         dir = getCacheDir();
        }
        if(dir == null){
         return;
        }

        java.io.File[] children = dir.listFiles();
        try{
            for(int i=0;i<children.length;i++){
                if(children[i].isDirectory())
                    clearWebViewCache(children[i]);
                else children[i].delete();
            }
        }
        catch(Exception e){}
        // A second pass over the whole cache directory, through the helper that logs its failures.
        clearWebViewCache(null);
        overridePendingTransition(R.layout.slide_in_left, R.layout.slide_in_right);
    }
 
    /**
     * Recursively deletes files under the given directory, or under the cache directory when null;
     * the directories themselves are kept.
     */
    private void clearWebViewCache(File dir) {
     final File cacheDir;
          if(dir==null) {
              cacheDir = getCacheDir();
          } else {
              cacheDir = dir;
          }

          if(cacheDir != null) {
              File[] content = cacheDir.listFiles();
            try{
                for( int i = 0; i < content.length; i++ ) {
                    if( content[i].isDirectory() ) {
                        clearWebViewCache( content[i] );
                    } 
                   else
                      content[i].delete();
                }
            }catch(Exception e){ e.printStackTrace(); } 
          }
     }

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// Callers wrap the result in quotes, so a null value reaches the page as the string
		// 'null'.
		if (value == null) {
			return "null";
		}
		// Backslashes are doubled first so the escapes added afterwards are not escaped again; for
		// example it's becomes it\'s and a line break becomes \n.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}
    
	//////////////////Activity LifeCycle//////////////////////////////////
	@Override
	protected void onStart() {
		super.onStart();
		ActivityState="1";
		
		// onRestart runs before onStart, so a return from the stopped state calls reConnect twice.
		mWebView.loadUrl("javascript:reConnect();");
		Log.d("Move Activity", getClass().toString() +" -> onStart");
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		ActivityState="1";
		
		mWebView.loadUrl("javascript:reConnect();");
		Log.d("Move Activity", getClass().toString() +" -> onReStart");
	}
	
	@Override
	public void onPause()
	{
		ActivityState="0";
		
		// onStop also calls outConnect, so moving to the background sends it twice.
		mWebView.loadUrl("javascript:outConnect();");
		Log.d("Move Activity", getClass().toString()+ " -> onPause");

		super.onPause();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		ActivityState="0";
		
		mWebView.loadUrl("javascript:outConnect();");
		Log.d("Move Activity", getClass().toString() +" -> onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and destroys the WebView; the helper is then closed, which
		// closes its database.
		clearApplicationCache(null);
		helper.close();
	}
	
	//WebView Method
	private class AndroidBridge {
		/**
		 * Closes the chat screen from script on the main thread, with the same slide transition as
		 * the back key.
		 */
		@JavascriptInterface
		public void setClose() {
			handler.post(new Runnable() {
				public void run() {
					finish();
					overridePendingTransition(R.layout.slide_in_left, R.layout.slide_in_right);
				}
			});
		}
		
		/**
		 * Echoes the caller's four values back to the page's setActivityState together with the
		 * current foreground flag, each escaped and single-quoted; for example, while paused the
		 * first argument is '0'.
		 */
		@JavascriptInterface
		public void getActivityState(final String username, final String data, final String sendTime, final String IsRead) {
			handler.post(new Runnable() {
				public void run() {
					mWebView.loadUrl("javascript:setActivityState('"+ActivityState+"','"+escapeJs(username)+"','"+escapeJs(data)+"','"+escapeJs(sendTime)+"','"+escapeJs(IsRead)+"');");
				}
			});
		}

		/**
		 * Shows arg as a short toast on the main thread.
		 */
		@JavascriptInterface
		public void viewToast(final String arg) {
			handler.post(new Runnable() {
				public void run() {
					Log.d("toast","열림");
					Toast.makeText(activity, arg, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		//DB insert
		@JavascriptInterface
		public void setMsgChat(final String RoomIDX, final String UserName, final String Data, final String SendTime, final String IsRead, final String MsgKey) {
		// A call whose MsgKey equals the previous one is dropped without comparing RoomIDX. The
		// null first value lets SQLite assign the autoincrement IDX, and the other values are
		// bound as parameters in column order.
		handler.post(new Runnable() {
			public void run() {

				if(!TextUtils.equals(DBINSERT_MsgKey, MsgKey)){
				DBINSERT_MsgKey=MsgKey;
				Log.d("DB", "INSERT--"+DBINSERT_MsgKey+":"+MsgKey);
				db.execSQL("INSERT INTO Chat VALUES(null, ?,?,?,?,?);", new Object[]{RoomIDX, UserName, Data, SendTime, IsRead});
				}
			
			}
		});
		}
		
		//DB read
		@JavascriptInterface
		public void setMsgChatRead(final String RoomIDX) {
		// Marks every unread message of the room as read.
		handler.post(new Runnable() {
			public void run() {
				Log.d("DB", "READ_UPDATE");
				db.execSQL("UPDATE Chat SET IsRead='Y' WHERE IsRead='N' AND RoomIDX=?;", new Object[]{RoomIDX});
			}
		});
		}
		
		//DB delete
		@JavascriptInterface
		public void setDelMsg(final String RoomIDX, final int LimitCT) {
			// Keeps only the newest LimitCT rows of a room. Example: 120 rows with LimitCT 100
			// give DelCT 20; the inner query takes the 20 smallest IDX values, the outer one picks
			// the largest of them, and deleting IDX up to it leaves 100. When DelCT is zero or
			// negative nothing is deleted.
			handler.post(new Runnable() {
				public void run() {
					
					int TotalCT=0;
					Cursor cursor=db.rawQuery("SELECT COUNT(IDX) AS CT FROM Chat where RoomIDX=?", new String[]{String.valueOf(RoomIDX)});
					while(cursor.moveToNext()){ TotalCT=Integer.parseInt(cursor.getString(0));}
					cursor.close();
					
					int DelCT=TotalCT-LimitCT;
					if(DelCT>0){
					cursor=db.rawQuery("SELECT IDX FROM (SELECT IDX FROM Chat where RoomIDX=? order by idx asc limit "+DelCT+") ORDER BY idx desc limit 1", new String[]{String.valueOf(RoomIDX)});
					while(cursor.moveToNext()){db.execSQL("DELETE FROM Chat WHERE RoomIDX=? AND IDX<=?;", new Object[]{RoomIDX, cursor.getString(0)});}
					cursor.close();
					}
				
				}
			});
		}
		
		//링크를 VIEW 인텐트로 새롭게 여는 ACTION
		@JavascriptInterface
		public void setMobileHP(final String arg){
			// Opens arg through ACTION_VIEW with no host check.
			handler.post(new Runnable(){public void run(){
				
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(arg)));
			}});
		}
		
		//DB에서 해당 방 채팅로그 불러오기
		@JavascriptInterface
		public void getAllMsg(final String RoomIDX){
			// Sends each stored row of the room to the page's setAllMsg, one call per row in IDX
			// order, oldest first.
			handler.post(new Runnable(){public void run(){
				Log.d("DB", "SELECT");
				
				Cursor cursor=db.rawQuery("SELECT UserName,Data,SendTime,IsRead FROM Chat WHERE RoomIDX=? order by idx asc;", new String[]{String.valueOf(RoomIDX)});
				   
				while(cursor.moveToNext()){
					mWebView.loadUrl("javascript:setAllMsg('"+escapeJs(cursor.getString(0))+"','"+escapeJs(cursor.getString(1))+"','"+escapeJs(cursor.getString(2))+"','"+escapeJs(cursor.getString(3))+"');");}
				cursor.close();
				
			}});
		}
		
	}
}
