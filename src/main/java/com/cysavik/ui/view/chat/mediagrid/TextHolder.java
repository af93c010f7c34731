/*
 * Grid cell holding one text view, looked up once and given the app's regular typeface at
 * construction, so the typeface need not be applied again when the text changes.
 */
package com.cysavik.ui.view.chat.mediagrid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppFonts;

public final class TextHolder extends RecyclerView.ViewHolder {
    public final TextView text;

    public TextHolder(View itemView) {
        super(itemView);
        this.text = (TextView) itemView.findViewById(R.id.text);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(text);
    }
}
