package com.rp.sip.utils;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Holds one `ClassPathXmlApplicationContext` loaded from `applicationContext.xml` when the enum is
 * initialized. If that load fails, the enum cannot be used. Every caller of `UTILS` shares this
 * context.
 */
public enum SpringBeanUtils {
    UTILS;

    private final ClassPathXmlApplicationContext applicationContext =
            new ClassPathXmlApplicationContext("applicationContext.xml");

    public ClassPathXmlApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public <T> T getSpringBeanByType(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
