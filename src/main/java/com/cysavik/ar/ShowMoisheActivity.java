/*
 * Hosts ShowMoisheView: initViews inflates the layout and keeps the view as game, and
 * handleIntentExtras copies a LatLng from the extras bundle into the view as its destination.
 */
package com.cysavik.ar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.google.android.gms.maps.model.LatLng;
import com.cysavik.ar.game.ReplyArView;
import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class ShowMoisheActivity extends ARBaseActivity<ShowMoisheView> {

    @Override
    public final void handleIntentExtras(Intent intent, Bundle bundle) {
        super.handleIntentExtras(intent, bundle);
        AppUtils.isAlwaysAllowed();
        // The extra under this key is required: without it latLng is null and the next line throws
        // NullPointerException.
        com.baidu.mapapi.model.LatLng latLng = bundle.getParcelable("sd8f9s87df98778fd14");
        game.setDestination(new LatLng(latLng.latitude, latLng.longitude));
    }

    @Override
    protected final void initViews() {
        setContentView(R.layout.activity_show_moishe);
        game = (ShowMoisheView) findViewById(R.id.show_moishe_view);
    }
}
