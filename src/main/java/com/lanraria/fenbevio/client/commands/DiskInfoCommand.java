/*
 * Builds the "sendDiskInfos" call with one DiskInfo for each filesystem root that the Environment
 * returns when GetData runs. The list goes as one data element, and the reply is read as a
 * CountClientCommandResult. Each root gets its canonical path with a trailing separator, plus its
 * total and free space from File.
 */
package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.fenbevio.jobs.ClientCommandBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DiskInfoCommand extends ClientCommandBase {
	
	/**
	 * Drive categories with fixed numeric codes 0 to 6, exposed through getValue.
	 */
	public enum DriveType
	{
		Unknown(0),
		NoRootDirectory(1),
		Removable(2),
		Fixed(3),
		Network(4),
		CDRom(5),
		Ram(6);
		
		private int value;
		
		private DriveType(int value)
		{
			this.value = value;
		}
		
		public int getValue() {return this.value; }
	}
	
	public static class DiskInfo
	{
		@SerializedName("availableFreeSpace")
		public long AvailableFreeSpace;

		@SerializedName("label")
		public String Label;

		@SerializedName("driveType")
		public DriveType DriveType;

		@SerializedName("rootPath")
		public String RootPath;

		@SerializedName("serial")
		public int Serial;

		@SerializedName("fsName")
		public String FsName;

		@SerializedName("flags")
		public int Flags;

		@SerializedName("totalSize")
		public long TotalSize;

	}
	
	private static final String MethodName = "sendDiskInfos";
	private final boolean removable;
	private final Environment environment;
	
	public DiskInfoCommand(Environment environment, boolean removableDrives)
	{
		super(MethodName, 1);
		removable = removableDrives;
		this.environment = environment;
	}
	
	private DiskInfo GetDriveInformation(File drive)
	{
		DiskInfo info = new DiskInfo();
		try
		{
			info.RootPath = drive.getCanonicalPath();
			// Adds a trailing separator, so "/storage" becomes "/storage/"; a path already ending
			// in / or \ is left as it is.
			if (!info.RootPath.endsWith("/") && !info.RootPath.endsWith("\\"))
			{
				info.RootPath += File.separatorChar;
			}
			info.DriveType = DriveType.Unknown;
		}
		catch (IOException ex)
		{
			// A path that cannot be resolved is sent as null.
			info.RootPath = null;
			info.DriveType = DriveType.Unknown;
		}
		
		// DriveType is always Unknown at this point, so the switch breaks and the sizes are
		// gathered whether or not removable is set.
		if (!removable)
		{
			// other drive kinds are reported without size information
			switch (info.DriveType)
			{
				case Fixed:
				case Network:
				case Unknown:
				{
					break;
				}
				default:
				{
					return info;
				}
			}
		}
		// Label, serial, filesystem name and flags get fixed empty or zero values; only the two
		// sizes are measured.
		info.Label = "";
		info.Serial = 0;
		info.FsName = "";
		info.Flags = 0;
		info.TotalSize = drive.getTotalSpace();
		info.AvailableFreeSpace = drive.getFreeSpace();
		return info;
	}
	
	@Override
	public ClientCommandData GetData() {
		List<DiskInfo> drives = new ArrayList<DiskInfo>();
		File[] filesystemRoots = environment.getDrives();
        for (File file : filesystemRoots) 
        {
        	drives.add(GetDriveInformation(file));
        }
        ClientCommandData data = new ClientCommandData(MethodName);
        data.AddDataElement(drives);
		return data;
	}

	@Override
	public Type GetResultType() {
		return (new TypeToken<CountClientCommandResult>(){}).getType();
	}
	
}
