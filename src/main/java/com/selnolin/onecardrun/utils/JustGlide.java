/*
 * Loads an image URL into an ImageView with Glide, showing icon_moren while loading, on error and
 * for an empty url. Relative paths get Api.IP prepended.
 */
package com.selnolin.onecardrun.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.net.Api;

public class JustGlide {

    public static void justGlide(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.mipmap.icon_moren);
            return;
        }
        // Glide.with throws for a destroyed Activity, so such loads are skipped and the view keeps
        // whatever it showed.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        // Any url starting with "http", including https, is used as given; everything else is
        // treated as a path on Api.IP.
        if (!url.startsWith("http")) {
            url = Api.IP + url;
        }
        Glide.with(context).load(url)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.icon_moren)
                        .error(R.mipmap.icon_moren))
                .into(imageView);
    }
}
