package net.selvevio.android.pos.des2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import net.selvevio.android.pos.registro.RegistroActivity;
import net.selvevio.android.pos.settings.DistribucionesFactory;

public class SplashScreenActivity extends Activity {
	 
	 // Set the duration of the splash screen
    private long SPLASH_TIME_OUT = 4000;    
	
    private final Handler handler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        
        // If the package info cannot be read, the version stays empty and is still passed to the
        // factory.
        String versionApk = "";
    	try {
			versionApk = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// si falla se sigue con la version vacia
		}
    	
        
        // The version name decides which registration activity is opened after the splash screen.
        final Class<? extends RegistroActivity> claseRegistro = DistribucionesFactory.createRegistroActivity(versionApk);
        
        
        // Opens the registration screen after SPLASH_TIME_OUT milliseconds (4000, that is 4
        // seconds).
        handler.postDelayed(new Runnable() {
 
	        @Override
	        public void run() {
	            // This method will be executed once the timer is over
	            // Start your app main activity
	            Intent i = new Intent(SplashScreenActivity.this, claseRegistro);
	            // Calling finish() afterwards keeps Back from returning to the splash screen.
	            startActivity(i);
	 
	            // close this activity
	            finish();
	        }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        // Back or a rotation before the delay ends drops the pending opening.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
