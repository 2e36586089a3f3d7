/*
 * Clips an ImageView's drawing to a rounded rectangle whose corner radius, in dp, comes from XML
 * or setRoundRadius and defaults to 18. The radius is converted to pixels on every onDraw, so a
 * change takes effect at the next redraw.
 */
package com.privelor.cuidaili;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
	public float radius = 18.0f;
	 
    public RoundImageView(Context context) {
        super(context);
    }
 
    public RoundImageView(Context context, AttributeSet attrs) {  
        super(context, attrs);
        setRoundRadius(context, attrs);
    }
 
    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);
        setRoundRadius(context, attrs);
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
    	Path clipPath = new Path();
    	RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
    	// Converts dp to pixels for the screen density, e.g. 18 dp at density 2.0 gives 36 px; the
    	// cast drops any fraction.
    	int radius_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources().getDisplayMetrics());
    	clipPath.addRoundRect(rect, radius_px, radius_px, Path.Direction.CW);
    	canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
    
    /**
     * Reads the radius from the XML attributes
     * @param ctx Context
     * @param attrs AttributeSet
     */
    private void setRoundRadius(Context ctx, AttributeSet attrs){
    	TypedArray attributes = ctx.obtainStyledAttributes(
                attrs,
                R.styleable.RoundImageView);
    	
    	// Reads index 0 of the RoundImageView styleable as an integer and falls back to the
    	// current radius of 18 when the attribute is absent.
    	Integer roundRadius = attributes.getInteger(0, (int) radius);
    	setRoundRadius(ctx, roundRadius);
    	
    	attributes.recycle();
    }
    
    /**
     * sets the radius
     * @param ctx Context
     * @param round Radius value
     */
    public void setRoundRadius(Context ctx, int round){
    	radius = round;
    }
}
