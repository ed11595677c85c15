/*
 * Exposes PDF viewing over the RPC interface "viewer". canOpen and open both resolve a MIME type
 * through getMimeType and test it against the supported list. open then hands the url, page number
 * and comboString to a PdfViewFactory built in the constructor and returns that factory's int
 * result.
 */
package com.lanraria.objectmodel;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.inject.Inject;
import com.lanraria.core.ActivityHolder;
import com.lanraria.core.ContextProvider2;
import com.lanraria.pdf.PdfViewFactory;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.ui.view.ViewManager;

import java.io.File;
import java.util.Arrays;

@RPCInterface("viewer")
public class Viewer {

	/**
	 * Matched with exact string equality, so "application/PDF" or a type with parameters does not
	 * count as supported.
	 */
	public final static String[] PDF_SUPPORTED_MIMETYPES = new String[] { "application/pdf" };

	// Fields
	PdfViewFactory pdfViewFactory;

	ActivityHolder activityProvider;

	@Inject
	public Viewer(ViewManager viewManager, ContextProvider2 contextProvider, ActivityHolder activityProvider) {
		pdfViewFactory = new PdfViewFactory(viewManager, contextProvider);

		this.activityProvider = activityProvider;
	}

	/**
	 * A null or empty url gives null even when mimeType is given. Otherwise a non-empty mimeType
	 * is returned unchanged, and the extension lookup runs only when it is absent.
	 */
	private String getMimeType(String url, String mimeType) {
		if (url == null || url.length() == 0)
			return null;

		String extension = null;

		if (mimeType != null && mimeType.length() > 0)
			return mimeType;

		// The path is wrapped as a file URI before the extension is taken. For example,
		// "/sdcard/a.pdf" gives extension "pdf", which the singleton maps to "application/pdf"; an
		// unknown extension yields null.
		extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(url)).toString());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	public boolean canOpen(String url, String mimeType) {
		String mimeTypeToCheck = getMimeType(url, mimeType);

		if (mimeTypeToCheck == null)
			return false;

		return Arrays.asList(PDF_SUPPORTED_MIMETYPES).contains(mimeTypeToCheck);
	}

	@MethodRunOnUIThread
	public int open(String url, String mimeType, long pageNumber, String comboString) {
		String mimeTypeToCheck = getMimeType(url, mimeType);

		// Unlike canOpen, an unresolvable or unsupported type throws instead of returning false.
		if (mimeTypeToCheck == null || !Arrays.asList(PDF_SUPPORTED_MIMETYPES).contains(mimeTypeToCheck))
			throw new IllegalArgumentException("mimetype not supported");

		return pdfViewFactory.showPdf(url, pageNumber, comboString);
	}
}
