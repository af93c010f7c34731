/*
 * Hosts the user profile, comments and likes screens as fragments in one activity, choosing the
 * first screen from an int action extra. A profile opens at once when the extras carry a User
 * parcel; otherwise UserDownloadTask fetches the user and onUserLoaded adds the fragment. After
 * the first screen is chosen, a second download refreshes any profile fragment found by its
 * class-name tag. Back presses walk the fragment back stack, and activity results carrying the
 * expected marker are forwarded to the profile fragment.
 */
package com.cysavik.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.injection.view.support.SupportInjectorHolder;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.user.UserDownloadTask;
import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.exception.FatalException;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.profile.presentation.ui.UserProfileFragment;
import com.cysavik.ui.fragment.engagement.CommentsFragment;
import com.cysavik.ui.fragment.engagement.LikedUsersFragment;
import com.cysavik.util.GoogleAnalyticsTracker;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class ProfileActivity extends LifecycleActivity implements SupportInjectorHolder {
    public static final String TAG = "ProfileActivity";
    private View progressView;
    /** The download tasks hold their listeners weakly, so the activity keeps them alive. */
    private UserDownloadTask.UserDownloadListener refreshListener;
    private UserDownloadTask.UserDownloadListener userListener;

    @Inject
    DispatchingAndroidInjector<View> androidInjector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so androidInjector is set before any restored
        // fragment or view can ask getAndroidInjector for it.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.activity_profile, null));
        progressView = findViewById(R.id.progress);
        // When fragments come back from saved state, the fragment manager recreates them, so
        // nothing is added or downloaded again.
        if (!mFragmentRestoreFromSavedInstanceState) {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // A missing action defaults to 0, the profile. Action 1 opens comments, 2
                    // opens likes, and any other value adds no fragment.
                    int action = extras.getInt("required_action", 0);
                    switch (action) {
                        case 0:
                            loadUser(extras);
                            break;
                        case 1:
                            CommentsFragment fragment = (CommentsFragment) CommentsFragment.instantiate(this, CommentsFragment.class.getName());
                            fragment.setArguments(extras);
                            // The time suffix gives each comments fragment a unique tag and back
                            // stack name, so repeated openings never share an entry.
                            getSupportFragmentManager().beginTransaction()
                                    .addToBackStack(CommentsFragment.class.getName() + System.currentTimeMillis())
                                    .replace(R.id.root_layout, fragment, CommentsFragment.class.getName() + System.currentTimeMillis())
                                    .commit();
                            break;
                        case 2:
                            LikedUsersFragment likedUsersFragment = (LikedUsersFragment) LikedUsersFragment.instantiate(this, LikedUsersFragment.class.getName());
                            likedUsersFragment.setArguments(extras);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            // The tag and back stack name end with the user id extra, or 0 when it
                            // is absent.
                            transaction.replace(R.id.root_layout, likedUsersFragment, LikedUsersFragment.class.getName() + extras.getLong("jqoievnzmnka", 0L));
                            transaction.addToBackStack(LikedUsersFragment.class.getName() + extras.getLong("jqoievnzmnka", 0L)).commit();
                            GoogleAnalyticsTracker.sendEvent("Profile", "View likes");
                            // show likes fragment here
                            break;
                        default:
                            break;
                    }

                    // This refresh runs for every action. For comments or likes no profile
                    // fragment exists, so showProfile drops the result.
                    UserDownloadTask userTask = new UserDownloadTask();
                    refreshListener = this::showProfile;
                    userTask.listener = new WeakReference<>(refreshListener);
                    userTask.executeOnAppExecutor(getIntent().getLongExtra("jqoievnzmnka", 0L));
                }

            }
        }

    }

    /**
     * The downloaded user is dropped when the activity is finishing, the user is null, or no
     * profile fragment is attached.
     */
    private void showProfile(User user) {
        if (!isFinishing()) {
            if (user != null) {
                Fragment  fragment = getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName());
                if (fragment != null) {
                    ((UserProfileFragment)fragment).updateUser(user);
                }
            }
        }
    }

    private void loadUser(Bundle intentData) {
        User user = intentData.getParcelable("afagadgadgczb");
        if (user == null) {
            UserDownloadTask userTask = new UserDownloadTask();
            // The lambda is kept in a field because the task only holds it through a
            // WeakReference.
            userListener = loadedUser -> onUserLoaded(intentData, loadedUser);
            userTask.listener = new WeakReference<>(userListener);
            userTask.executeOnAppExecutor(intentData.getLong("jqoievnzmnka"));
        } else {
            showProfileFragment(intentData);
        }
    }

    private void onUserLoaded(Bundle intentData, User user) {
        if (!isFinishing()) {
            if (user != null) {
                // The downloaded user is put into the same bundle, so the fragment's arguments
                // carry it just as if it had come with the intent.
                intentData.putParcelable("afagadgadgczb", user);
                showProfileFragment(intentData);
            } else {
                // A failed download is reported, and the activity closes instead of showing an
                // empty profile.
                CysavikApp.reportNonFatal(new FatalException("Open profile user null "+intentData.getLong("jqoievnzmnka")));
                finish();
            }
        }
    }

    private void showProfileFragment(Bundle intentData) {
        // This returns early once state has been saved, because committing a support fragment
        // transaction after onSaveInstanceState throws IllegalStateException.
        if (isSavedInstanceState()) return;
        Fragment fragment = UserProfileFragment.instantiate(this, UserProfileFragment.class.getName());
        fragment.setArguments(intentData);
        // The fixed class-name tag is what showProfile and onActivityResult use to find this
        // fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_layout, fragment, UserProfileFragment.class.getName())
                .addToBackStack(UserProfileFragment.class.getName())
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back handling tries the base handler first, then a registered listener. It then finishes
        // when at most one entry remains; for example, with just the profile on the stack (count
        // 1) it closes rather than popping to an empty container.
        if (handleBackPressed()) {
            return;
        }
        if (mOnBackPressedListener != null) {
            mOnBackPressedListener.doBack();
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            new StringBuilder("onBackPressed ").append(getSupportFragmentManager().getBackStackEntryCount())
                    .append(" finish");
            finish();
        } else {
            popBackStack();
        }
    }

    public final void openProfile(User user) {
        if (user != null) {
            Bundle extras = new Bundle();
            // This stores whether the given user differs from the signed-in user held by
            // CurrentUser.
            extras.putBoolean("bddsazfhrujfda", user.getId().longValue() != CurrentUser.getCurrentUserId());
            extras.putParcelable("afagadgadgczb", user);
            extras.putLong("jqoievnzmnka", user.getId());
            // Because the bundle already holds the user, loadUser goes straight to
            // showProfileFragment and replaces the current screen.
            loadUser(extras);
        }
    }

    @Override
    public final AndroidInjector<View> getAndroidInjector() {
        return androidInjector;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Only results carrying 3546 under this key hold a post id and its comments count. All
            // other results are ignored.
            if (data.getIntExtra("s0d98f0s98df098sd09f0dsdf", 0) == 3546) {
                // Both values default to 0 when missing. They are passed through unchanged to
                // updatePostCommentsCount.
                long userId = data.getLongExtra("asfdghjkl;fef24", 0);
                int lastClick = data.getIntExtra("iuvbjn;dsfdfg28", 0);

                UserProfileFragment fragment = (UserProfileFragment) getSupportFragmentManager().findFragmentByTag(UserProfileFragment.class.getName());
                // The result is dropped when no profile fragment is attached under its class-name
                // tag.
                if (fragment != null) {
                    fragment.updatePostCommentsCount(userId, lastClick);
                }
            }
        }
    }
}
