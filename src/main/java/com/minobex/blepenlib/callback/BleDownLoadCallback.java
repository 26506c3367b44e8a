package com.minobex.blepenlib.callback;

import java.util.ArrayList;

public interface BleDownLoadCallback {

    /**
     * 下载解压缩结束
     * @param packageList 固件包集合, 失败时为空
     */
    void onDownLoadFinished(ArrayList packageList);

    /**
     * 正在下载
     * @param percent
     */
    void onDownLoading(int percent);
}
