/*
 * Extracts a zip file on a background executor and reports the outcome to the RPC caller through
 * an ObjectModel callback. An empty error string marks success.
 */
package com.lanraria.objectmodel.io;

import android.util.Log;

import app.files.AssetFileOpener;

import com.google.inject.Inject;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import app.fenbevio.util.ZipExtractor;

@RPCInterface( "io.zip" )
public class Zip
{
	private final ExecutorService executorService;
	private final ObjectModel objectModel;

	private final AssetFileOpener fileStreamProvider;

	@Inject
	public Zip( ExecutorService executorService, ObjectModel objectModel, AssetFileOpener fileStreamProvider )
	{
		this.executorService = executorService;
		this.objectModel = objectModel;
		this.fileStreamProvider = fileStreamProvider;
	}

	public void unzip( String fileName, String targetPath, int callback )
	{
		executorService.submit( new Runnable()
		{
			@Override
			public void run()
			{
				InputStream zipContent = null;
				// Stays the empty string only if opening and extracting both finish without an
				// exception.
				String error = "";
				try
				{
					// Open zip from path
					zipContent = fileStreamProvider.open( fileName );

					// Unzip file
					ZipExtractor.extractZip( zipContent, targetPath );

				}
				catch ( IOException | RuntimeException e )
				{
					// If the exception has a null message, error becomes null, and Objects.equals
					// then reports failure with a null message.
					error = e.getMessage();
				}
				finally
				{
					// Close file
					if ( zipContent != null )
					{
						try
						{
							zipContent.close();
						}
						catch ( IOException e )
						{
							// A failure to close is only logged and does not change the result
							// reported below.
							Log.w( "ObjectModel", "Error when closing zip stream: " + e.getMessage() );
						}
					}
				}

				// The callback gets a success flag that is true only when error is still empty,
				// followed by the error text itself.
				objectModel.sendCallback( callback, null, Objects.equals( error, "" ), error );
			}
		} );

	}
}
