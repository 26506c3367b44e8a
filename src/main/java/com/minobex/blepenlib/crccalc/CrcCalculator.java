/*
 * Computes an MSB-first CRC-8 over length bytes from offset, using the poly, init and final XOR of
 * a Crc8.
 */
package com.minobex.blepenlib.crccalc;

public class CrcCalculator {

    private final Crc8 params;

    public CrcCalculator(Crc8 params) {
        this.params = params;
    }

    public long Calc(byte[] data, int offset, int length) {
        int crc = params.init;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ params.poly : crc << 1;
            }
            // Keeps the register to 8 bits; with Crc8Itu the byte 0x01 gives 0x07, returned as
            // 0x07 ^ 0x55 = 0x52.
            crc &= 0xff;
        }
        return crc ^ params.xorOut;
    }
}
