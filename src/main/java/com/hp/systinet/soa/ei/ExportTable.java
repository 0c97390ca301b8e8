/*
 * Dumps every row of one database table to an XML stream that ImportTable can read back. main
 * collects the table and output file. doExport opens a read-only transaction, doExportNoTx selects
 * all rows, and exportResultSet writes them out. The XML has a root element named after the table,
 * one row element per record and one lower-cased element per column. Null columns carry
 * isNull='true' and binary values are Base64-encoded, which are the forms the import side decodes.
 */
package com.hp.systinet.soa.ei;

import com.hp.systinet.spring.BeanFactoryHelper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.systinet.getopt.Getopt;
import org.systinet.getopt.LongOpt;

public class ExportTable {
    public static Log log = LogFactory.getLog(ExportTable.class.getName());

    /**
     * Both --table and --file are required. --help, or a missing option, prints the help text and
     * returns before any database work.
     */
    public static void main(String[] args) {
        LongOpt[] longopts = new LongOpt[3];
        longopts[0] = new LongOpt("table", LongOpt.REQUIRED_ARGUMENT, null, 't');
        longopts[1] = new LongOpt("file", LongOpt.REQUIRED_ARGUMENT, null, 'f');
        longopts[2] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');

        Getopt opts = new Getopt("ExportTable", args, "t:f:h", longopts, true);
        String tableName = null;
        String fileName = null;
        int c;
        while ((c = opts.getopt()) != -1) {
            switch (c) {
                case 't':
                    tableName = opts.getOptarg();
                    break;
                case 'f':
                    fileName = opts.getOptarg();
                    break;
                case 'h':
                    log.info(new L10nEi("TXT_ExportHelp"));
                    return;
            }
        }

        if (tableName == null || fileName == null) {
            log.error(new L10nEi("ERROR_EpxportMissingParameters"));
            log.info(new L10nEi("TXT_ExportHelp"));
            return;
        }

        try {
            final FileOutputStream fos = new FileOutputStream(fileName);

            // The output file is created before the bean factory is used. Failures opening it or
            // setting up are logged, not thrown.
            BeanFactoryHelper.use();
            ExportTable exportTable = new ExportTable();
            exportTable.doExport(tableName, fos);
            fos.close();
            BeanFactoryHelper.release();
        } catch (Exception e) {
            log.error(new L10nEi("ERROR_ExportException"), e);
        }
    }

    public void doExport(final String tableName, final OutputStream output) throws Exception {
        final NamedParameterJdbcTemplate jdbcTemplate = EIUtils.createNamedParameterJdbcTemplate();
        TransactionTemplate transactionTemplate = EIUtils.createTransactionTemplate();

        // An exception from the export is logged and marks the transaction rollback-only instead
        // of propagating, so doExport returns normally even when the output is partial.
        transactionTemplate.setReadOnly(true);
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                    try {
                        doExportNoTx(jdbcTemplate, tableName, output);
                    } catch (Exception e) {
                        log.error(new L10nEi("ERROR_ExportException"), e);
                        transactionStatus.setRollbackOnly();
                    }
                }
            });

    }

    /**
     * Expects a transaction already held by the caller. A ResultSetExtractor may only throw
     * SQLException or DataAccessException. Any other exception from writing, such as an
     * IOException, is therefore returned as the extractor's result and rethrown here once the
     * query returns.
     */
    public void doExportNoTx(NamedParameterJdbcTemplate jdbcTemplate, final String tableName,
                             final OutputStream output) throws Exception {
        Exception e = jdbcTemplate.query("select * from " + tableName,
            Collections.emptyMap(),
            new ResultSetExtractor<Exception>() {
                public Exception extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                    try {
                        exportResultSet(resultSet, tableName, output);
                    } catch (Exception e) {
                        return e;
                    }
                    return null;
                }
            });
        if (e != null)
            throw e;
    }

    private void exportResultSet(ResultSet resultSet, String tableName, OutputStream output) throws Exception {
        // Closing this UTF-8 writer at the end flushes it and also closes the given output stream.
        OutputStreamWriter osw = new OutputStreamWriter(output, "UTF-8");
        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
        int columnCount = resultSetMetaData.getColumnCount();
        // For table T with columns ID and DATA, a row with ID 7 and null DATA becomes <row>, then
        // <id>7</id>, then <data isNull='true'></data>, then </row>. Each is on its own line, with
        // two spaces of indentation per level.
        osw.write("<" + tableName + ">\n");
        while (resultSet.next()) {
            osw.write("  <row>\n");
            // JDBC column indexes start at 1, so the loop runs from 1 to columnCount inclusive.
            for (int i = 1; i < columnCount + 1; i++) {
                Object o = resultSet.getObject(i);
                osw.write("    <" + resultSetMetaData.getColumnName(i).toLowerCase());
                if (o == null)
                    osw.write(" isNull='true'");
                osw.write(">");
                if (o != null)
                    osw.write(StringEscapeUtils.escapeXml(o instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) o) : o.toString()));
                osw.write("</" + resultSetMetaData.getColumnName(i).toLowerCase() + ">\n");
            }
            osw.write("  </row>\n");
        }
        osw.write("</" + tableName + ">\n");
        osw.close();
    }
}
