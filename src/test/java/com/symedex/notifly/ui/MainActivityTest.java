package com.symedex.notifly.ui;

import android.view.View;
import android.widget.TextView;

import com.symedex.notifly.StartApp;
import com.symedex.notifly.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsSignedOut() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch().get();
        TextView hello = activity.findViewById(R.id.helloTextView);
        assertTrue(hello.getText().toString().contains("Notification Sync"));
        assertNotNull(hello.getCompoundDrawablesRelative()[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plus_sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_control).getVisibility());
        assertFalse(activity.onPrepareOptionsMenu(new RoboMenu(activity)));
    }
}
