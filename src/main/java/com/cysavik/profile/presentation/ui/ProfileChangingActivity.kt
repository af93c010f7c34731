/*
 * Profile editing screen: the user edits name, status, birthday, gender and avatar, and manages a
 * grid of wall posts (images, videos, AR objects). The activity is the view for
 * ProfileChangingPresenter. Field edits and popups call presenter methods or subscribe its use
 * cases with consumer objects built on the presenter, and the UserProfileView methods (showPosts,
 * showPost, removePost, updateUser, the error callbacks) are where results reach the screen.
 * Birthday and gender are read back from TinyDbWrap, not from the user object. Every view is
 * looked up in onCreate before the presenter is attached, and the view is detached and the use
 * cases disposed in onDestroy.
 */
package com.cysavik.profile.presentation.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.cysavik.api.ApiResultType
import com.cysavik.api.exception.ApiException
import com.cysavik.cnsn.R
import com.cysavik.database2.ChatARObject
import com.cysavik.database2.User
import com.cysavik.database2.WallPost
import com.cysavik.model.chat.CurrentUser
import com.cysavik.pref.TinyDbWrap
import com.cysavik.profile.presentation.AddContentDelegate
import com.cysavik.profile.presentation.ArUploadErrorConsumer
import com.cysavik.profile.presentation.ArUploadedConsumer
import com.cysavik.profile.presentation.HideProgressConsumer
import com.cysavik.profile.presentation.ImageUploadErrorConsumer
import com.cysavik.profile.presentation.ImageUploadedConsumer
import com.cysavik.profile.presentation.NoOpConsumer
import com.cysavik.profile.presentation.PostAvatarConsumer
import com.cysavik.profile.presentation.PostAvatarErrorConsumer
import com.cysavik.profile.presentation.ProfileChangingPresenter
import com.cysavik.profile.presentation.VideoUploadErrorConsumer
import com.cysavik.profile.presentation.VideoUploadedConsumer
import com.cysavik.profile.presentation.WallPostsErrorConsumer
import com.cysavik.profile.presentation.WallPostsLoadedConsumer
import com.cysavik.profile.presentation.adapters.ProfilePreviewAdapter
import com.cysavik.profile.presentation.ui.views.HeaderView
import com.cysavik.profile.presentation.ui.views.UserProfileView
import com.cysavik.profile.usecase.LoadWallAction
import com.cysavik.profile.usecase.ShareUseCase
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.ActivityHost
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.LifecycleActivity
import com.cysavik.ui.activity.signin.PrepareUserActivity
import com.cysavik.ui.view.AnimatedPopupWindow
import com.cysavik.ui.view.DrawTextImageView
import com.cysavik.ui.view.avatar.AvatarView
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import com.cysavik.util.CaptureMechanism
import com.cysavik.util.image.ImageOptions
import dagger.android.AndroidInjection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/**
 * CaptureMechanism.ResultView gives the capture helper onPhotoReady, which uploads the new avatar
 * through the presenter.
 */
