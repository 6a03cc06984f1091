/*
 * Keeps the emulated service's state in memory and changes it on each call: subscribers, users
 * with their references and folders, sessions, output styles, property tables, import filters and
 * platform data, all read once by seeded() from seed.xml and the style resources it names. Callers
 * get a session id from login, and sessionUser then resolves it, refreshing lastUse, or throws a
 * 401 StubError after an hour idle unless the session never expires. Folder edits, membership
 * changes, imports and deleteReference set md through stamp(), so each user's stamps rise by at
 * least 1001 ms per change. A deleted reference stays as a tombstone: liveReferences skips it, but
 * modsince retrieval still returns it. New user and reference ids continue above the highest
 * seeded ones.
 */
package com.telrira.stubs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Stand-in for the remote reference service: its in-memory data (subscribers,
 * users with their references and folders, sessions, output styles and the
 * static tables), seeded from seed.xml, and what each call does to it.
 */
public class StubData {

	/** An error answer: the RWResult's result and resultMsgCode, and its message. */
	public static class StubError extends Exception {
		private static final long serialVersionUID = 1L;
		final int result;
		final int code;

		StubError(int result, int code, String message) {
			super(message);
			this.result = result;
			this.code = code;
		}
	}

	static class Subscriber {
		int id;
		String name;
		String groupCode;
		String loginMethod;
		List<Long> siteStyles = new ArrayList<Long>();
	}

	static class User {
		int id;
		Subscriber subscriber;
		String login;
		String password;
		String userName;
		String eMail;
		int sortCollationId = 1;
		List<Long> favorites = new ArrayList<Long>();
		List<Long> ownStyles = new ArrayList<Long>();
		Map<String, Ref> references = new HashMap<String, Ref>();
		TreeSet<String> folders = new TreeSet<String>();
		List<String> lastImported = new ArrayList<String>();
		long lastStamp;
	}

	static class Ref {
		String id;
		long cd;
		long md;
		boolean deleted;
		List<Element> fields = new ArrayList<Element>();
		Set<String> folders = new LinkedHashSet<String>();

		Element toXML() {
			Element reference = new Element("reference").setAttribute("id", id);
			if (deleted) {
				reference.setAttribute("deleted", "true");
			}
			reference.addContent(new Element("id").setText(id));
			for (Element field : fields) {
				reference.addContent(field.clone());
			}
			for (String folder : folders) {
				reference.addContent(new Element("fl").setText(folder));
			}
			reference.addContent(new Element("cd").setText(String.valueOf(cd)));
			return reference.addContent(new Element("md").setText(String.valueOf(md)));
		}
	}

	static class Style {
		long id;
		long modified;
		String name;
		boolean popular;
		Element document;
	}

	static class Session {
		int userId;
		long lastUse;
		boolean neverExpires;
	}

	private static final long SESSION_IDLE_MS = 60 * 60 * 1000L;

	private final Map<Integer, Subscriber> subscribers = new TreeMap<Integer, Subscriber>();
	private final Map<Integer, User> users = new TreeMap<Integer, User>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<Long, Style> styles = new TreeMap<Long, Style>();
	private final Map<String, Element> properties = new HashMap<String, Element>();
	private Element importFilters;
	private Element platforms;
	private long nextReferenceId;
	private int nextUserId;

