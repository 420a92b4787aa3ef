/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, as chosen by a
 * fitMode attribute. The space it fits into can be capped at a fraction of a chosen ancestor's
 * size. The constructor reads the styled attributes once into final fields. onMeasure takes the
 * spec sizes minus padding and may shrink them to the ancestor's size times the ratios. It then
 * forces one or both specs to EXACTLY before handing off to ImageView.onMeasure.
 */
package com.ElnoBex.djmundur.alonalon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean useWidth;
    private final boolean useHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fitMode is a bit flag: 1 fits to width, 2 fits to height, 3 fits both, and 0 leaves
        // measuring to ImageView.
        this.useWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;

        this.useHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;

        // A missing ratioParent attribute yields -1, which onMeasure reads as "no ancestor cap".
        this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);

        // Both ratios default to 1.0, and onMeasure skips the ancestor cap when both stay at 1.0,
        // even if ratioParent is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // TypedArray instances are pooled, so every value is read before recycle; reading after it
        // is not allowed.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
        int heightPadding = this.getPaddingTop() + this.getPaddingBottom();

        // Kept as double so the ratio arithmetic below keeps fractions until the final rounding.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        if (ratioParentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D)) {

            // Stops at the nearest ancestor with the matching id, or when the chain reaches a
            // ViewParent that is not a View.
            for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
                View ratioParent = (View) parent;
                if (ratioParent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = ratioParent.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are negative,
                        // so they fall back to the measured width. Example: width 600, widthRatio
                        // 0.5, padding 20 gives 600 * 0.5 - 20 = 280.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : ratioParent.getMeasuredWidth();
                        parentWidth *= this.widthRatio;
                        parentWidth -= widthPadding;
                        double parentHeight;
                        if (layoutParams.height > 0) {
                            parentHeight = layoutParams.height * this.heightRatio;
                        } else {
                            parentHeight = ratioParent.getMeasuredHeight() * this.heightRatio;
                        }

                        parentHeight -= heightPadding;

                        // The cap can only shrink the space, and a non-positive result, such as a
                        // measured width of 0 before any layout pass, is ignored.
                        if (parentWidth > 0.0D && availableWidth > parentWidth) {
                            availableWidth = parentWidth;
                        }

                        if (parentHeight > 0.0D && availableHeight > parentHeight) {
                            availableHeight = parentHeight;
                        }
                    }
                    // Only the first matching ancestor is used, even when its layout params are
                    // null.
                    break;
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.useWidth && this.useHeight) { // Fit both

                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1, so it falls back to ImageView's
                // own measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double multiplierWidth = availableWidth / intrinsicWidth;
                    double multiplierHeight = availableHeight / intrinsicHeight;
                    // The smaller factor keeps the image inside both bounds. Example: 300x200
                    // available with a 100x100 drawable gives factors 3 and 2, so it becomes
                    // 200x200 plus padding. abs keeps the factor positive when padding exceeds the
                    // spec size.
                    double multiplier = Math.min(Math.abs(multiplierWidth), Math.abs(multiplierHeight));
                    widthSize = (int) (0.5D + intrinsicWidth * multiplier) + widthPadding;
                    heightSize = (int) (0.5D + intrinsicHeight * multiplier) + heightPadding;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (this.useWidth) { // Fit to width, scale height

                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Only the height spec is replaced, so ImageView still settles the width.
                    // Example: 300 available width with a 400x200 drawable gives 0.5 + 150 = 150
                    // plus padding.
                    heightSize = (int) (0.5D + availableWidth * intrinsicHeight / intrinsicWidth) + heightPadding;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (this.useHeight) { // Fit to height, scale width

                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // The same as the width case with the axes swapped. Example: 100 available
                    // height with a 400x200 drawable gives a width of 200 plus padding.
                    widthSize = (int) (0.5D + availableHeight * intrinsicWidth / intrinsicHeight) + widthPadding;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {
                // fitMode 0 leaves measuring to ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
