/*
 * Draws two animated sine-wave strokes across the view. The constructor reads amplitude, period
 * and colors from XML attributes into two stroke paints, and onSizeChanged fixes the wave height
 * from the first measured size. onDraw samples both curves into paths and posts a runnable that
 * clears them, advances both phases and asks for another draw, so each frame schedules the next.
 * The two curves share amplitude and period and differ only in phase and paint.
 */
package com.valvanix.myapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.valvanix.myapp.R;

public class VoiceLine extends View {

    // 相位的默认角度
    private float startAngle1 = (float) (Math.PI / 4);
    /**
     * Starts π/2 after the first line's phase, and both phases advance by the same step, so the
     * curves stay a quarter period apart.
     */
    private float startAngle2 = (float) (Math.PI * 3 / 4);

    private float startAngle3 = (float) (Math.PI) ;


    // 波纹最大振幅
    private float amplitude_big;
    private float amplitude_small;

    private float frequency_small;

    // 周期 单位:px
    private float frequency;
    // 波纹线1颜色
    private int lineColor;
    private int lineColor2;

    private Paint paint;
    private Paint paint2;

    private Path path1;
    private Path path2;

    // 单位px
    private int width;
    // 单位px
    private int height;

    // 波浪的高度
    private float waveHeight_big = 0;
    private float waveHeight_small = 0;

    // 当前绘制点的横坐标
    private int i = 0;


    public VoiceLine(Context context) {
        this(context,null);
    }

    public VoiceLine(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public VoiceLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context,attrs);
    }

    /**
     * 初始化view
     * @param context
     * @param attrs
     */
    private void initView(Context context,AttributeSet attrs){
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.VoiceLine);

        // Defaults: big amplitude 100 px, small amplitude 50 px, period 100 px, both lines green.
        amplitude_big = t.getDimension(R.styleable.VoiceLine_amplitudeBig,100);
        amplitude_small = t.getDimension(R.styleable.VoiceLine_amplitudeSmall,50);
        // Read as a plain float, so the period is raw px with no density scaling.
        frequency = t.getFloat(R.styleable.VoiceLine_period,100);
        lineColor = t.getColor(R.styleable.VoiceLine_waveColor,Color.GREEN);
        lineColor2 = t.getColor(R.styleable.VoiceLine_lineColor2,Color.GREEN);

        paint = new Paint();
        paint.setColor(lineColor);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        paint2 = new Paint();
        paint2.setColor(lineColor2);
        paint2.setStrokeWidth(2);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setAntiAlias(true);

        path1 = new Path();
        path2 = new Path();

        t.recycle(); // 注意回收
    }

    /**
     * w h 为view宽高
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Width and height are captured only while still zero, so later size changes keep the
        // first measured size.
        if (height == 0) {
          /*
           * 动态计算振幅和view的高度,避免出现振幅大、view高度小的情况
           * Amin 可以保持正弦波完全暗藏在view里
           */
          this.height = this.getMeasuredHeight();
          // Example: a height of 150 with the default amplitude 100 gives 100 - 20 = 80. A view
          // shorter than 20 px yields a negative wave height.
          this.waveHeight_big = Math.min(this.height, this.amplitude_big) - 20;
          this.waveHeight_small = Math.min(this.height, this.amplitude_small) - 20;
        }
        if (width == 0) {
            this.width = this.getMeasuredWidth();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Samples every 5 px from x = 0 while x < width; the default 100 px period gives 20 points
        // per cycle.
        for(this.i = 0;this.i < width; this.i += 5){
            // The centre and the swing are both half the wave height, so y spans 0 to
            // waveHeight_big. The angle grows by 2π every period px, plus the current phase.
            float y = (float) (this.waveHeight_big/2 + this.waveHeight_big/2 * Math.sin(this.i * (Math.PI * 2 /this.frequency) + startAngle1));
            // With a wave height of 80, y now spans 2 to 82, which keeps the stroke at the crest
            // off the top edge.
            y += 2;

            if(this.i == 0){
                path1.moveTo(0,y);
            } else {
                path1.lineTo(this.i,y);
            }

            float y2 = (float) (this.waveHeight_big/2 + this.waveHeight_big/2 * Math.sin(this.i * (Math.PI * 2 /this.frequency) + startAngle2));
            y2 += 2;

            if(this.i == 0){
                path2.moveTo(0,y2);
            } else {
                path2.lineTo(this.i,y2);
            }

        }

        // After 150 ms on the UI thread, clears both paths for the next rebuild, shifts each phase
        // by π/4 and triggers a redraw that posts this again. A full cycle takes 8 steps, about
        // 1.2 s.
        postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        i = 0 ;
                        path1.reset();
                        startAngle1 += Math.PI * 2 / 8;

                        path2.reset();
                        startAngle2 += Math.PI * 2 / 8;
                        postInvalidate();
                    }
                }, 150
        );

        canvas.drawPath(path1,paint);
        canvas.drawPath(path2,paint2);

    }
}
