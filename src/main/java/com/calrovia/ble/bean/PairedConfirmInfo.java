/*
 * Carries the app's pairing decision plus the device user to bind; the decision is fixed at
 * construction, while the user fields are filled in afterwards by setters.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PairedConfirmState;

/**
 * The app's answer to a pair confirm request (OperationCommand.CMD_PAIRED_CONFIRM): whether to
 * pair, and the device user to bind (number, and the name an A3 scale shows).
 */
public class PairedConfirmInfo
{
	private final PairedConfirmState confirmState;
	/**
	 * Stays 0, and userName stays null, until set, so a confirmation built with only a state
	 * carries user number 0 and a null name.
	 */
	private int userNumber;
	private String userName;

	public PairedConfirmInfo(PairedConfirmState confirmState)
	{
		this.confirmState = confirmState;
	}

	public PairedConfirmState getConfirmState()
	{
		return confirmState;
	}

	public int getUserNumber()
	{
		return userNumber;
	}

	public void setUserNumber(int userNumber)
	{
		this.userNumber = userNumber;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
}
