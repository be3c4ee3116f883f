/*
 * Immutable message pairing an int type with an optional payload; the one-argument constructor
 * leaves the payload null.
 */
package cn.welrara.baselib.bean;

public class EventBusMsg {
    private final int msgType;
    private final Object data;

    public EventBusMsg(int type){
        this(type, null);
    }

    public EventBusMsg(int type, Object o){
        this.msgType = type;
        this.data = o;
    }

    public Object getData() {
        return data;
    }

    public int getMsgType() {
        return msgType;
    }
}
