/*
 * Handles the HTTP result for the Inquiry screen. Only the first row is read: field 0 is a status
 * flag and field 1 is the message to show. A "Y" status shows the message dialog, while any other
 * status, or a failure, turns the submit button back on and shows a message.
 */
package app.calc.ui;

import com.example.oldmanphone.Inquiry;
import com.example.oldmanphone.R;

import java.util.ArrayList;

public class InquiryListener implements HttpRequester.ResultCallback {
    public final Inquiry inquiry;

    @Override
    public void onResult(ArrayList<String[]> list, String title) {
        try {
            // An empty list returns without re-enabling the submit button.
            if (list.size() <= 0)
                return;
            if (list.get(0)[0].equals("Y"))
                DialogUtils.showDialog(inquiry,
                        inquiry.getString(R.string.MessageTitle), list.get(0)[1], "", "", 2, "", 1);
            else {
                inquiry.submitButton.setEnabled(true);
                DialogUtils.showDialog(inquiry,
                        inquiry.getString(R.string.MessageTitle), list.get(0)[1], "", "", 1, "", 0);
            }
        } catch (Exception ignored){}
    }

    @Override
    public void onError(String errorTitle) {
        // Re-enabling the button lets the user submit again after a failed request.
        inquiry.submitButton.setEnabled(true);
        DialogUtils.showDialog(inquiry,
                inquiry.getString(R.string.MessageTitle), inquiry.getString(R.string.submitfail), "", "", 1, "", 0);
    }
    public InquiryListener(Inquiry ui) {
        inquiry = ui;
    }
}
