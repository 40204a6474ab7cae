/*
 * Plain public holder pairing a numeric user id with name parts.
 */
package jp.belmelia.android.katsuuramate.object.User;

public class UserIdAndName {
    public int userId;
    public String userName;
    public String lastName;
    public String firstName;

}
