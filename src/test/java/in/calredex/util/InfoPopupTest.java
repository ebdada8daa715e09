package in.calredex.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class InfoPopupTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View find(Dialog dialog, String name) {
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private Dialog showAndClose(InfoPopup popup, boolean tick) {
        popup.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) find(dialog, "doNotShowBox")).setChecked(tick);
        find(dialog, "closeButton").performClick();
        return dialog;
    }

    @Test
    public void showsTextUntilTheBoxIsTicked() {
        Dialog first = showAndClose(new InfoPopup(7, activity, null, "Welcome", "Location helps us"), true);
        assertEquals("Welcome", ((TextView) find(first, "title")).getText().toString());
        assertEquals("Location helps us", ((TextView) find(first, "text")).getText().toString());

        new InfoPopup(7, activity, null, "Welcome", "Location helps us").show();
        assertSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void popupWithoutTheBoxShowsAgain() {
        Dialog first = showAndClose(new InfoPopup(8, activity, true, null, "Note", "Shown each time"), false);
        assertEquals(View.GONE, find(first, "doNotShowBox").getVisibility());

        new InfoPopup(8, activity, true, null, "Note", "Shown each time").show();
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }
}
