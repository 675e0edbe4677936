// Stand-in for MaterialStyledDialogs: the Builder shows a plain material-dialogs MaterialDialog
// with the same title, description, icon, buttons and callbacks (no styled header).
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

public class MaterialStyledDialog {
    private MaterialStyledDialog() {}

    public static class Builder {
        private final MaterialDialog.Builder dialog;

        public Builder(Context context) {
            dialog = new MaterialDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title(title);
            return this;
        }

        public Builder setDescription(CharSequence description) {
            dialog.content(description);
            return this;
        }

        public Builder setIcon(int iconRes) {
            dialog.iconRes(iconRes);
            return this;
        }

        /**
         * Ignored in this stub. In MaterialStyledDialogs the style picks the header layout, and
         * the two animation switches animate the header icon and the dialog.
         */
        public Builder setStyle(Style style) { return this; }

        public Builder withIconAnimation(boolean animate) { return this; }

        public Builder withDialogAnimation(boolean animate) { return this; }

        public Builder setPositiveText(CharSequence text) {
            dialog.positiveText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            dialog.onPositive(callback);
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            dialog.negativeText(text);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            dialog.onNegative(callback);
            return this;
        }

        public MaterialDialog show() {
            return dialog.show();
        }
    }
}
