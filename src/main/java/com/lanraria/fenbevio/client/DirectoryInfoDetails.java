package com.lanraria.fenbevio.client;

public enum DirectoryInfoDetails
{

	/// <summary>
	/// Retrieves details only about the directory itself.
	/// </summary>
	Single(0),
	
	
	/// <summary>
	/// Retrieves details about the directory itself and its immediate children.
	/// </summary>
	ChildItems(1),
	
	/// <summary>
	/// Retrieves details about the directory itself, its immediate children, plus all their children recursively.
	/// </summary>
	Recursively(2);
	
	
	/**
	 * getValue returns this explicit number, so reordering the constants does not change it.
	 */
	private int value;
	
	private DirectoryInfoDetails(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
	
}
