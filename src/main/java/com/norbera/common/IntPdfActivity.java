/*
 * Shows a downloaded PDF inside the app, as a scrolling list with one rendered bitmap per page.
 * PdfActivity's download path is reused, and this class only changes what happens when the file is
 * local. DownloadLibraryUpdate opens a PdfRenderer on the file and records the shown path. It then
 * builds a layout whose adapter renders each page as it is bound. The renderer and its file
 * descriptor form shared state: they are opened and closed together and released in onDestroy.
 */
package com.norbera.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.IOException;

/**
 * The in-app PDF route (EP_INT_PDF_VIEWER_ANDROID = "true"): the file is fetched as PdfActivity
 * fetches it (download library, secure-PDF credentials, login dialog), then shown here page by
 * page instead of in an external viewer. A file the platform renderer cannot open goes to the
 * external viewer as in PdfActivity.
 */
public class IntPdfActivity extends PdfActivity
{
    private static final String TAG = "IntPdfActivity";

    /**
     * The descriptor and the renderer over it are always opened and closed as a pair.
     */
    private ParcelFileDescriptor mFileDescriptor = null;
    private PdfRenderer mRenderer = null;
    /**
     * Absolute path of the file now on screen; it stops later download updates for the same file
     * from rebuilding the view.
     */
    private String mShownPath = null;
    /**
     * Screen width in pixels, used as the bitmap width of every page; 0 means the page's own width
     * is used.
     */
    private int mPageWidth = 0;

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        // CreatePdfIntent puts a link that is not http (a media URN) in "urn"; the download path
        // reads "url".
        Bundle extras = getIntent().getExtras();
        // Only fills in "url" when it is missing, so an explicit url extra always wins.
        if (extras != null && extras.getString("url") == null && extras.getString("urn") != null)
        {
            getIntent().putExtra("url", extras.getString("urn"));
        }
        return super.BeforeActivityCreated(savedInstanceState);
    }

    @Override
    public void DownloadLibraryUpdate(String filePath)
    {
        // The download library reports on every file it handles; only updates for this activity's
        // url are acted on.
        if (!url.equals(filePath))
        {
            return;
        }
        DownloadLibraryItem item = downloadLibrary.GetItem(filePath);
        // An item that is not yet local is ignored; a later update brings the finished file.
        if (item == null || !item.Local())
        {
            return;
        }
        File pdfFile = new File(item.GetFilePath());
        // onResume fetches again; a file already on screen stays as it is.
        if (pdfFile.getAbsolutePath().equals(mShownPath))
        {
            return;
        }
        if (!OpenRenderer(pdfFile))
        {
            // A file the renderer cannot open, or one with no pages, falls back to the parent's
            // handling.
            super.DownloadLibraryUpdate(filePath);
            return;
        }
        // Recorded only after a successful open, so a file that failed is tried again on the next
        // update.
        mShownPath = pdfFile.getAbsolutePath();
        MarkViewed();
        ShowPages();
    }

    /**
     * Closes any earlier renderer first; returns true only when the file opens and has at least
     * one page, and a thrown error closes the pair again.
     */
    private boolean OpenRenderer(File pdfFile)
    {
        CloseRenderer();
        try
        {
            mFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFileDescriptor);
            return mRenderer.getPageCount() > 0;
        } catch (IOException | SecurityException e)
        {
            LogUtil.e(TAG, "OpenRenderer: " + e.getLocalizedMessage());
            CloseRenderer();
            return false;
        }
    }

    /**
     * Closes the renderer before the descriptor it reads from and nulls both, so calling it again
     * does nothing.
     */
    private void CloseRenderer()
    {
        if (mRenderer != null)
        {
            mRenderer.close();
            mRenderer = null;
        }
        if (mFileDescriptor != null)
        {
            try
            {
                mFileDescriptor.close();
            } catch (IOException e)
            {
                LogUtil.e(TAG, "CloseRenderer: " + e.getLocalizedMessage());
            }
            mFileDescriptor = null;
        }
    }

    /**
     * Prefers the name stored in the media table for this item's uid, then mTitle, then an empty
     * string.
     */
    private String GetTitle()
    {
        String uid = GetUid();
        if (uid != null && !uid.equals(""))
        {
            MediaData data = new MediaData();
            MediaTable mediaTable = (MediaTable) App.data().getTable("media");
            if (mediaTable != null && mediaTable.GetTableData(uid, data) && data.GetName() != null)
            {
                return data.GetName();
            }
        }
        return (mTitle != null) ? mTitle : "";
    }

    /**
     * A title bar over a list with one image per page, each page drawn as it scrolls into view.
     */
    private void ShowPages()
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.LTGRAY);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(GetTitle());
        layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

        // Read each time the pages are shown, so bitmaps match the current screen width.
        mPageWidth = getResources().getDisplayMetrics().widthPixels;

        ListView pages = new ListView(this);
        pages.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        pages.setDividerHeight(8);
        pages.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                // Counts from the current renderer, so the list is empty after CloseRenderer.
                return (mRenderer == null) ? 0 : mRenderer.getPageCount();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Pages are rendered on the main thread each time a row is bound, with no cache,
                // so scrolling back to a page renders it again.
                ImageView iv = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(IntPdfActivity.this);
                iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                iv.setAdjustViewBounds(true);
                iv.setBackgroundColor(Color.WHITE);
                iv.setImageBitmap(RenderPage(position));
                return iv;
            }
        });
        layout.addView(pages);

        setContentView(layout);
    }

    private Bitmap RenderPage(int index)
    {
        // Out-of-range indexes and a closed renderer give null, which leaves the row blank.
        if (mRenderer == null || index < 0 || index >= mRenderer.getPageCount())
        {
            return null;
        }
        PdfRenderer.Page page = mRenderer.openPage(index);
        try
        {
            int width = (mPageWidth > 0) ? mPageWidth : page.getWidth();
            // Height keeps the page's aspect ratio: at width 1080, a 612 by 792 page gives 1080 *
            // 792 / 612 = 1397. The long product avoids int overflow, and both max(1) calls avoid
            // division by zero and a zero-height bitmap.
            int height = Math.max(1, (int) ((long) width * page.getHeight() / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Rendering draws onto the existing pixels, so without this a page with no painted
            // background would come out transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally
        {
            // PdfRenderer allows only one open page at a time, so every page must be closed even
            // when rendering throws.
            page.close();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases the renderer and the file before the parent tears down the activity.
        CloseRenderer();
        super.onDestroy();
    }
}
