/*
 * Times five calls to a connection's network speed test and returns a readable report with the
 * average transfer rate as a CheckResult. speedTest looks the connection up through getConnection,
 * which brackets the lookup with a license push/pop pair. It then runs the factory's netSpeedTest
 * once per round, recording each round's time. formatResult turns the summed time into a rate and
 * picks a unit. Any exception, including an abnormal total time, becomes a failed CheckResult
 * carrying the exception text and the original start time.
 */
package kd.isc.iscb.platform.core.network;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.network.CheckResult;

/**
 * 网速测试工具类
 */
public class NetSpeedTestUtil {

    private static final int TIMES = 5;
    private static final double ONE_MB = 1024 * 1024;
    private static final double ONE_GB = 1024 * 1024 * 1024;
    private static final double ONE_KB = 1024;
    /**
     * The rate is based on a fixed byte count of 512 KB per round times TIMES, which is 2,621,440
     * bytes; the bytes actually moved by netSpeedTest are not measured here.
     */
    private static final double TOTAL_BYTES = 512 * 1024 * TIMES;

    public static CheckResult speedTest(long dbLinkId) {
        long start = System.currentTimeMillis();
        try {
            ConnectionWrapper cn = getConnection(dbLinkId);
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("连接配置[", "NetSpeedTestUtil_0", "isc-iscb-platform-core")).append(cn.getConfig().getString("name")).append(ResManager.loadKDString("]网速测试：", "NetSpeedTestUtil_11", "isc-iscb-platform-core")).append("\r\n");
            long total = 0;
            for (int i = 1; i <= TIMES; i++) {
                long eachStart = System.currentTimeMillis();
                cn.getFactory().netSpeedTest(cn);
                long span = System.currentTimeMillis() - eachStart;
                sb.append(String.format(ResManager.loadKDString("第 %1$s 次获取512KB数据，耗时：%2$sms", "NetSpeedTestUtil_2", "isc-iscb-platform-core"), i, span)).append("\r\n");
                total += span;
            }
            // The average uses long division, so it is truncated; for example, a total of 1234 ms
            // gives 246 ms.
            sb.append(String.format(ResManager.loadKDString("总耗时：%1$sms，平均耗时：%2$sms，", "NetSpeedTestUtil_4", "isc-iscb-platform-core"), total, (total / TIMES)));
            sb.append(ResManager.loadKDString("平均网速：", "NetSpeedTestUtil_6", "isc-iscb-platform-core"));
            double seconds = (total / 1000.0);
            // A total of 0 ms, or a negative total if the clock stepped back, would give an
            // infinite or negative rate. The exception thrown here is caught below and reported as
            // a failed check.
            if (!(seconds > 0)) {
                throw new IscBizException(String.format(ResManager.loadKDString("总耗时不正常：%s", "NetSpeedTestUtil_9", "isc-iscb-platform-core"), total));
            }
            return formatResult(start, sb, seconds);
        } catch (Exception e) {
            return new CheckResult(false, String.format(ResManager.loadKDString("连接配置网速测试异常：%s", "NetSpeedTestUtil_10", "isc-iscb-platform-core"), StringUtil.toString(e)), start);
        }
    }

    /**
     * The push runs before the lookup and the pop runs in finally, so the pushed state is undone
     * even when getConnection throws.
     */
    private static ConnectionWrapper getConnection(long dbLinkId) {
        ConnectionManager.pushResLicense(true);
        try {
            return ConnectionManager.getConnection(dbLinkId);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    private static CheckResult formatResult(long start, StringBuilder sb, double seconds) {
        // Example: 2.5 seconds gives 2,621,440 / 2.5 = 1,048,576 B/s. That equals ONE_MB exactly,
        // so the report shows "1.00MB/s"; thresholds are inclusive.
        double bps = TOTAL_BYTES / seconds;
        if (bps >= ONE_GB)
            sb.append(String.format("%.2f", bps / ONE_GB)).append("GB/s");
        else if (bps >= ONE_MB)
            sb.append(String.format("%.2f", bps / ONE_MB)).append("MB/s");
        else if (bps >= ONE_KB)
            sb.append(String.format("%.2f", bps / ONE_KB)).append("KB/s");
        else
            sb.append(String.format("%.2f", bps)).append("B/s");
        return new CheckResult(true, sb.toString(), start);
    }

}
