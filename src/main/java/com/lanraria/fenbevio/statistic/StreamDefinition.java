package com.lanraria.fenbevio.statistic;

import com.google.gson.annotations.SerializedName;

public class StreamDefinition {

	/**
	 * The key that matches rows in the data table, so it must be unique among definitions. Marked
	 * transient, it stays out of serialization that honors the modifier.
	 */
	public final transient long Idx;

	/// <summary>
	/// Gets the name of the stream created by this definition.
	/// </summary>
	/// <value>The name.</value>
	@SerializedName("name")
	public final String Name;

	/// <summary>
	/// Gets the <see cref="StatisticValueType"/> of the stream created by this definition.
	/// </summary>
	/// <value>The <see cref="StatisticValueType"/>.</value>
	@SerializedName("valueType")
	public final StatisticValueType ValueType;

	/// <summary>
	/// Initializes a new instance of <see cref="StreamDefinition"/> with the specified values.
	/// </summary>
	/// <param name="idx">The index of the stream in the data table.</param>
	/// <param name="name">The name of the stream.</param>
	/// <param name="valueType">The value type of the stream.</param>
	public StreamDefinition(long idx, String name, StatisticValueType valueType)
	{
		Idx = idx;
		Name = name;
		ValueType = valueType;
	}
}