class ProfileChangingActivity : LifecycleActivity(), UserProfileView, CaptureMechanism.ResultView {
    /**
     * Set by AndroidInjection.inject at the start of onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: ProfileChangingPresenter


    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so presenter is already set when the base classes
        // run their own creation.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_profile)
        GoogleAnalyticsTracker.sendScreenView("User profile detailed")
        val headerView = findViewById<HeaderView>(R.id.headerView)
        headerView.setSettingsBtnVisible(false)
        headerView.setBackBtnVisible(true)
        headerView.setActionBtnsVisible(false)
        headerView.setOnBackClickListener(View.OnClickListener { finish() })
        avatarView = findViewById<DrawTextImageView>(R.id.avatar_change_profile)
        val avatarSize = resources.getDimension(R.dimen.server_avatar_size).toInt()
        avatarView.setSize(avatarSize, avatarSize, resources.getColor(R.color.transparent))
        // Requires a current User; a null or any other type makes this cast throw.
        currentUser = CurrentUser.getCurrentUser() as User
        val userId = currentUser.id
        val name = currentUser.getNameForAutoAvatar()
        val thumbnail = currentUser.getPreparedAvatarThumbnail()
        // isLoadAnyway is true so a stored thumbnail is fetched, or a placeholder shown when there
        // are neither a thumbnail nor initials; the first draw is not animated.
        loadAvatar(userId, name, thumbnail, true, false)
        val chatImageOptions = ImageOptions.getInstance().chatImageOptions

        // Request code 89 is the one matched in onRequestPermissionsResult, where the camera is
        // launched once every requested permission is granted.
        captureMechanism = CaptureMechanism(this,
                this, chatImageOptions, avatarView, currentUser.getPreparedAvatarThumbnail(),
                89)
        captureMechanism.analyticsEnabled = true

        findViewById<View>(R.id.add_content)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        GoogleAnalyticsTracker.sendEvent(
                                "User profile detailed",
                                "Add button pressed")
                        // When this returns false, the content popup can still open later, from
                        // the 115 branch of onRequestPermissionsResult once all results come back
                        // granted.
                        if ((activity as BaseAppCompatActivity).checkAndRequestPermissions(
                                        arrayOf<String>("android.permission.WRITE_EXTERNAL_STORAGE"),
                                        115)) {
                            // Only an exact count of 10 shows the limit popup instead of the
                            // picker.
                            if (profilePreviewsAdapter.itemCount == 10) {
                                mediaPicker.showMaxLimitPopup(activity as AppCompatActivity)
                                return
                            }
                            mediaPicker.showContentPopup(this@ProfileChangingActivity)
                        }
                    }
                })

        val itemsRecyclerView = findViewById<RecyclerView>(R.id.items)
        itemsRecyclerView.layoutManager = GridLayoutManager(this, 5)
        val emptyList = emptyList<WallPost>()
        val onItemClickListener = ItemClickListener<WallPost>(this)
        // The adapter starts with no posts; the wall load subscribed at the end of onCreate is
        // what later fills it through showPosts.
        profilePreviewsAdapter = ProfilePreviewAdapter(emptyList, onItemClickListener)
        profilePreviewsAdapter.setHasStableIds(true)
        itemsRecyclerView.adapter = profilePreviewsAdapter

        nameExclamationTextView = findViewById<TextView>(R.id.profile_name_exclamation_mark)
        nameEditText = findViewById<EditText>(R.id.profile_name)
        // The name is set before its watcher is attached, so this first setText neither toggles
        // the mark nor redraws the avatar; later updateNameUi calls do trigger the watcher.
        updateNameUi()
        updateExclamationVisibility(currentUser.name, nameExclamationTextView)
        nameEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // The name is sent only on focus loss (and again in onStop), along with the
                // invalid-name list from resources.
                if (!hasFocus) {
                    presenter.changeName(nameEditText.text,
                            resources.getStringArray(R.array.invalid_name_array))
                }
            }
        }
        nameTextWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateExclamationVisibility(s, nameExclamationTextView)
                // isLoadAnyway is false, so with a stored thumbnail nothing changes; without one
                // the initials are redrawn, animated, from the typed text.
                loadAvatar(currentUser.id, s.toString(),
                        currentUser.getPreparedAvatarThumbnail(), false, true)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        }
        nameEditText.addTextChangedListener(nameTextWatcher)
        statusExclamationTextView = findViewById<TextView>(R.id.change_profile_status_exclamation_mark)
        statusEditText = findViewById<EditText>(R.id.change_profile_status)
        // Like the name, the status is set before its watcher is attached.
        statusEditText.setText(currentUser.about)
        statusEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning false keeps the default handling.
                if (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    // Clearing focus fires the focus listener below, which sends the status to the
                    // presenter.
                    statusEditText.clearFocus()
                    hideKeyboard()
                }
                return false
            }
        })
        updateExclamationVisibility(currentUser.about, statusExclamationTextView)
        statusEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    val status = statusEditText.text
                    // The status is sent on every focus loss, whether or not it changed.
                    presenter.changeStatus(status)
                }
            }
        }
        statusTextWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateExclamationVisibility(s, statusExclamationTextView)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        }
        statusEditText.addTextChangedListener(statusTextWatcher)

        birthdayTitle = findViewById<TextView>(R.id.profile_birthday_title)
        birthdayValue = findViewById<TextView>(R.id.profile_birthday_value)
        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            birthdayCalendar.set(Calendar.YEAR, year)
            birthdayCalendar.set(Calendar.MONTH, monthOfYear)
            birthdayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // saveBirthday sends the new time only if it differs from the stored one.
            saveBirthday(this@ProfileChangingActivity, birthdayCalendar.timeInMillis)
        }
        findViewById<View>(R.id.profile_birthday_container)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The picker opens on birthdayCalendar: the stored birthday, or 1 January
                        // 2005 when none is stored.
                        DatePickerDialog(this@ProfileChangingActivity, dateSetListener,
                                birthdayCalendar.get(Calendar.YEAR),
                                birthdayCalendar.get(Calendar.MONTH),
                                birthdayCalendar.get(Calendar.DAY_OF_MONTH))
                                .show()
                    }
                })
        updateBirthday()

        genderTitle = findViewById<TextView>(R.id.profile_gender_title)
        genderValue = findViewById<TextView>(R.id.profile_gender_value)
        updateGender()
        findViewById<View>(R.id.profile_gender_container)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // A new popup is built only when none is showing, so repeated taps don't
                        // stack popups; every listener on it closes it through avatarPopup.
                        if (avatarPopup == null || !avatarPopup!!.isShowing()) {
                            val popupView = LayoutInflater.from(this@ProfileChangingActivity)
                                    .inflate(R.layout.popup_create_content, null)
                            avatarPopup = AnimatedPopupWindow<ActivityHost>(popupView, this@ProfileChangingActivity)
                            popupView.setOnClickListener(DismissPopupListener(this@ProfileChangingActivity))
                            avatarPopup?.isOutsideTouchable = true
                            avatarPopup?.onPreShow()
                            avatarPopup?.setShowAnimation()

                            popupView.findViewById<View>(R.id.create_content_title).visibility = View.VISIBLE
                            // The content-creation layout is reused: its two option buttons are
                            // relabelled as the two gender choices, wired to the male ("m") and
                            // female ("f") listeners.
                            var openAr: TextView = popupView.findViewById<View>(R.id.open_ar_editor) as TextView
                            openAr.setText(R.string.new_personal_profile_gender_popup_button1)
                            openAr.setOnClickListener(MaleClickListener(this@ProfileChangingActivity))
                            val openGallery = popupView.findViewById<View>(R.id.open_gallery) as TextView
                            openGallery.setText(R.string.new_personal_profile_gender_popup_button2)
                            openGallery.setOnClickListener(FemaleClickListener(this@ProfileChangingActivity))
                            avatarPopup?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            avatarPopup?.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED

                            popupView.findViewById<View>(R.id.cancel)
                                    .setOnClickListener(CancelPopupListener(this@ProfileChangingActivity))
                            if (avatarPopup != null) {
                                avatarPopup!!.showAtLocation((this@ProfileChangingActivity as Activity).window
                                        .decorView, Gravity.BOTTOM, 0, 0)
                            }
                        }
                    }
                })

        progress = findViewById(R.id.progress)

        // Attached only after every lateinit view is assigned, so presenter calls into the view
        // methods find them initialized.
        presenter.attachView(this)
        val wallPostsUseCase = presenter.getWallPostsUseCase
        // Loads the current user's wall, with success and error routed to consumers built on the
        // presenter.
        wallPostsUseCase.subscribeWithError(LoadWallAction.WallParams(CurrentUser.getCurrentUserId()),
                WallPostsLoadedConsumer(presenter), WallPostsErrorConsumer(presenter))
    }

    override fun onDestroy() {
        super.onDestroy()
        captureMechanism.savePhotoUri()
        nameEditText.removeTextChangedListener(nameTextWatcher)
        statusEditText.removeTextChangedListener(statusTextWatcher)
        // The view is detached before the presenter's use cases are disposed.
        presenter.detachView()
        presenter.getWallPostsUseCase.dispose()
        presenter.profileUploadContentUseCase.dispose()
        presenter.changeSelfNameUseCase.dispose()
        presenter.changeSelfStatusUseCase.dispose()
        presenter.changeSelfBirthdayUseCase.dispose()
        presenter.changeSelfAvatarUseCase.dispose()
    }

    /**
     * Rebuilds the birthday row from TinyDbWrap. With no stored value the row shows only its hint
     * and the picker date resets to 1 January 2005 (month index 0). Otherwise the title is the
     * resource string with its bracketed part removed, and the value is the date as dd/MM/yyyy,
     * e.g. 1 March 2001 gives 01/03/2001.
     */
    override fun updateBirthday() {
        val birthday = TinyDbWrap.getInstance().getBirthday()
        if (birthday == null) {
            birthdayTitle.text = ""
            birthdayTitle.setHint(R.string.new_personal_profile_editing_content_birthday)
            birthdayValue.text = ""
            birthdayCalendar.set(2005, 0, 1)
        } else {
            val title = getString(R.string.new_personal_profile_editing_content_birthday_data)
            birthdayTitle.text = extractBracketed(title)
            birthdayTitle.hint = ""
            birthdayCalendar.setTimeInMillis(birthday)
            val displayFormat = "dd/MM/yyyy"
            // Locale.US keeps the digits and separators fixed whatever the device locale.
            val formatter = SimpleDateFormat(displayFormat, Locale.US)
            birthdayValue.text = formatter.format(birthdayCalendar.time)
        }
    }

