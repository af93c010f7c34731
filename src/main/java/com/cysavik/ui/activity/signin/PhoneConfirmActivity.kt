/*
 * Collects a phone number during sign-up, checks it and passes it on for SMS confirmation.
 * onCreate builds three dialogs (skip, confirm, invalid), text watchers and the toolbar accept
 * button, attaches the injected presenter and starts loading countries. The calling code shown in
 * codeCountryText comes from the presenter's detected number (showPhoneNumber), the default
 * country (onCountriesLoaded) or the country picker (onActivityResult); the first and last also
 * reshape the input through applyCountryFormat. Pressing accept parses code plus digits into
 * phoneNumber, validates it and shows the confirm dialog, whose "yes" button formats the number as
 * E.164 and calls submitPhone. The enabled flag, phoneNumber and invalidAttempts are shared
 * between the accept handler, the text watcher and the dialog buttons.
 */
package com.cysavik.ui.activity.signin

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.cysavik.app.CysavikApp
import com.cysavik.asynctask.signin.LoadCountriesTask
import com.cysavik.asynctask.signin.RegistrationTasks
import com.cysavik.asynctask.signin.SendPhoneTask
import com.cysavik.cache.CacheDatabase
import com.cysavik.cnsn.R
import com.cysavik.database1.Country
import com.cysavik.database1.CountryDao
import com.cysavik.enums.RegistrationState
import com.cysavik.onboarding.PhoneNumberPresenter
import com.cysavik.onboarding.PhoneNumberView
import com.cysavik.pref.TinyDbWrap
import com.cysavik.ui.MessageHelper
import com.cysavik.ui.activity.BaseAppCompatActivity
import com.cysavik.ui.view.GuardedAlertDialog
import com.cysavik.ui.view.HelveticaTextView
import com.cysavik.ui.view.PhoneEditLayout
import com.cysavik.util.AnalyticsHelper
import com.cysavik.util.GoogleAnalyticsTracker
import com.cysavik.util.AppFonts
import com.cysavik.util.CustomRuntimeException
import com.cysavik.util.PhoneNumberFormattingWatcher
import com.cysavik.util.AppUtils
import dagger.android.AndroidInjection
import javax.inject.Inject

open class PhoneConfirmActivity : BaseAppCompatActivity(), PhoneNumberView {
    private lateinit var phoneFormatting: PhoneNumberFormattingWatcher
    /**
     * Mirrors the accept button's enabled state. It is written only by showPermissionDenied and
     * decides whether accept validates the number or takes the skip-dialog path.
     */
    protected var enabled: Boolean = false
    private val extraView: View? = null
    protected lateinit var acceptButton: View
    private lateinit var skipDialog: Dialog
    var progressView: View? = null
    var selectedCountry: Country? = null
    @Inject lateinit var presenter:PhoneNumberPresenter

    private lateinit var confirmDialog: Dialog

    private var invalidDialog: Dialog? = null

    private lateinit var confirmPhoneText: TextView
    private lateinit var invalidPhoneText: TextView
    private lateinit var phoneLayout: PhoneEditLayout
    private lateinit var codeCountryText: TextView
    private lateinit var countryText: TextView
    private lateinit var countryLayout: View
    /**
     * Set once the user picks a country in the picker, so a later onCountriesLoaded does not
     * overwrite that choice with selectedCountry.
     */
    @Volatile private var countryChosen: Boolean = false
    /**
     * Result of the last parse made on accept. It is null before the first accept or after a
     * failed parse, and it is read by the "yes" button and formatPhoneNumber.
     */
    private var phoneNumber:Phonenumber.PhoneNumber? = null
    private lateinit var toolbar: Toolbar
    private lateinit var contactDevelopersView: View
    private lateinit var skipView: View
    private lateinit var createChatView: View
    private lateinit var editView: View
    private lateinit var yesView: View
    private lateinit var editNotValidView: View
    /**
     * Counts presses of the edit button on the invalid-number dialog. When it reaches 2, a number
     * that failed validation still goes to the confirm dialog.
     */
    private var invalidAttempts: Int = 0
    private lateinit var phoneTextWatcher: PhoneTextWatcher
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Injection must run before presenter is first used on the next lines.
        AndroidInjection.inject(this)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        setContentView(R.layout.activity_phone_confirm)
        progressView = findViewById(R.id.progress)
        presenter.attachView(this)
        // Countries load asynchronously. progressView stays visible until onCountriesLoaded hides
        // it.
        LoadCountriesTask(this).executeOnAppExecutor()

