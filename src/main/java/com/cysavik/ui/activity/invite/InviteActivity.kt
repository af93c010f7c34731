/*
 * Screen for finding people to invite: it lists phone contacts taken from the contact syncer, runs
 * a global user search as the user types, and offers share and QR-scan entry points. onCreate
 * wires the views, adapter and listeners, and seeds contactsByName from the syncer's phone
 * contacts. Pages delivered to onSuccess(ListHolder) are merged into contactsByName and handed to
 * applyContacts, which sorts them, fills the adapter and filters them by the current query. Typed
 * text goes to InvitePresenter, whose results come back through showUsers, showEmptyState and
 * hideLoading. The activity registers itself as the syncer listener in onResume and unregisters in
 * onPause and onDestroy.
 */
package com.cysavik.ui.activity.invite

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.SparseArray
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView

import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import com.cysavik.api.exception.ApiException
import com.cysavik.app.CysavikApp
import com.cysavik.asynctask.UnreadCountTask
import com.cysavik.cache.CacheDatabase2
import com.cysavik.cnsn.R
import com.cysavik.database2.PhoneContact
import com.cysavik.database2.User
import com.cysavik.database2.UserDao
import com.cysavik.enums.TypesContact
import com.cysavik.listeners.ApiCallback
import com.cysavik.model.blacklist.ListHolder
import com.cysavik.pref.TinyDbWrap
import com.cysavik.qrcode.ui.scanner.QRCodeScannerActivity
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.activity.LifecycleActivity
import com.cysavik.ui.activity.ProfileActivity
import com.cysavik.ui.adapter.blacklist.ContactsAdapter
import com.cysavik.ui.view.CustomImageView
import com.cysavik.ui.view.HelveticaEditText
import com.cysavik.ui.view.chat.ChatItem
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppUtils
import com.cysavik.util.RecyclerViewHeader
import com.cysavik.util.contacts.ContactSyncer
import com.cysavik.util.contacts.ResultListener
import com.cysavik.listeners.OnItemClickListener
import com.cysavik.util.contacts.ShareHelper

import dagger.android.AndroidInjection

import java.util.Collections
import java.util.Locale

import javax.inject.Inject

class InviteActivity : LifecycleActivity(), ApiCallback, InviteView, ResultListener {

    /**
     * Filled by AndroidInjection.inject at the top of onCreate, which must run before attachView
     * or search touch it.
     */
    @Inject lateinit var presenter: InvitePresenter

    private lateinit var rootLayout: ViewGroup
    private lateinit var callbackManager: CallbackManager
    private lateinit var sharingContainer: View
    private var continueLayout: ViewGroup? = null
    private lateinit var checkImage: CustomImageView
    private lateinit var continueText: TextView

    private lateinit var contactsList: RecyclerView
    private lateinit var header: RecyclerViewHeader
    private lateinit var descriptionText: TextView

    private var startX: Int = 0
    private var startY: Int = 0
    /**
     * When true, onResume relabels the continue button from the size of the syncer's contactSynced
     * collection.
     */
    private var fromWelcome: Boolean = false

    private var contactsType: TypesContact? = null
    /**
     * Holds the items of the latest page 0 or 1 received in onSuccess.
     */
    private var contacts: ArrayList<Any>? = null
    private var contactsLoaded: Boolean = false

    /**
     * Phone contacts with no linked user (user_rel_id of -1 or less), keyed by display name;
     * contacts that share a name are folded into one entry by mergeContacts.
     */
    private var contactsByName: HashMap<String, Any> = hashMapOf()
    private lateinit var showAnimations: SparseArray<Animation>
    private lateinit var hideAnimations: SparseArray<Animation>
    private lateinit var checkImages: SparseArray<CustomImageView>
    private lateinit var imageViews: SparseArray<CustomImageView>
    private lateinit var searchEditText: HelveticaEditText
    private lateinit var searchTextWatcher: TextWatcher

    private lateinit var adapter: ContactsAdapter
    private lateinit var scrollListener: RecyclerView.OnScrollListener

    private lateinit var contactComparator: Comparator<Any>
    private var progressDialog: AlertDialog? = null

