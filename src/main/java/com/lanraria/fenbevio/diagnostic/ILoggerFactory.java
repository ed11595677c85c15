/*
 * Creates a logger by name; data sources pass their log facility.
 */
package com.lanraria.fenbevio.diagnostic;

public interface ILoggerFactory {
  ILogger Create(String name);
}
