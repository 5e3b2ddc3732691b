/*
 * An ImageView that sizes itself to keep its drawable's intrinsic proportions, with the mode
 * chosen by an XML bit mask. onMeasure first turns the incoming measure specs into content limits
 * by removing padding. It then optionally shrinks those limits to a fraction of an ancestor view
 * found by id. Finally it hands the parent class exact specs derived from the drawable's intrinsic
 * size.
 */
package com.ixvivan.maroc.sharaapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean widthAspect ;
    private final boolean heightAspect ;
    /**
     * NO_ID turns off the ancestor limit, and so do both ratios at their default of 1.0.
     */
    private final int parentId ;
    private final double widthRatio ;
    private final double heightRatio ;

    public AspectRatioImageView( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 ) ;
    }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle ) ;
        // The TypedArray must not be read after the recycle call below returns it to the shared
        // pool.
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 ) ;
        // The aspect attribute is a bit mask. Bit 1 derives the height from the width, bit 2
        // derives the width from the height, and both set fits the drawable inside both limits.
        widthAspect = ( a.getInt( R.styleable.AspectRatioImageView_aspect, 0 ) & 1 ) == 1 ;
        heightAspect = ( a.getInt( R.styleable.AspectRatioImageView_aspect, 0 ) & 2 ) == 2 ;
        parentId = a.getResourceId( R.styleable.AspectRatioImageView_parentId, View.NO_ID ) ;
        widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f ) ;
        heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f ) ;
        a.recycle() ;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int extraWidth = getPaddingLeft() + getPaddingRight() ;
        int extraHeight = getPaddingTop() + getPaddingBottom() ;

        // The spec modes are ignored, so each size acts as a limit whether it is EXACTLY, AT_MOST
        // or UNSPECIFIED.
        double maxWidth = MeasureSpec.getSize( widthMeasureSpec ) - extraWidth ;
        double maxHeight = MeasureSpec.getSize( heightMeasureSpec ) - extraHeight ;

        // Limit the available size to a fraction of the ancestor with the configured id
        if ( parentId != View.NO_ID && ( widthRatio != 1 || heightRatio != 1 ) )
        {
            View parent = ( getParent() instanceof View ) ? ( View )getParent() : null ;
            while ( parent != null )
            {
                if ( parent.getId() == parentId )
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams() ;
                    if ( params != null )
                    {
                        // A fixed layout size wins over the last measured size. Example: a layout
                        // width of 600, widthRatio 0.5 and 20 of padding give parentMaxWidth 280.
                        // A result of zero or less is ignored by the checks below, so the spec
                        // limit stays.
                        double parentWidth = ( params.width > 0 ) ? params.width : parent.getMeasuredWidth() ;
                        double parentMaxWidth = parentWidth * widthRatio - extraWidth ;
                        double parentMaxHeight
                        = ( params.height > 0 )
                        ? params.height * heightRatio - extraHeight
                        : parent.getMeasuredHeight() * heightRatio - extraHeight ;

                        if ( parentMaxWidth > 0 && maxWidth > parentMaxWidth )
                            maxWidth = parentMaxWidth ;
                        if ( parentMaxHeight > 0 && maxHeight > parentMaxHeight )
                            maxHeight = parentMaxHeight ;
                    }
                    // Only the nearest ancestor with the id is used, even when its layout params
                    // are null.
                    break ;
                }
                // The window root above the top view is not a View, so the climb stops there.
                parent = ( parent.getParent() instanceof View ) ? ( View )parent.getParent() : null ;
            }
        }

        Drawable d = getDrawable() ;

        if ( d != null )
        {
            if ( widthAspect && heightAspect )
            {
                double w = d.getIntrinsicWidth() ;
                double h = d.getIntrinsicHeight() ;

                if ( w > 0 && h > 0 )
                {
                    // The smaller scale keeps both sides within their limits, and it can enlarge
                    // as well as shrink. Example: limits of 400x300 and a 200x100 drawable give
                    // scales 2 and 3, so the result is 400x200.
                    double ratio = Math.min( Math.abs( maxWidth / w ), Math.abs( maxHeight / h ) ) ;
                    w *= ratio ;
                    h *= ratio ;

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // is added back because the specs cover the whole view.
                    super.onMeasure( MeasureSpec.makeMeasureSpec( ( int )( w + 0.5 ) + extraWidth, MeasureSpec.EXACTLY ),
                                     MeasureSpec.makeMeasureSpec( ( int )( h + 0.5 ) + extraHeight, MeasureSpec.EXACTLY ) ) ;
                }
                else
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
            }
            else if ( widthAspect )
            {
                final int width = d.getIntrinsicWidth() ;
                if ( width > 0 )
                {
                    final int height = d.getIntrinsicHeight() ;

                    // Only the height is forced, and the width spec passes through unchanged.
                    // Example: a 300 limit and a 100x50 drawable give a height of 150.
                    double h = ( maxWidth * height ) / width ;
                    super.onMeasure( widthMeasureSpec,
                                     MeasureSpec.makeMeasureSpec( ( int )( h + 0.5 ) + extraHeight, MeasureSpec.EXACTLY ) ) ;
                }
                else
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
            }
            else if ( heightAspect )
            {
                final int height = d.getIntrinsicHeight() ;
                if ( height > 0 )
                {
                    final int width = d.getIntrinsicWidth() ;

                    // Mirror of the width case. Example: a 200 height limit and a 100x50 drawable
                    // give a width of 400.
                    double w = ( maxHeight * width ) / height ;
                    super.onMeasure( MeasureSpec.makeMeasureSpec( ( int )( w + 0.5 ) + extraWidth, MeasureSpec.EXACTLY ),
                                     heightMeasureSpec ) ;
                }
                else
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
            }
            else
                super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
        }
        else
            super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
    }
}
