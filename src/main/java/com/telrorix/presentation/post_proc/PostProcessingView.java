/*
 * Screen callbacks to stop playback and to show a result path, an error or a saved notice.
 */
package com.telrorix.presentation.post_proc;

import com.cysavik.basemvp.MvpView;

public interface PostProcessingView extends MvpView {

    void stopPlayback();

    void showResult(String basePath, FinalType type);

    void showError();

    void showSavedToGallery();

}
