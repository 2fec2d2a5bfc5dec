/*
 * Lists watermark images as RecyclerView rows, each showing the name, the size in kilobytes in
 * green or red against a limit, and a thumbnail decoded from the watermark directory. Each row's
 * item view carries its position as a tag and sends clicks here. On a click the adapter saves the
 * chosen name in FeedsMenu preferences, reloads its settings, sets the result and dismisses the
 * dialog. It then shows a toast if the size is over a limit.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vk.api.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public final class WtMarkAdapter2 extends RecyclerView.Adapter implements View.OnClickListener
{
	private FeedsMenu feedsMenu;
	private MarkAddDialog dialog;
	/**
	 * Each element is a HashMap with String values under "markName" and "markSize", and markSize
	 * must parse as an integer.
	 */
	private ArrayList marks;

	public WtMarkAdapter2(FeedsMenu feedsMenu, MarkAddDialog dialog, ArrayList marks)
	{
		super();

		this.feedsMenu = feedsMenu;
		this.dialog = dialog;
		this.marks = marks;
	}

	@Override
	public final int getItemCount()
	{
		return marks.size();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wt_mark_row, parent, false);
		return new WtMarkViewHolder(this, v);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		WtMarkViewHolder vh = (WtMarkViewHolder)holder;

		int sizeLimit = android.support.a.a.a.parseSignatureDigit(1066, 1069); // in kb

		String markName = (String)((HashMap)marks.get(position)).get("markName");

		vh.name.setText(markName);
		String sizeColor = "<font color=#007700>";
		// Only sizes strictly above the limit turn red, so a size equal to it stays green. A
		// non-numeric markSize throws NumberFormatException.
		if(Integer.parseInt((String)((HashMap)marks.get(position)).get("markSize")) > sizeLimit)
		{
			sizeColor = "<font color=#770000>";
		}
		Spanned fontColor = Html.fromHtml(sizeColor + (String)((HashMap)marks.get(position)).get("markSize") + " kb</font>");
		vh.size.setText(fontColor);

		Bitmap bmp = null;
		try
		{
			// The path joins the app directory, watermark directory and mark name with no
			// separator added. When the file is missing, the error is logged and the recycled
			// holder keeps its previous image.
			bmp = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(VKGrabber.appDirPath + VKGrabber.watermarkDir + markName)));
			vh.photo.setImageBitmap(bmp);
		}
		catch(FileNotFoundException ex)
		{
			ErrorLogger.logError(ErrorLogger.tagWtm, ex.toString(), "");
		}

		// onClick reads this tag back to know which mark was tapped.
		vh.item.setTag(position);
	}

	@Override
	public final void onClick(View v)
	{
		// This limit takes its own arguments, separate from the one used for the row color.
		int sizeLimit = android.support.a.a.a.parseSignatureDigit(65, 68); // in kb

		// получить id выбранного элемента списка
		int position = (int)v.getTag();

		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so the loadSettings call right after can already read the new name.
		feedsMenu.prefs.edit().putString(feedsMenu.waterMarkResourceKey, (String)((HashMap)marks.get(position)).get("markName")).apply(); // сохранить выбранный водяной знак в настройках
		feedsMenu.loadSettings();
		feedsMenu.setResult(Activity.RESULT_OK);
		dialog.dismiss();

		// вывести предупреждение о том, что выбранная фотография имеет недопустимый размер
		if(Integer.parseInt((String)((HashMap)marks.get(position)).get("markSize")) > sizeLimit)
		{
			Toast.makeText(feedsMenu, R.string.dialogWtMarkAddWarning, Toast.LENGTH_LONG).show();
		}
	}
}
