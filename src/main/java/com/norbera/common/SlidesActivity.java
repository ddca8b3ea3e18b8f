/*
 * Shows an xpub package's slides one at a time and keeps the shown slide in step with the
 * download. BeforeActivityCreated reads the extras and restores the last index, BuildView creates
 * the views, and BuildActivityAfterViewsCreated starts the DownloadLibraryXpub. From then on every
 * library callback calls ShowSlide again. ShowSlide clamps the index, records it in the static
 * per-media map, and shows the image if its file is local or a message if not. Button taps and
 * swipes go through the same ShowSlide.
 */
package com.norbera.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.util.HashMap;

/**
 * The slides of an xpub media item ("url" = the package URL, "uid" = the media id). The package is
 * fetched through a DownloadLibraryXpub (its OPF file, then the slide images it lists) and shown one
 * slide at a time; the previous/next buttons or a sideways swipe turn the slides. The title bar
 * opens the note for the slide shown (media notes are kept per slide index). The slide last shown
 * for each media id is remembered for the share and email of that item (GetCurIndex).
 */
public class SlidesActivity extends NorbeRaDefinesActivity implements DownloadLibraryItem.DownloadLibraryHandler
{
	private static final String TAG = "SlidesActivity";

	/** The slide index last shown per media id. */
	private static final HashMap<String, Integer> sCurIndex = new HashMap<String, Integer>();

	private String mXpubUrl = "";
	private String mUid = "";
	private int mCurIndex = 0;
	private DownloadLibraryXpub mLibrary = null;

	private ImageView mImageView = null;
	private TextView mMessageView = null;
	private TextView mCounterView = null;
	private GestureDetector mGestureDetector = null;

	/**
	 * The slide index (0 for the first) last shown for the given media id; 0 when none was shown.
	 */
	public static int GetCurIndex(String uid)
	{
		// Locks on the map itself, because the static map is shared by every instance and can be
		// read from outside through GetCurIndex.
		synchronized (sCurIndex)
		{
			Integer idx = sCurIndex.get(uid);
			return (idx == null) ? 0 : idx;
		}
	}

