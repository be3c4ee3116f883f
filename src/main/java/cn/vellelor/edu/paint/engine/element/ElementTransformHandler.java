package cn.vellelor.edu.paint.engine.element;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.PointInfo;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.vellelor.edu.paint.engine.recovery.DrawRecoveryHelper;
import cn.welrara.baselib.utils.PixeUtils;

import java.util.List;

/**
 * A class responsible for handling transformations of drawing elements, including translation,
 * rotation, and scaling. It manages the state and updates of the elements' paths, paints, and
 * related data, while committing changes to the host and history where necessary.
 */
public class ElementTransformHandler {

    private final DrawViewContext context;
    private final DrawViewHost host;
    /**
     * Both helpers arrive through setters and are used without null checks. They must be set
     * before commitTransform, moveElement, or any rotate or scale call.
     */
    private DrawHistoryManager historyManager;
    private DrawRecoveryHelper recoveryHelper;

    public ElementTransformHandler(DrawViewContext context, DrawViewHost host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Ensures the selection bounds meet the minimum size requirement for draggable interaction.
     * Adjusts the left, right, top, and bottom coordinates to expand the selection if needed,
     * maintaining center and respecting minimum dimensions.
     */
    public void enforceMinSize() {
        // Check if any bound is uninitialized (negative), exit if so
        if (context.selectLeft < 0 || context.selectRight < 0
                || context.selectTop < 0 || context.selectBottom < 0) {
            return;
        }

        // Minimum size for draggable interaction, calculated as 40dp converted to pixels
        float minSize = PixeUtils.dp2px(context.appContext, 40.0F);

        // Handle horizontal (left-right) expansion to meet minimum width
        float currentWidth = context.selectRight - context.selectLeft;
        if (currentWidth < minSize) {
            // Growth is split evenly so the center stays put: a 30 px wide selection with an 80 px
            // minimum gains 25 px on each side.
            float expand = (minSize - currentWidth) / 2;
            context.selectLeft = context.selectLeft - expand;
            context.selectRight = context.selectRight + expand;
        }

        // Handle vertical (top-bottom) expansion to meet minimum height
        float currentHeight = context.selectBottom - context.selectTop;
        if (currentHeight < minSize) {
            float expand = (minSize - currentHeight) / 2;
            context.selectTop = context.selectTop - expand;
            context.selectBottom = context.selectBottom + expand;
        }
    }

    /**
     * Commits the current drawing elements to the canvas and history manager, updating the view.
     * Draws the stored paths with their paints, stores the rotation state on each element,
     * and resets transformation-related variables afterward.
     */
    public void commitTransform() {
        // Check if the first drawing element is valid for committing
        if (context.currentDrawInfo != null && context.canvas != null &&
                context.undoPaths != null && context.paintHistory != null) {
            // Verify if paths and paints lists match in size before drawing
            if (context.undoPaths.size() == context.paintHistory.size()) {
                // Draw each path with its corresponding paint
                for (int i = 0; i < context.undoPaths.size(); i++) {
                    // Paths are drawn onto context.canvas only when both lists have the same size.
                    // The draw info is still added to history when they differ.
                    context.canvas.drawPath(
                            context.undoPaths.get(i), context.paintHistory.get(i));
                }
                // Reset the view to reflect changes
                host.onResetView();
            }
            // Set rotation angle and center coordinates for the drawn element
            context.currentDrawInfo.setRotateAngle(context.scaleX);
            context.currentDrawInfo.setRotateCenterX(context.offsetX);
            context.currentDrawInfo.setRotateCenterY(context.offsetY);
            // Add the draw info to history
            historyManager.addDrawInfo(context.currentDrawInfo);
        }

        // Check if the second drawing element is valid for committing
        if (context.secondElementState != 0 &&
                context.lastDrawInfo != null && context.canvas != null &&
                context.redoPaths != null && context.paintList != null) {
            // Verify if paths and paints lists match in size before drawing
            if (context.redoPaths.size() == context.paintList.size()) {
                // Draw each path with its corresponding paint
                for (int i = 0; i < context.redoPaths.size(); i++) {
                    context.canvas.drawPath(context.redoPaths.get(i), context.paintList.get(i));
                }
                // Reset the view to reflect changes
                host.onResetView();
            }
            // Set rotation angle and center coordinates for the second element
            context.lastDrawInfo.setRotateAngle(context.scaleY);
            context.lastDrawInfo.setRotateCenterX(context.lastTouchX);
            context.lastDrawInfo.setRotateCenterY(context.lastTouchY);
            // Add the draw info to history
            historyManager.addDrawInfo(context.lastDrawInfo);
        }

        // Reset transformation-related variables
        context.isElementSelected = false;
        context.currentDrawInfo = null;
        context.lastDrawInfo = null;
        context.undoPaths = null;
        context.paintHistory = null;
        context.redoPaths = null;
        context.paintList = null;
        context.selectBottom = -1;
        context.selectTop = -1;
        context.selectRight = -1;
        context.selectLeft = -1;

        // Reset the view to apply all changes
        host.onResetView();
    }

    /**
     * Clears all transformation-related variables and resets the view state.
     */
    public void clearTransform() {
        // Reset all transformation-related variables
        context.isElementSelected = false;
        context.currentDrawInfo = null;
        context.lastDrawInfo = null;
        context.undoPaths = null;
        context.redoPaths = null;
        context.paintHistory = null;
        context.paintList = null;
        context.selectBottom = -1;
        context.selectTop = -1;
        context.selectRight = -1;
        context.selectLeft = -1;
        // Reset the view to apply changes
        host.onResetView();
    }

    /**
     * Draws the control points and handles for the selected transformation element on the canvas.
     */
    public void drawHandles(Canvas canvas) {
        // Check if a transformation element and required resources exist before drawing handles
        if (context.isElementSelected && context.strokePaint != null && context.currentPath != null &&
                context.backgroundBitmap != null && context.currentDrawInfo != null &&
                context.previewBitmap != null) {
            // Offset used to center the handle bitmaps on the corners
            float halfStroke = context.strokeHalfWidth;
            // Draw the current path with stroke paint
            canvas.drawPath(context.currentPath, context.strokePaint);

            // Draw top-left handle with background bitmap
            float blTop = context.currentDrawInfo.getElementTop() - halfStroke;
            // strokeHalfWidth shifts each handle bitmap up and to the left of its corner.
            float blLeft = context.currentDrawInfo.getElementLeft() - halfStroke;
            canvas.drawBitmap(context.backgroundBitmap, blLeft, blTop, context.strokePaint);

            // Draw top-right handle with preview bitmap
            float brLeft = context.currentDrawInfo.getElementRight() - halfStroke;
            canvas.drawBitmap(context.previewBitmap, brLeft, blTop, context.strokePaint);

            // Draw bottom-left handle if temp bitmap exists
            if (context.tempBitmap != null) {
                float tlLeft = context.currentDrawInfo.getElementLeft() - halfStroke;
                float tlTop = context.currentDrawInfo.getElementBottom() - halfStroke;
                canvas.drawBitmap(context.tempBitmap, tlLeft, tlTop, context.strokePaint);
            }

            // Draw bottom-right handle if buffer bitmap exists
            if (context.bitmapBuffer != null) {
                float trLeft = context.currentDrawInfo.getElementRight() - halfStroke;
                float trTop = context.currentDrawInfo.getElementBottom() - halfStroke;
                canvas.drawBitmap(context.bitmapBuffer, trLeft, trTop, context.strokePaint);
            }
        }
    }

    /**
     * Normalizes the point info of a drawing element based on its shape type.
     * For shape types 2 and 3, the two corner points become the four corners of a rectangle.
     * For shape type 20, the two points are extended to four points mirrored around the second one.
     * In both cases the shape type is set to 4 for generic polygon handling.
     *
     * @param info      The drawing element info containing point data.
     * @param shapeType The type of shape.
     */
    public void normalizePoints(DrawInfo info, int shapeType) {
        // Retrieve the list of points; if null or not exactly two points, return early
        List<PointInfo> points = info.getPointInfos();
        // Only a list of exactly two points is converted. A list already widened to four points is
        // left alone, so repeated calls do nothing.
        if (points == null || points.size() != 2) {
            return;
        }
        // Extract coordinates from the first (topLeft) and second (bottomRight) points
        PointInfo topLeft = points.get(0);
        PointInfo bottomRight = points.get(1);
        float left = topLeft.getX();
        float top = topLeft.getY();
        float right = bottomRight.getX();
        float bottom = bottomRight.getY();

        // Handle different shape types by converting to a 4-point polygon representation
        // based on the top-left and bottom-right points
        switch (shapeType) {
            case 2:
            case 3:
                // Clear existing points and convert to 4 corner points (rectangle representation)
                points.clear();
                points.add(new PointInfo(left, top));
                points.add(new PointInfo(right, top));
                points.add(new PointInfo(right, bottom));
                points.add(new PointInfo(left, bottom));
                // Type 4 marks the element as a generic polygon, so later code works on the four
                // points directly.
                info.setShapeType(4);
                break;
            case 20:
                // Clear existing points and convert to 4 points mirrored around the second point
                points.clear();
                // Example with (0, 0) and (10, 10): the result is (0, 0), (10, 10), (0, 20), (20,
                // 10). The third point keeps x = left and mirrors top across bottom. The fourth
                // keeps y = bottom and mirrors left across right.
                points.add(new PointInfo(left, top));
                points.add(new PointInfo(right, bottom));
                points.add(new PointInfo(left, bottom * 2 - top));
                points.add(new PointInfo(right * 2 - left, bottom));
                info.setShapeType(4);
                break;
            default:
        }
    }

    /**
     * Moves the selected elements by the distance between the given position and the
     * previous drag position, then stores the given position for the next move.
     */
    public void moveElement(float currentX, float currentY) {
        // Check if drag start position is uninitialized, exit if so
        if (context.dragStartX < 0 || context.dragStartY < 0) {
            return;
        }

        // Ensure current drawing info is valid, exit if not
        if (context.currentDrawInfo == null) {
            return;
        }

        // Calculate movement delta
        float deltaX = currentX - context.dragStartX;
        float deltaY = currentY - context.dragStartY;

        // Update current shape (stored in undoPaths/paintHistory)
        {
            // Move all points of the shape
            List<PointInfo> points = context.currentDrawInfo.getPointInfos();
            if (points != null && points.size() > 0) {
                for (PointInfo point : points) {
                    point.setX(point.getX() + deltaX);
                    point.setY(point.getY() + deltaY);
                }
            }

            // Update element boundaries
            context.currentDrawInfo.setElementLeft(
                    context.currentDrawInfo.getElementLeft() + deltaX);
            context.currentDrawInfo.setElementRight(
                    context.currentDrawInfo.getElementRight() + deltaX);
            context.currentDrawInfo.setElementTop(context.currentDrawInfo.getElementTop() + deltaY);
            context.currentDrawInfo.setElementBottom(
                    context.currentDrawInfo.getElementBottom() + deltaY);

            // Update rotation center
            context.offsetX += deltaX;
            context.offsetY += deltaY;

            // Update currentPath boundary
            context.currentPath.reset();
            context.currentPath.addRect(
                    context.currentDrawInfo.getElementLeft(),
                    context.currentDrawInfo.getElementTop(),
                    context.currentDrawInfo.getElementRight(),
                    context.currentDrawInfo.getElementBottom(),
                    Path.Direction.CW);

            // Update shape path
            if (isRotatableShape(context.currentDrawInfo.getShapeType())) {
                // Rotate the shape with the new center
                if (context.scaleX != 0) {
                    // scaleX is the total turn in degrees. Zero means no turn, so paths are built
                    // straight from the moved points.
                    rotatePath(context.currentDrawInfo, false, context.scaleX);
                } else {
                    context.undoPaths = recoveryHelper.createPaths(context.currentDrawInfo);
                }
            } else {
                context.undoPaths = recoveryHelper.createPaths(context.currentDrawInfo);
            }

            // Update paint
            context.paintHistory = recoveryHelper.createPaints(context.currentDrawInfo);
        }

        // Update second element (stored in redoPaths/paintList)
        if (context.secondElementState != 0 &&
                context.lastDrawInfo != null) {
            // Move all points of the second element
            List<PointInfo> points = context.lastDrawInfo.getPointInfos();
            if (points != null && points.size() > 0) {
                for (PointInfo point : points) {
                    point.setX(point.getX() + deltaX);
                    point.setY(point.getY() + deltaY);
                }
            }

            // Update element boundaries
            context.lastDrawInfo.setElementLeft(
                    context.lastDrawInfo.getElementLeft() + deltaX);
            context.lastDrawInfo.setElementRight(
                    context.lastDrawInfo.getElementRight() + deltaX);
            context.lastDrawInfo.setElementTop(context.lastDrawInfo.getElementTop() + deltaY);
            context.lastDrawInfo.setElementBottom(
                    context.lastDrawInfo.getElementBottom() + deltaY);

            // Update rotation center
            context.lastTouchX += deltaX;
            context.lastTouchY += deltaY;

            // Update second element path
            if (isRotatableShape(context.lastDrawInfo.getShapeType())) {
                // Rotate the second element with the new center
                if (context.scaleY != 0) {
                    rotatePath(context.lastDrawInfo, true, context.scaleY);
                } else {
                    context.redoPaths = recoveryHelper.createPaths(context.lastDrawInfo);
                }
            } else {
                context.redoPaths = recoveryHelper.createPaths(context.lastDrawInfo);
            }

            // Update paint
            context.paintList = recoveryHelper.createPaints(context.lastDrawInfo);
        }
        // Update drag start position
        context.dragStartX = currentX;
        context.dragStartY = currentY;
        // Reset the view to apply changes
        host.onResetView();
    }

    /**
     * Rotates the selected transformation element around its center based on touch coordinates.
     */
    public void rotateElement(float currentX, float currentY) {
        // Exit if no current draw info exists
        if (context.currentDrawInfo == null) {
            return;
        }

        // Calculate center point of the first element
        float drawInfoCenterX = (context.currentDrawInfo.getElementLeft() +
                context.currentDrawInfo.getElementRight()) / 2;
        float drawInfoCenterY = (context.currentDrawInfo.getElementTop() +
                context.currentDrawInfo.getElementBottom()) / 2;

        // Calculate current rotation angle using atan2 for quadrant awareness
        float currentAngle = (float) Math.atan2(currentY - drawInfoCenterY,
                currentX - drawInfoCenterX);

        // Calculate deltaAngle between current and start angle
        float deltaAngle = currentAngle - context.startY;

        // Handle rotation for the shape element
        {
            int shapeType = context.currentDrawInfo.getShapeType();

            if (isRotatableShape(shapeType)) {
                // Rotate the shape
                context.scaleX += (float) Math.toDegrees(deltaAngle);
                rotatePath(context.currentDrawInfo, false, context.scaleX);
            } else {
                // Convert top-left and bottom-right points to 4-point polygon
                normalizePoints(context.currentDrawInfo, shapeType);
                // Calculate new point coordinates after rotation around center
                rotatePoints(context.currentDrawInfo, drawInfoCenterX, drawInfoCenterY, deltaAngle);
                // Update path for shape
                updatePath(context.currentDrawInfo, false);
            }

            // Update currentPath boundary
            context.currentPath.reset();
            context.currentPath.addRect(
                    context.currentDrawInfo.getElementLeft(),
                    context.currentDrawInfo.getElementTop(),
                    context.currentDrawInfo.getElementRight(),
                    context.currentDrawInfo.getElementBottom(),
                    Path.Direction.CW);

        }

        // Handle rotation for the second element if present
        if (context.secondElementState != 0 &&
                context.lastDrawInfo != null) {
            // Calculate center point of the second element
            float drawInfoCenterX2 = (context.lastDrawInfo.getElementLeft() +
                    context.lastDrawInfo.getElementRight()) / 2;
            float drawInfoCenterY2 = (context.lastDrawInfo.getElementTop() +
                    context.lastDrawInfo.getElementBottom()) / 2;
            int shapeType2 = context.lastDrawInfo.getShapeType();

            if (isRotatableShape(shapeType2)) {
                // Rotate the second element
                context.scaleY += (float) Math.toDegrees(deltaAngle);
                rotatePath(context.lastDrawInfo, true, context.scaleY);
            } else {
                // Convert top-left and bottom-right points to 4-point polygon
                normalizePoints(context.lastDrawInfo, shapeType2);
                // Calculate new point coordinates after rotation around center
                rotatePoints(context.lastDrawInfo, drawInfoCenterX2, drawInfoCenterY2, deltaAngle);
                // Update path for the second element
                updatePath(context.lastDrawInfo, true);
            }
        }

        // Update start angle for incremental rotation
        context.startY = currentAngle;
        // Reset the view to apply changes
        host.onResetView();
    }

    /**
     * Scales the selected transformation element based on touch coordinates.
     */
    public void scaleElement(float currentX, float currentY) {
        // Exit if no current draw info exists
        if (context.currentDrawInfo == null) {
            return;
        }

        // Calculate center point of the first element
        float drawInfoCenterX = (context.currentDrawInfo.getElementLeft() +
                context.currentDrawInfo.getElementRight()) / 2;
        float drawInfoCenterY = (context.currentDrawInfo.getElementTop() +
                context.currentDrawInfo.getElementBottom()) / 2;

        // Calculate current distance from center for scaling
        float dx = currentX - drawInfoCenterX;
        float dy = currentY - drawInfoCenterY;
        float currentDistance = (float) Math.sqrt(dx * dx + dy * dy);
        // Initialize start distance on first event
        if (context.startX <= 0) {
            context.startX = currentDistance;
            return;
        }

        // Calculate scale ratio relative to the previous touch distance
        float ratio = currentDistance / context.startX;

        // Calculate new dimensions for checking minimum size
        float drawInfoWidth = context.currentDrawInfo.getElementRight() -
                context.currentDrawInfo.getElementLeft();
        float drawInfoHeight = context.currentDrawInfo.getElementBottom() -
                context.currentDrawInfo.getElementTop();
        float newDrawInfoWidth = drawInfoWidth * ratio;
        float newDrawInfoHeight = drawInfoHeight * ratio;

        // Prevent scaling below minimum size or excessively small ratios
        if (newDrawInfoWidth < 20 || newDrawInfoHeight < 20 || ratio < 0.2F) {
            return;
        }
        // Cap scaling to prevent elements from becoming too large
        if (ratio > 5) {
            ratio = 5;
            newDrawInfoWidth = drawInfoWidth * ratio;
            newDrawInfoHeight = drawInfoHeight * ratio;
        }

        // Scale the shape element
        {
            // Scale all points relative to the center
            List<PointInfo> points = context.currentDrawInfo.getPointInfos();
            if (points != null && points.size() > 0) {
                float newX;
                float newY;
                for (PointInfo point : points) {
                    newX = drawInfoCenterX + (point.getX() - drawInfoCenterX) * ratio;
                    newY = drawInfoCenterY + (point.getY() - drawInfoCenterY) * ratio;
                    point.setX(newX);
                    point.setY(newY);
                }
            }
            // Update element boundaries based on new dimensions
            newDrawInfoWidth /= 2;
            newDrawInfoHeight /= 2;
            context.currentDrawInfo.setElementLeft(drawInfoCenterX - newDrawInfoWidth);
            context.currentDrawInfo.setElementRight(drawInfoCenterX + newDrawInfoWidth);
            context.currentDrawInfo.setElementTop(drawInfoCenterY - newDrawInfoHeight);
            context.currentDrawInfo.setElementBottom(drawInfoCenterY + newDrawInfoHeight);
            // Update currentPath boundary
            context.currentPath.reset();
            context.currentPath.addRect(
                    context.currentDrawInfo.getElementLeft(),
                    context.currentDrawInfo.getElementTop(),
                    context.currentDrawInfo.getElementRight(),
                    context.currentDrawInfo.getElementBottom(),
                    Path.Direction.CW);
            // Update rotation and scaling center
            context.offsetX = drawInfoCenterX;
            context.offsetY = drawInfoCenterY;

            // Update shape path
            if (isRotatableShape(context.currentDrawInfo.getShapeType())) {
                // Rotate the shape
                if (context.scaleX != 0) {
                    rotatePath(context.currentDrawInfo, false, context.scaleX);
                } else {
                    updatePath(context.currentDrawInfo, false);
                }
            } else {
                updatePath(context.currentDrawInfo, false);
            }
        }

        // Scale the second element if present
        if (context.secondElementState != 0 &&
                context.lastDrawInfo != null) {
            // Update center based on the second element's boundaries
            float drawInfoCenterX2 = (context.lastDrawInfo.getElementLeft() +
                    context.lastDrawInfo.getElementRight()) / 2;
            float drawInfoCenterY2 = (context.lastDrawInfo.getElementTop() +
                    context.lastDrawInfo.getElementBottom()) / 2;
            // Scale the second element's points relative to its center
            List<PointInfo> points = context.lastDrawInfo.getPointInfos();
            if (points != null && points.size() > 0) {
                float newX;
                float newY;
                for (PointInfo point : points) {
                    newX = drawInfoCenterX2 + (point.getX() - drawInfoCenterX2) * ratio;
                    newY = drawInfoCenterY2 + (point.getY() - drawInfoCenterY2) * ratio;
                    point.setX(newX);
                    point.setY(newY);
                }
            }
            // Calculate new dimensions of the second element
            newDrawInfoWidth = (context.lastDrawInfo.getElementRight() -
                    context.lastDrawInfo.getElementLeft()) * ratio;
            newDrawInfoHeight = (context.lastDrawInfo.getElementBottom() -
                    context.lastDrawInfo.getElementTop()) * ratio;

            newDrawInfoWidth /= 2;
            newDrawInfoHeight /= 2;
            context.lastDrawInfo.setElementLeft(drawInfoCenterX2 - newDrawInfoWidth);
            context.lastDrawInfo.setElementRight(drawInfoCenterX2 + newDrawInfoWidth);
            context.lastDrawInfo.setElementTop(drawInfoCenterY2 - newDrawInfoHeight);
            context.lastDrawInfo.setElementBottom(drawInfoCenterY2 + newDrawInfoHeight);
            // Update scaling center
            context.lastTouchX = drawInfoCenterX2;
            context.lastTouchY = drawInfoCenterY2;

            // Update the second element's path
            if (isRotatableShape(context.lastDrawInfo.getShapeType())) {
                // Rotate the second element
                if (context.scaleY != 0) {
                    rotatePath(context.lastDrawInfo, true, context.scaleY);
                } else {
                    updatePath(context.lastDrawInfo, true);
                }
            } else {
                updatePath(context.lastDrawInfo, true);
            }
        }

        // Update scaling state and reset the view
        context.startX = currentDistance;
        host.onResetView();
    }

    /**
     * Updates the path of the specified drawing element based on its current point information.
     * The updated path is stored in either undoPaths or redoPaths depending on the secondary flag.
     *
     * @param info The drawing element info used to generate the path.
     * @param isSecondElement A boolean indicating whether the path is for the second element (true) or not (false).
     */
    public void updatePath(DrawInfo info, boolean isSecondElement) {
        // Generate a new path based on the provided info
        if (isSecondElement) {
            context.redoPaths = recoveryHelper.createPaths(info);
        } else {
            context.undoPaths = recoveryHelper.createPaths(info);
        }
    }

    /**
     * Rotates the path of the specified drawing element around its stored rotation center by the given angle.
     * The rotated paths are created and stored, and the element's boundaries are updated from the
     * first path, with additional consideration for stroke width.
     *
     * @param info     The drawing element info containing the shape to rotate.
     * @param isSecondElement A boolean indicating whether the path to rotate is for the second element (true) or not (false).
     * @param angle    The rotation angle in degrees.
     */
    public void rotatePath(DrawInfo info, boolean isSecondElement, float angle) {
        // Paths are built anew from the element's points and turned by the full angle, so angle
        // must be the total in degrees, not a step. A null or empty result returns early, leaving
        // the old paths and bounds in place.
        List<Path> paths = recoveryHelper.createPaths(info);
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // The second element turns about lastTouchX/lastTouchY and the first about
        // offsetX/offsetY. moveElement and scaleElement keep these centers in step with the
        // elements.
        float centerX = isSecondElement ? context.lastTouchX : context.offsetX;
        float centerY = isSecondElement ? context.lastTouchY : context.offsetY;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, centerX, centerY);
        for (Path path : paths) {
            path.transform(matrix);
        }
        RectF drawInfoBounds = new RectF();
        if (!paths.isEmpty()) {
            // Bounds come from the first path only, widened by half the paint size on each side so
            // the stroke fits inside; a 10 px paint adds 5 px per side.
            paths.get(0).computeBounds(drawInfoBounds, true);
            float halfStroke = info.getPaintSize() / 2f;
            info.setElementLeft(drawInfoBounds.left - halfStroke);
            info.setElementRight(drawInfoBounds.right + halfStroke);
            info.setElementTop(drawInfoBounds.top - halfStroke);
            info.setElementBottom(drawInfoBounds.bottom + halfStroke);
        }
        if (isSecondElement) {
            context.redoPaths = paths;
        } else {
            context.undoPaths = paths;
        }
    }

