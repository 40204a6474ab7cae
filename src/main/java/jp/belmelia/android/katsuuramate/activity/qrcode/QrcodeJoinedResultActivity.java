/*
 * Shows the name of the group just joined through a QR code, and returns RESULT_OK when the close
 * button is tapped.
 */
package jp.belmelia.android.katsuuramate.activity.qrcode;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.activity.base.GroupersActivity;

public class QrcodeJoinedResultActivity extends GroupersActivity {

    private static final String TAG = "QrcodeJoined";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode_result);

        // parameters
        String groupName = getIntent().getStringExtra("group_name");
        // A missing "group_name" extra becomes empty, so the text shows just the heading line with
        // nothing under it.
        if (groupName == null)
            groupName = "";

        // view initialization
        TextView mTextViewJoinedGroup = findViewById(R.id.textJoinedGroup);
        // The heading and the group name sit on separate lines, split by the newline in the
        // format.
        mTextViewJoinedGroup.setText(String.format("【所属グループ】\n%s", groupName));

        Button mButtonClose = findViewById(R.id.buttonClose);
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller sees RESULT_OK only through this button.
                setResult(RESULT_OK);
                finish();
            }
        });

    }
}
