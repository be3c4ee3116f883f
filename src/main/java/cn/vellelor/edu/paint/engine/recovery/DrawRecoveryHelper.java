/*
 * Turns saved stroke records back into pixels and captures the live brush state into new records.
 * createDrawInfo packs the current paint, points, bounds and pen settings into a DrawInfo, with
 * extra brush data held as Gson JSON in its text field. createPaints and createPaths unpack a
 * record into parallel Paint and Path lists. replayDrawInfos walks records in order onto a
 * caller-supplied bitmap and dispatches on mode: the native brush engine for supported freehand
 * brushes, per-segment gradient strokes, vector shapes, region clears and fills, or images read
 * back from files. State is shared through viewContext and the global pen type, and the layer
 * setters replace viewContext.layerList.
 */
package cn.vellelor.edu.paint.engine.recovery;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import cn.vellelor.edu.paint.bean.BrushGradientInfo;
import cn.vellelor.edu.paint.bean.DrawInfo;
import cn.vellelor.edu.paint.bean.DrawPointInfo;
import cn.vellelor.edu.paint.bean.ExtendDrawInfo;
import cn.vellelor.edu.paint.bean.GradientColorStop;
import cn.vellelor.edu.paint.bean.LayerInfo;
import cn.vellelor.edu.paint.bean.PointInfo;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushAutoColor;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushCatalog;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushParameters;
import cn.vellelor.edu.paint.brush.advanced.AdvancedBrushRuntime;
import cn.vellelor.edu.paint.engine.brush.BrushEngine;
import cn.vellelor.edu.paint.engine.core.DrawViewContext;
import cn.vellelor.edu.paint.engine.core.DrawViewHost;
import cn.vellelor.edu.paint.engine.element.ElementTransformHandler;
import cn.vellelor.edu.paint.engine.history.DrawHistoryManager;
import cn.vellelor.edu.paint.utils.DrawUtils;
import cn.vellelor.edu.paint.utils.PaintAppUtils;
import cn.welrara.baselib.data.BaseGlobalValue;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no drawing state of its own; every record it builds or replays reads from or writes to the
 * shared view context, so calls must happen on the same thread that owns that context.
 */
public class DrawRecoveryHelper {

    /**
     * Shared editor state: paint history, current points and bounds, the brush engine, the eraser
     * paint, the layer list and the current layer bitmap.
     */
    private final DrawViewContext viewContext;
    /**
     * Supplies model-to-view coordinate conversion, shader and mask filter creation for a pen
     * type, and the view reset requested after some region replays.
     */
    private final DrawViewHost viewHost;
    /**
     * Consulted during replay only to decide whether a shape type may have its saved rotation
     * applied.
     */
    private final ElementTransformHandler transformHandler;

    /**
     * Set through setHistoryManager; nothing in this class reads it.
     */
    private DrawHistoryManager historyManager;

    /**
     * Null-safe on both the record and its gradient, so callers can test records that never had a
     * gradient set.
     */
    private static boolean isGradientEnabled(DrawInfo drawInfo) {
        BrushGradientInfo info = drawInfo == null ? null : drawInfo.getBrushGradientInfo();
        return info != null && info.isEnabled();
    }