    /**
     * An empty or null stored gender leaves only the hint. "m" and "f" show the same two strings
     * as the popup buttons; any other non-empty value sets the title but leaves the value text as
     * it was.
     */
    override fun updateGender() {
        val gender = TinyDbWrap.getInstance().getGender()
        if (TextUtils.isEmpty(gender)) {
            genderTitle.text = ""
            genderTitle.setHint(R.string.new_personal_profile_editing_content_gender)
            genderValue.text = ""
        } else {
            val title = getString(R.string.new_personal_profile_editing_content_gender_male)
            genderTitle.text = extractBracketed(title)
            genderTitle.hint = ""
            when (gender) {
                "m" -> genderValue.text = getString(R.string.new_personal_profile_gender_popup_button1)
                "f" -> genderValue.text = getString(R.string.new_personal_profile_gender_popup_button2)
            }
        }
    }

    public override fun onStart() {
        super.onStart()
    }

    public override fun onStop() {
        super.onStop()
        AppUtils.hideKeyboardForActivity(this)
        // Each stop sends the current name and status, so an edit still holding focus when the
        // screen goes away is sent too.
        var input = nameEditText.text
        presenter.changeName(input, resources.getStringArray(R.array.invalid_name_array))
        input = statusEditText.text
        presenter.changeStatus(input)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CaptureMechanism sees every result first. OK and CANCEL need nothing more here; only
        // NOT_SUPPORTED is passed on to the media picker, which reports the chosen content through
        // the listener below.
        val activityResult = captureMechanism.onActivityResult(requestCode, resultCode, data)
        when (activityResult) {
            CaptureMechanism.ActivityResult.OK -> {
            }
            CaptureMechanism.ActivityResult.CANCEL -> {
            }
            CaptureMechanism.ActivityResult.NOT_SUPPORTED -> mediaPicker.onActivityResult(object : AddContentDelegate.ContentSelectionListener {
                override fun onImageSelected(uri: Uri) {
                    // Each upload shows progress first, then subscribes the shared upload use case
                    // with consumers that match the content type.
                    presenter.mvpViewNotNull.setLoading(true)
                    presenter.profileUploadContentUseCase.subscribeWithError(
                            ShareUseCase.ShareParams(WallPost.TYPES.IMAGE, uri),
                            ImageUploadedConsumer(presenter), ImageUploadErrorConsumer(presenter))
                    GoogleAnalyticsTracker.sendEvent(
                            "User profile detailed",
                            "Gallery upload",
                            "Photo")
                }

                override fun onVideoSelected(uri: Uri) {
                    presenter.mvpViewNotNull.setLoading(true)
                    presenter.profileUploadContentUseCase.subscribeWithError(
                            ShareUseCase.ShareParams(WallPost.TYPES.VIDEO, uri),
                            VideoUploadedConsumer(presenter), VideoUploadErrorConsumer(presenter))
                    GoogleAnalyticsTracker.sendEvent(
                            "User profile detailed",
                            "Gallery upload",
                            "Video")
                }

                override fun onArObjectSelected(arObject: ChatARObject) {
                    presenter.mvpViewNotNull.setLoading(true)
                    presenter.profileUploadContentUseCase.subscribeWithError(
                            ShareUseCase.ShareParams(WallPost.TYPES.AR, arObject),
                            ArUploadedConsumer(presenter), ArUploadErrorConsumer(presenter))
                }

                override fun onWallPostSelected(wallPost: WallPost) {
                    // A post picked from the existing wall is only added to the grid: no upload
                    // and no toast.
                    showPost(wallPost, false)
                }
            }, requestCode, resultCode, data, this)
        }
    }

