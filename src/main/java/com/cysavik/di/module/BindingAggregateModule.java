package com.cysavik.di.module;

import com.cysavik.di.ARImageOldEditorBindingModule;
import com.cysavik.di.ARVideoOldEditorBindingModule;
import com.cysavik.di.ArCityTourModule;
import com.cysavik.di.CallServiceBindingModule;
import com.cysavik.di.ChatActivityBindingModule;
import com.cysavik.di.ChinaMoisheBindingModule;
import com.cysavik.di.CommentsBindingModule;
import com.cysavik.di.CreateARViewBindingModule;
import com.cysavik.di.DownloadServiceBindingModule;
import com.cysavik.di.EditorPostProcessingBindingModule;
import com.cysavik.di.EditorV2BindingModule;
import com.cysavik.di.EditorViewBindingModule;
import com.cysavik.di.ForwardMessageBindingModule;
import com.cysavik.di.GcmIntentServiceBindingModule;
import com.cysavik.di.InviteBindingModule;
import com.cysavik.di.LikedUsersBindingModule;
import com.cysavik.di.MainSettingsBindingModule;
import com.cysavik.di.MediaPreviewBindingModule;
import com.cysavik.di.MoisheBindingModule;
import com.cysavik.di.NavigationBindingModule;
import com.cysavik.di.OldImageEditorBindingModule;
import com.cysavik.di.PhoneAuthBindingModule;
import com.cysavik.di.PhoneConfirmBindingModule;
import com.cysavik.di.PrepareUserBindingModule;
import com.cysavik.di.ProfileBindingModule;
import com.cysavik.di.ProfileChangingBindingModule;
import com.cysavik.di.QRCodeButtonBindingModule;
import com.cysavik.di.QRCodeScannerBindingModule;
import com.cysavik.di.ShareChatterChooserBindingModule;
import com.cysavik.di.ShowARBindingModule;
import com.cysavik.di.ShowMoisheBindingModule;
import com.cysavik.di.StickerOverlayBindingModule;
import com.cysavik.di.StickerPackBindingModule;
import com.cysavik.di.StoreActivityModule;
import com.cysavik.di.TencentPushReceiverBindingModule;
import com.cysavik.di.VideoEditorActivityModule;

import dagger.Module;

/**
 * Installs, at the root, the injector of every activity, service and receiver (and of the views
 * injected from any screen: the editor, the QR button, the AR composer), on top of the core
 * bindings.
 */
@Module(includes = {CoreModule.class,
        ARImageOldEditorBindingModule.class,
        ARVideoOldEditorBindingModule.class,
        ArCityTourModule.class,
        CallServiceBindingModule.class,
        ChatActivityBindingModule.class,
        ChinaMoisheBindingModule.class,
        CommentsBindingModule.class,
        CreateARViewBindingModule.class,
        DownloadServiceBindingModule.class,
        EditorPostProcessingBindingModule.class,
        EditorV2BindingModule.class,
        EditorViewBindingModule.class,
        ForwardMessageBindingModule.class,
        GcmIntentServiceBindingModule.class,
        InviteBindingModule.class,
        LikedUsersBindingModule.class,
        MainSettingsBindingModule.class,
        MediaPreviewBindingModule.class,
        MoisheBindingModule.class,
        NavigationBindingModule.class,
        OldImageEditorBindingModule.class,
        PhoneAuthBindingModule.class,
        PhoneConfirmBindingModule.class,
        PrepareUserBindingModule.class,
        ProfileBindingModule.class,
        ProfileChangingBindingModule.class,
        QRCodeButtonBindingModule.class,
        QRCodeScannerBindingModule.class,
        ShareChatterChooserBindingModule.class,
        ShowARBindingModule.class,
        ShowMoisheBindingModule.class,
        StickerOverlayBindingModule.class,
        StickerPackBindingModule.class,
        StoreActivityModule.class,
        TencentPushReceiverBindingModule.class,
        VideoEditorActivityModule.class})
public abstract class BindingAggregateModule {
}
