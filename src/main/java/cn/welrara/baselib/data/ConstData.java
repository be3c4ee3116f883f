/*
 * Gathers named nested interfaces under one holder class, one per constant category. Examples are
 * draw mode, ad strategy and position, pay type, font style and decoration, share targets,
 * activity request codes, shared-preference keys, intent keys and broadcast actions.
 */
package cn.welrara.baselib.data;

/**
 * A nested interface is implicitly static, and any field declared inside one is implicitly public
 * static final. A constant added to a group therefore needs an initializer and is read as
 * ConstData.Group.NAME without an instance.
 */
public class ConstData {
    public interface DrawMode {
    }

    //渐变背景方向
    public interface GradientBgDirection {
    }

    //广告策略
    public interface AdStrategy {
    }

    public interface AdType {
    }

    public interface AdPosition {
    }

    //图层操作类型
    public interface LayerOpType {
    }

    //支付方式
    public interface PayType {
    }

    public interface BackgroundType {
    }

    /**
     * 字体样式
     */
    public interface FontStyle {
    }

    public interface FontType {
    }

    /**
     * 字体装饰
     */
    public interface FontDecorateType {
    }

    public interface ColorSelectType {
    }

    //解锁
    public interface UnlockType {
    }

    public interface OprationType {
    }

    public interface UnitType {
    }

    //分享
    public interface ShareType {
    }

    //支持分享的各个应用
    public interface ShareAppPkg {
    }

    public interface ActivityRequestCode {
    }

    //线条样式
    public interface PaintLineType {
    }

    public interface PenType {
    }

    //请求激励视屏的类型
    public interface RewardVideoType {
    }

    //vip时间类型
    public interface VIPTimeType {
    }

    //密码管理
    public interface ResetPasswordReason {
    }

    //账户类型
    public interface AccountType {
    }

    public interface ServerResponseCode {
    }

    /**
     * 数据库错误码
     */
    public interface DatabaseErrorCode {
    }

    public interface LoginReason {
    }

    /**
     * 意图的参数名
     */
    public interface IntentKey {
    }

    public interface PictureFormat {
    }

    public interface PermissionType {
    }

    //缓存数据key字段
    public interface SharedKey {
    }

    public interface HandlerMsgType {
    }

    /**
     * 数据下载来源
     */
    public interface DataDownloadType {
    }

    public interface ThridLoginType {
    }

    //标注类型
    public interface CalibrationType {
    }

    //输入类型
    public interface InputType {
    }

    //侦听类型
    public interface WatchType {
    }

    //广播
    public interface BroadCastAction {
    }

}
