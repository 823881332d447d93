/*
 * Draws a circular dial whose filled sweep and knob follow an angle from 0 to 360 degrees, set by
 * dragging around the centre or by setValue. Touch events turn finger positions into angle deltas,
 * then invalidate; onDraw paints a gradient disc, covers the unreached part with the arc bitmap,
 * draws the background bitmap and the knob over it, and reports a 0 to 100 percent to the
 * listener. setImageResources must run before the first layout or draw, because onLayout and
 * onDraw read arcBitmap and onDraw uses the radius it sets.
 */
package com.example.videoplayer.com.example.equilizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.videoplayer.VideoPlayer.FileUriUtils;
import com.techappdeveloper.musicplayer.R;

public class ArcProgressBar extends View {
    /**
     * Used as the closed background when the layout gives no closedBackground attribute.
     */
    private final int defaultResId = R.drawable.eq_bg_circle_on_close; //default bitmap resource id

    private float touchX; //x coordinate of the current touch point
    private float touchY; //y coordinate of the current touch point

    /**
     * Written by touch moves and setValue, and read by onDraw, getValue and notifyPercentChange.
     */
    private float angle = 0; // current arc angle in degrees, 0 to 360

    private Paint arcPaint;
    private Paint fillPaint;

    private Bitmap arcBitmap;
    private Bitmap knobBitmap;
    private int buttonResId;

    private float previousAngle; // previous angle (for computing increment)
    double diagnol; //diagnal length of background bitmap
    float radius;

    /**
     * Starts at 0, so an angle below 3.6 degrees sends no callback until the value first changes.
     */
    private int lastValue = 0;

    private RectF arcBounds;  // bounds of arc

    private Bitmap backgroundBitmap;
    private int backgroundResId;
    private float backgroundWidth;
    private float backgroundHeight;

    float centerX, centerY;

    int knobX, knobY;
    private OnPercentChangeListener percentListener;

    private boolean enabled = true;
    Context context;

    int closeBackgroundResId;
    private int pendingState = 0;
    private boolean touching = false;
    private int primaryColor = Color.parseColor("#e85d48");

