// Stand-in for the Tapjoy SDK's TJError (not served here): only the type this game's placement
// listener names. Content requests of this stand-in do not fail, so none is ever made.
package com.tapjoy;

public class TJError {
}
