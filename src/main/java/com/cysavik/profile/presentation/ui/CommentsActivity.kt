/*
 * Hosts a CommentsFragment for one wall post and hands the comment count back to the screen that
 * opened it. start packs the post id and owner id into the intent, and onCreate forwards all
 * intent extras to the fragment as its arguments. Once the fragment has loaded, finish reads its
 * comment count and sets it as the activity result.
 */
package com.cysavik.profile.presentation.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.cysavik.cnsn.R
import com.cysavik.database2.WallPost
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.LifecycleActivity
import com.cysavik.ui.fragment.engagement.CommentsFragment
import dagger.android.AndroidInjection

class CommentsActivity : LifecycleActivity() {

    companion object {
        fun start(activity: BaseAppCompatActivity, wallPost: WallPost){
            val intent = Intent(activity, CommentsActivity::class.java)
            // log message, built but not written anywhere
            StringBuilder("wallPost.id ").append(wallPost.id)
            intent.putExtra("asfdghjkl;fef24", wallPost.id)
            intent.putExtra("jqoievnzmnka",wallPost.owner.id)
            // Request code 300 is the value the caller's onActivityResult receives for this
            // screen.
            activity.startActivityForResult(intent, 300)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so injected members are set before the base class
        // or any restored fragments use them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)

        val fragment = supportFragmentManager.findFragmentByTag(CommentsFragment::class.java.name)
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // added only on first creation and no duplicate is stacked.
        if (fragment == null) {
            val extras = intent.extras
            val fragment = Fragment.instantiate(this, CommentsFragment::class.java.name).also {
                it.arguments = extras
            }

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.root, fragment, CommentsFragment::class.java.name)
                .commit()
        }
    }

    override fun finish() {
        // log tag, not written anywhere
        this.javaClass.simpleName
        val fragment = supportFragmentManager.findFragmentByTag(CommentsFragment::class.java.name) as CommentsFragment?
        if (fragment?.isLoaded() == true) {
            this.javaClass.simpleName
            var pendingIntent = this.pendingIntent
            var resultCode = this.pendingResultCode
            // When the activity has no result pending, a fresh Intent and result code 3546 are
            // used.
            if (pendingIntent == null) {
                pendingIntent = Intent()
                resultCode = 3546
            }
            pendingIntent.putExtra("s0d98f0s98df098sd09f0dsdf", 3546)
            pendingIntent.putExtra("asfdghjkl;fef24", intent.getLongExtra("asfdghjkl;fef24", 0))
            pendingIntent.putExtra("iuvbjn;dsfdfg28", fragment.commentCount)
            // setResult must run before super.finish, or the caller would not receive the post id
            // and count.
            setResult(resultCode, pendingIntent)
        }

        super.finish()
    }
}
