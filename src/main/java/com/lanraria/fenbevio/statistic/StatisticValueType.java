package com.lanraria.fenbevio.statistic;

import com.google.gson.annotations.SerializedName;

/// <summary>
/// Specifies at runtime the data of a <see cref="T:LanraRia.Services.Statistic.StatisticSample"/> value.
/// </summary>
public enum StatisticValueType {
	/// <summary>
	/// The value is stored as a 32-bit signed integer.
	/// </summary>
	@SerializedName("Int32")
	Int32(11),

	/// <summary>
	/// The value is stored as a 64-bit signed integer.
	/// </summary>
	@SerializedName("Int64")
	Int64(12),

	/// <summary>
	/// The value is stored as a single-precision floating point number.
	/// </summary>
	@SerializedName("Float")
	Float(20),

	/// <summary>
	/// The value is stored as a double-precision floating point number.
	/// </summary>
	@SerializedName("Double")
	Double(21),

	/// <summary>
	/// The value is stored as a <see cref="T:System.Bool"/> value.
	/// </summary>
	@SerializedName("Boolean")
	Boolean(30);;

	/**
	 * The numeric code returned by toInteger. It differs from ordinal(); for example, Boolean is
	 * 30 while its ordinal is 4.
	 */
	private final int value;

	private StatisticValueType(int value) {
		this.value = value;
	}

	public int toInteger()
	{
		return this.value;
	}
}
