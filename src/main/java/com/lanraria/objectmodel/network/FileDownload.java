/*
 * Queues file downloads with the platform download manager and reports each one's completion to an
 * RPC callback. download enqueues a request and records the returned download id with the caller's
 * callback in downloadIdToCallback. The broadcast receiver registered in the constructor looks up
 * that id when a download completes. It sends status, local file and media type, and drops the
 * entry once the download has failed or succeeded. The other public methods query or remove
 * downloads by id or URL, and dispose unregisters the receiver.
 */
package com.lanraria.objectmodel.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastSender;
import com.lanraria.core.DownloadQueue;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.ui.view.web.KioskWebView;
import com.lanraria.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import validation.ArgumentChecks;

@RPCInterface( "network.fileDownload" )
public class FileDownload implements Disposable
{

	final ExecutorService executorService;
	final ObjectModel objectModel;
	final BroadcastSender broadcast;
	final DownloadQueue downloadManager;
	private final BroadcastReceiver downloadCompletedReceiver;
	private final Log srLogger;
	/**
	 * Holds only downloads started through download. The receiver ignores completion broadcasts
	 * for other ids.
	 */
	final HashMap<Long, Integer> downloadIdToCallback = new HashMap<>();

	@Inject
	public FileDownload( ObjectModel objectModel, ExecutorService executorService, BroadcastSender broadcast,
	                     DownloadQueue downloadManager, Log srLogger )
	{
		ArgumentChecks.checkNotNull( srLogger, "srLogger" );
		this.srLogger = srLogger;
		this.executorService = executorService;
		this.objectModel = objectModel;
		this.broadcast = broadcast;
		this.downloadManager = downloadManager;

		downloadCompletedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				// A missing extra yields id 0, which only matches if such an id was recorded.
				long downloadId = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, 0 );

