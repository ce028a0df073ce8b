// Small replacement for the lock-pattern library's LockPatternView (no published library has
// this package), written from the app's callers: a 3x3 grid drawn in code and driven by touch.
// On finger up the drawn cells (one or more) go to OnPatternListener.onPatternDetected.
package locker.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockPatternView extends View {
    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[] drawn = new boolean[9];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean inStealthMode;
    private boolean inProgress;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setColor(0x99FFFFFF);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public List<Cell> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        Arrays.fill(drawn, false);
        inProgress = false;
        invalidate();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(cellWidth(), cellHeight()) / 8f;
        for (int i = 0; i < 9; i++) {
            drawCircle(canvas, centerX(i % 3), centerY(i / 3), size, drawn[i] && !inStealthMode, 1f, i);
        }
        if (inStealthMode || pattern.isEmpty()) {
            return;
        }
        pathPaint.setStrokeWidth(size / 2f);
        Cell last = pattern.get(0);
        for (Cell cell : pattern) {
            canvas.drawLine(centerX(last.column), centerY(last.row), centerX(cell.column), centerY(cell.row), pathPaint);
            last = cell;
        }
        if (inProgress) {
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, pathPaint);
        }
    }

    /**
     * Draws one cell around (centerX, centerY); size is the dot radius at scale 1 and cellIndex
     * is row * 3 + column.
     */
    protected void drawCircle(Canvas canvas, float centerX, float centerY, float size,
                              boolean partOfPattern, float scale, int cellIndex) {
        dotPaint.setColor(partOfPattern ? 0xFFFFFFFF : 0x99FFFFFF);
        canvas.drawCircle(centerX, centerY, size * scale * (partOfPattern ? 1.5f : 1f), dotPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                inProgress = true;
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(getPattern());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        int column = (int) ((x - getPaddingLeft()) / cellWidth());
        int row = (int) ((y - getPaddingTop()) / cellHeight());
        if (column < 0 || column > 2 || row < 0 || row > 2
                || Math.hypot(x - centerX(column), y - centerY(row))
                > Math.min(cellWidth(), cellHeight()) * 0.4f) {
            return;
        }
        if (drawn[row * 3 + column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            // A straight line across a cell takes it in as well, e.g. 0 to 2 also adds 1.
            Cell last = pattern.get(pattern.size() - 1);
            if ((row - last.row) % 2 == 0 && (column - last.column) % 2 == 0) {
                addCell((row + last.row) / 2, (column + last.column) / 2);
            }
        }
        addCell(row, column);
    }

    private void addCell(int row, int column) {
        if (!drawn[row * 3 + column]) {
            drawn[row * 3 + column] = true;
            pattern.add(new Cell(row, column));
        }
    }

    public static class Cell {
        /** Row, 0..2. */
        public final int row;
        /** Column, 0..2. */
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }
}
