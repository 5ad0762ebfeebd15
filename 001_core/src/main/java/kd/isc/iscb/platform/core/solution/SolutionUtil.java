package kd.isc.iscb.platform.core.solution;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

public class SolutionUtil {

    /**
     * Whether the local solution of the record's number has the same or a newer version, so that
     * the record need not be imported.
     */
    public static boolean isOmitted(Map<String, Object> dtMap) {
        String entity = D.s(dtMap.get("$entityname"));
        QFilter filter = new QFilter("number", "=", dtMap.get("number"));
        DynamicObject local = QueryServiceHelper.queryOne(entity == null ? "isc_solution_center" : entity, "version",
                new QFilter[] {filter});
        return local != null && compareVersion(D.s(local.get("version")), D.s(dtMap.get("version"))) >= 0;
    }

    /**
     * Compares versions such as "1.2.10" part by part as numbers; a missing part counts as 0 and a
     * missing version is older than any other.
     */
    static int compareVersion(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? D.l(x[i]) : 0;
            long q = i < y.length ? D.l(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
