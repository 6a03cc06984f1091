/*
 * Immutable holder that copies the user id from a profile element and the id, name and login
 * method from a subscriber element, each read as child text.
 */
package com.telrira.bibliotech.remote;

import org.jdom2.Element;

public class UserAndSubscriberInfo {
	
	private final String userId;
	private final String subscriberId;
	private final String name;
	private final String loginMethod;

	public UserAndSubscriberInfo(Element profile, Element subscriber) {
		// JDOM's getChildText gives null for a missing child, so any field may be null.
		this.userId = profile.getChildText("userID");
		this.subscriberId =  subscriber.getChildText("Id");
		this.name =  subscriber.getChildText("Name");
		this.loginMethod = subscriber.getChildText("LoginMethod");
	}

	public String getUserId() {
		return userId;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public String getName() {
		return name;
	}

	public String getLoginMethod() {
		return loginMethod;
	}
}