	/** Builds the data from the seed.xml resource. */
	public static StubData seeded() throws Exception {
		StubData data = new StubData();
		Element seed = load("seed.xml");
		for (Element e : seed.getChildren("subscriber")) {
			Subscriber s = new Subscriber();
			s.id = Integer.parseInt(e.getAttributeValue("id"));
			s.name = e.getAttributeValue("name");
			s.groupCode = e.getAttributeValue("groupCode");
			s.loginMethod = e.getAttributeValue("loginMethod");
			s.siteStyles = ids(e, "siteStyle");
			data.subscribers.put(s.id, s);
		}
		for (Element e : seed.getChildren("user")) {
			User u = new User();
			u.id = Integer.parseInt(e.getAttributeValue("id"));
			u.subscriber = data.subscribers.get(Integer.parseInt(e.getAttributeValue("subscriber")));
			u.login = e.getAttributeValue("login");
			u.password = e.getAttributeValue("password");
			u.userName = e.getAttributeValue("userName");
			u.eMail = e.getAttributeValue("eMail");
			u.sortCollationId = Integer.parseInt(e.getAttributeValue("sortCollationID"));
			u.favorites = ids(e, "favorite");
			u.ownStyles = ids(e, "ownStyle");
			for (Element folder : e.getChildren("folder")) {
				u.folders.add(folder.getText());
			}
			for (Element r : e.getChildren("reference")) {
				Ref ref = new Ref();
				ref.id = r.getAttributeValue("id");
				for (Element field : r.getChildren()) {
					String name = field.getName();
					if (name.equals("fl")) {
						ref.folders.add(field.getText());
					} else if (name.equals("cd")) {
						ref.cd = Long.parseLong(field.getText());
					} else if (name.equals("md")) {
						ref.md = Long.parseLong(field.getText());
					} else if (!name.equals("id")) {
						ref.fields.add(field.clone());
					}
				}
				u.references.put(ref.id, ref);
				u.lastStamp = Math.max(u.lastStamp, ref.md);
				data.nextReferenceId = Math.max(data.nextReferenceId, Long.parseLong(ref.id) + 1);
			}
			data.users.put(u.id, u);
			data.nextUserId = Math.max(data.nextUserId, u.id + 1);
		}
		for (Element e : seed.getChildren("style")) {
			Style s = new Style();
			s.id = Long.parseLong(e.getAttributeValue("id"));
			s.popular = "true".equals(e.getAttributeValue("popular"));
			s.document = load(e.getAttributeValue("resource"));
			s.name = s.document.getChildText("Name");
			s.modified = Long.parseLong(s.document.getChildText("Modified"));
			data.styles.put(s.id, s);
		}
		for (Element e : seed.getChildren("properties")) {
			String language = e.getAttributeValue("language");
			data.properties.put(e.getAttributeValue("method") + (language == null ? "" : "/" + language),
					e.getChild("PropertiesResult").detach());
		}
		data.importFilters = seed.getChild("ImportFilterResult").detach();
		data.platforms = seed.getChild("WNCVersions").detach();
		return data;
	}

	private static Element load(String resource) throws Exception {
		InputStream in = StubData.class.getClassLoader().getResourceAsStream(resource);
		try {
			return new SAXBuilder().build(in).getRootElement();
		} finally {
			in.close();
		}
	}

	private static List<Long> ids(Element parent, String name) {
		List<Long> ids = new ArrayList<Long>();
		for (Element e : parent.getChildren(name)) {
			ids.add(Long.parseLong(e.getText()));
		}
		return ids;
	}

	/* ---------------------------------------------------------------- users and sessions */

	/** Opens a session for the account; a wrong login, password or group code answers 401. */
	public String login(String login, String groupCode, String password, boolean neverExpires) throws StubError {
		User user = findUser(login, groupCode);
		if (user == null || !user.password.equals(password)) {
			throw new StubError(401, 1001, "Invalid login name or password");
		}
		Session session = new Session();
		session.userId = user.id;
		session.lastUse = System.currentTimeMillis();
		session.neverExpires = neverExpires;
		String id = UUID.randomUUID().toString();
		sessions.put(id, session);
		return id;
	}

	/** The test hook for the add-in's auth token: a session that never expires. */
	public synchronized String openNeverEndingSession(String login, String groupCode, String password) throws StubError {
		return login(login, groupCode, password, true);
	}

	/** Test hook: deletes a reference on the server, leaving its tombstone. */
	public synchronized void deleteReference(String id) {
		for (User user : users.values()) {
			Ref ref = user.references.get(id);
			if (ref != null && !ref.deleted) {
				ref.deleted = true;
				ref.fields.clear();
				ref.folders.clear();
				ref.md = stamp(user);
				user.lastImported.remove(id);
			}
		}
	}

	/** Test hook: takes an output style off the server. */
	public synchronized void removeOutputStyle(long id) {
		styles.remove(id);
	}

