/*
 * A TextView that draws its text turned 90 degrees counter-clockwise, reading bottom to top.
 * onMeasure stores the normal measurement and reports it with width and height swapped. onDraw
 * then uses the stored values to translate and rotate the canvas before drawing the text by hand.
 */
package plus.sbs.MK;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the rotation from leaking into later drawing on the same canvas.
        canvas.save();

        // Moves the origin to the bottom-right corner of the swapped box. After the -90 rotation,
        // x runs upward and y runs rightward.
        canvas.translate(measuredHeight, measuredWidth);
        canvas.rotate(-90);

        TextPaint textPaint = getPaint();
        // The text is drawn by hand rather than through TextView's own drawing, so the default
        // text colour is copied onto the paint. State colours are not applied.
        textPaint.setColor(getTextColors().getDefaultColor());

        String textString = getTextString();
        textPaint.getTextBounds(textString, 0, textString.length(), textBounds);
        // The y value is negative. With an original height of 40 and text bounds 20 high, y is
        // -10, which places the baseline 10 px left of the right edge.
        canvas.drawText(textString, getCompoundPaddingLeft(),
                (textBounds.height() - measuredHeight) / 2,
                textPaint);
        canvas.restore();
    }

    private int measuredWidth;
    private int measuredHeight;
    /**
     * Reused on every draw so onDraw does not allocate.
     */
    private final Rect textBounds = new Rect();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        // Reports the swapped size. This is what lets the rotated text fit the space it is given.
        setMeasuredDimension(measuredHeight, measuredWidth);
    }

    private String getTextString() {
        return super.getText().toString();
    }
}