        codeCountryText = findViewById(R.id.code_country)
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(codeCountryText)

        countryText = findViewById(R.id.country)
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(countryText)

        countryLayout = findViewById(R.id.country_layout)

        val layoutInflater = getLayoutInflater()
        // The dialog layouts are inflated without a parent because each one becomes the content
        // view of an AlertDialog built below.
        val skipLView = layoutInflater.inflate(R.layout.dialog_skip_number, null)
        val confirmPhoneLView = layoutInflater.inflate(R.layout.dialog_confirm_phone, null)
        val notValidPhoneLView = layoutInflater.inflate(R.layout.dialog_not_valid_phone, null)

        confirmPhoneText = confirmPhoneLView.findViewById(R.id.phone_number)
        invalidPhoneText = notValidPhoneLView.findViewById(R.id.phone_number)
        contactDevelopersView = notValidPhoneLView.findViewById(R.id.contact_developers_registration)
        // Opens an email chooser prefilled with the parsed number. It does nothing if the activity
        // is already gone.
        contactDevelopersView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = this@PhoneConfirmActivity
                if (AppUtils.isActivityGone(activity)) return

                AppUtils.sendEmailChooser(
                        activity, activity.formatPhoneNumber(),
                        R.string.developers_mail_subject_registration_phone_error,
                        R.string.developers_mail_body_registration)

            }
        })

        // One shared listener serves every dialog button and dispatches on the view id.
        val clickListener = ButtonClickListener()

        skipView = skipLView.findViewById(R.id.skip)
        createChatView = skipLView.findViewById(R.id.add_user_create_chat)
        editView = confirmPhoneLView.findViewById(R.id.edit)
        yesView = confirmPhoneLView.findViewById(R.id.yes)
        editNotValidView = notValidPhoneLView.findViewById(R.id.edit_not_valid)
        skipView.setOnClickListener(clickListener)
        createChatView.setOnClickListener(clickListener)
        editView.setOnClickListener(clickListener)
        yesView.setOnClickListener(clickListener)
        editNotValidView.setOnClickListener(clickListener)

        // Each dialog uses a Holo-themed context, independent of the activity theme.
        val skipNumberDLBuilder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Holo))
        val confirmDLBuilder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Holo))
        val notValidPhoneDLBuilder = AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Holo))

        skipNumberDLBuilder.setView(skipLView)
        skipDialog = skipNumberDLBuilder.create()

        confirmDLBuilder.setView(confirmPhoneLView)
        confirmDialog = confirmDLBuilder.create()

        notValidPhoneDLBuilder.setView(notValidPhoneLView)
        invalidDialog = notValidPhoneDLBuilder.create()
        TinyDbWrap.getInstance().putBoolean("jhh6533fklldsewq", true)

        toolbar = findViewById(R.id.activity_phone_toolbar)
        toolbar.setContentInsetsAbsolute(0, 0)

        toolbar.findViewById<HelveticaTextView>(R.id.menu_item_accept_text).setText(R.string.crop__done)
        toolbar.findViewById<TextView>(R.id.title).setText(R.string.phone_title)
        acceptButton = toolbar.findViewById(R.id.menu_item_accept)
        acceptButton.setOnClickListener { view -> onAcceptClicked(view) }

        // The formatting watcher is added before phoneTextWatcher. applyCountryFormat later
        // removes it or adds it back depending on the calling code.
        phoneLayout = findViewById(R.id.phone)
        val locale = presenter.locale
        phoneFormatting = AppUtils.createUpperCaseKey(locale)
        phoneLayout.addTextWatcher(phoneFormatting)
        phoneTextWatcher = PhoneTextWatcher()
        phoneLayout.addTextWatcher(phoneTextWatcher)
        // This must come after phoneLayout, acceptButton and the watchers are set up, because
        // showPhoneNumber and onPhoneNumberChecked use them.
        presenter.verifyPhoneNumber()
        // The event label gets a " (unique)" suffix when the stored flag is set.
        var events: String = "Show";
        if (TinyDbWrap.getInstance().getBoolean("45vyryvty45")) {
            events = "Show (unique)";

        }
        GoogleAnalyticsTracker.sendEvent("Phone input", events);
    }

    /**
     * Shows the formatted number (empty if nothing was parsed) together with the
     * contact-developers link.
     */
    protected fun showContactDevelopersDialog() {
        invalidPhoneText.text = formatPhoneNumber()
        contactDevelopersView.visibility = View.VISIBLE
        invalidDialog?.show()
    }

    /**
     * Reuses the invalid-number dialog to show a plain message, hiding the contact link that
     * showContactDevelopersDialog makes visible.
     */
    private fun showError(@StringRes stringId: Int) {
        invalidPhoneText.text = getString(stringId)
        contactDevelopersView.visibility = View.GONE
        invalidDialog?.show()
    }

    override fun hideProgress() {
        RegistrationTasks.setRegistrationState(RegistrationState.IS_PHONE_ADDING);
    }

    /**
     * Click listeners for the country picker are attached only on success, so until countries load
     * the picker cannot be opened. On failure a non-fatal error is reported.
     */
    fun onCountriesLoaded(success:Boolean) {
        progressView?.visibility = View.GONE
        if (success) {
            codeCountryText?.setOnClickListener(CountriesClickListener())
            countryLayout?.setOnClickListener(CountriesClickListener())
            // Shows the default selectedCountry name and "+code" unless the user has already
            // picked a country.
            selectedCountry?.let {
                if (!countryChosen) {
                    countryText?.text = AppUtils.capitalize(it.localName)
                    codeCountryText?.text = String.format("+%s", it.getPhone_code().toString())
                }
            }
        } else CysavikApp.reportNonFatal( RuntimeException("error parse countries"))
    }

    /**
     * Moves the cursor to the end of the current input.
     */
    final override fun onPhoneNumberChecked() {
        phoneLayout.setSelection(phoneLayout.getEditText().length())
    }

    /**
     * Returns the INTERNATIONAL form of phoneNumber, or an empty string when nothing has been
     * parsed or formatting throws; such errors are reported as non-fatal.
     */
    internal fun formatPhoneNumber(): String {
        var formatted = ""
        if (phoneNumber != null) {
            try {
                formatted = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            } catch (e: Exception) {
                CysavikApp.reportNonFatal(e)
            }
        }
        return formatted
    }

    /**
     * Fills the field with the national digits and the code text with "+countryCode", then looks
     * up local country rows that share that calling code.
     */
    final override fun showPhoneNumber(phoneNumber:Phonenumber.PhoneNumber) {
        val extractPhone = phoneNumber?.nationalNumber.toString()
        phoneLayout.setText(extractPhone)
        codeCountryText.setText("+" + phoneNumber?.countryCode)

        val countryCodes = ArrayList(CacheDatabase.getCallbacks().countryDao.queryBuilder().where(CountryDao.Properties.Phone_code.eq(phoneNumber?.countryCode)).list())
        var firstCountry:Country? = null
        // Several countries can share one calling code. The first row is the fallback, and any row
        // whose code equals presenter.locale, ignoring case, replaces it. For example, code 1 with
        // locale "ca" selects the row coded "CA".
        if (countryCodes.size > 0) {
            firstCountry = countryCodes[0]
            for (country in countryCodes) {
                if (country.getCode().toUpperCase() == presenter.locale.toUpperCase()) {
                    firstCountry = country
                }
            }
        }

        // When a country row matches, its name and code replace the texts set above, and
        // applyCountryFormat re-enters the national digits in that country's layout.
        firstCountry?.let {
            val localName = it.getLocalName()
            countryText?.text = AppUtils.capitalize(localName)
            codeCountryText?.text = "+" + it.getPhone_code().toString()
            applyCountryFormat("+" + it.phone_code.toString(), extractPhone)
        }

        // Forces the accept button on, whatever its current state, because a detected number is
        // assumed complete enough to submit.
        showPermissionDenied(true, true)
    }

    /**
     * Touches the accept button only when the requested state differs from enabled or force is
     * set, and keeps enabled in step with the button.
     */
    final override fun showPermissionDenied( isEnabled:Boolean,  force:Boolean) {
        if (isEnabled != enabled || force) {
            AppUtils.setEnabledWithAlpha(acceptButton, isEnabled)
            acceptButton.isEnabled = isEnabled
            enabled = isEnabled
        }
    }

    /**
     * On success, stores the phone and opens SmsConfirmActivity with CLEAR_TASK and NEW_TASK, so
     * this screen is removed from the back stack. On failure it only shows a toast.
     */
    fun onSmsSent( sent:Boolean,  phone: String) {
        progressView?.visibility = View.GONE
        if (sent) {
            MessageHelper.showStringToastDefault(R.string.sms_nave_been_sent)
            TinyDbWrap.getInstance().putString("kjhgksdhjgnrsmnrr7743", phone)
            val intent = Intent(this, SmsConfirmActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else MessageHelper.showStringToastDefault(R.string.error_sent_sms)
    }

    /**
     * Open so subclasses can change how a confirmed E.164 number is sent.
     */
    open fun submitPhone(phone: String) {
        SendPhoneTask(this).executeOnAppExecutor(phone)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 1104 is the request code used by CountriesClickListener.
        if (requestCode == 1104 && resultCode == RESULT_OK) {
            countryChosen = true
            val countryName = intent?.getStringExtra("name")

            val phoneCode = intent?.getStringExtra("code")
            val country = intent?.getStringExtra("iso_code")
            // The capitalized ISO code is saved in preferences and becomes presenter.locale.
            // parsePhoneNumber and the length checks in onAcceptClicked read it.
            val countryR = AppUtils.capitalize(country)

            TinyDbWrap.getInstance().putString("dmmvleoriogladgl", countryR)
            presenter.locale = countryR
            countryText.text = AppUtils.capitalize(countryName)
            codeCountryText.text = phoneCode
            // Passing null keeps the digits already typed and only changes the pattern and
            // watcher.
            applyCountryFormat(phoneCode!!, null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Drops any invalid-number dialog left open, refocuses the input with the keyboard and
        // puts the cursor at the end.
        invalidDialog?.dismiss()
        AppUtils.showKeyboard(this, phoneLayout.getEditText())
        phoneLayout.getEditText().setSelection(phoneLayout.getEditText().getText().length)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(101, permissions, grantResults)
        // When request 80 is granted, the presenter runs verification again so it can fill in the
        // number.
        if (requestCode == 80 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            presenter.verifyPhoneNumber()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Resets the registration state. If the app has not finished initializing, sign-in
        // restarts at SocialAuthActivity in a fresh task.
        RegistrationTasks.setRegistrationState(RegistrationState.IS_DEFAULT);
        if (!CysavikApp.getInstance().isInitialized) {
            val intent = Intent(this, SocialAuthActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        finish()
        GoogleAnalyticsTracker.sendEvent("Phone input", "Back");
    }

    /**
     * Joins the code text with the typed input after removing the characters in the class / ( ) |
     * ' space and -. For example, "+7" and "912 345-67-89" give "+79123456789". The upper-cased
     * locale is the default region, and a parse failure returns null.
     */
    private fun parsePhoneNumber(): Phonenumber.PhoneNumber? {
        val phone = codeCountryText.text.toString() + phoneLayout.getText().toString().replace("[/(|/)|' '-]".toRegex(), "")
        return try {
            PhoneNumberUtil.getInstance().parse(phone, presenter.locale.toUpperCase())
        } catch (e: NumberParseException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Detaches the presenter, removes watchers and listeners that hold this activity, and
     * dismisses all three dialogs before the window goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
        phoneLayout.removeTextWatcher(phoneTextWatcher)
        phoneLayout.removeTextWatcher(phoneFormatting)
        acceptButton.setOnClickListener(null)
        contactDevelopersView.setOnClickListener(null)
        skipView.setOnClickListener(null)
        createChatView.setOnClickListener(null)
        editView.setOnClickListener(null)
        yesView.setOnClickListener(null)
        editNotValidView.setOnClickListener(null)
        extraView?.setOnClickListener(null)
        skipDialog.dismiss()
        confirmDialog.dismiss()
        invalidDialog?.dismiss()
    }
    private fun setPhonePattern(pattern: String?) {
        phoneLayout.setPattern(pattern)
    }

    /**
     * For codes +55 and +7, the free formatting watcher is replaced by a fixed pattern and the
     * hint is cleared. Any other code restores the hint and the formatting watcher.
     */
    private fun applyCountryFormat(code: String, num: String?) {
        if (code == "+55") {
            phoneLayout.removeTextWatcher(phoneFormatting)
            if (num != null) {
                phoneLayout.setText(num)
            }
            // The pattern has groups of 2, 5 and 4 placeholder characters, which gives 11 digit
            // slots.
            setPhonePattern("\u2012\u2012 \u2012\u2012\u2012\u2012\u2012 \u2012\u2012\u2012\u2012")
            phoneLayout.getEditText().setHint(null)
        } else if (code == "+7") {
            phoneLayout.removeTextWatcher(phoneFormatting)
            if (num != null) {
                phoneLayout.setText(num)
            }
            phoneLayout.getEditText().setHint(null)
            // The pattern has groups of 3, 3, 2 and 2 placeholder characters, which gives 10 digit
            // slots.
            setPhonePattern("\u2012\u2012\u2012 \u2012\u2012\u2012 \u2012\u2012 \u2012\u2012")
        } else {
            setPhonePattern(null)
            phoneLayout.getEditText().setHint(getString(R.string.phone_hint))
            phoneLayout.addTextWatcher(phoneFormatting)
            // Appending a space and then removing it changes the text twice, so the watcher just
            // added reformats the existing input. Empty text is left alone.
            if (phoneLayout.getText().toString().length > 0) {
                phoneLayout.setText(phoneLayout.getText().toString() + " ")
                phoneLayout.setText(phoneLayout.getText().toString().substring(0, phoneLayout.getText().toString().length - 1))
            }
        }
    }

    private fun onAcceptClicked(view: View) {
        // While the button is not enabled, the handler only goes through the skip dialog and does
        // not validate.
        if (!enabled) {
            if (!GuardedAlertDialog.canShowDialog(this, skipDialog!!)) {
                skipDialog?.dismiss()
                skipDialog?.show()
            }
        } else {
            var events: String = "Done";
            if (TinyDbWrap.getInstance().getBoolean("vvrtyertyvrty34y35y4")) {
                events = "Done (unique)";

            }

            GoogleAnalyticsTracker.sendEvent("Phone input", events);
            AnalyticsHelper.sendEvent("Phone_inputed")

            // Closes any confirm dialog still open before the number is parsed again.
            confirmDialog.dismiss()


            // Stored in the field because the "yes" button later formats this same object.
            phoneNumber = parsePhoneNumber()
            // An unparseable number opens the invalid dialog with empty text and no length checks.
            if (phoneNumber == null) {
                invalidPhoneText.text = ""
                if (!GuardedAlertDialog.canShowDialog(this, invalidDialog!!)) {
                    invalidDialog?.show()
                }
            } else {
                // Stays false when validation throws; the exception is reported as non-fatal.
                var result = false
                try {
                    result = PhoneNumberUtil.getInstance().isValidNumber(phoneNumber)
                } catch (e: Exception) {
                    CysavikApp.reportNonFatal(e)
                }

                // For +55, a national number of 10 or 11 digits is accepted, fewer than 10 shows
                // the short error and more than 12 the long error. Exactly 12 digits falls through
                // and keeps the library's result.
                if (codeCountryText.text == "+55") {
                    val phoneBr = phoneNumber!!.getNationalNumber().toString()
                    if (phoneBr.length == 10 || phoneBr.length == 11) {
                        result = true
                    } else if (phoneBr.length < 10) {
                        showError(R.string.short_number_br);
                        return;
                    } else if (phoneBr.length > 12) {
                        showError(R.string.long_number_br)
                        return;
                    }
                }

                // This check uses the locale, not the code text. Exactly 10 national digits are
                // accepted and any other length shows an error and stops.
                if (presenter.locale.equals("Ru", ignoreCase = true)) {
                    val phoneRu = phoneNumber!!.getNationalNumber().toString()
                    if (phoneRu.length == 10) {
                        result = true
                    } else if (phoneRu.length < 10) {
                        showError(R.string.short_number_ru);
                        return;
                    } else if (phoneRu.length > 10) {
                        showError(R.string.long_number_ru)
                        return;
                    }
                }

                // A number that failed validation still gets through after two edits from the
                // invalid dialog, and its INTERNATIONAL form is reported as a non-fatal error.
                if (result || invalidAttempts == 2) {

                    if (invalidAttempts == 2) {
                        CysavikApp.reportNonFatal(CustomRuntimeException("Not Valid number, phone="
                                + PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)))
                    }
                    confirmPhoneText.text = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                    if (!GuardedAlertDialog.canShowDialog(this, confirmDialog!!)) {
                        confirmDialog?.show()
                    }
                } else {
                    // Otherwise the invalid dialog offers to contact the developers.
                    showContactDevelopersDialog()
                }
            }

        }
    }

    /**
     * Keeps the accept button in step with the input and clears input that contains letters.
     */
    private inner class PhoneTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // Eight or more characters, counting formatting characters, enable accept. Seven or
            // fewer disable it.
            showPermissionDenied(charSequence.length > 7, false)
        }

        override fun afterTextChanged(editable: Editable) {
            // Any ASCII letter wipes the whole field. The nested change leaves empty text, which
            // does not match the regex, so this does not repeat.
            if (editable.length > 0 && editable.toString().matches(Regex(".*[a-zA-Z].*"))) {
                phoneLayout.setText("")
            }
        }
    }

    private inner class ButtonClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.getId()) {
                // Closes the skip dialog and leaves through SmsConfirmActivity.skipPhoneInput.
                R.id.skip -> {
                    skipDialog!!.dismiss()
                    SmsConfirmActivity.skipPhoneInput(this@PhoneConfirmActivity);
                }
                // Closes the confirm dialog so the user can edit the number; only the analytics
                // event is sent.
                R.id.edit -> {
                    confirmDialog.dismiss()
                    var events: String = "Number confirmation";
                    if (TinyDbWrap.getInstance().getBoolean("3v4y5rvyertvyertvyertyvety")) {
                        events = "Number confirmation (unique)";

                    }
                    GoogleAnalyticsTracker.sendEvent("Phone input", events, "Edit");
                }
                R.id.yes -> {
                    var phoneStr = ""
                    if (phoneNumber != null) {
                        try {
                            // E.164 has no spaces or separators, for example "+79123456789".
                            phoneStr = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
                        } catch (e: Exception) {
                            CysavikApp.reportNonFatal(e)
                        }

                    }

                    submitPhone(phoneStr)
                    confirmDialog!!.dismiss()
                    var events: String = "Number confirmation";
                    if (TinyDbWrap.getInstance().getBoolean("3v4y5rvyertvyertvyertyvety")) {
                        events = "Number confirmation (unique)";

                    }
                    GoogleAnalyticsTracker.sendEvent("Phone input", events, "Yes");
                    AnalyticsHelper.sendEvent("Number_confirmed")
                }
                R.id.add_user_create_chat -> {
                    StringBuilder(" phone = ").append(confirmPhoneText.getText().toString())
                    skipDialog!!.dismiss()
                }
                // Each edit from the invalid dialog counts toward the limit of two checked in
                // onAcceptClicked.
                R.id.edit_not_valid -> {
                    invalidDialog?.dismiss()
                    invalidAttempts++
                }
            }
        }
    }

    /**
     * Opens the country picker. Its result comes back to onActivityResult under request 1104.
     */
    private inner class CountriesClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val intent = Intent(this@PhoneConfirmActivity, CountriesActivity::class.java)
            startActivityForResult(intent, 1104)
        }
    }
}
