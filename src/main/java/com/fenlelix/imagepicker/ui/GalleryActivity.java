/*
 * Hosts a two-page media picker. The pager holds two PhotoGridFragment pages: page 0 gets images
 * and page 1 gets videos through loadItems. A tab strip is shown or hidden, and PhotoGridFragment
 * stacks a GalleryFragment detail view over the pager when an album header is chosen. The activity
 * owns the shared selection set, capped at ten items; adapters read it through isSelected,
 * fragments change it through selectItem and deselectItem, and updateSelectionLabel mirrors it
 * into the detail view's title. A picked video goes from onVideoCompressed to VideoCheckCallback,
 * which returns it, checks its length, or opens the trim screen, whose reply onActivityResult
 * turns into the result.
 */
package com.fenlelix.imagepicker.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenlelix.imagepicker.data.ImagePickerConfig;
import com.fenlelix.imagepicker.data.MediaRepository;
import com.fenlelix.imagepicker.model.MediaItem;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.model.Video.CheckResult;
import com.cysavik.model.Video.CheckResultCallback;
import com.cysavik.model.Video.VideoTrimCheckType;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityVideoTrim;
import com.cysavik.ui.activity.LifecycleActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.LockableViewPager;
import com.cysavik.util.AppUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GalleryActivity extends LifecycleActivity implements ActionBar.TabListener, View.OnClickListener
{
	private static final String TAG = GalleryActivity.class.getSimpleName();
	public ImagePickerConfig mediaLoader;
	TabLayout tabLayout;
	/**
	 * Both are read from the launching intent and copied into every page's arguments; showAllMedia
	 * defaults to true when the extra is absent.
	 */
	boolean showAllMedia = true, videoMode;
	/**
	 * Echoed unchanged into the result intent by buildResultIntent; -1 when the launching intent
	 * does not carry it.
	 */
	private int position;
	private CustomImageView backButton;
	private TextView titleView;
	private LockableViewPager viewPager;
	/**
	 * Turns true when the set goes from empty to one item and false when the last item is removed.
	 */
	private boolean hasSelection;
	/**
	 * First assigned by GalleryPagerAdapter.getItem, then reassigned at the end of onCreate to the
	 * instances the fragment manager actually holds.
	 */
	private PhotoGridFragment recentFragment, albumsFragment;
	private GalleryPagerAdapter pagerAdapter;
	/**
	 * A hash set, so selecting the same MediaItem twice is rejected according to MediaItem's
	 * equals and hashCode.
	 */
	Set<MediaItem> selectedItems;


	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);


		viewPager = (LockableViewPager) findViewById(R.id.pager);
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		selectedItems = new HashSet<>();
		mediaLoader = new ImagePickerConfig(this);
		pagerAdapter = new GalleryPagerAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// setupWithViewPager builds one tab per adapter page, so tabs 0 and 1 exist for the
		// relabelling below.
		tabLayout.setupWithViewPager(viewPager);

		Bundle extras = getIntent().getExtras();
		boolean recentImages = false;


		if (extras != null)
		{
			showAllMedia = extras.getBoolean("8fa7s87d9f8798ds7a9f87", true);
			videoMode = extras.getBoolean("w8er97w89r879w8e7r9w8e7r8", false);
			position = extras.getInt("348c7n5938745m89", -1);
			recentImages = extras.getBoolean("sdfsdfsdfcoiokd19");
		}

		// Recent-only mode locks swiping and hides the tabs; with showAllMedia also set the pager
		// is moved to page 1 (videos), otherwise it stays on page 0 (images). The move is posted
		// so it runs after onCreate returns.
		if (recentImages)
		{
			if (showAllMedia)
				viewPager.post(this::selectRecentTab);
			viewPager.setSwipeLocked(true);
			tabLayout.setVisibility(View.GONE);
		}
		else if (showAllMedia)
		{
			tabLayout.getTabAt(0).setText(getString(R.string.gallery_tab_photo));
			tabLayout.getTabAt(1).setText(getString(R.string.gallery_tab_video));
		}
		else
		{
			tabLayout.setVisibility(View.GONE);
		}

		if (Build.VERSION.SDK_INT >= 21)
		{
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(ContextCompat.getColor(CysavikApp.getInstance(), R.color.navbar_color));
		}
		MediaRepository.InstanceHolder.getInstance().reset();

		// Below API 23 permissions are granted at install; from 23 on, access counts as granted
		// when checkPermissions returns an empty array.
		boolean permissionGranted = Build.VERSION.SDK_INT < 23 || checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}).length == 0;

		if (permissionGranted)
		{
			MediaRepository.InstanceHolder.getInstance().getVideos();
		}
		else
		{
			// finish() does not end onCreate, so the views below are still wired before the
			// activity closes with result code 423.
			setResult(423);
			finish();
		}

		backButton = (CustomImageView) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// Mirrors the middle steps of onBackPressed: an open detail on the current tab is
				// closed first, and only otherwise does the screen close.
				if (tabLayout.getSelectedTabPosition() == 0)
				{
					if (albumsFragment.detailOpen)
					{
						albumsFragment.clearSelection();
						return;
					}
				}
				else
				{
					if (recentFragment.detailOpen)
					{
						recentFragment.clearSelection();
						return;
					}
				}
				finish();
			}
		});

		titleView = (TextView) findViewById(com.cysavik.cnsn.R.id.title);
		// A video-mode picker or one limited to a single media kind shows the generic "select"
		// title.
		if (!showAllMedia || videoMode)
		{
			titleView.setText(getString(R.string.select));
		}
		else
		{
			titleView.setText(getString(R.string.gallery_title));
		}

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override public void onPageSelected(int position)
			{
			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override public void onPageScrollStateChanged(int state)
			{

			}
		});

		// instantiateItem returns the pages the fragment manager already holds, so these are the same instances the pager shows.
		pagerAdapter.startUpdate(viewPager);
		albumsFragment = (PhotoGridFragment) pagerAdapter.instantiateItem(viewPager, 0);
		recentFragment = (PhotoGridFragment) pagerAdapter.instantiateItem(viewPager, 1);
		// finishUpdate commits the transaction instantiateItem opened to add any page the fragment
		// manager did not yet hold.
		pagerAdapter.finishUpdate(viewPager);
	}

	private void selectRecentTab()
	{
		viewPager.setCurrentItem(1);
	}

	/**
	 * ActionBar tab positions match pager pages one to one.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		viewPager.setCurrentItem(tab.getPosition());
	}

	public final boolean isSelected(MediaItem item)
	{
		return selectedItems.contains(item);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){}

	/**
	 * Returns true only for a new item. With ten items held every call returns false and leaves
	 * the label alone; a duplicate also returns false but still refreshes the label.
	 */
	public final boolean selectItem(MediaItem imageItem)
	{
		if (selectedItems.size() == 10)
		{
			return false;
		}

		if (selectedItems.size() == 0)
		{
			hasSelection = true;
		}
		boolean add = selectedItems.add(imageItem);
		if (add)
		{
			updateSelectionLabel();
			return true;
		}
		else
		{
			updateSelectionLabel();
			return false;
		}
	}

	/**
	 * Returns whether the item was held. The label is refreshed either way; a miss while the set
	 * holds ten items also shows the file-limit toast.
	 */
	public final boolean deselectItem(MediaItem imageItem)
	{
		boolean remove = selectedItems.remove(imageItem);
		if (remove)
		{
			if (selectedItems.size() == 0)
			{
				hasSelection = false;
			}
			updateSelectionLabel();
			return true;
		}
		else
		{
			updateSelectionLabel();
			if (selectedItems.size() == 10)
			{
				MessageHelper.showStringToast(R.string.chatscreen_file_limit, 0);
			}
			return false;
		}
	}

	/**
	 * The position is written back under the same key it was read from in onCreate, so the caller
	 * can match the result to its request.
	 */
	final Intent buildResultIntent(final ArrayList<Uri> selectedUris)
	{
		final Intent resultIntent = new Intent();
		resultIntent.putExtra("f987a9fds7987sdf9a87df8", selectedUris);
		resultIntent.putExtra("348c7n5938745m89", position);
		return resultIntent;
	}

	@Override
	public void onClick(final View v)
	{

	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.img_pick_main, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Acts only while a GalleryFragment is on screen, found by the class-name tag
	 * PhotoGridFragment gives it. In photo mode three selected items read as "3 " plus the
	 * "selected" string. In video mode the label names the kind of whichever item the hash set
	 * yields first. With nothing selected the album title returns, and the "_all_item_name" marker
	 * becomes the localised all-videos or all-pictures text.
	 */
	public final void updateSelectionLabel()
	{


		GalleryFragment fragment = (GalleryFragment) getFragmentManager().findFragmentByTag(GalleryFragment.class.getName());

		if (fragment != null)
		{
			String selectString = "";

			if (selectedItems.size() > 0)
			{

				if (videoMode)
				{
					selectString = getString(((MediaItem) selectedItems.toArray()[0]).video ? R.string.gallery_tab_video : R.string.gallery_tab_photo);
				}
				else
				{
					selectString = selectedItems.size() + " " +getString(R.string.gallery_selected);
				}
			}


			if (TextUtils.isEmpty(selectString))
			{
				if (fragment.title.equals("_all_item_name"))
				{
					if (fragment.isVideo)
					{
						fragment.titleView.setText(fragment.getString(R.string.gallery_all_videos));
					}
					else
					{
						fragment.titleView.setText(fragment.getString(R.string.gallery_all_pics));
					}
				}
				else
				{
					fragment.titleView.setText(fragment.title);
				}
				fragment.setCheckVisible(false);
			}
			else
			{
				fragment.titleView.setText(selectString);
				fragment.setCheckVisible(true);
			}
		}
	}

	/**
	 * A picked video is ready at path: it is checked (size, length, trim) and then returned or
	 * sent to the trim screen by VideoCheckCallback.
	 */
	void onVideoCompressed(String path)
	{
		// The callback keeps this path, so the check result can return or trim this exact file.
		com.cysavik.app.CysavikApp.queueVideoPlayback(Uri.parse(path), new VideoCheckCallback(this, path));
	}

	/**
	 * Duration is -1.0 when video mode skips checking, and null when the length could not be
	 * parsed. is_video is added only while a GalleryFragment is present.
	 */
	void finishWithVideo(Uri fileUri, Double videoDurationSec)
	{
		ArrayList<Uri> list = new ArrayList<>();
		list.add(fileUri);


		Intent intent = buildResultIntent(list);
		intent.putExtra("DURATION", videoDurationSec);

		GalleryFragment fragment = (GalleryFragment) getFragmentManager().findFragmentByTag(GalleryFragment.class.getName());
		if (fragment != null)
		{
			intent.putExtra("is_video", fragment.isVideo);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Back steps unwind in order: hide the preview, close an open detail on the current tab, clear
	 * the selection, and only then let the system handle back.
	 */
	@Override
	public void onBackPressed()
	{

		GalleryFragment fragment = (GalleryFragment) getFragmentManager().findFragmentByTag(GalleryFragment.class.getName());

		if (fragment != null && fragment.isPreviewShown())
		{
			fragment.hidePreview();
		}
		else if (tabLayout.getSelectedTabPosition() == 0 && albumsFragment.detailOpen)
		{
			albumsFragment.clearSelection();
		}
		else if (tabLayout.getSelectedTabPosition() == 1 && recentFragment.detailOpen)
		{
			recentFragment.clearSelection();
		}
		else
		{
			if (selectedItems.size() > 0)
			{
				// The set is copied to an array first because deselectItem removes from it during
				// the loop.
				for (Object e : Arrays.asList(selectedItems.toArray()))
					deselectItem((MediaItem) e);
				if (fragment != null)
				{
					fragment.activity.updateSelectionLabel();

					// The detail fragment's map keys are cell positions, so each formerly selected
					// cell is redrawn without its check mark.
					for (Integer key : fragment.selectedItems.keySet())
					{
						fragment.adapter.refreshSelection(key);
					}
				}
			}
			else
				super.onBackPressed();
		}
	}

	/**
	 * Only request code 2 is handled, the trim screen started by VideoCheckCallback, and only with
	 * RESULT_OK and data. The trim code defaults to 4 when absent; 512 shows the
	 * verification-failure toast, 256 with a Uri destination finishes with the trimmed file, and
	 * any other code does nothing.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null)
		{
			int resultCodeTrim = data.getIntExtra("RESULT_CODE_TRIMMING_ACTIVITY", 4);
			if (resultCodeTrim == 512)
			{
				MessageHelper.showStringToastDefault(R.string.verification_failed_video);
			}
			else
			{
				if (resultCodeTrim == 256)
				{
					if (data.getParcelableExtra("URI_DESTINATION") != null && data.getParcelableExtra("URI_DESTINATION") instanceof Uri)
					{
						File file = new File(((Uri) data.getParcelableExtra("URI_DESTINATION")).getPath());
						// Bundle getters return 0 and 0.0 for missing keys, so an absent range or
						// duration is passed on as zero.
						long startTimeMs = data.getExtras().getLong("START_TIME");
						long endTimeMs = data.getExtras().getLong("END_TIME");

						Double resultingDuration = data.getExtras().getDouble("DURATION");
						CysavikApp.getInstance();
						CysavikApp.cacheFileDimensions(file, startTimeMs, endTimeMs);
						finishWithVideo((Uri) data.getParcelableExtra("URI_DESTINATION"), resultingDuration);
					}
				}
			}
		}
	}

	/**
	 * true subscribes the listener to the repository's video list, false to its image list; each
	 * delivery is a full list.
	 */
	public static void loadItems(boolean recentItems, Consumer<ArrayList<MediaItem>> listener)
	{
		if (recentItems)
		{
			MediaRepository.InstanceHolder.getInstance().subscribeVideos(listener);
		}
		else
		{
			MediaRepository.InstanceHolder.getInstance().subscribeImages(listener);
		}
	}


	/**
	 * Exactly two pages. FragmentPagerAdapter calls getItem only for a page the fragment manager
	 * does not already hold, and the cached fields keep a second call from making a new fragment.
	 */
	public final class GalleryPagerAdapter extends FragmentPagerAdapter
	{

		PhotoGridFragment albumsFragment;
		PhotoGridFragment recentFragment;

		public GalleryPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}

		@Override final public Fragment getItem(int position)
		{
			Bundle args = new Bundle();
			// Example: position 1 gives recentItems true, so that page's fragment later asks
			// loadItems for videos.
			boolean recentItems = (position == 1);
			args.putBoolean("asadgaasgaf9w", recentItems);
			args.putBoolean("8fa7s87d9f8798ds7a9f87", showAllMedia);
			args.putBoolean("w8er97w89r879w8e7r9w8e7r8", videoMode);

			switch (position)
			{
				case 0:
					if (albumsFragment == null)
					{
						GalleryActivity.this.albumsFragment = new PhotoGridFragment();
						GalleryActivity.this.albumsFragment.setArguments(args);
						albumsFragment = GalleryActivity.this.albumsFragment;
						return GalleryActivity.this.albumsFragment;
					}
					else
					{
						return albumsFragment;
					}
				case 1:
					if (recentFragment == null)
					{
						GalleryActivity.this.recentFragment = new PhotoGridFragment();
						GalleryActivity.this.recentFragment.setArguments(args);
						recentFragment = GalleryActivity.this.recentFragment;
						return GalleryActivity.this.recentFragment;
					}
					else
					{
						return recentFragment;
					}
			}
			return null;
		}

		/**
		 * These titles appear only when showAllMedia is false; otherwise onCreate overwrites the
		 * tab text with the photo and video strings.
		 */
		@Override final public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
				case 0:
					return "Albums";
				case 1:
					return "Recent";
			}
			return null;
		}

		@Override final public int getCount()
		{
			return 2;
		}

	}

	/**
	 * Has no effect unless a GalleryFragment is on screen.
	 */
	public final void hideLoadingView()
	{
		GalleryFragment fragment = (GalleryFragment) getFragmentManager().findFragmentByTag(GalleryFragment.class.getName());
		if (fragment != null)
		{
			fragment.progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Built per picked file, holding the activity and the original path. The checked Uri passed to
	 * onCheckResult is what goes to the trim screen.
	 */
	static final class VideoCheckCallback implements CheckResultCallback
	{
		final GalleryActivity activity;
		final String path;

		VideoCheckCallback(GalleryActivity activity, String path)
		{
			this.activity = activity;
			this.path = path;
		}

		@Override
		public final void onCheckResult(CheckResult checkResult, Uri uri)
		{
			try
			{
				// Every flag must hold and the trim type must not be NOT_TRIMMED; any other
				// combination shows the verification-failure toast.
				if (checkResult.isValid && checkResult.isCompressed && checkResult.isTrimmed && checkResult.isLong && checkResult.trimType != VideoTrimCheckType.NOT_TRIMMED && checkResult.isShort)
				{
					if (this.activity.videoMode)
					{
						this.activity.finishWithVideo(Uri.parse(this.path), Double.valueOf(-1.0d));
						return;
					}
					else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					{
						File file = new File(this.path);
						if (!file.exists())
						{
							MessageHelper.showStringToastDefault(R.string.file_not_found);
							this.activity.hideLoadingView();
							return;
						}
						MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
						try
						{
							mediaMetadataRetriever.setDataSource(file.getPath());
						}
						catch (RuntimeException e)
						{
							mediaMetadataRetriever.release();
							CysavikApp.reportNonFatal(e);
							MessageHelper.showStringToastDefault(R.string.verification_failed_video);
							this.activity.hideLoadingView();
							return;
						}
						Double duration = null;
						try
						{
							// A NumberFormatException leaves duration null, which passes the 300.0
							// limit below and is returned as a null duration.
							duration = AppUtils.parseMillisToSeconds(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
						}
						catch (NumberFormatException e)
						{
							CysavikApp.reportNonFatal(e);
						}
						mediaMetadataRetriever.release();
						// The value from parseMillisToSeconds is compared with 300.0; larger
						// values are refused with a toast and the picker stays open.
						if (duration != null && duration.doubleValue() > 300.0d)
						{
							MessageHelper.showStringToastDefault(R.string.duration_exceeded_video);
						}
						else
						{
							this.activity.finishWithVideo(Uri.parse(this.path), duration);
						}
						this.activity.hideLoadingView();
						return;
					}
					else
					{
						Intent intent = new Intent(this.activity, ActivityVideoTrim.class);
						intent.putExtra("drfvbgtyhnj", uri.getPath());
						intent.putExtra("78bv6n87v6bn876", "Gallery");
						// Request code 2 is the one onActivityResult waits for.
						this.activity.startActivityForResult(intent, 2);
						return;
					}
				}
				else
				{
					MessageHelper.showStringToastDefault(R.string.verification_failed_video);
					this.activity.hideLoadingView();
				}
			}
			catch (Throwable th)
			{
				throw rethrow(th);
			}
		}

		// Rethrows any throwable without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
