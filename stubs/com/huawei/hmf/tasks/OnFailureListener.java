// Stand-in for the Huawei HMS task listener (com.huawei.hmf.tasks), which no registry here serves.
// Written from the app's calls: the task hands its failure to onFailure.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
