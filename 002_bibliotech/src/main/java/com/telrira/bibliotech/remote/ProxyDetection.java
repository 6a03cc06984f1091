package com.telrira.bibliotech.remote;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.search.desktop.DesktopProxySearchStrategy;
import com.telrira.bibliotech.SystemGateway;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.util.ExceptionUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All state is static, so one detected proxy and one mode-switch window are shared by every caller
 * in the process.
 */
public class ProxyDetection {

	private static final Logger logger = LogFactory.getLogger("ProxyDetection");

	private static InetSocketAddress detectedProxy = null;

	private static boolean modeChanged = false;
	private static long modeChangeTime = 0L;
	private static final int RETRY_LIMIT = 2;
	private static final int DETECT_OR_RESET_TIMELIMIT = 31000;
	/**
	 * Kept per thread so concurrent connection attempts each get their own retry budget.
	 * detectOrReset reads it as an int, so each thread must set it with clearRetryCount before its
	 * first call.
	 */
	private static ThreadLocal<Integer> retryCount = new ThreadLocal<Integer>();

	public static InetSocketAddress getDetectedProxy() {
		return detectedProxy;
	}

	public static void clearRetryCount() {
		retryCount.set(0);
	}

	/**
	 * Try to detect the proxy or reset it and return true the first few times
	 * when we attempt to switch "modes" (detect for the first time, enable
	 * proxy mode, or reset to direct connections because unable to detect a
	 * proxy). After several attempts of continuing to do the same "mode switch"
	 * we just return false and actually mean it (unable to detect proxy,
	 * continuing with direct connection). Finally, don't try to do a mode switch
	 * if we just tried or in some cases we can get stuck in an endless loop
	 * because of races in the way we handle retries (only one mode switch
	 * allowed within a certain period of time).
	 * 
	 * @return true if we should retry our connection attempt after changing
	 *         the proxy
	 */
	public static synchronized boolean detectOrReset() {
		// Allows at most one mode switch per 31000 ms window. For example, after a switch at
		// t=1000 the next one can happen only once the time is past 32000. Calls inside the window
		// skip detection and reuse the modeChanged result of the last switch.
		if ((modeChangeTime == 0L) || modeChangeTime + DETECT_OR_RESET_TIMELIMIT < System.currentTimeMillis()) {
			modeChanged = false;
			modeChangeTime = System.currentTimeMillis();
			try {
				if (detectedProxy == null) {
					logger.info("Direct connection failed trying to detect proxy");
					detect();
					// A switch counts only if detection actually found a proxy. A failed detection
					// leaves modeChanged false, so the caller gets false.
					modeChanged = detectedProxy != null;
				} else {
					logger.info("Unable to connect using proxy, removing detected proxy to enable direct connections");
					detectedProxy = null;
					modeChanged = true;
				}
			} catch (Throwable t) {
				ExceptionUtils.log(t);
			}
		}
		// With RETRY_LIMIT 2, counts 0 and 1 allow a retry and the third call returns false. The
		// count rises on every call, even when no retry is granted.
		boolean tryAgain = (modeChanged) && (retryCount.get() < RETRY_LIMIT);
		retryCount.set(retryCount.get() + 1);
		return tryAgain;
	}

	/**
	 * Detect the proxy ala the properties specified from System.getProperties
	 * and DesktopProxySearchStrategy (Windows Internet Options or whatever).
	 * 
	 * @throws Exception
	 */
	public static synchronized void detect() throws Exception {
		// Cleared first so that a failed or empty search leaves no stale proxy behind.
		detectedProxy = null;
		// Routes the search library's logging into this logger at INFO, replacing "{i}"
		// placeholders with the matching parameter.
		com.github.markusbernhardt.proxy.util.Logger.setBackend(new com.github.markusbernhardt.proxy.util.Logger.LogBackEnd() {
			@Override
			public void log(Class<?> clazz, com.github.markusbernhardt.proxy.util.Logger.LogLevel loglevel, String msg, Object... params) {
				for (int i = 0; i < params.length; i++) {
					msg = msg.replace("{" + i + "}", String.valueOf(params[i]));
				}
				logger.log(Level.INFO, clazz.getName() + ": " + msg);
			}

			public boolean isLogginEnabled(com.github.markusbernhardt.proxy.util.Logger.LogLevel logLevel) {
				return true;
			}
		});

		ProxySelector proxySelector = null;

		// Use the default factory
		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
		if (proxySearch != null) {
			proxySelector = proxySearch.getProxySelector();
		}

		// Falls back to the desktop strategy only when the default search yields no selector.
		if (proxySelector == null) {
			// Let's try the desktop strategy
			proxySelector = new DesktopProxySearchStrategy().getProxySelector();
		}

		if (proxySelector == null) {
			logger.info("No proxy selector was created, continuing with direct connection");
			return;
		}

		// The proxy is chosen for the base URL the client talks to. A malformed URL throws here
		// and leaves detectedProxy null.
		List<Proxy> proxies = proxySelector.select(new URI(SystemGateway.getBaseURL()));
		if (proxies.size() > 0) {
			List<InetSocketAddress> detectedProxies = new ArrayList<InetSocketAddress>();
			for (Proxy proxy : proxies) {
				InetSocketAddress address = validate(proxy);
				if (address != null) {
					detectedProxies.add(address);
				}
			}
			if (detectedProxies.size() > 0) {
				// The first usable entry wins when the selector returns several.
				detectedProxy = detectedProxies.get(0);
			}

			if (detectedProxies.size() == 1) {
				logger.info("Detected proxy: " + detectedProxy);
			} else if (detectedProxies.size() > 1) {
				logger.info("Detected multiple proxies: " + detectedProxies);
				logger.info("Selecting proxy: " + detectedProxy);
			}
		}

		if (detectedProxy == null) {
			logger.info("No proxy was detected");
		}
	}
	
	/**
	 * Return null if the given proxy is not a host that we can use
	 */
	private static InetSocketAddress validate(Proxy proxy) {
		// Only entries with a socket address are usable. A DIRECT entry has no address and is
		// skipped.
		if (proxy.address() instanceof InetSocketAddress) {
			return (InetSocketAddress) proxy.address();
		}
		return null;
	}
}
