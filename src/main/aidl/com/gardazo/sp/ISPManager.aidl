package com.gardazo.sp;

import com.gardazo.sp.ISPListener;

// The serial-port daemon: grants the port to one app at a time and carries its bytes.
interface ISPManager {
    // 0 or 4: the port is granted
    int start(int userType, String packageName, ISPListener listener);
    void finish(int userType, String packageName);
    String getCurrentUsedPackageName();
    void write(in byte[] data, int offset, int length);
    void writeArray(in byte[] data);
    void flush();
}
