// Stand-in for the USB Audio Class driver (com.jiangdg.uac; not served): the PCM callback.
package com.jiangdg.uac;

public interface UACAudioCallBack {
    void pcmData(byte[] data);
}
