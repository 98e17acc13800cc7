/*
 * Shows two pages in a pager that cannot be swiped, switched by a two-button segment control, with
 * a row of top buttons that changes with the page. onCreate builds the pager adapter, onCreateView
 * wires the pager and the segment control, and onViewCreated finds the top buttons and sets each
 * to open its screen through navigateForward. switchSegment is the one place that moves the pager
 * and restyles the buttons, and both the radio group listener and the public select methods lead
 * to it. Settling on the second page can open a describe dialog.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talvoro.R;
import com.talvoro.adapter.FreePagerAdapter;
import com.talvoro.dialog.DescribeFreeSeriesDialogFragment;
import com.talvoro.view.ViewPagerWithoutSwipe;

public class FreeFragment extends BaseFragment {

    /**
     * Built in onCreate, before onCreateView hands it to the pager, so a rebuilt view reuses the
     * same adapter.
     */
    private FreePagerAdapter pagerAdapter;
    private ViewPagerWithoutSwipe viewPager;
    private RadioButton leftButton;
    private RadioButton rightButton;

    /**
     * Text colors for the checked and unchecked segment button, read from resources when the
     * segment control is set up.
     */
    private int selectedColor;
    private int deselectedColor;

    private View genreButton;
    private View searchButton;
    private View favoriteView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pagerAdapter = new FreePagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free, container, false);

        return setupViewPager(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchButton = view.findViewById(R.id.topSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateForward(FreeBookTitleListFragment.newInstance());
            }
        });

        genreButton = view.findViewById(R.id.topGenre);
        genreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateForward(FreeGenreFragment.newInstance());
            }
        });

        favoriteView = view.findViewById(R.id.fsFavorite);
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateForward(FreeSeriesFavoriteFragment.newInstance());
            }
        });
        // Starts hidden to match page 0, the pager's default; switchSegment shows it only on the
        // right page.
        favoriteView.setVisibility(View.GONE);
    }

    /**
     * Needs the view to exist, since switchSegment touches the top buttons found in onViewCreated.
     * Checking a button that was not yet checked also fires the group listener, and the explicit
     * call makes the switch happen even when the button was already checked.
     */
    public void selectRightTab() {
        rightButton.setChecked(true);
        switchSegment(rightButton.getId());
    }

    public void selectLeftTab() {
        leftButton.setChecked(true);
        switchSegment(leftButton.getId());
    }

    /**
     * Same as selectRightTab, then opens the favorites list on top of this screen.
     */
    public void selectFavoriteTab() {
        rightButton.setChecked(true);
        switchSegment(rightButton.getId());
        navigateForward(FreeSeriesFavoriteFragment.newInstance());
    }

    private View setupViewPager(View parentView) {
        viewPager = (ViewPagerWithoutSwipe) parentView.findViewById(R.id.fragment_free_viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // the second page has settled into view
                if (positionOffsetPixels == 0 && position == 1) {
                    // Reached by setCurrentItem(1) in switchSegment as well as by any scroll, so
                    // picking the right segment can open the dialog.
                    showDescribeDialog();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setupSegmentControl(parentView);

        return parentView;
    }

    private void setupSegmentControl(View parentView) {
        selectedColor = ContextCompat.getColor(getActivity(), R.color.segColorSelected);
        deselectedColor = ContextCompat.getColor(getActivity(), R.color.segColorDeselected);

        RadioGroup radioGroup = (RadioGroup) parentView.findViewById(R.id.activity_store_segmentcontrol_radiogroup);
        leftButton = (RadioButton) parentView.findViewById(R.id.activity_store_segmentcontrol_leftbutton);
        rightButton = (RadioButton) parentView.findViewById(R.id.activity_store_segmentcontrol_rightbutton);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switchSegment(checkedId);
            }
        });
    }

    /**
     * Maps a checked button id to a page. The left id shows page 0 with search and genre visible.
     * The right id shows page 1 with the favorite button visible, genre GONE and search INVISIBLE,
     * so search keeps its space. Any other id only refreshes the adapter.
     */
    private void switchSegment(int checkedId) {
        if (pagerAdapter != null) {
            // Refreshes the adapter on every switch, before the page changes.
            pagerAdapter.notifyDataSetChanged();
        }
        if (checkedId == R.id.activity_store_segmentcontrol_leftbutton) {
            viewPager.setCurrentItem(0);

            leftButton.setTextColor(selectedColor);
            rightButton.setTextColor(deselectedColor);

            genreButton.setVisibility(View.VISIBLE);
            favoriteView.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.activity_store_segmentcontrol_rightbutton) {
            viewPager.setCurrentItem(1);

            leftButton.setTextColor(deselectedColor);
            rightButton.setTextColor(selectedColor);

            genreButton.setVisibility(View.GONE);
            favoriteView.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns early once isDescriptionShown reports true for the host activity; otherwise shows
     * the dialog in the child fragment manager under a fixed tag.
     */
    private void showDescribeDialog() {
        if (DescribeFreeSeriesDialogFragment.isDescriptionShown(getActivity()))
            return;

        DescribeFreeSeriesDialogFragment dialog = DescribeFreeSeriesDialogFragment.newInstance();
        dialog.show(getChildFragmentManager(), "describeDialog");
    }
}
