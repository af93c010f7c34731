package com.cysavik.enums;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;

/**
 * Types of possible entities to share information about the application.
 */
public enum TypesContact {
    //Sharing of information via phone book (list contacts)
    CYSAVIK(R.string.type_contact_name_cysavik, KindTypeContact.LIST_CONTACTS, null, R.drawable.img_bg_cysavik),

    CYSAVIK_AND_PHONE_BOOK(R.string.type_contact_name_phone_book, KindTypeContact.LIST_CONTACTS, null, R.drawable.img_bg_contacts),

    // Social web
    FACEBOOK(R.string.type_contact_name_facebook, KindTypeContact.ONLY_INVITE, "com.facebook.orca", R.drawable.img_bg_messenger),

    VK(R.string.type_contact_name_vkontakte, KindTypeContact.ONLY_INVITE, "com.facebook.orca", R.drawable.img_bg_vkontakte),

    FACEBOOK_MESSENGER(R.string.type_contact_name_fb_messenger, KindTypeContact.ONLY_INVITE, "com.facebook.orca", R.drawable.img_bg_messenger),

    WHATSAPP(R.string.type_contact_name_whatsapp, KindTypeContact.ONLY_INVITE, "com.whatsapp", R.drawable.img_bg_whatsapp),

    VIBER(R.string.type_contact_name_viber, KindTypeContact.ONLY_INVITE, "com.viber.voip", R.drawable.img_bg_viber),

    LINKEDIN(R.string.type_contact_name_linkedin, KindTypeContact.ONLY_INVITE, "com.linkedin.android", R.drawable.img_bg_linkedin),

    WECHAT(R.string.type_contact_name_wechat, KindTypeContact.ONLY_INVITE, "com.tencent.mm", R.drawable.img_bg_wechat),

    TWITTER(R.string.type_contact_name_twitter, KindTypeContact.ONLY_INVITE, "com.twitter.android", R.drawable.img_bg_twitter),

    //Other ways
    EMAIL(R.string.type_contact_name_email, KindTypeContact.ONLY_INVITE, null, R.drawable.img_bg_email),

    OTHER(R.string.type_contact_name_other, KindTypeContact.ONLY_INVITE, null, R.drawable.img_bg_share),
    ;

    private static final StringBuilder builder = new StringBuilder();
    private final int mStatementValue;
    private final KindTypeContact mKindTypeContact;
    private final String mPackage;
    private final int mImagesBgId;

    /**
     * statementValue is a string resource and imagesBgId a drawable. aPackage is null for CYSAVIK,
     * CYSAVIK_AND_PHONE_BOOK, EMAIL and OTHER.
     */
    TypesContact(@StringRes final int statementValue, final KindTypeContact kindTypeContact,
                 @Nullable final String aPackage, @DrawableRes final int imagesBgId) {
        mStatementValue = statementValue;
        mKindTypeContact = kindTypeContact;
        mPackage = aPackage;
        mImagesBgId = imagesBgId;
    }

    public int getStatementValue() {
        return mStatementValue;
    }

    public KindTypeContact getKindTypeContact() {
        return mKindTypeContact;
    }

    /**
     * Is the possibility to share information about the application?
     *
     * @param context
     *            Context of passing.
     *
     * @return True, if possibility to share information exists. False - if shared this option was
     * not found.
     */
    public boolean isAvailable(final Context context) {
        // Terms run left to right and stop at the first true one. LIST_CONTACTS kinds return true
        // without any check, and EMAIL only checks for an email client. OTHER, VK and FACEBOOK are
        // true whatever the package check returns, but that check still runs first for them, with
        // a null package for OTHER.
        return getKindTypeContact() == KindTypeContact.LIST_CONTACTS ||
                (this != EMAIL && AppUtils.shareViaPackageIfInstalled(context, getPackage())) ||
                (this == EMAIL && AppUtils.hasEmailClient(context)) ||
                this == OTHER ||
                this == VK ||
                this == FACEBOOK;
    }

    /**
     * Returns null for the four constants built without a package.
     */
    public String getPackage() {
        return mPackage;
    }
}
