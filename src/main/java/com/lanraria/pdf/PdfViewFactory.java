package com.lanraria.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lanraria.core.ContextProvider2;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;

import java.io.File;
import java.io.IOException;

/**
 * Shows one page of a local PDF file as a view of the ViewManager. The combo string of the
 * viewer's open call is accepted but not used.
 */
public class PdfViewFactory extends ViewFactory {

	private final ContextProvider2 contextProvider;
	private String url;
	private long pageNumber;

	public PdfViewFactory(ViewManager viewManager, ContextProvider2 contextProvider) {
		super(viewManager);
		this.contextProvider = contextProvider;
	}

	/**
	 * Returns the id of the new view. Page numbers start at 1 and are clamped to the document.
	 */
	public synchronized int showPdf(String url, long pageNumber, String comboString) {
		this.url = url;
		this.pageNumber = pageNumber;
		return create();
	}

	@Override
	protected View createView(int id) {
		ImageView view = new ImageView(contextProvider.getContext());
		view.setBackgroundColor(Color.WHITE);
		String path = url.startsWith("file:") ? Uri.parse(url).getPath() : url;
		try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			 PdfRenderer renderer = new PdfRenderer(descriptor)) {
			int index = (int) Math.max(0, Math.min(pageNumber - 1, renderer.getPageCount() - 1));
			try (PdfRenderer.Page page = renderer.openPage(index)) {
				Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				view.setImageBitmap(bitmap);
			}
		} catch (IOException | RuntimeException e) {
			Log.e("PdfViewFactory", "Could not show " + url, e);
		}
		return view;
	}
}
