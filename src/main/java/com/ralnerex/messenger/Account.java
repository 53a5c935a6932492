/*
 * Holds one user's settings and profile: a user name and password that must be non-null at
 * construction, plus email, status text, gender, birth date, newsletter and login flags, presence
 * status, language and the personal-message (PM) text. The profile setters and getters are
 * synchronized on the instance, while the flags, status, listener, language and PM text are read
 * and written without a lock; firstTime and flagConnected are volatile. Several setters return
 * whether the stored value actually changed, so callers can tell an edit from a repeat.
 */
package com.ralnerex.messenger;

import app.ui.ContactListItem;

public final class Account {

    private final String userName;
    private String password;
    private boolean rememberPassword = true;
    private boolean silentLogin = false;
    private String emailAddress;
    private String statusText;
    private char gender;
    private int birthDay;
    private int birthMonth;
    private int birthYear;
    private MessageRole status = MessageRole.DEFAULT;
    private String pmText = null;
    private boolean newsletter;
    /**
     * True until the first setPmText call, which always stores its text; after that, calls without
     * preserve can only keep or clear the current value.
     */
    private boolean firstPmText = true;
    private volatile boolean firstTime = false;
    private volatile boolean flagConnected = false;
    private ContactListItem listener = null;
    private String language;

    public Account(final String userName, final String password) {
    	// Both values are checked before any field is set, so a failed construction leaves no
    	// half-filled account.
    	if ((userName == null) || password == null) {
            throw new NullPointerException("user or password null");
    	}

        this.userName = userName;
        this.password = password;
    }

    public final String getUserName() {
        return userName;
    }

    public void clearListener(final ContactListItem itemListener) {
    	// Clears only when the caller is the registered listener, so an item that was replaced
    	// cannot detach its successor.
    	if (listener == itemListener) {
    		listener = null;
    	}
    }

    public void setListener(final ContactListItem listener) {
    	if (this.listener != listener) {
    		this.listener = listener;
    	}
    }

    public boolean hasPmText() {
    	return (pmText != null);
    }

	public synchronized boolean setPassword(final String password) {
        if (password == null) {
            throw new NullPointerException("password null");
        }
        // Returns true only when the password really changes; a null password throws and keeps the
        // old one.
        if (!password.equals(this.password)) {
        	this.password = password;
    		return true;
        }
        return false;
	}

    public synchronized String getPassword() {
        return password;
    }

	public synchronized boolean setEmail(final String address) {
		// A non-null address reports true only when it differs from the stored one; a null address
		// is still stored, clearing the email, but reports false.
		if ((address != null) && !(address.equals(this.emailAddress))) {
			this.emailAddress = address;
			return true;
		}
		this.emailAddress = address;
		return false;
	}

    public synchronized String getEmail() {
        return emailAddress;
    }

    public synchronized void setStatusText(final String text) {
        this.statusText = text;
    }

    public synchronized String getStatusText() {
        return statusText;
    }

    public synchronized char getGender() {
        return gender;
    }

    public synchronized void setGender(final char c) {
        // Upper-casing first means 'm' is stored as 'M'; any other character throws and leaves the
        // gender unchanged.
        final char g = Character.toUpperCase(c);
        if ((g != 'M') && (g != 'F')) {
            throw new IllegalArgumentException("Gender must be M of F");
        }
        this.gender = g;
    }

    public synchronized void setBirthDay(final int day) {
        this.birthDay = day;
    }

    public synchronized void setBirthMonth(final int month) {
        this.birthMonth = month;
    }

    public synchronized void setBirthYear(final int year) {
        this.birthYear = year;
    }

    public synchronized boolean isNewsletter() {
        return (this.newsletter);
    }

    public synchronized boolean setNewsletter(final boolean newsletter) {
        if (newsletter != this.newsletter) {
            this.newsletter = newsletter;
            return true;
        }
        return false;
    }

    public synchronized String getBirthDate() {
        // The leading empty string makes every + a string join, so the char '-' is not added to
        // the int as a number; day 5, month 3, year 1990 gives "5-3-1990", and unset parts show as
        // 0.
        return "" + birthDay + '-' + birthMonth + '-' + birthYear;
    }

    public synchronized boolean isSilentLogin() {
    	return (silentLogin);
    }

    public synchronized void setSilentLogin(final boolean silent) {
        silentLogin = silent;
    }

    public boolean isRememberPassword() {
    	return (rememberPassword);
    }

    public void setRememberPassword(final boolean remember) {
    	rememberPassword = remember;
    }

    public MessageRole getStatus() {
    	return (status);
    }

    public void setStatus(final MessageRole status) {
    	this.status = status;
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    public void setFirstTime(final boolean value) {
        firstTime = value;
    }

    /** Accessor method.
     *
     * @return The status message text.
     */
    public String getPmText(final boolean useDefault) {
        // Stored text wins; otherwise the theme's click-here prompt or an empty string is
        // returned.
        if (pmText != null) {
            return pmText;
        }
        return (useDefault)
                ? Theme.getInstance().getString(
                        "%TXT_CLICKHERE_PM%")
                : "";
    }


    /**
     *
     * @param text the <code>String</code> to use to set the active
     *             <i>PM</i> text.
     * @param preserve a Boolean indicating whether the specified
     *                 <code>text</code> should overwrite any existing
     *                 value if the two values differ.
     */
    public void setPmText(final String text, final boolean preserve) {
    	final Theme strings = Theme.getInstance();
    	// Null, empty text and the prompt string itself all become null, so the prompt is never
    	// kept as real PM text.
    	String txt = ((text == null)
            || (text.length() == 0)
            || (text.equals(strings.getString("%TXT_CLICKHERE_PM%"))))
            ? null
            : text;
        // The first call, a preserving call, or a clearing value stores the text directly.
        if ((firstPmText) || (preserve) || (txt == null)) {
            pmText = txt;
        } else {
            // Otherwise the new text is never stored: the current text survives only if the new
            // one ends with it, e.g. stored "away" and new "now away" keeps "away", while new
            // "busy" clears it to null.
            if ((pmText == null) || (!txt.endsWith(pmText))) {
                pmText = null;
            }
        }
        firstPmText = false;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isConnected() {
    	return (flagConnected);
    }

    public void setConnected(final boolean connected) {
    	flagConnected = connected;
    }

}
