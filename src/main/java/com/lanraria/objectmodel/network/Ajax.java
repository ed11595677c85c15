package com.lanraria.objectmodel.network;

import media.ContentType;

import android.util.Base64;

import com.google.inject.Inject;
import com.lanraria.core.AppResources;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.threading.CallbackTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;

@RPCInterface( "network.ajax" )
public class Ajax
{
	private final AppResources assetsProvider;
	private final ExecutorService taskHandler;
	private final ObjectModel objectModel;

	@Inject
	public Ajax( AppResources assetsProvider, ObjectModel objectModel, ExecutorService taskHandler )
	{
		this.assetsProvider = assetsProvider;
		this.taskHandler = taskHandler;
		this.objectModel = objectModel;
	}

	/**
	 * Has no method, body or content type, so the connection keeps its default method and sends no
	 * body.
	 */
	public void load( String urlString, int jsCallback ) throws IOException
	{
		this.taskHandler.submit( new Request( this, jsCallback, urlString, null, null, null ) );
	}

	/**
	 * base64encodedData is decoded before it is sent, and any argument may be null to skip that
	 * part of the request.
	 */
	public void load( String urlString, int jsCallback, String method, String base64encodedData, String contentType )
			throws IOException
	{
		this.taskHandler.submit( new Request( this, jsCallback, urlString, method, base64encodedData, contentType ) );
	}

	private class Request extends CallbackTask
	{
		private String contentType;
		private URL url;
		private String body;
		private String method;

		public Request( Ajax ajaxNetworking, int jsCallback, String urlString, String method, String body,
		                String contentType ) throws IOException
		{
			super( ajaxNetworking.objectModel, jsCallback );
			this.contentType = contentType;
			this.method = method;
			this.body = body;
			// Parsing here means a malformed URL throws from load itself, before any task is
			// submitted.
			this.url = new URL( urlString );
		}

		@Override
		public Object[] perform()
		{
			// Slots: 0 holds the error message, 1 holds the Base64 content, and 2 and 3 hold the
			// HTTP status code and message. Slots that are not filled stay null.
			Object[] res = new Object[ 4 ];
			InputStream wrappedInputStream = null;
			InputStream inputStream = null;
			URLConnection connection = null;
			ByteArrayOutputStream buffer;

			try
			{
				Charset charSet = null;
				if ( this.url.getProtocol().equals( "file" ) && this.url.getPath().startsWith( "/android_asset/" ) )
				{
					String assetPath = this.url.getPath().replace( "/android_asset/", "" );
					inputStream = Ajax.this.assetsProvider.getAssets().open( assetPath );
					// available() sizes the read buffer. An asset reporting 500 bytes gets a
					// 500-byte buffer, while 3 MB or 0 falls back to 1024.
					int len = inputStream.available();
					wrappedInputStream = new BufferedInputStream( inputStream );
					buffer = new ByteArrayOutputStream();
					// large or unknown sizes are read in 1 KB chunks
					int byteSize = len > 2097152 || len <= 0 ? 1024 : len;
					byte[] bytes = new byte[ byteSize ];
					int readCount;

					while ( ( readCount = wrappedInputStream.read( bytes ) ) != -1 )
					{
						buffer.write( bytes, 0, readCount );
					}
				}
				else
				{
					connection = this.url.openConnection();

					// See if a http method is supported
					if ( this.method != null && connection instanceof HttpURLConnection )
					{
						( (HttpURLConnection) connection ).setRequestMethod( this.method );
					}

					// If a content type is specified, set a request header for it.
					if ( this.contentType != null )
					{
						// The caller's content type is sent with the platform default charset
						// added when it names none.
						connection.setRequestProperty(
								"Content-Type", ContentType.parse( this.contentType )
								                           .withDefaultCharset( Charset.defaultCharset() ).toString() );
					}

					// See if there is data to output
					if ( body != null )
					{
						// Write base 64 decoded data
						connection.setDoOutput( true );
						try ( OutputStream os = new BufferedOutputStream( connection.getOutputStream() ) )
						{
							// The caller's body arrives as Base64 text, so the raw bytes are
							// decoded before they are written. try-with-resources closes the
							// stream before the response is read.
							os.write( Base64.decode( body, Base64.NO_WRAP ) );
						}
					}

					// See if we requested HTTP, then get the response code too
					if ( connection instanceof HttpURLConnection )
					{
						// Reading the status code sends the request. The code and message are
						// therefore recorded before getInputStream, which throws on HTTP error
						// statuses and leaves slot 0 holding the message.
						res[ 2 ] = ( (HttpURLConnection) connection ).getResponseCode();
						res[ 3 ] = ( (HttpURLConnection) connection ).getResponseMessage();
					}

					inputStream = connection.getInputStream();
					int len = 1024;
					wrappedInputStream = new BufferedInputStream( inputStream );
					buffer = new ByteArrayOutputStream();
					int byteSize = len > 2097152 ? 1024 : len;
					byte[] bytes = new byte[ byteSize ];
					int readCount;

					String contentType = connection.getContentType();
					if ( contentType != null )
					{
						try
						{
							// A charset parameter in the response header is used for decoding. If
							// parsing fails, the platform default is used instead.
							charSet = ContentType.parse( contentType ).parameters().charset();
						}
						catch ( IllegalStateException ignore ){}
					}

					while ( ( readCount = wrappedInputStream.read( bytes ) ) != -1 )
					{
						buffer.write( bytes, 0, readCount );
					}
				}

				// The bytes are decoded with the response charset if one was found, and otherwise
				// with the platform default. Asset reads always use the default.
				String content = ( charSet == null ) ? buffer.toString() : buffer.toString( charSet.name() );
				// strip a leading byte order mark
				if ( content.startsWith( "\ufeff" ) )
				{
					content = content.substring( 1 );
				}
				// The text is re-encoded with the platform default charset. The Base64 output can
				// therefore differ from the bytes received, for example when the response was
				// ISO-8859-1.
				byte[] rawDataByte = content.getBytes();

				String encodedData = Base64.encodeToString( rawDataByte, Base64.NO_WRAP );
				res[ 1 ] = encodedData;
			}
			catch ( Exception e )
			{
				// Any failure from reading, writing or decoding is reported through slot 0, while
				// slots already filled keep their values.
				res[ 0 ] = e.getMessage();
			}
			finally
			{
				if ( wrappedInputStream != null )
				{
					try
					{
						wrappedInputStream.close();
					}
					catch ( IOException e )
					{
						// A close failure overwrites any earlier error message.
						res[ 0 ] = e.getMessage();
					}
				}
				if ( connection instanceof HttpURLConnection )
				{
					// Closing the error stream and disconnecting happen for HTTP connections
					// whether or not the request succeeded.
					InputStream errorStream = ( (HttpURLConnection) connection ).getErrorStream();
					if ( errorStream != null )
					{
						try
						{
							errorStream.close();
						}
						catch ( IOException ignore ){}
					}
					( (HttpURLConnection) connection ).disconnect();
				}

			}

			return res;
		}

	}

}
