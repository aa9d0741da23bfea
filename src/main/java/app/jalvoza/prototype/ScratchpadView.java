/*
 * Records finger strokes as points scaled to 0..1 of the view's width and height. A drawing
 * therefore resizes with the view and round-trips as flat x,y arrays through drawing() and the
 * constructor. Touch events append to the current stroke, and onDraw scales points back to pixels.
 * The constructor, addPoint(), undo() and clear() keep the point total in step with the strokes so
 * it never passes MAX_POINTS. The changed callback runs after each finished or cancelled stroke,
 * undo and clear.
 */
package app.jalvoza.prototype;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** Captures finger strokes and undoes whole strokes. */
final class ScratchpadView extends View {
    /**
     * The cap covers every point across all strokes, loaded and drawn.
     */
    private static final int MAX_POINTS = 12_000;

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG), grid = new Paint();
    private final List<List<PointF>> strokes = new ArrayList<>();
    private final Path drawingPath = new Path();
    private final Runnable changed;
    /**
     * This is the stroke receiving touch points, null between gestures.
     */
    private List<PointF> current;
    private int points;

    ScratchpadView(Context context, JSONArray saved, Runnable changed) throws JSONException {
        super(context);
        this.changed = changed;
        ink.setColor(0xff3458f5);
        ink.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        grid.setColor(0xffe8efff);
        grid.setStrokeWidth(getResources().getDisplayMetrics().density);
        setBackgroundColor(0xfff9fbff);
        setContentDescription("Math scratchpad. Draw with one finger. Use Undo or Clear to change your work.");
        if (saved != null) {
            // Loading stops at the cap: with 13,000 saved points, only the first 12,000 are kept.
            for (int i = 0; i < saved.length() && points < MAX_POINTS; i += 1) {
                JSONArray raw = saved.getJSONArray(i);
                List<PointF> stroke = new ArrayList<>();
                // Values are read in x,y pairs, and a trailing odd value is ignored: [0.1, 0.2,
                // 0.3] yields one point.
                for (int p = 0; p + 1 < raw.length() && points < MAX_POINTS; p += 2) {
                    stroke.add(new PointF(clamp((float) raw.getDouble(p)),
                            clamp((float) raw.getDouble(p + 1))));
                    points += 1;
                }
                // Strokes with no points are skipped, so every stored stroke has at least one.
                if (!stroke.isEmpty()) strokes.add(stroke);
            }
        }
    }

    /**
     * Out-of-range saved values and touches outside the view are pinned to the edge.
     */
    private float clamp(float value) { return Math.max(0, Math.min(1, value)); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ruled lines are drawn every 28dp, starting one spacing below the top.
        float spacing = 28 * getResources().getDisplayMetrics().density;
        for (float y = spacing; y < getHeight(); y += spacing) {
            canvas.drawLine(0, y, getWidth(), y, grid);
        }
        for (List<PointF> stroke : strokes) {
            if (stroke.isEmpty()) continue;
            PointF first = stroke.get(0);
            // A lone point is drawn as a dot because a path with only moveTo draws nothing.
            if (stroke.size() == 1) {
                canvas.drawPoint(first.x * getWidth(), first.y * getHeight(), ink);
                continue;
            }
            // One Path is reused for every stroke, so it must be reset each time.
            drawingPath.reset();
            drawingPath.moveTo(first.x * getWidth(), first.y * getHeight());
            for (int i = 1; i < stroke.size(); i += 1) {
                PointF point = stroke.get(i);
                drawingPath.lineTo(point.x * getWidth(), point.y * getHeight());
            }
            canvas.drawPath(drawingPath, ink);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This stops an enclosing scroll container from taking over the gesture
                // mid-stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                current = new ArrayList<>();
                // At the cap the new stroke is not added to strokes, and addPoint() records
                // nothing.
                if (points < MAX_POINTS) strokes.add(current);
                addPoint(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                addPoint(event);
                return true;
            case MotionEvent.ACTION_UP:
                addPoint(event);
                current = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                // A finished stroke counts as a click for accessibility services.
                performClick();
                changed.run();
                return true;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                changed.run();
                return true;
            default:
                return true;
        }
    }

    private void addPoint(MotionEvent event) {
        // A zero size before layout would otherwise turn the division into infinity or NaN.
        if (current == null || points >= MAX_POINTS || getWidth() == 0 || getHeight() == 0) return;
        PointF point = new PointF(clamp(event.getX() / getWidth()),
                clamp(event.getY() / getHeight()));
        if (!current.isEmpty()) {
            PointF last = current.get(current.size() - 1);
            // Moves under 0.001 of the view size are dropped: on a 1000px view, 0.5px across plus
            // 0.4px down sums to 0.0009 and is skipped.
            if (Math.abs(point.x - last.x) + Math.abs(point.y - last.y) < 0.001f) return;
        }
        current.add(point);
        points += 1;
        invalidate();
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    void undo() {
        if (strokes.isEmpty()) return;
        // Subtracting the removed stroke's size keeps the point count in step with the strokes.
        // A finger still down stops drawing too: its stroke may be the one removed, and points
        // added to it would count but never show.
        points -= strokes.remove(strokes.size() - 1).size();
        current = null;
        invalidate();
        changed.run();
    }

    void clear() {
        strokes.clear();
        // Strokes and points are emptied together, which restores the full point budget.
        points = 0;
        current = null;
        invalidate();
        changed.run();
    }

    /**
     * Writes the same format the constructor reads: one array per stroke of alternating normalized
     * x and y values.
     */
    JSONArray drawing() throws JSONException {
        JSONArray result = new JSONArray();
        for (List<PointF> stroke : strokes) {
            JSONArray raw = new JSONArray();
            for (PointF point : stroke) {
                raw.put(point.x);
                raw.put(point.y);
            }
            result.put(raw);
        }
        return result;
    }
}
