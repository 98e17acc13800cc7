// Stand-in for the AppDriver SDK's dialog: shows the layout it is given, in the style its
// "style" argument names.
package net.jalnedor.appdriver.sdk.compress;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdDialogFragment extends DialogFragment {
    private FrameLayout contentLayout;

    void setContentLayout(FrameLayout layout) {
        contentLayout = layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(getArguments().getInt("style"), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return contentLayout;
    }
}
