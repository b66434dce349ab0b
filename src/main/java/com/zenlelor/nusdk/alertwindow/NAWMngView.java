/*
 * Builds a framed popup list. It has a header image with a close button at its top right, a
 * ListView of rows below it filled by NAWMngItemsView, and eight asset bitmaps forming edge bars
 * and corners painted over everything. The constructor pre-caches every image in its
 * MNGImageLoader and stores itself in the static m_pThis. imageLoaded and the close button's
 * onDraw read that reference, so only the latest instance is tracked. Tapping a row starts an
 * activity chosen by the row's market id, tapping close calls AlertWindow.hideMngView, and
 * resetDim rebuilds the layout parameters and the adapter so the list can be shown again.
 */
package com.zenlelor.nusdk.alertwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.util.log.UtilLog;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class NAWMngView extends RelativeLayout 
{
	private Context context;
	private ListView m_pMNGlist;
	private MNGButton m_pCloseButton;
	/**
	 * typeData, titleData, imageData, textData and infoData are parallel arrays indexed by row.
	 * typeData holds a market id, and infoData holds the matching URI or product code.
	 */
	private Integer[] typeData;
	private String[] titleData;
	private String[] imageData;
	private String[] textData;
	private String[] infoData;
	private Integer gameTitleColor;
	/**
	 * List size in pixels, derived from screen percentages and handed to the adapter as the size
	 * for every row background.
	 */
	private int m_nListW, m_nListH;
	private ImageView headerView = null;
	private String m_strHeaderImage = null;
	private String m_strBgImage = null;
	private NAWMngItemsView m_pMNGListadapter; 
	private int m_nBGFlag;
	Drawable normal = null;
	
	public MNGImageLoader imageLoader;
	
	//Edge bars of the frame
	private Bitmap border_up = null;
	private Bitmap border_down = null;
	private Bitmap border_left = null;
	private Bitmap border_right = null;
	
	//4 corners joining the above bars
	private Bitmap border_corner_lUp = null;
	private Bitmap border_corner_lDown = null;
	private Bitmap border_corner_rUp = null;
	private Bitmap border_corner_rDown = null;
	
	/**
	 * Margin in pixels that keeps the header and the list inside the frame.
	 */
	private static int BORDER_WIDTH = 3;
	/**
	 * Margin that stops each edge bar short of the corners, so the corner images cover the joins.
	 */
	private static int BORDER_CORNER_WIDTH = 16;

	/**
	 * Tiling modes accepted by getTiledBitmap.
	 */
	private static final int TILE_Y	= 0;
	private static final int TILE_X	= 1;
	private static final int TILE_XY = 2;
	private static final int TILE_NONE = 3;
	
	/**
	 * Latest constructed instance. Static callbacks and the button's onDraw dereference it, so it
	 * must be set before they run.
	 */
	private static NAWMngView m_pThis = null;	
	
	/**
	 * The context must be an Activity, because the screen size comes from its window manager; for
	 * example, a 1080 px wide screen with listPercentW 80 gives m_nListW 864.
	 */
	@SuppressWarnings("deprecation")
	public NAWMngView (
			Context context,
			String strHeaderImage,
			String strBgImage,
			Integer gameTitleColor,
			Integer[] typeData,
			String[] titleData,
			String[] imageData,
			String[] textData,
			String[] infoData,
			int nBGFlag, float listPercentW, float listPercentH)
	{
		super(context);
		
		// Assigned before any addView, because the children below are added through m_pThis.
		m_pThis = this;		
		m_strHeaderImage = strHeaderImage;
		this.context = context;
		this.gameTitleColor = gameTitleColor;
		this.typeData = typeData;
		this.titleData = titleData;
		this.imageData = imageData;
		this.textData = textData;
		this.infoData = infoData;
		imageLoader = new MNGImageLoader(this.context);
		m_strBgImage = strBgImage;
		m_nBGFlag = nBGFlag;
		DisplayMetrics metrics = new DisplayMetrics(); 
		((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		m_nListW = (int)(metrics.widthPixels * (listPercentW/100.0f));
		m_nListH = (int)(metrics.heightPixels * (listPercentH/100.0f));
		
		// Every image is queued in the loader up front: header and background first, then one per
		// row.
		imageLoader.CacheImage(m_strHeaderImage);
		imageLoader.CacheImage(m_strBgImage);
		
		for (int nC=0; nC<imageData.length; nC++)
			imageLoader.CacheImage(imageData[nC]);

		// Ids matter to the layout rules: 1 is the header, 2 the close button and 3 the list,
		// which sits below id 1.
		m_pCloseButton = new MNGButton(this.context, "mng_close_off", "mng_close_on");
		m_pCloseButton.setId(2);
		m_pCloseButton.setTag(2);
		m_pCloseButton.setOnClickListener(new MNGButtonListener());

		headerView = new ImageView(this.context);
		headerView.setScaleType(ScaleType.FIT_XY);
		headerView.setId(1);

		// RelativeLayout draws children in the order they were added, so the header and button go
		// first and the border images added later paint over them.
		m_pThis.addView(headerView);		
		m_pThis.addView(m_pCloseButton);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// No bottom margin, so the list starts right under the header.
		rlp.setMargins(BORDER_WIDTH,BORDER_WIDTH,BORDER_WIDTH,0);
		headerView.setLayoutParams(rlp);
		
		imageLoader.DisplayImage(m_strHeaderImage, headerView);		
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, headerView.getId());
		lp.setMargins(BORDER_WIDTH,0,BORDER_WIDTH,BORDER_WIDTH);
		
		m_pMNGlist = new ListView(this.context);
		m_pMNGlist.setScrollbarFadingEnabled(false);
		m_pMNGlist.setLayoutParams(lp);
		m_pMNGlist.setId(3);
		
		// The adapter gets the whole list size, not each row's measured size, as the background
		// size for every row.
		m_pMNGListadapter = new NAWMngItemsView(this.context, imageLoader, m_strBgImage, m_nBGFlag, gameTitleColor, this.titleData, this.imageData, this.textData, m_nListW, m_nListH);
		
		m_pMNGlist.setDividerHeight(5);
		m_pMNGlist.setScrollingCacheEnabled(false);
		m_pMNGlist.setVerticalFadingEdgeEnabled(false);
		m_pMNGlist.setFocusable(false);
		m_pMNGlist.setCacheColorHint(Color.TRANSPARENT);
		m_pMNGlist.setAdapter(m_pMNGListadapter);
		m_pThis.addView(m_pMNGlist);
		
		m_pMNGlist.setOnItemClickListener(new OnItemClickListener() 
		{
		    @Override
		    public void onItemClick(AdapterView<?> aAdapter, View aView, int nItem, long aL) 
		    {
		    	// nItem is the row position, which indexes the parallel arrays directly.
		    	mngItemClicked(nItem);
		    }
		});
	       
		try 			
		{
			// All eight bitmaps load in a single try block, so the first asset that fails to open
			// also stops every load after it.
			border_up			= ((BitmapDrawable) Drawable.createFromStream(this.context.getAssets().open("mng_up.png"), null)).getBitmap();
			border_down			= ((BitmapDrawable) Drawable.createFromStream(this.context.getAssets().open("mng_down.png"), null)).getBitmap();
			border_left			= ((BitmapDrawable) Drawable.createFromStream(this.context.getAssets().open("mng_left.png"), null)).getBitmap();
			border_right		= ((BitmapDrawable) Drawable.createFromStream(this.context.getAssets().open("mng_right.png"), null)).getBitmap();
			
			border_corner_lUp 	= ((BitmapDrawable) Drawable.createFromStream(this.context.getAssets().open("mng_left_up_corner.png"), null)).getBitmap();
			border_corner_lDown = ((BitmapDrawable) Drawable.createFromStream(this.context.getAssets().open("mng_left_down_corner.png"), null)).getBitmap();
			border_corner_rUp 	= ((BitmapDrawable) Drawable.createFromStream(this.context.getAssets().open("mng_right_up_corner.png"), null)).getBitmap();
			border_corner_rDown = ((BitmapDrawable) Drawable.createFromStream(this.context.getAssets().open("mng_right_down_corner.png"), null)).getBitmap();
		} 
		catch (Exception e) 
		{
			//Missing assets leave the remaining border bitmaps null.
		}
				
		//Up Border
		ImageView borderUp = new ImageView(this.context);
		borderUp.setImageBitmap(border_up);
		borderUp.setScaleType(ScaleType.FIT_XY);
		// Edge bars stretch (FIT_XY) along their whole side minus a corner-width margin at each
		// end; for example, on a 500 px wide view the top bar is 468 px wide.
		RelativeLayout.LayoutParams borderParamsUp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		borderParamsUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		borderParamsUp.setMargins(BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH, 0);
		borderUp.setLayoutParams(borderParamsUp);	
		m_pThis.addView(borderUp);

		//Down Border
		ImageView borderDown = new ImageView(this.context);
		borderDown.setImageBitmap( border_down);
		borderDown.setScaleType(ScaleType.FIT_XY);
		RelativeLayout.LayoutParams borderParamsDown = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		borderParamsDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		borderParamsDown.setMargins(BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH, 0);
		borderDown.setLayoutParams(borderParamsDown);
		m_pThis.addView(borderDown);
		
		//Left Border
		ImageView borderLeft = new ImageView(this.context);
		borderLeft.setImageBitmap( border_left);
		borderLeft.setScaleType(ScaleType.FIT_XY);
		RelativeLayout.LayoutParams borderParamsLeft = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		borderParamsLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		borderParamsLeft.setMargins(0, BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH);
		borderLeft.setLayoutParams(borderParamsLeft);
		m_pThis.addView(borderLeft);

		//Right Border
		ImageView borderRight = new ImageView(this.context);
		borderRight.setImageBitmap( border_right);
		borderRight.setScaleType(ScaleType.FIT_XY);
		RelativeLayout.LayoutParams borderParamsRight = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		borderParamsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		borderParamsRight.setMargins(0, BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH);
		borderRight.setLayoutParams(borderParamsRight);
		m_pThis.addView(borderRight);
				
		//Left - Up Corner
		ImageView cornerBorderLeftUp = new ImageView(this.context);
		// Corners keep the bitmap's own size (CENTER with wrap content) and are pinned to two
		// parent edges. They are added after the bars, so they cover the bar ends.
		RelativeLayout.LayoutParams cornerParamsLeftUp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cornerParamsLeftUp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cornerParamsLeftUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cornerBorderLeftUp.setLayoutParams(cornerParamsLeftUp);
		cornerBorderLeftUp.setScaleType(ScaleType.CENTER);
		cornerBorderLeftUp.setImageBitmap(border_corner_lUp);
		m_pThis.addView(cornerBorderLeftUp);

		//Left - Down Corner
		ImageView cornerBorderLeftDown = new ImageView(this.context);
		cornerBorderLeftDown.setScaleType(ScaleType.CENTER);
		// Adding the view before setting its parameters still works, because setLayoutParams
		// requests a new layout that applies them.
		m_pThis.addView(cornerBorderLeftDown);
		RelativeLayout.LayoutParams cornerParamsLeftDown = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cornerParamsLeftDown.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cornerParamsLeftDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cornerBorderLeftDown.setLayoutParams(cornerParamsLeftDown);
		cornerBorderLeftDown.setImageBitmap(border_corner_lDown);
		
		//Right - Up Corner
		ImageView cornerBorderRightUp = new ImageView(this.context);
		cornerBorderRightUp.setScaleType(ScaleType.CENTER);
		m_pThis.addView(cornerBorderRightUp);
		RelativeLayout.LayoutParams cornerParamsRightUp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cornerParamsRightUp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cornerParamsRightUp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cornerBorderRightUp.setLayoutParams(cornerParamsRightUp);
		cornerBorderRightUp.setImageBitmap(border_corner_rUp);		

		//Right - DownCorner
		ImageView cornerBorderRightDown = new ImageView(this.context);
		cornerBorderRightDown.setScaleType(ScaleType.CENTER);
		m_pThis.addView(cornerBorderRightDown);
		RelativeLayout.LayoutParams cornerParamsRightDown = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cornerParamsRightDown.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cornerParamsRightDown.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cornerBorderRightDown.setLayoutParams(cornerParamsRightDown);
		cornerBorderRightDown.setImageBitmap(border_corner_rDown);
	}
 
	/**
	 * Returns a drawable for image according to type. TILE_Y renders a bitmap nHeight tall at the
	 * image's own width, with the image repeated downward. TILE_X renders one nWidth wide at the
	 * image's height, repeated sideways. TILE_XY returns a drawable that repeats both ways at
	 * whatever bounds it is drawn with, and any other mode gives the plain image. For example, a 3
	 * x 10 image with TILE_Y and nHeight 100 yields a 3 x 100 bitmap holding ten copies.
	 */
	public static BitmapDrawable getTiledBitmap(Bitmap image, int type, int nWidth, int nHeight)
	{
		BitmapDrawable out = null;
		Rect rect;
		BitmapDrawable drawable;
		Bitmap.Config bitmapConfig;
		Canvas c;
		int w,h;
		
		switch (type)
		{
			case TILE_Y:

				drawable = new BitmapDrawable(image);
				w = drawable.getIntrinsicWidth();
				h = nHeight;
				rect = new Rect(0,0,w,h);
				drawable.setTileModeY(Shader.TileMode.REPEAT);
				drawable.setBounds(rect);
				// The new bitmap reuses the source bitmap's pixel config.
				bitmapConfig = drawable.getBitmap().getConfig();
				Bitmap b = Bitmap.createBitmap(rect.width(), rect.height(), bitmapConfig);
				c = new Canvas(b);
				drawable.draw(c);				
				out = new BitmapDrawable(b);
				
				break;

			case TILE_X:

				drawable = new BitmapDrawable(image);
				w = nWidth;
				h = drawable.getIntrinsicHeight();
				rect = new Rect(0,0,w,h);
				drawable.setTileModeX(Shader.TileMode.REPEAT);
				drawable.setBounds(rect);
				bitmapConfig = drawable.getBitmap().getConfig();
				Bitmap c2 = Bitmap.createBitmap(rect.width(), rect.height(), bitmapConfig);
				c = new Canvas(c2);
				drawable.draw(c);				
				out = new BitmapDrawable(c2);
				
				break;
				
			case TILE_XY:
	
				drawable = new BitmapDrawable(image);
				drawable.setTileModeX(Shader.TileMode.REPEAT);
				drawable.setTileModeY(Shader.TileMode.REPEAT);
				out = drawable;
				
				break;

			default:
				out = new BitmapDrawable(image);
				break;
		}
		
		return out;
	}

	/**
	 * Called when an image finishes loading. Once the header has its image, the close button is
	 * flagged to resize from the header height on its next draw. m_pThis must be non-null when
	 * this runs.
	 */
	public static void imageLoaded(ImageView img)
	{
		if(img == m_pThis.headerView)
		{
			m_pThis.m_pCloseButton.paramsSet = false;
		}
	}
	
	/**
	 * Three market ids open infoData as a URI with the VIEW action, and an exception from that
	 * startActivity is not caught here. One further id sends the shop details action with infoData
	 * as the product code extra, and any exception there is only logged. Any other type does
	 * nothing.
	 */
	private void mngItemClicked(int nWhichIndex)
	{
		if (typeData[nWhichIndex]==Config.eMarket.Google.getId() ||
			typeData[nWhichIndex]==Config.eMarket.Amazon.getId() ||
			typeData[nWhichIndex]==Config.eMarket.Tmobile.getId())
		{
			final Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(infoData[nWhichIndex]));
			context.startActivity(browserIntent);
		}
		else if (typeData[nWhichIndex]==Config.eMarket.Nook.getId())
		{
			try
			{
				Intent intent = new Intent();
				intent.setAction("com.bn.sdk.shop.details");
				intent.putExtra("product_details_ean", infoData[nWhichIndex]);
				context.startActivity(intent);
			}
			catch(Exception e)
			{
				UtilLog.i("NAW_DEBUG", "MNG LIST - This phone is not a nook, install on proper phone or change mng list from NU-SDK Servers.");
			}
		}
	}
	
	
	/**
	 * Stateless close handler that only asks AlertWindow to hide the view.
	 */
	private static class MNGButtonListener implements View.OnClickListener 
	{			
		public void onClick(View v) 
		{
			AlertWindow.hideMngView();
			
		}
	}

	
	/**
	 * Close button that picks its background from the normal and pressed asset images on each draw
	 * and sizes itself from the header height.
	 */
	private static class MNGButton extends Button 
	{
		Drawable pressed = null;
		Drawable normal = null;
		RelativeLayout.LayoutParams lp = null;
		boolean paramsSet;
		
		/**
		 * Images load from assets as name + ".png", falling back to fixed asset names when a name
		 * is null or empty. If either file fails to open, both are cleared and the button gets no
		 * background.
		 */
		public MNGButton(Context context, String strNormal, String strPressed) 
		{
			super(context);

			// paramsSet starts true, so no resize happens until imageLoaded or resetDim clears it.
			paramsSet = true;
			
			lp = new RelativeLayout.LayoutParams(20, 20);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			try 
			{
				if (strPressed != null && strPressed.length() > 0)
				{
					pressed = Drawable.createFromStream(context.getAssets().open(strPressed+".png"), null);
				}				
				else
					pressed = Drawable.createFromStream(context.getAssets().open("NUSDK_close_down.png"), null);
				
				if (strNormal != null && strNormal.length() > 0)
				{
					normal = Drawable.createFromStream(context.getAssets().open(strNormal+".png"), null);
				}				
				else
					normal = Drawable.createFromStream(context.getAssets().open("NUSDK_close_normal.png"), null);
			} 
			catch (IOException e) 
			{
				pressed = null;
				normal = null;
				
				e.printStackTrace();
			}			
			
			if(pressed != null && normal != null)
			{
				this.setBackgroundDrawable(normal);
			}
			else
			{
				this.setBackgroundDrawable(null);
			}

			// The button starts at 1 x 1 px, replacing the 20 x 20 given above, so it is barely
			// visible until it is resized.
			lp.width = 1;
			lp.height = 1;
			
			this.setLayoutParams(lp);
		}

		public void onDraw(Canvas c)
		{
			super.onDraw(c);
			
			// Runs once each time paramsSet is cleared: the side becomes three quarters of the
			// header height, so an 80 px header gives a 60 x 60 button. setLayoutParams then
			// requests a new layout.
			if (false == paramsSet)
			{
				paramsSet = true;
				int nHeight = m_pThis.headerView.getHeight();
				int nWidth = m_pThis.getWidth();
				
				if (nWidth > m_pThis.getHeight())
				{
				}
				
				int headerHeight = nHeight;
				lp.width = headerHeight * 3 / 4;
				lp.height = headerHeight * 3 / 4;

				this.setLayoutParams(lp);
			}

			// The background is chosen from isPressed on every draw, and only when both images
			// loaded.
			if(pressed != null && normal != null)
			{
				if(isPressed())
				{
					this.setBackgroundDrawable(pressed);
				}
				else
				{
					this.setBackgroundDrawable(normal);
				}
			}
		}
	}

	/**
	 * Drops the images the loader holds in memory; the view itself is left unchanged.
	 */
	public void clearCache()
	{
		imageLoader.clearMemoryCache();
	}
	
	/* Reset the data to re-display the mng
	*/
	public void resetDim()
	{
		ImageView header = headerView;

		// Unlike in the constructor, the header is also pinned to the parent top here.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.setMargins(BORDER_WIDTH,BORDER_WIDTH,BORDER_WIDTH,0);
		header.setLayoutParams(rlp);

		// Clearing the flag makes the close button resize to the header on its next draw.
		m_pCloseButton.paramsSet = false;
				
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, header.getId());
		lp.setMargins(BORDER_WIDTH,0,BORDER_WIDTH,BORDER_WIDTH);
		m_pMNGlist.setLayoutParams(lp);
		m_pMNGListadapter = null;
		
		// A fresh adapter built from the stored arrays makes the list build every row again
		// through getView instead of reusing old rows.
		m_pMNGListadapter = new NAWMngItemsView(context, imageLoader, m_strBgImage, m_nBGFlag, gameTitleColor, titleData, imageData, textData, m_nListW, m_nListH);
		m_pMNGlist.setAdapter(m_pMNGListadapter);
	}
}
