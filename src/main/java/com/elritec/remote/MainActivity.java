package com.elritec.remote;

import android.app.Activity;

public final class MainActivity extends Activity {
}
