package app.update.dialog;

import app.util.IntentUtils;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * 版本更新对话框
 */
public class AppDialog {

    public static class Builder {
        private final Context context;
        private String title;
        private String url;
        private String message;
        private boolean force;
        private String[] contentLines = new String[]{};

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setForce(boolean force) {
            this.force = force;
            return this;
        }

        public Builder setContentLines(String[] contentLines) {
            this.contentLines = contentLines;
            return this;
        }

        public AlertDialog show() {
            StringBuilder text = new StringBuilder(message == null ? "" : message);
            for (String line : contentLines) {
                text.append('\n').append(line);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(text.toString().trim())
                    .setCancelable(!force)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> IntentUtils.openUrl(url, context));
            if (!force) {
                builder.setNegativeButton(android.R.string.cancel, null);
            }
            return builder.show();
        }
    }
}
