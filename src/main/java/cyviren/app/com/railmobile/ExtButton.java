package cyviren.app.com.railmobile;

import android.view.View;
import android.widget.Button;

/**
 * A button's text holder and the listener that GridViewButtons puts on the row's own button.
 */
public class ExtButton {
    private Button button;
    private View.OnClickListener clickListener;

    public ExtButton(Button button, View.OnClickListener clickListener) {
        this.button = button;
        this.clickListener = clickListener;
    }

    public Button getButton() {
        return button;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
