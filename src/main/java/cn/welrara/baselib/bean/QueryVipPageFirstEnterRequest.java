/*
 * Holds only a user id, which is set once through the constructor and has no getter.
 */
package cn.welrara.baselib.bean;

/**
 * 查询VIP页面首次进入结果请求
 */

public class QueryVipPageFirstEnterRequest {
    // 记录该请求的用户id
    private int userId;

    public QueryVipPageFirstEnterRequest(int userId) {
        this.userId = userId;
    }
}
