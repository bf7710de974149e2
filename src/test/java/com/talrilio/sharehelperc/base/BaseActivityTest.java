/*
 * Tests BaseActivity's shared helpers through a BrowserActivity instance: the loading dialog with
 * and without a message, hiding the soft keyboard on a touch outside the focused EditText, and the
 * static encodeBase64.
 */
package com.talrilio.sharehelperc.base;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talrilio.sharehelperc.AppTestCase;
import com.talrilio.sharehelperc.R;
import com.talrilio.sharehelperc.activity.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest extends AppTestCase {

    @Test
    public void progressDialogsShowLoadingWithOrWithoutTextAndDismiss() {
        BaseActivity activity = launch(BrowserActivity.class);
        activity.showProgressDialog(true);
        Dialog dialog = shownDialogWith(R.id.rotateloading);
        assertNotNull(dialog);
        // Without a message, the load_tv text view is GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.load_tv).getVisibility());

        activity.showProgressDialogWithMessage(false, "加载中");
        // Showing the message variant replaces the earlier dialog: the first is no longer showing,
        // and the new one is looked up again by rotateloading.
        assertFalse(dialog.isShowing());
        dialog = shownDialogWith(R.id.rotateloading);
        TextView text = (TextView) dialog.findViewById(R.id.load_tv);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("加载中", text.getText().toString());

        activity.dismissProgressDialog();
        assertNull(shownDialogWith(R.id.rotateloading));
    }

    @Test
    public void touchOutsideFocusedEditTextHidesKeyboard_insideKeepsIt() {
        BaseActivity activity = launch(BrowserActivity.class);
        final EditText edit = new EditText(activity);
        // The field is 200 by 100 pixels and is given focus. The test waits for layout, so that
        // getLocationInWindow returns its real position.
        activity.addContentView(edit, new ViewGroup.LayoutParams(200, 100));
        shadowOf(activity).setCurrentFocus(edit);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.getWidth() > 0;
            }
        });
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        int[] at = new int[2];
        edit.getLocationInWindow(at);

        imm.showSoftInput(edit, 0);
        // A touch 10 pixels inside the field's corner keeps the keyboard shown.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // A y offset of 300 falls below the 100-pixel-high field, so this touch is outside it and
        // hides the keyboard.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 300, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void encodeBase64GivesStandardBase64() {
        // "abcd" is 4 bytes, one full 3-byte group plus one byte left over. The leftover byte
        // encodes to two characters followed by two padding signs.
        assertEquals("YWJjZA==", BaseActivity.encodeBase64("abcd"));
    }

    @Test
    public void encodeBase64PadsEveryLengthModThree() {
        // Input lengths of 1, 2 and 3 get 2, 1 and 0 padding signs.
        assertEquals("YQ==", BaseActivity.encodeBase64("a"));
        assertEquals("YWI=", BaseActivity.encodeBase64("ab"));
        assertEquals("YWJj", BaseActivity.encodeBase64("abc"));
    }
}
