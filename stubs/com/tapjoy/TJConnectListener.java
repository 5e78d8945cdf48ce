// Stand-in for the Tapjoy SDK's TJConnectListener (not served here): just the members this game calls.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
