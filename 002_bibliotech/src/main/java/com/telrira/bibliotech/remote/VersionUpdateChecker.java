/*
 * Asks the remote API which add-in versions exist for each platform and reduces the answer to one
 * update status for this installation. The public check() collects environment details and sends
 * them with the stored login token. It then hands the WNCVersions element to check(String,
 * Element). That method scores each Platform entry against the local OS and WP version, sorts the
 * matches so the highest score comes first, and builds a VersionUpdateCheck element from that best
 * entry. Status follows a fixed precedence: a debug override, then a suppressed version, then the
 * minimum version, then the current version.
 */
package com.telrira.bibliotech.remote;

import com.telrira.bibliotech.SystemGateway;
import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.util.BibliotechVersion;
import com.evsalia.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Element;

public class VersionUpdateChecker {

	/**
	 * Name of a config property read through SystemGateway; any non-empty value is copied verbatim
	 * into Status and skips every version comparison.
	 */
	private static final String DEBUG_FORCE_VERSION_UPDATE_STATUS = "debugForceVersionUpdateStatus";

	private static final String STATUS_AVAILABLE = "AVAILABLE";
	private static final String STATUS_MANDATORY = "MANDATORY";
	private static final String STATUS_CURRENT = "CURRENT";

	private static final Logger logger = LogFactory.getLogger("VersionUpdateChecker");

	/**
	 * Sample server response XML: <RWResult> <Code>0</Code> <Message>Done</Message>
	 * <WNCVersions> <Platform os="MAC" os_ver="6.8.7" wp="WP" min_ver="3.0.8.0"
	 * curr_ver="4.0.0.1" url="http://www.example.com/TelriRaWnC_Mac.zip"/>
	 * 
	 * <!-- There could be more than one defined for each OS: <Platform os="MAC"
	 * os_ver="10.9.2.0" wp="WP" min_ver="4.0.0.0" curr_ver="4.0.0.2"
	 * url="http://www.example.com/TelriRaWnC_Mac_Mavericks.zip"/>
	 * 
	 * <Platform os="WIN" os_ver="6.2.9200.0" wp="WP" min_ver="4.0.0.0"
	 * curr_ver="4.0.0.2"
	 * url="http://www.example.com/TelriRaWnC_Win.zip"/> <Platform os="WIN"
	 * os_ver="6.1.9200.0" wp="WP" min_ver="4.0.0.0" curr_ver="4.0.0.2"
	 * url="http://www.example.com/TelriRaWnC_Win.zip"/> <Platform os="WIN"
	 * wp="WP" min_ver="4.0.0.0" curr_ver="4.0.0.2"
	 * url="http://www.example.com/TelriRaWnC_Win.zip"/> </WNCVersions>
	 * </RWResult>
	 */
	public static Element check() throws Exception {
		// A login token is needed because it goes into the request URL; a null or empty token
		// stops here, before any network call.
		String token = BibliotechProperties.getPropertyValue("token");

		if (StringUtils.isEmpty(token))
			throw new RWException("The user must be logged in to make this request");

		String language = BibliotechProperties.getLanguage();

		String buildVersion = BibliotechVersion.getBuildVersion();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("language", language);
		params.put("addinVersion", buildVersion);
		params.put("os", SystemGateway.getOS());
		params.put("osVersion", SystemGateway.getOSVersion());
		params.put("osVersionFull", SystemGateway.getOSVersionFull());
		params.put("wpVersion", SystemGateway.getWPVersion());
		params.put("javaVersion", SystemGateway.getJavaVersion());
			params.put("javaMaxMemory", SystemGateway.getJavaMaxMemory());
		
		String url = RWAPIUtil.buildURL(token, "utility", "wncversioncheck", params);
		
		// The reply is read as RWResult and then WNCVersions; only that element and the build
		// version reach the scoring step.
		Element response = RWAPIUtil.execute(url);
		Element result = response.getChild("RWResult");
		Element wncVersions = result.getChild("WNCVersions");

		Element checked = check(buildVersion, wncVersions);

		return checked;
	}

