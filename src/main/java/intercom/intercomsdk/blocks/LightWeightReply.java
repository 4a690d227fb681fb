/*
 * Lays out one button for each of the message's reply options in a LinearLayout. A tap sends the
 * listener an LWR built from the message's reply type and the tapped option's text. A message with
 * no options gives an empty view.
 */
package intercom.intercomsdk.blocks;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import intercom.intercomsdk.models.LWR;
import intercom.intercomsdk.models.Message;

/**
 * A lightweight reply: one button for each reply option of a team member's message.
 */
public class LightWeightReply extends LinearLayout {

    /**
     * Told which option the user chose.
     */
    public interface LWRListener {
        void sendLWRResponse(LWR response);
    }

    public LightWeightReply(Context context, final Message message, final LWRListener listener) {
        super(context);
        for (final String option : message.getReply_options()) {
            Button button = new Button(context);
            button.setText(option);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click handler captures its own option, so a tap reports that button's
                    // label and not the last one in the loop.
                    listener.sendLWRResponse(new LWR(message.getReply_type(), option));
                }
            });
            addView(button);
        }
    }
}
