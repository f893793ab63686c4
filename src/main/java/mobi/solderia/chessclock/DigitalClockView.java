/*
 * Draws one player's clock as a bordered panel with the remaining time centred, an optional move
 * indicator, and a paused notice along the top. ChessClock drives it through setTime,
 * setTextColor, setPaused and setIsMyMove, then invalidates it. setTime formats and measures the
 * text, and onDraw and onMeasure work from those stored measurements. Black's view is drawn
 * rotated by 180 degrees so that its text faces the player on the far side of the device.
 */
package mobi.solderia.chessclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

/**
 * View showing the remaining time of one player's clock.
 */
public class DigitalClockView extends View {

    /** True if the clock is paused */
    protected boolean paused = false;

    /** My move indicator ("It's my move") */
    protected boolean myMove;

    /** Boolean white clock */
    protected boolean white;

    protected Paint mTextPaint;
    protected Paint mBorderPaint;
    protected Paint mMyMoveIndicatorPaint;
    protected Paint mMyMoveIndicatorInnerPaint;

    /** Paused text configuration */
    protected Paint mPausedTextPaint;

    // used when measuring the text 
    float text_width = 0.0f;
    float text_ascent = 0.0f;
    float paused_text_width1 = 0.0f;
    float paused_text_ascent1 = 0.0f;

    /** Paused text line 1 */
    protected static final String PAUSED_TEXT1 = "Paused. Touch to resume.";

    /** Text to print in the clock */
    protected String text = "";

    /** Default text colour of the white clock */
    protected static final int GRAY = Color.rgb(200, 200, 200);

    /** Brown ARGB encoded colour */
    protected static final int BROWN = 0xff483c32;

    public DigitalClockView(Context context, boolean white) {
        super(context);

        this.white = white;
        // White's view starts with the move indicator on, matching white moving first.
        this.myMove = white;

        // Fill-parent with weight 1 lets two of these views share a LinearLayout equally.
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 1);

        setLayoutParams(params);

        // object for fill color used when displaying 'MY MOVE' indicator
        mMyMoveIndicatorPaint = new Paint();
        mMyMoveIndicatorPaint.setColor(Color.BLACK);        
        mMyMoveIndicatorInnerPaint = new Paint();
        mMyMoveIndicatorInnerPaint.setColor(BROWN);
        
