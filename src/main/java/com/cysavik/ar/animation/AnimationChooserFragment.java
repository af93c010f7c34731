/*
 * Shows the animation previews in a two-row horizontal grid and lets the user pick up to six, in
 * order. Clicks from the adapter's subject pass through requestSelection, which may start an
 * asynchronous effect load through the host's AnimationController. They end in applySelection,
 * which toggles the name in adapter.selected, redraws the items whose badge or dimming changed,
 * and reports the new list to the host. The host activity must be both an AnimationController and
 * an ARActivity. The click subscription lives from onCreateView to onDestroyView.
 */
package com.cysavik.ar.animation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrorix.presentation.main.control.ControlPanel;
import com.cysavik.ar.ARActivity;
import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.reactivestreams.Publisher;

public class AnimationChooserFragment extends Fragment {
    /**
     * The array order is the grid order; each name also forms the drawable name preview_icon_ plus
     * name and, through hashCode, the stable item id.
     */
    public static final String[] ANIMATION_NAMES = {
            "acrobat",
            "bro_style_hi",
            "cool_gunner",
            "happy_hobbit",
            "kung_fu_stork",
            "love_draw_heart",
            "neo_come_on",
            "rock_fan_kiss",
            "rock_guitar",
            "shy_foot_scratch",
            "shy_hi",
            "smells_bad",
            "thumbsup_brake",
            "triniti_jump_fail",
            "victory_jump",
            "zombie"
    };
    private AnimationsAdapter adapter;
	private ControlPanel.AnimationController listener;

	private io.reactivex.disposables.Disposable subscription;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		// Both onAttach overloads set listener, because the platform calls the Activity form below
		// API 23 and the Context form from 23 on; a host without the interface stops attachment
		// with an exception.
		if ( activity instanceof ControlPanel.AnimationController ) {
			listener = (ControlPanel.AnimationController) activity;
		} else {
			throw new RuntimeException( "Activity must implement AnimationsProviderController" );
		}
	}

	@Override
	public void onAttach( Context context ) {
		super.onAttach( context );
		if ( context instanceof ControlPanel.AnimationController ) {
			listener = (ControlPanel.AnimationController) context;
		} else {
			throw new RuntimeException( "Activity must implement AnimationsProviderController" );
		}
	}

	@Nullable
	@Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.fragment_choose_anim, container, false );
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
        RecyclerView animsRecyclerView = (RecyclerView) v.findViewById(R.id.anims_list);
        animsRecyclerView.setHasFixedSize(true);
        // Two rows scroll horizontally, and the last argument reverses the layout for
        // right-to-left locales.
        animsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, AppUtils.isRtl()));
        // Passing the screen width makes each cell a quarter of it; for example, 1080 px gives 270
        // px cells.
        adapter = new AnimationsAdapter(new ArrayList<>(Arrays.asList(ANIMATION_NAMES)), displaymetrics.widthPixels);

		// The host's earlier choice is copied, so the adapter owns its list and the badges keep
		// the previous order.
		List<String> selected = ( (ARActivity) getActivity() ).getSelectedAnimations();
		if ( selected != null && !selected.isEmpty() ) {
			adapter.selected = new ArrayList<>( selected );
		}

		// Stable ids come from getItemId, which hashes the name.
		adapter.setHasStableIds( true );

        // BUFFER keeps every click while loads are running, and flatMap lets several loads run at
        // once and emits each as it finishes, so completion order sets the selection order, not
        // click order.
        subscription = adapter.clicks.toFlowable(BackpressureStrategy.BUFFER)
				.flatMap( (Function<String, Publisher<String>>) this::requestSelection )
				.subscribe( (Consumer<String>) this::applySelection,
						(Consumer<Throwable>) this::showError );

		animsRecyclerView.setAdapter( adapter );

        new me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator( new me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter( animsRecyclerView ) );

		return v;
	}

	/**
	 * An effect load starts only for a name that is not yet selected while fewer than six are
	 * chosen. The item shows its spinner until applySelection (or a failed load) clears pending. A
	 * click on an item still loading is ignored. Any other click passes the name straight through,
	 * and applySelection then treats it as a toggle.
	 */
	private Publisher<String> requestSelection( String name ) throws Exception {
		if ( adapter.pending.contains( name ) ) {
			return io.reactivex.Flowable.empty();
		}
		// at most six animations can be selected
		if ( !listener.isSelected( name ) && adapter.selected.size() < 6 ) {
			adapter.pending.add( name );
			adapter.notifyItemChanged( adapter.animations.indexOf( name ) );
			// Results are delivered on the main thread because applySelection touches the adapter;
			// a failed load clears its spinner instead of ending the whole click stream.
			return listener.loadEffect( name ).observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() )
					.onErrorResumeNext( (Function<Throwable, Publisher<String>>) t -> recoverLoad( name, t ) );
		}
		return io.reactivex.Flowable.just( name );
	}

	private Publisher<String> recoverLoad( String name, Throwable throwable ) throws Exception {
		adapter.pending.remove( name );
		adapter.notifyItemChanged( adapter.animations.indexOf( name ) );
		showError( throwable );
		return io.reactivex.Flowable.empty();
	}

	private void applySelection( String name ) throws Exception {
		adapter.pending.remove( name );
		// pos is the name's place in the pick order; a name that is found is removed, and
		// otherwise it is added.
		int pos = adapter.selected.indexOf( name );
		if ( pos != -1 ) {
			adapter.selected.remove( pos );
            adapter.notifyItemChanged(adapter.animations.indexOf(name));
            // A removal shifts later names down one place, so each name from pos onward gets a new
            // badge; removing the 2nd of 4, for example, renumbers the old 3rd and 4th as 2 and 3.
            if (adapter.selected.size() > pos) {
                for (int i = pos; i < adapter.selected.size(); i++) {
                    adapter.notifyItemChanged(adapter.animations.indexOf(adapter.selected.get(i)));
                }
            }
            // Going from six to five lifts the dimming on every unselected item.
            if (adapter.selected.size() == 5) {
                adapter.refreshUnselected();
            }
		} else {
            // A name that arrives when six are already chosen is dropped, which can happen when
            // several loads finish together.
            if (adapter.selected.size() < 6) {
                adapter.selected.add(name);
                adapter.notifyItemChanged(adapter.animations.indexOf(name));
                // Reaching six dims every unselected item and clears its pending mark.
                if (adapter.selected.size() == 6) {
                    adapter.refreshUnselected();
                }

			}
		}
		// The host receives the full list and the clicked name whether that name was added,
		// removed or dropped.
		listener.updateSelection( adapter.selected, name );
    }

	private void showError( Throwable throwable ) throws Exception {
		throwable.printStackTrace();
		MessageHelper.showSnackbarDefault( getView(), R.string.something_wrong );
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Disposing here stops clicks and late load results from reaching a fragment whose view is
		// gone.
		subscription.dispose();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
}
