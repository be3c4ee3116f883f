/*
 * Builds Android Path outlines for drawing tools from one drag gesture: the press point (xDown,
 * yDown) and the current point (xCurrent, yCurrent). Each method resets or appends to the Path
 * objects the caller passes in, and most return a RectF bounding the figure. Several methods split
 * a figure between two paths, usually an outline and a second path for the remaining curves or
 * edges, so the caller can stroke them separately. Outside the static scratch arrays used by
 * drawSmoothCurve, no state is kept between calls, so the methods can be called in any order,
 * typically once per touch move.
 */
package cn.vellelor.edu.paint.utils;

import android.graphics.Path;
import android.graphics.RectF;

public class DrawUtils {
    /**
     * Turns a drag length into the half side of a square, so that the square's corner lies exactly
     * at the drag distance from its centre.
     */
    private static final float INV_SQRT2 = (float) (1.0 / Math.sqrt(2.0));

    // Arrow head offsets: 50px long at 20 degrees from the shaft
    private static final float ARROW_SIN = (float) Math.sin(Math.toRadians(20)) * 50;
    private static final float ARROW_COS = (float) Math.cos(Math.toRadians(20)) * 50;

    // shapeType: 32, 33, 35 and 34 select which corner the two arrows start from
    public static RectF drawArrowCorner(int shapeType, Path figurePath, float xDown, float yDown, float xCurrent, float yCurrent) {
        // Draws two arrows along the edges of a square centred on the press point. Both arrows
        // start at one corner chosen by shapeType and point along the two edges leaving that
        // corner. The square's half side is the drag length divided by √2.
        float diag = (float) Math.sqrt((xDown - xCurrent) * (xDown - xCurrent) + (yDown - yCurrent) * (yDown - yCurrent));
        // Example: a drag from (100,100) to (130,140) is 50 long, so distance ≈ 35.36 and the
        // square spans about 64.64 to 135.36 on both axes.
        float distance = diag * INV_SQRT2;

        float left = xDown - distance;
        float top = yDown - distance;
        float right = xDown + distance;
        float bottom = yDown + distance;

        // The path is cleared first, so after the call it holds only this figure. An unrecognised
        // shapeType leaves it empty, but the square's bounds are still returned.
        figurePath.reset();
        float sin = ARROW_SIN;
        float cos = ARROW_COS;

        // The shared start is the lower-left corner. One shaft runs right along the bottom edge
        // and the other runs up the left edge. Each head is two strokes that go back from the tip
        // about 47px along the shaft and 17px to either side.
        if (shapeType == 32) {
            figurePath.moveTo(left, bottom);
            figurePath.lineTo(right, bottom);
            figurePath.lineTo(right - cos, bottom - sin);
            figurePath.moveTo(right, bottom);
            figurePath.lineTo(right - cos, bottom + sin);

            figurePath.moveTo(left, bottom);
            figurePath.lineTo(left, top);
            figurePath.lineTo(left - sin, top + cos);
            figurePath.moveTo(left, top);
            figurePath.lineTo(left + sin, top + cos);
        } else if (shapeType == 33) {
            figurePath.moveTo(left, top);
            figurePath.lineTo(right, top);
            figurePath.lineTo(right - cos, top - sin);
            figurePath.moveTo(right, top);
            figurePath.lineTo(right - cos, top + sin);

            figurePath.moveTo(left, top);
            figurePath.lineTo(left, bottom);
            figurePath.lineTo(left - sin, bottom - cos);
            figurePath.lineTo(left, bottom);
            figurePath.lineTo(left + sin, bottom - cos);
        } else if (shapeType == 35) {
            figurePath.moveTo(right, bottom);
            figurePath.lineTo(left, bottom);
            figurePath.lineTo(left + cos, bottom - sin);
            figurePath.moveTo(left, bottom);
            figurePath.lineTo(left + cos, bottom + sin);

            figurePath.moveTo(right, bottom);
            figurePath.lineTo(right, top);
            figurePath.lineTo(right - sin, top + cos);
            figurePath.moveTo(right, top);
            figurePath.lineTo(right + sin, top + cos);
        } else if (shapeType == 34) {
            figurePath.moveTo(right, top);
            figurePath.lineTo(left, top);
            figurePath.lineTo(left + cos, top - sin);
            figurePath.moveTo(left, top);
            figurePath.lineTo(left + cos, top + sin);

            figurePath.moveTo(right, top);
            figurePath.lineTo(right, bottom);
            figurePath.lineTo(right - sin, bottom - cos);
            figurePath.moveTo(right, bottom);
            figurePath.lineTo(right + sin, bottom - cos);
        }
        return new RectF(left, top, right, bottom);
    }



