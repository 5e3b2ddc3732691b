/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each test builds the view from an
 * attribute set, measures it with exact width and height specs, and compares the measured size as
 * "WxH" text. The cases cover sizing from the drawable's proportions in width, height and combined
 * mode; limiting the space by widthRatio against the ancestor named by parentId; an ancestor id
 * that no ancestor has; a drawable with no intrinsic size; and the header in the app's inflated
 * layout.
 */
package com.ixvivan.maroc.sharaapp;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity( Activity.class ).get() ;

    private AspectRatioImageView view( String aspect, String widthRatio, Drawable drawable )
    {
        // When a widthRatio is given, the helper always points parentId at the content id, so each
        // test controls the limit by whether some ancestor carries that id.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute( R.attr.aspect, aspect ) ;
        if ( widthRatio != null )
            attrs.addAttribute( R.attr.widthRatio, widthRatio ).addAttribute( R.attr.parentId, "@android:id/content" ) ;
        AspectRatioImageView view = new AspectRatioImageView( activity, attrs.build() ) ;
        view.setImageDrawable( drawable ) ;
        return view ;
    }

    /**
     * Setting the intrinsic width and height pins the drawable's proportions to exactly these
     * numbers.
     */
    private static Drawable sized( int width, int height )
    {
        ShapeDrawable drawable = new ShapeDrawable() ;
        drawable.setIntrinsicWidth( width ) ;
        drawable.setIntrinsicHeight( height ) ;
        return drawable ;
    }

    /**
     * Both specs are EXACTLY, so any difference between the result and the offered size comes from
     * the view itself.
     */
    private static String measure( View view, int width, int height )
    {
        view.measure( MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) ) ;
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight() ;
    }

    @Test
    public void theMainLayoutsHeaderTakesItsHeightFromItsWidth()
    {
        ViewGroup layout = ( ViewGroup )LayoutInflater.from( activity ).inflate( R.layout.audio485990, null ) ;
        View header = layout.findViewById( R.id.header ) ;
        // The 960 width yields a 320 height, one third of it, while the offered 2000 height is not
        // used.
        assertEquals( "960x320", measure( header, 960, 2000 ) ) ;
    }

    @Test
    public void measuresFromTheDrawablesProportions()
    {
        // 120x80 is 3:2. Width mode keeps 300 and gives 300*80/120 = 200; height mode keeps 200
        // and gives 200*120/80 = 300.
        assertEquals( "300x200", measure( view( "width", null, sized( 120, 80 ) ), 300, 1000 ) ) ;
        assertEquals( "300x200", measure( view( "height", null, sized( 120, 80 ) ), 600, 200 ) ) ;
        // Both: one scale fits the drawable inside both limits.
        assertEquals( "300x150", measure( view( "width|height", null, sized( 100, 50 ) ), 300, 200 ) ) ;
    }

    @Test
    public void capsTheSpaceAtTheAncestorsRatio()
    {
        FrameLayout parent = new FrameLayout( activity ) ;
        parent.setId( android.R.id.content ) ;
        parent.setLayoutParams( new ViewGroup.LayoutParams( 400, 400 ) ) ;
        AspectRatioImageView view = view( "width|height", "0.5", sized( 100, 50 ) ) ;
        parent.addView( view ) ;
        // The ancestor is 400 wide, so the 0.5 ratio limits the width to 200, and the 2:1 drawable
        // then gives 200x100 instead of 300x150.
        assertEquals( "200x100", measure( view, 300, 1000 ) ) ;
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheSpaceUncapped()
    {
        FrameLayout parent = new FrameLayout( activity ) ;
        AspectRatioImageView view = view( "width|height", "0.5", sized( 100, 50 ) ) ;
        parent.addView( view ) ;
        // The parent sits in a window but has no id set, so no ancestor matches the content id.
        Robolectric.buildActivity( Activity.class ).setup().get().getWindowManager().addView( parent, new WindowManager.LayoutParams() ) ;
        // With no matching ancestor, the view sizes as if unlimited: width 300, and height 150
        // from the 2:1 drawable.
        assertEquals( "300x150", measure( view, 300, 1000 ) ) ;
    }

    @Test
    public void aDrawableWithNoIntrinsicSizeFallsBackToTheSpec()
    {
        // A ColorDrawable reports -1 for its intrinsic size, so the exact 300x1000 spec is kept as
        // it is.
        assertEquals( "300x1000", measure( view( "width", null, new ColorDrawable() ), 300, 1000 ) ) ;
    }
}
