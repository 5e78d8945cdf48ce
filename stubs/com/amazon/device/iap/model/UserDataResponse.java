// Stand-in for the Amazon In-App Purchasing SDK's UserDataResponse (not served here): just the members this
// game calls.
package com.amazon.device.iap.model;

public final class UserDataResponse
{
}
