/*
 * Measures a ListView as tall as the sum of its visible rows plus their dividers. The result is
 * capped at the parent's limit when the height spec is AT_MOST, and an EXACTLY spec keeps the
 * height ListView measured. Every row is built fresh from the adapter, so one measure pass costs
 * one getView call per item.
 */
package com.talvoro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MaxHeightListView extends ListView {
    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Max Height
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int height = 0;

        if(heightMode == MeasureSpec.EXACTLY) {
            height = getMeasuredHeight();
        } else {
            // UNSPECIFIED and AT_MOST both reach this branch; with no adapter, or an empty one,
            // height stays 0.
            ListAdapter listAdapter = this.getAdapter();

            if(listAdapter != null && !listAdapter.isEmpty()) {
                int itemsLength = listAdapter.getCount();
                int hiddenItems = 0;

                for(int i=0; i < itemsLength; i++) {
                    // A null convertView makes the adapter create a new row each time, which is
                    // the allocation the lint suppression covers.
                    View item = listAdapter.getView(i, null, this);
                    // Hidden
                    if(item.getVisibility() != View.VISIBLE) {
                        hiddenItems++;
                        continue;
                    }

                    if(item instanceof ViewGroup) {
                        // ViewGroup rows get wrap-content list params, replacing any params the
                        // adapter set, before they are measured.
                        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        item.setLayoutParams(lp);
                    }

                    // Rows are measured with the list's own specs, so under AT_MOST each row is
                    // limited to the list's maximum height.
                    item.measure(widthMeasureSpec, heightMeasureSpec);
                    height += item.getMeasuredHeight();
                }

                // hiddenItems counts the hidden items, so dividers are added only for visible
                // ones. Example: 5 items, 1 hidden, divider 2 px gives 4 * 2 = 8 px.
                height += (itemsLength - hiddenItems) * getDividerHeight();
            }

            // Example: rows totalling 900 px with maxHeight 600 give 600 under AT_MOST, while
            // under UNSPECIFIED the 900 stands.
            if(heightMode == MeasureSpec.AT_MOST) {
            	if(height > maxHeight) {
	                if(height > maxHeight) {
	                    height = maxHeight;
	                }
            	}
            }
        }

		// Width comes from super.onMeasure; only the height is replaced.
		setMeasuredDimension(getMeasuredWidth(), height);
    }
}
