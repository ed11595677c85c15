package com.lanraria.fenbevio.client.commands;

import com.google.gson.annotations.SerializedName;

import strings.StringUtils;

import bolts.CancellationToken;

import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.client.DirectoryInfoDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class SerializableFileInfo {
  public String Name;

  @SerializedName("attributes")
  public String AttributesAsStr;

  public DateTime Modified;

  public int Checksum;

  public String Directory;

  public long Size;

  public String Architecture;

  public String Version;

  public String Description;

  public List<SerializableFileInfo> Children;

  public SerializableFileInfo Parent;

  public Exception Error;

  public static SerializableFileInfo FromFileInfo(File fileInfo, boolean omitPath, boolean getName) {
    SerializableFileInfo result = new SerializableFileInfo();
    result.Name = !getName ? "" : fileInfo.getName();
    if (!omitPath)
    {
      result.Directory = StringUtils.isNullOrEmpty(result.Name) ? fileInfo.getPath() : fileInfo.getParent();
    }

    result.AttributesAsStr = null;
    if (fileInfo.isHidden())
    {
      result.AttributesAsStr = FileAttributes.Hidden.toString();
    }

    if (fileInfo.isDirectory())
    {
      result.AttributesAsStr = (result.AttributesAsStr == null) ? FileAttributes.Directory.toString() : (result.AttributesAsStr + ", " + FileAttributes.Directory.toString());
    }
    if (result.AttributesAsStr == null)
    {
      result.AttributesAsStr = FileAttributes.Normal.toString();
    }

    result.Modified = new DateTime(fileInfo.lastModified());
    result.Architecture = "Unknown";
    if (fileInfo.isFile())
    {
      result.Size = fileInfo.length();
    }

    return result;
  }

  public static SerializableFileInfo GetFileInfo(String path, DirectoryInfoDetails details, String filter,
      long skip, long take, final CancellationToken cancellationToken) {
    try {
      File fileInfo = new File(path);
      if (!fileInfo.exists()) {
        SerializableFileInfo result = new SerializableFileInfo();
        result.Directory = fileInfo.getParent();
        result.Name = fileInfo.getName();
        return result;
      }

      if (!fileInfo.isDirectory())
        return FromFileInfo(fileInfo, false, true);
      else
        return WriteInformationElement(fileInfo, details, filter, false, false, new Ref<Long>(skip),
            new Ref<Long>(take), cancellationToken);

    } catch (Exception e) {
      File fileInfo = new File(path);
      SerializableFileInfo result = new SerializableFileInfo();
      result.Directory = fileInfo.getParent();
      result.Name = fileInfo.getName();
      result.Error = new Exception(e.getMessage());
      return result;
    }
  }

  private static SerializableFileInfo WriteInformationElement(File directoryInfo, DirectoryInfoDetails details,
      String filter, boolean omitPath, boolean omitFilename, Ref<Long> skip, Ref<Long> take,
      CancellationToken cancellationToken) {

    boolean recursively = details == DirectoryInfoDetails.Recursively;
    boolean flag = directoryInfo.isDirectory();
    SerializableFileInfo result = FromFileInfo(directoryInfo, omitPath, !omitFilename);
    if (flag && details != DirectoryInfoDetails.Single) {

      File parentDirectoryInfo = directoryInfo.getParentFile();
      if (parentDirectoryInfo != null && parentDirectoryInfo.listFiles() != null) {

        result.Parent = FromFileInfo(parentDirectoryInfo, omitPath, false);
        result.Parent.Name = "..";

      }

      DirectoryInfoDetails details2 = !recursively ? DirectoryInfoDetails.Single : DirectoryInfoDetails.Recursively;
      List<SerializableFileInfo> list = new ArrayList<SerializableFileInfo>();

      File[] array = directoryInfo.listFiles(entry -> {
        return entry.isDirectory();
      });

      for (File directoryInfo2 : array) {
        if (take.get() == 0L || cancellationToken.isCancellationRequested())
          break;

        boolean matches = StringUtils.isEmpty(filter)
            || StringUtils.indexOf(directoryInfo2.getName(), filter) != -1;

        boolean flag2 = matches && take.get() > 0L;
        if (flag2) {
          take.set(take.get() - 1L);
        }

        SerializableFileInfo item = WriteInformationElement(directoryInfo2, details2, filter, true, false,
            skip, take, cancellationToken);

        if (flag2) {
          take.set(take.get() + 1L);
        }

        boolean flag3 = item.Children != null && item.Children.size() > 0;
        if (matches || flag3) {
          if (!matches || skip.get() <= 0L) {
            if (matches && take.get() > 0L) {
              take.set(take.get() - 1L);
            }

            list.add(item);
          } else {
            skip.set(skip.get() - 1L);
          }
        }
      }

      array = directoryInfo.listFiles(entry -> {
        return entry.isFile();
      });

      for (File directoryInfo2 : array) {
        if (StringUtils.isEmpty(filter) || StringUtils.indexOf(directoryInfo2.getName(), filter) != -1) {
          if (skip.get() > 0L) {
            skip.set(skip.get() - 1L);
          } else {
            if (take.get() == 0L)
              break;
            if (take.get() > 0L) {
              take.set(take.get() - 1L);
            }

            list.add(WriteInformationElement(directoryInfo2, DirectoryInfoDetails.Single, filter, true,
                false, skip, take, cancellationToken));
          }
        }
      }

      result.Children = list;
    }
    return result;
  }

  public enum FileAttributes {
    ReadOnly(0x00000001),
    Hidden(0x00000002),
    System(0x00000004),
    Directory(0x00000010),
    Archive(0x00000020),
    Device(0x00000040),
    Normal(0x00000080),
    Temporary(0x00000100),
    SparseFile(0x00000200),
    ReparsePoint(0x00000400),
    Compressed(0x00000800),
    Offline(0x00001000),
    NotContentIndexed(0x00002000),
    Encrypted(0x00004000),
    IntegrityStream(0x00008000),
    NoScrubData(0x00020000);

    private FileAttributes(int i) {
      value = i;
    }

    public int getValue() {
      return value;
    }

    private int value;
  }
}
