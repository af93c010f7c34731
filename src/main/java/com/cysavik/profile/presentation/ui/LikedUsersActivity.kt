/*
 * Lists the users who liked one wall post and opens a profile when one of them is tapped. onCreate
 * reads the post id from the intent, shows a progress view, attaches a UserAdapter to the
 * RecyclerView and subscribes the injected LoadPostLikesAction with that id. The success callback
 * hides the progress view and fills the adapter, while the error callback hides it and shows a
 * network error. The subscription is disposed in onDestroy. The adapter is the click listener of
 * every row and forwards clicks to a listener that starts ProfileActivity.
 */
package com.cysavik.profile.presentation.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cysavik.cnsn.R
import com.cysavik.cache.CacheDatabase2
import com.cysavik.database2.User
import com.cysavik.database2.UserDao
import com.cysavik.listeners.OnItemClickListener
import com.cysavik.profile.usecase.LoadPostLikesAction
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.LifecycleActivity
import com.cysavik.ui.activity.ProfileActivity
import com.cysavik.ui.fragment.engagement.LikedUsersFragment
import com.cysavik.ui.view.avatar.AvatarView
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppFonts
import com.cysavik.util.BaseRecyclerAdapter
import com.cysavik.util.image.ImageOptions
import dagger.android.AndroidInjection
import io.reactivex.functions.Consumer
import javax.inject.Inject

class LikedUsersActivity : LifecycleActivity() {
    @Inject lateinit var likedUsersUseCase: LoadPostLikesAction
    private val fragmentName = LikedUsersFragment::class.java.simpleName
    private lateinit var title: TextView
    private var postId = 0L
    private var ownerId = 0L
    private lateinit var userListView: RecyclerView
    private lateinit var userAdapter: UserAdapter
    private var users: List<User> = emptyList()
    private lateinit var progressView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        GoogleAnalyticsTracker.sendEvent("Friend profile", "View likes")
        setContentView(R.layout.activity_users_liked)
        // A missing extra leaves the id at 0, which is then passed to the use case unchanged.
        postId = if (intent.hasExtra("asfdghjkl;fef24")) intent.extras.getLong("asfdghjkl;fef24") else 0
        ownerId = if (intent.hasExtra("jqoievnzmnka")) intent.extras.getLong("jqoievnzmnka") else 0
        progressView = findViewById<View>(R.id.progress_layout)
        // The progress view stays visible until the first success or error callback hides it.
        progressView.visibility = View.VISIBLE

        title = findViewById<TextView>(R.id.title)
        title.text = resources.getString(R.string.like_title)


        userListView = findViewById<RecyclerView>(R.id.contacts)
        findViewById<View>(R.id.back).setOnClickListener{ finish() }
        userListView.setHasFixedSize(true)

        userListView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        if (users.isNotEmpty()) {
            progressView.visibility = View.GONE
        }

        userAdapter = UserAdapter(users).also {
            it.onItemClickListener = object : OnItemClickListener<View> {
                override fun onItemClick(item: View) {
                    val bundle = Bundle()
                    // The clicked view's tag is expected to hold a User, and the cast throws on
                    // anything else.
                    val user = item.tag as User
                    // Looks the user up by id in the local cache database; if it is not stored
                    // there the whole User goes into the bundle, otherwise only its id does.
                    if (CacheDatabase2.getCallbacks().userDao.queryBuilder().where(UserDao.Properties.Id.eq(user.id)).unique() == null) {
                        bundle.putBoolean("bddsazfhrujfda", true)
                        bundle.putSerializable("afagadgadgczb", user)
                    } else {
                        bundle.putBoolean("bddsazfhrujfda", true)
                        bundle.putLong("jqoievnzmnka", user.id!!)
                    }
                    val intent = Intent(this@LikedUsersActivity, ProfileActivity::class.java)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, 300)
                }
            }
        }
        userListView.adapter = userAdapter
        // The result arrives untyped and is cast to a list of users; a null result changes nothing
        // and leaves the progress view showing.
        val onNext = Consumer<Any> { result ->
            (result as List<User>?)?.let {
                progressView.visibility = View.GONE
                userAdapter.users = it
                // The whole new list is announced as inserted starting at position 0, which
                // matches the empty list the adapter was created with.
                userAdapter.notifyItemRangeInserted(0, userAdapter.users.size)
            }
        }
        val onError = Consumer<Throwable> { result ->
            result.printStackTrace()
            progressView.visibility = View.GONE
            MessageHelper.showNetworkError()
        }
        likedUsersUseCase.subscribeWithError(postId, onNext, onError)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the use case stops pending callbacks from touching the views of a destroyed
        // activity.
        likedUsersUseCase.dispose()
    }


    inner class UserAdapter(var users: List<User>) : BaseRecyclerAdapter<RecyclerView.ViewHolder>(), View.OnClickListener {
        var onItemClickListener: OnItemClickListener<View>? = null

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val userHolder = holder as UserHolder
            val user = users[position]
            AppFonts.getInstance().applyRegularTypeface(userHolder.nameView)
            userHolder.nameView.text = User.getName(user)
            userHolder.avatarView.displayUser(user, ImageOptions.getInstance().avatarOptions, false, false)
            // Binding stores the User in the container view's tag along with setting the name and
            // avatar.
            userHolder.container.tag = user
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_liked_user_item, parent, false)
            return UserHolder(view).also {
                it.clickListener = this
                it.itemView.setOnClickListener(it.clickListener)
            }
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun onClick(v: View) {
            // Clicks are dropped while no onItemClickListener is set.
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(v)
            }
        }

    }

    /**
     * Looks up the avatar, name and container views once per row, so binding does not search the
     * layout again.
     */
    inner class UserHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var clickListener: View.OnClickListener? = null
        val avatarView = itemView.findViewById<AvatarView>(R.id.view_liked_user_item_avatar)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val container: View = itemView.findViewById(R.id.container)
    }
}
