/*
 * Exposes video playback over RPC under "ui.views.video", with each method marked to run on the UI
 * thread. create builds a VideoViewWrapper through the factory and records its id in the object
 * model's views. Most other methods look that id up in the ViewManager, cast the result to
 * VideoViewWrapper, act only if a view was found, and otherwise return 0, false or "". Each
 * wrapper keeps three listener lists keyed by callback handle and context id. Error, prepared and
 * completion events from its VideoView are sent as callbacks to the ObjectModel that app resolves
 * for each listener.
 */
package com.lanraria.objectmodel.ui.views;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.core.LocalFileResolver;
import com.lanraria.core.ContextProvider2;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.view.Removable;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.video.VideoView;
import com.lanraria.ui.view.web.ObjectModelListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RPCInterface("ui.views.video")
public class Video {
		
	/**
	 * Ignores the requested id and builds each wrapper from whatever Context the provider returns
	 * at creation time.
	 */
	class VideoViewFactory extends ViewFactory {
		private final ContextProvider2 contextProvider;

		VideoViewFactory(ViewManager viewManager, ContextProvider2 contextProvider) {
			super(viewManager);
			
			this.contextProvider = contextProvider;
		}

		@Override
		protected View createView(int id) {
			return new VideoViewWrapper(contextProvider.getContext());
		}
	}
	
	/**
	 * LinearLayout that holds the VideoView and the object model listeners registered for it.
	 */
	class VideoViewWrapper extends LinearLayout implements Removable {
		final VideoView videoView;
		final LocalFileResolver resolver;
		/**
		 * Entries are appended without a duplicate check, so registering the same handle and
		 * context pair twice stores two entries, and each unregister call removes only one of
		 * them.
		 */
		final List<ObjectModelListener> errorListeners = new ArrayList<ObjectModelListener>();
		final List<ObjectModelListener> preloadedListeners = new ArrayList<ObjectModelListener>();
		final List<ObjectModelListener> completionListeners = new ArrayList<ObjectModelListener>();

		/**
		 * Only read by onSizeChanged; false by default, so the VideoView is not resized when the
		 * wrapper changes size.
		 */
		boolean useFixedSize = false;
		
		public VideoViewWrapper(Context context) {
			super(context);
			
			resolver = new LocalFileResolver(context);
			videoView = new VideoView(context);
			addView(videoView);
			
			// keep the video view tiny and off-screen until play() is called
			LayoutParams videoViewParams = new LinearLayout.LayoutParams(1,1);
			videoViewParams.leftMargin = -10000;
			videoViewParams.topMargin = -10000;
			videoView.setLayoutParams(videoViewParams);
			
			// For each error listener, sends the listener's handle with a null result followed by
			// the what and extra codes. Listeners whose context id no longer resolves to an
			// ObjectModel through app are skipped.
			videoView.setOnErrorListener((mp, what, extra) ->  {
				for(ObjectModelListener omListener : errorListeners ) {
					final ObjectModel om = app.getObjectModel(omListener.getContextID());
					if (om != null) {
						om.sendCallback(omListener.getCallbackHandle(),
								null, // no result value
								what, 
								extra);
					}
				}
                return true;
			});
			
			
			// Prepared and completion events send only the handle and a null result to every
			// listener in the matching list whose ObjectModel can still be resolved.
			videoView.setOnPreparedListener((mp -> {
				for(ObjectModelListener omListener : preloadedListeners ) {
					final ObjectModel om = app.getObjectModel(omListener.getContextID());
					if (om != null) {

						om.sendCallback(omListener.getCallbackHandle(),
							null // no result value
						);
					}
				}
			}));
			videoView.setOnCompletionListener((mp -> {
				for(ObjectModelListener omListener : completionListeners ) {
					final ObjectModel om = app.getObjectModel(omListener.getContextID());
					if (om != null) {

						om.sendCallback(omListener.getCallbackHandle(),
							null // no result value
						);
					}
				}
			}));
		}

		/**
		 * Linear scan that returns the first listener matching both the handle and the context id.
		 * It throws IllegalArgumentException when nothing matches, so unregistering an unknown
		 * pair fails at the caller rather than being ignored.
		 */
		public ObjectModelListener findObjectModelListener(List<ObjectModelListener> list, int uiCallbackHandle, int objectModelID) {
			for(ObjectModelListener ml : list) {
				if( ml.getCallbackHandle() == uiCallbackHandle && ml.getContextID() == objectModelID) {
					return ml;
				}
			}
			throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
		}

