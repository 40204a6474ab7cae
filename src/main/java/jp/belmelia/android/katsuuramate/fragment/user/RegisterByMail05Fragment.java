/*
 * Shows a birth-year picker as one step of mail registration. onCreateView fills a spinner with
 * every year from 1900 through the current year, preselects the year held by the "USER" UserBasic
 * in the fragment arguments, and mirrors each selection into textBirthYear. The Next button writes
 * the chosen year onto the user read from the arguments and hands the same arguments bundle to
 * RegisterByMail06Fragment, while Back pops the back stack. onActivityCreated then titles the
 * navigation bar, which needs the view onCreateView returned.
 */
package jp.belmelia.android.katsuuramate.fragment.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.belmelia.android.katsuuramate.R;
import jp.belmelia.android.katsuuramate.fragment.BaseFragment;
import jp.belmelia.android.katsuuramate.object.User.UserBasic;
import jp.belmelia.android.katsuuramate.view.NavigationBar;

public class RegisterByMail05Fragment extends BaseFragment{
    private static final String TAG = "RegisterByMail05Fragment";

    private TextView textBirthYear;
    private Spinner spinnerBirthYear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_register_05_birthyear, container, false);

        // スピナーにセットする値を作成
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // List index and year are tied by an offset of 1900: index 0 is "1900", and in 2024 the
        // last index is 124 for "2024", so the loop yields current year minus 1899 entries.
        List<String> yearList= new ArrayList<String>();
        for(int i = 1900; i <= year; i++)
            yearList.add(String.valueOf(i));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_textview, yearList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        textBirthYear = (TextView) v.findViewById(R.id.textBirthYear);

        // スピナーへのアダプタ設定
        Button buttonBirthYear = (Button) v.findViewById(R.id.buttonBirthYear);
        // The visible button only opens the spinner's dropdown; spinnerBirthYear is assigned a few
        // lines below, before any click can reach this listener.
        buttonBirthYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerBirthYear.performClick();
            }
        });
        spinnerBirthYear = (Spinner) v.findViewById(R.id.spinnerBirthYear);
        spinnerBirthYear.setAdapter(adapter);
        spinnerBirthYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // アイテムが選択された時
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the chosen text into the label, so the label follows both the user's
                // picks and the preselection made by setSelection below.
                String item = parent.getSelectedItem().toString();
                textBirthYear.setText(item);
            }

            // アイテムが選択されなかった
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // 呼び出し元から送られたデータを取得してデフォルトの値と合わせる
        Bundle bundle = getArguments();
        UserBasic user = bundle.getParcelable("USER");
        // Converts the stored year to a position with the same 1900 offset, e.g. 1985 becomes
        // position 85; the stored year must lie between 1900 and the current year to match an
        // entry.
        spinnerBirthYear.setSelection(user.getBirthYear() - 1900);

        Button buttonNext = (Button) v.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            // 次へボタン押下
            @Override
            public void onClick(View v) {
                Bundle bundle = getArguments();
                UserBasic user = bundle.getParcelable("USER");

                // Reverses the offset: position 85 gives back 1985.
                user.setBirthYear(spinnerBirthYear.getSelectedItemPosition() + 1900);

                RegisterByMail06Fragment fragment = new RegisterByMail06Fragment();

                // Reuses the arguments bundle so the next step reads the same "USER" key.
                fragment.setArguments(bundle);

                pushFragment(fragment);

            }
        });

        Button buttonBack = (Button) v.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            // 戻るボタン押下
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return v;
    }

    /**
    * onActivityCreated.
    *
    * @param savedInstanceState save instance state.
    */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ナビゲーションバーを設定します。
        NavigationBar navigationBar = (NavigationBar) getView().findViewById(R.id.navigationBar1);
        // Marks this screen as step 4 of 5 in the navigation bar title.
        navigationBar.setTitleText("登録（4/5）");
    }



}
