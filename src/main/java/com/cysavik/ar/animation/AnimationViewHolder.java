/*
 * Holds one grid cell's views together with preset looks for the selected and dimmed states, built
 * once so that binding only swaps them. The cell is square at the given size, and its progress
 * view always spins when shown. A click emits the holder's current animName into the clicks
 * subject shared by all holders.
 */
package com.cysavik.ar.animation;

import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CircleWithTextView;
import com.cysavik.ui.view.circle_progress.CircularProgressView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ColorMatrices;

import io.reactivex.subjects.PublishSubject;

public final class AnimationViewHolder extends RecyclerView.ViewHolder {
    ImageView previewImage;
    CircularProgressView progressView;
    CircleWithTextView numberBadge;

	private PublishSubject<String> clicks;

	ColorMatrixColorFilter selectedFilter;
	ColorMatrixColorFilter disabledFilter;

	FrameLayout.LayoutParams selectedLayout;
	FrameLayout.LayoutParams defaultLayout;

    /**
     * animName is set on every bind, so a click sends the name the holder was last bound to.
     */
    String animName;

    public AnimationViewHolder(View itemView, PublishSubject<String> clicks, int imageSize) {
		super( itemView );

		previewImage = (ImageView) itemView.findViewById( R.id.preview_image );
		numberBadge = (CircleWithTextView) itemView.findViewById( R.id.circle_number );
        progressView = (CircularProgressView) itemView.findViewById( R.id.progress );
        progressView.setIndeterminate( true );
        this.clicks = clicks;

		itemView.setLayoutParams( new RecyclerView.LayoutParams( imageSize, imageSize ) );
		itemView.setOnClickListener( this::onItemClicked );

		selectedFilter = new ColorMatrixColorFilter( AppUtils.getSelectionColorMatrix() );
		disabledFilter = new ColorMatrixColorFilter( ColorMatrices.DISABLED );
		// a selected preview is shrunk to 80% of the cell
		int selectedSize = (int) (imageSize * 0.8f);
		selectedLayout = new FrameLayout.LayoutParams( selectedSize, selectedSize );
		selectedLayout.gravity = Gravity.CENTER;
		defaultLayout = new FrameLayout.LayoutParams( imageSize, imageSize );
		defaultLayout.gravity = Gravity.CENTER;
		// The preview starts at full cell size until a bind chooses its layout.
		previewImage.setLayoutParams( defaultLayout );
	}

	private void onItemClicked( View view ) {
		if ( clicks != null ) {
			clicks.onNext( animName );
		}
	}
}
