/*
 * Shows the users who liked a post over a blurred copy of a bitmap passed in the arguments, with a
 * post image thumbnail that opens full size. onCreate reads the arguments, builds the background
 * and starts LikedUsersLoadTask, which fetches the likes from ApiService off the main thread. The
 * result goes into the users list that LikedUsersAdapter wraps, either through the attached
 * adapter or directly into the list before the adapter exists. While the big image is shown, the
 * fragment is ProfileActivity's back listener, and doBack hides the image and unregisters it.
 * Tapping a user opens their profile, or pops this fragment when it is the argument's user.
 */
package com.cysavik.ui.fragment.engagement;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.model.chat.BackListener;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ProfileActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.CysavikAsyncTask;
import com.cysavik.util.image.ImageOptions;

import java.util.ArrayList;
import java.util.List;

public class LikedUsersFragment extends Fragment implements BackListener {
    public static final String TAG = "c";

    /**
     * The cast requires the host to be a ProfileActivity; any other host fails in onCreate.
     */
    private ProfileActivity activity;
    private TextView titleView;
    private CustomImageView bigImage;

    private LikedUsersAdapter usersAdapter;
    private ArrayList<User> users;
    private long postId;
    /**
     * The user id from the arguments, compared with the tapped user in onUserClick.
     */
    private long currentUserId;
    private String imageUrl;
    private BitmapDrawable blurredBackground;
    private View progressLayout;
    private View rootView;
    private RecyclerView usersList;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ProfileActivity) getActivity();
        // Without arguments, postId stays 0, imageUrl stays null and no background is built, but
        // the load below still runs.
        if (getArguments() != null) {
            postId = getArguments().getLong("dfcnetryuigjko", -1);
            currentUserId = getArguments().getLong("jqoievnzmnka", -1);

            final Bitmap fragmentBackgroundBitmap = getArguments().getParcelable("xhwyfjslgjdsp");
            // The blurred drawable is built once here and reused by every onCreateView.
            blurredBackground = new BitmapDrawable(getResources(), AppUtils.blurBitmap(fragmentBackgroundBitmap, 20));

            imageUrl = getArguments().getString("jdgagqeretye", "");
        }
        users = new ArrayList<>();
        // The task starts in onCreate, so its result can arrive before or after onCreateView;
        // onPostExecute and the users.size() check below cover both orders.
        new LikedUsersLoadTask().executeOnAppExecutor(postId);

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_users_liked, container, false);

        // setBackground exists only from API 16 (JELLY_BEAN); older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            rootView.setBackgroundDrawable(blurredBackground);
        } else {
            rootView.setBackground(blurredBackground);
        }
        progressLayout = rootView.findViewById(R.id.progress_layout);
        // The spinner is shown until the load result arrives, or hidden just below when users
        // already holds the result.
        progressLayout.setVisibility(View.VISIBLE);

        bigImage = rootView.findViewById(R.id.big_image);
        bigImage.setOnClickListener(this::onBigImageClick);
        bigImage.setVisibility(View.GONE);

        final CustomImageView imageThumb = rootView.findViewById(R.id.photo_thumb);
        // Tapping the thumbnail opens the same imageUrl full size in bigImage.
        imageThumb.setOnClickListener(this::showBigImage);
        ImageLoader.getInstance().displayImage(imageUrl, imageThumb, ImageOptions.DisplayOptions.getInstance().avatarOptions);

        titleView = rootView.findViewById(R.id.title);
        usersList = rootView.findViewById(R.id.contacts);
        rootView.findViewById(R.id.back).setOnClickListener(this::onBackClick);
        titleView.setText(getResources().getString(R.string.like_title));

        usersList.setHasFixedSize(true);
        usersList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        if(users.size() > 0){
            progressLayout.setVisibility(View.GONE);
        }

        // The adapter wraps the same users list, so users stored before this point appear at once.
        usersAdapter = new LikedUsersAdapter(users);
        usersList.setAdapter(usersAdapter);

        usersAdapter.itemClickListener = this::onUserClick;

        return rootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    private void onBigImageClick(View view) {
        doBack();
    }

    /**
     * Registers this fragment as the activity's back listener, so back hides the big image through
     * doBack instead of leaving.
     */
    private void showBigImage(View view) {
        bigImage.setVisibility(View.VISIBLE);

        ImageLoader.getInstance().displayImage(imageUrl, bigImage, ImageOptions.DisplayOptions.getInstance().wideOptions);
        activity.setOnBackPressedListener(this);
    }

    /**
     * The tag is the User that onBindViewHolder set on the row container.
     */
    private void onUserClick(View v) {
        final User user = (User) v.getTag();
        if (user.getId().equals(currentUserId)) {
            activity.popBackStack(this);
        } else {
            activity.openProfile(user);
        }
    }

    /**
     * Closes the big image first. Otherwise the activity finishes when its back stack is empty, or
     * pops this fragment.
     */
    private void onBackClick(View view) {
        if (bigImage.getVisibility() == View.VISIBLE) {
            doBack();
        } else {
            if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                activity.finish();
            } else {
                activity.popBackStack(this);
            }
        }
    }

    @Override public void doBack() {
        bigImage.setVisibility(View.GONE);
        activity.setOnBackPressedListener(null);
    }

    private final class LikedUsersLoadTask extends CysavikAsyncTask<Long, Object, List<User>> {
        private final ApiService api = ApiService.getInstance();

        @Override protected final List<User> doInBackground(Long[] params) {
            return fetchLikedUsers();
        }

        /**
         * A null result means the fetch threw and shows a network error; an empty list only hides
         * the spinner. When the adapter is attached, users are added through it and it is
         * notified; otherwise they go into users for onCreateView to pick up.
         */
        @Override protected final void onPostExecute(List<User> user) {
            super.onPostExecute(user);
            if (activity != null && isAdded()) {
                progressLayout.setVisibility(View.GONE);
                if (user != null) {
                    if (usersAdapter != null && usersList != null && usersList.getAdapter() != null) {
                        usersAdapter.users.addAll(user);
                        usersAdapter.notifyDataSetChanged();
                    } else {
                        users.addAll(user);
                    }
                } else {
                    MessageHelper.showNetworkError();
                }
            }
        }

        /**
         * Any exception is reported as non-fatal and turned into null, which onPostExecute treats
         * as a network error.
         */
        private List<User> fetchLikedUsers() {
            try {
                return api.getPostLikes(postId);
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                return null;
            }
        }
    }

    /**
     * Wraps the fragment's users list by reference and forwards row clicks to itemClickListener
     * when it is set.
     */
    private final class LikedUsersAdapter extends BaseRecyclerAdapter implements View.OnClickListener {
        final ArrayList<User> users;
        OnItemClickListener<View> itemClickListener;

        private LikedUsersAdapter(ArrayList<User> users) {
            this.users = users;
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LikedUserViewHolder holder = new LikedUserViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_liked_user_item, parent, false)
            );
            holder.clickListener = this;
            holder.itemView.setOnClickListener(holder.clickListener);
            return holder;
        }

        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final LikedUserViewHolder likedUserViewHolder = (LikedUserViewHolder) holder;
            final User user = users.get(position);

            // The regular typeface is applied on every bind, since holders are reused.
            AppFonts.InstanceHolder.getInstance().applyRegularTypeface(likedUserViewHolder.nameView);

            likedUserViewHolder.nameView.setText(User.getName(user));
            likedUserViewHolder.avatar.displayUser(user, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
            likedUserViewHolder.container.setTag(user);
        }

        @Override public final int getItemCount() {
            return users.size();
        }

        @Override public final void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v);
            }
        }
    }

    /**
     * Holds one liked-user row; the adapter sets the click listener on its itemView.
     */
    final class LikedUserViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final AvatarView avatar;
        final View container;
        View.OnClickListener clickListener;

        public LikedUserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.view_liked_user_item_avatar);
            nameView = itemView.findViewById(R.id.name);
            container = itemView.findViewById(R.id.container);
        }
    }
}
