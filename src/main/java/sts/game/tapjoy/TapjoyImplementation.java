/*
 * Wraps the Tapjoy SDK so a game activity can show an offer wall and a rewarded video placement.
 * initialize sets the user id and connects. On success it builds one delegate per placement, and
 * each delegate preloads its content, then requests it again after a failure or a dismissal. A
 * show call displays ready content, or requests it and marks it to be shown on arrival. Video
 * results, and video requests made while no delegate exists, are reported to the GameActivity
 * through onTapjoyVideoCompleted.
 */
package sts.game.tapjoy;

import android.app.Activity;
import android.content.Context;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import sts.game.GameActivity;

public class TapjoyImplementation {
    /**
     * Owns one placement; every listener callback checks identity against m_placement so events
     * from any other placement are ignored.
     */
    class TapjoyOfferDelegate {
        protected TJPlacement m_placement;
        // Show the placement as soon as requested content becomes ready
        protected Boolean m_autoShow;

        public TapjoyOfferDelegate(final Context context, final String placementName) {
            m_placement = new TJPlacement(context, placementName, new TJPlacementListener() {
                public void onRequestSuccess(TJPlacement placement) {
                }

                public void onRequestFailure(TJPlacement placement, TJError error) {
                    // A failed request is retried at once, so the placement keeps trying to have
                    // content loaded.
                    if (m_placement == placement) {
                        m_placement.requestContent();
                    }
                }

                public void onContentReady(TJPlacement placement) {
                    if (m_placement == placement) {
                        if (m_autoShow) {
                            placement.showContent();
                        }
                        // Cleared whether or not content was shown, so a later preload, such as
                        // the one after a dismissal, never pops up unrequested.
                        m_autoShow = false;
                    }
                }

                public void onContentShow(TJPlacement placement) {
                }

                public void onContentDismiss(TJPlacement placement) {
                    if (m_placement == placement) {
                        // Requesting again after dismissal means the next showContent usually
                        // finds content already ready.
                        m_placement.requestContent();
                    }
                }

                public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                }

                public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                }
            });

            // Content is only requested from finalizeInit or showContent, both called after
            // construction, so onContentReady never unboxes this field before it is set.
            m_autoShow = false;
        }

        /**
         * Starts the first preload; the connect callback calls it right after constructing the
         * delegate.
         */
        public void finalizeInit() {
            m_placement.requestContent();
        }

        /**
         * Ready content is shown now; otherwise a request is started and m_autoShow makes
         * onContentReady show it once it arrives.
         */
        public void showContent() {
            if (m_placement.isContentReady()) {
                m_placement.showContent();
            } else {
                m_placement.requestContent();
                m_autoShow = true;
            }
        }
    }

    /**
     * Adds a video listener to the inherited placement that reports completion (true) or error
     * (false) to the outer m_gameActivity.
     */
    class TapjoyVideoDelegate extends TapjoyOfferDelegate {
        public TapjoyVideoDelegate(final Context context, final String placementName) {
            super(context, placementName);

            m_placement.setVideoListener(new TJPlacementVideoListener() {
                public void onVideoStart(TJPlacement placement) {
                }

                public void onVideoError(TJPlacement placement, String error) {
                    if (m_placement == placement) {
                        m_gameActivity.onTapjoyVideoCompleted(false);
                    }
                }

                public void onVideoComplete(TJPlacement placement) {
                    if (m_placement == placement) {
                        m_gameActivity.onTapjoyVideoCompleted(true);
                    }
                }

            });
        }
    }

    private GameActivity m_gameActivity;
    private TapjoyOfferDelegate m_offerDelegate = null;
    private TapjoyVideoDelegate m_videoDelegate = null;
    private String m_tapjoyAppId;
    private String m_packageName;

    public TapjoyImplementation(GameActivity gameActivity, String parentPackageName, String tapjoyAppId) {
        m_gameActivity = gameActivity;
        // For example, a parent of "com.game" gives "com.game.tapjoy".
        m_packageName = parentPackageName + ".tapjoy";
        m_tapjoyAppId = tapjoyAppId;
    }

    public void initialize(final Context context, String userId) {
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        Tapjoy.setUserID(userId);
        Tapjoy.connect(context, m_tapjoyAppId, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                // The null checks keep a repeated connect success from replacing delegates and
                // their placements.
                if (m_offerDelegate == null) {
                    m_offerDelegate = new TapjoyOfferDelegate(context, "offer_wall");
                    m_offerDelegate.finalizeInit();
                }
                if (m_videoDelegate == null) {
                    m_videoDelegate = new TapjoyVideoDelegate(context, "free_item_movie");
                    m_videoDelegate.finalizeInit();
                }
            }

            @Override
            public void onConnectFailure() {
                // With both delegates cleared, showOfferWall does nothing and showVideo reports
                // failure at once.
                m_offerDelegate = null;
                m_videoDelegate = null;
            }
        });
    }

    public void onStart(Activity activity) {
        Tapjoy.onActivityStart(activity);
    }

    public void onStop(Activity activity) {
        Tapjoy.onActivityStop(activity);
    }

    public void showOfferWall(Context context) {
        if (m_offerDelegate != null) {
            m_offerDelegate.showContent();
        }
    }

    public void showVideo(Context context) {
        if (m_videoDelegate != null) {
            m_videoDelegate.showContent();
        } else {
            m_gameActivity.onTapjoyVideoCompleted(false);
        }
    }

}
