/*
 * Shows a five-page help dialog whose pages sit in a ViewFlipper and are turned by horizontal
 * swipes on the page images. onTouch records where a touch starts, flips one page once the finger
 * has moved more than 50 pixels, and blocks further flips until the finger lifts. current_page
 * follows each flip, and changeSelected recolors the five page labels so the current one stands
 * out. The close button, or a right swipe on the first page, cancels the dialog. Every constructor
 * runs init, so the layout and listeners are set before the dialog is shown.
 */
package jp.belmelia.android.katsuuramate.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.util.Log;

public class HowToDialog extends Dialog implements View.OnClickListener , View.OnTouchListener{
	String TAG = getClass().getName();
    /**
     * Raw x position of the last ACTION_DOWN, the point that each swipe is measured from.
     */
    private float firstTouch;
    /**
     * True from the first flip of a drag until ACTION_UP, so one swipe turns at most one page.
     */
    private boolean isFlip = false;
	ViewFlipper flipper_help_img;
	/**
	 * 1-based index of the page shown in the flipper, kept between 1 and 5 by onTouch.
	 */
	int current_page;

	public HowToDialog(Context context) {
		super(context);
		init();
	}
	public HowToDialog(Context context, int theme){
		super(context, theme);
		init();
	}
	public HowToDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		super(context, cancelable, cancelListener);
		init();
	}

	public void init(){
		Log.v(TAG, "init");
		this.setContentView(R.layout.howto);
		flipper_help_img = (ViewFlipper)findViewById(R.id.view_flipper_help_img);

		// The cut labels get this listener too, but onClick acts only on the close button.
		findViewById(R.id.close).setOnClickListener(this);
		findViewById(R.id.selected_cut1).setOnClickListener(this);
		findViewById(R.id.selected_cut2).setOnClickListener(this);
		findViewById(R.id.selected_cut3).setOnClickListener(this);
		findViewById(R.id.selected_cut4).setOnClickListener(this);
		findViewById(R.id.selected_cut5).setOnClickListener(this);

		findViewById(R.id.img_ge_cut1).setOnTouchListener(this);
		findViewById(R.id.img_ge_cut2).setOnTouchListener(this);
		findViewById(R.id.img_ge_cut3).setOnTouchListener(this);
		findViewById(R.id.img_ge_cut4).setOnTouchListener(this);
		findViewById(R.id.img_ge_cut5).setOnTouchListener(this);
		// Starts on page 1, the flipper's first child, and colors the labels to match.
		current_page=1;
		changeSelected();
	}
	/**
	 * Gives the label for current_page the normal text color and each other label the light gray
	 * color.
	 */
	public void changeSelected(){
		Log.v(TAG, "changeSelected");
        for (int i=1; i<=8; i++){
        	switch(i){
        	case 1:
        		TextView textview1 = (TextView)findViewById(R.id.selected_cut1);
        		if(i==current_page){
	        		textview1.setTextColor(getContext().getResources().getColor(R.color.text));
        		}else{
        			textview1.setTextColor(getContext().getResources().getColor(R.color.text_lightgray));
	        	}
        		break;
        	case 2:
        		TextView textview2 = (TextView)findViewById(R.id.selected_cut2);
        		if(i==current_page){
	        		textview2.setTextColor(getContext().getResources().getColor(R.color.text));
        		}else{
        			textview2.setTextColor(getContext().getResources().getColor(R.color.text_lightgray));
	        	}break;
        	case 3:
        		TextView textview3 = (TextView)findViewById(R.id.selected_cut3);
        		if(i==current_page){
	        		textview3.setTextColor(getContext().getResources().getColor(R.color.text));
        		}else{
        			textview3.setTextColor(getContext().getResources().getColor(R.color.text_lightgray));
	        	}break;
        	case 4:
        		TextView textview4 = (TextView)findViewById(R.id.selected_cut4);
        		if(i==current_page){
	        		textview4.setTextColor(getContext().getResources().getColor(R.color.text));
        		}else{
        			textview4.setTextColor(getContext().getResources().getColor(R.color.text_lightgray));
	        	}break;
        	case 5:
        		TextView textview5 = (TextView)findViewById(R.id.selected_cut5);
        		if(i==current_page){
	        		textview5.setTextColor(getContext().getResources().getColor(R.color.text));
        		}else{
        			textview5.setTextColor(getContext().getResources().getColor(R.color.text_lightgray));
	        	}break;
        	}
        }
	}
	@Override
	public void onClick(View v) {
		Log.v(TAG, "onClick");
		switch(v.getId()){
		case R.id.close:
				cancel();
			break;
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.v(TAG, "onTouch");
		// Screen x of this event, compared with firstTouch to measure how far the finger has
		// moved.
		int range = (int) event.getRawX();
	    switch (v.getId()) {
	        case R.id.img_ge_cut1:
	        case R.id.img_ge_cut2:
	        case R.id.img_ge_cut3:
	        case R.id.img_ge_cut4:
	        case R.id.img_ge_cut5:
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN: // スクリーンをタッチした場合
	                    this.firstTouch = event.getRawX();
	                    // Returning true on ACTION_DOWN keeps the MOVE and UP events of this
	                    // gesture coming to this listener; every other path returns false at the
	                    // end.
	                    return true;

	                case MotionEvent.ACTION_MOVE: // スクリーン上でスライドしている場合
	                    if (isFlip == true)
	                        break;
	                    // Example: a touch that starts at x 300 and moves to 240 gives 60, which
	                    // is more than 50, so the next page slides in from the right; on page 5
	                    // nothing happens.
	                    if (this.firstTouch - range > 50) { // 左へフリック（次のページ）
	                    	if(current_page<5){
	                    		isFlip = true;
	                    		flipper_help_img.setInAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.move_in_right));
	                    		flipper_help_img.setOutAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.move_out_left));
	                    		flipper_help_img.showNext();
	                    		current_page++;
	                    		changeSelected();
	                    	}
	                    } else if (range - this.firstTouch > 50) { // 右へフリック（前のページ）
	                    	if(current_page>1){
	                    		isFlip = true;
                    			flipper_help_img.setInAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.move_in_left));
                    			flipper_help_img.setOutAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.move_out_right));
                    			flipper_help_img.showPrevious();
	                    		current_page--;
	                    		changeSelected();
	                    	} else{
	                    		// 先頭ページで戻ろうとした場合はダイアログを閉じる
	                    		cancel();
	                    	}
	                    }
	                    break;

	            case MotionEvent.ACTION_UP:
	                // 指を離したらフリック状態を解除
	                isFlip = false;
	                break;
	            }
	    }
	return false;
	}

}
