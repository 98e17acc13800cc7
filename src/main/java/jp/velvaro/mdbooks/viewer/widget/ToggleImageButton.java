/*
 * Turns an ImageButton into a two-state toggle that stores its checked flag as the View's selected
 * state, so drawables keyed on state_selected reflect it. Each click flips the state before normal
 * click handling runs. Every setChecked call reports the value to the listener, even when it is
 * unchanged.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import jp.velvaro.mdbooks.viewer.R;

public class ToggleImageButton extends ImageButton implements Checkable {
    private OnCheckedChangeListener listener;

    public ToggleImageButton(Context context) {
        super(context);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:checked from the ToggleImageButton styleable. The listener is still null
        // here, so the initial value is not reported.
        setChecked(attrs);
    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setChecked(attrs);
    }

    private void setChecked(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleImageButton);
        boolean checked = typedArray.getBoolean(R.styleable.ToggleImageButton_android_checked, false);
        setChecked(checked);
        typedArray.recycle();
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return listener;
    }

    /**
     * 押下状態を返します
     *
     * @return 押下状態がONの場合true
     */
    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public boolean performClick() {
        // Toggling first means click listeners already see the new checked state.
        toggle();
        return super.performClick();
    }

    /**
     * 押下状態を変更します
     *
     * @param check 押下状態がONの場合true
     */
    @Override
    public void setChecked(boolean check) {
        setSelected(check);

        if (listener != null) {
            listener.onCheckedChanged(this, check);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 押下状態を切り替えます
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleImageButton toggleImageButton, boolean checked);
    }
}