    /**
     * Rotates a set of points in space around a center by a given angle.
     *
     * @param drawInfo The drawing element info containing the shape to rotate.
     * @param centerX  The X coordinate of the rotation center.
     * @param centerY  The Y coordinate of the rotation center.
     * @param angle    The angle in radians to rotate the points.
     */
    public void rotatePoints(DrawInfo drawInfo, float centerX, float centerY, float angle) {
        List<PointInfo> pointInfos = drawInfo.getPointInfos();
        if (pointInfos == null || pointInfos.isEmpty()) {
            return;
        }
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // These start values let the first point set all four extremes.
        float maxX = -Float.MAX_VALUE;
        float minX = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float x, y, dx, dy;
        for (PointInfo pt : pointInfos) {
            x = pt.getX();
            y = pt.getY();
            dx = x - centerX;
            dy = y - centerY;
            // Apply rotation matrix
            x = centerX + dx * cos - dy * sin;
            y = centerY + dx * sin + dy * cos;
            pt.setX(x);
            pt.setY(y);
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
        // Update bounding box, accounting for stroke width
        float halfStroke = drawInfo.getPaintSize() / 2f;
        drawInfo.setElementLeft(minX - halfStroke);
        drawInfo.setElementRight(maxX + halfStroke);
        drawInfo.setElementTop(minY - halfStroke);
        drawInfo.setElementBottom(maxY + halfStroke);
    }

    /**
     * These types keep their points unrotated and are turned through a Matrix by the total angle
     * held in scaleX or scaleY. All other types have rotation applied to their points directly.
     */
    public boolean isRotatableShape(int shapeType) {
        return shapeType == 5 || shapeType == 6 || shapeType == 18 || shapeType == 19
                || shapeType == 11 || shapeType == 12 || shapeType == 16 || shapeType == 17
                || shapeType == 24 || shapeType == 25 || shapeType == 26
                || shapeType == 22 || shapeType == 23;
    }

    public void setHistoryManager(DrawHistoryManager historyManager) {
        this.historyManager = historyManager;
    }

    public void setRecoveryHelper(DrawRecoveryHelper recoveryHelper) {
        this.recoveryHelper = recoveryHelper;
    }
}
