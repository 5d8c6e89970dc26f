package pelsadex.android.rushhourfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Start screen: Quick Play opens the game on the stored level, Challenge the level picker and
 * Settings the settings screen.
 */
public class Home extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

		// Set the window to full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Load the layout
		setContentView(R.layout.home);

		openOnClick(R.id.quickplay, RushHour.class);
		openOnClick(R.id.challenge, Challenge.class);
		openOnClick(R.id.home_settings, Settings.class);
	}

	private void openOnClick(int buttonId, final Class<?> activity) {
		((Button)findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(Home.this, activity));
			}
		});
	}
}
