/*
 * Draws a TextView whose compound icon takes its size from two custom attributes and, when the
 * view has an exact size along the icon's axis, is shifted so icon and text sit together in the
 * middle. The constructor reads the icon size and applies it to the drawables through reSize.
 * onTextChanged keeps the text measurements current, and onMeasure records the measure modes.
 * onDraw uses all of these to translate the canvas before the normal TextView drawing runs.
 */
package com.garvira.secid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

public class ImageTextView extends AppCompatTextView
{
    /**
     * These are the measure modes from the last onMeasure. 0 is MeasureSpec.UNSPECIFIED, so
     * nothing is centred before the first measure pass.
     */
    int widthMode = 0;
    int heightMode = 0;

    private Drawable[] drawables;
    private int iconWidth = 0;
    private int iconHeight = 0;
    /**
     * Never changed in this class, so the centring in onDraw is always enabled.
     */
    private boolean isGravityCenter = true;
    /**
     * Size of the current text drawn as a single line, refreshed on every text change.
     */
    float textWidth = 0.0F;
    float textHeight = 0.0F;

    public ImageTextView(Context context)
    {
        super(context);
    }

    public ImageTextView(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public ImageTextView(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
        Log.e("test", "ImageTextView");
        // A missing attribute gives 0, which leaves the drawables with empty bounds.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.customView);
        this.iconWidth = typedArray.getDimensionPixelSize(R.styleable.customView_itv_icon_width, 0);
        this.iconHeight = typedArray.getDimensionPixelSize(R.styleable.customView_itv_icon_height, 0);
        typedArray.recycle();
        reSize();

        // The field initialisers clear what onTextChanged measured during super(), so the text is
        // measured here; text set later is measured again in onTextChanged.
        measureText(getText().toString());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        measureText(text.toString());
    }

    /**
     * Width comes from measureText, which gives the advance width. Height comes from
     * getTextBounds, which gives the tight box around the glyphs actually drawn.
     */
    private void measureText(String str)
    {
        Rect textBounds = new Rect();
        getPaint().getTextBounds(str, 0, str.length(), textBounds);
        this.textHeight = textBounds.height();
        this.textWidth = getPaint().measureText(str);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Modes are saved so onDraw centres only when the size on that axis is MeasureSpec.EXACTLY.
        this.widthMode = MeasureSpec.getMode(widthMeasureSpec);
        this.heightMode = MeasureSpec.getMode(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Drawable[] drawables = getCompoundDrawables();
        int drawablePadding = getCompoundDrawablePadding();
        if ((drawables != null) && (this.isGravityCenter))
        {
            // Shift the canvas so that icon and text are centred together
            if ((drawables[0] != null) && (this.widthMode == MeasureSpec.EXACTLY))
            {
                // Only one icon is handled per draw: left wins over right, then top, then bottom.
                // Example: width 200, padding 8, text 60 and icon 32 give content 100, so the
                // canvas moves 50 to the right and the block spans 50 to 150.
                setGravity(Gravity.CENTER_VERTICAL);
                float contentWidth = drawablePadding + this.textWidth + this.iconWidth;
                canvas.translate((getWidth() - contentWidth) / 2.0F, 0.0F);
            }
            else if ((drawables[2] != null) && (this.widthMode == MeasureSpec.EXACTLY))
            {
                // With END gravity the block starts at the right edge, so the same half of the
                // spare width is applied towards the left.
                setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                float contentWidth = drawablePadding + this.textWidth + this.iconWidth;
                canvas.translate( - (getWidth() - contentWidth) / 2.0F, 0.0F);
            }
            else if ((drawables[1] != null) && (this.heightMode == MeasureSpec.EXACTLY))
            {
                // For a top icon the content height is icon, padding and text, and the block is
                // pushed down by half of the spare height.
                setGravity(Gravity.CENTER_HORIZONTAL);
                float contentHeight = drawablePadding + this.textHeight + this.iconHeight;
                canvas.translate(0.0F, (getHeight() - contentHeight) / 2.0F);
            }
            else if ((drawables[3] != null) && (this.heightMode == MeasureSpec.EXACTLY))
            {
                setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                float contentHeight = drawablePadding + this.textHeight + this.iconHeight;
                canvas.translate(0.0F, - (getHeight() - contentHeight) / 2.0F);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Gives every compound drawable that is present the attribute size. setCompoundDrawables keeps
     * these explicit bounds rather than the intrinsic sizes. Indices 0 to 3 are left, top, right
     * and bottom.
     */
    private void reSize()
    {
        this.drawables = getCompoundDrawables();
        if (drawables[0] != null)
        {
            drawables[0].setBounds(0, 0, this.iconWidth, this.iconHeight);
        }
        if (drawables[1] != null)
        {
            drawables[1].setBounds(0, 0, this.iconWidth, this.iconHeight);
        }
        if (drawables[2] != null)
        {
            drawables[2].setBounds(0, 0, this.iconWidth, this.iconHeight);
        }
        if (drawables[3] != null)
        {
            drawables[3].setBounds(0, 0, this.iconWidth, this.iconHeight);
        }
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
