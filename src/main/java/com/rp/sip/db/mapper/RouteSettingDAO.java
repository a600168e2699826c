/*
 * MyBatis mapper that returns the route_setting row whose route_host equals the argument, as a
 * column-to-value map.
 */
package com.rp.sip.db.mapper;

import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface RouteSettingDAO {
    @Select("select * from route_setting where route_host=#{route_host}")
    public Map<String,Object> querySetting(@Param("route_host") String route_host);

}
