/*
 * Plays a full-screen video from the "url" intent extra, with a tappable skip image at the top
 * right. Both tapping skip and reaching the end call finish, which clears the static instance and
 * stops playback.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.bse.bigshop.R;

public class VideoActivity  extends Activity implements MediaPlayer.OnCompletionListener {
    
	public static VideoActivity instance;
	private VideoView view = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        view = new VideoView(this);
        view.setOnCompletionListener(this);
        // The intent must carry extras containing "url"; without extras, getExtras returns null
        // and this line throws.
        String url = getIntent().getExtras().getString("url");
        view.setVideoURI(Uri.parse(url));
        // The "skip" extra is read and ignored.
        getIntent().getExtras().getString("skip");
        view.start();
        
        RelativeLayout rl = new RelativeLayout(getBaseContext());	
        
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView image = new ImageView(getBaseContext());
        // A raw resource is loaded here as the drawable.
        image.setImageDrawable(getResources().getDrawable(R.raw.skip_btn));
        image.setClickable(true);
        image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
 				VideoActivity.this.finish();
			}
		});
		image.setScaleX(0.6f);
		image.setScaleY(0.6f);
		image.setX(-10);
		image.setY(-10);
        rl.addView(view);
        rl.addView(image, layoutParams);
        setContentView(rl);
    }
	@Override
	    public void onCompletion(MediaPlayer mp) {
	        //监听播放是否完成
		finish();
	    }
	@Override
	public void finish() {
		instance = null;
		if (view != null) {
			view.stopPlayback();
			view.clearFocus();
			view = null;
		}
		super.finish();	
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
