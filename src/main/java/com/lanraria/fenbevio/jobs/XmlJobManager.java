/*
 * Keeps an in-memory list of client jobs and mirrors the persistent ones into an XML file. The
 * constructor loads the file. Each Job element with Idx, Name and an Arguments block is rebuilt
 * through the job creator, added without saving, and given its stored state and progress. Adding
 * or removing a persistent job through the public methods rewrites the whole file and subscribes
 * or unsubscribes this manager as the job's state listener, so later state changes rewrite it
 * again. Reading and writing the file both lock on the filePath string, and close() closes
 * persistent jobs before a final save.
 */
package com.lanraria.fenbevio.jobs;

import android.util.Xml;

import app.files.FileUtils;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlJobManager
  implements IClientJobManager, IPersistentJobStateChangedListener
{
  private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.Jobs");
  /**
   * Path of the job file, also used as the lock object, so the file read in LoadJobs and the
   * writes in SaveJobs on this manager do not interleave.
   */
  private final String filePath;
  private final IClientJobCreator jobCreator;
  /**
   * Jobs in insertion order; nothing checks for duplicates, so the same job added twice appears
   * twice.
   */
  private final List<IClientJob> jobs = new ArrayList();

  /**
   * Loads during construction: a missing file leaves the list empty, and an unreadable one is
   * deleted (see LoadJobs).
   */
  public XmlJobManager(IClientJobCreator jobCreator, String filePath)
  {
    this.filePath = filePath;
    this.jobCreator = jobCreator;
    LoadJobs();
  }

  /**
   * Returns null when the creator has no job for jobName or returns one that is not a
   * PersistentJob; otherwise the idx and arguments read from the file are set on it before the
   * cast.
   */
  private PersistentJob CreateJob(String jobIdx, String jobName, Map<String, String> pmArguments)
  {
    IClientJob job = this.jobCreator.Create(jobName);
    if ((job == null) || (!(job instanceof PersistentJob)))
      return null;
    job.SetJobIdx(jobIdx);
    job.SetArguments(pmArguments);
    return (PersistentJob)job;
  }

  // Skips the current element including its children and stops at the next start or end tag.
  private void GoToNextSibling(XmlPullParser parser)
    throws XmlPullParserException, IOException
  {
    // A nested start tag recurses, so its whole subtree is consumed before this loop sees the
    // closing tag.
    while ((parser.getEventType() != XmlPullParser.END_TAG) && (parser.getEventType() != XmlPullParser.END_DOCUMENT))
    {
      parser.next();
      while (parser.getEventType() == XmlPullParser.START_TAG)
        GoToNextSibling(parser);
    }
    // Consumes the element's own end tag, so the caller's loop does not mistake it for the end of
    // the enclosing element.
    if (parser.getEventType() == XmlPullParser.END_TAG)
      parser.next();
    // Steps over text and whitespace up to the next tag; reaching the end of the document also
    // stops it.
    while ((parser.getEventType() != XmlPullParser.START_TAG) && (parser.getEventType() != XmlPullParser.END_TAG))
    {
      if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
        return;
      parser.next();
    }
  }

  /**
   * Returns the list copied into an array, so callers changing the array do not change the
   * manager's jobs.
   */
  public IClientJob[] GetJobs()
  {
    return this.jobs.toArray(new IClientJob[0]);
  }

  /**
   * A null name returns every job; otherwise Objects.equals selects exact matches, e.g. "Copy"
   * skips jobs named "copy" or with a null name.
   */
  public IClientJob[] GetJobs(String name)
  {
    List<IClientJob> matchingJobs = new ArrayList<>();
    Iterator<IClientJob> it = this.jobs.iterator();
    while ((it != null) && (it.hasNext()))
    {
      IClientJob job = it.next();
      if ((name != null) && (!Objects.equals(job.GetName(), name)))
        continue;
      matchingJobs.add(job);
    }
    IClientJob[] result = new IClientJob[matchingJobs.size()];
    matchingJobs.toArray(result);
    return result;
  }

  public boolean HasJob()
  {
    return this.jobs.size() > 0;
  }

  /**
   * Returns quietly when the file is absent. Any failure while parsing, including a non-numeric
   * Progress, deletes the file and logs a warning, and jobs restored before the failure stay in
   * the list. If deleting also fails, only an error is logged; nothing is rethrown from inside the
   * try.
   */
  public void LoadJobs()
  {
    if (!new File(this.filePath).exists())
      return;
    synchronized (this.filePath)
    {
      try
      {
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        xmlPullParserFactory.setNamespaceAware(true);
        XmlPullParser xmlParser = xmlPullParserFactory.newPullParser();
        // try-with-resources closes the reader when parsing throws, before the outer catch deletes
        // the file.
        try (Reader reader = new FileReader(this.filePath)) {
            xmlParser.setInput(reader);
            LoadJobs(xmlParser);
        }
      }
      catch (Exception ex)
      {
        try
        {
            FileUtils.deleteFile(new File(filePath), true);
            Log.Warn(ex, "Could not read jobs. Trying to run with an empty job list. Deleted unreadable job file (" +
                filePath + "). Exception reading jobs: " + ex.getMessage());
        }
        catch(Exception ex1)
        {
            Log.Error(ex1, "Could neither read jobs nor delete the job file. Trying to run with an empty job list. Exception reading jobs: " +
                ex.getMessage() + "\nException deleting the file (" + filePath + "): " +
                ex1.getMessage());

        }
      }
    }
  }

  /**
   * Expects ResumableJobs as the first element; any other root throws IOException, which makes the
   * caller delete the file. After that it walks the document event by event, handling each Job
   * start tag and stepping over every other event.
   */
  private void LoadJobs(XmlPullParser parser)
    throws IOException, XmlPullParserException
  {
    parser.next();
    if ((parser.getEventType() != XmlPullParser.START_TAG) || (!parser.getName().equals("ResumableJobs")))
      throw new IOException("Could not load job information, invalid format!");
    while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
    {
      if ((parser.getEventType() != XmlPullParser.START_TAG) || (!parser.getName().equals("Job")))
      {
        parser.next();
        continue;
      }
      // Defaults for a Job that lacks the attribute: progress 0, and a null idx or name, which
      // later causes the job to be skipped.
      int progress = 0;
      String jobIdx = null;
      String jobName = null;
      String jobStateName = null;
      for (int i = 0; i < parser.getAttributeCount(); i++)
      {
        switch (parser.getAttributeName(i))
        {
        default:
          break;
        case "Idx":
          jobIdx = parser.getAttributeValue(i);
          break;
        case "Name":
          jobName = parser.getAttributeValue(i);
          break;
        case "State":
          jobStateName = parser.getAttributeValue(i);
          break;
        case "Progress":
          // parseInt throws NumberFormatException for a value like "40%", which aborts the whole
          // load, not only this job.
          progress = Integer.parseInt(parser.getAttributeValue(i));
          break;
        }
      }
      // Stays null unless an Arguments element is found, and a job without one is dropped at the
      // check below; an empty Arguments element still yields an empty table and keeps the job.
      Hashtable<String, String> arguments = null;
      // Advances through the Job's content until the first end tag. When Arguments comes first,
      // that is the Arguments end tag. When another element comes first, that element's end tag
      // stops the loop and arguments stays null.
      while ((parser.getEventType() != XmlPullParser.END_TAG) && (parser.getEventType() != XmlPullParser.END_DOCUMENT))
      {
        parser.next();
        if ((parser.getEventType() != XmlPullParser.START_TAG) || (!parser.getName().equals("Arguments")))
          continue;
        arguments = new Hashtable<>();
        parser.next();
        // Inside Arguments, this loop reads Argument tags, skips any other element whole with
        // GoToNextSibling and steps over text, until the Arguments end tag.
        while ((parser.getEventType() != XmlPullParser.END_TAG) && (parser.getEventType() != XmlPullParser.END_DOCUMENT))
        {
          if ((parser.getEventType() == XmlPullParser.START_TAG) && (parser.getName().equals("Argument")))
          {
            String argName = null;
            String argValue = null;
            for (int j = 0; j < parser.getAttributeCount(); j++)
            {
              String attributeName = parser.getAttributeName(j);
              if (attributeName.equals("Name"))
              {
                argName = parser.getAttributeValue(j);
                continue;
              }
              if (!attributeName.equals("Value"))
                continue;
              argValue = parser.getAttributeValue(j);
            }
            // An Argument missing Name or Value is ignored, and a repeated Name keeps the last
            // value, since put replaces the earlier entry.
            if ((argName != null) && (argValue != null))
              arguments.put(argName, argValue);
            // Leaves the parser on the next sibling tag or on the Arguments end tag, which ends
            // this loop.
            GoToNextSibling(parser);
            continue;
          }
          if (parser.getEventType() == XmlPullParser.START_TAG)
          {
            GoToNextSibling(parser);
            continue;
          }
          parser.next();
        }
      }
      // A job is restored only when Idx, Name and an Arguments block are all present.
      if ((jobIdx != null) && (jobName != null) && (arguments != null))
      {
        // Paused applies both when State is absent and when valueOf rejects the stored text.
        JobExecutionState jobState = JobExecutionState.Paused;
        if (jobStateName != null)
        {
          try
          {
            jobState = JobExecutionState.valueOf(jobStateName);
          }
          catch (Exception ex)
          {
            // unknown states keep the job paused
          }
        }
        // A name the creator does not map to a PersistentJob yields null, and the entry is dropped
        // without a log line.
        PersistentJob job = CreateJob(jobIdx, jobName, arguments);
        if (job != null)
        {
          // persist=false skips SaveJobs, whose FileWriter would truncate the file still being
          // read. It also skips registering this manager as the job's state listener.
          TryAddJob(job, false);
          job.afterLoad(jobState, progress);
          Log.Info("Job \"{0}:{1}\" restored from the file.", job.GetName(), job.GetJobIdx());
        }
      }
      // Steps past the end tag where the argument loop stopped, so the outer loop resumes scanning
      // for the next Job.
      parser.next();
    }
  }

  /**
   * A null path disables saving. Each save truncates the file and writes every persistent job
   * again. Serializer and I/O errors are logged, not thrown, so callers such as stateChanged never
   * see them.
   */
  public void SaveJobs()
  {
    if (this.filePath == null)
      return;
    try
    {
      XmlSerializer serializer = Xml.newSerializer();
      synchronized (filePath)
      {
        try (Writer writer = new FileWriter(filePath, false)) {
          serializer.setOutput(writer);
          SaveJobs(serializer);
        }
      }
      return;
    } catch (Exception e) {
      Log.Error("Exception saving jobs: " + e.getMessage(), e);
    }
  }

  /**
   * Needs an output already set on the serializer. Writes only PersistentJob entries with a
   * non-null idx, using the element and attribute names LoadJobs reads. For example, idx "7", name
   * "Copy", progress 40 and one argument src become a Job with Idx="7" Name="Copy" Progress="40"
   * holding Arguments/Argument Name="src". Non-persistent jobs are not written, so they are absent
   * after the next load.
   */
  public void SaveJobs(XmlSerializer serializer)
    throws IOException
  {
    serializer.startDocument("UTF-8", Boolean.TRUE);
    serializer.startTag("", "ResumableJobs");
    for (IClientJob job : this.jobs)
    {
      PersistentJob persistentJob = (job instanceof PersistentJob) ? (PersistentJob)job : null;
      if ((persistentJob == null) || (persistentJob.GetJobIdx() == null))
        continue;
      serializer.startTag("", "Job");
      serializer.attribute("", "Idx", persistentJob.GetJobIdx());
      serializer.attribute("", "Name", persistentJob.GetName());
      // State is stored as its toString text and read back with JobExecutionState.valueOf.
      serializer.attribute("", "State", persistentJob.GetState().toString());
      serializer.attribute("", "Progress", Integer.toString(persistentJob.GetProgress()));
      serializer.startTag("", "Arguments");
      for (Map.Entry<String, String> entry : persistentJob.GetArguments().entrySet())
      {
        serializer.startTag("", "Argument");
        serializer.attribute("", "Name", entry.getKey());
        serializer.attribute("", "Value", entry.getValue());
        serializer.endTag("", "Argument");
      }
      serializer.endTag("", "Arguments");
      serializer.endTag("", "Job");
    }
    serializer.endTag("", "ResumableJobs");
    serializer.endDocument();
  }

  /**
   * Closes persistent jobs before saving, so the file records their state after close; the jobs
   * stay in the list.
   */
  public void close()
  {
    for (IClientJob job : this.jobs)
    {
      if (!(job instanceof PersistentJob))
        continue;
      ((PersistentJob)job).close();
    }
    SaveJobs();
  }

  /**
   * Called by the jobs this manager listens to; any change rewrites the entire file, not just the
   * changed job.
   */
  public void stateChanged()
  {
    SaveJobs();
  }

  /**
   * Public adds always persist when the job is a PersistentJob.
   */
  public boolean TryAddJob(IClientJob job) {
    return TryAddJob(job, true);
  }

  /**
   * Always returns TRUE, and the job is appended even if it is already present. Only when persist
   * is set and the job is a PersistentJob does this manager subscribe to its state changes and
   * save at once.
   */
  private Boolean TryAddJob(IClientJob job, boolean persist) {
    Boolean result = Boolean.TRUE;
    this.jobs.add(job);
    if ((persist) && ((job instanceof PersistentJob))) {
      ((PersistentJob)job).addStateChangedListener(this);
      SaveJobs();
    }
    return result;
  }

  /**
   * A null idx throws; otherwise the first job in insertion order with an equal idx is returned,
   * or null when none matches.
   */
  public IClientJob TryGetJob(String asJobIdx) {
    if (asJobIdx == null) {
      throw new IllegalArgumentException("as_JobIdx, Getting jobs without an idx is not supported.");
    }
    Iterator<IClientJob> it = this.jobs.iterator();
    while (it.hasNext()) {
      IClientJob result = it.next();
      if (asJobIdx.equals(result.GetJobIdx()))
        return result;
    }
    return null;
  }

  /**
   * remove uses equals and drops only the first occurrence. The listener is removed and the file
   * saved only when something was removed and it was a PersistentJob.
   */
  public boolean TryRemoveJob(IClientJob job) {
    if (job == null) {
      throw new IllegalArgumentException("ak_Job");
    }

    boolean result = this.jobs.remove(job);
    if ((result) && ((job instanceof PersistentJob))) {
      PersistentJob pJob = (PersistentJob) job;
      pJob.removeStateChangedListener(this);
      SaveJobs();
    }
    return result;
  }

  /**
   * Throws for a null idx and returns false when no job has it; only the first matching job is
   * removed.
   */
  public boolean TryRemoveJob(String asJobIdx) {
    if (asJobIdx == null) {
      throw new IllegalArgumentException("as_JobIdx, Removing jobs without an idx is not supported.");
    }
    boolean result;
    Iterator<IClientJob> it = this.jobs.iterator();
    while ((it != null) && (it.hasNext())) {
      IClientJob iCJob = it.next();
      if (!asJobIdx.equals(iCJob.GetJobIdx()))
        continue;
      // Returns right after changing the list, because advancing this iterator after remove would
      // throw ConcurrentModificationException.
      result = this.jobs.remove(iCJob);
      if ((result) && ((iCJob instanceof PersistentJob))) {
        ((PersistentJob)iCJob).removeStateChangedListener(this);
        SaveJobs();
      }
      return result;
    }
    return false;
  }
}
