/*
 * Extends the base user with a password, which it carries after the base fields in both the parcel
 * and the server parameters. It also builds login parameters from the mail address and the
 * password.
 */
package jp.belmelia.android.katsuuramate.object.User;

import android.os.Parcel;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserBasic extends UserBase {

    public UserBasic() {
        super();
    }

    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    //write parcel
    //ユーザーログイン情報をParcelに書き込むためにオーバーライド
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first and the password last, matching the read order in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(password);
    }

    public UserBasic(Parcel parcel) {
        super(parcel);
        password = parcel.readString();
    }

    /**
     * Has its own creator so a parcel written by UserBasic is rebuilt as UserBasic and the
     * trailing password is read.
     */
    public static final Creator<UserBasic> CREATOR = new Creator<UserBasic>() {

        @Override
        public UserBasic createFromParcel(Parcel source) {
            return new UserBasic(source);
        }

        @Override
        public UserBasic[] newArray(int size) {
            return new UserBasic[size];
        }
    };

    @Override
    public ArrayList<NameValuePair> toNameValuePairs() {
        ArrayList<NameValuePair> values = super.toNameValuePairs();
        // Appended after every base pair.
        values.add(new BasicNameValuePair("password", password));
        return values;
    }

    @Override
    public ArrayList<NameValuePair> getLoginParams() {
        // The mail address is sent as the username.
        ArrayList<NameValuePair> values = super.getLoginParams();
        values.add(new BasicNameValuePair("username", getMailAddress()));
        values.add(new BasicNameValuePair("password", getPassword()));
        return values;
    }


}
