/*
 * Supplies Google Maps with a custom info window for markers by filling one inflated layout with
 * the marker's title and snippet; markers tagged "my" or without a title get no custom window.
 */
package com.cysavik.map.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cysavik.cnsn.R;

public final class PinInfoWindow implements GoogleMap.InfoWindowAdapter {
    private final View infoView;

    public PinInfoWindow(Context ctx) {
        infoView = LayoutInflater.from(ctx).inflate(R.layout.custom_info_contents, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Because && binds tighter than ||, a marker with a null or empty title is skipped
        // whatever its tag.
        if (marker.getTag() != null && marker.getTag().equals("my") || TextUtils.isEmpty(marker.getTitle())) {
            //Do not show info on click to my location marker
            return null;
        }
        TextView title = (TextView) infoView.findViewById(R.id.title);
        TextView snippet = (TextView) infoView.findViewById(R.id.snippet);
        title.setText(marker.getTitle());
        // The same view is returned for every marker, so the snippet's visibility must be set on
        // every call or an earlier marker's setting would carry over.
        if (TextUtils.isEmpty(marker.getSnippet())) {
            snippet.setVisibility(View.GONE);
        } else {
            snippet.setVisibility(View.VISIBLE);
            snippet.setText(marker.getSnippet());
        }
        return infoView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The maps library calls this only when getInfoWindow returns null.
        return null;
    }
}
