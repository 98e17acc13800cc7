/*
 * Shows a one-time guide overlay. create returns a fragment only while the SharedPreferences flag
 * under the given id is unset. onCreateView sets that flag as soon as the guide view is built, so
 * later create calls with that id return null. Tapping anywhere on the guide pops the back stack
 * to dismiss it.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.velvaro.mdbooks.viewer.R;

public class GuideFragment extends Fragment {

    private static SharedPreferences getPreferences(Context context) {
        String PREF_NAME = "MDBViewerGuide";
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates instance for guide fragment.
     *
     * @param context context
     * @param id      unique id to store status
     * @param layout  guide view layout
     * @return newly created fragment for guide, or null if the guide was already shown
     */
    public static GuideFragment create(Context context, String id, int layout) {
        GuideFragment fragment = null;
        SharedPreferences sp = getPreferences(context);
        // A missing key reads as false, so a guide not shown before gets a fragment; callers must
        // handle the null result otherwise.
        if (!sp.getBoolean(id, false)) {
            Bundle args = new Bundle();
            args.putString("name", id);
            args.putInt("layout", layout);
            fragment = new GuideFragment();
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        String name = getName();
        int layout = getArguments().getInt("layout");
        SharedPreferences sp = getPreferences(getActivity());
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // create call right after this also returns null.
        sp.edit().putBoolean(name, true).apply();
        View v = inflater.inflate(layout, container, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }
        });
        ImageView iconImageView = (ImageView) v.findViewById(R.id.guide_icon);
        // Guide layouts may omit the icon view; when it is present it is tinted opaque white.
        if (iconImageView != null)
            iconImageView.setColorFilter(Color.argb(255, 255, 255, 255));

        return v;
    }

    public String getName() {
        return getArguments().getString("name");
    }
}