	private static void SetCurIndex(String uid, int idx)
	{
		synchronized (sCurIndex)
		{
			sCurIndex.put(uid, idx);
		}
	}

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.getString("url") != null)
				mXpubUrl = extras.getString("url");
			if (extras.getString("uid") != null)
				mUid = extras.getString("uid");
		}
		// the package URL may end with a slash; the library adds "/OEBPS/..." itself
		while (mXpubUrl.endsWith("/"))
			mXpubUrl = mXpubUrl.substring(0, mXpubUrl.length() - 1);
		// Resumes at the slide last shown for this media id, e.g. index 3 when a previous visit
		// left it on the fourth slide.
		mCurIndex = GetCurIndex(mUid);
		return true;
	}

	@Override
	protected View BuildView()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);

		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(mTitle);
		// The note button appears only when there is a media id, because notes are filed under it.
		if (mUid.length() > 0)
			mDefinesTitleButtonHeaderView.SetButtonTxt("slides:note", EPLocal.getString(110), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);
		layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

		mImageView = new ImageView(this);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image and message views both take weight 1. ShowMessage and ShowSlide each hide one
		// of them, so the visible one fills the space above the bar.
		mImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		layout.addView(mImageView);

		mMessageView = new TextView(this);
		mMessageView.setTextColor(Color.WHITE);
		mMessageView.setGravity(Gravity.CENTER);
		mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		mMessageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		layout.addView(mMessageView);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		int pad = EPUtility.DP(6);
		bar.setPadding(pad, pad, pad, pad);

		Button prev = new Button(this);
		prev.setText("<");
		prev.setTag("slides:prev");
		prev.setOnClickListener(this);
		bar.addView(prev);

		mCounterView = new TextView(this);
		mCounterView.setTextColor(Color.WHITE);
		mCounterView.setGravity(Gravity.CENTER);
		mCounterView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		bar.addView(mCounterView);

		Button next = new Button(this);
		next.setText(">");
		next.setTag("slides:next");
		next.setOnClickListener(this);
		bar.addView(next);
		layout.addView(bar);

		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (e1 == null || e2 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				// A fling turns the slide only when its sideways distance reaches DP(50) and
				// exceeds the vertical one; leftward (dx < 0) goes forward, rightward goes back.
				if (Math.abs(dx) < EPUtility.DP(50) || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
					return false;
				ShowSlide(dx < 0 ? mCurIndex + 1 : mCurIndex - 1);
				return true;
			}
		});
		mImageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return mGestureDetector.onTouchEvent(event);
			}
		});

		return layout;
	}

	@Override
	protected boolean BuildActivityAfterViewsCreated()
	{
		// Without a package URL no library is made, so ShowSlide and the callbacks do nothing.
		if (mXpubUrl.length() == 0)
		{
			ShowMessage(EPLocal.getString(205));
			return true;
		}
		mLibrary = new DownloadLibraryXpub(mXpubUrl, false, null);
		// Registered before init, so updates from the first downloads reach this activity.
		mLibrary.Register(this);
		mDefinesTitleButtonHeaderView.SetProgressIndicator();
		mLibrary.init();
		// Shows at once whatever slide is already local; later slides appear through
		// DownloadLibraryUpdate.
		ShowSlide(mCurIndex);
		return true;
	}

	private void ShowMessage(String msg)
	{
		mImageView.setVisibility(View.GONE);
		mMessageView.setVisibility(View.VISIBLE);
		mMessageView.setText(msg);
	}

	/**
	 * The local file of the given slide, or null while it is not downloaded.
	 */
	private String GetSlideFile(int idx)
	{
		ParsedOpfDataSet od = (mLibrary.opf == null) ? null : mLibrary.opf.GetOpfData();
		if (od == null)
			return null;
		// A slide may be a JPEG or a PNG; the first name whose download is complete and whose file
		// exists on disk is used.
		String[] names = { od.GetJpgFile(idx), od.GetPngFile(idx) };
		for (String name : names)
		{
			DownloadLibraryItem item = mLibrary.GetItem(mXpubUrl + "/OEBPS/" + name);
			if (item != null && item.Local() && new File(item.GetFilePath()).exists())
				return item.GetFilePath();
		}
		return null;
	}

	private void ShowSlide(int idx)
	{
		if (mLibrary == null)
			return;
		int num = mLibrary.GetNumSlides();
		// While no slides are known the counter is blanked and a message is shown instead.
		if (num == 0)
		{
			mCounterView.setText("");
			ShowMessage(EPLocal.getString(103));
			return;
		}
		// Clamping keeps presses past either end on the first or last slide; e.g. next on "5 / 5"
		// stays on index 4.
		if (idx < 0)
			idx = 0;
		if (idx >= num)
			idx = num - 1;
		mCurIndex = idx;
		// Saved on every show, so the share and email of this item see the current slide.
		SetCurIndex(mUid, idx);

		if (mTitle.length() == 0)
			mDefinesTitleButtonHeaderView.SetTitle(mLibrary.GetTitle());
		// The counter is 1-based: index 2 of 5 slides reads "3 / 5".
		mCounterView.setText((idx + 1) + " / " + num);

		String path = GetSlideFile(idx);
		Bitmap bmp = (path == null) ? null : BitmapFactory.decodeFile(path);
		// A missing or undecodable file hides the image view and shows the message instead.
		if (bmp == null)
		{
			ShowMessage(EPLocal.getString(103));
			return;
		}
		mMessageView.setVisibility(View.GONE);
		mImageView.setVisibility(View.VISIBLE);
		mImageView.setImageBitmap(bmp);
	}

	@Override
	public void onClick(View v)
	{
		Object tag = (v == null) ? null : v.getTag();
		if ("slides:prev".equals(tag))
		{
			ShowSlide(mCurIndex - 1);
		}
		else if ("slides:next".equals(tag))
		{
			ShowSlide(mCurIndex + 1);
		}
		else if ("slides:note".equals(tag))
		{
			// The note is keyed by media id and the index shown now, so each slide has its own
			// note.
			NorbeRaLaunchFactory.LaunchNotesActivity(this, "media", "note", mUid, String.valueOf(mCurIndex));
		}
		else
		{
			super.onClick(v);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mLibrary != null)
		{
			// Unregistered and closed before the base teardown; setting mLibrary to null makes any
			// later callback return at once.
			mLibrary.UnRegister(this);
			mLibrary.Close();
			mLibrary = null;
		}
		super.onDestroy();
	}

	// DownloadLibraryHandler (main thread)

	@Override
	public void DownloadLibraryUpdate(String url)
	{
		if (mLibrary == null)
			return;
		// The progress indicator is cleared only when every file is local. Either way the current
		// slide is shown again, so it appears once its file arrives.
		if (mLibrary.AllLocal())
			mDefinesTitleButtonHeaderView.ClearProgressIndicator();
		ShowSlide(mCurIndex);
	}

	@Override
	public void DownloadLibraryUpdateFailed(String url, boolean bFileErr)
	{
		LogUtil.e(TAG, "DownloadLibraryUpdateFailed: " + url);
		mDefinesTitleButtonHeaderView.ClearProgressIndicator();
		// When slides are already known, the failure leaves the current view as it is; only a
		// package that yields none shows the error message.
		if (mLibrary != null && mLibrary.GetNumSlides() == 0)
			ShowMessage(EPLocal.getString(205));
	}

	@Override
	public void DownloadLibraryUpdatePercent(String url, int percent)
	{
	}

	@Override
	public void DownloadLibraryAuthenticationError(String url)
	{
		DownloadLibraryUpdateFailed(url, false);
	}

	@Override
	public void DownloadLibraryFileNotFoundError(String url)
	{
		DownloadLibraryUpdateFailed(url, true);
	}

	@Override
	public void DownloadLibraryPermissionError(String url)
	{
		DownloadLibraryUpdateFailed(url, false);
	}
}
