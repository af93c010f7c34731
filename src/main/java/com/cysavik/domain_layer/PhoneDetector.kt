/*
 * Use case that looks up the device's own phone number once and emits it in a Result. Below
 * Android M it first reads the SIM line number, parses it with libphonenumber and returns it if
 * valid. Otherwise, and on M and later, it falls back to the number stored in the phone account.
 * Parse failures are reported as runtime errors and never reach the stream, so the Result holds a
 * null phone instead.
 */
package com.cysavik.domain_layer

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.cysavik.app.CysavikApp
import com.cysavik.basemvp.BaseUseCase
import com.cysavik.util.CustomRuntimeException
import com.cysavik.util.PhoneAccountProvider
import io.reactivex.Flowable
import io.reactivex.Scheduler
import java.util.concurrent.Callable

class PhoneDetector(subscribeScheduler: Scheduler, observeScheduler: Scheduler) :
    BaseUseCase<Any, PhoneDetector.Param>(subscribeScheduler, observeScheduler) {

    override fun buildObservable(parameter: Param): Flowable<Any> {
        return Flowable.fromCallable<Any>(Callable {
            var phone: Phonenumber.PhoneNumber? = null
            // The SIM branch runs only below API 23; from M onward control goes straight to the
            // account fallback with phone still null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val telephonyManager = CysavikApp.getInstance().getSystemService(
                    Context.TELEPHONY_SERVICE) as TelephonyManager?
                if (telephonyManager != null && telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                    val number = telephonyManager.line1Number
                    if (!TextUtils.isEmpty(number)) {
                        try {
                            val phoneUtil = PhoneNumberUtil.getInstance()
                            // The locale is upper-cased and used as the default region, so "us"
                            // becomes "US" for numbers written without a country code.
                            phone = phoneUtil.parse(number, parameter.locale.toUpperCase())
                        } catch (e: NumberParseException) {
                            CysavikApp.reportRuntimeError(
                                CustomRuntimeException("incorrect phone = $number", e))
                        }

                    }
                }
                // Only a number that parses and passes isValidNumber ends the lookup here.
                if (phone != null && PhoneNumberUtil.getInstance().isValidNumber(phone)) {
                    "get phone from sim" + phone.nationalNumber
                    return@Callable Result(phone)
                }
                // Clears an invalid SIM parse so it cannot leak into the final Result when the
                // account yields nothing.
                phone = null
            }
            // fall back to the number stored in the phone account
            val account = PhoneAccountProvider(CysavikApp.getInstance()).getPhoneAccount()
            if (account != null) {
                val strPhone = account.getPhoneNumber()
                "phoneAccount" + account.getAccountName() + strPhone
                if (!TextUtils.isEmpty(strPhone)) {
                    try {
                        val phoneUtil = PhoneNumberUtil.getInstance()
                        phone = phoneUtil.parse(strPhone, parameter.locale.toUpperCase())
                    } catch (e: NumberParseException) {
                        CysavikApp.reportRuntimeError(
                            CustomRuntimeException("incorrect strPhone = $strPhone", e))
                    }

                }
            }
            // The account number is parsed but not passed through isValidNumber. Phone is null if
            // there is no account, the number is empty or parsing failed.
            return@Callable Result(phone)
        })
    }

    /**
     * A null phone means no number could be found or parsed.
     */
    data class Result(val phone: Phonenumber.PhoneNumber?)
    /**
     * The locale string doubles as the libphonenumber region code.
     */
    data class Param(val locale: String)
}
