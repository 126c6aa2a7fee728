package com.obdelix.framework;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Serializable copy of a cookie's fields, so Communicator can keep the cookies of one call in
 * AdlerData and hand equivalent cookies to the next call.
 */
public class SerializableCookie implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;
	private String comment;
	private String domain;
	private String path;
	private Date expiryDate;
	private int version;
	private boolean secure;

	public SerializableCookie(Cookie cookie) {
		name = cookie.getName();
		value = cookie.getValue();
		comment = cookie.getComment();
		domain = cookie.getDomain();
		path = cookie.getPath();
		expiryDate = cookie.getExpiryDate();
		version = cookie.getVersion();
		secure = cookie.isSecure();
	}

	public Cookie getCookie() {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setComment(comment);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookie.setExpiryDate(expiryDate);
		cookie.setVersion(version);
		cookie.setSecure(secure);
		return cookie;
	}
}
