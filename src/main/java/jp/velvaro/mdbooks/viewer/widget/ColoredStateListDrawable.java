/*
 * Wraps another Drawable and, on each state change, tints it with the colour the ColorStateList
 * gives for that state. It draws it at about half opacity when the state lacks enabled. With no
 * list set, any earlier filter is cleared and the wrapped drawable draws as is.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.util.StateSet;

/**
 * 設定済みのリソースにColorStateListから色を設定するDrawable
 *
 * <p>
 *     このDrawableはwrapで指定したDrawableに対しcolorStateListから色を抜き出し、
 *     色・透明度を操作します
 * </p>
 *
 * <p>
 *     PorterDuff.Modeは、{@link android.graphics.PorterDuff.Mode#SRC_ATOP}固定です
 * </p>
 */
public class ColoredStateListDrawable extends DrawableWrapper {
    private ColorStateList colorStateList;

    public ColoredStateListDrawable(Drawable wrap) {
        super(wrap);
    }

    public void setColorStateList(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean setState(final int[] stateSet) {
        if (colorStateList == null) {
            clearColorFilter();
            return super.setState(stateSet);
        } else {
            boolean enabled = StateSet.stateSetMatches(new int[]{android.R.attr.state_enabled}, stateSet);
            int colorForState = colorStateList.getColorForState(stateSet, colorStateList.getDefaultColor());
            // OR-ing 0xFF000000 makes the colour opaque, so transparency comes only from setAlpha
            // below: 255 when enabled, 127 otherwise.
            setColorFilter(new PorterDuffColorFilter(colorForState | 0xFF000000, PorterDuff.Mode.SRC_ATOP));
            setAlpha(enabled ? 255 : 127);
            return super.setState(stateSet);
        }
    }
}
