/*
 * Lays out its visible children as a grid of equal cells, with every visible child measured to the
 * size of the largest one. onMeasure stores that largest width and height in fields that onLayout
 * reads, so layout depends on a measure pass having run first. onLayout tries column counts from
 * one upward and keeps the count at which the horizontal and vertical gaps come closest to equal.
 * It then places children row by row in child order, skipping those that are gone.
 */
package com.vg.tipcharge.ui.elems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup
{
    
    /**
     * Largest measured size among visible children, set in onMeasure and used by onLayout to work
     * out gaps.
     */
    private int maxChildWidth = 0;
    private int maxChildHeight = 0;
    
    public DashboardLayout(final Context context)
    {
        super(context, null);
    }
    
    public DashboardLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs, 0);
    }
    
    public DashboardLayout(final Context context, final AttributeSet attrs,
            final int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onLayout(final boolean changed, final int l,
            final int t, final int r, final int b)
    {
        final int w = r - l;
        final int h = b - t;
        final int childCount = getChildCount();
        int visibleChildCount = 0;
        for (int i = 0; i < childCount; i++)
        {
            if (getChildAt(i).getVisibility() != View.GONE)
            {
                visibleChildCount++;
            }
        }
        // With no visible children there is nothing to place, and returning here avoids a zero row
        // count in the cell-height division below.
        if (visibleChildCount == 0)
        {
            return;
        }
        int rowCount = 0;
        int colCount = 0;
        int xGap = 0;
        int yGap = 0;
        int prevErr = Integer.MAX_VALUE;
        colCount = 1;
        while (true)
        {
            // Row count is the ceiling of visible children over columns; for example, 5 children
            // in 2 columns gives 4/2+1 = 3 rows.
            rowCount = (visibleChildCount - 1) / colCount + 1;
            xGap = (w - maxChildWidth * colCount) / (colCount + 1);
            yGap = (h - maxChildHeight * rowCount) / (rowCount + 1);
            int err = Math.abs(yGap - xGap);
            // Grids that leave empty cells get a tenfold penalty, so a full grid wins unless its
            // gaps are far more uneven.
            if (rowCount * colCount != visibleChildCount)
            {
                err *= 10;
            }
            // The search continues while the error keeps dropping. The first pass always beats
            // Integer.MAX_VALUE, so the step-back branch never brings colCount below 1.
            if (err < prevErr)
            {
                prevErr = err;
            }
            else
            {
                // The first column count that does not improve the error is undone by going back
                // one column and recomputing. Decrementing visibleChildCount makes
                // visibleChildCount/colCount+1 equal the earlier ceiling. Example: a 400x400 area
                // holding four 100x100 children gives errors of 150 for 1 column, 0 for 2 columns,
                // and 41*10 for 3 columns, so the grid returns to 2x2 with 66-pixel gaps.
                visibleChildCount--;
                colCount--;
                rowCount = visibleChildCount / colCount + 1;
                xGap = (w - maxChildWidth * colCount) / (colCount + 1);
                yGap = (h - maxChildHeight * rowCount) / (rowCount + 1);
                break;
            }
            // A single row cannot get any shorter, so adding more columns gains nothing.
            if (rowCount == 1)
            {
                break;
            }
            colCount++;
        }
        // Gaps go negative when the largest child does not fit the chosen grid. Clamping them to
        // zero makes the cells shrink to share the available space.
        xGap = Math.max(0, xGap);
        yGap = Math.max(0, yGap);
        final int cellWidth = (w - (colCount + 1) * xGap) / colCount;
        final int cellHeight = (h - (rowCount + 1) * yGap) / rowCount;
        int visChildIdx = 0;
        for (int i = 0; i < childCount; i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
            {
                continue;
            }
            int row = visChildIdx / colCount;
            int col = visChildIdx % colCount;
            int x = xGap * (col + 1) + cellWidth * col;
            int y = yGap * (row + 1) + cellHeight * row;
            // With no gap, the last column or row stretches to the full width or height, so
            // rounding in the cell division leaves no unused strip at the edge.
            child.layout(x, y, 
                    (xGap == 0 && col == colCount - 1) ? w : x + cellWidth, 
                    (yGap == 0 && row == rowCount - 1) ? h : y + cellHeight);
            visChildIdx++;
        }
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec)
    {
        maxChildWidth = 0;
        maxChildHeight = 0;
        // First pass: each visible child may take up to the parent's size, which gives the largest
        // natural width and height.
        int childSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.AT_MOST);
        final int childSpecH = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.AT_MOST);
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                child.measure(childSpec, childSpecH);
                maxChildWidth = Math.max(maxChildWidth,
                        child.getMeasuredWidth());
                maxChildHeight = Math.max(maxChildHeight,
                        child.getMeasuredHeight());
            }
        }
        // Second pass: every visible child is forced to exactly the largest size, so all cells
        // start out the same size.
        childSpec = MeasureSpec.makeMeasureSpec(maxChildWidth,
                MeasureSpec.EXACTLY);
        final int childSpecHExactly = MeasureSpec.makeMeasureSpec(
                maxChildHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < childCount; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                child.measure(childSpec, childSpecHExactly);
            }
        }
        // Asks for the size of just one child; resolveSize fits this to the parent's spec, so an
        // EXACTLY spec overrides it.
        setMeasuredDimension(resolveSize(maxChildWidth, widthMeasureSpec),
                resolveSize(maxChildHeight, heightMeasureSpec));
    }
    
}
