/*
 * Imports solution templates bundled as zip files under isc/iscb/solution in the resource archive
 * that holds kd/isc/iscb/platform/res/Stub.class. run passes over the archive's entries twice:
 * first it counts the matching zips, then it imports each one. uploadSolution reads an inner zip's
 * .dts lines and its optional logo, and innerImport saves the solution unless it is skipped. Each
 * result updates the success, omitted or failed counter, which feeds the progress and summary
 * methods.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.util.FileNameUtils;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.ClassInfo;

/**
 * 自动更新解决方案模板。<br/>
 * 从资源包中的 isc/iscb/solution 目录读取各解决方案zip文件并导入。
 */
public class SolutionResourceImportJob implements Job{

	/**
	 * Shared factory, returned by getFactory for every instance.
	 */
	public static final SolutionResourceImportJobFactory FACTORY = new SolutionResourceImportJobFactory();

	private String title;
	/**
	 * Entry-name prefix for the zips to import, and the value hashed for the owner id.
	 */
	private String _package = "isc/iscb/solution";
	/**
	 * Simple name of the zip entry currently being visited, shown as the progress text.
	 */
	private transient volatile String progress;

	/**
	 * Set by scan before any import runs, so progress has a fixed denominator.
	 */
	private volatile int total;
	private AtomicInteger success = new AtomicInteger(0);
	private AtomicInteger omitted = new AtomicInteger(0);
	private AtomicInteger failed = new AtomicInteger(0);

	private static final Log logger = LogFactory.getLog(SolutionResourceImportJob.class);

	public SolutionResourceImportJob(String title) {
		this.title = title;
	}

