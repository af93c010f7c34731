/*
 * Presenter for the share screen's chatter list. It packs the user's chosen type, AR object,
 * chatters, location and path into a ShareRequest and runs it on ARShareInteractor. It then
 * forwards success and errors to ARShareView, and on completion logs an analytics event for AR
 * shares. The interactor is disposed whenever the view detaches.
 */
package com.cysavik.ar.share;

import com.cysavik.app.CysavikApp;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;
import com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor;
import com.cysavik.ui.view.chat.chatlist.AbstractChatListPresenter;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.ProgressObserver;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ARSharePresenter extends AbstractChatListPresenter<ARShareView, Object>
        implements SharePresenter<ARShareView> {

    private ARShareInteractor interactor;

    @Inject
    public ARSharePresenter(GetChatterListInteractor listInteractor,
                            ChatterListUpdatesInteractor updateInteractor,
                            ChatterFilterInteractor filterInteractor,
                            ARShareInteractor interactor) {
        super(listInteractor, updateInteractor, filterInteractor);
        this.interactor = interactor;
    }

    @Override
    public final void detachView() {
        super.detachView();
        // Runs after the base detach so that anything the interactor still holds from the
        // share is dropped whenever this presenter detaches.
        interactor.dispose();
    }

    @Override
    protected final String getTag() {
        return ARSharePresenter.class.getSimpleName();
    }

    @Override
    public final void sendShare(String type,
                               ChatARObject arObject,
                               ArrayList<Chatter> chatters,
                               GeoPoint location,
                               String path) {
        // The request keeps a reference to the caller's chatters list rather than a copy.
        ARShareInteractor.ShareRequest request = new ARShareInteractor.ShareRequest(type, chatters, arObject, location, path);
        interactor.executeWith(request, new ProgressObserver() {
            @Override
            public final void onComplete() {
                Integer countSend = chatters.size();

                // Logs only when at least one chatter was chosen and the type is "ar" or "geo_ar";
                // image and video shares are not logged.
                if (chatters.size() > 0) {
                    switch (type) {
                        case "ar":
                            logShareEvent(arObject, false, countSend);
                            break;
                        case "geo_ar":
                            logShareEvent(arObject, true, countSend);
                            break;
                    }
                }
            }
            @Override
            public final void onNext(Object o) {
                // The interactor's finish step emits a single true, so onShared runs once for each
                // successful share.
                getMvpView().onShared();
            }

            @Override
            public final void onError(Throwable e) {
                getMvpView().showError(e);
            }
        });
    }

    /**
     * Builds the event label from every animation name of every non-safe model, each prefixed with
     * a comma; for example, animations walk and jump give ",walk,jump". The moishe flag picks the
     * action text, and the app's dataStore is cleared after sending.
     */
    public static void logShareEvent(ChatARObject arObject, boolean moishe, long countSend) {
        StringBuilder stringBuilder = new StringBuilder();
        List<ARModelAttach> nonSafeModels = arObject.getNonSafeModels();
        for (ARModelAttach model : nonSafeModels) {
            for (String s : model.getAnimations()) {
                stringBuilder.append(",").append(s);
            }
        }
        GoogleAnalyticsTracker.sendEvent("AR message mode", moishe ?
                "AR moishe message shared " : "AR message shared", stringBuilder.toString(), countSend);
        CysavikApp.getInstance().dataStore = null;
    }
}
