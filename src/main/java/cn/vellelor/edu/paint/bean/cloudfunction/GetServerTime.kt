/*
 * Holds a server timestamp, which stays -1 until it is assigned.
 */
package cn.vellelor.edu.paint.bean.cloudfunction

class GetServerTime {
    var serverTime: Long = -1
}
