/*
 * Hosts the store screen: a pager that does not swipe, showing two pages from StorePagerAdapter,
 * switched by a two-button segment control, plus header buttons for search and the genre list.
 * onCreate builds the adapter on the child fragment manager, so the page fragments are nested in
 * this one. onCreateView then wires the pager, the segment group and the header buttons. Checking
 * a segment moves the pager to page 0 or 1, colours the checked button red and the other white.
 */
package com.talvoro.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvoro.R;
import com.talvoro.adapter.StorePagerAdapter;
import com.talvoro.view.ViewPagerWithoutSwipe;

public class StoreFragment extends BaseFragment {

    /**
     * Created once per instance in onCreate, before onCreateView attaches it to the pager.
     */
    private StorePagerAdapter pagerAdapter;

    private View rootView;
    private ViewPagerWithoutSwipe viewPager;
    private RadioGroup segmentGroup;
    private RadioButton leftButton;
    private RadioButton rightButton;

    public StoreFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pagerAdapter = new StorePagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_store, container, false);
        return setupViews(rootView);
    }

    /**
     * Returns the view it was given, so onCreateView can return the result directly.
     */
    private View setupViews(View view) {
        viewPager = (ViewPagerWithoutSwipe) view.findViewById(R.id.fragment_store_viewpager);
        viewPager.setAdapter(pagerAdapter);

        setupSegmentControl(view);

        // ヘッダーバー左のボタン（検索）
        ImageButton searchButton = (ImageButton) view.findViewById(R.id.activity_store_backbutton);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is opened through navigateBackward and the genre list below through
                // navigateForward, both inherited from BaseFragment.
                navigateBackward(SearchFragment.newInstance());
            }
        });

        // ヘッダーバー右のボタン（ジャンル一覧）
        ImageButton headerNextButton = (ImageButton) view.findViewById(R.id.store_activity_titlebar_right);
        headerNextButton.setVisibility(View.VISIBLE);
        headerNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateForward(GenreListFragment.newInstance());
            }
        });

        return view;
    }

    private void setupSegmentControl(View view) {
        // セグメントコントロール
        segmentGroup = (RadioGroup) view.findViewById(R.id.activity_store_segmentcontrol_radiogroup);
        leftButton = (RadioButton) view.findViewById(R.id.activity_store_segmentcontrol_leftbutton);
        rightButton = (RadioButton) view.findViewById(R.id.activity_store_segmentcontrol_rightbutton);

        // No segment is checked here, so colours and page change only after the user's first check
        // change.
        segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectSegment(checkedId);
            }
        });
    }

    private void selectSegment(int checkedId) {
        // notifyDataSetChanged runs on every segment change, before the current item moves.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        // Example: checking the right button gives its id, so the pager shows item 1 and the right
        // label turns red; any other id leaves the page and colours as they were.
        if (checkedId == R.id.activity_store_segmentcontrol_leftbutton) {
            viewPager.setCurrentItem(0);
            leftButton.setTextColor(Color.RED);
            rightButton.setTextColor(Color.WHITE);
        } else if (checkedId == R.id.activity_store_segmentcontrol_rightbutton) {
            viewPager.setCurrentItem(1);
            leftButton.setTextColor(Color.WHITE);
            rightButton.setTextColor(Color.RED);
        }

    }
}
