/*
 * Base for dialog click listeners that holds one EditText, set by the code building the dialog,
 * for subclass onClick code to read.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

public abstract class EditTextDialogListener implements DialogInterface.OnClickListener {
    protected EditText editText;

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText value) {
        editText = value;
    }
}
