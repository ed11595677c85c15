/*
 * Builds the "sendPerformanceData" call from the PerformanceMonitor's counters, sending only
 * samples newer than seven days and at most maxInstanceInPacket samples in total. For each counter
 * it includes, GetData records the definition and the timestamp of the last sample it copied.
 * After a reply, ProcessResult uses this record to clear the sent data from the monitor, so
 * GetData must run first; each GetData call replaces the previous record.
 */
package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.performance.PerformanceMonitor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import validation.ArgumentChecks;

public class PerformanceDataClientCommand extends ClientCommandBase {
		
		public static final String MethodName = "sendPerformanceData";
		
		private static final Duration MaxCounterAge = Duration.standardDays(7);
		
		class CounterDefinition
		{
			@SerializedName("categoryName")
	        public String CategoryName;

	        @SerializedName("instanceName")
	        public String InstanceName;

	        @SerializedName("counterName")
	        public String CounterName;
		}
		
		class CounterValue
		{
			public CounterValue()
			{
				
			}
			
			@SerializedName("timeStamp")
            public DateTime TimeStamp;

            @SerializedName("value")
            public float Value;
		}
		
		class CounterData
		{
			@SerializedName("counterDefinition")
	        public CounterDefinition CounterDefinition;

	        @SerializedName("data")
	        public List<CounterValue> Data;
		}

		
		private final PerformanceMonitor performanceMonitor;
		/**
		 * Cap on the total number of samples across all counters in one packet.
		 */
		private final int maxInstanceInPacket;
		
		/**
		 * Parallel lists that GetData fills together; index i pairs a sent counter with its last
		 * sent timestamp.
		 */
		private List<com.lanraria.fenbevio.performance.CounterDefinition> counterDefinitions;
		private List<DateTime> latestDateTime;
		
		public PerformanceDataClientCommand(PerformanceMonitor performanceMonitor, int maxInstanceInPacket)
		{
			super(MethodName, 1);
			ArgumentChecks.notNull(performanceMonitor, "performanceMonitor");
			this.performanceMonitor = performanceMonitor;
			this.maxInstanceInPacket = maxInstanceInPacket;
		}
		
		@Override
		public ClientCommandData GetData() {
			latestDateTime = new ArrayList<DateTime>();
			counterDefinitions = new ArrayList<com.lanraria.fenbevio.performance.CounterDefinition>();
			List<CounterData> counterDataToSend = new ArrayList<CounterData>();
			// The cutoff is now minus seven days; only samples strictly newer than it are sent.
			DateTime dt = new DateTime(new DateTime().getMillis() - MaxCounterAge.getMillis());
			int curInstancesCount = 0;
			for (com.lanraria.fenbevio.performance.CounterData counterData : performanceMonitor.GetCounterData())
			{
				boolean needSend = false;
				// A counter with no sample newer than the cutoff is skipped entirely, and none of
				// its data is cleared later.
				for (com.lanraria.fenbevio.performance.CounterSample sample : counterData.Data)
				{
					if (sample.TimeStamp.getMillis() > dt.getMillis())
					{
						needSend = true;
						break;	
					}
				}
				if (needSend)
				{
					com.lanraria.fenbevio.performance.CounterDefinition def = counterData.CounterDefinition;
					CounterData data = new CounterData();
					data.CounterDefinition = new CounterDefinition();
					data.CounterDefinition.CategoryName = def.CategoryName;
					data.CounterDefinition.CounterName = def.CounterName;
					data.CounterDefinition.InstanceName = def.InstanceName;
					data.Data = new ArrayList<CounterValue>(counterData.Data.length);
					for (com.lanraria.fenbevio.performance.CounterSample sample : counterData.Data)
					{
						if (sample.TimeStamp.getMillis() > dt.getMillis())
						{
							CounterValue val = new CounterValue();
							val.TimeStamp = sample.TimeStamp;
							val.Value = sample.Value;
							data.Data.add(val);
						}
						// Checked after every sample, copied or not: with a cap of 10 and 7
						// samples already taken, the loop stops after the third copied sample.
						if (data.Data.size() >= maxInstanceInPacket - curInstancesCount)
						{
							break;
						}
					}
					counterDataToSend.add(data);
					// While the cap is positive, the room left is at least one, so the loop copied
					// the newer sample found above and Data is not empty; its last element is the
					// last sample copied in array order.
					latestDateTime.add(data.Data.get(data.Data.size() - 1).TimeStamp);
					counterDefinitions.add(def);
					curInstancesCount += data.Data.size();
					// Once the packet is full, the remaining counters wait for a later call.
					if (curInstancesCount >= maxInstanceInPacket)
					{
						break;
					}
				}
			}
			ClientCommandData clientData = new ClientCommandData(MethodName);
			clientData.AddDataElement(counterDataToSend);
			return clientData;
		}

		@Override
		public Type GetResultType() {
			return new TypeToken<CountClientCommandResult>(){}.getType();
		}

		@Override
		public void ProcessResult(ClientCommandResult result) {
			ArgumentChecks.notNull(result, "result");
			// A result of another type throws ClassCastException before anything is cleared.
			CountClientCommandResult res = (CountClientCommandResult)result;
			RemoveSentData();
			isCompleted = true;
		}
		
		public void RemoveSentData()
		{
			// Passes each sent counter, with its recorded last timestamp, to ClearCounterData.
			for (int i = 0; i < counterDefinitions.size(); i++)
			{
				performanceMonitor.ClearCounterData(counterDefinitions.get(i), latestDateTime.get(i));
			}
		}
}
