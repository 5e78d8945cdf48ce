/*
 * Wraps a Facebook SDK Session and reports login, app request and friend data to the game through
 * GameActivity.Jni. Login runs as a chain: an opened session triggers requestCredentials (the me
 * request), whose callback calls requestRequests (me/apprequests), whose callback calls
 * requestFriends (me/friends). Only when all three succeed does onLoginResult report success; any
 * failure ends the chain with onLoginResult(false). SDK calls are posted to the UI thread with
 * runOnUiThread, while results reach the game on the render thread through
 * getRenderView().queueEvent. Each step reads the shared m_facebookSession, and m_facebookUid is
 * set on a successful login and later used by consumeRequest.
 */
package sts.game;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FacebookSession
{
   private static final boolean DEBUG_ENABLED = false;

   /**
    * Typed view of one me/apprequests entry; its getters match the id, from and data fields that
    * requestRequests asks for.
    */
   public interface RequestData extends GraphObject
   {
      public String getId();

      public JSONObject getFrom();

      public String getData();
   }

   /**
    * Typed view of one me/friends entry; getPicture returns the picture object, whose data.url is
    * forwarded to the game.
    */
   public interface FriendData extends GraphUser
   {
      public JSONObject getPicture();
   }

   /**
    * Session status handler: an opened session starts the credentials chain, and a closed one is
    * reported to the game as a logout.
    */
   public class DefaultStatusCallback implements Session.StatusCallback
   {
      @Override
      public void call( Session session, SessionState state, Exception exception )
      {
         debugLog( "FacebookSession.DefaultStatusCallback.call: session status changed to " + state.toString() );

         if ( state.isOpened() == true )
         {
            requestCredentials();
         }
         else if ( state.isClosed() == true )
         {
            onLoginResult( false, null, null, null, null );
         }
      }
   }

   /**
    * Handles the me request. A non-empty uid moves on to fetching app requests, and every other
    * outcome falls through to the shared failure path at the bottom.
    */
   public class CredentialsRequestCompletionCallback implements Request.GraphUserCallback
   {
      @Override
      public void onCompleted( GraphUser user, Response response )
      {
         String uid;
         FacebookRequestError error;

         // A session that has been replaced since the request was sent, for example by logout,
         // must not continue the chain.
         if ( m_facebookSession == Session.getActiveSession() )
         {
            if ( user != null )
            {
               uid = user.getId();
               String authToken = m_facebookSession.getAccessToken();

               if ( uid == null )
               {
                  debugLog( "fb credentials null uid" );
               }

               // Only a non-empty uid can identify the player; both null and "" are treated as a
               // failure.
               if ( uid != null && uid.equals( "" ) == false )
               {
                  debugLog( "fb credentials success (uid:" + uid + ")" );
                  requestRequests( uid, authToken );
                  return;
               }
               else
               {
                  debugLog( "fb credentials empty uid" );
               }
            }
            else
            {
               debugLog( "fb credentials null user" );
            }
         }
         else
         {
            debugLog( "fb credentials session mismatch" );
         }

         // Every failure path ends here. The token is cleared and the session is dropped, so the
         // next login call opens a new session with login UI.
         if ( m_facebookSession != null )
         {
            m_facebookSession.closeAndClearTokenInformation();
         }

         m_facebookSession = null;

         // The error may be null when the failure came from a missing user or uid, or from a
         // session mismatch, rather than from the request itself; the log then says unknown.
         error = response.getError();

         debugLog( "fb credentials failure: " + ( ( error != null ) ? error.toString() : "unknown" ) );
         onLoginResult( false, null, null, null, null );
      }
   }

   /**
    * Second step of the chain; it carries the uid and token from the credentials step on to the
    * friends step.
    */
   public class RequestsRequestCompletionCallback implements Request.Callback
   {
      private final String m_uid;
      private final String m_authToken;

      public RequestsRequestCompletionCallback( String uid, String authToken )
      {
         m_uid       = uid;
         m_authToken = authToken;
      }

      @Override
      public void onCompleted( Response response )
      {
         List<RequestData> requests;

         FacebookRequestError error = response.getError();

         if ( error != null )
         {
            debugLog( "fb requests failure: " + error.toString() );
            onLoginResult( false, null, null, null, null );
         }
         else
         {
            // If any layer is missing (no multi-result, no data, or a failed cast), the result
            // becomes null and is reported as a failure; an empty request list still succeeds.
            GraphMultiResult multiResult = response.getGraphObjectAs( GraphMultiResult.class );
            GraphObjectList<GraphObject> data = (multiResult == null) ? null : multiResult.getData();
            requests = (data == null) ? null : data.castToListOf( RequestData.class );

            if ( requests == null )
            {
               debugLog( "fb requests failure: result casting" );
               onLoginResult( false, null, null, null, null );
            }
            else
            {
               debugLog( "fb requests success" );
               requestFriends( m_uid, m_authToken, requests );
            }
         }
      }
   }

   /**
    * Last step of the chain; on success it hands the uid, token, requests and friends gathered so
    * far to onLoginResult.
    */
   public class FriendsRequestCompletionCallback implements Request.Callback
   {
      private final String            m_uid;
      private final String            m_authToken;
      private final List<RequestData> m_requests;

      public FriendsRequestCompletionCallback( String uid, String authToken, List<RequestData> requests )
      {
         m_uid       = uid;
         m_authToken = authToken;
         m_requests  = requests;
      }

      @Override
      public void onCompleted( Response response )
      {
         List<FriendData> friends;

         FacebookRequestError error = response.getError();

         if ( error != null )
         {
            debugLog( "fb friends failure: " + error.toString() );
            onLoginResult( false, null, null, null, null );
         }
         else
         {
            GraphMultiResult multiResult = response.getGraphObjectAs( GraphMultiResult.class );
            GraphObjectList<GraphObject> data = (multiResult == null) ? null : multiResult.getData();
            friends = (data == null) ? null : data.castToListOf( FriendData.class );

            if ( friends == null )
            {
               debugLog( "fb friends failure: result casting" );
               onLoginResult( false, null, null, null, null );
            }
            else
            {
               debugLog( "fb friends success" );
               onLoginResult( true, m_uid, m_authToken, m_requests, friends );
            }
         }
      }
   }

   /**
    * Completion handler for the requests dialog; it echoes the type passed to request back to the
    * game together with the recipient ids.
    */
   public class RequestSendCompletionCallback implements WebDialog.OnCompleteListener
   {
      private final String m_type;

      public RequestSendCompletionCallback( String type )
      {
         m_type = type;
      }

      @Override
      public void onComplete( Bundle values, FacebookException error )
      {
         final String recipientUids_;
         String recipientUids;


         // A cancelled or failed dialog (null values or an error) sends nothing to the game.
         if ( values != null && error == null )
         {
            recipientUids = "";
            // Recipients come back as keys to[0], to[1] and so on, and their values are joined
            // with commas in key-set order; for example to[0]=11 and to[1]=22 give "11,22".
            for ( String stringKey : values.keySet() )
            {
               if ( stringKey.startsWith( "to[" ) == true )
               {
                  if ( recipientUids.length() > 0 )
                  {
                     recipientUids += ",";
                  }

                  recipientUids += values.getString( stringKey );
               }
            }

            // A dialog closed with no recipients sends no event.
            if ( recipientUids.length() > 0 )
            {
               debugLog( "fb request type:" + m_type + " recipients:" + recipientUids );
               // The value is copied into a final local so the anonymous Runnable can capture it.
               recipientUids_ = recipientUids;
               // Delivered on the render thread, like the login results.
               m_activity.getRenderView().queueEvent
               (
                  new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        GameActivity.Jni.onFacebookRequestSent( m_type, recipientUids_ );
                     }
                  }
               );
            }
         }
      }
   }

   public FacebookSession( GameActivity activity, String appId )
   {
      m_activity = activity;
      m_appId    = appId;
   }

   /**
    * AppEventsLogger activation is paired across pause and resume, and only happens when the game
    * has enabled install tracking.
    */
   public void onPause()
   {
      if ( GameActivity.Jni.getFacebookInstallTrackingEnabled() == true )
      {
         AppEventsLogger.deactivateApp( m_activity );
      }
   }

   public void onResume()
   {
      if ( GameActivity.Jni.getFacebookInstallTrackingEnabled() == true )
      {
         AppEventsLogger.activateApp( m_activity );
      }
   }

   /**
    * Opens a cached session without login UI (allowLoginUI false). If no session is opened at
    * once, the game is told it is logged out.
    */
   public void init( final List<String> permissionsToRequest )
   {
      m_activity.runOnUiThread
      (
         new Runnable()
         {
            @Override
            public void run()
            {
               m_facebookSession = Session.openActiveSession( m_activity, false, permissionsToRequest, new DefaultStatusCallback() );

               if ( m_facebookSession == null || ( m_facebookSession.isOpened() == false ) )
               {
                  onLoginResult( false, null, null, null, null );
               }
            }
         }
      );
   }

   /**
    * If there is no open session, one is opened with login UI and the status callback starts the
    * chain. An open session goes straight to requestCredentials, which re-fetches the uid,
    * requests and friends.
    */
   public void login( final List<String> permissionsToRequest )
   {
      m_activity.runOnUiThread
      (
         new Runnable()
         {
            @Override
            public void run()
            {
               if ( m_facebookSession == null || ( m_facebookSession.isOpened() == false ) )
               {
                  m_facebookSession = Session.openActiveSession( m_activity, true, permissionsToRequest, new DefaultStatusCallback() );
               }
               else
               {
                  requestCredentials();
               }
            }
         }
      );
   }

   /**
    * The game always receives onFacebookLogout, even when there was no session to close.
    */
   public void logout()
   {
      m_activity.runOnUiThread
      (
         new Runnable()
         {
            @Override
            public void run()
            {
               if ( m_facebookSession != null )
               {
                  m_facebookSession.closeAndClearTokenInformation();
                  m_facebookSession = null;
               }

               onLoginResult( false, null, null, null, null );
            }
         }
      );
   }

   /**
    * Returns false when there is no session.
    */
   public boolean hasPermission( String permission )
   {
      return ( m_facebookSession != null ) ? m_facebookSession.isPermissionGranted( permission ) : false;
   }

   /**
    * Does nothing when there is no session.
    */
   public void requestNewReadPermissions( List<String> permissions )
   {
      if ( m_facebookSession != null )
      {
         Session.NewPermissionsRequest request = new Session.NewPermissionsRequest( m_activity, permissions );
         m_facebookSession.requestNewReadPermissions( request );
      }
   }

   /**
    * Shows a requests dialog built from the caller's parameters; nothing happens without a
    * session. The dialog is given Session.getActiveSession() rather than m_facebookSession.
    */
   public void request( final String type, final Map<String, String> parameters )
   {
      m_activity.runOnUiThread
      (
         new Runnable()
         {
            @Override
            public void run()
            {
               WebDialog                 dialog;
               WebDialog.RequestsDialogBuilder builder;
               Bundle params;

               if ( m_facebookSession != null )
               {
                  params = new Bundle();
                  for ( Map.Entry<String, String> entry : parameters.entrySet() )
                  {
                     params.putString( entry.getKey(), entry.getValue() );
                  }
                  // Because frictionless is set after the caller's entries, it overrides any
                  // frictionless value they passed.
                  params.putString( "frictionless", "1" );

                  builder = new WebDialog.RequestsDialogBuilder( m_activity, Session.getActiveSession(), params );
                  builder.setOnCompleteListener( new RequestSendCompletionCallback( type ) );
                  dialog = builder.build();
                  dialog.show();
               }
            }
         }
      );
   }

   /**
    * Deletes an app request through the Graph API using the id form requestId_uid; for example,
    * request 123 for uid 456 deletes 123_456.
    */
   public void consumeRequest( final String requestId )
   {
      final String facebookUid;
      final Session fb;

      // The session and uid are read on the calling thread before the work is posted to the UI
      // thread.
      fb          = m_facebookSession;
      facebookUid = m_facebookUid;

      if ( fb != null )
      {
         m_activity.runOnUiThread
         (
            new Runnable()
            {
               @Override
               public void run()
               {
                  Request r = new Request( fb, ( requestId + "_" + facebookUid ), null, HttpMethod.DELETE );
                  r.executeAsync();
               }
            }
         );
      }
   }

   /**
    * The activity must forward its results here so the session can finish the login dialog flow.
    */
   public void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      if ( m_facebookSession != null )
      {
         m_facebookSession.onActivityResult( m_activity, requestCode, resultCode, data );
      }
   }

   /**
    * Posts the me request with the session captured at call time. Without a session no request is
    * made and no result is reported.
    */
   private void requestCredentials()
   {
      final Session fb;

      fb = m_facebookSession;

      if ( fb != null )
      {
         m_activity.runOnUiThread
         (
            new Runnable()
            {
               @Override
               public void run()
               {
                  Request request = Request.newMeRequest( fb, new CredentialsRequestCompletionCallback() );
                  request.executeAsync();
               }
            }
         );
      }
   }

   /**
    * Asks only for id, from and data, the fields that RequestData reads.
    */
   private void requestRequests( final String uid, final String authToken )
   {
      final Session fb;

      fb = m_facebookSession;

      if ( fb != null )
      {
         m_activity.runOnUiThread
         (
            new Runnable()
            {
               @Override
               public void run()
               {
                  Request.Callback requestCallback;

                  requestCallback = new RequestsRequestCompletionCallback( uid, authToken );
                  Bundle parameters = new Bundle();
                  parameters.putString( "fields", "id,from,data" );
                  Request r = new Request( fb, "me/apprequests", parameters, HttpMethod.GET, requestCallback );
                  r.executeAsync();
               }
            }
         );
      }
   }

   /**
    * Asks for id, name, installed and picture; onLoginResult forwards the id, name and picture
    * url.
    */
   private void requestFriends( final String uid, final String authToken, final List<RequestData> requests )
   {
      final Session fb;

      fb = m_facebookSession;

      if ( fb != null )
      {
         m_activity.runOnUiThread
         (
            new Runnable()
            {
               @Override
               public void run()
               {
                  Request.Callback requestCallback;

                  requestCallback = new FriendsRequestCompletionCallback( uid, authToken, requests );
                  Bundle parameters = new Bundle();
                  parameters.putString( "fields", "id,name,installed,picture" );
                  Request r = new Request( fb, "me/friends", parameters, HttpMethod.GET, requestCallback );
                  r.executeAsync();
               }
            }
         );
      }
   }

   /**
    * Single exit of the login chain, run on the render thread. On success it stores the uid, then
    * sends onFacebookLogin, one onFacebookRequest per app request, one onFacebookFriend per named
    * friend, and finally onFacebookLoginComplete. On failure it sends only onFacebookLogout.
    * requests and friends are non-null only on the success path.
    */
   private void onLoginResult
   (
      final boolean            success,
      final String             uid,
      final String             authToken,
      final List<RequestData>  requests,
      final List<FriendData>   friends
   )
   {
      m_activity.getRenderView().queueEvent
      (
         new Runnable()
         {
            @Override
            public void run()
            {
               if ( success == true )
               {
                  m_facebookUid = uid;

                  GameActivity.Jni.onFacebookLogin( uid, authToken );

                  for ( RequestData r : requests )
                  {
                     // A malformed request, such as one without a from object, throws and is
                     // skipped without stopping the remaining requests.
                     try
                     {
                        String requestId = r.getId();
                        String fromId    = r.getFrom().getString( "id" );
                        String type      = r.getData();
                        GameActivity.Jni.onFacebookRequest( requestId, fromId, type );
                     }
                     catch ( Exception e )
                     {
                        // nothing
                     }
                  }

                  for ( FriendData f : friends )
                  {
                     // Friends without a name are skipped, and a friend whose picture data.url is
                     // missing throws and is skipped too.
                     if ( f != null && f.getName() != null )
                     {
                        try
                        {
                           // The name is passed as UTF-8 bytes rather than as a String.
                           byte[] name = ( f.getName().getBytes( "UTF-8" ) );
                           String url  = ( f.getPicture().getJSONObject( "data" ).getString( "url" ) );
                           GameActivity.Jni.onFacebookFriend( f.getId(), name, url );
                        }
                        catch ( Exception e )
                        {
                           // nothing
                        }
                     }
                  }

                  GameActivity.Jni.onFacebookLoginComplete();
               }
               else
               {
                  GameActivity.Jni.onFacebookLogout();
               }
            }
         }
      );
   }

   private void debugLog( String message )
   {
   }

   /**
    * Null when logged out or after the credentials step has failed.
    */
   private Session       m_facebookSession;
   /**
    * Set only by a successful onLoginResult and read by consumeRequest.
    */
   private String        m_facebookUid;
   private String        m_appId;
   private GameActivity   m_activity;
   private List<String>    m_readPermissions = new ArrayList<String>();
}
