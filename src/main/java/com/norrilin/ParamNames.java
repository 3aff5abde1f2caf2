/*
 * Defines the string keys that Reader.paramGet and paramSet switch on, and that Reader.Create
 * reads back through Comm_GetParam. Each value equals its field name, so the case labels on these
 * constants match the keys passed in. Some keys are get-only: the version and temperature keys.
 * Others are set-only: the read plan, access password, tag-op antenna and check-port keys.
 */
package com.norrilin;

/**
 * Keys of Reader.paramGet/paramSet and of Communication.Comm_SetParam; each is its own name.
 */
public class ParamNames {
	/** Integer: 0 normal use, 2 firmware update. */
	public static final String Communication_mode = "Communication_mode";
	/** HardWareDetector.Module_Type. */
	public static final String Communication_module = "Communication_module";
	public static final String Reader_Antenna_CheckPort = "Reader_Antenna_CheckPort";
	public static final String Reader_Read_Plan = "Reader_Read_Plan";
	public static final String Reader_Region_HopTable = "Reader_Region_HopTable";
	public static final String Reader_Perma_Radio_PortPowerList = "Reader_Perma_Radio_PortPowerList";
	public static final String Reader_Region_Id = "Reader_Region_Id";
	public static final String Reader_Version_Hardware = "Reader_Version_Hardware";
	public static final String Reader_Version_Software = "Reader_Version_Software";
	public static final String Reader_Radio_Temperature = "Reader_Radio_Temperature";
	public static final String Reader_Gen2_AccessPassword = "Reader_Gen2_AccessPassword";
	/**
	 * Reader only checks this value against 1 to its antenna count.
	 */
	public static final String Reader_Tagop_Antenna = "Reader_Tagop_Antenna";
	public static final String Reader_Gen2_Session = "Reader_Gen2_Session";
	public static final String Reader_Perma_WorkProfile = "Reader_Perma_WorkProfile";
}
