/*
 * Shows an informational dialog whose "do not show again" choice is remembered per popup id in a
 * private SharedPreferences file. The constructors store the content and, through initialize, look
 * up the layout, view and drawable ids by name in the host app's package, so those resources must
 * exist there. show() then checks the stored flag, inflates the layout into a title-less Dialog,
 * fills in the texts and optional image, and writes the flag again when the button is clicked.
 */
package in.calredex.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoPopup {

    /**
     * Resource ids are resolved by name at runtime rather than through a generated R class;
     * getIdentifier yields 0 when a name is missing.
     */
    private int rLayoutID;
    private int rButtonOk;
    private int rDoNotShowAgain;
    private int rImage;
    private int rTitle;
    private int rDesc;
    private int rMetroButtonDrawable;

    private static final String SHARED_PREFS_FILE = "vutil_info_popup";

    private Context context;
    /**
     * Popups with the same id share one stored flag, so each distinct popup needs its own id.
     */
    private int id;
    private String title;
    private String text;
    private boolean noDoNotShow;
    /**
     * Optional drawable for the header image; null leaves the layout's own image in place.
     */
    private Integer graphicsId;

    /**
     * Informational Popup with 'Do not show again' checkbox
     * @param id Info Popup ID. Used for distinction.
     * @param context Context to layout.
     * @param title Headline to show
     * @param text Description to show
     */
    public InfoPopup(int id, Context context, Integer graphicId, String title, String text){
        initialize(id, false, context, graphicId, title, text);
    }

    public InfoPopup(int id, Context context, boolean noDoNotShow, Integer graphicId, String title, String text){
        initialize(id, noDoNotShow, context, graphicId, title, text);
    }

    private void initialize(int id, boolean noDoNotShow, Context context, Integer graphicId, String title, String text){
        this.context = context;
        this.id = id;
        this.title = title;
        this.text = text;
        this.graphicsId = graphicId;
        this.noDoNotShow = noDoNotShow;

        final String packageName = context.getPackageName();
        final Resources r = context.getResources();
        rLayoutID = r.getIdentifier("vutil_info_popup", "layout", packageName);
        rButtonOk = r.getIdentifier("closeButton", "id", packageName);
        rDoNotShowAgain = r.getIdentifier("doNotShowBox", "id", packageName);
        rImage = r.getIdentifier("header", "id", packageName);
        rTitle = r.getIdentifier("title", "id", packageName);
        rDesc = r.getIdentifier("text", "id", packageName);
        rMetroButtonDrawable = r.getIdentifier("metro_button", "drawable", packageName);
    }

    public void show(){

        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_FILE,
                Activity.MODE_PRIVATE);

        // The key is the file name plus the id, e.g. id 3 gives "vutil_info_popup3"; a missing key
        // defaults to true, so a new popup shows.
        boolean showIt = preferences.getBoolean(SHARED_PREFS_FILE + id, true);

        if (showIt) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(rLayoutID, null);
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.show();

            final Button button = layout.findViewById(rButtonOk);
            button.setBackgroundResource(rMetroButtonDrawable);

            final CheckBox checkbox = layout.findViewById(rDoNotShowAgain);
            final ImageView image = layout.findViewById(rImage);
            final TextView title = layout.findViewById(rTitle);
            final TextView description = layout.findViewById(rDesc);

            title.setText(this.title);
            description.setText(this.text);

            if (graphicsId != null)
                image.setImageResource(graphicsId);

            // Hiding the box leaves its initial checked state unchanged, so the flag stored on
            // click comes from that state alone.
            if (noDoNotShow)
                checkbox.setVisibility(View.GONE);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only this button writes the flag; closing the dialog another way stores
                    // nothing, and the popup shows again next time.
                    SharedPreferences.Editor editor = preferences.edit();
                    // A checked box stores false, which suppresses every later show() for this id;
                    // commit writes synchronously before the dialog is dismissed.
                    editor.putBoolean(SHARED_PREFS_FILE + id, !checkbox.isChecked());
                    editor.commit();

                    dialog.dismiss();
                }

            });
        }

    }
}
