/*
 * Lists client product features as int bit masks, where single features take one bit and bundles
 * are the OR of others. Gson reads and writes each constant by its @SerializedName text, while
 * valueOf(int) and valueOfCI map back to a constant.
 */
package com.lanraria.fenbevio;

import com.google.gson.annotations.SerializedName;

import strings.StringUtils;

import validation.ArgumentChecks;

/**
 * Indicates the features of the client product.
 */
public enum ClientProductFeatures {
	@SerializedName("none")
	None( 0 ),
	@SerializedName("remoteManagement")
	RemoteManagement( 0x01 ), 
	@SerializedName("appMonitoring")
	AppMonitoring( 0x02 ),
	@SerializedName("inputMonitoring")
	InputMonitoring( 0x04 ),
	@SerializedName("desktopMonitoring")
	DesktopMonitoring( 0x08 ),
	@SerializedName("userRestriction")
	UserRestriction( 0x10),
	/**
	 * 0x1e = AppMonitoring 0x02 | InputMonitoring 0x04 | DesktopMonitoring 0x08 | UserRestriction
	 * 0x10.
	 */
	@SerializedName("userMonitoring")
	UserMonitoring ( 0x1e ),
	@SerializedName("shellReplacement")
	ShellReplacement ( 0x20 ),
	@SerializedName("systemMaintenance")
	SystemMaintenance ( 0x40 ),
	@SerializedName("printerManagement")
	PrinterManagement ( 0x80 ),
	/**
	 * 0xc0 = SystemMaintenance 0x40 | PrinterManagement 0x80.
	 */
	@SerializedName("systemMonitoring")
	SystemMonitoring ( 0xc0 ),
	/**
	 * 0xdf = RemoteManagement 0x01 | UserMonitoring 0x1e | SystemMonitoring 0xc0.
	 */
	@SerializedName("thinClient")
	ThinClient( 0xdf ), 
	@SerializedName("browser")
	Browser( 0x100 ), 
	@SerializedName("eMailClient")
	EMailClient ( 0x200 ), 
	@SerializedName("siteCaster")
	SiteCaster ( 0x400 ), 
	/**
	 * 0x4df = ThinClient 0xdf | SiteCaster 0x400.
	 */
	@SerializedName("siteCasterClient")
	SiteCasterClient ( 0x4df ), 
	/**
	 * 0x7ff sets every bit below PaymentOperations 0x800.
	 */
	@SerializedName("remoteClientStandardMask")
	RemoteClientStandardMask ( 0x7ff ),
	/**
	 * Same value as RemoteClientStandardMask, so valueOf(0x7ff) returns that earlier constant,
	 * never this one.
	 */
	@SerializedName("richClientStandard")
	RichClientStandard ( 0x7ff ),
	@SerializedName("paymentOperations")
	PaymentOperations ( 0x800 ),
	@SerializedName("touchScreenKeyboard")
	TouchScreenKeyboard ( 0x1000 ), 
	@SerializedName("internetContentFilter")
	InternetContentFilter ( 0x2000 ),
	/**
	 * 0x3fff = 0x7ff | PaymentOperations 0x800 | TouchScreenKeyboard 0x1000 |
	 * InternetContentFilter 0x2000.
	 */
	@SerializedName("richClientExtended")
	RichClientExtended ( 0x3fff ), 
	@SerializedName("videoMail")
	VideoMail( 0x4000 ),
	@SerializedName("telephony")
	Telephony( 0x8000 ),
	/**
	 * 0xffff = RichClientExtended 0x3fff | VideoMail 0x4000 | Telephony 0x8000.
	 */
	@SerializedName("richClientUltimate")
	RichClientUltimate ( 0xffff ),
	@SerializedName("tablet")
	Tablet ( 0x200000 ),
	/**
	 * 0x2007ff = RemoteClientStandardMask 0x7ff | Tablet 0x200000.
	 */
	@SerializedName("tabletClientStandard")
	TabletClientStandard ( 0x2007ff );
	
	private final int value;
	
    private ClientProductFeatures( int value ) {
    	this.value = value;
    } 
    
    public int toInteger() {
        return value; 
    }
    
    /**
     * Needs an exact match and does not decompose masks: valueOf(0x03) throws although
     * RemoteManagement | AppMonitoring is 0x03, and equal values resolve to the first constant
     * declared.
     */
    public static ClientProductFeatures valueOf( int value ) {
    	for( ClientProductFeatures sc : ClientProductFeatures.values() )
    		if( sc.toInteger() == value )
    			return sc;
    	
    	throw new IllegalArgumentException(  );
    }
    
    /**
     * The input is normalized, then compared to the constant name ignoring case, not to the
     * @SerializedName text. No match throws IllegalArgumentException.
     */
    public static ClientProductFeatures valueOfCI( String searched ) {
    	ArgumentChecks.notNullOrBlank( searched, "searched" );
        searched = StringUtils.normalize( searched );
    	for( ClientProductFeatures cf : ClientProductFeatures.values() )
    		if( cf.name().equalsIgnoreCase( searched ))
    			return cf;
    	
    	throw new IllegalArgumentException(  );    	
    }
}