	User sessionUser(String sessionId) throws StubError {
		Session session = sessionId == null ? null : sessions.get(sessionId);
		long now = System.currentTimeMillis();
		if (session == null || !users.containsKey(session.userId)
				|| (!session.neverExpires && now - session.lastUse > SESSION_IDLE_MS)) {
			throw new StubError(401, 1002, "Session invalid or expired");
		}
		session.lastUse = now;
		return users.get(session.userId);
	}

	private User findUser(String login, String groupCode) {
		for (User user : users.values()) {
			if (user.login.equalsIgnoreCase(String.valueOf(login))
					&& user.subscriber.groupCode.equalsIgnoreCase(String.valueOf(groupCode))) {
				return user;
			}
		}
		return null;
	}

	private Subscriber subscriberByGroupCode(String groupCode) throws StubError {
		for (Subscriber subscriber : subscribers.values()) {
			if (subscriber.groupCode.equalsIgnoreCase(String.valueOf(groupCode))) {
				return subscriber;
			}
		}
		throw new StubError(400, 1101, "Unknown group code: " + groupCode);
	}

	User createUser(Element acct) throws StubError {
		Subscriber subscriber = subscriberByGroupCode(acct.getAttributeValue("groupCode"));
		String login = acct.getAttributeValue("loginName");
		if (login == null || login.isEmpty() || acct.getAttributeValue("password") == null) {
			throw new StubError(400, 1101, "loginName and password are required");
		}
		if (findUser(login, subscriber.groupCode) != null) {
			throw new StubError(400, 1102, "User already exists: " + login);
		}
		User user = new User();
		user.id = nextUserId++;
		user.subscriber = subscriber;
		user.login = login;
		user.password = acct.getAttributeValue("password");
		user.userName = acct.getChildText("userName");
		user.eMail = acct.getChildText("eMail");
		users.put(user.id, user);
		return user;
	}

