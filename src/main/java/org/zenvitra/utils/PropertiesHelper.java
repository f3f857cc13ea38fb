/*
 * Reads and writes java.util.Properties files, turning every failure into a log entry instead of
 * an exception. Each method opens one stream in try and closes it quietly in finally, which also
 * covers a stream that failed to open and is still null.
 */
package org.zenvitra.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesHelper {
	private static Logger _logger = LoggerFactory.getLogger(PropertiesHelper.class.getName());

	/**
	 * Returns null when the file cannot be read.
	 */
	public static Properties loadProperties(File file_) {
		FileInputStream fis = null;
		try {
			// A missing or unreadable file throws here and lands in the catch, so callers must
			// check for null rather than expect an empty Properties.
			fis = new FileInputStream(file_);
			Properties properties = new Properties();
			properties.load(fis);
			return properties;
		} catch (Exception e) {
			_logger.warn("Unable to load properties from " + file_ + ": " + e);
			return null;
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Logs a failure rather than throwing.
	 */
	public static void saveProperties(Properties properties_, File file_) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file_);
			properties_.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			_logger.error("Unable to save properties to " + file_, e);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}
}
