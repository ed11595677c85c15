/*
 * Writes one configuration value into the blackboard from job arguments. RunMethod reads the key,
 * the value text and a value-type code, and can optionally expand environment variables and
 * validate the result as a rooted path. It then converts the text with StringToValue and stores
 * it. Any failure becomes a JobException with JobResult.JobException, and only success sets the
 * job Completed.
 */
package com.lanraria.fenbevio.jobs;

import types.ValueType;

import app.files.PathUtils;

import bolts.Task;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;

import validation.ArgumentChecks;

public class ChangeConfigParamClientJob extends ClientJobBase {
	
	public ChangeConfigParamClientJob(BlackboardManagerInterface bbm,
			Environment envdesc) {
		super(Name);
		
		ArgumentChecks.checkNotNull(bbm, "ak_BlackboardManager");
		
		this.blackboardManager = bbm;
		this.environmentDescription = envdesc;
	}

	/**
	 * Each case returns a boxed Java value; the unsigned 32 and 64 bit types use the unsigned
	 * parsers, so "4294967295" as UInt32 is stored as the int -1. Types not listed fall through to
	 * the IllegalArgumentException.
	 */
	private static Object StringToValue(String value, ValueType vtype) {
		switch(vtype) {
		case String: return value;
		case Boolean: return Boolean.parseBoolean(value);
		case SInt8: return Byte.parseByte(value);
		case UInt8: return parseUInt8(value);
		case SInt16: return Integer.parseInt(value);
		case UInt16: return Integer.parseInt(value);
		case SInt32: return Integer.parseInt(value);
		case UInt32: return Integer.parseUnsignedInt(value);
		case SInt64: return Long.parseLong(value);
		case UInt64: return Long.parseUnsignedLong(value);
		case Real32: return Float.parseFloat(value);
		case Real64: return Double.parseDouble(value);
		}
		
		throw new IllegalArgumentException("Value type " + vtype.toString() + " is not supported");
	}

	/**
	 * Accepts 0 to 255 and narrows to a signed byte, so "200" becomes -56, while "256" or "-1"
	 * throw NumberFormatException.
	 */
	private static byte parseUInt8(String value) {
		int v = Integer.parseInt(value);
		if(v < 0 || v > 255)
			throw new NumberFormatException("Value out of range for UInt8: " + value);
		return (byte)v;
	}
	
	@Override
	protected Task<Boolean> RunMethod(ISuspendNextJob sco) throws JobException {
		String blackboardKey = GetArgumentByName("name", null);
		if(blackboardKey == null)
			throw new JobException(this, "Argument 'name' missing.", JobResult.IncompleteJobInfo);
		
		String blackboardValueStr = GetArgumentByName("value", null);
		if(blackboardValueStr == null)
			throw new JobException(this, "Argument 'value' missing.", JobResult.IncompleteJobInfo);

		// Without a value-type argument, the value is stored as a String.
		int typecode = (int)GetArgumentByName("value-type", ValueType.String.getCode());

		try	{
			boolean resolveEnvironmentVariables = GetArgumentByName("resolve-env-vars", false);
			// environmentDescription is used only on this path: expansion runs on the normalized
			// path, and then leftover user variables, a relative path or invalid characters each
			// abort the job.
			if(resolveEnvironmentVariables) {
				blackboardValueStr = environmentDescription.expandPath(PathUtils.normalizePath(blackboardValueStr));
				if(environmentDescription.ContainsUserVariables(blackboardValueStr))
					throw new Exception("Invalid path. Not all variables could be resolved.");
				if(PathUtils.isRelativePath(blackboardValueStr))
					throw new Exception("Path is not rooted.");
				if(PathUtils.hasInvalidChars(blackboardValueStr))
					throw new Exception("Path contains invalid characters.");
			}
			Object value = ChangeConfigParamClientJob.StringToValue(blackboardValueStr, ValueType.fromCode(typecode));
			blackboardManager.Set(blackboardKey, value);
		} catch(Exception ex) {
			throw new JobException(this, ex.getMessage(), JobResult.JobException);
		}
		
		SetState(JobExecutionState.Completed);
		
		return Task.forResult(true);
		
		
	}
	
	private BlackboardManagerInterface blackboardManager;
	private final Environment environmentDescription;

	public static final String Name = "ChangeConfigParam";
}
