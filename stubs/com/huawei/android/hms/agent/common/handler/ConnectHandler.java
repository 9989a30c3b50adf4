// Stand-in for the Huawei HMSAgent connect handler, which no registry here serves: it learns the
// outcome of HMSAgent.connect.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int result);
}
