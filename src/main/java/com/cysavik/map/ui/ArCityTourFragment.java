/*
 * Shows a map of AR tour pins around the user's location, grouped into clusters, and lets the user
 * select a pin, see a route line and distance to it, open navigation, or launch the AR camera
 * screen. The fragment receives location fixes from mLocationDelegate and pin lists and errors
 * from mARCityPresenter, and draws them on a GoogleMap through a ClusterManager.
 * PinClusterRenderer builds and caches marker icons, and it asks the presenter for more pins when
 * the camera settles far enough from where it last loaded. The fields previousBounds,
 * currentBounds, firstLaunch and wrongSourceMarker are shared between the camera callbacks and the
 * location callback, and they decide when pins are reloaded and when the camera follows the user.
 * The map must be ready, which sets googleMap and clusterManager, before pins, locations or clicks
 * are handled.
 */
package com.cysavik.map.ui;

import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.ARExamineCityTourActivity;
import com.cysavik.cnsn.R;
import com.cysavik.database2.PinModel;
import com.cysavik.database2.PinModelBase;
import com.cysavik.exception.FatalException;
import com.cysavik.exception.FindRouteError;
import com.cysavik.exception.LocationProviderNullException;
import com.cysavik.exception.NonFatalException;
import com.cysavik.map.MapUtils;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.view.sticker.ResizableSticker;
import com.cysavik.ui.view.sticker.StickerView;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.ids.ResourceIds;
import com.cysavik.util.ids.StickerFrameCache;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ArCityTourFragment extends CityTourFragment
		implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<PinModel>, ClusterManager.OnClusterItemClickListener{

	@Override
	public int provideLayout() {
		return R.layout.fragment_arcitytour;
	}

	private final String tag = ArCityTourFragment.class.getSimpleName();

	@NotNull
	@Override
	public String getTAG() {
		return tag;
	}

	@NotNull
	@Override
	public CityTourView provideView() {
		return this;
	}

	/**
	 * Lifecycle calls are forwarded to this view by hand (onCreate, onResume, onPause, onDestroy,
	 * onLowMemory, onSaveInstanceState), because a MapView does not follow the fragment on its
	 * own.
	 */
	private MapView mapView;
	private View topPanel;
	private View bottomPanel;
	private Button examineButton;
	private View startButton;
	private TextView bottomTitle;



	private ClusterManager<PinModel> clusterManager;
	private GoogleMap googleMap;
	private Marker myLocationMarker;
	private ResizableSticker sticker;
	private Disposable locationDisposable;
	private Polyline routePolyline;
	/**
	 * True after onPause has torn the map down on API levels N and KITKAT; while it is set,
	 * location fixes are dropped and onCustomResume does not restore the map.
	 */
	private boolean mapViewDestroyed;
	/**
	 * Visible bounds at the last pin load; null forces the next camera-idle event to load pins.
	 */
	private LatLngBounds previousBounds;
	/**
	 * Updated on every camera move by updateVisibleRegion and compared with previousBounds when
	 * the camera goes idle.
	 */
	private LatLngBounds currentBounds;
	/**
	 * When true, the next location fix moves the camera to the user, and camera-idle events do not
	 * load pins; each location fix clears it.
	 */
	private boolean wrongSourceMarker;
	/**
	 * While true, the next load asks for pins around the user's position instead of pins inside
	 * the visible bounds.
	 */
	private boolean firstLaunch = true;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout is inflated here directly, and this view rather than the superclass's result
		// is returned.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_arcitytour, container, false);
		mapView = view.findViewById(R.id.mapView);
		// The MapView receives the saved state so that it can restore its own camera and map data.
		mapView.onCreate(savedInstanceState);
		try {
			// Initialization failures are only printed, and getMapAsync is still called, so
			// onMapReady can still arrive later.
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mapView.getMapAsync(this);
		view.findViewById(R.id.my_location).setOnClickListener(this::onMyLocationClick);
		topPanel = view.findViewById(R.id.top_panel);
		// The top panel starts fully transparent and is faded in by restoreMapView once the
		// fragment's page is showing.
		topPanel.setAlpha(0.0f);
		bottomPanel = view.findViewById(R.id.bottom_panel);
		bottomPanel.setVisibility(View.INVISIBLE);
		examineButton = view.findViewById(R.id.examine_btn);
		examineButton.setOnClickListener(this::onExamineClick);
		examineButton.setText(R.string.arcitytour_camerascreen_discover);
		examineButton.setVisibility(View.GONE);
		bottomTitle = view.findViewById(R.id.bottom_title);
		startButton = view.findViewById(R.id.start_btn);
		startButton.setOnClickListener(this::onNavigateClick);
		return view;
	}

	@Override
	public boolean onClusterItemClick(ClusterItem item) {
		// Clicked items always come from the ClusterManager<PinModel>, so the cast matches the
		// items that were added.
		PinModel selected = (PinModel) item;
		clearRoute();
		// Only when the presenter accepts the selection is the pin taken out of the cluster set
		// and drawn as its own marker, so clustering cannot merge or hide it while it is selected.
		if(mARCityPresenter.setSelectedPin(selected, false, true)){
			clusterManager.removeItem(selected);
			MarkerOptions markerOptions  = new MarkerOptions();
			BitmapDescriptor icon = getPinIcon(selected);
			markerOptions.position(selected.getPosition()).icon(icon).title(selected.getTitle());
			// 0.9 keeps the selected pin above the clustered markers but below the user's location
			// marker, which uses z-index 1.
			markerOptions.zIndex(0.9f);
			selectedMarker = googleMap.addMarker(markerOptions);
			// The info window is posted to the main handler rather than shown at once, so it opens
			// after the current click has been handled.
			scheduleInfoWindow();
			GoogleAnalyticsTracker.sendEvent("AR city tour", "Pin button clicked", selected.getCachedArObj().getAr_models().get(0).getNotSafeARModel().getName());
		}
		// Returning false leaves the click unconsumed, so the map also runs its default
		// marker-click behaviour.
		return false;
	}

	private void onMyLocationClick(View view) {
		if(myLocationMarker != null)
			moveCameraTo(myLocationMarker.getPosition(), true);
	}

	private void onExamineClick(View view) {
		// The button is only meant to be visible while a pin is selected; a click without one is
		// reported as non-fatal and ignored.
		if(mARCityPresenter.selectedPin == null){
			CysavikApp.reportNonFatal(new FatalException("examineBtn pin null onclick"));
			return;
		}
		// The distance is cast to int, which truncates it; for example 123.9 becomes 123.
		ARExamineCityTourActivity.launch(getActivity(), mARCityPresenter.selectedPin.getCachedArObj(), new LatLng(mARCityPresenter.getSelectedPinCoords()[0],
				mARCityPresenter.getSelectedPinCoords()[1]), mARCityPresenter.selectedPin.getId(), (int) mARCityPresenter.getDistanceToSelectedPin(), mARCityPresenter.selectedPin.getTitle());
		GoogleAnalyticsTracker.sendEvent("AR city tour", "Start camera mode", mARCityPresenter.selectedPin.getCachedArObj().getAr_models().get(0).getNotSafeARModel().getName());
	}

	private void onNavigateClick(View view) {
		MapUtils.openNavigation(getContext(), mARCityPresenter.getSelectedPinCoords()[0], mARCityPresenter.getSelectedPinCoords()[1]);
		GoogleAnalyticsTracker.sendEvent("AR city tour", "Start navigation", mARCityPresenter.selectedPin.getCachedArObj().getAr_models().get(0).getNotSafeARModel().getName());
	}

	@Override
	public void setDefaultState() {
		// Any exception thrown while resetting is swallowed, for example when the map or the
		// cluster manager is not ready yet.
		try {
			clearSelection();
			if(myLocationMarker != null)
				moveCameraTo(myLocationMarker.getPosition(), false);
			// Clearing these makes the next camera-idle event load pins again around the user, and
			// makes the next location fix move the camera back to the user.
			previousBounds = null;
			firstLaunch = true;
			wrongSourceMarker = true;
		}catch (Exception e){}
	}

	private void clearSelection(){
		clearRoute();
		if(mARCityPresenter != null){
			PinModel pin = (PinModel) mARCityPresenter.selectedPin;
			if(pin != null){
				// The cluster marker of the selected pin is looked up through the renderer so that
				// its info window can be closed before the selection is dropped.
				PinClusterRenderer renderer = (PinClusterRenderer) clusterManager.getRenderer();
				Marker marker = renderer.getMarker(pin);
				if(marker != null){
					marker.hideInfoWindow();
				}
				mARCityPresenter.clearSelectedPin();
			}
			showExaminBtn(false);
		}
	}

	@Override
	public void onCustomResume(@NonNull NavigationActivity activity) {
		super.onCustomResume(activity);
		// After a teardown on API N or KITKAT the map is restored in onResume instead, once it has
		// been recreated.
		if(!mapViewDestroyed){
			restoreMapView(activity);
		}
	}

	private void restoreMapView(@NonNull NavigationActivity activity){
		super.customResume();
		// The map is resumed and the panel animated only when the pager is full and this
		// fragment's page is the current one.
		if(activity.isPagerFull() && activity.getCurrentPage() == activity.arCityTourPage) {
			// Slides the panel back to translationY 0 and fades it in after a 1 s delay;
			// onCustomPause moves it up by the toolbar height when the page is left.
			topPanel.animate().setStartDelay(1000).setDuration(200).translationY(0).alpha(1.0f).start();
			mapView.onResume();
			if(sticker != null)
				sticker.startAnimation();
		}
	}

	@Override
	public void onCustomPause(@NonNull NavigationActivity activity) {
		super.onCustomPause(activity);
		NavigationActivity activity_ = (NavigationActivity) getActivity();
		// The map is paused and its data released only when the pager is full, which matches the
		// condition under which restoreMapView resumes it.
		if(activity_.isPagerFull()){
			mapView.onPause();
			mLocationDelegate.disconnect(getContext());
			if(sticker != null){
				sticker.release();
			}
			if (clusterManager != null) {
				PinClusterRenderer renderer = (PinClusterRenderer) clusterManager.getRenderer();
				// Emptying the icon cache, the cluster items and the presenter's pin cache
				// together means that the next showPins call treats every pin as new and adds it
				// again.
				renderer.iconCache.evictAll();
				clusterManager.clearItems();
				mARCityPresenter.pinCache.evictAll();
				// Resetting the bounds makes the first camera-idle event after resuming load pins
				// again.
				previousBounds = null;
			}
			topPanel.animate().cancel();
			if(activity_.getCurrentPage() != activity_.arCityTourPage){
				topPanel.setAlpha(0.0f);
				topPanel.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.toolbar_standard_size));
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Only on API levels N and KITKAT is the MapView recreated, after onPause has torn it
		// down; the fragment arguments are passed as its saved state.
		if((Build.VERSION.SDK_INT == Build.VERSION_CODES.N ||  Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) && mapViewDestroyed){
			mapViewDestroyed = false;
			mapView.onCreate(getArguments());
			try {
				MapsInitializer.initialize(getActivity().getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			mapView.getMapAsync(this);
			// The map is restored directly here, because onCustomResume skipped restoreMapView
			// while mapViewDestroyed was still set.
			restoreMapView((NavigationActivity) getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// On these API levels the map is torn down here and recreated in onResume
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
			if (googleMap != null) {
				googleMap.clear();

				// Every listener that onMapReady set is removed, so that the old map and the
				// cluster manager stop calling back into this fragment.
				googleMap.setOnCameraMoveListener(null);
				googleMap.setInfoWindowAdapter(null);
				googleMap.setOnCameraIdleListener(null);
				googleMap.setOnMarkerClickListener(null);
				googleMap.setOnInfoWindowClickListener(null);
				googleMap.setOnMapClickListener(null);
			}
			if (clusterManager != null) {
				clusterManager.setOnClusterClickListener(null);
				clusterManager.setOnClusterItemClickListener(null);
			}

			if(mapView != null)
				mapView.removeAllViews();

			// Clearing the marker makes the next location fix create a new marker and a new
			// sticker animation on the recreated map.
			myLocationMarker = null;
			previousBounds = null;

			mapViewDestroyed = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (clusterManager != null) {
			PinClusterRenderer renderer = (PinClusterRenderer) clusterManager.getRenderer();
			// Cached BitmapDescriptors are released together with the view; the location sticker
			// subscription is disposed so it stops setting icons on the marker.
			renderer.iconCache.evictAll();
		}
		if (locationDisposable != null) {
			locationDisposable.dispose();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void connectToLocationProvider() {
		// The bottom panel shows the "updating" text until the first pins arrive or an error is
		// handled.
		showPinsUpdating();
		mLocationDelegate.connect(getContext(), this::onLocationReceived, this::handleError);
	}

	private void updateMyLocation(Location location, boolean moveCamera) {
		final LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		// Requires a marker that already exists; onLocationReceived creates it on the first fix
		// before calling this method.
		myLocationMarker.setPosition(myLatLng);
		if (moveCamera) {
			moveCameraTo(myLocationMarker.getPosition(), true);
		}
	}

	@Override
	public void showPins(List<PinModelBase> pins, boolean initial) {
		hideUpdatingPanel();
		// An empty list only hides the updating panel; it neither reclusters nor zooms.
		if (pins.size() > 0) {
			for (PinModelBase pin : pins) {
				// Pins that the presenter has already cached are skipped, so repeated loads over
				// overlapping bounds do not add duplicate cluster items.
				if(!mARCityPresenter.isPinCached(pin)){
					mARCityPresenter.cachePin(pin);
					clusterManager.addItem((PinModel) pin);
				}
			}
			// Re-clustering runs once after the loop, not once per added item.
			clusterManager.cluster();
			if (initial) {
				// On the initial load the camera fits all pins and the user's position, so
				// myLocationMarker must already be set.
				zoomToPins(pins);
			}
		}
	}

	@Override
	public void showRoute(com.baidu.mapapi.map.PolylineOptions lineOptions, float meters, String duration, boolean moveCamera) {

	}

	@Override
	public void showPinsUpdating() {
		startButton.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.VISIBLE);
		bottomTitle.setText(R.string.arcitytour_mapscreen_updating);
	}

	private void hideUpdatingPanel() {
		// The panel is hidden only while it shows the "updating" text, so route or distance
		// information that is on screen stays visible.
		if (bottomTitle.getText().toString().equals(getString(R.string.arcitytour_mapscreen_updating))) {
			bottomPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public void showRouteUpdating() {
		startButton.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.VISIBLE);
		bottomTitle.setText(R.string.arcitytour_mapscreen_newroute);
	}

	@Override
	public void showError(Exception e) {
		if (e instanceof LocationProviderNullException) {
			onCustomResume((NavigationActivity) getActivity());
		} else if(e instanceof FindRouteError){
			startButton.setVisibility(View.GONE);
			if(((FindRouteError) e).isShowText())
				MessageHelper.showStringToastDefault(R.string.create_routing_error);
			PolylineOptions rectOptions = new PolylineOptions()
					.width(18)
					.color(getResources().getColor(R.color.tab_main_navigation_bg_normal))
					.add(new LatLng(mARCityPresenter.currentLocation.getLatitude(), mARCityPresenter.currentLocation.getLongitude()))
					.add(new LatLng(mARCityPresenter.getSelectedPinCoords()[0], mARCityPresenter.getSelectedPinCoords()[1]));
			// Any earlier line is removed first, so only one route line is on the map at a time.
			if(routePolyline != null)
				routePolyline.remove();
			routePolyline = googleMap.addPolyline(rectOptions);
			float meters = MapUtils.distanceBetween(mARCityPresenter.currentLocation.getLatitude(), mARCityPresenter.currentLocation.getLongitude(),
					mARCityPresenter.getSelectedPinCoords()[0], mARCityPresenter.getSelectedPinCoords()[1]);
			// The AR examine button appears only within 400 m; for example, 350 m shows it and 401
			// m hides it.
			if(meters <= 400F){
				examineButton.setVisibility(View.VISIBLE);
			}else{
				examineButton.setVisibility(View.GONE);
			}
			startButton.setVisibility(View.GONE);
			bottomPanel.setVisibility(View.VISIBLE);
			// getRouteInfo is given no duration, because a straight line has no travel time.
			bottomTitle.setText(getRouteInfo(meters, null));
		}
	}

	@Override
	public void showExaminBtn(boolean show) {
		examineButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void clearRoute() {
		if (routePolyline != null) {
			routePolyline.remove();
		}
		if(startButton != null)
			startButton.setVisibility(View.GONE);
		if(bottomPanel != null)
			bottomPanel.setVisibility(View.GONE);
		// The selected pin is put back into the cluster set before its own marker is removed,
		// which reverses what onClusterItemClick did.
		if(selectedMarker != null){
			if(mARCityPresenter.selectedPin  != null){
				clusterManager.addItem((PinModel) mARCityPresenter.selectedPin);
				clusterManager.cluster();
			}
			selectedMarker.remove();
			selectedMarker = null;
		}
	}

	@Override
	public void updatePin(PinModelBase pinModel, boolean infoOpened) {
		try{
			// Errors while removing are printed and ignored, so the update still goes ahead.
			clusterManager.removeItem((PinModel) pinModel);
			clusterManager.cluster();
		}catch (Exception e){e.printStackTrace();}

		// When the updated pin is the selected one, it stays as its own marker; only its icon is
		// refreshed, and only when its info window was opened.
		if(selectedMarker != null && pinModel.equals(mARCityPresenter.selectedPin)){
			if(infoOpened)
				selectedMarker.setIcon(getPinIcon((PinModel) pinModel));
			return;
		}
		// The pin is added back 50 ms later on the view's handler, so the removal and the re-add
		// run as two separate cluster() calls.
		getView().postDelayed(() -> addPinToCluster(pinModel), 50);
	}

	private void addPinToCluster(PinModelBase pinModel){
		clusterManager.addItem((PinModel) pinModel);
		clusterManager.cluster();
	}

	@Override
	public void removePin(PinModelBase pinModel) {
		try{
			clusterManager.removeItem((PinModel) pinModel);
		}catch (Exception e){CysavikApp.reportNonFatal(new NonFatalException(e));}

	}

	private void onLocationReceived(Location location) {
		// Fixes are ignored while the map is torn down, so no marker is added to a cleared map.
		if (mapViewDestroyed) {
			return;
		}

		if (myLocationMarker == null) {
			// On the first fix an animated sticker is built for the user's marker; on small
			// screens its frames are decoded with inSampleSize 2.
			sticker = new ResizableSticker(getContext());
			sticker.setMovie(ResourceIds.MY_LOCATION_MOVIE);
			sticker.setInSampleSize(StickerFrameCache.getInstance().smallScreen ? 2 : 0);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.zIndex(1f);
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			markerOptions.position(latLng);
			// The marker is created without an icon; setMyLocationIcon sets one from each
			// animation frame that the sticker emits.
			myLocationMarker = googleMap.addMarker(markerOptions);
			myLocationMarker.setTag("my");
			if (locationDisposable != null) {
				locationDisposable.dispose();
			}
			// onBackpressureLatest keeps only the newest frame when frames arrive faster than
			// icons are set, and an older subscription is disposed first so two animations never
			// drive the same marker.
			locationDisposable = sticker.init().onBackpressureLatest().subscribe(this::setMyLocationIcon);
			sticker.startAnimation();
			updateMyLocation(location, true);
		} else {
			// Later fixes only move the marker; the camera follows only after setDefaultState has
			// set wrongSourceMarker.
			updateMyLocation(location, wrongSourceMarker);
		}
		wrongSourceMarker = false;

		// This location is the start point that showError uses for the straight route line and its
		// distance.
		mARCityPresenter.currentLocation = location;
	}

	@Override
	public void handleError(Throwable e) {
		if (e instanceof ApiException) {
			int status = ((ApiException) e).getStatusCode();
			switch (status) {
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					try {
						ResolvableApiException rae = (ResolvableApiException) e;
						// Location settings that need a change are resolved through the system
						// dialog, using request code 1; a failure to start that dialog is ignored.
						rae.startResolutionForResult(getActivity(), 1);
					} catch (IntentSender.SendIntentException sie) {
					}
					break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					MessageHelper.showStringToastDefault(R.string.Location_settings_inadequate);
					break;
			}
		}

		// The app's own API errors are separate from the Play services ApiException above: a
		// network error gets its own message, and every other result type is shown as no
		// connection.
		if (e instanceof com.cysavik.api.exception.ApiException) {
			com.cysavik.api.exception.ApiException ae = (com.cysavik.api.exception.ApiException) e;
			switch (ae.getApiResultType()) {
				case NETWORK_ERROR:
					MessageHelper.showNetworkError();
					break;

				default:
					MessageHelper.showNoConnectionError();
			}
		}

		// The updating panel is hidden for every error, whatever its type.
		hideUpdatingPanel();
	}

	/**
	 * ClusterManager passes camera-idle events on to a renderer that implements
	 * OnCameraIdleListener, so this class also decides when pins are loaded.
	 */
	private final class PinClusterRenderer extends DefaultClusterRenderer implements GoogleMap.OnCameraIdleListener {

		/**
		 * Keyed by icon kind: -1 for a new pin, 0 for a viewed pin, and the cluster size for group
		 * icons.
		 */
		LruCache<Integer, BitmapDescriptor> iconCache;
		private final int singlePinSize = 288 * 288;
		private final int groupSize = 400 * 400;
		private final int newPinKey = -1;
		private final int seenPinKey = 0;
		private Bitmap groupBitmap;
		private Bitmap canvasBitmap;
		private TextPaint textPaint;

		public PinClusterRenderer() {
			super(getContext().getApplicationContext(), googleMap, clusterManager);
			// The budget is one eighth of maxMemory, and each entry counts 82944 for a single-pin
			// icon or 160000 for a group icon; with a 256 MB heap that allows about 209 group
			// icons.
			iconCache = new LruCache<Integer, BitmapDescriptor>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(Integer key, BitmapDescriptor value) {
					int count = key;
					return count > 0 ? groupSize : singlePinSize;
				}
			};
			// precreate the group base bitmap; each group icon is drawn onto its own bitmap
			groupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_group_200);
			// Group icons are drawn onto bitmaps with the same width and height as the group base
			// image.
			canvasBitmap = Bitmap.createBitmap(groupBitmap.getWidth(), groupBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(CysavikApp.getInstance().getResources().getColor(R.color.app_color));
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(AppUtils.dpToPx(16, getContext()));
			textPaint.setTypeface(AppFonts.InstanceHolder.getInstance().regularTypeface);
		}

		@Override
		protected final void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
			PinModel pin = (PinModel) item;
			// Viewed and unviewed pins share the two cached single-pin icons, keyed by seenPinKey
			// and newPinKey.
			if (pin.getViewed()) {
				markerOptions.icon(getIconForCount(seenPinKey));
			} else {
				markerOptions.icon(getIconForCount(newPinKey));
			}
			if (pin.getTitle() != null) {
				markerOptions.title(pin.getTitle());
			}
		}

		@Override
		protected final void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {
			markerOptions.icon(getIconForCount(cluster.getSize()));
		}

		@Override
		protected final boolean shouldRenderAsCluster(Cluster cluster) {
			// A cluster is drawn as a group only when it holds at least two items; a lone item
			// keeps its pin icon.
			return cluster.getSize() > 1;
		}

		public final BitmapDescriptor getIconForCount(int count) {
			BitmapDescriptor icon = iconCache.get(count);
			if (icon == null) {
				// Negative and zero keys load fixed drawables; any positive count draws the count
				// over a copy of the group image.
				if (count == newPinKey) {
					icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_new_144);
				} else if (count == seenPinKey) {
					icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_seen_144);
				} else {
					// Every group icon is drawn onto its own bitmap, and each draw starts from the
					// group base image.
					final Bitmap iconBitmap = Bitmap.createBitmap(groupBitmap.getWidth(), groupBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					final Canvas canvas = new Canvas(iconBitmap);
					canvas.drawBitmap(groupBitmap, 0f, 0f, null);
					final int centerX = (int) (canvas.getWidth() * 0.5);
					// The text baseline sits at 37% of the image height; for a 200-pixel-high
					// image it is at y = 74.
					final int centerY = (int) (groupBitmap.getHeight() * 0.37f);
					// Counts are capped, so 99 and every larger count share the cache key 99 and
					// the label "99+".
					if (count > 99)
						count = 99;
					final String text = count == 99 ? String.valueOf(count) + "+" : String.valueOf(count);
					canvas.drawText(text, centerX, centerY, textPaint);
					icon = BitmapDescriptorFactory.fromBitmap(iconBitmap);
				}
				// The icon is cached under the capped count, so a cluster of 150 stores and reuses
				// the entry for 99.
				iconCache.put(count, icon);
			}
			return icon;
		}

		@Override
		public final void onCameraIdle() {
			// Loading waits for the first location fix and is skipped while the camera is due to
			// jump to the user.
			if(myLocationMarker != null && !wrongSourceMarker){
				// A load happens when nothing has been loaded yet, or when MapUtils.boundsDistance
				// between the last loaded bounds and the current bounds is more than 250.
				if(previousBounds == null ||
						MapUtils.boundsDistance(previousBounds.northeast.latitude, previousBounds.northeast.longitude,
								currentBounds.northeast.latitude, currentBounds.northeast.longitude,
								previousBounds.southwest.latitude, previousBounds.southwest.longitude,
								currentBounds.southwest.latitude, currentBounds.southwest.longitude) > 250){
					previousBounds = currentBounds;
					// The first load after a reset asks for pins near the user; every later load
					// asks for pins inside the visible rectangle.
					if(firstLaunch){
						firstLaunch = false;
						mARCityPresenter.loadPins(myLocationMarker.getPosition().latitude, myLocationMarker.getPosition().longitude);
					}else
						mARCityPresenter.loadPinsInBounds(currentBounds.southwest.latitude, currentBounds.southwest.longitude, currentBounds.northeast.latitude, currentBounds.northeast.longitude);
				}
			}
		}
	}

	private void setMyLocationIcon(StickerView.CachedFrame frame) throws Exception {
		// Frames can arrive after the marker was cleared in onPause, or without a bitmap; those
		// frames are skipped, and errors while setting the icon are ignored.
		if ((myLocationMarker != null) && (frame.bitmap != null)) {
			try {
				myLocationMarker.setIcon(BitmapDescriptorFactory.fromBitmap(frame.bitmap));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Always centres at zoom 17; animated is used for user-driven moves, and an instant move for
	 * resets.
	 */
	private void moveCameraTo(LatLng latLng, boolean animated) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng)
				.zoom(17)
				.build();
		if (animated) {
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		} else {
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	private void zoomToBounds(List<LatLng> locations, LatLng sourcePoint) {
		CameraUpdate cu;

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(sourcePoint);
		for (LatLng location : locations) {
			builder.include(location);
		}
		// The 50 dp padding keeps edge markers away from the map border.
		cu = CameraUpdateFactory.newLatLngBounds(builder.build(), AppUtils.dpToPx(50, getContext()));
		googleMap.animateCamera(cu);
	}

	private void zoomToPins(List<PinModelBase> pins) {
		List<LatLng> locations = new ArrayList<>();
		for (PinModelBase pin : pins) {
			locations.add(((PinModel) pin).getPosition());
		}
		// The user's position is always included in the bounds, so the view shows both the user
		// and the loaded pins.
		zoomToBounds(locations, myLocationMarker.getPosition());
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// The padding keeps map controls and the camera centre clear of the 56 dp top panel and
		// the 40 dp bottom area.
		this.googleMap.setPadding(0, AppUtils.dpToPx(56, getContext()), 0, AppUtils.dpToPx(40, getContext()));
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
		this.googleMap.getUiSettings().setZoomControlsEnabled(false);
		this.googleMap.getUiSettings().setCompassEnabled(true);

		// Tracks the visible bounds on every move, for the renderer's camera-idle check.
		this.googleMap.setOnCameraMoveListener(this::updateVisibleRegion);
		this.googleMap.setInfoWindowAdapter(new PinInfoWindow(getContext()));

		// The cluster manager is created before its listeners are registered; it handles
		// camera-idle, marker-click and info-window-click events and passes them on to the
		// renderer and to this fragment.
		clusterManager = new ClusterManager<>(getContext(), this.googleMap);
		clusterManager.setRenderer(new PinClusterRenderer());
		this.googleMap.setOnCameraIdleListener(clusterManager);
		this.googleMap.setOnMarkerClickListener(clusterManager);
		this.googleMap.setOnInfoWindowClickListener(clusterManager);
		this.googleMap.setOnMapClickListener(this::onMapClick);
		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
	}

	private void updateVisibleRegion(){
		currentBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
	}

	private void onMapClick(LatLng latLng) {
		clearSelection();
	}

	private BitmapDescriptor getPinIcon(PinModel pin) {
		// 0 and -1 are the renderer's seenPinKey and newPinKey, so the selected marker uses the
		// same cached icons as the clustered pins.
		int icon =  pin.getViewed() ? 0 : -1;
		PinClusterRenderer renderer = (PinClusterRenderer) clusterManager.getRenderer();
		return renderer.getIconForCount(icon);
	}

	@Override
	public boolean onClusterClick(Cluster<PinModel> cluster) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (ClusterItem item : cluster.getItems()) {
			builder.include(item.getPosition());
		}
		final LatLngBounds bounds = builder.build();
		try {
			// 100 px padding around the cluster's items; an exception from animating the camera is
			// printed and ignored.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
		} catch (Exception e) {
			e.printStackTrace();
		}
		scheduleInfoWindow();
		// Returning true consumes the click, so the map does not also run its default marker
		// behaviour.
		return true;
	}

	private void scheduleInfoWindow() {
		// Posting delays the call until the current event has finished.
		CysavikApp.getInstance().mainHandler.post(this::showInfoWindow);
	}

	private void showInfoWindow() {
		if(selectedMarker != null){
			selectedMarker.showInfoWindow();
		}
	}

	/**
	 * The selected pin's own marker, added outside the cluster set; it is non-null only between a
	 * selection and clearRoute.
	 */
	private Marker selectedMarker;
}
