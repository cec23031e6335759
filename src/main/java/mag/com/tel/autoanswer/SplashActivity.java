/*
 * Starts MainActivity from a blank activity and then finishes itself, so this activity never stays
 * on the back stack; a failed launch is silently ignored and it still finishes.
 */
package mag.com.tel.autoanswer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity  extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
        } catch (Exception e) {
        }
        finish();
    }
}
