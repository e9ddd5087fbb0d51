/* Stand-in for the 360 game-centre SDK's activity, which the code only names in its intents. */
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
