/*
 * Stand-in for the ads service that the game shows its banner and full-screen ads with. No ad
 * network can be had here: it only logs each call and keeps whether the banner shows.
 */
package ads;

import android.util.Log;

public class AdService {
    public volatile boolean banner_shown;

    public void loadFullScreen() {
        Log.i("ads", "load full screen");
    }

    public void showFullScreen() {
        Log.i("ads", "show full screen");
    }

    public void showBanner() {
        banner_shown = true;
        Log.i("ads", "show banner");
    }

    public void hideBanner() {
        banner_shown = false;
        Log.i("ads", "hide banner");
    }
}
