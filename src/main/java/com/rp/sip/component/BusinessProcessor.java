/*
 * Defines a business processor that is configured through setters with a route id, a context map,
 * inbound and outbound messages and MyBatis session access, then runs its work flow with
 * executeWorkFlow, which returns a MessageObject and may throw any exception.
 */
package com.rp.sip.component;

import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

/*********************************************************************************************
 * @Function:
 * 业务逻辑处理器
 *********************************************************************************************/

public interface BusinessProcessor {

    public void setBusinessProcessorRouteId(String businessProcessorRouteId);


    public MessageObject executeWorkFlow()throws Exception;


    public void setProcessorContext(Map<String,Object> processorContext);


    //InMessage
    public void setInMessage(MessageObject inMessageObject);


    //OutMessage
    public void setOutMessage(MessageObject outMessage);


    public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory);

    public void setSqlSession(SqlSession sqlSession);
}
