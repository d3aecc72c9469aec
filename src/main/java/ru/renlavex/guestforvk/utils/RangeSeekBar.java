package ru.renlavex.guestforvk.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Полоса с двумя ползунками для выбора диапазона от absoluteMinValue до absoluteMaxValue.
 * Положения хранятся в долях от 0 до 1; ползунок минимума не заходит за ползунок максимума и
 * наоборот.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int LINE_COLOR = Color.rgb(0xC8, 0xC8, 0xC8);
    private static final int RANGE_COLOR = Color.rgb(0x4A, 0x76, 0xA8);
    private static final int PRESSED_COLOR = Color.rgb(0xFF, 0x8A, 0x00);

    private enum Thumb { MIN, MAX }

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        lineHeight = 4 * getResources().getDisplayMetrics().density;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public void setSelectedMinValue(T value) {
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        invalidate();
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (thumbRadius * 20) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LINE_COLOR);
        canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
        paint.setColor(RANGE_COLOR);
        canvas.drawRect(normalizedToScreen(normalizedMinValue), centerY - lineHeight / 2,
                normalizedToScreen(normalizedMaxValue), centerY + lineHeight / 2, paint);
        paint.setColor(pressedThumb == Thumb.MIN ? PRESSED_COLOR : RANGE_COLOR);
        canvas.drawCircle(normalizedToScreen(normalizedMinValue), centerY, thumbRadius, paint);
        paint.setColor(pressedThumb == Thumb.MAX ? PRESSED_COLOR : RANGE_COLOR);
        canvas.drawCircle(normalizedToScreen(normalizedMaxValue), centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearestThumb(event.getX());
                getParent().requestDisallowInterceptTouchEvent(true);
                trackTouchEvent(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    trackTouchEvent(event.getX());
                }
                pressedThumb = null;
                invalidate();
                break;
        }
        return true;
    }

    /** Ближайший к касанию ползунок; если они совпали, тот, в чью сторону ведут палец. */
    private Thumb nearestThumb(float x) {
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        float toMin = Math.abs(x - minX);
        float toMax = Math.abs(x - maxX);
        if (toMin == toMax) {
            return x < minX ? Thumb.MIN : Thumb.MAX;
        }
        return toMin < toMax ? Thumb.MIN : Thumb.MAX;
    }

    private void trackTouchEvent(float x) {
        double value = screenToNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private float normalizedToScreen(double normalized) {
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    private double valueToNormalized(T value) {
        double range = absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue();
        if (range == 0) {
            return 0d;
        }
        return (value.doubleValue() - absoluteMinValue.doubleValue()) / range;
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double value = absoluteMinValue.doubleValue()
                + normalized * (absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue());
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }
        if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
