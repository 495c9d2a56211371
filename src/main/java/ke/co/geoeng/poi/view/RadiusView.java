package ke.co.geoeng.poi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ke.co.geoeng.poi.common.Utils;

/**
 * Shows a radius setting: the outer ring stands for the maximum, the inner ring for the minimum
 * and the filled circle, scaled by current / maximum, for the current value, which is kept
 * between the two.
 */
public class RadiusView extends View {

    private int mCurrentValue;
    private int mMaximumValue;
    private int mMinimumValue;
    private int mDefaultValue;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadiusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.argb(96, 255, 64, 129));

        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(1.5f * density);
        mRingPaint.setColor(Color.GRAY);

        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * density);
    }

    public void setCurrentValue(int currentValue) {
        mCurrentValue = currentValue;
        invalidate();
    }

    public void setMaximumValue(int maximumValue) {
        mMaximumValue = maximumValue;
        invalidate();
    }

    public void setMinimumValue(int minimumValue) {
        mMinimumValue = minimumValue;
        invalidate();
    }

    /**
     * The value shown while no current value has been set.
     */
    public void setDefaultValue(int defaultValue) {
        mDefaultValue = defaultValue;
        invalidate();
    }

    /**
     * The value shown, which the radius preference saves.
     */
    public int getCurrentValue() {
        return shownValue();
    }

    /**
     * The current value (or the default when there is none) kept within minimum and maximum.
     */
    private int shownValue() {
        int value = mCurrentValue > 0 ? mCurrentValue : mDefaultValue;
        if (mMaximumValue > 0 && value > mMaximumValue)
            value = mMaximumValue;
        if (value < mMinimumValue)
            value = mMinimumValue;
        return value;
    }

    /**
     * Drawing sets the current value: a touch's distance from the centre, against the outer ring
     * that stands for the maximum.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float maxRadius = Math.min(width, height) / 2f - mRingPaint.getStrokeWidth();
        if (maxRadius <= 0 || mMaximumValue <= 0)
            return super.onTouchEvent(event);
        float distance = (float) Math.hypot(event.getX() - getPaddingLeft() - width / 2f,
                event.getY() - getPaddingTop() - height / 2f);
        setCurrentValue(Math.round(mMaximumValue * distance / maxRadius));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0 || mMaximumValue <= 0)
            return;

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float maxRadius = Math.min(width, height) / 2f - mRingPaint.getStrokeWidth();

        int value = shownValue();
        float radius = maxRadius * value / mMaximumValue;
        float minRadius = maxRadius * mMinimumValue / mMaximumValue;

        canvas.drawCircle(cx, cy, maxRadius, mRingPaint);
        if (minRadius > 0)
            canvas.drawCircle(cx, cy, minRadius, mRingPaint);
        canvas.drawCircle(cx, cy, radius, mFillPaint);

        // Written as the list writes distances, e.g. 10000 reads "10km".
        String label = Utils.formatDistance((double) value);
        if (label != null)
            canvas.drawText(label, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