	void deleteUser(Element acct) throws StubError {
		User user = findUser(acct.getAttributeValue("loginName"), acct.getAttributeValue("groupCode"));
		if (user == null || !user.password.equals(acct.getAttributeValue("password"))) {
			throw new StubError(401, 1001, "Invalid login name or password");
		}
		users.remove(user.id);
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
			if (it.next().userId == user.id) {
				it.remove();
			}
		}
	}

	User userById(String subscriberId, String userId) throws StubError {
		for (User user : users.values()) {
			if (String.valueOf(user.id).equals(userId) && String.valueOf(user.subscriber.id).equals(subscriberId)) {
				return user;
			}
		}
		throw new StubError(400, 1101, "Unknown user " + userId + " of subscriber " + subscriberId);
	}

	Element profile(User user) {
		return new Element("RWProfile").addContent(new Element("userID").setText(String.valueOf(user.id)))
				.addContent(new Element("userLogin").setText(user.login))
				.addContent(new Element("userName").setText(user.userName))
				.addContent(new Element("eMail").setText(user.eMail))
				.addContent(new Element("groupCode").setText(user.subscriber.groupCode))
				.addContent(new Element("subscriberId").setText(String.valueOf(user.subscriber.id)));
	}

	Element userLogin(User user) {
		return new Element("RWUserLogin").addContent(new Element("userLogin").setText(user.login))
				.addContent(new Element("groupCode").setText(user.subscriber.groupCode));
	}

	/** The subscriber of the group code, or the user's own when none is given. */
	Element subscriber(User user, String groupCode) throws StubError {
		Subscriber s = groupCode == null ? user.subscriber : subscriberByGroupCode(groupCode);
		return new Element("Subscriber").addContent(new Element("Id").setText(String.valueOf(s.id)))
				.addContent(new Element("Name").setText(s.name))
				.addContent(new Element("LoginMethod").setText(s.loginMethod));
	}

	/** languages, sortlocales, typelabels and fieldlabels; labels in the language asked, else English. */
	Element properties(String method, String language) throws StubError {
		Element result = properties.get(method);
		if (result == null) {
			result = properties.get(method + "/" + language);
		}
		if (result == null) {
			result = properties.get(method + "/en");
		}
		if (result == null) {
			throw new StubError(400, 1100, "Unknown properties: " + method);
		}
		return result.clone();
	}

	Element platforms() {
		return platforms.clone();
	}

	/* ---------------------------------------------------------------- folders */

	Element folders(User user, String method, Map<String, List<String>> params) throws StubError {
		if (method.equals("all")) {
			Element result = new Element("RWFolders").setAttribute("total", String.valueOf(user.folders.size()));
			for (String name : page(new ArrayList<String>(user.folders), params)) {
				result.addContent(new Element("FolderName").setText(name));
			}
			return result;
		}
		if (method.equals("create")) {
			String name = RemoteServiceStub.first(params, "newValue");
			if (name == null || name.isEmpty() || user.folders.contains(name)) {
				throw new StubError(400, 1101, "Folder name is empty or taken: " + name);
			}
			user.folders.add(name);
		} else if (method.equals("edit")) {
			String oldName = existingFolder(user, RemoteServiceStub.first(params, "oldValue"));
			String newName = RemoteServiceStub.first(params, "newValue");
			if (newName == null || newName.isEmpty() || user.folders.contains(newName)) {
				throw new StubError(400, 1101, "Folder name is empty or taken: " + newName);
			}
			long stamp = stamp(user);
			for (Ref ref : liveReferences(user)) {
				if (ref.folders.remove(oldName)) {
					ref.folders.add(newName);
					ref.md = stamp;
				}
			}
			user.folders.remove(oldName);
			user.folders.add(newName);
		} else if (method.equals("delete") || method.equals("clear")) {
			String name = existingFolder(user, RemoteServiceStub.first(params, method.equals("delete") ? "oldValue" : "folder"));
			changeMembership(user, name, null, false);
			if (method.equals("delete")) {
				user.folders.remove(name);
			}
		} else if (method.equals("addref") || method.equals("removeref")) {
			String name = existingFolder(user, RemoteServiceStub.first(params, "folder"));
			List<String> ids = params.get("id");
			changeMembership(user, name, ids == null ? Collections.<String>emptyList() : ids, method.equals("addref"));
		} else {
			throw new StubError(400, 1100, "Unknown call: folders/" + method);
		}
		return new Element("RWFolders").setAttribute("total", String.valueOf(user.folders.size()));
	}

	private static String existingFolder(User user, String name) throws StubError {
		if (name == null || !user.folders.contains(name)) {
			throw new StubError(400, 1101, "Unknown folder: " + name);
		}
		return name;
	}

	/** Adds or removes the given references (all live ones when ids is null), stamping those that change. */
	private void changeMembership(User user, String folder, Collection<String> ids, boolean add) {
		long stamp = 0;
		for (Ref ref : liveReferences(user)) {
			if ((ids == null || ids.contains(ref.id)) && (add ? ref.folders.add(folder) : ref.folders.remove(folder))) {
				stamp = stamp == 0 ? stamp(user) : stamp;
				ref.md = stamp;
			}
		}
	}

	/** One stamp per change: now, and more than the client's +1000 after the last one. */
	private static long stamp(User user) {
		user.lastStamp = Math.max(System.currentTimeMillis(), user.lastStamp + 1001);
		return user.lastStamp;
	}

	private static List<Ref> liveReferences(User user) {
		List<Ref> live = new ArrayList<Ref>();
		for (Ref ref : user.references.values()) {
			if (!ref.deleted) {
				live.add(ref);
			}
		}
		return live;
	}

	/** The page pgnum (from 1) of pgsize items. */
	private static <T> List<T> page(List<T> items, Map<String, List<String>> params) {
		long size = RemoteServiceStub.toLong(RemoteServiceStub.first(params, "pgsize"), items.size());
		long number = RemoteServiceStub.toLong(RemoteServiceStub.first(params, "pgnum"), 1);
		long from = Math.max(0, (number - 1) * size);
		if (size <= 0 || from >= items.size()) {
			return Collections.emptyList();
		}
		return items.subList((int) from, (int) Math.min(items.size(), from + size));
	}

	/* ---------------------------------------------------------------- references */

	Element retrieve(User user, String method, Map<String, List<String>> params) throws StubError {
		List<Ref> matches = new ArrayList<Ref>();
		if (method.equals("all")) {
			matches = liveReferences(user);
		} else if (method.equals("modsince")) {
			long since = RemoteServiceStub.toLong(RemoteServiceStub.first(params, "search"), 0);
			for (Ref ref : user.references.values()) {
				if (ref.md >= since) {
					matches.add(ref);
				}
			}
		} else {
			throw new StubError(400, 1100, "Unknown call: retrieve/" + method);
		}
		Collections.sort(matches, new Comparator<Ref>() {
			public int compare(Ref a, Ref b) {
				int byMd = Long.compare(a.md, b.md);
				return byMd != 0 ? byMd : Long.compare(Long.parseLong(a.id), Long.parseLong(b.id));
			}
		});
		List<Ref> page = page(matches, params);
		Element result = new Element("RetrieveResult").setAttribute("totalHits", String.valueOf(matches.size()))
				.setAttribute("totalReturned", String.valueOf(page.size()));
		for (Ref ref : page) {
			result.addContent(ref.toXML());
		}
		return result;
	}

	Element importFilters(String search) {
		Element result = new Element("ImportFilterResult");
		for (Element filter : importFilters.getChildren()) {
			if (search == null || filter.getAttributeValue("name").toLowerCase().contains(search.toLowerCase())) {
				result.addContent(filter.clone());
			}
		}
		return result;
	}

	/**
	 * Imports a word processor's bibliography sources document: one new
	 * reference per b:Source, put into each named folder (created if new).
	 */
	Element importReferences(User user, Map<String, List<String>> params, byte[] body) throws StubError {
		String filter = RemoteServiceStub.first(params, "filter");
		boolean known = false;
		for (Element f : importFilters.getChildren()) {
			known |= f.getAttributeValue("id").equals(filter);
		}
		if (!known) {
			throw new StubError(400, 1101, "Unknown import filter: " + filter);
		}
		Element sources = RemoteServiceStub.parseXML(body);
		long stamp = stamp(user);
		List<Ref> imported = new ArrayList<Ref>();
		for (Element source : sources.getChildren()) {
			if (source.getName().equals("Source")) {
				imported.add(WordSources.toReference(source, String.valueOf(nextReferenceId++), stamp, properties.get("typelabels/en")));
			}
		}
		List<String> folders = params.get("folder");
		for (Ref ref : imported) {
			if (folders != null) {
				ref.folders.addAll(folders);
			}
			user.references.put(ref.id, ref);
		}
		if (folders != null) {
			user.folders.addAll(folders);
		}
		if ("true".equals(RemoteServiceStub.first(params, "autoHandleLastImportedFolder"))) {
			user.lastImported.clear();
			for (Ref ref : imported) {
				user.lastImported.add(ref.id);
			}
		}
		return new Element("ImportResult").setAttribute("imported", String.valueOf(imported.size()));
	}

	/* ---------------------------------------------------------------- output styles */

	Element outputStyleList(User user, String method, boolean popular, boolean includeDates) throws StubError {
		Element result = new Element("OutputStyleResult");
		for (Style style : styles.values()) {
			boolean listed;
			if (method.equals("favorites")) {
				listed = popular ? style.popular : user.favorites.contains(style.id);
			} else if (method.equals("userspecific")) {
				listed = user.ownStyles.contains(style.id);
			} else if (method.equals("sitespecific")) {
				listed = user.subscriber.siteStyles.contains(style.id);
			} else {
				throw new StubError(400, 1100, "Unknown call: outputstyle/" + method);
			}
			if (listed) {
				Element e = new Element("OutputStyle").setAttribute("id", String.valueOf(style.id)).setText(style.name);
				if (includeDates) {
					e.setAttribute("modified", String.valueOf(style.modified));
				}
				result.addContent(e);
			}
		}
		return result;
	}

	/** A style the user can see in one of the four lists. */
	Element outputStyle(User user, long id) throws StubError {
		Style style = styles.get(id);
		if (style == null || !(style.popular || user.favorites.contains(id) || user.ownStyles.contains(id)
				|| user.subscriber.siteStyles.contains(id))) {
			throw new StubError(400, 1101, "Unknown output style: " + id);
		}
		return style.document.clone();
	}
}
