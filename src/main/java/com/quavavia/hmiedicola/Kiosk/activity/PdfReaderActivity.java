/*
 * Displays the PDF named in the launching intent in the Radaee reader view, with a thumbnail strip
 * kept in step, and lets the user bookmark pages, search text and copy selected text. onCreate
 * reads the intent extras and creates the database interface, then initialize opens the document,
 * wires views and listeners, and colors the bookmark button for page 0. The reader reports events
 * back through the listener methods. OnPageChanged stores the current page in pageno, which the
 * bookmark button, the bookmarks dialog return and the thumbnail strip all use. Overlay panels
 * slide or fade through four show methods, onBackPressed closes whichever overlay is open before
 * leaving, and onDestroy releases the reader, thumbnails and document.
 */
package com.quavavia.hmiedicola.Kiosk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavia.hmiedicola.Kiosk.R;
import com.quavavia.hmiedicola.Kiosk.data.object.Bookmark;
import com.quavavia.hmiedicola.Kiosk.db.DBInterface;
import com.quavavia.hmiedicola.Kiosk.dialog.BookmarksDialog;
import com.quavavia.libs.Utils;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFThumbView;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewThumb;

/**
 * Registers itself as the listener for the reader, the thumbnail view, the bookmarks dialog, the
 * buttons and the search field, so every user and reader event arrives at a method of this one
 * activity.
 */
public class PdfReaderActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, PDFReader.PDFReaderListener, BookmarksDialog.OnChoseBookmarkListener, PDFView.PDFViewListener, PDFViewThumb.PDFThumbListener {
	
	//---------------------------------------------------------------------------------------
	//CLASS DATA
	private static final String _TAG = PdfReaderActivity.class.getSimpleName();
	
	//--------------------------------------------------------------------------------------
	//GUI ELEMENTS
	private PDFReader pdfReader;
	private PDFThumbView pdfThumb;
	Button buttonAddBookmark;
	Button buttonBookmarks;
	Button buttonNotes;
	Button buttonIndex;
	Button buttonFind;
	Button buttonHigthlight;
	Button buttonCopy;
	Button buttonDelete;
	Button buttonFindPrev;
	Button buttonFindNext;
	View layoutLongPressMenu;
	View layoutAnnotMenu;
	View layoutFindText;
	View layoutPanelOptions;
	View layoutOptions;
	EditText editTextFindText;
	
	//--------------------------------------------------------------
	//GLOBAL DATA
	private Document pdfDocument;
	private String publicationPath;
	private String pdfPath;
	/**
	 * Publication key used for every bookmark lookup and insert and for the bookmarks dialog; it
	 * is -1 when the intent has no pub_id extra.
	 */
	private int publicationId;
	/**
	 * Term of the search the reader is running; null until a search starts and reset when the find
	 * panel closes, so a new or changed term restarts the search instead of stepping through
	 * matches.
	 */
	private String textTofind;
	/**
	 * True while a single tap has hidden the options panel; each tap flips it.
	 */
	boolean hide = false;
	boolean find = false;
	/**
	 * Current page index as last reported by OnPageChanged; it starts at 0, matching the bookmark
	 * check made in initialize.
	 */
	int pageno;
	/**
	 * Text of the last finished selection, which the copy button puts on the clipboard.
	 */
	String selectedText;
	
	DBInterface dbInterface;
	
	//---------------------------------------------------------------------
	//STATIC METHODS
	public static Bitmap getPageThumbnail(Document doc,int pageno) {
		// The bitmap takes the page size in PDF units as its pixel size, and the int cast drops
		// fractions, so a 595.3 x 842 page gives a 595 x 842 bitmap.
		float width = doc.GetPageWidth(pageno);
		float height = doc.GetPageHeight(pageno);
		Bitmap src = Bitmap.createBitmap((int)width,(int)height,Bitmap.Config.ARGB_8888);
		// scale is the bitmap height over the page height. It is 1 unless the cast cut a fraction,
		// so a height of 842.5 gives 842 / 842.5, about 0.9994.
		float scale = (float)src.getHeight()/height;
		// Fills the bitmap with white first, so areas the page does not paint stay white
		// instead of transparent.
		src.eraseColor(Color.WHITE);
		// The matrix flips the y axis with -scale and shifts by the bitmap height, which maps the
		// bottom-left PDF origin onto the bitmap's top-left origin.
		doc.GetPage(pageno).RenderToBmp(src,new Matrix(scale,-scale,0,src.getHeight()));
		// Only the result scaled toward 200 x 200 is returned; the full-size render is freed.
		Bitmap result = Utils.Images.scaleBitmap(src,200,200);
		// scaleBitmap may return src itself, and recycling it then would hand the caller a freed
		// bitmap, hence the identity check.
		if(result != src)
			src.recycle();
		return result;
	}
	