    /**
     * Draws two straight lines from the press point, one to the current point and one to its
     * mirror image across the vertical line through xDown. Across their far ends goes an ellipse
     * whose width is twice the horizontal drag and whose half height is 0.18 of that width. The
     * ellipse's lower half goes into path and its upper half into curvePath.
     */
    public static RectF drawHalfArc(float xDown, float yDown, float xCurrent, float yCurrent, Path path, Path curvePath) {
        path.reset();
        float arcWidth = 2 * Math.abs(xDown - xCurrent);
        // The left edge is the smaller of the current x and its mirror. For xDown 100 and xCurrent
        // 140, arcWidth is 80 and the ellipse spans x 60 to 140, centred on xDown.
        float arcDrowLeftX = Math.min(xDown * 2 - xCurrent, xCurrent);
        float arcDrowRightX = arcDrowLeftX + arcWidth;
        path.moveTo(xDown, yDown);
        path.lineTo(xCurrent, yCurrent);
        path.moveTo(xDown, yDown);
        path.lineTo(xDown * 2 - xCurrent, yCurrent);
        // Sweeping from 0 to 180 degrees clockwise traces the lower half on screen. Because
        // forceMoveTo is true, the arc begins a new contour at its right end instead of joining
        // the last line.
        path.arcTo(arcDrowLeftX, yCurrent - 0.18f * arcWidth, arcDrowRightX, yCurrent + 0.18f * arcWidth, 0, 180, true);

        curvePath.reset();
        curvePath.moveTo(arcDrowLeftX, yCurrent);
        // Sweeping 180 more degrees from 180 gives the upper half. Its start is the left end,
        // where the moveTo already put the pen.
        curvePath.arcTo(arcDrowLeftX, yCurrent - 0.18f * arcWidth, arcDrowRightX, yCurrent + 0.18f * arcWidth, 180, 180, false);

        RectF rectF;
        // The box runs from the press point to the far edge of the ellipse. With yCurrent 200 and
        // arcWidth 80, that edge is 200 + 14.4 when dragging down.
        if (yCurrent > yDown) {
            rectF = new RectF(arcDrowLeftX, yDown, arcDrowRightX, yCurrent + 0.18f * arcWidth);
        } else {
            rectF = new RectF(arcDrowLeftX, yCurrent - 0.18f * arcWidth, arcDrowRightX, yDown);
        }
        return rectF;
    }

