package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Stand-in for the ads SDK (play-services-ads is not served here): a banner is a plain grey strip. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
        // The grey fill and 150 px minimum height exist only in this stub.
        setBackgroundColor(Color.DKGRAY);
        setMinimumHeight(150);
    }
}
