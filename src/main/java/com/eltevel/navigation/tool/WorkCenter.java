/*
 * Keeps local Velocity template files in step with a navigation server. For each type id it
 * fetches a version number and a template body over HTTP, writes them into a temporary template
 * folder, and returns a path to that file. The constructor reads the configuration, creates the
 * folder and starts a WorkThread. getPath builds the file on first use and registers the type with
 * that thread, which then calls getCurrentVersionId, isNewVersion and updateNavigationVM on each
 * pass. Three concurrent maps keyed by type id hold the known version, the template path and the
 * last write time, and both request threads and the poller use them. When the server can't be
 * reached, the newest matching file already on disk is reused.
 */
package com.eltevel.navigation.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WorkCenter {

	/**
	 * Classpath resource used when no configuration file sits beside the classes; loadProperties
	 * compares its path argument with this string to decide between reading a resource and reading
	 * a file.
	 */
	public static final String DEFAULT_TOOLS_PROPERTIES = "/com/eltevel/navigation/tool/default.properties";

	private static final Logger logger = Logger.getLogger(WorkCenter.class);

	private ExtendedProperties confProperties = null;

	/**
	 * Absolute folder that templates are written to: the web root plus VELOCITY_TPL_PATH. The
	 * paths handed out start from VELOCITY_TPL_PATH instead, so they are relative to the web root.
	 */
	private String vmTmpDir = null;

	/**
	 * versionMap[typeId][versionId]
	 */
	private Map<Integer, Integer> versionMap = new ConcurrentHashMap<Integer, Integer>();

	/**
	 * lastAccessMap[typeId][lastAccess]
	 */
	private Map<Integer, Long> lastAccessMap = new ConcurrentHashMap<Integer, Long>();

	/**
	 * typeVMPathMap[typeId][path]
	 */
	private Map<Integer, String> typeVMPathMap = new ConcurrentHashMap<Integer, String>();

	private int APP_ID = 0;

	private String PASS_KEY = null;

	private String VELOCITY_ENCODING = "GBK";

	private long REFRESH_TIME = 0L;

	private String VELOCITY_TPL_PATH = null;

	private String VERSION_URL = null;

	private String VMCONTENT_URL = null;

	private WorkThread workThread = null;

	/**
	 * Velocity line that sets $NAVIGATION_APPID; getCurrentContent puts it ahead of every fetched
	 * template body.
	 */
	private String VM_APP_VALUE = null;

	private boolean isRun = false;

	public WorkCenter(String propPath) {
		if (isRun) {
			return;
		}
		isRun = true;
		log("loading properties of navigation client");
		// the decoded path, so a folder with spaces or other escaped characters is found
		String classpath = URI.create(getClass().getResource("/").toString())
				.getPath();
		File f = new File(classpath + propPath);
		if (f.exists()) {
			confProperties = loadProperties(f.getPath());
		} else {
			confProperties = loadProperties(DEFAULT_TOOLS_PROPERTIES);
		}
		APP_ID = confProperties.getInt("navigation.currentAppId", -1);
		PASS_KEY = confProperties.getString("navigation.currentPassKey", null);
		VELOCITY_ENCODING = confProperties.getString("velocity.tpl.encoding",
				"GBK");
		// Seconds become milliseconds, so 60 gives 60000, while 1 gives 1000 and is raised to the
		// 2000 floor below. Multiplying by 1000L keeps the product in long.
		long refreshTime = confProperties.getInt("navigation.refreshTime", 60) * 1000L;
		if (refreshTime < 2000) {
			REFRESH_TIME = 2000;
		} else {
			REFRESH_TIME = refreshTime;
		}
		VELOCITY_TPL_PATH = confProperties.getString("velocity.tpl.tmppath",
				"/WEB-INF/template/tooltmp/");
		VERSION_URL = confProperties.getString("navigation.versionURL");
		VMCONTENT_URL = confProperties.getString("navigation.contentURL");
		if (APP_ID == -1 || PASS_KEY == null || VERSION_URL == null) {
			throw new RuntimeException(
					"navigation tool init faild for empty appid or passkey!");
		}
		VM_APP_VALUE = "#set($NAVIGATION_APPID=\"" + APP_ID + "\")\n\r";

		// webRoot is the classpath with its trailing "/WEB-INF/classes/" (17 chars) cut off,
		// e.g. "/app/WEB-INF/classes/" becomes "/app"; any other classpath layout cuts the wrong
		// characters.
		String webRoot = classpath.substring(0, classpath.length()
				- "/WEB-INF/classes/".length());
		vmTmpDir = webRoot + VELOCITY_TPL_PATH;
		File dir = new File(vmTmpDir);
		// Only the last folder level is created, and a failure is only logged, so construction
		// goes on.
		if (!dir.exists()) {
			try {
				if (!dir.mkdir()) {
					throw new RuntimeException();
				}
			} catch (Exception e) {
				logError("error in create tpl path:" + vmTmpDir, e);
			}
		}
		log("loading finished");
		if (workThread == null) {
			log("start work thread of navigation client!");
			// setFreshTime and setCenter must come before start, because run throws at once if no
			// center is set. As a non-daemon thread it keeps the JVM alive until stopWork
			// interrupts it.
			workThread = new WorkThread();
			workThread.setFreshTime(REFRESH_TIME);
			workThread.setCenter(this);
			workThread.setDaemon(false);
			workThread.start();
		}
	}

	public WorkCenter() {
		this("navigation.properties");
	}

	/**
	 * load extendedProperties from path
	 * 
	 * @param path
	 * @return extendedProperties
	 */
	private ExtendedProperties loadProperties(String path) {
		InputStream inputStream = null;
		ExtendedProperties properties = new ExtendedProperties();
		try {
			// the default configuration is a classpath resource, any other path a file
			inputStream = DEFAULT_TOOLS_PROPERTIES.equals(path) ? WorkCenter.class
					.getResourceAsStream(path) : new FileInputStream(path);
			// A missing resource yields null and leaves the properties empty, so every getter
			// falls back to its default and the constructor then throws for the missing app id.
			if (inputStream != null) {
				properties.load(inputStream);
			}
		} catch (IOException ioe) {
			// A read error is only logged, and whatever was loaded, possibly nothing, is returned.
			logError("Cannot load " + path + " extendedProperties!", ioe);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ioe) {
				logError("Cannot close " + path + " extendedProperties!", ioe);
			}
		}
		return properties;
	}

	/**
	 * get pathfile
	 * 
	 * @param typeId
	 * @return the vm path, or null if none could be created
	 */
	public String getPath(int typeId) {
		// Lookup without a lock. createNavigationVM is synchronized and checks the map again, so
		// concurrent first calls for one type fetch only once.
		String path = typeVMPathMap.get(typeId);
		if (path == null) {
			path = createNavigationVM(typeId);
		}
		if (path == null) {
			log("big mistake happened,when get navigation vm path!make sure that the navigation server is reachable!");
		}
		return path;
	}

	/**
	 * creates the vm file of the type, falling back to the newest history
	 * file when the server can't be reached
	 * 
	 * @param typeId
	 * @return the vm path, or null
	 */
	private synchronized String createNavigationVM(int typeId) {
		// check again
		String path = typeVMPathMap.get(typeId);
		// Another thread may have filled the entry while this one waited for the lock.
		if (path != null) {
			return path;
		}
		int versionId = 0;
		String vmContent = null;
		boolean succ = true;
		try {
			// Both calls go over HTTP. A failure of either, including a version reply that isn't
			// an integer, switches to the history-file branch.
			versionId = getCurrentVersionId(APP_ID, PASS_KEY, typeId);
			vmContent = getCurrentContent(APP_ID, PASS_KEY, typeId);
		} catch (Exception e) {
			succ = false;
			logError("error in first connection with navigation server", e);
		}
		if (succ) {
			// For example, app 3, type 7 and version 12 give "3_7_12.vm".
			String vmFileName = APP_ID + "_" + typeId + "_" + versionId + ".vm";
			String vmFile = vmTmpDir + vmFileName;
			try {
				File f = new File(vmFile);
				if (!f.exists()) {
					f.createNewFile();
				}
				try (BufferedWriter out = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(f),
								VELOCITY_ENCODING))) {
					out.write(vmContent);
					out.flush();
				}
			} catch (Exception e) {
				logger.error("error in create new vm file:" + vmFile, e);
				// After a write failure nothing is stored and the type isn't registered for
				// polling, so the next getPath tries again.
				return null;
			}
			path = VELOCITY_TPL_PATH + vmFileName;
			// update map
			versionMap.put(typeId, versionId);
			typeVMPathMap.put(typeId, path);
			lastAccessMap.put(typeId, System.currentTimeMillis());
			// add to mission
			workThread.addAppMission(typeId);
			return path;
		} else {
			log("starting to search history vm file of typeId:" + typeId);
			File hisFile = searchForOldFitVM(vmTmpDir, typeId);
			if (hisFile == null) {
				log("failed when load his vm file from:"
						+ vmTmpDir
						+ ",because the directory not exists or there's 0 file!");
				// still add to mission
				workThread.addAppMission(typeId);
				return null;
			} else {
				path = VELOCITY_TPL_PATH + hisFile.getName();
				log("search history vm file success, file:" + path);
				// The version is the third underscore part of the name: "3_7_12_rotate.vm" gives
				// "3_7_12_rotate" and then 12.
				versionId = Integer.valueOf(getPureFileName(hisFile.getName())
						.split("_")[2]);
				// update map
				versionMap.put(typeId, versionId);
				typeVMPathMap.put(typeId, path);
				lastAccessMap.put(typeId, System.currentTimeMillis());
				// add to mission
				workThread.addAppMission(typeId);
				return path;
			}
		}
	}

	/**
	 * update vm
	 * 
	 * @param typeId
	 * @param versionId
	 */
	public void updateNavigationVM(int typeId, int versionId) {
		// Holds the stored path, which begins with VELOCITY_TPL_PATH.
		String vmFileName = typeVMPathMap.get(typeId);
		if (vmFileName == null) {
			log("when called update navigation,the old vmFileName is null,there's may be something wrong!");
			createNavigationVM(typeId);
		} else {
			String newVMFileName = null;
			// The suffix alternates on each update, so the new file never takes the name of the
			// file being served: "3_7_12.vm" is followed by "3_7_13_rotate.vm", then by
			// "3_7_14.vm".
			if (vmFileName.indexOf("rotate") != -1) {
				newVMFileName = APP_ID + "_" + typeId + "_" + versionId + ".vm";
			} else {
				newVMFileName = APP_ID + "_" + typeId + "_" + versionId
						+ "_rotate.vm";
			}
			// A fetch failure throws out to the caller before any file or map changes; WorkThread
			// logs it and tries again on its next pass.
			String vmContent = getCurrentContent(APP_ID, PASS_KEY, typeId);
			String vmFile = vmTmpDir + newVMFileName;
			try {
				File f = new File(vmFile);
				if (!f.exists()) {
					f.createNewFile();
				}
				try (BufferedWriter out = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(f),
								VELOCITY_ENCODING))) {
					out.write(vmContent);
					out.flush();
				}
			} catch (Exception e) {
				logger.error("error in update vm file:" + vmFile, e);
				// The maps keep the old version, so the next poll sees the difference again and
				// retries.
				return;
			}
			String path = VELOCITY_TPL_PATH + newVMFileName;
			// update map
			versionMap.put(typeId, versionId);
			typeVMPathMap.put(typeId, path);
			lastAccessMap.put(typeId, System.currentTimeMillis());
			log("finish writing vm file :" + vmFile);
		}
	}

	/**
	 * 
	 * @param typeId
	 * @param srvVersionId
	 * @return true if the server version differs from the known one
	 */
	public boolean isNewVersion(int typeId, int srvVersionId) {
		Integer oldVersionId = versionMap.get(typeId);
		// Unboxes the stored version; a type with no stored version counts as new.
		if (oldVersionId == null || srvVersionId != oldVersionId) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @param typeId
	 * @return the current version id on the server
	 */
	public Integer getCurrentVersionId(int typeId) {
		return getCurrentVersionId(APP_ID, PASS_KEY, typeId);
	}

	/**
	 * return version Id
	 */
	private Integer getCurrentVersionId(int appId, String passKey, int typeId) {
		StringBuilder url = new StringBuilder();
		url.append(VERSION_URL);
		// Joins the parameters with "&" when the URL already has a query, so "/v?x=1" becomes
		// "/v?x=1&appid=3&passkey=k&typeid=7".
		if (VERSION_URL.indexOf("?") != -1) {
			url.append("&");
		} else {
			url.append("?");
		}
		url.append("appid=");
		url.append(appId);
		url.append("&passkey=");
		url.append(passKey);
		url.append("&typeid=");
		url.append(typeId);
		String retStr = getHtmlContent(url.toString());
		// The trimmed reply must parse as an integer, otherwise NumberFormatException is thrown.
		return Integer.valueOf(retStr.trim());
	}

	/**
	 * 
	 * @param appId
	 * @param passKey
	 * @param typeId
	 * @return the content of current vm
	 */
	public String getCurrentContent(int appId, String passKey, int typeId) {
		StringBuilder url = new StringBuilder();
		url.append(VMCONTENT_URL);
		if (VMCONTENT_URL.indexOf("?") != -1) {
			url.append("&");
		} else {
			url.append("?");
		}
		url.append("appid=");
		url.append(appId);
		url.append("&passkey=");
		url.append(passKey);
		url.append("&typeid=");
		url.append(typeId);
		String retStr = getHtmlContent(url.toString());
		// A reply body "X" gives the #set line, then "\n\r", then "X".
		return VM_APP_VALUE + retStr.trim();
	}

	public void stopWork() {
		if (workThread != null) {
			// The worker leaves its loop when sleep throws or at its next isInterrupted check.
			workThread.interrupt();
		}
		// With the maps empty, the next getPath fetches from the server again.
		versionMap.clear();
		typeVMPathMap.clear();
		lastAccessMap.clear();
	}

	public static String getHtmlContent(String httpAddr) {
		HttpURLConnection con = null;
		try {
			StringBuffer sb = new StringBuffer();
			URL url = new URL(httpAddr);
			con = (HttpURLConnection) url.openConnection();
			// Connecting and each read are limited to 2000 ms.
			con.setConnectTimeout(2000);
			con.setReadTimeout(2000);
			con.setDoInput(true);
			// The reply is decoded as GBK whatever VELOCITY_ENCODING is set to.
			BufferedReader in = new BufferedReader(new InputStreamReader(con
					.getInputStream(), "GBK"));
			String line = null;
			while ((line = in.readLine()) != null) {
				// Lines are trimmed and blank ones dropped. A line that starts with "<" and ends
				// with ">" gets no newline, so "<a>", "text", "<b>" give "<a>text\n<b>".
				line = StringUtils.trimToNull(line);
				if (line == null) {
					continue;
				}
				if (line.startsWith("<") && line.endsWith(">")) {
					sb.append(line);
				} else {
					sb.append(line).append("\n");
				}
			}
			in.close();
			return sb.toString();
		} catch (Exception e) {
			// closes the stream and connection of a failed reply
			if (con != null) {
				con.disconnect();
			}
			logError("error in get Html Content" + httpAddr, e);
			// The cause is logged above; the exception thrown here carries only the address.
			throw new RuntimeException("Exception When Read addr:" + httpAddr);
		}
	}

	public static void log(String msg, Throwable e) {
		if (logger.isInfoEnabled()) {
			logger.info(msg, e);
		}
	}

	public static void logError(String msg, Throwable e) {
		logger.error(msg, e);
	}

	public static void log(String msg) {
		if (logger.isInfoEnabled()) {
			logger.info(msg);
		}
	}

	public static File searchForOldFitVM(String path, int typeId) {
		File vmDir = new File(path);
		if (!vmDir.exists()) {
			return null;
		}
		File[] flist = vmDir.listFiles();
		if (flist.length == 0) {
			log("try load histroy vm file failed,for the vm dir:" + path
					+ " is empty!");
			return null;
		}
		// names look like appId_typeId_versionId.vm or appId_typeId_versionId_rotate.vm
		File newest = null;
		// Keeps the file of this type with the highest version; on a tie the first one listed
		// stays. Any app id matches, since parts[0] isn't compared. Of "3_7_12.vm" and
		// "3_7_13_rotate.vm", the second wins.
		for (int i = 0; i < flist.length; i++) {
			File f = flist[i];
			String fileName = getPureFileName(f.getName());

			String[] parts = fileName.split("_");
			// parts[1] is the type id and parts[2] the version; names with fewer than three parts
			// are skipped.
			if (parts.length >= 3
					&& parts[1].equals(String.valueOf(typeId))) {
				if (newest == null) {
					newest = f;
				} else {
					int newestVersion = Integer.valueOf(getPureFileName(
							newest.getName()).split("_")[2]);
					int version = Integer.valueOf(parts[2]);
					if (version > newestVersion) {
						newest = f;
					}
				}
			}
		}
		return newest;
	}

	public static String getPureFileName(String fileName) {
		// Cuts at the last dot, so "3_7_12.vm" gives "3_7_12"; a name without a dot is returned
		// whole.
		int pos = fileName.lastIndexOf(".");
		if (pos != -1) {
			return fileName.substring(0, pos);
		} else {
			return fileName;
		}
	}
}
