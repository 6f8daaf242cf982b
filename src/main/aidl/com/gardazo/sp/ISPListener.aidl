package com.gardazo.sp;

// What the serial-port daemon reports to the app that holds the port.
interface ISPListener {
    void onStatus(int type);
    boolean onRelease();
    void updateSpSuccess();
    void read(in byte[] data);
}
