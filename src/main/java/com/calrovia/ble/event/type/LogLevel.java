/*
 * Lists the kinds of action log lines, each with a fixed numeric value that getValue returns.
 */
package com.calrovia.ble.event.type;

/**
 * The kinds of lines in the action log. Kinds whose printed name is 16 characters or longer have a
 * value of 0xf000 or above, so their log line gets one tab after the name instead of two.
 */
public enum LogLevel {
	/**
	 * Short names take the gapless run 0x1000 to 0x1015 in declaration order, and long ones take
	 * 0xf000 to 0xf009. A new kind must take the next free value of the range its name length
	 * picks, or its line gets the wrong number of tabs.
	 */
	Start_SDK(0x1000),
	App_Message(0x1001),
	Start_Scan(0x1002),
	Start_Service(0x1003),
	Stop_Service(0x1004),
	Connect_Device(0x1005),
	Connect_Timeout(0x1006),
	Connect_State_Change(0xf000),
	Discover_Service(0xf001),
	Enable_Character(0xf002),
	Read_Character(0x1007),
	Read_Response(0x1008),
	Receive_Data(0x1009),
	Data_Parse(0x100a),
	Write_Response(0x100b),
	Write_Push_Msg(0x100c),
	Write_Call_Msg(0x100d),
	Push_Message(0x100e),
	Message_Remind(0x100f),
	Call_State_Changed(0xf003),
	Pair_Results(0x1010),
	Upgrade_Message(0x1011),
	Operating_Msg(0x1012),
	Callback_Message(0xf004),
	Gatt_Message(0x1013),
	Reconnect_Message(0xf005),
	Cancel_Reconnect(0xf006),
	Cancel_Connection(0xf007),
	Abnormal_Disconnect(0xf008),
	Close_Gatt(0x1014),
	Warning_Message(0x1015),
	Program_Exception(0xf009);

	private final int value;

	private LogLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
