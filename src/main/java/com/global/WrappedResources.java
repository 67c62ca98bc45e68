package com.global;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resources that stand in for another Resources object: built on the same assets, display
 * metrics and configuration, and handing text, colour and drawable lookups to the wrapped object,
 * so an activity can return it from getResources and still read everything the wrapped one has.
 */
public class WrappedResources extends Resources {

    private final Resources wrapped;

    public WrappedResources(Resources wrapped) {
        super(wrapped.getAssets(), wrapped.getDisplayMetrics(), wrapped.getConfiguration());
        this.wrapped = wrapped;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return wrapped.getText(id);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        return wrapped.getString(id);
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        return wrapped.getString(id, formatArgs);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        return wrapped.getColor(id, theme);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        return wrapped.getDrawable(id, theme);
    }
}
