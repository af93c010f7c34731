package com.fenlelix.imagepicker.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import com.cysavik.cnsn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picker's frame that can be made square from its attributes. */
@RunWith(RobolectricTestRunner.class)
public class CustomFrameLayoutTest {

    /** Each frame keeps its own attributes, and a child fills the frame's width and height. */
    @Test
    public void framesKeepTheirOwnAttributesAndChildrenFillThem() {
        Context context = RuntimeEnvironment.getApplication();
        CustomFrameLayout square = new CustomFrameLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.matchWidth, "true").build());
        CustomFrameLayout plain = new CustomFrameLayout(context, Robolectric.buildAttributeSet().build());
        View child = new View(context);
        plain.addView(child);
        int width = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY);

        square.measure(width, height);
        plain.measure(width, height);
        plain.layout(0, 0, 1080, 1920);

        assertEquals(1080, square.getMeasuredHeight());
        assertEquals(1080, child.getWidth());
        assertEquals(1920, child.getHeight());
    }
}
