package com.cysavik.onboarding

import android.Manifest
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.cysavik.app.CysavikApp
import com.cysavik.basemvp.BasePresenter
import com.cysavik.domain_layer.PhoneDetector
import com.cysavik.pref.TinyDbWrap
import com.cysavik.util.Utils
import io.reactivex.functions.Consumer

class PhoneNumberPresenter(
        private val getPhoneInteractor: PhoneDetector): BasePresenter<PhoneNumberView, Any>() {

    /**
     * Set in attachView; calling verifyPhoneNumber before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var locale: String

    override fun attachView(mvpView: PhoneNumberView) {
        super.attachView(mvpView)
        locale = Utils.getLocale(CysavikApp.getInstance())
        TinyDbWrap.getInstance().saveLocale(locale)
    }

    override fun onStart2() {
        super.onStart2()
        // Calls dispose on the detector every time onStart2 runs.
        getPhoneInteractor.dispose()
    }

    fun verifyPhoneNumber(){
        // A missing permission does not stop the detection below from running.
        if (!mvpView.checkPermissionsBoolean(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))) {
            mvpView.showPermissionDenied(false, true)
        }

        getPhoneInteractor.subscribe2(PhoneDetector.LocaleParam(locale), Consumer<Any> { result ->
            val phone = (result as PhoneDetector.PhoneResult).phone
            when (phone) {
                // A null phone returns early, so onPhoneNumberChecked and hideProgress are not
                // called.
                null -> return@Consumer
                else -> {
                    val phoneUtil = PhoneNumberUtil.getInstance()
                    val isValidNumber = phoneUtil.a(phone)
                    if (isValidNumber) {
                        // An exception from showPhoneNumber is reported as permission denied, and
                        // the calls below still run.
                        try {
                            mvpView.showPhoneNumber(phone)
                        } catch (e: Exception) {
                            mvpView.showPermissionDenied(false, true)
                        }
                    } else {
                        mvpView.showPermissionDenied(false, true)
                    }

                    mvpView.onPhoneNumberChecked()

                    mvpView.hideProgress()

                }
            }
        })
    }
}
