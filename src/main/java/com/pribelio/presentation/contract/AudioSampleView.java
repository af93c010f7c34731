/*
 * View contract that joins the base MVP view and the presenter's nested editor view, and adds a
 * way to receive an ObtainBitmapTask sample.
 */
package com.pribelio.presentation.contract;

import com.cysavik.basemvp.MvpView;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;
import com.pribelio.presentation.ImageEditorPresenter;

public interface AudioSampleView extends MvpView, ImageEditorPresenter.ImageEditorView {
    void setSample(ObtainBitmapTask sample);
}
