/*
 * Copies a captured photo or video to its share or save location away from the caller's thread.
 * buildObservable wraps a single call to resolvePath in a Flowable; the two schedulers given at
 * construction are handed to BaseUseCase. The emitted LoadResult carries the new path together
 * with the unchanged content type. resolvePath is also public and static, so it can be called
 * directly as a blocking call.
 */
package com.telrorix.presentation.post_proc;

import com.cysavik.ar.share.ARShareInteractor;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.gl.timing.ArFileNaming;
import com.cysavik.service.download.FileUtils;
import com.cysavik.util.AppUtils;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.io.File;
import java.io.IOException;

public final class FileResolvePresenter extends BaseUseCase<FileResolvePresenter.LoadResult, FileResolvePresenter.LoadRequest> {


    public FileResolvePresenter(Scheduler subscribeOnScheduler, Scheduler observeOnScheduler) {
        super(subscribeOnScheduler, observeOnScheduler);
    }

    @Override
    protected final Flowable<LoadResult> buildObservable(LoadRequest data) {
        final LoadRequest request = data;
        // fromCallable defers the copy until subscription and emits one item or an error, so an
        // IOException or the IllegalArgumentException from resolvePath reaches the subscriber's
        // error path instead of being thrown here.
        return Flowable.fromCallable(() -> prepareRequest(request));


    }

    private static LoadResult prepareRequest(LoadRequest request) throws Exception {
        String copiedFile = resolvePath(request.type, request.path, request.download);
        return new LoadResult(copiedFile, request.type);
    }

    /**
     * saveToCache true takes the share branch and false takes the save branch. VIDEO and VIDEO_AR
     * are handled alike, and any other type throws IllegalArgumentException before anything is
     * copied.
     */
    public static String resolvePath(FinalType contentType, String path, boolean saveToCache) throws IOException {
        String copiedFile;
        if (saveToCache) {
            switch (contentType) {
                case PHOTO:
                    // The photo is copied synchronously into the share file, and that file's
                    // absolute path is returned.
                    File shared = FileUtils.getShareFile(ArFileNaming.photoShareName());
                    AppUtils.copyFile(new File(path), shared);
                    copiedFile = shared != null ? shared.getAbsolutePath() : null;
                    break;

                case VIDEO:
                case VIDEO_AR:
                    File sharedCache = FileUtils.getShareFile(ArFileNaming.videoShareName());
                    copiedFile = ARShareInteractor.cacheFilePath(path, sharedCache);
                    break;

                default:
                    throw new IllegalArgumentException("Wrong messageType");
            }
        } else {
            switch (contentType) {
                case PHOTO:
                    copiedFile = ARShareInteractor.getCopyPath(path, ArFileNaming.photoSaveName());
                    break;

                case VIDEO:
                case VIDEO_AR:
                    copiedFile = ARShareInteractor.getCopyPath(path, ArFileNaming.videoSaveName());
                    break;

                default:
                    throw new IllegalArgumentException("Wrong messageType");
            }
            // Only saved copies are passed to AppUtils.scanMediaFile; share copies are not.
            AppUtils.scanMediaFile(copiedFile);
        }
        return copiedFile;
    }

    /**
     * Input for buildObservable; download set to true selects the share branch of resolvePath.
     */
    public static final class LoadRequest {
        String path;
        FinalType type;
        boolean download;

        public LoadRequest(String path, FinalType type, boolean download) {
            this.path = path;
            this.type = type;
            this.download = download;
        }
    }

    public static final class LoadResult {
        public LoadResult(String path, FinalType type) {
            this.path = path;
            this.type = type;
        }

        public final String getPath() {
            return path;
        }

        public final FinalType getType() {
            return type;
        }

        String path;
        FinalType type;
    }
}
