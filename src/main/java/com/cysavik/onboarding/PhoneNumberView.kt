/*
 * Declares the callbacks PhoneNumberPresenter uses to show a number, hide progress, report denial
 * and query permissions.
 */
package com.cysavik.onboarding

import com.google.i18n.phonenumbers.Phonenumber
import com.cysavik.basemvp.MvpView

interface PhoneNumberView: MvpView {
    fun showPhoneNumber(phoneNumber: Phonenumber.PhoneNumber)

    fun hideProgress()

    fun showPermissionDenied(isEnabled: Boolean, force: Boolean)

    fun onPhoneNumberChecked()

    fun checkPermissionsBoolean(permissions: Array<String>): Boolean
}
