/*
 * A zoomable Android view that the colouring game paints into. It keeps an off-screen canvas
 * bitmap and turns touches into smoothed path strokes, stamped brush images, dots or flood fills,
 * depending on the selected ToolType; two fingers pinch-zoom and one finger pans the zoomed view.
 * onSizeChanged calls setupCanvas once to build the bitmap, paints and brush images. The first
 * touch pulls line art and colour layer from the book given to setColoringBook. On finger lift the
 * current bitmap is pushed to UndoHistory and a fresh copy takes its place. Fills run on an
 * AsyncTask, and touch handling is detached until the fill ends; ColoringBook statics and
 * FloodFill.running are shared with other classes.
 */
package com.miritor.princesscoloringgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ColouringBookView extends ZoomableImageView implements View.OnTouchListener {
    /**
     * Every bitmap created here and every brush image decoded in setupCanvas uses this config,
     * four bytes per pixel.
     */
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    // Working data to track the bounds of what got drawn for one stroke of the pen
    private final RectF dirtyBounds;
    /**
     * One destination rectangle reused for every brush stamp, so that drawing a stroke allocates
     * no new Rect per dot.
     */
    final RectF brushRect = new RectF();
    private final Paint bitmapPaint;
    private final Paint eraserPaint;
    private final Paint penPaint;
    private final Rect viewRect;
    /**
     * Maps screen coordinates to canvas pixels through its scale and offset. When zoomed, onDraw
     * draws its rect of the canvas bitmap into the whole view.
     */
    public ViewportState viewport;
    /**
     * Handle to the most recent flood fill started by fillAt.
     */
    public AsyncTask<String, String, String> fillTask;
    /**
     * Passed unchanged to FloodFill.create for every fill.
     */
    public long fillSeed;
    public boolean bookLoaded;
    double moveX;
    double moveY;
    /**
     * Set by setPenColor for each tool: 255 for most tools, 128 for both airbrushes and 80 for the
     * felt tip.
     */
    int alpha;
    /**
     * Recorded from the current MotionEvent in onTouch. drawStrokeSegment reads it, together with
     * historySize, to replay every batched sample for the stamp tools.
     */
    private int pointerCount;
    /**
     * Midpoint of the two fingers in canvas coordinates, captured at ACTION_POINTER_DOWN and kept
     * for the whole pinch.
     */
    private PointF pinchCenter;
    Bitmap lineArt;
    /**
     * lineArtPixels is handed to FloodFill as the outline that bounds each fill. Both wrappers are
     * rebuilt in setImages.
     */
    BitmapPixels lineArtPixels;
    Bitmap colorLayer;
    BitmapPixels colorLayerPixels;
    ToolType controlType;
    /**
     * Becomes 1 the first time setImages loads a template and stays 1 after that.
     */
    int initCount;
    private int historySize;
    private ViewportState previewViewport;
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;
    /**
     * strokePath holds the live preview in screen coordinates. fullStrokePath holds the same
     * stroke in canvas coordinates and is drawn into the bitmap on ACTION_UP.
     */
    private Path strokePath;
    private Path fullStrokePath;
    private Bitmap airbrushBitmap;
    private Rect airbrushFrame;
    private Bitmap airbrushBitmap2;
    private Rect airbrushFrame2;
    private Bitmap fountainPenBitmap;
    private Rect fountainPenFrame;
    private Bitmap fountainPenBitmap2;
    private Rect fountainPenFrame2;
    private Paint strokePaint;
    private Paint previewPaint;
    /**
     * prevX/prevY are the last screen point that was used for a stroke. lastStrokeX/lastStrokeY
     * below are the same point in canvas coordinates.
     */
    private int prevX;
    private int prevY;
    private int lastStrokeX;
    private int lastStrokeY;
    /**
     * The last stamped point and its radius for drawInterpolated. A negative lastRadius means the
     * next stamp begins a new stroke.
     */
    private float lastX;
    private float lastY;
    private float strokeLength;
    private float lastRadius;
    /**
     * Adjusted pressure is raised to this power, so the default of 2 squares it.
     */
    private float pressureExponent;
    private int penColor;
    private BrushPressureCurve pressureCurve;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private ColoringBook coloringBook;
    private Paint markerPaint;
    private MaskFilter embossFilter;
    private UndoHistory undoHistory;
    private float penSize;
    private int touchX;
    private int touchY;
    private float downX;
    private float downY;
    /**
     * Gesture state as 0/1 flags: (0,0) idle, (1,0) one finger down, (1,1) pinch. Moves are
     * handled only in the last two states.
     */
    private int singleTouching;
    private int multiTouching;
    private float startSpan;
    private boolean moved;
    /**
     * Scale at the moment the second finger came down. applyPinchZoom multiplies it by the ratio
     * of the current span to startSpan.
     */
    private double startScale;
    private int viewWidth;
    private int viewHeight;
    /**
     * Cleared after the first onSizeChanged, so setupCanvas runs only once.
     */
    boolean needsSizing;


    /**
     * Registers itself as its own touch listener. No canvas bitmap exists until the first
     * onSizeChanged.
     */
    public ColouringBookView(Context context, AttributeSet attrs) {
        super(context, attrs);

        alpha = 255;
        fillSeed = 0;
        bookLoaded = false;
        initCount = 0;
        lastX = 0;
        lastY = 0;
        strokeLength = 0;
        lastRadius = -1f;
        pressureExponent = 2.0f;
        bitmapPaint = new Paint();
        eraserPaint = new Paint();
        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint();
        previewPaint = new Paint();
        markerPaint = new Paint();
        undoHistory = new UndoHistory();
        penSize = 10f;
        viewRect = new Rect();
        dirtyBounds = new RectF();
        viewport = new ViewportState();
        previewViewport = new ViewportState();
        pinchCenter = new PointF();
        singleTouching = 0;
        multiTouching = 0;
        moved = false;
        needsSizing = true;

        setOnTouchListener(this);
    }

    /**
     * Divides by the scale, then adds the viewport offset. For example, at scale 2 with offset
     * 100, screen x 300 maps to 300/2+100 = 250.
     */
    private double toCanvasX(double x) {
        return (x / viewport.getScale()) + viewport.getOffsetX();
    }

    /**
     * Euclidean distance between pointers 0 and 1, so the event must carry two pointers. For
     * example, (0,0) and (30,40) give 50.
     */
    private float pinchSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Extends the current stroke for the path tools, stamps brush images for the airbrush and
     * fountain-pen tools, and pans the zoomed view for every other tool that reaches it.
     */
    private void drawStrokeSegment(float x, float y, MotionEvent event) {
        try {
            if (controlType == ToolType.DRAW || controlType == ToolType.ERASE || controlType == ToolType.WHITEBOARD_MARKER || controlType == ToolType.FELTTIP_MARKER) {
                float dx = Math.abs(x - prevX);
                float dy = Math.abs(y - prevY);
                // Moves under 5 px on both axes are skipped without updating prevX/prevY. Small
                // moves therefore add up until one axis reaches the threshold.
                if (dx >= 5 || dy >= 5) {
                    // The previous point is the control point and the midpoint is the end point,
                    // which smooths corners. For example, from (10,10) to (20,16) the curve ends
                    // at (15,13). Both paths get the same curve in their own coordinates.
                    strokePath.quadTo(prevX, prevY, (prevX + x) / 2, (prevY + y) / 2);
                    fullStrokePath.quadTo(lastStrokeX, lastStrokeY, (float) ((toCanvasX(x) + lastStrokeX) / 2), (float) ((toCanvasY(y) + lastStrokeY) / 2));
                    prevX = (int) x;
                    prevY = (int) y;
                    lastStrokeX = (int) toCanvasX(x);
                    lastStrokeY = (int) toCanvasY(y);
                }
            } else if (controlType == ToolType.AIRBRUSH_MARKER || controlType == ToolType.FOUNTAINPEN_MARKER || controlType == ToolType.AIRBRUSH_MARKER_2 || controlType == ToolType.FOUNTAINPEN_MARKER_2) {
                // Replays the batched historical samples for each pointer before the current
                // samples, so a fast swipe still leaves a continuous trail. The "size" passed on
                // is pressure plus touch size.
                for (int j = 0; j < historySize; j++) {
                    for (int i = 0; i < pointerCount; ++i) {
                        float midPointX = event.getHistoricalX(i, j);
                        float midPointY = event.getHistoricalY(i, j);
                        float size = event.getHistoricalPressure(i, j) + event.getHistoricalSize(i, j);
                        drawPoint(midPointX, midPointY, size);
                    }
                }

                for (int i = 0; i < pointerCount; ++i) {
                    float midPointX = event.getX(i);
                    float midPointY = event.getY(i);
                    float size = event.getPressure(i) + event.getSize(i);
                    drawPoint(midPointX, midPointY, size);
                }
            } else {
                // Panning happens only when zoomed. Finger movement is divided by the scale to get
                // canvas pixels, then subtracted from the rect centre so the content follows the
                // finger. For example, a 40 px drag right at scale 2 moves the centre 20 px left.
                if (viewport.getScale() != 1) {
                    float dx = (float) ((x - prevX) / viewport.getScale());
                    float dy = (float) ((y - prevY) / viewport.getScale());
                    Rect r = viewport.getRect();
                    int absX = (int) (((r.left + r.right) / 2) - dx);
                    int absY = (int) (((r.top + r.bottom) / 2) - dy);
                    viewport.setPosition(absX, absY, viewport.getScale());
                    r = viewport.getRect();
                    // Shows the newly visible part of the colour layer. If the rect extends beyond
                    // the bitmap, createBitmap throws IllegalArgumentException, which the generic
                    // catch swallows.
                    Bitmap tempBitmap1 = Bitmap.createBitmap(colorLayer, r.left, r.top, r.width(), r.height());
                    showBitmap(ColoringBook.outlineUpperView, tempBitmap1);
                    prevX = (int) x;
                    prevY = (int) y;
                }
            }
        } catch (OutOfMemoryError oe) {
            // Running out of memory only clears FloodFill.running; the touch handling carries on.
            FloodFill.running = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Averages the two pointer positions, converts the midpoint to canvas coordinates and writes
     * it into the given PointF in place.
     */
    private void computePinchMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set((float) toCanvasX(x / 2), (float) toCanvasY(y / 2));
    }

    private double toCanvasY(double y) {
        return (y / viewport.getScale()) + viewport.getOffsetY();
    }

    private void applyPinchZoom(MotionEvent event) {
        try {
            float span = pinchSpan(event);
            // The new scale follows the change in finger span. For example, startScale 2,
            // startSpan 100 and span 150 give 3.
            double scale = startScale * (span / startSpan);
            // Keep the zoom between 1x and 5x
            if (scale <= 1) {
                scale = 1;
            } else if (scale >= 5) {
                scale = 5;
            }
            // Both viewports zoom about the same centre and scale so that they stay in step.
            viewport.zoom(pinchCenter.x, pinchCenter.y, scale);
            previewViewport.zoom(pinchCenter.x, pinchCenter.y, scale);
            Rect r = previewViewport.getRect();
            // On the first zoom, while zoomCount is 0, this records the preview rect size and
            // captures the upper layer once. The counter then stands at 2, so this block is
            // skipped on later zooms.
            if (ColoringBook.zoomCount == 0) {
                ColoringBook.zoomCount++;
                ColoringBook.zoomHeight = r.height();
                ColoringBook.zoomWidth = r.width();
                ColoringBook.zoomCount++;
                ColoringBook.zoomBitmap = null;
                ColoringBook.zoomBitmap = coloringBook.captureUpperLayer();
            }
            // While zooming, the outline view is hidden and the upper view shows a crop of the
            // colour layer that matches the new viewport rect.
            ColoringBook.outlineView.setVisibility(View.INVISIBLE);
            Bitmap tempBitmap1 = Bitmap.createBitmap(colorLayer, r.left, r.top, r.width(), r.height());
            showBitmap(ColoringBook.outlineUpperView, tempBitmap1);
        } catch (OutOfMemoryError oe) {
            FloodFill.running = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawPoint(float x, float y, float pressure) {
        try {
            // Both ends of the interpolation are penSize, so the radius comes out as penSize
            // whatever the pressure.
            float radius = lerp(penSize, penSize, (float) Math.pow(pressureCurve.getAdjustedPressure(pressure), pressureExponent));
            // When zoomed, screen points are mapped into canvas pixels. At scale 1 they are passed
            // on unchanged.
            if (viewport.getScale() != 1) {
                drawInterpolated(drawCanvas, (float) toCanvasX(x), (float) toCanvasY(y), radius);
            } else {
                drawInterpolated(drawCanvas, x, y, radius);
            }
        } catch (OutOfMemoryError oe) {
            FloodFill.running = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the whole canvas opaque white. It does nothing before setupCanvas creates drawCanvas,
     * and it swallows any exception.
     */
    private void resetCanvas() {
        try {
            if (drawCanvas != null) {
                final Paint clear = new Paint(Paint.DITHER_FLAG);
                clear.setColor(Color.WHITE);
                clear.setAntiAlias(true);
                drawCanvas.drawPaint(clear);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a + t(b - a): t 0 gives a and t 1 gives b. For example, lerp(4, 8, 0.25) gives 5.
     */
    public float lerp(double a, double b, float t) {
        return (float) (a + t * (b - a));
    }

    /**
     * Stamps dots from the last point to (x, y), with the radius blended along the way. The
     * returned RectF is the shared dirtyBounds object and is overwritten on the next call.
     */
    public RectF drawInterpolated(
            Canvas canvas, float x, float y, float radius) {
        // Compute the bounds of the path added for this point
        RectF dirty = dirtyBounds;
        dirty.setEmpty();

        // The initial stroke needs an explicit brush point
        if (lastRadius < 0) {
            drawBrushPoint(canvas, x, y, radius, dirty);
        } else {
            // A length of 0 still runs the loop once, stamping a single dot at the last point.
            strokeLength = distance(lastX, lastY, x, y);

            // We want to create a series of dots one pixel apart, but consider how much current
            // radius affects spacing from the previous dot.

            for (float i = 0; i <= strokeLength; ) {
                // We need a valid 'step' value for each iteration
                float step = (i == 0) ? 0 : (i / strokeLength);
                // step is i divided by length, and i is non-zero only after length has passed 0,
                // so this never divides by zero. The first dot lands on the last point again.
                float stepRadius = lerp(lastRadius, radius, step);

                // Draw one brush point and add it to the bounds
                float drawX = lerp(lastX, x, step);
                float drawY = lerp(lastY, y, step);
                drawBrushPoint(canvas, drawX, drawY, stepRadius, dirty);

                // Dots are 1 px apart up to radius 16, then spread out as the radius grows. For
                // example, radius 26 gives sqrt(1 + 0.1 × 100) ≈ 3.32 px.
                if (stepRadius <= 16) {
                    i += 1;
                } else {
                    double factor = Math.sqrt(1 + 0.1f * Math.pow(stepRadius - 16, 2));
                    i += factor;
                }
            }
        }

        // Current point becomes last point for next cycle
        lastX = x;
        // This carried state joins the next call to this one. resetScrollState sets lastRadius
        // back to -1 on ACTION_UP, so the next stroke does not connect to this one.
        lastY = y;
        lastRadius = radius;

        return dirty;
    }

    /**
     * Initializes the bitmap and associated canvas objects.
     */
    public void setupCanvas(int widthPx, int heightPx) {
        viewWidth = widthPx;
        viewHeight = heightPx;
        viewRect.left = 0;
        viewRect.top = 0;
        // right and bottom are exclusive, so the rect covers the whole view. onDraw uses this
        // rect as the destination when zoomed.
        viewRect.right = widthPx;
        viewRect.bottom = heightPx;
        // The four brush images and their full-image source rects are decoded here, before any
        // drawing, because drawBrushPoint throws when they are absent.
        pressureCurve = new BrushPressureCurve(getContext());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = BITMAP_CONFIG;
        airbrushBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.airbrush_light, options);
        airbrushFrame = new Rect(0, 0, airbrushBitmap.getWidth(), airbrushBitmap.getHeight());
        airbrushBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.airbrush_light2, options);
        airbrushFrame2 = new Rect(0, 0, airbrushBitmap2.getWidth(), airbrushBitmap2.getHeight());
        fountainPenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fountainpen, options);
        fountainPenFrame = new Rect(0, 0, fountainPenBitmap.getWidth(), fountainPenBitmap.getHeight());
        fountainPenBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.fountainpen2, options);
        fountainPenFrame2 = new Rect(0, 0, fountainPenBitmap2.getWidth(), fountainPenBitmap2.getHeight());
        if (null == canvasBitmap) {
            canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, BITMAP_CONFIG);
            drawCanvas = new Canvas(canvasBitmap);
        } else {
            drawCanvas = new Canvas();
        }


        // History is cleared and the canvas painted white, so a freshly sized view starts from a
        // blank page.
        undoHistory.clear();
        resetCanvas();
        prefs = getContext().getSharedPreferences("PenEditorDialogSharePref", PenEditorDialog.prefsMode);
        prefsEditor = prefs.edit();
        float penSizeNew = prefs.getFloat("PenSize", 0);

        // A stored 0 means no size has been saved yet. The default of 10 is then written with
        // commit, which saves it synchronously.
        if (penSizeNew == 0) {
            penSize = 10f;
            prefsEditor.putFloat("PenSize", penSize);
            prefsEditor.commit();
        } else {
            penSize = prefs.getFloat("PenSize", 0);
        }

        // Light comes from direction (1,1,1) with ambient 0.4, specular 6 and blur 3.5.
        // setPenColor attaches this filter only to the whiteboard marker's paint.
        embossFilter = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
        markerPaint.setAntiAlias(true);
        markerPaint.setDither(true);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeJoin(Paint.Join.ROUND);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke widths are twice penSize because penSize acts as a radius, as it does for the
        // stamp tools. For example, penSize 10 gives a 20 px line.
        markerPaint.setStrokeWidth(penSize * 2);
        eraserPaint.setColor(Color.WHITE);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeWidth(penSize * 2);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setAntiAlias(true);
        penPaint.setDither(true);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeWidth(penSize * 2);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        // Paint.set copies every setting. onTouch copies the tool's paint into these two again on
        // each ACTION_DOWN.
        strokePaint.set(penPaint);
        previewPaint.set(penPaint);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        strokePath = new Path();
        fullStrokePath = new Path();
        // Binds the viewport to the canvas bitmap, so its rect is measured in canvas pixels.
        viewport.setBitmap(canvasBitmap);
    }

    /**
     * Swaps in new line-art and colour-layer bitmaps and rebuilds their pixel wrappers. The
     * Boolean is unboxed, so passing null throws a NullPointerException.
     */
    public void setImages(Bitmap lineArt, Bitmap colorLayer, Boolean template) {

        if (this.lineArt != null) {
            this.lineArt = null;
            lineArtPixels = null;
        }

        if (this.colorLayer != null) {
            this.colorLayer = null;
            colorLayerPixels = null;
        }

        this.lineArt = lineArt;
        this.colorLayer = colorLayer;
        lineArtPixels = new BitmapPixels(this.lineArt);
        colorLayerPixels = new BitmapPixels(this.colorLayer);

        if (template) {
            if (initCount == 0) {
                initCount = 1;
            }

            previewViewport.setBitmap(this.colorLayer);
            previewViewport.setBitmap(viewport.getBitmap());
        }
    }

    /**
     * Draws the tool's brush image scaled into a square of side 2×radius centred on the point,
     * through strokePaint so that its colour filter and alpha apply. Tools without a brush image
     * draw nothing, but the bounds still grow.
     */
    final void drawBrushPoint(Canvas canvas, float x, float y, float radius, RectF bounds) {
        switch (getControlType()) {
            case AIRBRUSH_MARKER:
                brushRect.set(x - radius, y - radius, x + radius, y + radius);
                if (null == airbrushBitmap || null == airbrushFrame) {
                    // The thrown RuntimeException is caught in drawPoint and printed, so that
                    // point is simply skipped.
                    throw new RuntimeException("Slate.drawStrokePoint: no airbrush bitmap - " +
                            "frame=" + airbrushFrame);
                }
                canvas.drawBitmap(airbrushBitmap, airbrushFrame, brushRect, strokePaint);
                break;

            case AIRBRUSH_MARKER_2:
                brushRect.set(x - radius, y - radius, x + radius, y + radius);
                if (null == airbrushBitmap2 || null == airbrushFrame2) {
                    throw new RuntimeException("Slate.drawStrokePoint: no airbrush bitmap - " +
                            "frame=" + airbrushFrame);
                }
                canvas.drawBitmap(airbrushBitmap2, airbrushFrame2, brushRect, strokePaint);
                break;

            case FOUNTAINPEN_MARKER:
                brushRect.set(x - radius, y - radius, x + radius, y + radius);
                if (null == fountainPenBitmap || null == fountainPenFrame) {
                    throw new RuntimeException("Slate.drawStrokePoint: no fountainpen bitmap - " +
                            "frame=" + fountainPenFrame);
                }
                canvas.drawBitmap(fountainPenBitmap, fountainPenFrame, brushRect, strokePaint);
                break;

            case FOUNTAINPEN_MARKER_2:
                brushRect.set(x - radius, y - radius, x + radius, y + radius);
                if (null == fountainPenBitmap2 || null == fountainPenFrame2) {
                    throw new RuntimeException("Slate.drawStrokePoint: no fountainpen bitmap - " +
                            "frame=" + fountainPenFrame2);
                }
                canvas.drawBitmap(fountainPenBitmap2, fountainPenFrame2, brushRect, strokePaint);
                break;

            default:
                break;
        }

        // Adds this dot's square to the caller's accumulated dirty bounds.
        bounds.union(x - radius, y - radius, x + radius, y + radius);
    }

    /**
     * Runs the flood fill off the UI thread on canvasBitmap, bounded by the line art. onTouch
     * detaches the listener before calling this, and the task reattaches it whether the fill
     * succeeds or fails.
     */
    public void fillAt(View view, final int x, final int y) {

        fillTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // The fill writes into canvasBitmap in penColor. The original was already
                    // pushed to undo on the UI thread before this task started.
                    FloodFill floodFill = FloodFill.create(canvasBitmap, bitmapPaint, lineArtPixels, fillSeed);
                    floodFill.fill(x, y, penColor);
                } catch (OutOfMemoryError oe) {
                    FloodFill.running = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // onPostExecute runs on the UI thread. Here the filled bitmap joins the
                    // history, the view redraws, and touches resume before the early return.
                    undoHistory.push(canvasBitmap);
                    invalidate();
                    setOnTouchListener(ColouringBookView.this);
                    FloodFill.running = true;
                    return;
                } catch (OutOfMemoryError oe) {
                    FloodFill.running = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                setOnTouchListener(ColouringBookView.this);

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };

        fillTask.execute();
    }

    public void showBitmap(ImageView v, Bitmap bitmap) {
        // Clears the image before setting the new bitmap on the ImageView.
        v.setImageBitmap(null);
        v.setImageBitmap(bitmap);
    }

    /**
     * Straight-line distance between two points. For example, (0,0) to (3,4) gives 5.
     */
    final float distance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    public Bitmap getBitmap() {
        return canvasBitmap;
    }

    public ToolType getControlType() {
        return controlType;
    }

    /**
     * Replays the undo history, repaints the page white, then draws the history's result at the
     * origin. Any exception is swallowed.
     */
    public void redraw() {
        try {
            undoHistory.replay();
            resetCanvas();
            undoHistory.draw(drawCanvas, 0, 0, bitmapPaint);
            invalidate();
        } catch (Exception e) {

        }
    }

    /**
     * Drops every bitmap and pixel reference without recycling. The history is cleared only when a
     * canvas bitmap existed.
     */
    public void releaseBitmaps() {
        try {
            if (null != canvasBitmap) {
                canvasBitmap = null;
                undoHistory.clear();
            }
            drawCanvas = null;

            if (null != lineArt) {
                lineArt = null;
            }

            if (null != lineArtPixels) {
                lineArtPixels = null;
            }

            if (null != colorLayer) {
                colorLayer = null;
            }

            if (null != colorLayerPixels) {
                colorLayerPixels = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Ends the current stamp run: with lastRadius back at -1, drawInterpolated starts the next
     * stroke with a single dot.
     */
    public void resetScrollState() {
        lastY = 0;
        lastX = 0;
        lastRadius = -1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // At scale 1 the bitmap is drawn 1:1 at the origin. Otherwise the viewport rect is
            // stretched over viewRect.
            if (viewport.getScale() == 1) {
                canvas.drawBitmap(canvasBitmap, 0, 0, bitmapPaint);
            } else {
                canvas.drawBitmap(canvasBitmap, viewport.getRect(), viewRect, bitmapPaint);
            }

            // Path strokes reach the bitmap only on ACTION_UP, so until then the screen-space
            // preview path is drawn on top.
            if (controlType == ToolType.DRAW || controlType == ToolType.ERASE || controlType == ToolType.WHITEBOARD_MARKER || controlType == ToolType.FELTTIP_MARKER) {
                canvas.drawPath(strokePath, previewPaint);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Only the first size sets up the canvas; later size changes keep the existing bitmap.
        if (needsSizing) {
            setupCanvas(w, h);
            needsSizing = false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // The layers are captured from the book on the first touch, because the book's views
            // are drawn only after this view has been created.
            if (!bookLoaded) {
                bookLoaded = true;
                setImages(coloringBook.captureBaseLayer(), coloringBook.captureUpperLayer(), true);
            }

            touchX = (int) event.getX();
            touchY = (int) event.getY();
            int x = touchX;
            int y = touchY;
            historySize = event.getHistorySize();
            pointerCount = event.getPointerCount();


            // x and y become canvas coordinates when zoomed, while touchX and touchY stay in
            // screen pixels for the preview path.
            if (viewport.getScale() != 1) {
                x = (int) toCanvasX(touchX);
                y = (int) toCanvasY(touchY);
            }

            final int action = event.getAction();

            // Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    prevX = touchX;
                    prevY = touchY;

                    //Draw on screen when pen is active
                    if (controlType == ToolType.DRAW || controlType == ToolType.ERASE || controlType == ToolType.WHITEBOARD_MARKER || controlType == ToolType.FELTTIP_MARKER || controlType == ToolType.AIRBRUSH_MARKER || controlType == ToolType.FOUNTAINPEN_MARKER || controlType == ToolType.AIRBRUSH_MARKER_2 || controlType == ToolType.FOUNTAINPEN_MARKER_2) {
                        // On API 23 and above the pen colour is applied again for the current tool
                        // at each down. Path tools start with moveTo only, while stamp tools add a
                        // zero-length lineTo.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            setPenColor(penColor);

                            if (controlType == ToolType.AIRBRUSH_MARKER || controlType == ToolType.FOUNTAINPEN_MARKER || controlType == ToolType.AIRBRUSH_MARKER_2 || controlType == ToolType.FOUNTAINPEN_MARKER_2) {
                                strokePath.moveTo(touchX, touchY);
                                strokePath.lineTo(touchX, touchY);
                                fullStrokePath.moveTo(x, y);
                                fullStrokePath.lineTo(x, y);
                                lastStrokeX = x;
                                lastStrokeY = y;
                                prevX = touchX;
                                prevY = touchY;
                            } else if (controlType == ToolType.DRAW || controlType == ToolType.ERASE || controlType == ToolType.WHITEBOARD_MARKER || controlType == ToolType.FELTTIP_MARKER) {
                                lastStrokeX = x;
                                lastStrokeY = y;
                                prevX = touchX;
                                prevY = touchY;
                                strokePath.moveTo(touchX, touchY);
                                fullStrokePath.moveTo(x, y);
                            } else {
                                strokePath.moveTo(touchX, touchY);
                                strokePath.lineTo(touchX, touchY);
                                fullStrokePath.moveTo(x, y);
                                fullStrokePath.lineTo(x, y);
                                lastStrokeX = x;
                                lastStrokeY = y;
                                prevX = touchX;
                                prevY = touchY;
                            }
                        } else {
                            strokePath.moveTo(touchX, touchY);
                            strokePath.lineTo(touchX, touchY);
                            fullStrokePath.moveTo(x, y);
                            fullStrokePath.lineTo(x, y);
                            lastStrokeX = x;
                            lastStrokeY = y;
                            prevX = touchX;
                            prevY = touchY;
                        }

                        // Picks the stroke paint per tool. The preview width is multiplied by the
                        // scale because the preview is drawn in screen pixels; for example, a 20
                        // px stroke previews at 40 px at scale 2.
                        switch (controlType) {
                            case DRAW:
                                strokePaint.set(penPaint);

                                previewPaint.set(strokePaint);
                                previewPaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) viewport.getScale());
                                break;

                            case ERASE:
                                strokePaint.set(eraserPaint);

                                previewPaint.set(strokePaint);
                                previewPaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) viewport.getScale());
                                break;

                            case WHITEBOARD_MARKER:
                                strokePaint.set(markerPaint);

                                previewPaint.set(strokePaint);
                                previewPaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) viewport.getScale());
                                break;

                            case FELTTIP_MARKER:
                                strokePaint.set(penPaint);

                                previewPaint.set(strokePaint);
                                previewPaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) viewport.getScale());
                                break;

                            case AIRBRUSH_MARKER:
                            case AIRBRUSH_MARKER_2:
                                strokePaint.set(penPaint);

                                previewPaint.set(strokePaint);
                                previewPaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) viewport.getScale());
                                break;

                            case FOUNTAINPEN_MARKER:
                            case FOUNTAINPEN_MARKER_2:
                                strokePaint.set(penPaint);

                                previewPaint.set(strokePaint);
                                previewPaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) viewport.getScale());
                                break;

                            default:
                                break;
                        }
                    }

                    // A new single-finger gesture begins only from the idle state.
                    if (singleTouching == 0 && multiTouching == 0) {
                        singleTouching = 1;
                        multiTouching = 0;
                        moved = false;
                    }
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    moveX = event.getX();
                    moveY = event.getY();
                    // Manhattan distance from the down point. A single finger must travel at least
                    // 15 px before moves draw, so a tap stays a tap. For example, 10 px right and
                    // 6 px down gives 16 and passes.
                    double dx = Math.abs(moveX - downX);
                    double dy = Math.abs(moveY - downY);
                    double totalDiff = dx + dy;

                    if (singleTouching == 1 && multiTouching == 0 && totalDiff >= 15) {
                        if (controlType == ToolType.DOTDRAW) {
                            // The dot tool draws straight onto the canvas in bitmapPaint's colour,
                            // with penSize as the radius.
                            drawCanvas.drawCircle(x, y, penSize, bitmapPaint);
                        } else {
                            drawStrokeSegment(touchX, touchY, event);
                        }
                        moved = true;
                    } else if (singleTouching == 1 && multiTouching == 1 && event.getPointerCount() == 2) {
                        // Pinch zoom happens only when the ZoomFlag preference is true. moved is
                        // set either way, so lifting the finger is never taken as a tap.
                        if (prefs.getBoolean("ZoomFlag", false)) {
                            applyPinchZoom(event);
                        }
                        moved = true;
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP: {
                    // A tap is a single finger that never passed the move threshold.
                    if (singleTouching == 1 && multiTouching == 0 && !moved) {
                        //Tap
                        singleTouching = 0;
                        multiTouching = 0;

                        if (controlType == ToolType.DOTDRAW) {
                            // Copy-on-write: the current bitmap goes into history, and drawing
                            // continues on a fresh copy of it.
                            undoHistory.push(canvasBitmap);
                            Bitmap oldBitmap1 = canvasBitmap;
                            canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, BITMAP_CONFIG);
                            drawCanvas = new Canvas(canvasBitmap);
                            drawCanvas.drawBitmap(oldBitmap1, 0, 0, bitmapPaint);
                            try {
                                drawCanvas.drawCircle(x, y, penSize, bitmapPaint);
                            } catch (Exception e) {
                            }
                        } else if (controlType == ToolType.FILL) {
                            undoHistory.push(canvasBitmap);
                            Bitmap oldBitmap1 = canvasBitmap;
                            canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, BITMAP_CONFIG);
                            drawCanvas = new Canvas(canvasBitmap);
                            drawCanvas.drawBitmap(oldBitmap1, 0, 0, bitmapPaint);
                            FloodFill.running = true;

                            // A fill starts only at positive canvas coordinates. Touches are
                            // detached until fillAt's task reattaches them.
                            if (x > 0 && y > 0) {
                                setOnTouchListener(null);
                                fillAt(view, x, y);
                            }
                        } else if (getControlType() == ToolType.FOUNTAINPEN_MARKER || getControlType() == ToolType.AIRBRUSH_MARKER || getControlType() == ToolType.FOUNTAINPEN_MARKER_2 || getControlType() == ToolType.AIRBRUSH_MARKER_2) {
                            // Stamp tools need no extra work on a tap
                        }
                    } else {
                        // Drag or multi-touch
                        singleTouching = 0;
                        multiTouching = 0;
                    }

                    // For path tools the finished canvas-space stroke is drawn onto a fresh copy
                    // and recorded with its paint; then both paths restart empty. FILL has nothing
                    // more to do here.
                    if (controlType == ToolType.DRAW || controlType == ToolType.ERASE || controlType == ToolType.WHITEBOARD_MARKER || controlType == ToolType.FELTTIP_MARKER || controlType == ToolType.FILL) {
                        if (controlType == ToolType.DRAW || controlType == ToolType.ERASE || controlType == ToolType.WHITEBOARD_MARKER || controlType == ToolType.FELTTIP_MARKER) {
                            undoHistory.push(canvasBitmap);
                            Bitmap oldBitmap1 = canvasBitmap;
                            canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, BITMAP_CONFIG);
                            drawCanvas = new Canvas(canvasBitmap);
                            drawCanvas.drawBitmap(oldBitmap1, 0, 0, bitmapPaint);
                            drawCanvas.drawPath(fullStrokePath, strokePaint);
                            undoHistory.push(fullStrokePath, strokePaint);
                            strokePath = new Path();
                            fullStrokePath = new Path();
                        }
                    } else {
                        // Every other tool only snapshots the bitmap into a fresh copy and clears
                        // the paths.
                        try {
                            // Other tools save the drawing before the canvas bitmap is replaced
                            undoHistory.push(canvasBitmap);
                            Bitmap oldBitmap1 = canvasBitmap;
                            canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, BITMAP_CONFIG);
                            drawCanvas = new Canvas(canvasBitmap);
                            drawCanvas.drawBitmap(oldBitmap1, 0, 0, bitmapPaint);
                            strokePath = new Path();
                            fullStrokePath = new Path();
                        } catch
                                (OutOfMemoryError oe) {
                            FloodFill.running = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    invalidate();
                    // Ends the stamp run so the next stroke does not join this one.
                    resetScrollState();
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // The span, the midpoint and the scale at the moment the second finger lands
                    // are the base for every ratio in applyPinchZoom.
                    startSpan = pinchSpan(event);
                    computePinchMidpoint(pinchCenter, event);
                    startScale = viewport.getScale();

                    // Only an active single-finger gesture becomes a pinch.
                    if (singleTouching == 1 && multiTouching == 0) {
                        singleTouching = 1;
                        multiTouching = 1;
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // Lifting any finger returns to idle, so moves by the remaining finger are
                    // ignored until a new ACTION_DOWN.
                    singleTouching = 0;
                    multiTouching = 0;
                    break;
                }
            }
            invalidate();
        } catch (Exception e) {
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Replaces the page with a blank white canvas of the view's size, clears the history and zooms
     * both viewports back to 1. It then shows crops of both layers for the viewport rect. It does
     * nothing before the view has a size.
     */
    public void resetDrawing() {
        try {
            if (null != canvasBitmap) {
                canvasBitmap = null;
            }

            if (viewWidth != 0 && viewHeight != 0) {
                canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, BITMAP_CONFIG);
                drawCanvas = new Canvas(canvasBitmap);
                undoHistory.clear();
                final Paint clear = new Paint(Paint.DITHER_FLAG);
                clear.setColor(Color.WHITE);
                clear.setAntiAlias(true);
                drawCanvas.drawPaint(clear);
                viewport.zoom(1.0, 1.0, 1.0);
                previewViewport.zoom(1.0, 1.0, 1.0);
                if (!bookLoaded) {
                    bookLoaded = true;
                    setImages(coloringBook.captureBaseLayer(), coloringBook.captureUpperLayer(), true);
                }
                Rect r = viewport.getRect();

                try {
                    Bitmap tempBitmap1 = Bitmap.createBitmap(lineArt, r.left, r.top, r.width(), r.height());
                    showBitmap(ColoringBook.outlineView, tempBitmap1);
                    Bitmap tempBitmap2 = Bitmap.createBitmap(colorLayer, r.left, r.top, r.width(), r.height());
                    showBitmap(ColoringBook.outlineUpperView, tempBitmap2);
                } catch (Exception e) {
                }
                invalidate();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the displayed bitmap only. drawCanvas and the viewport keep their previous
     * bindings.
     */
    public void setBitmap(Bitmap bitmap) {
        canvasBitmap = bitmap;
        invalidate();
    }

    /**
     * bitmapPaint's colour drives fills and dots, while the path and stamp paints get it through
     * setPenColor.
     */
    public void setColor(int color) {
        setPenColor(color);
        bitmapPaint.setColor(color);
        penColor = color;
    }

    public void setColoringBook(ColoringBook book) {
        this.coloringBook = book;
    }

    public void setControlType(ToolType controlType) {
        this.controlType = controlType;
    }

    /**
     * Sets the alpha for the current tool, which must be non-null because a switch on a null enum
     * throws a NullPointerException. A colour of 0 turns penPaint into a DST_OUT eraser. Otherwise
     * the paint is black at the tool's alpha, tinted by an SRC_ATOP filter, so stamps keep the
     * brush image's shape in the chosen colour.
     */
    public void setPenColor(int color) {
        switch (getControlType()) {
            case WHITEBOARD_MARKER:
                alpha = 255;
                markerPaint.setMaskFilter(embossFilter);
                markerPaint.setColor(color);
                markerPaint.setAlpha(alpha);
                break;

            case AIRBRUSH_MARKER:
            case AIRBRUSH_MARKER_2:
                alpha = 128;
                break;

            case FELTTIP_MARKER:
                alpha = 80;
                break;

            default:
                alpha = 255;
                break;
        }

        if (color == 0) {
            penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            penPaint.setColor(Color.BLACK);
        } else {
            penPaint.setXfermode(null);
            penPaint.setColor(Color.BLACK);
            penPaint.setAlpha(alpha);
            penPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Updates the three line paints and the stamp radius but saves nothing to preferences.
     * strokePaint picks up the new width at the next ACTION_DOWN.
     */
    public void setPencilSize(float size) {
        penSize = size;
        penPaint.setStrokeWidth(size * 2);
        eraserPaint.setStrokeWidth(size * 2);
        markerPaint.setStrokeWidth(size * 2);
    }

    /**
     * A drag with FILL or ZOOM1X reaches the pan branch of drawStrokeSegment, because only DOTDRAW
     * is handled separately in ACTION_MOVE.
     */
    public enum ToolType {
        DRAW,
        ERASE,
        FILL,
        ZOOM1X,
        DOTDRAW,
        WHITEBOARD_MARKER,
        FELTTIP_MARKER,
        AIRBRUSH_MARKER,
        FOUNTAINPEN_MARKER,
        AIRBRUSH_MARKER_2,
        FOUNTAINPEN_MARKER_2
    }
}