    /**
     * Draws a box in oblique projection: a square front face centred on the press point, plus a
     * back face shifted up and right. path holds the front face, the top face and the right side.
     * curvePath holds the three edges that meet at the rear lower-left corner.
     */
    public static RectF drawRotatedSquare(float xDown, float yDown, float xCurrent, float yCurrent, Path path, Path curvePath) {
        path.reset();
        float diagonal = (float) Math.sqrt((xDown - xCurrent) * (xDown - xCurrent) + (yDown - yCurrent) * (yDown - yCurrent));
        // The front side is √2 times the drag length. A 50px drag gives a side of about 70.7,
        // spanning 35.35 either side of the press point.
        float side = 1.414f * diagonal;
        float left = xDown - side / 2;
        float top = yDown - side / 2;
        path.moveTo(left, top);
        path.lineTo(left + side, top);
        path.lineTo(left + side, top + side);
        path.lineTo(left, top + side);
        path.lineTo(left, top);

        // The depth shift is 0.376 of the side in both x and y; for side 70.7 that is about 26.6.
        // The shift moves the back face up and right.
        float offsetX = 0.376f * side;
        float offsetY = 0.376f * side;
        path.lineTo(left + offsetX, top - offsetY);
        path.lineTo(left + offsetX + side, top - offsetY);
        path.lineTo(left + side, top);

        // Connects the rear right vertical edge down to the front lower-right corner.
        path.moveTo(left + offsetX + side, top - offsetY);
        path.lineTo(left + offsetX + side, top - offsetY + side);
        path.lineTo(left + side, top + side);

        // Edges of the back face not drawn in path: the rear left vertical, the rear bottom and
        // the link from the rear lower-left corner to the front lower-left corner.
        curvePath.reset();
        curvePath.moveTo(left + offsetX, top - offsetY);
        curvePath.lineTo(left + offsetX, top - offsetY + side);
        curvePath.lineTo(left + offsetX + side, top - offsetY + side);

        curvePath.moveTo(left + offsetX, top - offsetY + side);
        curvePath.lineTo(left, top + side);

        // The box spans from the front face's left edge to the back face's right edge, and from
        // the back face's top to the front face's bottom.
        RectF rectF = new RectF(left, top - offsetY, left + offsetX + side, top + side);
        return rectF;
    }

    /**
     * Same construction as drawRotatedSquare, but the front face is the rectangle spanned by the
     * drag, in any drag direction. The depth depends only on the rectangle's height.
     */
    public static RectF drawCuboid(float xDown, float yDown, float xCurrent, float yCurrent, Path path, Path curvePath) {
        path.reset();
        float left = Math.min(xDown, xCurrent);
        float top = Math.min(yDown, yCurrent);
        float height = Math.abs(yCurrent - yDown);
        float width = Math.abs(xCurrent - xDown);
        path.moveTo(left, top);
        path.lineTo(left + width, top);
        path.lineTo(left + width, top + height);
        path.lineTo(left, top + height);
        path.lineTo(left, top);

        // The depth shift is height/√2 on each axis, so the receding edge is about as long as the
        // height and runs at 45 degrees. For height 100 the shift is about 70.7.
        float offsetX = height / 1.414f;
        float offsetY = height / 1.414f;
        path.lineTo(left + offsetX, top - offsetY);
        path.lineTo(left + offsetX + width, top - offsetY);
        path.lineTo(left + width, top);

        path.moveTo(left + offsetX + width, top - offsetY);
        path.lineTo(left + offsetX + width, top - offsetY + height);
        path.lineTo(left + width, top + height);

        // As in drawRotatedSquare, curvePath holds the three edges meeting at the rear lower-left
        // corner.
        curvePath.reset();
        curvePath.moveTo(left + offsetX, top - offsetY);
        curvePath.lineTo(left + offsetX, top - offsetY + height);
        curvePath.lineTo(left + offsetX + width, top - offsetY + height);

        curvePath.moveTo(left + offsetX, top - offsetY + height);
        curvePath.lineTo(left, top + height);

        RectF rectF = new RectF(left, top - offsetY, left + offsetX + width, top + height);
        return rectF;
    }

