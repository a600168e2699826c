/*
 * MyBatis mapper that returns every route_tran row matching route_tran_id, each as a
 * column-to-value map.
 */
package com.rp.sip.db.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface RouteTranDAO {

    @Select("select * from route_tran where route_tran_id=#{route_tran_id}")
    public List<Map<String,Object>> queryTran(@Param("route_tran_id") String route_tran_id);

}
