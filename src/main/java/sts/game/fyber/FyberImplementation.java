/*
 * Wraps the Fyber SDK for the game: starting it, showing the offer wall, and a check-then-show
 * flow for rewarded videos and interstitials. The check methods post a request onto the UI thread;
 * its callbacks report availability through GameActivity.Jni and keep the returned intent in a
 * field. The matching show method launches that stored intent for a result under its own request
 * code and then drops it, so each successful check allows one showing. The activity has to forward
 * its results to onActivityResult so a finished video is reported and a new video check follows.
 */
package sts.game.fyber;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;

import sts.game.GameActivity;

public class FyberImplementation
{
    private final Activity m_activity;

    //Fyber needs to know these and we want to have them on the activity for catching results
    private final int m_offersActivityRequestCode;
    /**
     * Request codes come from the caller and are compared in onActivityResult, so the video and
     * interstitial codes must differ from each other and from other codes the activity handles.
     */
    private final int m_videoActivityRequestCode;
    private final int m_interstitialActivityRequestCode;
    /**
     * Gates every Log.d call here; failures are otherwise silent.
     */
    private final boolean m_enableLogging;
    private String m_credentialsToken;
    /**
     * Set by a successful availability callback and cleared once launched; null means there is
     * nothing to show.
     */
    private Intent m_availableVideoIntent;
    private Intent m_availableInterstitialIntent;

    public FyberImplementation(Activity activity, int offersActivityRequestCode, int videoActivityRequestCode, int interstitialActivityRequestCode, boolean enableLogging)
    {
        m_activity = activity;
        m_offersActivityRequestCode = offersActivityRequestCode;
        m_videoActivityRequestCode = videoActivityRequestCode;
        m_interstitialActivityRequestCode = interstitialActivityRequestCode;
        m_enableLogging = enableLogging;
    }

    /**
     * Does nothing when no app id is configured; accountId is passed to Fyber as the user id.
     */
    public void load(String accountId)
    {
        if (!GameActivity.ms_fyberAppId.isEmpty())
        {
            try
            {
                FyberLogger.enableLogging(m_enableLogging);

                //Start Fyber with your App ID, the activity and the security token for app integrity
                Fyber.with(GameActivity.ms_fyberAppId, m_activity)
                        //Optional: start Fyber with the current user's ID for better user management
                        .withUserId(accountId)
                                //Optional: start Fyber with the security token in order to enable your game with app integrity
                        .withSecurityToken(GameActivity.ms_fyberSecurityToken)
                                //Finally, start Fyber
                        .start();

                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber started.");
                }
            }
            catch (final RuntimeException exception)
            {
                // A RuntimeException during startup is only logged, so the game keeps running
                // without Fyber when the start fails.
                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber exception: " + exception.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Unlike videos and interstitials, the offer wall intent is launched straight from the
     * callback instead of being stored, and the request is made on the calling thread.
     */
    public void showOfferWall()
    {
        //An implementation of RequestCallback
        RequestCallback requestCallback = new RequestCallback()
        {

            //Notifies you of errors that happened while handling your request
            @Override
            public void onRequestError(RequestError error)
            {
                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber: Something went wrong with the offer request: " + error.getDescription());
                }
            }

            //Notifies you offers are available
            @Override
            public void onAdAvailable(Intent intent)
            {
                // Start the returned intent to show offers to the user
                m_activity.startActivityForResult(intent, m_offersActivityRequestCode);

                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber: Offers are available");
                }
            }

            //Notifies you offers are not available
            @Override
            public void onAdNotAvailable(AdFormat adFormat)
            {
                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber: No offers available");
                }
            }
        };

