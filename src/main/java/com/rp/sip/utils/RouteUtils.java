package com.rp.sip.utils;

import com.rp.sip.db.mapper.RouteTranDAO;
import com.rp.sip.route.SipRouteClient;

public enum  RouteUtils {
    UTILS;
    /**
     * The program's route client, or null for a route id that route_tran lacks.
     */
    public SipRouteClient getSipRouteClient(String businessProcessorRouteId){

        RouteTranDAO routeTran = SpringBeanUtils.UTILS.getSpringBeanByType(RouteTranDAO.class);
        if (routeTran.queryTran(businessProcessorRouteId).isEmpty()) {
            return null;
        }
        return SpringBeanUtils.UTILS.getSpringBeanByType(SipRouteClient.class);
    }

}
