// Stand-in for the Tapjoy SDK's TJActionRequest (not served here): only the type this game's
// placement listener names. This stand-in never makes purchase or reward requests.
package com.tapjoy;

public interface TJActionRequest {
}
