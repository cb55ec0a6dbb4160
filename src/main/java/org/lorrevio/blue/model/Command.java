package org.lorrevio.blue.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.lorrevio.core.serializable.json.JsonProcesser;
import org.lorrevio.core.serializable.json.JsonProcesserFactory;

/**
 * A database command on one module table (with its concrete, version and history tables), and
 * how its result is cached: CacheInterceptor caches the results of commands with cacheEnabled
 * under toCacheKey for cacheExpire seconds.
 */
public abstract class Command implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all commands to print cache key parts as JSON.
	 */
	protected static final JsonProcesser processer = JsonProcesserFactory.getProcesser();

	protected String moduleTable;
	protected String concreteTable;
	protected String versionTable;
	protected String hisTable;
	protected String idField = "id";
	protected boolean cacheEnabled = false;
	protected int cacheExpire = 3600;

	public Command() {
	}

	public Command(String moduleTable, String concreteTable,
			String versionTable, String hisTable) {
		this.moduleTable = moduleTable;
		this.concreteTable = concreteTable;
		this.versionTable = versionTable;
		this.hisTable = hisTable;
	}

	/**
	 * The key the command's result is cached under.
	 */
	public abstract String toCacheKey();

	/**
	 * MD5 of the text's UTF-8 bytes as 32 lower-case hex digits.
	 */
	protected String getMD5String(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getModuleTable() {
		return moduleTable;
	}

	public void setModuleTable(String moduleTable) {
		this.moduleTable = moduleTable;
	}

	public String getConcreteTable() {
		return concreteTable;
	}

	public void setConcreteTable(String concreteTable) {
		this.concreteTable = concreteTable;
	}

	public String getVersionTable() {
		return versionTable;
	}

	public void setVersionTable(String versionTable) {
		this.versionTable = versionTable;
	}

	public String getHisTable() {
		return hisTable;
	}

	public void setHisTable(String hisTable) {
		this.hisTable = hisTable;
	}

	public String getIdField() {
		return idField;
	}

	public void setIdField(String idField) {
		this.idField = idField;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public int getCacheExpire() {
		return cacheExpire;
	}

	public void setCacheExpire(int cacheExpire) {
		this.cacheExpire = cacheExpire;
	}
}
