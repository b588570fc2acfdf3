package com.lanlera.videocompress.photo;

/** What a photo page asks of the screen that hosts it (PlayActivity or ui.photo.PhotoPlayActivity). */
public interface PhotoControls {
    void toggleControls();

    void scheduleHideControls(int delay);
}
