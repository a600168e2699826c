package com.rp.sip.utils;

import com.rp.sip.route.SipRouteClient;

public enum  RouteUtils {
    UTILS;
    /**
     * Always returns null for any route id.
     */
    public SipRouteClient getSipRouteClient(String BusinessProcessorRouteId){

        // 暂未实现，总是返回null
        return null;
    }

}