    override fun setLoading(value: Boolean) {
        progress.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun setUserProfile(intent: Intent) {
    }

    override fun showPosts(previews: List<WallPost>) {
        // Copied into a mutable list so showPost and removePost can edit the adapter's list in
        // place.
        profilePreviewsAdapter.posts = previews.toMutableList()
        profilePreviewsAdapter.notifyDataSetChanged()
    }

    override fun showPost(preview: WallPost, shouldNotifyUser: Boolean) {
        // The new post goes to the front of the grid.
        profilePreviewsAdapter.posts.add(0, preview)
        profilePreviewsAdapter.notifyDataSetChanged()

        if (shouldNotifyUser) {
            val type = preview.getType()
            // AR and IMAGE type strings get their own toast; any other type, null included, gets
            // the video toast.
            if (type == WallPost.TYPES.AR.toString()) {
                MessageHelper.showStringToastDefault(R.string.taximanager_editors_arsave)
            } else if (type == WallPost.TYPES.IMAGE.toString()) {
                MessageHelper.showStringToastDefault(R.string.taximanager_editors_picsave)
            } else {
                MessageHelper.showStringToastDefault(R.string.taximanager_editors_videosave)
            }
        }
    }

    override fun removePost(preview: WallPost) {
        // indexOf uses WallPost equality; the post must be in the list, since a missing one gives
        // -1 and removeAt then throws IndexOutOfBoundsException.
        val index = profilePreviewsAdapter.posts.indexOf(preview)
        profilePreviewsAdapter.posts.removeAt(index)
        profilePreviewsAdapter.notifyItemRemoved(index)
    }

    override fun showError(error: Throwable) {
        // Every error gets the same network-failure toast; the throwable is not inspected.
        MessageHelper.showStringToastDefault(R.string.error_network_fail)
    }

    override fun onPhotoReady() {
        // The fixed "avatar" string is the use case's parameter; success and failure go to the
        // avatar consumers.
        presenter.changeSelfAvatarUseCase.subscribeWithError("avatar",
                PostAvatarConsumer(presenter), PostAvatarErrorConsumer(presenter))
    }

    override fun updateUser(user: User) {
        // Result code 71 is what the screen that launched this one receives after a user update.
        setResult(resultCode)
        ImageLoader.getInstance().displayImage(user.avatar_thumbnail, avatarView,
                ImageOptions.getInstance().chatImageOptions)
    }

    override fun showUpdateUserError(error: Throwable) {
        // Three ApiResultType values get their own toasts and return early. A non-API error, a
        // null result type or any other type ends with the generic message.
        if (error !is ApiException) {
            MessageHelper.showSomethingWrong()
        } else {
            val apiResultType = error.apiResultType
            if (apiResultType != null) {
                when (apiResultType) {
                    ApiResultType.NETWORK_ERROR -> {
                        MessageHelper.showNetworkError()
                        return
                    }
                    ApiResultType.TOO_SHORT_FULL_NAME -> {
                        MessageHelper.showStringToastDefault(R.string.user_prepare_nickname_hint)
                        return
                    }
                    ApiResultType.BAD_REQUEST_FULL_NAME -> {
                        MessageHelper.showStringToastDefault(R.string.invalid_name)
                        return
                    }
                    else -> {
                    }
                }
            }
            MessageHelper.showSomethingWrong()
        }
    }

    override fun prepareCropIntent(intent: Intent) {

    }

    override fun isAlive(): Boolean {
        // The screen reports itself gone once its instance state has been saved.
        return !isSavedInstanceState
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(101, permissions, grantResults)
        when (requestCode) {
            // camera permissions requested by the capture mechanism
            89 -> if (grantResults.size > 0) {
                // The granted results are counted, and the camera (request 103) launches only when
                // all are granted. An empty result array does nothing.
                var i = 0
                for (cur in grantResults) {
                    if (cur == PackageManager.PERMISSION_GRANTED) i++
                }
                if (i == grantResults.size) {
                    captureMechanism.launchCamera(103)
                }
            }
            // storage permission requested before adding content
            115 -> {
                if (grantResults.size > 0) {
                    for (grantResult in grantResults) {
                        // A single denial ends here; with all granted, the content popup opens.
                        if (grantResult == PackageManager.PERMISSION_DENIED) return
                    }
                    mediaPicker.showContentPopup(this)
                }
            }
            else -> {
            }
        }
    }

    override fun updateNameUi() {
        // Setting the text fires nameTextWatcher, so the mark and the initials follow the new
        // name.
        nameEditText.setText(currentUser.name)
    }

    /**
     * Null or empty text shows the exclamation mark; anything else hides it.
     */
    private fun updateExclamationVisibility(s: CharSequence?, textView: TextView) {
        if (TextUtils.isEmpty(s)) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * Picks an avatar from thumbnail, name and flags. With no thumbnail, initials are drawn from
     * the name; when there are none, isLoadAnyway shows a placeholder and returns, otherwise the
     * avatar is cleared to empty text on transparent. With a thumbnail, it is fetched only when
     * isLoadAnyway, so typing never reloads it.
     */
    fun loadAvatar(id: Long, name: String?, thumbnail: String?,
                   isLoadAnyway: Boolean, doAnimate: Boolean) {
        if (TextUtils.isEmpty(thumbnail)) {
            var initials: String? = PrepareUserActivity.getInitials(name)
            var color: Int
            if (TextUtils.isEmpty(initials)) {
                if (isLoadAnyway) {
                    val uri = "drawable://2131231067"
                    AvatarView.displayAvatar(avatarView, uri)
                    return
                }
                color = resources.getColor(R.color.transparent)
                initials = ""
            } else {
                // The color is chosen from the user id only, so typing can change the letters but
                // not what the color is derived from.
                color = AppUtils.getAvatarColor(id)
            }
            avatarView.setTextAndColor(initials!!, color, doAnimate)
        } else if (isLoadAnyway) {
            val imageLoader = ImageLoader.getInstance()
            imageLoader.displayImage(thumbnail, avatarView,
                    ImageOptions.getInstance().chatImageOptions)
        }
    }

    /**
     * Shared with ItemClickListener, which keeps the delete confirmation popup in it; created in
     * init, so it exists before onCreate.
     */
    internal val mediaPicker: AddContentDelegate
    /**
     * Null until the gender row is first tapped; the popup listener classes dismiss it through
     * this field.
     */
    internal var avatarPopup: AnimatedPopupWindow<ActivityHost>? = null

    private val TAG = ProfileChangingActivity::class.java.simpleName

    /**
     * These lateinit views and helpers are all assigned in onCreate; reading one before that
     * throws.
     */
    lateinit var profilePreviewsAdapter: ProfilePreviewAdapter
    lateinit var nameEditText: EditText
    lateinit var statusEditText: EditText
    lateinit var birthdayTitle: TextView
    lateinit var birthdayValue: TextView
    lateinit var genderTitle: TextView
    lateinit var genderValue: TextView
    lateinit var avatarView: DrawTextImageView
    lateinit var captureMechanism: CaptureMechanism
    lateinit var nameTextWatcher: TextWatcher
    lateinit var statusTextWatcher: TextWatcher
    lateinit var currentUser: User
    lateinit var nameExclamationTextView: TextView
    lateinit var statusExclamationTextView: TextView
    lateinit var progress: View
    /**
     * Passed to setResult by updateUser.
     */
    private val resultCode = 71
    /**
     * Backs the date picker: holds the stored birthday or the 1 January 2005 default, and is
     * overwritten when a date is picked.
     */
    private var birthdayCalendar: Calendar = Calendar.getInstance()

    init {
        this.mediaPicker = AddContentDelegate()
    }

    companion object {
        @JvmStatic
        fun launch(activity: Activity) {
            val intent = Intent(activity, ProfileChangingActivity::class.java)
            activity.startActivityForResult(intent, 300)
        }

        /** The same screen started from a fragment, whose onActivityResult then gets the result. */
        @JvmStatic
        fun start(fragment: android.support.v4.app.Fragment) {
            val intent = Intent(fragment.activity, ProfileChangingActivity::class.java)
            fragment.startActivityForResult(intent, 300)
        }

        /**
         * Sends the time only when none is stored or it differs from the stored value. Success
         * goes to HideProgressConsumer and errors to NoOpConsumer; the analytics event carries the
         * year, e.g. 2001.
         */
        fun saveBirthday(activity: ProfileChangingActivity, time: Long) {
            val presenter = activity.presenter
            val saved = TinyDbWrap.getInstance().getBirthday()
            if (saved == null || saved != time) {
                presenter.changeSelfBirthdayUseCase.subscribeWithError(time, HideProgressConsumer(presenter), NoOpConsumer.INSTANCE)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = time
                GoogleAnalyticsTracker.sendEvent("User profile detailed",
                        "Birth date selected", null, calendar.get(Calendar.YEAR).toLong())
            }
        }

        /**
         * Unlike start, this adds a boolean extra, uses request code 5563 and logs an analytics
         * event.
         */
        fun startFrom(fragment: Fragment) {
            val intent = Intent(fragment.activity, ProfileChangingActivity::class.java)
            intent.putExtra("vcavadvaegqe", true)
            fragment.startActivityForResult(intent, 5563)
            GoogleAnalyticsTracker.sendEvent("Profile", "Edit")
        }

        // Removes the bracketed part of the text and trims the rest
        private fun extractBracketed(text: String): String {
            // The text must hold "[" before "]": e.g. "Birthday [x]" gives start 9 and end 12, so
            // "[x]" is removed and "Birthday" remains. Without a "[" start is -1, and substring
            // throws.
            val start = text.indexOf("[")
            val end = text.indexOf("]") + 1
            return text.replace(text.substring(start, end), "").trim()
        }
    }
}
