/*
 * Wraps a Facebook Graph session for the runtime. Creation data supplies the object size and app
 * id, a saved session is restored, and the user's profile picture is shown in an ImageView that
 * serves as the object's view. Numbered actions, conditions and expressions arrive through the
 * action, condition and expression switches; actions start login, permission requests, posts and
 * friend-list reads. Their reply callbacks write into shared fields (userdata, facebookdata,
 * friendlist, fbError) and report outcomes by pushing condition ids, and every listed condition
 * returns true when pushed. Login runs FbLoginDialogListener, then getUserData, then mUserHandler,
 * which pushes CNDLOGINOK; posts record their kind in facebookdata.nType so WallPostListener can
 * pick the matching condition.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.facebook.android.Util_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ImageView built in createRunView becomes this extension's view, which handleRunObject and
 * continueRunObject check for null before use.
 */
public class CRunFacebookX  extends CRunViewExtension
{
	/**
	 * Filled with the device's SDK level by the constructor.
	 */
	public int androidapi=0;	
	/**
	 * Built in createRunView from App_id; every login, logout, permission request, post and friend
	 * read goes through it, so createRunView must run before any action.
	 */
	private Facebook mFacebook;
	
	/**
	 * Set by the show and hide actions; continueRunObject redraws the view only while this is
	 * true.
	 */
	private Boolean bVisible;
	
	/**
	 * Last error text, written by each failure callback that has a message. It is reset to "" only
	 * after a successful friend-list read, and expLastError turns null into "".
	 */
	private String fbError;
	/**
	 * Default scope list that login asks for; actSetPerm replaces the whole array, and later
	 * logins use the replacement.
	 */
	private String [] PERMISSIONS =  new String[] {
		"publish_stream",
		"publish_actions",
		"publish_checkins",
		"read_stream",
		"offline_access",
		"user_photos",
		"user_friends",
        "user_videos",
        "user_birthday",
        "user_location",
        "email"
	};
	
	/**
	 * Read as 25 characters from the creation data and replaced by actSetAppID.
	 */
	private String App_id = null;
	
	/**
	 * Becomes true at the end of mUserHandler after a login, and false when mLogoutHandler sees a
	 * successful logout.
	 */
	private Boolean isLogin = false;
	/**
	 * Name stored through SessionStore; mUserHandler turns an empty name into "No Name". It is a
	 * separate field from userdata.user_name, which createRunView fills.
	 */
	private String user_name = null;
	
	/**
	 * Both objects are created in createRunView, so actions and expressions that run earlier see
	 * null and take their guarded paths.
	 */
	private UserData userdata = null;
	private FacebookData facebookdata = null;
	
	/**
	 * One row per friend from the "me/friends" reply, with the id at index 0 and the name at index
	 * 1; friendQty is set to the reply's length.
	 */
	private String[][] friendlist = null;
	private int friendQty = 0;
	
	//  CONDITION IDs ---------------------------------------------
	public static final int CNDLOGINOK = 0;
    public static final int CNDLOGOUT = 1;
    public static final int CNDPERMISSIONOK = 2;
    public static final int CNDPERMISSIONNOT = 3;
    public static final int CNDUSERLOGIN = 4;
    public static final int CNDREADF = 5;
    public static final int CNDPOSTM = 6;
    public static final int CNDPOSTL = 7;
    public static final int CNDPOSTI = 8;
    public static final int CNDPOSTV = 9;
    public static final int CNDERROR = 10;
    /**
     * CND_LAST is one past the highest condition id and is what getNumberOfConditions reports, so
     * a new condition must take this value and raise it by one.
     */
    public static final int CND_LAST = 11;
    
    // ACTIONS IDs ---------------------------------------------
    public static final int ACTSETAPPID = 0;
    /**
     * These ids are the num values switched on in action(); an id with no case there does nothing.
     */
    public static final int ACTSETPERM = 1;
    public static final int ACTDOLOGIN = 2;
    public static final int ACTDOLOGOUT = 3;
    public static final int ACTSETIMGPOS = 4;
    public static final int ACTSETIMGSIZE = 5;
    public static final int ACTSETIMGCROPPED = 6;
    public static final int ACTSETIMGSHOW = 7;
    public static final int ACTSETIMGHIDE = 8;    
    public static final int ACTPOSTMESSAGE = 9;
    public static final int ACTPOSTLINK = 10;
    public static final int ACTPOSTIMAGE = 11;
    public static final int ACTPOSTVIDEO = 12;
    public static final int ACTREADFRIENDS = 13;
    public static final int ACTSAVECREDENTIALS = 14;
    public static final int ACTLOADCREDENTIALS = 15;
    
    
    

    
    
    // EXPRESSIONS IDs ---------------------------------------------
    public static final int EXPLASTERROR = 0;
    /**
     * These ids are the num values switched on in expression(); an id with no case there returns
     * null.
     */
    public static final int EXPAPPID = 1;
    public static final int EXPUSERID = 2;
    public static final int EXPUSERFIRSTNAME = 3;
    public static final int EXPUSERLASTNAME = 4;
    public static final int EXPUSERNAME = 5;
    public static final int EXPUSERLINK = 6;
    public static final int EXPUSEREMAIL = 7;
    public static final int EXPUSERWEBSITE = 8;
    public static final int EXPUSERBIRTHDAY = 9;
    public static final int EXPUSERGENDER = 10;
    public static final int EXPUSERLOCATION = 11;
    public static final int EXPUSERTIMEZONE = 12;
    public static final int EXPFINDUSERID = 13;
    public static final int EXPGETFRIENDQTY = 14;
    public static final int EXPGETFRIENDNAME = 15;
    public static final int EXPGETFRIENDID = 16;
    
    
    
