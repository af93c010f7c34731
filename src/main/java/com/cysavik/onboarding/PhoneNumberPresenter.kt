/*
 * Drives the phone-number onboarding step. attachView reads the device country, stores it through
 * TinyDbWrap and keeps it for the detector. verifyPhoneNumber checks contact permissions, then
 * subscribes to the detector with that country. Each result is validated with libphonenumber
 * before it is shown or reported as denied. attachView must run first, because locale is assigned
 * only there.
 */
package com.cysavik.onboarding

import android.Manifest
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.cysavik.app.CysavikApp
import com.cysavik.basemvp.BasePresenter
import com.cysavik.domain_layer.PhoneDetector
import com.cysavik.pref.TinyDbWrap
import com.cysavik.util.AppUtils
import io.reactivex.functions.Consumer

class PhoneNumberPresenter(
        private val getPhoneInteractor: PhoneDetector): BasePresenter<PhoneNumberView, Any>() {

    /**
     * Reading it before attachView throws UninitializedPropertyAccessException.
     */
    lateinit var locale: String

    override fun attachView(mvpView: PhoneNumberView) {
        super.attachView(mvpView)
        locale = AppUtils.getDeviceCountry(CysavikApp.getInstance())
        TinyDbWrap.getInstance().setCountry(locale)
    }

    override fun detachView() {
        super.detachView()
        // Calls dispose on the detector every time detachView runs.
        getPhoneInteractor.dispose()
    }

    fun verifyPhoneNumber(){
        // Missing permissions only trigger showPermissionDenied. Execution still falls through to
        // the detector subscription below.
        if (!mvpViewNotNull.checkPermissionsBoolean(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))) {
            mvpViewNotNull.showPermissionDenied(false, true)
        }

        // The result is cast to PhoneDetector.Result, so any other type throws ClassCastException
        // inside the consumer.
        getPhoneInteractor.subscribe(PhoneDetector.Param(locale), Consumer<Any> { result ->
            val phone = (result as PhoneDetector.Result).phone
            when (phone) {
                // A null phone skips validation but still reports the check and hides progress.
                null -> {
                    mvpViewNotNull.onPhoneNumberChecked()
                    mvpViewNotNull.hideProgress()
                }
                else -> {
                    val phoneUtil = PhoneNumberUtil.getInstance()
                    val isValidNumber = phoneUtil.isValidNumber(phone)
                    if (isValidNumber) {
                        // An exception from the view while showing the number is reported as a
                        // permission denial instead of propagating.
                        try {
                            mvpViewNotNull.showPhoneNumber(phone)
                        } catch (e: Exception) {
                            mvpViewNotNull.showPermissionDenied(false, true)
                        }
                    } else {
                        mvpViewNotNull.showPermissionDenied(false, true)
                    }

                    // Valid and invalid numbers both end with onPhoneNumberChecked and then
                    // hideProgress, the same order as the null branch.
                    mvpViewNotNull.onPhoneNumberChecked()

                    mvpViewNotNull.hideProgress()

                }
            }
        })
    }
}
