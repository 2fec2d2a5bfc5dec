/*
 * Lists background texture images as RecyclerView rows, each showing the name, the size in
 * kilobytes in green or red against a limit, and a thumbnail decoded from the texture directory.
 * Row taps come back here with the position as the view tag. The adapter saves the texture name
 * under TextureSettingsDialog.textureResourceKey in VKGrabber preferences, then calls
 * owner.setupTexture, sets VKGrabber's result and dismisses the dialog. It shows a toast if the
 * size exceeds the limit.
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

public final class WtTextureAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
	private VKGrabber vkGrabber;
	private TextureSettingsDialog owner;
	private TextureAddDialog dialog;
	/**
	 * Each element is a HashMap with String values under "textureName" and "textureSize", and
	 * textureSize must parse as an integer.
	 */
	private ArrayList textures;

	public WtTextureAdapter(VKGrabber vkGrabber, TextureSettingsDialog owner, TextureAddDialog dialog, ArrayList textures)
	{
		super();

		this.vkGrabber = vkGrabber;
		this.owner = owner;
		this.dialog = dialog;
		this.textures = textures;
	}

	@Override
	public final int getItemCount()
	{
		return textures.size();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wt_texture_row, parent, false);
		return new WtTextureViewHolder(this, v);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		WtTextureViewHolder vh = (WtTextureViewHolder)holder;

		int sizeLimit = android.support.a.a.a.parseSignatureDigit(227, 230); // in kb

		String textureName = (String)((HashMap)textures.get(position)).get("textureName");

		vh.name.setText(textureName);
		String sizeColor = "<font color=#007700>";
		// Only sizes strictly above the limit turn red, and a non-numeric textureSize throws
		// NumberFormatException.
		if(Integer.parseInt((String)((HashMap)textures.get(position)).get("textureSize")) > sizeLimit)
		{
			sizeColor = "<font color=#770000>";
		}
		Spanned fontColor = Html.fromHtml(sizeColor + (String)((HashMap)textures.get(position)).get("textureSize") + " kb</font>");
		vh.size.setText(fontColor);

		Bitmap bmp = null;
		try
		{
			// The path joins the app directory, texture directory and texture name directly. A
			// missing file is only logged, leaving the recycled holder's earlier image in place.
			bmp = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(VKGrabber.appDirPath + VKGrabber.watermarkTextureDir + textureName)));
			vh.photo.setImageBitmap(bmp);
		}
		catch(FileNotFoundException ex)
		{
			ErrorLogger.logError(ErrorLogger.tagWtm, ex.toString(), "");
		}

		// onClick reads this tag back as the tapped row's position.
		vh.item.setTag(position);
	}

	@Override
	public final void onClick(View v)
	{
		// This uses the same arguments as onBindViewHolder, so the red row color and the warning
		// toast agree on one limit.
		int sizeLimit = android.support.a.a.a.parseSignatureDigit(227, 230); // in kb

		// получить id выбранного элемента списка
		int position = (int)v.getTag();
		// apply() updates the in-memory preferences immediately, so setupTexture, called next, can
		// read the new name before the disk write ends.
		vkGrabber.prefs.edit().putString(TextureSettingsDialog.textureResourceKey, (String)((HashMap)textures.get(position)).get("textureName")).apply(); // сохранить выбранный фон в настройках
		owner.setupTexture();
		vkGrabber.setResult(Activity.RESULT_OK);
		dialog.dismiss();

		// вывести предупреждение о том, что выбранная фотография имеет недопустимый размер
		if(Integer.parseInt((String)((HashMap)textures.get(position)).get("textureSize")) > sizeLimit)
		{
			Toast.makeText(vkGrabber, R.string.dialogWtMarkAddWarning, Toast.LENGTH_LONG).show();
		}
	}
}
