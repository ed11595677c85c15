package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

import strings.StringUtils;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.AppTracker;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.jobs.ClientCommandBase;
import com.lanraria.fenbevio.performance.CounterDefinition;
import com.lanraria.fenbevio.performance.PerformanceMonitor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

import validation.ArgumentChecks;

public class PerformanceDataDefinitionClientCommand extends ClientCommandBase {
  public static final String MethodName = "getPerformanceDataDefinition";

  private final PerformanceMonitor performanceMonitor;
  private final AppTracker appTracker;

  public PerformanceDataDefinitionClientCommand(PerformanceMonitor performanceMonitor, AppTracker appTracker) {
    super(MethodName, 1);
    ArgumentChecks.notNull(performanceMonitor, "performanceMonitor");
    ArgumentChecks.notNull(appTracker, "appTracker");

    this.performanceMonitor = performanceMonitor;
    this.appTracker = appTracker;
  }

  private class Definition {
    @SerializedName("categoryName")
    public String CategoryName;

    @SerializedName("counterName")
    public String CounterName;

    @SerializedName("instanceName")
    public String InstanceName;

    @SerializedName("queryIntervalInSeconds")
    public long QueryIntervalInSeconds;

    public Duration QueryInterval() {
      return Duration.standardSeconds(QueryIntervalInSeconds);
    }
  }

  private class PerformanceDataDefinitionResult extends ClientCommandResult {
    @SerializedName("definitions")
    public Definition[] Definitions;
  }

  private CounterDefinition ExpandDefinition(CounterDefinition definition) {

    if (appTracker == null || !StringUtils.isEqual(definition.CategoryName, "Process")) {
      return definition;
    }

    Ref<Integer> instanceIndex = new Ref<>(null);
    boolean isMonitored = CounterDefinition.IsMonitoredAppInstanceName(definition.InstanceName, instanceIndex);

    try {
      if (isMonitored) {

        Ref<Integer> appId = new Ref<>();
        String appName = definition.InstanceName;
        if (CounterDefinition.IsMonitoredAppInstanceName(appName, appId)) {

          String[] monitoredApps = appTracker.getAppNamesOrdered();
          if (appId.get() >= monitoredApps.length) {
            return null;
          }

          return CounterDefinition.CloneInstance(definition, monitoredApps[appId.get()]);
        }
      }
    } catch (Exception ex) {
      return null;
    }

    return definition;
  }

  @Override
  public ClientCommandData GetData() {
    return new ClientCommandData(MethodName);
  }

  @Override
  public void ProcessResult(ClientCommandResult result) {
    ArgumentChecks.notNull(result, "result");

    PerformanceDataDefinitionResult typedResult = (PerformanceDataDefinitionResult) result;

    List<CounterDefinition> counters = new ArrayList<CounterDefinition>(typedResult.Definitions.length);

    for (Definition remoteDefinition : typedResult.Definitions) {

      CounterDefinition definition = new CounterDefinition(-1, remoteDefinition.CategoryName, remoteDefinition.CounterName,
          remoteDefinition.InstanceName == null ? "" : remoteDefinition.InstanceName, remoteDefinition.QueryInterval());

      definition = ExpandDefinition(definition);
      if (definition != null) {
        counters.add(definition);
      }
    }

    performanceMonitor.setCounters(counters);

    isCompleted = true;
  }

  @Override
  public Type GetResultType() {
    return new TypeToken<PerformanceDataDefinitionResult>() {
    }.getType();
  }

}