	/**
	 * Returns an empty VersionUpdateCheck element when no Platform entry matches. Otherwise the
	 * element holds Status, InstalledVersion, CurrentVersion, UpdateTitle and UpdateMessage, plus
	 * DownloadURL only when the chosen entry has a url.
	 */
	protected static Element check(String buildVersion, Element xml) throws Exception {
		Element result = new Element("VersionUpdateCheck");

		List<Platform> matchingPlatforms = new ArrayList<Platform>();
		for (Element platformXML : XMLUtil.getElementList(xml, "Platform")) {
			Platform platform = new Platform();
			platform.xmlInit(platformXML);
			if (platform.matchesEnvInfo()) {
				matchingPlatforms.add(platform);
			}
		}
		// compareTo orders by descending matchScore, and Collections.sort is stable, so entries
		// with equal scores keep their XML order and the first one listed wins.
		Collections.sort(matchingPlatforms);
		if (!matchingPlatforms.isEmpty()) {
			Platform bestMatch = matchingPlatforms.get(0);
			String forceStatus = SystemGateway.getConfigProperty(DEBUG_FORCE_VERSION_UPDATE_STATUS);
			String suppressedUpdateVersion = BibliotechProperties.getPropertyValue("suppress_update_version");
			String status = null;
			if (StringUtils.isNotEmpty(forceStatus)) {
				status = forceStatus;
			} else if (bestMatch.currentVersion.equals(suppressedUpdateVersion)) {
				status = STATUS_CURRENT;
			} else if (BibliotechVersion.lessThan(buildVersion, bestMatch.minVersion)) {
				status = STATUS_MANDATORY;
			} else if (BibliotechVersion.lessThan(buildVersion, bestMatch.currentVersion)) {
				status = STATUS_AVAILABLE;
			} else {
				status = STATUS_CURRENT;
			}
			logger.finer("Comparing " + buildVersion + " to [" + bestMatch + "] status: " + status + "; forceStatus: " + forceStatus + ", suppressedUpdateVersion: " + suppressedUpdateVersion);
			result.addContent(new Element("Status").setText(status));
			result.addContent(new Element("InstalledVersion").setText(buildVersion));
			result.addContent(new Element("CurrentVersion").setText(bestMatch.currentVersion));
			result.addContent(new Element("UpdateTitle").setText(bestMatch.updateTitle));
			result.addContent(new Element("UpdateMessage").setText(bestMatch.updateMessage));
			if (StringUtils.isNotEmpty(bestMatch.url)) {
				result.addContent(new Element("DownloadURL").setText(bestMatch.url));
			}
		}

		return result;
	}

	private static class Platform implements Comparable<Platform> {
		String os;
		String osVersion;
		String wp;
		String minVersion;
		String currentVersion;
		String url;

		String updateTitle;
		String updateMessage;

		/**
		 * Starts at zero for each new Platform and is raised only by matchesEnvInfo, which has to
		 * run once after xmlInit so that sorting compares real scores.
		 */
		int matchScore;

		/**
		 * Absent attributes stay null; the title and message come from child elements, not
		 * attributes.
		 */
		public void xmlInit(Element xml) {
			os = xml.getAttributeValue("os");
			osVersion = xml.getAttributeValue("os_ver");
			wp = xml.getAttributeValue("wp");
			minVersion = xml.getAttributeValue("min_ver");
			currentVersion = xml.getAttributeValue("curr_ver");
			url = xml.getAttributeValue("url");
			
			updateTitle = xml.getChildText("UpdateTitle");
			updateMessage = xml.getChildText("UpdateMessage");
		}

		/**
		 * Only entries whose os equals the local OS, ignoring case, get points. A blank os_ver
		 * (75) ranks below an exact os_ver (100), and a blank wp (10) ranks below an exact wp
		 * (12). Example: blank os_ver with a matching wp scores 87, while an exact os_ver with a
		 * blank wp scores 110 and wins. A set but differing os_ver or wp adds nothing, so an entry
		 * where both are set and both differ scores 0 and is dropped.
		 */
		public boolean matchesEnvInfo() {
			if (os.equalsIgnoreCase(SystemGateway.getOS())) {
				if (StringUtils.isEmpty(osVersion)) {
					matchScore += 75;
				} else if (osVersion.equalsIgnoreCase(SystemGateway.getOSVersion())) {
					matchScore += 100;
				}

				if (StringUtils.isEmpty(wp)) {
					matchScore += 10;
				} else if (wp.equalsIgnoreCase(SystemGateway.getWPVersion())) {
					matchScore += 12;
				}
			}
			return matchScore > 0;
		}

		/**
		 * Subtracting this score from the other's gives descending order, so the highest score
		 * comes first.
		 */
		public int compareTo(Platform other) {
			return other.matchScore - matchScore;
		}

		public String toString() {
			return "os: " + os + ", osVersion: " + osVersion + ", wp: " + wp + ", minVersion: " + minVersion + ", currentVersion: " + currentVersion;
		}
	}

	public static class VersionUpdateCheckResult {

	}
}
