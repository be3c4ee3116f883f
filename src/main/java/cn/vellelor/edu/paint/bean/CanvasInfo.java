/*
 * Serializable header of a saved canvas, holding the background as a type, a colour and byte data
 * with its size, plus the canvas size and the count of objects written after it. The object count
 * lets a reader know how many objects follow, and 0 sends the reader to the end of the stream
 * instead.
 */
package cn.vellelor.edu.paint.bean;

import java.io.Serializable;

/**
 * Head object of an editable work file: canvas size, background and the number of objects that
 * follow it in the stream.
 */
public class CanvasInfo implements Serializable {
    /**
     * The fixed serialVersionUID keeps streams written earlier readable as long as the fields
     * change in compatible ways.
     */
    private static final long serialVersionUID = 1L;
    /** 1 bitmap, 2 colour. */
    private int backgroundType;
    private int backgroundColor;
    private byte[] backgroundData;
    private int backgroundWith;
    private int backgroundHeight;
    private int canvasWidth;
    private int canvasHeight;
    /** 0 marks a legacy file read until its end. */
    private int serializedObjectCount;
    private String crossPlatformCanvasId;

    public CanvasInfo() {
    }

    public int getBackgroundType() { return backgroundType; }
    public void setBackgroundType(int backgroundType) { this.backgroundType = backgroundType; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }
    public byte[] getBackgroundData() { return backgroundData; }
    public void setBackgroundData(byte[] backgroundData) { this.backgroundData = backgroundData; }
    public int getBackgroundWith() { return backgroundWith; }
    public void setBackgroundWith(int backgroundWith) { this.backgroundWith = backgroundWith; }
    public int getBackgroundHeight() { return backgroundHeight; }
    public void setBackgroundHeight(int backgroundHeight) { this.backgroundHeight = backgroundHeight; }
    public int getCanvasWidth() { return canvasWidth; }
    public void setCanvasWidth(int canvasWidth) { this.canvasWidth = canvasWidth; }
    public int getCanvasHeight() { return canvasHeight; }
    public void setCanvasHeight(int canvasHeight) { this.canvasHeight = canvasHeight; }
    public int getSerializedObjectCount() { return serializedObjectCount; }
    public void setSerializedObjectCount(int serializedObjectCount) { this.serializedObjectCount = serializedObjectCount; }

    /**
     * Copies only crossPlatformCanvasId from other; a null other leaves this object unchanged.
     */
    public void copyCrossPlatformMetadataFrom(CanvasInfo other) {
        if (other == null) {
            return;
        }
        crossPlatformCanvasId = other.crossPlatformCanvasId;
    }
}
