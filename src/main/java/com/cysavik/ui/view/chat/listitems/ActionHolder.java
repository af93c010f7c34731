/*
 * Abstract base for action rows that looks up a container view and a text label once, at
 * construction, for subclasses to fill when they bind.
 */
package com.cysavik.ui.view.chat.listitems;

import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;

public abstract class ActionHolder extends BaseHolder {
    protected TextView text;
    protected final View container;

    public ActionHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.container);
        text = itemView.findViewById(com.cysavik.cnsn.R.id.text);
    }
}