		public boolean getUseFixedSize() {
			return useFixedSize;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Passes the wrapper's new width and height to the VideoView only in fixed-size mode.
			if (useFixedSize) {
				videoView.changeVideoSize(w, h);
			}
		}

		public void play() {
			// Replaces the 1x1, off-screen params with MATCH_PARENT params that have no margins,
			// so the video fills the wrapper before playback starts.
			LayoutParams videoViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			videoView.setLayoutParams(videoViewParams);
			videoView.start();
		}
		
		public void registerCompletionListener(int uiCallbackHandle, int objectModelID) {
			completionListeners.add(new ObjectModelListener(uiCallbackHandle, objectModelID));
		}
		
		public void registerErrorListener(int uiCallbackHandle, int objectModelID) {
			errorListeners.add(new ObjectModelListener(uiCallbackHandle, objectModelID));
		}
		
		public void registerPreloadedListener(int uiCallbackHandle, int objectModelID) {
			preloadedListeners.add(new ObjectModelListener(uiCallbackHandle, objectModelID));
		}
		
		@Override
		public void remove() {
			// clear the video source
			videoView.setVideoPath("");
			
			for(ObjectModelListener omListener : errorListeners) {
				final ObjectModel om = app.getObjectModel(omListener.getContextID());
				if (om != null) {
					om.removeCallbackResultListener(omListener.getCallbackHandle());
				}
			}
			for(ObjectModelListener omListener : preloadedListeners) {
				final ObjectModel om = app.getObjectModel(omListener.getContextID());
				if (om != null) {
					om.removeCallbackResultListener(omListener.getCallbackHandle());
				}
			}
			for(ObjectModelListener omListener : completionListeners) {
				final ObjectModel om = app.getObjectModel(omListener.getContextID());
				if (om != null) {
					om.removeCallbackResultListener(omListener.getCallbackHandle());
				}
			}
		}
		
		public void setUseFixedSize(boolean useFixedSize) {
			this.useFixedSize = useFixedSize;
		}

		public void unregisterCompletionListener(int uiCallbackHandle, int objectModelID) {
			completionListeners.remove(findObjectModelListener(completionListeners, uiCallbackHandle, objectModelID));
		}

		public void unregisterErrorListener(int uiCallbackHandle, int objectModelID) {
			errorListeners.remove(findObjectModelListener(errorListeners, uiCallbackHandle, objectModelID));
		}

		public void unregisterPreloadedListener(int uiCallbackHandle, int objectModelID) {
			preloadedListeners.remove(findObjectModelListener(preloadedListeners, uiCallbackHandle, objectModelID));
		}
	}
	
	/**
	 * objectModel supplies the context id that is stored with every registration made through this
	 * instance. app resolves a listener's model later, when an event fires.
	 */
	final ViewManager viewManager;
	final VideoViewFactory videoViewFactory;
	final ObjectModel objectModel;
	final App app;
	final ObjectModelViews views;

	@Inject
	public Video(App app, ContextProvider2 contextProvider, ViewManager viewManager, ObjectModel objectModel) {
		this.videoViewFactory = new VideoViewFactory(viewManager, contextProvider);
		this.viewManager = viewManager;
		this.objectModel = objectModel;
		this.app = app;
		this.views = objectModel.getViews();
	}
	
	/**
	 * Both seek checks always return false, whatever view id is passed.
	 */
	@MethodRunOnUIThread
	public Boolean canSeekBackward(int videoview) { return false; }
	
	@MethodRunOnUIThread
	public Boolean canSeekForward(int videoview) { return false; }
	
	@MethodRunOnUIThread
	@RPCMethod("create")
	public int create() { 
		// The factory-assigned id is also recorded in the object model's views before it is
		// returned to the caller.
		final int id = videoViewFactory.create();
		views.add(id);
		return id; 
	}
	