    /**
     * Draws an upright cylinder filling the drag rectangle. path holds both sides, the bottom
     * ellipse's lower half and the whole top ellipse. curvePath holds the bottom ellipse's upper
     * half.
     */
    public static RectF drawCylinder(float xDown, float yDown, float xCurrent, float yCurrent, Path path, Path curvePath) {
        path.reset();
        float left = Math.min(xDown, xCurrent);
        float top = Math.min(yDown, yCurrent);
        float height = Math.abs(yCurrent - yDown);
        float width = Math.abs(xCurrent - xDown);
        path.moveTo(left, top);
        path.lineTo(left, top + height);

        // Each ellipse's vertical half axis is a quarter of the width. A width of 80 gives
        // ellipses 40 tall that stick out 20 above the top and below the bottom.
        float arcHeight = width / 4;
        // Sweeping 0 to 180 degrees clockwise draws the lower, front half. forceMoveTo starts it
        // as a new contour at the right end.
        path.arcTo(left, top + height - arcHeight, left + width, top + height + arcHeight, 0, 180, true);
        path.moveTo(left + width, top + height);
        path.lineTo(left + width, top);

        // The full top ellipse is centred on the rectangle's top edge.
        path.addOval(left, top - arcHeight, left + width, top + arcHeight, Path.Direction.CW);

        // The upper half of the bottom ellipse, from 180 through 270 degrees back to 0.
        curvePath.reset();
        curvePath.moveTo(left, top + height);
        curvePath.arcTo(left, top + height - arcHeight, left + width, top + height + arcHeight, 180, 180, false);

        // The bounds include the ellipse overhang above and below the rectangle.
        RectF rectF = new RectF(left, top - arcHeight, left + width, top + height + arcHeight);
        return rectF;
    }

    // shapeType: 28 points right, 29 left, 30 down, 31 up
    public static void drawDoubleArrow(int shapeType, Path figurePath, float xDown, float yDown, float xCurrent, float yCurrent) {
        // Draws a hollow block arrow inside the drag rectangle, normalised so the drag direction
        // does not matter. The head width always spans the full cross axis. The shaft covers the
        // middle half of that axis, and the head length is √3 times a quarter of it. No bounds are
        // returned, and an unrecognised shapeType leaves the path empty.
        float xStart = Math.min(xDown, xCurrent);
        float xEnd = Math.max(xDown, xCurrent);
        float yStart = Math.min(yDown, yCurrent);
        float yEnd = Math.max(yDown, yCurrent);
        figurePath.reset();

        float xDis = xEnd - xStart;
        float yDis = yEnd - yStart;

        // Example: a box from (0,0) to (200,100) gives lengthY 25 and lengthX ≈ 43.3. The shaft
        // runs between y 25 and 75, the head base is at x ≈ 156.7 and the tip is at (200,50). The
        // final segment closes the tail end.
        if (shapeType == 28) {
            float lengthY = yDis * 0.25f;
            float lengthX = (float) (SQRT3 * lengthY);

            float yCenter = yStart + yDis * 0.5f;
            float yTop = yStart + lengthY;
            float yBottom = yStart + yDis * 0.75f;
            float xRight = xEnd - lengthX;

            figurePath.moveTo(xStart, yTop);
            figurePath.lineTo(xRight, yTop);
            figurePath.lineTo(xRight, yStart);
            figurePath.lineTo(xEnd, yCenter);

            figurePath.moveTo(xStart, yBottom);
            figurePath.lineTo(xRight, yBottom);
            figurePath.lineTo(xRight, yEnd);
            figurePath.lineTo(xEnd, yCenter);

            figurePath.moveTo(xStart, yTop);
            figurePath.lineTo(xStart, yBottom);
        } else if (shapeType == 29) {
            float lengthY = yDis * 0.25f;
            float lengthX = (float) (SQRT3 * lengthY);

            float yCenter = yStart + yDis * 0.5f;
            float yTop = yStart + lengthY;
            float yBottom = yStart + yDis * 0.75f;
            float xLeft = xStart + lengthX;

            figurePath.moveTo(xEnd, yTop);
            figurePath.lineTo(xLeft, yTop);
            figurePath.lineTo(xLeft, yStart);
            figurePath.lineTo(xStart, yCenter);

            figurePath.moveTo(xEnd, yBottom);
            figurePath.lineTo(xLeft, yBottom);
            figurePath.lineTo(xLeft, yEnd);
            figurePath.lineTo(xStart, yCenter);

            figurePath.moveTo(xEnd, yTop);
            figurePath.lineTo(xEnd, yBottom);
        } else if (shapeType == 30) {
            float lengthX = xDis * 0.25f;
            float lengthY = (float) (SQRT3 * lengthX);

            float xCenter = xStart + xDis * 0.5f;
            float xLeft = xStart + lengthX;
            float xRight = xStart + xDis * 0.75f;
            float yBottom = yEnd - lengthY;

            figurePath.moveTo(xLeft, yStart);
            figurePath.lineTo(xLeft, yBottom);
            figurePath.lineTo(xStart, yBottom);
            figurePath.lineTo(xCenter, yEnd);

            figurePath.moveTo(xRight, yStart);
            figurePath.lineTo(xRight, yBottom);
            figurePath.lineTo(xEnd, yBottom);
            figurePath.lineTo(xCenter, yEnd);

            figurePath.moveTo(xLeft, yStart);
            figurePath.lineTo(xRight, yStart);
        } else if (shapeType == 31) {
            float lengthX = xDis * 0.25f;
            float lengthY = (float) (SQRT3 * lengthX);

            float xCenter = xStart + xDis * 0.5f;
            float xLeft = xStart + lengthX;
            float xRight = xStart + xDis * 0.75f;
            float yTop = yStart + lengthY;

            figurePath.moveTo(xLeft, yEnd);
            figurePath.lineTo(xLeft, yTop);
            figurePath.lineTo(xStart, yTop);
            figurePath.lineTo(xCenter, yStart);

            figurePath.moveTo(xRight, yEnd);
            figurePath.lineTo(xRight, yTop);
            figurePath.lineTo(xEnd, yTop);
            figurePath.lineTo(xCenter, yStart);

            figurePath.moveTo(xLeft, yEnd);
            figurePath.lineTo(xRight, yEnd);
        }
    }

