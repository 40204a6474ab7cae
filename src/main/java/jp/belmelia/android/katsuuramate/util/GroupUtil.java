package jp.belmelia.android.katsuuramate.util;

import jp.belmelia.android.katsuuramate.constant.GroupairConstant;

/**
 * Group helpers that need no Context: the type of a group is read from its id range, and admin
 * status from the logged-in user's admin group ids held by ResourceUtil.
 */
public class GroupUtil {

	/**
	 * Classifies a group id by range: 1 city, 2 outside the city, 10-99 area, 100-999 school,
	 * 1000-1999 ward, 2000-49999 recognised (official and garbage groups), 50000 and up user
	 * groups. The result is one of the GroupairConstant.Group codes, or 0 for an id in no range
	 * (0, negative, or 3-9).
	 */
	public static int getType(int groupId) {
		if (groupId >= GroupairConstant.Group.USER) {
			return GroupairConstant.Group.USER;
		}
		if (groupId >= GroupairConstant.Group.RECOGNISED) {
			return GroupairConstant.Group.RECOGNISED;
		}
		if (groupId >= GroupairConstant.WARD_AREA_ID_MIN) {
			return GroupairConstant.Group.WARD;
		}
		if (groupId >= GroupairConstant.SCHOOL_AREA_ID_MIN) {
			return GroupairConstant.Group.SCHOOL;
		}
		if (groupId >= GroupairConstant.AREA_ID_MIN) {
			return GroupairConstant.Group.AREA;
		}
		if (groupId == GroupairConstant.CITY_GROUP_ID) {
			return GroupairConstant.Group.CITY;
		}
		if (groupId == GroupairConstant.Group.OUTSIDE) {
			return GroupairConstant.Group.OUTSIDE;
		}
		return 0;
	}

	/**
	 * True when the logged-in user administers the group. Reads the shared ResourceUtil instance;
	 * before any screen has created it, nobody counts as admin.
	 */
	public static boolean isGroupAdmin(int groupId) {
		ResourceUtil resource = ResourceUtil.getInstance();
		if (resource == null) {
			return false;
		}
		return resource.isGroupAdmin(groupId);
	}

	/**
	 * True when the user administers an official group, that is any group that is not a
	 * user-created one (type 50000). Such admins post under the group's name.
	 */
	public static boolean isOfficialGroupAdmin(int groupId) {
		return getType(groupId) != GroupairConstant.Group.USER && isGroupAdmin(groupId);
	}
}
