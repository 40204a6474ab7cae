/*
 * Carries one group's fields between Android components as a Parcelable and into Apache HTTP
 * name/value pairs. writeToParcel and the Parcel constructor must list the fields in the same
 * order with matching write and read calls, since a Parcel has no field names. CREATOR rebuilds
 * instances through that constructor. toNameValuePairs emits only name, area, ward area,
 * visibility and profile. canEditByUser and canEdit apply one rule: any group id of 100 or more is
 * editable by anyone, otherwise only a user whose uuid appears in adminUuids.
 */
package jp.belmelia.android.katsuuramate.object;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Group implements Parcelable {

	/**
	 * Marks a group that has no assigned id yet; new instances start with this value.
	 */
	public static int NEW_GROUP = -1;

	private int groupId = NEW_GROUP;
	private String groupUuid = "";
	private String name;
	private Integer areaId;
	private Integer wardAreaId;
	private Integer schoolAreaId;
	private boolean isVisible = true;
	private Uri thumbnailUri;
	private String profile;
	private String adminUuids;
	private int groupType;
	private boolean isOfficial;
	private boolean isAdmin;
	private String created;
	private String wardAreaName;
	private String areaName;

	public Group() {
		// 何もしない
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    	// Field order here is the wire format; any change must be mirrored in Group(Parcel), or
    	// every later field reads the wrong value.
    	dest.writeInt(groupId);
    	dest.writeString(groupUuid);
        dest.writeString(name);
        // writeValue keeps the Integer ids nullable, which writeInt could not; the constructor
        // reads them back with readValue.
        dest.writeValue(areaId);
        dest.writeValue(schoolAreaId);
        dest.writeValue(wardAreaId);
        // Booleans are written as ints: 1 for true, 0 for false.
        dest.writeInt(isVisible ? 1 : 0);
        dest.writeString(profile);
        // The Uri is flattened to a string here and rebuilt with Uri.parse on the read side.
        dest.writeString(thumbnailUri.toString());
        dest.writeString(adminUuids);
        dest.writeInt(isAdmin ? 1 : 0);
        dest.writeInt(groupType);
        dest.writeInt(isOfficial ? 1 : 0);
        dest.writeString(created);
        dest.writeString(areaName);
        dest.writeString(wardAreaName);
    }

	public Group(Parcel source) {
		groupId = source.readInt();
	    	groupUuid = source.readString();
	    name = source.readString();
	    // writeValue で書き込まれているので readValue で読み出す
	    areaId = (Integer) source.readValue(Integer.class.getClassLoader());
	    schoolAreaId = (Integer) source.readValue(Integer.class.getClassLoader());
	    wardAreaId = (Integer) source.readValue(Integer.class.getClassLoader());
	    // Only 0 or 1 is ever written for these flags, so this == 1 test and the > 0 tests below
	    // read them the same way.
	    isVisible = source.readInt() == 1 ? true : false;
	    profile = source.readString();
	    thumbnailUri = Uri.parse(source.readString());
	    adminUuids = source.readString();
	    isAdmin = source.readInt() > 0 ? true : false;
	    groupType = source.readInt();
	    isOfficial = source.readInt() > 0 ? true : false;
	    created = source.readString();
	    areaName = source.readString();
	    wardAreaName = source.readString();
	}

	/**
	 * Android calls this to unparcel single Group objects and arrays of them.
	 */
	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public ArrayList<NameValuePair> toNameValuePairs() {
    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

    	params.add(new BasicNameValuePair("name", name));
		// String.valueOf on a null Integer yields the text "null", so an unset area id is sent as
		// that string.
		params.add(new BasicNameValuePair("area_id", String.valueOf(areaId)));
		params.add(new BasicNameValuePair("ward_area_id", String.valueOf(wardAreaId)));
		params.add(new BasicNameValuePair("visible", isVisible ? "1" : "0"));
		params.add(new BasicNameValuePair("profile", profile));

		return params;
    }

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupUuid() {
		return groupUuid;
	}

	public void setGroupUuid(String groupUuid) {
		this.groupUuid = groupUuid;
	}

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAreaId() {
		return areaId;
	}

	public int getWardAreaId() {
		return wardAreaId;
	}

	public void setAreaId(Integer areaId) {
		this.areaId = areaId;
	}

	public void setWardAreaId(Integer wardAreaId) {
		this.wardAreaId = wardAreaId;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public Uri getThumbnailUri() {
		return thumbnailUri;
	}

	public void setThumbnailUri(Uri thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	/**
	 * Returns the same value as isVisible().
	 */
	public boolean getVisible() {
		return isVisible;
	}

	public String getAdminUuids() {
		return adminUuids;
	}

	public void setAdminUuids(String adminUuids) {
		this.adminUuids = adminUuids;
	}

	public String getWardAreaName() {
		return wardAreaName;
	}

	public void setWardAreaName(String wardAreaName) {
		this.wardAreaName = wardAreaName;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public boolean isOfficial() {
		return isOfficial;
	}

	public void setIsOfficial(boolean isOfficial) {
		this.isOfficial = isOfficial;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	/**
	 * グループ情報をユーザが編集できるかを判定するメソッド
	 * @param userUuid
	 */
	public boolean canEditByUser (String userUuid) {

		// Ids of 100 and up are editable by any user; this is checked before the admin list.
		if (groupId >= 100)
			return true;

		// indexOf matches userUuid anywhere inside the adminUuids string, e.g. "u1,u2" contains
		// "u2" at index 3.
		if ( adminUuids.indexOf(userUuid) >= 0 )
			// 管理者に含まれるユーザは編集可
			return true;

		return false;
	}
	/**
	 * グループ情報をユーザが編集できるかを判定するメソッド
	 * @param userUuid
	 */
	public boolean canEdit (String userUuid) {

		// Same two checks as canEditByUser, giving the same result for the same input.
		if (groupId >= 100)
			return true;

		if ( adminUuids.indexOf(userUuid) >= 0 )
			// 管理者に含まれるユーザは編集可
			return true;

		return false;

	}

}
