package android.support.v7.app;

import android.app.Activity;

/**
 * Outside code: the compat library's activity base under its shrunk name. That library is not
 * served, so this is the plain platform Activity.
 */
public class b extends Activity {
}
