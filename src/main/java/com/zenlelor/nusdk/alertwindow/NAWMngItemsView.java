/*
 * Adapts parallel arrays of item images, titles and body texts into ListView rows, one row per
 * entry of imageData. Each row is a RelativeLayout whose children depend on which strings are
 * empty: image only, text only, or an image beside a bold title over the body text. Row images and
 * the row background are handed to the shared MNGImageLoader, which also receives the item width
 * and height given by the caller.
 */
package com.zenlelor.nusdk.alertwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NAWMngItemsView extends BaseAdapter 
{
	/**
	 * Parallel arrays indexed by row position. titleData and textData must be at least as long as
	 * imageData, because getCount uses imageData.length. No entry may be null, because
	 * customGetType calls compareTo on the entries.
	 */
	private String[] imageData;
	private String[] titleData;
	private String[] textData;
	private Context context;
	/**
	 * Item size in pixels, passed unchanged to DrawBackground for every row.
	 */
	private int m_nItemW, m_nItemH;
	private String strBgImage;
	private int m_nBGFlag;
	/**
	 * RGB title color. getView adds 0xFF000000 to it, so it must be non-null whenever a row has
	 * text.
	 */
	private Integer m_nGameTitleColor;
	private static int VIEW_TYPE_IMAGE_ONLY = 0;
	private static int VIEW_TYPE_TEXT_ONLY = 1;
	private static int VIEW_TYPE_IMAGE_TEXT = 2;
	/**
	 * Points added to the body text size to get the title size.
	 */
	private static int TITLE_TEXT_FONT_DIF = 4;
	
	public MNGImageLoader imageLoader;
	
	public NAWMngItemsView(Context c, MNGImageLoader imageLoader, String strBgImage, int nBGFlag, Integer gameTitleColor, String[] titleData, String[] imageData, String[] textData, int m_nItemW, int m_nItemH) 
	{
		this.context = c;
		this.imageData = imageData;
		this.titleData = titleData;
		this.textData = textData;
		this.strBgImage = strBgImage;
		this.m_nBGFlag = nBGFlag;
		this.m_nItemW = m_nItemW;
		this.m_nItemH = m_nItemH;
		this.imageLoader = imageLoader;
		m_nGameTitleColor = gameTitleColor;
	}
	
	/**
	 * Converts a pixel size to scale-independent pixels by dividing by the display's
	 * scaledDensity; for example, 32 px at scaledDensity 2.0 gives 16 sp.
	 */
	private static float pixelsToSp(Context context, Float px) 
	{
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return px/scaledDensity;
	}
	
	/**
	 * Empty body text wins over everything else: a row whose text is "" is image only even if its
	 * image string is empty too. Otherwise an empty image makes the row text only, and only rows
	 * with both strings get image and text.
	 */
	public int customGetType(int position)
	{
		int viewType = VIEW_TYPE_IMAGE_TEXT;
		
		if (textData[position].compareTo("") == 0)
			viewType = VIEW_TYPE_IMAGE_ONLY;
		else if(imageData[position].compareTo("") == 0)
			viewType = VIEW_TYPE_TEXT_ONLY;
		
		return viewType;
	}
	 
	@Override
	public int getCount() 
	{
		return imageData.length;
	}

	@Override
	public Object getItem(int position) 
	{
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	 
	@Override
	public int getItemViewType(int position) 
	{
		return position;
	}

	/**
	 * Builds a row only when convertView is null; a non-null convertView is returned as it is,
	 * without being rebound to this position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		
		RelativeLayout box = null;
		if(convertView==null)
		{
			int viewType = customGetType(position);
		
			box = new RelativeLayout(context);
			
			// An image-only row centers its single child; rows with text line up from the left.
			if (viewType == VIEW_TYPE_IMAGE_ONLY)
				box.setGravity(Gravity.CENTER);
			else
				box.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			
			// Sizes are fractions of the screen height: on a 1920 px tall display the image is 240
			// px (height/8) with 12 px of padding (height/160).
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			int height = metrics.heightPixels;
			int width = metrics.widthPixels;
			
			int nPos = 0;
			ImageView img = null;
			TextView title = null;
			TextView text = null;
			
			if(viewType == VIEW_TYPE_IMAGE_ONLY || viewType == VIEW_TYPE_IMAGE_TEXT)
			{
				img = new ImageView(context);
				// Ids 1, 2 and 3 let the RelativeLayout rules below refer to the image and the
				// title.
				img.setId(1);
				RelativeLayout.LayoutParams lp;
		
				// An image-only row spans the full screen width. Beside text, the image is a
				// column height/8 wide that fills the row height.
				if(viewType == VIEW_TYPE_IMAGE_ONLY)
					lp = new RelativeLayout.LayoutParams(width, height/8);
				else
					lp = new RelativeLayout.LayoutParams(height/8, LayoutParams.MATCH_PARENT);
				
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				
				img.setPadding(height/160, height/160, height/160, height/160);
				img.setLayoutParams(lp);
			
				box.addView(img, nPos++);
			}

			if(viewType == VIEW_TYPE_IMAGE_TEXT || viewType == VIEW_TYPE_TEXT_ONLY)
			{
				title = new TextView(context);
				title.setId(2);
				text = new TextView(context);
				text.setId(3);
				
				RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				// Without an image, the body text goes below the title. With an image, both title
				// and text are placed right of the image id, so img must already exist at this
				// point.
				if (viewType == VIEW_TYPE_TEXT_ONLY)
				{
					lpText.addRule(RelativeLayout.BELOW, title.getId());
					title.setLayoutParams(lpTitle);
					text.setLayoutParams(lpText);
				}
				else
				{
					lpTitle.addRule(RelativeLayout.RIGHT_OF, img.getId());
					lpText.addRule(RelativeLayout.RIGHT_OF, img.getId());
					lpText.addRule(RelativeLayout.BELOW, title.getId());
					lpText.addRule(RelativeLayout.ALIGN_BOTTOM);
				}
					
				title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				
				title.setLayoutParams(lpTitle);
				text.setLayoutParams(lpText);
				
				box.addView(title, nPos++);
				box.addView(text, nPos++);
			}
			
			// Children are read back in the order they were added: the image at 0 if present, then
			// the title, then the body text, so the indexes stay right for every row type.
			nPos = 0;
			
			if(viewType == VIEW_TYPE_IMAGE_ONLY || viewType == VIEW_TYPE_IMAGE_TEXT)
			{	
				ImageView imgChild = (ImageView) box.getChildAt(nPos++);
				imageLoader.DisplayImage(imageData[position], imgChild);
			}
			
			if(viewType == VIEW_TYPE_IMAGE_TEXT || viewType == VIEW_TYPE_TEXT_ONLY)
			{	
				TextView textChild = (TextView) box.getChildAt(nPos++);
				textChild.setText(titleData[position]);
				// Adding 0xFF000000 makes an RGB value opaque; for example, 0x336699 becomes
				// 0xFF336699.
				textChild.setTextColor(0xFF000000 + m_nGameTitleColor);
				textChild.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
				TextView textChild2 = (TextView) box.getChildAt(nPos++);
				textChild2.setText(textData[position]);
				textChild2.setTextColor(Color.BLACK);
				// The title size follows the body text: a 32 px body text at scaledDensity 2.0 is
				// 16 sp, so the title is set to 20 sp.
				float textSize = pixelsToSp(this.context, textChild2.getTextSize());
				textChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + TITLE_TEXT_FONT_DIF);
			}
			
			// The background is drawn only after all children of the row exist.
			imageLoader.DrawBackground(strBgImage, m_nBGFlag, box, m_nItemW, m_nItemH);
			v = box;
		}
	    return v;
	}
	    
	/**
	 * Returns at least 1, because a ListView rejects a view type count below 1, which an empty
	 * imageData would otherwise give.
	 */
	@Override
	public int getViewTypeCount() 
	{
		return Math.max(imageData.length, 1);
	}
}