	//----------------------------------------------------------------------
	//METHODS
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_reader);

		publicationPath = getIntent().getStringExtra("pub_path");
		pdfPath = getIntent().getStringExtra("pdf_path");
		// Defaults to -1 when the extra is absent.
		publicationId = getIntent().getIntExtra("pub_id", -1);

		// Created before initialize because initialize already queries bookmarks.
		dbInterface = new DBInterface(this);

		initialize();
	}

	private void initialize(){
		// Library setup runs first, ahead of the Document created below.
		Global.Init(this);

		pdfReader = (PDFReader) findViewById(R.id.pdfReader);
		pdfThumb = (PDFThumbView) findViewById(R.id.pdfThumb);
		pdfThumb.setBackgroundColor(Color.TRANSPARENT);
		pdfDocument = new Document();
		int err = 0;
		if(pdfPath != null)
		{
			// Open returns 0 on success, and it reads the same pdf_path extra with an empty
			// password. A nonzero code only shows a toast, and the reader is still given the
			// document below.
			if( (err=pdfDocument.Open(getIntent().getStringExtra("pdf_path"),"") )!=0)
			{
				switch( err ){
				case -10: Toast.makeText(this, "access denied or invalid file path", Toast.LENGTH_LONG).show();break;
				case -1: Toast.makeText(this, "need input password", Toast.LENGTH_LONG).show();break;
				case -2:Toast.makeText(this, "unknown encryption", Toast.LENGTH_LONG).show();break;
				case -3:Toast.makeText(this, "damaged or invalid format", Toast.LENGTH_LONG).show();break;
				default:Toast.makeText(this, "unknown error", Toast.LENGTH_LONG).show();break;
				}
			}
		}
		// Passes this activity as the reader's listener, so page, tap, selection and link events
		// come back to this class.
		pdfReader.PDFOpen(pdfDocument, false, this);
		
		pdfReader.PDFSetView(1);
		// The thumbnail strip takes its document from the reader, so it must be opened after
		// PDFOpen.
		pdfThumb.thumbOpen(pdfReader.PDFGetDoc(), this);
		
		buttonAddBookmark = (Button) findViewById(R.id.buttonAddBookmark);
		buttonAddBookmark.setOnClickListener(this);

		buttonBookmarks = (Button) findViewById(R.id.buttonBookmarks);
		buttonBookmarks.setOnClickListener(this);

		buttonNotes = (Button) findViewById(R.id.buttonNotes);
		buttonNotes.setOnClickListener(this);

		buttonIndex = (Button) findViewById(R.id.buttonIndex);
		buttonIndex.setOnClickListener(this);
		
		buttonFind = (Button) findViewById(R.id.buttonFind);
		buttonFind.setOnClickListener(this);

		// Every overlay starts GONE because the show methods animate only when the current
		// visibility differs from the one requested.
		layoutLongPressMenu = findViewById(R.id.layoutLongPressMenu);
		layoutLongPressMenu.setVisibility(View.GONE);

		layoutAnnotMenu = findViewById(R.id.layoutAnnotMenu);
		layoutAnnotMenu.setVisibility(View.GONE);

		layoutFindText = findViewById(R.id.layoutFindText);
		layoutFindText.setVisibility(View.GONE);
		
		layoutPanelOptions = findViewById(R.id.layoutPanelOptions);
		layoutPanelOptions.setVisibility(View.GONE);
		
		buttonDelete = (Button) findViewById(R.id.buttonDelete);
		buttonDelete.setOnClickListener(this);
		
		buttonHigthlight = (Button) findViewById(R.id.buttonHigthlight);
		buttonHigthlight.setOnClickListener(this);
		
		buttonCopy = (Button) findViewById(R.id.buttonCopy);
		buttonCopy.setOnClickListener(this);

		buttonFindPrev = (Button) findViewById(R.id.buttonFindPrev);
		buttonFindPrev.setOnClickListener(this);
		
		buttonFindNext = (Button) findViewById(R.id.buttonFindNext);
		buttonFindNext.setOnClickListener(this);

		editTextFindText = (EditText) findViewById(R.id.editTextFindText);
		editTextFindText.setOnEditorActionListener(this);
		
		// The options panel starts shown, matching hide == false.
		showPanelOptions(true);
		// Page 0 is checked because OnPageChanged has not set pageno yet.
		if(dbInterface.getBookmark(publicationId, 0) != null)
			buttonAddBookmark.setBackgroundResource(R.drawable.button_bookmark_red);
		else
			buttonAddBookmark.setBackgroundResource(R.drawable.button_bookmark_white);
	}

	@Override
	protected void onDestroy() {
		// The reader, thumbnails and document are closed before temporary files are removed.
		if(pdfReader != null)
			pdfReader.PDFClose();
		if(pdfThumb != null)
			pdfThumb.thumbClose();
		if(pdfDocument != null)
			pdfDocument.Close();
		Global.RemoveTmp();
		super.onDestroy();
	}
	//--------------------------------
	//METHODS of PDFReaderListener

	@Override
	public void OnOpenMovie(String path) {}

	@Override
	public void OnOpenSound(int[] attr,String path) {		
	}

	@Override
	public void OnOpen3D(String path) {	}

	@Override
	public void OnOpenAttachment(String path) {	 }

	@Override
	public void OnOpenJS(String script) {}

	@Override
	public void OnPageChanged(int pageno) {
		// Stores the page and scrolls the thumbnail strip to it, then recolors the bookmark
		// button: red when this publication has a bookmark on the page, white otherwise.
		this.pageno = pageno;
		pdfThumb.thumbGotoPage(pageno);
		
		if(dbInterface.getBookmark(publicationId, pageno) != null)
			buttonAddBookmark.setBackgroundResource(R.drawable.button_bookmark_red);
		else
			buttonAddBookmark.setBackgroundResource(R.drawable.button_bookmark_white);
	}

	@Override
	public boolean OnSingleTapped(float x, float y) {
		// Each single tap alternates between hiding and showing the options panel.
		if(hide == false){
			showPanelOptions(false);
			hide = true;
		} else {
			showPanelOptions(true);
			hide = false;
		}
		return false;
	}

	@Override
	public void OnAnnotClicked(PDFVPage pvpage, Page.Annotation annot) {
		pdfReader.PDFPerformAnnot();
	}

	@Override
	public void OnOpenURI(String uri) {
		try{
			// The scheme is the text before the first colon, so "mailto:x" gives "mailto". With no
			// colon, indexOf returns -1 and substring throws, and the catch below only logs the
			// error.
			String type = uri.substring(0, uri.indexOf(":"));
			
			// contains also matches "https". Schemes matching neither branch are ignored.
			if(type.contains("http")){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			} else if(type.contains("mailto")){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}

		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@SuppressLint("ServiceCast") @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonFind:
			// Closes the selection or annotation menu first, so that only one overlay is open.
			if(layoutLongPressMenu.getVisibility() == View.VISIBLE)
				showLongPressContextMenu(false);
			else if(layoutAnnotMenu.getVisibility() == View.VISIBLE)
				showAnnotMenu(false);

			// find alternates the panel between open and closed on each press.
			if(find == false){
				showFindMenu(true);
				find = true;
			} else {
				showFindMenu(false);
				find = false;
			}
			layoutFindText.setVisibility(View.VISIBLE);
			break;
			
		case R.id.buttonAddBookmark:
			//ADD BOOKMARK
			Bookmark bookmark = dbInterface.getBookmark(publicationId, pageno);
			if(bookmark != null){
				//ELIMINA IL SEGNALETTRO
				if(dbInterface.deleteBookmark(bookmark.getId())){
					buttonAddBookmark.setBackgroundResource(R.drawable.button_bookmark_white);
				}
			} else {
				//AGGIUNGI IL SEGNALIBRO
				if(dbInterface.insertBookmark(pageno, publicationId)){
					buttonAddBookmark.setBackgroundResource(R.drawable.button_bookmark_red);
				}
			}
			break;
			
		case R.id.buttonBookmarks:
			//SHOW BOOKMARK LIST
			new BookmarksDialog(this, publicationId, pdfDocument, this).show();
			break;
			
		case R.id.buttonNotes:
			break;
			
		case R.id.buttonIndex:
			break;
			
		case R.id.buttonHigthlight:
			showLongPressContextMenu(false);
			break;
			
		case R.id.buttonCopy:
			//COPY SELECTED TEXT
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				android.content.ClipboardManager  clipboard = (android.content.ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", selectedText);
				clipboard.setPrimaryClip(clip);
			} else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE);
				clipboard.setText(selectedText);
			}
			
			Toast.makeText(this, getString(R.string.copying_message), Toast.LENGTH_SHORT).show();
			// Closes the selection menu once the text has been copied.
			showLongPressContextMenu(false);
			break;
			
		case R.id.buttonDelete:
			break;
			
		case R.id.buttonFindNext:
			onFindNext();
			break;
		
		case R.id.buttonFindPrev:
			onFindPrev();
			break;
			
		default:
			break;
		}
	}

	private void showLongPressContextMenu(final boolean visible){
		// Animates only on a real change of state. On slide-in the panel becomes VISIBLE at once.
		// On slide-out it stays visible until onAnimationEnd sets GONE, so the animation can be
		// seen.
		if(visible && layoutLongPressMenu.getVisibility() == View.GONE){
			Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.long_press_panel_animation_slide_in);
			// Cancels any animation still running before the new one starts.
			layoutLongPressMenu.clearAnimation();
			layoutLongPressMenu.startAnimation(slideDownAnimation);
			layoutLongPressMenu.setVisibility(View.VISIBLE);
		} else if(!visible && layoutLongPressMenu.getVisibility() == View.VISIBLE){
			Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.long_press_panel_animation_slide_out);
			slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					layoutLongPressMenu.setVisibility(View.GONE);
				}
			});
			layoutLongPressMenu.clearAnimation();
			layoutLongPressMenu.startAnimation(slideUpAnimation);
		}
	}
	
	private void onFindPrev(){
		//CHECK IF THE TEXT IS STILL THE SAME
		String text = editTextFindText.getText().toString().trim();
		// Same term as the running search: the reader steps to the previous match with -1.
		if(textTofind != null && text != null && text.compareTo(textTofind) == 0){
			//CALL FIND METHOD
			pdfReader.PDFFind(-1);
		} else {
			// A blank field does nothing. Any other new term restarts the search and is remembered
			// in textTofind.
			if(text != null && text.length() > 0){
				//BEGIN AN NEW SEARCHING
				pdfReader.PDFFindStart(text, false, false);
				pdfReader.PDFFind(1);
				textTofind = text;
			}
		}
	}
	
	private void onFindNext(){
		//CHECK IF THE TEXT IS STILL THE SAME
		String text = editTextFindText.getText().toString().trim();
		// Same term as the running search: the reader steps to the next match with 1.
		if(textTofind != null && text != null && text.compareTo(textTofind) == 0){
			//CALL FIND METHOD
			pdfReader.PDFFind(1);
		} else {
			// A new, non-blank term starts a fresh search from its first match and is recorded so
			// that later presses only step.
			if(text != null && text.length() > 0){
				//BEGIN AN NEW SEARCHING
				pdfReader.PDFFindStart(text, false, false);
				pdfReader.PDFFind(1);
				textTofind = text;
			}
		}
	}
	
	private void showAnnotMenu(final boolean visible){
		// Same show and hide pattern as the selection menu, with its own slide animations.
		if(visible && layoutAnnotMenu.getVisibility() == View.GONE){
			Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.annot_menu_panel_animation_slide_in);
			layoutAnnotMenu.clearAnimation();
			layoutAnnotMenu.startAnimation(slideDownAnimation);
			layoutAnnotMenu.setVisibility(View.VISIBLE);
		} else if(!visible && layoutAnnotMenu.getVisibility() == View.VISIBLE){
			Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.annot_menu_panel_animation_slide_out);
			slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					layoutAnnotMenu.setVisibility(View.GONE);
				}
			});
			layoutAnnotMenu.clearAnimation();
			layoutAnnotMenu.startAnimation(slideUpAnimation);
		}
	}
	
	private void showFindMenu(final boolean visible){
		// Opening also focuses the search field and asks for the soft keyboard.
		if(visible && layoutFindText.getVisibility() == View.GONE){
			Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.long_press_panel_animation_slide_in);
			layoutFindText.clearAnimation();
			layoutFindText.startAnimation(slideDownAnimation);
			layoutFindText.setVisibility(View.VISIBLE);
			editTextFindText.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editTextFindText, InputMethodManager.SHOW_IMPLICIT);
		} else if(!visible && layoutFindText.getVisibility() == View.VISIBLE){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard through the window token of the view that has focus.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.long_press_panel_animation_slide_out);
			slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					layoutFindText.setVisibility(View.GONE);
				}
			});
			layoutFindText.clearAnimation();
			layoutFindText.startAnimation(slideUpAnimation);

			//CLEAR
			editTextFindText.setText("");
			textTofind = null;
		}
	}

	private void showPanelOptions(final boolean visible){
		// Uses fade animations; the panel is hidden with GONE only after the fade-out ends.
		if(visible && layoutPanelOptions.getVisibility() == View.GONE){
			Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.panel_options_animation_fade_in);
			layoutPanelOptions.clearAnimation();
			layoutPanelOptions.startAnimation(slideDownAnimation);
			layoutPanelOptions.setVisibility(View.VISIBLE);
		} else if(!visible && layoutPanelOptions.getVisibility() == View.VISIBLE){
			Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.panel_options_animation_fade_out);
			slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					layoutPanelOptions.setVisibility(View.GONE);
				}
			});
			layoutPanelOptions.clearAnimation();
			layoutPanelOptions.startAnimation(slideUpAnimation);
		}
	}
	
	@Override
	public void onChoseBookmark(Bookmark bookmark) {
		// Jumps the reader to the page stored in the chosen bookmark.
		pdfReader.PDFGotoPage(bookmark.getnPage());
	}

	@Override
	public void onExitWithoutChose() {
		// When the dialog closes without a choice, the bookmark state for the current page is read
		// again so the button matches the database.
		if(dbInterface.getBookmark(publicationId, pageno) != null)
			buttonAddBookmark.setBackgroundResource(R.drawable.button_bookmark_red);
		else
			buttonAddBookmark.setBackgroundResource(R.drawable.button_bookmark_white);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the first open overlay, checking the selection menu, then the annotation
		// menu, then the find panel. Only when none is open does it leave the activity.
		if(layoutLongPressMenu.getVisibility() == View.VISIBLE)
			showLongPressContextMenu(false);
		else if(layoutAnnotMenu.getVisibility() == View.VISIBLE)
			showAnnotMenu(false);
		else if(layoutFindText.getVisibility() == View.VISIBLE) {
			showFindMenu(false);
			// Resets find so that the next press of the find button opens the panel again.
			find = false;
		} else
			super.onBackPressed();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action, such as the keyboard's search key, runs a forward search. Returning
		// false marks the action as not consumed.
		onFindNext();
		return false;
	}

	@Override
	public void OnSelectEnd(String selectedText) {
		// Keeps the selection for the copy button, then slides in the menu that acts on it.
		this.selectedText = selectedText;
		showLongPressContextMenu(true);
	}

	@Override
	public void OnPageClicked(int nPage) {
		// A tap on a thumbnail moves the reader to that page.
		pdfReader.PDFGotoPage(nPage);
	}

	@Override
	public void OnPageModified(int nPages) {
		
	}

	@Override
	public boolean OnPDFDoubleTapped(float arg0, float arg1) {
		return false;
	}

	@Override
	public void OnPDFFound(boolean found) {
		
	}

	@Override
	public void OnPDFInvalidate(boolean invalidate) {
		
	}

	@Override
	public void OnPDFLongPressed(float arg0, float arg1) {
		
	}

	@Override
	public void OnPDFPageChanged(int nPage) {
		
	}

	@Override
	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
		
	}

	@Override
	public void OnPDFSelecting(Canvas canvas, int[] vpage, int[] bound) {
		
	}

	@Override
	public boolean OnPDFSingleTapped(float arg0, float arg1) {
		return true;
	}

	@Override
	public void OnPDFSelectEnd() {
		
	}

	@Override
	public void OnPDFShowPressed(float x, float y) {
		
	}
}