        // object for text
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(80);
        mTextPaint.setColor((white ? GRAY : Color.BLACK)); // white's clock text is gray, black's is black
        mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));

        // ascent() is negative, so the drawing and measuring code negates it.
        text_ascent = mTextPaint.ascent();

        // object for paused text
        mPausedTextPaint = new Paint();
        mPausedTextPaint.setAntiAlias(true);
        mPausedTextPaint.setTextSize(22);
        mPausedTextPaint.setColor(Color.BLACK);
        mPausedTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        
        // The paused text never changes, so it is measured once here and reused on every draw.
        paused_text_width1 = mPausedTextPaint.measureText(PAUSED_TEXT1);
        paused_text_ascent1 = mPausedTextPaint.ascent();

        // object for border
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
    }

    public void setTextColor(int colour) {
        // Color.WHITE acts as a request for the default colour: gray on white's clock and black on
        // black's.
        if (colour == Color.WHITE) {
            // set text to default colour
            mTextPaint.setColor((white ? GRAY : Color.BLACK));
        } else {
            // assume colour is fully opaque
            mTextPaint.setColor(colour);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setTime(int secondsRemaining) {
        boolean negative = (secondsRemaining < 0);
        // Java division rounds toward zero, so for negative input every part comes out negative or
        // zero and Math.abs below gives the magnitudes; e.g. -61 gives minutes -1 and seconds -1,
        // printed as -01:01.
        int minutesRemaining = secondsRemaining / 60;
        int hoursRemaining = minutesRemaining / 60;
        // Subtracting the whole minutes leaves the seconds part; e.g. 3725 gives minutes 62 and
        // hours 1, then seconds 5 and minutes 2, printed as 01:02:05.
        secondsRemaining -= (minutesRemaining * 60);
        minutesRemaining -= (hoursRemaining * 60);
        setTime(negative, Math.abs(hoursRemaining), Math.abs(minutesRemaining),
            Math.abs(secondsRemaining));

    }

    public void setTime(boolean negative, int hours, int minutes, int seconds) {
        StringBuffer sb = new StringBuffer();
        if (negative) {
            sb.append("-");
        }
        // Hours appear only when non-zero, so times under an hour show as mm:ss.
        if (hours > 0) {
            if (hours < 10) {
                sb.append("0");
            }
            sb.append("" + hours);
            sb.append(":");
        }
        if (minutes < 10) {
            sb.append("0");
        }
        sb.append("" + minutes);
        sb.append(":");
        if (seconds < 10) {
            sb.append("0");
        }
        sb.append("" + seconds);
        this.text = sb.toString();
        // The width is kept for centring in onDraw and for measureWidth; it stays 0 until the
        // first setTime.
        text_width = mTextPaint.measureText(text);
    }

    /** Set the status of the indicator "It's my move or not?"*/
    public void setIsMyMove(boolean isMyMove) {
        this.myMove = isMyMove;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // get drawing bounds
        Rect clipBounds = canvas.getClipBounds();
        int left = clipBounds.left;
        int top = clipBounds.top + 1; // TODO why does the top need +1?
        int right = clipBounds.right;
        int bottom = clipBounds.bottom;
        int width = right - left;
        int height = bottom - top;

        // draw the border     
        canvas.drawLine(left, top, right, top, mBorderPaint);
        canvas.drawLine(right, top, right, bottom, mBorderPaint);
        canvas.drawLine(right, bottom, left, bottom, mBorderPaint);
        canvas.drawLine(left, bottom, left, top, mBorderPaint);

        // put the translation at the center of the text
        int x = width / 2;
        int y = height / 2;
        canvas.translate(x, y);

        // rotate for black, whose clock faces the other player
        if (!white) {
            // Rotating about the centre turns the whole face upside down for the player across the
            // board.
            canvas.rotate(180);
        }

        // draw the my-move indicator (near the right edge of the clock)
        if (myMove) {
            // x becomes width/2 - 30, putting the indicator 30 px in from the right edge, and y
            // puts it 30 px below half the text height; e.g. a width of 480 gives x = 210.
            int textHeight = (int) -text_ascent / 2;
            x-=30;// offset is design
            y=textHeight+30;
            if (!white) {
                // Under the 180-degree rotation, negating x puts black's indicator on the same
                // physical side of the screen as white's, still 30 px from that edge.
                x=-x;
            }

            canvas.translate(x, y);
            canvas.drawArc(new RectF(-20, -20, 20, 20), 0, 360, true,
                mMyMoveIndicatorPaint);
            canvas.drawArc(new RectF(-10, -10, 10, 10), 0, 360, true,
                mMyMoveIndicatorInnerPaint);
            // Undoing the translation puts the origin back at the centre, where the time text is
            // drawn with its baseline half an ascent below so the digits sit centred on the panel.
            canvas.translate(-x, -y);
        }

        // draw the text
        canvas.drawText(text, -(text_width / 2), -(text_ascent / 2), mTextPaint);

        // when paused, display "paused, tap to resume" text
        if (paused) {
			
			// translate to the top of the view
            canvas.translate(0, -height / 2);
            // Placing the baseline the ascent's height plus 15 px below the top edge leaves the
            // top of the paused text about 15 px below the panel's top.
            float paused_height = 0 - paused_text_ascent1 + 15;     
            canvas.drawText(PAUSED_TEXT1, -(paused_text_width1 / 2), paused_height,
                mPausedTextPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under an exact spec the given size is used; otherwise the size wanted by the time text
        // plus padding, capped at the limit under AT_MOST.
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = (int) text_width + getPaddingLeft()
                + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // The wanted height is one line of the time text, the negated ascent plus the descent.
            result = (int) (-text_ascent + mTextPaint.descent())
                + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

}
