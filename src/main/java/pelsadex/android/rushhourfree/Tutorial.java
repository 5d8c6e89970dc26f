package pelsadex.android.rushhourfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Explains the game's buttons; its exit button returns to the game.
 */
public class Tutorial extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

		// Set the window to full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Load the layout
		setContentView(R.layout.tutorial);

		Button exit = (Button)findViewById(R.id.tutorial_exit);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Tutorial.this.finish();
			}
		});
	}
}