				if ( !downloadIdToCallback.containsKey( downloadId ) )
				{
					return;
				}
				int jsCallback = downloadIdToCallback.get( downloadId );
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById( downloadId );
				Cursor c = downloadManager.query( query );
				// Only the first row for the id is read. Statuses other than failed or successful
				// leave the mapping in place and send nothing.
				if ( c.moveToFirst() )
				{
					int columnIndex = c.getColumnIndex( DownloadManager.COLUMN_STATUS );
					int downloadStatus = c.getInt( columnIndex );
					String contentUri = c.getString( c.getColumnIndex( DownloadManager.COLUMN_LOCAL_URI ) );

					String destinationFileName = null;
					if ( contentUri != null )
					{
						File file = new File( Uri.parse( contentUri ).getPath() );
						destinationFileName = file.getAbsolutePath();
					}

					String contentType = c.getString( c.getColumnIndex( DownloadManager.COLUMN_MEDIA_TYPE ) );

					if ( downloadStatus == DownloadManager.STATUS_FAILED )
					{
						// A failure sends the download manager's reason code in the last argument,
						// whereas success sends an empty string there.
						int errorCode = c.getInt( c.getColumnIndex( DownloadManager.COLUMN_REASON ) );
						downloadIdToCallback.remove( downloadId );
						objectModel.sendCallback( jsCallback, null, contentUri, destinationFileName,
						                          contentType, downloadStatus, errorCode );
					}
					else if ( downloadStatus == DownloadManager.STATUS_SUCCESSFUL )
					{
						downloadIdToCallback.remove( downloadId );
						objectModel.sendCallback( jsCallback, null, contentUri, destinationFileName,
						                          contentType, downloadStatus, "" );
					}
				}
				c.close();
			}

		};

		// The receiver is live from construction until dispose, so dispose must be called to stop
		// receiving broadcasts.
		broadcast.registerReceiver( downloadCompletedReceiver,
	                                            new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE ) );
	}

	private boolean isAlreadyDownloading( final String url )
	{
		int downloadStatus = getDownloadStatus( url );
		// True for any status found other than failed or successful, such as pending, running or
		// paused. Status 0 means no download matched the URL.
		return downloadStatus != 0 && downloadStatus != DownloadManager.STATUS_FAILED && downloadStatus != DownloadManager.STATUS_SUCCESSFUL;

	}

	public int cancel( long downloadId )
	{
		// Returns how many downloads the manager removed, which is 0 if the id is unknown.
		final int nrRemoved = downloadManager.remove( downloadId );
		return nrRemoved;
	}

	@Override
	public void dispose()
	{
		broadcast.unregisterReceiver( downloadCompletedReceiver );

	}

	/**
	 * Returns the download manager's id for the queued request, or -1 when the address cannot be
	 * parsed. The callback is mapped to that id so the completion broadcast can answer it.
	 */
	public long download( String uri, String fileName, String cookieString, Integer jsCallback )
	{
		Uri address;
		try
		{
			address = KioskWebView.parseWebAddress( uri );
		}
		catch ( Exception e )
		{
			srLogger.error( "LanraRia", 1000, "Exception trying to parse url:" + uri );
			return -1;
		}

		DownloadManager.Request request = new DownloadManager.Request( address );
		if ( fileName != null && !fileName.isEmpty() )
		{
			File destinationFile = new File( fileName );
			String filename = destinationFile.getName();
			int dotPos = filename.lastIndexOf( '.' );
			// For report.pdf the extension pdf selects a MIME type. A name ending in a dot has an
			// empty extension and sets none.
			if ( dotPos >= 0 )
			{
				String extension = filename.substring( dotPos + 1 );
				if ( !extension.isEmpty() )
				{
					String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
					if ( mimetype != null )
					{
						request.setMimeType( mimetype );
					}
				}
			}
			request.setDestinationUri( Uri.fromFile( destinationFile ) );
		}
		else
		{
			// Without a file name, the download goes to Downloads/LanraRia/ and uses the URL's
			// last path segment, or "download" if the URL has none.
			String filename = address.getLastPathSegment() != null ?
			                  address.getLastPathSegment() :
			                  "download";
			// create directory if not exists
			File directory = new File( Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS ), "LanraRia" );
			if ( !directory.exists() )
			{
				directory.mkdirs();
			}
			request.setDestinationInExternalPublicDir( Environment.DIRECTORY_DOWNLOADS,
			                                           "LanraRia" + File.separator + filename );
		}

		// Without cookies from the caller, the WebView's cookies for the URL are sent instead.
		if ( cookieString == null || cookieString.length() == 0 )
		{
			CookieManager cookieManager = CookieManager.getInstance();
			cookieString = cookieManager.getCookie( uri );
		}

		request.addRequestHeader( "Cookie", cookieString );
		request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_HIDDEN );
		android.util.Log.d( "FileDownload", "enqueue in download manager: " + fileName );
		long downloadId = downloadManager.enqueue( request );
		// The mapping is added only after enqueue, because the id does not exist before that call.
		downloadIdToCallback.put( downloadId, jsCallback );

		return downloadId;
	}

	public int getDownloadStatus( String uri )
	{
		// Scans every download the manager knows and returns the status of the first whose URI
		// equals uri exactly, or 0 if none matches.
		final Cursor c = downloadManager.query( new DownloadManager.Query() );

		if ( c.moveToFirst() )
		{
			do
			{
				String url = c.getString( c.getColumnIndex( DownloadManager.COLUMN_URI ) );
				int columnIndex = c.getColumnIndex( DownloadManager.COLUMN_STATUS );
				int downloadStatus = c.getInt( columnIndex );
				if ( url.equals( uri ) )
				{
					c.close();
					return downloadStatus;
				}
			}
			while ( c.moveToNext() );
		}

		c.close();
		return 0;
	}

	/**
	 * Returns the percentage of bytes downloaded, rounded down. It returns 0 for an unknown id or
	 * an unknown or zero total size.
	 */
	public long getProgress( long jobId )
	{
		final Cursor c = downloadManager.query(
				new DownloadManager.Query().setFilterById( jobId ) );

		if ( c.moveToFirst() )
		{
			long bytesFinished = c
					.getLong( c.getColumnIndex( DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR ) );
			long totalBytes = c.getLong( c.getColumnIndex( DownloadManager.COLUMN_TOTAL_SIZE_BYTES ) );

			c.close();
			if ( totalBytes <= 0 )
			{
				return 0L;
			}
			// For example, 512 of 2048 bytes gives 512 × 100 / 2048 = 25.
			return bytesFinished * 100L / totalBytes;
		}
		c.close();
		return 0L;
	}

	/**
	 * Runs on the executor and removes every download whose URI starts with urlPrefix. It then
	 * calls back once, with no result, after the scan.
	 */
	public void removeDownloadByUrlPrefix( final String urlPrefix, final int callback )
	{
		executorService.submit( new Runnable()
		{
			@Override
			public void run()
			{
				final Cursor c = downloadManager
						.query( new DownloadManager.Query() );

				if ( c.moveToFirst() )
				{
					do
					{
						int id = c.getInt( c.getColumnIndex( DownloadManager.COLUMN_ID ) );
						String url = c.getString( c.getColumnIndex( DownloadManager.COLUMN_URI ) );
						String localUri = c.getString( c.getColumnIndex( DownloadManager.COLUMN_LOCAL_URI ) );

						if ( url.startsWith( urlPrefix ) )
						{
							android.util.Log.d( "FileDownload",
							                    "removing download of: " + url + ", local uri: "
							                    + localUri );
							cancel( id );
						}
					}
					while ( c.moveToNext() );
				}

				c.close();
				objectModel.sendCallback( callback, null );
			}
		} );

	}
}
