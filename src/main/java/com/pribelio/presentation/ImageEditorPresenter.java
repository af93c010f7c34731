/*
 * Presenter for the sticker editor. Once a view is attached, it subscribes to two loaders that
 * push animation groups and sticker packs into that view, and it listens on the event bus to
 * reload the packs. Selecting an animation either downloads it with progress shown or, for one
 * that already exists, subscribes to the download stream of the separate ImageEditorView held in
 * the view field, which is set from outside, for instance by the editor activity. Taking a photo
 * stops recording, asks that view for a bitmap and shows it. Processing a photo saves it and opens
 * the image editor with the saved path and thumbnail.
 */
package com.pribelio.presentation;

import android.graphics.Bitmap;

import com.cysavik.basemvp.BasePresenter;
import com.cysavik.basemvp.MvpView;
import com.cysavik.basemvp.Navigator;
import com.cysavik.database1.Animation;
import com.cysavik.events.Event;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.AnimationDownloadTask;
import com.cysavik.service.download.tasks.BaseDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.ProgressObserver;
import com.pribelio.effects.AnimationGroupLoader;
import com.pribelio.effects.PhotoSaver;
import com.pribelio.effects.StickerPackLoader;
import com.pribelio.presentation.contract.StickerEditorView;
import com.pribelio.presentation.imageeditor.OldImageEditorActivity;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class ImageEditorPresenter extends BasePresenter<StickerEditorView, Navigator>
{
    static final String TAG = "b";
    /**
     * Cleared to false by cancelDownload.
     */
    public boolean animationSelected;
    /**
     * Stream taken from the ImageEditorView for an existing animation; a finished download checks
     * it, and onDownloadProgress disposes it at 100.
     */
    public Disposable downloadDisposable;
    public StickerPackLoader filterRepository;
    public AnimationGroupLoader animationRepository;
    public PhotoSaver photoRepository;
    private DownloadClient downloadService;
    public EventBus eventBus;
    public CompositeDisposable disposables;
    /**
     * Null until set from outside; cancelDownload does nothing while it is null, and
     * selectAnimation on an existing animation and takePhoto need it set.
     */
    public ImageEditorView view;

    public ImageEditorPresenter(
            DownloadClient downloadService, StickerPackLoader filterLoader, AnimationGroupLoader animationLoader, PhotoSaver photoSaver,
            EventBus eventBus)
    {
        this.downloadService = downloadService;
        this.filterRepository = filterLoader;
        this.animationRepository = animationLoader;
        this.photoRepository = photoSaver;
        this.eventBus = eventBus;
        disposables = new CompositeDisposable();
    }

    public final void attachEditorView(StickerEditorView view)
    {
        attachView(view);

        // Animation groups reach the view through showAnimations, sticker packs through
        // loadAnimations; the isRegistered check keeps repeated attaches from registering on the
        // bus twice.
        animationRepository.subscribeNoParams(list -> showAnimations((List) list));
        loadAnimations();

        if (!eventBus.isRegistered(this)) eventBus.register(this);
    }

    private void showAnimations(List dataBases) throws Exception
    {
        if (isViewAttached()) getMvpView().setAnimations(dataBases);
    }

    private void loadAnimations()
    {
        filterRepository.subscribeNoParams(list -> showDownloadedAnimations((List) list));
    }

    private void showDownloadedAnimations(List animations) throws Exception
    {
        if (isViewAttached()) getMvpView().setStickerPacks(animations);
    }

    public final void selectAnimation(final Animation animation)
    {
        if (animation.exist())
        {
            // An animation that already exists needs no download; loading is shown and the view's
            // download stream is kept in downloadDisposable.
            getMvpView().showLoading();
            Consumer<Integer> progressConsumer = progress -> onDownloadProgress(animation, progress);
            downloadDisposable = view.subscribeDownload();
        }
        else
        {
            getMvpView().showLoading();

            // The task reports through the observer below; the final false argument is passed on
            // as it is.
            BaseDownloadTask<Animation> animationDownloadTask = new AnimationDownloadTask(animation,
                    new ProgressObserver()
            {
                @Override public void onNext(Object value)
                {
                    Integer lockStatus = (Integer) value;
                    super.onNext(lockStatus);

                    // Values above 1 are shifted down by one, so 101 shows as 100 and 50 as 49,
                    // while 0 and 1 pass unchanged.
                    int progress = lockStatus > 1 ? lockStatus - 1 : lockStatus;
                    if (isViewAttached()) getMvpView().updateAnimation(animation, progress);
                }

                @Override public void onError(Throwable e)
                {
                    super.onError(e);

                    if (isViewAttached())
                    {
                        getMvpView().hideLoading();
                        // Low storage gets its own warning; any other error is shown as a network
                        // error.
                        if (e instanceof LowMemoryException)
                        {
                            MessageHelper.showLowStorageWarning();
                        }
                        else
                        {
                            MessageHelper.showNetworkError();
                        }
                    }
                }

                @Override public void onComplete()
                {
                    super.onComplete();

                    if (!isViewAttached()) return;
                    getMvpView().updateAnimation(animation, 100);
                    // When no view stream is live or the view is recording, loading is hidden and
                    // selectAnimation runs again, which takes the exists branch if the download
                    // made the animation available.
                    if (downloadDisposable == null
                            || downloadDisposable.isDisposed()
                            || getMvpView().isRecording())
                    {
                        getMvpView().hideLoading();
                        selectAnimation(animation);
                    }
                }
            }, false);

            // The task's subscriber is kept in disposables so that it can be disposed together
            // with the others.
            disposables.add(animationDownloadTask.getSubscriber());
            downloadService.addTask(animationDownloadTask);
        }
    }

    /**
     * Passes each progress value to the view; at 100 loading is hidden and the stream disposed,
     * the latter even when no view is attached.
     */
    private void onDownloadProgress(Animation animation, Integer progress) throws Exception
    {
        if (isViewAttached())
        {
            getMvpView().addAnimation(animation, progress);

            if (progress == 100)
            {
                getMvpView().hideLoading();
            }
        }

        if (progress == 100)
        {
            downloadDisposable.dispose();
        }
    }

    /**
     * Disposes a live download stream, always disables saving and hides loading, and passes
     * isEnable to the camera-side view.
     */
    public final void cancelDownload(boolean isEnable)
    {
        if (view == null)
        {
            return;
        }

        if (downloadDisposable != null && !downloadDisposable.isDisposed())
        {
            downloadDisposable.dispose();
        }

        getMvpView().setSaveEnabled(false);
        view.setEnabled(isEnable);
        getMvpView().hideLoading();
        animationSelected = false;
    }

    public final void takePhoto()
    {
        getMvpView().stopRecording();
        // The bitmap arrives through onPhotoCaptured, and showEmpty is called right after the
        // request without waiting for it.
        view.getBitmap(this::onPhotoCaptured);
        getMvpView().showEmpty();
    }

    private void onPhotoCaptured(Bitmap tBitmap) throws Exception
    {
        new StringBuilder("takePhoto ").append(tBitmap.getWidth()).append(" ").append(tBitmap.getHeight());

        if (isViewAttached())
        {
            getMvpView().setBitmap(tBitmap);
        }
    }

    public final void clearPhoto()
    {
        getMvpView().setBitmap(null);
    }

    public final void processPhoto(final Bitmap photo, final OldImageEditorActivity.Request request)
    {
        getMvpView().openSharing();
        // Sharing is opened before saving starts; the image editor opens only when the saver's
        // result has a path, and a null path stops there.
        photoRepository.subscribe(photo, result -> openImageEditor(request, (PhotoSaver.ThumbnailResult) result));
    }

    private void openImageEditor(OldImageEditorActivity.Request request, PhotoSaver.ThumbnailResult thumbnail) throws Exception
    {
        if (thumbnail.path != null)
        {
            request.thumbnail = thumbnail.thumbnail;
            request.path = thumbnail.path;
            router.openImageEditor(request);
        }
    }

    /**
     * Called by the event bus for a ChatLeftEvent, matched by the onEvent method name, and reloads
     * the sticker packs.
     */
    public void onEvent(Event.ChatLeftEvent event)
    {
        loadAnimations();
    }

    /**
     * Camera-side view set through the view field, separate from the MVP view.
     */
    public interface ImageEditorView
    {
        void startRecording();

        void getBitmap(Consumer<Bitmap> callback);

        void setEnabled(boolean enabled);

        Disposable subscribeDownload();

        void stopCamera();

        void switchCamera();
    }
}
