// Part of the AppLovin MAX stand-in (not served here): the error every load reports.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxError;

final class NoFill implements MaxError {
    @Override
    public int getCode() {
        return NO_FILL;
    }

    @Override
    public String getMessage() {
        return "No fill";
    }
}
