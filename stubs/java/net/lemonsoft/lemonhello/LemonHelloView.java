// Stand-in for LemonHello4Android's LemonHelloView: shows a LemonHelloInfo in an AlertDialog with
// the title, the text and one button per action. A tap runs that action's delegate; a touch
// outside (or back) goes to the event delegate's onMaskTouch. Delegates close it with hide().
package net.lemonsoft.lemonhello;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LemonHelloView {

    private final AlertDialog dialog;

    LemonHelloView(Context context, final LemonHelloInfo info) {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);

        TextView titleView = new TextView(context);
        titleView.setText(info.title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, info.titleFontSize);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        TextView contentView = new TextView(context);
        contentView.setText(info.content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, info.contentFontSize);
        contentView.setPadding(0, padding, 0, padding);
        layout.addView(contentView);

        for (final LemonHelloAction action : info.actions) {
            Button button = new Button(context);
            button.setText(action.title);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, info.buttonFontSize);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.delegate.onClick(LemonHelloView.this, info, action);
                }
            });
            layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (info.actionLineHeight * density)));
        }

        dialog = new AlertDialog.Builder(context).setView(layout).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (info.eventDelegate != null)
                    info.eventDelegate.onMaskTouch(LemonHelloView.this, info);
            }
        });
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }
}
