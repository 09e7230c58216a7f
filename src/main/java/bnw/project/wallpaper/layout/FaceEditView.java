/*
 * Previews a face bitmap with user-set rotation, per-axis stretch, mirror flips, contrast and
 * brightness, composited into a fixed 256x256 offscreen bitmap that getBitmap returns. The setters
 * only store a value and invalidate. onDraw then rebuilds the whole transform on rotateCanvas from
 * those fields, draws the source into rotateBm through a colour matrix, and paints rotateBm onto
 * the view, scaled so 256 units span its width. onSizeChanged must run before any draw, because it
 * creates rotateBm and rotateCanvas and computes the centring gaps.
 */
package bnw.project.wallpaper.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;

public class FaceEditView extends View {

    private Bitmap bm;
    private Bitmap rotateBm;
    private Paint paint;
    private Paint linePaint;
    private Paint boxPaint;
    private boolean isHor;
    private boolean isVer;
    /**
     * Raw slider values: onDraw divides each by 300, so a contrast of 300 gives a factor of 2 and
     * a brightness of 300 gives a term of 1.
     */
    private int contra;
    private int bright;
    private ColorMatrix cm = new ColorMatrix();
    private Canvas rotateCanvas;
    /**
     * Top edge of the 256 square, in view units; setVertical stores it already shifted by -127.
     */
    private int vertical;
    private float height;
    private float width;
    private int xGap;
    private int yGap;
    private int angle;
    private float ratio;

    @SuppressWarnings("deprecation")
    public FaceEditView(Context context, Bitmap bitmap, int vertical) {
        super(context);

        this.bm = bitmap;
        this.vertical = vertical;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        boxPaint = new Paint();
        boxPaint.setColor(Color.BLUE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.save();

            canvas.scale(ratio, ratio);

            rotateCanvas.save();

            // Shifts by the gap minus half of the growth from stretching, so the stretched image
            // stays centred: a 200-wide bitmap at width 1.5 is 300 wide, so x = 28 - 50 = -22 and
            // its centre lands at 128.
            rotateCanvas.translate(xGap - (bm.getWidth() * width - bm.getWidth()) / 2f, yGap - (bm.getHeight() * height - bm.getHeight()) / 2f);
            rotateCanvas.rotate(angle, bm.getWidth() * width / 2f, bm.getHeight() * height / 2f);
            // rotateBm is reused on every draw, so the previous frame is wiped before drawing
            // again.
            rotateCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (isHor) {
                rotateCanvas.translate(bm.getWidth() * width, 0);
                // Both factors reduce to -1 and 1, so this only mirrors; the stretch comes from
                // the scale that follows.
                rotateCanvas.scale(-(width - (width - 1)), (height - (height - 1)));
            }

            if (isVer) {
                rotateCanvas.translate(0, bm.getHeight() * height);
                rotateCanvas.scale(width, -height);
            } else {
                rotateCanvas.scale(width, height);
            }

            setContrastBrightness(cm, contra / 300f, bright / 300f);
            paint.setColorFilter(new ColorMatrixColorFilter(cm));

            // Blue backdrop under the composited square, at the same vertical offset.
            canvas.drawRect(new Rect(0, vertical, 256, vertical + 256), boxPaint);
            rotateCanvas.drawBitmap(bm, 0, 0, paint);
            // rotateBm already holds the adjusted colours.
            paint.setColorFilter(null);
            canvas.drawBitmap(rotateBm, 0, vertical, paint);
            // Drops this frame's translate, rotate and scale; without it they would pile up on
            // rotateCanvas from one draw to the next.
            rotateCanvas.restore();

            canvas.drawRect(0, 255, 256, 257, linePaint);
            canvas.restore();

        } catch (RuntimeException e) {
        }

        super.onDraw(canvas);
    }

    public void setRotate(int angle) {
        this.angle = angle;
        this.invalidate();
    }

    public void setContrast(int contrast) {
        this.contra = contrast;
        this.invalidate();
    }

    public void setBrightness(int brightness) {
        this.bright = brightness;
        this.invalidate();
    }

    public void setVertical(int vertical) {
        // Example: setVertical(127) stores 0, which places the square at the top.
        this.vertical = vertical - 127;
        this.invalidate();
    }

    public void rotateHor() {
        if (!isHor) {
            isHor = true;
        } else {
            isHor = false;
        }

        this.invalidate();
    }

    public void rotateVer() {
        if (!isVer) {
            isVer = true;
        } else {
            isVer = false;
        }

        this.invalidate();
    }

    /**
     * Contrast and brightness are left unchanged.
     */
    public void resetRotate() {
        isHor = false;
        isVer = false;
        angle = 0;
        height = 1;
        width = 1;
        this.invalidate();
    }

    public void setWidth(int w) {
        // Percent of the source size: 150 gives 1.5.
        width = w / 100f;
        this.invalidate();
    }

    public void setHeight(int h) {
        height = h / 100f;
        this.invalidate();
    }

    public int getVertical() {
        return vertical;
    }

    public Bitmap getBitmap() {
        return rotateBm;
    }

    private static void setContrastBrightness(ColorMatrix cm, float contrast, float brightness) {
        // Adds 1 so that a value of 0 leaves colours unchanged.
        contrast = contrast + 1;
        // The offset keeps mid grey fixed. At contrast 2 it is -127.5, so 127.5 still maps to 127.5.
        float translate = (-.5f * contrast + .5f) * 255.f;
        // Rows produce R, G and B. The brightness term sits in the alpha column, so it is added in
        // proportion to the pixel's alpha.
        cm.set(new float[]{
            contrast, 0, 0, brightness, translate,
            0, contrast, 0, brightness, translate,
            0, 0, contrast, brightness, translate,
            0, 0, 0, 1, 0});
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Maps 256 logical units onto the view width: a 512-pixel-wide view gives 2.
        ratio = w / 256f;

        height = 1;
        width = 1;
        rotateBm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        rotateCanvas = new Canvas(rotateBm);

        // Centres the source in the square: a 200x100 source gives xGap 28 and yGap 78.
        xGap = (int) (rotateBm.getWidth() / 2f - bm.getWidth() / 2f);
        yGap = (int) (rotateBm.getWidth() / 2f - bm.getHeight() / 2f);
    }
}
