package com.lanraria.ui.view.video;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * android's VideoView that also reports the path it plays and the video's size, and can be
 * stretched to a fixed size instead of keeping the video's aspect ratio.
 */
public class VideoView extends android.widget.VideoView {

	private String videoPath;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int fixedWidth = 0;
	private int fixedHeight = 0;

	public VideoView(Context context) {
		super(context);
	}

	public void changeVideoSize(int width, int height) {
		fixedWidth = width;
		fixedHeight = height;
		getHolder().setFixedSize(width, height);
		requestLayout();
	}

	public String getVideoPath() {
		return videoPath;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (fixedWidth > 0 && fixedHeight > 0) {
			setMeasuredDimension(fixedWidth, fixedHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(mp -> {
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if (listener != null) {
				listener.onPrepared(mp);
			}
		});
	}

	@Override
	public void setVideoPath(String path) {
		videoPath = path;
		super.setVideoPath(path);
	}
}
