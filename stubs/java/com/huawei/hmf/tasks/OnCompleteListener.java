// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run delivers tokens and messages to the app's HmsMessageService subclass itself; there is no push server here.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