    /**
     * Draws half of the circle whose diameter is the drag segment, centred on its midpoint. The
     * bounds cover that half only.
     */
    public static RectF drawArcBetween(float xDown, float yDown, float xCurrent, float yCurrent, Path circlePath) {
        RectF rectF;
        circlePath.reset();
        double sideLength = Math.sqrt((xDown - xCurrent) * (xDown - xCurrent) + (yDown - yCurrent) * (yDown - yCurrent));
        // The float midpoint is widened to double for the circle maths.
        double xCenter = (xDown + xCurrent) / 2.0f;
        double yCenter = (yDown + yCurrent) / 2.0f;
        float yCircleTop = (float) (yCenter - sideLength / 2);
        float yCircleBottom = (float) (yCenter + sideLength / 2);
        float xCircleLeft = (float) (xCenter - sideLength / 2);
        float xCircleRight = (float) (xCenter + sideLength / 2);
        // Each branch fixes the start angle so that it points from the centre to the current
        // point. The 180-degree clockwise sweep then ends at the press point. Example: press (0,0)
        // and current (100,100) give slope 1, atan 45°, and start 45°, the current point's
        // direction. A vertical drag makes the slope infinite, and atan returns ±90°.
        if (yDown < yCurrent) {
            if (xDown > xCurrent) {
                rectF = new RectF(xCircleLeft, yCircleTop, xDown, yCurrent);
                // Press (100,0) and current (0,100) give atan −45°; adding 180 gives 135°, the
                // direction of the current point from the centre (50,50).
                circlePath.addArc(xCircleLeft, yCircleTop, xCircleRight, yCircleBottom, (float) (180 * Math.atan((yCurrent - yDown) / (xCurrent - xDown)) / Math.PI) + 180, 180);
            } else {
                rectF = new RectF(xCircleLeft, yDown, xCurrent, yCircleBottom);
                circlePath.addArc(xCircleLeft, yCircleTop, xCircleRight, yCircleBottom, (float) (180 * Math.atan((yCurrent - yDown) / (xCurrent - xDown)) / Math.PI), 180);
            }
        } else {
            if (xDown > xCurrent) {
                rectF = new RectF(xCurrent, yCircleTop, xCircleRight, yDown);
                circlePath.addArc(xCircleLeft, yCircleTop, xCircleRight, yCircleBottom, (float) (180 * Math.atan((yCurrent - yDown) / (xCurrent - xDown)) / Math.PI) - 180, 180);
            } else {
                rectF = new RectF(xDown, yCurrent, xCircleRight, yCircleBottom);
                circlePath.addArc(xCircleLeft, yCircleTop, xCircleRight, yCircleBottom, (float) (180 * Math.atan((yCurrent - yDown) / (xCurrent - xDown)) / Math.PI), 180);
            }
        }
        return rectF;
    }

