/*
 * Integer codes 0 to 4 for the USB and BLE connect and disconnect states and for service
 * destruction.
 */
package com.minobex.blepenlib.constant;

public interface ConnectCostant {

    int USB_CONNECT                 = 0;

    int USB_CONNECT_BLE             = 1;

    /**笔断开连接*/
    int USB_DISCONNECT              = 2;

    /**笔断开连接*/
    int USB_DISCONNECT_BLE             = 3;

    int SERVICE_DESTORY             = 4;

}
