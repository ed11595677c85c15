/*
 * Each severity has a pair of calls, each taking a pattern with parameters; the second of the pair
 * also takes a leading Throwable. Each severity also has an enabled check, so callers can skip
 * building costly arguments.
 */
package com.lanraria.fenbevio.diagnostic;

/**
 * Defines the minimal set of methods required of all Logger implementations.
 *
 */
public interface ILogger {

	String GetName();

	void Debug(String pattern, final Object... parameters);

	void Debug(Throwable throwable, String pattern, final Object... parameters);

	void Error(String pattern, final Object... parameters);

	void Error(Throwable throwable, String pattern, final Object... parameters);

	Boolean IsDebugEnabled();

	Boolean IsErrorEnabled();

	Boolean IsFatalEnabled();

	Boolean IsInfoEnabled();

	Boolean IsTraceEnabled();

	Boolean IsWarnEnabled();

	void Info(String pattern, final Object... parameters);

	void Info(Throwable throwable, String pattern, final Object... parameters);

	/**
	 * Takes the level as an argument and a ready message, not a pattern with parameters.
	 */
	void Log(Level level, String message);

	void Log(Level level, Throwable throwable, String message);

	void Fatal(String pattern, final Object... parameters);

	void Fatal(Throwable throwable, String pattern, final Object... parameters);

	void Trace(final Throwable throwable, String pattern, final Object... parameters);

	void Trace(String pattern, final Object... parameters);

	void Warn(String pattern, final Object... parameters);

	void Warn(final Throwable throwable, String pattern, final Object... parameters);
}