	 // RESULT CODEs
    static final int LOGIN_RESULT_CODE = 0;
    static final int LOGOUT_RESULT_CODE = 1;
    static final int READ_PERMS_RESULT_CODE = 2;
    static final int PUBLISH_PERMS_RESULT_CODE = 3;
    static final int GETUSER_RESULT_CODE = 4;
    static final int GETFRIENDLIST_RESULT_CODE = 5;
    static final int POSTMSG_RESULT_CODE = 6;
    static final int POSTLNK_RESULT_CODE = 7;
    static final int POSTPIC_RESULT_CODE = 8;
    static final int POSTVID_RESULT_CODE = 9;
    static final int SAVECRED_CODE = 10;
    static final int LOADCRED_CODE = 11;
    static final int PICK_PHOTO_RESULT_CODE = 12;
    static final int START_CODE = 18;
    static final int FINISH_CODE = 19;     
    
    
	/**
	 * Profile fields filled by getUserData from the "me" reply and read by the user expressions.
	 */
	class UserData
	{
		public String user_name = null;
		public ImageView user_pic = null;
		public String FBToken = null;
		public String FBUserID = null;
		public String FBFirstName = null;
		public String FBLastName = null;
		public String FBUserName = null;
		public String FBURL = null;
		public String FBWebsite = null;
		public String FBBirthday = null;
		public String FBLocation = null;
		public String FBGender = null;
		public String FBemail = null;
		/**
		 * Boxed and starting at 0, so before any fetch the timezone expression returns 0 rather
		 * than its fallback.
		 */
		public Integer FBTimezone = 0;

		
		/**
		 * Leaves user_name and user_pic alone, so the displayed ImageView survives a re-fetch of
		 * the profile.
		 */
		void clear() 
		{ 
			FBToken = null; 
			FBUserID = null; 
			FBFirstName = null; 
			FBLastName = null; 
			FBUserName = null; 
			FBURL = null; 
			FBWebsite = null; 
			FBBirthday = null; 
			FBLocation = null; 
			FBGender = null; 
			FBemail = null; 
			FBTimezone = 0;
			
		}
		
	}
	
	/**
	 * One pending post, shared by all post actions. nType selects the condition WallPostListener
	 * fires: 0 message, 1 link, 2 image, 3 video, and -1 means none.
	 */
	class FacebookData
	{
		public String FBMessage = null;  
		public String FBName = null;    
        public String FBLink = null;  
		public String FBCaption = null;
		public String FBDescription = null;  
		public String FBPicture = null;
		public String FBVideo = null;
		public String[] FBTagList = null;
		public int nType = -1;
		
		/**
		 * Splits on commas without trimming, so "12, 34" gives "12" and " 34"; a null list leaves
		 * FBTagList unchanged.
		 */
		void convertTag(String inlist)
		{
			if (inlist != null)
			{
				FBTagList = inlist.split(",");
			}
		}
		
		/**
		 * Called before each post is filled and again after a post succeeds, so fields from one
		 * post never leak into the next.
		 */
		void clear() 
		{
			FBMessage = null;
		    FBName = null;   
	        FBLink = null;  
	        FBCaption = null;
	        FBDescription = null;  
			FBPicture = null;
			FBVideo = null;
			FBTagList = null;
			nType = -1;
		}
	}
	
	
	 public CRunFacebookX() 
	 {
		
			androidapi = android.os.Build.VERSION.SDK_INT;
         
	 }
	 
	 /**
	  * Linear search comparing the whole name, case-sensitively, with the name column. With
	  * duplicate names the first row wins, and "" comes back when no list is loaded or nothing
	  * matches.
	  */
	 private String GetFriendID(String name)
	 {
		 if (friendlist != null)
		 {
			 for (int i=0;i<friendlist.length;i++)
			 {
				 if (name.contentEquals(friendlist[i][1]))
				 {
					 return friendlist[i][0];
				 }
			 }
		 }
		 return "";
	 }
	
