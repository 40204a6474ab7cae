/*
 * Holds one user's profile and notification settings and moves them two ways: through an Android
 * Parcel between components, and as a list of form name/value pairs for a server request.
 * writeToParcel and the Parcel constructor write and read the same fields in the same order, so a
 * change to one must be mirrored in the other. A subclass appends its own fields after calling the
 * base version. toNameValuePairs and getLoginParams each return a new list, which subclasses
 * extend by adding to the result of the base call.
 */
package jp.belmelia.android.katsuuramate.object.User;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserBase implements Parcelable {

    /**
     * Leaves every int at 0, every flag false and every reference, including both area ids, null.
     */
    public UserBase() {

    }

    private int userId;
    private String userUuid;
    private String name;
    private String mailAddress;
    /**
     * Boxed so an unset area can be null, while birthYear, an int, reads 0 when unset.
     */
    private Integer areaId;
    private Integer wardAreaId;
    private int birthYear;


    private boolean autoPlay;
    private boolean receiveMail;
    private boolean enablePushNotification;

    private boolean mailNotifyImmediately;
    private boolean disableCityNotification;
    private boolean disableWardNotification;

    private boolean receiveScheduleMail;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAreaId() {
        return areaId;
    }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public Integer getWardAreaId() {
        return wardAreaId;
    }

    public void setWardAreaId(Integer wardAreaId) {
        this.wardAreaId = wardAreaId;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public boolean isReceiveMail() {
        return receiveMail;
    }

    public void setReceiveMail(boolean receiveMail) {
        this.receiveMail = receiveMail;
    }

    public boolean isEnablePushNotification() {
        return enablePushNotification;
    }

    public void setEnablePushNotification(boolean enablePushNotification) {
        this.enablePushNotification = enablePushNotification;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    public boolean mailNotifyImmediately() {
        return mailNotifyImmediately;
    }

    public void setMailNotifyImmediately(boolean mailNotifyImmediately) {
        this.mailNotifyImmediately = mailNotifyImmediately;
    }

    public void setDisableCityNotification(boolean disableCityNotification) {
        this.disableCityNotification = disableCityNotification;
    }

    public boolean getDisableCityNotification() {
        return disableCityNotification;
    }

    public void setDisableWardNotification(boolean disableWardNotification) {
        this.disableWardNotification = disableWardNotification;
    }

    public boolean getDisableWardNotification() {
        return disableWardNotification;
    }

    public void setReceiveScheduleMail(boolean receiveScheduleMail) {
        this.receiveScheduleMail = receiveScheduleMail;
    }

    public boolean isReceiveScheduleMail() {
        return receiveScheduleMail;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as ints, 1 for true and 0 for false, and both area ids go through
     * writeValue, which also records null. The order here is the layout the Parcel constructor
     * reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(userUuid);
        dest.writeString(name);
        dest.writeValue(areaId);
        dest.writeValue(wardAreaId);
        dest.writeInt(birthYear);
        dest.writeString(mailAddress);
        dest.writeInt(autoPlay ? 1 : 0);
        dest.writeInt(receiveMail ? 1 : 0);
        dest.writeInt(enablePushNotification ? 1 : 0);
        dest.writeInt(mailNotifyImmediately ? 1 : 0);
        dest.writeInt(disableCityNotification ? 1 : 0);
        dest.writeInt(disableWardNotification ? 1 : 0);
        dest.writeInt(receiveScheduleMail ? 1 : 0);

    }

    /**
     * Must read in exactly the order writeToParcel wrote, since reading one field out of order
     * shifts every later read. A flag counts as true for any stored value above 0, so a 1 written
     * for true reads back true and a 0 reads back false.
     */
    public UserBase(Parcel parcel) {
        userId = parcel.readInt();
        userUuid = parcel.readString();
        name = parcel.readString();
        areaId = (Integer) parcel.readValue(Integer.class.getClassLoader()); //Integerだけは様子が違う
        wardAreaId = (Integer) parcel.readValue(Integer.class.getClassLoader());
        birthYear = parcel.readInt();
        mailAddress = parcel.readString();
        autoPlay = (parcel.readInt() > 0) ? true : false;
        receiveMail = (parcel.readInt() > 0) ? true : false;
        enablePushNotification = (parcel.readInt() > 0) ? true : false;
        mailNotifyImmediately = (parcel.readInt() > 0) ? true : false;
        disableCityNotification = (parcel.readInt() > 0) ? true : false;
        disableWardNotification = (parcel.readInt() > 0) ? true : false;
        receiveScheduleMail = (parcel.readInt() > 0) ? true : false;
    }

    /**
     * Android looks up this static field to rebuild a UserBase from a parcel, and it delegates to
     * the Parcel constructor.
     */
    public static final Creator<UserBase> CREATOR = new Creator<UserBase>() {

        @Override
        public UserBase createFromParcel(Parcel source) {
            return new UserBase(source);
        }

        @Override
        public UserBase[] newArray(int size) {
            return new UserBase[size];
        }
    };

    //to params for server
    public ArrayList<NameValuePair> toNameValuePairs() {
        // A new list is built on each call, so callers and subclasses may append to it. Flags are
        // sent as "1" or "0". A null area id becomes the text "null" through String.valueOf, and a
        // null name or mail goes in as a null value.
        ArrayList<NameValuePair> values = new ArrayList<>();
        values.add(new BasicNameValuePair("name", name));
        values.add(new BasicNameValuePair("mail", mailAddress));
        values.add(new BasicNameValuePair("area_id", String.valueOf(areaId)));
        values.add(new BasicNameValuePair("ward_area_id", String.valueOf(wardAreaId)));
        values.add(new BasicNameValuePair("birth_year", String.valueOf(birthYear)));
        values.add(new BasicNameValuePair("recieve_mail", receiveMail ? "1" : "0"));
        values.add(new BasicNameValuePair("enable_push_notification", enablePushNotification ? "1" : "0"));
        values.add(new BasicNameValuePair("auto_play", autoPlay ? "1" : "0"));
        values.add(new BasicNameValuePair("mail_notify_immediately", mailNotifyImmediately ? "1" : "0"));
        values.add(new BasicNameValuePair("disable_city_notification", disableCityNotification ? "1" : "0"));
        values.add(new BasicNameValuePair("disable_ward_notification", disableWardNotification ? "1" : "0"));

        values.add(new BasicNameValuePair("receive_schedule_mail", receiveScheduleMail ? "1" : "0"));

        return values;
    }

    /**
     * Returns a new, empty list, and subclasses add their credentials to it.
     */
    public ArrayList<NameValuePair> getLoginParams() {
        return new ArrayList<>();
    }

    /**
     * Formats the profile fields and only the first four flags. A null area id prints as "null"
     * for %d, and super.toString() adds the class name and hash.
     */
    @Override
    public String toString() {
        return String.format("<%s> Name = %s, Mail = %s, BirthYear = %d, area_id = %d, ward_area_id = %d, auto_play = %s, receiveMail=%s, enablePushNotification=%s, mailNotifyImmdiately=%s",
                super.toString(), name, mailAddress, birthYear, areaId, wardAreaId, String.valueOf(autoPlay), String.valueOf(receiveMail),String.valueOf(enablePushNotification), String.valueOf(mailNotifyImmediately));
    }
}
