/*
 * Describes the monitored state of one line: the URI being watched, the dialog state, the dialog
 * id and the dialog direction. One constructor fills the dialog fields and leaves the account
 * null. The other sets only the account and leaves every dialog field null. getAccount reconciles
 * the two forms by deriving the account from the URI when none was given.
 */
package com.velvalin.ntvoipsdk.model;

import com.velvalin.ntvoipsdk.util.StrUtils;

import java.io.Serializable;

/**
 * Serializable, so the field set forms part of its stored shape.
 */
public class NtBLFItem implements Serializable {

	private String mAccount;
	private String mMonitoredUri;

	private String mDialogState;

	private String mDialogId;

	private String mDialogDirection;

	public NtBLFItem(String monitoredUri, String dialogState, String dialogId, String dialogDirection) {
		this.mMonitoredUri = monitoredUri;
		this.mDialogState = dialogState;
		this.mDialogId = dialogId;
		this.mDialogDirection = dialogDirection;
	}

	public NtBLFItem(String account) {
		this.mAccount = account;
	}

	/**
	 * An explicit account wins. Otherwise the username is parsed from the monitored URI. For
	 * example, "sip:100@host" gives "100". An empty string is returned when neither source yields
	 * one, so callers never get null here.
	 */
	public String getAccount() {
		if(!StrUtils.isNullOrEmpty(mAccount)) {
			return mAccount;
		}
		if(!StrUtils.isNullOrEmpty(mMonitoredUri)) {
			NtSipUriItem item = new NtSipUriItem(mMonitoredUri);
			if(item.isValid()) {
				return item.getUsername();
			}
		}
		return "";
	}

	public String getMonitoredUri() {
		return mMonitoredUri;
	}

	public String getDialogState() {
		return mDialogState;
	}

	public String getDialogId() {
		return mDialogId;
	}

	public String getDialogDirection() {
		return mDialogDirection;
	}

	public void setMonitoredUri(String monitoredUri) {
		this.mMonitoredUri = monitoredUri;
	}

	public void setDialogState(String dialogState) {
		this.mDialogState = dialogState;
	}

	public void setDialogId(String dialogId) {
		this.mDialogId = dialogId;
	}

	public void setDialogDirection(String dialogDirection) {
		this.mDialogDirection = dialogDirection;
	}

	@Override
	public String toString() {
		// Uses getAccount rather than the field, so the derived account shows even when the
		// account was never set.
		return String.format("Account %s, monitoredURI %s, dialogState %s, dialogID %s, dialogDirection %s", getAccount(), getMonitoredUri(), getDialogState(), getDialogId(), getDialogDirection());
	}
}
