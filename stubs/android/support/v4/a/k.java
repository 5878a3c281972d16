package android.support.v4.a;

import android.content.BroadcastReceiver;

/** Outside code: the support library's base class of a manifest broadcast receiver, shrunk name. */
public abstract class k extends BroadcastReceiver {
}