    private var lastClickTime: Long = 0
    private var chatItems: ArrayList<ChatItem> = arrayListOf()
    private var sourceOption = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the presenter exists before anything below uses
        // it.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        // Enter animation; onPause sets the matching exit animation.
        overridePendingTransition(R.anim.pull_in_from_down_with_alpha, R.anim.anim_hold)
        // Missing extras fall back to 0 and false.
        if (intent != null) {
            startX = intent.getIntExtra("start_x", 0)
            startY = intent.getIntExtra("start_y", 0)
            fromWelcome = intent.getBooleanExtra("from_welcome", false)
        }

        callbackManager = CallbackManager.Factory.create()

        setContentView(R.layout.activity_invite)
        presenter.attachView(this)
        rootLayout = findViewById(R.id.root_layout)

        // Only on a fresh start: the root is made visible after the first global layout pass.
        if (savedInstanceState == null) {
            val viewTreeObserver = rootLayout.getViewTreeObserver()
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        rootLayout.visibility = View.VISIBLE
                        // The listener removes itself so it runs once, not on every later layout
                        // pass.
                        rootLayout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                })
            }
        }

        sharingContainer = findViewById(R.id.sharing_container)
        continueLayout = findViewById(R.id.continue_layout)
        continueLayout?.setOnClickListener{ view: View? -> onContinueClick(view!!) }
        checkImage = findViewById(R.id.check_image)
        continueText = findViewById(R.id.continue_text)

        findViewById<View>(R.id.invite_share).setOnClickListener{ view: View? -> onShareClick(view!!) }

        val qrCodeButton = findViewById<View>(R.id.invite_qrcode)
        qrCodeButton.setOnClickListener{ view: View? -> onQrCodeClick(view!!) }
        // The QR button is hidden entirely when AppUtils.isQrCodeEnabled() is false.
        qrCodeButton.visibility = if (AppUtils.isQrCodeEnabled()) View.VISIBLE else View.GONE

        val searchIcon = findViewById<ImageView>(R.id.search_icon)
        searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.second_toolbar_color), PorterDuff.Mode.MULTIPLY)
        // The search icon also acts as the clear button.
        searchIcon.setOnClickListener{ view: View? -> onClearSearchClick(view!!) }

        this.searchEditText = findViewById(R.id.search_edit_text)
        this.searchEditText.onFocusChangeListener = View.OnFocusChangeListener { view, b -> onSearchFocusChanged(view, b) }
        this.searchTextWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every change filters the adapter locally first; empty text then drops the global
            // results, hides the footer, resets searchQuery and restores the search icon, while
            // non-empty text starts a global search through the presenter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapter.filter.filter(s)
                if (TextUtils.isEmpty(s)) {
                    adapter.users?.clear()
                    adapter.showFooter = false
                    adapter.searchQuery = ""
                    adapter.notifyDataSetChanged()
                    AppUtils.fadeImageResource(activity, searchIcon, R.drawable.ic_search)
                    return
                }

                presenter.search(s.toString())


                // The icon turns into a close icon only when the first character goes into an
                // empty box: typing "a" into an empty field switches it, but deleting from "ab" to
                // "a" (before = 1) does not.
                if (s!!.length == 1 && before == 0) {
                    AppUtils.fadeImageResource(activity, searchIcon, R.drawable.ic_close_white_24dp)
                }
            }
        }
        this.searchEditText.addTextChangedListener(this.searchTextWatcher)

        checkImages = SparseArray()
        imageViews = SparseArray()
        showAnimations = SparseArray()
        hideAnimations = SparseArray()

        contactsList = findViewById(R.id.ui_activity_invite_contacts_list)
        contactsList.setHasFixedSize(true)
        contactsList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any vertical scroll while the keyboard is open hides it; purely horizontal
                // scrolls do not.
                if ((activity as BaseAppCompatActivity).isKeyboardOpen && dy != 0) {
                    AppUtils.hideKeyboardForActivity(activity)
                }
            }
        }
        contactsList.addOnScrollListener(scrollListener)
        this.adapter = ContactsAdapter(this)
        // Sticky section headers come from chatItems, which the decoration below reads through the
        // adapter.
        adapter.headerItems = chatItems
        val decoration = StickyRecyclerHeadersDecoration(adapter)
        contactsList.adapter = adapter
        contactsList.addItemDecoration(decoration)
        registerForContextMenu(contactsList)

        ContactSyncer.SyncerHolder.getInstance()
        // Seeds contactsByName from the syncer's phone contacts, clearing it first, so the map is
        // populated before any page arrives in onSuccess.
        mergeContacts(ContactSyncer.SyncerHolder.getInstance().getPhoneContacts(false), true)

        header = RecyclerViewHeader.from(this)
        descriptionText = header.findViewById(R.id.ui_activity_invite_description)

        findViewById<View>(R.id.back).setOnClickListener{ finish() }
        // Contacts linked to a user are placed before the others
        contactComparator = Comparator { contact, otherContact ->
            if ((contact as PhoneContact).user_rel_id > -1L && (otherContact as PhoneContact).user_rel_id > -1L
                    || contact.user_rel_id == -1L && (otherContact as PhoneContact).user_rel_id == -1L) {
                // Both linked or both unlinked: order falls back to PhoneContact's own compareTo.
                return@Comparator contact.compareTo(otherContact as PhoneContact)
            }
            if (contact.user_rel_id == -1L && (otherContact as PhoneContact).user_rel_id > -1L) {
                // Unlinked first and linked second, e.g. ids -1 and 5: returning 1 moves the
                // unlinked contact after the linked one.
                return@Comparator 1
            }
            // The remaining case is a linked contact against an unlinked one, so the first
            // argument goes first.
            return@Comparator -1
        }
        // Resets the syncer's contactSynced collection, which onResume later counts to choose the
        // continue label.
        ContactSyncer.SyncerHolder.getInstance().contactSynced.clear()
        // The event label depends on a stored boolean preference that defaults to false.
        GoogleAnalyticsTracker.sendEvent("Invite", "Show", if (TinyDbWrap.getInstance().getBoolean("lkfjglkdj2glklksgj5986", false)) "Friends" else "No friends")
    }

    private fun onContinueClick(view: View) {
        finish()
    }

    private fun onShareClick(view: View) {
        ShareHelper.getInstance()
        // Opens the share flow with TypesContact.OTHER, then records two analytics events.
        ShareHelper.shareContact(this, TypesContact.OTHER)
        GoogleAnalyticsTracker.sendEvent("Friends invite", "Invite button", "Sharing")
        GoogleAnalyticsTracker.sendEvent("Invite", "Sharing", "Share")
    }

    private fun onQrCodeClick(view: View) {
        // Request code 300 is also used when opening ProfileActivity from a contact click.
        startActivityForResult(Intent(this, QRCodeScannerActivity::class.java), 300)
        GoogleAnalyticsTracker.sendEvent("Friends invite", "Invite button", "Scan QR")
    }

    private fun onClearSearchClick(view: View) {
        // Clearing happens only when the text has non-blank content; text made only of spaces or
        // control characters is left as it is.
        if (searchEditText.text.toString().trim { it <= ' ' }.length > 0) {
            searchEditText.setText("")
        }
    }

    private fun onSearchFocusChanged(view: View, hasFocus: Boolean) {
        GoogleAnalyticsTracker.sendEvent("Global search", "Search box clicked")
    }


    /**
     * Unregisters as syncer listener and cancels any dialog still showing, so neither outlives the
     * visible screen.
     */
    override fun onPause() {
        overridePendingTransition(R.anim.anim_hold, R.anim.push_out_to_down)
        ContactSyncer.SyncerHolder.getInstance().listener = null
        super.onPause()
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.cancel()
            progressDialog = null
        }
    }

    override fun onResume() {
        super.onResume()
        ContactSyncer.SyncerHolder.getInstance().listener = this
        // Shows the second label with the check mark once at least one contact has been synced;
        // otherwise shows the first label without it.
        if (fromWelcome) {
            if (ContactSyncer.SyncerHolder.getInstance().contactSynced.size() > 0) {
                continueText.text = this.resources.getString(R.string.invite_screen_next_button_2)
                checkImage.visibility = View.VISIBLE
            } else {
                continueText.text = this.resources.getString(R.string.invite_screen_next_button_1)
                checkImage.visibility = View.GONE
            }
        }
        GoogleAnalyticsTracker.sendScreenView("Invite friends")
    }

    override fun onDestroy() {
        // The pending retry is removed from the main handler and the search use case disposed
        // before the view is detached.
        presenter.cancelRetry()
        presenter.globalSearchUseCase.dispose()
        presenter.detachView()
        searchEditText.removeTextChangedListener(searchTextWatcher)
        ContactSyncer.SyncerHolder.getInstance().listener = null
        if (adapter != null) {
            adapter.clearActivityRef()
        }
        // Logs out of the Facebook LoginManager each time the screen is destroyed.
        LoginManager.getInstance().logOut()
        contactsList.removeOnScrollListener(scrollListener)
        super.onDestroy()
    }

    override fun onSuccess(listHolder: ListHolder?) {
        // Set before the null check, so even an empty delivery counts as loaded.
        contactsLoaded = true
        if (listHolder == null) {
            return
        }
        "onGotContacts type ${listHolder.position}"
        // Pages 0 and 1 are stored in contacts but shown only while contactsType is CYSAVIK.
        if (listHolder.position == 1 || listHolder.position == 0) {
            contacts = listHolder.items
            if (contactsType ==  TypesContact.CYSAVIK) {
                applyContacts(listHolder.items, listHolder.position)
                return
            }
        } else if (listHolder.position == 2) {
            // Page 2 with null items only hides the footer and leaves the list untouched.
            if (listHolder.items == null) {
                adapter.setShowFooter(false)
                return
            }

            // A refreshing page replaces the merged map; any other page is added to it.
            if (listHolder.isRefreshing) {
                mergeContacts(listHolder.items, true)
            } else {
                mergeContacts(listHolder.items, false);
                adapter.setShowFooter(true);
            }

            // The footer's final state depends only on hasMore: it is shown when no more pages
            // follow and hidden otherwise.
            if (!listHolder.hasMore) {
                adapter.setShowFooter(true);
            } else {
                adapter.setShowFooter(false);
            }

            // The whole merged map is shown each time, so every page redisplays all contacts
            // merged so far, sorted by applyContacts; positions other than 0, 1 and 2 are ignored.
            applyContacts(ArrayList(contactsByName.values), listHolder.position)
        }
    }

    override fun onError(e: ApiException) {
         // The result type is matched by enum name: NETWORK_ERROR shows the network-error message,
         // and every other type shows the no-connection message.
         when(e.getApiResultType().name){
             "NETWORK_ERROR" -> MessageHelper.showNetworkError()
             else -> MessageHelper.showNoConnectionError()
         }
    }

    override fun hideLoading() {
        adapter.setShowFooter(false);
    }

    override fun showEmptyState() {
        // The network-error message is shown every time; the adapter is left alone when it already
        // holds global results, otherwise both footer flags are set and the list redrawn.
        MessageHelper.showNetworkError()
        if (adapter.users != null && adapter.users.size > 0) {
            return
        }
        adapter.showFooter = true;
        adapter.footerHidden = true;
        adapter.notifyDataSetChanged();
    }

    override fun showUsers(users: MutableList<User>, text: String) {
        // Drops stale responses: results for "an" arriving after the box already reads "ann" are
        // ignored.
        if (text != searchEditText.getText().toString().trim { it <= ' ' }){
            return
        }

        "global search showUsers count ${users.size}"
        val adapter = adapter
        val searchText = searchEditText.getText().toString().trim { it <= ' ' }
        if (users == null) {
            adapter.users.clear()
        } else {
            // Users already present among the adapter's items are removed so global results do not
            // repeat listed contacts.
            users.removeAll(adapter.items as Collection<User>)
            adapter.users = users
        }

        "mGlobalData ${ if (adapter.users != null) " " + adapter.users.size else "not exist"}"
        // An empty result sets both footer flags; a non-empty one clears both.
        if (adapter.users != null && adapter.users.size == 0) {
            adapter.footerHidden = true
            adapter.showFooter = true
        } else {
            adapter.footerHidden = false
            adapter.showFooter = false
        }

        adapter.searchQuery = searchText
        adapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // Base handling gets first refusal; if it consumes the press, nothing below runs.
        if (handleBackPressed()) {
            return
        }
        // With text in the search box, back only clears it; otherwise the result is set to
        // RESULT_OK and the activity closes.
        if (searchEditText.length() > 0) {
            searchEditText.setText("")
        } else {
            setResult(Activity.RESULT_OK)
            // super.onBackPressed is skipped while isSavedInstanceState is set.
            if (isSavedInstanceState) {
                return
            }
            super.onBackPressed()
        }
    }

    /**
     * Pushes a contact list into the adapter, with type choosing the menu mode: 0 and 1 give mode
     * 3 unsorted, 2 gives mode 4 after sorting with contactComparator and
     * AppUtils.sortContactsLetterFirst, and anything else gives mode 0. Type 3 leaves the
     * adapter's items untouched but still sets the click listeners.
     */
    private fun applyContacts(contactList: ArrayList<Any>?, type: Int) {
        var contactList = contactList
        var menuMode = 0
        var containsUser = false
        when (type) {
            0, 1 -> menuMode = 3
            2 -> {
                Collections.sort(contactList, contactComparator)
                contactList = AppUtils.sortContactsLetterFirst(contactList)
                menuMode = 4
            }
            else -> {
                menuMode = 0
            }
        }

        if (type != 3) {
            val adapter = adapter
            val searchText = searchEditText.getText().toString().trim { it <= ' ' }
            adapter.allItems = contactList
            // A query that differs from the one the global results were built for drops those
            // results.
            if (searchText != null && searchText != adapter.searchQuery) {
                adapter.users.clear()
            }
            adapter.menuMode = menuMode
            // In mode 4 with a query, matching is a case-insensitive substring test: "An" becomes
            // "an" and matches a contact named "Diana". Users match on server or local name, phone
            // contacts on display name.
            if (menuMode == 4 && !TextUtils.isEmpty(searchText)) {
                val query = searchText.toLowerCase()
                val filteredItems = ArrayList<Any>()
                for (item in contactList!!) {
                    if (item is User) {
                        if (item.getServerName().toLowerCase().contains(query) || item.getLocalName().toLowerCase().contains(query)) {
                            filteredItems.add(item)
                        }
                        // Set for every User in the list, matched or not, but only on this
                        // filtering path.
                        containsUser = true
                    }
                    if (item is PhoneContact) {
                        if (item.getDisplay_name().toLowerCase().contains(query)) {
                            filteredItems.add(item)
                        }

                    }
                }
                adapter.items = filteredItems
            } else {
                adapter.items = contactList
            }

            if (containsUser) {
                TinyDbWrap.getInstance().markNewUsersFound()
            }

            adapter.notifyDataSetChanged()
        }
        // Click listeners are reassigned on every call, including for type 3.
        adapter.itemClickListener = OnItemClickListener { this.onContactClick(it) }

        adapter.onItemClickUserChatListener = View.OnClickListener { this.onUserChatClick(it) }
    }

    /**
     * The clicked item lives in the view's tag. The analytics and AppsFlyer events fire before the
     * type checks, so they are sent even for tags that are neither kind. A PhoneContact opens the
     * phone chooser, and a User opens ProfileActivity.
     */
    private fun onContactClick(view: View) {
        if (view.tag == null) {
            return
        }
        GoogleAnalyticsTracker.sendEvent("Global search", "Name clicked")
        AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().applicationContext, "Invite friends", null)

        if (view.tag as Object is PhoneContact) {
            ShareHelper.getInstance().showPhoneChooser(this, view.tag as PhoneContact)
            return
        }

        if (view.tag as Object !is User) {
            return
        }
        val options = Bundle()
        val user = view.tag as User
        val existedUser = CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(user.getId())).unique()
        // A user missing from the local UserDao cache is passed whole as a parcelable; a cached
        // one is passed only by id. Both cases set the same boolean extra.
        if (existedUser == null) {
            options.putBoolean("bddsazfhrujfda", true)
            options.putParcelable("afagadgadgczb", user)
        } else {
            options.putBoolean("bddsazfhrujfda", true)
            options.putLong("jqoievnzmnka", user.getId())
        }
        val intent = Intent(this, ProfileActivity::class.java)
        intent.putExtras(options)
        startActivityForResult(intent, 300)
    }

    /**
     * For a User tag, the user is inserted into the local cache if absent, before the two-person
     * chat is opened by id.
     */
    private fun onUserChatClick(view: View) {
        if (view.tag == null) {
            return
        }
        if (view.tag as Object is User) {
                val user = view.tag as User

                "onClick setOnItemClickUserChatListener user id = ${user.getId()}"
                val existedUser = CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(user.getId())).unique()
                    if (existedUser == null) {
                        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(user)
                    }
                GoogleAnalyticsTracker.sendEvent("Global search", "Name clicked")
                openOrCreateTwosomeChat(user.getId())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no options menu is shown.
        return false
    }

    /**
     * Handles an unread-count result: on success with a positive count it toasts the number for
     * chatId "vk" or "facebook" and sets result code 741, which is also set for any other chatId
     * without a toast. A count of 0 shows the no-friends toast, and a failure shows the network
     * error.
     */
    override fun onSuccess(result: UnreadCountTask.CountResult) {
        if (result.success) {
            "onProviderAuthComplete count = ${result.count}"
            if (result.count > 0) {
                val locale = Locale.getDefault()
                if (result.chatId.equals("vk")) {
                    // For Hebrew ("he", or the older code "iw"), the localized string is split at
                    // its first space and the count goes after the first word: "X Y Z" with count
                    // 5 becomes "X 5 Y Z". Other languages prefix it, as in "5 X Y Z".
                    if (locale.getLanguage().equals("he") || locale.getLanguage().equals("iw")) {
                        val mss = getString(R.string.vk_friends_added).split(" ".toRegex(), 2).toTypedArray()
                        MessageHelper.showToast(mss[0] + " " + Integer.toString(result.count) + " " + mss[1])
                        "showToast = ${mss[0]} ${Integer.toString(result.count)} ${mss[1]}"
                    } else {
                        MessageHelper.showToast(Integer.toString(result.count) + " " + getString(R.string.vk_friends_added))
                    }
                } else if (result.chatId.equals("facebook")) {
                    if (locale.getLanguage().equals("he") || locale.getLanguage().equals("iw")) {
                        val mss = getString(R.string.fb_friends_added).split(" ".toRegex(), 2).toTypedArray()
                        MessageHelper.showToast(mss[0] + " " + Integer.toString(result.count) + " " + mss[1])
                        "showToast = ${mss[0]} ${Integer.toString(result.count)} ${mss[1]}"
                    } else {
                        MessageHelper.showToast(Integer.toString(result.count) + " " + getString(R.string.fb_friends_added))
                    }
                }
                setResult(741)
            } else {
                MessageHelper.showStringToastDefault(R.string.vk_no_friends_added)
            }
        } else {
            MessageHelper.showNetworkError()
        }
    }

    /**
     * contacts must be non-null and hold only PhoneContact items; the unchecked cast fails
     * otherwise. Linked contacts (user_rel_id above -1) are skipped. A new display name adds an
     * entry, while a repeated one adds only the phones it lacks: two contacts named "Ann" with
     * phones {A} and {A, B} end as one entry with {A, B}, changing the stored object in place.
     */
    private fun mergeContacts(contacts: ArrayList<Any>?, clear: Boolean) {
        if (contactsByName == null) {
            return
        }
        if (clear) {
            contactsByName.clear()
        }
        for (phoneContact in contacts as ArrayList<PhoneContact>) {

            if (phoneContact.getUser_rel_id() > -1) {
                continue
            }

            if (!contactsByName.containsKey(phoneContact.getDisplay_name())) {
                contactsByName.put(phoneContact.getDisplay_name(), phoneContact)
            } else {
                val exisingContact = contactsByName.get(phoneContact.getDisplay_name()) as PhoneContact?
                for (phone in phoneContact.getPhoneArray()) {
                    if (!exisingContact!!.getPhoneArray().contains(phone)) {
                        exisingContact.addPhone(phone)
                    }
                }
            }
        }
    }
}
