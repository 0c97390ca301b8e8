/*
 * Reference-counts one shared Spring application context loaded from eiContext.xml: the first
 * use() builds it, each release() decrements the count, and the last release() closes and drops
 * it, so getBean() works only between a use() and its matching release().
 */
package com.hp.systinet.spring;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Holds the application context (eiContext.xml) between the first use() and the last release().
 */
public class BeanFactoryHelper {
    private static ClassPathXmlApplicationContext context;
    private static int users;

    public static synchronized void use() {
        if (users++ == 0)
            context = new ClassPathXmlApplicationContext("eiContext.xml");
    }

    public static synchronized void release() {
        if (--users == 0) {
            context.close();
            context = null;
        }
    }

    public static synchronized Object getBean(String name) {
        return context.getBean(name);
    }
}
