/*
 * Background job that pulls white list records page by page from a remote API and imports those
 * not already valid locally. run requests pages starting at 1 until an empty page comes back,
 * hands each page to saveWhiteList, and clears CacheableObjectManager's cache at the end. The
 * three atomic counters and the current message feed both the live progress and the final summary.
 * Each record lands in exactly one counter.
 */
package kd.isc.iscb.platform.core.license;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class UpdateCloudWhiteListJob implements kd.isc.iscb.platform.core.job.Job {

    private static final Log LOGGER = LogFactory.getLog(UpdateCloudWhiteListJob.class);
    public static final UpdateCloudWhiteListJobFactory FACTORY = new UpdateCloudWhiteListJobFactory();

    private final String param;
    private final String title;
    /**
     * The remote total is not fetched, so live progress reports this fixed value as its total.
     */
    private final int total = 10000;
    private final AtomicInteger success = new AtomicInteger(0);
    private final AtomicInteger failed = new AtomicInteger(0);
    private final AtomicInteger omitted = new AtomicInteger(0);
    /**
     * Set before each record is handled and read by refreshProgress and getRealtimeProgress.
     */
    private String current;

    public UpdateCloudWhiteListJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String refreshProgress() {
        return current;
    }

    @Override
    public long getOwnerId() {
        // Derived from a constant string, so every instance reports the same owner id.
        return Math.abs(Hash.mur64("UpdateCloudWhiteListJob".getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        int completed = success.get() + failed.get() + omitted.get();
        return new Job.Progress(total, completed, current);
    }

    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        // The summary's total is the number of records actually handled, the sum of the three
        // counters, not the fixed progress total.
        int total = success.get() + failed.get() + omitted.get();

        sb.append(ResManager.loadKDString("云环境白名单总数：", "UpdateCloudWhiteListJob_0", "isc-iscb-platform-core", new Object[0])).append(total).append('；');

        sb.append('\n').append(ResManager.loadKDString("当前环境更新成功：", "UpdateCloudWhiteListJob_8", "isc-iscb-platform-core", new Object[0])).append(success).append('；');
        if (omitted.get() > 0) {sb.append('\n').append(ResManager.loadKDString("忽略：", "UpdateCloudWhiteListJob_9", "isc-iscb-platform-core", new Object[0])).append(omitted).append(ResManager.loadKDString("，忽略原因：此白名单在当前环境中许可状态为正常，无需导入；", "UpdateCloudWhiteListJob_3", "isc-iscb-platform-core", new Object[0]));}
        if (failed.get() > 0) {sb.append('\n').append(ResManager.loadKDString("失败：", "UpdateCloudWhiteListJob_10", "isc-iscb-platform-core", new Object[0])).append(failed);}

        return sb.toString();
    }

    /**
     * 更新云端白名单
     */
    @Override
    public void run() {
        String api = "kapi/v2/kdec/iscb/isc_white_list/query_white_list";

        int pageNo = 0;
        // pageNo is incremented before each request, so the first request asks for page 1.
        List<Map<String, Object>> whiteList = queryWhiteListByPage(api, ++pageNo);
        while (whiteList.size() != 0) {
            saveWhiteList(whiteList);

            whiteList = queryWhiteListByPage(api, ++pageNo);
        }

        // Cleared after all imports so that cached objects pick up the new white list rows.
        CacheableObjectManager.clearCache();
    }

    private void saveWhiteList(List<Map<String, Object>> whiteList) {
        for (Map<String, Object> white : whiteList) {
            Object name = white.get("name");
            current = String.format(ResManager.loadKDString("云资源更新：白名单（%s)", "UpdateCloudWhiteListJob_11", "isc-iscb-platform-core", new Object[0]), name);
            try {
                // importPreCheckData returns false for records already NORMAL locally, and those
                // are counted as omitted. When it returns true it has added the import keys to the
                // map, which is then serialized to JSON and imported.
                if (IscWhiteListUtil.importPreCheckData(white)) {
                    ImportDynamicObject.innerImport(Json.toString(white));
                    success.incrementAndGet();
                }else {
                    omitted.incrementAndGet();
                }
            } catch (Exception e) {
                failed.incrementAndGet();
                LOGGER.error("UpdateCloudWhiteListJob," + "更新云端白名单[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
            }
        }
    }

    private static List<Map<String, Object>> queryWhiteListByPage(String api, int pageNo) {
        Map<String, Object> param = new HashMap<>(2);
        // Page size comes from PublicResourceUtil.DEFAULT_PAGE_SIZE.
        param.put("pageSize", PublicResourceUtil.DEFAULT_PAGE_SIZE);
        param.put("pageNo", pageNo);
        List<Map<String, Object>> whiteList = PublicResourceUtil.queryListByGet(api, param);
        return whiteList;
    }
}