        OfferWallRequester.create(requestCallback).request(m_activity);
    }

    public void checkForAvailableVideo()
    {
        // Marked as checking before the request is posted, so the game sees the check as pending
        // at once; each of the three callbacks clears the flag and sets availability.
        GameActivity.Jni.setFyberIsCheckingForVideo(true);
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RequestCallback requestCallback = new RequestCallback()
                {
                    //Notifies you of errors that happened while handling your request
                    @Override
                    public void onRequestError(RequestError error)
                    {
                        GameActivity.Jni.setFyberIsCheckingForVideo(false);
                        GameActivity.Jni.setFyberIsVideoAvailable(false);
                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: Something went wrong with the video request: " + error.getDescription());
                        }
                    }

                    //Notifies you offers are available
                    @Override
                    public void onAdAvailable(Intent intent)
                    {
                        // The intent is stored before availability is reported, so a showVideo
                        // call made in response already finds it.
                        m_availableVideoIntent = intent;
                        GameActivity.Jni.setFyberIsCheckingForVideo(false);
                        GameActivity.Jni.setFyberIsVideoAvailable(true);

                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: Video is available");
                        }

                    }

                    //Notifies you offers are not available
                    @Override
                    public void onAdNotAvailable(AdFormat adFormat)
                    {
                        GameActivity.Jni.setFyberIsCheckingForVideo(false);
                        GameActivity.Jni.setFyberIsVideoAvailable(false);
                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: No video available");
                        }
                    }
                };

                //Test for available video:
                RewardedVideoRequester.create(requestCallback).request(m_activity);
            }
        });
    }

    public void showVideo()
    {
        // No effect if no check has succeeded or the stored video was already shown.
        if (m_availableVideoIntent != null)
        {
            // The game is told the video started before the video activity is launched.
            GameActivity.Jni.fyberVideoStarted();
            // start the intent in order to show the video
            m_activity.startActivityForResult(m_availableVideoIntent, m_videoActivityRequestCode);
            // Dropping the intent means the same video cannot be launched twice; another
            // successful check is needed first.
            m_availableVideoIntent = null;
        }
    }

    /**
     * Same flow as the video check, but without a checking flag, so the game only learns the
     * outcome.
     */
    public void checkForAvailableInterstitial()
    {
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RequestCallback requestCallback = new RequestCallback()
                {
                    //Notifies you of errors that happened while handling your request
                    @Override
                    public void onRequestError(RequestError error)
                    {
                        GameActivity.Jni.setFyberIsInterstitialAvailable(false);
                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: Something went wrong with the interstitial request: " + error.getDescription());
                        }
                    }

                    //Notifies you offers are available
                    @Override
                    public void onAdAvailable(Intent intent)
                    {
                        m_availableInterstitialIntent = intent;
                        GameActivity.Jni.setFyberIsInterstitialAvailable(true);
                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: Interstitial is available");
                        }
                    }

                    //Notifies you offers are not available
                    @Override
                    public void onAdNotAvailable(AdFormat adFormat)
                    {
                        GameActivity.Jni.setFyberIsInterstitialAvailable(false);
                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: No interstitial available");
                        }
                    }
                };

                //Test for available interstitial:
                InterstitialRequester.create(requestCallback).request(m_activity);
            }
        });
    }

    public void showInterstitial()
    {
        if (m_availableInterstitialIntent != null)
        {
            // start the intent in order to show the interstitial
            m_activity.startActivityForResult(m_availableInterstitialIntent, m_interstitialActivityRequestCode);
            // Cleared after launch, so a second call does nothing until the next successful
            // interstitial check.
            m_availableInterstitialIntent = null;
        }
    }

    /**
     * Must be called from the activity's own onActivityResult with unchanged arguments, or video
     * completion is never reported.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode and data are not looked at, so any return under the video request code counts
        // as a completed video, followed by checkForAvailableFyberVideo because showVideo already
        // dropped the used intent.
        if (requestCode == m_videoActivityRequestCode)
        {
            GameActivity.Jni.fyberVideoCompleted();
            GameActivity.Jni.checkForAvailableFyberVideo();
        }
        else if (requestCode == m_interstitialActivityRequestCode)
        {
        }
    }
}
