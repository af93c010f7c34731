package com.cysavik.ar;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cysavik.ar.game.ArContent;
import com.cysavik.ar.game.TextArHolder;
import com.cysavik.ar.game.TitleArHolder;
import com.cysavik.ar.utils.ArBitmapHolderFactory;
import com.cysavik.util.AppUtils;

/**
 * Text entry laid over the AR view for one TEXT or TITLE holder. setContent fills it from the
 * holder's content; submitText hides it and hands the text, slot, holder type and colour (a title's
 * style) to the listener.
 */
public class AddTextView extends FrameLayout {

    public interface OnResultListener {
        void onResult(String text, int position, ArBitmapHolderFactory.TYPE type, int style);
    }

    public final EditText editText;
    private OnResultListener listener;
    private int position;
    private ArBitmapHolderFactory.TYPE type;
    private int style;

    public AddTextView(Context context) {
        this(context, null);
    }

    public AddTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The keyboard's action key submits.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            submitText();
            return true;
        });
    }

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    public void setContent(int position, ArBitmapHolderFactory.TYPE type, @Nullable ArContent content) {
        this.position = position;
        this.type = type;
        style = editText.getCurrentTextColor();
        String text = "";
        if (content instanceof TextArHolder.TextContent) {
            text = ((TextArHolder.TextContent) content).text;
        } else if (content instanceof TitleArHolder.TitleContent) {
            text = ((TitleArHolder.TitleContent) content).text;
            style = ((TitleArHolder.TitleContent) content).style;
        }
        editText.setText(text);
        editText.setSelection(editText.getText().length());
        editText.requestFocus();
    }

    public void submitText() {
        AppUtils.hideKeyboard(getContext(), editText);
        setVisibility(GONE);
        if (listener != null) {
            listener.onResult(editText.getText().toString(), position, type, style);
        }
    }
}
