/*
 * Imports preset microservice definitions from the archive that contains the Stub.class resource.
 * run opens that archive, and doImporting walks its entries whose names start with the package
 * prefix and end with .dts. Each entry is split into lines of JSON, and each parsed map goes to
 * ImportDynamicObject.executeImport. Only records whose $entityname is isc_apic_mservice are
 * counted in total, success and failed. Those counters feed getRealtimeProgress and getJobSummary.
 * A cancel signal is checked before each matching file. A failed record is logged and counted, and
 * the remaining records are still imported.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.misc.ClassInfo;

public class MServiceImportJob implements Job {
	private static final Log LOGGER = LogFactory.getLog(MServiceImportJob.class);
	public static final MServiceImportJobFactory FACTORY = new MServiceImportJobFactory();

	private String title;
	private String _package;
	/**
	 * Written by doImporting with +=. It is read by the progress and summary methods, and volatile
	 * makes each new value visible to them.
	 */
	private volatile int total;
	private final AtomicInteger success = new AtomicInteger(0);
	private final AtomicInteger failed = new AtomicInteger(0);

	public MServiceImportJob(String title, String _package) {
		this.title = title;
		this._package = _package;
	}

	@Override
	public long getOwnerId() {
		// Two jobs for the same package prefix get the same owner id, since the id is Hash.mur64
		// of the prefix's UTF-8 bytes.
		return Hash.mur64(_package.getBytes(D.UTF_8));
	}

	@Override
	public String getJobSummary() {
		StringBuilder builder = new StringBuilder();
		builder.append(ResManager.loadKDString("同步完成，总数：", "MServiceImportJob_0", "isc-iscb-platform-core", new Object[0])).append(total);
		builder.append(ResManager.loadKDString("；成功：", "MServiceImportJob_1", "isc-iscb-platform-core", new Object[0])).append(success);
		// The traceId hint is added only when at least one microservice record failed.
		if (failed.get() > 0) {
			builder.append(ResManager.loadKDString("；失败：", "MServiceImportJob_2", "isc-iscb-platform-core", new Object[0])).append(failed)
				.append("。\n").append(ResManager.loadKDString("请根据traceId：", "MServiceImportJob_3", "isc-iscb-platform-core", new Object[0]))
				.append(RequestContext.get().getTraceId()).append(ResManager.loadKDString("在monitor查看原因", "MServiceImportJob_4", "isc-iscb-platform-core", new Object[0]));
		}
		return builder.toString();
	}

	@Override
	public String getParam() {
		return _package;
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
	public Progress getRealtimeProgress() {
		MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge("同步中，总计：%1$s，成功：%2$s， 失败：%3$s", "MServiceImportJob_12", "isc-iscb-platform-core");
		String s = String.format(multiLangEnumBridge.loadKDString(), total, success.get(), failed.get());
		// Done is success plus failed, so total 10, success 6 and failed 1 reads 7 of 10. Total
		// grows as each file is read, so the denominator can rise during a run.
		return new Progress(total, success.get() + failed.get(), s);
	}

	@Override
	public void run() {
		try {
			// Stub.class is looked up only to find the archive it lives in. ClassInfo.getZipFile
			// opens that archive from the URL.
			String url = getClass().getClassLoader().getResource("kd/isc/iscb/platform/res/Stub.class").toString();
			ZipFile zip = ClassInfo.getZipFile(url);
			try {
				doImporting(zip);
			} finally {
				// Closed in finally, so the archive is released even when importing throws or a
				// cancel interrupts it.
				zip.close();
			}
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	private void doImporting(ZipFile zip) throws IOException {
		for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements();) {
			ZipEntry e = it.nextElement();
			String name = e.getName();
			if (isRequiredResource(name)) {
				// Checked once per matching file, so a cancel is noticed between files, not
				// between records of one file.
				SignalManager.checkCancelSignal();
				InputStream dtsFileInputStream = zip.getInputStream(e);
				String dtsFileContent = NetUtil.readText(dtsFileInputStream);
				// getTotal parses every line before any import, so a record without $entityname
				// throws there and none of the file's records are imported.
				List<String> dts = toList(dtsFileContent);
				// total, success and failed all count across files.
				total += getTotal(dts);
				for (String dt : dts) {
					@SuppressWarnings("unchecked")
					Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dt);
					try {
						ImportDynamicObject.executeImport(dtMap);
						// A missing $entityname here throws inside the try and is handled like a
						// failed import. The catch compares with equals on the constant, so a null
						// name does not throw again.
						String entityName = dtMap.get("$entityname").toString();
						// 只统计微服务实体
						if ("isc_apic_mservice".equals(entityName)) {
							success.incrementAndGet();
						}
					} catch (Exception ex) {
						// Only microservice records count, as in total and success.
						if ("isc_apic_mservice".equals(dtMap.get("$entityname"))) {
							failed.incrementAndGet();
						}
						// A duplicate-combination error gets its own, more specific warning. Every
						// other failure gets the general one.
						if (ex.getMessage() != null && ex.getMessage().contains("组合值与其他表单重复，请至少修改一项")) {
							LOGGER.warn("同步预置集成云微服务失败，微服务登记有唯一性校验，请检查已登记的非预置集成云微服务。如果该微服务不需要使用预置的，则该错误可以忽略。", ex);
						} else {
							LOGGER.warn("同步预置集成云微服务失败。", ex);
						}
					}
				}
				D.sleep(50);
			}
		}
	}

	/**
	 * Each line is parsed a second time only to count microservice records, so the file's share of
	 * total is known before its records are imported.
	 */
	private int getTotal(List<String> dts) {
		int total = 0;
		for (String dt : dts) {
			@SuppressWarnings("unchecked")
			Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dt);
			String entityName = dtMap.get("$entityname").toString();
			// 只统计微服务实体
			if ("isc_apic_mservice".equals(entityName)) {
				total++;
			}
		}
		return total;
	}

	private boolean isRequiredResource(String name) {
		// For example, with package "kd/isc/x/" the entry "kd/isc/x/a.dts" matches, while
		// "kd/isc/x/a.txt" and "other/a.dts" do not.
		return name.endsWith(".dts") && name.startsWith(_package);
	}

	/**
	 * Splits on '\n', e.g. "a\nb" gives "a" and "b", also when the text starts with a '\n'.
	 */
	private static List<String> toList(String s) {
		int i = 0;
		int j = s.indexOf('\n');
		ArrayList<String> dts = new ArrayList<String>(16);
		while (j >= 0) {
			appendDynamicObject(dts, s, i, j);
			i = j + 1;
			// The search starts at i + 1, so a '\n' right at i stays in the next segment. For
			// example, "a\n\nb" gives "a" and then "\nb" for D.s.
			j = s.indexOf('\n', i + 1);
		}
		appendDynamicObject(dts, s, i, s.length());
		return dts;
	}

	private static void appendDynamicObject(ArrayList<String> dts, String s, int i, int j) {
		// Segments that D.s turns into null are dropped.
		String o = D.s(s.substring(i, j));
		if (o != null) {
			dts.add(o);
		}
	}

}
