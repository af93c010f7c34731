/*
 * Fragment that edits the text of an AR text or title item and hands it back to ARActivity.
 * onCreateView reads the content, item type and position from its arguments, lays out the input
 * for that type, prefills it and makes the engine visible; onDestroyView hides the engine and
 * keyboard again. A tap on the background, the IME Done action and a back press while the keyboard
 * is up all end in submitText. submitText sends the trimmed text, position, type and colour to the
 * activity and then closes through the activity's back handling. The type field sets the length
 * limit, the counter and which colour is sent.
 */
package com.cysavik.ar;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavik.ar.game.ArContent;
import com.cysavik.ar.game.TextArHolder;
import com.cysavik.ar.game.TitleArHolder;
import com.cysavik.ar.utils.ArBitmapHolderFactory;
import com.cysavik.ar.utils.ArBitmapHolderFactory.TYPE;
import com.cysavik.ar.utils.view.ColorSeekBar;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.BackPressKeyboardListener;
import com.cysavik.ui.view.chat.DispatchKeyFrameLayout;
import com.cysavik.util.AppUtils;

import java.util.Locale;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class AddTextFragment extends Fragment {

    private static final String TAG = "j";

    private EditText commentInput;
    private TextView counterView;
    private View commentContainer;
    private ColorSeekBar colorSeekBar;

    /**
     * Item position from the arguments, -1 when absent; passed unchanged to setArHolderText.
     */
    private int position;
    /**
     * Set from the arguments before any text is set, because getMaxLength, which the counter
     * watcher and the input filter use, depends on it.
     */
    private TYPE type;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_text, container, false);
        // A tap on the root view that no child consumes submits the text and closes the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                submitText();
            }
        });

        // The cast requires fragment_add_text to have a DispatchKeyFrameLayout as its root; a back
        // press with the keyboard up drops focus and submits, and returning true marks the back
        // press handled.
        final DispatchKeyFrameLayout layout = (DispatchKeyFrameLayout) view;
        layout.setBackPressedListener(new BackPressKeyboardListener() {
            @Override
            public final boolean backPressedWhileKeyboardShown() {
                commentInput.clearFocus();
                submitText();
                return true;
            }
        });
        commentContainer = view.findViewById(R.id.comment_container);
        commentInput = (EditText) view.findViewById(R.id.comment_text);

        // Tinting the input's background drawable with the transparent colour in SRC_IN mode hides
        // the default underline.
        commentInput.getBackground().setColorFilter(getResources().getColor(R.color.transparent), PorterDuff.Mode.SRC_IN);
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the Done action submits; other actions return false so their default
                // handling proceeds.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitText();
                    return true;
                }
                return false;
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public final void afterTextChanged(final Editable s) {
                // Shows length over limit, e.g. 12 characters of a title read 12/30; this also
                // fires for the setText calls below, so counterView must already be found by then.
                counterView.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), getMaxLength()));
            }

        });
        counterView = (TextView) view.findViewById(R.id.text_counter);
        colorSeekBar = (ColorSeekBar) view.findViewById(R.id.color_seek_bar);

        final Bundle arguments = getArguments();
        final ArContent content = arguments.getParcelable("sdfsdf8s7d9f87s9d8f710");
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the string is missing.
        type = ArBitmapHolderFactory.TYPE.valueOf(arguments.getString("asd8f87asd0987f9s0a11"));
        switch (type) {
            case TEXT:
                final int screenHeight = TinyDbWrap.TinyDbHolder.getInstance().getScreenHeight();
                // Half the difference between the display height and the stored screen height:
                // with 1920 display pixels and a stored 1800, topMargin is (1920 - 1800) / 2 = 60.
                final int topMargin = (getResources().getDisplayMetrics().heightPixels - screenHeight) / 2;
                // The params are edited in place before the view is attached, so they apply at the
                // first layout without a setLayoutParams call.
                final FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams) commentContainer.getLayoutParams();
                containerLayoutParams.gravity = Gravity.END;
                containerLayoutParams.topMargin = topMargin;

                // Prefills only when ArContent.isValid accepts the content; the cast assumes TEXT
                // arguments carry a TextArHolder.TextContent.
                if (ArContent.isValid(content)) {
                    final TextArHolder.TextContent text = (TextArHolder.TextContent) content;
                    commentInput.setText(text.text);
                }
                commentInput.setHint(R.string.ar_tap_to_add_message_placeholder);
                break;
            case TITLE:
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) commentContainer.getLayoutParams();
                params.gravity = Gravity.END;
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.title_container_right_margin);
                params.bottomMargin = 0;
                // The colour bar is set up and made visible only for titles; its current colour
                // later tints the input and is what submitText sends.
                colorSeekBar.setMaxPosition(100);
                colorSeekBar.setColorBarPosition(100);
                colorSeekBar.setShowAlphaBar(false);
                colorSeekBar.setThumbHeight(47);
                colorSeekBar.setBarHeight(9);
                colorSeekBar.setColorSeeds(R.array.material_colors);
                colorSeekBar.setVisibility(View.VISIBLE);
                colorSeekBar.setOnInitDoneListener(AddTextFragment::onInitDone);
                colorSeekBar.setOnColorChangeListener(this::onColorChanged);
                if (ArContent.isValid(content)) {
                    final TitleArHolder.TitleContent titleContent = (TitleArHolder.TitleContent) content;
                    // The saved style is passed to setColor, restoring the title's colour before
                    // its text is shown.
                    colorSeekBar.setColor(titleContent.style);
                    commentInput.setText(titleContent.text);
                }
                commentInput.setHint(R.string.ar_tap_to_add_title_placeholder);
                break;
        }
        // The length filter is added after any prefill, limiting later edits to getMaxLength
        // characters.
        commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxLength())});
        ((ARActivity) getActivity()).setEngineVisible(true);
        position = arguments.getInt("348c7n5938745m89", -1);
        return view;
    }

    private static void onInitDone() {
    }

    private void onColorChanged(final int colorPosition, final int alphaPosition, final int color) {
        // Tints the input with the colour read back from colorSeekBar rather than with the color
        // argument.
        commentInput.setTextColor(colorSeekBar.getColor());
        new StringBuilder("===colorPosition:").append(colorPosition).append("-alphaPosition:").append(alphaPosition).append("-ColorIndexPosition:").append(colorSeekBar.getColorIndexPosition(color)).append("-color:").append(color).append("===");
    }

    private int getMaxLength() {
        // 30 characters for titles, 75 for text and any other type.
        return type == TYPE.TITLE ? 30 : 75;
    }

    public final void submitText() {
        // Leading and trailing whitespace is dropped; an empty result is still sent. Titles send
        // the bar's colour, every other type sends black.
        final String text = commentInput.getText().toString().trim();
        ((ARActivity) getActivity()).setArHolderText(text, position, type, ((type == TYPE.TITLE) ? colorSeekBar.getColor() : Color.BLACK), null);
        getActivity().onBackPressed();
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus and keyboard are requested once the view exists, so typing can start at once.
        AppUtils.focusAndShowKeyboard(getActivity(), commentInput);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ARActivity) getActivity()).setEngineVisible(false);
        // Reverses onCreateView: the engine shown there is hidden on the line above, and the
        // keyboard is dismissed.
        AppUtils.hideKeyboard(getActivity(), commentInput);
    }
}
