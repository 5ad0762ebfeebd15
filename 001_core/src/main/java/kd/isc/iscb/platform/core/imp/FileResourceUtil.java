/*
 * Static helpers for an import flow. Entity titles of the form "display name(entity)" are built
 * and parsed back, and primary-key strings become a Long or stay a String. Each setter writes one
 * progress, state or remark change to an import header row in t_iscb_dts_imp_header, or an entry
 * state and stack trace to a given table. Every write takes its own connection from
 * TX.getConnection("ISCB", false) and closes it in a finally block, so callers hold no connection.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hex;

public class FileResourceUtil {
	/**
	 * Builds the form that getEntityName parses back, e.g. entity "bd_x" with display name
	 * "Customer" gives "Customer(bd_x)".
	 */
	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString() + '(' + entity + ')';
	}

	/**
	 * Only pk decides the result and entity is not read. For a 19-digit pk the string comparison
	 * works because both strings have the same length, so lexical order matches numeric order.
	 */
	public static Object parseResPK(String pk, String entity) {
		// A pk passing Hex.isNumber whose value fits in a long (at most Long.MAX_VALUE, 19 digits)
		// becomes a Long; anything else stays a String.
		return Hex.isNumber(pk) && (pk.length() < 19 || pk.length() == 19 && pk.compareTo(String.valueOf(Long.MAX_VALUE)) <= 0) ? Long.parseLong(pk) : pk;
	}
	
	public static String getEntityName(String entityTitle) {
        // Taking the last '(' and ')' lets a display name that contains brackets still yield the
        // trailing entity, e.g. "Order (new)(bd_x)" gives "bd_x". If ')' is missing, j is -1 and
        // substring throws.
        int i = entityTitle.lastIndexOf('(');
        int j = entityTitle.lastIndexOf(')');
        return entityTitle.substring(i + 1, j);
    }

	/**
	 * 已完成解析，准备导入
	 * @param id
	 */
    static void setParsed(long id, String remark) {
		// Moves the header to ready. The remark is cut to 255 characters and the same connection
		// handling as executeSql is used.
		String sql = "UPDATE t_iscb_dts_imp_header SET fprogress='PARSED',fstate='READY', fremark=? WHERE fid=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(
					cn, sql, 
					Arrays.asList(StringUtil.trim(remark, 255), id), 
					Arrays.asList(Types.VARCHAR, Types.BIGINT));
		} finally {
			// The finally block hands the connection back to DbUtil.close even when the update
			// throws.
			DbUtil.close(cn, true);
		}
    }

	/**
     * 完成导入所有可导入的数据，总数：%1$s，成功：%2$s，忽略：%3$s；失败：%4$s
     * @param id
     * @param success
     * @param failed
     * @param total
     */
    static void setImported(long id, int success, int failed, int omitted, int total) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=?,fstate=?,fremark=? WHERE fid=?";
		// The argument order total, success, omitted, failed fills the %1..%4 slots, e.g. 10, 7,
		// 1, 2 reads total 10, success 7, ignored 1, failed 2.
		String remark = String.format(
			ResManager.loadKDString("总计处理：%1$s，成功：%2$s，忽略：%3$s；失败：%4$s", "FileResourceUtil_4", "isc-iscb-platform-core", new Object[0])
			, total, success, omitted, failed);
		// State becomes SUCCESS whatever failed is, so the failure count is kept only in the
		// remark.
		List<Object> values = Arrays.asList("IMPORTED", "SUCCESS", remark, id);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
    }

    /**
     * 设置进度为正在导入
     * @param id
     */
    static void setImporting(long id) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=? WHERE fid=?";
		List<Object> values = Arrays.asList("IMPORTING", id);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
    }

    /**
     * Only fstate changes, so fprogress keeps whatever step was last written, e.g. IMPORTING.
     */
    static void setFailed(long id) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fstate=? WHERE fid=?";
		List<Object> values = Arrays.asList("FAILED", id);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
    }

    static void setCanceled(long id) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=?,fstate=? WHERE fid=?";
		List<Object> values = Arrays.asList("PAUSED", "CANCELED", id);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
    }

    /**
     * The table name is joined into the SQL text. The state and the text of err go into the row
     * whose fentryid matches.
     */
    static void setEntryState(String table, long entryid, String state, Throwable err) {
		String sql = "UPDATE " + table + " SET fstate=?, fstack_trace = ? WHERE fentryid=?";
		List<Object> values = Arrays.asList(state, StringUtil.toString(err), entryid);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
    }
    
	/**
	 * Returns true only when exactly one row changed, so an unknown id gives false rather than an
	 * error. None of the setters here reads this result.
	 */
	private static boolean executeSql(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}

	}
}
