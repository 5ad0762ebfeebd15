/*
 * Checks the import-resource utility. Entity titles are built as the title followed by the name in
 * parentheses and parsed back. Resource primary keys become longs only when they fit. An import
 * header row moves through progress and state values, which the test reads straight from the
 * database.
 */
package kd.isc.iscb.platform.core.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FileResourceUtilTest {

    @Test
    public void entityTitlesRoundTrip() {
        EntityMetadataCache.register(new MainEntityType("isc_demo", "Demo (new)"));
        // The title itself contains parentheses, so parsing the name back must not stop at the
        // first pair.
        String title = FileResourceUtil.getEntityTitle("isc_demo");
        assertEquals("Demo (new)(isc_demo)", title);
        assertEquals("isc_demo", FileResourceUtil.getEntityName(title));
    }

    @Test
    public void numericPksOfAtMost19DigitsAreLongs() {
        // Long.MAX_VALUE has 19 digits and comes back as a long; a 20-digit number and a
        // non-numeric string stay strings.
        assertEquals(9223372036854775807L, FileResourceUtil.parseResPK("9223372036854775807", "isc_demo"));
        assertEquals("12345678901234567890", FileResourceUtil.parseResPK("12345678901234567890", "isc_demo"));
        assertEquals("12a", FileResourceUtil.parseResPK("12a", "isc_demo"));
    }

    /**
     * Reads only the first row of the query and joins its columns with a pipe; a null column is
     * appended as the text null.
     */
    private static String row(String sql) throws Exception {
        try (Connection cn = TX.getConnection("ISCB", false); ResultSet rs = cn.createStatement().executeQuery(sql)) {
            rs.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                sb.append(i == 1 ? "" : "|").append(rs.getString(i));
            }
            return sb.toString();
        }
    }

    @Test
    public void movesAnImportThroughItsStates() throws Exception {
        try (Connection cn = TX.getConnection("ISCB", false); Statement s = cn.createStatement()) {
            s.execute("INSERT INTO t_iscb_dts_imp_header (fid) VALUES (7001)");
            s.execute("INSERT INTO t_iscb_dts_imp_entry (fentryid, fid) VALUES (7002, 7001)");
        }
        String header = "SELECT fprogress, fstate, fremark FROM t_iscb_dts_imp_header WHERE fid=7001";
        // Builds a 300-character remark to show that setParsed keeps only its first 255
        // characters.
        StringBuilder remark = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            remark.append("0123456789");
        }
        FileResourceUtil.setParsed(7001, remark.toString());
        assertEquals("PARSED|READY|" + remark.substring(0, 255), row(header));
        FileResourceUtil.setImporting(7001);
        assertEquals("IMPORTING|READY|" + remark.substring(0, 255), row(header));
        // The arguments are 5 successes, 1 failure, 2 omitted and 8 in total, as the summary text
        // shows; that summary replaces the earlier remark.
        FileResourceUtil.setImported(7001, 5, 1, 2, 8);
        assertEquals("IMPORTED|SUCCESS|总计处理：8，成功：5，忽略：2；失败：1", row(header));
        FileResourceUtil.setFailed(7001);
        assertTrue(row(header).startsWith("IMPORTED|FAILED|"));
        // Cancelling also moves the progress back to PAUSED, while failing keeps IMPORTED.
        FileResourceUtil.setCanceled(7001);
        assertTrue(row(header).startsWith("PAUSED|CANCELED|"));

        // The entry table is passed by name, and the stored stack trace starts with the
        // exception's own text.
        FileResourceUtil.setEntryState("t_iscb_dts_imp_entry", 7002, "FAILED", new IllegalStateException("bad record"));
        String entry = row("SELECT fstate, fstack_trace FROM t_iscb_dts_imp_entry WHERE fentryid=7002");
        assertTrue(entry, entry.startsWith("FAILED|java.lang.IllegalStateException: bad record"));
    }
}
