package com.lanraria.fenbevio.statistic;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * A single timestamped value of a stream. To be stored, Value must have the Java type that matches
 * the stream's StatisticValueType.
 */
public class StatisticSample {

	/// <summary>
	/// Initializes a new instance of <see cref="StatisticSample"/>.
	/// </summary>
	/// <param name="sample">The source of the values.</param>
	public StatisticSample(StatisticSample sample) {
		// The copy shares the same DateTime and value objects with the source.
		if (sample == null)
			throw new IllegalArgumentException("sample");
		
		TimeStamp = sample.TimeStamp;
		Value = sample.Value;
	}

	/// <summary>
	/// Initializes a new instance of <see cref="StatisticSample"/> with the specified TimeStamp and Value
	/// </summary>
	/// <param name="timeStamp"></param>
	/// <param name="value"></param>
	public StatisticSample(DateTime timeStamp, Object value) {
		// There is no null check here; a null timestamp only fails when the sample is stored.
		TimeStamp = timeStamp;
		Value = value;
	}

	/// <summary>
	/// Gets the associated point in time with the value.
	/// </summary>
	/// <value>The time stamp.</value>
	@SerializedName("timeStamp")
	public final DateTime TimeStamp;

	/// <summary>
	/// Gets the associated value of the sample.
	/// </summary>
	/// <value>The value.</value>
	@SerializedName("value")
	public final Object Value;
}