	/**
	 * The id depends only on _package, so every instance with the same prefix reports the same
	 * owner.
	 */
	@Override
	public long getOwnerId() {
		return Hash.mur64(_package.getBytes(D.UTF_8));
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
	public String refreshProgress() {
		return progress;
	}

	/**
	 * Work done counts successes, failures and omissions together. For example, total 5 with 2
	 * success, 1 failed and 1 omitted gives 4 of 5.
	 */
	@Override
	public Progress getRealtimeProgress() {
		return new Progress(total, success.get() + failed.get() + omitted.get(), progress);
	}

	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("总数：", "SolutionResourceImportJob_0", "isc-iscb-platform-core")).append(total).append(ResManager.loadKDString("个，", "SolutionResourceImportJob_1", "isc-iscb-platform-core"));
		sb.append(ResManager.loadKDString("成功：", "SolutionResourceImportJob_2", "isc-iscb-platform-core")).append(success).append(ResManager.loadKDString("个，", "SolutionResourceImportJob_1", "isc-iscb-platform-core"));
		if (failed.get() > 0)
			sb.append(ResManager.loadKDString("失败：", "SolutionResourceImportJob_3", "isc-iscb-platform-core")).append(failed).append(ResManager.loadKDString("个，", "SolutionResourceImportJob_1", "isc-iscb-platform-core"));
		if (omitted.get() > 0) {
			sb.append(ResManager.loadKDString("忽略：", "SolutionResourceImportJob_4", "isc-iscb-platform-core"))
					.append(omitted).append(ResManager.loadKDString("，本地方案版本小于或等于当前系统版本。", "SolutionResourceImportJob_5", "isc-iscb-platform-core"));
		}
		// Every appended part ends in a separator, so the last character is dropped and replaced
		// by '。'.
		sb.deleteCharAt(sb.length() - 1).append('。');
		return sb.toString();
	}

	@Override
	public void run() {
		// Stub.class only locates the resource archive; its zip entries are then listed.
		URL url = getClass().getClassLoader().getResource("kd/isc/iscb/platform/res/Stub.class");
		Assert.notNull(url, ResManager.loadKDString("集成云包isc-iscb-platform-res未找到Stub.class文件，请检查包是否部署正确。", "SolutionResourceImportJob_6", "isc-iscb-platform-core"));
		try (ZipFile zip = ClassInfo.getZipFile(url.toString())) {
			// Counting comes first so total is known before the first import updates the counters.
			total = scan(zip);
			doImporting(zip);
		} catch (IOException e1) {
			throw D.e(e1);
		}
	}

	private void doImporting(ZipFile zip) {
		Enumeration<? extends ZipEntry> it = zip.entries();
		while (it.hasMoreElements()) {
			String name = it.nextElement().getName();
			// Set for every entry, including entries that are then skipped.
			progress = name.substring(name.lastIndexOf('/') + 1);
			if (isRequiredResource(name)) {
				// Cancellation is checked once before each zip is imported, so an import already
				// running finishes.
				SignalManager.checkCancelSignal();
				// Each zip is opened by entry name through the class loader, not through the
				// ZipFile.
				URL res = getClass().getClassLoader().getResource(name);
				importSingle(name, res);
			}
		}
	}

	/**
	 * Any exception, including the one thrown for an unexpected state, is counted as failed and
	 * logged, not rethrown, so the remaining zips are still imported.
	 */
	private void importSingle(String name, URL res) {
		try (ZipInputStream in = new ZipInputStream(res.openStream())) {
			UploadState state = SolutionResourceImportJob.uploadSolution(in);
			if (UploadState.SUCCESS == state) {
				success.incrementAndGet();
			} else if (UploadState.OMITTED == state) {
				omitted.incrementAndGet();
			} else {
				throw new IscBizException(String.format(ResManager.loadKDString("导入方案[%s]失败。", "SolutionResourceImportJob_12", "isc-iscb-platform-core"), name));
			}
		} catch (Exception e) {
			failed.incrementAndGet();
			logger.error("导入解决方案[" + name + "]出错。" + StringUtil.getCascadeMessage(e), e);
		}
	}

	public enum UploadState {
		SUCCESS, FAILED, OMITTED
	}

	/**
	 * 从压缩流对象中获取方案的详细信息
	 *
	 * @param in 解决方案压缩后的zip流
	 * @return 方案的压缩包导入状态
	 * @throws Exception 加载的zip包不符合要求，导致的异常
	 */
	public static UploadState uploadSolution(ZipInputStream in) throws Exception {
		// Stays empty if the zip has no .dts entry, which innerImport rejects. A later .dts entry
		// replaces the lines of an earlier one.
		List<String> dts = Collections.emptyList();
		String logoURL = null;
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			if (!entry.isDirectory()) {
				String name = entry.getName();
				if (name.endsWith(".dts")) {
					dts = parseDtsFile(in);
				} else if (name.contains("logo")) {
					// The wrapper applies the 40 MB limit to the logo bytes as well.
					logoURL = uploadLogoToFileServer(new ImageInputStream(in), entry);
				}
			}
		}
		return innerImport(dts, logoURL);
	}

	/**
	 * Counts every byte read. InputStream's default bulk read calls read() once per byte, so bulk
	 * reads are counted too.
	 */
	static class ImageInputStream extends InputStream {

		private InputStream in;
		private int count = 0;

		ImageInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			checkSize(++count);
			return in.read();
		}
	}

	/**
	 * 上传图片到文件服务器
	 *
	 * @param in    图片的输入流
	 * @param entry 图片对应的ZipEntry，用于获取图片名称
	 * @return 图片在文件服务器中的访问路径
	 */
	private static String uploadLogoToFileServer(InputStream in, ZipEntry entry) throws IOException {
		String fileName = entry.getName();
		// Keeps the text from the last "logo" onward, e.g. "img/mylogo.png" becomes "logo.png".
		String simpleName = fileName.substring(fileName.lastIndexOf("logo"));

		// A new id for each upload gives each logo its own image path.
		long randId = IDService.get().genLongId();
		String path = FileNameUtils.getImageFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), "iscb", "isc_solution_center_m", randId, simpleName);
		// Copies the stream to memory in 1 KB chunks until the zip entry ends, then uploads the
		// bytes.
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
			byte[] data = new byte[1024];
			int len;
			while ((len = in.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
			FileItem fileItem = new FileItem(fileName, path, new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
			fileItem.setCreateNewFileWhenExists(true);
			String url = FileServiceFactory.getImageFileService().upload(fileItem);
			logger.info("upload image " + fileName + " success. path: " + path + "; url: " + url);
			return url;
		}
	}

	/**
	 * 导入方案的dts数据信息。
	 *
	 * @param dts     方案的详细信息，一个真正的方案数据应该只有最后一条dts，其他的可能是方案依赖的其他数据
	 * @param logoURL 方案logo在文件服务器中的路径
	 * @return 导入状态
	 */
	private static UploadState innerImport(List<String> dts, String logoURL) {
		// 这里先导入剩余的dts组件，再对方案dts进行处理
		if (dts.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("压缩文件中获取的方案（dts文件）内容为空，无法加载，请确保方案zip包完整。", "SolutionResourceImportJob_9", "isc-iscb-platform-core"));
		}

		if (dts.size() > 1) {
			ImportDynamicObject.innerImport(dts.subList(0, dts.size() - 1));
		}

		String solution = dts.get(dts.size() - 1);
		Map<String, Object> dtMap = (Map) Json.toObject(solution);
		String entity = D.s(dtMap.get("$entityname"));
		// A missing $entityname is accepted. Any entity other than the two solution entities is
		// rejected, and the message shows that entity's display name.
		if (entity != null && !"isc_solution_center_m".equals(entity) && !"isc_solution_center".equals(entity)) {
			String name = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
			throw new IscBizException(String.format(ResManager.loadKDString("dts文件类型不是[解决方案]，而是[%s]", "SolutionResourceImportJob_13", "isc-iscb-platform-core"), name));
		}

		// A logo uploaded from the zip overrides any logo stored in the dts.
		if (logoURL != null) {
			dtMap.put("logo", logoURL);
		}
		// 移除方案的发布状态
		dtMap.remove("is_deployed");
		// The summary describes omitted solutions as those whose version is not newer than the one
		// already in the system. Nothing is saved for them.
		if (SolutionUtil.isOmitted(dtMap)) {
			return UploadState.OMITTED;
		}

		ImportDynamicObject.innerImport(Json.toString(dtMap));
		return UploadState.SUCCESS;
	}

	/**
	 * 读取压缩文件中的dts文件内容，按换行符拆分。
	 *
	 * @param input 压缩文件中的dts文件输入流
	 * @return 描述方案的所有dts文件内容
	 * @throws Exception 当内容超过40MB时抛出异常
	 */
	private static List<String> parseDtsFile(InputStream input) throws Exception {

		// Each '\n'-terminated line becomes one dts string, decoded as UTF-8.
		List<String> dts = new ArrayList<>();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);

		int size = 0;
		int temp = input.read();
		while (temp >= 0) {
			size++;
			// The limit counts every byte of the entry, newlines included.
			checkSize(size);
			if (temp != '\n') {
				buffer.write(temp);
			} else {
				dts.add(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
				// A new buffer is started for each line, so no bytes carry over between lines.
				buffer = new ByteArrayOutputStream(2048);
			}
			temp = input.read();
		}
		// The text after the last '\n' is a line too.
		if (buffer.size() > 0) {
			dts.add(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
		}
		return dts;
	}

	private static void checkSize(int size) {
		// The limit is 41,943,040 bytes, and the error is raised on byte 41,943,041.
		if (size > 1024 * 1024 * 40) {
			throw new IscBizException(ResManager.loadKDString("压缩包内文件大小超过了40MB", "SolutionResourceImportJob_11", "isc-iscb-platform-core"));
		}
	}

	/**
	 * The counting rule matches the import rule, so total equals the number of zips visited by
	 * doImporting.
	 */
	private int scan(ZipFile zip) {
		Enumeration<? extends ZipEntry> it = zip.entries();
		int total = 0;
		while (it.hasMoreElements()) {
			String name = it.nextElement().getName();
			if (isRequiredResource(name)) {
				total++;
			}
		}
		return total;
	}

	private boolean isRequiredResource(String name) {
		// For example, "isc/iscb/solution/a.zip" matches, while "isc/iscb/other/a.zip" does not.
		return name.endsWith(".zip") && name.startsWith(_package);
	}

}
