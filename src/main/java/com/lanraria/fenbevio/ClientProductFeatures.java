package com.lanraria.fenbevio;

import annotations.FieldAlias;

import text.StringUtils;

import checks.ArgumentChecks;

/**
 * Indicates the features of the client product.
 */
public enum ClientProductFeatures {
	@FieldAlias("none")
	None( 0 ),
	@FieldAlias("remoteManagement")
	RemoteManagement( 0x01 ), 
	@FieldAlias("appMonitoring")
	AppMonitoring( 0x02 ),
	@FieldAlias("inputMonitoring")
	InputMonitoring( 0x04 ),
	@FieldAlias("desktopMonitoring")
	DesktopMonitoring( 0x08 ),
	@FieldAlias("userRestriction")
	UserRestriction( 0x10),
	/**
	 * 0x1e = AppMonitoring | InputMonitoring | DesktopMonitoring | UserRestriction (0x02 | 0x04 |
	 * 0x08 | 0x10).
	 */
	@FieldAlias("userMonitoring")
	UserMonitoring ( 0x1e ),
	@FieldAlias("shellReplacement")
	ShellReplacement ( 0x20 ),
	@FieldAlias("systemMaintenance")
	SystemMaintenance ( 0x40 ),
	@FieldAlias("printerManagement")
	PrinterManagement ( 0x80 ),
	@FieldAlias("systemMonitoring")
	SystemMonitoring ( 0xc0 ),
	/**
	 * 0xdf = RemoteManagement | UserMonitoring | SystemMonitoring (0x01 | 0x1e | 0xc0).
	 */
	@FieldAlias("thinClient")
	ThinClient( 0xdf ), 
	@FieldAlias("browser")
	Browser( 0x100 ), 
	@FieldAlias("eMailClient")
	EMailClient ( 0x200 ), 
	@FieldAlias("siteCaster")
	SiteCaster ( 0x400 ), 
	@FieldAlias("siteCasterClient")
	SiteCasterClient ( 0x4df ), 
	@FieldAlias("remoteClientStandardMask")
	RemoteClientStandardMask ( 0x7ff ),
	/**
	 * This has the same value as RemoteClientStandardMask, so valueOf(0x7ff) returns the
	 * earlier-declared RemoteClientStandardMask.
	 */
	@FieldAlias("richClientStandard")
	RichClientStandard ( 0x7ff ),
	@FieldAlias("paymentOperations")
	PaymentOperations ( 0x800 ),
	@FieldAlias("touchScreenKeyboard")
	TouchScreenKeyboard ( 0x1000 ), 
	@FieldAlias("internetContentFilter")
	InternetContentFilter ( 0x2000 ),
	@FieldAlias("richClientExtended")
	RichClientExtended ( 0x3fff ), 
	@FieldAlias("videoMail")
	VideoMail( 0x4000 ),
	@FieldAlias("telephony")
	Telephony( 0x8000 ),
	@FieldAlias("richClientUltimate")
	RichClientUltimate ( 0xffff ),
	@FieldAlias("tablet")
	Tablet ( 0x200000 ),
	@FieldAlias("tabletClientStandard")
	TabletClientStandard ( 0x2007ff );
	
	private final int value;
	
    private ClientProductFeatures( int value ) {
    	this.value = value;
    } 
    
    public int toInteger() {
        return value; 
    }
    
    /**
     * Only the exact value of a constant matches. Any other flag combination throws
     * IllegalArgumentException.
     */
    public static ClientProductFeatures valueOf( int value ) {
    	for( ClientProductFeatures sc : ClientProductFeatures.values() )
    		if( sc.toInteger() == value )
    			return sc;
    	
    	throw new IllegalArgumentException(  );
    }
    
    /**
     * The input is normalized, then compared to the constant name ignoring case, not to the
     * FieldAlias text. No match throws IllegalArgumentException.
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
