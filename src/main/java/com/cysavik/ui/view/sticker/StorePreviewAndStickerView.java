/*
 * Store variant of the search preview-and-sticker view. It loads images with the banner display
 * options and inflates the store layout, while its overrides make stub tinting and play toggling
 * do nothing and report every case as not uncertain.
 */
package com.cysavik.ui.view.sticker;

import android.content.Context;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.util.image.ImageOptions;

public class StorePreviewAndStickerView extends SearchPreviewAndStickerView
{
    public StorePreviewAndStickerView(Context context)
    {
        super(context);
    }

    public StorePreviewAndStickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StorePreviewAndStickerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected DisplayImageOptions getImageLoaderOptions()
    {
        return ImageOptions.DisplayOptions.getInstance().bannerOptions;
    }

    @Override
    protected final void applyStubTint()
    {
    }

    /**
     * Does nothing for {@link StorePreviewAndStickerView}.
     */
    @Override
    protected final void setNeedPlay(Sticker sticker, boolean visible)
    {
    }

    @Override
    protected final boolean resolveUncertain(boolean uncertain)
    {
        // Returns false whatever the argument is.
        return false;
    }

    @Override
    protected int getLayout()
    {
        return R.layout.store_sticker_and_preview;
    }
}