    @SuppressLint("ResourceType")
    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ArcProgressView);
        // The close background falls back to defaultResId.
        closeBackgroundResId = array.getResourceId(R.styleable.ArcProgressView_closedBackground, defaultResId);
        // Only the open background is decoded here, and its size drives the measured size, the
        // diagonal and the knob radius.
        backgroundResId = array.getResourceId(R.styleable.ArcProgressView_openBackground, R.drawable.eq_bg_circle_2);
        array.recycle();

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setAntiAlias(true);
        arcPaint.setFilterBitmap(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        arcPaint.setFilterBitmap(true);

        arcBounds = new RectF();

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), backgroundResId);

        backgroundWidth = (float) backgroundBitmap.getWidth();
        backgroundHeight =(float) backgroundBitmap.getHeight();

        // This is the diagonal of the background bitmap. For 300 x 400 it is sqrt(90000 + 160000)
        // = 500, so the centre starts at (250, 250); layout moves it to the middle of the view,
        // where the dial is drawn.
        diagnol = (backgroundWidth * backgroundWidth) + (backgroundHeight * backgroundHeight);
        diagnol = Math.sqrt(diagnol);// pythagorus theorm

        centerX = (float) (diagnol/2);
        centerY = (float) (diagnol/2);

    }

    /**
     * 根据手指Touch的位置（touchX，touchY）计算弧的角度
     *
     * @param x: x 坐标
     * @param y: y 坐标
     */
    private float computeAngle(float mx, float my, float x, float y) {
        // Screen y grows downward, so the result grows clockwise on screen: dx = 10, dy = 10 gives
        // 45, and dx = -10, dy = -10 gives 225.
        float degree = 0; // real degree from 0 to 360
        float dx = x - mx;
        float dy = y - my;
        double radian = 0;

        if (dx != 0) {
            float tan = Math.abs(dy / dx);
            if (dx > 0) {
                if (dy >= 0) {
                    radian = Math.atan(tan); // 0 ~ pi/2
                } else {
                    radian = 2 * Math.PI - Math.atan(tan); // 1.5pi ~ 2pi
                }
            } else {
                if (dy >= 0) {
                    radian = Math.PI - Math.atan(tan); // pi/2 ~ pi
                } else {
                    // pi ~ 3/2pi
                    radian = Math.PI + Math.atan(tan);
                }
            }
        } else {
            if (dy > 0) {
                radian = Math.PI / 2;
            } else {
                radian = -Math.PI / 2;
            }
        }

        degree = (float) (radian * 180 / Math.PI);

        return degree;
    }


    /**
     * Places arcBitmap at its own size, centred in the view, and sets arcBounds to that same
     * rectangle. For a 410 x 410 view and a 400 x 400 bitmap, arcBounds becomes (5, 5, 405, 405).
     */
    private void updateShader() {
        // first calculate base on image reference size
        Matrix matrix = new Matrix();

        float bitmapWidth = arcBitmap.getWidth();
        float bitmapHeight =  arcBitmap.getHeight();
        RectF original = new RectF(0,0,bitmapWidth,bitmapHeight);
        // Source and target have the same size, so CENTER gives a pure translation with no
        // scaling.
        matrix.setRectToRect(original,
                new RectF((getWidth() - bitmapWidth) / 2.f, (getHeight() - bitmapHeight) / 2.f,
                        (getWidth() + bitmapWidth) / 2.f, (getHeight() + bitmapHeight) / 2.f),
                Matrix.ScaleToFit.CENTER);

        // then applying shader
        //arc paint use bitmap as shader
        BitmapShader shader = new BitmapShader(arcBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        arcPaint.setShader(shader);

        // also transform arc bounds
        matrix.mapRect(arcBounds, original);
    }

    /**
     * Turns the angle into a whole percent, 180 degrees giving 50, and calls the listener only
     * when it differs from the last value sent. Being called from onDraw, it fires once per redraw
     * and not from setValue directly.
     */
    private void notifyPercentChange() {
        int value = (int) (angle / 3.6f);
        if (value != lastValue) {
            lastValue = value;
            if (percentListener != null) {
                percentListener.onPercentChange(value);
            }
        }
    }

    /**
     * load knob bitmap
     */
    private void loadKnobBitmap() {
        // Restores the unpressed knob given by the last setImageResources call.
        knobBitmap = BitmapFactory.decodeResource(getResources(), buttonResId);
    }

    /**
     * load knob pressed bitmap
     */
    private void loadPressedKnobBitmap() {
        knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eq_button_adjust_on);
    }

    /**
     * Picks the open or closed bitmaps by the enabled flag, so setEnable must be called before
     * this for the change to show. The knob runs on a circle 10 dp inside the background edge on
     * each side.
     */
    public void setImageResources(int res, int buttonRes) {
        backgroundResId = res;
        buttonResId = buttonRes;
        if (enabled) {
            arcBitmap = BitmapFactory.decodeResource(getResources(), backgroundResId);
            knobBitmap = BitmapFactory.decodeResource(getResources(), buttonRes);
        } else {
            arcBitmap = BitmapFactory.decodeResource(getResources(), closeBackgroundResId);
            knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eq_button_adjust_close);
        }
        radius = (backgroundWidth - FileUriUtils.dpToPx(context,20)) / 2;

        updateShader();
        invalidate();
    }

    public float getDegree() {
        return this.degree;
    }

    private float degree = 0;

    /**
     * Maps the angle to 0 to 1000; 90 degrees gives 250, the inverse of setValue.
     */
    public int getValue() {
        return (int) ((angle / 360) * 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundBitmap == null) return;

        notifyPercentChange();

        // The 90 degree offset puts angle 0 straight below the centre, and increasing angles move
        // the knob clockwise.
        knobX = (int) ((this.getWidth()) / 2 + radius * Math.cos((this.angle + 90) * Math.PI / 180));
        knobY = (int) ((this.getHeight()) / 2
                + radius * Math.sin((this.angle + 90) * Math.PI / 180));

        // The gradient is rebuilt on every draw, with end points taken from the knob position;
        // when disabled, both colours are the same, giving a flat fill.
        if (enabled) {
            fillPaint.setShader(new LinearGradient(knobY, 0, 0, knobX, new int[]{
                    getResources().getColor(R.color.progressbar_tint1), getResources().getColor(
                    R.color.progressbar_tint2)}, null, Shader.TileMode.MIRROR));

        } else {

            fillPaint.setShader(new LinearGradient(0, 0, 0, 40, new int[]{
                    getResources().getColor(R.color.silver_one), getResources().getColor(R.color.silver_one)}, null,
                    Shader.TileMode.CLAMP));
        }

        canvas.drawCircle(this.getWidth() / 2, this.getHeight()/2, arcBitmap.getWidth() / 2,
                fillPaint);

        // The sweep 360 - angle shrinks as the angle grows: at 0 the arc bitmap covers the whole
        // disc, and at 360 nothing is covered and the gradient disc shows in full.
        canvas.drawArc(arcBounds, this.angle + 85, 360 - this.angle, true, arcPaint);

        // draw background
        canvas.drawBitmap(backgroundBitmap, (this.getWidth() - backgroundWidth) / 2,(this.getHeight() - backgroundHeight) / 2, null);

        // The knob bitmap is centred on the computed point on the circle.
        if (knobBitmap != null) {
            canvas.drawBitmap(
                    knobBitmap,
                    knobX - knobBitmap.getWidth()/ 2,
                    knobY - knobBitmap.getHeight() / 2,
                    null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Touch angles are measured around the middle of the view, where the dial is drawn.
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
        updateShader();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always takes a square 10 px wider than the background
        // bitmap.
        setMeasuredDimension((int) backgroundWidth + 10 , (int) backgroundWidth + 10);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled dial pass touches on to other views.
        if (!this.enabled) {
            return false;
        }
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                touching = true;
                this.touchX = event.getX();
                this.touchY = event.getY();
                // Only the start angle is recorded here; a press alone never changes the value.
                this.previousAngle = this.computeAngle(centerY,centerX, this.touchX, this.touchY);
                loadPressedKnobBitmap();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                loadKnobBitmap();
                touching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                this.touchX = event.getX();
                this.touchY = event.getY();
                float thisAngle = this.computeAngle(centerY,centerX, this.touchX, this.touchY);
                float delta = thisAngle - previousAngle;

                // A jump of more than 270 degrees means the finger crossed the 0/360 line: going
                // from 350 to 5 gives -345, corrected to +15.
                if (delta < -270) {
                    delta += 360;
                } else if (delta > 270) {
                    delta -= 360;
                }

                previousAngle = thisAngle;
                this.angle += delta;

                // The angle is clamped and does not wrap, so dragging past either end holds at 0
                // or 360.
                if (angle > 360) {
                    angle = 360;
                }

                if (angle < 0) {
                    angle = 0;
                }

                break;
            default:
                // Other actions are consumed without a redraw.
                return true;
        }
        this.invalidate();
        return true;
    }

    public void setEnable(boolean enable) {
        this.enabled = enable;
    }

    public void setOnPercentChangeListener(OnPercentChangeListener listener) {
        percentListener = listener;
    }

    public void setPrimarycolor(int color) {
        primaryColor = color;
    }

    public void setValue(int value) {
        // 500 gives 180 degrees; the new percent reaches the listener on the next draw.
        this.angle = ((value * 1.f) / 1000) * 360;
        invalidate();
    }

    public interface OnPercentChangeListener {
        void onPercentChange(int percent);
    }
}
