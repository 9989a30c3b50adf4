// Stand-in for the Huawei HMS task listener (com.huawei.hmf.tasks), which no registry here serves.
// Written from the app's calls: the task hands its result to onSuccess.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
