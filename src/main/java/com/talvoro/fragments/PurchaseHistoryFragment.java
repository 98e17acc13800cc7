/*
 * Shows the purchase history as a two-page pager whose page is picked through a two-button segment
 * control. onCreate builds the pager adapter once, and onViewCreated wires the back button,
 * attaches the adapter and registers the segment listener. Each checked-state change refreshes the
 * adapter, recolors both buttons and moves the pager to page 0 for the left button or page 1 for
 * the right.
 */
package com.talvoro.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvoro.R;
import com.talvoro.adapter.PurchaseHistoryPagerAdapter;
import com.talvoro.view.ViewPagerWithoutSwipe;

/**
 * 購入済マンガを表示するフラグメントです。
 */
public class PurchaseHistoryFragment extends BaseFragment {
    /**
     * Created in onCreate rather than with the view, so the same adapter is reattached each time
     * the view is rebuilt.
     */
    private PurchaseHistoryPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private RadioGroup segmentGroup;
    private RadioButton leftButton;
    private RadioButton rightButton;

    public static PurchaseHistoryFragment newInstance() {
        return new PurchaseHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragment manager holds the pages, so they live inside this fragment rather
        // than in the manager that holds this fragment.
        pagerAdapter = new PurchaseHistoryPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purchase_history, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pops the top back-stack entry of the manager that holds this fragment, returning to the
        // previous screen.
        view.findViewById(R.id.purchaseHistoryBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // ViewPager、セグメントコントロール作成
        viewPager = (ViewPagerWithoutSwipe) view.findViewById(R.id.activity_purchasehistory_viewpager);
        viewPager.setCurrentItem(0);
        viewPager.setAdapter(pagerAdapter);
        // Registering the listener does not report the button already checked in the layout, so
        // colors and page stay as the layout sets them until the first change.
        initSegmentControl(view);
    }

    /**
     * セグメントコントロールの初期設定をセットします。
     */
    private void initSegmentControl(View view) {
        segmentGroup = (RadioGroup) view.findViewById(R.id.activity_purchasehistory_segmentcontrol_radiogroup);
        leftButton = (RadioButton) view.findViewById(R.id.activity_purchasehistory_segmentcontrol_leftbutton);
        rightButton = (RadioButton) view.findViewById(R.id.activity_purchasehistory_segmentcontrol_rightbutton);
        segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                onSegmentChanged(checkedId);
            }
        });
    }

    /**
     * セグメントコントロール選択時に呼び出されます。
     */
    private void onSegmentChanged(int checkedId) {
        // notifyDataSetChanged makes the pager query the adapter again before the page is switched
        // below.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        updateButtonColors(checkedId);
        selectPage(checkedId);
    }

    /**
     * ボタンの色を更新します。
     */
    private void updateButtonColors(int checkedId) {
        // checkedId is the view id of the newly checked button. Tapping the right button makes the
        // left text white and the right text red. An id matching neither branch, such as -1 from a
        // cleared group, leaves both colors unchanged.
        if (checkedId == R.id.activity_purchasehistory_segmentcontrol_leftbutton) {
            leftButton.setTextColor(Color.RED);
            rightButton.setTextColor(Color.WHITE);
        } else if (checkedId == R.id.activity_purchasehistory_segmentcontrol_rightbutton) {
            leftButton.setTextColor(Color.WHITE);
            rightButton.setTextColor(Color.RED);
        }
    }

    /**
     * ページを選択します。
     */
    private void selectPage(int checkedId) {
        // The left button maps to page 0 and the right button to page 1, so this mapping must
        // follow the adapter's page order.
        if (checkedId == R.id.activity_purchasehistory_segmentcontrol_leftbutton) {
            viewPager.setCurrentItem(0);
        } else if (checkedId == R.id.activity_purchasehistory_segmentcontrol_rightbutton){
            viewPager.setCurrentItem(1);
        }
    }

}
