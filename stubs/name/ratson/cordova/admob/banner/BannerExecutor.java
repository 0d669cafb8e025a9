package name.ratson.cordova.admob.banner;

import android.view.View;

/**
 * Stand-in for the AdMob banner plugin's BannerExecutor (an ad service, not rebuilt here): it shows no ads,
 * it only hands back the banner view that whoever shows a banner has set.
 */
public class BannerExecutor {
    private static View adView;

    public static View getAdView() {
        return adView;
    }

    public static void setAdView(View view) {
        adView = view;
    }
}
