package com.minobex.blepenlib.crccalc;

/**
 * CRC-8 参数 (不反转)
 */
public class Crc8 {

    /**CRC-8/ITU: poly 0x07, init 0x00, xorout 0x55*/
    public static final Crc8 Crc8Itu = new Crc8(0x07, 0x00, 0x55);

    final int poly;
    final int init;
    final int xorOut;

    private Crc8(int poly, int init, int xorOut) {
        this.poly = poly;
        this.init = init;
        this.xorOut = xorOut;
    }
}
