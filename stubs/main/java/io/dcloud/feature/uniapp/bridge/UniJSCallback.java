// Stand-in for the uni-app host's script callback, which no registry serves.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * This stub lacks invokeAndKeepAlive, which the uni-app callback has for repeated calls.
     */
    void invoke(Object data);
}
