/*
 * Holds one pen sample: state, page address, X/Y, force, stroke number, time and offline progress.
 * Every field is final and set only in the constructor.
 */
package com.minobex.blepenlib.data;

public class CoordinateInfo {

    /**-26 落笔, -114 书写中, -25 抬笔, -24 其他*/
    public final int state;
    public final String pageAddress;
    public final int coordX;
    public final int coordY;
    public final int coordForce;
    public final int strokeNum;
    public final long timeLong;
    public final boolean isOFFLine;
    public final int offLineDataAllSize;
    public final int offLineDateCurrentSize;

    public CoordinateInfo(int state, String pageAddress, int coordX, int coordY, int coordForce,
                          int strokeNum, long timeLong, boolean isOFFLine,
                          int offLineDataAllSize, int offLineDateCurrentSize) {
        this.state = state;
        this.pageAddress = pageAddress;
        this.coordX = coordX;
        this.coordY = coordY;
        this.coordForce = coordForce;
        this.strokeNum = strokeNum;
        this.timeLong = timeLong;
        this.isOFFLine = isOFFLine;
        this.offLineDataAllSize = offLineDataAllSize;
        this.offLineDateCurrentSize = offLineDateCurrentSize;
    }

    /**
     * The two offline size fields are left out, so printed samples such as the example's
     * onCoordDraw lines never show offline progress.
     */
    @Override
    public String toString() {
        return "CoordinateInfo{state=" + state + ", pageAddress=" + pageAddress + ", x=" + coordX
                + ", y=" + coordY + ", force=" + coordForce + ", strokeNum=" + strokeNum
                + ", time=" + timeLong + ", offline=" + isOFFLine + "}";
    }
}
