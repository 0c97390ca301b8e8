/*
 * Builds the JDBC and transaction helpers, from the beans named dataSource and transactionManager,
 * that the export and import tools use.
 */
package com.hp.systinet.soa.ei;

import com.hp.systinet.spring.BeanFactoryHelper;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class EIUtils {
    /**
     * Each call makes a new template over the shared dataSource bean.
     */
    public static NamedParameterJdbcTemplate createNamedParameterJdbcTemplate() {
        DataSource ds = (DataSource) BeanFactoryHelper.getBean("dataSource");
        return new NamedParameterJdbcTemplate(ds);
    }

    /**
     * Each call makes a new template over the transactionManager bean.
     */
    public static TransactionTemplate createTransactionTemplate() {
        return new TransactionTemplate(
                (PlatformTransactionManager) BeanFactoryHelper
                        .getBean("transactionManager"));
    }
}
