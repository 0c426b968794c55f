/*
 * Takes the width it is offered and derives its height from the drawable's intrinsic proportions,
 * falling back to ordinary ImageView measuring when no ratio can be computed.
 */
package com.brinedor.weather.widget.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose height follows its width at the picture's aspect ratio. */
public class RatioImageView extends ImageView {

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A missing drawable, one with no intrinsic width (for example a colour, which reports
        // -1), or a zero width would divide badly, so default measuring is used.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || width == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Integer division truncates: a 200x100 picture at width 333 gives 333*100/200 = 166. The
        // height spec is ignored here.
        setMeasuredDimension(width,
                width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
    }
}
