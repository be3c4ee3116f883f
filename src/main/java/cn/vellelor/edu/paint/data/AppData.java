/*
 * Container for nested type interfaces; the head operation type interface declares no members.
 */
package cn.vellelor.edu.paint.data;

public class AppData {

    //头像操作类型
    public interface HeadOpType {
    }

}
