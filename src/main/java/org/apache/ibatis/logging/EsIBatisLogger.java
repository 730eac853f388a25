package org.apache.ibatis.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyBatis log over slf4j; EndpointContextListener makes MyBatis's LogFactory build its loggers
 * through the (Class) constructor.
 */
public class EsIBatisLogger implements Log {

	private Logger logger;

	public EsIBatisLogger(Class<?> clazz) {
		logger = LoggerFactory.getLogger(clazz);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public void error(String s, Throwable e) {
		logger.error(s, e);
	}

	@Override
	public void error(String s) {
		logger.error(s);
	}

	@Override
	public void debug(String s) {
		logger.debug(s);
	}

	@Override
	public void warn(String s) {
		logger.warn(s);
	}
}