    /**
     * Draws a horizontal line at the press height from xDown to xCurrent, and a vertical line from
     * its midpoint down or up to yCurrent. linePath is not reset, so its earlier contours stay.
     */
    public static RectF drawDividedLine(float xDown, float yDown, float xCurrent, float yCurrent, Path linePath) {
        linePath.moveTo(xDown, yDown);
        linePath.lineTo(xCurrent, yDown);

        float xMiddle = (xDown + xCurrent) / 2;
        linePath.moveTo(xMiddle, yDown);
        linePath.lineTo(xMiddle, yCurrent);

        // The bounds are the normalised drag rectangle, which contains both lines.
        RectF rectF = new RectF();
        rectF.left = Math.min(xDown, xCurrent);
        rectF.top = Math.min(yDown, yCurrent);
        rectF.right = Math.max(xDown, xCurrent);
        rectF.bottom = Math.max(yDown, yCurrent);
        return rectF;
    }

    /**
     * Scratch buffers for drawSmoothCurve's two four-point curves. They are overwritten on each
     * call and read back by addSmoothCurve in the same call.
     */
    private static final float[] curveX1 = new float[4];
    private static final float[] curveY1 = new float[4];
    private static final float[] curveX2 = new float[4];
    private static final float[] curveY2 = new float[4];

    /**
     * Builds two mirrored curves through four points each. They meet at the bottom centre and
     * again at a dip near the top centre, giving two lobes. Both are appended to drawPath1 without
     * a reset.
     */
    public static void drawSmoothCurve(float xDown1, float yDown1, float xCurrent1, float yCurrent1, Path drawPath1) {
        float xMiddle = (xDown1 + xCurrent1) * 0.5f;


        // Example: drag (0,0) to (100,100). The left curve visits (50,100), (0,31.25), (20,0) and
        // (50,10); the right curve mirrors it with x 100, then x 80.
        curveX1[0] = xMiddle;
        curveY1[0] = yCurrent1;

        curveX1[1] = xDown1;
        curveY1[1] = yDown1 + (yCurrent1 - yDown1) * 0.3125f;


        curveX1[2] = xDown1 + (xCurrent1 - xDown1) * 0.2f;
        curveY1[2] = yDown1;


        curveX1[3] = xMiddle;
        curveY1[3] = yDown1 + (yCurrent1 - yDown1) * 0.1f;


        curveX2[0] = xMiddle;
        curveY2[0] = yCurrent1;

        curveX2[1] = xCurrent1;
        curveY2[1] = yDown1 + (yCurrent1 - yDown1) * 0.3125f;


        curveX2[2] = xCurrent1 - (xCurrent1 - xDown1) * 0.2f;
        curveY2[2] = yDown1;


        curveX2[3] = xMiddle;
        curveY2[3] = yDown1 + (yCurrent1 - yDown1) * 0.1f;

        // A tension of 0.16 scales how far each control point reaches toward the neighbouring
        // points; larger values give rounder bends.
        addSmoothCurve(drawPath1, curveX1, curveY1, 0.16f, 0.16f);
        addSmoothCurve(drawPath1, curveX2, curveY2, 0.16f, 0.16f);
    }