	/**
	 * Shows the blank placeholder at once, then, when an id is known, downloads the large profile
	 * picture on a new thread. The bitmap is set through runOnUiThread because the ImageView may
	 * only be changed on the UI thread. With a null id only the placeholder is shown.
	 */
	private void getUserImage(final ImageView userpicture, String ID)
	{		
		if (userpicture != null)
		{	
			userpicture.setImageResource(MMFRuntime.inst.getResourceID("drawable/picture_blank_user"));		
			if (ID != null)
			{	
				try 
				{		        
			        final String url = "http://graph.facebook.com/" + ID +"/picture?type=large";
					 new Thread(new Runnable() 
			         {
							@Override
							public void run() 
							{				
								final Bitmap bitmap = BitmapFactory.decodeStream(XHttpRequest(url));
								MMFRuntime.inst.runOnUiThread(new Runnable() 
								{
									@Override
									public void run() 
									{
										userpicture.setImageBitmap(bitmap);						
									}
								});
							}
					  }).start();
					
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	
	 /**
	  * Runs a blocking HTTP GET and hands back the response body stream, which the caller must
	  * read and close. Each caught exception is printed and turns into a null return, so callers
	  * must handle null.
	  */
	 public static InputStream XHttpRequest(String strUrl)
	{
			try 
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(strUrl));
				HttpResponse response = httpClient.execute(request);
				HttpEntity entity = response.getEntity();
				return entity.getContent();
			} catch (ClientProtocolException e) 
			{
				e.printStackTrace();

			} catch (IOException e) 
			{
				e.printStackTrace();

			} catch (URISyntaxException e) 
			{
				e.printStackTrace();

			} catch (NullPointerException e) 
			{
				e.printStackTrace();
			}
			return null;
	}
    
    
    /**
     * Handles the message that getUserData sends once the profile id is parsed. Messages run on
     * the looper of the thread that built this object. It stores the name and session, refreshes
     * the picture with the now-known id, and pushes CNDLOGINOK before marking isLogin.
     */
    private Handler mUserHandler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        	if (msg.what == 1000)	// user name is there
        	{
        		user_name = (String)msg.obj;
        		// An empty profile name is stored as "No Name"; for example, "" becomes "No Name"
        		// and "Ann" stays "Ann".
        		user_name = user_name.equals("") ? "No Name" : user_name;		
        		SessionStore.saveName(user_name, ho.getControlsContext());                 		
        	}    	
        	SystemClock.sleep(100);    	
        	SessionStore.save(mFacebook, ho.getControlsContext());   	
        	// update profile picture ...
        	getUserImage(userdata.user_pic, userdata.FBUserID);
        	// Forces a redraw of the placeholder or current image while the download thread is
        	// still running.
        	userdata.user_pic.invalidate();
        	
			ho.pushEvent(CNDLOGINOK,  0);
			isLogin = true;        	
        }
     };
    
     
    /**
     * getLogout sends what 1 when mFacebook.logout threw, which pushes CNDERROR; any other value
     * counts as success, pushes CNDLOGOUT and clears isLogin.
     */
    private Handler mLogoutHandler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        	if (msg.what == 1)	// logout failed !!!
        	{
        		ho.pushEvent(CNDERROR,  0);
			}
        	else
        	{
        		ho.pushEvent(CNDLOGOUT,  0);
        		isLogin = false;
        	}
        	
        }
     };	    
     
       
	/**
	 * Fetches "me" on a new thread after clearing userdata. Keys are read in order and org.json's
	 * getString throws on a missing key, so a missing key stops the reads after it. For example,
	 * if "email" is absent, name, id, first and last name, link and gender are kept, email and
	 * later fields stay null, and CNDERROR is pushed. The finally block still signals login
	 * because the id was parsed.
	 */
	private void getUserData()
	{
	  	new Thread()
	    { @Override public void run() 
	    {    	
	    	userdata.clear();    	    	
	    	AsyncFacebookRunner myAsyncRunner = new AsyncFacebookRunner(mFacebook);    	
	    	myAsyncRunner.request("me", new AsyncFacebookRunner.RequestListener()
	    	{
	          @Override
              public void onComplete(String response) 
	          {
	        	    try 
	        	    {
	     		            JSONObject jsonObj = Util_2.parseJson(response);
	        	    		userdata.FBUserName = jsonObj.getString("name");
	        	    		userdata.FBUserID = jsonObj.getString("id");
	        	    		userdata.FBFirstName = jsonObj.getString("first_name");
	        	    		userdata.FBLastName =jsonObj.getString("last_name");
	        	    		// The profile link is stored in both the URL and website fields, so
	        	    		// the two expressions return the same text.
	        	    		userdata.FBURL = userdata.FBWebsite = jsonObj.getString("link");
	        	    		userdata.FBGender=jsonObj.getString("gender");
	        	    		userdata.FBemail=jsonObj.getString("email");	        	    		
	        	    		userdata.FBTimezone = jsonObj.getInt("timezone");
	        	    		if (jsonObj.getString("birthday") != null)
	        	    		{
	        	    			userdata.FBBirthday=jsonObj.getString("birthday");
	        	    		}
	        	    		
	        	    		if (jsonObj.getString("location") != null)
	        	    		{
	        	    			// "location" is a nested object; its string form is parsed again
	        	    			// to take the place name.
	        	    			JSONObject jsonLocation = Util_2.parseJson(jsonObj.getString("location"));
	        	    			userdata.FBLocation=jsonLocation.getString("name");
	        	    		}
	        	    					        	    
	        	    } catch (JSONException e) 
	        	    {
	        	    	fbError = e.getMessage();       	    	
	        	    	ho.pushEvent(CNDERROR,  0);
	        	        e.printStackTrace();
	        	    } catch (FacebookError e) 
	        	    {
	        	    	fbError = e.getMessage();    	
	        	    	ho.pushEvent(CNDERROR,  0);
	        	        e.printStackTrace();
	        	    } finally
	        	    {
	        	    	// Once the reply has given the user's id, mUserHandler gets the name with
	        	    	// what 1000 and pushes CNDLOGINOK. A failed fetch pushes CNDERROR only.
	        	    	if (userdata.FBUserID != null)
	        	    	{
	        	    		mUserHandler.sendMessage(mUserHandler.obtainMessage(1000, userdata.FBUserName));
	        	    	}
	        	    }
              }
	          // Transport failures record the message and push CNDERROR; no login message is sent,
	          // so CNDLOGINOK does not fire.
	          public void onIOException(IOException e) 
	          {
	        	  fbError = e.getMessage();     	
	        	  ho.pushEvent(CNDERROR,  0);
	          }
	          public void onFileNotFoundException(FileNotFoundException e) 
	          {
	        	  fbError = e.getMessage();   
	        	  ho.pushEvent(CNDERROR,  0);
	          }
	          public void onMalformedURLException(MalformedURLException e) 
	          {
	        	  fbError = e.getMessage();      	
	        	  ho.pushEvent(CNDERROR,  0);
	          }
	          public void onFacebookError(FacebookError e) 
	          {
	        	  fbError = e.getMessage();       	  
	        	  ho.pushEvent(CNDERROR,  0);
	          }
	    	});
	    }}.start();    			
	}	
	
	
	
	/**
	 * Forgets the stored session before calling logout on a new thread, so saved credentials are
	 * gone even when the logout call throws. what starts at 1 and only becomes 0 once logout
	 * returns, and mLogoutHandler turns that value into the event.
	 */
	private void Logout()
	{
	  	new Thread()
	    { @Override public void run() 
	    {
	    	SessionStore.clear(ho.getControlsContext());
	    	int what = 1;
	        try 
	        {
	            mFacebook.logout(MMFRuntime.inst);
	            what = 0;
	        } catch (Exception ex) 
	        {
	        	ho.pushEvent(CNDERROR,  0);
	            ex.printStackTrace();
	        }
	        mLogoutHandler.sendMessage(mLogoutHandler.obtainMessage(what));   	    	
	    }}.start();
	}
	
	
	/**
	 * Listener for the login dialog. On completion it starts the profile fetch and saves the
	 * session; errors record their message and push CNDERROR, while a cancel pushes no event at
	 * all.
	 */
	private final class FbLoginDialogListener implements Facebook.DialogListener 
	 {
		
		@Override
		public void onComplete(Bundle values) 
		{
			getUserData();		
			// This runs before the profile reply arrives, so it uses whatever FBUserID holds now;
			// mUserHandler loads the picture again once the new id is known.
			getUserImage(userdata.user_pic, userdata.FBUserID);					
			SessionStore.save(mFacebook, ho.getControlsContext());    
		}
		
		@Override
		public void onFacebookError(FacebookError error) 
		{  
			fbError = error.getMessage();
			ho.pushEvent(CNDERROR,  0);			
		}
		
		@Override
		public void onError(DialogError error) 
		{
			fbError = error.getMessage();
			ho.pushEvent(CNDERROR,  0);
		}
		
		@Override
		public void onCancel() 
		{
			
		}
	}
	
	
	/**
	 * Requests the given scopes through the authorize dialog. Completion pushes CNDPERMISSIONOK, a
	 * Facebook error or cancel pushes CNDPERMISSIONNOT, and a dialog error pushes CNDERROR; none
	 * of these paths set fbError.
	 */
	private void askForPermission(String[] ArrayPerm)
	{
		mFacebook.authorize(MMFRuntime.inst, ArrayPerm, new Facebook.DialogListener() 
		{
	         @Override
	         public void onComplete(Bundle values) 
	          {
	        	 ho.pushEvent(CNDPERMISSIONOK,  0);
	          }
	
	         @Override
	         public void onFacebookError(FacebookError error) 
	         {
	        	  ho.pushEvent(CNDPERMISSIONNOT,  0);
	         }
	
	         @Override
	         public void onError(DialogError e) 
	         {
	        	  ho.pushEvent(CNDERROR,  0);
	         }
	
	         @Override
	         public void onCancel() 
	         {
	        	 ho.pushEvent(CNDPERMISSIONNOT,  0);
	         }
		});
	}
	
	
	/**
	 * Writes the current session and user_name to SessionStore using the controls context.
	 */
	public void savecredentials()
	{
		SessionStore.save(mFacebook, ho.getControlsContext()); 
		SessionStore.saveName(user_name, ho.getControlsContext()); 
	}
	
	/**
	 * Restores the session into mFacebook and reads back the stored name. It does not fetch the
	 * profile or push an event, so the user expressions keep their previous values.
	 */
	public void loadcredentials()
	{
		SessionStore.restore(mFacebook, ho.getControlsContext()); 	
		user_name = SessionStore.getName(ho.getControlsContext()); 
	}
	
	
	//===========================================================================
	//    READ FRIEND LIST - START
	//===========================================================================
		private void GetFriendsList()
		{
			// Asks for "me/friends" with no extra parameters; FriendListRequestListener handles
			// the reply.
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);    	    	    	    		    	    		
		   	Bundle values = new Bundle();                
		   	mAsyncRunner.request("me/friends", values, new FriendListRequestListener());
		}
			
		/**
		 * Replaces friendQty and friendlist from the reply's "data" array. If "data" cannot be
		 * read, the old list is kept. A failure inside the loop leaves the new array with null
		 * entries from the failing row on, and friendQty already counts them.
		 */
		public class FriendListRequestListener extends BaseRequestListener
		{
			@Override
			public void onComplete(final String response) 
			{
				try 
				{            
				    JSONArray friendsData = Util_2.parseJson(response).getJSONArray("data");				    
				    friendQty = friendsData.length();     
				    friendlist = new String[friendsData.length()][2];
				    
				    for (int i=0;i<friendsData.length();i++)
				    {
				    	friendlist[i][0] = friendsData.getJSONObject(i).getString("id");
				    	friendlist[i][1] = friendsData.getJSONObject(i).getString("name");
				    }
				    // Clearing the error here makes expLastError return "" after a good read.
				    fbError = "";
				    ho.pushEvent(CNDREADF,  0);
				} catch (FacebookError e) 
				{
					fbError = e.getMessage();
					ho.pushEvent(CNDERROR, 0);
				} catch (JSONException e) 
				{
					fbError = e.getMessage();
					ho.pushEvent(CNDERROR, 0);
				}
			}
		}
	//===========================================================================
	//    READ FRIEND LIST - END
    //===========================================================================
		
	//===========================================================================
	//    POST MSG - START
	//===========================================================================	
		private void postToFacebookWall(FacebookData fbdata, int nType) 
	    {    
			 // Posts to the feed only while the session is valid; otherwise the method returns
			 // with no request and no event, so no post or error condition fires.
			 if (mFacebook.isSessionValid()) 
			 {	    	    				
				    String where = "me/feed"; 
				    Bundle params = new Bundle();
				    AsyncFacebookRunner mAsyncFbRunner = new AsyncFacebookRunner(mFacebook);
					// The access token is passed as an explicit parameter as well as through
					// mFacebook.
					params.putString("access_token", mFacebook.getAccessToken());
					// Only non-null fields become parameters; the post actions turn empty strings
					// into null, so empty action parameters are left out of the request.
					if (fbdata.FBMessage != null) // "Hello World";
					{
						params.putString("message", fbdata.FBMessage);
					}
					
					if (fbdata.FBName != null) // "Movie Night !"
					{
						params.putString("name", fbdata.FBName);
					}
					
					if (fbdata.FBCaption != null) // "I go to see the movie"
					{
						params.putString("caption", fbdata.FBCaption);
					}
					
					if (fbdata.FBLink != null)
					{
						params.putString("link", fbdata.FBLink);
					}
					
					if (fbdata.FBDescription != null)
					{
						params.putString("description", fbdata.FBDescription);
					}
					
					if (fbdata.FBPicture != null) //  "picture url"
					{	
						params.putString("picture", fbdata.FBPicture); 
					}
					
					// nType is written into the shared facebookdata, which is the same object the
					// post actions pass as fbdata. WallPostListener reads it when the reply
					// arrives to pick the condition.
					facebookdata.nType = nType;
					mAsyncFbRunner.request(where, params, "POST", new WallPostListener());
			 }
	    }	
	

		/**
		 * Uploads a photo. Here FBPicture is a local file path, not a URL. A missing file, or one
		 * that does not decode as a bitmap, makes the method return with no request, no event and
		 * no fbError change.
		 */
		private void postToFacebookPics(FacebookData fbdata, int nType) 
	    {    
			 if (mFacebook.isSessionValid()) 
			 {	    				
				    String where = "me/photos"; 
				    Bundle params = new Bundle();
				    AsyncFacebookRunner mAsyncFbRunner = new AsyncFacebookRunner(mFacebook);
					params.putString("access_token", mFacebook.getAccessToken());
					if (fbdata.FBMessage != null )
					{
						params.putString("message", fbdata.FBMessage);
					}
				
					if (fbdata.FBName != null)
					{
						params.putString("name", fbdata.FBName);
					}

					if (fbdata.FBCaption != null)
					{
						params.putString("caption", fbdata.FBCaption);
					}				

					if (fbdata.FBLink != null)
					{
						params.putString("link", fbdata.FBLink);
					}
					
					if (fbdata.FBDescription != null) 
					{
						params.putString("description", fbdata.FBDescription);
					}
					
					if (fbdata.FBTagList != null)
					{
						// Tags go as a string array built by convertTag from the comma-separated
						// action parameter.
						params.putStringArray("tags", fbdata.FBTagList);
					}   
					
					if (fbdata.FBPicture != null)
					{
						if (!(new File(fbdata.FBPicture)).exists())
						{   
							return;
						}
						
						Bitmap bmp = BitmapFactory.decodeFile(fbdata.FBPicture); 
						if (bmp == null)
						{
							return; // not an image !!!
						}
					    ByteArrayOutputStream ImgRaw = new ByteArrayOutputStream();
					    // The image is decoded and re-encoded as JPEG at quality 100, so a PNG
					    // file, for example, is uploaded as JPEG bytes.
					    bmp.compress(Bitmap.CompressFormat.JPEG, 100, ImgRaw);   
					    byte[] data = ImgRaw.toByteArray();
			            if (data == null)
			            {
			            	return; // error sending image !!!
			            }	
			            
				    						    					    		
						params.putByteArray("picture", data); 
					}
					facebookdata.nType = nType;
					mAsyncFbRunner.request(where, params, "POST", new WallPostListener());
			 }
	    }	
	
		

		/**
		 * Uploads a video read whole into memory from FBVideo. A missing file pushes CNDERROR
		 * without changing fbError. A read failure stores the message, pushes CNDERROR and sends
		 * nothing. With FBVideo null the request still goes out with only message and tags.
		 */
		private void postToFacebookVideos(FacebookData fbdata, int nType) 
	    {    
			 if (mFacebook.isSessionValid()) 
			 {	    				
				    String where = "me/videos"; 
				    Bundle params = new Bundle();
				    AsyncFacebookRunner mAsyncFbRunner = new AsyncFacebookRunner(mFacebook);
					params.putString("access_token", mFacebook.getAccessToken());
					if (fbdata.FBMessage != null) 
					{
						params.putString("message", fbdata.FBMessage);
					}					
					
					if (fbdata.FBTagList != null)
					{
						params.putStringArray("tags", fbdata.FBTagList);
					}   
					
					if (fbdata.FBVideo != null)
					{
						if (!(new File(fbdata.FBVideo)).exists())
						{   
							ho.pushEvent(CNDERROR,  0);							
							return; // error reading video !!!
						}
						
						try 
						{
							// The absolute path opens the same file the exists check tested.
							final String dataPath = (new File(fbdata.FBVideo)).getAbsolutePath();																				
							
							// try-with-resources closes the stream even when readBytes throws.
							try (InputStream fileStream = new FileInputStream(dataPath))
							{
								params.putByteArray("video", readBytes(fileStream));
								// The filename parameter is the path exactly as the action
								// supplied it, not the absolute form.
								params.putString("filename", fbdata.FBVideo);
								
								if (fbdata.FBTagList != null)
								{
									params.putStringArray("tags", fbdata.FBTagList);
								}
							} 
							catch (FileNotFoundException e)
							{
								// If reading fails, CNDERROR is pushed and nothing is sent.
								fbError = e.getMessage();
								ho.pushEvent(CNDERROR,  0);								
								e.printStackTrace();
								return;
							} catch (IOException e)
							{
								fbError = e.getMessage();
								ho.pushEvent(CNDERROR,  0);								
								e.printStackTrace();
								return;
							}																					
						} catch (Exception e) 
						{
							fbError = e.getMessage();
							ho.pushEvent(CNDERROR,  0);
							e.printStackTrace();
							return;
						}
					}					
	
					facebookdata.nType = nType;
					// send request					
					mAsyncFbRunner.request(where, params, "POST", new WallPostListener());
			 }
	    }	
		
		
		
		
	    /**
	     * Copies the stream to its end in chunks of up to 1024 bytes and returns all of it; a
	     * 2500-byte file might arrive as 1024, 1024 and 452. The stream is not closed here; the
	     * caller owns it.
	     */
	    public byte[] readBytes(InputStream inputStream) throws IOException 
	    {
	        // this dynamically extends to take the bytes you read
	        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	        // this is storage overwritten on each iteration with bytes
	        int bufferSize = 1024;
	        byte[] buffer = new byte[bufferSize];
	        // we need to know how may bytes were read to write them to the
	        // byteBuffer
	        int len = 0;
	        while ((len = inputStream.read(buffer)) != -1) 
	        {
	            byteBuffer.write(buffer, 0, len);
	        }
	        // and then we can return your byte array.
	        return byteBuffer.toByteArray();
	    }	
		
		
	    /**
	     * Handles replies to every post kind. A reply without "id" throws, which records the error
	     * and pushes CNDERROR. On success the condition matching nType is pushed and facebookdata
	     * is cleared.
	     */
	    private final class WallPostListener extends BaseRequestListener
	    {
	        @Override
	        public void onComplete(String response) 
	        {
	            try 
	            {
	                Util_2.parseJson(response).getString("id");
	                
	                // nType is read when the reply arrives, not when the post started. If a second
	                // post starts before the first reply, both read the later value, and the first
	                // reply's clear resets it to -1, so the second reply pushes no post condition.
	                switch (facebookdata.nType)
	                {
	                	case 0:		// MESSAGE POST                		
	                		ho.pushEvent(CNDPOSTM,  0);
	                		break;
	                	case 1:     // LINK POST
	                		ho.pushEvent(CNDPOSTL,  0);
	                		break;
	                	case 2:		// IMAGE POST
	                		ho.pushEvent(CNDPOSTI,  0);
	                		break;
	                	case 3:		// VIDEO POST
	                		ho.pushEvent(CNDPOSTV,  0);
	                		break;	                		
	                }
	                // Clearing sets nType to -1, so a stray later reply without a new post pushes
	                // no post condition.
	                facebookdata.clear();
	            } catch (JSONException e) 
	            {
	            	fbError = e.getMessage();
					ho.pushEvent(CNDERROR, 0);
	            } catch (FacebookError e) 
	            {
	            	fbError = e.getMessage();
					ho.pushEvent(CNDERROR, 0);
	            }
	        }

	        /**
	         * Transport and API failures of a post all store the message and push CNDERROR;
	         * facebookdata is left as it was.
	         */
	        @Override
	        public void onIOException(IOException e) 
	        { 
	        	fbError = e.getMessage();
				ho.pushEvent(CNDERROR, 0);
	        	e.printStackTrace();
	        }

	        @Override
	        public void onFileNotFoundException(FileNotFoundException e) 
	        {
	        	fbError = e.getMessage();
				ho.pushEvent(CNDERROR, 0);
				e.printStackTrace();
	        }

	        @Override
	        public void onMalformedURLException(MalformedURLException e) 
	        {
	        	fbError = e.getMessage();
				ho.pushEvent(CNDERROR, 0);
				e.printStackTrace();
	        }

	        @Override
	        public void onFacebookError(FacebookError e) 
	        {
	        	fbError = e.getMessage();
				ho.pushEvent(CNDERROR, 0);
				e.printStackTrace();
	        }	        
	    }		
	  //===========================================================================
	  //    POST MSG - END
      //===========================================================================	    
		
		
		

         // conditions

		@Override
		public int getNumberOfConditions() 
	    {
	       return CND_LAST;
	    }

	    
	    /**
	     * Reads creation data in a fixed order: width as a short, height as a short, then a
	     * 25-character app id; the order must match how the data was written. A valid restored
	     * session starts getUserData, so a remembered login fires CNDLOGINOK shortly after start.
	     */
	    @Override
	    public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version) 
	    {
	    	// Set before any read so the following readString call sees it.
	    	file.bUnicode = true;
	        
	    	ho.hoImgWidth = file.readShort();
            ho.hoImgHeight = file.readShort();
            App_id = file.readString(25);

            userdata = new UserData();
            facebookdata = new FacebookData();
            
            userdata.user_pic = new ImageView(ho.getControlsContext());
            userdata.user_pic.setImageResource(MMFRuntime.inst.getResourceID("drawable/picture_blank_user"));
            
            
            mFacebook = new Facebook(App_id);
            SessionStore.restore(mFacebook, ho.getControlsContext());
            if (mFacebook.isSessionValid()) 
            {            	
            	// Goes into userdata.user_name, not the user_name field that mUserHandler and the
            	// credential methods use.
            	userdata.user_name = SessionStore.getName(ho.getControlsContext());
            	getUserData();
            }
            bVisible = true;            
            setView(userdata.user_pic);
	    }
	    

	    @Override
	    public void destroyRunObject(boolean bFast) 
	    {
	    	
	    }

	    
	    @Override
		public int handleRunObject()
		{
			super.handleRunObject();
			return view==null?2:0;
		}
	    
	    
	    /**
	     * Redraws the picture only while it is shown and a view exists.
	     */
	    @Override
	    public void continueRunObject()
	    {	      		
	        if (bVisible && view != null)
	        {
	        	view.invalidate();	
	        }
	    	
	    }	    
	    
	    
	    /**
	     * Hands every activity result to authorizeCallback, which completes the authorize flows
	     * started by login and permission actions.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, final Intent data) 
	    {
	        mFacebook.authorizeCallback(requestCode, resultCode, data);
	    }	    
	    
	    
	    
	    /**
	     * Each listed condition returns true because it is only evaluated when pushed as an event
	     * by a callback; an unknown id returns false.
	     */
	    @Override
		public boolean condition(int num, CCndExtension cnd)
		{
	    	boolean retvalue = false;
			switch (num)
			{
				case CNDLOGINOK:		       
					retvalue = cndLoginOk(cnd);
					break;
				case CNDLOGOUT:
					retvalue = cndLogoutOk(cnd);
					break;						
				case CNDPERMISSIONOK:
					retvalue = cndPermissionOk(cnd);
					break;						
				case CNDPERMISSIONNOT:
					retvalue = cndPermissionNot(cnd);
					break;									
				case CNDUSERLOGIN:		       
					retvalue = cndUserLogin(cnd);
					break;
				case CNDREADF:
					retvalue = cndReadF(cnd);
					break;											
				case CNDPOSTM:		       
					retvalue = cndPostM(cnd);
					break;
				case CNDPOSTL:
					retvalue = cndPostL(cnd);
					break;						
				case CNDPOSTI:		       
					retvalue = cndPostI(cnd);
					break;
				case CNDPOSTV:
					retvalue = cndPostV(cnd);
					break;												
				case CNDERROR:		       
					retvalue = cndError(cnd);
					break;
			}
			return retvalue;
	    }
	    
		
		private boolean cndLoginOk(CCndExtension cnd)
		{					
			return true;
		}	    
		
		private boolean cndLogoutOk(CCndExtension cnd)
		{					
			return true;
		}			
		
		private boolean cndPermissionOk(CCndExtension cnd)
		{					
			return true;
		}	    
		
		private boolean cndPermissionNot(CCndExtension cnd)
		{					
			return true;
		}	    
			
		private boolean cndUserLogin(CCndExtension cnd)
		{					
			return true;
		}			
		
		private boolean cndReadF(CCndExtension cnd)
		{					
			return true;
		}	
		
		private boolean cndPostM(CCndExtension cnd)
		{					
			return true;
		}	
		
		private boolean cndPostL(CCndExtension cnd)
		{					
			return true;
		}			
		
		private boolean cndPostI(CCndExtension cnd)
		{					
			return true;
		}	
		
		private boolean cndPostV(CCndExtension cnd)
		{					
			return true;
		}				
			
		private boolean cndError(CCndExtension cnd)
		{					
			return true;
		}	    	    
	    
	    
	    /**
	     * Runs the handler for an action id; an id without a case is ignored.
	     */
	    @Override
		public void action(int num, CActExtension act)
		{
	       switch (num)
	        { 
	        	case ACTSETAPPID:		       
	        		actSetAppID(act);
	        		break;
	        	case ACTSETPERM:
	        		actSetPerm(act);
			   		break;
				case ACTDOLOGIN:
					actDoLogIn(act);
			   		break;
				case ACTDOLOGOUT:
					actDoLogOut(act);
			   		break; 
				case ACTSETIMGPOS:
					actSetImgPos(act);
			   		break; 
				case ACTSETIMGSIZE:
					actSetImgSize(act);
			   		break;							
				case ACTSETIMGCROPPED:
					actSetImgCropped(act);
			   		break; 
				case ACTSETIMGSHOW:
					actSetImgShow(act);
			   		break; 
				case ACTSETIMGHIDE:
					actSetImgHide(act);
			   		break; 
				case ACTPOSTMESSAGE:
					actPostMessage(act);
			   		break; 
				case ACTPOSTLINK:
					actPostLink(act);
			   		break; 				
				case ACTPOSTIMAGE:
					actPostImage(act);
			   		break; 
				case ACTPOSTVIDEO:
					actPostVideo(act);
			   		break; 				
				case ACTREADFRIENDS:
					actReadFriends(act);
			   		break; 
				case ACTSAVECREDENTIALS:
					actSaveCredentials(act);
			   		break;					
				case ACTLOADCREDENTIALS:
					actLoadCredentials(act);
			   		break; 									
			}
		}
		     
	    
		/**
		 * Changes the app id on the existing Facebook object; the stored session is not reloaded
		 * and no login is started.
		 */
		private void actSetAppID(CActExtension act)
		{
			App_id = act.getParamExpString(rh,0);
			mFacebook.setAppId(App_id);			
		}  		
	    
		
		/**
		 * Builds a scope list from bit flags, always starting with "offline_access". Only bits 1,
		 * 2, 4 and 8 add scopes; 0xFF keeps the low eight bits and the other set bits add nothing.
		 * For perm 5 (1 + 4) the list is offline_access, the five media scopes and email, seven
		 * entries. The list replaces PERMISSIONS, so later logins use it, and is requested at
		 * once.
		 */
		private void actSetPerm(CActExtension act)
		{
			int perm = act.getParamExpression(rh, 0);
			String permlist = "offline_access";
		  
			perm = perm & 0xFF;
			if ((perm & 1) != 0)		// Permission Flag 1; // p1 = media
			{
				permlist  = permlist + ",user_photos,user_birthday,user_location,user_videos,read_stream";
			}	
			
			if ((perm & 2) != 0)		// Permission Flag 2; // p2 = publish
			{
				permlist  = permlist + ",publish_stream,publish_checkins,publish_actions";
			}					

			if ((perm & 4) != 0)		// Permission Flag 4; // p4 = email
			{
				permlist  = permlist + ",email";
			}
			
			if ((perm & 8) != 0)		// Permission Flag 8; // p8 = read friends
			{
				permlist  = permlist + ",user_friends";
			}
			
			PERMISSIONS = permlist.split(",");	
			askForPermission (PERMISSIONS);
		}     
		
		/**
		 * Opens the login dialog with the current PERMISSIONS; FbLoginDialogListener handles the
		 * outcome.
		 */
		private void actDoLogIn(CActExtension act)
		{
			mFacebook.authorize(MMFRuntime.inst, PERMISSIONS, -1, new FbLoginDialogListener());
		}	    
		
		private void actDoLogOut(CActExtension act)
		{
			Logout();
		}	

		/**
		 * Moves the object to the two given coordinates and asks the picture to redraw.
		 */
		private void actSetImgPos(CActExtension act)
		{
			ho.hoX = act.getParamExpression(rh, 0);
			ho.hoY = act.getParamExpression(rh, 1);					
			if (userdata != null)
			{
				if (userdata.user_pic != null)
				{
					userdata.user_pic.invalidate();
				}
			}
		}	    

		/**
		 * Stores the new size and applies it with setWidth and setHeight before redrawing.
		 */
		private void actSetImgSize(CActExtension act)
		{
			ho.hoImgWidth = act.getParamExpression(rh, 0);
			ho.hoImgHeight = act.getParamExpression(rh, 1);	
			ho.setWidth(ho.hoImgWidth);
			ho.setHeight(ho.hoImgHeight);			
			if (userdata != null)
			{
				if (userdata.user_pic != null)
				{
					userdata.user_pic.invalidate();				
				}
			}
		}	    
		
		/**
		 * A nonzero parameter scales the picture to fill the box and crops the overflow; zero
		 * centres it at its own size without scaling.
		 */
		private void actSetImgCropped(CActExtension act)
		{
			int param0 = act.getParamExpression(rh, 0);								
			if (userdata != null)
			{
				if (userdata.user_pic != null)
				{
					if (param0 != 0)
					{
						userdata.user_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);	
					}
					else
					{
						userdata.user_pic.setScaleType(ImageView.ScaleType.CENTER);	
					}
					
				}
			}
		}	    		
	    
		/**
		 * Besides making the picture visible, this restarts the picture download for the current
		 * user id.
		 */
		private void actSetImgShow(CActExtension act)
		{
			if (userdata != null)
			{
				if (userdata.user_pic != null)
				{
					bVisible = true;
					getUserImage(userdata.user_pic, userdata.FBUserID);
					userdata.user_pic.setVisibility(View.VISIBLE);					
				}					
			}
		}	    

		/**
		 * INVISIBLE keeps the view's place in layout; clearing bVisible stops the per-frame redraw
		 * in continueRunObject.
		 */
		private void actSetImgHide(CActExtension act)
		{
			if (userdata != null)
			{
				if (userdata.user_pic != null)
				{
					userdata.user_pic.setVisibility(View.INVISIBLE);
					bVisible = false;
				}
			}
		}	    		
		
		
		
		/**
		 * Parameters in order: message, name, caption, description, link, picture URL. Each empty
		 * string stays null after clear, so that field is not sent; the post is reported as kind
		 * 0.
		 */
		private void actPostMessage(CActExtension act)
		{
			if (facebookdata != null)
			{
				String Message = act.getParamExpString(rh,0);
				String Name = act.getParamExpString(rh,1);
				String Caption = act.getParamExpString(rh,2);
				String Description = act.getParamExpString(rh,3);
				String Link = act.getParamExpString(rh,4);
				String Picture = act.getParamExpString(rh,5);
				
				facebookdata.clear();
				
				if (Message.length() != 0)
					facebookdata.FBMessage = Message;
				
				if (Name.length() != 0)
					facebookdata.FBName = Name;				
				
				if (Caption.length() != 0)
					facebookdata.FBCaption = Caption;				

				if (Link.length() != 0)
					facebookdata.FBLink = Link;					

				if (Description.length() != 0)
					facebookdata.FBDescription = Description;				

				if (Picture.length() != 0)
					facebookdata.FBPicture = Picture;					

				postToFacebookWall(facebookdata, 0);				    			
			}	    	
		}		
		
		
		/**
		 * The link comes first here, and there is no message parameter, so FBMessage stays null
		 * after clear; the post is reported as kind 1.
		 */
		private void actPostLink(CActExtension act)
		{
			if (facebookdata != null)
			{
				String Link = act.getParamExpString(rh,0);  
				String Name = act.getParamExpString(rh,1);
				String Caption = act.getParamExpString(rh,2);
				String Description = act.getParamExpString(rh,3);
				String Picture = act.getParamExpString(rh,4);
				
				facebookdata.clear();

				if (Name.length() != 0)
					facebookdata.FBName = Name;				
				
				if (Caption.length() != 0)
					facebookdata.FBCaption = Caption;				

				if (Link.length() != 0)
					facebookdata.FBLink = Link;					

				if (Description.length() != 0)
					facebookdata.FBDescription = Description;				

				if (Picture.length() != 0)
					facebookdata.FBPicture = Picture;					

				postToFacebookWall(facebookdata, 1);				    				
			}	    	
		}			
		
		
		
		
	    /**
	     * Parameters: a local picture path, message, caption and a comma-separated tag list; the
	     * post is reported as kind 2.
	     */
	    private void actPostImage(CActExtension act)
		{
			if (facebookdata != null)
			{
				String Picture = act.getParamExpString(rh,0);
				String Message = act.getParamExpString(rh,1);
				String Caption = act.getParamExpString(rh,2);	
				String taglist = act.getParamExpString(rh,3);
				
				facebookdata.clear();				
				if (Message.length() != 0)
					facebookdata.FBMessage = Message;
				
				if (Caption.length() != 0)
					facebookdata.FBCaption = Caption;					
				
				if (Picture.length() != 0)
					facebookdata.FBPicture = Picture;									
				
				if (taglist.length() != 0)
					facebookdata.convertTag(taglist);
				
				postToFacebookPics(facebookdata, 2);				    				
			}	    	
		}			
	    
		
	    /**
	     * Parameters: a local video path, message and a comma-separated tag list; an empty path
	     * leaves FBVideo null, so the request carries no video. The post is reported as kind 3.
	     */
	    private void actPostVideo(CActExtension act)
		{
			if (facebookdata != null)
			{
				String Video = act.getParamExpString(rh,0);
				String Message = act.getParamExpString(rh,1);			
				String taglist = act.getParamExpString(rh,2);
				
				facebookdata.clear();								
				if (Message.length() != 0)
					facebookdata.FBMessage = Message;
				
				if (Video.length() != 0)
					facebookdata.FBVideo = Video;
				
				if (taglist.length() != 0)
					facebookdata.convertTag(taglist);				
				
				postToFacebookVideos(facebookdata, 3);				    				
			}	    	
		}			
		
		private void actReadFriends(CActExtension act)
		{						
			// The list and friendQty change only when the reply arrives; CNDREADF signals that.
			GetFriendsList();
		}	    
		
		private void actSaveCredentials(CActExtension act)
		{						
			savecredentials();
		}	    		
		  
		private void actLoadCredentials(CActExtension act)
		{						
			loadcredentials();
		}	    		
		
        
	    
	    /**
	     * Maps an expression id to its value; an id without a case returns null.
	     */
	    @Override
		public CValue expression(int num)
		{
			CValue retour = null;        
			switch (num)
			{
				case EXPLASTERROR:
					retour = expLastError();
					break;
				case EXPAPPID:
					retour = expAppId();
					break;	
				case EXPUSERID:
					retour = expUserId();
					break;
				case EXPUSERFIRSTNAME:
					retour = expUserFirstName();
					break;
				case EXPUSERLASTNAME:
					retour = expUserLastName();
					break;	
				case EXPUSERNAME:
					retour = expUserName();
					break;	
				case EXPUSERLINK:
					retour = expUserLink();
					break;	
				case EXPUSEREMAIL:
					retour = expUserEmail();
					break;	
				case EXPUSERWEBSITE:
					retour = expUserWebsite();
					break;	
				case EXPUSERBIRTHDAY:
					retour = expUserBirthday();
					break;	
				case EXPUSERGENDER:
					retour = expUserGender();
					break;	
				case EXPUSERLOCATION:
					retour = expUserLocation();
					break;	
				case EXPUSERTIMEZONE:
					retour = expUserTimezone();
					break;	
				case EXPFINDUSERID:
					retour = expFindUserID();
					break;	
				case EXPGETFRIENDQTY:
					retour = expGetFriendQty();
					break;	
				case EXPGETFRIENDNAME:
					retour = expGetFriendName();
					break;	
				case EXPGETFRIENDID:
					retour = expGetFriendID();
					break;					
			}
			return retour;
		}

	    /**
	     * A null error becomes "", so before any failure the expression returns "".
	     */
	    private CValue expLastError()
		{
	       if (fbError != null)
	       {
	    	   return new CValue (fbError);
	       }
	       return new CValue ("");
		}
	    
	    private CValue expAppId()
		{
	       if (App_id != null)
	       {
	    	   return new CValue (App_id);
	       }
	       return new CValue ("");
		}
	    
	    /**
	     * Like the other profile expressions, this returns "" when userdata is missing or the
	     * field is null, for example before login or after a partial profile reply.
	     */
	    private CValue expUserId()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBUserID != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBUserID);
	    	   }
	       }
	       return new CValue ("");
		}		        
	    
	    private CValue expUserFirstName()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBFirstName != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBFirstName);
	    	   }
	       }
	       return new CValue ("");
		}	    	    

	    private CValue expUserLastName()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBLastName != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBLastName);
	    	   }
	       }
	       return new CValue ("");
		}

	    private CValue expUserName()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBUserName != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBUserName);
	    	   }
	       }
	       return new CValue ("");
		}
	    
	    private CValue expUserLink()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBURL != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBURL);
	    	   }
	       }
	       return new CValue ("");
		}

	    private CValue expUserEmail()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBemail != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBemail);
	    	   }
	       }
	       return new CValue ("");
		}

	    private CValue expUserWebsite()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBWebsite != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBWebsite);
	    	   }
	       }
	       return new CValue ("");
		}
	    
	    private CValue expUserBirthday()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBBirthday != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBBirthday);
	    	   }
	       }
	       return new CValue ("");
		}
	    
	    private CValue expUserGender()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBGender != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBGender);
	    	   }
	       }
	       return new CValue ("");
		}
	    
	    
	    private CValue expUserLocation()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBLocation != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBLocation);
	    	   }
	       }
	       return new CValue ("");
		}
	    
	    
	    /**
	     * Returns -24 only when userdata itself is null; before a fetch the field holds 0, so 0 is
	     * returned.
	     */
	    private CValue expUserTimezone()
		{
	       if (userdata != null)
	       {
	    	   if (userdata.FBTimezone != null)
	    	   {	    	   
	    		   return new CValue (userdata.FBTimezone.intValue());
	    	   }
	       }
	       return new CValue (-24);
		}	    
	    
	    /**
	     * Takes a friend's name and returns that friend's id from the loaded list, or "" when the
	     * list is not loaded or holds no exact match.
	     */
	    private CValue expFindUserID()
		{
	       String param0 = ho.getExpParam().getString();
   	       return new CValue (GetFriendID(param0));           
		}		    
	    
	    /**
	     * Stays 0 until a friend-list reply has been parsed.
	     */
	    private CValue expGetFriendQty()
		{
   	       return new CValue (friendQty);           
		}	    

	    /**
	     * The index is used directly on the list, so it must lie in 0 to friendQty - 1; "" comes
	     * back only when no list has been loaded.
	     */
	    private CValue expGetFriendName()
		{
	       int param0 = ho.getExpParam().getInt();
	       if (friendlist != null)
	       {
	    	   return new CValue (friendlist[param0][1]);           
	       }
   	       return new CValue ("");           
		}	    
	    
	    /**
	     * Same indexing rule as the name expression, returning column 0, the friend's id.
	     */
	    private CValue expGetFriendID()
		{			
	       int param0 = ho.getExpParam().getInt();
	       if (friendlist != null)
	       {
	    	   return new CValue (friendlist[param0][0]);           
	       }
   	       return new CValue ("");           
		}
	    
}
