/*
 * Adapter for the animation grid; the chooser fragment edits its state directly. animations holds
 * the fixed order, selected the chosen names in pick order, and pending the names still loading.
 * Each cell is drawn from these three lists. Selected items get the shrunk, tinted preview and a
 * badge numbered from 1; other items are dimmed once six are chosen; pending items show the
 * spinner. Clicks from every holder go into the one clicks subject.
 */
package com.cysavik.ar.animation;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AnimationsAdapter extends RecyclerView.Adapter {
    List<String> animations;
    PublishSubject<String> clicks;
    private int imageSize;
	List<String> selected;
	Set<String> pending;

	public AnimationsAdapter( ArrayList<String> animations, int screenWidth ) {
		this.animations = animations;
		this.clicks = PublishSubject.create();

		// Four cells fit across the screen width, using integer division; for example, 1080 / 4 =
		// 270.
		imageSize = screenWidth / 4;

		this.selected = new ArrayList<>();
		this.pending = new HashSet<>();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i ) {
		View itemView = LayoutInflater.from( viewGroup.getContext() ).inflate( R.layout.item_model_animation, viewGroup, false );
		return new AnimationViewHolder( itemView, clicks, imageSize );
	}

	@Override
	public final void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i ) {
		AnimationViewHolder holder = (AnimationViewHolder) viewHolder;
        String modelName = animations.get(i);
        int selectedPositionIndex = selected.indexOf(modelName);
        int selectedSize = selected.size();
        boolean pendingState = pending.contains(modelName);
        new StringBuilder("name ").append(modelName).append(" pos ").append(selectedPositionIndex);

        holder.animName = modelName;
        // the tag remembers which preview is already loaded into the image view
        if (holder.previewImage.getTag() == null || !holder.previewImage.getTag().equals(modelName)) {
            String imageName = "preview_icon_" + modelName;
            Resources resources = holder.itemView.getContext().getResources();
            // The drawable is looked up by name at run time; a name with no matching resource
            // gives identifier 0, and getDrawable then throws Resources.NotFoundException.
            holder.previewImage.setImageDrawable(resources.getDrawable(resources.getIdentifier(imageName,
                    "drawable", holder.itemView.getContext().getPackageName())));
            holder.previewImage.setTag(modelName);
        }
		if ( selectedPositionIndex != -1 ) {
			holder.previewImage.setLayoutParams( holder.selectedLayout );
			holder.previewImage.setColorFilter( holder.selectedFilter );
			// The badge shows the pick order counted from 1, so index 0 displays 1.
			holder.numberBadge.setText( Integer.toString( selectedPositionIndex + 1 ) );
			holder.numberBadge.setVisibility( View.VISIBLE );
		} else {
			holder.previewImage.setLayoutParams( holder.defaultLayout );
			holder.numberBadge.setVisibility( View.GONE );
			// unselected items are dimmed once six are selected
			if ( selectedSize < 6 ) {
				holder.previewImage.clearColorFilter();
			} else {
				holder.previewImage.setColorFilter( holder.disabledFilter );
            }
        }
        if (pendingState) {
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            holder.progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public final long getItemId(int position) {
        // The id follows the name rather than the position, which matches the stable ids set by
        // the fragment.
        return animations.get(position).hashCode();
    }

    @Override
    public final int getItemCount() {
        return animations.size();
    }

    /**
     * Redraws every item that is not in selected and drops it from pending, so the dimming follows
     * the selection count; selected items keep their pending marks.
     */
    final void refreshUnselected() {
        for (int i = 0; i < animations.size(); i++) {
            if (selected.indexOf(animations.get(i)) == -1) {
                pending.remove(animations.get(i));
                notifyItemChanged(i);
            }
        }
    }
}
