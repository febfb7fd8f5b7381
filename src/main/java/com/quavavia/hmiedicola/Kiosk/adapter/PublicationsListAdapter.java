/*
 * Binds a list of Publication objects to rows of a list widget. getView reuses or inflates a row
 * layout, sizes its cover image from the screen size, device model and orientation, and fills the
 * title, size, price, "new" badge and download controls from the item. Rows are recycled, so each
 * call sets every piece of state again rather than only when a row is first inflated. The
 * download, open and delete buttons all go to one caller-supplied click listener and are tagged
 * with the publication's cnid. Cover images are fetched through an ImageLoader only when the
 * adapter was built with first_load true.
 */
package com.quavavia.hmiedicola.Kiosk.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavia.hmiedicola.Kiosk.Kiosk;
import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.ImageLoader;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.libs.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PublicationsListAdapter extends BaseAdapter {
	private final static String _TAG = PublicationsListAdapter.class.getSimpleName();
	private Context context;
	private ArrayList<Publication> publications;
	/**
	 * When false, getView never asks the image loader for a cover, so a row's image view keeps
	 * whatever it already held.
	 */
	boolean first_load = false;
	View.OnClickListener clickListener;
	private ImageLoader imageDownloader;
	/**
	 * The display is read on every getView call, so its size reflects the current orientation
	 * rather than the one at construction.
	 */
	Display display;
	
	/**
	 * The loop reads each publication's image URL, so a null list or a publication without an
	 * image throws here.
	 */
	public PublicationsListAdapter(Context context, ArrayList<Publication> publications, View.OnClickListener clickListener, boolean first_load, Display d) {
		super();
		this.context = context;
		this.publications = publications;
		this.clickListener = clickListener;
		this.first_load = first_load;
		this.display = d;
		
		ArrayList<String> paths = new ArrayList<String>();
		for (Publication publication : publications) {
			paths.add(publication.getImage().getUrl());
		}
		
		imageDownloader = new ImageLoader();
	}
	
	/**
	 * Only swaps the backing list. The caller still has to call notifyDataSetChanged before the
	 * widget shows the new items.
	 */
	public void setPublications(ArrayList<Publication> publications) {
		this.publications = publications;
	}

	@Override
	public int getCount() {
		return this.publications.size();
	}

	@Override
	public Object getItem(int position) {
		return this.publications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Publication item = (Publication)getItem(position);
		
		// A null view means no row is available for reuse. Otherwise the passed row is refilled in
		// place, which is why every later step sets both the visible and the hidden state.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(R.layout.hearst_item_list_publications, parent, false);
			
			Log.w("myLogs", "screen - " + view.getTag());
			
        }
        
        // Re-tagging on each call keeps a recycled row tied to the publication it now shows, not
        // the one it showed before.
        view.setTag(item.getCnid());
        
        ImageView imageViewImage = (ImageView)view.findViewById(R.id.imageViewImage);
        // The fade runs from fully transparent to opaque over 1000 ms and slows toward the end, so
        // covers ease in as rows are bound.
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(1000);
        imageViewImage.setAnimation(animation);
        
        String deviceName = android.os.Build.MODEL;
        int api = android.os.Build.VERSION.SDK_INT;
        
        // getSize reports the width and height for the current rotation, so the two checks below
        // match the same physical screen held either way. For example, 1280x752 on API 15 matches
        // the first check, and 752x1280 matches the second.
        Point size = new Point();
        display.getSize(size);
        int sizeX = size.x; 
        int sizeY = size.y; 
        // Image height is tuned per screen size / device model
        if (
    		(
    			(1200 <= sizeX && sizeX <= 1300) &&
	    		(720 < sizeY && sizeY <= 800) 
	    		&& api == 15
    		) || 
    		(
        		(1100 <= sizeY && sizeY <= 1300) &&
    			(720 < sizeX && sizeX <= 800) &&
        		api == 15
    		)
        ) {
        	// On the screen-size match, the image is 440 high in portrait and 340 high in
        	// landscape, through setImageViewHeight.
        	setImageViewHeight(imageViewImage, 440, 340);
        } else {
	        if (
	    		deviceName.equals("Android SDK built for x86") ||
	    		deviceName.equals("Google Nexus 4 - 5.0.0 - API 21 - 768x1280") || 
	    		deviceName.equals("Mako") ||
	    		deviceName.equals("E960") ||
	    		deviceName.equals("Optimus Nexus") ||
	    		deviceName.equals("Nexus IV") ||
	    		deviceName.equals("Optimus G Nexus") ||
	    		deviceName.equals("Nexus 4")
	        ) {
	        	// Only reached when the size check fails. The model string is then compared
	        	// against fixed lists, and the first list that matches picks the portrait and
	        	// landscape heights.
	        	setImageViewHeight(imageViewImage, 500, 540);
	        } else if (
	    		deviceName.equals("Google Galaxy Nexus - 4.3 - API 18 - 720x1280") ||
	    		deviceName.equals("Galaxy Nexus") ||
	    		deviceName.equals("Galaxy Nexus I9250") ||
	    		deviceName.equals("Google Nexus 3") ||
	    		deviceName.equals("Galaxy X") ||
	    		deviceName.equals("I9250") ||
	    		deviceName.equals("Google Nexus 4G") ||
	    		deviceName.equals("Yakju") ||
	    		deviceName.equals("Galaxy Nexus I9250M") ||
	    		deviceName.equals("GT-I9250M") ||
	    		deviceName.equals("Galaxy Nexus LTE") ||
	    		deviceName.equals("SPH-L700") ||
	    		deviceName.equals("Galaxy Nexus CDMA") ||
	    		deviceName.equals("SCH-i515") ||
	    		deviceName.equals("Google Nexus Prime") ||
	    		deviceName.equals("DROID Prime") ||
	    		deviceName.equals("Nexus Prime 4g LTE")
	        ) {
	        	setImageViewHeight(imageViewImage, 480, 540);
	        } else if (
	    		deviceName.equals("Samsung Galaxy S3 - 4.3 - API 18 - 720x1280") ||
	    		deviceName.equals("Galaxy S3 Neo") ||
	    		deviceName.equals("GT-I9300I") ||
	    		deviceName.equals("Galaxy S3") ||
	    		deviceName.equals("Galaxy S III") ||
	    		deviceName.equals("I9300") ||
	    		deviceName.equals("Galaxy I9305 S3 LTE") ||
	    		deviceName.equals("Galaxy I9305 S III LTE") ||
	    		deviceName.equals("Galaxy S3 Neo+") ||
	    		deviceName.equals("GT-I9301I") ||
	    		deviceName.equals("Galaxy S3 I747") ||
	    		deviceName.equals("SGH-I747") ||
	    		deviceName.equals("Galaxy S III I747") ||
	    		deviceName.equals("Galaxy S III AT&T") ||
	    		deviceName.equals("Galaxy S3 T999") ||
	    		deviceName.equals("SGH-T999") ||
	    		deviceName.equals("Galaxy S III T999") ||
	    		deviceName.equals("Galaxy S3 Sprint") ||
	    		deviceName.equals("SPH-L710") ||
	    		deviceName.equals("Galaxy S III Sprint") ||
	    		deviceName.equals("Galaxy S III 4G LTE")
	        ) {
	        	setImageViewHeight(imageViewImage, 480, 540);
	        } else if (
	    		deviceName.equals("Google Nexus 6 - 5.0.0 - API 21 - 1440x2560") ||
	    		deviceName.equals("Nexus 6") ||
	    		deviceName.equals("Shamu") ||
	    		deviceName.equals("Nexus X") ||
	    		deviceName.equals("Google Nexus 6") ||
	    		deviceName.equals("XT1100") ||
	    		deviceName.equals("XT1103")
	        ) {
	        	setImageViewHeight(imageViewImage, 960, 1040);
	        } else if (
	    		deviceName.equals("Samsung Galaxy Note - 4.1.1 - API 16 - 800x1280") ||
	    		deviceName.equals("Galaxy Note") ||
	    		deviceName.equals("N7000") ||
	    		deviceName.equals("GT-N7000") ||
	    		deviceName.equals("I9220")
	        ) {
	        	setImageViewHeight(imageViewImage, 480, 540);
	        } else if (
	    		deviceName.equals("Samsung Galaxy Note 2 - 4.3 - API 18 - 720x1280") ||
	    		deviceName.equals("Galaxy Note 2") ||
	    		deviceName.equals("N7100") ||
	    		deviceName.equals("Galaxy Note II")
	        ) {
	        	setImageViewHeight(imageViewImage, 460, 540);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 10.1") ||
	    		deviceName.equals("SM-T530")
	        ) {
	        	// All the tablet model lists below use the same 430 portrait and 370 landscape
	        	// heights.
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 7.0") ||
	    		deviceName.equals("SM-T230") ||
	    		deviceName.equals("Degas")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 7.0 3G") ||
	    		deviceName.equals("SM-T231")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 8.0") ||
	    		deviceName.equals("SM-T330") ||
	    		deviceName.equals("Millet")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 10.1 LTE") ||
	    		deviceName.equals("SM-T535")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 7.0 LTE") ||
	    		deviceName.equals("SM-T235")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 8.0 LTE") ||
	    		deviceName.equals("SM-T335")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 8.0 3G") ||
	    		deviceName.equals("SM-T331")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 10.1 3G") ||
	    		deviceName.equals("SM-T531")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Galaxy Tab 4 Nook")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Samsung Galaxy Tab® 4 7.0 8GB") ||
	    		deviceName.equals("SM-T230NZWAXAR")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Samsung Galaxy Tab® 4 10.1 16GB") ||
	    		deviceName.equals("SM-T800NZWAXAR")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        } else if (
	    		deviceName.equals("Samsung Galaxy Tab® 4 NOOK® 10.1") ||
	    		deviceName.equals("SM-T530NYKUBNN")
	        ) {
	        	setImageViewHeight(imageViewImage, 430, 370);
	        }  else {
	        	// The height comes from the image_view_layout_height resource for every unlisted device.
	        	imageViewImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, context.getResources().getInteger(R.integer.image_view_layout_height)));
	        }
        }
        
        // Covers load only on the first load. On later binds a recycled row may still show the
        // previous item's cover.
        if (first_load) {
        	imageDownloader.loadImage(item.getImage(), imageViewImage);
		}
        
        // Both branches are set so that a recycled row from a new item does not carry its badge
        // onto an old one.
        if (item.isNew()) {
        	view.findViewById(R.id.imageViewLabelNew).setVisibility(ImageView.VISIBLE);
		} else {
			view.findViewById(R.id.imageViewLabelNew).setVisibility(ImageView.GONE);
		}
        
        TextView textViewSize = (TextView)view.findViewById(R.id.textViewSize);
        textViewSize.setTypeface(Kiosk.TYPE_FACE_NORMAL);
        
        ProgressBar progressBarDownload = (ProgressBar)view.findViewById(R.id.progressBarDownload);
        
        Button buttonDownload = (Button)view.findViewById(R.id.buttonDownload);
        buttonDownload.setTypeface(Kiosk.TYPE_FACE_NORMAL);
        // All three buttons share clickListener and carry the same cnid tag. The tag therefore
        // identifies the publication, not the action, and the listener has to tell the buttons
        // apart by the view itself.
        buttonDownload.setTag(item.getCnid());
        buttonDownload.setOnClickListener(clickListener);
        
        View layoutAlreadyDownloaded = view.findViewById(R.id.layoutAlreadyDownloaded);
        
        Button buttonOpen = (Button)view.findViewById(R.id.buttonOpen);
        buttonOpen.setTag(item.getCnid());
        buttonOpen.setTypeface(Kiosk.TYPE_FACE_NORMAL);
        buttonOpen.setOnClickListener(clickListener);
        
        ImageButton buttonDelete = (ImageButton)view.findViewById(R.id.buttonDelete);
        buttonDelete.setTag(item.getCnid());
        buttonDelete.setOnClickListener(clickListener);
        
        // A null or pending download shows the download button and a bar filled by the bytes on
        // disk so far. For example, 3 MB on disk of a 10 MB attachment fills 30%.
        if ((item.getDownloadState() == Publication.DL_STATE_NULL || item.getDownloadState() == Publication.DL_STATE_PENDING)) {
        	buttonDownload.setVisibility(Button.VISIBLE);
        	layoutAlreadyDownloaded.setVisibility(View.GONE);
        	// The long sizes are cast to int for ProgressBar, which takes int bounds.
        	progressBarDownload.setMax(item.getAttachmentLength());
        	progressBarDownload.setProgress((int)item.getFile().length());
        } else if (item.getDownloadState() == Publication.DL_STATE_COMPLETED) {
        	buttonDownload.setVisibility(Button.GONE);
        	layoutAlreadyDownloaded.setVisibility(View.VISIBLE);
        	// A completed download sets max and progress to the same file length, so the bar reads
        	// full.
        	progressBarDownload.setMax((int)item.getFile().length());
        	progressBarDownload.setProgress((int)item.getFile().length());
        } else {
        	// Any other state zeroes the bar but leaves the two visibility settings as they were.
        	progressBarDownload.setMax(0);
        	progressBarDownload.setProgress(0);
        }
        
        TextView textViewPrice = (TextView)view.findViewById(R.id.textViewPrice);
        textViewPrice.setTypeface(Kiosk.TYPE_FACE_NORMAL);
        // The price is written only for status 3; other statuses clear what a reused row showed.
        if (item.getStatus() == Publication.STATUS_CANBUY) {
        	// The price goes through getTwoDecimalsPrice before being inserted into the
        	// price_value string resource, so it shows a comma and two decimals.
        	textViewPrice.setText(context.getString(R.string.price_value, getTwoDecimalsPrice(item.getPrice())));
        } else {
        	textViewPrice.setText("");
        }

        // Converts bytes to MiB. "#.##" drops trailing zeros and rounds to at most two places, so
        // 5,242,880 bytes shows "5" and 1,572,864 shows "1.5". The separator follows the default
        // locale.
        double sizeMb = Double.valueOf(item.getAttachmentLength()) / 1024.0 / 1024.0;
        DecimalFormat df = new DecimalFormat("#.##");
        
        textViewSize.setText(context.getString(R.string.size, df.format(sizeMb)));
        
        TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(Kiosk.TYPE_FACE_NORMAL);
        textViewTitle.setText(item.getTitle());
        
		return view;
	}
	
	/**
	 * Picks sizePort for "portrait" or "reverse_portrait" rotation and sizeLand otherwise. Width
	 * is always MATCH_PARENT. A fresh RelativeLayout.LayoutParams carries no layout rules, so any
	 * rules from the inflated XML are replaced.
	 */
	private void setImageViewHeight(ImageView image, int sizePort, int sizeLand){
		// getRotation is called up to twice, once for each string compared.
		if (Utils.Orientation.getRotation(context).equals("portrait") || Utils.Orientation.getRotation(context).equals("reverse_portrait")) {
			image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sizePort));
        }else{
        	image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, sizeLand));
        }
	}
	
	/**
	 * Formats a double with a comma and exactly two decimals by editing its string form, not by
	 * rounding. For example, 12.5 gives "12,50", 3.0 gives "3,00", and 1.239 gives "1,23".
	 */
	public static String getTwoDecimalsPrice(double a){
		String s = ""+a;
		if(s.contains(".")){
			// The regex "[.]" matches a literal dot. split[1] is the fractional digits: one digit
			// gets a trailing zero, and more than two are cut to two.
			String[] split = s.split("[.]");
			if(split[1].length() == 1)
				split[1] += "0";
			else if(split[1].length() > 2)
				split[1] = split[1].substring(0, 2);
			// The whole part is kept as written, with no thousands grouping. A string without a
			// dot falls to the else branch and gets ",00" appended.
			s = split[0]+","+split[1];
		} else
			s += ",00";
		return s;
	}
}
