/*
 * Connects the game to Google Play Games through a GoogleApiClientHelper and keeps a signed-in
 * flag in shared preferences, so that onStart only starts the helper after an earlier successful
 * sign-in. The constructor registers two activity request codes, then builds the helper; when
 * userInitiated is true, a background task checks Play Services availability and either shows an
 * error dialog or begins sign-in. The helper reports back through onSignInSucceeded and
 * onSignInFailed, and success stores the flag and notifies native code on the render view's queue.
 * Achievement calls act only while the client is connected, and disconnect releases the request
 * codes and the activity reference.
 */
package sts.game.google;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.util.Vector;

import sts.game.GameActivity;

public class GoogleGamesClient implements GoogleApiClientHelper.GoogleApiClientHelperListener
{
    private final String SHARED_PREFS = "GoogleGamesClient_SHARED_PREFS";
    private final String KEY_SIGNED_IN = "KEY_SIGNED_IN";
    
    /**
     * Both request codes start at 0, which registerRequestCallbacks reads as "not yet registered".
     * Callbacks are registered before the helper is built so the error-dialog code is already set
     * if the availability task shows a dialog.
     */
    public GoogleGamesClient(GameActivity gameActivity, String packageName, boolean userInitiated)
    {
        m_gameActivity = gameActivity;
        m_packageName = packageName;
        m_showAchievementsRequestCode = 0;
        m_errorDialogRequestCode = 0;
        registerRequestCallbacks();
        resetGameHelper(userInitiated);
    }
    
    public void onSignInFailed()
    {
        Log.w(m_packageName, "Unable to sign in to google play.");
    }

    public void onSignInSucceeded()
    {
        Log.w(m_packageName, "Google games client connected.");

        // m_gameActivity is null after disconnect, so a sign-in result that arrives late neither
        // writes the flag nor notifies native code.
        if ( m_gameActivity != null )
        {
            // remember that we're signed in
            SharedPreferences.Editor ed = m_gameActivity.getApplicationContext().getSharedPreferences(SHARED_PREFS,0).edit();
            ed.putInt(KEY_SIGNED_IN, 1);
            // commit writes synchronously, so the flag is stored before native code hears of the
            // login.
            ed.commit();

            Log.i(m_packageName, "Logging into Google Play Services");
            // The native login notification is queued on the render view rather than run on the
            // thread that delivered the sign-in result.
            m_gameActivity.getRenderView().queueEvent ( new Runnable()
            {
              @Override
              public void run()
              {
                Log.w(m_packageName,"notifying jni of google games login success.");
                GameActivity.Jni.onGooglegamesLogin();
              }
            });
        }
    }
    
    public void login()
    {       
        // A request made while a connection attempt is already running is ignored, which keeps
        // repeated calls from starting overlapping sign-in flows.
        if ( !m_googleApiClientHelper.isConnecting() ) 
        { 
            if ( m_gameActivity != null )
            {
                m_googleApiClientHelper.beginUserInitiatedSignIn();
            }
        }
    }

    public void onStart()
    {       
        // Only onSignInSucceeded writes 1 and signOut removes the key, so a fresh install reads
        // the default 0 and skips starting the helper until the user signs in once.
        if(  m_gameActivity.getApplicationContext().getSharedPreferences(SHARED_PREFS,0).getInt(KEY_SIGNED_IN,0) != 1 )
        {
            Log.w(m_packageName, "Not starting google games client due not previously being signed in.");
        }
        else
        {
            Log.w(m_packageName, "Starting google games client.");
            m_googleApiClientHelper.onStart(m_gameActivity);
        }
    }
    
    public void onStop()
    {       
        Log.w(m_packageName, "Stopping google games client.");
        m_googleApiClientHelper.onStop();
    }
    
    public boolean isConnected()
    {
        return getClient().isConnected();
    }

    public void showAchievements()
    {
        Log.i(m_packageName, "GoogleGamesClient:  showAchievements");
        GoogleApiClient client = getClient();
        // When the client is not connected, nothing happens and the caller gets no signal.
        if ( client.isConnected() )
        {
            Intent intent = Games.Achievements.getAchievementsIntent(client);

            if ( intent != null ) 
            {
                // The activity's result for this screen is routed to the callback registered under
                // m_showAchievementsRequestCode.
                m_gameActivity.startActivityForResult(intent, m_showAchievementsRequestCode);
            }
        }
    }
    
    public void grantAchievement(String achievement)
    {
        Log.i(m_packageName, "GoogleGamesClient:  grantAchievements");
        GoogleApiClient client = getClient();
        if ( client.isConnected() )
        {
            Games.Achievements.unlock(client, achievement);            
        }
    }

    public void signOut()
    {
        // The flag is removed first so the next onStart does not reconnect automatically.
        SharedPreferences.Editor ed = m_gameActivity.getApplicationContext().getSharedPreferences(SHARED_PREFS,0).edit();
        ed.remove(KEY_SIGNED_IN);
        ed.commit();
        m_googleApiClientHelper.signOut();
        disconnect();
    }
    