    // Joins the points with cubic segments whose control points follow the neighbouring points
    private static void addSmoothCurve(Path path, float[] x, float[] y, float tension_x, float tension_y) {
        // n points make n−1 cubic segments. x and y must be the same length, and the first point
        // starts a new contour.
        final int length = x.length - 1;
        path.moveTo(x[0], y[0]);

        for (int i = 0; i < length; i++) {
            float controlX1;
            float controlY1;
            float controlX2;
            float controlY2;

            // The first control point follows the direction from the previous point to the next
            // one. For the first point the previous point is the point itself.
            controlX1 = x[i] + tension_x * (x[i + 1] - (i == 0 ? x[0] : x[i - 1]));
            controlY1 = y[i] + tension_y * (y[i + 1] - (i == 0 ? y[0] : y[i - 1]));

            // For the last segment there is no point after the end, so the second control point is
            // pulled back toward the segment's own start.
            if (i == length - 1) {
                controlX2 = x[length] - (x[length] - x[i]) * tension_x;
                controlY2 = y[length] - (y[length] - y[i]) * tension_y;
            } else {
                controlX2 = x[i + 1] - tension_x * (x[i + 2] - x[i]);
                controlY2 = y[i + 1] - tension_y * (y[i + 2] - y[i]);
            }

            // Example with the left-curve points above: the first segment's control points are
            // (42, 89) and (4.8, 47.25), ending at (0, 31.25).
            path.cubicTo(controlX1, controlY1, controlX2, controlY2, x[i + 1], y[i + 1]);
        }
    }

    /**
     * Static initialisers run before any method call, so defining this after drawDoubleArrow still
     * gives it its value there.
     */
    private static final float SQRT3 = (float) Math.sqrt(3);

    /**
     * Draws a circular sector centred on the press point with radius equal to the drag length. It
     * opens toward the current point's horizontal side and is symmetric about the horizontal
     * through the press point. Without lined, it adds the two radii to the current point and its
     * mirror. With lined, those radii and the chord between the end points form a closed triangle.
     */
    public static RectF drawCircularArc(float xDown, float yDown, float xCurrent, float yCurrent, boolean lined, Path soildPath) {
        soildPath.reset();
        double radius = Math.sqrt((xDown - xCurrent) * (xDown - xCurrent) + (yDown - yCurrent) * (yDown - yCurrent));

        float x = Math.abs(xDown - xCurrent);
        // The sweep is 2·acos(|dx|/r) in degrees. Example: press (0,0), current (30,40): r is 50,
        // acos 0.6 is 53.13°, so the sweep is 106.26°. The start is 306.87°, so the arc ends at
        // 53.13°, the current point's angle.
        float thresholdAngle = (float) (360 * Math.acos(x / radius) / Math.PI);
        float startAngle = (360 - thresholdAngle / 2);

        float xCirInit = (float) (xDown - radius);
        float xCirResult = (float) (xDown + radius);
        if (xCurrent < xDown) {
            // Adding 180 turns the sector to face left when the current point is left of the press
            // point.
            startAngle += 180;
        }
        soildPath.addArc(xCirInit, (float) (yDown - radius), xCirResult, (float) (yDown + radius), startAngle, thresholdAngle);

        if (!lined) {
            soildPath.moveTo(xDown, yDown);
            soildPath.lineTo(xCurrent, yCurrent);

            soildPath.moveTo(xDown, yDown);
            soildPath.lineTo(xCurrent, 2 * yDown - yCurrent);
        } else {
            soildPath.moveTo(xDown, yDown);
            soildPath.lineTo(xCurrent, yCurrent);

            soildPath.lineTo(xCurrent, 2 * yDown - yCurrent);
            soildPath.close();
        }


        RectF rectF;
        // The half angle never exceeds 90 degrees, so the arc's vertical reach equals |dy|.
        // Horizontally the box runs from the press point to the circle's edge on the open side.
        if (xCurrent < xDown)
            rectF = new RectF(xCirInit, yDown - Math.abs(yCurrent - yDown), (float) (xCirInit + radius), yDown + Math.abs(yCurrent - yDown));
        else
            rectF = new RectF(xDown, yDown - Math.abs(yCurrent - yDown), xCirResult, yDown + Math.abs(yCurrent - yDown));
        return rectF;
    }

