/*
 * One pager page of thumbnails. Its arguments choose images or videos; it subscribes to the
 * repository for that list and pushes each delivery into a GalleryAdapter grid. While resumed it
 * listens on the default EventBus. An ImageRemoveEvent for an album header on this page's tab
 * clears the activity's selection and stacks a GalleryFragment for that album over the root
 * layout.
 */
package com.fenlelix.imagepicker.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlelix.imagepicker.data.MediaRepository;
import com.fenlelix.imagepicker.model.MediaItem;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;

import de.greenrobot.event.EventBus;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class PhotoGridFragment extends Fragment
{

    private static final String TAG = "a";
    /**
     * Read by the activity's back handling to decide whether back closes this page's detail;
     * clearSelection resets it.
     */
    boolean detailOpen = false;
    GalleryAdapter adapter;
    GalleryActivity activity;
    private boolean showAll, videoMode, recentTab = false;
    private RecyclerView recyclerView;
    private Consumer<ArrayList<MediaItem>> loadCallback;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments are set by GalleryPagerAdapter.getItem, so the defaults apply only to a
        // missing key.
        Bundle arguments = getArguments();

        recentTab = arguments.getBoolean("asadgaasgaf9w", false);
        showAll = arguments.getBoolean("8fa7s87d9f8798ds7a9f87", true);
		videoMode = arguments.getBoolean("w8er97w89r879w8e7r9w8e7r8", false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View view = inflater.inflate(R.layout.img_pick_fragment_gallery, container, false);
        // Kept in a field so clearSelection can subscribe the same consumer again.
        loadCallback = mrImages -> setItems(mrImages);
        // The adapter exists before loadItems, so even an immediate delivery has a grid to land
        // in.
        adapter = new GalleryAdapter((GalleryActivity) getActivity(), new ArrayList<MediaItem>(), showAll, videoMode);
        activity = ((GalleryActivity) getActivity());

        GalleryActivity.loadItems(recentTab, loadCallback);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Adjust this span count to control how many columns are displayed

        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Declared to throw Exception to match the RxJava Consumer.accept signature the lambda
     * implements.
     */
    private void setItems(ArrayList<MediaItem> items) throws Exception
    {
        adapter.replaceItems(items);
    }

    /**
     * The grid is emptied first so stale cells vanish, then the list is requested again from the
     * repository. Last, the activity's label is refreshed.
     */
    public final void clearSelection()
    {
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        if (recentTab)
        {
            MediaRepository.InstanceHolder.getInstance().subscribeVideos(loadCallback);
        }
        else
        {
            MediaRepository.InstanceHolder.getInstance().subscribeImages(loadCallback);
        }

        adapter.notifyDataSetChanged();
        detailOpen = false;
        activity.updateSelectionLabel();
    }

    /**
     * Both pages receive the event. Each page ignores it unless its own tab is selected (tab 0 is
     * the image page, tab 1 the recent page), unless the item is an album header, or while a
     * detail is open.
     */
    public void onEvent(Event.ImageRemoveEvent e)
    {
        if (activity.tabLayout.getSelectedTabPosition() == 0 && recentTab)
            return;
        if (activity.tabLayout.getSelectedTabPosition() == 1 && !recentTab)
            return;
        final MediaItem image = e.image;
        if (!image.albumHeader) return;
        if (image.albumHeader && !detailOpen)
        {
            final GalleryActivity parentActivity = (GalleryActivity) getActivity();
            final String albumName = image.albumName;
            parentActivity.selectedItems.clear();
            GalleryFragment galleryFragment = new GalleryFragment();

            Bundle args = new Bundle();
            args.putBoolean("8fa7s87d9f8798ds7a9f87", parentActivity.showAllMedia);
            args.putBoolean("w8er97w89r879w8e7r9w8e7r8", parentActivity.videoMode);
            args.putString("zvjieilllwsf", albumName);
            // The detail fragment gets the selected tab, and therefore the media kind, of the page
            // that opened it.
            args.putBoolean("asadgaasgaf9w", parentActivity.tabLayout.getSelectedTabPosition() == 1);

            galleryFragment.setArguments(args);
            FragmentTransaction transaction = parentActivity.getFragmentManager().beginTransaction();
            // Tagged with the class name, the same tag the activity uses to look the detail view
            // up.
            transaction.add(R.id.root_layout, galleryFragment, galleryFragment.getClass().getName());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(galleryFragment.getClass().getName());
            transaction.commit();
        }
    }


    @Override
    public void onPause()
    {
        // Registration follows the resumed state. The isRegistered checks guard against EventBus
        // rejecting a second register or an unneeded unregister.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        super.onResume();
    }
}
