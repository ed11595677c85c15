package com.lanraria.fenbevio.statistic;

import com.google.gson.annotations.SerializedName;

/// <summary>
/// Defines a container with all available <see cref="T:LanraRia.Services.Statistic.StatisticSample"/> values of one defined statistic stream.
/// </summary>
public class StreamData {

	/// <summary>
	/// Gets this data series's <see cref="T:LanraRia.Services.Statistic.StreamDefinition"/>.
	/// </summary>
	/// <value>The <see cref="T:LanraRia.Services.Statistic.StreamDefinition"/> of this data.</value>
	@SerializedName("streamDefinition")
	public final StreamDefinition StreamDefinition;

	/// <summary>
	/// Gets the <see cref="T:LanraRia.Services.Statistic.StatisticSample"/> values of this data series.
	/// </summary>
	/// <value>The sampled values of this data.</value>
	@SerializedName("data")
	public final StatisticSample[] Data;

	/// <summary>
	/// Initializes a new instance of <see cref="StreamData"/> with the given <see cref="StreamDefinition"/> and
	/// <see cref="StatisticSample"/> collection.
	/// </summary>
	/// <param name="streamDefinition">The stream definition.</param>
	/// <param name="data">The sample data.</param>
	public StreamData(StreamDefinition streamDefinition,
			StatisticSample[] data)
	{
		// The array is kept as passed. GetStreamData always supplies a non-null array, possibly
		// empty and sorted by timestamp.
		StreamDefinition = streamDefinition;
		this.Data = data;
	}
}
