/*
 * Wraps a TextView's width as a Property for animators: get returns getWidth boxed as an Integer,
 * and set expects an Integer that it passes to setWidth.
 */
package com.cysavik.util.animation;

import android.util.Property;
import android.widget.TextView;

public final class WidthProperty extends Property
{

    @Override
    public final Object get(final Object object)
    {
        return ((TextView) object).getWidth();
    }

    @Override
    public final void set(final Object object, final Object value)
    {
        ((TextView) object).setWidth((Integer) value);
    }

    public WidthProperty(Class type, String name)
    {
        super(type, name);
    }

}
