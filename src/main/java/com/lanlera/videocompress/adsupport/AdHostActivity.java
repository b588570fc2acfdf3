package com.lanlera.videocompress.adsupport;

/** Marks an activity over which an app-open ad may be shown. */
public interface AdHostActivity {
}
