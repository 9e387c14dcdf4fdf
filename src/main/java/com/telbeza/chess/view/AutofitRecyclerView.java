/*
 * A RecyclerView that lays items out in a grid and picks the number of columns from its measured
 * width. An optional android:columnWidth attribute gives the target column width; each measure
 * divides the width by it and sets the span count on the grid manager made at construction.
 * Without that attribute the grid keeps its starting count of two columns.
 */
package com.telbeza.chess.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutofitRecyclerView extends RecyclerView {
    private GridLayoutManager layoutManager;
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Yields -1 when the attribute is missing, which turns off the autofit in onMeasure.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Two spans is the fixed count used when no column width is set.
        layoutManager = new GridLayoutManager(getContext(), 2);
        setLayoutManager(layoutManager);
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        // Returns the field so callers get the GridLayoutManager built in init.
        return layoutManager;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (columnWidth > 0) {
            // Integer division floors: a 1000px view with 300px columns gets 3 spans. A view
            // narrower than one column still gets 1 instead of 0, which GridLayoutManager rejects.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
