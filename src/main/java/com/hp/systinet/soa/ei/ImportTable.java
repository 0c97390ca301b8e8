/*
 * Reads a table dump in the XML form ExportTable writes, and inserts or updates each row in the
 * table named by the root element. A SAX handler builds a parameter map for each row. Every
 * recognised column element adds its column name under n<i> and a typed value under v<i>. At the
 * end of a row, that map becomes a count query, an update or an insert. Key columns decide whether
 * a row already exists; without keys every row is inserted. main parses the command line and runs
 * the whole import in one transaction.
 */
package com.hp.systinet.soa.ei;

import com.hp.systinet.spring.BeanFactoryHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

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
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImportTable {
    public static Log log = LogFactory.getLog(ImportTable.class.getName());

    /**
     * The options are --file (required), --key with a comma-separated list of key columns, and
     * --force to update rows that already exist. --help, or a missing file, prints the help and
     * returns.
     */
    public static void main(String[] args) {
        LongOpt[] longopts = new LongOpt[4];
        longopts[0] = new LongOpt("file", LongOpt.REQUIRED_ARGUMENT, null, 'f');
        longopts[1] = new LongOpt("key", LongOpt.REQUIRED_ARGUMENT, null, 'k');
        longopts[2] = new LongOpt("force", LongOpt.NO_ARGUMENT, null, 'o');
        longopts[3] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');

        Getopt opts = new Getopt("ImportTable", args, "f:k:oh", longopts, false);
        String fileName = null;
        String key = null;
        boolean force = false;
        int c;
        while ((c = opts.getopt()) != -1) {
            switch (c) {
                case 'f':
                    fileName = opts.getOptarg();
                    break;
                case 'k':
                    key = opts.getOptarg();
                    break;
                case 'o':
                    force = true;
                    break;
                case 'h':
                    log.info(new L10nEi("TXT_ImportHelp"));
                    return;
            }
        }

        if (fileName == null) {
            log.error(new L10nEi("ERROR_ImportMissingParameters"));
            log.info(new L10nEi("TXT_ImportHelp"));
            return;
        }

        // Key names are lower-cased. An empty set sends every row to the insert branch.
        Set<String> keyColumns = new HashSet<String>();
        if (key != null) {
            for (String colName : key.split(","))
                keyColumns.add(colName.toLowerCase());
        }

        try {
            final FileInputStream fis = new FileInputStream(fileName);

            // The file stays open while the bean factory is in use. Any failure here is only
            // logged, so main always returns normally.
            BeanFactoryHelper.use();
            ImportTable importTable = new ImportTable();
            importTable.doImport(fis, keyColumns, force);
            fis.close();
            BeanFactoryHelper.release();
        } catch (Exception e) {
            log.error(new L10nEi("ERROR_ImportException"), e);
        }
    }

    /**
     * A failure inside is logged and marks the transaction rollback-only. So either all rows of
     * the file are written or none are, and the caller sees no exception.
     */
    private void doImport(final InputStream is, final Set<String> keyColumns, final boolean force) throws Exception {
        final NamedParameterJdbcTemplate jdbcTemplate = EIUtils.createNamedParameterJdbcTemplate();
        TransactionTemplate transactionTemplate = EIUtils.createTransactionTemplate();
        transactionTemplate.setReadOnly(false);
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                try {
                    doImportNoTx(is, jdbcTemplate, keyColumns, force);
                } catch (Exception e) {
                    log.error(new L10nEi("ERROR_ImportException"), e);
                    transactionStatus.setRollbackOnly();
                }
            }
        });
    }

    /**
     * Uses no key columns and no force, so every row becomes an insert.
     */
    public void doImportNoTx(final InputStream is, final NamedParameterJdbcTemplate jdbcTemplate ) throws Exception {
        doImportNoTx(is, jdbcTemplate, Collections.<String>emptySet(), false);
    }

        /**
         * The keys are copied in lower case because row end lower-cases each column name before
         * the lookup. The caller's set is left unchanged.
         */
        public void doImportNoTx(final InputStream is, final NamedParameterJdbcTemplate jdbcTemplate, Set<String> keyColumns, final boolean force) throws Exception {
        final Set<String> lcKeyColumns = new HashSet<String>();
        for (String keyColumn : keyColumns) {
            lcKeyColumns.add(keyColumn.toLowerCase());
        }

        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(false);
        // do not resolve external entities from the imported file
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser saxParser = parserFactory.newSAXParser();
        saxParser.parse(is, new DefaultHandler() {

            // tableName and tableColumns are fixed by the root element. currentParams holds the
            // n<i>/v<i> pairs of the current row, and currentValuePosition is the index of the
            // last recognised column. The next* fields describe the column element now being read.
            public boolean rootElement = true;
            public String tableName = null;
            int currentFieldType = -1;
            boolean currenFieldIsNull = false;
            String currentFieldValue = null;
            Map currentParams = new HashMap();
            TableColumns tableColumns = null;
            int nextValueType = -100;
            boolean nextValueIsNull = false;
            int currentValuePosition = -1;
            public boolean inDataElement = false;
            public String nextStringParamName = null;
            public StringBuffer nextStringValue = null;
            // Names already warned about, so each unknown column or unhandled type is logged once
            // per import rather than once per row.
            private Set<String> missingColumns = new HashSet<String>();
            private Set<String> genericWarn = new HashSet<String>();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // The first element names the table. The name must be word characters, optionally
                // dotted as in schema.orders; anything else stops the parse before the name
                // reaches SQL. The select with the always-false condition returns no rows and only
                // supplies column metadata.
                if (rootElement) {
                    rootElement = false;
                    tableName = qName;
                    if (!tableName.matches("(?U)\\w+(\\.\\w+)*"))
                        throw new SAXException("Not a table name: " + tableName);
                    tableColumns = jdbcTemplate.query(
                        "select * from " + tableName + " where 0 = 1", Collections.emptyMap(),
                            new ResultSetExtractor<TableColumns>() {
                                public TableColumns extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                                    ResultSetMetaData metaData = resultSet.getMetaData();

                                    return new TableColumns(metaData);
                                }
                            }

                    );
                    
                } else if ("row".equals(qName)) {
                    // Drops the previous row's values. The position was already reset to -1 when
                    // that row ended.
                    currentParams.clear();
                } else {
                    // A null name means the table has no such column. The element is then skipped,
                    // and because inDataElement stays false, its text is ignored too.
                    String columName = tableColumns.getCorrectCaseName(qName);
                    if (columName == null) {
                        if (missingColumns.add(qName))
                            log.warn(new L10nEi("WARN_ColumnNotKnown", new Object[]{qName, tableName}));

                        return;
                    }
                    // Each recognised column takes the next index. Columns id, name and descr get
                    // n0, n1 and n2, holding the database-case names, and their values later go
                    // under v0, v1 and v2.
                    currentValuePosition++;
                    inDataElement = true;
                    currentParams.put("n" + currentValuePosition, columName);
                    nextValueType = tableColumns.getType(qName); 
                    // With isNull='true' the text is skipped and no v<i> is stored, which row end
                    // treats as null.
                    String isNullStr = attributes.getValue("isNull");
                    if ("true".equals(isNullStr)) {
                        nextValueIsNull = true;
                    }
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // Whitespace between elements also arrives here. It is dropped because
                // inDataElement is only true between a column's start and end tags.
                if (!inDataElement)
                    return;
                if (nextValueIsNull)
                    return;
                nextStringParamName = "v" + currentValuePosition;
                String value = new String(ch, start, length);
                // The parser may deliver one element's text in several chunks, so they are
                // appended until the end tag.
                if (nextStringValue == null)
                    nextStringValue = new StringBuffer(value);
                else
                    nextStringValue.append(value);


            }


            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // Cleared at every end tag, including those of row and root, so the next column
                // starts clean.
                inDataElement = false;
                nextValueIsNull = false;

                // Only a column with text gets a value. An empty element such as <name></name>
                // leaves this null, so it ends up like an isNull column. The text is converted
                // using the column's JDBC type: NUMERIC 12.50 becomes a BigDecimal, and VARBINARY
                // text is Base64-decoded back to bytes. A value that does not parse throws, and
                // doImport then rolls the import back.
                if (nextStringValue != null) {
                    switch (nextValueType) {
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                            currentParams.put(nextStringParamName, nextStringValue.toString());
                            break;
                        case Types.NUMERIC:
                        case Types.DECIMAL:
                            currentParams.put(nextStringParamName, new BigDecimal(nextStringValue.toString()));
                            break;
                        case Types.SMALLINT:
                        case Types.INTEGER:
                            currentParams.put(nextStringParamName, Integer.parseInt(nextStringValue.toString()));
                            break;
                        case Types.TINYINT:
                            currentParams.put(nextStringParamName, Integer.parseInt(nextStringValue.toString()));
                            break;
                        case Types.BIGINT:
                            currentParams.put(nextStringParamName, Long.parseLong(nextStringValue.toString()));
                            break;
                        case Types.REAL:
                            currentParams.put(nextStringParamName, Float.parseFloat(nextStringValue.toString()));
                            break;

                        case Types.DOUBLE:
                            currentParams.put(nextStringParamName, Double.parseDouble(nextStringValue.toString()));
                            break;

                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                            currentParams.put(nextStringParamName, Base64.getDecoder().decode(nextStringValue.toString()));
                            break;

                        // Other types are bound as the raw text, with one warning per element
                        // name.
                        default:
                            if (genericWarn.add(qName)) 
                                log.warn(new L10nEi("WARN_UnknownDbType", new Object[]{nextValueType, qName}));
                            currentParams.put(nextStringParamName, nextStringValue.toString());
                            break;

                    }
                    nextStringValue = null;
                    nextStringParamName = null;
                }

                // Each position i either binds :v<i> or, when v<i> is absent, writes a literal
                // null. Take key id and a row id=5, name null, descr x. The key condition is id =
                // :v0 and the update list is name = null, descr = :v2. The insert is insert into
                // T(id, descr) values(:v0, :v2), which leaves the null columns out.
                if ("row".equals(qName)) {
                    nextValueType = -100;
                    StringBuffer valuesStr = new StringBuffer();
                    StringBuffer namesStr = new StringBuffer();
                    StringBuffer keyWhereStr = new StringBuffer();
                    StringBuffer updateStr = new StringBuffer();


                    for (int i = 0; i <= currentValuePosition; i++) {
                        String colName = (String) currentParams.get("n" + i);
                        boolean key = lcKeyColumns.contains(colName.toLowerCase());

                        if (currentParams.get("v" + i) == null) {
                            // A null column then appears only as = null in the update or is null
                            // in the key condition.
                            currentParams.remove("n" + i);
                            if (key)
                                keyWhereStr.append(colName).append(" is null and ");
                            else
                                updateStr.append(colName).append(" = null, ");

                            continue;
                        }

                        if (valuesStr.length() == 0) {
                            valuesStr.append(":v").append(i);
                            namesStr.append(colName);
                        } else {
                            valuesStr.append(", ").append(":v").append(i);
                            namesStr.append(", ").append(colName);
                        }
                        if (key)
                            keyWhereStr.append(colName).append(" = :v").append(i).append(" and ");
                        else
                            updateStr.append(colName).append(" = :v").append(i).append(", ");



                    }
                    // Without key columns no lookup runs, exists stays false and the row is
                    // inserted.
                    boolean exists = false;
                    String sql;

                    // test if entity already exists
                    if (keyWhereStr.length() > 0) {
                        // The trailing " and " left by the loop is trimmed here, and in the
                        // update.
                        sql = "select count(*) from " + tableName + " where " + keyWhereStr.toString().replaceAll(" and $", "");
                        exists = jdbcTemplate.queryForInt(sql, currentParams) > 0;
                    }

                    // An existing row is updated only with force and only if some non-key column
                    // was present; otherwise it is left as is.
                    if (exists) {
                        if (force && updateStr.length() > 0) {
                            sql = "update " + tableName + " set " + updateStr.toString().replaceAll(", $", "") + " where " + keyWhereStr.toString().replaceAll(" and $", "");
                            jdbcTemplate.update(sql, currentParams);
                        }
                    } else {
                        sql = "insert into " + tableName + "(" + namesStr.toString() + ") values(" + valuesStr + ")";
                        jdbcTemplate.update(sql, currentParams);
                    }
                    // Makes the next row's columns start again at n0.
                    currentValuePosition = -1;
                }
            }

        });

    }
}
