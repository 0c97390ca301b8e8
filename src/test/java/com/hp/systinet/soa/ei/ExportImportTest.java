/*
 * Runs the export and import programs, and their no-transaction entry points, against one named
 * in-memory H2 database. The class-wide setup sets the jdbc system properties to that database.
 * Each test opens its own connection and collects the log records of both programs into messages.
 * It then compares the database contents and those messages with expected texts built from the
 * same resource bundle. Teardown detaches the handler and drops every object, because the database
 * outlives each test.
 */
package com.hp.systinet.soa.ei;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Runs the programs on an in-memory H2 database, chosen through the settings' system properties.
 */
public class ExportImportTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so tables
     * created through this test's connection are still there when the programs open their own.
     */
    private static final String URL = "jdbc:h2:mem:ei;DB_CLOSE_DELAY=-1";
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.hp.systinet.soa.ei.eimessages");
    /**
     * The handler is attached to the loggers named after both program classes, so whatever either
     * program logs there ends up in messages.
     */
    private static final Logger[] LOGGERS = {Logger.getLogger(ExportTable.class.getName()),
            Logger.getLogger(ImportTable.class.getName())};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each entry is the record's level followed by ": " and its unformatted message, the same
     * shape that message() builds for the assertions.
     */
    private final List<String> messages = new ArrayList<String>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            messages.add(record.getLevel() + ": " + record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private Connection connection;

    /**
     * Runs once, before any test, so the properties already point at the in-memory database the
     * first time a program runs.
     */
    @BeforeClass
    public static void useH2() {
        System.setProperty("jdbc.driver", "org.h2.Driver");
        System.setProperty("jdbc.url", URL);
        System.setProperty("jdbc.user", "sa");
        System.setProperty("jdbc.password", "");
    }

    @Before
    public void setUp() throws Exception {
        // Uses the same URL and credentials as the properties, so this connection sees exactly the
        // tables the programs read and write.
        connection = DriverManager.getConnection(URL, "sa", "");
        for (Logger logger : LOGGERS)
            logger.addHandler(handler);
    }

    @After
    public void tearDown() throws Exception {
        for (Logger logger : LOGGERS)
            logger.removeHandler(handler);
        // Without this, the tables of one test would remain in the kept-alive database and clash
        // with the next test's create statements.
        execute("drop all objects");
        connection.close();
    }

    @Test
    public void missingParameterLogsErrorThenHelp() {
        // No file option is given, so the program is expected to log one severe error and then its
        // help text, and nothing else.
        ExportTable.main(new String[]{"-t", "users"});
        assertEquals(Arrays.asList(message("SEVERE", "ERROR_EpxportMissingParameters"),
                message("INFO", "TXT_ExportHelp")), messages);
    }

    @Test
    public void exportWritesEveryRowAsXml() throws Exception {
        // The non-ASCII column name checks that element names are written as UTF-8. The value 'a<b
        // & c' checks XML escaping, and numeric(5,2) keeps the scale, so 1.50 is written rather
        // than 1.5. The null row must come out as empty elements marked isNull='true'.
        execute("create table users (id int primary key, n\u00e4me varchar(20), score numeric(5,2))");
        execute("insert into users values (1, 'a<b & c', 1.50), (2, null, null)");
        File file = folder.newFile("users.xml");
        ExportTable.main(new String[]{"--table=users", "--file=" + file});
        assertEquals("<users>\n"
                + "  <row>\n    <id>1</id>\n    <n\u00e4me>a&lt;b &amp; c</n\u00e4me>\n    <score>1.50</score>\n  </row>\n"
                + "  <row>\n    <id>2</id>\n    <n\u00e4me isNull='true'></n\u00e4me>\n    <score isNull='true'></score>\n  </row>\n"
                + "</users>\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        ExportTable.main(new String[]{"-t", "nosuch", "-f", file.getPath()});
        // Messages collect across both calls in this test, so a list holding only this error also
        // proves that the first export logged nothing.
        assertEquals(Arrays.asList(message("SEVERE", "ERROR_ExportException")), messages);
    }

    @Test
    public void importReadsExportedFileSkippingUnknownColumns() throws Exception {
        // The extra column is exported and then dropped before the import, so the file names a
        // column the table no longer has.
        execute("create table items (id int, price numeric(8,2), qty int, big bigint, ratio double precision,"
                + " made date, extra varchar(5))");
        execute("insert into items values (1, 12.50, 3, 9000000000, 0.25, '2001-02-03', 'x'),"
                + " (2, null, null, null, null, null, 'y')");
        File file = folder.newFile("items.xml");
        ExportTable.main(new String[]{"-t", "items", "-f", file.getPath()});
        execute("delete from items");
        execute("alter table items drop column extra");

        ImportTable.main(new String[]{"-f", file.getPath()});
        assertEquals("[[1, 12.50, 3, 9000000000, 0.25, 2001-02-03], [2, null, null, null, null, null]]",
                rows("select * from items order by id"));
        // The date column draws an unknown-type warning with java.sql.Types.DATE, yet the expected
        // row still holds 2001-02-03. The dropped column is reported and skipped, and row 2 comes
        // back with all of its values null.
        assertEquals(Arrays.asList(message("WARNING", "WARN_UnknownDbType", java.sql.Types.DATE, "made"),
                message("WARNING", "WARN_ColumnNotKnown", "extra", "items")), messages);
    }

    @Test
    public void importWithKeysSkipsOrUpdatesExistingRows() throws Exception {
        execute("create table users (id int primary key, name varchar(20))");
        execute("insert into users values (1, 'old')");
        File file = folder.newFile("users.xml");
        // The element Name differs in case from the column name, so the import has to match
        // columns without regard to case.
        Files.write(file.toPath(), ("<users><row><id>3</id><Name>three</Name></row>"
                + "<row><id>1</id><Name>new</Name></row></users>").getBytes(StandardCharsets.UTF_8));

        // With id as key, row 1 already exists and keeps 'old', while row 3 is inserted.
        ImportTable.main(new String[]{"--file", file.getPath(), "--key", "id"});
        assertEquals("[[1, old], [3, three]]", rows("select * from users order by id"));
        // The key is given as ID in upper case; -o overwrites the existing row 1 with 'new'.
        ImportTable.main(new String[]{"-f", file.getPath(), "-k", "ID", "-o"});
        assertEquals("[[1, new], [3, three]]", rows("select * from users order by id"));

        // without keys the existing row fails the insert, and the whole file is rolled back
        execute("delete from users where id = 3");
        ImportTable.main(new String[]{"-f", file.getPath()});
        assertEquals("[[1, new]]", rows("select * from users order by id"));
        // This single entry also shows that the two keyed imports above logged nothing.
        assertEquals(Arrays.asList(message("SEVERE", "ERROR_ImportException")), messages);
    }

    @Test
    public void callsWithTheCallersTemplateRoundTrip() throws Exception {
        execute("create table users (id int, name varchar(20), photo varbinary(3))");
        execute("insert into users values (1, 'a', X'00ff41'), (2, null, null)");
        NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(new DriverManagerDataSource(URL, "sa", ""));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ExportTable().doExportNoTx(template, "users", out);
        execute("delete from users");

        // Both directions go through an in-memory stream and the caller's template instead of a
        // file.
        new ImportTable().doImportNoTx(new ByteArrayInputStream(out.toByteArray()), template);
        // Comparing photo in SQL avoids printing byte arrays: true means the three bytes came back
        // unchanged, and the null row yields null.
        assertEquals("[[1, a, true], [2, null, null]]", rows("select id, name, photo = X'00ff41' from users order by id"));
    }

    private static String message(String level, String key, Object... args) {
        // Formats the bundle entry with args; with no args, the entry text is formatted with an
        // empty argument list.
        return level + ": " + MessageFormat.format(BUNDLE.getString(key), args);
    }

    private void execute(String sql) throws Exception {
        connection.createStatement().execute(sql);
    }

    /**
     * Returns the rows as nested lists via toString, for example "[[1, old], [3, three]]", with
     * each value as getObject returns it.
     */
    private String rows(String sql) throws Exception {
        ResultSet resultSet = connection.createStatement().executeQuery(sql);
        List<List<Object>> rows = new ArrayList<List<Object>>();
        while (resultSet.next()) {
            List<Object> row = new ArrayList<Object>();
            for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
                row.add(resultSet.getObject(i));
            rows.add(row);
        }
        return rows.toString();
    }
}
