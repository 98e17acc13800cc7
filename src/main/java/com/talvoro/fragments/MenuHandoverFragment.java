/*
 * Handover menu screen with a back button and two buttons that push either the export screen or
 * the import screen on top of this one.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvoro.R;

public class MenuHandoverFragment extends BaseFragment {

    public static MenuHandoverFragment newInstance() {
        return new MenuHandoverFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_handover, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Popping the back stack returns to the menu screen that pushed this one.
        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        // Opens the screen that shows and shares the handover key.
        view.findViewById(R.id.handoverExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateForward(MenuHandoverExportFragment.newInstance());
            }
        });

        // Opens the import screen through the same navigateForward path.
        view.findViewById(R.id.handoverImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateForward(MenuHandoverImportFragment.newInstance());
            }
        });
    }
}
