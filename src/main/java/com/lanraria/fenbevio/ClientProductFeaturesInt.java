package com.lanraria.fenbevio;

/**
 * Indicates the features of the client product as integer.
 */
class ClientProductFeaturesInt {

	/**
	 * Remote management is enabled.
	 */
	public static final int RemoteManagement = 0x01;
	
	/**
	 * App monitoring is enabled.
	 */
	public static final int AppMonitoring = 0x02;
	
	/**
	 * Input monitoring is enabled.
	 */
	public static final int InputMonitoring = 0x04;
	
	/**
	 * Desktop monitoring is enabled.
	 */
	public static final int DesktopMonitoring = 0x08;
	
	/**
	 * User restriction is enabled.
	 */
	public static final int UserRestriction = 0x10;
	
	/**
	 * User monitoring = AppMonitoring | InputMonitoring | DesktopMonitoring | UserRestriction
	 */
	public static final int UserMonitoring = AppMonitoring | InputMonitoring | DesktopMonitoring | UserRestriction;

	/**
	 * Shell replacement is enabled.
	 */
	public static final int ShellReplacement = 0x20;
	
	/**
	 * System maintenance is enabled.
	 */
	public static final int SystemMaintenance = 0x40;

	/**
	 * Printer management is enabled.
	 */
	public static final int PrinterManagement = 0x80;
	
	/**
	 * System monitoring = PrinterManagement | SystemMaintenance
	 */
	public static final int SystemMonitoring = PrinterManagement | SystemMaintenance;

	/**
	 * ThinClient = RemoteManagement | UserMonitoring | SystemMonitoring
	 */
	public static final int ThinClient = 0xdf;

	/**
	 * SiteCasterClient = ThinClient | SiteCaster
	 */
	public static final int SiteCasterClient = 0x4df;

	/**
	 * RemoteClientStandardMask = PaymentOperations - 1
	 */
	public static final int RemoteClientStandardMask = 0x7ff;

	/**
	 * RichClientStandard = RemoteClientStandardMask
	 */
	public static final int RichClientStandard = RemoteClientStandardMask;

	/**
	 * RichClientExtended = RemoteClientStandardMask | PaymentOperations | TouchScreenKeyboard | InternetContentFilter
	 */
	public static final int RichClientExtended = 0x3fff;

	/**
	 * RichClientUltimate = RichClientExtended | VideoMail | Telephony
	 */
	public static final int RichClientUltimate = 0xffff;
	
	/**
	 * The client is a Payment Operations client application.
	 */
	public static final int PaymentOperations = 0x800;

	/**
	 * The client is running on tablet.
	 */
	public static final int Tablet = 0x200000;
	
	/**
	 * TabletClientStandard = RemoteClientStandardMask | Tablet
	 */
	public static final int TabletClientStandard = 0x2007ff;
	
	/**
	 * The client is running on a mobile device.
	 */
	public static final int Mobile = 0x100000;

	/**
	 * No features available.
	 */
	public static final int None = 0;
	
	/**
	 * Browser
	 */
	public static final int Browser = 0x100;
	
	/**
	 * EMailClient
	 */
	public static final int EMailClient = 0x200;

	/**
	 * VideoMail
	 */
	public static final int VideoMail = 0x4000;

	/**
	 * Telephony
	 */
	public static final int Telephony = 0x8000;

	/**
	 * SiteCaster
	 */
	public static final int SiteCaster = 0x400;
	
	/**
	 * TouchScreenKeyboard
	 */
	public static final int TouchScreenKeyboard = 0x1000;
	
	/**
	 * InternetContentFilter
	 */
	public static final int InternetContentFilter = 0x2000;
}
