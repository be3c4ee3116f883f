// Stand-in for com.xinlan.imageeditlibrary.editimage.view.StickerView (image-edit library, not served): places
// bitmap stickers over an overlay of the canvas; a sticker is dragged to move it, its bottom-right handle scales
// and rotates it, its top-left handle deletes it. Members keep the library's short names the app calls:
// a(bitmap, x, y, w, h) adds a sticker centred in that area, b() (also called clear()) removes all stickers,
// c() (also called reset()) drops the overlay.
package com.xinlan.imageeditlibrary.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class StickerView extends View {
    private static final int MODE_IDLE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_ROTATE = 2;

    private final LinkedHashMap<Integer, StickerItem> bank = new LinkedHashMap<>();
    private int nextId;
    private StickerItem currentItem;
    private StickerItem lastItem;
    private Bitmap overlayBitmap;
    private int mode = MODE_IDLE;
    private float lastX;
    private float lastY;

    public StickerView(Context context) {
        super(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void a(Bitmap bitmap, int offsetX, int offsetY, int areaWidth, int areaHeight) {
        if (bitmap == null) {
            return;
        }
        StickerItem item = new StickerItem(bitmap, offsetX + areaWidth / 2f, offsetY + areaHeight / 2f,
                areaWidth, areaHeight);
        select(item);
        bank.put(++nextId, item);
        invalidate();
    }

    public void clear() {
        bank.clear();
        currentItem = null;
        lastItem = null;
        invalidate();
    }

    public void b() {
        clear();
    }

    public void reset() {
        overlayBitmap = null;
        invalidate();
    }

    public void c() {
        reset();
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        invalidate();
    }

    public LinkedHashMap<Integer, StickerItem> getBank() {
        return bank;
    }

    public StickerItem getCurrentItem() {
        return currentItem;
    }

    public StickerItem getLastItem() {
        return lastItem;
    }

    private void select(StickerItem item) {
        if (currentItem != null && currentItem != item) {
            currentItem.j = false;
            lastItem = currentItem;
        }
        currentItem = item;
        if (item != null) {
            item.j = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
        for (StickerItem item : bank.values()) {
            item.draw(canvas);
        }
    }

    private static boolean near(PointF p, float x, float y) {
        return Math.hypot(p.x - x, p.y - y) <= StickerItem.HANDLE_RADIUS * 1.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_IDLE;
                if (currentItem != null && near(currentItem.deleteHandle(), x, y)) {
                    removeItem(currentItem);
                    return true;
                }
                if (currentItem != null && near(currentItem.rotateHandle(), x, y)) {
                    mode = MODE_ROTATE;
                } else {
                    List<StickerItem> items = new ArrayList<>(bank.values());
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).contains(x, y)) {
                            select(items.get(i));
                            mode = MODE_MOVE;
                            break;
                        }
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                return mode != MODE_IDLE || super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_MOVE && currentItem != null) {
                    currentItem.move(x - lastX, y - lastY);
                } else if (mode == MODE_ROTATE && currentItem != null) {
                    currentItem.scaleAndRotate(lastX, lastY, x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_IDLE;
                return true;
            default:
                return true;
        }
    }

    private void removeItem(StickerItem item) {
        Integer key = null;
        for (java.util.Map.Entry<Integer, StickerItem> entry : bank.entrySet()) {
            if (entry.getValue() == item) {
                key = entry.getKey();
            }
        }
        if (key != null) {
            bank.remove(key);
        }
        if (currentItem == item) {
            currentItem = null;
        }
        if (lastItem == item) {
            lastItem = null;
        }
        invalidate();
    }
}