	@MethodRunOnUIThread
	@RPCMethod("height")
	public int getHeight(int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			// Returns the height reported by the VideoView, or 0 when no view has this id.
			return vvw.videoView.getVideoHeight();
		}
		return 0; 
	}
	
	@MethodRunOnUIThread
	@RPCMethod("isPlaying")
	public boolean getIsPlaying(int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			return vvw.videoView.isPlaying();
		}		
		return false; 
	}
	
	@MethodRunOnUIThread
	@RPCMethod("path")
	public String getPath(int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			return vvw.videoView.getVideoPath();
		}		
		// An empty string means that no view has this id.
		return ""; 
	}
	
	@MethodRunOnUIThread
	@RPCMethod("useFixedSize")
	public boolean getUseFixedSize(int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			// Reports the wrapper's flag, not anything read from the VideoView.
			return vvw.getUseFixedSize();
		}
		return false; 
	}
	
	@MethodRunOnUIThread
	@RPCMethod("width")
	public int getWidth(int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			return vvw.videoView.getVideoWidth();
		}
		return 0; 
	}
	
	@MethodRunOnUIThread
	public void pause(int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			vvw.videoView.pause();
		}
	}

	@MethodRunOnUIThread
	public void play(int videoview) {  
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			// Goes through the wrapper's play so the view is enlarged and moved on-screen before
			// it starts.
			vvw.play();
		}
	}
	
	@MethodRunOnUIThread
	public void registerCompletionListener(int uiCallbackHandle, int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			// The registration is stored with this instance's context id, so an unregister call
			// matches only if it comes with the same handle and context.
			vvw.registerCompletionListener(uiCallbackHandle, objectModel.getContextID());
		}
	}
	
	@MethodRunOnUIThread
	public void registerErrorListener(int uiCallbackHandle, int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			vvw.registerErrorListener(uiCallbackHandle, objectModel.getContextID());
		}
	}
	
	@MethodRunOnUIThread
	public void registerPreloadedListener(int uiCallbackHandle, int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			vvw.registerPreloadedListener(uiCallbackHandle, objectModel.getContextID());
		}
	}
	
	@MethodRunOnUIThread
	public void resume(int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {			
			// Calls start directly without changing the layout params. A view that was never
			// started through play therefore stays 1x1 and off-screen.
			vvw.videoView.start();
		}
	}
	
	@MethodRunOnUIThread
	public void seekTo(int videoview, int mSec) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			vvw.videoView.seekTo(mSec);
		}
	}
	
	@MethodRunOnUIThread
	@RPCMethod("path")
	public void setPath(int videoview, String path) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			// Paths with the "sk:" scheme are parsed as a Uri and resolved to a local file. For
			// example, a resolved absolute file /a/b.mp4 becomes "file:/a/b.mp4". If resolution
			// returns null, the original path is kept.
			if (path.startsWith("sk:")) {
				final Uri uri = Uri.parse(path);
				final File file = vvw.resolver.resolveFile(uri);
				if (file != null) {
					path = file.toURI().toString();
				}
			}
			// Any path without the "sk:" prefix reaches the VideoView unchanged.
			vvw.videoView.setVideoPath(path);
		}
	}
	
	@MethodRunOnUIThread
	@RPCMethod("useFixedSize")
	public void setUseFixedSize(int videoview, boolean b) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			// Takes effect only on the next size change of the wrapper, not immediately.
			vvw.setUseFixedSize(b);
		}
	}
	
	@MethodRunOnUIThread
	public void stop(int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			vvw.videoView.stopPlayback();
		}
	}
	
	@MethodRunOnUIThread
	public void unregisterCompletionListener(int uiCallbackHandle, int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			// Propagates the IllegalArgumentException from findObjectModelListener when this
			// handle was never registered for this context.
			vvw.unregisterCompletionListener(uiCallbackHandle, objectModel.getContextID());
		}
	}
	
	@MethodRunOnUIThread
	public void unregisterErrorListener(int uiCallbackHandle, int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			vvw.unregisterErrorListener(uiCallbackHandle, objectModel.getContextID());
		}
	}
	
	@MethodRunOnUIThread
	public void unregisterPreloadedListener(int uiCallbackHandle, int videoview) { 
		final VideoViewWrapper vvw = (VideoViewWrapper) viewManager.findView(videoview);
		if (vvw != null) {
			vvw.unregisterPreloadedListener(uiCallbackHandle, objectModel.getContextID());
		}
	}
}