    /**
     * Forces every colour stop to full opacity while keeping its RGB and position. For example, a
     * stop of 0x80FF0000 becomes Color.rgb(255, 0, 0), which is 0xFFFF0000. Null stops are dropped
     * rather than copied, and a null info or null stop list is returned unchanged.
     */
    static BrushGradientInfo stripGradientAlpha(BrushGradientInfo info) {
        if (info == null || info.getColorStops() == null) {
            return info;
        }
        // A fresh list and a fresh BrushGradientInfo are built, so the record's own gradient
        // object is not modified.
        List<GradientColorStop> stops = new ArrayList<>(info.getColorStops().size());
        for (GradientColorStop stop : info.getColorStops()) {
            if (stop == null) {
                continue;
            }
            int color = stop.getColor();
            // Color.rgb always sets alpha to 255, which is how the original stop alpha is
            // discarded.
            stops.add(new GradientColorStop(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)), stop.getPosition()));
        }
        return new BrushGradientInfo(stops, info.isEnabled());
    }

    /**
     * Returns the alpha a replayed stroke should use. Records that use the base paint colour keep
     * the colour's alpha, optionally scaled by the saved stroke opacity; other records get 255
     * when a gradient is active, because the gradient colours then carry their own alpha, and
     * otherwise keep the colour's alpha.
     */
    static int computeStrokeAlpha(int color, ExtendDrawInfo extendInfo, boolean applyBrushOpacity, boolean gradientEnabled) {
        int alpha = Color.alpha(color);
        // Base-colour records come from built-in advanced brushes, where createDrawInfo saves the
        // raw base colour and the opacity ratio separately.
        if (extendInfo != null && extendInfo.usesBasePaintColor()) {
            if (!applyBrushOpacity) {
                return alpha;
            }
            // Opacity is clamped to the range 0 to 1 before use. With alpha 200 and opacity 0.5
            // the result is round(100) = 100; an opacity of 1.7 clamps to 1 and yields 200, and a
            // negative one yields 0.
            float opacity = Math.max(0f, Math.min(1f, extendInfo.getStrokeOpacity()));
            return Math.round(alpha * opacity);
        }
        // With a gradient on, 255 is returned so the per-segment gradient alpha is not multiplied
        // by the colour's own alpha a second time.
        return gradientEnabled ? 255 : alpha;
    }

    /**
     * Pressure is honoured when the sample carries real pressure, when there is no extension data,
     * or when the pressure mode is 0 or 1. Only a mode of 2 combined with a sample without real
     * pressure turns pressure off; createDrawInfo writes 2 for supported brushes that are not
     * erasing.
     */
    private static boolean usesPressure(DrawPointInfo pointInfo, ExtendDrawInfo extendInfo) {
        return pointInfo.hasRealPressure() || extendInfo == null || extendInfo.getPressureMode() == 0 || extendInfo.getPressureMode() == 1;
    }

    /**
     * Mode 0 with shape 7 is the freehand stroke that createPaths builds as a chain of quadratic
     * curves; the gradient must also be enabled.
     */
    private static boolean isGradientFreehand(DrawInfo drawInfo) {
        return drawInfo != null
                && drawInfo.getMode() == 0
                && drawInfo.getShapeType() == 7
                && isGradientEnabled(drawInfo);
    }

    /**
     * Stores the three collaborators. The history manager is not part of construction and is
     * supplied later through setHistoryManager.
     */
    public DrawRecoveryHelper(DrawViewContext viewContext, DrawViewHost viewHost, ElementTransformHandler transformHandler) {
        this.viewContext = viewContext;
        this.viewHost = viewHost;
        this.transformHandler = transformHandler;
    }


    /**
     * 创建DrawInfo
     * <p>
     * 1、画笔的信息
     * 2、点的坐标信息以及元素的左上右下边界坐标信息
     * 3、当前笔触的类型
     * 4、笔触的模式
     * 5、isCurrent 为 true 时使用当前画笔，并将边界坐标换算到视图坐标
     *
     * @param drawMode      绘制模式
     * @param drawShapeType 笔触类型
     * @param isCurrent     是否使用当前画笔和视图坐标
     * @return DrawInfo
     */
    public DrawInfo createDrawInfo(int drawMode, int drawShapeType, boolean isCurrent) {
        // Without at least one saved paint there is nothing to describe a stroke with, so null is
        // returned and callers must handle it.
        if (viewContext.paintHistory == null || viewContext.paintHistory.size() == 0) {
            return null;
        }
        // The first entry of paintHistory is the default source; the live paintList is used
        // instead only when isCurrent is set and that list is non-empty.
        Paint drawPaint = viewContext.paintHistory.get(0);
        // When isCurrent is true but paintList is empty, the history paint is kept, while the
        // bounds and points below still follow the isCurrent branch.
        if (isCurrent) {
            if (viewContext.paintList != null && viewContext.paintList.size() > 0) {
                drawPaint = viewContext.paintList.get(0);
            }
        }

        DrawInfo drawInfo = new DrawInfo();
        drawInfo.setPaintColor(drawPaint.getColor());
        drawInfo.setPaintSize(drawPaint.getStrokeWidth());
        drawInfo.setShapeType(drawShapeType);
        drawInfo.setMode(drawMode);
        drawInfo.setLightEffect(false);
        // 只有画笔样式为 FILL 时才算作填充模式
        drawInfo.setFillMode(drawPaint.getStyle() == Paint.Style.FILL ? true : false);

        // Non-current records keep the element bounds exactly as stored in the context and copy
        // the live point lists.
        if (!isCurrent) {
            drawInfo.setElementLeft(viewContext.elementLeft);
            drawInfo.setElementTop(viewContext.elementTop);
            drawInfo.setElementRight(viewContext.elementRight);
            drawInfo.setElementBottom(viewContext.elementBottom);
            // The lists are copied into new ArrayLists so later edits to the context lists do not
            // change the record; the point objects inside are shared with the context.
            drawInfo.setPointInfos(new ArrayList<>(viewContext.pointList));
            drawInfo.setDrawPointInfos(new ArrayList<>(viewContext.drawPointList));
        } else {
            drawInfo.setElementLeft(viewHost.toViewX(viewContext.elementLeft));
            drawInfo.setElementTop(viewHost.toViewY(viewContext.elementTop));
            drawInfo.setElementRight(viewHost.toViewX(viewContext.elementRight));
            drawInfo.setElementBottom(viewHost.toViewY(viewContext.elementBottom));
            drawInfo.setPointInfos(new ArrayList<>(viewContext.pointListCopy));
            drawInfo.setDrawPointInfos(new ArrayList<>(viewContext.drawPointListCopy));
        }

        // 设置扩展信息
        ExtendDrawInfo extendDrawInfo = new ExtendDrawInfo();
        // Only the presence of a DashPathEffect is recorded, not its intervals; createPaints
        // rebuilds the dash from the stroke width.
        if (drawPaint.getPathEffect() instanceof DashPathEffect) {
            // 虚线
            extendDrawInfo.setLineType(2);
        } else {
            // 实线
            extendDrawInfo.setLineType(1);
        }

        // 设置画笔类型，高级画笔另外记录其参数
        extendDrawInfo.setPenType(BaseGlobalValue.currentPenType);
        // Only built-in advanced brushes get the extra parameter, version, colour and pressure
        // fields; every other pen type saves just the line type and pen type.
        if (AdvancedBrushCatalog.isBuiltInBrush(BaseGlobalValue.currentPenType)) {
            AdvancedBrushCatalog.Brush brushMeta = AdvancedBrushCatalog.getBrushById(BaseGlobalValue.currentPenType);
            // Parameters are read at capture time, so a replay reproduces the settings in force
            // when the stroke was recorded.
            AdvancedBrushParameters parameters = AdvancedBrushRuntime.getParameters(viewContext.context, BaseGlobalValue.currentPenType);
            // Algorithm and texture versions fall back to 1 and 0 when the catalog has no entry;
            // replayDrawInfos compares them against the catalog and refuses to replay on mismatch.
            extendDrawInfo.setStrokeSchemaVersion(2);
            extendDrawInfo.setBrushAlgorithmVersion(brushMeta == null ? 1 : brushMeta.getVersion());
            extendDrawInfo.setBrushTextureVersion(brushMeta == null ? 0 : brushMeta.getRevision());
            extendDrawInfo.setBrushQualityProfile(0);
            // This flag is what later makes replay draw a single sample for this stroke instead of
            // every second one.
            if (BrushEngine.isSupportedBrush(BaseGlobalValue.currentPenType) && !viewContext.isSymmetric) {
                // 非对称绘制时重放只使用首个采样点
                extendDrawInfo.setCanonicalSampleCount(1);
            }
            // The parameter set is stored as an array and rebuilt at replay with
            // AdvancedBrushParameters.fromArray against the brush defaults.
            extendDrawInfo.setAdvancedBrushParameters(parameters.toArray());
            // The opacity ratio is kept apart from the colour; computeStrokeAlpha multiplies it in
            // later instead of baking it into the saved colour.
            extendDrawInfo.setStrokeOpacity(parameters.getOpacityRatio());
            extendDrawInfo.setUsesBasePaintColor(true);
            // This overwrites the colour taken from the paint earlier, so advanced-brush records
            // store the base paint colour and pair it with the usesBasePaintColor flag set just
            // above.
            drawInfo.setPaintColor(viewContext.basePaintColor);
            // A seed is saved only for layered brush types; other types get 0.
            extendDrawInfo.setBrushRandomSeed(AdvancedBrushCatalog.isLayeredType(BaseGlobalValue.currentPenType) ? AdvancedBrushRuntime.getSeed() : 0L);
            int[] autoColors = AdvancedBrushRuntime.getAutoColors();
            // Auto colour needs both brush support and a palette present in the runtime; when both
            // hold it takes precedence over a gradient in the colour mode below.
            boolean autoColorEnabled = AdvancedBrushRuntime.supportsAutoColor(BaseGlobalValue.currentPenType) && autoColors != null;
            boolean gradientEnabled = viewContext.brushGradientInfo != null && viewContext.brushGradientInfo.isEnabled();
            // 颜色模式：2 自动配色，1 渐变，0 固定颜色
            extendDrawInfo.setBrushColorMode(autoColorEnabled ? 2 : (gradientEnabled ? 1 : 0));
            if (autoColorEnabled) {
                extendDrawInfo.setAutoColorAlgorithmVersion(1);
                extendDrawInfo.setAutoColorPalette(autoColors);
            }
            // Supported brushes record 1 while erasing and 2 otherwise; other built-in brushes
            // record 0, which usesPressure treats like 1.
            extendDrawInfo.setPressureMode(BrushEngine.isSupportedBrush(BaseGlobalValue.currentPenType)
                    ? (viewContext.isErasing ? 1 : 2)
                    : 0);
        }
        // The custom brush image path is copied for every pen type; createPaints passes it to the
        // host when building the shader.
        drawInfo.setCustomBrushImgPath(BaseGlobalValue.customStylePath);

        // The extension object travels as JSON in the text field; createPaints and
        // getExtendDrawInfo read it back, so any field added to ExtendDrawInfo must stay
        // Gson-serialisable.
        drawInfo.setText(new Gson().toJson(extendDrawInfo));

        return drawInfo;
    }

    /**
     * 根据DrawInfo创建画笔
     *
     * @param drawInfo 笔触信息
     * @return 画笔
     */
    public List<Paint> createPaints(DrawInfo drawInfo) {
        // The first paint in the returned list always pairs with the first path from createPaths;
        // a second, dashed paint is added only for centre-line shapes.
        List<Paint> paints = new ArrayList<>();
        Paint drawPaint = new Paint();
        paints.add(drawPaint);

        //  画笔的设置
        drawPaint.setAntiAlias(true);
        // setColor also sets alpha from the colour, so any setAlpha call must come after it, as
        // the mode 1 and extension branches do.
        drawPaint.setColor(drawInfo.getPaintColor());
        drawPaint.setStrokeWidth(drawInfo.getPaintSize());
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        // Effects, filters and shader are reset explicitly so a record without extension data gets
        // a plain paint.
        drawPaint.setPathEffect(null);
        drawPaint.setMaskFilter(null);
        drawPaint.setShader(null);

        // 是否是填充模式
        if (drawInfo.isFillMode()) {
            drawPaint.setStyle(Paint.Style.FILL);
        } else {
            drawPaint.setStyle(Paint.Style.STROKE);
        }

        // 模式1使用DST_IN混合，只保留在两个图形重叠的部分
        if (drawInfo.getMode() == 1) {
            // With DST_IN and alpha 0 the source coverage is zero, so drawing this paint removes
            // destination pixels under the path; this is how mode 1 strokes erase.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // The alpha stays 0 because the later alpha and shader setup is skipped for mode 1.
            drawPaint.setAlpha(0);
        }

        String extendDrawInfoJson = drawInfo.getText();
        // Records with no JSON keep the basic paint; a parse or setup failure is caught and
        // printed, leaving whatever was set before the failure.
        if (!TextUtils.isEmpty(extendDrawInfoJson)) {
            try {
                ExtendDrawInfo extendDrawInfo = new Gson().fromJson(extendDrawInfoJson, ExtendDrawInfo.class);

                // 带中心线的形状主画笔不用虚线，其他的根据拓展画笔信息判断
                boolean isCenterLineOfSpecialShape = PaintAppUtils.isCenterLineShape(drawInfo.getShapeType());
                // Centre-line shapes always draw their main outline solid; the dash goes on the
                // second paint created further down.
                if (isCenterLineOfSpecialShape) {
                    drawPaint.setPathEffect(null);
                } else {
                    switch (extendDrawInfo.getLineType()) {
                        case 1:
                            // 实线
                            drawPaint.setPathEffect(null);
                            break;
                        case 2:
                            // 虚线
                            DashPathEffect dashPathEffect = new DashPathEffect(new float[]{drawInfo.getPaintSize(), 2 * drawInfo.getPaintSize()}, 0);
                            drawPaint.setPathEffect(dashPathEffect);
                            break;
                    }
                }

                // Erasing strokes skip this block so their zero alpha, from the mode 1 setup, is
                // not replaced.
                if (drawInfo.getMode() != 1) {
                    // 用拓展信息中的画笔类型设置画笔和阴影
                    int drawSpecialLineType = extendDrawInfo.getPenType();
                    // Alpha is set before the paint is handed to createShader, so the host sees
                    // the final opacity; gradient freehand records get 255 here unless they use
                    // the base colour.
                    drawPaint.setAlpha(computeStrokeAlpha(
                            drawInfo.getPaintColor(),
                            extendDrawInfo,
                            true,
                            isGradientFreehand(drawInfo)
                    ));
                    // 创建画笔：设置画笔
                    drawPaint.setShader(viewHost.createShader(drawSpecialLineType, drawInfo.getCustomBrushImgPath(), drawPaint));
                    // 创建画笔：设置阴影
                    drawPaint.setMaskFilter(viewHost.createMaskFilter(drawSpecialLineType, drawInfo.getPaintSize()));
                }

                // 创建画笔：创建虚线辅助线画笔，并添加到画笔列表中
                if (isCenterLineOfSpecialShape) {
                    // Copied after shader and mask filter are set, so the dashed helper line
                    // shares colour, alpha, width and effects with the outline.
                    Paint ovalCenterLinePaint = new Paint(drawPaint);
                    DashPathEffect ovalCenterLinePaintDashPathEffect = new DashPathEffect(new float[]{drawInfo.getPaintSize(), 2 * drawInfo.getPaintSize()}, 0);
                    ovalCenterLinePaint.setPathEffect(ovalCenterLinePaintDashPathEffect);
                    paints.add(ovalCenterLinePaint);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 检查是否需要开启特殊效果
        boolean lightEffect = drawInfo.isLightEffect();
        // Light effect is applied last and replaces any mask filter set by the host;
        // createDrawInfo always writes it as false.
        if (lightEffect) {
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(10f, BlurMaskFilter.Blur.SOLID);
            drawPaint.setMaskFilter(blurMaskFilter);
        }

        return paints;
    }

    /**
     * 根据DrawInfo创建路径
     *
     * @param drawInfo 笔触信息
     * @return 路径列表
     */
    public List<Path> createPaths(DrawInfo drawInfo) {
        // Null is returned for records without points; replay treats that as nothing to draw and
        // moves on.
        List<PointInfo> pointInfos = drawInfo.getPointInfos();
        if (pointInfos == null || pointInfos.size() == 0) {
            return null;
        }
        List<Path> paths = new ArrayList<>();
        Path path = new Path();
        paths.add(path);

        int shape = drawInfo.getShapeType();
        int mode = drawInfo.getMode();
        switch (mode) {
            case 0:
                switch (shape) {
                    case 0:
                        // 直线
                        PointInfo point = pointInfos.get(0);
                        PointInfo point1 = pointInfos.get(1);
                        path.moveTo(point.getX(), point.getY());
                        path.lineTo(point1.getX(), point1.getY());
                        break;
                    case 7:
                        // 自由曲线
                        path.moveTo(pointInfos.get(0).getX(), pointInfos.get(0).getY());
                        for (int i = 0; i + 1 < pointInfos.size(); i += 2) {
                            PointInfo controlP = pointInfos.get(i);
                            PointInfo endP = pointInfos.get(i + 1);
                            path.quadTo(controlP.getX(), controlP.getY(), endP.getX(), endP.getY());
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        // Shapes 28 to 31 share one DrawUtils helper, which receives the shape id
                        // to choose its variant.
                        PointInfo startPoint31 = pointInfos.get(0);
                        PointInfo endPoint31 = pointInfos.get(1);
                        DrawUtils.drawDoubleArrow(shape, path, startPoint31.getX(), startPoint31.getY(), endPoint31.getX(), endPoint31.getY());
                        break;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        // Shapes 32 to 35 likewise pass their shape id to a single corner-arrow
                        // helper.
                        PointInfo startPoint3_11 = pointInfos.get(0);
                        PointInfo endPoint3_11 = pointInfos.get(1);
                        DrawUtils.drawArrowCorner(shape, path, startPoint3_11.getX(), startPoint3_11.getY(), endPoint3_11.getX(), endPoint3_11.getY());
                        break;

                    case 1:
                        // 只有一个点时画一个半径很小的圆
                        if (pointInfos.size() == 1) {
                            PointInfo pointInfo0 = pointInfos.get(0);
                            path.addCircle(pointInfo0.getX(), pointInfo0.getY(), 0.5f, Path.Direction.CW);
                        } else if (pointInfos.size() == 2) {
                            PointInfo startPoint = pointInfos.get(0);
                            PointInfo endPoint = pointInfos.get(1);
                            path.moveTo(startPoint.getX(), startPoint.getY());
                            path.lineTo(endPoint.getX(), endPoint.getY());
                        }

                        break;

                    case 2:
                    case 3:
                        // 矩形
                        PointInfo startPoint = pointInfos.get(0);
                        PointInfo endPoint = pointInfos.get(1);
                        // Shapes 2 and 3 both produce the same rectangle path; any difference
                        // between them comes from the paint.
                        path.addRect(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), Path.Direction.CW);
                        break;
                    case 20:
                        // 由两点对称出另外两个顶点的菱形
                        PointInfo startPoint2 = pointInfos.get(0);
                        PointInfo endPoint2 = pointInfos.get(1);
                        path.moveTo(startPoint2.getX(), startPoint2.getY());
                        path.lineTo(endPoint2.getX(), endPoint2.getY());
                        // The other two vertices mirror the start through the end point. For start
                        // (10,10) and end (20,30) the path goes (10,10), (20,30), (10,50), (0,30)
                        // and then closes.
                        path.lineTo(startPoint2.getX(), 2 * endPoint2.getY() - startPoint2.getY());
                        path.lineTo(2 * startPoint2.getX() - endPoint2.getX(), endPoint2.getY());
                        path.close();
                        break;
                    case 17:
                        PointInfo startPoint3 = pointInfos.get(0);
                        PointInfo endPoint3 = pointInfos.get(1);
                        // The helper writes into the single path, so one paint is enough for this
                        // shape.
                        DrawUtils.drawDividedLine(startPoint3.getX(), startPoint3.getY(), endPoint3.getX(), endPoint3.getY(), path);
                        break;
                    case 13:
                    case 4:
                    case 8:
                    case 14:
                    case 9:
                    case 15:
                    case 21:
                        // 依次连接所有点并闭合
                        path.moveTo(pointInfos.get(0).getX(), pointInfos.get(0).getY());
                        for (int i = 1; i < pointInfos.size(); ++i) {
                            PointInfo point3 = pointInfos.get(i);
                            path.lineTo(point3.getX(), point3.getY());
                        }
                        path.close();
                        break;
                    case 16:
                        PointInfo start15 = pointInfos.get(0);
                        PointInfo end15 = pointInfos.get(1);
                        DrawUtils.drawSmoothCurve(start15.getX(), start15.getY(), end15.getX(), end15.getY(), path);
                        break;
                    case 5:
                        // 椭圆
                        PointInfo startPoint6 = pointInfos.get(0);
                        PointInfo endPoint6 = pointInfos.get(1);
                        RectF rect = new RectF(startPoint6.getX(), startPoint6.getY(), endPoint6.getX(), endPoint6.getY());
                        path.addOval(rect, Path.Direction.CW);
                        break;
                    case 6:
                        // 正圆，半径为两点间距离
                        PointInfo startPoint7 = pointInfos.get(0);
                        PointInfo endPoint7 = pointInfos.get(1);
                        // The first point is the centre and the distance to the second is the
                        // radius: from (0,0) to (3,4) the radius is 5.
                        float radius = (float) Math.sqrt(Math.pow(startPoint7.getX() - endPoint7.getX(), 2) + Math.pow(startPoint7.getY() - endPoint7.getY(), 2));
                        path.addCircle(startPoint7.getX(), startPoint7.getY(), radius, Path.Direction.CW);
                        break;
                    case 10:
                        // Shape 10 needs at least five points: a polyline through points 0, 1 and
                        // 2, then a separate segment from 3 to 4.
                        path.moveTo(pointInfos.get(0).getX(), pointInfos.get(0).getY());
                        // 添加路径的所有点
                        path.lineTo(pointInfos.get(1).getX(), pointInfos.get(1).getY());
                        path.lineTo(pointInfos.get(2).getX(), pointInfos.get(2).getY());
                        // moveTo starts a new subpath, so the segment from point 3 to point 4 is
                        // not joined to the polyline.
                        path.moveTo(pointInfos.get(3).getX(), pointInfos.get(3).getY());
                        path.lineTo(pointInfos.get(4).getX(), pointInfos.get(4).getY());
                        break;
                    case 36:
                        // Shape 36 needs nine points: the same polyline through 0 to 2, followed
                        // by three separate segments 3 to 4, 5 to 6 and 7 to 8.
                        path.moveTo(pointInfos.get(0).getX(), pointInfos.get(0).getY());
                        // 添加路径的所有点
                        path.lineTo(pointInfos.get(1).getX(), pointInfos.get(1).getY());
                        path.lineTo(pointInfos.get(2).getX(), pointInfos.get(2).getY());
                        path.moveTo(pointInfos.get(3).getX(), pointInfos.get(3).getY());
                        path.lineTo(pointInfos.get(4).getX(), pointInfos.get(4).getY());
                        path.moveTo(pointInfos.get(5).getX(), pointInfos.get(5).getY());
                        path.lineTo(pointInfos.get(6).getX(), pointInfos.get(6).getY());
                        path.moveTo(pointInfos.get(7).getX(), pointInfos.get(7).getY());
                        path.lineTo(pointInfos.get(8).getX(), pointInfos.get(8).getY());
                        break;
                    case 12:
                        // 圆弧加上两点间的连线
                        PointInfo center13 = pointInfos.get(0);
                        PointInfo end13 = pointInfos.get(1);
                        // The arc helper receives the second point first and the first point
                        // second; a separate subpath then draws a straight line between the same
                        // two points.
                        DrawUtils.drawArcBetween(end13.getX(), end13.getY(), center13.getX(), center13.getY(), path);
                        path.moveTo(end13.getX(), end13.getY());
                        path.lineTo(center13.getX(), center13.getY());
                        break;
                    case 11:
                        // 圆弧
                        PointInfo center14 = pointInfos.get(0);
                        PointInfo end14 = pointInfos.get(1);
                        DrawUtils.drawArcBetween(end14.getX(), end14.getY(), center14.getX(), center14.getY(), path);
                        break;
                    case 22:
                        PointInfo start = pointInfos.get(0);
                        PointInfo end = pointInfos.get(1);
                        // Shapes 22 to 26 add a second path for the hidden or dashed lines; replay
                        // draws anything only when the paint list has the same length.
                        Path dottedPath = new Path();
                        paths.add(dottedPath);
                        DrawUtils.drawCuboid(start.getX(), start.getY(), end.getX(), end.getY(), path, dottedPath);
                        break;
                    case 23:
                        PointInfo start4 = pointInfos.get(0);
                        PointInfo end4 = pointInfos.get(1);
                        Path dottedPath4 = new Path();
                        paths.add(dottedPath4);
                        DrawUtils.drawRotatedSquare(start4.getX(), start4.getY(), end4.getX(), end4.getY(), path, dottedPath4);
                        break;
                    case 24:
                        PointInfo start5 = pointInfos.get(0);
                        PointInfo end5 = pointInfos.get(1);
                        Path dottedPath5 = new Path();
                        paths.add(dottedPath5);
                        DrawUtils.drawCylinder(start5.getX(), start5.getY(), end5.getX(), end5.getY(), path, dottedPath5);
                        break;

                    case 25:
                        PointInfo start6 = pointInfos.get(0);
                        PointInfo end6 = pointInfos.get(1);
                        Path dottedPath6 = new Path();
                        paths.add(dottedPath6);
                        DrawUtils.drawHalfArc(start6.getX(), start6.getY(), end6.getX(), end6.getY(), path, dottedPath6);
                        break;

                    case 26:
                        PointInfo start7 = pointInfos.get(0);
                        PointInfo end7 = pointInfos.get(1);
                        Path dottedPath7 = new Path();
                        paths.add(dottedPath7);
                        DrawUtils.drawCircleAndEllipse(start7.getX(), start7.getY(), end7.getX(), end7.getY(), path, dottedPath7);
                        break;

                    case 18:
                    case 19:
                        PointInfo startPoint18 = pointInfos.get(0);
                        PointInfo endPoint18 = pointInfos.get(1);
                        // Fill mode is handed to the arc helpers so they can shape the path for
                        // filling or stroking.
                        if (shape == 18) {
                            DrawUtils.drawCircularArc(
                                    startPoint18.getX(),
                                    startPoint18.getY(),
                                    endPoint18.getX(),
                                    endPoint18.getY(),
                                    drawInfo.isFillMode(),
                                    path
                            );
                        } else {
                            DrawUtils.drawVerticalArc(
                                    startPoint18.getX(),
                                    startPoint18.getY(),
                                    endPoint18.getX(),
                                    endPoint18.getY(),
                                    drawInfo.isFillMode(),
                                    path
                            );
                        }
                        break;
                }
                break;
            case 1:
                // Mode 1 uses the same control and end pairing as freehand shape 7; a trailing
                // unpaired point is skipped by the inner check.
                path.moveTo(pointInfos.get(0).getX(), pointInfos.get(0).getY());
                for (int i = 0; i < pointInfos.size(); i += 2) {
                    PointInfo controlP = pointInfos.get(i);
                    if (i + 1 < pointInfos.size()) {
                        PointInfo endP = pointInfos.get(i + 1);
                        path.quadTo(controlP.getX(), controlP.getY(), endP.getX(), endP.getY());
                    }
                }
                break;
            default:
                break;
        }
        return paths;
    }


    /**
     * Returns false when there is no current layer, because the null bitmap fails the check in
     * replayDrawInfos.
     */
    public boolean replayToCurrentLayer(List<DrawInfo> drawInfos) {
        Bitmap targetBitmap = viewContext.currentLayer == null ? null : viewContext.currentLayer.getBitmap();
        return replayDrawInfos(drawInfos, targetBitmap);
    }


    /**
     * 将 drawInfos 按顺序重放到目标位图上
     * - 目标位图由调用方决定（例如当前选中的图层 bitmap 或临时 bitmap）
     * - 本方法只负责把 DrawInfo 列表绘制到传入的 targetBitmap 中（不会操作 viewContext.layerList 列表）
     */
    public boolean replayDrawInfos(List<DrawInfo> drawInfos, Bitmap targetBitmap) {
        return replayDrawInfos(drawInfos, targetBitmap, true);
    }

    /**
     * Records are replayed in list order onto targetBitmap. A return of false stops at the failing
     * record, leaving the records before it already drawn. updateView only controls the view reset
     * after the region replays of image types 4 and 1.
     */
    public boolean replayDrawInfos(List<DrawInfo> drawInfos, Bitmap targetBitmap, boolean updateView) {
        if (drawInfos == null || targetBitmap == null || targetBitmap.isRecycled()) {
            return false;
        }
        // Canvas requires a mutable bitmap, so callers must not pass an immutable one.
        Canvas recoveryCanvas = new Canvas(targetBitmap);
        for (DrawInfo drawInfo : drawInfos) {
            // 1、如果之前是全图保存的方式，就直接获取保存好的图像，然后绘制就ok
            ExtendDrawInfo extendDrawInfo = drawInfo.getExtendDrawInfo();
            // A full-image record replaces any vector data: the saved bitmap is drawn at its
            // stored offset and recycled after drawing.
            if (extendDrawInfo != null && extendDrawInfo.isFullImg()) {
                Bitmap bitmap = drawInfo.getImgFromFile();
                if (bitmap != null) {
                    // Every saved image in this method is drawn with the context's eraser paint,
                    // so the result depends on how that paint is configured.
                    recoveryCanvas.drawBitmap(bitmap, drawInfo.getImgX(), drawInfo.getImgY(), viewContext.eraserPaint);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    Log.e("DrawRecoveryHelper", "recoveryDrawInfos: 读取图像失败! imgWidth=" + drawInfo.getImgWidth() + ", imgHeight=" + drawInfo.getImgHeight());
                    // A missing full image aborts the entire replay, unlike the image modes
                    // further down that skip the record.
                    return false;
                }
            } else {
                // 2、绘制笔触
                if (drawInfo.getMode() == 0 || drawInfo.getMode() == 1) {
                    // Records without extension data are treated as pen type 2 for the
                    // native-brush check.
                    int penType = extendDrawInfo != null ? extendDrawInfo.getPenType() : 2;
                    if (drawInfo.getMode() == 0
                            && BrushEngine.isSupportedBrush(penType)
                            && drawInfo.getShapeType() == 7) {
                        List<DrawPointInfo> drawPointInfos = drawInfo.getDrawPointInfos();
                        if (drawPointInfos != null && drawPointInfos.size() > 0 && viewContext.brushEngine != null) {
                            // Pen types 10, 11 and 12 draw fully opaque and with alpha-free
                            // gradient stops, unless the record uses the base paint colour, in
                            // which case the saved opacity applies.
                            boolean brushOpaque = (penType == 10 || penType == 11 || penType == 12)
                                    && (extendDrawInfo == null || !extendDrawInfo.usesBasePaintColor());
                            Paint brushPaint = new Paint();
                            brushPaint.setAntiAlias(true);
                            brushPaint.setColor(drawInfo.getPaintColor());
                            // Advanced brushes pass false for brush opacity, so their alpha stays
                            // the colour's own alpha without the opacity ratio.
                            brushPaint.setAlpha(brushOpaque
                                    ? 255
                                    : computeStrokeAlpha(
                                    drawInfo.getPaintColor(),
                                    extendDrawInfo,
                                    !BrushEngine.isAdvancedBrush(penType),
                                    isGradientEnabled(drawInfo)
                            ));
                            brushPaint.setStrokeWidth(drawInfo.getPaintSize());
                            brushPaint.setStrokeJoin(Paint.Join.ROUND);
                            brushPaint.setStrokeCap(Paint.Cap.ROUND);
                            brushPaint.setStyle(Paint.Style.STROKE);
                            AdvancedBrushCatalog.Brush brushMeta =
                                    AdvancedBrushCatalog.getBrushById(penType);
                            // Replay is refused when a positive saved algorithm version does not
                            // match the catalog, or when the saved texture version differs from
                            // the catalog revision; older records with algorithm version 0 skip
                            // only the first test.
                            if (extendDrawInfo != null && brushMeta != null
                                    && ((extendDrawInfo.getBrushAlgorithmVersion() > 0
                                    && !AdvancedBrushCatalog.matchesVersion(penType,
                                    extendDrawInfo.getBrushAlgorithmVersion()))
                                    || extendDrawInfo.getBrushTextureVersion()
                                    != brushMeta.getRevision())) {
                                Log.e("DrawRecoveryHelper",
                                        "Unsupported saved brush version: " + penType + "/"
                                                + extendDrawInfo.getBrushAlgorithmVersion() + "/"
                                                + extendDrawInfo.getBrushTextureVersion());
                                return false;
                            }
                            // The engine must be prepared for the pen type before any gradient,
                            // parameter or segment call; a failure aborts the replay.
                            if (!viewContext.brushEngine.prepareStroke(penType)) {
                                Log.e("DrawRecoveryHelper", "Native brush unavailable during replay: " + penType);
                                return false;
                            }
                            // Colour mode 2 rebuilds the gradient from the saved auto-colour
                            // palette; any other mode uses the gradient stored on the record,
                            // which may be null.
                            BrushGradientInfo brushGradientInfo =
                                    extendDrawInfo != null
                                            && extendDrawInfo.getBrushColorMode() == 2
                                            ? AdvancedBrushAutoColor.buildGradient(
                                            extendDrawInfo.getAutoColorPalette())
                                            : drawInfo.getBrushGradientInfo();
                            // Opaque brushes get their gradient stops stripped of alpha so the
                            // stroke stays fully opaque along its length.
                            if (brushOpaque) {
                                brushGradientInfo = stripGradientAlpha(brushGradientInfo);
                            }
                            // The gradient is configured even when it is null, so each stroke sets
                            // the engine's gradient state and does not inherit the previous
                            // stroke's.
                            if (!viewContext.brushEngine.configureGradient(
                                    brushGradientInfo)) {
                                Log.e("DrawRecoveryHelper",
                                        "Gradient configure failed during replay: "
                                                + penType);
                                return false;
                            }
                            // Only advanced brushes with extension data get parameters and a seed;
                            // missing catalog metadata falls back to the fixed default set shown.
                            if (BrushEngine.isAdvancedBrush(penType) && extendDrawInfo != null) {
                                AdvancedBrushCatalog.Brush advancedBrushMeta =
                                        AdvancedBrushCatalog.getBrushById(penType);
                                AdvancedBrushParameters defaults = advancedBrushMeta == null
                                        ? new AdvancedBrushParameters(20, 100, 50, 50, 50, 50)
                                        : advancedBrushMeta.getParameters();
                                AdvancedBrushParameters parameters =
                                        AdvancedBrushParameters.fromArray(
                                                extendDrawInfo.getAdvancedBrushParameters(),
                                                defaults);
                                if (!viewContext.brushEngine.configureAdvancedBrush(penType,
                                        parameters, extendDrawInfo.getBrushRandomSeed())) {
                                    Log.e("DrawRecoveryHelper",
                                            "Advanced brush configure failed during replay: "
                                                    + penType);
                                    return false;
                                }
                            }
                            // The first sample starts the stroke with its pressure scaled by 0.6;
                            // later samples pass their pressure unchanged.
                            DrawPointInfo firstPoint = drawPointInfos.get(0);
                            boolean success = viewContext.brushEngine.drawStrokeSegment(targetBitmap, brushPaint, penType,
                                    firstPoint.getPointX(), firstPoint.getPointY(),
                                    firstPoint.getPressure() * 0.6f, firstPoint.getVelocity(),
                                    usesPressure(firstPoint, extendDrawInfo), drawInfo.getPaintSize(),
                                    firstPoint.getTilt(), firstPoint.getOrientation());
                            // When canonical replay is set only the first sample is drawn;
                            // otherwise samples 1, 3, 5 and so on follow, so with six samples the
                            // engine sees 0, 1, 3 and 5.
                            boolean canonicalReplay = extendDrawInfo != null
                                    && extendDrawInfo.getCanonicalSampleCount() == 1;
                            // The loop stops at the first segment the engine reports as failed,
                            // and that failure then aborts the replay.
                            for (int i = 1; success && !canonicalReplay && i < drawPointInfos.size(); i += 2) {
                                DrawPointInfo point = drawPointInfos.get(i);
                                success = viewContext.brushEngine.drawStrokeSegment(targetBitmap, brushPaint, penType,
                                        point.getPointX(), point.getPointY(), point.getPressure(),
                                        point.getVelocity(), usesPressure(point, extendDrawInfo),
                                        drawInfo.getPaintSize(), point.getTilt(), point.getOrientation());
                            }
                            if (!success) {
                                Log.e("DrawRecoveryHelper", "Native brush replay failed: " + penType);
                                return false;
                            }
                            // Pen type 12 gets an extra end call at the last sample, whether or
                            // not the canonical single-sample path was taken.
                            if (penType == 12 && drawPointInfos.size() > 0) {
                                DrawPointInfo lastPoint = drawPointInfos.get(drawPointInfos.size() - 1);
                                if (!viewContext.brushEngine.drawFountainPenEnd(targetBitmap, brushPaint,
                                        lastPoint.getPointX(), lastPoint.getPointY(), drawInfo.getPaintSize())) {
                                    Log.e("DrawRecoveryHelper", "Fountain-pen end failed during replay");
                                    return false;
                                }
                            }
                            continue;
                        }
                        // A supported-brush freehand record with no sample points, or a missing
                        // engine, is reported and aborts the whole replay.
                        Log.e("DrawRecoveryHelper", "Special brush history is incomplete: " + penType);
                        return false;
                    } else if (drawInfo.getBrushGradientInfo() != null
                            && drawInfo.getBrushGradientInfo().isEnabled()
                            && drawInfo.getShapeType() == 7
                            && drawInfo.getMode() == 0) {
                        // Gradient freehand strokes are drawn one quadratic segment at a time,
                        // each in its own colour; at least two points are required, otherwise the
                        // record draws nothing.
                        BrushGradientInfo brushGradientInfo = drawInfo.getBrushGradientInfo();
                        List<PointInfo> pointInfos = drawInfo.getPointInfos();
                        List<Paint> paints = createPaints(drawInfo);
                        if (pointInfos != null && pointInfos.size() >= 2 && paints != null && !paints.isEmpty()) {
                            Paint gradientPaint = paints.get(0);
                            // The alpha computed by createPaints becomes the base that every
                            // segment colour's alpha is scaled against.
                            int baseAlpha = gradientPaint.getAlpha();
                            float previousX = pointInfos.get(0).getX();
                            float previousY = pointInfos.get(0).getY();
                            float traveled = 0f;
                            // 按已走过的路径长度逐段取渐变颜色
                            for (int i = 0; i + 1 < pointInfos.size(); i += 2) {
                                PointInfo control = pointInfos.get(i);
                                PointInfo end = pointInfos.get(i + 1);
                                traveled += (float) Math.sqrt(
                                        (end.getX() - previousX) * (end.getX() - previousX)
                                                + (end.getY() - previousY) * (end.getY() - previousY));
                                int color = brushGradientInfo.sampleColor(traveled);
                                gradientPaint.setColor(color);
                                // Combines the two alphas: a colour alpha of 128 with base alpha
                                // 128 gives round(128 * 128 / 255) = round(64.25) = 64.
                                gradientPaint.setAlpha(Math.round(Color.alpha(color) * baseAlpha / 255f));
                                // A fresh path per segment starts at the previous end, so
                                // consecutive segments join and each keeps its own colour.
                                Path gradientPath = new Path();
                                gradientPath.moveTo(previousX, previousY);
                                gradientPath.quadTo(control.getX(), control.getY(), end.getX(), end.getY());
                                recoveryCanvas.drawPath(gradientPath, gradientPaint);
                                previousX = end.getX();
                                previousY = end.getY();
                            }
                        }
                        continue;
                    }
                    // 绘制画笔相关信息
                    List<Path> paths = createPaths(drawInfo);
                    List<Paint> paints = createPaints(drawInfo);
                    if (paths == null || paths.size() == 0 || paints == null || paints.size() == 0) {
                        continue;
                    }

                    // 判断是否需要旋转路径
                    float rotateAngle = drawInfo.getRotateAngle();
                    // Rotation is applied only for shape types the transform handler accepts; a
                    // zero angle skips the matrix entirely.
                    if (rotateAngle != 0f && transformHandler.isRotatableShape(drawInfo.getShapeType())) {
                        // 获取旋转中心点
                        float centerX = drawInfo.getRotateCenterX();
                        float centerY = drawInfo.getRotateCenterY();

                        // A centre of exactly (0,0) is treated as unset and replaced by the middle
                        // of the element bounds; bounds 0, 0, 100, 50 give (50, 25).
                        if (centerX == 0f && centerY == 0f) {
                            centerX = (drawInfo.getElementLeft() + drawInfo.getElementRight()) / 2f;
                            centerY = (drawInfo.getElementTop() + drawInfo.getElementBottom()) / 2f;
                        }

                        // 創建旋轉矩陣
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotateAngle, centerX, centerY);

                        // 應用矩陣到路徑
                        for (Path path : paths) {
                            // Every path, dashed helpers included, gets the same rotation, so
                            // outline and helper lines stay aligned.
                            path.transform(matrix);
                        }
                    }

                    // 绘制路径
                    if (paths.size() == paints.size()) {
                        for (int i = 0; i < paths.size(); i++) {
                            recoveryCanvas.drawPath(paths.get(i), paints.get(i));
                        }
                    }
                } else if (drawInfo.getMode() == 5) {
                    // Mode 5 draws its saved image at the stored offset and skips the record if
                    // the image cannot be read.
                    Bitmap bitmap = drawInfo.getImgFromFile();
                    if (bitmap != null) {
                        recoveryCanvas.drawBitmap(bitmap, drawInfo.getImgX(), drawInfo.getImgY(), viewContext.eraserPaint);
                    } else {
                        continue;
                    }
                } else if (drawInfo.getMode() == 6) {
                    // 按保存的矩阵绘制图像
                    Bitmap bitmap = drawInfo.getImgFromFile();
                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        // The saved values fill the Matrix directly, and Matrix.setValues reads
                        // nine floats.
                        matrix.setValues(drawInfo.getMartixValues());
                        recoveryCanvas.drawBitmap(bitmap, matrix, viewContext.eraserPaint);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                } else if (drawInfo.getMode() == 2) {
                    // This CLEAR paint is shared by the image type 4 and type 1 branches to empty
                    // their rectangles before the image is drawn back.
                    Paint selectedPaint = new Paint();
                    selectedPaint.setAlpha(0);
                    selectedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    // Image type 6 is the only region type whose missing image aborts the replay;
                    // the other types skip or draw without it.
                    if (drawInfo.getImgType() == 6) {
                        Bitmap bitmap = drawInfo.getImgFromFile();
                        if (bitmap != null) {
                            recoveryCanvas.drawBitmap(bitmap, drawInfo.getImgX(), drawInfo.getImgY(), viewContext.eraserPaint);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        } else {
                            Log.e("DrawRecoveryHelper", "Area selection history image is unavailable");
                            return false;
                        }
                    } else if ((drawInfo.getImgType() == 8)
                            || (drawInfo.getImgType() == 2)) {
                        // 清除两点确定的矩形区域
                        List<PointInfo> pointInfos = drawInfo.getPointInfos();
                        if (pointInfos == null || pointInfos.size() < 2) {
                            continue;
                        }
                        Paint ePaint = new Paint();
                        ePaint.setAlpha(0);
                        ePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        PointInfo start3 = pointInfos.get(0);
                        PointInfo end3 = pointInfos.get(1);
                        recoveryCanvas.drawRect(start3.getX(), start3.getY(), end3.getX(), end3.getY(), ePaint);
                    } else if (drawInfo.getImgType() == 10) {
                        // 用画笔颜色填充矩形区域
                        Paint backPaint = new Paint();
                        // Type 10 fills the rectangle with the record's paint colour, including
                        // that colour's alpha.
                        backPaint.setColor(drawInfo.getPaintColor());
                        backPaint.setStyle(Paint.Style.FILL);
                        List<PointInfo> pointInfos = drawInfo.getPointInfos();
                        // The second point is read whenever the list is not empty, so type 10
                        // records must carry two points.
                        if (pointInfos != null && pointInfos.size() != 0) {
                            PointInfo startPoint2 = pointInfos.get(0);
                            PointInfo endPoint2 = pointInfos.get(1);
                            recoveryCanvas.drawRect(startPoint2.getX(), startPoint2.getY(), endPoint2.getX(), endPoint2.getY(), backPaint);
                        }
                    } else if (drawInfo.getImgType() == 4) {
                        List<PointInfo> pointInfos = drawInfo.getPointInfos();
                        if (pointInfos == null || pointInfos.size() < 4) {
                            continue;
                        }
                        PointInfo start3 = pointInfos.get(0);
                        PointInfo end3 = pointInfos.get(1);
                        PointInfo start2 = pointInfos.get(2);
                        PointInfo end2 = pointInfos.get(3);

                        // 清除两个矩形区域
                        recoveryCanvas.drawRect(start2.getX(), start2.getY(), end2.getX(), end2.getY(), selectedPaint);
                        recoveryCanvas.drawRect(start3.getX(), start3.getY(), end3.getX(), end3.getY(), selectedPaint);
                        // 中间的图片
                        if (drawInfo.getImgData() == null) {
                            continue;
                        }
                        Bitmap bitmap = drawInfo.getImgFromFile();
                        if (bitmap == null) {
                            continue;
                        }
                        recoveryCanvas.drawBitmap(bitmap, drawInfo.getImgX(), drawInfo.getImgY(), viewContext.eraserPaint);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        // The view reset happens after the pixels change so the host refreshes
                        // from the updated bitmap.
                        if (updateView) {
                            viewHost.onResetView();
                        }
                    } else if (drawInfo.getImgType() == 1) {
                        List<PointInfo> pointInfos = drawInfo.getPointInfos();
                        if (pointInfos == null || pointInfos.size() < 2) {
                            continue;
                        }
                        PointInfo start3 = pointInfos.get(0);
                        PointInfo end3 = pointInfos.get(1);
                        // Type 1 clears one rectangle; if the record has no image data, or the
                        // file cannot be read, only the clear remains.
                        recoveryCanvas.drawRect(start3.getX(), start3.getY(), end3.getX(), end3.getY(), selectedPaint);
                        if (drawInfo.getImgData() == null) {
                            continue;
                        }
                        Bitmap bitmap = drawInfo.getImgFromFile();
                        if (bitmap != null) {
                            recoveryCanvas.drawBitmap(bitmap, drawInfo.getImgX(), drawInfo.getImgY(), viewContext.eraserPaint);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            if (updateView) {
                                viewHost.onResetView();
                            }
                        }
                    }
                } else {
                    // 其他模式直接绘制保存的图像
                    Bitmap bitmap = drawInfo.getImgFromFile();
                    if (bitmap == null) {
                        continue;
                    }
                    recoveryCanvas.drawBitmap(bitmap, drawInfo.getImgX(), drawInfo.getImgY(), viewContext.eraserPaint);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
        // True means every record was processed without an abort, including records that were
        // skipped.
        return true;
    }

    /**
     * 设置图层信息
     *
     * @param layers 图层参数
     */
    public void setLayers(List<LayerInfo> layers) {
        // The list is stored as given, not copied, so later changes to it are visible through the
        // context.
        viewContext.layerList = layers;
        // Only the first layer's version code is checked. When it is below 1102, the first layer
        // that is not hidden is marked selected; other layers keep their flags.
        if (layers != null && layers.size() > 0 && layers.get(0).getVersionCode() < 1102) {
            // 對於舊版本的文件，找到第一個未隱藏的圖層，將其狀態設置為選中
            for (LayerInfo layerInfo : layers) {
                if (!layerInfo.isHide()) {
                    layerInfo.setSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * 根据单个图层信息设置图层信息
     *
     * @param drawInfos
     * @param allchange
     * @param layer_counts
     * @param layerBitmap
     */
    public void setSingleLayer(List<DrawInfo> drawInfos, List<DrawInfo> allchange, int layer_counts, Bitmap layerBitmap) {
        // Builds one layer from the given bitmap, record lists and count, with an empty second
        // record list.
        LayerInfo one_layer = new LayerInfo(false, layerBitmap, drawInfos, new ArrayList<DrawInfo>(), allchange, layer_counts, true);
        if (viewContext.layerList == null) {
            viewContext.layerList = new ArrayList<>();
        }
        // 添加到集合中
        viewContext.layerList.clear();
        viewContext.layerList.add(one_layer);
    }

    /**
     * 根据模式和图形类型创建DrawInfo，默认非当前历史记录
     *
     * @param mode      当前模式
     * @param shapeType 当前图形的类型
     * @return 笔触信息
     */
    public DrawInfo createDefaultDrawInfo(int mode, int shapeType) {
        // Uses the history paint, raw bounds and live point lists, since isCurrent is false.
        return createDrawInfo(mode, shapeType, false);
    }

    public void setHistoryManager(DrawHistoryManager historyManager) {
        // Only stores the reference; nothing else in this class reads the field.
        this.historyManager = historyManager;
    }
}