    /**
     * Like drawCircularArc rotated a quarter turn. The sector opens downward, or upward when the
     * current point is above the press point, and is symmetric about the vertical through the
     * press point.
     */
    public static RectF drawVerticalArc(float xDown, float yDown, float xCurrent, float yCurrent, boolean lined, Path soildPath) {
        soildPath.reset();
        double radius = Math.sqrt((xDown - xCurrent) * (xDown - xCurrent) + (yDown - yCurrent) * (yDown - yCurrent));
        float y = Math.abs(yDown - yCurrent);

        float thresholdAngle = (float) (360 * Math.acos(y / radius) / Math.PI);
        // The start is 90° minus half the sweep, which centres the arc on straight down. Press
        // (0,0) and current (40,30) give r 50, a sweep of 106.26° and a start of 36.87°, the
        // current point's angle.
        float startAngle = (180 - thresholdAngle) / 2;

        float yCirInit = (float) (yDown - radius);
        float yCirResult = (float) (yDown + radius);
        if (yCurrent < yDown) {
            startAngle += 180;
        }

        soildPath.addArc((float) (xDown - radius), yCirInit, (float) (xDown + radius), yCirResult, startAngle, thresholdAngle);

        // The mirror point reflects the current point across the vertical through xDown.
        if (!lined) {
            soildPath.moveTo(xDown, yDown);
            soildPath.lineTo(xCurrent, yCurrent);

            soildPath.moveTo(xDown, yDown);
            soildPath.lineTo(2 * xDown - xCurrent, yCurrent);
        } else {
            soildPath.moveTo(xDown, yDown);
            soildPath.lineTo(xCurrent, yCurrent);

            soildPath.lineTo(2 * xDown - xCurrent, yCurrent);
            soildPath.close();
        }


        RectF rectF;
        // Horizontally the bounds are ±|dx| around the press point. Vertically they run from the
        // press point to the circle's edge on the open side.
        if (yCurrent < yDown)
            rectF = new RectF(xDown - Math.abs(xDown - xCurrent), yCirInit,
                    xDown + Math.abs(xDown - xCurrent), yDown);

        else
            rectF = new RectF(xDown - Math.abs(xDown - xCurrent), yDown,
                    xDown + Math.abs(xDown - xCurrent), yCirResult);
        return rectF;
    }

    /**
     * Draws a circle of the drag radius around the press point, and in a second path an ellipse of
     * the same width with a vertical half axis of 0.222 of the radius. Both paths are reset.
     */
    public static RectF drawCircleAndEllipse(float xDown, float yDown, float xCurrent, float yCurrent, Path circlePath, Path ellipsePath) {
        circlePath.reset();
        float distance = (float) Math.sqrt((xDown - xCurrent) * (xDown - xCurrent) + (yDown - yCurrent) * (yDown - yCurrent));
        circlePath.addCircle(xDown, yDown, distance, Path.Direction.CW);

        ellipsePath.reset();
        // For radius 100 the ellipse spans x ±100 and y ±22.2 around the press point.
        ellipsePath.addOval(xDown - distance, yDown + 0.222f * distance, xDown + distance, yDown - 0.222f * distance, Path.Direction.CW);

        // The bounds are those of the circle, which contain the ellipse.
        RectF rectFS = new RectF(xDown - distance, yDown - distance, xDown + distance, yDown + distance);
        return rectFS;
    }

    /**
     * Only static helpers, so instances are not allowed.
     */
    private DrawUtils() {
    }

}
