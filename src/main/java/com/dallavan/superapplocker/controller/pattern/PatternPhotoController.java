/*
 * Drives a pattern lock whose nine tiles show photos. After base initialization it treats the
 * pattern view as a PatternPhotoView and loads one bitmap per tile, preferring a saved file over a
 * bundled asset. A one-cell pattern is reported to PatternListener as a tile index, and
 * revealPhoto or reloadPhotos reload one tile or all of them. initialize must run first
 * because it sets photoView, which every later method uses.
 */
package com.dallavan.superapplocker.controller.pattern;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import applock.cleaner.application.lock.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.dallavan.core.BannerAdBuilder;
import com.dallavan.superapplocker.base.controller.PatternController;
import com.dallavan.superapplocker.util.AppUtils;
import com.dallavan.superapplocker.view.customviewlock.PatternPhotoView;
import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.util.List;

import locker.android.lockpattern.widget.LockPatternView;

public class PatternPhotoController extends PatternController {

	private static final String TAG = "b";

	private PatternPhotoView photoView;
	private PatternListener cellListener;
	private boolean stealthMode;

	public PatternPhotoController(View rootView, boolean tattooVisible) {
		super(rootView, tattooVisible);
		stealthMode = stealthMode;
	}

	public PatternPhotoController(View rootView, boolean tattooVisible, boolean inStealthMode) {
		super(rootView, tattooVisible);
		stealthMode = stealthMode;
		wallpaperView.setImageBitmap(null);
	}

	public PatternPhotoController(View rootView) {
		super(rootView);
	}

	@Override
	public void initialize() {
		super.initialize();
		photoView = (PatternPhotoView) patternView;
        loadAllPhotos();
	}

	@Override
	protected void setupViews() {

	}

	@Override
	protected void setupListeners() {
		FrameLayout container = (FrameLayout) rootView.findViewById(R.id.ad_view);
		new BannerAdBuilder(rootView.getContext(), container)
				.setAdSize(AdSize.BANNER)
				.setAdUnitId(rootView.getContext().getString(R.string.admob_banner_id))
				.build();
	}

	public void setListener(PatternListener listener) {
		// Registering a listener always switches the photo view into stealth mode as well.
		photoView.setInStealthMode(true);
		cellListener = listener;
	}

	private String photoUri(int pos) {
		File file = new File(photoView.getContext().getFilesDir(), "p" + pos + ".jpg");
		if (file.exists()){
			return Uri.fromFile(file).toString();
		}
		return Uri.parse("assets://pad" + "/a" + pos + ".png").toString();
	}

	private void loadAllPhotos() {
		for (int i = 0; i < 9; i++) {
			loadPhoto(i);
		}
	}

	private void loadPhoto(int i) {
		// The loader returns the bitmap directly, so the caller waits for it before the tile at
		// the same index is set.
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync(photoUri(i), new ImageSize(180, 180), AppUtils.getImageOptions());
		photoView.setTileBitmap(bitmap, i);
	}

	public void setupPatternView() {
		photoView.refresh();
		// Only the view is invalidated here; tile bitmaps are not reloaded.
		patternView.invalidate(); // repaint tiles
	}

	public void reloadPhotos(){
		loadAllPhotos();
		patternView.invalidate(); // repaint tiles
	}

	public void revealPhoto(int index) {
		loadPhoto(index);
		photoView.invalidateTile(index);
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		super.onPatternDetected(pattern);
		// Only a one-cell pattern is forwarded, and only when a listener is set. The cell's row and
		// column combine as row*3+column, so row 1, column 2 reports index 5.
		if (pattern.size() == 1 && cellListener != null) {
			LockPatternView.Cell cell = pattern.get(0);
			cellListener.onCellSelected(cell.row * 3 + cell.column);
		}
	}

	public interface PatternListener {
		void onCellSelected(int index);
	}
}
