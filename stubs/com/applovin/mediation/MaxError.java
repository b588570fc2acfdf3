// Stand-in for AppLovin MAX com.applovin.mediation.MaxError (the SDK is not served here).
package com.applovin.mediation;

public interface MaxError {
    /** Code MAX reports when no network had an ad to serve. */
    int NO_FILL = 204;

    int getCode();

    String getMessage();
}