    public void disconnect()
    {
        Log.w(m_packageName, "GoogleGamesClient:  Disconnecting google games client.");
        
        // Unregistering must come before the activity is cleared, because
        // unregisterRequestCallbacks does nothing when m_gameActivity is null and would leave both
        // codes set.
        unregisterRequestCallbacks();
        m_gameActivity = null;
        
        m_googleApiClientHelper.disconnect();
    }
    
    public boolean isConnecting()
    {
      return m_googleApiClientHelper.isConnecting();
    }

    private GoogleApiClient getClient()
    {
      return m_googleApiClientHelper.getApiClient();
    }

    private void showErrorDialog(int code)
    {
        // on ui thread, show error dialog
        m_gameActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                Log.w(m_packageName,"Showing Google Play Services error dialog.");
                // Passing m_errorDialogRequestCode sends the dialog's resolution result to its
                // registered callback; getErrorDialog can return null for a code that has no
                // dialog, hence the check.
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(m_gameActivity, code, m_errorDialogRequestCode, null );
                if ( dialog != null ) dialog.show();
            }
          });              
    }
        
    private void registerRequestCallbacks()
    {
      Log.i(m_packageName, "GoogleGamesClient:  registerRequestCallbacks");
      if ( m_gameActivity != null )
      {
          // Each registration yields a new code, and the zero check keeps a second call from
          // registering the same callback twice.
          if ( m_showAchievementsRequestCode == 0 ) m_showAchievementsRequestCode = m_gameActivity.registerRequestCallback( new CheckStateRequestCallback() );
          if ( m_errorDialogRequestCode == 0 ) m_errorDialogRequestCode = m_gameActivity.registerRequestCallback( new CheckStateRequestCallback() );
      }
    }
    
    private void unregisterRequestCallbacks()
    {
      Log.i(m_packageName, "GoogleGamesClient:  unregisterRequestCallbacks");
      if ( m_gameActivity != null )
      {
          if ( m_showAchievementsRequestCode != 0 ) 
          {
              m_gameActivity.unregisterRequestCallback(m_showAchievementsRequestCode);
              m_showAchievementsRequestCode = 0;
          }
  
          if ( m_errorDialogRequestCode != 0 ) 
          {
              m_gameActivity.unregisterRequestCallback(m_errorDialogRequestCode);
              m_errorDialogRequestCode = 0;
          }
      }
    }

    private void resetGameHelper(boolean userInitiated)
    {
        Log.i(m_packageName,"GoogleGamesClient: resetGameHelper");
        // Any existing helper is signed out and unsubscribed from result codes before it is
        // replaced.
        if ( m_googleApiClientHelper != null ) 
        {  
          m_googleApiClientHelper.signOut();
          m_googleApiClientHelper.unsubscribeFromResultCodes();
          m_googleApiClientHelper = null;
        }
        
        // The scope list is left empty, so the helper gets no scopes beyond what it adds for
        // CLIENT_GAMES.
        Vector<Scope> scopes = new Vector<Scope>();
        final GoogleApiClientHelper helper = new GoogleApiClientHelper(m_gameActivity, GoogleApiClientHelper.CLIENT_GAMES, scopes, m_packageName );
        m_googleApiClientHelper = helper;
        m_googleApiClientHelper.enableDebugLog(true);
        Log.w(m_packageName,"Initializing google games client helper.");
        m_googleApiClientHelper.setup(this);
                
        if ( userInitiated )
        {
            // run the availability check and sign-in on a background thread
            AsyncTask<Object, Void, Void> task = new AsyncTask<Object,Void,Void>() 
            {
                @Override
                protected Void doInBackground(Object... params) 
                {
                    // The task holds the helper it was created for; if m_googleApiClientHelper has
                    // been replaced since, this task does nothing.
                    if ( helper == m_googleApiClientHelper )
                    {
                        // Any result other than SUCCESS is an error code that goes straight to
                        // showErrorDialog, which moves to the UI thread because this code runs on
                        // a background thread.
                        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_gameActivity);
                        if ( result != ConnectionResult.SUCCESS )
                        {                
                            Log.w(m_packageName,"Google play services is not available, showing error dialog.");
                            showErrorDialog( result );
                        }
                        else
                        {
                            Log.i(m_packageName,"Google play services is available, starting user initiated sign-in.");
                            helper.beginUserInitiatedSignIn();
                        }
                    }
                    return null;
                }
            };
            
            // execute the task
            task.execute((Object) null);
        }
    }
         
    private class CheckStateRequestCallback implements GameActivity.RequestCallback
    {
      public void execute(int resultCode, Intent data)
      {
        // Every other result code is ignored. The activity is told before disconnect, because
        // disconnect sets m_gameActivity to null.
        if ( resultCode == GoogleApiClientHelper.RESULT_RECONNECT_REQUIRED )
        {
          Log.i(m_packageName, "google games reconnect required, handling disconnect");
          m_gameActivity.onGoogleGamesDisconnect();
          disconnect();
        }
      }
    };

    /**
     * Null after disconnect; methods that use it directly expect it to be set.
     */
    private GameActivity m_gameActivity;
    private GoogleApiClientHelper m_googleApiClientHelper;
    private final String m_packageName;
    /**
     * 0 means no callback is registered for this code.
     */
    private int m_showAchievementsRequestCode;
    private int m_errorDialogRequestCode;
};
