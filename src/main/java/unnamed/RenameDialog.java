package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.milelia.voice.nonstop.R;

/**
 * Asks for the name of a file to save. Save sends {@code response} with the typed name in
 * {@code obj} (arg1 0: the editor saves only one kind of file); Cancel sends nothing.
 */
public class RenameDialog extends Dialog {
    private final String defaultName;
    private final Message response;
    private EditText nameText;

    public RenameDialog(Activity activity, Resources resources, String defaultName, Message response) {
        super(activity);
        this.defaultName = defaultName;
        this.response = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_save_as);
        nameText = findViewById(R.id.save_as_name);
        nameText.setText(defaultName);
        nameText.setSelection(defaultName.length());
        findViewById(R.id.save_as_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                response.obj = nameText.getText();
                response.arg1 = 0;
                response.sendToTarget();
                dismiss();
            }
        });
        findViewById(R.id.save_as_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
